/*
 * Collects a player name in one text field and, when Ok is pressed, passes it to the game's
 * addScore.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameForm extends Form implements CommandListener
  {
    private Command okCommand;
    private TextField nameField;
    private KlickSameTy game;

    public NameForm(KlickSameTy game) {
       super("");
       this.game = game;
       // Input is capped at 20 characters.
       this.nameField = new TextField("Adı", "", 20, TextField.ANY);
       this.append(this.nameField);
       this.okCommand = new Command("Ok", Command.SCREEN, 1);
       this.addCommand(this.okCommand);
       this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
       if (command == this.okCommand){
       // The listener is removed before addScore runs, so further Ok presses on this form no
       // longer reach commandAction and cannot add the score twice.
       this.setCommandListener(null);
          this.game.addScore(this.nameField.getString());
          return;
       }
    }

 }
