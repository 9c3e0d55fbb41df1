/*
 * Drives one enemy in a battle: a per-frame state machine in updateBehaviour switches on the
 * inherited variant, and once the idle variant has waited attackTimer milliseconds,
 * decideNextAction picks the next variant from the monster's counter, stage and move fields. Stats
 * come from a static table of 15-short rows, which loadTable must fill before loadFromTable copies
 * a row into the instance. Attacks and deaths put actors into shared static pools
 * (BattleScene.drops, BattleScene.effects and BattleScene.monsters) by filling slots that are null
 * or hold a dead actor. The arm head fields (posX2, targetX2, startX and pathX with their Y
 * partners) carry state from variant 8 into variant 12.
 */
package z.playw.DragonGuardian;

import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Represents a monster.
 */
public class Monster extends Actor {

    // == Attributes ==
    /**
     * The idle frame set.
     */
    public PackedSprite idleSprite;
    /**
     * The walking frame set.
     */
    public PackedSprite walkSprite;
    /**
     * The attack frame set.
     */
    public PackedSprite attackSprite;
    /**
     * The hurt frame set.
     */
    public PackedSprite hurtSprite;
    /**
     * The death frame set.
     */
    public PackedSprite deadSprite;
    /**
     * The start time.
     */
    public long auraTime;
    /**
     * True if the actor is facing left.
     */
    public boolean facingLeft;
    /**
     * The spawn count.
     */
    public int spawnCount;
    /**
     * The time of the last hit.
     */
    public long lastHitTime;
    /**
     * The hit times.
     */
    public long[] trailTimes;
    /**
     * The horizontal offset.
     */
    public int[] offsetX;
    /**
     * The vertical offset.
     */
    public int[] offsetY;
    /**
     * The current frame index.
     */
    public int frameIndex;
    /**
     * The x of the impact point the hit overlays play at.
     */
    public int impactX;
    public int patrolTime;
    /**
     * The deadline.
     */
    public long deadline;
    public int spawnCooldown;
    public int subPhase;
    protected int actionIndex;
    /**
     * The current position of the arm head.
     */
    protected int posX2;
    /**
     * Y partner of posX2. Variant 8 captures both from the arm frame, moveTowards steps both, and
     * collidesWith places the arm-head rect at this point.
     */
    protected int posY2;
    protected boolean attacking;
    /**
     * The position the arm head moves to.
     */
    protected int targetX2;
    /**
     * Set to the player's Y when variant 8 captures the arm. Counters 26 and 32 also write the
     * monster's own Y here when they plan stage 9.
     */
    protected int targetY2;
    /**
     * The position the arm head returns to.
     */
    protected int startX;
    /**
     * Y of the return point. Variant 8 copies it from posY2, and variant 12 spaces the arm
     * segments from startX/startY toward the head.
     */
    protected int startY;
    /**
     * True once the arm head reached its target.
     */
    protected boolean arrived;
    /**
     * The positions of the arm segments.
     */
    protected int[] pathX;
    /**
     * Must have the same non-zero length as pathX. Variant 12 divides the head's offset by
     * pathX.length and pathY.length, then writes one point per index of pathX into both arrays.
     */
    protected int[] pathY;
    /**
     * The current stage of the movement pattern.
     */
    protected byte stage;
    /**
     * The current target offset X.
     */
    protected int targetOffX;
    /**
     * The current target offset Y.
     */
    protected int targetOffY;
    /**
     * The time the current state started.
     */
    public long lastTick;
    public long moveTicks;
    /**
     * The idle time in milliseconds before the next action is chosen.
     */
    public long attackTimer = 300L;
    /**
     * The elapsed time since the current move started.
     */
    public long moveElapsed;

    /**
     * Set on about half of the chase choices in decideNextAction and cleared by counters 28, 29
     * and 45. updateBehaviour does not read it.
     */
    boolean wandering;
    /**
     * The accumulated frame time.
     */
    public long totalTime;
    boolean alive2 = false;
    public int lastDx;
    public int lastDy;

    /**
     * The current move type.
     */
    protected byte currentMove = -1;

    /**
     * The next move type.
     */
    protected byte moveType = 0;

    /**
     * Written together with angleSpeed whenever the next stage is planned. Most values come from
     * percent rolls scaled by 360/100, so a roll of 80 gives 288 and a roll of 90 gives 324.
     */
    protected int angleTarget;

    /**
     * Often derived as (posY + 38 + k * 522 / 4) % 522. With posY 100 and k 2, the product 1044 /
     * 4 is 261 and the result is 399; the modulo keeps non-negative sums within 0 to 521.
     */
    protected int angleSpeed;

    protected int moveFrames;

    protected int moveLimit;

    protected int beamAngle;

    /**
     * One-shot latch for variants 9 and 11. Effects spawn on the first frame that has an attack
     * rect, the latch then closes, and it reopens only on a frame without that rect, so each run
     * of attack frames spawns once.
     */
    protected boolean canMove = true;
    private boolean hasPendingAction = false;    // Pending action state

    /**
     * When true, updateBehaviour returns at once, which pauses every variant of the state machine.
     */
    protected boolean inRange = false;
    protected boolean chasing2 = false;
    /**
     * Read only by counter 45, which goes straight to variant 12 while this is false.
     */
    protected boolean canAttack = false;
    protected boolean dying = false;
    /**
     * Centre angle for effect type 34; offsets of 15 or 30 in either direction are added around
     * it.
     */
    protected int baseAngle;
    /**
     * Written only in the patternIndex 1 branch of effect type 34. Later shots of the same volley
     * pick a non-zero offset other than this one.
     */
    protected int lastOffset;
    /**
     * Index of the Data.angleTable row chosen last by counter 46. Because it starts at 0, the
     * first pick cannot be row 0.
     */
    protected int lastChosen;
    /**
     * Copied from column 1 of the matching table row. It is also handed to the clone spawned by
     * counter 43, which loads its own row with it.
     */
    protected int monsterLevel;
    /**
     * Column 2 of the table row. computeKillReward turns it into the reward and the amount shown
     * on the type 2 death drop.
     */
    private int killReward;
    /**
     * Column 3 of the table row. The three type 0 death drops display it, with a negative value
     * shown as 0.
     */
    private int hitDelay;
    /**
     * Column 4 of the table row. It is shown by the three type 1 death drops, with a negative
     * value shown as 0.
     */
    private int fleeDelay;
    /**
     * Columns 5, 9, 10, 11 and 12 fill idleDelay, spriteDelay, walkDelay, hurtDelay and deadDelay.
     * These are read back through getIdleFrames and its siblings, which return 4 whenever the
     * stored value is zero or negative.
     */
    private int idleDelay;
    private int spriteDelay;
    private int walkDelay;
    private int hurtDelay;
    private int deadDelay;
    /**
     * Column 13 of the table row.
     */
    protected int moveSpeed;

    /**
     * Bit flags controlling which effect types to spawn.
     */
    protected int effectFlags;
    /**
     * Single bits tested against effectFlags in spawnBurst. For example, effectFlags 5 spawns the
     * spark and the ring but not the burst.
     */
    private static int FLAG_SPARK = 1;
    private static int FLAG_BURST = 2;
    private static int FLAG_RING = 4;

    /**
     * Step size used by steerToPlayer and passed to isHitting; the clone made by counter 43 copies
     * it.
     */
    protected int speed;
    protected int maxSpeed;

    protected int health;

    /**
     * targetRange and attackWidth are passed as the first two arguments of isHitting by variants 4
     * and 15.
     */
    protected int targetRange;

    protected int attackWidth;

    public static long lastSpawnTime;

    public static byte rootMove;

    /**
     * Static, so every monster shares one reference; emitDeathEffects sets it to null whichever
     * monster dies.
     */
    public static Actor barBoss;

    /**
     * Makes the idle variant switch to variant 15 instead of calling decideNextAction.
     */
    boolean isBoss;

    /**
     * Holds the clone made by counter 43; while it is non-null, no further clone is made.
     */
    protected Actor minion;
    /**
     * The current direction.
     */
    protected int direction;

    /**
     * The shift applied to the direction rendering.
     */
    protected int directionShift;

    /**
     * The divisor applied to the direction rendering.
     */
    protected int directionDivisor;
    /**
     * True when the actor is frozen.
     */
    protected boolean frozen;

    protected short shortTrigger;

    //repeat count
    protected int repeatCount = 0;

    //pattern index
    protected int patternIndex = 0;
    /**
     * The prototype table used to configure actor stats.
     */
    private static short[][] entryTable;

    /**
     * Parses the table at most once: first a big-endian short row count from DataInputStream, then
     * that many rows of exactly 15 shorts each, so two rows take 2 + 2 * 15 * 2 = 62 bytes. Once
     * entryTable is set, later calls return at once, even with different data. A read error is
     * caught and printed; if it happens after the count, entryTable stays allocated, with the row
     * being read partly zero and the later rows null.
     */
    public static void loadTable(byte[] data) {
        if (entryTable != null) {
            return;
        }

        try {
            // Parse table data
            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            DataInputStream inStream = new DataInputStream(stream);

            // 1. Read list length
            int size = inStream.readShort();
            // A negative count throws inside the try before the assignment, which leaves
            // entryTable null so that a later call parses again.
            entryTable = new short[size][];

            // 2. Read entries
            for (int i = 0; i < size; i++) {
                entryTable[i] = new short[15];

                for (int j = 0; j < entryTable[i].length; j++) {
                    entryTable[i][j] = inStream.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty here but not final, so an Actor subclass can give it behaviour; the same holds for
     * performAction and tick below.
     */
    public void handleEvent(long time, int event) {}

    public void performAction(long time, int action) {}

    public void tick(long time, int type) {}

    // == Public Methods ==
    // Accumulates the frame time and reports whether 4 seconds have passed
    public final boolean isTimedOut() {
        // The frame delta is added on every call, so the 4000 ms limit counts calls to this
        // method, not wall time since any particular start. totalTime restarts once the limit
        // is reached.
        totalTime += Game.scene().getFrameTime();

        // With 50 ms frames, the total reaches 4000 after 80 calls, which is not above the limit.
        // The 81st call brings it to 4050, returns true and starts again from 0.
        if (totalTime > 4000L) {
            totalTime = 0;
            return true;
        } else {
            return false;
        }
    }

    // == Private Methods ==
    //monster death
    protected final void emitDeathEffects(long time) {
        // The reward is credited to the player through computeKillReward before any effect spawns;
        // the same method also supplies the type 2 drop's value.
        Game.scene().getPlayer().registerHit(computeKillReward());
        // Monster death effect
        Frame bodyRect = getFrameRect(time, 0);

        // Spawns seven drops: one type 2 with the kill reward, three type 0 with hitDelay and
        // three type 1 with fleeDelay. Each takes a free slot in BattleScene.drops and is skipped
        // when none remain.
        spawnProjectile(time, bodyRect, 2);
        spawnProjectile(time, bodyRect, 0);
        spawnProjectile(time, bodyRect, 0);
        spawnProjectile(time, bodyRect, 0);
        spawnProjectile(time, bodyRect, 1);
        spawnProjectile(time, bodyRect, 1);
        spawnProjectile(time, bodyRect, 1);

        spawnBurst(time, bodyRect);

        // Variant 7 makes updateBehaviour wait for this animation to finish and then mark the
        // monster not alive.
        this.setVariantAndTime((byte) 7, time);
        this.setAnimation(2, false, time);

        // Clears the shared static barBoss, which is shared by every monster and not just this
        // one.
        barBoss = null;
    }

    /**
     * Computes direction from the time since lastTick: FixedMath.cos of that elapsed time divided
     * by directionDivisor, shifted left by directionShift and converted back with fromFixed. While
     * not frozen, lastTick tracks the clock, so the elapsed time is 0. directionDivisor must be
     * non-zero before the first call because it is an integer divisor.
     */
    protected final void updateDirection(long time) {
        if (!frozen) {
            lastTick = time;
        }

        direction = FixedMath.fromFixed(FixedMath.cos((int) (time - lastTick)
                / directionDivisor)
                << directionShift);

        // A result of zero or below pins direction at 0 and resets the shift to 2 and the divisor
        // to 1 for later calls.
        if (direction > 0) {
            return;
        }
        directionShift = 2;
        direction = 0;
        directionDivisor = 1;
    }

    protected final void refreshHits(long time) {

        // Without hit markers the method does nothing.
        if (trailTimes == null) {
            return;
        }

        // Each hit marker restarts and moves to a new random offset once the hurt sprite's
        // animation 0 has played through since its own start time. hurtSprite, offsetX and offsetY
        // must be set and at least as long as trailTimes.
        for (int i = 0; i < trailTimes.length; i++) {
            if (hurtSprite.isFinished(0,
                    (int) (time - trailTimes[i]))) {
                trailTimes[i] = time;

                randomizeOffset(i);
            }
        }
    }

    //Monster behaviour
    public final void updateBehaviour(long time, Actor[] enemies, BattleScene scene) {
        if (inRange) {
            return;
        }

        // Every case ends in return or break, which behave alike here because nothing follows the
        // switch. Variants without a case, such as 1, 2 and 3, do nothing in this method.
        switch (getVariant()) {

        // Wait until the idle time has passed, then pick the next action
        case 0:
            if (inRange) {
                lastTick = time;
            }
            // Only an idle period longer than attackTimer, 300 ms by default, leads on to the
            // next action. Bosses go to variant 15, chase, instead of decideNextAction.
            if (time - lastTick > attackTimer) {
                if (isBoss) {
                    setVariantAndTime((byte) 15, time);
                    break;
                }
                decideNextAction(time);
            }
            return;

        // Variant 4 sets frozen once isHitting reports true, which lets updateDirection start
        // measuring time. isTimedOut runs only on those frames, so the return to idle waits for
        // 4000 ms of frame time gathered while hitting; lastTick is reset at that point so the
        // next idle wait starts fresh.
        case 4:
            if (isHitting(targetRange, attackWidth, speed, time, false)) {
                if (isTimedOut()) {
                    this.setVariantAndTime((byte) 0, time);
                    lastTick = time;
                }
                frozen = true;
            }
            // Runs on every frame of variant 4, whether or not the monster is hitting.
            updateDirection(time);
            return;

        case 5:
            // After 5000 ms in variant 5 the monster dies with the full death burst and its death
            // animation. Until then its hit markers keep cycling.
            if (time - timeBase > 5000L) {
                emitDeathEffects(time);
                return;
            }

            refreshHits(time);
            return;

        // A dead actor counts as a free slot in the pool scans, such as the clone spawner's in
        // decideNextAction.
        case 7:
            if (isAnimDone(time)) {
                setAlive(false);
            }
            break;

        // Runs on every frame of the wind-up. While frame rect 0 exists, the head, its target and
        // its start are captured again, so variant 12 uses the values from the last frame that had
        // the rect.
        case 8: {
            Frame armRect = getFrameRect(time, 0);

            if (armRect != null) {
                // The body rect
                Frame bodyRect = getRenderer().getFrame(8, 0L, true, 0);

                // The arm head in absolute coordinates
                posX2 = getPosX() + armRect.x - bodyRect.x;
                posY2 = getPosY() + armRect.y - bodyRect.y;

                // The arm head aims at the hero
                targetX2 = scene.getPlayer().getPosX();
                targetY2 = scene.getPlayer().getPosY();

                startX = posX2;
                startY = posY2;
                arrived = false;
            }

            if (isAnimDone(time)) {
                setVariantAndTime((byte) 12, time);
                return;
            }
            break;
        }

        // Variant 9 spawns three type 16 effects at the attack rect, once for each run of frames
        // that have the rect. It goes back to idle when the animation ends.
        case 9: {
            Frame attackRect = getFrameRect(time, 1);

            if (attackRect != null) {
                if (canMove) {
                    spawnEffects(time, scene,
                        getPosX() + attackRect.x, getPosY() + attackRect.y,
                        16, 3);
                    canMove = false;
                }
            } else {
                canMove = true;
            }

            if (isAnimDone(time)) {
                // Restarting lastTick makes the idle variant wait a full attackTimer before the
                // next decision.
                this.setVariantAndTime((byte) 0, time);

                //reset it...
                lastTick = time;
                return;
            }
            break;
        }

        // Variant 10: on overlap, the player takes getWalkFrames with type 6 on the overlap rect
        // and this monster switches to animation 11. Without overlap, the player gets event 2 on
        // that frame. When the animation ends, the player gets action 2 and the monster goes idle.
        case 10:
            if (checkOverlap(time, scene.getPlayer(), 3, 0)) {
                scene.getPlayer().onHit(getWalkFrames(), 6,
                    overlapRect(time, scene.getPlayer(), 3, 0), time);

                setAnimation(11, false, time);
            } else {
                Game.scene().getPlayer().handleEvent(time, 2);
            }

            if (isAnimDone(time)) {
                scene.getPlayer().performAction(time, 2);

                this.setVariantAndTime((byte) 0, time);

                //reset it...
                lastTick = time;
                return;
            }
            break;

        // Variant 11 plays animation 6 to its end, then loops animation 7. During animation 7,
        // each run of frames with the attack rect spawns one type 13 effect; that type picks its
        // own random position, so the 0, 0 coordinates are not used.
        case 11:
            if (animId == 6 && isAnimDone(time)) {
                this.setAnimation(7, true, time);
                scene.getPlayer().handleEvent(time, 2);
                return;
            }
            if (animId == 7) {
                Frame attackRect = getFrameRect(time, 1);

                if (attackRect != null) {
                    if (canMove) {
                        spawnEffects(time, scene,
                            0, 0,
                            13, 1);
                        canMove = false;
                        break;
                    }
                } else {
                    canMove = true;
                }
                return;
            }
            break;

        // Variant 12 drives the arm. The head moves toward targetX2/targetY2 at 20 per step, then
        // back toward startX/startY at 10 per step; then animation 10 plays, and the monster goes
        // idle when it ends. Because moveTowards reports arrival one call after landing, each leg
        // spends one extra frame at its end point.
        case 12: {
            if (arrived) {
                if (animId == 10) {
                    // The attack finishes, change to idle.
                    if (isAnimDone(time)) {
                        setVariantAndTime((byte) 0, time);

                        //reset it...
                        lastTick = time;
                    }
                } else if (moveTowards(startX, startY, 10, 0, 0)) {
                    // The head is back at its start
                    setAnimation(10, false, time);
                }
            } else if (moveTowards(targetX2, targetY2, 20, 0, 0)) {
                // The movement finishes
                arrived = true;
            }

            // The body of the arm will follow the head
            int xInc = (posX2 - startX) / pathX.length;
            int yInc = (posY2 - startY) / pathY.length;

            for (int q = 0; q < pathX.length; q++) {
                pathX[q] = startX + q * xInc;
                pathY[q] = startY + q * yInc;
            }

            // The hit test uses entry 3 of animation 8 placed at the head. The player takes
            // getIdleFrames with type 7 on every frame the head overlaps.
            if (collidesWith(time, scene.getPlayer(), 3, 0, 8)) {
                scene.getPlayer().onHit(getIdleFrames(), 7,
                        overlapRect(time, scene.getPlayer(), 3, 0), time);
                return;
            }
            break;
        }

        case 15:
            updateChase(time);
            return;

        // Variant 16 clears the pending action when its animation ends, so decideNextAction stops
        // taking the pending branches.
        case 16:
            if (isAnimDone(time)) {
                hasPendingAction = false;
                setVariantAndTime((byte) 0, time);
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Spawns a single projectile segment of the enemy death burst.
     *
     * @param time  the current game time
     * @param frame the frame whose dimensions control the spawn point
     * @param type  the type of projectile to spawn
     */
    protected final void spawnProjectile(long time, Frame frame, int type) {
        // Takes the first null or dead slot of BattleScene.drops, creating an Effect for a null
        // one. If every slot holds a live actor, body stays null and nothing spawns. Every
        // non-null slot must be an Effect for the cast below.
        Actor[] slots = BattleScene.drops;
        Actor body = null;

        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !slots[i].getAlive()) {
                if (slots[i] == null) {
                    slots[i] = new Effect();
                }
                body = slots[i];

                break;
            }
        }

        Effect body2 = (Effect) body;

        if (body2 == null) {
            return;
        }

        body2.tick(time, type);
        if (type == 0) {
            // The displayed value is hitDelay for type 0, fleeDelay for type 1 and computeKillReward()
            // for any other type. Negative values are clamped to 0.
            body2.setHp(hitDelay > 0 ? hitDelay : 0);
        } else if (type == 1) {
            body2.setHp(fleeDelay > 0 ? fleeDelay : 0);
        } else {
            body2.setHp(computeKillReward());
        }

        // For example, position (100, 200) and a 40 by 60 frame put the drop at (120, 170).
        body2.setPosX(getPosX() + (frame.width >> 1));
        body2.setPosY(getPosY() - (frame.height >> 1));

        // The roll is pushed away from zero: a roll of 1 becomes 4, 0 becomes -9 and -3 becomes
        // -12, so no horizontal step lies between -8 and 3.
        int targetX = FixedMath.randomInt(-3, 1);

        if (targetX > 0) {
            targetX += 3;
        } else {
            targetX -= 9;
        }

        // rate takes the sign opposite to the horizontal step.
        int rate = targetX > 0 ? -8192 : 8192;
        body2.setTargetX(targetX);
        body2.rate = rate;

        // The vertical roll gets the same push: positive rolls gain 14 and others lose 14, so a
        // roll of 1 gives 15 and a roll of 0 gives -14. delay takes the opposite sign.
        int targetY = FixedMath.randomInt(-1, 1);

        if (targetY > 0) {
            targetY += 14;
        } else {
            targetY -= 14;
        }

        int delay = targetY > 0 ? -16384 : 16384;

        body2.setTargetY(targetY);
        body2.delay = delay;
    }

    /**
     * Spawns the spark, burst, and ring death effects.
     *
     * @param time  the current game time
     * @param frame the body frame used for effect placement
     */
    protected final void spawnBurst(long time, Frame frame) {
        // Each set bit in effectFlags obtains one actor from Actor.obtainActor, which must be a
        // DragonUnit, starts it with tick type 0, 1 or 2, and places it where the drops go. A null
        // from obtainActor ends the method, so flags tested later get nothing even when set. The
        // ring also calls spawnWave with the current level.
        Actor body;

        // Check the flag bits to see which visual elements to spawn
        if ((this.effectFlags & FLAG_SPARK) != 0) {
            body = Actor.obtainActor();
            if (body == null) return;

            DragonUnit dragon;
            dragon = (DragonUnit) body;
            dragon.tick(time, 0);
            dragon.setPosX(getPosX() + (frame.width >> 1));
            dragon.setPosY(getPosY() - (frame.height >> 1));
        }

        // Check the flag bits
        if ((this.effectFlags & FLAG_BURST) != 0) {
            body = Actor.obtainActor();
            if (body == null) return;

            DragonUnit dragon;

            dragon = (DragonUnit) body;
            dragon.tick(time, 1);
            dragon.setPosX(getPosX() + (frame.width >> 1));
            dragon.setPosY(getPosY() - (frame.height >> 1));
        }

        // Check the flag bits
        if ((this.effectFlags & FLAG_RING) != 0) {
            body = Actor.obtainActor();
            if (body == null) return;

            DragonUnit dragon;

            dragon = (DragonUnit) body;
            dragon.tick(time, 2);
            dragon.setPosX(getPosX() + (frame.width >> 1));
            dragon.setPosY(getPosY() - (frame.height >> 1));
            dragon.spawnWave(Game.currentLevel);
        }
    }

    /**
     * Picks animation 1 when x dropped since the previous position and 2 when it rose. The animId
     * checks stop a running animation from restarting every frame, and an unchanged x keeps the
     * current animation.
     */
    protected final void faceTarget(long time) {
        if (getPosX() < getPrevX() && animId != 1) {
            // goes left
            this.setAnimation(1, true, time);

            return;
        } else if (getPosX() > getPrevX() && animId != 2) {
            // goes right
            this.setAnimation(2, true, time);

            return;
        }
    }
    // == Abstract Methods ==

    public void think(long time, Actor[] enemies, BattleScene scene) {}

    public void onHit(int damage, int type, Frame hitRect, long time) {}

    /**
     * Returns the frame entry of the current animation.
     *
     * @param time the time.
     * @param x    the entry index
     * @param y    the animation
     *
     * @return the frame entry
     */
    public final Frame getFrameAt(long time, int x, int y) {
        // Frames are timed from timeBase with the current loop flag, the same base that variant 5
        // compares against.
        return getRenderer().getFrame(y, time - timeBase, loop, x);
    }

    /**
     * takeX picks the frame entry and giveY the animation for the arm head's rect, which is placed
     * at posX2/posY2 rather than at the body. The other actor contributes entry 0 of its current
     * frame at its own position.
     */
    public final boolean collidesWith(long time, Actor actor, int takeX, int takeY, int giveY) {

        Frame rect1 = new Frame();
        Frame rect2 = new Frame();

        // The rect for the arm head
        rect1.set(posX2, posY2, this.getFrameAt(time, takeX, giveY));

        // The rect for actor
        rect2.set(actor.getPosX(), actor.getPosY(), actor.getFrameRect(time, 0));

        // Check the collision for both rects
        return Frame.intersects(rect1, rect2);
    }

    /**
     * Delegates to moveWithinBounds with zero offsets and the true flag, passes startAttack along
     * and returns its answer unchanged.
     */
    protected final boolean isHitting(int angle, int attackAngle, int pick,
                                      long time, boolean startAttack) {
        if (moveWithinBounds(angle, attackAngle, pick, 0, 0, true, time, startAttack)) {
            return true;
        }
        return false;
    }

    /**
     * Steps the arm head toward the target: the longer axis moves by speed and the shorter by its
     * proportional share, snapping to the target once within one step. It returns true only when
     * the head already sits on the target at entry, so the step that lands returns false and the
     * next call returns true. That early exit also keeps both divisors below non-zero.
     */
    protected final boolean moveTowards(int targetX, int targetY,
                                        int speed, int flag, int offsetY) {
        if (targetX <= posX2) {
            if (targetX >= posX2) {
                if (targetY <= posY2) {
                    if (targetY >= posY2) {
                        // The head already coincides with the target.
                        return true;
                    }
                }
            }
        }

        // Vector difference between target and head
        int dx = targetX - posX2;
        int dy = targetY - posY2;

        // Example: moving from (0, 0) toward (30, 10) at speed 20 gives speedX 20 and speedY 20 *
        // 10 / 30 = 6, so the head reaches (20, 6). Next, dx 10 and dy 4 both fit within one step,
        // so the head snaps to (30, 10) and the call returns false.
        int xvel = Math.abs(dx), yvel = Math.abs(dy);
        int speedX, speedY;

        // The difference of Y is greater than that of X, so
        // the Y speed will be fixed to speed, and speedX will be computed
        // proportionally.
        if (yvel > xvel) {
            speedX = speed * xvel / yvel;
            speedY = speed;
        } else {
            speedX = speed;
            speedY = speed * yvel / xvel;
        }

        // already
        if (dy == 0 && dx == 0) {
            return true;
        }

        if (dy != 0)
        {
            if (Math.abs(dy) <= speedY) {
                posY2 = targetY;
            } else {
                posY2 += dy > 0 ? speedY : -speedY;
            }
        }

        if (dx != 0)
        {
            if (Math.abs(dx) <= speedX) {
                posX2 = targetX;
            } else {
                posX2 += dx > 0 ? speedX : -speedX;
            }
        }

        // Not yet at the target.
        return false;
    }

    /**
     * Sets up a pooled actor that stays in place, with the given renderer, tick type 1 and counter
     * 19. Damage comes from getWalkFrames, and the caller sets the position. ring1 must be a
     * Dragon3.
     */
    protected final void spawnSimpleEffect(PackedSprite ringSprite,
                                           long time, Actor ring1) {
        ring1.setRenderer(ringSprite);
        ring1.tick(time, 1);
        ring1.setCounter(19);
        ring1.setTargetX(0);
        ring1.setTargetY(0);

        ((Dragon3) ring1).damage = getWalkFrames();
    }

    /**
     * Aims the beam at the player at 5 per step on the longer axis. patternIndex 0, and any value
     * above 2, aims at the player's Y minus one frame height; 1 aims at the player's Y; 2 aims at
     * that Y plus one frame height.
     */
    protected final void spawnTargetedEffect(PackedSprite shining, long time,
                                             BattleScene scene,
                                             Actor beam, int x,
                                             int y) {
        beam.setRenderer(shining);
        beam.tick(time, 1);
        beam.setCounter(14);

        int dx = (scene.getPlayer().getPosX() - getPosX());
        int dy;

        switch (patternIndex) {
            case 0:
                dy = (scene.getPlayer().getPosY() - scene.getPlayer().getFrameRect(time, 0).height - getPosY());
                break;
            case 1:
                dy = (scene.getPlayer().getPosY() - getPosY());
                break;
            case 2:
                dy = (scene.getPlayer().getPosY() + scene.getPlayer().getFrameRect(time, 0).height - getPosY());
                break;
            default:
                dy = (scene.getPlayer().getPosY() - scene.getPlayer().getFrameRect(time, 0).height - getPosY());
                break;
        }

        // Example: dx 100 and dy -40 give speedX 5 and speedY 40 * 5 / 100 = 2, so the beam moves
        // (5, -2) each step. A beam spawned on the player gets (-5, 0), because a zero dx takes
        // the negative sign.
        int xvel = Math.abs(dx), yvel = Math.abs(dy);
        int speedX, speedY;

        if (yvel == 0 && xvel == 0) {
            speedX = 5;
            speedY = 0;
        } else if (yvel > xvel) {
            speedX = xvel * 5 / yvel;
            speedY = 5;
        } else if (yvel < xvel) {
            speedX = 5;
            speedY = yvel * 5 / xvel;
        } else {
            speedX = 5;
            speedY = 5;
        }

        beam.setTargetX(dx > 0 ? speedX : -speedX);
        beam.setTargetY(dy > 0 ? speedY : -speedY);

        ((Dragon3) beam).damage = getSpriteFrames();
    }

    protected final void updateChase(long time) {

        // First perform-animation
        faceTarget(time);

        // When isHitting reports true, the monster is ended at once with setAlive(false), without
        // emitDeathEffects.
        if (isHitting(targetRange, attackWidth, speed, time, false)) {
            setAlive(false);
        }
    }

    /**
     * Runs from the idle variant once attackTimer has passed. It switches on getCounter(),
     * grouping counters that share a behaviour, and enters the next variant with
     * setVariantAndTime. Counters without a case leave the variant at 0, so the idle check repeats
     * on the next frame.
     */
    protected final void decideNextAction(long time) {
        switch (getCounter()) {

        case 0:
        case 20:
        case 21:
        case 22:
        case 23:
        case 34:
        case 35:
        case 37:
        case 38:
            // Move type 0 favours chasing (variant 3). repeatCount > 1 forces a switch to move
            // type 1 so the same move does not repeat. A 50% chance also resets lastTick and sets
            // wandering.
            if (currentMove == 0) {
                if (hasPendingAction()) {
                    setFleeing();
                    setVariantAndTime((byte) 1, time);
                } else if (repeatCount > 1) {
                    moveType = 1;
                    setVariantAndTime((byte) 1, time);
                    repeatCount = 0;
                } else if (FixedMath.randomInt(0, 100) > 20) {
                    if (FixedMath.randomInt(0, 100) > 50) {
                        lastTick = time;
                        wandering = true;
                    }
                    setVariantAndTime((byte) 3, time);
                } else {
                    moveType = 1;
                    setVariantAndTime((byte) 1, time);
                    repeatCount = 0;
                }
            } else {
                // For other currentMove values, a roll above 20 splits about evenly between
                // variant 1 with move type 1 and variant 2; lower rolls go to variant 3.
                if (hasPendingAction()) {
                    setFleeing();
                    setVariantAndTime((byte) 1, time);
                } else if (FixedMath.randomInt(0, 100) > 20) {
                    if (FixedMath.randomInt(0, 100) > 50) {
                        moveType = 1;
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    } else {
                        setVariantAndTime((byte) 2, time);
                    }
                } else {
                    if (FixedMath.randomInt(0, 100) > 50) {
                        lastTick = time;
                        wandering = true;
                    }
                    setVariantAndTime((byte) 3, time);
                }
            }
            break;

        // A ladder shared by several counters: a pending action goes to variant 1 through
        // setRandomIdle and clears the flag. With repeatCount under 2, a roll above 10 attacks;
        // from 2 to 4, a roll above 30 attacks; otherwise the monster idles or flees and
        // repeatCount is reset. Here the attack is chooseRandomAction, which enters variant 19 or
        // 3.
        case 1:
        case 16:
        case 17:
        case 30:
            if (hasPendingAction()) {
                setRandomIdle();
                setVariantAndTime((byte) 1, time);
                setPendingAction(false);
            } else if (repeatCount < 5) {
                if (repeatCount < 2) {
                    if (FixedMath.randomInt(0, 100) > 10) {
                        chooseRandomAction(time);
                    } else {
                        setFleeing();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                } else {
                    if (FixedMath.randomInt(0, 100) > 30) {
                        chooseRandomAction(time);
                    } else {
                        setRandomIdle();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                }
            } else {
                setFleeing();
                setVariantAndTime((byte) 1, time);
                repeatCount = 0;
            }
            break;

        // The same ladder with variant 3 as the attack, but only while a parent exists and is
        // alive; without one, the monster goes to variant 20.
        case 2:
            if (hasPendingAction()) {
                setRandomIdle();
                setVariantAndTime((byte) 1, time);
                setPendingAction(false);
            } else if (getParent() != null && getParent().getAlive()) {
                if (repeatCount < 5) {
                    if (repeatCount < 2) {
                        if (FixedMath.randomInt(0, 100) > 10) {
                            setVariantAndTime((byte) 3, time);
                        } else {
                            setFleeing();
                            setVariantAndTime((byte) 1, time);
                            repeatCount = 0;
                        }
                    } else {
                        if (FixedMath.randomInt(0, 100) > 30) {
                            setVariantAndTime((byte) 3, time);
                        } else {
                            setRandomIdle();
                            setVariantAndTime((byte) 1, time);
                            repeatCount = 0;
                        }
                    }
                } else {
                    setFleeing();
                    setVariantAndTime((byte) 1, time);
                    repeatCount = 0;
                }
            } else {
                setVariantAndTime((byte) 20, time);
            }
            break;

        case 3:
            decideSimple(time);
            break;

        // Rotates the stage 10 → 9 → 8 → 10, entering variants 9, 8 and 10 in turn; any other
        // stage leaves everything unchanged.
        case 4:
            if (stage == 10) {
                setVariantAndTime((byte) 9, time);
                stage = 9;
            } else if (stage == 8) {
                setVariantAndTime((byte) 10, time);
                stage = 10;
            } else if (stage == 9) {
                setVariantAndTime((byte) 8, time);
                stage = 8;
            }
            break;

        // The same ladder with variant 3 as the attack, resetting lastTick before each attack.
        case 13:
        case 18:
        case 19:
        case 33:
        case 36:
        case 40:
        case 41:
            if (hasPendingAction()) {
                setRandomIdle();
                setVariantAndTime((byte) 1, time);
                setPendingAction(false);
            } else if (repeatCount < 5) {
                if (repeatCount < 2) {
                    if (FixedMath.randomInt(0, 100) > 10) {
                        lastTick = time;
                        setVariantAndTime((byte) 3, time);
                    } else {
                        setFleeing();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                } else {
                    if (FixedMath.randomInt(0, 100) > 30) {
                        lastTick = time;
                        setVariantAndTime((byte) 3, time);
                    } else {
                        setRandomIdle();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                }
            } else {
                setFleeing();
                setVariantAndTime((byte) 1, time);
                repeatCount = 0;
            }
            break;

        // The same ladder with variant 3 as the attack, without touching lastTick.
        case 14:
            if (hasPendingAction()) {
                setRandomIdle();
                setVariantAndTime((byte) 1, time);
                setPendingAction(false);
            } else if (repeatCount < 5) {
                if (repeatCount < 2) {
                    if (FixedMath.randomInt(0, 100) > 10) {
                        setVariantAndTime((byte) 3, time);
                    } else {
                        setFleeing();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                } else {
                    if (FixedMath.randomInt(0, 100) > 30) {
                        setVariantAndTime((byte) 3, time);
                    } else {
                        setRandomIdle();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                }
            } else {
                setFleeing();
                setVariantAndTime((byte) 1, time);
                repeatCount = 0;
            }
            break;

        // The same ladder with variant 19 as the attack.
        case 15:
            if (hasPendingAction()) {
                setRandomIdle();
                setVariantAndTime((byte) 1, time);
                setPendingAction(false);
            } else if (repeatCount < 5) {
                if (repeatCount < 2) {
                    if (FixedMath.randomInt(0, 100) > 10) {
                        setVariantAndTime((byte) 19, time);
                    } else {
                        setFleeing();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                } else {
                    if (FixedMath.randomInt(0, 100) > 30) {
                        setVariantAndTime((byte) 19, time);
                    } else {
                        setRandomIdle();
                        setVariantAndTime((byte) 1, time);
                        repeatCount = 0;
                    }
                }
            } else {
                setFleeing();
                setVariantAndTime((byte) 1, time);
                repeatCount = 0;
            }
            break;

        // Walks at the player: variant 2 with looping animation 3 and a velocity from
        // steerToPlayer.
        case 24:
        case 25:
            setVariantAndTime((byte) 2, time);
            setAnimation(3, true, time);

            steerToPlayer();
            break;

        // A two-phase pattern used by several counters. With moveType -1, the next stage is
        // planned and variant 1 is entered; otherwise currentMove picks the variant. Here the
        // stages run 11 → 8 → 9 → 10 → 11 with move types 1, 0, 2 and 3.
        case 26:
            if (moveType == -1) {
                if (stage == 11) {
                    moveType = 1;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 0;
                    // A roll of 85 gives 85 * 360 / 100 = 306. The multiplication runs first, so
                    // the division by 100 does not truncate the roll before scaling.
                    angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                    angleSpeed = (getPosY() + 38 + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                    targetY2 = getPosY();
                    stage = 9;
                } else if (stage == 9) {
                    moveType = 2;
                    angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                    angleSpeed = (getPosY() + 38 + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                    stage = 10;
                } else if (stage == 10) {
                    moveType = 3;
                    angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                    angleSpeed = (getPosY() + 38 + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                    stage = 11;
                }
                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 9, time);
            } else if (currentMove == 2) {
                setVariantAndTime((byte) 10, time);
            } else {
                setVariantAndTime((byte) 11, time);
            }
            break;

        // Like counters 24 and 25, but keeps the current animation and only sets loop.
        case 27:
            setVariantAndTime((byte) 2, time);
            this.loop = true;

            steerToPlayer();
            break;

        // Counters 28 and 29 enter variant 2 with looping animation 4 or 3, restart lastTick and
        // clear wandering.
        case 28:
            setVariantAndTime((byte) 2, time);
            setAnimation(4, true, time);
            lastTick = time;
            wandering = false;
            break;

        case 29:
            setVariantAndTime((byte) 2, time);
            setAnimation(3, true, time);
            lastTick = time;
            wandering = false;
            break;

        // Stages run 10 → 8 → 9. Stage 9 then goes straight to variant 11 with stage 11 and
        // moveType -1, skipping variant 1. Stage 11 plans move type 3 with angleTarget 306 to 324
        // and a fixed angleSpeed of 299, then returns to stage 10. currentMove values other than
        // 0, 1 and 3 leave the variant unchanged.
        case 32:
            if (moveType == -1) {
                if (stage == 10) {
                    moveType = 1;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 0;
                    angleTarget = 252;
                    angleSpeed = (getPosY() + 38 + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                    targetY2 = getPosY();
                    stage = 9;
                } else {
                    if (stage == 9) {
                        moveType = -1;
                        setVariantAndTime((byte) 11, time);
                        stage = 11;
                        break;
                    }
                    if (stage == 11) {
                        moveType = 3;
                        angleTarget = 0 + FixedMath.randomInt(85, 90) * 360 / 100;
                        angleSpeed = 299;
                        stage = 10;
                    }
                }
                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 9, time);
            } else if (currentMove == 3) {
                setVariantAndTime((byte) 10, time);
            }
            break;

        // Stages run 10 → 8 → 9 → 10 with move types 1, 0 and 2. currentMove values other than 0,
        // 1 and 2 leave the variant unchanged.
        case 39:
            if (moveType == -1) {
                if (stage == 10) {
                    moveType = 1;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 0;
                    angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                    angleSpeed = (getPosY() + 38 + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                    stage = 9;
                } else if (stage == 9) {
                    moveType = 2;
                    angleTarget = 0 + FixedMath.randomInt(85, 90) * 360 / 100;
                    angleSpeed = 299;
                    stage = 10;
                }
                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 9, time);
            } else if (currentMove == 2) {
                setVariantAndTime((byte) 10, time);
            }
            break;

        // Counter 44 is the one given to the counter 43 clone. Stage 9 plans move type 0 with
        // angleTarget 180 and angleSpeed 261, and stage 8 enters variant 10 and stage 10. In stage
        // 10, each call aims at the player and enters variant 9 until patternIndex exceeds 5; that
        // sends the monster back to stage 9 and idle, with patternIndex reset to 0.
        case 42:
        case 44:
            if (moveType == -1) {
                if (stage == 9) {
                    moveType = 0;
                    angleTarget = 180;
                    angleSpeed = 261;
                    stage = 8;
                    setVariantAndTime((byte) 1, time);
                } else if (stage == 10) {
                    if (patternIndex > 5) {
                        stage = 9;
                        moveType = -1;
                        setVariantAndTime((byte) 0, time);
                        patternIndex = 0;
                    } else {
                        steerToPlayer();
                        setVariantAndTime((byte) 9, time);
                    }
                } else if (stage == 8) {
                    stage = 10;
                    moveType = -1;
                    setVariantAndTime((byte) 10, time);
                }
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 8, time);
            }
            break;

        case 43:
            // A clone is spawned once health (hp) drops to a third of the starting value
            // or less. The minion field keeps it to one clone for the life of this monster, even
            // after that clone dies.
            if (getHp() <= getMaxHp() / 3 && minion == null) {
                // Scans BattleScene.monsters for the first null or dead slot. With none free, no
                // clone is made, minion stays null and the check repeats at the next decision. A
                // reused slot must hold a Dragon for the cast.
                Actor[] enemies = BattleScene.monsters;

                for (int i = 0; i < enemies.length; i++) {
                    // Reuse a free slot for the clone
                    if (enemies[i] == null
                        || !enemies[i].getAlive()) {

                        if (enemies[i] == null) {
                            enemies[i] = new Dragon();
                        }

                        Dragon dragon;

                        dragon = (Dragon) enemies[i];
                        // The clone starts at stage 10 in variant 10 with counter 44, so its
                        // decisions follow the counter 42/44 pattern.
                        dragon.setRenderer(Game.scene().boss5Sub);
                        dragon.setCounter(44);
                        dragon.tick(time, 1);
                        dragon.setVariantAndTime((byte) 10, time);
                        dragon.stage = 10;

                        // The clone appears at this monster's position.
                        dragon.setPosX(getPosX());
                        dragon.setPosY(getPosY());

                        dragon.speed = this.speed;

                        //Customize the parameters for my clone
                        dragon.monsterLevel = this.monsterLevel;

                        // The clone copies this monster's speed and monsterLevel and loads table entry
                        // type 24 at that monsterLevel. Because loadFromTable may set a fresh hp,
                        // the clone's health comes from the table.
                        dragon.loadFromTable((short) 24,
                            (short) dragon.monsterLevel);

                        this.minion = dragon;
                        break;
                    }
                }
            }

            // Stages run 10 → 11 → 8 → 9 → 10 with move types 1, 0, 2 and 3. angleTarget spans 180
            // to 324, and angleSpeed runs from 38 + 26 = 64 for a roll of 5 up to 38 + 469 = 507
            // for a roll of 90.
            if (moveType == -1) {
                if (stage == 10) {
                    moveType = 1;
                    stage = 11;
                } else if (stage == 11) {
                    moveType = 0;
                    angleTarget = FixedMath.randomInt(50, 90) * 360 / 100;
                    angleSpeed = 38 + FixedMath.randomInt(5, 90) * 522 / 100;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 2;
                    angleTarget = FixedMath.randomInt(50, 90) * 360 / 100;
                    angleSpeed = 38 + FixedMath.randomInt(5, 90) * 522 / 100;
                    stage = 9;
                } else if (stage == 9) {
                    moveType = 3;
                    angleTarget = FixedMath.randomInt(50, 90) * 360 / 100;
                    angleSpeed = 38 + FixedMath.randomInt(5, 90) * 522 / 100;
                    stage = 10;
                }
                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 11, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 2) {
                setVariantAndTime((byte) 9, time);
            } else {
                setVariantAndTime((byte) 10, time);
            }
            break;

        // While canAttack is false, every decision enters variant 12. Otherwise the stages run 11
        // → 8 → 9 → 10 → 11, alternating angleTarget between 324 and 450. angleSpeed is either 38
        // + k * 130 (298 for k of 2) or the monster's own Y. currentMove 3 also restarts lastTick.
        case 45:
            if (!canAttack) {
                setVariantAndTime((byte) 12, time);
            } else if (moveType == -1) {
                if (stage == 11) {
                    moveType = 1;
                    angleTarget = 324;
                    angleSpeed = 38 + FixedMath.randomInt(1, 3) * 130;
                    patternIndex = 0;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 0;
                    angleTarget = 450;
                    angleSpeed = getPosY();
                    wandering = false;
                    stage = 9;
                } else if (stage == 9) {
                    moveType = 2;
                    angleTarget = 324;
                    angleSpeed = 38 + FixedMath.randomInt(1, 3) * 130;
                    patternIndex = 0;
                    stage = 10;
                } else if (stage == 10) {
                    moveType = 3;
                    angleTarget = 450;
                    angleSpeed = getPosY();
                    patternIndex = 0;
                    stage = 11;
                }
                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 9, time);
            } else if (currentMove == 2) {
                setVariantAndTime((byte) 10, time);
            } else if (currentMove == 3) {
                lastTick = time;
                setVariantAndTime((byte) 11, time);
            }
            break;

        // Stages run 10 → 8 → 9 → 10 with move types 1, 0 and 2, and each plan takes angleTarget
        // and angleSpeed from a row of Data.angleTable. currentMove 0 and 1 both enter variant 8.
        case 46: {
            int chosen = -1;
            boolean searching = true;

            if (moveType == -1) {
                if (stage == 10) {
                    moveType = 1;
                    patternIndex = 0;
                    stage = 8;
                } else if (stage == 8) {
                    moveType = 0;
                    patternIndex = 0;
                    stage = 9;
                } else if (stage == 9) {
                    moveType = 2;
                    patternIndex = 0;
                    stage = 10;
                }

                // Pick an angle entry different from the last one
                while (searching) {
                    // Rolls above 4 draw from row 2 to the last row, and the rest from rows 0 to
                    // 2. The loop repeats until the index differs from lastChosen, so the ranges
                    // must offer at least one other index.
                    if (FixedMath.randomInt(0, 10) > 4) {
                        chosen = FixedMath.randomInt(2, Data.angleTable.length - 1);
                    } else {
                        chosen = FixedMath.randomInt(0, 2);
                    }
                    if (chosen != lastChosen) {
                        lastChosen = chosen;
                        searching = false;
                    }
                }

                // The columns hold percents: a row of {50, 50} gives angleTarget 180 and
                // angleSpeed 38 + 261 = 299.
                angleTarget = 0 + Data.angleTable[chosen][0] * 360 / 100;
                angleSpeed = 38 + Data.angleTable[chosen][1] * 522 / 100;

                setVariantAndTime((byte) 1, time);
            } else if (currentMove == 1) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 0) {
                setVariantAndTime((byte) 8, time);
            } else if (currentMove == 2) {
                setVariantAndTime((byte) 9, time);
            }
            break;
        }

        default:
            break;
        }
    }


    /**
     * Decides next behaviour action.
     *
     * @param time the time.
     */
    protected final void decideSimple(long time) {
        // Stages run 10 → 8 → 9 → 10 with move types 0, 1 and 2. Unlike other counters, angleSpeed
        // here omits the 38 offset: posY 100 and k of 1 give (100 + 130) % 522 = 230. Planned
        // stages enter variant 1; currentMove 0, 1 and any other value enter variants 8, 9 and 10.
        if (moveType == -1) {
            if (stage == 10) {
                moveType = 0;
                angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                angleSpeed = (getPosY() + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                stage = 8;
            } else if (stage == 8) {
                moveType = 1;
                stage = 9;
            } else if (stage == 9) {
                moveType = 2;
                angleTarget = FixedMath.randomInt(80, 90) * 360 / 100;
                angleSpeed = (getPosY() + FixedMath.randomInt(1, 3) * 522 / 4) % 522;
                stage = 10;
            }

            setVariantAndTime((byte) 1, time);
            return;
        }
        if (currentMove == 0) {
            setVariantAndTime((byte) 8, time);
            return;
        }
        if (currentMove == 1) {
            setVariantAndTime((byte) 9, time);
            return;
        }
        setVariantAndTime((byte) 10, time);
    }

    private void chooseRandomAction(long time) {
        // Rolls above 5 choose variant 19; the rest choose variant 3.
        if (FixedMath.randomInt(0, 10) > 5) {
            setVariantAndTime((byte) 19, time);
        } else {
            setVariantAndTime((byte) 3, time);
        }
    }

    /**
     * Uses the same proportional split as moveTowards, but stores the result as the velocity
     * instead of applying it: dx 30, dy 10 and speed 6 give (6, 2). A player exactly on the
     * monster gives (-speed, 0), because a zero difference takes the negative sign.
     */
    protected void steerToPlayer() {
        int dx2 = (Game.scene().getPlayer().getPosX() - getPosX());
        int dy2 = (Game.scene().getPlayer().getPosY() - getPosY());
        int xvel = Math.abs(dx2), yvel = Math.abs(dy2);
        int speedX, speedY;

        if (yvel == 0 && xvel == 0) {
            speedX = speed;
            speedY = 0;
        } else if (yvel > xvel) {
            speedX = speed * xvel / yvel;
            speedY = speed;
        } else if (yvel < xvel) {
            speedX = speed;
            speedY = speed * yvel / xvel;
        } else {
            speedX = speed;
            speedY = speed;
        }

        setTargetX(dx2 > 0 ? speedX : -speedX);
        setTargetY(dy2 > 0 ? speedY : -speedY);
    }

    /**
     * Plans move type 0 with angleTarget 252 to 324, and angleSpeed 168, 299 or 429 for k of 1, 2
     * or 3.
     */
    private void setRandomIdle() {
        moveType = 0;

        angleTarget = 0 + FixedMath.randomInt(70, 90) * 360 / 100;
        angleSpeed = 38 + FixedMath.randomInt(1, 3) * 522 / 4;
    }

    /**
     * The counter list matches the first group in decideNextAction. Those counters aim 20 past
     * their own x; all others aim up to 72 short of it, since a roll of 20 gives 20 * 360 / 100 =
     * 72.
     */
    private void setFleeing() {
        moveType = 1;

        if (getCounter() != 0 && getCounter() != 20 &&
            getCounter() != 21 && getCounter() != 22 &&
            getCounter() != 23 && getCounter() != 34 &&
            getCounter() != 35 && getCounter() != 37 &&
            getCounter() != 38) {
            angleTarget = getPosX() - FixedMath.randomInt(0, 20) * 360 / 100;
        } else {
            angleTarget = getPosX() + 20;
        }
    }

    /**
     * Randomize offset.
     *
     * @param which the index.
     */
    public final void randomizeOffset(int which) {
        // Counter 4 draws x offsets from the lopsided range -6 to 53, and other counters from -33
        // to 33; both use -22 to 22 for y. which must be a valid index of offsetX and offsetY.
        if (getCounter() == 4) {
            offsetX[which] = FixedMath.randomInt(-6, 53);
            offsetY[which] = FixedMath.randomInt(-22, 22);
        } else {
            offsetX[which] = FixedMath.randomInt(-33, 33);
            offsetY[which] = FixedMath.randomInt(-22, 22);
        }
    }


    /**
     * Fills up to num slots of BattleScene.effects that are null or dead, creating a Dragon3 for
     * null ones, and configures each by effectType. counter numbers the spawned effects and
     * doubles as the index inside a pattern. Fewer than num appear when the pool runs out. A type
     * without a case still counts toward num, and a num of 0 or less still spawns one, because the
     * check follows the first spawn.
     */
    protected final void spawnEffects(long time, BattleScene scene,
                                      int x, int y, int effectType, int num) {

        Actor[] flames = BattleScene.effects;
        int counter = 0;

        for (int i = 0; i < flames.length; i++) {
            if (flames[i] == null
                || !flames[i].getAlive()) {
                if (flames[i] == null) {
                    flames[i] = new Dragon3();
                }
                switch (effectType) {

                case 13: {
                    Actor b1 = flames[i];

                    b1.setRenderer(scene.sparkSprite);
                    b1.tick(time, 3);
                    b1.setCounter(13);
                    b1.setTargetX(-1 * FixedMath.randomInt(5, 10));
                    // Type 13 picks its own random position, so x and y are not used.
                    b1.setPosX(FixedMath.randomInt(360, 180));
                    b1.setPosY(38 + FixedMath.randomInt(65, 456));
                    b1.setTargetY(0);

                    ((Dragon3) b1).damage = getHurtFrames();
                    break;
                }

                case 16: {
                    Actor hand = flames[i];

                    hand.setRenderer(scene.sparkSprite);
                    hand.tick(time, 2);
                    // Type 16 spreads destinations by counter: 38 + (counter + 1) * 522 / 4 gives
                    // 168, 299 and 429 for the three effects that variant 9 requests.
                    hand.setCounter(16);
                    ((Dragon3) hand).setDestX(0 + FixedMath.randomInt(72, 135));
                    ((Dragon3) hand).setDestY(38 + (counter + 1) * 522 / 4);
                    hand.setTargetX(FixedMath.randomInt(5, 10));
                    hand.setPosX(x);
                    hand.setPosY(y);
                    hand.setTargetY(0);

                    ((Dragon3) hand).damage = getSpriteFrames();
                    break;
                }

                case 17: {
                    Actor hand = flames[i];

                    hand.setRenderer(scene.sparkSprite);
                    hand.tick(time, 4);
                    // Type 17 targets the player's position at spawn time only.
                    hand.setCounter(17);
                    ((Dragon3) hand).setDestX(scene.getPlayer().getPosX());
                    ((Dragon3) hand).setDestY(scene.getPlayer().getPosY());
                    hand.setTargetX(6);
                    hand.setPosX(x);
                    hand.setPosY(y);
                    hand.setTargetY(0);
                    break;
                }

                case 18: {
                    Actor bolt = flames[i];

                    bolt.setRenderer(scene.enemy05Fire);
                    bolt.tick(time, 5);
                    bolt.setCounter(18);
                    bolt.setPosX(x);
                    bolt.setPosY(y);
                    bolt.setTargetY(0);

                    ((Dragon3) bolt).damage = getDeadFrames();
                    break;
                }

                case 19:
                    spawnSimpleEffect(scene.bossZd, time, flames[i]);

                    flames[i].setPosX(x);
                    flames[i].setPosY(y);
                    break;

                case 20:
                    spawnPattern(scene.bossFire, time, x, y, flames[i], counter);
                    break;

                case 21: {
                    Actor hand2 = flames[i];

                    hand2.setRenderer(scene.fire03);
                    hand2.setAnimation(0, true, time);
                    hand2.tick(time, 6);
                    hand2.setCounter(21);
                    hand2.setPosX(x);
                    hand2.setPosY(y);

                    // patternIndex 0, 1 and 2 give three leftward headings with vertical parts of
                    // -sin(15) * 3, 0 and +sin(15) * 3; other values set no velocity here.
                    if (patternIndex == 0) {
                        hand2.setTargetYRaw(-(FixedMath.sin(15) * 3));
                        hand2.setTargetX(-3);
                    } else if (patternIndex == 1) {
                        hand2.setTargetY(0);
                        hand2.setTargetX(-3);
                    } else if (patternIndex == 2) {
                        hand2.setTargetYRaw(FixedMath.sin(15) * 3);
                        hand2.setTargetX(-3);
                    }

                    ((Dragon3) hand2).damage = getSpriteFrames();
                    break;
                }

                case 23:
                    spawnTargetedEffect(scene.bossZd, time, scene,
                        flames[i], 5, 14);

                    flames[i].setPosX(x);
                    flames[i].setPosY(y);
                    break;

                case 24:
                    spawnPattern(scene.sparkSprite, time, x, y, flames[i], counter);
                    ((Dragon3) flames[i]).damage = getSpriteFrames();
                    break;

                case 25: {
                    Actor b2 = flames[i];

                    b2.setRenderer(scene.enemy04Fire);
                    b2.tick(time, 1);
                    b2.setCounter(25);
                    b2.setTargetX(-10);
                    b2.setTargetY(0);
                    b2.setPosX(x);
                    b2.setPosY(y);

                    ((Dragon3) b2).damage = getWalkFrames();
                    break;
                }

                case 26: {
                    Actor b3 = flames[i];

                    // Type 26 uses counter 14, like spawnPattern. It gives counters 0 to 11 steps
                    // on a rough circle of radius 9, starting at (-9, 0), passing (0, -9) and (9,
                    // 0), and coming back through (0, 9); counters above 11 get no velocity here.
                    b3.setRenderer(scene.sparkSprite);
                    b3.tick(time, 1);
                    b3.setCounter(14);
                    b3.setPosX(x);
                    b3.setPosY(y);

                    // Twelve directions around the spawn point
                    if (counter == 0) {
                        b3.setTargetY(0);
                        b3.setTargetX(-9);
                    } else if (counter == 1) {
                        b3.setTargetY(-3);
                        b3.setTargetX(-6);
                    } else if (counter == 2) {
                        b3.setTargetY(-6);
                        b3.setTargetX(-3);
                    } else if (counter == 3) {
                        b3.setTargetY(-9);
                        b3.setTargetX(0);
                    } else if (counter == 4) {
                        b3.setTargetY(-6);
                        b3.setTargetX(3);
                    } else if (counter == 5) {
                        b3.setTargetY(-3);
                        b3.setTargetX(6);
                    } else if (counter == 6) {
                        b3.setTargetY(0);
                        b3.setTargetX(9);
                    } else if (counter == 7) {
                        b3.setTargetY(3);
                        b3.setTargetX(6);
                    } else if (counter == 8) {
                        b3.setTargetY(6);
                        b3.setTargetX(3);
                    } else if (counter == 9) {
                        b3.setTargetY(9);
                        b3.setTargetX(0);
                    } else if (counter == 10) {
                        b3.setTargetY(6);
                        b3.setTargetX(-3);
                    } else if (counter == 11) {
                        b3.setTargetY(3);
                        b3.setTargetX(-6);
                    }
                    b3.setAnimation(0, true, time);

                    ((Dragon3) flames[i]).damage = getSpriteFrames();
                    break;
                }

                case 27: {
                    Actor sky = flames[i];

                    sky.setRenderer(scene.boss7Fire);
                    sky.tick(time, 1);
                    sky.setCounter(27);
                    sky.setPosY(-58);
                    sky.setTargetX(0);
                    sky.setTargetY(6);
                    // The columns start at startX and step 70, wrapped into 0 to 359: startX 300
                    // and counter 1 give 370 % 360 = 10.
                    sky.setPosX((0 + startX + counter * 70) % 360);
                    sky.setAnimation(5, true, time);

                    ((Dragon3) sky).damage = getWalkFrames();
                    break;
                }

                case 28: {
                    Actor warn = flames[i];

                    warn.setRenderer(scene.ts);
                    warn.tick(time, 8);
                    warn.setCounter(28);
                    warn.setVariantAndTime((byte) 3, time);
                    warn.setPosX(x);
                    warn.setPosY(y);
                    warn.setTargetX(-3);

                    ((Dragon3) warn).damage = getWalkFrames();
                    break;
                }

                case 29: {
                    Actor b4 = flames[i];

                    b4.setRenderer(scene.boss7Fire);
                    b4.tick(time, 1);
                    b4.setCounter(19);
                    b4.setAnimation(13, true, time);
                    b4.setTargetX(0);
                    b4.setTargetY(0);

                    ((Dragon3) b4).damage = getWalkFrames();
                    flames[i].setPosX(x);
                    flames[i].setPosY(y);
                    break;
                }

                case 30: {
                    Actor tail = flames[i];

                    tail.setRenderer(scene.boss7Fire);
                    tail.tick(time, 1);
                    tail.setCounter(30);
                    tail.setPosX(x);
                    tail.setPosY(y);
                    tail.setAnimation(12, true, time);

                    // The tail follows this body.
                    tail.setParent(this);

                    ((Dragon3) tail).timeout = -1L;
                    ((Dragon3) tail).angle = counter * 90;

                    // Each tail's angle is counter * 90, so four tails sit at 0, 90, 180 and 270.
                    // range uses the body's current frame height, so getFrameRect must return a
                    // rect here.
                    Frame tailRect = this.getFrameRect(time, 0);
                    ((Dragon3) tail).range = tailRect.height;

                    ((Dragon3) tail).damage = this.getWalkFrames();
                    break;
                }

                case 31: {
                    Actor wave = flames[i];

                    wave.setRenderer(scene.boss5Sub);
                    wave.tick(time, 1);
                    wave.setCounter(31);
                    wave.setPosX(x);
                    wave.setPosY(y);
                    // The animation is 7 + (counter + 2) % 8, which gives 9 for counter 0, 7 for
                    // counter 6 and 8 for counter 7.
                    wave.setAnimation(7 + (counter + 9 - 7) % 8, true, time);

                    // Eight directions, 45 degrees apart
                    wave.setTargetXRaw(13 * FixedMath.cos(counter * 45));
                    wave.setTargetYRaw(13 * FixedMath.sin(counter * 45));

                    ((Dragon3) wave).damage = getSpriteFrames();
                    break;
                }

                case 32:
                    spawnTargetedEffect(scene.boss7Fire, time, scene,
                        flames[i], 5, 14);

                    flames[i].setAnimation(12, true, time);
                    flames[i].setPosX(x);
                    flames[i].setPosY(y);
                    ((Dragon3) flames[i]).damage = getSpriteFrames();
                    break;

                case 33: {
                    Actor smoke = flames[i];

                    smoke.setRenderer(scene.boom02);
                    smoke.tick(time, 9);
                    smoke.setCounter(33);
                    smoke.setVariantAndTime((byte) 3, time);
                    smoke.setPosX(x);
                    smoke.setPosY(y);
                    smoke.setTargetX(-12);
                    smoke.setTargetY(0);

                    ((Dragon3) smoke).damage = getSpriteFrames();
                    break;
                }

                case 34: {
                    Actor fire = flames[i];
                    boolean found = false;

                    fire.setRenderer(scene.bossFire);
                    fire.tick(time, 1);
                    fire.setCounter(34);
                    fire.setPosX(x);
                    fire.setPosY(y);

                    // patternIndex 0 fires straight along baseAngle; 1 picks a non-zero offset
                    // from -2 to 2 and stores it in lastOffset; later values pick a non-zero
                    // offset other than lastOffset. The angle is baseAngle + offset * 15, so an
                    // offset of -2 turns the shot 30 below baseAngle.
                    int offset = 0;
                    int angle;

                    if (patternIndex == 0) {
                        angle = baseAngle;
                    } else {
                        if (patternIndex == 1) {
                            while (offset == 0) {
                                offset = FixedMath.randomInt(-2, 2);
                            }
                            lastOffset = offset;
                        } else {
                            // Pick a non-zero offset different from the last one
                            while (!found) {
                                if ((offset = FixedMath.randomInt(-2, 2)) != 0 && offset != lastOffset) {
                                    found = true;
                                }
                            }
                        }
                        angle = baseAngle + offset * 15;
                    }

                    int velocity;

                    // The speed rises as health falls. With maxHp 300, hp 250 gives 3, hp 150
                    // gives 5 and hp 99 gives 7.
                    if (getHp() < getMaxHp() / 3) {
                        velocity = 7;
                    } else if (getHp() < 2 * getMaxHp() / 3) {
                        velocity = 5;
                    } else {
                        velocity = 3;
                    }

                    fire.setTargetYRaw(FixedMath.sin(angle) * velocity);
                    fire.setTargetXRaw(FixedMath.cos(angle) * velocity);

                    ((Dragon3) fire).damage = getSpriteFrames();
                    break;
                }

                case 35: {
                    Actor wind = flames[i];

                    wind.setRenderer(scene.bossZd);
                    wind.tick(time, 1);
                    wind.setCounter(35);
                    wind.setTargetX(0);
                    wind.setTargetY(0);

                    ((Dragon3) wind).damage = getWalkFrames();
                    flames[i].setPosX(x);
                    flames[i].setPosY(y);
                    break;
                }

                case 37: {
                    Actor b5 = flames[i];

                    // Type 37 reuses counter 25; it is like type 25 but uses the aura sprite and
                    // animation 1.
                    b5.setRenderer(scene.auraSprite);
                    b5.tick(time, 1);
                    b5.setCounter(25);
                    b5.setTargetX(-10);
                    b5.setTargetY(0);
                    b5.setPosX(x);
                    b5.setPosY(y);
                    b5.setAnimation(1, true, time);

                    ((Dragon3) b5).damage = getWalkFrames();
                    break;
                }

                case 38:
                    spawnPattern(scene.auraSprite, time, x, y, flames[i], counter);
                    break;

                default:
                    break;
                }

                counter++;
                if (counter > num - 1) {
                    return;
                }
            }
        }
    }

    // == Private Methods ==
    /**
     * Spawn pattern.
     *
     * @param fireSprite the sprite
     * @param time       the time
     * @param x          the x
     * @param y          the y
     * @param fire       the fire
     * @param counter    the counter
     */
    private void spawnPattern(PackedSprite fireSprite, long time,
                              int x, int y, Actor fire, int counter) {
        // Configures one shot of a five-shot fan: counters 0 to 4 get (-3, -6), (-6, -3), (-3, 6),
        // (-6, 3) and (-9, 0) as (x, y) steps, all leftward. Higher counters get no velocity. fire
        // must be a Dragon3 for the damage assignment.
        fire.setRenderer(fireSprite);
        fire.tick(time, 1);
        fire.setCounter(14);

        fire.setPosX(x);
        fire.setPosY(y);

        if (counter == 0) {
            fire.setTargetY(-6);
            fire.setTargetX(-3);
        } else if (counter == 1) {
            fire.setTargetY(-3);
            fire.setTargetX(-6);
        } else if (counter == 2) {
            fire.setTargetY(6);
            fire.setTargetX(-3);
        } else if (counter == 3) {
            fire.setTargetY(3);
            fire.setTargetX(-6);
        } else if (counter == 4) {
           fire.setTargetY(0);
           fire.setTargetX(-9);
        }
        fire.setAnimation(0, true, time);

        ((Dragon3) fire).damage = getSpriteFrames();
    }

    // == Getters & Setters ==

    /**
     * Gets the current move type.
     *
     * @return the current move type
     */
    public final byte getCurrentMove() {
        return currentMove;
    }

    /**
     * Sets whether a pending action exists.
     *
     * @param value true when an action is pending
     */
    protected final void setPendingAction(boolean value) {
        hasPendingAction = value;
    }

    /**
     * Checks whether a pending action exists.
     *
     * @return true when an action is pending
     */
    protected final boolean hasPendingAction() {
        return hasPendingAction;
    }

    /**
     * Copies the matching row into this monster. Every row is checked without stopping, so the
     * last row with the same type and level wins; with no match, nothing changes. loadTable must
     * have run first, because entryTable is read directly.
     */
    public final void loadFromTable(short type, short level) {
        for (int i = 0; i < entryTable.length; i++) {
            if (entryTable[i][0] == type &&
                entryTable[i][1] == level) {

                short[] entry = entryTable[i];

                monsterLevel = entry[1];
                killReward = entry[2];
                hitDelay = entry[3];
                fleeDelay = entry[4];
                idleDelay = entry[5];
                spriteDelay = entry[9];
                walkDelay = entry[10];
                hurtDelay = entry[11];
                deadDelay = entry[12];
                moveSpeed = entry[13];

                // Only a positive entry 14 sets health, and it sets both the current value
                // (hp) and the starting value (maxHp) that the thirds checks compare
                // against.
                if (entry[14] > 0) {
                    setHp(entry[14]);
                    setMaxHp(getHp());
                }
            }
        }
    }

    public final int getIdleFrames() {
        // Each frame getter returns its table column when positive and 4 otherwise, so a monster
        // never loaded from the table gets 4.
        return (idleDelay > 0) ? idleDelay : 4;
    }

    public final void setIdleFrames(int value) {
        idleDelay = value;
    }

    public final int getSpriteFrames() {
        return (spriteDelay > 0) ? spriteDelay : 4;
    }

    public final int getWalkFrames() {
        return (walkDelay > 0) ? walkDelay : 4;
    }

    public final int getHurtFrames() {
        return (hurtDelay > 0) ? hurtDelay : 4;

    }

    public final int getDeadFrames() {
        return (deadDelay > 0) ? deadDelay : 4;

    }

    public final int computeKillReward() {
        if (killReward > 0) {
            // Game.currentLevel must be a valid index into Data.unlockLevels.
            int level = Game.currentLevel;

            // Levels marked -1 always give killReward. Otherwise the reward drops to 1 once the
            // stored progress value passes this level's unlock level. A missing or zero killReward
            // yields 0.
            if (Data.unlockLevels[level] == -1) {
                return killReward;
            }

            // An unlock level of 3 gives 1 once the stored value is 4, but the full reward while
            // it is 3, because the test is strictly greater.
            if (Dragon2.getData()[8] > Data.unlockLevels[level]) {
                return 1;
            } else {
                return killReward;
            }
        } else
            return 0;
    }


}
