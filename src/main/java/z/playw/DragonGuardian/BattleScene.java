package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.engine.resource.ImageBank;
import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;


public final class BattleScene
{

    private boolean shaking;
    private boolean flashing = false;
    private boolean whiteFlash;
    private boolean clearFlash;
    private boolean resetPending;

    private Targeter targeter = new Targeter();
    private static Image background;
    public PackedSprite bottomSprite;

    private PackedSprite playerUi;

    private int barLeft;
    private int barRight;
    public boolean barDone = false;
    
    /** 角色*/
    public static Actor[] actors;
    /** 怪物*/
    public static Actor[] monsters;
    /** 副作用*/
    public static Actor[] effects;
    /** 掉落物*/
    public static Actor[] drops;
    
    public PackedSprite heroBody;

    public PackedSprite heroWeapon;

    public PackedSprite heroTrans;

    public PackedSprite enemy01;

    public PackedSprite enemy02;

    public PackedSprite enemy03;

    public PackedSprite enemy04;

    public PackedSprite enemy04Fire;

    public PackedSprite enemy05;

    public PackedSprite enemy06;

    public PackedSprite enemy07;

    public PackedSprite enemy08;

    public PackedSprite enemy09;

    public PackedSprite enemy10;

    public PackedSprite enemy12;

    public PackedSprite enemyFont;

    public PackedSprite boss1;

    public PackedSprite bossFire;

    public PackedSprite boss3;

    public PackedSprite boss4;

    public PackedSprite boss5;

    public PackedSprite boss6;

    public PackedSprite boss2;

    public PackedSprite boss7;


    public PackedSprite bullet;

    public PackedSprite enemy05Fire;

    public PackedSprite sparkSprite;

    public PackedSprite fire02;

    public PackedSprite fire03;

    public PackedSprite dandan;


    public PackedSprite boss5Sub;
    public PackedSprite boss7Fire;

    public PackedSprite mofa;
    public PackedSprite xue;

    
    public PackedSprite boom00;
    public PackedSprite boom01;
    public PackedSprite boom02;



    public PackedSprite bossZd;
    public PackedSprite hun;
    public PackedSprite lei;
    public PackedSprite bing;
    public PackedSprite enemyFire;
    public PackedSprite enemyLei;

    public PackedSprite ts;
    public PackedSprite blood;
    public PackedSprite tanHao;
    public PackedSprite stone;
    public PackedSprite kuang;
    public PackedSprite levelupLine;
    public PackedSprite bonus;
    public PackedSprite skills;
    public PackedSprite dun;
    public PackedSprite auraSprite;


    public Game core = null;
    private PackedSprite hits;
    
    // panel for showing messages
    private PackedSprite panel;

    private int delay = 0;

    private int scrollOffset = 0;

    private int scrollSpeed = 0;

    private boolean scrollStopped;

    public Actor owner;

    public int gapAlt;

    public int gapNormal;

    private boolean playerCaptured;

    
    public static int lastKeyCode = -1;
    private static int keyMask = 0;
    public static int keyState = 0;
    public boolean keysEnabled = true;

    private long frameTime = 0;

    
    
    private int heroIndex = 0;

    
    private static Graphics screen;

     
    public static int[][] flames = new int[30][5];
   
    // ---- dialog state ----
    private boolean dialogOpen = false;
    private int dialogStage = -1;
    /** Tracks which dialog line is being shown. */
    private int dialogLine = -1;
    /** Wrapped lines for current dialog message. */
    private short[][] wrappedLines;
    /** Character position for text reveal. */
    private int firstLine = 0;
    
    
    public static Actor[] getMonsters()
    {
        return monsters;
    }

    public BattleScene(Game core)
    {
        this.core = core;
    }

    public final void loadAssets(int level, int act)
    {
        switch (act)
        {
            case 0:
            {
                actors = new Actor[50];
                monsters = new Actor[50];
                effects = new Actor[50];
                drops = new Actor[50];
                break;
            }
            case 1:
            {
                if (hasAsset(level, "boss3.aej"))
                {
                    boss3 = new PackedSprite(ImageBank.getInstance().load("boss3.aej"), 0, false);
                    bossZd = new PackedSprite(ImageBank.getInstance().load("bosszd.aej"), 0, false);
                }
                if (hasAsset(level, "boss1.aej"))
                {
                    boss1 = new PackedSprite(ImageBank.getInstance().load("boss1.aej"), 0, false);
                }
                if (hasAsset(level, "boss4.aej"))
                {
                    boss4 = new PackedSprite(ImageBank.getInstance().load("boss4.aej"), 0, false);
                }
                if (hasAsset(level, "boss5.aej"))
                {
                    boss5 = new PackedSprite(ImageBank.getInstance().load("boss5.aej"), 0, false);
                    boss5Sub = new PackedSprite(ImageBank.getInstance().load("boss5_1.aej"), 0, false);
                }
                break;
            }
            case 2:
            {
                if (hasAsset(level, "boss6.aej"))
                {
                    boss6 = new PackedSprite(ImageBank.getInstance().load("boss6.aej"), 0, false);
                }
                if (hasAsset(level, "boss2.aej"))
                {
                    boss2 = new PackedSprite(ImageBank.getInstance().load("boss2.aej"), 0, false);
                }
                if (hasAsset(level, "boss7.aej"))
                {
                    boss7 = new PackedSprite(ImageBank.getInstance().load("boss7.aej"), 0, false);
                    boss7Fire = new PackedSprite(ImageBank.getInstance().load("boss7_fire.aej"), 0, false);
                }
                break;
            }
            case 3:
            {
                if (hasAsset(level, "enemy01.aej"))
                {
                    this.enemy01 = new PackedSprite(ImageBank.getInstance().load("enemy01.aej"), 0, false);
                }
                if (hasAsset(level, "enemy02.aej"))
                {
                    this.enemy02 = new PackedSprite(ImageBank.getInstance().load("enemy02.aej"), 0, false);
                }
                if (hasAsset(level, "enemy03.aej"))
                {
                    this.enemy03 = new PackedSprite(ImageBank.getInstance().load("enemy03.aej"), 0, false);
                }
                if (hasAsset(level, "enemy04.aej"))
                {
                    this.enemy04 = new PackedSprite(ImageBank.getInstance().load("enemy04.aej"), 0, false);
                }
                if (hasAsset(level, "enemy04_1.aej"))
                {
                    this.enemy04Fire = new PackedSprite(ImageBank.getInstance().load("enemy04_1.aej"), 0, false);
                }
                break;
            }
            case 4:
            {
                if (hasAsset(level, "enemy05.aej"))
                {
                    this.enemy05 = new PackedSprite(ImageBank.getInstance().load("enemy05.aej"), 0, false);
                }
                if (hasAsset(level, "enemy06.aej"))
                {
                    this.enemy06 = new PackedSprite(ImageBank.getInstance().load("enemy06.aej"), 0, false);
                }

                if (hasAsset(level, "enemy07.aej"))
                {
                    this.enemy07 = new PackedSprite(ImageBank.getInstance().load("enemy07.aej"), 0, false);
                }

                if (hasAsset(level, "enemy08.aej"))
                {
                    this.enemy08 = new PackedSprite(ImageBank.getInstance().load("enemy08.aej"), 0, false);
                }
                break;
            }
            case 5:
            {
                heroBody = new PackedSprite(ImageBank.getInstance().load("heroBody.aej"), 0, false);
                heroWeapon = new PackedSprite(ImageBank.getInstance().load("heroWeapon" + Game.upgradeTable[Dragon2.levelIndex][8] + ".aej"), 0, false);
                heroTrans = new PackedSprite(ImageBank.getInstance().load("hero1.trans"));
                actors[0] = new Dragon2();
                actors[0].setKind(0);
                actors[0].setRenderer(heroBody);

                break;
            }
            case 6:
            {
                bullet = new PackedSprite(ImageBank.getInstance().load("bullet.aej"), 0, false);
                enemy05Fire = new PackedSprite(ImageBank.getInstance().load("enemy05_fire.aej"), 0, false);
                sparkSprite = new PackedSprite(ImageBank.getInstance().load("fire01.aej"), 0, false);
                fire02 = new PackedSprite(ImageBank.getInstance().load("fire02.aej"), 0, false);
                fire03 = new PackedSprite(ImageBank.getInstance().load("fire03.aej"), 0, false);
                dandan = new PackedSprite(ImageBank.getInstance().load("dandan.aej"), 0, false);
                break;
            }
            case 7:
            {
                ts = new PackedSprite(ImageBank.getInstance().load("TS.aej"), 0, false);
                blood = new PackedSprite(ImageBank.getInstance().load("blood.aej"), 0, false);
                break;
            }
            case 8:
            {
                enemyFont = new PackedSprite(ImageBank.getInstance().load("enemy_font.aej"), 0, false);
                bossFire = new PackedSprite(ImageBank.getInstance().load("boss_fire.aej"), 0, false);
                break;
            }
            case 9:
            {
                boom00 = new PackedSprite(ImageBank.getInstance().load("boom00.aej"), 0, false);
                boom01 = new PackedSprite(ImageBank.getInstance().load("boom01.trans"));
                boom02 = new PackedSprite(ImageBank.getInstance().load("boom02.aej"), 0, false);
                break;
            }
            case 10:
            {
                targeter.load(ImageBank.getInstance().load("lv" + level + ".dat"));
                break;
            }
            case 11:
            {
                hun = new PackedSprite(ImageBank.getInstance().load("hun.trans"));
                break;
            }
            case 12:
            {
                if (Dragon2.specialKind == 0)
                {
                    mofa = new PackedSprite(ImageBank.getInstance().load("mofa.aej"), 0, false);
                    enemyFire = new PackedSprite(ImageBank.getInstance().load("enemy_fire.aej"), 0, false);
                }
                if (Dragon2.specialKind == 1)
                {
                    xue = new PackedSprite(ImageBank.getInstance().load("xue.aej"), 0, false);
                    bing = new PackedSprite(ImageBank.getInstance().load("bing.aej"), 0, false);
                    skills = new PackedSprite(ImageBank.getInstance().load("skills.aej"), 0, false);
                }
                if (Dragon2.specialKind == 3)
                {
                    lei = new PackedSprite(ImageBank.getInstance().load("lei.aej"), 0, false);
                    enemyLei = new PackedSprite(ImageBank.getInstance().load("enemy_lei.aej"), 0, false);
                }
                break;
            }
            case 13:
            {
                if (hasAsset(level, "Stone.aej"))
                {
                    stone = new PackedSprite(ImageBank.getInstance().load("Stone.aej"), 0, false);
                    tanHao = new PackedSprite(ImageBank.getInstance().load("TanHao.aej"), 0, false);
                }
                kuang = new PackedSprite(ImageBank.getInstance().load("kuang.aej"), 0, false);
                break;
            }
            case 14:
            {
                levelupLine = new PackedSprite(ImageBank.getInstance().load("Levelup_line.aej"), 0, false);
                break;
            }
            case 15:
            {
                hits = new PackedSprite(ImageBank.getInstance().load("Hits.aej"), 0, false);
                break;
            }
            case 16:
            {

                bonus = new PackedSprite(ImageBank.getInstance().load("BONUS.aej"), 0, false);
                break;
            }
            case 20:
            {
                dun = new PackedSprite(ImageBank.getInstance().load("dun.aej"), 0, false);
                auraSprite = new PackedSprite(ImageBank.getInstance().load("dun_enemy.aej"), 0, false);
                break;
            }
            case 21:
            {
                if (level == 0)
                {
                    bottomSprite = new PackedSprite(ImageBank.getInstance().load("lv" + level + "bottom.aej"), 0, false);
                    bottomSprite.getWidth(0, 0);
                }
                else if (level == 5 || level == 6)
                {
                    bottomSprite = new PackedSprite(ImageBank.getInstance().load("zhuzi.aej"), 0, false);
                }
                break;

            }
            case 22:
            {
                if (hasAsset(level, "enemy09.aej"))
                {
                    enemy09 = new PackedSprite(ImageBank.getInstance().load("enemy09.aej"), 0, false);
                }
                if (hasAsset(level, "enemy10.aej"))
                {
                    enemy10 = new PackedSprite(ImageBank.getInstance().load("enemy10.aej"), 0, false);
                }
                if (hasAsset(level, "enemy12.aej"))
                {
                    enemy12 = new PackedSprite(ImageBank.getInstance().load("enemy12.aej"), 0, false);
                }
                break;
            }
            case 23:
            {
                int lm = level;
                if (level == 6)
                {
                    lm = 2;
                }
                ImageBank.getInstance();
                background = ImageBank.loadImage("map0" + (lm % 3) + ".png");
                break;
            }
            case 25:
            {
                panel = new PackedSprite(ImageBank.getInstance().load("kuang1.aej"), 0, false);

                core.menuSprite = new PackedSprite(ImageBank.getInstance().load("menu.aej"), 0, false);
                break;

            }
            case 41:
            {
                playerUi = new PackedSprite(ImageBank.getInstance().load("PlayerUI.aej"), 0, false);

                Monster.lastSpawnTime = -1;
                Monster.rootMove = 0;
                break;
            }
            default:
                break;
        }
        Monster.barBoss = null;
    }

    public final void releaseAssets()
    {
        actors = null;
        monsters = null;
        effects = null;
        drops = null;
        background = null;
        playerUi = null;
        bottomSprite = null;
        heroBody = null;
        heroWeapon = null;
        heroTrans = null;
        bullet = null;
        enemy05Fire = null;
        sparkSprite = null;
        fire02 = null;
        fire03 = null;
        dandan = null;
        ts = null;
        blood = null;
        enemyFont = null;
        bossFire = null;
        boom00 = null;
        boom01 = null;
        boom02 = null;
        targeter.clear();
        hun = null;
        mofa = null;
        enemyFire = null;
        xue = null;
        bing = null;
        lei = null;
        enemyLei = null;
        stone = null;
        tanHao = null;
        kuang = null;
        levelupLine = null;
        hits = null;
        bonus = null;
        skills = null;
        dun = null;
        auraSprite = null;
        enemy01 = null;
        enemy02 = null;
        enemy03 = null;
        enemy04 = null;
        enemy04Fire = null;
        enemy05 = null;
        enemy06 = null;
        enemy07 = null;
        enemy08 = null;
        enemy09 = null;
        enemy10 = null;
        enemy12 = null;
        boss3 = null;
        bossZd = null;
        boss1 = null;
        boss4 = null;
        boss5 = null;
        boss5Sub = null;
        boss6 = null;
        boss2 = null;
        boss7 = null;
        boss7Fire = null;
        Monster.barBoss = null;
    }

    public static void resetKeys()
    {
        lastKeyCode = -1;
        keyMask = 0;
        keyState = 0;
    }

    // each key owns one bit in keyMask; the remaining held direction/fire key becomes lastKeyCode
    public final void KeyReleased(char key)
    {
        if (!keysEnabled)
        {
            keyMask = 0;
            keyState = 0;
            keysEnabled = true;
            return;
        }
        switch (key)
        {
            case '\0':
            {
                keyMask = keyMask & ~0x8000;
                keyState = 0x8000;
                break;
            }
            case '\u0001':
            {
                keyMask = keyMask & ~0x4000;
                keyState = 0x4000;
                break;
            }
            case '\u0002':
            case '5':
            {
                keyMask = keyMask & ~0x200;
                keyState = 0x200;
                break;
            }
            case '\u0003':
            case '4':
            {
                keyMask = keyMask & ~0x100;
                keyState = 0x100;
                break;
            }
            case '\u0004':
            case '6':
            {
                keyMask = keyMask & ~0x400;
                keyState = 0x400;
                break;
            }
            case '\u0005':
            case '2':
            {
                keyMask = keyMask & ~0x40;
                keyState = 0x40;
                break;
            }
            case '\u0006':
            case '8':
            {
                keyMask = keyMask & ~0x1000;
                keyState = 0x1000;
                break;
            }
            case '#':
            {
                keyMask = keyMask & ~0x10000;
                keyState = 0x10000;
                break;
            }
            case '*':
            {
                keyMask = keyMask & ~0x20000;
                keyState = 0x20000;
                break;
            }
            case '0':
            {
                keyMask = keyMask & ~0x10;
                keyState = 0x10;
                break;
            }
            case '1':
            {
                keyMask = keyMask & ~0x20;
                keyState = 0x20;
                break;
            }
            case '3':
            {
                keyMask = keyMask & ~0x80;
                keyState = 0x80;
                break;
            }
            case '7':
            {
                keyMask = keyMask & ~0x800;
                keyState = 0x800;
                break;
            }
            case '9':
            {
                keyMask = keyMask & ~0x2000;
                keyState = 0x2000;
                break;
            }
            default:
                break;
        }
        if (keyMask != 0)
        {
            if ((keyMask & 0x100) != 0)
            {
                lastKeyCode = 0x100;
                return;
            }
            if ((keyMask & 0x400) != 0)
            {
                lastKeyCode = 0x400;
                return;
            }
            if ((keyMask & 0x40) != 0)
            {
                lastKeyCode = 0x40;
                return;
            }
            if ((keyMask & 0x1000) != 0)
            {
                lastKeyCode = 0x1000;
                return;
            }
            if ((keyMask & 0x200) != 0)
            {
                lastKeyCode = 0x200;
                return;
            }
            if ((keyMask & 0x10) != 0)
            {
                lastKeyCode = 0x10;
                return;
            }
            lastKeyCode = -1;
        }
        else
        {
            lastKeyCode = -1;
        }
    }

    public static void KeyPressed(char key)
    {
        switch (key)
        {
            case '\0':
            {
                lastKeyCode = 0x8000;
                keyMask = keyMask | 0x8000;
                return;
            }
            case '\u0001':
            {
                lastKeyCode = 0x4000;
                keyMask = keyMask | 0x4000;
                break;
            }
            case '\u0002':
            case '5':
            {
                lastKeyCode = 0x200;
                keyMask = keyMask | 0x200;
                return;
            }
            case '\u0003':
            case '4':
            {
                lastKeyCode = 0x100;
                keyMask = keyMask | 0x100;
                return;
            }
            case '\u0004':
            case '6':
            {
                lastKeyCode = 0x400;
                keyMask = keyMask | 0x400;
                return;
            }
            case '\u0005':
            case '2':
            {
                lastKeyCode = 0x40;
                keyMask = keyMask | 0x40;
                return;
            }
            case '\u0006':
            case '8':
            {
                lastKeyCode = 0x1000;
                keyMask = keyMask | 0x1000;
                return;
            }
            case '#':
            {
                lastKeyCode = 0x10000;
                keyMask = keyMask | 0x10000;
                return;
            }
            case '*':
            {
                lastKeyCode = 0x20000;
                keyMask = keyMask | 0x20000;
                return;
            }
            case '0':
            {
                lastKeyCode = 0x10;
                keyMask = keyMask | 0x10;
                return;
            }
            case '1':
            {
                lastKeyCode = 0x20;
                keyMask = keyMask | 0x20;
                return;
            }
            case '3':
            {
                lastKeyCode = 0x80;
                keyMask = keyMask | 0x80;
                return;
            }
            case '7':
            {
                lastKeyCode = 0x800;
                keyMask = keyMask | 0x800;
                return;
            }
            case '9':
            {
                lastKeyCode = 0x2000;
                keyMask = keyMask | 0x2000;
                return;
            }
            default:
                break;
        }
    }

    public final void reset()
    {
        long now = getElapsedTime();
        for (int ii = 0; ii < actors.length; ii++)
        {
            if (actors[ii] != null)
            {
                actors[ii].tick(now, actors[ii].getKind());
            }
        }
        for (int i = 0; i < Game.pendingWaves.length; i++)
        {
            for (int k = 0; k < Game.pendingWaves[i].length; k++)
            {
                Game.pendingWaves[i][k] = -1;
            }
        }
        resetPending = false;
        setScrollOffset(0);
        setScrollSpeed(0);
        delay = 0;
        resetKeys();
        scrollStopped = false;
        setShaking(false);
        setFlashing(false);
        setWhiteFlash(false);
        setDialog(false, now);
        dialogStage = -1;
        dialogLine = -1;
        clearFlash = false;
        Game.phase = 1;
    }

    public final void update(long time)
    {
        frameTime = time;
        if (lastKeyCode == 0x4000)
        {
            core.pause();
            return;
        }
        long now = getElapsedTime();
        if (isDialogOpen())
        {
            if (keyState == 0x200)
            {
                if (firstLine < wrappedLines.length - 2)
                {
                    firstLine += 2;
                }
                else
                {
                    dialogLine++;
                    if (dialogLine >= DataTables.dialogs[dialogStage].length)
                    {
                        setDialog(false, now);
                    }
                    else
                    {
                        Frame panelSlice = panel.getFrame(0, 0L, false, 0);

                        wrappedLines = Game.measureFont.wrap(Game.texts[DataTables.dialogs[dialogStage]
                                [dialogLine][1]].toCharArray(),
                                360 - (panelSlice.x << 1));
                        firstLine = 0;
                    }
                }
            }
        }
        else
        {
            Dragon2.addTotalTime(frameTime);
        }
        targeter.update(frameTime, now, actors, this);
        for (int i = 0; i < actors.length; i++)
        {
            if (actors[i] != null && actors[i].getAlive())
            {
                actors[i].think(now, actors, this);
            }
        }
        //怪
        for (int i = 0; i < monsters.length; i++)
        {
            if (monsters[i] != null && monsters[i].getAlive())
            {
                monsters[i].think(now, actors, this);
            }
        }
        for (int i = 0; i < drops.length; i++)
        {
            if (drops[i] != null && drops[i].getAlive())
            {
                drops[i].think(now, actors, this);
            }
        }
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] != null && effects[i].getAlive())
            {
                effects[i].think(now, actors, this);
            }
        }
        getPlayer().constrain(now, actors);
        if (resetPending)
        {
            if (Game.mode != 5)
            {
                core.releaseScene();
                core.resetScene();
                core.setScreen((byte) 8);
                core.menuIndex = 0;
                Game.mode = 1;
            }
            else
            {
                Game.prepareBoss();
                core.storeProgress();
                Game.mode = 6;
                core.checkpoint.health = getPlayer().getHp();
                core.checkpoint.energy = getPlayer().getEnergy();
                core.releaseScene();
                core.loadScene();
                core.setScreen((byte) 2);
                core.startTransition((byte) 0, Game.currentTime);
            }
        }
        keyState = 0;
    }

    public final Dragon2 getPlayer()
    {
        if (actors == null)
        {
            return null;
        }
        if (actors[heroIndex] != null && actors[heroIndex].getAlive() && actors[heroIndex].getKind() == 0)
        {
            return (Dragon2) actors[heroIndex];
        }
        for (int i = actors.length - 1; i >= 0; i--)
        {
            if (actors[i] != null && actors[i].getAlive() && actors[i].getKind() == 0)
            {
                heroIndex = i;
                return (Dragon2) actors[i];
            }
        }
        return null;
    }

    private long getElapsedTime()
    {
        return Game.currentTime - core.timeOffset;
    }

    public final void draw(Graphics g)
    {
        long now = getElapsedTime();
        int dx = 0;
        int dy = 0;
        if (shaking)
        {
            dx = FixedMath.randomInt(-1, 1);
            dy = FixedMath.randomInt(-1, 1);
            if (dx < 0)
            {
                dx -= 2;
            }
            else
            {
                dx += 2;
            }
            if (dy < 0)
            {
                dy -= 2;
            }
            else
            {
                dy += 2;
            }
            g.translate(dx, dy);
        }
        int ii;

        screen = g;
        long gameTime = getElapsedTime();
        int[] oldClip = new int[4];
        Game.saveClip(screen, oldClip);
        int bgX = -FixedMath.fromFixed(scrollOffset);
        int i = bgX % background.getWidth();
        screen.setClip(0, 0, 360, 560);
        while (i < 360)
        {
            screen.drawImage(background, i, 38, Graphics.LEFT | Graphics.TOP);
            i += background.getWidth();
        }
        Game.restoreClip(screen, oldClip);

        // event progress bar at the bottom of the screen
        PackedSprite ui = playerUi;
        if (Monster.barBoss != null && Monster.barBoss.getAlive())
        {
            Frame leftCap = ui.getFrame(3, 0L, true, 3);
            Frame rightCap = ui.getFrame(4, 0L, true, 3);
            int range = 316;

            // the bar colour steps through Data.barColors, one step per third of the total
            int third = Monster.barBoss.getMaxHp() / 3;
            int thirds = Monster.barBoss.getHp() / third;
            int target = Monster.barBoss.getHp() % third * range / third;

            if (barLeft < target && !barDone)
            {
                barLeft += 5;
                if (barLeft >= target)
                {
                    barLeft = target;
                }
            }
            else
            {
                barLeft = target;
            }
            if (barRight < range)
            {
                barRight += 5;
                if (barRight >= range)
                {
                    barRight = range;
                }
            }
            else
            {
                barDone = true;
                barRight = range;
            }
            int totalLength = barRight;
            if (totalLength < leftCap.width + rightCap.width)
            {
                totalLength = leftCap.width + rightCap.width;
            }
            int wantedWidth = ui.getWidth(5, 0);
            if (thirds > 0)
            {
                screen.setColor(Data.barColors[thirds - 1]);
                screen.fillRect(22 + leftCap.x, 535 + leftCap.y, totalLength, leftCap.height);
            }
            if (thirds >= Data.barColors.length - 1)
            {
                thirds = Data.barColors.length - 1;
            }
            // 力量条
            screen.setColor(Data.barColors[thirds]);
            screen.fillRect(22 + leftCap.x, 535 + leftCap.y, barLeft, leftCap.height);
            for (int i_5 = 0; i_5 < totalLength - (leftCap.width + rightCap.width); i_5 += wantedWidth)
            {
                ui.draw(screen, 5, gameTime, 22 + leftCap.width + i_5, 535, true);
            }
            ui.draw(screen, 3, gameTime, 22, 535, true);
            ui.draw(screen, 4, gameTime, totalLength + 22, 535, true);
        }
        for (ii = actors.length - 1; ii >= 0; ii--)
        {
            if (actors[ii] != null && actors[ii].getAlive())
            {
                screen.setClip(0, 0, 360, 560);
                actors[ii].draw(screen, gameTime);
            }
        }
        if (!scrollStopped)
        {
            scrollOffset += scrollSpeed;  
            while (FixedMath.fromFixed(scrollOffset) < 0)
            {
                setScrollOffset(FixedMath.fromFixed(scrollOffset) + background.getWidth());
            }
            if (FixedMath.fromFixed(scrollOffset) % background.getWidth() != FixedMath.fromFixed(scrollOffset))
            {
                setScrollOffset(FixedMath.fromFixed(scrollOffset) % background.getWidth());
            }
        }
        if (flashing)
        {
            g.setColor(0);
            g.fillRect(0, 0, 360, 560);
            for (ii = actors.length - 1; ii >= 0; ii--)
            {
                if (actors[ii] != null && actors[ii].getAlive())
                {
                    actors[ii].draw(g, now);
                }
            }
        }
        if (whiteFlash || clearFlash)
        {
            g.setColor(0xFFFFFF);
            if (whiteFlash)
            {
                g.fillRect(0, 0, 360, 560);
            }
            for (ii = actors.length - 1; ii >= 0; ii--)
            {
                if (actors[ii] != null && actors[ii].getAlive())
                {
                    actors[ii].draw(g, now);
                }
            }
            if (clearFlash)
            {
                g.fillRect(0, 0, 360, 560);
            }
            whiteFlash = false;
            clearFlash = false;
        }
        for (ii = 0; ii < monsters.length; ii++)
        {
            if (monsters[ii] != null && monsters[ii].getAlive())
            {
                if (monsters[ii].getCounter() == 30 || monsters[ii].getCounter() == 29
                        || monsters[ii].getCounter() == 19)
                {
                    monsters[ii].draw(g, now);
                }
            }
        }
        for (ii = 0; ii < effects.length; ii++)
        {
            if (effects[ii] != null && effects[ii].getAlive())
            {
                effects[ii].draw(g, now);
            }
        }
        
        //画HPbar
        PackedSprite ui1 = playerUi;
        // left
        ui1.draw(g, 0, now, 0, 0, true);
        int leftW = ui1.getWidth(0, 0);
        int rightW = ui1.getWidth(31, 0);
        // middle, stretched
        Game.drawTiled(g, ui1, 30, leftW, 0, 360 - leftW - rightW, true);
        ui1.draw(g, 31, now, 360 - rightW, 0, true);
        int digitW = ui1.getWidth(8, 0);
        int w0 = ui1.getWidth(28, 0) + (digitW << 1) + 2;
        int sw = ui1.getWidth(18, 0);
        int w3 = ui1.getWidth(7, 0) + sw * 5 + (rightW >> 1);
        int w4 = ui1.getWidth(33, 0);

        int w5 = 360 - w0 - w3 - w4;
        int w6 = w5 - leftW;

        Game.drawTiled(g, ui1, 32, leftW, 0, w6, true);

        // HP bar fill
        Frame f35 = ui1.getFrame(32, 0L, true, 0);
        Frame f36 = ui1.getFrame(32, 0L, true, 1);
        int hpW = getPlayer().getHp() * w6 / getPlayer().getMaxHp();
        // HP bar (yellow #ffff00)
        g.setColor(0xffff00);
        g.fillRect(0 + f35.x + leftW, 0 + f35.y, hpW, f35.height);

        // Energy bar fill
        int enW = getPlayer().getEnergy() * w6 / 100;
        g.setColor(0x0000ff);
        g.fillRect(0 + f36.x + leftW, 0 + f36.y, enW, f36.height);
        // right capstone
        ui1.draw(g, 33, now, w5, 0, true);
        int xx = w5 + w4 + 1;
        xx += ui1.getWidth(28, 0);

        getPlayer();
        Game.drawNumber(g, Dragon2.getHeroLevel() + 1, xx, 19 - (ui1.getHeight(8, 0) >> 1), 0, ui1, 8, true, true);

        xx -= ui1.getWidth(28, 0);
        if (getPlayer().getVariant() == 8)
        {
            ui1.draw(g, 29, now, xx, 19 - (ui1.getHeight(28, 0) >> 1), true);
        }
        else
        {
            ui1.draw(g, 28, now, xx, 19 - (ui1.getHeight(28, 0) >> 1), true);
        }
        int xx2 = 360 - w3;
        ui1.draw(g, 6, now, xx2, 19 + (19 - ui1.getHeight(6, 0) >> 1) - 2, true);
        int xx3 = 360 - (rightW >> 1) - 5 * sw;
        getPlayer();
        Game.drawNumber(g, Dragon2.getHits(), xx3, 19 + (19 - ui1.getHeight(18, 0) >> 1) - 2, 0, ui1, 18, true, true);
        ui1.draw(g, 7, now, xx2, (19 - ui1.getHeight(7, 0) >> 1) + 2, true);
        getPlayer();
        Game.drawNumber(g, Dragon2.getScore(), xx3, (19 - ui1.getHeight(18, 0) >> 1) + 2, 0, ui1, 18, true, true);


        getPlayer().draw(g, now);


        for (ii = 0; ii < monsters.length; ii++)
        {
            if (monsters[ii] != null && monsters[ii].getAlive())
            {
                if (monsters[ii].getCounter() != 30 && monsters[ii].getCounter() != 29
                        && monsters[ii].getCounter() != 19)
                {
                    g.setClip(0, 38, 360, 522);
                    monsters[ii].draw(g, now);
                }
            }
        }
        ///掉落物
        for (ii = 0; ii < drops.length; ii++)
        {
            if (drops[ii] != null && drops[ii].getAlive())
            {
                g.setClip(0, 38, 360, 522);
                drops[ii].draw(g, now);
            }
        }
        int combo = getPlayer().getCombo();
        if (combo > 0)
        {
            int hitsW = hits.getWidth(0, 0);
            long t = now - getPlayer().getLastComboTime();
            int hitsX;
            // the first hit slides the counter in over 200 ms
            if (getPlayer().getCombo() == 1)
            {
                hitsX = t > 200L ? hitsW : (int) (hitsW * t / 200L);
            }
            else
            {
                hitsX = hitsW;
            }
            g.setClip(0, 38, 360, 522);
            hits.draw(g, 0, now, hitsX, 38, true);
            Frame hitsA = hits.getFrame(0, 0L, true, 5);
            int hitsLayerAX = hitsX + hitsA.x + (hitsA.width >> 1);
            int hitsLayerAY = 38 + hitsA.y + (hitsA.height >> 1);
            Frame hitsB = hits.getFrame(0, 0L, true, 4);
            int hitsLayerBX = hitsX + hitsB.x + (hitsB.width >> 1);
            int hitsLayerBY = 38 + hitsB.y + (hitsB.height >> 1);
            int units = combo % 10;
            hits.draw(g, units + 1, t, hitsLayerAX, hitsLayerAY, false);
            int tens = combo / 10;
            if (tens > 0)
            {
                if (tens > 9)
                {
                    tens = 9;
                }
                g.setClip(0, 38, 360, 522);
                hits.draw(g, tens + 1, t, hitsLayerBX, hitsLayerBY, false);
            }
        }
        if (isDialogOpen())
        {
            g.setClip(0, 0, 360, 560);
            Game.drawTiled(g, panel, 1, 0, 0, 360, true);
            panel.draw(g, 0, 0, 0, 0, true);
            panel.draw(g, 2, 0, 360 - panel.getWidth(2, 0), 0, true);
            Frame panelA = panel.getFrame(0, 0L, false, 0);
            Game.font.drawLines(g, Game.texts[DataTables.dialogs[dialogStage][dialogLine][1]].toCharArray(), wrappedLines,
                    panelA.x, 2 + panelA.y, 360 - (panelA.x << 1), 4, firstLine, 2);
            Frame panelB = panel.getFrame(2, 0L, false, 0);
            panel.draw(g, 4, now, panelB.x + 360 - panel.getWidth(2, 0), panelB.y + 2, true);
            Frame panelC = panel.getFrame(3, 0L, false, 0);
            if (DataTables.dialogs[dialogStage][dialogLine][0] == 'S')
            {
                panel.draw(g, 3, 0, 0, panel.getHeight(0, 0), false);
                Game.font.drawInBox(g, Game.texts[DataTables.dialogs[dialogStage][dialogLine][0]], panelC.x,
                        panelC.y + panel.getHeight(0, 0) + Game.font.lineHeight / 2,
                        panelC.width, panelC.height, 17);
            }
            else
            {
                panel.draw(g, 3, 0, 360 - panel.getWidth(3, 0), panel.getHeight(2, 0), false);
                Game.font.drawInBox(g, Game.texts[DataTables.dialogs[dialogStage][dialogLine][0]], panelC.x + 360 - panel.getWidth(3, 0),
                        panelC.y + panel.getHeight(2, 0) + Game.font.lineHeight / 2,
                        panelC.width, panelC.height, 17);
            }
        }
        if (shaking)
        {
            g.translate(-dx, -dy);
        }
    }

    public final boolean isShaking()
    {
        return shaking;
    }

    public final void setShaking(boolean shaking)
    {
        this.shaking = shaking;
    }

    public final boolean isFlashing()
    {
        return flashing;
    }

    public final void setFlashing(boolean flashing)
    {
        this.flashing = flashing;
    }

    public static void deactivateMonsters()
    {
        for (int i = 0; i < monsters.length; i++)
        {
            if (monsters[i] != null && monsters[i].getAlive())
            {
                monsters[i].setAlive(false);
            }
        }
    }

    public static void prepareSpecial()
    {
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] != null && effects[i].getAlive())
            {
                effects[i].setAlive(false);
            }
        }
    }

    public final boolean isWhiteFlash()
    {
        return whiteFlash;
    }

    public final void setWhiteFlash(boolean whiteFlash)
    {
        this.whiteFlash = whiteFlash;
    }

    public final void setBarLeft(int i)
    {
        barLeft = i;
    }

    public final void setBarRight(int i)
    {
        barRight = i;
    }

    private void setScrollOffset(int scrollOffset)
    {
        this.scrollOffset = FixedMath.toFixed(scrollOffset);
    }

    public final void setDelay(int delay)
    {
        this.delay = delay;
    }

    public final int getDelay()
    {
        if (scrollStopped)
        {
            return 0;
        }
        return this.delay;
    }

    public final void setScrollSpeed(int scrollSpeed)
    {
        this.scrollSpeed = scrollSpeed;
    }

    public final int getScrollSpeed()
    {
        return scrollSpeed;
    }

    public final void setScrollStopped(boolean scrollStopped)
    {
        this.scrollStopped = scrollStopped;
    }

    public final boolean isScrollLocked()
    {
        return this.scrollStopped;
    }

    public final void setPlayerCaptured(boolean playerCaptured)
    {
        this.playerCaptured = playerCaptured;
    }

    public final long getFrameTime()
    {
        return frameTime;
    }

    public final void setClearFlash(boolean clearFlash)
    {
        this.clearFlash = clearFlash;
    }

    public final boolean isClearFlash()
    {
        return clearFlash;
    }

    public final void setResetPending(boolean resetPending)
    {
        this.resetPending = resetPending;
    }

    private static boolean hasAsset(int level, String name)
    {
        for (int k = 0; k < Data.levelAssets[level].length; k++)
        {
            if (name.equals(Data.levelAssets[level][k]))
            {
                return true;
            }
        }
        return false;
    }

    // ---- dialog methods ----

    /**
     * Opens the dialog of the given stage and wraps its first line.
     */
    public final void startDialog(int stage, long t) {
        setDialog(true, t);
        dialogStage = stage;
        dialogLine = 0;
        Frame panelSlice = panel.getFrame(0, 0L, false, 0);
        wrappedLines = Game.measureFont.wrap(Game.texts[DataTables.dialogs[dialogStage][dialogLine][1]].toCharArray(),
                360 - (panelSlice.x << 1));
        firstLine = 0;
    }

    /**
     * Sets dialog open/closed state; monsters are deactivated either way.
     */
    private void setDialog(boolean open, long t) {
        dialogOpen = open;
        if (dialogOpen) {
            deactivateMonsters();
            getPlayer();
            Dragon2.setEnemiesHitStop(true, t);
            return;
        }
        deactivateMonsters();
        getPlayer();
        Dragon2.setEnemiesHitStop(false, t);
    }

    public final boolean isDialogOpen() {
        return dialogOpen;
    }
}
