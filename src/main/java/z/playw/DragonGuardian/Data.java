package z.playw.DragonGuardian;

/**
 * Example data (not the game's own): plain working examples of the tables the game reads.
 */
public final class Data {
	/** Colours of the boss bar, one per third of the boss's health (lowest first). */
	public static int[] barColors = { 0xC02020, 0xE08020, 0xE0D040, 0x40C040 };

	/**
	 * Per level, the sheets BattleScene loads for it besides those of every level. A level that
	 * lists a boss sheet is the boss stage of the level before it (Game.startLevel).
	 */
	public static String[][] levelAssets = {
		{ "enemy01.aej", "enemy02.aej", "enemy03.aej", "enemy04.aej", "enemy04_1.aej", "enemy09.aej", "Stone.aej", "boss1.aej" },
		{ "boss1.aej", "boss2.aej", "enemy04_1.aej" },
		{ "enemy02.aej", "enemy03.aej", "enemy05.aej", "enemy06.aej", "enemy07.aej", "enemy08.aej",
				"enemy10.aej", "enemy12.aej" },
		{ "boss3.aej", "boss4.aej", "enemy05.aej" },
		{ "enemy01.aej", "enemy02.aej", "enemy03.aej", "enemy04.aej", "enemy05.aej", "enemy06.aej", "enemy07.aej",
				"enemy08.aej", "enemy09.aej", "enemy10.aej" },
		{ "enemy01.aej", "enemy02.aej", "enemy12.aej", "Stone.aej" },
		{ "boss6.aej", "boss7.aej" },
		{ "boss5.aej", "boss6.aej", "boss7.aej", "enemy09.aej", "Stone.aej" },
	};

	/** Points a counter-46 monster moves to: { x in % of 360, y in % of 522 }. */
	public static int[][] angleTable = { { 80, 20 }, { 85, 50 }, { 90, 80 }, { 70, 35 }, { 75, 65 } };

	/** Per level: the hero level above which a kill gives 1 point only; -1: always the full reward. */
	public static int[] unlockLevels = { -1, -1, 2, 2, 3, 3, 4, 4 };
}
