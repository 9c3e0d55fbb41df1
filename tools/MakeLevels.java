import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the level scripts lv0.dat ... lv7.dat and the monster table monster.dat into
 * src/main/resources. Plain working examples, not recovered data. Run by hand from the project
 * root (not by the build):
 *
 *   java tools/MakeLevels.java
 *
 * lv<N>.dat (read by Targeter.load): short count, then count records of
 *   int time (ms of level time), byte op, int p0 ... p10, sorted by time.
 * monster.dat (read by Monster.loadTable): short count, then count rows of 15 shorts:
 *   type, level, kill reward, particle values (type 0, type 1), contact damage, 3 unread,
 *   projectile damage, walk / hurt / dead damages, move speed (moveSpeed), health.
 */
public class MakeLevels {
    /**
     * Each value is written as a record's op byte.
     */
    static final int SPAWN = 0, SCROLL = 1, STOP = 2, DELAY = 3, DIALOG = 4, BAR = 5, FLASH = 6,
            EXIT = 7, WAIT = 8, END = 9;

    // sheet indices of Targeter's SPAWN
    static final int ENEMY01 = 0, ENEMY02 = 1, ENEMY03 = 2, ENEMY04 = 3, ENEMY05 = 5, ENEMY06 = 6,
            ENEMY07 = 7, ENEMY08 = 8, ENEMY09 = 9, ENEMY10 = 10, ENEMY12 = 11, BOSS1 = 12, BOSS2 = 13,
            BOSS3 = 14, BOSS4 = 15, BOSS5 = 16, BOSS6 = 17, BOSS7 = 18, BOSS5SUB = 19, TANHAO = 20;

    // drop flags
    static final int POWER = 1, BONUS = 2, WAVE = 4;

    /**
     * 2 and 3 shifted into the upper 16 bits: 131072 and 196608.
     */
    static final int SCROLL_2PX = 2 << 16, SCROLL_3PX = 3 << 16;

    /**
     * Shared by rec, spawn, exit and write. begin resets them before each level, so only one
     * script is built at a time.
     */
    static ByteArrayOutputStream bytes;
    static DataOutputStream out;
    static int count;

    public static void main(String[] args) throws IOException {
        // FileOutputStream does not create directories, so the output directory must already
        // exist.
        String dir = args.length > 0 ? args[0] : "src/main/resources";

        // Level 0: the story opens; plain flyers, the stones, then the first boss shows itself and
        // flees (it is listed here, so the boss stage of level 1 follows).
        begin();
        // rec writes records in call order and never sorts them, so calls must come with time
        // never decreasing. Records with the same time keep their call order.
        rec(0, SCROLL, SCROLL_2PX);
        rec(0, DELAY, 500);
        rec(500, DIALOG, 0);
        // Table type 0 at level 1 needs a row (0, 1) in writeMonsters. Every spawn's type and
        // level pair must have its own row.
        spawn(1000, 0, ENEMY01, 105, 25, 0, 0, 0, 1, 0, 4);
        spawn(1500, 1, ENEMY02, 105, 75, 1, 0, 1, 1, POWER, 4);
        spawn(2500, 13, ENEMY03, 105, 50, 2, 0, 13, 1, BONUS, 4);
        spawn(3500, 19, ENEMY01, 105, 40, 3, 0, 19, 1, 0, 4);
        spawn(5000, 5, TANHAO, 100, 0, 0, 0, 5, 1, 0, 8);
        spawn(5000, 6, TANHAO, 100, 0, 0, 0, 5, 1, 0, 8);
        // Each listed counter gets its own EXIT record at 15000, and WAIT follows at the same
        // time.
        exit(15000, new int[] { 0, 1, 13, 19 }, 420, 150);
        rec(15000, WAIT);
        spawn(15500, 8, ENEMY03, 105, 30, 4, 0, 8, 1, WAVE, 4);
        spawn(16000, 14, ENEMY04, 105, 70, 5, 0, 14, 1, POWER, 4);
        spawn(17000, 2, ENEMY04, 105, 50, 7, 0, 2, 1, BONUS, 4);
        exit(30000, new int[] { 8, 14, 2, 35 }, 420, 150);
        rec(30000, WAIT);
        rec(30500, STOP, 1);
        rec(30500, FLASH, 0);
        spawn(30500, 3, BOSS1, 110, 50, 75, 50, 3, 1, 0, 10);
        rec(30500, BAR, 0, 0);
        rec(31000, DIALOG, 1);
        exit(33000, new int[] { 3 }, 420, 300);
        rec(33000, WAIT);
        rec(33500, END);
        write(dir + "/lv0.dat");

        // Level 1, boss stage: the first boss, then the second.
        begin();
        rec(300, FLASH, 0);
        // Same boss sheet and type as in level 0, but at level 2, so it reads row (3, 2) instead
        // of (3, 1).
        spawn(300, 3, BOSS1, 110, 50, 75, 50, 3, 2, POWER, 10);
        rec(300, BAR, 0, 0);
        rec(1000, WAIT);
        rec(1500, FLASH, 1);
        spawn(1500, 4, BOSS2, 110, 40, 70, 45, 4, 2, BONUS, 10);
        rec(1500, BAR, 0, 0);
        rec(2000, WAIT);
        rec(2500, END);
        write(dir + "/lv1.dat");

        // Level 2: the field scrolls; ceiling and ground monsters that scroll with it, the
        // grabbers, then route flyers.
        begin();
        rec(0, SCROLL, SCROLL_3PX);
        spawn(500, 9, ENEMY08, 100, 0, 0, 35, 9, 1, 0, 4);
        spawn(500, 10, ENEMY12, 100, 100, 0, 65, 10, 1, 0, 4);
        spawn(3000, 12, ENEMY10, 100, 100, 0, 0, 12, 1, POWER, 4);
        spawn(4000, 7, ENEMY07, 60, 5, 0, 0, 7, 1, 0, 6);
        spawn(6000, 11, ENEMY06, 100, 50, 0, 40, 11, 1, BONUS, 4);
        exit(16000, new int[] { 7 }, 0, 0);
        exit(16000, new int[] { 11 }, 0, 700);
        rec(16000, WAIT);
        spawn(16500, 15, ENEMY05, 105, 20, 0, 0, 15, 1, 0, 4);
        spawn(17000, 16, ENEMY06, 105, 80, 1, 0, 16, 1, POWER, 4);
        spawn(18000, 17, ENEMY07, 105, 50, 6, 0, 17, 1, 0, 4);
        spawn(19000, 18, ENEMY02, 105, 30, 3, 0, 18, 1, WAVE, 4);
        spawn(20000, 22, ENEMY03, 105, 60, 7, 0, 22, 1, BONUS, 4);
        exit(35000, new int[] { 15, 16, 17, 18, 22 }, 420, 200);
        rec(35000, WAIT);
        rec(35500, END);
        write(dir + "/lv2.dat");

        // Level 3, boss stage: two bosses, the second with two escorts.
        begin();
        rec(300, FLASH, 0);
        spawn(300, 46, BOSS3, 110, 50, 75, 50, 46, 2, POWER, 10);
        rec(300, BAR, 0, 0);
        rec(1000, WAIT);
        rec(1500, FLASH, 1);
        spawn(1500, 32, BOSS4, 110, 40, 70, 40, 32, 2, BONUS, 10);
        rec(1500, BAR, 0, 0);
        spawn(2500, 33, ENEMY05, 105, 20, 0, 0, 33, 2, 0, 4);
        spawn(2500, 34, ENEMY05, 105, 80, 1, 0, 34, 2, 0, 4);
        rec(3000, WAIT);
        rec(3500, END);
        write(dir + "/lv3.dat");

        // Level 4: route flyers that attack on their way, then the wave droppers (their archers
        // scroll off) and the guide spawner.
        begin();
        rec(0, SCROLL, SCROLL_2PX);
        spawn(500, 20, ENEMY01, 105, 50, 2, 0, 20, 2, 0, 4);
        spawn(1500, 21, ENEMY02, 105, 20, 3, 0, 21, 2, POWER, 4);
        spawn(2500, 23, ENEMY03, 105, 30, 4, 0, 23, 2, 0, 4);
        spawn(3500, 35, ENEMY09, 105, 50, 2, 0, 35, 2, BONUS, 4);
        spawn(4500, 27, ENEMY06, 105, 50, 5, 0, 27, 2, 0, 4);
        exit(20000, new int[] { 20, 21, 23, 35, 27 }, 420, 200);
        rec(20000, WAIT);
        spawn(20500, 24, ENEMY04, 105, 30, 4, 0, 24, 2, 0, 4);
        spawn(21000, 28, ENEMY10, 105, 50, 4, 0, 28, 2, WAVE, 4);
        spawn(21500, 29, ENEMY08, 105, 70, 4, 0, 29, 2, 0, 4);
        spawn(23000, 25, ENEMY05, 105, 20, 0, 0, 25, 2, POWER, 4);
        spawn(23500, 30, ENEMY07, 105, 80, 1, 0, 30, 2, 0, 4);
        spawn(25000, 36, ENEMY06, 105, 30, 6, 0, 36, 2, 0, 4);
        spawn(25500, 37, ENEMY06, 105, 70, 0, 0, 37, 2, BONUS, 4);
        spawn(26000, 2, ENEMY04, 105, 50, 7, 0, 2, 2, 0, 4);
        exit(42000, new int[] { 24, 28, 29, 25, 30, 36, 37, 2, 35 }, 420, 200);
        rec(42000, WAIT);
        rec(42500, END);
        write(dir + "/lv4.dat");

        // Level 5: the hovering beam monsters with escorts; a warning, then stones.
        begin();
        rec(0, SCROLL, SCROLL_2PX);
        spawn(500, 38, ENEMY12, 105, 30, 5, 0, 38, 2, 0, 4);
        spawn(1500, 40, ENEMY12, 105, 70, 4, 0, 40, 2, POWER, 4);
        spawn(2500, 0, ENEMY01, 105, 20, 0, 0, 0, 2, 0, 4);
        spawn(2500, 1, ENEMY02, 105, 80, 1, 0, 1, 2, 0, 4);
        rec(3500, DIALOG, 2);
        // Table type 5 at level 2 reads row (5, 2), which has contact damage 8 and health 10
        // against 6 and 8 in level 0's (5, 1).
        spawn(4000, 5, TANHAO, 100, 0, 0, 0, 5, 2, 0, 8);
        spawn(6000, 41, ENEMY12, 105, 50, 3, 0, 41, 2, BONUS, 4);
        spawn(8000, 6, TANHAO, 100, 0, 0, 0, 5, 2, 0, 8);
        spawn(8000, 6, TANHAO, 100, 0, 0, 0, 5, 2, 0, 8);
        exit(28000, new int[] { 38, 40, 41, 0, 1 }, 420, 200);
        rec(28000, WAIT);
        rec(28500, END);
        write(dir + "/lv5.dat");

        // Level 6, boss stage between the pillars: the pillar boss, then the next one.
        begin();
        rec(0, SCROLL, SCROLL_2PX);
        rec(300, FLASH, 0);
        spawn(300, 45, BOSS7, 110, 50, 70, 50, 45, 3, POWER, 10);
        rec(300, BAR, 0, 0);
        rec(1000, WAIT);
        rec(1500, FLASH, 1);
        spawn(1500, 39, BOSS6, 110, 50, 70, 50, 39, 3, BONUS, 10);
        rec(1500, BAR, 0, 0);
        rec(2000, WAIT);
        rec(2500, END);
        write(dir + "/lv6.dat");

        // Level 7, the last: three bosses one after the other.
        begin();
        rec(300, DIALOG, 3);
        rec(500, FLASH, 0);
        spawn(500, 42, BOSS5SUB, 110, 50, 70, 50, 42, 3, POWER, 10);
        rec(500, BAR, 0, 0);
        rec(1000, WAIT);
        rec(1500, FLASH, 1);
        spawn(1500, 43, BOSS5, 110, 50, 70, 50, 43, 3, BONUS, 10);
        rec(1500, BAR, 0, 0);
        rec(2000, WAIT);
        rec(2500, FLASH, 0);
        spawn(2500, 26, BOSS6, 110, 50, 70, 50, 26, 3, WAVE, 10);
        rec(2500, BAR, 0, 0);
        rec(3000, WAIT);
        rec(3500, END);
        write(dir + "/lv7.dat");

        writeMonsters(dir + "/monster.dat");
    }

    static void begin() {
        // A fresh buffer for each level, so records never carry over into the next file.
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        count = 0;
    }

    static void rec(int time, int op, int... p) throws IOException {
        out.writeInt(time);
        out.writeByte(op);
        // Every record is 4 + 1 + 11 x 4 = 49 bytes. Missing parameters, as for WAIT and END, are
        // written as 0, and any past the eleventh are dropped.
        for (int i = 0; i < 11; i++) {
            out.writeInt(i < p.length ? p[i] : 0);
        }
        count++;
    }

    /**
     * counter, sheet, start x/y (% of the field), route row or goal (x %, y %), table type and
     * level, drop flags, speed.
     */
    static void spawn(int time, int counter, int sheet, int x, int y, int p4, int p5, int type, int level,
            int flags, int speed) throws IOException {
        // Parameter 6 is always 0 here. Type, level, flags and speed fill p7 to p10.
        rec(time, SPAWN, counter, sheet, x, y, p4, p5, 0, type, level, flags, speed);
    }

    /** The live monsters of these counters leave for (x, y) (pixels). */
    static void exit(int time, int[] counters, int x, int y) throws IOException {
        for (int i = 0; i < counters.length; i++) {
            // Each counter gets its own record at the same time. An empty array writes none.
            rec(time, EXIT, counters[i], x, y);
        }
    }

    static void write(String name) throws IOException {
        // The count comes before the records, so they are buffered until the level is done.
        // writeShort keeps only the low 16 bits, so a level must stay within 32767 records.
        out.flush();
        byte[] records = bytes.toByteArray();
        FileOutputStream f = new FileOutputStream(name);
        DataOutputStream file = new DataOutputStream(f);
        file.writeShort(count);
        file.write(records);
        file.close();
    }

    /**
     * One row per (type, level) asked for: every SPAWN's, (17, level of a counter-2 spawner) for
     * the guides it drops, (24, level of counter 43) for its clone, (13, 2) for counter 43's
     * minions.
     */
    static void writeMonsters(String name) throws IOException {
        // Worked pairs from the rule above: level 4's counter-2 spawn is level 2, giving (17, 2),
        // and level 7's counter 43 is level 3, giving (24, 3).
        int[][] rows = {
            // type, level, reward, particle 0, particle 1, contact, -, -, -, shot, walk, hurt, dead, move, health
            // level 0 / 1
            { 0, 1, 3, 1, 1, 4, 0, 0, 0, 3, 4, 3, 5, 4, 12 },
            { 1, 1, 3, 1, 1, 4, 0, 0, 0, 3, 4, 3, 5, 4, 12 },
            { 13, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 19, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 5, 1, 2, 1, 1, 6, 0, 0, 0, 0, 0, 0, 0, 0, 8 },
            { 8, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 14, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 2, 1, 5, 2, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 20 },
            { 3, 1, 10, 2, 3, 6, 0, 0, 0, 4, 6, 4, 8, 6, 60 },
            { 3, 2, 20, 3, 4, 6, 0, 0, 0, 4, 6, 4, 8, 6, 120 },
            { 4, 2, 20, 3, 4, 6, 0, 0, 0, 4, 6, 4, 8, 6, 120 },
            // level 2 / 3
            { 9, 1, 4, 1, 2, 1, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 10, 1, 4, 1, 2, 1, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 12, 1, 4, 1, 2, 1, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 7, 1, 4, 1, 2, 1, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 11, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 15, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 16, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 17, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 18, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 22, 1, 4, 1, 2, 4, 0, 0, 0, 3, 4, 3, 5, 4, 16 },
            { 46, 2, 25, 3, 4, 7, 0, 0, 0, 5, 6, 4, 8, 6, 150 },
            { 32, 2, 25, 3, 4, 7, 0, 0, 0, 5, 6, 4, 8, 6, 150 },
            { 33, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 34, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            // level 4 / 5
            { 20, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 21, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 23, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 35, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 27, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 24, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 28, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 29, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 25, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 30, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 36, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 37, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 2, 2, 6, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 24 },
            { 17, 2, 3, 1, 1, 4, 0, 0, 0, 3, 4, 3, 5, 4, 10 },
            { 38, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 40, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 41, 2, 6, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 24 },
            { 0, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 1, 2, 5, 2, 2, 5, 0, 0, 0, 4, 5, 4, 6, 4, 20 },
            { 5, 2, 3, 1, 1, 8, 0, 0, 0, 0, 0, 0, 0, 0, 10 },
            // level 6 / 7
            { 45, 3, 30, 4, 5, 8, 0, 0, 0, 6, 7, 5, 9, 6, 180 },
            { 39, 3, 30, 4, 5, 8, 0, 0, 0, 6, 7, 5, 9, 6, 180 },
            { 42, 3, 30, 4, 5, 8, 0, 0, 0, 6, 7, 5, 9, 6, 180 },
            { 43, 3, 30, 4, 5, 8, 0, 0, 0, 6, 7, 5, 9, 6, 180 },
            { 24, 3, 10, 2, 3, 6, 0, 0, 0, 5, 6, 4, 8, 6, 60 },
            { 13, 2, 3, 1, 1, 4, 0, 0, 0, 3, 4, 3, 5, 5, 10 },
            { 26, 3, 30, 4, 5, 8, 0, 0, 0, 6, 7, 5, 9, 6, 180 },
        };
        FileOutputStream f = new FileOutputStream(name);
        DataOutputStream file = new DataOutputStream(f);
        // A 2-byte row count, then 30 bytes per row.
        file.writeShort(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // Exactly 15 values are written per row. A shorter row throws
            // ArrayIndexOutOfBoundsException, and extra values are ignored.
            for (int k = 0; k < 15; k++) {
                file.writeShort(rows[i][k]);
            }
        }
        file.close();
    }
}
