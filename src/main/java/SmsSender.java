import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private String address;
    private String messageText;
    
    public SmsSender(final String address, final String messageText) {
        this.address = address;
        this.messageText = messageText;
    }
    
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(this.address).toString());
            final TextMessage textMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(this.messageText);
            connection.send(textMessage);
            Square.saveScores(KlickSameTy.score, 1);
        }
        catch (IllegalArgumentException ex) {}
        catch (Exception ex2) {
            Square.saveScores(KlickSameTy.score, 0);
        }
        finally {
            // connection stays null when the open failed, so only an opened connection is closed.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (IOException ex3) {}
            }
        }
    }
}
