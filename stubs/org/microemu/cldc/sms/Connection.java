package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sending, which the emulator can't do. MicroEmulator opens "sms://"
 * through this class, which comes before microemu-jsr-120's own on the classpath. send prints the
 * message on standard output instead of handing it to a network.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(final String name) {
        this.address = name.substring("sms://".length());
        if (this.address.length() == 0) {
            throw new IllegalArgumentException("no address in " + name);
        }
        return this;
    }

    public Message newMessage(final String type) {
        return new Text(this.address);
    }

    public Message newMessage(final String type, final String address) {
        return new Text(address);
    }

    public void send(final Message message) {
        System.out.println(new StringBuffer().append("SMS to ").append(message.getAddress()).append(": ").append(((TextMessage)message).getPayloadText()).toString());
    }

    public int numberOfSegments(final Message message) {
        return 0;
    }

    /**
     * Returns null at once, unlike JSR 120's receive, which blocks until a message arrives.
     */
    public Message receive() {
        return null;
    }

    public void setMessageListener(final MessageListener listener) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String payload;

        Text(final String address) {
            this.address = address;
        }

        public String getAddress() {
            return this.address;
        }

        public void setAddress(final String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return this.payload;
        }

        public void setPayloadText(final String payload) {
            this.payload = payload;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
