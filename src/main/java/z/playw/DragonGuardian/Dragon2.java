/*
 * Drives the player-controlled hero of a battle scene. think() advances one update using
 * scene.getFrameTime() as the step, and branches on the variant set by setState() to run walking
 * and shooting, a melee chain, four special attacks, level-up, knockback, being held, the death
 * fall and re-entry. Persistent progress and base stats live in static fields seeded from the data
 * array, which tick() combines with Game.upgradeTable to rebuild the hero's values and reset it.
 * Specials and level-up announce their start and end to every live actor and monster through
 * notifySpecialStart() and notifySpecialEnd(). draw() renders the hero plus the overlays that
 * those states keep in slots, trail and spawns, and constrain() clamps the hero into the play area
 * or detects that it has left it.
 */
package z.playw.DragonGuardian;

import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Dragon2 extends Actor {
    /**
     * Row of Game.upgradeTable that tick() and getDamage() read for upgrade bonuses.
     */
    public static byte levelIndex = 0;
    /**
     * Selects the special that the special key fires: handleMovement() enters state 2 +
     * specialKind, and the same value indexes thresholds, specialDamage and levelOf().
     */
    public static byte specialKind = 0;
    private static byte[] thresholds = {30, 30, 30, 30}; // 各类特殊攻击所需的能量
    /**
     * One row per special kind. Column 0 is the value data[8] must reach before isLocked() returns
     * false, and columns 2 and 3 are the upgrade counts at which levelOf() reports level 1 and
     * level 2. Column 1 is not read in this class.
     */
    private static short[][] table = {{0, 0, 1, 2}, {1, 0, 1, 2}, {2, 0, 1, 2}, {3, 0, 1, 2}};
    /**
     * Base damage of each special kind at levels 0, 1 and 2 as returned by levelOf();
     * getSpecialDamage() adds specialBonus to it.
     */
    private static short[][] specialDamage = {{20, 30, 40}, {20, 30, 40}, {20, 30, 40}, {20, 30, 40}};
    /**
     * Cumulative experience per hero level. think() uses the difference of neighbouring entries as
     * the next requirement, so reaching level 2 sets expToNext to 80 - 30 = 50, and levelling
     * stops at index 4.
     */
    private static char[] levelExp = {0, 30, 80, 150, 250};
    private static int score = 0;
    /**
     * Level progress shared by the class. tick() seeds heroLevel, expToNext, bonus and extra from
     * data[8], data[9], data[0] and data[12] unless the hero is over; registerHit() lowers
     * expToNext, and think() levels up when it reaches zero.
     */
    private static int heroLevel = 0;
    private static int expToNext = 0;
    private static int bonus = 0;
    private static int extra = 0;
    /**
     * Base stats as read by tick(): 0 HP, 1 special bonus (doubled), 2 melee bonus, 3 bullet
     * damage, 4 and 5 the two armor values, 6 and 7 the inputs to move step and energy regen, 8
     * and 9 the starting level and experience, 12 the starting extra value, 13 to 16 the upgrade
     * counts of the four specials read by levelOf(), and 17 the starting fire mode. getData()
     * hands out this same array.
     */
    private static char[] data = {100, 5, 5, 2, 0, 0, 0, 20, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Range passed to FixedMath.randomInt for the downward speed of the effects spawned by the
     * special in variant 3.
     */
    private static final int minFallSpeed = 8, maxFallSpeed= 32;

    /**
     * Per-update horizontal slide of the variant-3 skills overlay, kept in FixedMath fixed point
     * like offsetX.
     */
    private int step = FixedMath.toFixed(8);
    /**
     * Phase of the variant-3 overlay: 0 slides in, 1 plays and then slides out, and -1 means
     * inactive. phaseStart is the time that phase began and is subtracted to get the overlay's
     * animation time.
     */
    private int phase3;
    private long phaseStart;
    /**
     * Overlay position in fixed point; draw() converts it with FixedMath.fromFixed.
     */
    private int offsetX, offsetY;
    /**
     * Remaining stun in milliseconds; onHit() sets it to 3000 for element 12 and think() drains
     * it.
     */
    private long stunTime = 0;
    /**
     * Derived combat and movement values. tick() overwrites these initial values from data and the
     * upgrade row.
     */
    private int meleeBonus = 0;
    private int bulletDamage = 6;
    private int fullHp = 2*108;
    private int specialBonus = 2*4;
    private int armor = 6*2;
    private int physicalArmor = 6;
    private int moveStep = 7, moveStepSmall = 5, energyRegen = 3;
    /**
     * Battle statistics shared by the class; tick() resets them unless the hero is over.
     */
    private static int hits = 0;
    private static int kills = 0;
    private static int maxCombo = 0;
    private static long totalTime = 0;
    /**
     * Fire mode from 0 to 4. Modes 0 and 1 shoot one bullet and modes 2 to 4 a three-way spread;
     * powerUp() raises the mode.
     */
    private static int mode = 0;

    /**
     * Edge trigger for shooting. It is cleared after a shot and set again only on an update
     * without rect 1, so each appearance of that rect fires once.
     */
    private boolean canFire = true;
    /**
     * Horizontal offset added to each flame spawned during the melee chain. It grows with every
     * flame and is reset to 0 when the chain starts.
     */
    private int spawnOffset = 0;
    private int combo = 0;
    /**
     * Time of the last counted combo step. think() counts at most one step per 500 ms and clears
     * the combo after 2000 ms without one.
     */
    private long lastComboTime = 0;
    /**
     * Animation to play after the current melee swing; setting it above animId queues the next
     * swing.
     */
    private int nextAnim = 0;
    private boolean finished;
    
    /**
     * Milliseconds of remaining invincibility. While it is positive, onHit() skips HP loss and
     * draw() flickers the hero.
     */
    private long invincibleTime = 0;
    /**
     * Special-attack energy from 0 to 100. think() adds energyRegen after more than 5000 ms of
     * accumulated frame time.
     */
    private int energy = 0;
    private long energyTimer = 0;
    /**
     * Set by powerUp() and cleared again by draw() in the ordinary states.
     */
    private long lastTime;
    /**
     * Up to 50 homing copies used by the special in variant 4; a row whose target index is -1 is
     * idle and is not drawn.
     */
    private int[][] slots = new int[50][5];
    // 0=动画, 1=开始时间, 2=X, 3=Y, 4=目标索引
    private int[][][] trail = new int[slots.length][/* 轨迹的10个点 */10][/* 帧, X, Y */3];
    // 每列: 0=X, 1=Y, 2=动画时间偏移, 3=结束计数
    private long[][] spawns = new long[3][4];

    /**
     * Returns true while data[8] is below the unlock value in column 0 of the kind's table row;
     * with the shown table, kind 2 unlocks once data[8] reaches 2.
     */
    public static boolean isLocked(int type) {
        if (data[8] < table[type][0])
          return true;
        return false;
    }

    /**
     * Maps the kind's upgrade count in data[13 + type] to level 0, 1 or 2 using table columns 2
     * and 3. With the shown table, a count of 0 gives 0, a count of 1 gives 1, and 2 or more gives
     * 2.
     */
    public static int levelOf(int type) {	
    	int toLevel = 0;
    	if ((short)data[type + 13] >= table[type][2])
		  toLevel = 1;
		if ((short)data[type + 13] >= table[type][3])
		  toLevel = 2;
    	return toLevel;
	}

    /**
     * Example: kind 0 at level 0 with specialBonus 10 (data[1] of 5, doubled in tick()) deals 20 +
     * 10 = 30.
     */
    public final int getSpecialDamage() {
        return specialDamage[specialKind][levelOf(specialKind)] + specialBonus;
    }

    /**
     * Order of each update: hit-stop freeze, energy regen, invincibility and stun countdown,
     * level-up, the current variant's behaviour, combo timeout, following a grabbing actor, then
     * updateEffect().
     */
    public final void think(long time, Actor[] actors, BattleScene scene) {

        // 顿帧期间冻结动画时间
        if (getHitStop()) {
            // The release compares the time since the hit stop began with 80 ms per frameCount
            // step, so frameCount 5 releases after 400 ms. Release frees the enemies and stops the
            // shake, and none of this advances while a dialog is open.
            if (!scene.isDialogOpen() && time - lastHitStopTime > 80 * frameCount) {
                setEnemiesHitStop(false, time);
                scene.setShaking(false);
            }
            if (!scene.isDialogOpen())
              timeBase += scene.getFrameTime();
            return;
        }

        // The comparison is strict, so regen happens on the update after more than 5000 ms have
        // accumulated, and the result is capped at 100.
        if (energyTimer > 5000l) {
          energy += energyRegen;
          if (energy > 100) {
            energy = 100;
          }
          energyTimer = 0;
        } else {
          energyTimer += scene.getFrameTime();
        }

        if (invincibleTime > 0) {
            invincibleTime = invincibleTime - scene.getFrameTime();
            
            if (invincibleTime < 0)
              invincibleTime = 0;
        }

        if (stunTime > 0) {
          // Whole seconds before the step are compared with whole seconds after it, to deduct 4 HP
          // at each second boundary while stun remains. From 3000 ms this gives at most three
          // deductions (12 HP), because the crossing that reaches zero deducts nothing.
          long lastSecond = stunTime / 1000l;
          stunTime = stunTime - scene.getFrameTime();
          if (stunTime < 0) {
            stunTime = 0;
          }

          // 每过一秒扣4点
          if (stunTime / 1000l != lastSecond) {
            if (stunTime > 0 ) {
              setHp(getHp() - 4);
            }
            if (getHp() <= 0) {
              setHp(0);
              setState((byte)10, time);
            }
          }
          // The status icon is set on every update: 1 while stunned, otherwise 0.
          Game.getInstance().statusIcon.setState(1);
        } else {
          Game.getInstance().statusIcon.setState(0);
        }
        //加血
        if (expToNext == 0 && !isOver() && getParent() == null && heroLevel < levelExp.length - 1) {
            setState((byte) 8, time);
            heroLevel += 1;
            expToNext = levelExp[heroLevel] - levelExp[heroLevel - 1];
            bonus += 10;
            setMaxHp(getMaxHp() + 10);
            setHp(getHp() + 10);
            extra += 4;
        }
        
        switch (getVariant()) {
          // Variant 0, walking and shooting: key codes 256, 32 and 2048 play animation 1 and then
          // loop animation 2, and any other key loops animation 3.
          case 0:
              if (BattleScene.lastKeyCode == 256 || BattleScene.lastKeyCode == 32 || BattleScene.lastKeyCode == 2048) {
                if (animId != 2 && animId != 1) {
                  setAnimation(1, false, time);
                } else if (animId == 1 && isAnimDone(time)) {
                  setAnimation(2, true, time);
                }
              } else {
                if (animId != 3) {
                  setAnimation(3, true, time);
                }
              }
              handleMovement(time);

              // Rect 1 of the current frame marks when and where to shoot; bullets start at its
              // centre.
              Frame frame = getFrameRect(time, 1);
              if (frame != null) {
                if (canFire) {
                    if (mode == 0) {
                        initBullet(time, frame, obtainBullet(), 0);
                    } else if (mode == 1){
                        initBullet(time, frame, obtainBullet(), 1);
                    }
                    // Spread modes fire three bullets with counters 2-4, 5-7 or 8-10. The outer
                    // two get targets (8, -4) and (8, 4), the middle one keeps (10, 0) from
                    // initBullet(), and the loop stops early when effects has no free slot.
                    if (mode == 2) {
                      for (int i = 0; i < 3; i++) {
                        Actor bullet = obtainBullet();
                        if (bullet == null) break;
                        initBullet(time, frame, bullet, i + 2);
                        if (i == 0) {
                          bullet.setTargetX(8);
                          bullet.setTargetY(-4);
                        } else if (i == 2) {
                          bullet.setTargetX(8);
                          bullet.setTargetY(4);
                        }
                      }
                    } else if (mode == 3){
                      for (int i = 0; i < 3; i++) {
                        Actor bullet = obtainBullet();
                        if (bullet == null) break;
                        initBullet(time, frame, bullet, i + 5);
                        if (i == 0) {
                          bullet.setTargetX(8);
                        bullet.setTargetY(-4);
                        } else if (i == 2) {
                          bullet.setTargetX(8);
                        bullet.setTargetY(4);
                        }
                      }
                    } else if (mode == 4) {
                      for (int i = 0; i < 3; i++) {
                        Actor bullet = obtainBullet();
                        if (bullet == null) break;
                        initBullet(time, frame, bullet, i + 8);
                        if (i == 0) {
                          bullet.setTargetX(8);
                          bullet.setTargetY(-4);
                        } else if (i == 2) {
                          bullet.setTargetX(8);
                          bullet.setTargetY(4);
                        }
                      }
                    }
                  canFire = false;
                }
              } else {
                canFire = true;
              }
          break;
          // Variant 1, the melee chain over animations 4 to 7. When a swing ends, the queued
          // nextAnim plays if it is higher; otherwise the chain ends in state 0. Reaching
          // animation 7 turns on screen flashing.
          case 1:
            if (isAnimDone(time)) {
              if (nextAnim > animId) {
                if (nextAnim == 7)
                  scene.setFlashing(true);
                setAnimation(nextAnim, false, time);
              } else {
                scene.setFlashing(false);
                setState((byte)0, time);
                break;
              }
            } else {
              // Key state 512 during a swing queues the next swing; the nextAnim < 7 test stops
              // queuing beyond animation 7.
              if (BattleScene.keyState == 512 && nextAnim < 7) {
               nextAnim = animId + 1;
              }
            }
            // Rect 2 spawns a flame into the first BattleScene.flames row whose column 4 is zero.
            // Column 4 is set to height * 4, which is nonzero, and column 3 is made odd by or-ing
            // the height with 1. Each spawn shifts the next flame right by width / 8 and narrows
            // it by a quarter of the running offset.
            frame = getFrameRect(time, 2);
            if (frame != null) {
              for (int i = 0; i < BattleScene.flames.length; i++) {
                if (BattleScene.flames[i][4] == 0) {
                  BattleScene.flames[i][0] = getPosX() + frame.x + spawnOffset;
                  BattleScene.flames[i][1] = getPosY() + frame.y;
                  BattleScene.flames[i][2] = frame.width - (spawnOffset >> 2);
                  BattleScene.flames[i][3] = 0x1 | frame.height;
                  BattleScene.flames[i][4] = frame.height << 2; 
                  spawnOffset += frame.width >> 3; 
                  break;
                }
              }
            }
            
            boolean result = false;
            // Hits live kind-1 actors. Those with counter 4 are tested part by part, comparing
            // their type-0 sprite parts with this hero's rect 3, and the first intersecting part
            // ends that actor's test; all others are tested with checkOverlap().
            for (int i = 0; i < actors.length; i++) {
              if (actors[i] != null && actors[i].getAlive() && actors[i].getKind() == 1) {
                if (actors[i].getCounter() == 4)  {
                  Vector boo = actors[i].getRenderer().getEntries(actors[i].animId, time - actors[i].timeBase, actors[i].loop);
                  Frame frameA = new Frame();
                  Frame frameB = new Frame();
                  frameA.set(getPosX(), getPosY(), 
                    getFrameRect(time, 3));

                  for (int j = 0; j < boo.size(); j++) {
                    Frame part = (Frame) boo.elementAt(j);
                    if (0 == part.getType())  {
                      frameB.set(actors[i].getPosX(), 
                        actors[i].getPosY(), 
                        part);
                      if (Frame.intersects(frameB, frameA)) {
                        result = true;
                        // The damage column is animId - 4, so swings 4 to 7 use 0 to 3. The last
                        // swing's hit stop uses 5 steps (400 ms) instead of 4; the others use 1 to
                        // 3.
                        int dmg = animId - 4;
                        actors[i].onHit(getDamage(dmg), dmg + 1, part, time);
                        if (dmg == 3)
                          dmg = 4;

                        // A new hit stop starts only when more than 1000 ms have passed since the
                        // last one, or when this swing uses a different length, so repeated hits
                        // of one swing don't keep freezing the scene.
                        if (time - lastHitStopTime > 1000
                          || frameCount != (dmg + 1)) {
                          actors[i].setHitStop(true, time);
                          setHitStop(true, time);
                          scene.setShaking(true);
                          frameCount = (dmg + 1);
                        }
                        break;
                      }
                    }
                  }
                } else {
                  if (checkOverlap(time, actors[i], 3, 0)) {
                    result = true;
                    int dmg = animId - 4;
                    actors[i].onHit(getDamage(dmg), dmg + 1, overlapRect(time, actors[i], 3, 0), time);
                    if (dmg == 3)
                      dmg = 4;
                    if (time - lastHitStopTime > 1000
                     || frameCount != (dmg + 1)) {
                      actors[i].setHitStop(true, time);
                      setHitStop(true, time);
                      scene.setShaking(true);
                      frameCount = (dmg + 1);
                    }
                  }
                }
              }
            }
            
            // Any hit in this update counts one combo step, but at most one per 500 ms; maxCombo
            // keeps the best.
            if (result) {
              if (time - lastComboTime > 500) {
                lastComboTime = time;
                combo += 1;
                if (combo > maxCombo)
                  maxCombo = combo;
              }
            }
            
            // While rect 3 is present, the hero drifts 2 px right per update if canMove() allows
            // it.
            if (getFrameRect(time, 3) != null) {
              if (canMove(time, 2, 0)) {
                setPosX(getPosX() + 2);
              }
            }
            
            // A successful movement key aborts the chain back to state 0; handleMovement() can
            // also fire the special here.
            if (handleMovement(time)) {
                setState((byte)0, time);
            }
          break;
          // Variant 2, special of kind 0: animation 9 is the wind-up. When it ends, flashing
          // stops, shaking starts and animation 10 plays.
          case 2:
            if (animId == 9) {
              if (isAnimDone(time)) {
                  scene.setFlashing(false);
                  scene.setShaking(true);
                  setAnimation(++animId, false, time);
              }
              break;
            }
            // After animation 10, the special ends only once no live effect has counter 11. Then
            // every actor and monster gets performAction() with id 0.
            if (isAnimDone(time)) {
              boolean sign1 = true;
              for (int i = 0; i < BattleScene.effects.length; i++) {
                if (BattleScene.effects[i] != null && BattleScene.effects[i].getAlive() && BattleScene.effects[i].getCounter() == 11) {
                  sign1 = false;
                  break;
                }
              }
              if (sign1) {
                setState((byte)0, time);
                notifySpecialEnd(time, 0);
              }
                break;
            }
            // Only effects slot 0 is used as the counter-11 effect. It is recreated if the slot is
            // empty or dead, or if it was reused for something else.
            Actor[] enemies = BattleScene.effects;
            for (int i = 0; i < enemies.length; i++) {
              if (i < 1) {
                if (enemies[i] == null || !enemies[i].getAlive() || enemies[i].getCounter() != 11) {
                  int gx, gy;
                  if (enemies[i] == null) {
                    enemies[i] = new Dragon3();
                  }
                  enemies[i].setRenderer(scene.mofa);
                  enemies[i].tick(time, 0);
                  enemies[i].setCounter(11);
                  enemies[i].setAnimation(0, true, time);
                  Frame frames = enemies[i].getFrameRect(time, 0);
                  // Positions the effect by one of two formulas. If the test holds, its right edge
                  // sits at x 0 and gy = 209 + gx; otherwise its bottom sits at y 0 and gx = gy -
                  // 171. The target (8, 8) then moves it diagonally.
                  if (frames.x + frames.width + 90 < frames.y + frames.height + 261) {
                    gx = -frames.x - frames.width;
                    gy = 299 - (90 - gx);
                  } else {
                    gy = -frames.y - frames.height;
                    gx = 90 - (261 - gy);
                  }
                  enemies[i].setPosX(gx);
                  enemies[i].setPosY(gy);
                  enemies[i].setTargetX(8);
                  enemies[i].setTargetY(enemies[i].getTargetX());
                  }
              }
            }
          break;
          // Variant 3, special of kind 1: after wind-up animation 11, animation 12 plays and the
          // skills overlay enters phase 0 just left of x 0, with its top at y 38.
          case 3:
            if (animId == 11) {
              if (isAnimDone(time)) {
                  scene.setFlashing(false);
                  scene.setShaking(true);
                  setAnimation(++animId, false, time);
                  phase3 = 0;
                  phaseStart = time;
                  Frame frames = scene.skills.getFrame(phase3, time - phaseStart, false, 0);
                  offsetX = FixedMath.toFixed(-frames.x - frames.width);
                  offsetY = FixedMath.toFixed(38 - frames.y);
                  }
              break;
            }
            if (phase3 != -1) {
              Frame frames = scene.skills.getFrame(phase3, time - phaseStart, false, 0);
                // Phase 0 slides the overlay right by step each update until its left edge would
                // pass x 0; then it snaps to 0 and starts phase 1.
                if (phase3 == 0) {
                  offsetX+=step;
                  if (FixedMath.fromFixed(offsetX) + frames.x > 0) {
                    offsetX = FixedMath.toFixed(-frames.x);
                    phase3 = 1;
                    phaseStart = time;
                  }
                } else {
                  // Once phase 1's animation has finished, the overlay slides left. On each update
                  // until it is fully off the left edge, up to three non-counter-15 effects slots
                  // become counter-15 effects with a random position, animation and speed.
                  if (scene.skills.isFinished(phase3, (int) (time - phaseStart))) {
                  offsetX -= step;
                  if (FixedMath.fromFixed(offsetX) + frames.x + frames.width < 0) {
                    phase3 = -1;
                  } else {
                    enemies = BattleScene.effects; int count = 0;
                    for (int i = 0; i < enemies.length; i++) {
                      if (enemies[i] == null || !enemies[i].getAlive() || enemies[i].getCounter() != 15) {
                        if (enemies[i] == null) {
                          enemies[i] = new Dragon3();
                        }
                        enemies[i].setRenderer(scene.xue);
                        enemies[i].tick(time, 0);
                        enemies[i].setCounter(15);
                        enemies[i].setPosX(FixedMath.randomInt(-90, 90));
                        enemies[i].setPosY(FixedMath.randomInt(-66, 261));
                          int type = FixedMath.randomInt(0, 2);
                          enemies[i].setAnimation(type, true, time);
                          int speedA = FixedMath.randomInt(minFallSpeed, maxFallSpeed);
                          // The horizontal speed range shrinks as the vertical speed grows: speedA
                          // 8 gives 180 / 16 = 11 to 540 / 16 = 33, and speedA 32 gives 2 to 8.
                          int speedB = FixedMath.randomInt(180 / (speedA << 1), 540 / (speedA << 1));
                          enemies[i].setTargetX(speedB);
                          enemies[i].setTargetY(speedA);
                          enemies[i].resetRate(0);
                          enemies[i].resetDelay(-1);
                          count += 1;
                          if (count > 2) {
                            break;
                          }
                      }
                    }
                  }
                }
              }
            } else {
              // With the overlay gone and the animation done, the special ends once no live
              // counter-15 effect remains, notifying id 3.
              if (isAnimDone(time)) {
              boolean sign2 = true;
              for (int i = 0; i < BattleScene.effects.length; i++) {
                if (BattleScene.effects[i] != null && BattleScene.effects[i].getAlive() && BattleScene.effects[i].getCounter() == 15) {
                  sign2 = false;
                  break;
                }
              }
              if (sign2) {
                  setState((byte)0, time);
                  notifySpecialEnd(time, 3);
                }
              }
            }
          break;
          // Variant 4, special of kind 2. When wind-up animation 9 ends, every slot is reset at
          // the hero's position, and the live kind-1 actors whose counter is not 7 are assigned to
          // slots in order; the remaining slots keep target -1.
          case 4:
            if (animId == 9) {
              if (isAnimDone(time)) {
                for (int i = 0; i < slots.length; i++) {
                  slots[i][0] = 0;
                  slots[i][1] = (int)time;
                  slots[i][2] = getPosX();
                  slots[i][3] = getPosY();
                  slots[i][4] = -1;
                }
                int counter = 0;
                for (int i = 0; i < actors.length; i++) {
                  if (actors[i] != null && actors[i].getAlive() && actors[i].getKind() == 1 && actors[i].getCounter() != 7) {
                    slots[counter][4] = i;
                    counter++;
                  }
                }
                scene.setFlashing(false);
                scene.setShaking(true);
                setAnimation(++animId, false, time);
              }
              break;
            }
            // The special ends when every assigned slot has played past animation 7.
            if (isAnimDone(time)) {
              boolean sign3 = true;
              for (int i = 0; i < slots.length; i++) {
                if (slots[i][4] != -1) {
                  if (slots[i][0] <= 7) {
                    sign3 = false;
                  }
                }
              }
                if (sign3) {
                  setState((byte)0, time);
                  notifySpecialEnd(time, 1);
                } else {
                  for (int i = 0; i < slots.length; i++) {
                    if (slots[i][4] != -1 ) {
                      // A slot on animation 0 homes toward its target by at most 14 px per axis,
                      // scaling the smaller axis: dx 28 and dy 7 move 14 and 7 * 14 / 28 = 3.
                      // Within 14 px on both axes it jumps exactly onto the target, and when both
                      // differences are 0 it switches to animation 4.
                      if (slots[i][0] == 0) {
                        rectA.set(getPosX(), getPosY(), getRenderer().getFrame(slots[i][0], time - slots[i][1], true, 0));
                        rectB.set(actors[slots[i][4]].getPosX(), actors[slots[i][4]].getPosY(), actors[slots[i][4]].getFrameRect(time, 0));
                        int dx = rectB.x - (rectB.width >> 1) - slots[i][2] - (rectA.width >> 1);
                        int dy = rectB.y + rectB.height - slots[i][3];
                        if (dx == 0 && dy == 0) {
                          slots[i][0] = 4;
                          slots[i][1] = (int)time;
                        } else {
                          int len = Math.abs(dx);
                          int len2 = Math.abs(dy);
                          if (len <= 14 && len2 <= 14) {
                            slots[i][2] += dx; slots[i][3] += dy;
                          } else if (len > len2) {
                            slots[i][2] += (dx > 0 ? 14 : -14); slots[i][3] += (dy > 0 ? len2 * 14 / len : len2 * -14 / len);
                          } else {
                            slots[i][2] += (dx > 0 ? len * 14 / len2 : len * -14 / len2); slots[i][3] += (dy > 0 ? 14 : -14);
                          }
                        }
                      } else {
                        // Each time a slot's strike animation finishes, it hits its target with
                        // onHit(0, 1, ...) and moves to the next animation. Animations 4 to 7
                        // therefore give four hits before the slot stops at 8.
                        if (getRenderer().isFinished(slots[i][0], (int) (time - slots[i][1]))) {
                          rectB.set(actors[slots[i][4]].getPosX(), actors[slots[i][4]].getPosY(), actors[slots[i][4]].getFrameRect(time, 0));
                          actors[slots[i][4]].onHit(0, 1, rectB /* 敌人包围盒 */, time);
                            slots[i][0] += 1;
                            slots[i][1] = (int) time;
                         }
                      }
                    }
                  }
                }
            }
          break;
          // Variant 5, special of kind 3: after wind-up animation 13, animation 14 runs up to
          // three falling columns, started one after another at distinct x values from
          // pickSpawnX().
          case 5:
            if (animId == 13) {
              if (isAnimDone(time)) {
                  scene.setFlashing(false);
                  scene.setShaking(true);
                  setAnimation(++animId, false, time);
              }
              break;
            }
            if (spawns[0][1] == -1) {
              spawns[0][0] = pickSpawnX();
              spawns[0][1] = 38;
              spawns[0][2] = FixedMath.randomInt(0, 1000); 
            }
            // A column starts only after the previous column's head has moved more than 261 px
            // below its start at y 38.
            if (spawns[0][1] - 38 > 261 && spawns[1][1] == -1) {
              spawns[1][0] = pickSpawnX();
              spawns[1][1] = 38;
              spawns[1][2] = FixedMath.randomInt(0, 1000); 
            }
            if (spawns[1][1] - 38 > 261 && spawns[2][1] == -1) {
              spawns[2][0] = pickSpawnX();
              spawns[2][1] = 38;
              spawns[2][2] = FixedMath.randomInt(0, 1000); 
            }
            for (int i = 0; i < spawns.length; i++) {
            if (spawns[i][1] >= 0) {
              // A column's head falls 10 px per update until its y minus the height of lei frame 0
              // reaches 522; after that, column 3 counts updates. The warning is raised while a
              // head is above y 103 or between y 494 and 560.
              if (spawns[i][1] - scene.lei.getHeight(0, 0) < 522) {
                spawns[i][1] += 10;
                  if (spawns[i][1] < 103 || (spawns[i][1] > 494 && spawns[i][1] < 560)) {
                    Game.getInstance().setWarning(true);
                  } 
              } else {
                spawns[i][3] += 1;
              }
              }
            }
            // The special ends when the animation is done and each column has counted at least 5
            // end updates, notifying id 4.
            if (isAnimDone(time)) {
              boolean sign4 = true;
              for (int i = 0; i < spawns.length; i++) {
                if (spawns[i][3] < 5) {
                  sign4 = false;
                  break;
                }
              }
              if (sign4) {
                setState((byte)0, time);
                notifySpecialEnd(time, 4);
                }
            }
          break;
          // Variant 6, hit reaction: the hero can still move. When the animation ends, it steps 14
          // px left and returns to state 0.
          case 6:
            handleMovement(time);
              if (isAnimDone(time)) {
                  setPosX(getPosX() - 14);
                  setState((byte)0, time);
              } else {
                Frame f01 = getFrameRect(time, 0);
                if (f01 != null) {
                }
              }
          break;
          // Variant 7, knockback from onHit(). Counter 2 pushes left 28 px per update and counter
          // 4 pushes down 28 px per update, each until blocked. Counters 3 and 5 then ease back 7
          // px per update with shaking while x is below 28 or y above 532, and return to state 0.
          case 7:
            if (getCounter() == 2) {
              if (canMove(time, -28, 0)) {
                setPosX(getPosX() - 28);
              } else {
                setCounter(3);
              }
            } else if (getCounter() == 4) {
              if (canMove(time, 0, 28)) {
                setPosY(getPosY() + 28);
              } else {
                setCounter(5);
              }
            } else if (getCounter() == 3) {
              if (getPosX() < 28) {
                scene.setShaking(true);
                if (canMove(time, 7, 0)) {
                setPosX(getPosX() + 7);
                } else {
                  scene.setShaking(false);
                  setState((byte)0, time);
                }
              } else {
                scene.setShaking(false);
                setState((byte)0, time);
              }
            } else if (getCounter() == 5) {
              if (getPosY() > 532) {
                scene.setShaking(true);
                if (canMove(time, 0, -7)) {
                setPosY(getPosY() - 7);
                } else {
                  scene.setShaking(false);
                  setState((byte)0, time);
              }
            } else {
              scene.setShaking(false);
              setState((byte)0, time);
            }
          }
          break;
          // Variant 8, level-up: counter 6 waits for animation 16 and then loops 17 with counter
          // 7. The state ends when levelupLine animation 2 has finished, timed from timeBase,
          // notifying id 5.
          case 8:
            if (getCounter() == 6) {
              if (isAnimDone(time)) {
                setAnimation(17, true, time);
                setCounter(7);
              }
              break;
            }
              if (scene.levelupLine.isFinished(2, (int)(time - timeBase))) {
              scene.setFlashing(false);
              setState((byte)0, time);
              notifySpecialEnd(time, 5);
              }
          break;
          // Variant 9, held by a parent: each update with key state 512 lowers the parent's
          // percent by 10.
          case 9:
              if (BattleScene.keyState == 512 && getParent() != null) {
                  getParent().setPercent(getParent().getPercent() - 10);
              }
          break;
          // Variant 10, falling after death: prevX is the horizontal velocity, targetY the
          // vertical velocity and delay its increase per update, all set up in setState(10).
          case 10:
            posX += prevX;
            posY += targetY;
            targetY += delay;
          break;
          // Variant 11, re-entry: the hero walks right 3 px per update until constrain() sees it
          // inside the area.
          case 11:
            setPosX(getPosX() + 3);
          break;
          default:
          break;
        }

        // 连击超时清零
        if (combo > 0 && time - lastComboTime > 2000) { 
          combo = 0;
          lastComboTime = 0;
        }
        
        // Counter 1, set by handleEvent() id 2, makes the hero follow the first live actor with
        // counter 4, aiming at the centre of its rect 3. With no such actor, the counter is
        // cleared.
        if (getCounter() == 1) {
          Actor pb = null; Frame pf = null;
          for (int i = 0; i < BattleScene.actors.length; i++) {
            if (BattleScene.actors[i] != null && BattleScene.actors[i].getAlive() && BattleScene.actors[i].getCounter() == 4) {
            pb = BattleScene.actors[i];
            pf = BattleScene.actors[i].getFrameRect(time, 3);
            break;
          }
        }

          if (pf != null) {
                moveWithinBounds(pf.x + (pf.width >> 1) + pb.getPosX(), pf.y + pb.getPosY() + (getFrameRect(time, 0).height >> 1), 7, pf.width, pf.height, true, time, false);
            } else {
            setCounter(0);
          }
        }

        updateEffect(time);
    }

    /**
     * Sends performAction(time, actorId) to every live actor and monster. Ids used in this class
     * are 0, 3, 1 and 4 for the four specials, 5 for level-up and 6 for re-entry.
     */
    private static void notifySpecialEnd(long time, int actorId) {
        for (int i = 0; i < BattleScene.actors.length; i++) {
            if (BattleScene.actors[i] != null && BattleScene.actors[i].getAlive()) {
                BattleScene.actors[i].performAction(time, actorId);
            }
        }
        for (int i = 0; i < BattleScene.monsters.length; i++) {
            if (BattleScene.monsters[i] != null && BattleScene.monsters[i].getAlive()) {
                BattleScene.monsters[i].performAction(time, actorId);
            }
        }
    }

    /**
     * Marks every trail point empty with -1; draw() skips points whose frame is -1.
     */
    private void resetTrail() {
        for (int i = 0; i < trail.length; i++) {
            for (int j = 0; j < trail[i].length; j++) {
                for (int k = 0; k < trail[i][j].length; k++) {
                    trail[i][j][k] = -1;
                }
            }
        }
    }

    /**
     * Melee damage comes from Game.damageTable, with the row chosen by column 8 of the upgrade row
     * and the column by swing index 0 to 3, plus meleeBonus.
     */
    private int getDamage(int value) {
        return Game.damageTable[Game.upgradeTable[levelIndex][8]][value] + meleeBonus;
    }

    public final int getBulletDamage() {
      return bulletDamage;
    }

    /**
     * Sets or clears hit stop on every live actor in BattleScene.actors.
     */
    public static void setEnemiesHitStop(boolean lock, long time) {
        for (int i = 0; i < BattleScene.actors.length; i++) {
            if (BattleScene.actors[i] != null && BattleScene.actors[i].getAlive()) {
                BattleScene.actors[i].setHitStop(lock, time);
              }
        }
    }

    /**
     * Returns the first empty or dead effects slot, creating a Dragon3 in an empty one, or null
     * when every slot holds a live actor.
     */
    private static Actor obtainBullet() {
        Actor[] enemies = BattleScene.effects;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null || !enemies[i].getAlive()) {
                if (enemies[i] == null) {
                    enemies[i] = new Dragon3();
                }
                return enemies[i];
            }
        }
        return null;
    }

    /**
     * Reuses the slot as a bullet: counter specIndex selects its kind, and it starts at the centre
     * of the given frame rect relative to the hero, with target (10, 0).
     */
    private void initBullet(long time, Frame frame, Actor projectile, int specIndex) {
        if (projectile == null) return;
        projectile.setRenderer(Game.scene().bullet);
        projectile.tick(time, 0);
        projectile.setCounter(specIndex);
        projectile.setVariantAndTime((byte)0, time);
        projectile.setPosX(getPosX() + frame.x + (frame.width >> 1));
        projectile.setPosY(getPosY() + frame.y + (frame.height >> 1));
        projectile.setTargetX(10);
        projectile.setTargetY(0);
    }

    /**
     * Blocks only a move toward an edge the hero already touches: half its width from x 0 or 360,
     * its frame top at y 38, or its bottom at y 560. It does not check whether the step
     * overshoots; constrain() holds the clamp.
     */
    private boolean canMove(long time, int dx, int dy) {
        boolean result = true;
        Frame frames = getFrameRect(time, 0);
        if (getPosX() - (frames.width >> 1) <= 0 && dx < 0) result = false;
        if (getPosX() + (frames.width >> 1) >= 360 && dx > 0) result = false;
        if (getPosY() - frames.height <= 38 && dy < 0) result = false;
        if (getPosY() >= 560 && dy > 0) result = false;

      return result;
    }

    /**
     * Applies the last key. Key 16 fires the special if energy covers its threshold, spending it
     * and clearing keys. Eight keys move by moveStep, or diagonally by moveStepSmall, and the
     * method returns true only if the hero actually moved. Level-up variant 8 ignores all input.
     */
    private boolean handleMovement(long time) {
      boolean lock = false;
      if (getVariant() == 8) {
        return false;
      }

        switch (BattleScene.lastKeyCode) {  

        case 16: {
            if (energy >= thresholds[specialKind]) {
                setState((byte)(2 + specialKind), time);
                energy = energy - thresholds[specialKind];
            }
            lock = false;
            BattleScene.resetKeys();
            break;
        }

        case 64: {
            if (canMove(time, 0, -moveStep)) {
                setPosY(getPosY() - moveStep);
                lock = true;
            }
            break;
        }

        case 4096: {
            if (canMove(time, 0, moveStep)) {
                setPosY(getPosY() + moveStep);
                lock = true;
            }
            break;
        }

        case 256: {
            if (canMove(time, -moveStep, 0)) {
                setPosX(getPosX() - moveStep);
                lock = true;
            }
            break;
        }

        case 1024: {
            if (canMove(time, moveStep, 0)) {
                setPosX(getPosX() + moveStep);
                lock = true;
            }
            break;
        }

        case 32: {
            if (canMove(time, -moveStepSmall, -moveStepSmall)) {
                setPosX(getPosX() - moveStepSmall);
                setPosY(getPosY() - moveStepSmall);
                lock = true;
            }
            break;
        }

        case 128: {
            if (canMove(time, moveStepSmall, -moveStepSmall)) {
                setPosX(getPosX() + moveStepSmall);
                setPosY(getPosY() - moveStepSmall);
                lock = true;
            }
            break;
        }
        case 2048: {
            if (canMove(time, -moveStepSmall, moveStepSmall)) {
                setPosX(getPosX() - moveStepSmall);
                setPosY(getPosY() + moveStepSmall);
                lock = true;
            }
            break;
        }
        case 8192: {
            if (canMove(time, moveStepSmall, moveStepSmall)) {
                setPosX(getPosX() + moveStepSmall);
                setPosY(getPosY() + moveStepSmall);
                lock = true;
            }
            break;
        }

        default: {
        }

      }

        // Variants 6 and 1 are excluded so that a hit reaction or an ongoing chain is not
        // restarted by key state 512.
        if ((BattleScene.keyState == 512) && (getVariant() != 6 && getVariant() != 1 )) {
          setState((byte)1, time);
          lock = false;
        }
        return lock;
    }

    /**
     * Every transition first stops flashing and shaking. Each case then sets the variant and start
     * time through the superclass and picks the animation.
     */
    public final void setState(byte code, long time) {
      Game.scene().setFlashing(false);
        Game.scene().setShaking(false);

        switch (code) {

        case 0: {
            super.setVariantAndTime(code, time);
            setAnimation(3, true, time);
            break;
        }

        case 1: {
            // Returning here keeps an ongoing chain from being reset to animation 4.
            if (animId >= 4 && animId <= 7) {
              return;
            }
            spawnOffset = 0;
            nextAnim = 4;
            super.setVariantAndTime(code, time);
            setAnimation(nextAnim, false, time);
        } break;

        // Special states 2 to 5 clear the counter, flash the screen, call
        // BattleScene.prepareSpecial() and notify id 0, 3, 1 or 4; think() ends them.
        case 2: {
            setCounter(0);
            super.setVariantAndTime(code, time);
            setAnimation(9, false, time); 
            Game.scene().setFlashing(true);
            BattleScene.prepareSpecial();
            notifySpecialStart(time, 0);
        } break;

        case 3: {
            setCounter(0);
            super.setVariantAndTime(code, time);
            Game.scene().setFlashing(true);
            setAnimation(11, false, time);
            BattleScene.prepareSpecial();
            notifySpecialStart(time, 3);
        } break;

        case 4: {
            setCounter(0);
            // Trails start empty so that draw() shows no points left from an earlier use.
            resetTrail();
            super.setVariantAndTime(code, time);
            setAnimation(9, false, time); 
            Game.scene().setFlashing(true);
            BattleScene.prepareSpecial();
            notifySpecialStart(time, 1);
        }
        break;
        case 5: {
            setCounter(0);
            super.setVariantAndTime(code, time);
            Game.scene().setFlashing(true);
            setAnimation(13, false, time);
            BattleScene.prepareSpecial();
            notifySpecialStart(time, 4);
            // An x of 0 and a y of -1 mark each column as unused, so pickSpawnX() and think()
            // start fresh.
            for (int i = 0; i < spawns.length; i++) {
              spawns[i][0] = 0;
              spawns[i][1] = -1;
              spawns[i][2] = 0;
              spawns[i][3] = 0;
            }
        }
        break;
        // Entering the hit reaction steps 7 px left.
        case 6: {
            super.setVariantAndTime(code, time);
            setAnimation(8, false, time);
            setPosX(getPosX() - 7);
        } break;

        case 7: {
            super.setVariantAndTime(code, time);
            setAnimation(15, true, time);
        } break;

        // Ignored while already levelling up or over, so repeated calls don't restart it.
        case 8: {
            if (getVariant() != 8 && !isOver()) {
              Game.scene().setFlashing(true);
              BattleScene.prepareSpecial();
              notifySpecialStart(time, 5);
              setCounter(6);
              super.setVariantAndTime(code, time);
              setAnimation(16, false, time);
            }
        }
        break;

        case 9: {
            super.setVariantAndTime(code, time);
            setAnimation(15, true, time);
        }
        break;

        // Death: the hero leaves any parent, notifies id 6, marks the game busy and, if
        // Actor.obtainActor() returns one, places a DragonUnit at the hero's centre.
        case 10: {
            if (!isOver()) {
              setParent(null);
              notifySpecialStart(time, 6);
              Game.getInstance().setBusy(true);
              DragonUnit actor = (DragonUnit) Actor.obtainActor();
              if (actor != null) {
              actor.tick(time, 0);
              Frame frames = getFrameRect(time, 0);
              actor.setPosX(getPosX() + (frames.width >> 1));
              actor.setPosY(getPosY() - (frames.height >> 1));
              }
              super.setVariantAndTime(code, time);
              setAnimation(8, false, time);
              // prevX becomes (posX - prevX) >> 2, since subtraction binds before the shift.
              // targetY becomes posY - prevY but no greater than minus half of
              // FixedMath.toFixed(1), and delay adds that half on every update in think().
              prevX = posX - prevX >> 2;
              targetY = posY - prevY;
              if (targetY > -FixedMath.toFixed(1) >> 1) {
                targetY = -FixedMath.toFixed(1) >> 1;
              }
              rate = 0;
              delay = FixedMath.toFixed(1) >> 1;
            }
        } break;
        // Re-entry: tick() resets the hero, which is then placed just left of x 0 at y 429.
        case 11: {
          tick(time, targetX);
          Frame frames = getFrameRect(time, 0);
            super.setVariantAndTime(code, time);
            setPosX(-frames.width);
            setPosY(429);
        } break;
        default: {
            super.setVariantAndTime(code, time);
            setAnimation(3, true, time);
        }

      }

    }

    /**
     * Sends handleEvent(time, value) to every live actor and monster.
     */
    private static void notifySpecialStart(long time, int value) {
      for (int i = 0; i < BattleScene.actors.length; i++) {
            if (BattleScene.actors[i] != null && BattleScene.actors[i].getAlive()) {
                BattleScene.actors[i].handleEvent(time, value);
              }
      }
      for (int i = 0; i < BattleScene.monsters.length; i++) {
          if (BattleScene.monsters[i] != null && BattleScene.monsters[i].getAlive()) {
              BattleScene.monsters[i].handleEvent(time, value);
            }
      }
    }

    /**
     * Rebuilds the derived stats from data plus only the positive entries of the upgrade row
     * (column 9 is added as is), then resets timers and state. Statistics and progress are reset
     * only when the hero is not over; after death they are kept and the fire mode drops to 0.
     */
    public final void tick(long time, int id) {
        fullHp = data[0] + (Game.upgradeTable[levelIndex][0] > 0 ? Game.upgradeTable[levelIndex][0] : 0);
        specialBonus = data[1] + (Game.upgradeTable[levelIndex][1] > 0 ? Game.upgradeTable[levelIndex][1] : 0);
        specialBonus <<= 1;
        meleeBonus = data[2] + (Game.upgradeTable[levelIndex][3] > 0 ? Game.upgradeTable[levelIndex][3] : 0) + Game.upgradeTable[levelIndex][9];
        bulletDamage = data[3] + (Game.upgradeTable[levelIndex][2] > 0 ? Game.upgradeTable[levelIndex][2] : 0);
        armor = data[4] + (Game.upgradeTable[levelIndex][5] > 0 ? Game.upgradeTable[levelIndex][5] : 0);
        physicalArmor = data[5] + (Game.upgradeTable[levelIndex][4] > 0 ? Game.upgradeTable[levelIndex][4] : 0);
        // Example: data[6] of 0 with an upgrade of 15 gives 7 + 15 / 10 = 8. moveStepSmall is
        // moveStep * 10 / 14, rounded, so a moveStep of 7 gives 77 / 14 = 5.
        moveStep = 7 + (data[6] + (Game.upgradeTable[levelIndex][6] > 0 ? Game.upgradeTable[levelIndex][6] : 0)) / 10;
        moveStepSmall = (short)((moveStep * 10 + 7) / 14);
        // With data[7] of 20 and no upgrade, the regen is 1 + 2 = 3 energy per 5 seconds.
        energyRegen = 1 + (data[7] + (Game.upgradeTable[levelIndex][7] > 0 ? Game.upgradeTable[levelIndex][7] : 0)) / 10;
        phase3 = -1;
        phaseStart = 0;
        stunTime = 0;
        resetTrail();
        if (!isOver()) {
            hits = 0;
            kills = 0;
            maxCombo = 0;
            totalTime = 0;
            setScore(0);
            heroLevel = data[8];
            expToNext = data[9];
            bonus = data[0];
            extra = data[12];
            mode = data[17];
        } else {
            mode = 0;
        }
        finished = false;
        lastHitStopTime = 0;
        frameCount = 0; 
        energyTimer = 0l;
        lastTime = 0;
        invincibleTime = 0;
        setHp(fullHp);
        setMaxHp(getHp()); 
        energy = 100;
        setPosX(180);
        setPosY(429);
        setParent(null);
        // In game mode 6, a fresh start restores health and energy from the checkpoint.
        if (!isOver() && Game.mode == 6) {
            setHp(Game.getInstance().checkpoint.health);
            energy = Game.getInstance().checkpoint.energy;
          }
        setCounter(0);
        setState((byte)0, time);
        setAlive(true);
    }
    
    /**
     * Ignored at 0 HP, during level-up or when over. Damage above 1 is reduced by physicalArmor
     * for element 0 and by armor otherwise, never below 1: 10 against armor 6 gives 4, and 5 gives
     * 1. Damage of 1 or less is applied as is.
     */
    public final void onHit(int physical, int element, Frame hit, long time) {
    	if (getHp() <= 0 || getVariant() == 8 || isOver()) {
      		return;
    	}

        combo = 0;
        lastComboTime = 0;

    	if (physical > 1) {
    		if (element == 0) {
    			physical -= physicalArmor;
    		} else {
              physical -= armor;
        	}
        	if (physical < 1)
          	physical = 1;
        }
      // During invincibility only the HP loss is skipped; the reactions below still run.
      if (invincibleTime <= 0) 
        setHp(getHp() - physical);
        if (getHp() <= 0) {
          setHp(0);
          setState((byte)10, time);
        } else {

          // Elements 6 and 7 knock the hero left (counter 2), and elements 8 and 10 knock it down
          // (counter 4); the element 6 to 8 branch applies only without a parent. Element 12 stuns
          // for 3000 ms, and any other hit plays the hit reaction unless the variant is 9 or 6.
          if ((element == 6 || element == 7 || element == 8) && getParent() == null) {
              if (getVariant() != 7) {
                setState((byte)7, time);
                setCounter(2);
            }
            if (element == 8) {
              setCounter(4);
            } else {
             setCounter(2);
            }
          } else if (element == 10) {
            if (getVariant() != 7)
              setState((byte)7, time);
              setCounter(4);
            } else if (element == 12) {
              stunTime = 3000l;
            } else {
              if (getVariant() != 9 && getVariant() != 6)
              setState((byte)6, time);
            }
        }
    }


    /**
     * Reacts to notifySpecialStart() ids. Id 2 makes the hero follow an actor, and ids 7 to 9
     * enter the held state while HP remains. The special and level-up ids mark the game busy and
     * refresh lastComboTime, so an active combo survives the pause.
     */
    public final void handleEvent(long time, int id) {

        if (id == 2 && getVariant() != 7) {
          setCounter(1);
        }

        if (getHp() > 0) {
          if (id == 7 || id == 8 || id == 9) {
            setState((byte)9, time);
          } 
        }

        if (id == 0 || id == 3 || id == 4 || id == 5 || id == 1) {
        Game.getInstance().setBusy(true);
            if (combo > 0) {
              lastComboTime = time;
            }
        }
    }

    /**
     * Reacts to notifySpecialEnd() ids. Every id clears busy. Ids other than 7 stop the shake and
     * clear the counter unless the id is 2, and id 8, or id 9 when not over, returns the hero to
     * state 0.
     */
    public final void performAction(long time, int id) {
        if (id != 7) {
            if (id == 8 || id == 9 && !isOver()) {
                setState((byte)0, time);
            }
            if (id != 2) 
            setCounter(0);
          Game.scene().setShaking(false);
        }
        Game.getInstance().setBusy(false);
    }

    // 从下往上平铺绘制
    private void drawColumn(Graphics g, long time, int spriteId) {
        // Tiles the column upward at the hero's x, from y 560 (0x230, the bottom limit used by
        // canMove()) to 0, in steps of the sprite's height.
        PackedSprite sprite = Game.scene().levelupLine;
        int jump = sprite.getHeight(spriteId, 0);
        for (int i = 0x230; i >=0; i -= jump) {
          sprite.draw(g, spriteId, time, getPosX(), i, spriteId != 0);
        }
    }

    /**
     * A held hero is not drawn here. Otherwise this draws the level-up column, the hero with its
     * heroWeapon and heroTrans layers on the same animation, the stun text, and then the variant-5
     * columns, the variant-4 copies and trails, or the variant-3 overlay.
     */
    public final void draw(Graphics g, long time) {
        if (getParent() != null) {
            return;
        }

        // 无敌时间内闪烁
        if (invincibleTime > 0) {
          // Skips drawing for one in three values of time while invincible, which makes the hero
          // flicker.
          if (time % 3 > 1)
          return;
        }


        if (getVariant() == 8) {
          PackedSprite sprite = Game.scene().levelupLine;
          // Counter 6 draws column 0 until levelupLine animation 0 finishes and column 1 after
          // that; any other counter draws column 2.
          if (getCounter() == 6) {
            if (sprite.isFinished(0, (int) (time - timeBase))) {
              drawColumn(g, time - timeBase, 1);
            } else {
              drawColumn(g, time - timeBase, 0);
            }
          } else {
            drawColumn(g, time - timeBase, 2);
          }
        }
 
        super.draw(g, time);
        Game.scene().heroWeapon.draw(g, animId, time - timeBase, getPosX(), getPosY(), loop);
        Game.scene().heroTrans.draw(g, animId, time - timeBase, getPosX(), getPosY(), loop);

        if (stunTime > 0) {
        Frame frames = getFrameRect(time, 0);
        // The "-4" text rises from 0 to 31 px over each stun second: off = (1000 - stunTime %
        // 1000) >> 5.
        int off = (((int)(1000l - stunTime % 1000l)) >> 5);
        g.drawString("-4", getPosX() + (frames.width >> 1), getPosY() - frames.height - off, 
          Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Each column with fewer than 5 end updates is drawn from its head at y upward,
        // alternating lei parts 1 and 2 until it passes y 0. spawns[i][2] offsets each column's
        // animation time.
        if (getVariant() == 5 && animId == 14) {
        int counter = 0;
        PackedSprite sprite = Game.scene().lei;
          for (int i = 0; i < spawns.length; i++) {
            if (spawns[i][3] < 5) {
                    counter = (int) spawns[i][1];
                    sprite.draw(g, 0, time - spawns[i][2], (int) spawns[i][0], counter, true);
                    counter -= sprite.getHeight(0, 0);
                    while (counter > 0) {
                    sprite.draw(g, 1, time - spawns[i][2], (int) spawns[i][0], counter, true);
                    int next = counter - sprite.getHeight(1, 0);
                    sprite.draw(g, 2, time - spawns[i][2], (int) spawns[i][0], next, true);
                    counter = next - sprite.getHeight(2, 0);
                    }
                } 
            }
        }
        
        if (getVariant() != 8) {
            // Variant 4 draws trail points 9 and 5 with palette 3, then each active copy with
            // palette 2, restores the previous palette and returns early.
            if (getVariant() == 4) {
                int frameId = getRenderer().getPalette();
                getRenderer().setPalette(3);

                int idx;
                for (idx = 0; idx < trail.length; idx++) {
                    if (trail[idx][9][0] != -1) {
                        getRenderer().drawFrame(g, 
                			getRenderer().indexData[trail[idx][9][0]] & 0xff, 
                			trail[idx][9][1], 
                			trail[idx][9][2], (byte) 0);
                    }
                    if (trail[idx][5][0] != -1) {
                        getRenderer().drawFrame(g, 
                			getRenderer().indexData[trail[idx][5][0]] & 0xff, 
                			trail[idx][5][1], 
                			trail[idx][5][2], (byte) 0);
                    }
                }

                getRenderer().setPalette(2);
                for (idx = 0; idx < slots.length; idx++) {
                    if (slots[idx][4] != -1 && slots[idx][0] <= 7) {
                        getRenderer().draw(g, 
                			slots[idx][0], 
                			time - slots[idx][1], 
                			slots[idx][2], slots[idx][3], true);
                        Game.scene().heroWeapon.draw(g, slots[idx][0], time - slots[idx][1], slots[idx][2], slots[idx][3], true);
                        Game.scene().heroTrans.draw(g, slots[idx][0], time - slots[idx][1], slots[idx][2], slots[idx][3], true);

                        // The trail advances once per draw call: every point moves one step older,
                        // and point 0 takes the copy's current frame and position, so points 5 and
                        // 9 lag five and nine draws behind.
                        int frameIdB = getRenderer().frameIndexAt(slots[idx][0], time - slots[idx][1], true);
                        // 轨迹点后移一格, 记录当前位置
                        for (int j = trail[idx].length - 1; j > 0; j--) {
                          for (int k = 0; k < trail[idx][j].length; k++) {
                            trail[idx][j][k] = trail[idx][j - 1][k];
                        }
                      }
                        trail[idx][0][0] = frameIdB;
                        trail[idx][0][1] = slots[idx][2];
                        trail[idx][0][2] = slots[idx][3];
                    }
                }

                getRenderer().setPalette(frameId);
                return;
            } else if (getVariant() == 3) {
              // The overlay is drawn only while phase3 is active; the final flag is true during
              // the slide-in phase 0.
              if (phase3 != -1) { 
                Game.scene().skills.draw(g, phase3, time - phaseStart, 
                        FixedMath.fromFixed(offsetX), FixedMath.fromFixed(offsetY), phase3 == 0);
              }
              return;
            } else {
              if (lastTime != 0) {
                lastTime = 0;
              }
            }
        }
    }

    /**
     * Picks a column x not already used in spawns. A draw of 1, 2 or 3 maps to 1, 4 or 7 eighths
     * of 360, that is 45, 180 or 315, and a clash triggers another draw.
     */
    private int pickSpawnX() {
        boolean redo = true; int val = 0;
        while (redo ) {
          val = FixedMath.randomInt(1, 3);
          if (val == 2)
            val = 4;
          else if (val == 3)
            val = 7;
          val = val * 360 >> 3;
          redo = false;
          for (int i = 0; i < spawns.length; i++) {
              if (spawns[i][0] == val) {
                  redo = true;
                  break;
              }
          }
        }
        return val;
    }

    public final int getCombo() {
        return combo;
    }

    /**
     * Variant 10 (the death fall), variant 11 (re-entry) and any higher variant count as over.
     */
    public final boolean isOver() {
        if (getVariant() >= 10)
          return true;
        return false;
    }

    /**
     * Outside the over and held states, overlapping any other live actor pushes the hero left by
     * moveStep per overlap. The hero is then clamped to x 0 to 360 by half its width and to y
     * between 38 plus the frame height and 560.
     */
    public final void constrain(long time, Actor[] actors) {
    	Frame frames = getFrameRect(time, 0);
        if (!isOver() && getVariant() != 9) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null && actors[i].getAlive() && actors[i] != this && checkOverlap(time, actors[i], 0, 0)) {
                  setPosX(getPosX() - moveStep);
                }
            }

      if (getPosX() - (frames.width >> 1) < 0) { 
        setPosX(0 + ((frames.width >> 1)));
      } else if (getPosX() + (frames.width >> 1) > 360) {      
        setPosX(360 - ((frames.width >> 1)));
      }

      if (getPosY() - frames.height < 38) {
        setPosY(38 + frames.height);
      } else if (getPosY() > 560) {
        setPosY(560);
      }
      
        } else {
          // During the death fall, leaving the area on any side ends the checkpoint.
          if (getVariant() == 10) {
            boolean result = false;
            if (getPosX() + (frames.width >> 1) < 0) {
              result = true;
            } else if (getPosX() - (frames.width >> 1) > 360) {
              result = true;
            }
            if (getPosY() < 38) {
              result = true;
            } else if (getPosY() - frames.height > 560) {
              result = true;
            }
            if (result) {
              Game.getInstance().checkpoint.end();
            }
          } else if (getVariant() == 11) {
            // During re-entry, once the hero is no longer entirely outside the area, specials end
            // with id 6, busy clears, and the state returns to 0 with 3000 ms of invincibility.
            boolean result = false;
            if (getPosX() + (frames.width >> 1) < 0) {
              result = true;
            } else if (getPosX() - (frames.width >> 1) > 360) {
              result = true;
            }
            if (getPosY() < 38) {
              result = true;
            } else if (getPosY() - frames.height > 560) {
              result = true;
            }
            if (!result) {
              notifySpecialEnd(time, 6);
            Game.getInstance().setBusy(false);
            setState((byte)0, time);
            invincibleTime = 3000l;
          }
          }
        }
    }

    public static final int getHits() {
        return hits;
    }

    /**
     * Each hit adds one to hits and to kills and, unless the hero is over, takes amount from
     * expToNext, stopping at 0; that zero triggers the next level-up in think().
     */
    public final void registerHit(int amount) {
        hits++;
        addKill();
        if (!isOver()) {
          if (expToNext > amount) {
            expToNext -= amount;
          } else {
            expToNext = 0;
          }
        }
    }

    public final static char[] getData() {
        return data;
    }

    /**
     * Scores above 9999 are stored as 9999.
     */
    public final static void setScore(int n) {
        score = n > 9999 ? 9999 : n;
    }

    public final static int getScore() {
        return score;
    }

    public final static short[][] getTable() {
        return table;
    }

    public final static int getHeroLevel() {
        return heroLevel;
    }

    public final static int getExpToNext() {
        return expToNext;
    }

    public final static int getBonus() {
        return bonus;
    }

    public final static int getExtra() {
        return extra;
    }

    public final long getLastComboTime() {
        return lastComboTime;
    }

    /**
     * Each power-up raises the fire mode by one, up to 4.
     */
    public final void powerUp(long time) {
        lastTime = time;
        if (mode < 4)
          mode += 1;
    }

    /**
     * Adds value to the score, subject to the 9999 cap in setScore().
     */
    public final void collectBonus(int value, long time) {
        setScore(getScore() + value);
    }

    public final static int getMode() {
        return mode;
    }

    public final void setEnergy(int value) {
      energy = value;
    }

    public final int getEnergy() {
      return energy;
    }

    public final static int getKills() {
      return kills;
    }

    public final static void addKill() {
      kills += 1;
    }

    public final static int getMaxCombo() {
      return maxCombo;
    }

    public final static long getTotalTime() {
      return totalTime;
    }

    /**
     * Accumulates until tick() resets it on a start that is not over.
     */
    public final static void addTotalTime(long amount) {
      totalTime += amount;
    }

}
