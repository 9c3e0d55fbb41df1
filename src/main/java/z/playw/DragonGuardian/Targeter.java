package z.playw.DragonGuardian;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import game.playw.sprite.PackedSprite;

/**
 * The level director. It plays the script of lv&lt;level&gt;.dat
 * over the level's own clock through BattleScene's public members. The file is a short count,
 * then count records of { int time (ms of level time), byte op, int p0 ... p10 }, sorted by time.
 * The level clock runs while no dialog is open and no WAIT holds it.
 */
public final class Targeter
{
    private static final int SPAWN = 0;
    private static final int SCROLL = 1;
    private static final int STOP = 2;
    private static final int DELAY = 3;
    private static final int DIALOG = 4;
    private static final int BAR = 5;
    private static final int FLASH = 6;
    private static final int EXIT = 7;
    private static final int WAIT = 8;
    private static final int END = 9;

    /** The counter-5/6 monster the next counter-6 spawn keeps out of the lane of; read by Dragon. */
    public static Actor target;

    /**
     * With empty arrays, update before load runs nothing.
     */
    private int[] times = new int[0];
    private byte[] ops = new byte[0];
    private int[][] params = new int[0][];
    private int next;
    private long levelTime;
    /** The last counter-5/6 monster spawned. */
    private Actor lastLane;

    public final void load(byte[] data)
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A signed short. Each record is 4 + 1 + 11 * 4 = 49 bytes.
            int count = in.readShort();
            times = new int[count];
            ops = new byte[count];
            // Every record reads all 11 params, used or not.
            params = new int[count][11];
            for (int i = 0; i < count; i++)
            {
                times[i] = in.readInt();
                ops[i] = in.readByte();
                for (int k = 0; k < params[i].length; k++)
                {
                    params[i][k] = in.readInt();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Loading restarts the script from the first record at level time 0.
        next = 0;
        levelTime = 0;
    }

    public final void clear()
    {
        times = new int[0];
        ops = new byte[0];
        params = new int[0][];
        next = 0;
        levelTime = 0;
        lastLane = null;
        // target is static, so it is cleared here as well.
        target = null;
    }

    public final void update(long frameDelta, long now, Actor[] actors, BattleScene scene)
    {
        // The level clock stands still while a dialog is open, or while a WAIT that is due still
        // has monsters to wait for.
        if (scene.isDialogOpen() || (next < ops.length && ops[next] == WAIT && times[next] <= levelTime
                && monstersLeft(actors)))
        {
            return;
        }
        levelTime += frameDelta;
        // Every record due by levelTime runs in this frame, in order. The loop stops after an op
        // opens a dialog, and the rest run after it closes.
        while (next < ops.length && times[next] <= levelTime && !scene.isDialogOpen())
        {
            int[] p = params[next];
            switch (ops[next])
            {
                case SPAWN:
                    spawn(p, now, actors, scene);
                    break;
                case SCROLL:
                    scene.setScrollSpeed(p[0]);
                    break;
                case STOP:
                    scene.setScrollStopped(p[0] != 0);
                    break;
                case DELAY:
                    scene.setDelay(p[0]);
                    break;
                case DIALOG:
                    scene.startDialog(p[0], now);
                    break;
                case BAR:
                    scene.setBarLeft(p[0]);
                    scene.setBarRight(p[1]);
                    scene.barDone = false;
                    break;
                case FLASH:
                    if (p[0] == 0)
                    {
                        scene.setWhiteFlash(true);
                    }
                    else
                    {
                        scene.setClearFlash(true);
                    }
                    break;
                case EXIT:
                    // Slot 0 is never scanned here, and spawn never uses it.
                    for (int i = 1; i < actors.length; i++)
                    {
                        if (actors[i] instanceof Dragon && actors[i].getAlive() && actors[i].getCounter() == p[0])
                        {
                            ((Dragon) actors[i]).startExit(now, p[1], p[2]);
                        }
                    }
                    break;
                case WAIT:
                    if (monstersLeft(actors))
                    {
                        // Returns without next++, so the WAIT stays next and the check at the top
                        // holds the clock until no monster is left.
                        return;
                    }
                    break;
                case END:
                    scene.setResetPending(true);
                    break;
                default:
                    break;
            }
            next++;
        }
    }

    /**
     * SPAWN: p0 counter, p1 sheet (index into sheets()), p2/p3 start in percent of the field,
     * p4/p5 route row or goal, p6 path mode, p7/p8 monster table type and level (p7 &lt; 0: none),
     * p9 drop flags (1 power-up, 2 bonus, 4 wave pickup), p10 speed.
     */
    private void spawn(int[] p, long now, Actor[] actors, BattleScene scene)
    {
        // A spawn reuses the first empty slot or dead Dragon; if there is none, the record is
        // dropped.
        for (int i = 1; i < actors.length; i++)
        {
            if (actors[i] == null || (actors[i] instanceof Dragon && !actors[i].getAlive()))
            {
                if (actors[i] == null)
                {
                    actors[i] = new Dragon();
                }
                Dragon d = (Dragon) actors[i];
                // p1 is a position in sheets(), 0 to 20.
                d.setRenderer(sheets(scene)[p[1]]);
                // setRatios and tick both switch on the counter; tick enters variant 4, which
                // starts from the position setRatios gave; the table overrides tick's defaults
                d.setCounter(p[0]);
                d.setRatios(p[2], p[3], p[4], p[5], p[6]);
                d.tick(now, 1);
                if (p[7] >= 0)
                {
                    // p7 and p8 are cut to short.
                    d.loadFromTable((short) p[7], (short) p[8]);
                }
                d.setEffectFlags(p[9]);
                d.speed = p[10];
                if (p[0] == 5 || p[0] == 6)
                {
                    if (p[0] == 6)
                    {
                        // Only the previous lane monster counts, and only if it is still alive and
                        // still counter 5 or 6; otherwise target is null.
                        target = lastLane != null && lastLane.getAlive()
                                && (lastLane.getCounter() == 5 || lastLane.getCounter() == 6) ? lastLane : null;
                    }
                    lastLane = d;
                }
                return;
            }
        }
    }

    private static PackedSprite[] sheets(BattleScene s)
    {
        // A new array is built on every call; the fixed order defines the p1 indexes.
        return new PackedSprite[] { s.enemy01, s.enemy02, s.enemy03, s.enemy04, s.enemy04Fire, s.enemy05,
                s.enemy06, s.enemy07, s.enemy08, s.enemy09, s.enemy10, s.enemy12, s.boss1, s.boss2, s.boss3,
                s.boss4, s.boss5, s.boss6, s.boss7, s.boss5Sub, s.tanHao };
    }

    /** True while a live monster is left in actors or in BattleScene.monsters. */
    private static boolean monstersLeft(Actor[] actors)
    {
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] instanceof Dragon && actors[i].getAlive())
            {
                return true;
            }
        }
        // Monsters in BattleScene.monsters also hold a WAIT.
        for (int i = 0; i < BattleScene.monsters.length; i++)
        {
            if (BattleScene.monsters[i] instanceof Dragon && BattleScene.monsters[i].getAlive())
            {
                return true;
            }
        }
        return false;
    }
}
