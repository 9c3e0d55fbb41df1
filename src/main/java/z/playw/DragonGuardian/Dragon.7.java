package z.playw.DragonGuardian;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.playw.sprite.Frame;

// 龙
public final class Dragon extends Monster {

	private void drawTargetLine(Graphics graphics, long time) {
		sprite.draw(graphics, currentAction, time - cycleStart, getPosX(), getPosY(), mirrored);

		final Frame turret;
		// Action 3 and a missing frame of type 1 draw no beam.
		if (currentAction != 3 && (turret = getFrameRect(time, 1)) != null) {
			// Turret center: with posX 100, offsetX 10 and width 21, x is 100 + 10 + 10 = 120.
			final int x = getPosX() + turret.offsetX + (turret.width >> 1);
			final int y = getPosY() + turret.offsetY + (turret.height >> 1);

			drawBeam(graphics, x, y, -3, y);
		}
	}

	// 光束一直画到屏幕左边缘外
	private static void drawBeam(Graphics graphics, int x, int y, int x2, int y2) {
		// 外金色
		graphics.setColor(0xFF8400);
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
		// Returns true when no hit has been recorded (tickAccum is -1) or when more than 1000 ms
		// have passed since the last one.
		if (time - tickAccum <= 1000L && tickAccum != -1L) {
			return false;
		}
		return true;
	}

	private void drawEffects(Graphics graphics, long time) {
		if (isExpired(time)) {
			sprite.draw(graphics, currentAction, time - cycleStart, getPosX(), getPosY(), mirrored);
		} else if (time % 1000L > 50L) {
			// 受击后闪烁
			sprite.draw(graphics, currentAction, time - cycleStart, getPosX(), getPosY(), mirrored);
		}

		if (getVariant() == 4 && frozen) {
			drawTargetCorners(graphics, time);
		}

		drawOverlayX(graphics, time);

		drawOverlayY(graphics, time);

		if (getVariant() == 5) {
			drawTrail(graphics, time);
		}

		// Drawn last so the digits sit on top of the body and effects.
		drawDigits(graphics, time);
	}

	private void drawOverhead(Graphics graphics, long time) {
		overheadSprite.draw(graphics, 0, time - overheadStart, getPosX(), getPosY() - overheadOffsetY, false);
	}

	private void drawTargetCorners(Graphics graphics, long time) {
		Vector frames = getAnimation().getFrames(currentAction, time - cycleStart, mirrored);
		for (int i = 0; i < frames.size(); i++) {
			Frame frame = (Frame) frames.elementAt(i);
			// Only frames of type 0 get corner marks. Indices 0 to 3 are top-left, top-right,
			// bottom-left and bottom-right, each pushed outward by cornerPadding.
			if (0 == frame.getType()) {
				cornerSprite.draw(graphics, 0, time - cycleStart, getPosX() + frame.offsetX - cornerPadding,
						getPosY() + frame.offsetY - cornerPadding, true);
				cornerSprite.draw(graphics, 1, time - cycleStart, getPosX() + frame.offsetX + frame.width + cornerPadding,
						getPosY() + frame.offsetY - cornerPadding, true);
				cornerSprite.draw(graphics, 2, time - cycleStart, getPosX() + frame.offsetX - cornerPadding,
						getPosY() + frame.offsetY + frame.height + cornerPadding, true);
				cornerSprite.draw(graphics, 3, time - cycleStart, getPosX() + frame.offsetX + frame.width + cornerPadding,
						getPosY() + frame.offsetY + frame.height + cornerPadding, true);
			}
		}
	}

	private void drawBorder(Graphics graphics) {
		graphics.setColor(0xFFFFFF);

		// The line is two pixels wide and runs from y = 38 down to 10 pixels above the dragon.
		graphics.drawLine(getPosX(), 38, getPosX(), getPosY() - 10);

		graphics.drawLine(getPosX() + 1, 38, getPosX() + 1, getPosY() - 10);
	}

	private void drawOverlayX(Graphics graphics, long time) {
		// Both overlays play at the impact point (stepCount, cooldown), timed from deadline, until
		// their animation finishes.
		if (!hitSprite.isFinished(hitEffect, (int) (time - deadline))) {
			hitSprite.draw(graphics, hitEffect, time - deadline, stepCount, cooldown, false);
		}
	}

	private void drawOverlayY(Graphics graphics, long time) {
		if (!sparkSprite.isFinished(1, (int) (time - deadline))) {
			sparkSprite.draw(graphics, 1, time - deadline, stepCount, cooldown, false);
		}
	}

	private void drawAura(Graphics graphics, long time) {
		if (inRange && (mode == 3 || mode == 0 || mode == 4)) {
			auraSprite.draw(graphics, 0, time - startTime, getPosX(), getPosY(), auraMirrored);
		}
	}

	public final void moveTowards(int direction, int buttonMask, Frame playerHitBox, long time) {
		// Counters 5, 6 and 7 ignore all input.
		if (getCounter() != 5 && getCounter() != 6 && getCounter() != 7) {
			if (getCounter() == 31) {
				// Any button mask from 1 to 4 kills this dragon outright while the counter is 31;
				// other masks are ignored.
				if (buttonMask == 1 || buttonMask == 2 || buttonMask == 3 || buttonMask == 4) {
					setAlive(false);
				}

				return;
			}

			// In variant 4, these counters take no hits.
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

			// Variants 5 and 7 skip the damage handling below, and counter 3 in variant 18 also
			// skips it.
			if (getCounter() == 3 && (getVariant() == 5 || getVariant() == 7 || getVariant() == 18)) {
				return;
			}

			if (getVariant() != 5 && getVariant() != 7) {
				clearDigits();

				int e;
				if (direction <= 0) {
					e = 0;
				} else {
					e = 2;
				}

				// Damage digits start at direction*3, plus 2 when direction is positive: direction
				// 2 gives 8, direction -1 gives -3, and 0 gives 0.
				setDigits(direction * 3 + e, time);

				if (getCounter() != 44) {
					// The z-order is reduced by the hit amount, so a negative direction raises it.
					// Counter 44 takes no reduction.
					setZOrder(getZOrder() - direction);
				}

				// At zero or below, the value is clamped to 0 and the hitting mask is kept in
				// lastHitType before the switch to variant 5.
				if (getZOrder() <= 0) {
					setZOrder(0);

					lastHitType = buttonMask;
					setVariantAndTime((byte) 5, time);
				} else {
					// Starts the 1000 ms window that isExpired and the flicker in drawEffects
					// measure from.
					tickAccum = time;

					hit: switch (getCounter()) {
						case 3:
						case 26:
						case 32:
						case 39: {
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
									offsetY = MathUtil.randomInt(-20, 20);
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
									subPhase++;

									startAttack(time, playerHitBox, offsetX, offsetY);

									// 连续受击 12 次后不再进入受击状态
									if (subPhase < 12) {
										break;
									}

									// From the twelfth hit on, this skips the lastTick update and
									// the switch to variant 16.
									break hit;
								case 9: {
									setPendingAction(true);

									angleTarget = getPosX();
									moveFrames = getPosY() + offsetY;

									final Frame f;
									if ((f = getFrameRect(time, 0)) != null) {
										stepCount = getPosX() + f.offsetX + (f.width >> 1);
										cooldown = getPosY() + f.offsetY + (f.height >> 1);
										break;
									}
									stepCount = getPosX();
									cooldown = getPosY();

									break;
								}
								default:
									break hit;
							}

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
									if (getVariant() == 0) {
										setPendingAction(true);

										chasing = true;

										setVariantAndTime((byte) 16, time);
									}

									if (playerHitBox != null) {
										stepCount = getPosX() + playerHitBox.offsetX + (playerHitBox.width >> 1);
										cooldown = getPosY() + playerHitBox.offsetY + (playerHitBox.height >> 1);
									} else {
										stepCount = getPosX();
										cooldown = getPosY();
									}
									deadline = time;

									break;
								case 9:
									if (getVariant() == 0) {
										setPendingAction(true);

										chasing = true;

										setVariantAndTime((byte) 16, time);
									}

									break;
								default:
									break;
							}

							// The percentage uses integer division. For example, z-order 3 with
							// priority 10 gives 30, which still qualifies for variant 11.
							if (setRandomIdle() && getVariant() != 11 && getZOrder() * 100 / getPriority() <= 30) {
								setVariantAndTime((byte) 11, time);
							}

							break;
						}
						case 42:
						case 43:
						case 44:
						case 45:
						case 46: {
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
									offsetY = MathUtil.randomInt(-20, 20);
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
										stepCount = playerHitBox.offsetX + (playerHitBox.width >> 1);
										cooldown = playerHitBox.offsetY + (playerHitBox.height >> 1);
									} else {
										final Frame f;
										if ((f = getFrameRect(time, 0)) != null) {
											stepCount = getPosX() + f.offsetX + (f.width >> 1);
											cooldown = getPosY() + f.offsetY + (f.height >> 1);
										} else {
											stepCount = getPosX();
											cooldown = getPosY();
										}
									}

									moveFrames = getPosY() + offsetY;

									break;
								}
								case 9: {
									setPendingAction(true);

									final Frame f;
									if ((f = getFrameRect(time, 0)) != null) {
										stepCount = getPosX() + f.offsetX + (f.width >> 1);
										cooldown = getPosY() + f.offsetY + (f.height >> 1);
										break;
									}
									stepCount = getPosX();
									cooldown = getPosY();

									break;
								}
								default:
									break hit;
							}

							deadline = time;

							break;
						}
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
									offsetY = MathUtil.randomInt(-20, 20);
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
										stepCount = getPosX() + f.offsetX + (f.width >> 1);
										cooldown = getPosY() + f.offsetY + (f.height >> 1);
										break;
									}
									stepCount = getPosX();
									cooldown = getPosY();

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
						// 0. It becomes 1 only when this dragon's z-order has reached zero.
						if (time - Monster.lastSpawnTime >= 1000L || Monster.rootMove == 0) {
							if (getZOrder() <= 0) {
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
		setPendingAction(true);

		if (playerHitBox != null) {
			// The aim point lies one to three hit-box widths to the right of this dragon.
			angleTarget = getPosX() + playerHitBox.width * MathUtil.randomInt(1, 3);

			// 目标落点
			stepCount = playerHitBox.offsetX + (playerHitBox.width >> 1);
			cooldown = playerHitBox.offsetY + (playerHitBox.height >> 1);
		} else {
			angleTarget = getPosX();

			final Frame f;
			if ((f = getFrameRect(time, 0)) != null) {
				stepCount = getPosX() + f.offsetX + (f.width >> 1);
				cooldown = getPosY() + f.offsetY + (f.height >> 1);
			} else {
				stepCount = getPosX();
				cooldown = getPosY();
			}
		}

		// The moveLimit parameter hides the field of the same name and holds the vertical offset.
		// Callers pass a value between -20 and 20 or 0.
		moveFrames = getPosY() + moveLimit;

		final Frame f;
		if ((f = getFrameRect(time, 0)) != null && playerHitBox != null) {
			// 自身中心与目标中心的纵向差值
			angleSpeed = getPosY() + (getPosY() + f.offsetY + (f.height >> 1)
					- (playerHitBox.offsetY + (playerHitBox.height >> 1)));
			return;
		}

		angleSpeed = getPosY();
	}

	public final void setPosition(long time, int range, int width) {
		setVariantAndTime((byte) 15, time);

		targetRange = range;
		attackWidth = width;

		isBoss = true;
	}

	// 线段与方框任一边相交，或两端点都在方框内，即命中
	private static boolean hitsRect(int px, int py, int pw, int pz, Actor actor, Frame box) {
		// The segment runs from (px, py) to the fixed point (-3, pz), the same left end the beam
		// is drawn to. Only a result of 2 on all four edges counts as no edge crossing.
		final int topHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.offsetX, actor.getPosY() + box.offsetY,
				actor.getPosX() + box.offsetX + box.width, actor.getPosY() + box.offsetY);

		final int rightHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.offsetX + box.width, actor.getPosY() + box.offsetY,
				actor.getPosX() + box.offsetX + box.width, actor.getPosY() + box.offsetY + box.height);

		final int bottomHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.offsetX, actor.getPosY() + box.offsetY + box.height,
				actor.getPosX() + box.offsetX + box.width, actor.getPosY() + box.offsetY + box.height);

		final int leftHit = Frame.clip(px, py, -3, pz,
				actor.getPosX() + box.offsetX, actor.getPosY() + box.offsetY,
				actor.getPosX() + box.offsetX, actor.getPosY() + box.offsetY + box.height);

		if (2 == topHit && 2 == rightHit && 2 == bottomHit && 2 == leftHit) {
			// With no edge crossed, the segment hits only when both ends are strictly inside the
			// box.
			if (actor.getPosX() + box.offsetX < px && px < actor.getPosX() + box.offsetX + box.width
					&& actor.getPosY() + box.offsetY < py && py < actor.getPosY() + box.offsetY + box.height
					&& actor.getPosX() + box.offsetX < -3 && -3 < actor.getPosX() + box.offsetX + box.width
					&& actor.getPosY() + box.offsetY < pz && pz < actor.getPosY() + box.offsetY + box.height) {
				return true;
			}

			return false;
		}

		return true;
	}

	private int getRange() {
		// Only a positive attackRange overrides ground.
		if (attackRange > 0) {
			return attackRange;
		}

		return ground;
	}

	public final void setLevel(int level) {
		effectFlags = level;
	}

	private void superSetVariantAndTime(byte variant, long time) {
		// Calls the Monster version directly.
		super.setVariantAndTime(variant, time);
	}

}
