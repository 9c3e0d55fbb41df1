/*
 * Holds the shared state of one on-screen battle entity: fixed-point position, target and previous
 * position, an animation on a PackedSprite, hit points, a four-slot floating number readout and an
 * optional attached effect sprite. Subclasses supply the per-frame behaviour through the abstract
 * think, tick, handleEvent, performAction and onHit methods, while the final helpers here do the
 * movement, collision and drawing. Collision helpers all write into the static scratch frames
 * rectA and rectB, so a result only holds until the next collision call on any actor. An effect
 * runs as three animation ids on its own sprite (opening, loop, closing), started by startEffect,
 * counted down by decrementStage and advanced by updateEffect.
 */
package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import game.playw.sprite.Frame;
import game.playw.sprite.PackedSprite;

/** 角色/实体基类:坐标、动画与精灵渲染。 */
public abstract class Actor {
  protected int kind;
  protected int posX;
  protected int posY;
  protected int prevX;
  protected int prevY;
  protected int targetX;
  protected int targetY;
  protected int rate;
  protected int delay;
  private int hp;
  private int maxHp;
  private boolean alive;
  private byte variant;
  /**
   * Start time of the current animation; frame lookups and drawing use time minus this value as
   * the elapsed time.
   */
  protected long timeBase;
  protected PackedSprite renderer;
  protected int animId;
  protected boolean loop;
  private PackedSprite digitRenderer;
  private int[] digits;
  private long digitTime;
  /**
   * Effect countdown: -1 means no effect, startEffect sets it to 5, decrementStage lowers it but
   * not below 0, and 0 while looping starts the closing animation.
   */
  private short state = -1;
  private int counter;
  private Actor parent;
  private int percent;
  private int phase;
  protected PackedSprite effectRenderer;
  protected int effectFrame;
  protected long effectTime;
  private int stage = -1;
  protected int effectOffsetX;
  protected int effectOffsetY;
  public boolean hitStop;
  public static long lastHitStopTime;
  public static int frameCount;
  /**
   * Shared scratch rectangles reused by every actor, so callers must read a result before the next
   * overlap or effect call.
   */
  public static Frame rectA = new Frame();
  public static Frame rectB = new Frame();
  
  
  
  public final int getState() { return state; }
  public final void setState(int state) { this.state = (short) state; }
  public final byte getVariant() { return variant; }
  
  public void setVariantAndTime(byte animation, long time) { 
	  
	  this.variant = animation;  
	  timeBase = time;
  }
  
  /**
   * Asks the renderer for the frame of the current animation at the elapsed time; index selects
   * which frame rectangle is returned.
   */
  public final Frame getFrameRect(long time,int index){
	  return renderer.getFrame(animId, time-timeBase, loop, index);
  }
  
  public final boolean checkOverlap(long time, Actor target, int frameIndex, int extra) {
	    // Places this actor's frame at its pixel position and the target's first frame at the
	    // target's position, then tests the two for intersection.
	    rectA.set(FixedMath.fromFixed(posX), FixedMath.fromFixed(posY), getFrameRect(time, frameIndex));
	    rectB.set(FixedMath.fromFixed(target.posX), FixedMath.fromFixed(target.posY), target.getFrameRect(time, 0));
	    return Frame.intersects(rectA, rectB);
  }
  
  /**
   * Returns the intersection of this actor's frame and the target's first frame, written into
   * rectA. Example: a spans x 10..30 and b spans 20..40, so left is a, width becomes 30 - 20 = 10
   * and x becomes 20; if a spans 0..100 and b 10..30, width is b's 20 at x 10.
   */
  public final Frame overlapRect(long p, Actor target, int frameIndex, int extra){
	  rectA.set(FixedMath.fromFixed(posX), FixedMath.fromFixed(posY), getFrameRect(p, frameIndex));
	    rectB.set(FixedMath.fromFixed(target.posX), FixedMath.fromFixed(target.posY), target.getFrameRect(p, 0));
	    Frame a = rectA;
	    Frame b = rectB;
	    
	    // On equal x the target's rectangle counts as the left one, which gives the same
	    // intersection.
	    Frame left = a.x < b.x ? a : b;
	    Frame right = left == a ? b : a;
	    
	    Frame top = a.y < b.y ? a : b;
	    Frame bottom = top == a ? b : a;
	    
	    a.width = left.x + left.width < right.x + right.width ? left.x + left.width - right.x : right.width;
	    a.height = top.y + top.height < bottom.y + bottom.height ? top.y + top.height - bottom.y :bottom.height;
	    
	    a.x = right.x;
	    a.y = bottom.y;
	    
	    return rectA;
	    
  }
  
  public final boolean getAlive() { return alive; }
  public final void setAlive(boolean alive) { this.alive = alive; }
  
  public final int getPosX() { return FixedMath.fromFixed(posX); }
  public final int getPosY() { return FixedMath.fromFixed(posY); }
  public final int getPrevX() { return FixedMath.fromFixed(this.prevX); }
  public final int getPrevY() { return FixedMath.fromFixed(this.prevY); }
  
  /**
   * prevX keeps the fixed-point value from before this set, so it reflects only the most recent
   * call.
   */
  public final void setPosX(int x) { prevX = this.posX; this.posX = FixedMath.toFixed(x); }
  public final void setPosY(int y) { prevY = this.posY; this.posY = FixedMath.toFixed(y); }
  
  public final void setAnimation(int animType, boolean loop, long time) { this.animId = animType; this.loop = loop; timeBase = time; }

  
 
  public abstract void think(long time,Actor[] actors,BattleScene s );

  public abstract void tick(long frame, int ev);

  public abstract void handleEvent(long time, int event);

  public abstract void performAction(long time, int event);

  public void draw(Graphics g, long time){
	  drawSprite(g, time);
  }
  
  public final void drawSprite(Graphics g, long time) {
	    renderer.draw(g, this.animId, time - timeBase, FixedMath.fromFixed(this.posX), FixedMath.fromFixed(this.posY), loop);

	    if (this.stage >= 0) {// if the effect is running
	    	 effectRenderer.draw(g, effectFrame, time - effectTime, FixedMath.fromFixed(this.posX) + effectOffsetX, FixedMath.fromFixed(this.posY) + effectOffsetY, true);
	    }
	  }
  
  public final void setHp(int value) { this.hp = value; }
  public final int getHp() { return this.hp; }
  
  public abstract void onHit(int value, int source, Frame area, long time);
  
  protected final void setRenderer(PackedSprite value) { this.renderer = value; }
  protected final PackedSprite getRenderer() { return this.renderer; }
  
  protected final void setKind(int value) { this.kind = value; }
  protected final int getKind() { return this.kind; }
  
  
  public final int getTargetX() {return FixedMath.fromFixed(targetX); }
  public final void setTargetX(int value) { targetX = FixedMath.toFixed( value);  }
  /**
   * Raw setters take a value already in fixed-point form and skip the conversion.
   */
  public final void setTargetXRaw(int value) { this.targetX =  value;  }
  public final int getTargetY() { return FixedMath.fromFixed( this.targetY); }
  public final void setTargetY(int y) { targetY = FixedMath.toFixed( y); }
  public final void setTargetYRaw(int targetY) { this.targetY = targetY; }
  
  
  public final int getCounter() { return counter; }
  public final void setCounter(int value) { counter = value; }
  
  protected final boolean isAnimDone(long time) {
	    return renderer.isFinished(animId, (int)(time - timeBase));
  }
  
  
  public final int getRate() { return FixedMath.fromFixed(rate); }
  public final void resetRate(int value) { this.rate = FixedMath.toFixed(0); }
  
  public final int getDelay() { return FixedMath.fromFixed(delay); }
  public final void resetDelay(int value) { this.delay = FixedMath.toFixed(-1);  }
  
  /**
   * Steps the actor toward a target in pixels and returns true once it is within half of the hit
   * radius on both axes, or when clamping zeroed both deltas. With clampToBounds the target is
   * first moved onto the playfield edge along the line from the current position, so the direction
   * of travel is kept.
   */
  protected final boolean moveWithinBounds(int targetX, int targetY, int speed, int hitRadiusX, int hitRadiusY, boolean ignoreSpeedLimit, long time, boolean clampToBounds) {
	    int minX, maxX;
	    if (clampToBounds) {
	      Frame frame = getFrameRect(time, 0);
	      // Horizontal bounds keep the whole frame inside the 360 px width, taking posX as the
	      // frame's horizontal centre.
	      minX = 0 + (frame.width >> 1);
	      maxX = 360 - (frame.width >> 1);
	      if (targetX != FixedMath.fromFixed(posX)) {
		        if (targetX < minX) {
		          // Projects the target onto x = minX on the same line. Example: frame width 40
		          // gives minX 20; from (120,300) to (-80,200) the new targetY is
		          // (-100)(-100)/(-200)+300 = 250 and targetX becomes 20.
		          targetY = (targetY - FixedMath.fromFixed(posY)) * (minX - FixedMath.fromFixed(posX)) / (targetX - FixedMath.fromFixed(posX)) + FixedMath.fromFixed(posY);
		          targetX = minX;
		        } else if (targetX > maxX) {
		          targetY = (targetY - FixedMath.fromFixed(posY)) * (maxX - FixedMath.fromFixed(posX)) / (targetX - FixedMath.fromFixed(posX)) + FixedMath.fromFixed(posY);
		          targetX = maxX;
		        }
	      }
	      int minY, maxY;
	      if (targetY != FixedMath.fromFixed(posY)) {
		        // Vertically posY acts as the frame's bottom edge: its top must stay below the 38
		        // px bar, and the bottom may go down to 560.
		        minY = 0 + 38 + frame.height;
		        maxY = 560;
		        if (targetY < minY) {
		          targetX = (targetX - FixedMath.fromFixed(posX)) * (minY - FixedMath.fromFixed(posY)) / (targetY - FixedMath.fromFixed(posY)) + FixedMath.fromFixed(posX);
		          targetY = minY;
		        } else if (targetY > maxY) {
		          targetX = (targetX - FixedMath.fromFixed(posX)) * (maxY - FixedMath.fromFixed(posY)) / (targetY - FixedMath.fromFixed(posY)) + FixedMath.fromFixed(posX);
		          targetY = maxY;
		        }
	      }
	    }
	    int dx = targetX - FixedMath.fromFixed(posX);
	    int dy = targetY - FixedMath.fromFixed(posY);
	    int absDx = Math.abs(dx);
	    int absDy = Math.abs(dy);
	    // Already at the target: nothing moves and the step counts as arrived.
	    if (absDy == 0 && absDx == 0) {
	      return true;
	    }
	    int speedX, speedY;
	    // The longer axis moves at full speed and the shorter one proportionally, so the path
	    // stays straight. Example: speed 6, dx 30, dy 10 gives speedX 6 and speedY 6*10/30 = 2;
	    // without ignoreSpeedLimit a share that rounds to 0 is raised to 1.
	    if (absDy > absDx) {
	      speedX = speed * absDx / absDy;
	      if (!ignoreSpeedLimit && speedX == 0) {
	        speedX = 1;
	      }
	      speedY = speed;
		    } else if (absDy < absDx) {
	      speedX = speed;
	      speedY = speed * absDy / absDx;
	      if (!ignoreSpeedLimit && speedY == 0) {
	        speedY = 1;
	      }
	    } else {
	      speedX = speed;
	      speedY = speed;
	    }
	    // An axis counts as reached when the position lies inside a window of hitRadius/2 on each
	    // side of the target.
	    boolean reachedX = false;
	    if (targetX - (hitRadiusX >> 1) <= FixedMath.fromFixed(posX)
		          && targetX + (hitRadiusX >> 1) >= FixedMath.fromFixed(posX)) {
	      reachedX = true;
	    }
	    boolean reachedY = false;
	    if (targetY - (hitRadiusY >> 1) <= FixedMath.fromFixed(posY)
		          && targetY + (hitRadiusY >> 1) >= FixedMath.fromFixed(posY)) {
	      reachedY = true;
	    }
	    if (!reachedX || ignoreSpeedLimit) {
	      if (dx != 0) {
	    	  // Snaps onto the target instead of overshooting when the remaining distance is at
	    	  // most one step.
	    	  if (Math.abs(dx) > speedX)
		     setPosX(FixedMath.fromFixed(posX) + (dx > 0 ? speedX : -speedX));
		  else
		      setPosX(targetX);
	      }
	      // Clamping after the move can call setPosX a second time, so prevX then holds the
	      // unclamped position; dx is zeroed so the return value treats the blocked axis as done.
	      if (clampToBounds) {
		        Frame bounds = getFrameRect(time, 0);
		        if (FixedMath.fromFixed(posX) - (bounds.width >> 1) <= 0) {
		          setPosX(bounds.width >> 1);
		          dx = 0;
		        } else if (FixedMath.fromFixed(posX) + (bounds.width >> 1) >= 360) {
		          setPosX(360 - (bounds.width >> 1));
		          dx = 0;
		        }
	      }
	    }
	    if (!reachedY || ignoreSpeedLimit) {
	      if (dy != 0) {
	    	  if (Math.abs(dy) > speedY)
		     setPosY(FixedMath.fromFixed(posY) + (dy > 0 ? speedY : -speedY));
		  else
		      setPosY(targetY);
	      }
	      if (clampToBounds) {
		        Frame bounds = getFrameRect(time, 0);
		        // keep below the top bar (38 px)
		        if (FixedMath.fromFixed(posY) - bounds.height <= 0 + 38)
		        {
		          setPosY(0 + 38 + bounds.height); dy = 0;
		        } else if (FixedMath.fromFixed(posY) >= 560) {
		          setPosY(560);
		          dy = 0;
		        }
	      }
	    }
	    if (reachedX && reachedY) {
	      return true;
	    }
	    // dx and dy hold the deltas from before this step, so this is true only when each axis
	    // either started at the target or was stopped by the bounds.
	    return (dy == 0) && (dx == 0);
	  }
  
  public final void setMaxHp(int maxHp) { this.maxHp = maxHp; }
  public final int getMaxHp() { return this.maxHp; }

  public final void setParent(Actor parent) { this.parent = parent; }
  
  
  public final Actor getParent() { return this.parent; }

  /**
   * Clamps the value into 0..100.
   */
  public final void setPercent(int value) { percent = value; if (percent >= 100) percent = 100; if (percent <= 0) percent = 0; }
  public final int getPercent() { return percent; }
  
  

  /**
   * Draws the number readout right to left from the actor's x, each digit vertically centred on
   * posY plus the frame's y offset; nothing is drawn once every filled slot's animation has
   * finished.
   */
  protected final void drawDigits(Graphics g, long time){
	  boolean allDone = true;
	    // Check if all digit animations are finished
	    for (int i = 0; i < digits.length; i++) {
	        // Slots holding -1 are empty and are skipped both here and while drawing.
	        if (digits[i] == -1) continue;
	        if (!digitRenderer.isFinished(digits[i],  (int)(time - digitTime))) {
	        	allDone = false;
	        	break;
	        }
	      
	    }
	    if (!allDone){
		    Frame bounds = getFrameRect(time, 0);
		    int x = FixedMath.fromFixed(this.posX);
		 
		    if (bounds != null) {
		      int centerY = FixedMath.fromFixed( this.posY) + bounds.y;
		      for (int i = 0; i < digits.length; i++) {
		        if (digits[i] == -1) continue;
		        int halfH = digitRenderer.getHeightAt(digits[i], time - digitTime, false) >> 1;
		        digitRenderer.draw(g, digits[i], time - digitTime, x, centerY - halfH, false);
		        // digits[0] is the lowest digit, so moving left after each one puts the digits in
		        // reading order on screen.
		        x -= digitRenderer.getWidthAt(digits[i], time - digitTime, false);
		      }
		    }
	    }
  }
  
  /**
   * The new array starts filled with zeros, not -1; clearDigits marks the slots empty.
   */
  public final void initDigits(){
	  digitRenderer = Game.scene().enemyFont;
	  digits = new int[4];
	  digitTime = 0;
  }
  
  /**
   * Creates the array on first use, then marks all four slots empty and resets the readout start
   * time.
   */
  public final void clearDigits(){
	  if (digits == null) initDigits();
	  digitTime = 0;

	    for (int i = 0; i < digits.length; i++) {
	    	 digits[i] = -1;
	    }
  }
  
  /**
   * Stores the decimal digits lowest first, at most four, and restarts the readout clock. Example:
   * 125 fills slots 0..2 with 5, 2, 1. A value of 0 writes no slot, and slots past the last digit
   * keep their old contents, so clearDigits is called first to leave them at -1.
   */
  public final void setDigits(int value,long time){
	  digitTime = time;
	  int digit = value;
	    int i = 0;
	    while (digit != 0 && i < digits.length) {
	      digits[i] = digit % 10;
	      digit /= 10;
	      i++;
	    }
  }
  
  /**
   * Reuses the first empty slot or dead DragonUnit in the shared actor array, creating a DragonUnit
   * when the slot is empty. Returns null when there is none.
   */
  protected static Actor obtainActor(){
	  Actor[] actors2 = BattleScene.actors;// find a free actor slot
	    for (int i = 0; i < actors2.length; i++) {
	      Actor actor = null;
	      // A slot is taken when it is empty, or when it holds a dead DragonUnit; live actors and
	      // dead actors of any other class are skipped.
	      if (!(actors2[i] == null || !(actor = actors2[i]).alive && actor instanceof DragonUnit)) {
	      } else {
	        if (actors2[i] == null) actors2[i] = new DragonUnit();
	        return actors2[i];
	      }
	    }
	    return null;
  }
  
  
  /**
   * Starts an effect or, if one is still counting down, keeps its current animation and only
   * refreshes the counter and sprite. A stage of 0 (closing) or -1 restarts from the opening
   * animation.
   */
  public final void startEffect(PackedSprite effectSprite, long time) {
	    if (effectSprite == null) {// if there is no effect
	      return;
	    }
	    if (stage <= 0) {// no effect running, start it
	      phase = 0;
	      effectFrame = 0;// start effect animation (phase 0 = opening)
	      effectTime = time;
	    }
	    stage = 5;
	    this.effectRenderer = effectSprite;
  }
  
  public final int getStage () { return this.stage; }
  /**
   * Floors the countdown at 0 so updateEffect can see the run-out; only updateEffect sets it back
   * to -1.
   */
  public final void decrementStage () { this.stage --; if (stage < 0) stage = 0; }
  
  private Frame getEffectRect(long time, int frame){
	  return effectRenderer.getFrame(effectFrame, time - effectTime, true, 0);
  }
  
  /**
   * The effect can hit only while its loop animation runs; the opening and closing phases are
   * excluded.
   */
  public final boolean checkEffectHit(long time,Actor target){
	  if (stage <= 0) return false;
	    if (phase == 0 || phase == 2) return false;
	    rectA.set(FixedMath.fromFixed(posX) + effectOffsetX, FixedMath.fromFixed(posY) + effectOffsetY, this.getEffectRect(time, 0));
	    rectB.set(FixedMath.fromFixed(target.posX), FixedMath.fromFixed(target.posY), target.getFrameRect(time, 0));
	    return Frame.intersects(rectA, rectB);
  }
  
  /**
   * Moves the effect from opening to loop when the opening animation ends, to closing when the
   * countdown reaches 0 or a kind 0 actor reports isOver, and off (stage -1) when closing ends. It
   * then recomputes where the effect sits relative to the actor's current frame.
   */
  protected final void updateEffect(long time) {
	    if (stage < 0) return;// no effect
	    if (phase == 0// if effect phase is "start"
	          && effectRenderer.isFinished(effectFrame,  (int)(time - effectTime))) {
	        // animation played to the end- move to phase 1 (looping)
	    	    phase = 1;effectTime = time;effectFrame = 1;
	    }
	    // kind 0 marks a Dragon2, so the cast here depends on subclasses setting kind
	    // consistently.
	    if (kind == 0) {
	        if (((Dragon2) this).isOver()) {
	        	   if (phase != 2) {// if effect phase is not over
	               phase = 2;// set phase to over and restart the effect time
	                effectTime = time;
	                effectFrame = 2;
	              }
	        }
	    }
	      
	    if (phase == 1 // if animation is playing normally
	          && stage == 0) {// and the effect counter has run out
	      // set effect to over phase and restart the effect time
	        phase = 2;  effectTime = time;effectFrame = 2;
	     }
	   
	    if (phase == 2  // if effect phase is over
	          && effectRenderer.isFinished(effectFrame, (int)(time - effectTime))) {// end of animation, reset stage
	        stage = -1;
	    }
	      
	    // Recompute offset depending on the facing direction
	    rectA.set(0, 0, getFrameRect(time, 0));
	    rectB.set(0, 0, getEffectRect(time, 0));
	    
	    // kind 1 puts the effect's right edge on the actor's left edge, any other kind puts its
	    // left edge on the actor's right edge. Example: actor frame x -20 w 40, effect x -10 w 30,
	    // kind 1 gives -20 - (-10) - 30 = -40, placing the effect at -50..-20.
	    if (kind == 1) {
	        effectOffsetX = rectA.x - rectB.x - rectB.width;
	    } else {
	      effectOffsetX = rectA.x + rectA.width - rectB.x;
	    }
	    // Aligns the vertical centres of the effect and the actor's frame.
	    effectOffsetY = rectA.y + (rectA.height >> 1) - (rectB.y + (rectB.height >> 1));
	  }
  
  
  public final void setHitStop(boolean value,long time){
	  // Turning hit stop off leaves the shared timestamp as it is.
	  if (value) {
		      // lastHitStopTime is shared by all actors and advances only when more than 80 ms have
		      // passed since the last update.
		      if (time - lastHitStopTime > 80L) {
		        lastHitStopTime = time;
		      }
		      hitStop = true;
	    } else {
	      hitStop = false;
	    }
  }
  
  public final boolean getHitStop() { return this.hitStop; }
}
