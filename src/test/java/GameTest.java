/*
 * Plays the board through Phone's keys and checks scoring, falling and closing up, levels, the end
 * of a game with its high-score screens, and the order and persistence of the table. Most tests
 * lay a known bottom of the board with lay, move the cursor from where the board puts it with DOWN
 * and UP, and press FIRE. They then read BoardCanvas's private fields by reflection. Board tests
 * wait with ready first, because FIRE is ignored while the level banner is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest extends Phone {
    /** Three pairs of three colours stand on a bottom row that has no pair. */
    private static final String[] THREE_PAIRS = {"0.1.2.....", "0.1.2.....", "3434343434"};

    /**
     * Enters through FIRE on the first screen and the main menu's Start command, so the board
     * returned is the one Start opens.
     */
    private BoardCanvas startFromTheMainMenu() throws Exception {
        this.key(Canvas.FIRE);
        this.shown(MainMenuForm.class);
        this.command("Start");
        return this.shown(BoardCanvas.class);
    }

    private void down(final int times) throws InterruptedException {
        for (int i = 0; i < times; ++i) {
            this.key(Canvas.DOWN);
        }
    }

    /**
     * Reads the private field through Phone.get, which throws unless BoardCanvas itself declares
     * it.
     */
    private static int score(final BoardCanvas board) throws Exception {
        return ((Integer)get(board, "score")).intValue();
    }

    private static int level(final BoardCanvas board) throws Exception {
        return ((Integer)get(board, "level")).intValue();
    }

    /** The board's thread has ended, and what it left queued has been shown. */
    private void stopped(final BoardCanvas board) throws Exception {
        // join waits at most 2 s, so a thread still running fails the assertion instead of hanging
        // the test.
        final Thread thread = (Thread)get(board, "thread");
        thread.join(2000);
        assertFalse(thread.isAlive());
        idle(Display.getDisplay(this.midlet));
    }

    @Test
    public void startOpensTheLevelGameWhoseCursorStaysOnTheBoard() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        // Start opens mode 1 with a first target of 200 and the level banner up.
        assertEquals((byte)1, ((Byte)get(board, "mode")).byteValue());
        assertEquals(200, ((Integer)get(board, "targetScore")).intValue());
        assertTrue(((Boolean)get(board, "levelBannerShown")).booleanValue());
        // One LEFT, six UPs, ten RIGHTs and ten DOWNs are each more than the cursor can move, so
        // reaching 0 and then 99 shows that it stops at the edges; 99 is row 9 times 10 plus
        // column 9.
        this.key(Canvas.LEFT);
        for (int i = 0; i < 6; ++i) {
            this.key(Canvas.UP);
        }
        assertEquals(0, ((Integer)get(board, "cursor")).intValue());
        for (int i = 0; i < 10; ++i) {
            this.key(Canvas.RIGHT);
        }
        this.down(10);
        assertEquals(99, ((Integer)get(board, "cursor")).intValue());
    }

    @Test
    public void theSingleGameStartsNoNewLevel() throws Exception {
        // Calling the MIDlet directly opens mode 0, which Start does not open.
        this.midlet.activateGameScreen();
        final BoardCanvas board = this.ready();
        assertEquals((byte)0, ((Byte)get(board, "mode")).byteValue());
        // The pair's 2 points take the score from 200, the first target of the level game, to 202,
        // yet mode 0 stays on level 1.
        lay(board, THREE_PAIRS);
        set(board, "score", new Integer(200));
        // The test counts on two DOWN presses putting the cursor on row 7, column 0, where the
        // first pair of 0s stands.
        this.down(2);
        this.fire(board);
        assertEquals(202, score(board));
        assertEquals(1, level(board));
    }

    @Test
    public void aNewLevelStartsOnlyAboveTheTarget() throws Exception {
        this.midlet.activateSecondGame();
        final BoardCanvas board = this.ready();
        lay(board, THREE_PAIRS);
        set(board, "score", new Integer(198));
        this.down(2);
        // 198 plus the pair's 2 makes 200, equal to the target, which does not start a level.
        this.fire(board);
        assertEquals(200, score(board));
        assertEquals(1, level(board));
        // With the 0s gone, rows 7 and 8 close up to the left and column 2's pair of 1s moves
        // under the cursor; 202 is above 200, so level 2 starts and its target is 202 plus 400.
        this.fire(board);
        assertEquals(2, level(board));
        assertEquals(202 + 400, ((Integer)get(board, "targetScore")).intValue());
    }

    @Test
    public void backReturnsToTheMainMenu() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.command("Back");
        this.shown(MainMenuForm.class);
        // The board's thread may still report the end of the game after Back; the menu is still
        // shown once it has ended, because gameOver ignores a report once playing is false.
        this.stopped(board);
        assertTrue(Display.getDisplay(this.midlet).getCurrent() instanceof MainMenuForm);
    }

    @Test
    public void aTopTenScoreAsksForTheNameAndEntersTheTable() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.ready();
        // Three DOWN presses reach row 8's 0 above row 9's 0. That pair scores 2, the 1 falls to
        // row 9, no group is left and the game ends at 2.
        lay(board, "1.........", "0.........", "0343434343");
        this.down(3);
        this.fire(board);
        // 2 is above the empty tenth rank's 0, so gameOver asks for a name.
        final NameForm nameForm = this.shown(NameForm.class);
        this.stopped(board);
        assertEquals("Adı", ((TextField)nameForm.get(0)).getLabel());
        ((TextField)nameForm.get(0)).setString("Ann");
        this.command("Ok");
        final String table = ((StringItem)this.shown(HighscoreForm.class).get(0)).getText();
        // The typed name goes in above the zero ranks, and a fresh HighScoreStore reads the same
        // text back from the record store.
        assertTrue(table, table.startsWith("2 - Ann\n0 - ciao\n"));
        assertEquals(table, new HighScoreStore().getScoresText());
        this.command("menu");
        this.shown(MainMenuForm.class);
    }

    @Test
    public void aLowerScoreGoesStraightToTheTable() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.ready();
        // Only row 9 is laid and no two neighbours match. Firing on a lone square scores nothing
        // and leaves no group, so the game ends at 0, which is not above the tenth rank's 0, and
        // the name form is skipped.
        lay(board, "3434343434");
        this.down(4);
        this.fire(board);
        this.shown(HighscoreForm.class);
        assertEquals(0, KlickSameTy.score);
    }

    @Test
    public void aGroupScoresNTimesNMinusNAndALoneSquareNothing() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.ready();
        lay(board, "00........", "04......11", "3434343434");
        // Row 9, column 0 holds a 3 under a 0, a lone square, so the first FIRE leaves row 9 as it
        // was.
        this.down(4);
        this.fire(board);
        assertEquals(0, score(board));
        assertEquals("3434343434", row(board, 9));
        this.key(Canvas.UP);
        this.key(Canvas.UP);
        // Two UPs reach row 7's 0s; with the 0 below them the group has 3 squares and scores 3 × 3
        // - 3 = 6.
        this.fire(board);
        assertEquals(6, score(board));
        assertEquals("..........", row(board, 7));
        // Row 8 loses its 0 at column 0 and closes up to the left, so .4......11 becomes
        // 411.......
        assertEquals("411.......", row(board, 8));
    }

    @Test
    public void squaresFallRowsCloseUpAndNewOnesComeInFromTheRight() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.ready();
        lay(board, ".2........", ".3........", "0043434343");
        this.down(4);
        // The pair of 0s empties column 0, and column 1's 3 and 2 fall to rows 9 and 8. Every row
        // closes up to the left and gains one random square right after its own: at column 9 in
        // row 9, column 1 in row 8 and column 0 above.
        this.fire(board);
        assertEquals(2, score(board));
        assertTrue(row(board, 9), row(board, 9).matches("343434343[0-4]"));
        assertTrue(row(board, 8), row(board, 8).matches("2[0-4]\\.{8}"));
        for (int r = 0; r < 8; ++r) {
            assertTrue(row(board, r), row(board, r).matches("[0-4]\\.{9}"));
        }
    }

    @Test
    public void twoEmptiedColumnsGetTwoNewSquaresInEveryRowAtOnce() throws Exception {
        final BoardCanvas board = this.startFromTheMainMenu();
        this.ready();
        lay(board, "3434343400");
        this.down(4);
        for (int i = 0; i < 9; ++i) {
            this.key(Canvas.RIGHT);
        }
        // The pair of 0s in columns 8 and 9 empties both columns, so every row, row 0 included,
        // gains two new squares.
        this.key(Canvas.FIRE);
        assertTrue(row(board, 9), row(board, 9).matches("34343434[0-4][0-4]"));
        assertTrue(row(board, 0), row(board, 0).matches("[0-4][0-4]\\.{8}"));
    }

    @Test
    public void aScoreEntersTheTableAtItsRankBelowAnEqualOlderOne() throws Exception {
        final HighScoreStore store = new HighScoreStore();
        store.addScore(500, "a");
        store.addScore(100, "c");
        store.addScore(300, "b");
        store.addScore(300, "d");
        // The MIDlet made the store and left its ten records empty; an empty record reads as 0 - Ciao.
        final String table = "500 - a\n300 - b\n300 - d\n100 - c\n0 - Ciao\n0 - Ciao\n0 - Ciao\n0 - Ciao\n0 - Ciao\n0 - Ciao\n";
        // The two 300s keep the order in which they were added: d, added later, ranks below b.
        assertEquals(table, store.getScoresText());
        assertEquals(table, new HighScoreStore().getScoresText());
        // A cut short record and a missing one read back as empty ranks.
        final RecordStore records = RecordStore.openRecordStore("Kscores", false);
        records.setRecord(2, new byte[] {0, 0}, 0, 2);
        records.deleteRecord(3);
        assertEquals(table.replaceFirst("300 - b\n300 - d", "0 - Ciao\n0 - Ciao"), new HighScoreStore().getScoresText());
    }
}
