package z.playw.DragonGuardian;

import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;

// This file holds one part of the Dragon class: the state-machine logic that
// drives its movement, attacks and patterns. The members it uses but does not
// declare are declared in the other parts of the class.
public final class Dragon extends Monster {

	private void moveAndExit(long time, BattleScene scene) {
		// While inRange is set, each handler in this class returns at once and all state handling
		// is suspended.
		if (inRange) {
			return;
		}

		clampPosition(time, scene);

		switch (getState()) {
		case 0:
			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().playEffect(getIdleFrames(), 0, unionRect(time, scene.getPlayer(), 0, 0), time);
				setAlive(false);
			}
			break;
		case 4:
			setVariantAndTime((byte) 0, time);
			break;
		}

		Frame frame = getFrameRect(time, 0);
		if (frame != null) {
			// The dragon is removed only once the right edge of its frame has passed x 0. Without
			// a frame, its position is used instead.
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

		clampPosition(time, scene);

		switch (getState()) {
		case 0:
			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().playEffect(getIdleFrames(), 0, unionRect(time, scene.getPlayer(), 0, 0), time);
				// Unlike moveAndExit, a hit switches to state 5 and the dragon is removed only
				// after that animation ends.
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

		switch (getState()) {
		case 0:
			if (time - timeBase > 500) {
				// This compares against the current renderer's height, so it must run before
				// setRenderer swaps in the shared sheet. A dragon on the top row drops down; any
				// other enters from the right edge moving left.
				if (getPosY() == 38 + (getRenderer().getSequenceHeight(animId, 0) >> 1)) {
					setRenderer(Game.getInstance().spriteSheet);
					setAnimation(0, true, time);
					setPosY((getRenderer().getSequenceHeight(0, 0) >> 1));
					setTargetX(0);
					setTargetY(speed);
				} else {
					setRenderer(Game.getInstance().spriteSheet);
					setAnimation(0, true, time);
					setPosX(360 + (getRenderer().getSequenceWidth(0, 0) >> 1));
					setTargetX(-speed);
					setTargetY(0);
				}
				setVariantAndTime((byte) 2, time);
			}
			break;
		case 2:
			// 560 is the bottom of the field: top offset 38 plus height 522.
			if (getPosX() < 0 || getPosY() > 560) {
				setAlive(false);
			} else {
				if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
					int animNo = 7;
					if (getDeltaY() > 0) {
						animNo = 8;
					}
					scene.getPlayer().playEffect(getIdleFrames(), animNo, unionRect(time, scene.getPlayer(), 0, 0), time);
					setVariantAndTime((byte) 7, time);
				} else {
					setPosX(getPosX() + getDeltaX());
					setPosY(getPosY() + getDeltaY());
				}
			}
			break;
		case 4:
			if (getCounter() == 6 && Targeter.target != null && Targeter.target != this) {
				boolean horz = (Targeter.target.getPosY() == (getRenderer().getSequenceHeight(animId, 0) >> 1)) ? true : false;
				int dir = FixedMath.randomInt(1, 3);
				if (horz) {
					// Rerolls until the lane differs from the target's, so this dragon is not
					// placed on the same line as the target.
					while (alignOffset(dir, true, 360) == Targeter.target.getPosX()) {
						dir = FixedMath.randomInt(1, 3);
					}
					setPosX(0 + alignOffset(dir, true, 360));
					setPosY(38 + (getRenderer().getSequenceHeight(animId, 0) >> 1));
				} else {
					while (alignOffset(dir, false, 522) == Targeter.target.getPosY()) {
						dir = FixedMath.randomInt(1, 3);
					}
					setPosX(360 - (getRenderer().getSequenceWidth(animId, 0) >> 1));
					setPosY(38 + alignOffset(dir, false, 522));
				}

				// Clearing the target means only one placement is steered away from it.
				Targeter.target = null;
			} else {
				// 882 is 360 + 522, so a horizontal lane is chosen with odds in proportion to the
				// field width, about 360 in 882.
				boolean horz = (FixedMath.randomInt(0, 882) < 360) ? true : false;
				int dir = FixedMath.randomInt(1, 3);
				if (horz) {
					setPosX(0 + alignOffset(dir, true, 360));
					setPosY(38 + (getRenderer().getSequenceHeight(animId, 0) >> 1));
				} else {
					setPosX(360 - (getRenderer().getSequenceWidth(animId, 0) >> 1));
					setPosY(38 + alignOffset(dir, false, 522));
				}
			}
			setVariantAndTime((byte) 0, time);
			break;
		case 7:
			if (isAnimDone(time)) {
				setAlive(false);
			} else {
				setPosX(getPosX() + getDeltaX());
				setPosY(getPosY() + getDeltaY());
			}
			break;
		}
	}

	private void waitAndFire(long time, Actor[] actors, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getState()) {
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

			// Table entries are percentages of the field. An entry of {50, 50} targets (180, 38 +
			// 261) = (180, 299). A third element equal to 1 starts attack animation 4 at that
			// waypoint.
			if (isHitting(DataTables.getTable()[targetRange][shortTrigger][0] * 360 / 100, 38 + DataTables.getTable()[targetRange][shortTrigger][1] * 522 / 100, speed, time, false)) {
				if (DataTables.getTable()[targetRange][shortTrigger].length == 3 && DataTables.getTable()[targetRange][shortTrigger][2] == 1) {
					patternIndex = 0;
					setAnimation(4, false, time);
				}
				shortTrigger++;
				// Once past the last waypoint, the path is done and the next move is chosen.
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
						// canMove acts as a latch, so one projectile fires each time frame 1
						// appears, and the latch re-arms only on a tick without it.
						if (canMove) {
							spawnProjectile(time, scene, getPosX() + frame.x, getPosY() + frame.y, 23, 1);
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
			strikeTarget(time);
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

		switch (getState()) {
		case 2:
			setPosX(getPosX() + getDeltaX());
			setPosY(getPosY() + getDeltaY());

			if (getPosX() < 0) {
				setAlive(false);
			}

			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			// wandering marks that a hit has already landed, so the effect plays only once per
			// glide.
			if (!wandering && checkOverlap(time, scene.getPlayer(), 3, 0)) {
				scene.getPlayer().playEffect(getIdleFrames(), 5, unionRect(time, scene.getPlayer(), 3, 0), time);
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

		switch (getState()) {
		case 3:
			// While wandering, this is a cooldown lasting elapsed ms from lastTick before the next
			// action is chosen.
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
						// targetY2 is the vertical centre of attack frame 1 in field coordinates.
						targetY2 = getPosY() + frame.y + (frame.height >> 1);
						damageTarget(time, scene, frame);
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

	private void hoverAndAttack(long time, Actor[] actors, BattleScene scene) {
		switch (getState()) {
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
					// Unlike hover, the dragon keeps tracking the player's height while the attack
					// animation plays.
					moveWithinBounds(getPosX(), scene.getPlayer().getPosY(), speed, 0, 60, true, time, true);

					Frame frame = getFrameRect(time, 1);
					if (frame != null) {
						targetY2 = getPosY() + frame.y + (frame.height >> 1);
						damageTarget(time, scene, frame);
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

		switch (getState()) {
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

			if (isHitting(DataTables.getTable()[targetRange][shortTrigger][0] * 360 / 100, 38 + DataTables.getTable()[targetRange][shortTrigger][1] * 522 / 100, speed, time, false)) {
				if (DataTables.getTable()[targetRange][shortTrigger].length == 3 && DataTables.getTable()[targetRange][shortTrigger][2] == 1 && !arrived) {
					patternIndex = 0;
					setAnimation(4, false, time);
				}
				shortTrigger++;
				// Unlike waitAndFire, the index is held on the last waypoint and arrived is set so
				// the attack does not restart. The next action waits until any running attack
				// animation ends.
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
					spawnEffects(time, scene);
				}
			}
			break;
		case 5:
			strikeTarget(time);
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

		switch (getState()) {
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
				Frame frame = getFrameRect(time, 1);
				if (frame != null) {
					if (canMove) {
						spawnProjectile(time, scene, getPosX() + frame.x, getPosY() + frame.y, 26, 12);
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

		switch (getState()) {
		case 2: {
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
				// The hit box used for steering is three quarters of frame 4's width. A width of
				// 40 gives 30.
				moveWithinBounds(destX, destY, speed, 3 * (frame.width >> 2), frame.height, false, time, false);
			} else {
				moveWithinBounds(scene.getPlayer().getPosX() + 30, scene.getPlayer().getPosY(), speed, 10, 30, false, time, false);
			}

			// The timer starts at the first overlap. Before that, lastTick follows the current
			// time. After that, wandering stays set, so the 3000 ms count runs on even if contact
			// breaks.
			if (checkOverlap(time, scene.getPlayer(), 4, 0)) {
				if (!wandering) {
					wandering = true;
					lastTick = time;
				}
			} else if (!wandering) {
				lastTick = time;
			}

			// The hit only lands if the player is still overlapping when the 3000 ms are up. The
			// state change happens either way.
			if (time - lastTick >= 3000) {
				if (checkOverlap(time, scene.getPlayer(), 4, 0)) {
					scene.getPlayer().playEffect(getIdleFrames(), 7, unionRect(time, scene.getPlayer(), 0, 0), time);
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

		switch (getState()) {
		case 2:
			setPosX(getPosX() + getDeltaX());
			setPosY(getPosY() + getDeltaY());

			if (getPosX() > 360 || getPosX() < 0) {
				setAlive(false);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().playEffect(getIdleFrames(), 7, unionRect(time, scene.getPlayer(), 0, 0), time);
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

		switch (getState()) {
		case 2:
			setPosX(getPosX() + getDeltaX());
			setPosY(getPosY() + getDeltaY());

			// Removal does not end the tick, so an overlap on the same tick still registers a hit.
			if (getPosX() > 360 || getPosX() < 0) {
				setAlive(false);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				setAlive(false);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().playEffect(getIdleFrames(), 7, unionRect(time, scene.getPlayer(), 0, 0), time);
				setVariantAndTime((byte) 5, time);
				struck = true;
			}
			break;
		default:
			waitAndFire(time, actors, scene);
			break;
		}
	}

	/**
	 * Picks a lane coordinate along an extent of isWidth: 2 gives the centre, 1 a point near the
	 * start and any other value the mirrored point near the end. The margin comes from sequence 0
	 * of the shared sheet, not from this dragon's animation. With isWidth 360 and a sequence width
	 * of 40, temp is 160, so 1 gives 80, 2 gives 180 and 3 gives 280.
	 */
	private static int alignOffset(int rowCol, boolean isRow, int isWidth) {
		PackedSprite ps = Game.getInstance().spriteSheet;
		if (rowCol == 2) {
			return isWidth >> 1;
		}
		int temp = 0;
		if (isRow) {
			temp = (isWidth - ps.getSequenceWidth(0, 0)) >> 1;
		} else {
			temp = (isWidth - ps.getSequenceHeight(0, 0)) >> 1;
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

		switch (getState()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			if (moveType == 1) {
				if (moveWithinBounds(scene.getPlayer().getPosX() + 20, scene.getPlayer().getPosY(), getRange(), 40, 10, false, time, true)) {
					// Arriving within 2000 ms of lastTick plays animation 5. Arriving later hands
					// over to the next move.
					if ((time - lastTick) <= 2000) {
						setAnimation(5, true, time);
					} else {
						currentMove = moveType;
						decideNextAction(time);
					}
				}
			} else {
				if (moveWithinBounds(angleTarget, angleSpeed, getRange(), 0, 60, true, time, true)) {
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
			// State 5 lasts 5000 ms from timeBase before the death effects are emitted.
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
					spawnProjectile(time, scene, getPosX(), getPosY(), 31, 8);
					canMove = false;
				}
			} else {
				canMove = true;
			}
			chooseRandomAction(time);
			break;
		case 9:
			setPosX(getPosX() + getDeltaX());
			setPosY(getPosY() + getDeltaY());

			if (getPosX() > 360 || getPosX() < 0) {
				patternIndex++;
				decideNextAction(time);
			}
			if (getPosY() > 560 || getPosY() < 38) {
				patternIndex++;
				decideNextAction(time);
			}

			if (checkOverlap(time, scene.getPlayer(), 0, 0)) {
				scene.getPlayer().playEffect(getWalkFrames(), 5, unionRect(time, scene.getPlayer(), 0, 0), time);
			}
			break;
		case 10:
			if (isAnimDone(time)) {
				setPosX(scene.getPlayer().getPosX() + 30);
				setPosY(scene.getPlayer().getPosY() - FixedMath.randomInt(0, 30));
				setVariantAndTime((byte) 13, time);
			}
			break;
		case 13:
			if (isAnimDone(time)) {
				// (360 << 1) - 360 is 360, so the new position falls anywhere across the field
				// width. The next line does the same for the height of 522.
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
		if (checkOverlap(time, scene.getPlayer(), 3, 0)) {
			scene.getPlayer().playEffect(getIdleFrames(), 5, unionRect(time, scene.getPlayer(), 3, 0), time);
		}
	}

	private void tick(long time, BattleScene scene) {
		if (inRange) {
			return;
		}

		switch (getState()) {
		case 0:
			idleCheck(time);
			break;
		case 1:
			updateDive(time, scene, moveType);
			break;
		case 4:
			advancePath(time);
			break;
		case 5:
			strikeTarget(time);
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

	private void startDeath(long time) {
		if (getParent() != null) {
			// A parent of kind 0 is cast to Dragon2, so kind 0 must only be used by that class.
			// Otherwise the parent is sent action 9 and unlinked in both directions.
			if (getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) {
				setParent(null);
			} else {
				getParent().performAction(time, 9);
				getParent().setParent(null);
				setParent(null);
			}
		}
        
		// State 23 is entered whether or not there was a parent.
		setVariantAndTime((byte) 23, time);
	}
}
