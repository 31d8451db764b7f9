import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. It starts on MenuCanvas, switches between the screens, and keeps the last game's
 * score, which goes into the top ten of the one HighScoreStore it holds.
 */
public final class KlickSameTy extends MIDlet {
    public static int score;
    private HighScoreStore highScoreStore;
    private volatile boolean playing;

    public KlickSameTy() {
        this.highScoreStore = new HighScoreStore();
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new MenuCanvas(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
    }

    public final void StartTheGame() {
        this.activateMenuScreen();
    }

    public final void mainMenu() {
        this.activateMenuScreen();
    }

    public final void activateMenuScreen() {
        this.playing = false;
        Display.getDisplay(this).setCurrent(new MainMenuForm(this));
    }

    public final void activateGameScreen() {
        this.playing = true;
        Display.getDisplay(this).setCurrent(new BoardCanvas(this, (byte)0));
    }

    public final void activateSecondGame() {
        this.playing = true;
        Display.getDisplay(this).setCurrent(new BoardCanvas(this, (byte)1));
    }

    /**
     * A score above the tenth of the table asks for a name first; any other goes straight to the
     * table. Only the first report of a game counts, so the board's thread ending after Back or
     * game over changes nothing.
     */
    public final void gameOver(final int points) {
        if (!this.playing) {
            return;
        }
        this.playing = false;
        KlickSameTy.score = points;
        if (points > this.highScoreStore.getLastScore()) {
            Display.getDisplay(this).setCurrent(new NameForm(this));
        }
        else {
            Display.getDisplay(this).setCurrent(new HighscoreForm(this));
        }
    }

    public final void addScore(final String name) {
        this.highScoreStore.addScore(KlickSameTy.score, name);
        Display.getDisplay(this).setCurrent(new HighscoreForm(this));
    }

    public final String showHighscore() {
        return this.highScoreStore.getScoresText();
    }

    public final void close() {
        try {
            this.destroyApp(true);
        }
        catch (MIDletStateChangeException ex) {}
        this.notifyDestroyed();
    }
}
