/*
 * Shows the text returned by the game's showHighscore in a form whose only command, menu, hands
 * control back to the game's mainMenu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HighscoreForm extends Form implements CommandListener {
    private Command menuCommand;
    private KlickSameTy game;

    protected HighscoreForm(KlickSameTy game) {
        super("");
        this.game = game;
        // The text is read once, when the form is built, so a score added later appears only in a
        // newly built form.
        String highscoreText = game.showHighscore();
        this.append(highscoreText);
        this.menuCommand = new Command("menu", Command.SCREEN, 1);
        this.addCommand(this.menuCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.menuCommand) {
            this.game.mainMenu();
            return;
        }
    }
}
