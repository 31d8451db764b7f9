/*
 * Before each test it starts KlickSameTy in headless MicroEmulator and waits for MenuCanvas. It
 * then gives tests keys, commands, polling waits and reflective access to the board. Keys and
 * commands go through the emulator's DisplayAccess, and each ends with idle, so a test reads the
 * screen only after the event thread has handled its input. Every wait polls in fixed steps for a
 * bounded time. shown fails once that time is up, while ready and fire just return.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts KlickSameTy in MicroEmulator without a screen and plays it as a player does: the keys and
 * commands go through the emulator's display to the current screen.
 */
abstract class Phone {
    KlickSameTy midlet;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "KlickSameTy"});
        // The MIDlet that Headless started is read back from MIDletBridge.
        this.midlet = (KlickSameTy)MIDletBridge.getCurrentMIDlet();
        this.shown(MenuCanvas.class);
    }

    <T> T shown(final Class<T> type) throws InterruptedException {
        // Polls 100 times, 50 ms apart, so a screen has about 5 s to appear before the
        // AssertionError.
        for (int i = 0; i < 100; ++i) {
            final Displayable current = Display.getDisplay(this.midlet).getCurrent();
            if (type.isInstance(current)) {
                return type.cast(current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getName() + " is not shown");
    }

    boolean ended() throws InterruptedException {
        // An ended MIDlet is taken to have no context; this polls up to about 5 s for that.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(this.midlet) != null; ++i) {
            Thread.sleep(50);
        }
        return MIDletBridge.getMIDletContext(this.midlet) == null;
    }

    void key(final int gameAction) throws InterruptedException {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        // The game action becomes this Canvas's own key code, so the current screen must be a
        // Canvas or the cast fails.
        access.keyPressed(((Canvas)access.getCurrent()).getKeyCode(gameAction));
        idle(access.getDisplay());
    }

    void command(final String label) throws Exception {
        final DisplayAccess access = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        final Displayable current = access.getCurrent();
        // getCommands is called by reflection with access forced. The first command whose label
        // matches is fired as if chosen on screen.
        final Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        final Vector commands = (Vector)getCommands.invoke(current);
        for (int i = 0; i < commands.size(); ++i) {
            final Command command = (Command)commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                access.commandAction(command, current);
                idle(access.getDisplay());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current);
    }

    /** Waits until the event thread has handled what is queued before this call. */
    static void idle(final Display display) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // The await's result is ignored: after 5 s this returns even if the marker never ran.
        done.await(5, TimeUnit.SECONDS);
    }

    /** A board whose level banner has cleared, so that FIRE is taken. */
    BoardCanvas ready() throws Exception {
        final BoardCanvas board = this.shown(BoardCanvas.class);
        // Polls up to 120 times 50 ms, about 6 s, and returns the board even if the banner is
        // still up.
        for (int i = 0; i < 120 && ((Boolean)get(board, "levelBannerShown")).booleanValue(); ++i) {
            Thread.sleep(50);
        }
        return board;
    }

    /** FIRE, then waits until every moving square has reported in. */
    void fire(final BoardCanvas board) throws Exception {
        this.key(Canvas.FIRE);
        // inputEnabled false is taken as squares still moving; this polls every 25 ms for up to
        // about 10 s.
        for (int i = 0; i < 400 && !((Boolean)get(board, "inputEnabled")).booleanValue(); ++i) {
            Thread.sleep(25);
        }
    }

    /** Lays the board's bottom rows, top first: a digit is a colour, '.' an empty cell. */
    static void lay(final BoardCanvas board, final String... rows) throws Exception {
        final int cellSize = ((Integer)get(board, "cellSize")).intValue();
        // This new table replaces the board's cells, so every cell above the laid rows ends up
        // empty.
        final Hashtable cells = new Hashtable();
        for (int r = 0; r < rows.length; ++r) {
            // Rows fill the bottom of the 10-row board: with three strings, r from 0 to 2 gives
            // rows 7 to 9.
            final int row = 10 - rows.length + r;
            for (int column = 0; column < 10; ++column) {
                final char colour = rows[r].charAt(column);
                if (colour != '.') {
                    // Keys are "column-row", such as "3-9". A square's pixel origin is 1 plus its
                    // index times cellSize, and its colour is the digit's value, '3' - '0' = 3.
                    cells.put(column + "-" + row, new Square(board, 1 + column * cellSize, 1 + row * cellSize, column, row, (byte)(colour - '0'), cellSize));
                }
            }
        }
        set(board, "cells", cells);
    }

    static String row(final BoardCanvas board, final int row) throws Exception {
        final Hashtable cells = (Hashtable)get(board, "cells");
        final StringBuffer text = new StringBuffer();
        for (int column = 0; column < 10; ++column) {
            final Square square = (Square)cells.get(column + "-" + row);
            // A missing key reads as '.', as in lay's input, so a row compares directly with a
            // laid string.
            text.append(square == null ? "." : String.valueOf(square.colorIndex));
        }
        return text.toString();
    }

    static Object get(final Object owner, final String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass is not found and this throws.
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(final Object owner, final String name, final Object value) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
