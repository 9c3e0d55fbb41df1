package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import game.playw.sprite.Frame;

public final class Dragon extends Monster {

    /**
     * trailTimes is allocated only by setFleeing, with length 5. Calling this on a monster whose
     * counter never ran setFleeing fails on the null array.
     */
    private void initTrail(long time) {
        // Spread the trail timestamps randomly around the given time
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.trailTimes[i] = time + FixedMath.randomInt(-500, 500);
        }
        // Points are placed only after every timestamp has been assigned.
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.placeTrailPoint(i);
        }
    }

    private static void resetGameMode() {
        Game.get().setMode(0);
        Game.get().setSubMode(0);
        Game.get().active = false;
    }

    /**
     * Applies a state change. Several states check a condition first and may leave the variant and
     * animation untouched.
     */
    private void changeState(byte state, long time) {
        switch (state) {
        case 0:
            super.setVariantAndTime(state, time);
            this.setAnimation(0, true, time);
            this.startFrame = 0;
            return;
        case 1:
            super.setVariantAndTime(state, time);
            this.stateTime = time;
            return;
        case 2:
            super.setVariantAndTime(state, time);
            this.setAnimation(3, false, time);
            return;
        case 3:
            super.setVariantAndTime(state, time);
            this.animIndex = 0;
            // For counters 0, 13, 20, 21 and 22, a random roll above 3 makes the monster rest.
            // Counters 18, 38 and 40 always rest, and counter 19 always clears resting. All other
            // counters keep their previous resting value and play animation 4.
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
            // Counters 22, 34 and 37 start the idle animation at frame 3, and all others start at
            // 0. Only counter 20 rests here.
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
            // When the variant is already 5 or 7, the request is ignored: nothing changes and the
            // switch falls to break.
            if (this.setRandomIdle()) {
                super.setVariantAndTime(state, time);
                // Patterns 1-4 and 9 record chargeStartTime and play animation 7. Every other
                // pattern plays animation 5.
                switch (this.attackPattern) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                    this.chargeStartTime = time;
                    this.setAnimation(7, false, time);
                    break;
                default:
                    this.setAnimation(5, false, time);
                    break;
                }
                this.attackStartTime = time;
                this.attackStep = 0;
                // Half of frame 0's offset in the current animation. For example, an offset of 30
                // gives 15.
                this.halfOffset = this.getRenderer().getOffset(this.animId, 0) >> 1;
                return;
            }
            break;
        case 6:
            if (this.getZOrder() > 0) {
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
                this.chargeStartTime = time;
                // If chargeType is neither 1 nor 4, the variant and chargeStartTime are updated
                // but the animation is left as it was.
                if (this.chargeType == 1) {
                    this.setAnimation(5, false, time);
                    return;
                }
                if (this.chargeType == 4) {
                    this.setAnimation(6, false, time);
                    return;
                }
            }
            break;
        case 17:
            // State 17 is a no-op and keeps the current variant.
            return;
        case 19:
            super.setVariantAndTime(state, time);
            this.setAnimation(3, false, time);
            return;
        case 20:
            super.setVariantAndTime(state, time);
            this.setAnimation(8, false, time);
            return;
        // Any state not listed, such as 8-14 or 18, sets the variant and loops animation 0.
        default:
            super.setVariantAndTime(state, time);
            this.setAnimation(0, true, time);
            break;
        }
    }

    /**
     * Marks the monster to chase the player. This is applied only when the variant is not 5 or 7.
     */
    private void flagAction(byte action, long time) {
        if (this.setRandomIdle()) {
            super.setVariantAndTime(action, time);
            this.chasePlayer = true;
        }
    }

    /**
     * Returns false while the variant is 5 or 7, which blocks the state changes that check it.
     */
    private boolean setRandomIdle() {
        return this.getVariant() != 5 && this.getVariant() != 7;
    }

    /**
     * Moves the monster up by half the height of frame 0 and then switches to the default
     * renderer. For example, a height of 40 moves it up 20.
     */
    private void resetPosition(long time) {
        Frame frame = this.getFrameRect(time, 0);
        this.setPosY(this.getPosY() - (frame.height >> 1));
        super.setRenderer(Game.get().defaultRenderer);
    }

    private void randomizeMode(long time) {
        // 50/50 chance between the two movement modes
        if (FixedMath.randomInt(0, 10) >= 5) {
            this.currentMove = 0;
        } else {
            // Mode 2 targets the vertical middle of the screen. For example, a height of 640 gives
            // 320.
            this.targetY2 = Game.get().getScreen().getHeight() >> 1;
            this.currentMove = 2;
        }
        this.setVariantAndTime((byte) 1, time);
    }

    /**
     * Resets the monster for reuse with the given kind. Per-counter setup runs first, then shared
     * fields, and it ends in variant 4 with no parent.
     */
    public final void tick(long time, int index) {
        this.attackPattern = -1;
        this.setState(-1);
        super.setKind(index);
        this.stateCounter = 0;
        this.canMove = false;
        this.lastActionTime = 0L;
        switch (this.getCounter()) {
        case 3:
            this.attackTimer = 300L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            // Counters 3, 4, 26, 32, 39 and 42-46 call setFleeing, which gives them trail arrays.
            // These match the draw cases that call drawTrail.
            this.setFleeing();
            break;
        case 4:
            this.attackTimer = 3000L;
            this.setZOrder(1200);
            this.speed = 10;
            // Six orbit points are drawn in draw case 4 when the variant is 12.
            this.orbitPositions = new int[6];
            this.orbitPositionsY = new int[6];
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.setFleeing();
            break;
        case 7:
            this.setZOrder(0);
            this.attackTimer = 2000L;
            this.canAttack = false;
            this.hurtSprite = Game.get().hurtSprite;
            break;
        case 9:
        case 10:
            this.setZOrder(80);
            this.attackTimer = 1000L;
            this.hurtSprite = Game.get().hurtSprite;
            this.hurtFrame = 0;
            break;
        case 11:
            this.setZOrder(50);
            this.attackTimer = 1000L;
            this.canAttack = false;
            this.hurtSprite = Game.get().hurtSprite;
            this.hurtFrame = 0;
            break;
        case 12:
            this.setZOrder(50);
            this.attackTimer = 3000L;
            this.canAttack = false;
            this.hurtSprite = Game.get().hurtSprite;
            this.hurtFrame = 0;
            break;
        case 24:
            this.setZOrder(30);
            this.attackTimer = 500L;
            this.duration = 2000L;
            this.durationStarted = false;
            this.animIndex = 0;
            this.hurtSprite = Game.get().hurtSprite;
            this.hurtFrame = 0;
            break;
        case 26:
            this.speedX = 0;
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 32:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 39:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 42:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 43:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 44:
            this.attackTimer = 1000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 45:
            this.attackTimer = 3000L;
            this.enraged = false;
            this.setZOrder(1200);
            this.canAttack = false;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        case 46:
            this.attackTimer = 3000L;
            this.speed = 10;
            this.setZOrder(1200);
            this.targetIndex = -1;
            this.canAttack = false;
            this.chasingPlayer = false;
            this.direction = 0;
            this.attackSprite = Game.get().attackSprite;
            this.offset = 0;
            this.setFleeing();
            break;
        default:
            this.setZOrder(150);
            // A value of -1 is set only for counters that reach the default branch.
            this.nextActionTime = -1L;
            this.attackTimer = 500L;
            this.duration = 2000L;
            this.durationStarted = false;
            this.animIndex = 0;
            this.hurtSprite = Game.get().hurtSprite;
            this.hurtFrame = 0;
            break;
        }
        this.detectionRange = Game.get().monsterDetectionRange;
        this.rotationSpeed = Game.get().monsterRotationSpeed;
        this.resetVelocity();
        this.lifeCount = 1;
        // Priority copies the z-order chosen in the switch above, so this line must stay after it.
        this.setPriority(this.getZOrder());
        this.targetReached = false;
        this.wasHit = false;
        this.flashing = false;
        this.turnDirection = -1;
        this.chasePlayer = false;
        this.lastRoll = 0;
        this.setPendingAction(false);
        this.setAlive(true);
        // Variant 4 is set directly, which bypasses the checks in changeState.
        this.setVariantAndTime((byte) 4, time);
        this.setParent((Actor) null);
    }

    /**
     * Sets hurtSprite and allocates five-entry trail arrays. The trail timestamps are not filled
     * in here.
     */
    private void setFleeing() {
        this.hurtSprite = Game.get().hurtSprite;
        this.hurtFrame = 0;
        this.trailTimes = new long[5];
        this.trailOffsetsX = new int[5];
        this.trailOffsetsY = new int[5];
    }

    /**
     * Draws hurtSprite frame 0 once per trail point, offset from the current position. Each
     * point's animation time is shifted by its own randomized timestamp, so the points do not
     * animate in step. This requires setFleeing to have run first.
     */
    private void drawTrail(Graphics g, long timeDelta) {
        for (int i = 0; i < this.trailTimes.length; i++) {
            this.hurtSprite.drawFrame(g, 0, timeDelta - this.trailTimes[i],
                    this.getPosX() - this.trailOffsetsX[i], this.getPosY() - this.trailOffsetsY[i], false);
        }
    }

    public final void setRatios(int xPercent, int yPercent, int targetX,
                                int targetY, int pathMode) {
        // Percentages are mapped onto the 360 x 522 play area starting at y = 38
        this.offsetX = xPercent * 360 / 100;
        this.offsetY = 38 + yPercent * 522 / 100;
        
        // For the counters listed here, targetX and targetY are stored as given rather than
        // converted from percent.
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
            this.targetX = targetX * 360 / 100;
            this.targetY = 38 + targetY * 522 / 100;
        } else {
            this.targetX = targetX;
            this.targetY = targetY;
        }
        
        this.pathMode = pathMode;
        // The position always starts at the converted offset, not at the target.
        this.setPosX(this.offsetX);
        this.setPosY(this.offsetY);
    }

    private void setMode(byte mode) {
        this.currentMove = mode;
    }

    public final void draw(Graphics g, long timeDelta) {
        if (this.getParent() != null) {
            // A child is skipped when its parent's counter is 7 or 12, unless the child is itself
            // 7 or 12. Cases 7 and 12 below draw their parent through drawSprite before drawing
            // themselves.
            if (this.getCounter() != 7 && this.getCounter() != 12 && (this.getParent().getCounter() == 7 || this.getParent().getCounter() == 12)) {
                return;
            }
        }
        int localDepth = this.getRenderer().getIndex();
        // The renderer index is saved, set to one below depth and clamped at 0, then restored at
        // the end of draw. For example, depth 0 or 1 gives 0 and depth 3 gives 2. The early return
        // above happens before the save, so every path that changes the index reaches the restore.
        this.getRenderer().setIndex(this.depth - 1 <= 0 ? 0 : this.depth - 1);
        switch (this.getCounter()) {
        case 5:
        case 6:
        case 31:
        case 47:
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 4:
            switch (this.getVariant()) {
            case 12:
                if (this.animId != 10) {
                    // orbitPositions and orbitPositionsY are allocated only in tick for counter 4,
                    // which is the only case that reads them.
                    for (int i = 0; i < this.orbitPositions.length; i++) {
                        this.renderer.drawFrame(g, 9, timeDelta - this.timeBase,
                                this.orbitPositions[i], this.orbitPositionsY[i], true);
                    }
                    this.renderer.drawFrame(g, 8, timeDelta - this.timeBase, this.posX2, this.posY2, true);
                }
                this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    // Until isExpired holds, the sprite blinks and is hidden whenever timeDelta %
                    // 1000 is 0..50. For example, 2030 gives 30 and the sprite is skipped, while
                    // 2051 is drawn.
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.targetLocked) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            if (this.getVariant() == 5) {
                // drawTrail needs the trail arrays and hurtSprite that setFleeing sets up. Only
                // the counters that call setFleeing in tick reach a drawTrail call.
                this.drawTrail(g, timeDelta);
            }
            this.drawDigits(g, timeDelta);
            break;
        case 7:
            if (this.getParent() != null) {
                this.getParent().drawSprite(g, timeDelta);
            }
            this.drawBorder(g);
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 9:
            int rightOffset = this.renderer.getOffset(0, 0);
            int rightStep = this.renderer.getOffset(1, 0);
            int rightOffsetX = this.renderer.getStep(6, 0);
            if (this.getVariant() == 2) {
                // This tiles upward from just above the body until k reaches y = 38, the top of
                // the play area used in setRatios. rightOffsetX must be positive or the loop never
                // ends.
                for (int k = this.getPosY() - rightOffsetX; k > 38; k -= rightOffsetX) {
                    this.renderer.drawFrame(g, 6, timeDelta, this.getPosX(), k, this.loop);
                    this.renderer.drawFrame(g, 7, timeDelta, this.getPosX(), k, this.loop);
                }
            }
            // This loop steps by rightStep, which must be positive for it to terminate.
            for (int k = this.getPosY() - rightOffset; k > 38; k -= rightStep) {
                this.renderer.drawFrame(g, 1, timeDelta, this.getPosX(), k, this.loop);
            }
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 10:
            int leftOffset = this.renderer.getOffset(3, 0);
            int leftStep = this.renderer.getOffset(4, 0);
            int leftOffsetX = this.renderer.getStep(6, 0);
            if (this.getVariant() == 2) {
                // This mirrors case 9 downward and stops at y = 560, which is 38 + 522, the bottom
                // of the play area. leftOffsetX and leftStep must be positive.
                for (int k = this.getPosY() + leftOffsetX; k < 560; k += leftOffsetX) {
                    this.renderer.drawFrame(g, 6, timeDelta, this.getPosX(), k, this.loop);
                    this.renderer.drawFrame(g, 7, timeDelta, this.getPosX(), k, this.loop);
                }
            }
            for (int k = this.getPosY() + leftOffset; k < 560; k += leftStep) {
                this.renderer.drawFrame(g, 4, timeDelta, this.getPosX(), k, this.loop);
            }
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 11:
            this.drawBorder(g);
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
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
            int v1 = this.renderer.getOffset(0, 0);
            // The condition is k <= 560 + v1, so tiles run one step past the bottom edge. v1 must
            // be positive or the loop never ends.
            for (int k = this.getPosY() + v1; k <= 560 + v1; k += v1) {
                this.renderer.drawFrame(g, 0, timeDelta - this.timeBase, this.getPosX(), k, this.loop);
            }
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            break;
        case 3:
            switch (this.getVariant()) {
            case 13:
                this.renderer.drawFrame(g, 11, timeDelta - this.timeBase, this.posX2, this.posY2, true);
                this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            default:
                if (this.isExpired(timeDelta)) {
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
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
                this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                        this.getPosX(), this.getPosY(), this.loop);
                break;
            }
            default:
                if (this.isExpired(timeDelta)) {
                    this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.targetLocked) {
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
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                                this.getPosX(), this.getPosY(), this.loop);
                    }
                }
                break;
            }
            if (this.getVariant() == 4 && this.targetLocked) {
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
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
                } else {
                    if (timeDelta % 1000L > 50L) {
                        this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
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
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                }
            }
            if (this.getVariant() == 4 && this.targetLocked) {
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
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                            this.getPosX(), this.getPosY(), this.loop);
                }
            }
            if (this.getVariant() == 4 && this.targetLocked) {
                this.drawTargetCorners(g, timeDelta);
            }
            this.drawOverlayX(g, timeDelta);
            this.drawOverlayY(g, timeDelta);
            this.drawDigits(g, timeDelta);
            break;
        default:
            if (this.isExpired(timeDelta)) {
            this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
                    this.getPosX(), this.getPosY(), this.loop);
            } else {
                if (timeDelta % 1000L > 50L) {
                    this.renderer.drawFrame(g, this.animId, timeDelta - this.timeBase,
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
        // The effect overlay is drawn only while getStage() is non-negative. Its time is measured
        // from effectTime, not timeBase.
        if (this.getStage() >= 0) {
            this.effectRenderer.drawFrame(g, this.effectFrame, timeDelta - this.effectTime,
                    this.getPosX() + this.effectOffsetX, this.getPosY() + this.effectOffsetY, true);
        }
        this.getRenderer().setIndex(localDepth);
    }
}
