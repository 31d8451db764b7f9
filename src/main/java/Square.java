/*
 * Represents one coloured tile: startX/startY hold its grid cell, endX/endY its target cell, and
 * x/y its pixel position. While the board's fallingDown or slidingSideways flag is set, update
 * moves the tile in 100 ms ticks and reports arrival to the board. Two static helpers write and
 * read two integers in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class Square {
	/**
	 * The x and y coordinates of the game tile on screen
	 */
	private int x;
	private int y;
	public int startX;
	public int startY;
	public int endX;
	public int endY;

	public byte colorIndex;

	private int size;

	/**
	 * The board on which this square appears
	 */
	private BoardCanvas board;

	/**
	 * Leftover milliseconds carried from one update call to the next.
	 */
	private long remainder;
	private int speed;

	public Square(BoardCanvas board, int x, int y, int startX, int startY, byte colorIndex, int size) {
		this.board = board;
		this.x = x;
		this.y = y;
		this.startX = startX;
		this.startY = startY;
		this.endX = this.startX;
		this.endY = this.startY;
		this.colorIndex=colorIndex;

		this.size = size;
		this.remainder = 0;
		this.speed=5;
	}

	/**
	 * Animate the interpolation between the current position
	 * and the new target position.
	 * @param timePassed
	 */
	public final void update(long timePassed) {

		if (board.fallingDown) {
			long totalTime=timePassed + remainder;
			// Only whole 100 ms ticks move the tile: 250 ms with no remainder gives 2 ticks, so a
			// fall of 3 rows at speed 5 moves y by 3*5*2 = 30 pixels.
			long steps=totalTime/100;
			remainder+=timePassed- steps * 100;

			if (steps > 0) {
				y+= (endY-startY)*speed*steps;
			}

			// Once y passes the top of the target row, the tile snaps to exactly 1 + row*size,
			// takes on the target row as its grid row, and notifies the board.
			if (y > 1+ endY*size) {
				startY=endY;
				y=1+startY*size;
			
				board.onFallFinished(this);
			}
			return;
		}


// Uses the same tick scheme as falling, with x moving by the column difference toward the target
// column.
if (board.slidingSideways) {
			long totalTime=timePassed + remainder;
			long steps=totalTime/100;
			remainder+=timePassed- steps * 100;

			if (steps > 0) {
				x-= (startX-endX)*speed*steps;
			}

			if (x < 1+ endX*size) {
				startX=endX;
				x=1+startX*size;
				board.onSlideFinished(this);
			}
			return;
		}
	}

	/**
	 * Draw the square on screen using the color assigned for it
	 * @param g
	 */
	public final void draw(Graphics g) {
		switch (colorIndex) {
			case 0 : g.setColor(0x008000);		//green
				break;
			case 1 : g.setColor(0x800080);		//purple
				break;
			case 2 : g.setColor(0xFF0000);		//red
				break;
			case 3 : g.setColor(0xFFFF00);		//yellow
				break;
			case 4 : g.setColor(0x0000FF);		//blue
				break;
			default : g.setColor(0xFFFFFF);		//white
		}
		g.fillRect(x, y, size, size);
	}
	public static int[] loadScores() {
			int[] highscores = {0,0};
			try {
				RecordStore recordStore = RecordStore.openRecordStore("Test", false);
				// go through the records
				ByteArrayInputStream bais;
				// Records are numbered from 1 and copied into slots 0 and 1; a missing store or a
				// failed read is swallowed, which leaves the zeros.
				for (int i = 1; i <= recordStore.getNumRecords(); i++) {
					byte[] data = recordStore.getRecord(i);
					bais = new  ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
					int value = dis.readInt();
					highscores[i -1] = value;
					dis.close();
				}

				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			return highscores;
	}

	public static void saveScores(int score, int sent) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("Test", true);
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				DataOutputStream dos1 = new DataOutputStream(baos1);
				dos1.writeInt(score);
				dos1.close();
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos2);
				dos2.writeInt(sent);
				dos2.close();
			// A store that already holds records is treated as holding records 1 and 2, which are
			// overwritten; an empty store gets them appended in order, score first.
			if (recordStore.getNumRecords() > 0) {
				//change records #1 and #2
				recordStore.setRecord(1, baos1.toByteArray(),0, baos1.size());
				recordStore.setRecord(2, baos2.toByteArray(),0, baos2.size());

			} else {
				//add new records
				recordStore.addRecord(baos1.toByteArray(), 0, baos1.size());
				recordStore.addRecord(baos2.toByteArray(), 0, baos2.size());

			}

			recordStore.closeRecordStore();

		} catch (Exception e) {System.out.println(e.getMessage());}

	}

	public Square() {
	}
}
