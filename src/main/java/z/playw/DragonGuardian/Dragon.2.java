package z.playw.DragonGuardian;

import game.playw.sprite.Frame;

// Monster with per-state update logic.
public final class Dragon extends Monster {

    /**
     * Per-tick state machine keyed on the variant. It does nothing while inRange is set. After the
     * switch it always scrolls, and it despawns once off the left edge, releasing any held actor
     * first.
     */
    private void tickState(long time, BattleScene scene) {
        if (inRange) {
            return;
        }
        switch (getVariant()) {
            case 0:
                setVariantAndTime((byte) 1, time);
                break;
            case 1:
                if (animId == 1) {
                    if (isAnimDone(time)) {
                        setVariantAndTime((byte) 2, time);
                    }
                } else {
                    Frame frame = getFrameRect(time, 3);
                    // Stretches the rect upward in place. With height 522 and y at -522, the rect
                    // covers 522 units above the anchor down to the anchor.
                    frame.height = 522;
                    frame.y = -frame.height;
                    // A player in variant 9 is never grabbed.
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9) {
                        targetX2 = getPosX();
                        targetY2 = scene.getPlayer().getPosY();
                        startX = getPosX();
                        startY = getPosY();
                        arrived = false;
                        chasing = false;
                        setAnimation(1, false, time);
                    } else {
                        Actor[] actors = BattleScene.actors;
                        if (actors != null) {
                            for (int i = 0; i < actors.length; i++) {
                                // The (Dragon) cast assumes every kind-1 actor is a Dragon and
                                // throws ClassCastException otherwise. Because && short-circuits,
                                // setRandomIdle runs only for actors that passed every earlier
                                // check. The loop has no break, so each match overwrites targetY2
                                // and the last matching actor in the array wins.
                                if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                        && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 5
                                        && actors[i].getCounter() != 6 && actors[i].getCounter() != 12 && actors[i].getCounter() != 31
                                        && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                    targetX2 = getPosX();
                                    targetY2 = actors[i].getPosY();
                                    startX = getPosX();
                                    startY = getPosY();
                                    arrived = false;
                                    chasing = false;
                                    setAnimation(1, false, time);
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                if (arrived) {
                    // While carrying, the held actor is pinned to this position every tick until
                    // the animation ends.
                    if (chasing) {
                        getParent().setPosX(getPosX());
                        getParent().setPosY(getPosY());
                    }
                    // A carry leads to variant 17; an empty return leads to variant 18.
                    if (isAnimDone(time)) {
                        if (chasing) {
                            setVariantAndTime((byte) 17, time);
                        } else {
                            setVariantAndTime((byte) 18, time);
                        }
                    }
                } else {
                    // Both checks run in the same tick. Reaching targetY2 sets arrived, but a grab
                    // below can still follow and also set chasing.
                    if (isHitting(getPosX(), targetY2, 12, time, false)) {
                        arrived = true;
                        setAnimation(2, false, time);
                    }
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9 && !scene.getPlayer().isOver()) {
                        arrived = true;
                        chasing = true;
                        setAnimation(2, false, time);
                        setPercent(50);
                        // The parent link is set on both sides. Every release path below clears
                        // both sides, so neither actor keeps a reference to the other.
                        setParent(scene.getPlayer());
                        scene.getPlayer().setParent(this);
                        getParent().handleEvent(time, 9);
                        scene.setPlayerCaptured(true);
                    } else {
                        Actor[] actors = BattleScene.actors;
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null && actors[i].getKind() == 1 && actors[i].getCounter() != 7 && actors[i].getCounter() != 9
                                    && actors[i].getCounter() != 10 && actors[i].getCounter() != 11 && actors[i].getCounter() != 12
                                    && actors[i].getCounter() != 5 && actors[i].getCounter() != 6 && actors[i].getCounter() != 3
                                    && checkOverlap(time, actors[i], 3, 0) && ((Dragon) actors[i]).setRandomIdle()) {
                                setPercent(50);
                                arrived = true;
                                chasing = true;
                                setAnimation(2, false, time);
                                setParent(actors[i]);
                                actors[i].setParent(this);
                                getParent().handleEvent(time, 9);
                                // Only the first matching actor is grabbed. Without this break, a
                                // later match would replace the parent and leave the earlier actor
                                // still pointing at this one.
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
                if (isAnimDone(time)) {
                    // The capture flag is cleared as soon as the animation finishes, before the
                    // holder is inspected.
                    scene.setPlayerCaptured(false);
                    if (getParent() != null) {
                        // This is the release rule used throughout. A kind-0 holder that is over,
                        // or a kind-1 holder whose setRandomIdle returns false, is dropped, and
                        // kind 1 gets action 7. Any other holder gets action 9. The casts assume
                        // kind 0 is Dragon2 and kind 1 is Dragon.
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
                moveAndExit(time);
                break;
            case 17:
                if (getParent() != null) {
                    if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                            || (getParent().getKind() == 1 && ((Dragon) getParent()).getVariant() == 5
                            && ((Dragon) getParent()).getVariant() == 7)) {
                        if (getParent().getKind() == 1) {
                            getParent().performAction(time, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                        scene.setPlayerCaptured(false);
                    } else if (time - timeBase > timeout || getPercent() <= 0) {
                        getParent().performAction(time, 9);
                        getParent().moveTowards(10, 11, null, time);
                        getParent().setParent(null);
                        setParent(null);
                        scene.setPlayerCaptured(false);
                        setVariantAndTime((byte) 18, time);
                    } else {
                        // Otherwise the held actor keeps following this position.
                        getParent().setPosX(getPosX());
                        getParent().setPosY(getPosY());
                        // This is true during 10 of every 100 time units, for example time 1200 to
                        // 1209. The push can therefore repeat on several consecutive ticks, not
                        // just once per 100.
                        if (time % 100L < 10L) {
                            getParent().moveTowards(getIdleFrames(), 5, null, time);
                        }
                    }
                }
                break;
            case 18: {
                // The return target needs a closer hit while carrying (3) than when returning
                // empty (12).
                int hitWidth = chasing ? 3 : 12;
                if (isHitting(getPosX(), startY, hitWidth, time, false)) {
                    setVariantAndTime((byte) 1, time);
                }
                break;
            }
        }
        // Scrolling moves the actor left. For example, posX 100 with scroll speed 4 becomes 96.
        if (!scene.isScrollLocked()) {
            posX -= scene.getScrollSpeed();
        }
        Frame frame;
        if ((frame = getFrameRect(time, 0)) != null) {
            // Despawns only when the right edge is off screen. For example, posX -50 with width 40
            // gives -10, which is below zero. With no frame, the bare posX is tested instead.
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
            }
            setAlive(false);
        }
    }

    /**
     * Flight states. The tail in clampPosition always runs afterwards, even on a tick that has
     * just set alive to false.
     */
    private void updateFlight(long time, BattleScene scene) {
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
                // Both conditions are needed: the target must be hit and more than timeout must
                // have passed since timeBase.
                if (isHitting(getPosX(), attackWidth, speed, time, false) && time - timeBase > timeout) {
                    arrived = true;
                    setVariantAndTime((byte) 0, time);
                }
                Frame frame = getFrameRect(time, 0);
                // This changes the returned frame in place and does not restore it.
                frame.height = 522;
                frame.y = -frame.height;
                break;
            }
            case 2: {
                // Temporarily stretch the attack frame for the hit test, then restore it.
                Frame frame = getFrameAt(time, 3, 6);
                Frame refFrame = getFrameAt(time, 3, 7);
                int savedWidth = frame.width;
                // Doubles the reference width. For example, a reference width of 30 gives 60.
                frame.width = refFrame.width << 1;
                int savedHeight = frame.height;
                frame.height = 522;
                int savedY = frame.y;
                frame.y = -frame.height;
                posX2 = getPosX();
                // The collision origin is lifted by the reference frame height. The landing
                // variant lowers it by the same amount instead.
                posY2 = getPosY() - refFrame.height;
                if (collidesWith(time, scene.getPlayer(), 3, 0, 6)) {
                    scene.getPlayer().moveTowards(getIdleFrames(), 5, null, time);
                }
                Frame bodyFrame = getFrameRect(time, 0);
                bodyFrame.height = 522;
                bodyFrame.y = -bodyFrame.height;
                // Restores the saved fields. Otherwise later reads of this frame would keep the
                // stretched size.
                frame.width = savedWidth;
                frame.height = savedHeight;
                frame.y = savedY;
            }
            break;
            case 4:
                setVariantAndTime((byte) 0, time);
                break;
            case 5:
                if (isHitting(getPosX(), 38, speed, time, false)) {
                    setAlive(false);
                }
                break;
        }
        clampPosition(time, scene);
    }

    /**
     * Scrolls and then despawns when fully off the left edge. Unlike the tail of tickState, this
     * never releases a held actor.
     */
    private void clampPosition(long time, BattleScene scene) {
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
     * Landing states. These mirror the flight states with the collision origin below the body.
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
                if (isHitting(getPosX(), attackWidth, speed, time, false) && time - timeBase > timeout) {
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
                    scene.getPlayer().moveTowards(getIdleFrames(), 5, null, time);
                }
                Frame bodyFrame = getFrameRect(time, 0);
                bodyFrame.height = 522;
                // Only width and height are saved and restored here.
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
        clampPosition(time, scene);
    }

    /**
     * Behaviour states. currentMove selects how variant 1 moves.
     */
    private void updateBehavior(long time, Actor[] actors, BattleScene scene) {
        if (inRange) {
            return;
        }
        switch (getVariant()) {
            case 0:
                if (inRange) {
                    lastTick = time;
                }
                if (time - lastTick > timeout) {
                    if (FixedMath.randomInt(0, 10) >= 5) {
                        if (Game.getInstance().getPlayer().getVariant() != 9) {
                            currentMove = (byte) 1;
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
                // Moves 0 and 1 take the same path and differ only in the next variant: 2 for move
                // 0, 17 for move 1.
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
                        // canMove is a one-shot latch. One effect is spawned when frame rect 1
                        // first appears, and the latch is rearmed only once that rect is absent
                        // again. patternIndex then cycles 0, 1, 2, 0.
                        if (canMove) {
                            // The effect is placed at rect 1's offset from this actor.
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
                strikeTarget(time);
                break;
            case 7:
                if (isAnimDone(time)) {
                    setAlive(false);
                }
                break;
            case 15:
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
                    holdTarget(time, scene);
                }
                break;
        }
    }

    /**
     * Grab-and-carry cycle: wait, track the player, dive, grab, return, release.
     */
    private void updateChase(long time, BattleScene scene) {
        if (inRange) {
            return;
        }
        // An unholdable parent is released before the state switch, so the switch does not run on
        // that tick.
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
                    if (time - timeBase > timeout) {
                        // Respawns at a random x from randomInt(0, 360) before tracking starts.
                        setPosX(FixedMath.randomInt(0, 360));
                        setVariantAndTime((byte) 1, time);
                    }
                    break;
                case 1:
                    // Called for its effect; the boolean result is not used.
                    isHitting(scene.getPlayer().getPosX(), getPosY(), speed, time, false);
                    Frame frame = getFrameRect(time, 3);
                    frame.height = 522;
                    if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9) {
                        targetX2 = getPosX();
                        targetY2 = scene.getPlayer().getPosY();
                        startX = getPosX();
                        startY = getPosY();
                        arrived = false;
                        chasing = false;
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
                                    chasing = false;
                                    setVariantAndTime((byte) 2, time);
                                }
                            }
                        }
                    }
                    break;
                case 2:
                    if (!arrived) {
                        // The dive aims at the stored targetX2, not the current x.
                        if (isHitting(targetX2, targetY2, 12, time, false)) {
                            arrived = true;
                            setAnimation(6, false, time);
                        }
                        // A grab here wins over the arrival above and swaps to animation 0.
                        if (checkOverlap(time, scene.getPlayer(), 3, 0) && scene.getPlayer().getVariant() != 9 && !scene.getPlayer().isOver()) {
                            arrived = true;
                            chasing = true;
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
                                    chasing = true;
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
                        // The return leg uses the same hit widths as tickState.
                        int hitWidth = chasing ? 3 : 12;
                        if (isHitting(startX, startY, hitWidth, time, false)) {
                            if (chasing) {
                                if (getParent() != null) {
                                    if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                                            || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                        if (getParent().getKind() == 1) {
                                            getParent().performAction(time, 7);
                                        }
                                        chasing = false;
                                        // A dropped holder gets zero for both move arguments.
                                        getParent().moveTowards(0, 0, null, time);
                                        getParent().setParent(null);
                                        setParent(null);
                                    } else {
                                        // A kept holder is pushed by the full idle-frame count
                                        // before it is let go, and the cycle moves to variant 17.
                                        getParent().moveTowards(getIdleFrames(), 10, null, time);
                                        getParent().performAction(time, 7);
                                        getParent().setParent(null);
                                        setParent(null);
                                        setVariantAndTime((byte) 17, time);
                                    }
                                }
                            } else {
                                setVariantAndTime((byte) 1, time);
                            }
                            // Both flags are reset after every return, whichever branch ran.
                            arrived = false;
                            chasing = false;
                        } else if (chasing && getParent() != null) {
                            // During the return, the held actor follows this position each tick.
                            getParent().setPosX(getPosX());
                            getParent().setPosY(getPosY());
                            if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver())
                                    || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                if (getParent().getKind() == 1) {
                                    getParent().performAction(time, 7);
                                }
                                chasing = false;
                                getParent().setParent(null);
                                setParent(null);
                            } else if (getPercent() <= 0) {
                                // Pushes by half the idle-frame count. For example, 24 becomes 12.
                                getParent().moveTowards(getIdleFrames() >> 1, 10, null, time);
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
                        // After variant 17 ends, the parent becomes scene.defaultParent rather
                        // than staying null.
                        setParent(scene.defaultParent);
                        setVariantAndTime((byte) 0, time);
                    }
                    break;
            }
        }
    }

    /**
     * Once the animation ends, moveType is reset to -1 and the state returns to variant 0.
     */
    private void chooseRandomAction(long time) {
        if (isAnimDone(time)) {
            moveType = -1;
            setVariantAndTime((byte) 0, time);
        }
    }

}
