package z.playw.DragonGuardian;

/**
 * A monster whose per-mode variant changes are handled in setVariantAndTime.
 */
public final class Dragon extends Monster {

    // Enters the given variant; what happens depends on the monster type.
    public final void setVariantAndTime(byte variant, long time) {

        // Dispatch by monster mode. Most branches record the request with superSetVariantAndTime
        // first and then set their extra fields and animation. Variant 6 is dropped wherever it is
        // named, and the tables for modes 12, 43 and 46 drop any variant they do not list.
        switch (getMode()) {

            case 3:
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, true, time);
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        // lastTick and the anchor are taken from the entry time and the current
                        // position, after the variant is recorded.
                        lastTick = time;
                        anchorX = getPosX();
                        anchorY = getPosY();
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        // Respawn: the position goes back to spawnX/spawnY before steering, so
                        // steerToPlayer() starts from the spawn point.
                        setPosX(spawnX);
                        setPosY(spawnY);
                        // The steering fields are reset before steerToPlayer() is called, so that
                        // call sees the reset values.
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        setAnimation(0, false, time);
                        steerToPlayer();
                        break;

                    case 5:
                        // Re-entry guard. If the monster is already in variant 5, 18 or 7, the
                        // request is dropped, and the state time, timeBase, animation 4 and the
                        // trail scatter are not restarted.
                        if (getVariant() != 5 && getVariant() != 18 && getVariant() != 7) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            setAnimation(4, false, time);
                            scatterTrail(time);
                        }
                        break;

                    // Variant 6 is ignored: the variant, its time and the animation stay
                    // unchanged.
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
                        // Both lastTick and arrived restart every time variant 10 is entered.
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
                        // flagAction handles variant 15 alone; this switch does not call
                        // superSetVariantAndTime for it.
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
                        // repeatCount restarts at 0 whenever variant 0 is entered.
                        repeatCount = 0;
                        break;

                    case 4:
                        superSetVariantAndTime(variant, time);
                        setAnimation(0, true, time);
                        // Same steering reset as variant 4 in the other modes, but without moving
                        // back to spawn.
                        directionShift = 7;
                        directionDivisor = 10;
                        frozen = false;
                        steerToPlayer();
                        break;

                    case 5:
                        // Entry is gated on setRandomIdle(). When it returns false, the variant
                        // stays as it was and the hero is sent nothing.
                        if (setRandomIdle()) {
                            // The hero is sent action 2 before this monster's own variant is
                            // recorded.
                            Game.getInstance().getHero().performAction(time, 2);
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
                        // The hero is sent event 2 after this monster records variant 10 and
                        // before its animation changes.
                        Game.getInstance().getHero().handleEvent(time, 2);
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
                        // deadline is stamped with the entry time of variant 16.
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
                // Every variant except 6 is recorded and resets timeBase. Only 4 and 7 pick a new
                // animation; the others keep the current one.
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
                // timeBase is refreshed for every request in this mode, including ones that are
                // then dropped: variant 6, and variant 0 while halted.
                timeBase = time;
                switch (variant) {
                    case 0:
                        // While halted, a request for variant 0 is dropped and the current variant
                        // is kept.
                        if (!halted) {
                            superSetVariantAndTime(variant, time);
                            setAnimation(5, true, time);
                        }
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        // Variant 1 pins the Y position to 38 before starting animation 5.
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
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            // boss is set as soon as setRandomIdle() allows entry, before any
                            // parent handling and whether or not a parent exists.
                            boss = true;
                            if (getParent() != null) {
                                // The casts follow getKind(): a kind 0 parent is treated as
                                // Dragon2 and a kind 1 parent as Dragon. Because of
                                // short-circuiting, the parent's setRandomIdle() runs only for
                                // kind 1. A parent whose kind does not match its class throws
                                // ClassCastException here.
                                if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                    if (getParent().getKind() == 1) {
                                        getParent().performAction(time, 7);
                                    }
                                    // Both links are cleared on either path, so after variant 15
                                    // neither this monster nor its former parent points at the
                                    // other. Clearing only one side would leave a one-way link
                                    // behind.
                                    getParent().setParent((Actor) null);
                                    setParent((Actor) null);
                                } else {
                                    // Only this path moves the parent, using this monster's
                                    // getIdleFrames() and 10, before it sends the parent action 7
                                    // and unlinks both sides.
                                    getParent().moveTowards(getIdleFrames(), 10, null, time);
                                    getParent().performAction(time, 7);
                                    getParent().setParent((Actor) null);
                                    setParent((Actor) null);
                                }
                            }
                        }
                        break;

                    case 17:
                        superSetVariantAndTime(variant, time);
                        // The renderer is swapped before setAnimation, so animation 0 is taken
                        // from walkSprite.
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
                        // startY keeps the Y position at the moment variant 4 is entered.
                        startY = getPosY();
                        setAnimation(0, true, time);
                        break;

                    case 6:
                    // Variants 6 and 16 are both ignored in this mode.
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
                    // Variants 6 and 16 are both ignored here too.
                    case 16:
                        break;

                    default:
                        superSetVariantAndTime(variant, time);
                        setAnimation(3, true, time);
                        break;
                }
                break;

            case 11:
                // timeBase is refreshed before the switch, so the ignored variant 6 still updates
                // it.
                timeBase = time;
                switch (variant) {
                    case 0:
                        // Unlike most branches, the animation is set before the variant is
                        // recorded. patternIndex restarts at 0 on every entry.
                        setAnimation(1, true, time);
                        lastTick = time;
                        patternIndex = 0;
                        superSetVariantAndTime(variant, time);
                        break;

                    case 2:
                    case 3:
                        superSetVariantAndTime(variant, time);
                        // A new random pattern is picked on each entry to variant 2 or 3.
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
                            damageTaken = 0;
                            // Half of frame 0's size for the current animId, rounded down by the
                            // shift: a size of 48 gives 24, and 49 also gives 24. It is read after
                            // setAnimation(7, ...), and damageTaken is zeroed alongside it, so
                            // every entry to variant 5 starts a new count.
                            healthBonus = getRenderer().getFrameSize(animId, 0) >> 1;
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
                            boss = true;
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
                // timeBase is refreshed for any variant, including those that the empty default
                // drops without a state change.
                timeBase = time;
                switch (variant) {
                    case 0:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        break;

                    case 1:
                        superSetVariantAndTime(variant, time);
                        setAnimation(5, true, time);
                        // Variant 1 clears both arrived and chasing on every entry.
                        arrived = false;
                        chasing = false;
                        break;

                    case 2:
                        superSetVariantAndTime(variant, time);
                        setAnimation(4, false, time);
                        break;

                    case 4:
                        // Variant 4 is recorded without touching the animation.
                        superSetVariantAndTime(variant, time);
                        break;

                    case 5:
                        superSetVariantAndTime(variant, time);
                        setAnimation(1, false, time);
                        break;

                    case 15:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            boss = true;
                            if (getParent() != null) {
                                // Same detach logic as variant 15 in mode 7, including the casts
                                // (kind 0 as Dragon2, kind 1 as Dragon). Keep the two copies in
                                // step.
                                if ((getParent().getKind() == 0 && ((Dragon2) getParent()).isOver()) || (getParent().getKind() == 1 && !((Dragon) getParent()).setRandomIdle())) {
                                    if (getParent().getKind() == 1) {
                                        getParent().performAction(time, 7);
                                    }
                                    getParent().setParent((Actor) null);
                                    setParent((Actor) null);
                                } else {
                                    getParent().moveTowards(getIdleFrames(), 10, null, time);
                                    getParent().performAction(time, 7);
                                    getParent().setParent((Actor) null);
                                    setParent((Actor) null);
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

                    // Variants not listed here are ignored: the stored variant and the animation
                    // stay as they were, and only timeBase has moved.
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
                        // Along with the steering reset, stage2 is set to 11 in this mode; modes
                        // 39, 42, 43, 44, 45 and 46 use 10.
                        stage2 = 11;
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
                        // idleFrames is reset to 240 on each entry to variant 9.
                        idleFrames = 240;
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
                        engaged = false;
                        break;

                    case 16:
                        // Variant 16 only stamps deadline here; the stored variant and the
                        // animation do not change.
                        deadline = time;
                        break;

                    default:
                        // Every other variant in this mode goes through the shared handling in
                        // applyCommonVariant.
                        applyCommonVariant(variant, time);
                        break;
                }
                break;

            case 31:
                // Every variant except 6 is recorded and restarts animation 0.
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
                        stage2 = 11;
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
                        // targetY2 keeps the Y position at the moment variant 9 is entered.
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
                        // The link is made two-way: this monster's parent becomes the hero, and
                        // the hero's parent becomes this monster. Whatever releases the hero has
                        // to clear both sides, as the variant 15 branches in modes 7 and 12 do for
                        // their parents.
                        setParent(Game.getInstance().getHero());
                        getParent().handleEvent(time, 9);
                        getParent().setParent(this);
                        // The position is copied only after the links are set, and it is read
                        // through getParent(), so the monster starts on the hero's coordinates.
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
                        stage2 = 10;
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
            // Modes 42 and 44 share one table. The only difference is at variant 4, where mode 44
            // does not steer.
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
                        stage2 = 10;
                        // Mode 44 still gets the steering field reset and stage2, but it is not
                        // turned toward the player.
                        if (getMode() != 44) {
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
                        stage2 = 10;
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

                    // Unlisted variants are ignored in this mode, and that includes 6, which has
                    // no case of its own.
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
                        stage2 = 10;
                        steerToPlayer();
                        setAnimation(0, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            // Runs after the variant and timeBase are recorded and before the
                            // animation changes.
                            handleEvent(time, getFrameRect(time, 0));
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
                        stage2 = 10;
                        steerToPlayer();
                        setAnimation(9, true, time);
                        break;

                    case 5:
                        if (setRandomIdle()) {
                            superSetVariantAndTime(variant, time);
                            timeBase = time;
                            // Same as variant 5 in mode 45, but without scatterTrail.
                            handleEvent(time, getFrameRect(time, 0));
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

                    // Unlisted variants, 6 among them, are ignored in this mode.
                    default:
                        break;
                }
                break;

            case 47:
                // Variant 6 is dropped before the switch.
                if (variant != 6) {
                    switch (variant) {
                        case 4:
                            superSetVariantAndTime(variant, time);
                            setAnimation(15, false, time);
                            break;

                        case 5:
                            // Asking for variant 5 while already in it does nothing, so the state
                            // time and animation 16 are not restarted.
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
                // Modes without a table of their own fall back to the shared handling in
                // applyCommonVariant.
                applyCommonVariant(variant, time);
                break;
        }
    }
}
