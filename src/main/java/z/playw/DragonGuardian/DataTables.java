package z.playw.DragonGuardian;

/**
 * Example data (not the game's own): plain working examples of the story dialogs and the routes.
 */
public final class DataTables {
	/**
	 * Per story dialog, its lines as { speaker, text }: both index Game.texts; speaker 83 ('S') is
	 * drawn on the left, any other on the right.
	 */
	public static int[][][] dialogs = {
		{ { 0, 2 }, { 1, 3 }, { 0, 4 } },
		{ { 0, 5 }, { 1, 6 } },
		{ { 1, 7 }, { 0, 8 } },
		{ { 1, 9 } },
	};

	/**
	 * Routes, one row per route (a monster's targetRange): waypoints { x in % of 360, y in % of 522 },
	 * a third element 1 makes the monster attack (or drop an archer) on reaching it.
	 */
	private static int[][][] routes = {
		{ { 80, 25 } },
		{ { 80, 75 } },
		{ { 75, 50, 1 }, { 85, 30 } },
		{ { 85, 20 }, { 65, 45, 1 }, { 85, 80 } },
		{ { 70, 30, 1 }, { 70, 70, 1 } },
		{ { 90, 50 }, { 55, 50, 1 }, { 85, 50 } },
		{ { 80, 15 }, { 80, 85 } },
		{ { 60, 50 } },
	};

	/**
	 * This is the routes array itself, not a copy, so the rows a caller changes are the ones every
	 * later caller sees.
	 */
	public static int[][][] getTable() {
		return routes;
	}
}
