package z.playw.DragonGuardian;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import game.playw.sprite.PackedSprite;
import game.playw.sprite.TextRenderer;
import z.playw.engine.resource.ImageBank;

/**
 * The game's screen and loop: the battle of the current level (BattleScene), the pause dialog
 * over it, and the end screen of a level, where the special for the next level is chosen.
 */
public final class Game extends Canvas implements Runnable {
	/** Logic step of the loop (ms), the step ScrollDialog's modal loop takes too. */
	static final int STEP = 50;

	/**
	 * Created on the first getInstance, and then only one instance exists.
	 */
	private static Game instance;
	private static BattleScene current;

	/** Level index: the level loadScene loads. */
	public static int currentLevel = 0;
	/** The game clock (ms): one step per logic step; it stands still while the loop waits in a dialog. */
	public static long currentTime = 0;
	/** 2 a level, 5 the stage before a boss, 6 the boss fight, 1 the battle is over (end screen). */
	public static int mode = 0;
	public static int phase;

	/**
	 * Example tables (not the game's own). Per upgrade row (Dragon2.levelIndex): bonuses to HP, special,
	 * bullet, melee, defences, move, regen; [8] the weapon (damageTable row); [9] added to melee.
	 */
	public static int[][] upgradeTable = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };
	/** Per weapon: the damage of the melee animations 4-7. */
	public static int[][] damageTable = { { 5, 6, 7, 10 } };
	/** Waves that pickups queue; a row is free while its [8] is -1. */
	public static int[][] pendingWaves = new int[8][9];

	public static KeyQueue keyInput = new KeyQueue();
	public static long lastFrameTime;
	public static int frameAccum;
	public static boolean repaintPending;
	public static boolean running;

	public static TextRenderer font;
	public static TextRenderer measureFont;
	/** Example story texts (not the game's own), indexed by DataTables.dialogs: speakers 0-1, lines 2-9. */
	public static String[] texts = { "Guardian", "Elder", "The monsters are crossing the river again.",
			"Hold the bank, guardian. Strike them down before they reach the village.", "They will not pass.",
			"Something big is coming through the smoke.", "Watch its fire and wait for your chance.",
			"The stones of the old wall are falling. Keep clear of them.", "I see them.",
			"This is the last of them. Finish it!" };

	public Checkpoint checkpoint = new Checkpoint();
	public StatusIcon statusIcon = new StatusIcon();
	/** Points of a bonus pickup. */
	public int bonusValue = 50;
	public PackedSprite menuSprite;
	public int menuIndex;
	public long timeOffset;
	public ScrollDialog dialog;

	/** 0 nothing to show (loading), 2 the battle, 8 the end of a level. */
	private byte screen = 0;
	private byte transitionType = -1;
	private long transitionStart;
	private boolean busy;
	private boolean warning;
	private boolean finished;

	private Game() {
		setFullScreenMode(true);
		font = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		measureFont = font;
		Monster.loadTable(ImageBank.getInstance().load("monster.dat"));
		// Creates the first BattleScene, so scene() is non-null from here on.
		resetScene();
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	public static BattleScene scene() {
		return current;
	}

	/** ms since lastFrameTime, which it moves on to now. */
	public static long nextFrameDelta() {
		long now = System.currentTimeMillis();
		long delta = now - lastFrameTime;
		lastFrameTime = now;
		return delta;
	}

	public void run() {
		// Screen 0 means nothing is loaded, whether on the first run or after releaseScene, so the
		// level is started again.
		if (screen == 0) {
			startLevel(currentLevel);
		}
		// Time before the loop starts is not caught up in steps.
		lastFrameTime = System.currentTimeMillis();
		frameAccum = 0;
		while (running) {
			repaintPending = false;
			frameAccum = (int) (frameAccum + nextFrameDelta());
			// Fixed steps with catch-up. The strict > leaves an exact 50 ms for the next round;
			// 120 ms gives 2 steps with 20 ms left over.
			for (; frameAccum > STEP && running; frameAccum -= STEP) {
				repaintPending = true;
				step();
			}
			if (repaintPending) {
				repaint();
				serviceRepaints();
				// Painting time is taken out of the next delta, so slow paints slow the game
				// instead of adding catch-up steps.
				lastFrameTime = System.currentTimeMillis();
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	/** One logic step: the clock, the keys that came, then the battle. */
	void step() {
		// The game clock moves by STEP per step, not by real time.
		currentTime += STEP;
		// All queued keys reach the scene before its update, in the order they came.
		while (keyInput.hasKey) {
			char c = keyInput.nextKey();
			if (screen == 2) {
				// state belongs to the key nextKey just returned, so it must be read after that
				// call.
				if (keyInput.state == 0) {
					BattleScene.KeyPressed(c);
				} else {
					current.KeyReleased(c);
				}
			} else if (screen == 8 && keyInput.state == 0) {
				endScreenKey(c);
			}
		}
		if (screen == 2) {
			current.update(STEP);
		}
	}

	protected void keyPressed(int keyCode) {
		int c = toKeyChar(keyCode);
		if (c >= 0) {
			keyInput.push((char) c, 0);
		}
	}

	protected void keyReleased(int keyCode) {
		int c = toKeyChar(keyCode);
		if (c >= 0) {
			keyInput.push((char) c, 1);
		}
	}

	/** The char BattleScene and ScrollDialog read for a MIDP key code, or -1. */
	private int toKeyChar(int keyCode) {
		// -6 and -7 are checked before getGameAction, so they never become fire or a direction.
		if (keyCode == -6) {
			return '\0';
		}
		if (keyCode == -7) {
			return '\1';
		}
		// Digits, '#' and '*' pass through as themselves before the game-action lookup; '2', '5'
		// and '8' reach endScreenKey as digits.
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*') {
			return keyCode;
		}
		switch (getGameAction(keyCode)) {
			case FIRE:
				return '\2';
			case LEFT:
				return '\3';
			case RIGHT:
				return '\4';
			case UP:
				return '\5';
			case DOWN:
				return '\6';
		}
		return -1;
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (screen == 2) {
			current.draw(g);
			if (transitionType == 0 && currentTime - transitionStart < 600) {
				// the curtain opens from the middle over 600 ms
				int h = (int) (280 * (600 - (currentTime - transitionStart)) / 600);
				g.setClip(0, 0, 360, 560);
				g.setColor(0);
				g.fillRect(0, 0, 360, h);
				g.fillRect(0, 560 - h, 360, h);
			}
			if (dialog != null) {
				dialog.paint(g);
			}
		} else if (screen == 8) {
			drawEndScreen(g);
		}
	}

	/** The results of the level just ended and the choice of the special for the next one. */
	private void drawEndScreen(Graphics g) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int lh = f.getHeight() + 4;
		g.setFont(f);
		g.setColor(0xFFFF00);
		g.drawString("LEVEL " + (currentLevel + 1), 180, 40, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFFFFF);
		// Milliseconds are shown as m:ss, so 125000 ms gives "2:05".
		long seconds = Dragon2.getTotalTime() / 1000;
		String[] rows = { "Score", "" + Dragon2.getScore(), "Kills", "" + Dragon2.getKills(), "Max combo",
				"" + Dragon2.getMaxCombo(), "Time", seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60,
				"Hero level", "" + (Dragon2.getHeroLevel() + 1) };
		int y = 100;
		for (int i = 0; i < rows.length; i += 2) {
			g.drawString(rows[i], 60, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(rows[i + 1], 300, y, Graphics.RIGHT | Graphics.TOP);
			y += lh;
		}
		y += lh;
		g.setColor(0xFFFF00);
		g.drawString("Special for the next level", 180, y, Graphics.HCENTER | Graphics.TOP);
		y += lh + 4;
		for (int i = 0; i < 4; i++) {
			if (i == menuIndex) {
				g.setColor(0x0000FF);
				g.fillRect(40, y - 2, 280, lh);
			}
			g.setColor(Dragon2.isLocked(i) ? 0x808080 : 0xFFFFFF);
			g.drawString((i == Dragon2.specialKind ? "* " : "  ") + "Special " + (i + 1), 60, y, Graphics.LEFT | Graphics.TOP);
			g.drawString(Dragon2.isLocked(i) ? "locked" : "Lv " + (Dragon2.levelOf(i) + 1), 300, y,
					Graphics.RIGHT | Graphics.TOP);
			y += lh;
		}
		g.setColor(0xFFFFFF);
		g.drawString("FIRE: next level", 180, 520, Graphics.HCENTER | Graphics.TOP);
	}

	/** Up/down move over the four specials; fire takes one that is open and starts the next level. */
	private void endScreenKey(char c) {
		switch (c) {
			case '\5':
			case '2':
				// +3 mod 4 moves up one and wraps from 0 to 3.
				menuIndex = (menuIndex + 3) % 4;
				break;
			case '\6':
			case '8':
				menuIndex = (menuIndex + 1) % 4;
				break;
			case '\2':
			case '5':
				// Fire on a locked special does nothing.
				if (!Dragon2.isLocked(menuIndex)) {
					Dragon2.specialKind = (byte) menuIndex;
					// After the last level the game goes back to level 0.
					startLevel((currentLevel + 1) % Data.levelAssets.length);
				}
				break;
		}
	}

	/** Starts a level's battle; a level followed by a boss stage is played in mode 5. */
	void startLevel(int level) {
		currentLevel = level;
		// The bounds check comes first, so the last level never reads past levelAssets; it is
		// always mode 2.
		mode = level + 1 < Data.levelAssets.length && hasBoss(level + 1) ? 5 : 2;
		loadScene();
		setScreen((byte) 2);
		startTransition((byte) 0, currentTime);
	}

	/** A boss stage is a level whose assets name a boss. */
	private static boolean hasBoss(int level) {
		for (int k = 0; k < Data.levelAssets[level].length; k++) {
			if (Data.levelAssets[level][k].startsWith("boss")) {
				return true;
			}
		}
		return false;
	}

	/** The boss stage is the level after the one that ends in mode 5. */
	public static void prepareBoss() {
		// Only the index moves on; nothing is loaded here.
		currentLevel += 1;
	}

	/** Loads currentLevel into the current scene (acts in order) and starts its clock at 0. */
	public void loadScene() {
		// Level time is measured from this point.
		timeOffset = currentTime;
		// Acts 0 to 41 load in ascending order.
		for (int act = 0; act <= 41; act++) {
			current.loadAssets(currentLevel, act);
		}
		PackedSprite.initCache(0);
		current.reset();
		// loading is not played time
		lastFrameTime = System.currentTimeMillis();
	}

	public void releaseScene() {
		screen = 0;
		current.releaseAssets();
		PackedSprite.clearCache(0);
	}

	public void resetScene() {
		current = new BattleScene(this);
	}

	public void setScreen(byte screen) {
		if (screen == 8) {
			// Progress is stored before the end screen shows, since drawEndScreen reads isLocked.
			storeProgress();
		}
		this.screen = screen;
	}

	/** Keeps the hero's level, where the next level's hero and Dragon2.isLocked read it. */
	public void storeProgress() {
		// The hero level is stored as a char in slot 8.
		Dragon2.getData()[8] = (char) Dragon2.getHeroLevel();
	}

	public void startTransition(byte type, long time) {
		transitionType = type;
		transitionStart = time;
	}

	/** The pause dialog: the left soft key resumes, the right one leaves the level. */
	public void pause() {
		// A modal loop; while it runs, the game clock stands still. Result 2 is the right soft key
		// (quit).
		int result = ScrollDialog.showDialog(1, 1, "Paused".toCharArray(), "".toCharArray(), font, this, 5);
		// Keys held before the pause are released, so none stays down after it.
		BattleScene.resetKeys();
		if (result == 2) {
			checkpoint.end();
		}
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public static void saveClip(Graphics g, int[] clip) {
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
	}

	public static void restoreClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	/** Draws sequence seq side by side from x over width px. */
	public static void drawTiled(Graphics g, PackedSprite s, int seq, int x, int y, int width, boolean loop) {
		int step = s.getWidth(seq, 0);
		// Every tile uses the first frame's width, so the last tile may run past x + width.
		for (int i = 0; i < width; i += step) {
			s.draw(g, seq, 0, x + i, y, loop);
		}
	}

	/** Draws value's digits left to right from x, digit d being sequence digitSeq + d. */
	public static void drawNumber(Graphics g, int value, int x, int y, int time, PackedSprite s, int digitSeq,
			boolean loop, boolean unused) {
		String digits = "" + value;
		for (int i = 0; i < digits.length(); i++) {
			int seq = digitSeq + digits.charAt(i) - '0';
			s.draw(g, seq, time, x, y, loop);
			x += s.getWidth(seq, 0);
		}
	}

	public static boolean isWrongOrientation(int width, int height) {
		return width > height;
	}

	/** The dialog's box: black, framed by its border in grey, under the yellow scroll arrows. */
	public static void drawBackground(Graphics g) {
		ScrollDialog d = getInstance().dialog;
		g.setColor(0);
		g.fillRect(0, d.topY, 360, d.bottomY - d.topY);
		g.setColor(0x808080);
		for (int j = 0; j < d.borderWidth; j++) {
			// The border is drawn as nested 1 px rectangles, each inset by one more pixel.
			g.drawRect(j, d.topY + j, 359 - 2 * j, d.bottomY - d.topY - 1 - 2 * j);
		}
	}

	/** The soft-key labels: bit 1 the left key closes (resumes), bit 4 the right one (quits). */
	public static void drawOverlay(Graphics g, int stateCode) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(f);
		g.setColor(0xFFFFFF);
		if ((stateCode & 1) == 1) {
			g.drawString("Resume", 4, 558, Graphics.LEFT | Graphics.BOTTOM);
		}
		if ((stateCode & 4) == 4) {
			g.drawString("Quit", 356, 558, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
}
