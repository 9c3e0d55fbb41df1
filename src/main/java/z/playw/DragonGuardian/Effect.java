package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import game.playw.sprite.Frame;

/**
 * The value particle a dying monster throws out
 * (Monster.spawnProjectile). It shows its value (its hp) with the digit sheet, flies out with
 * the velocity in targetX/targetY (16.16), which rate and delay pull back towards 0 each frame, and
 * goes once the digits have played or it leaves the field.
 */
public final class Effect extends Actor {
  /**
   * -1 until the first think; after that, the time base of the digit animations.
   */
  private long shownAt;

  public void tick(long time, int type) {
    setCounter(type);
    setAlive(true);
    setRenderer(Game.scene().enemyFont);
    setAnimation(0, true, time);
    clearDigits();
    shownAt = -1;
  }

  public void think(long time, Actor[] actors, BattleScene s) {
    // the value is set after tick, so the digits are taken on the first frame
    if (shownAt < 0) {
      setDigits(getHp(), time);
      shownAt = time;
    }
    posX += targetX;
    posY += targetY;
    // rate and delay have the opposite sign to the motion: slow down and stop at 0
    if (targetX != 0) {
      int vx = targetX + rate;
      // If adding rate reaches 0 or flips the sign, the speed becomes 0 instead of reversing. For
      // example, 65536 with rate -40000 gives 25536, then 0.
      targetX = (vx > 0) == (targetX > 0) ? vx : 0;
    }
    if (targetY != 0) {
      int vy = targetY + delay;
      targetY = (vy > 0) == (targetY > 0) ? vy : 0;
    }
    boolean done = true;
    // Each decimal digit must have finished. A value of 0 or below has no digits, so the particle
    // goes at once.
    for (int value = getHp(); value > 0; value /= 10) {
      if (!Game.scene().enemyFont.isFinished(value % 10, (int) (time - shownAt))) {
        done = false;
        break;
      }
    }
    int x = getPosX();
    int y = getPosY();
    // It also goes once it is outside x 0..360 or y 38..560.
    if (done || x < 0 || x > 360 || y < 38 || y > 560) {
      setAlive(false);
    }
  }

  public void draw(Graphics g, long time) {
    drawDigits(g, time);
  }

  public void handleEvent(long time, int event) {
  }

  public void performAction(long time, int event) {
  }

  public void onHit(int value, int source, Frame area, long time) {
  }
}
