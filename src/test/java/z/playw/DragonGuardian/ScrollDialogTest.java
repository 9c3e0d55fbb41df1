package z.playw.DragonGuardian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScrollDialog's modal loop scrolls a long text and returns each answer. Keys come from a
 * second thread once the dialog is open (it clears the queue when it opens).
 */
public class ScrollDialogTest {
	private static Game game;
	private ScrollDialog shown;
	private boolean openBetweenBatches = true;

	@BeforeClass
	public static void display() {
		Headless.start();
		game = Game.getInstance();
	}

	@After
	public void stop() {
		// Cleared so that the next test's key thread, which waits for a non-null dialog, cannot
		// act on a dialog left over from this one.
		Game.running = false;
		game.dialog = null;
	}

	@Test(timeout = 10000)
	public void theSoftKeysGiveEachAnswer() throws Exception {
		assertEquals(1, show(1, 5, "Paused", new String[] { "\0" }));
		assertEquals(2, show(1, 5, "Paused", new String[] { "\1" }));
		// mode 0 closes only on the keys its state code allows: 1 the left soft key, 4 the right
		assertEquals(0, show(0, 1, "Story", new String[] { "\1", "\0" }));
		assertTrue("the right soft key closed a dialog that allows only the left", openBetweenBatches);
	}

	@Test(timeout = 20000)
	public void aLongTextScrollsDownAndBackWithinItsEnds() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= 30; i++) {
			text.append("Line ").append(i).append(i < 30 ? "\n" : "");
		}
		String t = text.toString();
		int[] top = paintAfter(t, "");
		int[] down = paintAfter(t, "\6");
		assertFalse(java.util.Arrays.equals(top, down));
		assertArrayEquals(top, paintAfter(t, "\6\5"));
		assertArrayEquals(top, paintAfter(t, "\5"));
		// 30 lines scroll less than 15 steps of 24 px: the last page stays put
		int[] bottom = paintAfter(t, "\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6");
		assertFalse(java.util.Arrays.equals(down, bottom));
		assertArrayEquals(bottom, paintAfter(t, "\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6\6"));
	}

	@Test(timeout = 10000)
	public void textInputClosesWithTheRightSoftKeyAndDrawsItsBoxUnderThePrompt() throws Exception {
		assertEquals(0, show(3, 4, "Name", new String[] { "\1" }));
		Image img = Image.createImage(360, 560);
		// Set only for the paint and cleared again, so the next show's key thread waits for the
		// dialog that its own call opens.
		game.dialog = shown;
		shown.paint(img.getGraphics());
		game.dialog = null;
		// inside the dialog's black field, below its top border and above its bottom one
		int[] column = new int[330];
		// A one-pixel-wide column at x 300 covering rows 190 to 519. A scan length of 1 packs it
		// into the 330 ints.
		img.getRGB(column, 0, 1, 300, 190, 1, 330);
		int first = -1, last = -1, rows = 0;
		for (int y = 0; y < column.length; y++) {
			// Alpha is masked off, so only a non-black colour counts as an edge.
			if ((column[y] & 0xFFFFFF) != 0) {
				first = first < 0 ? y : first;
				last = y;
				rows++;
			}
		}
		assertEquals("the box's top and bottom edges", 2, rows);
		// The box spans 16 rows: the top edge at first, the bottom edge 15 rows lower.
		assertEquals(first + 15, last);
	}

	/** Opens a pause dialog (mode 1) on text, presses keys then the left soft key, and paints it. */
	private int[] paintAfter(String text, String keys) throws Exception {
		show(1, 5, text, new String[] { keys + "\0" });
		Image img = Image.createImage(360, 560);
		game.dialog = shown;
		shown.paint(img.getGraphics());
		game.dialog = null;
		int[] rgb = new int[360 * 560];
		img.getRGB(rgb, 0, 360, 0, 0, 360, 560);
		return rgb;
	}

	/**
	 * Runs showDialog; a second thread presses each batch of keys once the dialog has opened, the
	 * next batch only after the last one was taken and 100 ms went by.
	 */
	private int show(int mode, int stateCode, String text, final String[] batches) throws Exception {
		Game.running = true;
		game.dialog = null;
		// gone once showDialog has cleared the queue
		Game.keyInput.push('#', 0);
		Thread keys = new Thread() {
			public void run() {
				try {
					// Both conditions matter. If the dialog is set but the '#' is still queued,
					// the queue has not been cleared yet, and keys pushed now could be lost.
					while (game.dialog == null || Game.keyInput.hasKey) {
						Thread.sleep(1);
					}
					shown = game.dialog;
					for (int b = 0; b < batches.length; b++) {
						if (b > 0) {
							while (Game.keyInput.hasKey) {
								Thread.sleep(1);
							}
							// The pause gives the dialog time to act on the last batch. If the
							// dialog closed, the remaining batches are never pushed and the flag
							// records it.
							Thread.sleep(100);
							if (game.dialog == null) {
								openBetweenBatches = false;
								return;
							}
						}
						for (int i = 0; i < batches[b].length(); i++) {
							Game.keyInput.push(batches[b].charAt(i), 0);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		keys.start();
		int result = ScrollDialog.showDialog(mode, 1, text.toCharArray(), new char[0], Game.font, game, stateCode);
		// Joined so that shown is set and no key is pushed into a later test.
		keys.join();
		return result;
	}
}
