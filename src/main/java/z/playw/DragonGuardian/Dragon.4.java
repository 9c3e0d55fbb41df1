package z.playw.DragonGuardian;

import game.playw.sprite.Frame;

/**
 * Each tick is driven by the variant; the inRange flag set by handleEvent freezes all movement
 * until performAction clears it.
 */
public final class Dragon extends Monster {

	private void moveGuide(long now, Actor[] damages, BattleScene scene) {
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
			shootTillOut(now);
			return;
		case 5:
			strikeBlast(now);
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
			glideTowardTarget(now);
			return;
		case 19:
			// Once the attack animation ends, the dragon bobs in place and decides its next action
			// when elapsed ms have passed since lastTick.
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
			
			// The minion spawns once per appearance of frame rect 1. canMove re-arms only when
			// that rect is absent, so a long hit frame never spawns twice.
			final Frame f=getFrameRect(now, 1);
			if(f!=null){
				if(canMove){
					final Actor[] guides=damages;
					final BattleScene battle=scene;
					// Slots are reused. A dead or null entry is refilled, and non-null entries
					// must be Monster for the cast. patternIndex still advances when every slot is
					// alive and nothing spawns.
					for (int i = 0; i < guides.length; i++) {
						if (guides[i]!= null && guides[i].getAlive()) {
							continue;
						}
						
						if (guides[i] == null) {
							guides[i] = new Dragon();
						}
						final Monster g=(Monster) guides[i];
						g.setRenderer(battle.minionSprite);
						g.setCounter(35);
						g.tick(now, 1);
						g.setVariantAndTime((byte) 0, now);
						// Spawns a quarter of the frame width in from its left edge. For example,
						// f.x=10 and f.w=40 put it at posX+20, below the frame bottom.
						g.setPosX(getPosX() + f.x + (f.w >> 2));
						g.setPosY(getPosY() + f.y + f.h);
						g.speed = speed;
						g.scale = scale;
						g.loadFromTable((short) 17,(short)g.scale);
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
			shootTillOut(now);
			return;
		case 5:
			strikeBlast(now);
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
			glideTowardTarget(now);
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

	private void strikeBlast(long now) {
		if (isAnimDone(now) && PubFactory.timeReached(0, (int) (now - startTime))) {
			final Frame f = getFrameRect(now, 0);
			if (leaving) {
				setAlive(false);
			} else {
				// With no bulletDelay a single shot fires. Otherwise four shots fire. Both paths
				// enter variant 7, which removes the dragon once the animation ends.
				if (bulletDelay==0) {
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
			// A dragon that is leaving dies without awarding score.
			if (!leaving) {
				Game.getInstance().getSession().addScore(getScoreValue());
			}
		}
	}

	private void glideTowardTarget(long now) {
		int glide;
		// The dragon moves right only while the cosine of the elapsed half-milliseconds is
		// non-negative. After that it waits for the animation and returns to variant 0.
		if ((glide = FixedMath.cos((int) ((now - lastTick) / 2L)) << moveLimit) >= 0 && !inRange) {
			posX += glide;
			final Frame f=getFrameRect(now, 0);
			// Clamps so the frame's right half never passes x=360.
			if(getPosX()+(f.w>>1)>=360){
				setPosX(360-(f.w>>1));
			}
			moveTowards(getPosX(), moveFrames, speed, now, true);
			return;
		}
		if (isAnimDone(now)) {
			lastTick = now;
			setVariantAndTime((byte) 0, now);
		}
	}

	public final void handleEvent(long now, int cmd) {
		// Events are ignored while striking (5) or dying (7).
		if (getVariant() != 5 && getVariant() != 7) {
			phase2 = cmd;
			inRange = true;
			switch (getCounter()) {
			case 7:
				if(cmd== 6 && getParent() != null && getParent().getKind()==0 ){
					chasing =false;
				}
				break;
			case 12:
				if(cmd== 6 && getParent() != null && getParent().getKind()==0 ){
					// Unlinks both ends of the parent link before switching to variant 18.
					getParent().setParent((Actor) null);
					setParent((Actor) null);
					chasing =false;
					setVariantAndTime((byte) 18, now);
				}
				break;
			default:
				break;
			}
			if (cmd == 3) {
				hitSprite = Game.getInstance().sprite1;
				hitTime = now;
				flipped = false;
			} else if (cmd == 0) {
				hitSprite = Game.getInstance().sprite2;
				hitTime = now;
				flipped = false;
			} else if (cmd == 4) {
				hitSprite = Game.getInstance().sprite3;
				hitTime = now;
				flipped = true;
			}

			// Commands 5 and 6, and counters 5 and 6, keep the current variant instead of
			// resetting to idle.
			if (cmd != 5 && cmd != 6 && getCounter()!= 5&& getCounter()!=6) {
				setVariantAndTime((byte) 0, now);
			}
		}
	}

	public final void performAction(long now, int sourceType) {
		// Clears the last event command. Source types 0, 1, 3 and 4 also apply a hit from the
		// session slot.
		phase2 = -1;
		switch (sourceType) {
		case 0:
		case 1:
		case 3:
		case 4:
			canAttack = false;
			receiveHit(Game.getInstance().getSession().getSlot(), 9, null, now);
			break;
		default:
			break;
		}
		inRange = false;
		setPendingAction(true);
	}
	
	private void spawnEffects(long now, BattleScene scene) {
		final Frame f = getFrameRect(now, 1);
		if (f != null) {
			if (canMove) {
				final Actor[] slashes = BattleScene.getActors();
				for (int i = 0; i < slashes.length; i++) {
					if (slashes[i] != null && slashes[i].getAlive()) {
						continue;
					}
					if (slashes[i] == null) {
						slashes[i] = new Dragon3();
					}
					// For these counters, a reused non-null entry is cast to Dragon3 and must be
					// one.
					switch (getCounter()) {
					case 0:
					case 13:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 27:
						if(alive2){
							slashes[i].setRenderer(scene.chargedShotSprite);
							slashes[i].tick(now, 1);
							((Dragon3) slashes[i]).damage=getSpriteFrames();	
						}else{
							spawnShotAt(now, scene, getPosX() + f.x,getPosY() + f.y, 20, 4);
						}
						break;
					case 1:
					case 2:
					case 16:
					case 17:	
					case 24:
						if (getVariant()== 3) {
							spawnTargetedEffect(scene.shotSprite, now, scene,slashes[i], 5, 14);
						}else if(getVariant()== 19){
							spawnSimpleEffect(scene.sparkSprite, now, slashes[i]);	
						}
						break;
					case 8:
						spawnTargetedEffect(scene.shotSprite, now, scene,slashes[i], 5, 14);
						break;
					case 11:
						slashes[i].setRenderer(scene.slashSprite);
						slashes[i].tick(now, 7);
						slashes[i].setCounter(22);
						((Dragon3) slashes[i]).damage=getDeadFrames();	
						break;
					case 14:
						spawnTargetedEffect(scene.shotSprite, now, scene,slashes[i], 5, 14);
						break;
					case 15:
						spawnSimpleEffect(scene.sparkSprite, now, slashes[i]);
						break;
					case 23:
					case 33:
					case 34:
						spawnTargetedEffect(scene.iceShotSprite, now, scene, slashes[i], 5, 14);
						slashes[i].setAnimation(8, true, now);
						break;
					case 35:
					case 36:
					case 37:
						slashes[i].setRenderer(scene.minionSprite);
						slashes[i].tick(now, 1);
						((Dragon3) slashes[i]).damage=getSpriteFrames();	
						slashes[i].setAnimation(8, true, now);
						break;
					default:
						break;
					}
					// The effect is centred on the hit frame. For example, f.x=10 and f.w=40 give
					// posX+30.
					slashes[i].setPosX(getPosX() + f.x + (f.w >> 1));
					slashes[i].setPosY(getPosY() + f.y + (f.h >> 1));
					break;
				}
				canMove = false;
				patternIndex++;
			}
			
		} else {
			canMove = true;
		}
	}

	private void shootTillOut(long now) {
		updateFlightPath(now);
		// path points are stored as percentages of the play area
		if (this.moveTowards(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
				DataTables.getTable( )[targetRange][shortTrigger][1] * 522 / 100 + 38, speed, now, false)) {
			// For example, a point (50, 50) maps to x=180 and y=299.
			shortTrigger++;

			// At the end of the path the counter picks the follow-up: hover (3) or the wander
			// attack (19). Any other counter decides afresh.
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

	private void advanceWalk(long now, BattleScene scene) {
		if(animId!=4){
			updateFlightPath(now);
		}
		if (this.moveTowards(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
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
					// Each attack frame tests the player against the centre of the hit rect.
					checkHit(now, scene, f);
					targetY2 =getPosY() + (f.y<<1);
				}
			}
				
		}
	}
	
	private void checkHit(long now, BattleScene scene, Frame f) {
		if (hitsRect(getPosX() + f.x + (f.w >> 1), getPosY() + f.y
				+ (f.h >> 1), -3,getPosY() + f.y + (f.h >> 1),
				scene.getActor(), scene.getActor().getFrameRect(now, 0))) {
			scene.getActor().receiveHit(getSpriteFrames(), 0, null, now);
		}
	}
	
	private void spawnWave(long now, BattleScene scene, Actor[] actor) {
		if (this.moveTowards(DataTables.getTable( )[targetRange][shortTrigger][0] * 360 / 100,
				DataTables.getTable( )[targetRange][shortTrigger][1] * 522 / 100 + 38, getRange(), now,
				false)) {
			
			// A marked path point drops one archer at the dragon's own position into the first
			// free slot.
			if (DataTables.getTable( )[targetRange][shortTrigger].length==3&&DataTables.getTable( )[targetRange][shortTrigger][2]==1) {
				patternIndex = 0;
				
				for (int i = 0; i < actor.length; i++) {
					if (actor[i] != null && actor[i].getAlive()) {
						continue;
					}

					if (actor[i] == null) {
						actor[i] = new Dragon();
					}
					
					Monster a=(Monster) actor[i];
					a.setRenderer(scene.archerSprite);
					a.tick(now, 1);
					a.setCounter(31);
					a.setVariantAndTime((byte) 0,now); 
					a.setPosX(this.getPosX());
					a.setPosY(this.getPosY());
					a.setIdleFrames(getChargeDamage());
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
		// While inRange, lastTick is held at now, so the timeout cannot expire.
		if (inRange) {
			lastTick = now;
		}
		if (now - lastTick > timeout) {
			// Bosses switch to chase (15) on timeout instead of choosing a new action.
			if (isBoss) {
				setVariantAndTime((byte) 15, now);
			} else {
				decideNextAction(now);
			}
		}
		accumulateTicks(now);
	}

	private void startCharge(long now, BattleScene scene) {
		// The charge hurts the player only while its animation plays. When it ends, the dragon
		// dives with moveType 1.
		if (isAnimDone(now)) {
			moveType=1;
			setVariantAndTime((byte) 1, now);
			repeatCount++;
		}else{
			if(hitsOverlap(now, scene.getActor(),3,0)){
				scene.getActor().receiveHit(getChargeDamage(), 5,unionRect(now, scene.getActor(), 3,0), now);
			}
		}
	}

	/**
	 * Spawns a column of minions at x, starting at y and spaced by offset.
	 */
	private void spawnRing(long now, BattleScene scene,Actor[] damages, int x, int y,int count,int offset,int timeType) {
		int added = 0;
		for (int i = 0; i < damages.length; i++) {
			if (damages[i] != null && damages[i].getAlive()) {
				continue;
			}

			if (damages[i] == null) {
				damages[i] = new Dragon();
			}
			Monster a=(Monster) damages[i];
			a.setRenderer(scene.columnSprite);
			a.setCounter(47);
			a.tick(now, 1);
			if(timeType==0){
				a.setVariantAndTime((byte) 0,now); 
			}
			a.setPosX(x);
			a.setPosY(y + (added * offset));
			a.setIdleFrames(getSpriteFrames());

			// Stops after count minions. A count of 0 or less still places one. For example,
			// y=100, offset=20 and count=3 give 100, 120 and 140. If free slots run out first,
			// patternIndex and lastTick stay unchanged.
			if (++added > (count-1)) {
				patternIndex++;
				lastTick = now;
				break;
			}
		}
	}

	private void updateHover(long now, BattleScene scene) {
		if(wandering){
			if(now-lastTick>=elapsed){
				wandering=false;
				decideNextAction(now);
				return;
			}
			accumulateTicks(now);
			return;
		}
		int y = scene.getActor().getPosY();
		if (animId==0) {
			if (moveWithinBounds(getPosX(), y, speed, 0, 60, true, now,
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
		// The offset is added every tick, and its phase advances one step per 4 ms since lastTick.
		posY += FixedMath.sin((int) ((now - lastTick) >> 2));
	}

	private void updateTurn(long now, BattleScene scene, byte moveType) {
		if (moveType == 1) {
			// moveType 1 tracks the player 20 to the right and decides only after more than 2000
			// ms since lastTick.
			if (moveWithinBounds(scene.getActor().getPosX() + 20,
					scene.getActor().getPosY(), getRange(), 40, 10, false, now,
					true)) {
				if (now - lastTick> 2000) {
					currentMove = moveType;
					decideNextAction(now);
					return;
				}
				
				setAnimation(0, true, now);
				return;
			}
		} else if (moveWithinBounds(angleTarget, angleSpeed, getRange(), 0,
				60, true, now, true)) {
			currentMove = moveType;
			decideNextAction(now);
		}

	}

	private void enterState(long now, byte moveType) {
		if (moveWithinBounds(angleTarget, angleSpeed, getRange(), 0, 0,
				true, now, false)) {
			currentMove = moveType;
			decideNextAction(now);
		}
	}

	private void updateDive(long now, BattleScene scene, byte moveType) {
		updateFlightPath(now);
		if (moveType == 1) {
			// The listed counters go to the branch below, which handles a pending action and
			// positions 30 to the right of the player. All other counters line up on angleTarget
			// at their own height.
			if (getCounter()!=0&&getCounter()!=20&&getCounter()!=21&&getCounter()!=22&&getCounter()!=23
					&&getCounter()!=34&&getCounter()!=35&&getCounter()!=37&&getCounter()!=38
					){
				if (scene.getActor().getFrameRect(now, 0) != null) {
						if (moveTowards(angleTarget, getPosY(), getRange(),
								now, true)) {
							// The dragon holds position and idles until more than 2000 ms have
							// passed since lastTick.
							if (now - lastTick> 2000) {
								decideNextAction(now);
								return;
							}
							setAnimation(0, true, now);
						}
						return;
				}
			} else {
				if (hasPendingAction()) {
					if (moveTowards(angleTarget, angleSpeed, getRange(), now,
							true)) {
						setPendingAction(false);
						currentMove = 0;
						decideNextAction(now);
						return;
					}
				} else if (scene.getActor().getFrameRect(now, 0) != null) {
						if (moveWithinBounds(scene.getActor().getPosX() + 30,
								scene.getActor().getPosY(), getRange(),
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
			if (moveTowards(angleTarget, angleSpeed, getRange(), now, true)) {
				currentMove = 0;
				decideNextAction(now);
			}
		}
	}
}
