/*
 * Drives the opening MenuCanvas and the main menu. It finds the selected row by painting the
 * canvas into an image and looking for gold. It catches the emulator's messages to follow the
 * links, and checks that Quit and Exit end the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest extends Phone {
    /**
     * Shared by every test of the class, so the link test empties it before pressing anything.
     */
    private static final Vector URLS = new Vector();

    static {
        // Registered once, when the class loads; each URL the MIDlet asks the device to open
        // arrives as a message that ends in the URL.
        Message.addListener(new MessageListener() {
            public void showMessage(final int level, final String title, final String text, final Throwable throwable) {
                if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
                    URLS.addElement(text.substring(text.lastIndexOf(' ') + 1));
                }
            }
        });
    }

    /** The menu row drawn in gold: rows start one line height below the top offset, 18 and 5 here. */
    private int goldRow() throws Exception {
        final MenuCanvas menu = this.shown(MenuCanvas.class);
        final Image image = Image.createImage(menu.getWidth(), menu.getHeight());
        menu.paint(image.getGraphics());
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; ++i) {
            // Gold, 0xFFD700, comes out of the emulator's display as 0xFFD800; white keeps its blue.
            if ((pixels[i] & 0xFF00FF) == 0xFF0000) {
                // i divided by the width is the pixel's y. With the 5 offset and 18 per line, y
                // from 23 to 40 gives row 0. The first gold pixel in scan order decides.
                return (i / image.getWidth() - 5) / 18 - 1;
            }
        }
        return -1;
    }

    @Test
    public void startsOnTheMenuWhoseGoldSelectionWraps() throws Exception {
        assertEquals(176, this.shown(MenuCanvas.class).getWidth());
        assertEquals(0, this.goldRow());
        this.key(Canvas.UP);
        // UP from the first row wraps to the last, 9, so the menu has ten rows; the two DOWNs then
        // go 9, 0, 1.
        assertEquals(9, this.goldRow());
        this.key(Canvas.DOWN);
        this.key(Canvas.DOWN);
        assertEquals(1, this.goldRow());
    }

    @Test
    public void startGameShowsTheMainMenu() throws Exception {
        this.key(Canvas.FIRE);
        final MainMenuForm form = this.shown(MainMenuForm.class);
        assertEquals("Squares v1.0", ((StringItem)form.get(0)).getText());
    }

    @Test
    public void linksAskTheDeviceToOpenTheirUrl() throws Exception {
        URLS.removeAllElements();
        // Each DOWN and FIRE opens rows 1 to 8 in turn. Two more DOWNs wrap from 8 through 9 to
        // row 0, whose FIRE opens the main menu, and More asks for the ninth URL.
        for (int i = 1; i <= 8; ++i) {
            this.key(Canvas.DOWN);
            this.key(Canvas.FIRE);
        }
        this.key(Canvas.DOWN);
        this.key(Canvas.DOWN);
        this.key(Canvas.FIRE);
        this.shown(MainMenuForm.class);
        this.command("More");
        // The requests can come in after the keys are handled, so this waits up to about 5 s for
        // nine.
        for (int i = 0; i < 100 && URLS.size() < 9; ++i) {
            Thread.sleep(50);
        }
        final Object[] expected = {"http://games.example", "http://chat.example", "http://music.example", "http://adult.example", "http://palfinder.example", "http://sitebox.example", "http://pixrate.example", MenuCanvas.siteUrl, MenuCanvas.siteUrl};
        final Object[] asked = URLS.toArray();
        // Sorting lets the requests come in any order and still counts the site URL twice.
        Arrays.sort(expected);
        Arrays.sort(asked);
        assertArrayEquals(expected, asked);
    }

    @Test
    public void quitBuildsTheEndAdSettingsAndEnds() throws Exception {
        // Cleared so that finding the end-ad settings proves Quit built them; UP from row 0 wraps
        // to the last row.
        MenuCanvas.configHashTable = null;
        this.key(Canvas.UP);
        this.key(Canvas.FIRE);
        assertEquals("staticAd_end.txt", MenuCanvas.configHashTable.get("staticAdTemplate"));
        assertTrue(this.ended());
    }

    @Test
    public void exitOnTheMainMenuEnds() throws Exception {
        this.key(Canvas.FIRE);
        this.shown(MainMenuForm.class);
        this.command("Exit");
        assertTrue(this.ended());
    }
}
