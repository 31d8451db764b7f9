/*
 * Runs a same-colour clearing game on a 10 by 10 grid of squares held in cells. A thread started
 * by the constructor advances the squares in movingCells by elapsed time and repaints about every
 * 20 ms. paint draws the board, score, cursor and level banner into an off-screen image. FIRE
 * removes the cursor's group of two or more same-coloured squares and starts a chain:
 * dropCellsDown, then shiftCellsLeft, then refillRows. Each step waits for its movement to end
 * through onFallFinished or onSlideFinished. Input stays off through the chain, and checkNoMoves
 * then ends the game or starts the next level.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed and commandAction arrive on the UI event thread, while run works on its own thread,
 * and both sides read and change cells and movingCells.
 */
public final class BoardCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Receives gameOver with the score and activateMenuScreen when a command is chosen.
     */
    private KlickSameTy owner;
    /**
     * Loop condition of run. It is cleared when no moves remain or when a command is chosen.
     */
    private boolean running;
    private Thread thread;
    /**
     * Off-screen image the size of the canvas at construction; each frame is built here and then
     * copied to the screen.
     */
    private Image buffer;
    /**
     * Squares currently falling or sliding. It is null until the first FIRE that removes a group,
     * and run reads it only after seeing fallingDown or slidingSideways set, which both start
     * false.
     */
    private Vector movingCells;
    // board cells keyed by "column-row"
    private Hashtable cells;
    /**
     * Selected cell as row * size + column; 50 is column 0 of row 5.
     */
    private int cursor;
    private int score;
    private int size;
    /**
     * Pixel side of one cell, boardHeight / size rounded down.
     */
    private int cellSize;
    /**
     * Turned off by FIRE and back on once the drop, slide and refill chain settles; keyPressed
     * ignores every key meanwhile.
     */
    private boolean inputEnabled;
    /**
     * These two flags tell run that a movement is in progress; run updates movingCells only while
     * one of them is set.
     */
    public boolean fallingDown;
    public boolean slidingSideways;
    /**
     * Pixels kept below the board for the score line.
     */
    private static int BAR_HEIGHT = 15;
    /**
     * Time of the previous pass of run; it is 0 before the first pass, so nothing is updated on
     * that pass.
     */
    private long lastFrameTime;
    private int frameCount;
    private long fpsWindowStart;
    /**
     * Both dimensions end up equal, so the board is square.
     */
    private int boardWidth;
    private int boardHeight;
    private Command backCommand;
    /**
     * 1 plays levels with score targets; 0 plays a single game whose banner only says Game.
     */
    private byte mode;
    private int targetScore;
    private int level;
    /**
     * While true, the banner is drawn and FIRE does nothing.
     */
    private boolean levelBannerShown;
    /**
     * -1 until paint first sees the banner; after that it is the start of the banner's display of
     * about 3 seconds.
     */
    private long bannerStartTime;
    private Random random;

    public BoardCanvas(final KlickSameTy owner, final byte mode) {
        this.running = true;
        this.inputEnabled = true;
        this.fallingDown = false;
        this.slidingSideways = false;
        this.fpsWindowStart = 0L;
        this.frameCount = 0;
        this.random = new Random();
        // Any command returns to the menu.
        this.backCommand = new Command("Back", Command.BACK, 0);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        this.owner = owner;
        this.mode = mode;
        this.thread = new Thread(this);
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        this.score = 0;
        this.level = 0;
        this.levelBannerShown = false;
        this.bannerStartTime = -1L;
        this.cells = new Hashtable();
        // The smaller of the width and the height less the bar sets both sides. Example: a 176 by
        // 208 canvas gives boardHeight 193 and boardWidth 176, so both become 176 and cellSize is
        // 17.
        this.boardHeight = this.getHeight() - BoardCanvas.BAR_HEIGHT;
        this.boardWidth = this.getWidth();
        this.size = 10;
        if (this.boardHeight < this.boardWidth) {
            this.boardWidth = this.boardHeight;
        }
        else {
            this.boardHeight = this.boardWidth;
        }
        this.cellSize = this.boardHeight / this.size;
        this.startLevel();
        this.cursor = 50;
        this.running = true;
        // Started last, once cells, cellSize and buffer exist, because run repaints straight away.
        this.thread.start();
    }
    
    /**
     * Advances the level, sets its target and replaces cells with a full grid of random squares,
     * discarding whatever the previous board held. It then raises the banner and resets the
     * cursor.
     */
    private void startLevel() {
        ++this.level;
        // The target is the current score plus 200 per level. Level 1 from 0 needs 200, and level
        // 2 reached at 250 needs 650.
        this.targetScore = this.score + 200 * this.level;
        System.out.println("nextScore:" + this.targetScore);
        this.cells = new Hashtable();
        for (int n = 0; n < this.size * this.size; ++n) {
            // nextInt() % 5 lies in -4 to 4, so the absolute value gives a colour index from 0 to
            // 4.
            final byte color = (byte)Math.abs(this.random.nextInt() % 5);
            // Pixel origin of cell n is its column n % size and row n / size, each times cellSize,
            // plus 1 for the board frame. With cellSize 17, n = 23 is column 3, row 2, at pixel
            // (52, 35).
            final int startX = 1 + n % this.size * this.cellSize;
            final int startY = 1 + n / this.size * this.cellSize;
            final int startCellX = n % this.size;
            final int startCellY = n / this.size;
            final Square square = new Square(this, startX, startY, startCellX, startCellY, color, this.cellSize);
            this.cells.put(new StringBuffer().append(startCellX).append("-").append(startCellY).toString(), square);
        }
        this.levelBannerShown = true;
        this.cursor = 50;
    }
    
    /**
     * Looks for any square whose group has at least two members and stops at the first one found.
     * With none, it reports the score through gameOver and stops run. Otherwise, in mode 1, a
     * score strictly above targetScore starts the next level, so a target of 200 is passed at 202
     * but not at 200.
     */
    private void checkNoMoves() {
        boolean noMoves = true;
        final Enumeration enumeration = this.cells.keys();
        while (enumeration.hasMoreElements()) {
            final String key = (String)enumeration.nextElement();
            final Square square = (Square)this.cells.get(key);
            // Turns the square's column and row back into the index form that findConnected takes.
            if (this.findConnected(square.startX + square.startY * this.size).size() >= 2) {
                noMoves = false;
            }
            if (noMoves) {
                continue;
            }
            break;
        }
        if (noMoves) {
            System.out.println("end check -> fine");
            this.owner.gameOver(this.score);
            this.running = false;
        }
        else {
            System.out.println("end check -> prosegue");
            if (this.mode == 1 && this.score > this.targetScore) {
                this.startLevel();
            }
        }
    }
    
    /**
     * Takes a square whose fall has ended out of movingCells. When the last one is gone the slide
     * phase begins, or else the refill; only when neither has work is the board checked and input
     * turned back on.
     */
    public final void onFallFinished(final Square square) {
        this.movingCells.removeElement(square);
        if (this.movingCells.size() == 0) {
            this.fallingDown = false;
            // movingCells is replaced even when the shift is empty, so refillRows appends to a
            // fresh vector.
            if ((this.movingCells = this.shiftCellsLeft()).size() > 0) {
                this.slidingSideways = true;
            }
            else if (!this.refillRows()) {
                this.checkNoMoves();
                this.inputEnabled = true;
            }
        }
    }
    
    public final void onSlideFinished(final Square square) {
        this.movingCells.removeElement(square);
        // This is the same tail as onFallFinished. A refill sets off another slide, so this
        // repeats until refillRows finds no empty cell in row size - 1.
        if (this.movingCells.size() == 0 && !this.refillRows()) {
            this.checkNoMoves();
            this.inputEnabled = true;
        }
    }
    
    /**
     * Returns false and adds nothing when row size - 1, the bottom row, has no empty cell.
     * Otherwise n is that row's empty count, and every row gets n new squares for its first n empty
     * cells. New squares start at pixel x 1 + boardWidth, just right of the board, and join
     * movingCells with slidingSideways set.
     */
    private boolean refillRows() {
        int n = 0;
        for (int i = 0; i < this.size; ++i) {
            if (this.cells.get(new StringBuffer().append(i).append("-").append(this.size - 1).toString()) == null) {
                ++n;
            }
        }
        if (n == 0) {
            return false;
        }
        for (int i = 0; i < this.size; ++i) {
            // n2 becomes the row's first empty column, and the new squares target n2 to n2 + n -
            // 1. Example: n = 2 with row 4 first empty at column 6 gives targets 6 and 7.
            int n2 = 0;
            for (int j = 0; j < this.size; ++j) {
                if (this.cells.get(new StringBuffer().append(j).append("-").append(i).toString()) == null) {
                    n2 = j;
                    break;
                }
            }
            for (int k = 0; k < n; ++k) {
                final byte color = (byte)Math.abs(this.random.nextInt() % 5);
                // Column size + k lies off the board to the right. Squares are clipped to the
                // board when drawn, so they show only as they slide in.
                final Square square = new Square(this, 1 + this.boardWidth, 1 + i * this.cellSize, this.size + k, i, color, this.cellSize);
                square.endX = n2 + k;
                square.endY = i;
                this.cells.put(new StringBuffer().append(square.endX).append("-").append(square.endY).toString(), square);
                this.movingCells.addElement(square);
                this.slidingSideways = true;
            }
        }
        return true;
    }
    
    /**
     * Closes the gaps in each row by moving squares left. It returns the moved squares, already
     * stored under their new keys. Rows are met in order, and visitedRows makes sure each row is
     * handled once, starting at its first empty cell.
     */
    private Vector shiftCellsLeft() {
        final Vector vector = new Vector();
        final Hashtable visitedRows = new Hashtable();
        for (int i = 0; i < this.size * this.size; ++i) {
            final String s = new StringBuffer().append("").append(i % this.size).append("-").append(i / this.size).toString();
            if (this.cells.get(s) == null && visitedRows.get(new StringBuffer().append("").append(i / this.size).toString()) == null) {
                visitedRows.put(new StringBuffer().append("").append(i / this.size).toString(), "t");
                int n = 0;
                // From the first empty column rightward, n counts the empty cells passed so far,
                // and each square moves left by n. Example: columns 3 and 4 empty and a square at
                // 5 give n = 2, so its endX becomes 3 and its key 3-row.
                for (int j = i % this.size; j < this.size; ++j) {
                    final String s2 = new StringBuffer().append("").append(j).append("-").append(i / this.size).toString();
                    final Square square;
                    if ((square = (Square)this.cells.get(s2)) == null) {
                        ++n;
                    }
                    else {
                        // The squares already moved fill the cells up to j - n - 1, so cell j - n
                        // is free when the new key is stored.
                        this.cells.remove(s2);
                        square.endX -= n;
                        this.cells.put(new StringBuffer().append(square.endX).append("-").append(square.startY).toString(), square);
                        vector.addElement(square);
                    }
                }
            }
        }
        return vector;
    }
    
    /**
     * Works like shiftCellsLeft for columns. Scanning backwards from the bottom-right cell, each
     * column is handled once from its lowest empty cell upward. Every square above that cell moves
     * down by the number of empty cells below it. Example: rows 8 and 9 empty and a square at row
     * 7 give that square endY 9.
     */
    private Vector dropCellsDown() {
        final Vector vector = new Vector();
        final Hashtable visitedColumns = new Hashtable();
        for (int i = this.size * this.size - 1; i >= 0; --i) {
            final String s = new StringBuffer().append("").append(i % this.size).append("-").append(i / this.size).toString();
            if (this.cells.get(s) == null && visitedColumns.get(new StringBuffer().append("").append(i % this.size).toString()) == null) {
                visitedColumns.put(new StringBuffer().append("").append(i % this.size).toString(), "t");
                int n = 0;
                for (int j = i / this.size; j >= 0; --j) {
                    final String s2 = new StringBuffer().append("").append(i % this.size).append("-").append(j).toString();
                    final Square square;
                    if ((square = (Square)this.cells.get(s2)) == null) {
                        ++n;
                    }
                    else {
                        this.cells.remove(s2);
                        square.endY += n;
                        this.cells.put(new StringBuffer().append(square.startX).append("-").append(square.endY).toString(), square);
                        vector.addElement(square);
                    }
                }
            }
        }
        return vector;
    }
    
    /**
     * Breadth-first flood fill from cell i, given as row * size + column, through up, down, left
     * and right neighbours of the start square's colour. It returns the group including the start
     * square, or an empty vector when cell i holds no square. Keys off the board, such as -1-3,
     * match no entry and read as null.
     */
    private Vector findConnected(final int i) {
        final Vector vector = new Vector();
        final Hashtable visited = new Hashtable();
        final Vector queue = new Vector();
        final String s = new StringBuffer().append("").append(i % this.size).append("-").append(i / this.size).toString();
        final Square first;
        if ((first = (Square)this.cells.get(s)) != null) {
            queue.addElement(first);
            while (queue.size() != 0) {
                final Square current = (Square)queue.elementAt(0);
                // elementAt(0) is also the first match for removeElement, so the queue is taken
                // from the front.
                queue.removeElement(current);
                final String currentKey = new StringBuffer().append(current.startX).append("-").append(current.startY).toString();
                // a cell may be queued by several neighbours; count it only once
                if (visited.get(currentKey) != null) {
                    continue;
                }
                visited.put(currentKey, "true");
                if (current.colorIndex == first.colorIndex) {
                    vector.addElement(current);
                    final Square[] array = new Square[4];
                    array[0] = (Square)this.cells.get(new StringBuffer().append("").append(current.startX).append("-").append(current.startY - 1).toString());
                    array[1] = (Square)this.cells.get(new StringBuffer().append("").append(current.startX).append("-").append(current.startY + 1).toString());
                    array[2] = (Square)this.cells.get(new StringBuffer().append("").append(current.startX - 1).append("-").append(current.startY).toString());
                    array[3] = (Square)this.cells.get(new StringBuffer().append("").append(current.startX + 1).append("-").append(current.startY).toString());
                    for (int j = 0; j < 4; ++j) {
                        if (array[j] != null && array[j].colorIndex == first.colorIndex) {
                            final String s3 = (String)visited.get(new StringBuffer().append(array[j].startX).append("-").append(array[j].startY).toString());
                            if (s3 == null || !s3.equals("true")) {
                                queue.addElement(array[j]);
                            }
                        }
                    }
                }
            }
        }
        return vector;
    }
    
    public final void paint(final Graphics graphics) {
        // Everything is drawn into buffer first and reaches the screen only through the single
        // drawImage at the end.
        final Graphics graphics2 = this.buffer.getGraphics();
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics2.setColor(16777215);
        graphics2.drawLine(0, this.boardHeight + 2, this.getWidth(), this.boardHeight + 2);
        graphics2.setColor(39423);
        graphics2.drawRect(0, 0, this.boardWidth, this.boardHeight);
        final Enumeration enumeration = this.cells.keys();
        // Clipping to the board interior hides refill squares that start right of the board until
        // they slide onto it.
        graphics2.setClip(1, 1, this.boardWidth - 1, this.boardHeight - 1);
        while (enumeration.hasMoreElements()) {
            final String nextElement = (String)enumeration.nextElement();
            // A square that the game thread has just removed or moved to another key is skipped
            // this frame.
            final Square square = (Square)this.cells.get(nextElement);
            if (square != null) {
                square.draw(graphics2);
            }
        }
        // Limits drawing to the bar below the separator line.
        graphics2.setClip(0, this.boardHeight + 2, this.getWidth(), this.getHeight() - (this.boardHeight + 2));
        graphics2.setColor(16777215);
        // The score is right-aligned to the screen edge.
        graphics2.drawString(new StringBuffer().append("").append(this.score).toString(), this.getWidth(), this.boardHeight + 3, Graphics.TOP | Graphics.RIGHT);
        graphics2.setClip(0, 0, this.getWidth(), this.getHeight());
        graphics2.setColor(16777215);
        // Outline of the cursor cell, at the same pixel origin the squares use.
        graphics2.drawRect(1 + this.cursor % this.size * this.cellSize, 1 + this.cursor / this.size * this.cellSize, this.cellSize, this.cellSize);
        if (this.levelBannerShown) {
            // The first frame with the banner only records the start time. Later frames draw it
            // until more than 3000 ms have passed.
            if (this.bannerStartTime < 0L) {
                this.bannerStartTime = System.currentTimeMillis();
            }
            else {
                // A 120 by 40 box centred on the canvas, behind the banner text.
                graphics2.fillRect(this.getWidth() / 2 - 60, this.getHeight() / 2 - 20, 120, 40);
                graphics2.setColor(0);
                if (this.mode == 1) {
                    // The level sits just above the centre and the target just below it.
                    graphics2.drawString(new StringBuffer().append("Level ").append(this.level).toString(), this.getWidth() / 2, this.getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    graphics2.drawString(new StringBuffer().append("Target ").append(this.targetScore).append(" Points").toString(), this.getWidth() / 2, this.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
                }
                else if (this.mode == 0) {
                    graphics2.drawString("Game", this.getWidth() / 2, this.getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
                }
                if (System.currentTimeMillis() - this.bannerStartTime > 3000L) {
                    this.bannerStartTime = -1L;
                    this.levelBannerShown = false;
                }
            }
        }
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Each pass moves the animating squares by the milliseconds since the previous pass and
     * requests a repaint. It then sleeps so that a pass lasts at least 20 ms.
     */
    public final void run() {
        while (this.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (this.lastFrameTime > 0L) {
                final int elapsed = (int)(System.currentTimeMillis() - this.lastFrameTime);
                // Both phases give each moving square the same update, with fallingDown tested
                // first; nothing moves once movingCells is empty.
                if (this.fallingDown && this.movingCells.size() > 0) {
                    for (int n2 = 0; n2 < this.movingCells.size(); ++n2) {
                        ((Square)this.movingCells.elementAt(n2)).update(elapsed);
                    }
                }
                else if (this.slidingSideways && this.movingCells.size() > 0) {
                    for (int n3 = 0; n3 < this.movingCells.size(); ++n3) {
                        ((Square)this.movingCells.elementAt(n3)).update(elapsed);
                    }
                }
            }
            this.lastFrameTime = System.currentTimeMillis();
            this.repaint();
            if (System.currentTimeMillis() - this.fpsWindowStart > 1000L) {
                this.fpsWindowStart = System.currentTimeMillis();
                this.frameCount = 0;
            }
            else {
                ++this.frameCount;
            }
            final long frameTime = System.currentTimeMillis() - currentTimeMillis;
            // A pass that already took 20 ms or more goes straight on, and an interrupted sleep
            // just starts the next pass early.
            if (frameTime < 20L) {
                try {
                    Thread.sleep(20L - frameTime);
                }
                catch (InterruptedException ex) {}
            }
        }
        // Reached once Back or the game's end turns running false. It reports a score of 0, which
        // KlickSameTy ignores, since that game has already been left or ended.
        this.owner.gameOver(0);
    }
    
    /**
     * Each cursor move is clamped to the board, and keys do nothing while inputEnabled is false.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.inputEnabled) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    if (this.cursor >= this.size) {
                        this.cursor -= this.size;
                    }
                    return;
                }
                case Canvas.DOWN: {
                    if (this.cursor / this.size < this.size - 1) {
                        this.cursor += this.size;
                    }
                    return;
                }
                case Canvas.LEFT: {
                    if (this.cursor % this.size > 0) {
                        --this.cursor;
                    }
                    return;
                }
                case Canvas.RIGHT: {
                    if (this.cursor % this.size < this.size - 1) {
                        ++this.cursor;
                    }
                    return;
                }
                case Canvas.FIRE: {
                    // FIRE does nothing while the level banner shows.
                    if (!this.levelBannerShown) {
                        // Input goes off before any change. Each path below either leaves it off
                        // for the movement chain or turns it back on at the end.
                        this.inputEnabled = false;
                        final Vector vector = findConnected(this.cursor);
                        if (vector.size() >= 2) {
                            final int count = vector.size();
                            // A group of count squares scores count * count - count: 2 gives 2, 5
                            // gives 20, 10 gives 90.
                            this.score += count * count - count;
                            for (int i = 0; i < vector.size(); ++i) {
                                final Square square = (Square)vector.elementAt(i);
                                this.cells.remove(new StringBuffer().append(square.startX).append("-").append(square.startY).toString());
                            }
                            // The phases are tried in the order drop, shift, refill. The first one
                            // that moves anything returns here, and onFallFinished or
                            // onSlideFinished carries the chain on.
                            this.movingCells = dropCellsDown();
                            if (this.movingCells.size() > 0) {
                                this.fallingDown = true;
                                return;
                            }
                            this.movingCells = shiftCellsLeft();
                            if (this.movingCells.size() > 0) {
                                this.slidingSideways = true;
                                return;
                            }
                            this.fallingDown = false;
                            this.slidingSideways = false;
                            if (this.refillRows()) {
                                return;
                            }
                        }
                        // Reached when the cursor cell is empty or alone in its colour, or when no
                        // phase had anything to move; the board is then checked for remaining
                        // moves.
                        checkNoMoves();
                        this.inputEnabled = true;
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * The menu is shown before running is cleared, and run stops only when its loop next checks
     * the flag.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        this.owner.activateMenuScreen();
        this.running = false;
    }
}
