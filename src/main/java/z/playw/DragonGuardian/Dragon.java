package z.playw.DragonGuardian;

import game.playw.sprite.Frame;

// Per-tick update, dispatched on the monster kind and then on its current state.
public final class Dragon extends Monster {
	public final void think(long monTime, Actor[] players, BattleScene scene) {
		// This runs before the selected check, so it can fire even while selected.
		if (monTime - timeBase > 10000) {
			this.performAction(monTime, 6);
		}
		// While selected, timeBase moves forward by the elapsed time, so every timer measured from
		// timeBase stands still. The early return also skips updateEffect at the end.
		if (this.getSelected()) {
			this.timeBase += Game.getInstance().getElapsed();
			return;
		} else {

			switch (getMode()) {
			case 2:
				tickAction(monTime, players, scene);
				break;
			case 3:
				// nextEvent is set before the inRange check, so it is set even on ticks that do
				// nothing else.
				nextEvent = this;
				if (!inRange) {
					switch (getVariant()) {
					case 0:
						if (inRange) {
							lastTick = monTime;
						}
						if (monTime - lastTick > timeout) {
							if (isBoss) {
								// Bosses go to variant 15, handled by bossTick, instead of moving.
								setVariantAndTime((byte) 0x0f, monTime);
							} else {
								moveType = 1;
								setVariantAndTime((byte) 1, monTime);
							}
						}
						accumulateTicks(monTime);
						break;
					case 1:
						// The animId guards keep the looping animation from restarting each tick.
						// The vertical test runs second, so it wins when the axes disagree.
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
						// A trail effect drops each time the monster has moved 20 or more on
						// either axis since the last one. From a mark at (100, 100), reaching
						// (120, 105) spawns one and moves the mark.
						if (Math.abs(rangeX - getPosX()) >= 20
								|| Math.abs(rangeY - getPosY()) >= 20) {
							rangeX = getPosX();
							rangeY = getPosY();
							spawnEffects(monTime, scene, this.getPosX(),
									this.getPosY(), 18, 1);
						}

						if (moveType == 1) {
							// The target is 30 past the player in X and 60 less in Y. On arrival
							// the monster waits until 2000 ms after lastTick, playing anim 1, then
							// hands over to mode moveType.
							if (moveWithinBounds(scene.getPlayer().getPosX()
									+ 30, scene.getPlayer().getPosY() - 60,
									(this.getRange()), 150, 120, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									this.setAnimation(1, true, monTime);
								}
							}
						} else {
							if (moveWithinBounds(this.getPosX(), scene
									.getPlayer().getPosY(), (this.getRange()),
									0, 60, true, monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}
						break;
					case 4:
						// When anim 0 ends, the looping anim 1 starts and lastTick becomes the
						// zero point of the oscillation below.
						if (animId == 0 && isAnimDone(monTime)) {
							this.setAnimation(1, true, monTime);
							frozen = true;
							lastTick = monTime;
						} else if (animId == 1) {
							if (isTimedOut()) {
								moveType = -1;
								decideSimple(monTime);
							}
							// The cast applies to the time difference before the division. Once
							// the scaled cosine gives 0 or less, direction drops to 0 and the
							// shift and divisor reset to 2 and 1.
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
						// Until frozen is set, lastTick follows monTime.
						if (!frozen) {

							lastTick = monTime;
						}
						break;
					case 5:
						// Variant 0x12 is 18, which starts death once its animation ends.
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
						if (animId == 7) {
							Frame rect;
							if ((rect = this.getFrameRect(monTime, 1)) != null) {
								// canMove makes each appearance of hit frame 1 act once. It is
								// cleared after acting and re-armed only on a tick where that
								// frame has no rectangle. The same pattern recurs throughout.
								if (this.canMove) {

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
							// When anim 7 ends, looping anim 1 starts and lastTick restarts, so
							// the 2000 ms pause counts from then.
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
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().spawnEffect(this.getIdleFrames(),
									8,
									this.unionRect(monTime,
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

						// At the first hit frame of anim 8 this records the current point, then
						// variant 13 carries this monster to X 18 at the same Y and back to the
						// recorded point.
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
									this.chasing = false;
									this.setVariantAndTime((byte) 13, monTime);
									this.canMove = false;
								}
							} else {
								this.canMove = true;
							}

						} else {
							if (this.getPosY() < this.getPrevY()
									&& animId != 2) {
								this.setAnimation(2, true, monTime);
							} else if (this.getPosY() > this.getPrevY()
									&& animId != 3) {
								this.setAnimation(3, true, monTime);
							}
							// After arrival anim 1 plays until 2000 ms have passed since lastTick,
							// then the non-looping anim 8 whose hit frame starts the run.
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
						// There are two legs, out to targetX2/targetY2 and back to startX/startY,
						// followed by variant 14. Contact with the player hurts it on every tick
						// of both legs.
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
						if (this.collidesWith(monTime, scene.getPlayer(), 0, 0,
								11)) {

							scene.getPlayer().spawnEffect(
									this.getHurtFrames(), 7,
									this.unionRect(monTime,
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
						bossTick(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 18:
						if (this.isAnimDone(monTime)) {
							this.startDeath(monTime);
						}
						break;
					}
				}
				break;
			case 4:
				nextEvent = this;
				tickPattern(monTime, players, scene);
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
						if (!inRange && isBoss) {

							setVariantAndTime((byte) 0x0f, monTime);
						}
						accumulateTicks(monTime);
						break;
					case 3:
						accumulateTicks(monTime);
						applyAttack(monTime, scene);
						if (isAnimDone(monTime)) {
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 4:
						advancePath(monTime);
						break;
					case 5:
						strikeTarget(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 15:
						bossTick(monTime);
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
				spawnBurst(monTime, scene);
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
						advancePath(monTime);
						break;
					case 5:
						strikeTarget(monTime);
						break;
					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;
					case 15:
						bossTick(monTime);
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
				followPath(monTime, players, scene);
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
						// The local shortTrigger is the row taken from targetRange and shadows the
						// field this.shortTrigger, which is the waypoint index within that row.
						// Index 0 is read before any length check, so the row needs at least one
						// entry. Example: entry {50, 25} gives x = 50 * 360 / 100 = 180 and y = 38
						// + 25 * 522 / 100 = 168, using integer math.
						int shortTrigger = this.targetRange;
						// Walk the waypoint table; coordinates are percentages of the play area.
						if (this
								.moveTo(
										DataTables.getTable()[shortTrigger][this.shortTrigger][0] * 360 / 100,
										38 + DataTables.getTable()[shortTrigger][this.shortTrigger][1] * 522 / 100,
										this.speed, monTime, false)) {
							if (DataTables.getTable()[shortTrigger][this.shortTrigger].length == 3
									&& DataTables.getTable()[shortTrigger][this.shortTrigger][2] == 1) {
								this.patternIndex = 0;
								this.setAnimation(3, false, monTime);
							}
							this.shortTrigger++;
							if (this.shortTrigger >= DataTables.getTable()[shortTrigger].length) {

								this.setMode((byte) 0);
								decideNextAction(monTime);

							}
						}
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
						strikeTarget(monTime);
						break;

					case 7:
						if (isAnimDone(monTime)) {
							this.setAlive(false);
						}
						break;

					case 15:
						bossTick(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 19:
						// Variant 19 alternates an attack animation with a rest on anim 0 lasting
						// elapsed ms from lastTick, then picks a new action. repeatCount counts
						// finished attacks.
						if (wandering) {
							if (monTime - lastTick >= elapsed) {
								wandering = false;
								decideNextAction(monTime);
							} else {
								accumulateTicks(monTime);
							}
						} else {
							accumulateTicks(monTime);
							applyAttack(monTime, scene);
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
				dive(monTime, players, scene);
				break;
			case 25:
				swoop(monTime, players, scene);
				break;
			case 26:
				nextEvent = this;
				if (!inRange) {
					switch (this.getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 16:
						turnBody(monTime);
						break;
					case 1:
						if (moveType == 1) {
							if (moveWithinBounds(scene.getPlayer().getPosX()
									+ 40, scene.getPlayer().getPosY() - 10,
									(this.getRange()), 40, 20, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									setAnimation(0, true, monTime);
								}
							}
						} else {
							if (moveWithinBounds(this.angleTarget,
									this.angleSpeed, (this.getRange()), 0, 60, true,
									monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}
						break;
					case 4:
						// Unlike the later modes, frozen is set here only when not timed out, and
						// lastTick is left alone.
						if (moveTo(targetRange, attackWidth, speed, monTime,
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
						if (monTime - timeBase > 5000) {
							startDeath(monTime);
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
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().spawnEffect(this.getIdleFrames(),
									8,
									this.unionRect(monTime,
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
							// tan(idleFrames) times that, converted from fixed point.
							this.targetX2 = this.getPosX() + rect.x
									+ (rect.width >> 1) + 3;
							this.targetY2 = FixedMath.fromFixed(FixedMath
									.tan(this.idleFrames)
									* this.targetX2);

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
								scene.getPlayer().spawnEffect(
										this.getSpriteFrames(), 0, null,
										monTime);
							}
							// idleFrames drops by one on every tick the hit frame shows, not once
							// per appearance, and never below 120. The modulo keeps it in 0..359;
							// e.g. 121, then 120, then it stays at 120.
							this.idleFrames--;
							if (this.idleFrames <= 120) {
								this.idleFrames = 120;
							}
							this.idleFrames = (this.idleFrames + 360) % 360;
						}
						chooseRandomAction(monTime);
						break;
					case 10:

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
						if (this.isAnimDone(monTime)) {
							this.moveType = -1;
							setVariantAndTime((byte) 0, monTime);
						} else {
							// Launch one projectile from the first free slot, aimed at the player.
							if ((rect = this.getFrameRect(monTime, 1)) != null) {
								if (this.canMove) {
									// Only the first null or dead slot is used, and the loop then
									// breaks; a null slot gets a new Dragon. With no free slot no
									// shot is made, but the hit frame is still used up and
									// patternIndex still counts.
									for (int i = 0; i < players.length; i++) {
										if (players[i] == null
												|| !players[i].getAlive()) {
											if (players[i] == null) {
												players[i] = new Dragon();
											}
											Monster se = (Monster) players[i];
											se
													.setRenderer(Game.getInstance().targeter);
											se.setCounter(5);
											se.tick(monTime, 1);
											se.setVariantAndTime((byte) 2,
													monTime);
											se.setAnimation(0, true, monTime);
											se
													.setPosX(this.getPosX()
															+ rect.x
															+ (rect.width >> 2));

											// The shot starts below the hit rectangle by half of
											// its renderer's lookup(0, 0), which is why
											// setRenderer comes first.
											se
													.setPosY(this.getPosY()
															+ rect.y
															+ rect.height + (se.getRenderer()
																		.lookup(0, 0)
																>> 1));
											se.speed = 9;
											se
													.setIdleFrames(this
															.getHurtFrames());
											// The aim runs from this monster's position, not from
											// the spawn point, to the player.
											int sx = Game.getInstance().getPlayer()
													.getPosX() - this.getPosX();
											int sy = Game.getInstance().getPlayer()
													.getPosY() - this.getPosY();
											{
												int absx = Math.abs(sx);
										int absy = Math.abs(sy);

										int cx, cy;
										// When the player is exactly on this monster, the shot
										// takes full speed on X. Since sx is not positive, the
										// sign test below makes it negative X.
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
					case 16:
						turnBody(monTime);
						break;
					}
				}
				break;
			case 27:
				glide(monTime, players, scene);
				break;
			case 28:
				aimAndShoot(monTime, players, scene);
				break;
			case 29:
				if (!inRange) {
					switch (getVariant()) {

					case 4:
						spawnWave(monTime, scene, players);
						break;
					case 2:
						accumulateTicks(monTime);
						break;
					default:
						followPath(monTime, players, scene);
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
				nextEvent = this;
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
						if (moveTo(targetRange, attackWidth, speed, monTime,
								false)) {
							// On reaching the target, frozen is set either way; a timeout also
							// returns to variant 0 and restarts lastTick.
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
							startDeath(monTime);
						} else {
							refreshHits(monTime);
						}
						break;
					case 8:
						if (this.checkOverlap(monTime, scene.getPlayer(), 3, 0)) {
							scene.getPlayer().spawnEffect(this.getIdleFrames(),
									7,
									this.unionRect(monTime,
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
						if (animId == 3) {
							if (isAnimDone(monTime)) {
								setAnimation(8, true, monTime);
							}
							break;
						}
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							spawnAtFrame(monTime, scene, rect);
							this.targetY2 = this.getPosY() + (rect.y << 1);
						}
						chooseRandomAction(monTime);
						break;
					case 10:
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
						if (isAnimDone(monTime)) {
							setVariantAndTime((byte) 21, monTime);
						}

						break;
					case 21:
						if (isAnimDone(monTime)) {
							// Percent starts at 50 for variant 22. There, anim 10 ends the capture
							// when percent reaches 0, or switches to anim 9 after 1500 ms.
							this.setPercent(50);
							setVariantAndTime((byte) 22, monTime);
						}
						if (this.getParent() != null) {

							// getKind() == 0 is taken to mean the parent is a Dragon2, and the
							// cast fails otherwise. When it reports isOver both links are cleared;
							// otherwise the parent is moved onto this monster.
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
						if (animId == 10) {
							if (monTime - timeBase > 1500) {
								setAnimation(9, true, monTime);
							} else if (this.getPercent() <= 0) {
								this.finishCapture(monTime);
							}
						} else if (isAnimDone(monTime)) {
							this.getParent().spawnEffect(this.getHurtFrames(),
									5, null, monTime);
							// Z order rises by getHurtFrames() for each finished animation and is
							// capped at getPriority().
							this.setZOrder(this.getHurtFrames() + this.getZOrder());
							if (this.getZOrder() >= this.getPriority()) {
								this.setZOrder(this.getPriority());
							}
							this.finishCapture(monTime);
						}
						if (this.getParent() != null
								&& this.getParent().getKind() == 0
								&& ((Dragon2) this.getParent()).isOver()) {

							this.getParent().setParent(null);
							this.setParent(null);

							setVariantAndTime((byte) 23, monTime);
						}
						break;
					case 23:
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
				nextEvent = this;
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
						if (moveTo(targetRange, attackWidth, speed, monTime,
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
							startDeath(monTime);
						} else {
							refreshHits(monTime);
						}
						break;

					case 9:
						Frame rect;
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
						this.strike(monTime, scene);
						if (this.checkOverlap(monTime, scene.getPlayer(), 5, 0)) {
							scene
									.getPlayer().spawnEffect(
											this
													.getIdleFrames(),
											8,
											this.unionRect(monTime, scene.getPlayer(), 3,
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
				nextEvent = this;
				update(monTime, players, scene);
				break;
			case 41:
				if (inRange) {
					// This returns instead of breaking, so in this mode updateEffect is skipped
					// while inRange.
					return;
				} else {
					hoverAndAttack(monTime, players, scene);
				}
				break;
			case 43:
				nextEvent = this;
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
									(this.getRange()), 40, 10, false, monTime, true)) {
								if (monTime - this.lastTick > 2000) {
									this.setMode(moveType);
									decideNextAction(monTime);
								} else {
									setAnimation(0, true, monTime);
								}
							}
						} else {
							if (moveWithinBounds(this.angleTarget,
									this.angleSpeed, (this.getRange()), 0, 0, true,
									monTime, true)) {
								this.setMode(moveType);
								decideNextAction(monTime);
							}
						}

						break;
					case 4:
						if (moveTo(targetRange, attackWidth, speed, monTime,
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
						if (this.minion != null) {
							this.minion.setAlive(false);
							this.minion = null;
						}
						if (monTime - timeBase > 5000) {
							startDeath(monTime);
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
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								this.startX = FixedMath.randomInt(0, 70);
								// Effect 33 lands at X 390 and Y = 38 + (patternIndex + 1) * 130,
								// so the first three hits give 168, 298 and 428. patternIndex is
								// reset to 0 on entry.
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
						// Any tick showing hit frame 5 sets wandering, which stops the approach
						// below. If the player overlaps, the player's position is stored and the
						// player becomes the parent, held at that spot until release.
						if ((rect = this.getFrameRect(monTime, 5)) != null) {
							this.wandering = true;
							if (this.checkOverlap(monTime, scene.getPlayer(), 5, 0)) {
								this.targetX2 = scene.getPlayer().getPosX();
								this.targetY2 = scene.getPlayer().getPosY();

								this.setParent(scene.getPlayer());
								this.getParent().handleEvent(monTime, 9);
							}

						}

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

						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								// Each hit spawns effect 33 offset by cellHei * (patternIndex -
								// 2): two cells up for the first, one up for the second, and so
								// on. patternIndex was reset to 0 when variant 11 ended.
								int cellHei = this.renderer.lookup(6, 0);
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
						// On release the parent gets performAction(9), unless it is a Dragon2 that
						// is over.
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
				nextEvent = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 1:
						handleEvent(monTime, moveType);
						break;
					case 4:
						if (moveTo(targetRange, attackWidth, speed, monTime,
								false)) {
							if (isTimedOut()) {
								setVariantAndTime((byte) 0x0c, monTime);
								lastTick = monTime;
							}
							frozen = true;
						}
						updateDirection(monTime);
						break;
					case 5:
						// The monster leaves by moving to X 365 at its current Y, then is removed.
						if (moveTo(365, this.getPosY(), speed,
								monTime, false)) {
							this.setAlive(false);
						}
						break;
					case 12:
						if (isAnimDone(monTime)) {
							moveType = -1;
							stage2 = 11;
							stageChanged = true;
							this.spawnEffects(monTime, scene, this.getPosX(),
									this.getPosY(), 30, 4);
							setVariantAndTime((byte) 0, monTime);
						}
						break;
					case 8:
						Frame rect;
						if ((rect = this.getFrameRect(monTime, 1)) != null) {
							if (this.canMove) {
								// The ring count (261 / cellHei) + 1 covers a 261-high band; e.g.
								// cellHei 30 gives 9 cells, 270 high. lookup(17, 0) must not be 0.
								// leakY 38 or 299 picks the upper or lower half of the 522-high
								// area starting at 38.
								int cellHei = this.renderer.lookup(17, 0);
								int leakY;
								if (this.patternIndex < 2) {
									leakY = 60 - 22;
								} else {
									leakY = 339 - 40;
								}
								spawnRing(monTime, scene, players, this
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
						// Waves come at least 1000 ms apart. patternIndex 0 places one minion at
						// (342, 64), 1 places one at (342, 533), and 2 places two, first at 64
						// then at 533. A wave advances only once limit minions are placed; with
						// too few free slots nothing advances and the next tick starts that wave
						// over. After the third wave the monster returns to variant 0.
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
										|| !players[i].getAlive()) {
									if (players[i] == null) {
										players[i] = new Dragon();
									}
									Monster dragon = (Monster) players[i];

									dragon.setLevel(scene.level);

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

									// scale is set before loadFromTable, which receives it.
									dragon.scale = 2;
									dragon.loadFromTable((short) 13,
											(short) dragon.scale);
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
						// wandering latches so the three full-height rings at X 360, 480 and 600
						// spawn once. After 1000 ms from timeBase the monster returns to variant
						// 0.
						if (!this.wandering) {
							int cellHei = this.renderer.lookup(17, 0);
							spawnRing(monTime, scene, players, 360, 38,
									522 / cellHei + 1, cellHei, 0);
							spawnRing(monTime, scene, players, 480, 38,
									522 / cellHei + 1, cellHei, 0);
							spawnRing(monTime, scene, players, 600, 38,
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
								int cellHei = this.renderer.lookup(17, 0);
								int leakY;
								// Even patternIndex uses the upper half, odd the lower.
								if (this.patternIndex % 2 == 0) {
									leakY = 38;
								} else {
									leakY = 299;
								}
								spawnRing(monTime, scene, players, this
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
				nextEvent = this;
				if (inRange) {
					break;
				} else {
					switch (getVariant()) {
					case 0:
						idleCheck(monTime);
						break;
					case 1:
						handleEvent(monTime, moveType);
						break;
					case 4:
						if (moveTo(targetRange, attackWidth, speed, monTime,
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
						if (moveTo(365, this.getPosY(), speed,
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

													(long) (scene.getPlayer()
															.getPosY()
															- (this.getPosY() + rect.y)),
													(long) (scene.getPlayer()
															.getPosX()
															- (this.getPosX() + rect.x)));
								}
								spawnEffects(monTime, scene, this.getPosX()
										+ rect.x + (rect.width >> 1), this
										.getPosY()
										+ rect.y + (rect.height >> 1), 34, 3);
								this.canMove = false;
							}
						} else {
							this.canMove = true;
						}

						if (this.isAnimDone(monTime)) {
							// patternIndex counts finished animations, and three plays make one
							// burst. Between plays the same animation restarts, non-looping.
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
				tickBehaviour(monTime, scene);
				break;
			}
		}

		updateEffect(monTime);
	}
}
