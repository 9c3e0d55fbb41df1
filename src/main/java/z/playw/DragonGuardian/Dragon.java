/*
 * Runs every enemy in a battle through one class whose behaviour is chosen first by getCounter(),
 * the monster kind, and then by getVariant(), its current state. On each frame think advances that
 * state through per-kind helpers that move the dragon, test overlaps and call onHit on the player.
 * setVariantAndTime is the entry hook that picks the animation and resets timers whenever a state
 * is entered, onHit applies incoming damage and chooses hurt or death states, and draw renders by
 * the same kind and state. tick must run first for each spawn, since it sets hp, timers and
 * sprites for the kind and then enters variant 4. handleEvent sets inRange and performAction
 * clears it, and most update helpers return early while inRange is true. Projectiles and minions
 * reuse null or dead Dragon slots in the actor arrays, and captures link the held actor through
 * setParent.
 */
package z.playw.DragonGuardian;

import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Per-tick update, dispatched on the monster kind and then on its current state.
public final class Dragon extends Monster {
	// Spawn point (setRatios); variant 4 of mode 3 returns there.
	private int spawnX, spawnY;
	// Where mode 3 dropped its last trail effect.
	private int trailX, trailY;
	// Rest after an attack before the next action is chosen (ms).
	private long elapsed;
	// Last command given to handleEvent; -1 when none is pending.
	private int lastCommand = -1;
	// Overlay of the special that holds this monster (drawAura), and its mirroring.
	private PackedSprite auraSprite;
	private boolean flipped;
	// Set when this monster rammed the player: it then leaves without shots or score.
	private boolean struck;
	// Hit mask of the killing blow; -1 after tick.
	private int fatalHitMask;
	// Half the frame height at the variant-5 entry; the label is drawn that far up.
	private int halfOffset;
	// Impact animation and the impact point's y; outward padding of the lock-on corners.
	private int hitEffect, impactY;
	private int cornerPadding;
	// Time of the last hit that did not kill; -1 for none.
	private long lastHurtTime;
	// Impact splash, burst, lock-on corners and the label over a dying monster (set in tick).
	private PackedSprite hitSprite, sparkSprite, cornerSprite, overheadSprite;
	// Written only.
	private int animIndex, startFrame, hurtFrame, offset, targetIndex, speedX, lifeCount;
	private int lastRoll, pathMode, attackStep, charge;
	private boolean resting, enraged, chasingPlayer, durationStarted, targetReached, wasHit, flashing;
	private long lastActionTime;

	/**
	 * Steps run in a fixed order: the 10 s release check, the hit-stop freeze, the per-kind
	 * update, then updateEffect. Only the hit stop and kind 41's inRange return skip updateEffect.
	 */
	public final void think(long monTime, Actor[] players, BattleScene scene) {
		// This runs before the hit-stop check, so it can fire even during a hit stop.
		if (monTime - timeBase > 10000) {
			// performAction has no case for sourceType 6, so no damage is dealt; it only clears
			// lastCommand and inRange and sets the pending action. performAction does not move
			// timeBase, so once timeBase is more than 10 000 ms old this call repeats on every
			// tick until a state entry moves timeBase.
			this.performAction(monTime, 6);
		}
		// During a hit stop, timeBase moves forward by the elapsed time, so every timer measured from
		// timeBase stands still. The early return also skips updateEffect at the end.
		if (this.getHitStop()) {
			this.timeBase += scene.getFrameTime();
			return;
		} else {

			// Kinds that share logic go to one helper, and any kind not listed here runs
			// moveSimple. Kinds 3, 8, 14, 17, 26, 29, 32, 39, 43, 45 and 46 keep all or part of
			// their state machine inline.
			switch (getCounter()) {
			case 2:
				moveGuide(monTime, players, scene);
				break;
			case 3:
				// barBoss is set before the inRange check, so it is set even on ticks that do
				// nothing else.
				barBoss = this;
				if (!inRange) {
					switch (getVariant()) {
					case 0:
						if (inRange) {
							lastTick = monTime;
						}
						// tick gives kind 3 an attackTimer of 300 ms, so idle ends 300 ms after
						// lastTick. A non-boss then starts moveType 1, the approach toward the
						// player.
						if (monTime - lastTick > attackTimer) {
							if (isBoss) {
								// Bosses go to variant 15, handled by updateChase(long), instead of moving.
								setVariantAndTime((byte) 0x0f, monTime);
							} else {
								moveType = 1;
								setVariantAndTime((byte) 1, monTime);
							}
						}
						// accumulateTicks adds a sine of the time since lastTick to posY on every
						// tick, which makes the idle dragon bob.
						accumulateTicks(monTime);
						break;
					case 1:
						// Facing follows the last step: animation 2 for a move left or up, 3 for a
						// move right or down. The vertical test runs second, so on a diagonal step
						// it sets the final animation. The animId checks stop setAnimation from
						// restarting an animation that is already playing.
						if (getPosX() < getPrevX() && animId != 2) {
							setAnimation(2, true, monTime);
						} else if (getPosX() > getPrevX() && animId != 3) {
							setAnimation(3, true, monTime);
						}
						if (getPosY() < getPrevY() && animId != 2) {
							setAnimation(2, true, monTime);
						} else if (getPosY() > getPrevY() && animId != 3) {
							setAnimation(3, true, monTime);
						}
						// A type-18 trail effect drops each time the dragon is 20 px or more from
						// the last drop on either axis. For example, a move from (100, 200) to
						// (115, 221) gives a y distance of 21, so an effect spawns and (115, 221)
						// becomes the new reference. Variant 1 entry sets the reference to the
						// current position.
						if (Math.abs(trailX - getPosX()) >= 20
								|| Math.abs(trailY - getPosY()) >= 20) {
							trailX = getPosX();
							trailY = getPosY();
							spawnEffects(monTime, scene, this.getPosX(),
									this.getPosY(), 18, 1);
						}

						// moveType 1 heads for a spot 30 px right of and 60 px above the player,
						// passing a 150 by 120 tolerance box to moveWithinBounds. Once there it
						// idles on animation 1 until 2000 ms after lastTick, which variant 1 entry
						// set, and only then picks its next action.
						if (moveType == 1) {
							if (moveWithinBounds(scene.getPlayer().getPosX()
									+ 30, scene.getPlayer().getPosY() - 60,
									(this.getMoveSpeed()), 150, 120, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									this.setAnimation(1, true, monTime);
								}
							}
						} else {
							// Any other moveType keeps x and moves only to the player's row. It
							// picks the next action as soon as it arrives, with no 2000 ms wait.
							if (moveWithinBounds(this.getPosX(), scene
									.getPlayer().getPosY(), (this.getMoveSpeed()),
									0, 60, true, monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}
						break;
					case 4:
						// Variant 4 plays entry animation 0 once. When it ends, looping animation
						// 1 starts, frozen is set and lastTick marks the start of the steering
						// curve.
						if (animId == 0 && isAnimDone(monTime)) {
							this.setAnimation(1, true, monTime);
							frozen = true;
							lastTick = monTime;
						} else if (animId == 1) {
							if (isTimedOut()) {
								moveType = -1;
								decideSimple(monTime);
							}
							// direction follows a cosine of the time since lastTick, divided by
							// directionDivisor and shifted left by directionShift; variant 4 entry
							// sets these to 10 and 7. The value drops as elapsed time grows. The
							// first time it is not positive, direction is pinned to 0 and the
							// shift and divisor become 2 and 1.
							int dis = FixedMath.cos((int) (monTime - lastTick)
									/ directionDivisor) << directionShift;
							int d = FixedMath.fromFixed(dis);
							if (d > 0) {
								direction = d;
							} else {
								directionShift = 2;
								direction = 0;
								directionDivisor = 1;
							}
						}
						// lastTick is moved on every tick until frozen is set, so the cosine
						// timing starts when animation 1 begins, not when the variant was entered.
						if (!frozen) {

							lastTick = monTime;
						}
						break;
					case 5:
						// Variant 5 entry for kind 3 stores timeBase, so refreshHits runs for 5000
						// ms. The kind then moves to variant 18, whose animation end calls
						// emitDeathEffects.
						if (monTime - timeBase > 5000) {
							setVariantAndTime((byte) 0x12, monTime);
						} else {
							refreshHits(monTime);
						}
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 8:
						// getFrameRect(monTime, 1) returns a frame only while the animation shows
						// its marked attack frame. canMove works as a latch: it is cleared after
						// the first spawn and set again once the marked frame is gone, so each
						// appearance of the frame fires once however many ticks it lasts. Many
						// states below use the same latch.
						if (animId == 7) {
							Frame rect;
							if ((rect = this.getFrameRect(monTime, 1)) != null) {
								if (this.canMove) {

									// A random roll picks either one type-25 effect or a spread of
									// five type-24 effects at the corner of the attack frame.
									if (FixedMath.randomInt(0,10)>=5) {
										spawnEffects(
												monTime,
												scene,
												this.getPosX() + rect.x,
												this.getPosY() + rect.y,
												25, 1);
									} else {
										spawnEffects(
												monTime,
												scene,
												this.getPosX() + rect.x,
												this.getPosY() + rect.y,
												24, 5);
									}
									this.canMove = false;
								}
							} else {
								this.canMove = true;
							}
							// When animation 7 ends the dragon idles on animation 1. decideSimple
							// picks the next move 2000 ms after that lastTick.
							if (this.isAnimDone(monTime)) {
								this.setAnimation(1, true,
										monTime);
								this.lastTick = monTime;
							}
						} else if (monTime - this.lastTick >= 2000) {
							this.moveType = -1;
							decideSimple(monTime);
						}
						break;
					case 9:
						// Box 3 is tested against the player on every tick of the animation, so
						// each overlapping tick calls onHit again with getIdleFrames and mask 8.
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().onHit(this.getIdleFrames(),
									8,
									this.overlapRect(monTime,
											scene.getPlayer(), 3, 0),
									monTime);

						}

						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							charge = 0;
							decideSimple(monTime);
						}
						break;
					case 10:

						// The marked frame of animation 8 launches a strike. posX2/posY2 start at
						// that frame point, the target is x 18 on the same row, startX/startY keep
						// the origin, and variant 13 then drives the out-and-back legs.
						if (animId == 8) {
							Frame rect;
							if ((rect = this.getFrameRect(monTime, 1)) != null) {

								if (this.canMove) {
									this.posX2 = getPosX() + rect.x;
									this.posY2 = getPosY() + rect.y;
									this.targetX2 = 18;
									this.targetY2 = this.posY2;
									this.startX = this.posX2;
									this.startY = this.posY2;
									this.arrived = false;
									this.wandering = false;
									this.setVariantAndTime((byte) 13, monTime);
									this.canMove = false;
								}
							} else {
								this.canMove = true;
							}

						} else {
							// Before the strike animation, facing follows vertical movement only
							// while the dragon lines up at x angleTarget on the player's row.
							// After arriving it waits on animation 1 until 2000 ms after variant
							// 10 entry, then plays animation 8 once.
							if (this.getPosY() < this.getPrevY()
									&& animId != 2) {
								this.setAnimation(2, true, monTime);
							} else if (this.getPosY() > this.getPrevY()
									&& animId != 3) {
								this.setAnimation(3, true, monTime);
							}
							if (this.arrived) {
								if (monTime - this.lastTick >= 2000) {

									this
											.setAnimation(8,
													false, monTime);
								} else {
									this.setAnimation(1, true,
											monTime);
								}
							} else {
								if (moveWithinBounds(this.angleTarget, scene
										.getPlayer().getPosY(), this.speed,
										0, 60, true, monTime, true)) {
									this.arrived = true;
								}
							}
						}
						break;
					case 13:
						// Variant 13 runs two legs with moveTowards: first to (targetX2,
						// targetY2), setting arrived on reaching it, then back to (startX,
						// startY), which leads to variant 14.
						if (this.arrived) {
							if (this.moveTowards(this.startX, this.startY,
									this.speed, 0, 0)) {
								this.setVariantAndTime((byte) 14, monTime);
							}
						} else {
							if (this.moveTowards(this.targetX2, this.targetY2,
									this.speed, 0, 0)) {
								this.arrived = true;
							}
						}
						// While the legs run, collidesWith checks the player with box 0 and
						// argument 11. Each overlapping tick hits the player with getHurtFrames
						// and mask 7.
						if (this.collidesWith(monTime, scene.getPlayer(), 0, 0,
								11)) {

							scene.getPlayer().onHit(
									this.getHurtFrames(), 7,
									this.overlapRect(monTime,
											scene.getPlayer(), 3, 0),
											monTime);

						}
						break;
					case 14:
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							decideSimple(monTime);
						}
						break;
					case 15:
						updateChase(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 18:
						if (this.isAnimDone(monTime)) {
							this.emitDeathEffects(monTime);
						}
						break;
					}
				}
				break;
			case 4:
				barBoss = this;
				updateBehaviour(monTime, players, scene);
				break;
			case 5:
			case 6:
				approach(monTime, scene);
				break;
			case 7:
				updateChase(monTime, scene);
				break;
			case 8:
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						// inRange is already false in this branch, so a boss leaves idle for
						// variant 15 on its first idle tick. A non-boss stays and bobs.
						if (!inRange && isBoss) {

							setVariantAndTime((byte) 0x0f, monTime);
						}
						accumulateTicks(monTime);
						break;
					case 3:
						accumulateTicks(monTime);
						// The two-argument spawnEffects fires one shot per appearance of the
						// attack frame. When animation 3 ends the dragon returns to idle.
						spawnEffects(monTime, scene);
						if (isAnimDone(monTime)) {
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 4:
						followRoute(monTime);
						break;
					case 5:
						finishDeath(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 15:
						updateChase(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					}
				}
				break;
			case 9:
				updateFlight(monTime, scene);
				break;
			case 10:
				updateLanding(monTime, scene);
				break;
			case 11:
				updateBehavior(monTime, players, scene);
				break;
			case 12:
				tickState(monTime, scene);
				break;
			case 14:
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 1:
						updateDive(monTime, scene, moveType);
						break;
					case 3:
						updateHover(monTime, scene);
						break;
					case 4:
						followRoute(monTime);
						break;
					case 5:
						finishDeath(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 15:
						updateChase(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					}

				}
				break;
			case 15:
				updateGuard(monTime, scene);
				break;
			case 16:
				waitAndFire(monTime, players, scene);
				break;
			case 17:
				if (!inRange) {
					switch (getVariant()) {
					case 2:
						startCharge(monTime, scene);
						break;
					case 0:
						idleCheck(monTime);
						break;
					case 3:
						updateHover(monTime, scene);
						break;
					case 1:

						updateDive(monTime, scene, moveType);

						break;
					case 4:
						if (this.animId != 3) {
							faceTarget(monTime);
						}
						// The local shortTrigger holds targetRange, the route's row in DataTables,
						// while this.shortTrigger is the index of the current waypoint. For
						// example, a waypoint of [50, 50] maps to (180, 299): 50 * 360 / 100, and
						// 38 + 50 * 522 / 100.
						int shortTrigger = this.targetRange;
						// Walk the waypoint table; coordinates are percentages of the play area.
						if (this
								.isHitting(
										DataTables.getTable()[shortTrigger][this.shortTrigger][0] * 360 / 100,
										38 + DataTables.getTable()[shortTrigger][this.shortTrigger][1] * 522 / 100,
										this.speed, monTime, false)) {
							// A waypoint with a third entry of 1 starts attack animation 3 when
							// the dragon reaches it and resets the shot count.
							if (DataTables.getTable()[shortTrigger][this.shortTrigger].length == 3
									&& DataTables.getTable()[shortTrigger][this.shortTrigger][2] == 1) {
								this.patternIndex = 0;
								this.setAnimation(3, false, monTime);
							}
							this.shortTrigger++;
							// Past the last waypoint the dragon sets move mode 0 and decides its
							// next action. The waypoint index is left at the route length.
							if (this.shortTrigger >= DataTables.getTable()[shortTrigger].length) {

								this.setMode((byte) 0);
								decideNextAction(monTime);

							}
						}
						// When the first play of animation 3 ends, it restarts in looping mode.
						// Each appearance of the marked frame spawns effect 19 and counts a shot
						// in patternIndex.
						if (this.animId == 3) {
							if (this.isAnimDone(monTime)) {

								patternIndex = 0;
								this.setAnimation(3, true,
										monTime);
							} else {
								Frame rect = null;
								if ((rect = this.getFrameRect(monTime, 1)) != null) {
									if (this.canMove) {

										spawnEffects(monTime, scene, this
												.getPosX()
												+ rect.x, this.getPosY()
												+ rect.y, 19, 1);

										patternIndex++;
										this.canMove = false;
									}
								} else {
									this.canMove = true;
								}
							}
						}

						break;
					case 5:
						finishDeath(monTime);
						break;

					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;

					case 15:
						updateChase(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 19:
						// Variant 19 alternates an attack phase with a rest phase, and wandering
						// marks the rest. Rest lasts elapsed ms after lastTick; tick sets 2000 for
						// kinds without their own case. The attack phase fires one shot per marked
						// frame, and when its animation ends it counts a repeat and starts
						// resting.
						if (wandering) {
							if (monTime - lastTick >= elapsed) {
								wandering = false;
								decideNextAction(monTime);
							} else {
								accumulateTicks(monTime);
							}
						} else {
							accumulateTicks(monTime);
							spawnEffects(monTime, scene);
							if (isAnimDone(monTime)) {

								repeatCount++;

								wandering = true;
								this.lastTick = monTime;
								setAnimation(0, true, monTime);
							}
						}
						break;
					}
				}
				break;
			case 20:
			case 21:
				followPathLoop(monTime, players, scene);
				break;
			case 23:
			case 35:
				if (!inRange) {
					followPathLoop(monTime, players, scene);
				}
				break;
			case 24:
				rushWithWave(monTime, players, scene);
				break;
			case 25:
				rush(monTime, players, scene);
				break;
			case 26:
				barBoss = this;
				if (!inRange) {
					switch (this.getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 1:
						// moveType 1 approaches a spot 40 px right of and 10 px above the player
						// within a 40 by 20 box. It then idles on animation 0 until 2000 ms after
						// lastTick before choosing again.
						if (moveType == 1) {
							if (moveWithinBounds(scene.getPlayer().getPosX()
									+ 40, scene.getPlayer().getPosY() - 10,
									(this.getMoveSpeed()), 40, 20, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									setAnimation(0, true, monTime);
								}
							}
						} else {
							// Other move types head for (angleTarget, angleSpeed), the knock-back
							// point that startAttack stores when onHit staggers this kind.
							if (moveWithinBounds(this.angleTarget,
									this.angleSpeed, (this.getMoveSpeed()), 0, 60, true,
									monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}
						break;
					case 4:
						// Variant 4 is the entry flight to (targetRange, attackWidth), which
						// setRatios converted to pixels for this kind. On arrival the dragon idles
						// if isTimedOut is true; otherwise frozen is set, and draw uses it to show
						// the lock-on corners.
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0, monTime);
							} else {
								frozen = true;
							}
						}
						updateDirection(monTime);
						break;
					case 5:
						// Variant 5 entry set timeBase, so refreshHits runs for 5000 ms before
						// emitDeathEffects.
						if (monTime - timeBase > 5000) {
							emitDeathEffects(monTime);
						} else {
							refreshHits(monTime);
						}
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 8:
						// Contact damage uses box 3 and mask 8. When the animation ends, the
						// charge count resets and the dragon idles.
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().onHit(this.getIdleFrames(),
									8,
									this.overlapRect(monTime,
											scene.getPlayer(), 3, 0),
									monTime);
						}
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							charge = 0;
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 9:
						Frame rect;
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							// targetX2 is the centre of the hit rectangle plus 3, and targetY2 is
							// tan(beamAngle) times that, converted from fixed point.
							this.targetX2 = this.getPosX() + rect.x
									+ (rect.width >> 1) + 3;
							this.targetY2 = FixedMath.fromFixed(FixedMath
									.tan(this.beamAngle)
									* this.targetX2);

							// hitsRect tests the segment from the centre of the marked frame to
							// (-3, targetY2) against the player's box 0. Each tick the segment
							// overlaps, the player takes getSpriteFrames with mask 0.
							if (this.hitsRect(
									this.getPosX()
											+ rect.x
											+ (rect.width >> 1),
									this.getPosY()
											+ rect.y
											+ (rect.height >> 1),
									-3,
									this.targetY2,
									scene.getPlayer(),
									scene.getPlayer().getFrameRect(
											monTime, 0))) {
								scene.getPlayer().onHit(
										this.getSpriteFrames(), 0, null,
										monTime);
							}
							// beamAngle drops by one on every tick the hit frame shows, not once
							// per appearance, and never below 120. The modulo keeps it in 0..359;
							// e.g. 121, then 120, then it stays at 120.
							this.beamAngle--;
							if (this.beamAngle <= 120) {
								this.beamAngle = 120;
							}
							this.beamAngle = (this.beamAngle + 360) % 360;
						}
						chooseRandomAction(monTime);
						break;
					case 10:

						// Each marked frame spawns a spread of five type-27 effects at the frame
						// corner, and startX is re-rolled in 0..70 at the same time.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								this.startX = FixedMath.randomInt(0, 70);
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x, this.getPosY() + rect.y, 27,
										5);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						chooseRandomAction(monTime);
						break;
					case 11:
						// Variant 11 ends when its animation does. Until then, each appearance of
						// the marked frame launches one projectile from the first free slot of
						// players.
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							setVariantAndTime((byte) 0, monTime);
						} else {
							// Launch one projectile from the first free slot, aimed at the player.
							if ((rect = this.getFrameRect(monTime, 1)) != null) {
								if (this.canMove) {
									// A slot is free when it is null or holds a dead Dragon; by
									// operator precedence the test reads null || (dead && Dragon).
									// A null slot gets a new Dragon. A slot holding a live actor
									// or a non-Dragon is skipped.
									for (int i = 0; i < players.length; i++) {
										if (players[i] == null
												|| !players[i].getAlive() && players[i] instanceof Dragon) {
											if (players[i] == null) {
												players[i] = new Dragon();
											}
											// The projectile becomes kind 5, which think sends to
											// approach. tick(…, 1) resets it with kind index 1,
											// variant 2 makes approach add its target velocity
											// each tick, and setIdleFrames gives it this dragon's
											// getHurtFrames as damage.
											Monster se = (Monster) players[i];
											se
													.setRenderer(scene.tanHao);
											se.setCounter(5);
											se.tick(monTime, 1);
											se.setVariantAndTime((byte) 2,
													monTime);
											se.setAnimation(0, true, monTime);
											// The projectile starts a quarter of the frame width
											// in from the marked frame's left edge, and half its
											// own height below the frame's bottom.
											se
													.setPosX(this.getPosX()
															+ rect.x
															+ (rect.width >> 2));

											se
													.setPosY(this.getPosY()
															+ rect.y
															+ rect.height + (se.getRenderer()
																		.getHeight(0, 0)
																>> 1));
											se.speed = 9;
											se
													.setIdleFrames(this
															.getHurtFrames());
											int sx = scene.getPlayer()
													.getPosX() - this.getPosX();
											int sy = scene.getPlayer()
													.getPosY() - this.getPosY();
											{
												// The velocity keeps the longer axis at full speed 9
												// and scales the other in proportion. For example,
												// with the player 90 px left and 30 px below, sx =
												// -90 and sy = 30; absx > absy gives cx = 9 and cy =
												// 9 * 30 / 90 = 3, and the signs make (-9, 3). Equal
												// distances give 9 on both axes, and a zero offset
												// gives (-9, 0) because sx is not positive.
												int absx = Math.abs(sx);
										int absy = Math.abs(sy);

										int cx, cy;
										if (absy == 0 && absx == 0) {
											cx = se.speed;
											cy = 0;
										} else if (absy > absx) {
											cx = se.speed * absx / absy;
											cy = se.speed;
										} else if (absy < absx) {
											cx = se.speed;
											cy = se.speed * absy / absx;
										} else {
											cx = se.speed;
											cy = se.speed;
										}

										se
												.setTargetX((sx > 0) ? (cx)
														: (-cx));

										se
												.setTargetY((sy > 0) ? (cy)
														: (-cy));

											}
											// Only one projectile fires per marked frame. If no
											// slot is free nothing fires, but the latch is still
											// cleared and patternIndex still counts the shot.
											break;
										}
									}

									this.canMove = false;
									this.patternIndex++;
								}
							} else {
								this.canMove = true;
							}

						}
						break;
					}
				}
				break;
			case 27:
				glide(monTime, players, scene);
				break;
			case 28:
				pursueAndHit(monTime, players, scene);
				break;
			case 29:
				if (!inRange) {
					switch (getVariant()) {

					case 4:
						// Kind 29 walks waypoints with spawnWave in variant 4 and bobs in variant
						// 2. waitAndFire handles every other state.
						spawnWave(monTime, scene, players);
						break;
					case 2:
						accumulateTicks(monTime);
						break;
					default:
						waitAndFire(monTime, players, scene);
						break;
					}
				}
				break;
			case 30:
				waitAndFire(monTime, players, scene);
				break;
			case 31:
				moveAndExit(monTime, scene);
				break;
			case 32:
				barBoss = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 1:
						updateTurn(monTime, scene, moveType);
						break;
					case 4:
						// Unlike kind 26, reaching the entry point sets frozen whether or not
						// isTimedOut is true, and a timeout also resets lastTick so the idle timer
						// starts fresh.
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 5:
						if (monTime - timeBase > 5000) {
							emitDeathEffects(monTime);
						} else {
							refreshHits(monTime);
						}
						break;
					case 8:
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().onHit(this.getIdleFrames(),
									7,
									this.overlapRect(monTime,
											scene.getPlayer(), 3, 0),
									monTime);
						}
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							charge = 0;
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 9:
						Frame rect;
						// Animation 3 is a wind-up. Nothing else runs in variant 9 until it ends
						// and looping animation 8 replaces it.
						if (animId == 3) {
							if (isAnimDone(monTime)) {
								setAnimation(8, true, monTime);
							}
							break;
						}
						// While the marked frame shows, checkHit tests a beam from the frame
						// centre to the left edge. targetY2 becomes posY plus twice the frame's y
						// offset.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							checkHit(monTime, scene, rect);
							this.targetY2 = this.getPosY() + (rect.y << 1);
						}
						chooseRandomAction(monTime);
						break;
					case 10:
						// Variant 10 is capped at 5000 ms after entry. Until then, each marked
						// frame drops effect 28 at a random point inside the frame.
						if (monTime - this.timeBase > 5000) {
							this.moveType = -1;
							this.setVariantAndTime((byte) 0, monTime);
						} else if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								this.startX = FixedMath.randomInt(0, 70);
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + FixedMath.randomInt(0, rect.width),
										this.getPosY() + rect.y + FixedMath.randomInt(0, rect.height),
										28, 1);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}
						break;
					case 11:
						// Variant 11's animation leads into variant 21, whose entry seizes the
						// player. The player becomes this dragon's parent, is sent event 9 and
						// records this dragon as its own parent, and the dragon moves onto the
						// player's position.
						if (isAnimDone(monTime)) {
							setVariantAndTime((byte) 21, monTime);
						}

						break;
					case 21:
						// When the grab animation ends, the capture gauge is set to 50 and variant
						// 22 begins. Until then the player is held at this dragon's position. A
						// kind-0 parent whose isOver is true is unlinked on both sides.
						if (isAnimDone(monTime)) {
							this.setPercent(50);
							setVariantAndTime((byte) 22, monTime);
						}
						if (this.getParent() != null) {

							if (this.getParent().getKind() == 0
									&& ((Dragon2) this.getParent()).isOver()) {
								this.getParent().setParent(null);
								this.setParent(null);
							} else {
								this.getParent().setPosX(this.getPosX());
								this.getParent().setPosY(this.getPosY());
							}
						}

						break;
					case 22:
						// Animation 10 is the hold. It gives way to animation 9 1500 ms after
						// variant entry, and if the gauge reaches 0 first the capture ends early
						// without damage.
						if (animId == 10) {
							if (monTime - timeBase > 1500) {
								setAnimation(9, true, monTime);
							} else if (this.getPercent() <= 0) {
								this.finishCapture(monTime);
							}
						} else if (isAnimDone(monTime)) {
							// When animation 9 ends, the held actor takes getHurtFrames with mask
							// 5 before the heal below. finishCapture then releases it and moves to
							// variant 23.
							if (this.getParent() != null) {
								this.getParent().onHit(this.getHurtFrames(),
										5, null, monTime);
							}
							// HP rises by getHurtFrames() for each finished animation and is
							// capped at getMaxHp().
							this.setHp(this.getHurtFrames() + this.getHp());
							if (this.getHp() >= this.getMaxHp()) {
								this.setHp(this.getMaxHp());
							}
							this.finishCapture(monTime);
						}
						// This release check runs on every tick of variant 22, whichever animation
						// is playing.
						if (this.getParent() != null
								&& this.getParent().getKind() == 0
								&& ((Dragon2) this.getParent()).isOver()) {

							this.getParent().setParent(null);
							this.setParent(null);

							setVariantAndTime((byte) 23, monTime);
						}
						break;
					case 23:
						// Variant 23 plays animation 11 and returns to idle when it ends.
						chooseRandomAction(monTime);
						break;
					}
				}
				break;
			case 38:
			case 40:
				hover(monTime, players, scene);
				break;
			case 39:
				barBoss = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 1:
						updateTurn(monTime, scene, moveType);
						break;
					case 4:
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 5:

						if (monTime - timeBase > 5000) {
							emitDeathEffects(monTime);
						} else {
							refreshHits(monTime);
						}
						break;

					case 9:
						Frame rect;
						// Variant 9 is capped at 5000 ms after entry. Each marked frame spawns
						// effect 29 at the frame centre, and chooseRandomAction ends the state
						// sooner if the animation finishes first.
						if (monTime - this.timeBase > 5000) {
							this.moveType = -1;
							this.setVariantAndTime((byte) 0, monTime);
						} else {
							if ((rect = this.getFrameRect(monTime, 1)) != null) {
								if (this.canMove) {
									this.startX = FixedMath.randomInt(0, 70);

									spawnEffects(monTime, scene, this.getPosX()
											+ rect.x + (rect.width >> 1), this
											.getPosY()
											+ rect.y + (rect.height >> 1), 29,
											1);
									this.canMove = false;
								}
							} else {
								this.canMove = true;
							}

						}

						chooseRandomAction(monTime);
						break;
					case 10:

						// Each marked frame spawns three type-32 effects at a random point inside
						// it.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + FixedMath.randomInt(0, rect.width),
										this.getPosY() + rect.y + FixedMath.randomInt(0, rect.height),
										32, 3);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						chooseRandomAction(monTime);
						break;
					case 8:
						// Two hits can land on one tick: strike uses box 3 and mask 5, then box 5
						// deals mask 8 and counts a repeat.
						this.strike(monTime, scene);
						if (this.checkOverlap(monTime, scene.getPlayer(), 5, 0)) {
							scene
									.getPlayer().onHit(
											this
													.getIdleFrames(),
											8,
											this.overlapRect(monTime, scene.getPlayer(), 3,
													0), monTime);
							this.repeatCount++;
						}
						chooseRandomAction(monTime);
						break;
					default:
						break;
					}
				}
				break;
			case 42:
				barBoss = this;
				update(monTime, players, scene);
				break;
			case 41:
				// Kind 41 returns instead of breaking, so updateEffect is also skipped while
				// inRange is set.
				if (inRange) {
					return;
				} else {
					hoverAndAttack(monTime, players, scene);
				}
				break;
			case 43:
				barBoss = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 1:
						if (moveType == 1) {
							if (moveWithinBounds(scene.getPlayer().getPosX()
									+ 20, scene.getPlayer().getPosY(),
									(this.getMoveSpeed()), 40, 10, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									setAnimation(0, true, monTime);
								}
							}
						} else {
							if (moveWithinBounds(this.angleTarget,
									this.angleSpeed, (this.getMoveSpeed()), 0, 0, true,
									monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}

						break;
					case 4:
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 5:
						// The minion is removed and the reference dropped on the first tick of the
						// death state, so later ticks skip this.
						if (this.minion != null) {
							this.minion.setAlive(false);
							this.minion = null;
						}
						if (monTime - timeBase > 5000) {
							emitDeathEffects(monTime);
						} else {
							refreshHits(monTime);
						}
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 9:
						Frame rect;
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x, this.getPosY() + rect.y, 38,
										5);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						chooseRandomAction(monTime);
						break;
					case 8:
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + (rect.width >> 1), this
										.getPosY()
										+ rect.y + (rect.height >> 1), 37, 1);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						chooseRandomAction(monTime);
						break;
					case 10:
						if (this.isAnimDone(monTime)) {
							// Variant 10 leads to variant 13 with the column counter reset to 0.
							this.patternIndex = 0;
							setVariantAndTime((byte) 13, monTime);
						}
						break;
					case 11:
						this.strike(monTime, scene);
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							this.wandering = false;
							this.patternIndex = 0;
							setVariantAndTime((byte) 21, monTime);
						}
						break;
					case 13:
						// Variant 13 drops effect 33 at x 390, beyond the 360-px width of the play
						// area. The rows are 38 + (n + 1) * 130, so 168, 298 and 428 for
						// patternIndex 0, 1 and 2. When the animation ends the dragon moves to
						// variant 14, which idles after it.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								this.startX = FixedMath.randomInt(0, 70);
								spawnEffects(monTime, scene, 390, 38 + (this.patternIndex + 1)
										* 130, 33, 1);
								this.canMove = false;
								this.patternIndex++;
							}
						} else {
							this.canMove = true;
						}
						if (this.isAnimDone(monTime)) {

							setVariantAndTime((byte) 14, monTime);
						}
						break;
					case 14:
						chooseRandomAction(monTime);
						break;
					case 21:
						// Box 5 exists only in the grab frames. Its first appearance sets
						// wandering, which stops the approach below. If the player overlaps it,
						// the player's position becomes the hold point, and the player becomes the
						// parent and is sent event 9.
						if ((rect = this.getFrameRect(monTime, 5)) != null) {
							this.wandering = true;
							if (this.checkOverlap(monTime, scene.getPlayer(), 5, 0)) {
								this.targetX2 = scene.getPlayer().getPosX();
								this.targetY2 = scene.getPlayer().getPosY();

								this.setParent(scene.getPlayer());
								this.getParent().handleEvent(monTime, 9);
							}

						}

						// Until a grab frame has appeared, the dragon keeps closing on a point 20
						// px right of the player.
						if (!this.wandering) {

							moveWithinBounds(
									scene.getPlayer()
											.getPosX() + 20,
									scene.getPlayer().getPosY(),
									this.speed, 40, 10, false, monTime, true);

						}

						// Carry the grabbed actor along with the held position.
						if (this.getParent() != null) {
							if (this.getParent().getKind() == 0
									&& ((Dragon2) this.getParent()).isOver()) {
								this.setParent(null);
							} else {
								this.getParent().setPosX(this.targetX2);
								this.getParent().setPosY(this.targetY2);
							}
						}

						// Each marked frame spawns effect 33 at the frame centre, shifted by whole
						// frame-6 heights. Variant 11 reset patternIndex to 0 before entry, so
						// indexes 0, 1 and 2 give offsets of -2, -1 and 0 cells.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								int cellHei = this.renderer.getHeight(6, 0);
								this.startX = FixedMath.randomInt(0, 70);
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + (rect.width >> 1), this
										.getPosY()
										+ rect.y
										+ (rect.height >> 1) + cellHei
										* (-2 + this.patternIndex), 33, 1);
								this.canMove = false;
								this.patternIndex++;

							}
						} else {
							this.canMove = true;
						}
						// When the animation ends, a held actor that is not over gets
						// performAction 9. The dragon then returns to idle with move type -1.
						if (this.isAnimDone(monTime)) {
							if (this.getParent() != null) {
								if (this.getParent().getKind() == 0
										&& ((Dragon2) this.getParent())
												.isOver()) {
									this.setParent(null);
								} else {
									this.getParent().performAction(monTime, 9);

									this.setParent(null);
								}
							}
							this.moveType = -1;
							setVariantAndTime((byte) 0, monTime);
							break;
						}
						break;
					default:
						break;
					}
				}
				break;
			case 44:
				update(monTime, players, scene);
				break;
			case 45:
				barBoss = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 1:
						enterState(monTime, moveType);
						break;
					case 4:
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								// For kind 45 a timed-out arrival goes to variant 12. Its entry
								// animation 7 leads to case 12 below rather than straight to idle.
								setVariantAndTime((byte) 0x0c, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 5:
						// Kind 45's death is a flight to x 365 on the current row, and the dragon
						// is removed on arrival.
						if (isHitting(365, this.getPosY(), speed,
								monTime, false)) {
							this.setAlive(false);
						}
						break;
					case 12:
						if (isAnimDone(monTime)) {
							moveType = -1;
							// Finishing variant 12 sets stage 11 and canAttack, drops four type-30
							// effects at the dragon's position and starts idling.
							stage = 11;
							canAttack = true;
							this.spawnEffects(monTime, scene, this.getPosX(),
									this.getPosY(), 30, 4);
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 8:
						Frame rect;
						// Each marked frame spawns a half-height column of kind-47 minions at the
						// frame's x. It starts at y 38 while patternIndex is below 2 and at 299
						// after that. The column holds 261 / cellHei + 1 pieces, so 30-px cells
						// give 9. spawnColumn advances patternIndex after each full column.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								int cellHei = this.renderer.getHeight(17, 0);
								int leakY;
								if (this.patternIndex < 2) {
									leakY = 60 - 22;
								} else {
									leakY = 339 - 40;
								}
								spawnColumn(monTime, scene, players, this
										.getPosX()
										+ rect.x, leakY,
										(261 / cellHei) + 1, cellHei, 4);

								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}
						this.chooseRandomAction(monTime);
						break;
					case 11:
						// Variant 11 sends one wave per second, timed from lastTick. patternIndex
						// 0 places one minion at the top right (342, 64), 1 places one at the
						// bottom right (342, 533), and 2 places one at each. The state ends once
						// patternIndex reaches 3.
						if (monTime - this.lastTick >= 1000) {
							int limit;
							if (this.patternIndex < 2) {
								limit = 1;
							} else {
								limit = 2;
							}
							// Spawn this wave's minions at the top and/or bottom edge.
							for (int i = 0, count = 0; i < players.length; i++) {
								if (players[i] == null
										|| !players[i].getAlive() && players[i] instanceof Dragon) {
									if (players[i] == null) {
										players[i] = new Dragon();
									}
									Dragon dragon = (Dragon) players[i];

									dragon.setEffectFlags(Game.currentLevel);
									dragon.setRenderer(getRenderer());

									// Minions are kind 24, so think runs them through
									// rushWithWave. They reuse this dragon's renderer and load
									// table row 13 at level 2.
									dragon.setCounter(24);
									dragon.tick(monTime, 1);
									dragon.setVariantAndTime((byte) 0,
											monTime);

									if (this.patternIndex == 0) {
										dragon.setPosX(342);
										dragon.setPosY(64);
									} else if (this.patternIndex == 1) {
										dragon.setPosX(342);
										dragon
												.setPosY(533);
									} else if (this.patternIndex == 2) {
										if (count == 0) {
											dragon.setPosX(342);
											dragon.setPosY(64);
										} else {
											dragon.setPosX(342);

											dragon
													.setPosY(533);
										}
									}
									dragon.speed = 9;

									// monsterLevel is set before loadFromTable, which receives it.
									dragon.monsterLevel = 2;
									dragon.loadFromTable((short) 13,
											(short) dragon.monsterLevel);
									count++;
									if (count > limit - 1) {
										this.patternIndex++;
										this.lastTick = monTime;

										break;
									}
								}
							}
							if (this.patternIndex >= 3) {
								this.moveType = -1;
								setVariantAndTime((byte) 0, monTime);
							}
						}
						break;
					case 9:
						// On the first tick, three full-height columns of 522 / cellHei + 1 pieces
						// from y 38 are placed at x 360, 480 and 600 and put straight into variant
						// 0. wandering stops them from spawning again, and the state ends 1000 ms
						// after entry.
						if (!this.wandering) {
							int cellHei = this.renderer.getHeight(17, 0);
							spawnColumn(monTime, scene, players, 360, 38,
									522 / cellHei + 1, cellHei, 0);
							spawnColumn(monTime, scene, players, 480, 38,
									522 / cellHei + 1, cellHei, 0);
							spawnColumn(monTime, scene, players, 600, 38,
									522 / cellHei + 1, cellHei, 0);
							this.wandering = true;
						}
						if (monTime - this.timeBase >= 1000) {
							this.moveType = -1;
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 10:
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								int cellHei = this.renderer.getHeight(17, 0);
								int leakY;
								// Columns alternate between the top half (y 38) and the bottom
								// half (y 299, which is 38 + 261), since spawnColumn increments
								// patternIndex after each complete column.
								if (this.patternIndex % 2 == 0) {
									leakY = 38;
								} else {
									leakY = 299;
								}
								spawnColumn(monTime, scene, players, this
										.getPosX()
										+ rect.x, leakY,
										(261 / cellHei) + 1, cellHei, 4);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}
						this.chooseRandomAction(monTime);
						break;
					default:
						break;
					}
				}
				break;
			case 46:
				barBoss = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 1:
						enterState(monTime, moveType);
						break;
					case 4:
						if (isHitting(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 5:
						if (isHitting(365, this.getPosY(), speed,
								monTime, false)) {
							this.setAlive(false);
						}
						break;
					case 8:
						Frame rect;
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								// The aim angle is fixed once, on the first shot of the burst.
								if (!this.canAttack) {
									this.canAttack = true;
									this.baseAngle
											=
											FixedMath.atan2(

													(scene.getPlayer()
															.getPosY()
															- (this.getPosY() + rect.y)),
													(scene.getPlayer()
															.getPosX()
															- (this.getPosX() + rect.x)));
								}
								// Each marked frame spawns three type-34 effects from the frame
								// centre.
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + (rect.width >> 1), this
										.getPosY()
										+ rect.y + (rect.height >> 1), 34, 3);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						// The attack animation plays three times per burst, and patternIndex
						// counts the plays. After the third, canAttack is cleared so the next
						// burst aims again, lastOffset is reset and the dragon idles.
						if (this.isAnimDone(monTime)) {
							this.patternIndex++;
							if (this.patternIndex >= 3) {
								this.moveType = -1;
								this.patternIndex = 0;
								this.canAttack = false;
								this.lastOffset = -1;
								setVariantAndTime((byte) 0, monTime);
							} else {
								this.setAnimation(this.animId, false, monTime);
							}
						}
						break;
					case 9:
						// One type-35 effect fires per marked frame. When the animation ends, the
						// counters reset and the dragon idles.
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {

								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + (rect.width >> 1), this
										.getPosY()
										+ rect.y + (rect.height >> 1), 35, 1);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							this.patternIndex = 0;
							setVariantAndTime((byte) 0, monTime);
						}

						break;
					default:
						break;
					}
				}
				break;
			case 47:
				idleWander(monTime, scene);
				break;
			default:
				// Kinds without a case here use the generic state set in moveSimple.
				moveSimple(monTime, scene);
				break;
			}
		}

		// updateEffect runs after the per-kind update whenever no early return was taken.
		updateEffect(monTime);
	}

// Monster with per-state update logic.
    private void tickState(long time, BattleScene scene) {
        // Kind 12 drops from above, grabs the player or a kind-1 Dragon, holds and drains it, then
        // pulls back. While inRange is set, both the state machine and the scroll tail below are
        // skipped.
        if (inRange) {
            return;
        }
        switch (getVariant()) {
            case 0:
                // Variants 0 and 4 only lead into variant 1, whose entry resets arrived and
                // wandering.
                setVariantAndTime((byte) 1, time);
                break;
            case 1:
                if (animId == 1) {
                    if (isAnimDone(time)) {
                        setVariantAndTime((byte) 2, time);
                    }
                } else {
                    // Box 3 is reshaped in place to 522 px high with y = -522, a band reaching 522
                    // px above the anchor, before the overlap test.
                    Frame frame = getFrameRect(time, 3);
                    frame.height = 522;
                    frame.y = -frame.height;
                    // A player in variant 9 is ignored. On a catch, the descent target is the
                    // player's row and the origin is kept for the return. Animation 1 then plays
                    // once, and its end leads to variant 2.
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9) {
                        targetX2 = getPosX();
                        targetY2 = scene.getPlayer().getPosY();
                        startX = getPosX();
                        startY = getPosY();
                        arrived = false;
                        wandering = false;
                        setAnimation(1, false, time);
                    } else {
                        Actor[] actors = BattleScene.actors;
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                // Only kind-1 Dragons count, excluding kinds 5, 6, 7, 9, 10, 11,
                                // 12 and 31 and any in variant 5 or 7. The loop has no break, so
                                // the last matching actor sets targetY2.
                                if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                        && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 5
                                        && actors[i].getCounter() != 6 && actors[i].getCounter() != 12 && actors[i].getCounter() != 31
                                        && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                    targetX2 = getPosX();
                                    targetY2 = actors[i].getPosY();
                                    startX = getPosX();
                                    startY = getPosY();
                                    arrived = false;
                                    wandering = false;
                                    setAnimation(1, false, time);
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                if (arrived) {
                    if (wandering) {
                        getParent().setPosX(getPosX());
                        getParent().setPosY(getPosY());
                    }
                    if (isAnimDone(time)) {
                        if (wandering) {
                            setVariantAndTime((byte) 17, time);
                        } else {
                            setVariantAndTime((byte) 18, time);
                        }
                    }
                } else {
                    // The descent moves straight to targetY2 at speed 12. Reaching it without a
                    // catch plays animation 2, after which the dragon returns empty through
                    // variant 18.
                    if (isHitting(getPosX(), targetY2, 12, time, false)) {
                        arrived = true;
                        setAnimation(2, false, time);
                    }
                    // A catch of the player links both actors through setParent, sends event 9,
                    // sets the gauge to 50 and flags the scene as captured. With a catch, the end
                    // of animation 2 leads to hold state 17.
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9 && !scene.getPlayer().isOver()) {
                        arrived = true;
                        wandering = true;
                        setAnimation(2, false, time);
                        setPercent(50);
                        setParent(scene.getPlayer());
                        scene.getPlayer().setParent(this);
                        getParent().handleEvent(time, 9);
                        scene.setPlayerCaptured(true);
                    } else {
                        Actor[] actors = BattleScene.actors;
                        // This scan takes the first matching Dragon and breaks, unlike the scan in
                        // variant 1.
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                    && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 12
                                    && actors[i].getCounter() != 5 && actors[i].getCounter() != 6 && actors[i].getCounter() != 31
                                    && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                setPercent(50);
                                arrived = true;
                                wandering = true;
                                setAnimation(2, false, time);
                                setParent(actors[i]);
                                actors[i].setParent(this);
                                getParent().handleEvent(time, 9);
                                break;
                            }
                        }
                    }
                }
                break;
            case 4:
                setVariantAndTime((byte) 1, time);
                break;
            case 5:
                // When the death animation ends, the held actor is let go. A dying Dragon gets
                // performAction 7 and a kind-0 actor that is over is only unlinked; anything else
                // gets performAction 9. The dragon is then removed.
                if (isAnimDone(time)) {
                    scene.setPlayerCaptured(false);
                    if (getParent() != null) {
                        if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                                || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                            if (getParent().getKind() == 1) {
                                getParent().performAction(time, 7);
                            }
                            getParent().setParent(null);
                            setParent(null);
                            scene.setPlayerCaptured(false);
                        } else {
                            getParent().performAction(time, 9);
                            getParent().setParent(null);
                            setParent(null);
                        }
                    }
                    setAlive(false);
                }
                break;
            case 15:
                updateChase(time);
                break;
            case 17:
                // Variant 17 holds the catch. It ends early if the held actor is over or is a
                // Dragon in variant 5 or 7. Otherwise it ends after attackTimer (3000 ms for kind
                // 12) or when the gauge reaches 0, dealing 10 damage with mask 11 and returning
                // through variant 18.
                if (getParent() != null) {
                    if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                            || (getParent().getKind() == 1 && (((Dragon) getParent()).getVariant() == 5
                            || ((Dragon) getParent()).getVariant() == 7))) {
                        if (getParent().getKind() == 1) {
                            getParent().performAction(time, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                        scene.setPlayerCaptured(false);
                    } else if (time - timeBase > attackTimer || getPercent() <= 0) {
                        getParent().performAction(time, 9);
                        getParent().onHit(10, 11, null, time);
                        getParent().setParent(null);
                        setParent(null);
                        scene.setPlayerCaptured(false);
                        setVariantAndTime((byte) 18, time);
                    } else {
                        getParent().setPosX(getPosX());
                        getParent().setPosY(getPosY());
                        // Drain damage lands only on ticks whose time falls in the first 10 ms of
                        // each 100 ms. For example, with ticks at 1003, 1050 and 1105 ms, the
                        // first and last deal getIdleFrames with mask 5.
                        if (time % 100L < 10L) {
                            getParent().onHit(getIdleFrames(), 5, null, time);
                        }
                    }
                }
                break;
            case 18: {
                // The return leg moves slower while carrying (3) than when returning
                // empty (12).
                int returnSpeed = wandering ? 3 : 12;
                if (isHitting(getPosX(), startY, returnSpeed, time, false)) {
                    setVariantAndTime((byte) 1, time);
                }
                break;
            }
        }
        // The dragon scrolls left with the scene unless scrolling is locked. It is removed once
        // its right edge passes x 0, or its anchor when it has no frame, and any held actor is
        // released by the same rule as the death state.
        if (!scene.isScrollLocked()) {
            posX -= scene.getScrollSpeed();
        }
        Frame frame;
        if ((frame = getFrameRect(time, 0)) != null) {
            if (getPosX() + frame.width < 0) {
                if (getParent() != null) {
                    if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                        if (getParent().getKind() == 1) {
                            getParent().performAction(time, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                    } else {
                        getParent().performAction(time, 9);
                        getParent().setParent(null);
                        setParent(null);
                    }
                    scene.setPlayerCaptured(false);
                }
                setAlive(false);
            }
        } else if (getPosX() < 0) {
            if (getParent() != null) {
                if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                    if (getParent().getKind() == 1) {
                        getParent().performAction(time, 7);
                    }
                    getParent().setParent(null);
                    setParent(null);
                } else {
                    getParent().performAction(time, 9);
                    getParent().setParent(null);
                    setParent(null);
                }
                scene.setPlayerCaptured(false);
            }
            setAlive(false);
        }
    }

    /**
     * Flight states. The tail in scrollAndDespawn always runs afterwards, even on a tick that has
     * just set alive to false.
     */
    private void updateFlight(long time, BattleScene scene) {
        if (inRange) {
            return;
        }
        // Kind 9 alternates between moving to its row in variant 1 and attacking in variant 2.
        // arrived decides which of them variant 0 enters.
        switch (getVariant()) {
            case 0:
                if (arrived) {
                    setVariantAndTime((byte) 2, time);
                } else {
                    setVariantAndTime((byte) 1, time);
                }
                break;
            case 1: {
                // The move to (posX, attackWidth) counts as done only once attackTimer (1000 ms
                // for kind 9) has also passed since timeBase. The body box is then stretched into
                // the 522-px band above the anchor.
                if (isHitting(getPosX(), attackWidth, speed, time, false) && time - timeBase > attackTimer) {
                    arrived = true;
                    setVariantAndTime((byte) 0, time);
                }
                Frame frame = getFrameRect(time, 0);
                frame.height = 522;
                frame.y = -frame.height;
                break;
            }
            case 2: {
                // Temporarily stretch the attack frame for the hit test, then restore it.
                Frame frame = getFrameAt(time, 3, 6);
                Frame refFrame = getFrameAt(time, 3, 7);
                int savedWidth = frame.width;
                // Box 6 of animation 3 is widened to twice the width of box 7 and made a 522-px
                // band above the anchor. posX2/posY2 are set one box-7 height above the dragon
                // before collidesWith tests with argument 6.
                frame.width = refFrame.width << 1;
                int savedHeight = frame.height;
                frame.height = 522;
                int savedY = frame.y;
                frame.y = -frame.height;
                posX2 = getPosX();
                posY2 = getPosY() - refFrame.height;
                if (collidesWith(time, scene.getPlayer(), 3, 0, 6)) {
                    scene.getPlayer().onHit(getIdleFrames(), 5, null, time);
                }
                // The body box is also made into the 522-px band above the anchor.
                Frame bodyFrame = getFrameRect(time, 0);
                bodyFrame.height = 522;
                bodyFrame.y = -bodyFrame.height;
                frame.width = savedWidth;
                frame.height = savedHeight;
                frame.y = savedY;
            }
            break;
            case 4:
                setVariantAndTime((byte) 0, time);
                break;
            case 5:
                // Leaving means flying up to y 38; the dragon is removed on arrival.
                if (isHitting(getPosX(), 38, speed, time, false)) {
                    setAlive(false);
                }
                break;
        }
        scrollAndDespawn(time, scene);
    }

    /**
     * Scrolls the dragon left by the scene's scroll speed unless scrolling is locked. It is
     * removed once posX plus its frame width is below 0, or once the anchor x is below 0 when
     * there is no frame.
     */
    private void scrollAndDespawn(long time, BattleScene scene) {
        if (!scene.isScrollLocked()) {
            posX -= scene.getScrollSpeed();
        }
        Frame frame;
        if ((frame = getFrameRect(time, 0)) != null) {
            if (getPosX() + frame.width < 0) {
                setAlive(false);
            }
        } else if (getPosX() < 0) {
            setAlive(false);
        }
    }

    /**
     * Kind 10 mirrors kind 9 downward. Boxes stretch 522 px down from their own y, posY2 sits one
     * box-7 height below the dragon, and the exit is at y 560.
     */
    private void updateLanding(long time, BattleScene scene) {
        if (inRange) {
            return;
        }
        switch (getVariant()) {
            case 0:
                if (arrived) {
                    setVariantAndTime((byte) 2, time);
                } else {
                    setVariantAndTime((byte) 1, time);
                }
                break;
            case 1: {
                if (isHitting(getPosX(), attackWidth, speed, time, false) && time - timeBase > attackTimer) {
                    arrived = true;
                    setVariantAndTime((byte) 0, time);
                }
                Frame frame = getFrameRect(time, 0);
                frame.height = 522;
                break;
            }
            case 2: {
                // Temporarily stretch the attack frame for the hit test, then restore it.
                Frame frame = getFrameAt(time, 3, 6);
                Frame refFrame = getFrameAt(time, 3, 7);
                int savedWidth = frame.width;
                frame.width = refFrame.width << 1;
                int savedHeight = frame.height;
                frame.height = 522;
                posX2 = getPosX();
                posY2 = getPosY() + refFrame.height;
                if (collidesWith(time, scene.getPlayer(), 3, 0, 6)) {
                    scene.getPlayer().onHit(getIdleFrames(), 5, null, time);
                }
                Frame bodyFrame = getFrameRect(time, 0);
                bodyFrame.height = 522;
                frame.width = savedWidth;
                frame.height = savedHeight;
            }
            break;
            case 4:
                setVariantAndTime((byte) 0, time);
                break;
            case 5:
                if (isHitting(getPosX(), 560, speed, time, false)) {
                    setAlive(false);
                }
                break;
        }
        scrollAndDespawn(time, scene);
    }

    private void updateBehavior(long time, Actor[] actors, BattleScene scene) {
        if (inRange) {
            return;
        }
        switch (getVariant()) {
            case 0:
                if (inRange) {
                    lastTick = time;
                }
                // After attackTimer (1000 ms) from lastTick, a random roll can choose a melee
                // approach (move 1) unless the player is in variant 9. Otherwise randomizeMode
                // picks move 0 or move 2.
                if (time - lastTick > attackTimer) {
                    if (FixedMath.randomInt(0, 10) >= 5) {
                        if (scene.getPlayer().getVariant() != 9) {
                            currentMove = 1;
                            setVariantAndTime((byte) 1, time);
                        } else {
                            randomizeMode(time);
                        }
                    } else {
                        randomizeMode(time);
                    }
                }
                break;
            case 1:
                // Move 0 lines up on the player's row and shoots in variant 2. Move 1 lines up and
                // enters variant 17, animation 2 with contact damage. Move 2 flies to targetY2,
                // half the screen height, and then shoots.
                switch (getCurrentMove()) {
                    case 0:
                        if (moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true)) {
                            setVariantAndTime((byte) 2, time);
                        }
                        break;
                    case 1:
                        if (moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true)) {
                            setVariantAndTime((byte) 17, time);
                        }
                        break;
                    case 2:
                        if (isHitting(getPosX(), targetY2, speed, time, false)) {
                            setVariantAndTime((byte) 2, time);
                        }
                        break;
                }
                break;
            case 2:
                if (isAnimDone(time)) {
                    setVariantAndTime((byte) 0, time);
                } else {
                    Frame frame;
                    if ((frame = getFrameRect(time, 1)) != null) {
                        // Each marked frame fires effect 21, and patternIndex steps through 0, 1
                        // and 2, then wraps.
                        if (canMove) {
                            spawnEffects(time, scene, getPosX() + frame.x, getPosY() + frame.y, 21, 1);
                            canMove = false;
                            patternIndex++;
                            patternIndex %= 3;
                        }
                    } else {
                        canMove = true;
                    }
                }
                break;
            case 4:
                if (isHitting(getPosX(), attackWidth, speed, time, false)) {
                    setVariantAndTime((byte) 0, time);
                }
                break;
            case 5:
                finishDeath(time);
                break;
            case 7:
                if (isAnimDone(time)) {
                    setAlive(false);
                }
                break;
            case 15:
                // Variant 15 leaves toward (posX, attackWidth) and removes the dragon on arrival.
                if (isHitting(getPosX(), attackWidth, speed, time, false)) {
                    setAlive(false);
                }
                break;
            case 16:
                if (isAnimDone(time)) {
                    setVariantAndTime((byte) 0, time);
                }
                break;
            case 17:
                if (isAnimDone(time)) {
                    setVariantAndTime((byte) 0, time);
                } else {
                    strike(time, scene);
                }
                break;
        }
    }

    private void updateChase(long time, BattleScene scene) {
        if (inRange) {
            return;
        }
        // Kind 7 first lets go of a held actor that is a kind-0 actor that is over or a dying
        // Dragon. The state machine runs only on ticks where no such release happens.
        if (getParent() != null && ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle()))) {
            if (getParent().getKind() == 1) {
                getParent().performAction(time, 7);
            }
            getParent().setParent(null);
            setParent(null);
        } else {
            switch (getVariant()) {
                case 0:
                    // After attackTimer (2000 ms) the dragon jumps to a random x and enters
                    // variant 1, whose entry sets y to 38.
                    if (time - timeBase > attackTimer) {
                        setPosX(FixedMath.randomInt(0, 360));
                        setVariantAndTime((byte) 1, time);
                    }
                    break;
                case 1:
                    // Variant 1 tracks the player's x on its own row. Box 3 is made 522 px tall,
                    // reaching down from its own y, and the same target rules as kind 12 apply.
                    isHitting(scene.getPlayer().getPosX(), getPosY(), speed, time, false);
                    Frame frame = getFrameRect(time, 3);
                    frame.height = 522;
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9) {
                        targetX2 = getPosX();
                        targetY2 = scene.getPlayer().getPosY();
                        startX = getPosX();
                        startY = getPosY();
                        arrived = false;
                        wandering = false;
                        setVariantAndTime((byte) 2, time);
                    } else {
                        Actor[] actors = BattleScene.actors;
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                        && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 5
                                        && actors[i].getCounter() != 6 && actors[i].getCounter() != 12 && actors[i].getCounter() != 31
                                        && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                    targetX2 = getPosX();
                                    targetY2 = actors[i].getPosY();
                                    startX = getPosX();
                                    startY = getPosY();
                                    arrived = false;
                                    wandering = false;
                                    setVariantAndTime((byte) 2, time);
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (!arrived) {
                        // The descent goes to (targetX2, targetY2) at speed 12, and reaching it
                        // empty plays animation 6. A catch of the player (not in variant 9 and not
                        // over) or of a live kind-1 Dragon plays animation 0, links both actors,
                        // sends event 7 and sets the gauge to 50.
                        if (isHitting(targetX2, targetY2, 12, time, false)) {
                            arrived = true;
                            setAnimation(6, false, time);
                        }
                        if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9 && !scene.getPlayer().isOver()) {
                            arrived = true;
                            wandering = true;
                            setAnimation(0, false, time);
                            setParent(scene.getPlayer());
                            scene.getPlayer().setParent(this);
                            getParent().handleEvent(time, 7);
                            setPercent(50);
                        } else {
                            Actor[] actors = BattleScene.actors;
                            for (int i = 0; i < actors.length; i++) {
                                if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                        && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 5
                                        && actors[i].getCounter() != 6 && actors[i].getCounter() != 12 && actors[i].getCounter() != 31
                                        && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                    arrived = true;
                                    wandering = true;
                                    setPercent(50);
                                    setAnimation(0, false, time);
                                    setParent(actors[i]);
                                    actors[i].setParent(this);
                                    getParent().handleEvent(time, 7);
                                    break;
                                }
                            }
                        }
                    } else if (isAnimDone(time)) {
                        // The return leg uses the same speeds as tickState.
                        int returnSpeed = wandering ? 3 : 12;
                        // Back at the start with a catch: a kind-0 actor that is over, or a dying
                        // Dragon, is only let go after onHit(0, 0). Any other catch takes
                        // getIdleFrames with mask 10 and gets performAction 7, and the dragon
                        // enters variant 17. With no catch, the scan starts again from variant 1.
                        if (isHitting(startX, startY, returnSpeed, time, false)) {
                            if (wandering) {
                                if (getParent() != null) {
                                    if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                                            || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                        if (getParent().getKind() == 1) {
                                            getParent().performAction(time, 7);
                                        }
                                        wandering = false;
                                        getParent().onHit(0, 0, null, time);
                                        getParent().setParent(null);
                                        setParent(null);
                                    } else {
                                        getParent().onHit(getIdleFrames(), 10, null, time);
                                        getParent().performAction(time, 7);
                                        getParent().setParent(null);
                                        setParent(null);
                                        setVariantAndTime((byte) 17, time);
                                    }
                                }
                            } else {
                                setVariantAndTime((byte) 1, time);
                            }
                            arrived = false;
                            wandering = false;
                        } else if (wandering && getParent() != null) {
                            getParent().setPosX(getPosX());
                            getParent().setPosY(getPosY());
                            if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                                    || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                if (getParent().getKind() == 1) {
                                    getParent().performAction(time, 7);
                                }
                                wandering = false;
                                getParent().setParent(null);
                                setParent(null);
                            } else if (getPercent() <= 0) {
                                getParent().onHit(getIdleFrames() >> 1, 10, null, time);
                                getParent().performAction(time, 7);
                                getParent().setParent(null);
                                setParent(null);
                            }
                        }
                    }
                    break;
                case 4:
                    setVariantAndTime((byte) 1, time);
                    break;
                case 15:
                    // Variant 15 flies up to y 0 and removes the dragon. Any held actor is let go
                    // first, and gets performAction 7 unless it is a kind-0 actor that is over.
                    if (isHitting(getPosX(), 0, speed, time, false)) {
                        if (getParent() != null) {
                            if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                if (getParent().getKind() == 1) {
                                    getParent().performAction(time, 7);
                                }
                                getParent().setParent(null);
                                setParent(null);
                            } else {
                                getParent().performAction(time, 7);
                                getParent().setParent(null);
                                setParent(null);
                            }
                        }
                        setAlive(false);
                    }
                    break;
                case 17:
                    if (isAnimDone(time)) {
                        // After variant 17 ends, the parent becomes scene.owner rather
                        // than staying null.
                        setParent(scene.owner);
                        setVariantAndTime((byte) 0, time);
                    }
                    break;
            }
        }
    }

    /**
     * Ends an attack state: once the current animation has finished, moveType becomes -1 and the
     * dragon returns to variant 0. Until then it does nothing.
     */
    private void chooseRandomAction(long time) {
        if (isAnimDone(time)) {
            moveType = -1;
            setVariantAndTime((byte) 0, time);
        }
    }


	private void moveAndExit(long time, BattleScene scene) {
		if (inRange) {
			return;
		}

		// Kind 31 scrolls first, then deals contact damage with mask 0 and removes itself on a
		// hit. The closing check adds frame.x to the right edge that scrollAndDespawn used.
		scrollAndDespawn(time, scene);

		switch (getVariant()) {
		case 0:
			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().onHit(getIdleFrames(), 0, overlapRect(time, scene.getPlayer(), 0, 0), time);
				setAlive(false);
			}
			break;
		case 4:
			setVariantAndTime((byte) 0, time);
			break;
		}

		Frame frame = getFrameRect(time, 0);
		if (frame != null) {
			if (getPosX() + frame.x + frame.width < 0) {
				setAlive(false);
			}
		} else {
			if (getPosX() < 0) {
				setAlive(false);
			}
		}
	}

	private void idleWander(long time, BattleScene scene) {
		if (inRange) {
			return;
		}

		// Kind 47 scrolls. On player contact it deals getIdleFrames with mask 0 and plays its
		// variant 5 animation before removal. Variant 4 waits for entry animation 15 before
		// variant 0 starts.
		scrollAndDespawn(time, scene);

		switch (getVariant()) {
		case 0:
			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().onHit(getIdleFrames(), 0, overlapRect(time, scene.getPlayer(), 0, 0), time);
				setVariantAndTime((byte) 5, time);
			}
			break;
		case 4:
			if (isAnimDone(time)) {
				setVariantAndTime((byte) 0, time);
			}
			break;
		case 5:
			if (isAnimDone(time)) {
				setAlive(false);
			}
			break;
		}

		Frame frame = getFrameRect(time, 0);
		if (frame != null) {
			if (getPosX() + frame.x + frame.width < 0) {
				setAlive(false);
			}
		} else {
			if (getPosX() < 0) {
				setAlive(false);
			}
		}
	}

	private void approach(long time, BattleScene scene) {
		if (inRange) {
			return;
		}

		// Kinds 5 and 6 start from a lane edge chosen in variant 4 and fly straight across.
		// Variant 0 sets the flight vector, and variant 2 adds it every tick.
		switch (getVariant()) {
		case 0:
			if (time - timeBase > 500) {
				// The launch begins 500 ms after the last state entry set timeBase. A dragon on
				// the top row (y 38 plus half its height) switches to the stone sprite, moves to
				// half the stone height and falls at speed. Any other is moved to x 360 plus half
				// the stone width and flies left at speed.
				if (getPosY() == 38 + (getRenderer().getHeight(animId, 0) >> 1)) {
					setRenderer(scene.stone);
					setAnimation(0, true, time);
					setPosY((getRenderer().getHeight(0, 0) >> 1));
					setTargetX(0);
					setTargetY(speed);
				} else {
					setRenderer(scene.stone);
					setAnimation(0, true, time);
					setPosX(360 + (getRenderer().getWidth(0, 0) >> 1));
					setTargetX(-speed);
					setTargetY(0);
				}
				setVariantAndTime((byte) 2, time);
			}
			break;
		case 2:
			// The projectile is removed past x 0 or below y 560. On contact the player is hit with
			// animation 7 for a leftward flight or 8 for a downward one, and variant 7 keeps the
			// projectile moving until isAnimDone reports the end.
			if (getPosX() < 0 || getPosY() > 560) {
				setAlive(false);
			} else {
				if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
					int animNo = 7;
					if (getTargetY() > 0) {
						animNo = 8;
					}
					scene.getPlayer().onHit(getIdleFrames(), animNo, overlapRect(time, scene.getPlayer(), 0, 0), time);
					setVariantAndTime((byte) 7, time);
				} else {
					setPosX(getPosX() + getTargetX());
					setPosY(getPosY() + getTargetY());
				}
			}
			break;
		case 4:
			// A kind-6 dragon placed while Targeter.target points to another actor avoids that
			// actor's lane. It copies the target's orientation (the top row means horizontal) and
			// re-rolls the lane until it differs. Targeter.target is cleared afterwards.
			if (getCounter() == 6 && Targeter.target != null && Targeter.target != this) {
				boolean horz = (Targeter.target.getPosY() == 38 + (getRenderer().getHeight(animId, 0) >> 1)) ? true : false;
				int dir = FixedMath.randomInt(1, 3);
				if (horz) {
					while (alignOffset(dir, true, 360) == Targeter.target.getPosX()) {
						dir = FixedMath.randomInt(1, 3);
					}
					setPosX(0 + alignOffset(dir, true, 360));
					setPosY(38 + (getRenderer().getHeight(animId, 0) >> 1));
				} else {
					while (38 + alignOffset(dir, false, 522) == Targeter.target.getPosY()) {
						dir = FixedMath.randomInt(1, 3);
					}
					setPosX(360 - (getRenderer().getWidth(animId, 0) >> 1));
					setPosY(38 + alignOffset(dir, false, 522));
				}

				Targeter.target = null;
			} else {
				// Otherwise the orientation is random: horizontal when the roll in 0..882 is below
				// 360, and 882 equals 360 + 522. Horizontal lanes sit on the top row at an x from
				// alignOffset; vertical lanes sit inside the right edge, inset by half the width,
				// at a y from alignOffset.
				boolean horz = (FixedMath.randomInt(0, 882) < 360) ? true : false;
				int dir = FixedMath.randomInt(1, 3);
				if (horz) {
					setPosX(0 + alignOffset(dir, true, 360));
					setPosY(38 + (getRenderer().getHeight(animId, 0) >> 1));
				} else {
					setPosX(360 - (getRenderer().getWidth(animId, 0) >> 1));
					setPosY(38 + alignOffset(dir, false, 522));
				}
			}
			setVariantAndTime((byte) 0, time);
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			} else {
				setPosX(getPosX() + getTargetX());
				setPosY(getPosY() + getTargetY());
			}
			break;
		}
	}

	private void waitAndFire(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		// Shared state set for kinds 16, 29 and 30, and the fallback for pursueAndHit,
		// rushWithWave, rush and fireBreath. Variant 4 walks a waypoint route and fires effect 23
		// at marked frames while animation 4 plays; variant 19 alternates attack and rest.
		switch (getVariant()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			updateDive(time, scene, moveType);
			break;
		case 2:
			startCharge(time, scene);
			break;
		case 3:
			updateHover(time, scene);
			break;
		case 4:
			if (animId != 4) {
				faceTarget(time);
			}

			// The route walk matches kind 17's in think, with animation 4 as the attack. After the
			// last waypoint, move 0 is set and the next action is chosen.
			if (isHitting(DataTables.getTable()[targetRange][shortTrigger][0] * 360 / 100, 38 + DataTables.getTable()[targetRange][shortTrigger][1] * 522 / 100, speed, time, false)) {
				if (DataTables.getTable()[targetRange][shortTrigger].length == 3 && DataTables.getTable()[targetRange][shortTrigger][2] == 1) {
					patternIndex = 0;
					setAnimation(4, false, time);
				}
				shortTrigger++;
				if (shortTrigger >= DataTables.getTable()[targetRange].length) {
					currentMove = 0;
					decideNextAction(time);
				}
			}

			if (animId == 4) {
				if (isAnimDone(time)) {
					patternIndex = 0;
					setAnimation(0, true, time);
				} else {
					Frame frame = getFrameRect(time, 1);
					if (frame != null) {
						if (canMove) {
							spawnEffects(time, scene, getPosX() + frame.x, getPosY() + frame.y, 23, 1);
							patternIndex++;
							canMove = false;
						}
					} else {
						canMove = true;
					}
				}
			}
			break;
		case 5:
			finishDeath(time);
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			}
			break;
		case 15:
			updateChase(time);
			break;
		case 16:
			turnBody(time);
			break;
		case 19:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;					
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				accumulateTicks(time);

				spawnEffects(time, scene);
				
				if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
				}				
			}			
			break;
		}
	}

	private void glide(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 2:
			// Variant 2 flies straight by the target velocity, and leaving x < 0 or the 38..560
			// band removes the dragon. wandering is cleared on variant 2 entry, so contact damage
			// lands at most once per flight.
			setPosX(getPosX() + getTargetX());
			setPosY(getPosY() + getTargetY());

			if (getPosX() < 0) {
				setAlive(false);
			}

			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			if (!wandering && checkOverlap(time, scene.getPlayer(), 3, 0)) {
				scene.getPlayer().onHit(getIdleFrames(), 5, overlapRect(time, scene.getPlayer(), 3, 0), time);
				wandering = true;
			}
			break;
		default:
			followPathLoop(time, actors, scene);
			break;
		}
	}

	private void hover(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		// Variant 3 alternates rest and attack. While resting it waits elapsed ms from lastTick.
		// Otherwise it lines up on the player's row, plays animation 4 and tests the beam through
		// checkHit on every tick of the marked frame. repeatCount rises by two when the animation
		// ends.
		switch (getVariant()) {
		case 3:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;					
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				if (animId == 0) {
					if (moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true)) {
						setAnimation(4, false, time);
					}
				} else if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
					repeatCount++;
				} else {
					Frame frame = getFrameRect(time, 1);
					if (frame != null) {
						targetY2 = getPosY() + frame.y + (frame.height >> 1);
						checkHit(time, scene, frame);
					}					
				}				
			}
			break;
		case 4:
			dive(time, scene);
			break;
		default:
			followPathLoop(time, actors, scene);
			break;
		}
	}

	/**
	 * Works like hover, with two differences: this method does not check inRange itself (think
	 * does), and the dragon keeps tracking the player's row while animation 4 plays.
	 */
	private void hoverAndAttack(long time, Actor[] actors, BattleScene scene) {
		switch (getVariant()) {
		case 3:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;					
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				if (animId == 0) {
					if (moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true)) {
						setAnimation(4, false, time);
					}
				} else if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
					repeatCount++;
				} else {
					moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true);

					Frame frame = getFrameRect(time, 1);
					if (frame != null) {
						targetY2 = getPosY() + frame.y + (frame.height >> 1);
						checkHit(time, scene, frame);
					}					
				}				
			}
			break;
		case 4:
			dive(time, scene);
			break;
		default:
			followPathLoop(time, actors, scene);
			break;
		}
	}

	private void followPathLoop(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			updateDive(time, scene, moveType);
			break;
		case 2:
			startCharge(time, scene);
			break;
		case 3:
			updateHover(time, scene);
			break;
		case 4:
			if (animId != 4) {
				faceTarget(time);
			}

			// At the last waypoint, arrived is set and the index is held at the last entry, so
			// later ticks keep targeting it without restarting its attack. The next action is
			// chosen only after attack animation 4, if playing, has ended.
			if (isHitting(DataTables.getTable()[targetRange][shortTrigger][0] * 360 / 100, 38 + DataTables.getTable()[targetRange][shortTrigger][1] * 522 / 100, speed, time, false)) {
				if (DataTables.getTable()[targetRange][shortTrigger].length == 3 && DataTables.getTable()[targetRange][shortTrigger][2] == 1 && !arrived) {
					patternIndex = 0;
					setAnimation(4, false, time);
				}
				shortTrigger++;
				if (shortTrigger >= DataTables.getTable()[targetRange].length) {
					arrived = true;
					shortTrigger = (short) (DataTables.getTable()[targetRange].length - 1);
					if (animId != 4 || isAnimDone(time)) {
						currentMove = 0;
						decideNextAction(time);
						arrived = false;
					}
				}
			}

			if (animId == 4) {
				if (isAnimDone(time)) {
					patternIndex = 0;
					setAnimation(0, true, time);
				} else {
					// While animation 4 plays, the two-argument spawnEffects fires once per marked
					// frame.
					spawnEffects(time, scene);
				}
			}
			break;
		case 5:
			finishDeath(time);
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			}
			break;
		case 15:
			updateChase(time);
			break;
		case 16:
			turnBody(time);
			break;
		case 19:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;					
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				accumulateTicks(time);

				spawnEffects(time, scene);
				
				if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
				}				
			}			
			break;
		}
	}

	private void fireBreath(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 3:
		case 19:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				// Variants 3 and 19 spray twelve type-26 effects at each marked frame, then rest
				// for elapsed ms. Variant 4 is a waypoint route that drops minions.
				Frame frame = getFrameRect(time, 1);
				if (frame != null) {
					if (canMove) {
						spawnEffects(time, scene, getPosX() + frame.x, getPosY() + frame.y, 26, 12);
						canMove = false;
					}
				} else {
					canMove = true;
				}

				if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
				}
			}
			break;
		case 4:
			spawnWave(time, scene, actors);
			break;
		default:
			waitAndFire(time, actors, scene);
			break;
		}
	}

	private void pursueAndHit(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 2: {
			// Variant 2 chases the front middle of the player's frame: its right edge at its
			// vertical centre. The tolerance is three quarters of box 4's width and its full
			// height. Without box 4, it chases a point 30 px right of the player within a 10 by 30
			// box.
			Frame frame = getFrameRect(time, 4);
			if (frame != null) {
				// Aim at the front middle of the player's current frame, if it has one
				Frame playerFrame = scene.getPlayer().getFrameRect(time, 0);
				int destX;
				int destY;
				if (playerFrame != null) {
					destX = scene.getPlayer().getPosX() + playerFrame.x + playerFrame.width;
					destY = scene.getPlayer().getPosY() + playerFrame.y + (playerFrame.height >> 1);
				} else {
					destX = scene.getPlayer().getPosX() + 30;
					destY = scene.getPlayer().getPosY();
				}
				moveWithinBounds(destX, destY, speed, 3 * (frame.width >> 2), frame.height, false, time, false);
			} else {
				moveWithinBounds(scene.getPlayer().getPosX() + 30, scene.getPlayer().getPosY(), speed, 10, 30, false, time, false);
			}

			// The first overlap of box 4 starts a 3000 ms fuse in lastTick, and the fuse keeps
			// running even if contact is lost. When it expires, the player is hit with mask 7 only
			// if still overlapping, and the dragon enters variant 5 as struck.
			if (checkOverlap(time, scene.getPlayer(), 4, 0)) {
				if (!wandering) {
					wandering = true;
					lastTick = time;
				}
			} else if (!wandering) {
				lastTick = time;
			}

			if (time - lastTick >= 3000) {
				if (checkOverlap(time, scene.getPlayer(), 4, 0)) {
					scene.getPlayer().onHit(getIdleFrames(), 7, overlapRect(time, scene.getPlayer(), 4, 0), time);
				}
				setVariantAndTime((byte) 5, time);
				struck = true;
			}
			break;
		}
		case 4:
			spawnWave(time, scene, actors);
			break;
		default:
			waitAndFire(time, actors, scene);
			break;
		}
	}

	private void rushWithWave(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 2:
			// Straight flight: leaving x 0..360 or y 38..560 removes the dragon. Contact hits the
			// player with mask 7 and ends in variant 5 as struck.
			setPosX(getPosX() + getTargetX());
			setPosY(getPosY() + getTargetY());

			if (getPosX() > 360 || getPosX() < 0) {
				setAlive(false);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().onHit(getIdleFrames(), 7, overlapRect(time, scene.getPlayer(), 0, 0), time);
				setVariantAndTime((byte) 5, time);
				struck = true;
			}
			break;
		case 4:
			spawnWave(time, scene, actors);
			break;
		default:
			waitAndFire(time, actors, scene);
			break;
		}
	}

	private void rush(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 2:
			// Same flight as rushWithWave, but without the minion drop in variant 4.
			setPosX(getPosX() + getTargetX());
			setPosY(getPosY() + getTargetY());

			if (getPosX() > 360 || getPosX() < 0) {
				setAlive(false);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().onHit(getIdleFrames(), 7, overlapRect(time, scene.getPlayer(), 0, 0), time);
				setVariantAndTime((byte) 5, time);
				struck = true;
			}
			break;
		default:
			waitAndFire(time, actors, scene);
			break;
		}
	}

	private static int alignOffset(int rowCol, boolean isRow, int isWidth) {
		PackedSprite ps = Game.scene().stone;
		// Returns a lane position along a span of isWidth. Value 2 is the centre, 1 is half of the
		// margin beside a centred stone, and any other value mirrors that from the far end. For
		// example, a 360 span and a 40-wide stone give temp = 160, so 1 maps to 80, 2 to 180 and 3
		// to 280.
		if (rowCol == 2) {
			return isWidth >> 1;
		}
		int temp = 0;
		if (isRow) {
			temp = (isWidth - ps.getWidth(0, 0)) >> 1;
		} else {
			temp = (isWidth - ps.getHeight(0, 0)) >> 1;
		}
		if (rowCol == 1) {
			return temp >> 1;
		}
		return isWidth - (temp >> 1);
	}

	private void update(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			// Kinds 42 and 44: moveType 1 closes on a point 20 px right of the player within a 40
			// by 10 box. It holds with animation 5 while no more than 2000 ms have passed since
			// lastTick, then chooses its next action. Other move types head for the knock-back
			// point.
			if (moveType == 1) {
				if (moveWithinBounds(scene.getPlayer().getPosX() + 20, scene.getPlayer().getPosY(), getMoveSpeed(), 40, 10, false, time, true)) {
					if ((time - lastTick) <= 2000) {
						setAnimation(5, true, time);
					} else {
						currentMove = moveType;
						decideNextAction(time);
					}
				}
			} else {
				if (moveWithinBounds(angleTarget, angleSpeed, getMoveSpeed(), 0, 60, true, time, true)) {
					currentMove = moveType;
					decideNextAction(time);
				}
			}
			break;
		case 4:
			if (isHitting(targetRange, attackWidth, speed, time, false)) {
				if (isTimedOut()) {
					setVariantAndTime((byte) 0, time);
					lastTick = time;
				}
				frozen = true;
			}
			updateDirection(time);
			break;
		case 5:
			if (time - timeBase > 5000) {
				emitDeathEffects(time);
			} else {
				refreshHits(time);
			}
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			}
			break;
		case 8:
			Frame frame = getFrameRect(time, 1);
			if (frame != null) {
				if (canMove) {
					// Each marked frame spawns eight type-31 effects at the dragon's anchor rather
					// than at the frame.
					spawnEffects(time, scene, getPosX(), getPosY(), 31, 8);
					canMove = false;
				}
			} else {
				canMove = true;
			}
			chooseRandomAction(time);
			break;
		case 9:
			// Variant 9 is a dash by the target velocity. Leaving the play area on either axis
			// counts a pass in patternIndex and chooses again, and both checks can fire on one
			// tick. Contact hits with getWalkFrames and mask 5.
			setPosX(getPosX() + getTargetX());
			setPosY(getPosY() + getTargetY());

			if (getPosX() > 360 || getPosX() < 0) {
				patternIndex++;
				decideNextAction(time);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				patternIndex++;
				decideNextAction(time);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().onHit(getWalkFrames(), 5, overlapRect(time, scene.getPlayer(), 0, 0), time);
			}
			break;
		case 10:
			if (isAnimDone(time)) {
				// Variants 10 and 13 are a teleport pair. When animation 10 ends, the dragon
				// appears 30 px right of the player and up to 30 px above. When animation 13 ends,
				// it moves to a random x in 0..360 and y in 38..560. It strikes on every tick of
				// variant 13.
				setPosX(scene.getPlayer().getPosX() + 30);
				setPosY(scene.getPlayer().getPosY() - FixedMath.randomInt(0, 30));
				setVariantAndTime((byte) 13, time);
			}
			break;
		case 13:
			if (isAnimDone(time)) {
				setPosX(0 + FixedMath.randomInt(0, (360 << 1) - 360));
				setPosY(38 + FixedMath.randomInt(0, (522 << 1) - 522));
				setVariantAndTime((byte) 14, time);
			}
			strike(time, scene);
			break;
		case 14:
			chooseRandomAction(time);
			break;
		case 16:
			turnBody(time);
			break;
		}
	}

	private void strike(long time, BattleScene scene) {
		// Contact damage: getIdleFrames with mask 5 whenever box 3 overlaps the player.
		if (checkOverlap(time, scene.getPlayer(), 3, 0)) {
			scene.getPlayer().onHit(getIdleFrames(), 5, overlapRect(time, scene.getPlayer(), 3, 0), time);
		}
	}

	private void updateGuard(long time, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getVariant()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			updateDive(time, scene, moveType);
			break;
		case 4:
			followRoute(time);
			break;
		case 5:
			finishDeath(time);
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			}
			break;
		case 15:
			updateChase(time);
			break;
		case 16:
			turnBody(time);
			break;
		case 19:
			if (wandering) {
				if (time - lastTick >= elapsed) {
					wandering = false;					
					decideNextAction(time);
				} else {
					accumulateTicks(time);
				}
			} else {
				accumulateTicks(time);

				spawnEffects(time, scene);
				
				if (isAnimDone(time)) {
					repeatCount++;
					wandering = true;
					lastTick = time;
					setAnimation(0, true, time);
				}				
			}			
			break;
		}
	}

	/**
	 * Ends a capture. A held kind-0 actor that is over is only unlinked from this side; any other
	 * gets performAction 9 and both links are cleared. Variant 23 follows in both cases.
	 */
	private void finishCapture(long time) {
		if (getParent() != null) {
			if (getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) {
				setParent(null);
			} else {
				getParent().performAction(time, 9);
				getParent().setParent(null);
				setParent(null);
			}
		}
        
		setVariantAndTime((byte) 23, time);
	}

	private void moveGuide(long now, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}
		// Kind 2. Returns and breaks lead to the same place, since nothing follows the switch.
		switch (getVariant()) {
		case 0:
			idleCheck(now);
			return;
		case 1:
			updateDive(now, scene, moveType);
			return;
		case 2:
			startCharge(now, scene);
			return;
		case 3:
			updateHover(now, scene);
			return;
		case 4:
			followRoute(now);
			return;
		case 5:
			finishDeath(now);
			return;
		case 7:
			if (isAnimDone(now)) {
				setAlive(false);
			}
			break;
		case 15:
			updateChase(now);
			return;
		case 16:
			turnBody(now);
			return;
		case 19:
			if (wandering) {
				if (now-lastTick>=elapsed) {
					wandering = false;
					decideNextAction(now);
					return;
				}
				accumulateTicks(now);
				return;
			}		
			accumulateTicks(now);
			spawnEffects(now, scene);
			if (isAnimDone(now)) {
				repeatCount++;
				wandering = true;
				lastTick = now;
				setAnimation(0, true, now);
			}
			break;
		case 20:
			if(wandering){
				if(now-lastTick>=elapsed){
					wandering=false;
					decideNextAction(now);
					return;
				}
				accumulateTicks(now);
				return;
			}
			
			// Variant 20 spawns one kind-35 minion per marked frame in the first free slot. The
			// minion uses enemy09, this dragon's speed and level and table row 17, and is recorded
			// as this dragon's parent.
			final Frame f=getFrameRect(now, 1);
			if(f!=null){
				if(canMove){
					for (int i = 0; i < actors.length; i++) {
						if (actors[i]!= null && (actors[i].getAlive() || !(actors[i] instanceof Dragon))) {
							continue;
						}
						
						if (actors[i] == null) {
							actors[i] = new Dragon();
						}
						final Monster g=(Monster) actors[i];
						g.setRenderer(scene.enemy09);
						g.setCounter(35);
						g.tick(now, 1);
						g.setVariantAndTime((byte) 0, now);
						g.setPosX(getPosX() + f.x + (f.width >> 2));
						g.setPosY(getPosY() + f.y + f.height);
						g.speed = speed;
						g.monsterLevel = monsterLevel;
						g.loadFromTable((short) 17,(short)g.monsterLevel);
						setParent(g);
						break;
					}
					canMove = false;
					patternIndex++;
				}
			}else{
				canMove=true;
			}
			if(isAnimDone(now)){
				repeatCount++;
				wandering=true;
				lastTick=now;
				setAnimation(0, true, now);
			}
			return;
		default:
			break;
		}
	}

	private void moveSimple(long now, BattleScene scene) {
		if (inRange) {
			return;
		}
		switch (getVariant()) {
		case 0:
			idleCheck(now);
			return;
		case 1:
			updateDive(now, scene, moveType);
			return;
		case 2:
			startCharge(now, scene);
			return;
		case 3:
			updateHover(now, scene);
			return;
		case 4:
			followRoute(now);
			return;
		case 5:
			finishDeath(now);
			return;
		case 7:
			if (isAnimDone(now)) {
				setAlive(false);
			}
			break;
		case 15:
			updateChase(now);
			return;
		case 16:
			turnBody(now);
			return;
		case 19:
			if (wandering) {
				if (now-lastTick>=elapsed) {
					wandering = false;
					decideNextAction(now);
					return;
				}
				accumulateTicks(now);
				return;
			}		
			accumulateTicks(now);
			spawnEffects(now, scene);
			if (isAnimDone(now)) {
				repeatCount++;
				wandering = true;
				lastTick = now;
				setAnimation(0, true, now);
			}
			break;
		default:
			break;
		}
	}

	private void finishDeath(long now) {
		// Runs once both the death animation and the overhead label started at lastHitTime have
		// finished. A dragon that rammed the player is just removed. Any other fires its
		// projectiles and bursts.
		if (isAnimDone(now) && overheadSprite.isFinished(0, (int) (now - lastHitTime))) {
			final Frame f = getFrameRect(now, 0);
			if (struck) {
				setAlive(false);
			} else {
				// With a fatalHitMask of 0 a single shot fires. Otherwise four shots fire. Both paths
				// enter variant 7, which removes the dragon once the animation ends.
				if (fatalHitMask==0) {
					spawnProjectile(now, f, 2);
					setVariantAndTime((byte) 7, now);
					setAnimation(12, false, now);
				} else {
					spawnProjectile(now, f, 2);
					spawnProjectile(now, f, 2);
					spawnProjectile(now, f, 1);
					spawnProjectile(now, f, 0);
					setVariantAndTime((byte) 7, now);
					setAnimation(2, false, now);
				}
				spawnBurst(now, f);
			}
			// The same call enters variant 7, whose handlers only wait to remove the dragon, so
			// the reward is paid once.
			if (!struck) {
				Game.scene().getPlayer().registerHit(computeKillReward());
			}
		}
	}

	private void turnBody(long now) {
		int glide;
		// Knock-back in variant 16. While the cosine of half the time since lastTick, shifted by
		// moveLimit (1 for light hits, 4 for mask 4), stays non-negative, it is added to posX. x
		// is clamped so the right half of the body stays inside x 360, and the dragon eases toward
		// row moveFrames. Once the hurt animation ends, lastTick is reset and the dragon idles.
		if ((glide = FixedMath.cos((int) ((now - lastTick) / 2L)) << moveLimit) >= 0 && !inRange) {
			posX += glide;
			final Frame f=getFrameRect(now, 0);
			if(getPosX()+(f.width>>1)>=360){
				setPosX(360-(f.width>>1));
			}
			isHitting(getPosX(), moveFrames, speed, now, true);
			return;
		}
		if (isAnimDone(now)) {
			lastTick = now;
			setVariantAndTime((byte) 0, now);
		}
	}

	public final void handleEvent(long now, int cmd) {
		// Events are ignored in death (variant 5) and removal (variant 7). An accepted event
		// records cmd for drawAura and sets inRange, which freezes most state updates until
		// performAction clears it.
		if (getVariant() != 5 && getVariant() != 7) {
			lastCommand = cmd;
			inRange = true;
			switch (getCounter()) {
			case 7:
				// On cmd 6, a kind-7 dragon holding a kind-0 actor stops carrying it. A kind-12
				// dragon also unlinks both sides and returns through variant 18.
				if(cmd== 6 && getParent() != null && getParent().getKind()==0 ){
					wandering =false;
				}
				break;
			case 12:
				if(cmd== 6 && getParent() != null && getParent().getKind()==0 ){
					getParent().setParent(null);
					setParent(null);
					wandering =false;
					setVariantAndTime((byte) 18, now);
				}
				break;
			default:
				break;
			}
			// Commands 3, 0 and 4 choose the aura drawn over the held dragon, timed from now. Only
			// cmd 4's aura is mirrored.
			if (cmd == 3) {
				auraSprite = Game.scene().bing;
				auraTime = now;
				flipped = false;
			} else if (cmd == 0) {
				auraSprite = Game.scene().enemyFire;
				auraTime = now;
				flipped = false;
			} else if (cmd == 4) {
				auraSprite = Game.scene().enemyLei;
				auraTime = now;
				flipped = true;
			}

			// Every other event resets the state to idle, except cmd 5 and 6 and projectile kinds
			// 5 and 6, which keep their flight.
			if (cmd != 5 && cmd != 6 && getCounter()!= 5&& getCounter()!=6) {
				setVariantAndTime((byte) 0, now);
			}
		}
	}

	public final void performAction(long now, int sourceType) {
		// Ends a hold started by handleEvent. Sources 0, 1, 3 and 4 first apply the player's
		// special damage with mask 9 through onHit; other sources only release. inRange is cleared
		// after onHit, and the pending flag is set for the update helpers.
		lastCommand = -1;
		switch (sourceType) {
		case 0:
		case 1:
		case 3:
		case 4:
			canAttack = false;
			onHit(Game.scene().getPlayer().getSpecialDamage(), 9, null, now);
			break;
		default:
			break;
		}
		inRange = false;
		setPendingAction(true);
	}
	
	private void spawnEffects(long now, BattleScene scene) {
		// Fires one projectile per appearance of the marked frame from the first free slot of
		// BattleScene.effects (null or dead), and a null slot gets a new Dragon3. What the
		// projectile becomes depends on this dragon's kind, and it is then placed at the marked
		// frame's centre.
		final Frame f = getFrameRect(now, 1);
		if (f != null) {
			if (canMove) {
				final Actor[] slashes = BattleScene.effects;
				for (int i = 0; i < slashes.length; i++) {
					if (slashes[i] != null && slashes[i].getAlive()) {
						continue;
					}
					if (slashes[i] == null) {
						slashes[i] = new Dragon3();
					}
					switch (getCounter()) {
					case 0:
					case 13:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 27:
						// With alive2 set, these kinds fire a fire02 projectile carrying
						// getSpriteFrames as damage. Without it they spawn four type-20 effects at
						// the frame corner instead, and the slot is still positioned below.
						if(alive2){
							slashes[i].setRenderer(scene.fire02);
							slashes[i].tick(now, 1);
							((Dragon3) slashes[i]).damage=getSpriteFrames();	
						}else{
							spawnEffects(now, scene, getPosX() + f.x,getPosY() + f.y, 20, 4);
						}
						break;
					case 1:
					case 2:
					case 16:
					case 17:	
					case 24:
						// These kinds shoot only in variant 3 and variant 19, each with its own
						// sprite.
						if (getVariant()== 3) {
							spawnTargetedEffect(scene.dandan, now, scene,slashes[i], 5, 14);
						}else if(getVariant()== 19){
							spawnSimpleEffect(scene.sparkSprite, now, slashes[i]);	
						}
						break;
					case 8:
						spawnTargetedEffect(scene.dandan, now, scene,slashes[i], 5, 14);
						break;
					case 11:
						slashes[i].setRenderer(scene.enemy12);
						slashes[i].tick(now, 7);
						slashes[i].setCounter(22);
						((Dragon3) slashes[i]).damage=getDeadFrames();	
						break;
					case 14:
						spawnTargetedEffect(scene.dandan, now, scene,slashes[i], 5, 14);
						break;
					case 15:
						spawnSimpleEffect(scene.sparkSprite, now, slashes[i]);
						break;
					case 23:
					case 33:
					case 34:
						spawnTargetedEffect(scene.fire03, now, scene, slashes[i], 5, 14);
						slashes[i].setAnimation(8, true, now);
						break;
					case 35:
					case 36:
					case 37:
						slashes[i].setRenderer(scene.enemy09);
						slashes[i].tick(now, 1);
						((Dragon3) slashes[i]).damage=getSpriteFrames();	
						slashes[i].setAnimation(8, true, now);
						break;
					default:
						break;
					}
					slashes[i].setPosX(getPosX() + f.x + (f.width >> 1));
					slashes[i].setPosY(getPosY() + f.y + (f.height >> 1));
					break;
				}
				// The latch and the shot count change even when no slot was free.
				canMove = false;
				patternIndex++;
			}
			
		} else {
			canMove = true;
		}
	}

	private void followRoute(long now) {
		// Walks the current waypoint route. After the last point, kinds 8, 14, 18 and 19 enter
		// variant 3, kind 15 enters variant 19, and the rest choose their next action.
		faceTarget(now);
		// path points are stored as percentages of the play area
		if (this.isHitting(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
				DataTables.getTable( )[targetRange][shortTrigger][1] * 522 / 100 + 38, speed, now, false)) {
			shortTrigger++;

			if (shortTrigger >= DataTables.getTable( )[targetRange].length) {
				currentMove = 0;
				if(getCounter()==14){
					setVariantAndTime((byte) 3, now);
				}else if(getCounter()==15){
					setVariantAndTime((byte) 19, now);
				}else if(getCounter()==18||getCounter()==19||getCounter()==8){
					setVariantAndTime((byte) 3, now);
				}else {
					decideNextAction(now);
				}
			}
		}

	}

	private void dive(long now, BattleScene scene) {
		// A route walk with animation 4 as the attack, as in waitAndFire. Here the beam is tested
		// through checkHit on every tick of the marked frame, and kind 41 rests in variant 3 at
		// the end of the route.
		if(animId!=4){
			faceTarget(now);
		}
		if (this.isHitting(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
				DataTables.getTable( )[targetRange][shortTrigger][1] * 522 / 100 + 38, speed, now,
				false)) {
			
			// a third value of 1 marks a point where the attack animation starts
			if (DataTables.getTable( )[targetRange][shortTrigger].length==3&&DataTables.getTable( )[targetRange][shortTrigger][2]==1) {
				patternIndex = 0;
				setAnimation(4, false, now);
			}
			shortTrigger++;
			if (shortTrigger >= DataTables.getTable( )[targetRange].length) {
				if(getCounter()==41){
					lastTick=now;
					setVariantAndTime((byte) 3, now);
				}else{
					currentMove = 0;
					decideNextAction(now);	
				}
			}
		}
		if (animId == 4) {
			if (isAnimDone(now)) {
				patternIndex = 0;
				setAnimation(0, true, now);
			}else {
				Frame f;
				if ((f = getFrameRect(now, 1)) != null) {
					checkHit(now, scene, f);
					targetY2 =getPosY() + (f.y<<1);
				}
			}
				
		}
	}
	
	private void checkHit(long now, BattleScene scene, Frame f) {
		// Tests a horizontal beam from the centre of frame f to x = -3 at the same height against
		// the player's box 0. A hit deals getSpriteFrames with mask 0.
		if (hitsRect(getPosX() + f.x + (f.width >> 1), getPosY() + f.y
				+ (f.height >> 1), -3,getPosY() + f.y + (f.height >> 1),
				scene.getPlayer(), scene.getPlayer().getFrameRect(now, 0))) {
			scene.getPlayer().onHit(getSpriteFrames(), 0, null, now);
		}
	}
	
	private void spawnWave(long now, BattleScene scene, Actor[] actor) {
		// At waypoints marked with a third entry of 1, one kind-31 minion (enemy10) dealing
		// getWalkFrames is dropped at the dragon's position in the first free slot of actor. The
		// route then continues at getMoveSpeed.
		if (this.isHitting(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
				DataTables.getTable( )[targetRange][shortTrigger][1] * 522 / 100 + 38, getMoveSpeed(), now,
				false)) {
			
			if (DataTables.getTable( )[targetRange][shortTrigger].length==3&&DataTables.getTable( )[targetRange][shortTrigger][2]==1) {
				patternIndex = 0;
				
				for (int i = 0; i < actor.length; i++) {
					if (actor[i] != null && (actor[i].getAlive() || !(actor[i] instanceof Dragon))) {
						continue;
					}

					if (actor[i] == null) {
						actor[i] = new Dragon();
					}
					
					Monster a=(Monster) actor[i];
					a.setRenderer(scene.enemy10);
					a.setCounter(31);
					a.tick(now, 1);
					a.setVariantAndTime((byte) 0,now); 
					a.setPosX(this.getPosX());
					a.setPosY(this.getPosY());
					a.setIdleFrames(getWalkFrames());
					break;
				}
			}
			shortTrigger++;

			if (shortTrigger >= DataTables.getTable( )[targetRange].length) {
				currentMove = 0;
				decideNextAction(now);
			}
		}

	}

	private void idleCheck(long now) {
		if (inRange) {
			lastTick = now;
		}
		// After attackTimer from lastTick, a boss enters variant 15 and others choose their next
		// action. The bob runs on every tick either way.
		if (now - lastTick > attackTimer) {
			if (isBoss) {
				setVariantAndTime((byte) 15, now);
			} else {
				decideNextAction(now);
			}
		}
		accumulateTicks(now);
	}

	private void startCharge(long now, BattleScene scene) {
		// Variant 2 deals contact damage with getWalkFrames and mask 5 while the animation runs.
		// When it ends, move type 1 starts in variant 1 and a repeat is counted.
		if (isAnimDone(now)) {
			moveType=1;
			setVariantAndTime((byte) 1, now);
			repeatCount++;
		}else{
			if(checkOverlap(now, scene.getPlayer(),3,0)){
				scene.getPlayer().onHit(getWalkFrames(), 5,overlapRect(now, scene.getPlayer(), 3,0), now);
			}
		}
	}

	/**
	 * Spawns a column of minions at x, starting at y and spaced by offset.
	 */
	private void spawnColumn(long now, BattleScene scene,Actor[] damages, int x, int y,int count,int offset,int timeType) {
		// Places count kind-47 minions (bottomSprite) in free slots at x, from y downward in steps
		// of offset; for example, count 3 and offset 30 from y 38 give 38, 68 and 98. timeType 0
		// puts them straight into variant 0; any other value leaves them in variant 4, where
		// idleWander waits for the entry animation. Only a complete column advances patternIndex
		// and lastTick.
		int added = 0;
		for (int i = 0; i < damages.length; i++) {
			if (damages[i] != null && (damages[i].getAlive() || !(damages[i] instanceof Dragon))) {
				continue;
			}

			if (damages[i] == null) {
				damages[i] = new Dragon();
			}
			Monster a=(Monster) damages[i];
			a.setRenderer(scene.bottomSprite);
			a.setCounter(47);
			a.tick(now, 1);
			if(timeType==0){
				a.setVariantAndTime((byte) 0,now); 
			}
			a.setPosX(x);
			a.setPosY(y + (added * offset));
			a.setIdleFrames(getSpriteFrames());

			if (++added > (count-1)) {
				patternIndex++;
				lastTick = now;
				break;
			}
		}
	}

	private void updateHover(long now, BattleScene scene) {
		// Rest then attack: rest lasts elapsed ms from lastTick. In animation 0 the dragon lines
		// up on the player's row, then plays animation 4 once, firing once per marked frame and
		// bobbing while it plays.
		if(wandering){
			if(now-lastTick>=elapsed){
				wandering=false;
				decideNextAction(now);
				return;
			}
			accumulateTicks(now);
			return;
		}
		if (animId==0) {
			if (moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, now,
					true)) {
				setAnimation(4, false, now);
			}
		} else {
			accumulateTicks(now);
			spawnEffects(now, scene);
			if (isAnimDone(now)) {
				repeatCount++;
				wandering=true;
				lastTick=now;
				setAnimation(0, true, now);
			}
		}
	}
	
	private void accumulateTicks(long now) {
		// The sine of a quarter of the time since lastTick is added to posY, not assigned, so the
		// offset builds up across ticks and its shape depends on lastTick.
		posY += FixedMath.sin((int) ((now - lastTick) >> 2));
	}

	private void updateTurn(long now, BattleScene scene, byte moveType) {
		// The moveType parameter hides the field. Move 1 closes on a point 20 px right of the
		// player within a 40 by 10 box and holds animation 0 until 2000 ms after lastTick. Other
		// moves head for the knock-back point and choose at once.
		if (moveType == 1) {
			if (moveWithinBounds(scene.getPlayer().getPosX() + 20,
					scene.getPlayer().getPosY(), getMoveSpeed(), 40, 10, false, now,
					true)) {
				if (now - lastTick> 2000) {
					currentMove = moveType;
					decideNextAction(now);
					return;
				}
				
				setAnimation(0, true, now);
				return;
			}
		} else if (moveWithinBounds(angleTarget, angleSpeed, getMoveSpeed(), 0,
				60, true, now, true)) {
			currentMove = moveType;
			decideNextAction(now);
		}

	}

	private void enterState(long now, byte moveType) {
		// Moves to the knock-back point (angleTarget, angleSpeed) with no tolerance box and
		// chooses the next action on arrival.
		if (moveWithinBounds(angleTarget, angleSpeed, getMoveSpeed(), 0, 0,
				true, now, false)) {
			currentMove = moveType;
			decideNextAction(now);
		}
	}

	private void updateDive(long now, BattleScene scene, byte moveType) {
		faceTarget(now);
		if (moveType == 1) {
			// For kinds other than 0, 20 to 23, 34, 35, 37 and 38, move 1 only moves horizontally
			// to angleTarget while the player has a frame, then waits until 2000 ms after lastTick
			// to choose. With no player frame nothing happens on that tick.
			if (getCounter()!=0&&getCounter()!=20&&getCounter()!=21&&getCounter()!=22&&getCounter()!=23
					&&getCounter()!=34&&getCounter()!=35&&getCounter()!=37&&getCounter()!=38
					){
				if (scene.getPlayer().getFrameRect(now, 0) != null) {
						if (isHitting(angleTarget, getPosY(), getMoveSpeed(),
								now, true)) {
							if (now - lastTick> 2000) {
								decideNextAction(now);
								return;
							}
							setAnimation(0, true, now);
						}
						return;
				}
			} else {
				// For the listed kinds, a pending action set by onHit first sends the dragon to
				// the knock-back point, then clears the flag and chooses with move 0. Otherwise
				// the dragon closes on a point 30 px right of the player within a 10 by 60 box and
				// chooses with move 1 2000 ms after lastTick.
				if (hasPendingAction()) {
					if (isHitting(angleTarget, angleSpeed, getMoveSpeed(), now,
							true)) {
						setPendingAction(false);
						currentMove = 0;
						decideNextAction(now);
						return;
					}
				} else if (scene.getPlayer().getFrameRect(now, 0) != null) {
						if (moveWithinBounds(scene.getPlayer().getPosX() + 30,
								scene.getPlayer().getPosY(), getMoveSpeed(),
								10, 60, false, now, true)) {
							if (now - lastTick> 2000) {
								currentMove = 1;
								decideNextAction(now);
								return;
							}
							setAnimation(0, true, now);
						}
						return;
				}
			}
		} else {
			// Any other move type returns to the knock-back point and chooses with move 0.
			if (isHitting(angleTarget, angleSpeed, getMoveSpeed(), now, true)) {
				currentMove = 0;
				decideNextAction(now);
			}
		}
	}

/**
 * A monster whose per-mode variant changes are handled in setVariantAndTime.
 */
    // Enters the given variant; what happens depends on the monster type.
    public final void setVariantAndTime(byte variant, long time) {

        // Each kind maps a requested variant to its animation and resets, and records it through
        // superSetVariantAndTime. A case that skips that call leaves the state unchanged, which is
        // how variant 6 and repeated death entries are refused.
        switch (getCounter()) {

            case 3:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, true, time);
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        trailX = getPosX();
                        trailY = getPosY();
                        break;

                    // Kind 3 re-enters variant 4 from its spawn point with the cosine steering
                    // reset to shift 7 and divisor 10 and frozen cleared.
                    case 4:
                        superSetVariantAndTime(variant, time);
                        setPosX(spawnX);
                        setPosY(spawnY);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        setAnimation(0, false, time);
                        steerToPlayer();
                        break;

                    case 5:
                        // Death cannot be entered again from variant 5, 18 or 7, so later fatal
                        // hits do not restart it.
                        if (getVariant() != 5 && getVariant() != 18 && getVariant() != 7) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(4, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(7, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(6, false, time);
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, true, time);
                        lastTick = time;
                        arrived = false;
                        break;

                    case 13:
                        superSetVariantAndTime(variant, time);
                        setAnimation(9, true, time);
                        break;

                    case 14:
                        superSetVariantAndTime(variant, time);
                        setAnimation(10, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 18:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, true, time);
                        break;
                }
                break;

            case 4:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        repeatCount = 0;
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        // The stage cycle of decideNextAction starts here, as in the other modes.
                        stage = 10;
                        steerToPlayer();
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            // Kind 4's death notifies the player with performAction 2 before the
                            // trail is scattered.
                            Game.scene().getPlayer().performAction(time, 2);
                            superSetVariantAndTime(variant, time);
                            setAnimation(1, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        // Variant 10 sends the player event 2 as it starts.
                        Game.scene().getPlayer().handleEvent(time, 2);
                        setAnimation(5, false, time);
                        break;

                    case 11:
                        superSetVariantAndTime(variant, time);
                        setAnimation(6, false, time);
                        break;

                    case 12:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, true, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(1, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 5:
            case 6:
                // Projectile kinds 5 and 6 refuse variant 6 and reset timeBase on every other
                // entry, which approach uses for its 500 ms launch delay.
                if (variant != 6) {
                    timeBase = time;
                    superSetVariantAndTime(variant, time);
                    switch (variant) {
                        case 4:
                            setAnimation(0, true, time);
                            break;

                        case 7:
                            setAnimation(1, true, time);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 7:
                // Kind 7 resets timeBase even for requests it refuses, such as variant 6. It
                // refuses idle while wandering, which a catch sets.
                timeBase = time;
                switch (variant) {
                    case 0:
                        if (!wandering) {
                            superSetVariantAndTime(variant, time);
                            setAnimation(5, true, time);
                        }
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        setPosY(38);
                        setAnimation(5, true, time);
                        break;

                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, false, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        break;

                    case 6:
                        break;

                    case 15:
                        // Variant 15 makes kind 7 a fleeing boss and lets go of its catch. A
                        // kind-0 actor that is over, or a dying Dragon, is only unlinked, and the
                        // Dragon gets performAction 7. Anything else first takes getIdleFrames
                        // with mask 10.
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            isBoss = true;
                            if (getParent() != null) {
                                if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                    if (getParent().getKind() == 1) {
                                        getParent().performAction(time, 7);
                                    }
                                    getParent().setParent(null);
                                    setParent(null);
                                } else {
                                    getParent().onHit(getIdleFrames(), 10, null, time);
                                    getParent().performAction(time, 7);
                                    getParent().setParent(null);
                                    setParent(null);
                                }
                            }
                        }
                        break;

                    case 17:
                        superSetVariantAndTime(variant, time);
                        // Variant 17 switches the renderer back to walkSprite, which tick saved.
                        setRenderer(walkSprite);
                        setAnimation(0, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        break;
                }
                break;

            case 9:
                switch (variant) {
                    // Kinds 9 and 10 refuse variants 6 and 16, so they have no hurt or knock-back
                    // state. Entering variant 0 restarts timeBase for variant 1's attackTimer
                    // check.
                    case 0:
                        superSetVariantAndTime(variant, time);
                        timeBase = time;
                        break;

                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, false, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        startY = getPosY();
                        setAnimation(0, true, time);
                        break;

                    case 6:
                    case 16:
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 10:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        timeBase = time;
                        break;

                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, false, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        startY = getPosY();
                        setAnimation(3, true, time);
                        break;

                    case 6:
                    case 16:
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, true, time);
                        break;
                }
                break;

            case 11:
                // Kind 11 resets timeBase for every request. Variant 0 also resets lastTick and
                // patternIndex before the state is recorded.
                timeBase = time;
                switch (variant) {
                    case 0:
                        setAnimation(1, true, time);
                        lastTick = time;
                        patternIndex = 0;
                        superSetVariantAndTime(variant, time);
                        break;

                    case 2:
                    case 3:
                        superSetVariantAndTime(variant, time);
                        patternIndex = FixedMath.randomInt(0, 2);
                        setAnimation(8, false, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        startY = getPosY();
                        setAnimation(1, true, time);
                        break;

                    case 5:
                        System.out.println("stat " + getVariant());
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            setAnimation(7, false, time);
                            lastHitTime = time;
                            attackStep = 0;
                            // Half of frame 0's size for the current animId, rounded down by the
                            // shift: a size of 48 gives 24, and 49 also gives 24. It is read after
                            // setAnimation(7, ...), and attackStep is zeroed alongside it, so
                            // every entry to variant 5 starts a new count.
                            halfOffset = getRenderer().getHeight(animId, 0) >> 1;
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 15:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            isBoss = true;
                            setAnimation(1, true, time);
                        }
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(7, false, time);
                        break;

                    case 17:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, true, time);
                        break;
                }
                break;

            case 12:
                timeBase = time;
                // Kind 12 resets timeBase for every request, which variant 17 uses as its hold
                // timer. Variants without a case are refused.
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        arrived = false;
                        wandering = false;
                        break;

                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        break;

                    case 5:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, false, time);
                        break;

                    case 15:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            isBoss = true;
                            if (getParent() != null) {
                                if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                    if (getParent().getKind() == 1) {
                                        getParent().performAction(time, 7);
                                    }
                                    getParent().setParent(null);
                                    setParent(null);
                                } else {
                                    getParent().onHit(getIdleFrames(), 10, null, time);
                                    getParent().performAction(time, 7);
                                    getParent().setParent(null);
                                    setParent(null);
                                }
                            }
                        }
                        break;

                    case 17:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, true, time);
                        break;

                    case 18:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, false, time);
                        break;

                    default:
                        break;
                }
                break;

            case 26:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, false, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(0, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        // Along with the steering reset, stage is set to 11 in this mode; modes
                        // 39, 42, 43, 44, 45 and 46 use 10.
                        stage = 11;
                        steerToPlayer();
                        setAnimation(0, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(0, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        // beamAngle is reset to 240 on each entry to variant 9.
                        beamAngle = 240;
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 11:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(0, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 27:
                switch (variant) {
                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, true, time);
                        wandering = false;
                        break;

                    case 16:
                        // Variant 16 only records deadline, so the hit overlays play without a
                        // knock-back state.
                        deadline = time;
                        break;

                    default:
                        applyCommonVariant(variant, time);
                        break;
                }
                break;

            case 31:
                // Kind 31 enters every variant except 6 with looping animation 0.
                if (variant != 6) {
                    superSetVariantAndTime(variant, time);
                    setAnimation(0, true, time);
                }
                break;

            case 32:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(0, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 11;
                        steerToPlayer();
                        setAnimation(0, false, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(0, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, false, time);
                        targetY2 = getPosY();
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, true, time);
                        break;

                    case 11:
                        superSetVariantAndTime(variant, time);
                        setAnimation(7, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(6, false, time);
                        break;

                    case 21:
                        // grabs the hero and takes over its position
                        superSetVariantAndTime(variant, time);
                        setParent(Game.scene().getPlayer());
                        getParent().handleEvent(time, 9);
                        getParent().setParent(this);
                        setPosX(getParent().getPosX());
                        setPosY(getParent().getPosY());
                        setAnimation(5, false, time);
                        break;

                    case 22:
                        superSetVariantAndTime(variant, time);
                        setAnimation(10, true, time);
                        break;

                    case 23:
                        superSetVariantAndTime(variant, time);
                        setAnimation(11, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 39:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(0, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 10;
                        steerToPlayer();
                        setAnimation(0, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(3, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(14, false, time);
                        targetY2 = getPosY();
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(6, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(3, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 42:
            case 44:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(5, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 10;
                        // Mode 44 still gets the steering field reset and stage, but it is not
                        // turned toward the player.
                        if (getCounter() != 44) {
                            steerToPlayer();
                        }
                        setAnimation(5, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(5, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(6, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(15, true, time);
                        targetY2 = getPosY();
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, false, time);
                        break;

                    case 13:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, false, time);
                        break;

                    case 14:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(5, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, false, time);
                        break;
                }
                break;

            case 43:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(0, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 10;
                        steerToPlayer();
                        setAnimation(0, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(0, false, time);
                            scatterTrail(time);
                        }
                        break;

                    case 7:
                        superSetVariantAndTime(variant, time);
                        resetPosition(time);
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, false, time);
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(7, false, time);
                        break;

                    case 11:
                        superSetVariantAndTime(variant, time);
                        setAnimation(9, false, time);
                        break;

                    case 13:
                        superSetVariantAndTime(variant, time);
                        setAnimation(2, false, time);
                        break;

                    case 14:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(0, false, time);
                        break;

                    case 21:
                        superSetVariantAndTime(variant, time);
                        setAnimation(10, false, time);
                        break;

                    default:
                        break;
                }
                break;

            case 45:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(0, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 10;
                        steerToPlayer();
                        setAnimation(0, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            // Kind 45 bursts at its body frame on death and keeps looping
                            // animation 0 while it flies off.
                            spawnBurst(time, getFrameRect(time, 0));
                            setAnimation(0, true, time);
                            scatterTrail(time);
                        }
                        break;

                    case 6:
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, false, time);
                        break;

                    case 10:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, false, time);
                        break;

                    case 11:
                        superSetVariantAndTime(variant, time);
                        setAnimation(8, false, time);
                        break;

                    case 12:
                        superSetVariantAndTime(variant, time);
                        setAnimation(7, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(3, false, time);
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        break;
                }
                break;

            case 46:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(9, true, time);
                        lastTick = time;
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        lastTick = time;
                        setAnimation(9, true, time);
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        stage = 10;
                        steerToPlayer();
                        setAnimation(9, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            spawnBurst(time, getFrameRect(time, 0));
                            setAnimation(9, true, time);
                        }
                        break;

                    case 8:
                        superSetVariantAndTime(variant, time);
                        setAnimation(11, false, time);
                        break;

                    case 9:
                        superSetVariantAndTime(variant, time);
                        setAnimation(18, false, time);
                        break;

                    case 15:
                        flagAction(variant, time);
                        break;

                    case 16:
                        superSetVariantAndTime(variant, time);
                        deadline = time;
                        setAnimation(9, false, time);
                        break;

                    default:
                        break;
                }
                break;

            case 47:
                if (variant != 6) {
                    switch (variant) {
                        case 4:
                            superSetVariantAndTime(variant, time);
                            setAnimation(15, false, time);
                            break;

                        case 5:
                            // Kind 47 enters variant 5 only once.
                            if (getVariant() != 5) {
                                superSetVariantAndTime(variant, time);
                                setAnimation(16, false, time);
                            }
                            break;

                        default:
                            superSetVariantAndTime(variant, time);
                            setAnimation(17, true, time);
                            break;
                    }
                }
                break;

            default:
                // Kinds without their own case use applyCommonVariant.
                applyCommonVariant(variant, time);
                break;
        }
    }

    private void scatterTrail(long time) {
        // Spread the trail timestamps randomly around the given time
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.trailTimes[i] = time + FixedMath.randomInt(-500, 500);
        }
        // Each trail copy also gets a new offset from randomizeOffset. drawTrail plays hurtSprite
        // at those offsets, each timed from its own stamp, so the five copies are out of step.
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.randomizeOffset(i);
        }
    }

    private void applyCommonVariant(byte state, long time) {
        // Entry rules for every kind that has no case of its own in setVariantAndTime.
        switch (state) {
        case 0:
            super.setVariantAndTime(state, time);
            this.setAnimation(0, true, time);
            this.startFrame = 0;
            return;
        case 1:
            super.setVariantAndTime(state, time);
            this.lastTick = time;
            return;
        case 2:
            super.setVariantAndTime(state, time);
            this.setAnimation(3, false, time);
            return;
        case 3:
            super.setVariantAndTime(state, time);
            this.animIndex = 0;
            // For variant 3, kinds 0, 13, 20, 21 and 22 rest on animation 0 when a roll in 0..10
            // is above 3 and otherwise attack with animation 4. Kinds 18, 38 and 40 rest, kind 19
            // attacks with resting cleared, and all other kinds attack with resting left as it
            // was.
            if (this.getCounter() != 0 && this.getCounter() != 13 && this.getCounter() != 20
                    && this.getCounter() != 21 && this.getCounter() != 22) {
                if (this.getCounter() == 18 || this.getCounter() == 38 || this.getCounter() == 40) {
                    this.resting = true;
                    this.setAnimation(0, true, time);
                    return;
                }
                if (this.getCounter() == 19) {
                    this.resting = false;
                }
            } else {
                if (FixedMath.randomInt(0, 10) > 3) {
                    this.resting = true;
                    this.setAnimation(0, true, time);
                    return;
                }
                this.resting = false;
            }
            this.setAnimation(4, false, time);
            return;
        case 4:
            // Kinds 22, 34 and 37 start from frame 3, the others from 0. Only kind 20 starts
            // resting.
            if (this.getCounter() != 22 && this.getCounter() != 34 && this.getCounter() != 37) {
                this.startFrame = 0;
            } else {
                this.startFrame = 3;
            }
            if (this.getCounter() == 20) {
                this.resting = true;
            } else {
                this.resting = false;
            }
            super.setVariantAndTime(state, time);
            this.setAnimation(0, true, time);
            return;
        case 5:
            // Death is entered only from a live state. lastHitTime starts the overhead label,
            // which finishDeath waits for.
            if (this.setRandomIdle()) {
                super.setVariantAndTime(state, time);
                // Patterns 1-4 and 9 record deadline and play animation 7. Every other
                // pattern plays animation 5.
                switch (this.fatalHitMask) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                    this.deadline = time;
                    this.setAnimation(7, false, time);
                    break;
                default:
                    this.setAnimation(5, false, time);
                    break;
                }
                this.lastHitTime = time;
                this.attackStep = 0;
                this.halfOffset = this.getRenderer().getHeight(this.animId, 0) >> 1;
                return;
            }
            break;
        case 6:
            if (this.getHp() > 0) {
                return;
            }
            break;
        case 7:
            super.setVariantAndTime(state, time);
            this.resetPosition(time);
            return;
        case 15:
            this.flagAction(state, time);
            return;
        case 16:
            if (this.setRandomIdle()) {
                super.setVariantAndTime(state, time);
                this.deadline = time;
                // If moveLimit is neither 1 nor 4, the variant and deadline are updated
                // but the animation is left as it was.
                if (this.moveLimit == 1) {
                    this.setAnimation(5, false, time);
                    return;
                }
                if (this.moveLimit == 4) {
                    this.setAnimation(6, false, time);
                    return;
                }
            }
            break;
        case 17:
            return;
        case 19:
            super.setVariantAndTime(state, time);
            this.setAnimation(3, false, time);
            return;
        case 20:
            super.setVariantAndTime(state, time);
            this.setAnimation(8, false, time);
            return;
        default:
            super.setVariantAndTime(state, time);
            this.setAnimation(0, true, time);
            break;
        }
    }

    private void flagAction(byte action, long time) {
        // Enters the requested state and marks the dragon as a boss, unless it is dying or gone.
        if (this.setRandomIdle()) {
            super.setVariantAndTime(action, time);
            this.isBoss = true;
        }
    }

    private boolean setRandomIdle() {
        // Returns true unless the dragon is in its death state (5) or removal state (7). Callers
        // use it as a liveness test before linking actors or entering states.
        return this.getVariant() != 5 && this.getVariant() != 7;
    }

    private void resetPosition(long time) {
        // Removal: the anchor moves up by half the current box-0 height and the renderer becomes
        // boom01, so the removal animation plays there.
        Frame frame = this.getFrameRect(time, 0);
        this.setPosY(this.getPosY() - (frame.height >> 1));
        super.setRenderer(Game.scene().boom01);
    }

    private void randomizeMode(long time) {
        // 50/50 chance between the two movement modes
        if (FixedMath.randomInt(0, 10) >= 5) {
            this.currentMove = 0;
        } else {
            // Move 2 targets the vertical centre of the screen.
            this.targetY2 = Game.getInstance().getHeight() >> 1;
            this.currentMove = 2;
        }
        this.setVariantAndTime((byte) 1, time);
    }

    public final void tick(long time, int index) {
        // Per-spawn reset: fatalHitMask, the state, the kind index, the subPhase stagger counter
        // and the latch are cleared before the kind-specific values are set.
        this.fatalHitMask = -1;
        this.setState(-1);
        super.setKind(index);
        this.subPhase = 0;
        this.canMove = false;
        this.lastActionTime = 0L;
        switch (this.getCounter()) {
        case 3:
            // Kinds 3, 4, 26, 32, 39 and 42 to 46 get 1200 hp and, through setFleeing, a five-copy
            // trail. Most other kinds get 30 to 150 hp, and kind 7 gets 0.
            this.attackTimer = 300L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 4:
            this.attackTimer = 3000L;
            this.setHp(1200);
            this.speed = 10;
            // Kind 4 also gets six path points, which draw uses in variant 12.
            this.pathX = new int[6];
            this.pathY = new int[6];
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.setFleeing();
            break;
        case 7:
            this.setHp(0);
            this.attackTimer = 2000L;
            this.canAttack = false;
            this.hurtSprite = Game.scene().boom00;
            // after letting go (variant 17) it walks on with the sheet it was spawned with
            this.walkSprite = this.getRenderer();
            break;
        case 9:
        case 10:
            this.setHp(80);
            this.attackTimer = 1000L;
            this.hurtSprite = Game.scene().boom00;
            this.hurtFrame = 0;
            break;
        case 11:
            this.setHp(50);
            this.attackTimer = 1000L;
            this.canAttack = false;
            this.hurtSprite = Game.scene().boom00;
            this.hurtFrame = 0;
            break;
        case 12:
            this.setHp(50);
            this.attackTimer = 3000L;
            this.canAttack = false;
            this.hurtSprite = Game.scene().boom00;
            this.hurtFrame = 0;
            break;
        case 24:
            this.setHp(30);
            this.attackTimer = 500L;
            this.elapsed = 2000L;
            this.durationStarted = false;
            this.animIndex = 0;
            this.hurtSprite = Game.scene().boom00;
            this.hurtFrame = 0;
            break;
        case 26:
            this.speedX = 0;
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 32:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 39:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 42:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 43:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 44:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 45:
            this.attackTimer = 3000L;
            this.enraged = false;
            this.setHp(1200);
            this.canAttack = false;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        case 46:
            this.attackTimer = 3000L;
            this.speed = 10;
            this.setHp(1200);
            this.targetIndex = -1;
            this.canAttack = false;
            this.chasingPlayer = false;
            this.direction = 0;
            this.attackSprite = Game.scene().boom02;
            this.offset = 0;
            this.setFleeing();
            break;
        default:
            this.setHp(150);
            this.lastHurtTime = -1L;
            this.attackTimer = 500L;
            this.elapsed = 2000L;
            this.durationStarted = false;
            this.animIndex = 0;
            this.hurtSprite = Game.scene().boom00;
            this.hurtFrame = 0;
            break;
        }
        this.resetVelocity();
        this.lifeCount = 1;
        // maxHp copies the hp chosen in the switch above, so this line must stay after it.
        this.setMaxHp(this.getHp());
        this.targetReached = false;
        this.wasHit = false;
        this.flashing = false;
        this.moveType = -1;
        this.isBoss = false;
        this.lastRoll = 0;
        this.shortTrigger = 0;
        this.minion = null;
        this.struck = false;
        this.clearDigits();
        this.hitSprite = Game.scene().blood;
        this.sparkSprite = Game.scene().boom02;
        this.cornerSprite = Game.scene().kuang;
        this.overheadSprite = Game.scene().hun;
        this.setPendingAction(false);
        // The dragon is marked alive and enters variant 4 before the parent link is cleared.
        this.setAlive(true);
        this.setVariantAndTime((byte) 4, time);
        this.setParent(null);
    }

    private void resetVelocity() {
        this.setTargetX(0);
        this.setTargetY(0);
    }

    private void setFleeing() {
        // Sets up the hurt sprite and five trail slots, each with a timestamp and an x/y offset,
        // which scatterTrail fills and drawTrail reads.
        this.hurtSprite = Game.scene().boom00;
        this.hurtFrame = 0;
        this.trailTimes = new long[5];
        this.offsetX = new int[5];
        this.offsetY = new int[5];
    }

    private void drawTrail(Graphics g, long timeDelta) {
        // Draws one hurtSprite copy per trail slot, offset from the anchor, with each copy timed
        // from its own stamp.
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.hurtSprite.draw(g, 0, timeDelta - this.trailTimes[i],
                    this.getPosX() - this.offsetX[i], this.getPosY() - this.offsetY[i], false);
        }
    }

    public final void setRatios(int xPercent, int yPercent, int targetX,
                                int targetY, int pathMode) {
        // Percentages are mapped onto the 360 x 522 play area starting at y = 38
        this.spawnX = xPercent * 360 / 100;
        this.spawnY = 38 + yPercent * 522 / 100;
        
        // The kinds listed keep targetX and targetY as raw values, and the route kinds read
        // targetRange as a DataTables row. All other kinds get the percentage-to-pixel conversion;
        // for example, 50 and 50 give 180 and 299.
        if (this.getCounter() != 0 && this.getCounter() != 1 && this.getCounter() != 16
                && this.getCounter() != 14 && this.getCounter() != 15 && this.getCounter() != 17
                && this.getCounter() != 18 && this.getCounter() != 19 && this.getCounter() != 8
                && this.getCounter() != 13 && this.getCounter() != 20 && this.getCounter() != 21
                && this.getCounter() != 22 && this.getCounter() != 2 && this.getCounter() != 24
                && this.getCounter() != 27 && this.getCounter() != 25 && this.getCounter() != 28
                && this.getCounter() != 29 && this.getCounter() != 30 && this.getCounter() != 23
                && this.getCounter() != 33 && this.getCounter() != 34 && this.getCounter() != 35
                && this.getCounter() != 36 && this.getCounter() != 37 && this.getCounter() != 38
                && this.getCounter() != 40 && this.getCounter() != 41) {
            this.targetRange = targetX * 360 / 100;
            this.attackWidth = 38 + targetY * 522 / 100;
        } else {
            this.targetRange = targetX;
            this.attackWidth = targetY;
        }
        
        this.pathMode = pathMode;
        // The dragon starts at the spawn point.
        this.setPosX(this.spawnX);
        this.setPosY(this.spawnY);
    }

    private void setMode(byte mode) {
        this.currentMove = mode;
    }

    public final void draw(Graphics g, long timeDelta) {
        // A dragon held by a kind-7 or kind-12 carrier is not drawn here, because the carrier
        // draws it through drawSprite.
        if (this.getParent() != null) {
            if (this.getCounter() != 7 && this.getCounter() != 12 && (this.getParent().getCounter() == 7 || this.getParent().getCounter() == 12)) {
                return;
            }
        }
        int localDepth = this.getRenderer().getPalette();
        // The palette index is monsterLevel - 1, floored at 0, so level 3 uses palette 2. The
        // previous palette is restored at the end.
        this.getRenderer().setPalette(this.monsterLevel - 1 <= 0 ? 0 : this.monsterLevel - 1);
        switch (this.getCounter()) {
        case 5:
        case 6:
        case 31:
        case 47:
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 4:
            switch (this.getVariant()) {
            case 12:
                if (this.animId != 10) {
                    // pathX and pathY are allocated only in tick for counter 4,
                    // which is the only case that reads them.
                    for (int i = 0; i < this.pathX.length; i++) {
                        this.renderer.draw(g, 9, timeDelta - this.timeBase,
                                this.pathX[i], this.pathY[i], true);
                    }
                    this.renderer.draw(g, 8, timeDelta - this.timeBase, this.posX2, this.posY2, true);
                }
                this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    // Hurt blink: within 1000 ms of the last hurt, the body is skipped on frames
                    // where the time mod 1000 is 50 or less.
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.frozen) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 7:
            if (this.getParent() != null) {
                this.getParent().drawSprite(g, timeDelta);
            }
            this.drawTether(g);
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 9:
            // Kind 9 draws its column upward. During the attack it draws pairs of animations 6 and
            // 7 every frame-6 height above the anchor up to y 38, then animation 1 every frame-1
            // height, starting one frame-0 height above.
            int rightOffset = this.renderer.getHeight(0, 0);
            int rightStep = this.renderer.getHeight(1, 0);
            int rightOffsetX = this.renderer.getHeight(6, 0);
            if (this.getVariant() == 2) {
                for (int k = this.getPosY() - rightOffsetX; k > 38; k -= rightOffsetX) {
                    this.renderer.draw(g, 6, timeDelta, this.getPosX(), k, this.loop);
                    this.renderer.draw(g, 7, timeDelta, this.getPosX(), k, this.loop);
                }
            }
            for (int k = this.getPosY() - rightOffset; k > 38; k -= rightStep) {
                this.renderer.draw(g, 1, timeDelta, this.getPosX(), k, this.loop);
            }
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 10:
            // Kind 10 mirrors this downward to y 560, using animations 6 and 7 during the attack
            // and then animation 4 spaced by frame-4 height.
            int leftOffset = this.renderer.getHeight(3, 0);
            int leftStep = this.renderer.getHeight(4, 0);
            int leftOffsetX = this.renderer.getHeight(6, 0);
            if (this.getVariant() == 2) {
                for (int k = this.getPosY() + leftOffsetX; k < 560; k += leftOffsetX) {
                    this.renderer.draw(g, 6, timeDelta, this.getPosX(), k, this.loop);
                    this.renderer.draw(g, 7, timeDelta, this.getPosX(), k, this.loop);
                }
            }
            for (int k = this.getPosY() + leftOffset; k < 560; k += leftStep) {
                this.renderer.draw(g, 4, timeDelta, this.getPosX(), k, this.loop);
            }
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 11:
            this.drawTether(g);
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawLabel(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            this.drawAura(g, timeDelta);
            break;
        case 12:
            if (this.getParent() != null) {
                this.getParent().drawSprite(g, timeDelta);
            }
            // Kind 12 draws a chain of animation 0 from one cell below the anchor down to 560 plus
            // one cell.
            int v1 = this.renderer.getHeight(0, 0);
            for (int k = this.getPosY() + v1; k <= 560 + v1; k += v1) {
                this.renderer.draw(g, 0, timeDelta - this.timeBase, this.getPosX(), k, this.loop);
            }
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 3:
            switch (this.getVariant()) {
            case 13:
                this.renderer.draw(g, 11, timeDelta - this.timeBase, this.posX2, this.posY2, true);
                this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            // Kind 3 shows the lock-on corners while animation 1 plays in variant 4.
            if (this.getVariant() == 4 && this.animId == 1) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 26:
            switch (this.getVariant()) {
            case 9: {
                Frame frame = this.getFrameRect(timeDelta, 1);
                if (frame != null) {
                    this.drawBeam(g, this.getPosX() + frame.x + (frame.width >> 1),
                            this.getPosY() + frame.y + (frame.height >> 1), -3, this.targetY2);
                }
                this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            }
            default:
                if (this.isExpired(timeDelta)) {
                    this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.frozen) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 32:
            switch (this.getVariant()) {
            case 9:
                this.drawTargetLine(g, timeDelta);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.frozen) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 38:
        case 40:
        case 41:
            switch (this.getVariant()) {
            case 3:
                this.drawTargetLine(g, timeDelta);
                break;
            case 4:
                this.drawTargetLine(g, timeDelta);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5 && this.animId != 7) {
                this.drawLabel(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            this.drawAura(g, timeDelta);
            break;
        case 39:
            if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                }
            }
            if (this.getVariant() == 4 && this.frozen) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 42:
            this.drawEffects(g, timeDelta);
            break;
        case 43:
            this.drawEffects(g, timeDelta);
            break;
        case 44:
            this.drawEffects(g, timeDelta);
            break;
        case 45:
        case 46:
            if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                }
            }
            if (this.getVariant() == 4 && this.frozen) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            this.drawDigits(g, timeDelta);
            break;
        default:
            if (this.isExpired(timeDelta)) {
            this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.draw(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                }
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5 && this.animId != 7) {
                this.drawLabel(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            this.drawAura(g, timeDelta);
            break;
        }
        // A stage of 0 or more draws the stage effect on top, at the stored offset from the
        // anchor.
        if (this.getStage() >= 0) {
            this.effectRenderer.draw(g, this.effectFrame, timeDelta - this.effectTime,
                    this.getPosX() + this.effectOffsetX, this.getPosY() + this.effectOffsetY, true);
        }
        this.getRenderer().setPalette(localDepth);
    }

	private void drawTargetLine(Graphics graphics, long time) {
		// Draws the body, then, unless the wind-up animation 3 is playing, a flat beam from the
		// centre of the marked frame.
		renderer.draw(graphics, animId, time - timeBase, getPosX(), getPosY(), loop);

		final Frame turret;
		if (animId != 3 && (turret = getFrameRect(time, 1)) != null) {
			final int x = getPosX() + turret.x + (turret.width >> 1);
			final int y = getPosY() + turret.y + (turret.height >> 1);

			drawBeam(graphics, x, y, -3, y);
		}
	}

	// 光束一直画到屏幕左边缘外
	private static void drawBeam(Graphics graphics, int x, int y, int x2, int y2) {
		// 外金色
		graphics.setColor(0xFF8400);
		// Rows run from offset -3 to +3, and each offset applies to both ends, so the band keeps
		// its 7-px thickness when y2 differs from y.
		graphics.drawLine(x, y - 3, -3, y2 - 3);
		// 内金色
		graphics.setColor(0xFF8400);
		graphics.drawLine(x, y - 2, -3, y2 - 2);
		// 内浅金色
		graphics.setColor(0xFFFF00);
		graphics.drawLine(x, y - 1, -3, y2 - 1);
		// 中心高光
		graphics.setColor(0xFFFF00);
		graphics.drawLine(x, y, -3, y2);
		// 内浅金色
		graphics.setColor(0xFFFF00);
		graphics.drawLine(x, y + 1, -3, y2 + 1);
		// 内金色
		graphics.setColor(0xFF8400);
		graphics.drawLine(x, y + 2, -3, y2 + 2);
		// 外金色
		graphics.setColor(0xFF8400);
		graphics.drawLine(x, y + 3, -3, y2 + 3);
	}

	private boolean isExpired(long time) {
		// Returns true when no hit has been recorded (lastHurtTime is -1) or when more than 1000 ms
		// have passed since the last one.
		if (time - lastHurtTime <= 1000L && lastHurtTime != -1L) {
			return false;
		}
		return true;
	}

	private void drawEffects(Graphics graphics, long time) {
		// Kinds 42 to 44 draw the body with the hurt blink, the lock-on corners, the hit overlays,
		// the death trail and the digits, in the same order as the other bosses in draw.
		if (isExpired(time)) {
			renderer.draw(graphics, animId, time - timeBase, getPosX(), getPosY(), loop);
		} else if (time % 1000L > 50L) {
			// 受击后闪烁
			renderer.draw(graphics, animId, time - timeBase, getPosX(), getPosY(), loop);
		}

		if (getVariant() == 4 && frozen) {
			drawTargetCorners(graphics, time);
		}

		drawOverlayX(graphics, time);

		drawOverlayY(graphics, time);

		if (getVariant() == 5) {
			drawTrail(graphics, time);
		}

		drawDigits(graphics, time);
	}

	private void drawLabel(Graphics graphics, long time) {
		// The overhead label plays from lastHitTime, raised above the anchor by halfOffset.
		overheadSprite.draw(graphics, 0, time - lastHitTime, getPosX(), getPosY() - halfOffset, false);
	}

	private void drawTargetCorners(Graphics graphics, long time) {
		// Draws a corner piece at each corner of every type-0 box in the current animation frame:
		// top-left, top-right, bottom-left and bottom-right, each pushed outward by cornerPadding.
		Vector frames = getRenderer().getEntries(animId, time - timeBase, loop);
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = (Frame) frames.elementAt(i);
			if (0 == frame.getType()) {
				cornerSprite.draw(graphics, 0, time - timeBase, getPosX() + frame.x - cornerPadding,
						getPosY() + frame.y - cornerPadding, true);
				cornerSprite.draw(graphics, 1, time - timeBase, getPosX() + frame.x + frame.width + cornerPadding,
						getPosY() + frame.y - cornerPadding, true);
				cornerSprite.draw(graphics, 2, time - timeBase, getPosX() + frame.x - cornerPadding,
						getPosY() + frame.y + frame.height + cornerPadding, true);
				cornerSprite.draw(graphics, 3, time - timeBase, getPosX() + frame.x + frame.width + cornerPadding,
						getPosY() + frame.y + frame.height + cornerPadding, true);
			}
		}
	}

	private void drawTether(Graphics graphics) {
		// Draws a 2-px white line from the top of the play area (y 38) down to 10 px above the
		// anchor.
		graphics.setColor(0xFFFFFF);

		graphics.drawLine(getPosX(), 38, getPosX(), getPosY() - 10);

		graphics.drawLine(getPosX() + 1, 38, getPosX() + 1, getPosY() - 10);
	}

	private void drawOverlayX(Graphics graphics, long time) {
		// Both overlays play at the impact point (impactX, impactY), timed from deadline, until
		// their animation finishes.
		if (!hitSprite.isFinished(hitEffect, (int) (time - deadline))) {
			hitSprite.draw(graphics, hitEffect, time - deadline, impactX, impactY, false);
		}
	}

	private void drawOverlayY(Graphics graphics, long time) {
		// Uses the same timing as drawOverlayX, with animation 1 of sparkSprite.
		if (!sparkSprite.isFinished(1, (int) (time - deadline))) {
			sparkSprite.draw(graphics, 1, time - deadline, impactX, impactY, false);
		}
	}

	private void drawAura(Graphics graphics, long time) {
		// The aura shows only while the hold is active and the last command was 3, 0 or 4, since
		// those chose an auraSprite.
		if (inRange && (lastCommand == 3 || lastCommand == 0 || lastCommand == 4)) {
			auraSprite.draw(graphics, 0, time - auraTime, getPosX(), getPosY(), flipped);
		}
	}

	public final void onHit(int direction, int buttonMask, Frame playerHitBox, long time) {
		// direction is the damage amount. Kinds 5, 6 and 7 ignore hits.
		if (getCounter() != 5 && getCounter() != 6 && getCounter() != 7) {
			if (getCounter() == 31) {
				// Kind 31 takes no damage and only dies to masks 1 to 4.
				if (buttonMask == 1 || buttonMask == 2 || buttonMask == 3 || buttonMask == 4) {
					setAlive(false);
				}

				return;
			}

			// Bosses cannot be hurt during their entry, variant 4.
			if (getVariant() == 4 && (getCounter() == 4 || getCounter() == 3 || getCounter() == 26 || getCounter() == 32
					|| getCounter() == 42 || getCounter() == 39 || getCounter() == 43 || getCounter() == 45
					|| getCounter() == 46)) {
				return;
			}

			if (getCounter() == 47) {
				if (buttonMask == 1 || buttonMask == 2 || buttonMask == 3 || buttonMask == 4) {
					setVariantAndTime((byte) 5, time);
				}

				return;
			}

			// Kind 3 also ignores hits while dying or leaving (variants 5, 7 and 18).
			if (getCounter() == 3 && (getVariant() == 5 || getVariant() == 7 || getVariant() == 18)) {
				return;
			}

			if (getVariant() != 5 && getVariant() != 7) {
				// setDigits gets the damage times 3, plus 2 when the damage is positive; for
				// example, 20 gives 62 and 0 gives 0.
				clearDigits();

				int e;
				if (direction <= 0) {
					e = 0;
				} else {
					e = 2;
				}

				setDigits(direction * 3 + e, time);

				if (getCounter() != 44) {
					// HP is reduced by the hit amount, so a negative direction raises it.
					// Counter 44 takes no reduction.
					setHp(getHp() - direction);
				}

				// At zero or below, the value is clamped to 0 and the hitting mask is kept in
				// fatalHitMask before the switch to variant 5.
				if (getHp() <= 0) {
					setHp(0);

					fatalHitMask = buttonMask;
					setVariantAndTime((byte) 5, time);
				} else {
					// lastHurtTime drives the 1000 ms blink in draw.
					lastHurtTime = time;

					hit: switch (getCounter()) {
						case 3:
						case 26:
						case 32:
						case 39: {
							int offsetX = 0;
							int offsetY = 0;
							moveLimit = 1;
							// Masks 1 to 3 are light hits with offset 3 and moveLimit 1. Mask 4 is
							// heavy: offset 72, a random vertical offset in -20..20, and moveLimit
							// 4, which turnBody uses as its shift. Every listed mask sets
							// hitEffect to 1.
							switch (buttonMask) {
								case 1:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 2:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 3:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 4:
									offsetX = 72;
									offsetY = FixedMath.randomInt(-20, 20);
									moveLimit = 4;
									hitEffect = 1;
									break;
								default:
									break;
							}

							switch (buttonMask) {
								case 1:
								case 2:
								case 3:
								case 4:
									// subPhase counts hits since tick. From the 12th on, the
									// knock-back point is still updated, but the dragon no longer
									// enters variant 16.
									subPhase++;

									startAttack(time, playerHitBox, offsetX, offsetY);

									// 连续受击 12 次后不再进入受击状态
									if (subPhase < 12) {
										break;
									}

									break hit;
								case 9: {
									// Mask 9, the special applied by performAction, stores a
									// knock-back point at the current x on the offset row and puts
									// the impact overlay at the body centre.
									setPendingAction(true);

									angleTarget = getPosX();
									moveFrames = getPosY() + offsetY;

									final Frame f;
									if ((f = getFrameRect(time, 0)) != null) {
										impactX = getPosX() + f.x + (f.width >> 1);
										impactY = getPosY() + f.y + (f.height >> 1);
										break;
									}
									impactX = getPosX();
									impactY = getPosY();

									break;
								}
								default:
									break hit;
							}

							// A staggering hit resets lastTick, which turnBody times its cosine
							// from, and enters variant 16.
							lastTick = time;
							setVariantAndTime((byte) 16, time);

							break;
						}
						case 4: {
							switch (buttonMask) {
								case 1:
								case 2:
								case 3:
								case 4:
									// Kind 4 is staggered only from idle. Any mask from 1 to 4
									// also moves the impact overlay to the player hit box centre,
									// offset by this dragon's position, and restarts the overlay
									// at deadline.
									if (getVariant() == 0) {
										setPendingAction(true);

										wandering = true;

										setVariantAndTime((byte) 16, time);
									}

									if (playerHitBox != null) {
										impactX = getPosX() + playerHitBox.x + (playerHitBox.width >> 1);
										impactY = getPosY() + playerHitBox.y + (playerHitBox.height >> 1);
									} else {
										impactX = getPosX();
										impactY = getPosY();
									}
									deadline = time;

									break;
								case 9:
									if (getVariant() == 0) {
										setPendingAction(true);

										wandering = true;

										setVariantAndTime((byte) 16, time);
									}

									break;
								default:
									break;
							}

							// The percentage uses integer division. For example, hp 3 with
							// maxHp 10 gives 30, which still qualifies for variant 11.
							if (setRandomIdle() && getVariant() != 11 && getHp() * 100 / getMaxHp() <= 30) {
								setVariantAndTime((byte) 11, time);
							}

							break;
						}
						case 42:
						case 43:
						case 44:
						case 45:
						case 46: {
							// Kinds 42 to 46 are never staggered. A hit only sets the impact
							// overlay, the knock-back row and deadline, and a mask outside 1 to 4
							// and 9 skips even that.
							int offsetY = 0;

							moveLimit = 1;

							switch (buttonMask) {
								case 1:
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 2:
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 3:
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 4:
									offsetY = FixedMath.randomInt(-20, 20);
									moveLimit = 4;
									hitEffect = 1;
									break;
								default:
									break;
							}

							switch (buttonMask) {
								case 1:
								case 2:
								case 3:
								case 4: {
									setPendingAction(true);

									// 目标落点
									if (playerHitBox != null) {
										// The hit box centre is used as given, without adding this
										// dragon's position as the kind-4 branch does.
										impactX = playerHitBox.x + (playerHitBox.width >> 1);
										impactY = playerHitBox.y + (playerHitBox.height >> 1);
									} else {
										final Frame f;
										if ((f = getFrameRect(time, 0)) != null) {
											impactX = getPosX() + f.x + (f.width >> 1);
											impactY = getPosY() + f.y + (f.height >> 1);
										} else {
											impactX = getPosX();
											impactY = getPosY();
										}
									}

									moveFrames = getPosY() + offsetY;

									break;
								}
								case 9: {
									setPendingAction(true);

									final Frame f;
									if ((f = getFrameRect(time, 0)) != null) {
										impactX = getPosX() + f.x + (f.width >> 1);
										impactY = getPosY() + f.y + (f.height >> 1);
										break;
									}
									impactX = getPosX();
									impactY = getPosY();

									break;
								}
								default:
									break hit;
							}

							deadline = time;

							break;
						}
						// Other kinds behave like the kind-3 group, but without the 12-hit limit.
						default: {
							int offsetX = 0;
							int offsetY = 0;
							moveLimit = 1;
							switch (buttonMask) {
								case 1:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 2:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 3:
									offsetX = 3;
									moveLimit = 1;
									hitEffect = 1;
									break;
								case 4:
									offsetX = 72;
									offsetY = FixedMath.randomInt(-20, 20);
									moveLimit = 4;
									hitEffect = 1;
									break;
								default:
									break;
							}

							switch (buttonMask) {
								case 1:
								case 2:
								case 3:
								case 4:
									startAttack(time, playerHitBox, offsetX, offsetY);
									break;
								case 9: {
									setPendingAction(true);

									angleTarget = getPosX();
									moveFrames = getPosY() + offsetY;

									final Frame f;
									if ((f = getFrameRect(time, 0)) != null) {
										impactX = getPosX() + f.x + (f.width >> 1);
										impactY = getPosY() + f.y + (f.height >> 1);
										break;
									}
									impactX = getPosX();
									impactY = getPosY();

									break;
								}
								default:
									break hit;
							}

							lastTick = time;
							setVariantAndTime((byte) 16, time);

							break;
						}
					}
				}

				// Bosses stop here. All other kinds go on to update the shared rootMove flag.
				switch (getCounter()) {
					case 3:
					case 4:
					case 26:
					case 32:
					case 39:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46: {
						return;
					}
					default: {
						// The shared rootMove flag changes at most once per 1000 ms, unless it is
						// 0. It becomes 1 only when this dragon's hp has reached zero.
						if (time - Monster.lastSpawnTime >= 1000L || Monster.rootMove == 0) {
							if (getHp() <= 0) {
								Monster.rootMove = 1;
							} else {
								Monster.rootMove = 0;
							}

							Monster.lastSpawnTime = time;
						}

						return;
					}
				}
			}

			return;
		}
	}

	private void startAttack(long time, Frame playerHitBox, int moveRange, int moveLimit) {
		// Sets the knock-back target. x is this dragon's x plus 1 to 3 hit-box widths, the impact
		// overlay sits at the hit box centre, and the row is this dragon's y plus the vertical
		// offset. moveLimit here is the parameter, the caller's offsetY, not the field.
		setPendingAction(true);

		if (playerHitBox != null) {
			angleTarget = getPosX() + playerHitBox.width * FixedMath.randomInt(1, 3);

			// 目标落点
			impactX = playerHitBox.x + (playerHitBox.width >> 1);
			impactY = playerHitBox.y + (playerHitBox.height >> 1);
		} else {
			angleTarget = getPosX();

			final Frame f;
			if ((f = getFrameRect(time, 0)) != null) {
				impactX = getPosX() + f.x + (f.width >> 1);
				impactY = getPosY() + f.y + (f.height >> 1);
			} else {
				impactX = getPosX();
				impactY = getPosY();
			}
		}

		moveFrames = getPosY() + moveLimit;

		final Frame f;
		// angleSpeed pushes the dragon away vertically by the gap between its body centre and the
		// hit box centre. For example, posY 200, a body centre of 190 and a box centre of 210 give
		// 180, which is 20 px up.
		if ((f = getFrameRect(time, 0)) != null && playerHitBox != null) {
			// 自身中心与目标中心的纵向差值
			angleSpeed = getPosY() + (getPosY() + f.y + (f.height >> 1)
					- (playerHitBox.y + (playerHitBox.height >> 1)));
			return;
		}

		angleSpeed = getPosY();
	}

	public final void startExit(long time, int range, int width) {
		// Sends the dragon off: variant 15 flies it to (range, width). isBoss is set even if the
		// variant 15 entry was refused because the dragon is dying.
		setVariantAndTime((byte) 15, time);

		targetRange = range;
		attackWidth = width;

		isBoss = true;
	}

	// 线段与方框任一边相交，或两端点都在方框内，即命中
	private static boolean hitsRect(int px, int py, int pw, int pz, Actor actor, Frame box) {
		// Each Frame.clip call tests the segment from (px, py) to (-3, pz) against one edge of the
		// actor's box: top, right, bottom, then left.
		final int topHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.x, actor.getPosY() + box.y,
				actor.getPosX() + box.x + box.width, actor.getPosY() + box.y);

		final int rightHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.x + box.width, actor.getPosY() + box.y,
				actor.getPosX() + box.x + box.width, actor.getPosY() + box.y + box.height);

		final int bottomHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.x, actor.getPosY() + box.y + box.height,
				actor.getPosX() + box.x + box.width, actor.getPosY() + box.y + box.height);

		final int leftHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.x, actor.getPosY() + box.y,
				actor.getPosX() + box.x, actor.getPosY() + box.y + box.height);

		// If any edge returns a value other than 2, the result is a hit. When all four return 2, a
		// hit needs both endpoints strictly inside the box.
		if (2 == topHit && 2 == rightHit && 2 == bottomHit && 2 == leftHit) {
			if (actor.getPosX() + box.x < px && px < actor.getPosX() + box.x + box.width
					&& actor.getPosY() + box.y < py && py < actor.getPosY() + box.y + box.height
					&& actor.getPosX() + box.x < -3 && -3 < actor.getPosX() + box.x + box.width
					&& actor.getPosY() + box.y < pz && pz < actor.getPosY() + box.y + box.height) {
				return true;
			}

			return false;
		}

		return true;
	}

	private int getMoveSpeed() {
		// Only a positive moveSpeed overrides speed.
		if (moveSpeed > 0) {
			return moveSpeed;
		}

		return speed;
	}

	public final void setEffectFlags(int level) {
		effectFlags = level;
	}

	/**
	 * Records the state through Monster's setVariantAndTime, bypassing this class's override so
	 * the entry hook can record a state without calling itself.
	 */
	private void superSetVariantAndTime(byte variant, long time) {
		super.setVariantAndTime(variant, time);
	}

}
