/*
 * Builds a menu form with a title line and routes its commands to the game: one starts the second
 * game mode, one closes the game, and one asks the platform to open the address shared from
 * MenuCanvas. The form is its own listener, so every press arrives at commandAction, which matches
 * commands by object identity.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class MainMenuForm extends Form implements CommandListener {
    private Command startGameCommand;
    private Command startSecondGameCommand;
    private Command exitCommand;
    private Command moreCommand;
    private KlickSameTy game;

    protected MainMenuForm(KlickSameTy game) {
        super("");
        this.game = game;
        String versionText = "Squares v1.0";
        this.append(versionText);
        // The last argument is the priority.
        this.startGameCommand = new Command("Start", Command.SCREEN, 1);
        this.startSecondGameCommand = new Command("Start", Command.SCREEN, 2);
        // The EXIT type lets the device place this command wherever it normally puts exit actions.
        this.exitCommand = new Command("Exit", Command.EXIT, 3);
        this.moreCommand = new Command("More", Command.SCREEN, 4);
        // startGameCommand is created but not added to the form
        this.addCommand(this.startSecondGameCommand);
        this.addCommand(this.exitCommand);
        this.addCommand(this.moreCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.startGameCommand) {
            this.game.activateGameScreen();
        }
        if (command == this.startSecondGameCommand) {
            this.game.activateSecondGame();
        }
        if (command == this.exitCommand) {
            this.game.close();
            return;
        }
        if (command == this.moreCommand) {
            // If the platform cannot handle the request, the exception is printed and the menu
            // stays as it is.
            try {
                this.game.platformRequest(MenuCanvas.siteUrl);
            }
            catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }
    }
}
