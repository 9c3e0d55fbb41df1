/*
 * Runs one pooled projectile or effect actor per frame. think() branches first on the variant
 * state: 0 is moving, 1 is hit, 2 is holding the player and 3 is re-aiming. It then branches on
 * the counter, which picks a movement and lifetime rule, and on the kind, which decides whether
 * the actor collides with kind-1 actors or with the scene's player. tick() resets an instance and
 * must run before its counter, position and speeds are set, because it zeroes the counter and
 * picks the starting animation. Some rules fill free slots of the shared BattleScene.effects array
 * with fragments, and the grab rule links this actor and the player as each other's parent.
 */
package z.playw.DragonGuardian;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.playw.sprite.Frame;

public final class Dragon3 extends Actor
{
  /**
   * Damage dealt on contact with the player, multiplied by four for counter 35. It is copied into
   * shards spawned by counter 35 and becomes the hold strength through setPercent when counter 22
   * grabs the player.
   */
  public int damage;
  /**
   * Orbit lifetime in milliseconds for counter 30, measured from timeBase. The value -1, set by
   * tick(), means the actor orbits until its parent dies.
   */
  public long timeout;
  /**
   * Current orbit angle for counter 30. It advances by 15 each frame and wraps at 360.
   */
  public int angle;
  /**
   * Orbit radius for counter 30. It is multiplied by a FixedMath sine or cosine and converted back
   * with fromFixed, so 40 with cos(0) gives an offset of 40 once the product is converted back.
   */
  public int range;
  /**
   * Target passed to moveWithinBounds for counters 16 and 17, and written by setDestX after a hit.
   */
  private int destX;
  private int destY;

  
  public final void think( long now, Actor[] actors, BattleScene scene )
  {
    // During hit-stop nothing moves or collides, so timers based on timeBase keep running while
    // the position freezes.
    if( getHitStop( ) )
      return;
    Frame frame;
    switch( getVariant( ) )
    {
      case 0: //Alive
        if( getKind( ) == 0 )
        {
          // Counter 11 moves by its speed without changing it.
          if( getCounter( ) == 11 )
          {
            setPosX( getPosX( ) + getTargetX( ) );
            setPosY( getPosY( ) + getTargetY( ) );
          }
          else if( getCounter( ) == 15 )
          {
            // Counter 15 adds getDelay to the vertical speed and getRate to the horizontal speed
            // before moving, so the path curves. With targetY of -4 and a delay of 1, successive
            // steps are -3, -2, -1.
            setTargetY( getTargetY( ) + getDelay( ) );
            setTargetX( getTargetX( ) + getRate( ) );
            setPosX( getPosX( ) + getTargetX( ) );
            setPosY( getPosY( ) + getTargetY( ) );
          }
          else
          {
            // The remaining kind-0 counters step by adding the speed to the position fields
            // directly.
            posX += targetX;
            posY += targetY;
          }
        }
        else
          switch( getCounter( ) )
          {
            // These counters step by their stored speed through the setters.
            case 13:
            case 14:
            case 25:
              setPosX( getPosX( ) + getTargetX( ) );
              setPosY( getPosY( ) + getTargetY( ) );
              break;
            // These counters do not move here: 16 and 17 move through moveWithinBounds, 18
            // scrolls, and 19 and 35 move through chase() further down.
            case 16:
            case 17:
            case 18:
            case 19:
            case 35:
              break;
            case 21:
            case 28:
            case 31:
            case 33:
            case 34:
            case 36:
              posX += targetX;
              posY += targetY;
              break;
            case 27:
              setPosX( getPosX( ) + getTargetX( ) );
              setPosY( getPosY( ) + getTargetY( ) );
              break;
            // Counter 30 is placed on its orbit further down instead of stepping.
            case 30:
              break;
            default:
              // Any other counter drifts 5 to the left each frame and ignores its speed.
              setPosX( getPosX( ) - 5 );
              break;
          }
        // Second pass: each counter checks its own exit condition or runs its special movement.
        switch( getCounter( ) )
        {
          case 11:
            // Counter 11 dies past the right edge (360) or the bottom (560).
            if( getPosX( ) > 360 || getPosY( ) > 560 )
              setAlive( false );
            break;
          case 13:
            if( getPosX( ) < 0 )
              setAlive( false );
            break;
          case 15:
            // Counter 15 dies past the right edge, or above y 38 only while it is still rising.
            if( getPosX( ) > 360 || ( getPosY( ) < 38 && getTargetY( ) < 0 ) )
              setAlive( false );
            break;
          case 16:
            // Counter 16 homes on destX and destY at speed targetX and switches to the hit state
            // once moveWithinBounds returns true.
            if( moveWithinBounds( destX, destY, getTargetX( ), 0, 0, true, now, false ) )
              setVariantAndTime( (byte)1, now );
            break;
          case 17:
            // Counter 17 travels the same way, then bursts into up to four fragments with counter
            // 14 and dies. If fewer free effect slots exist, fewer fragments appear.
            if( moveWithinBounds( destX, destY, getTargetX( ), 0, 0, true, now, false ) )
            {
              Actor[] pool;
              int corner = 0;
              // A slot is free when it is null or its actor is dead, and null slots get a new
              // Dragon3.
              for( int i1 = 0, i2 = ( pool = BattleScene.effects ).length; i1 < i2; i1++ )
                if( pool[i1] == null || !pool[i1].getAlive( ) )
                {
                  if( pool[i1] == null )
                    pool[i1] = new Dragon3( );
                  pool[i1].setParent( scene.owner );
                  // tick() must come first because it resets the counter to 0, which setCounter
                  // then overrides with 14.
                  pool[i1].tick( now, 1 );
                  pool[i1].setRenderer( getRenderer( ) );
                  pool[i1].setCounter( 14 );
                  pool[i1].setPosX( getPosX( ) );
                  pool[i1].setPosY( getPosY( ) );
                  // corner 0 to 3 picks diagonal speeds of (3,3), (3,-3), (-3,3) and (-3,-3); the
                  // loop stops after the fourth fragment.
                  if( corner == 0 )
                  {
                    pool[i1].setTargetY( 3 );
                    pool[i1].setTargetX( 3 );
                  }
                  else if( corner == 1 )
                  {
                    pool[i1].setTargetY( -3 );
                    pool[i1].setTargetX( 3 );
                  }
                  else if( corner == 2 )
                  {
                    pool[i1].setTargetY( 3 );
                    pool[i1].setTargetX( -3 );
                  }
                  else if( corner == 3 )
                  {
                    pool[i1].setTargetY( -3 );
                    pool[i1].setTargetX( -3 );
                  }
                  if( ++corner > 3 )
                    break;
                }
              setAlive( false );
            }
            break;
          case 18:
            // Counter 18 lives at most 5000 ms, scrolls with the scene unless the scroll is
            // locked, and dies once its right edge (posX plus frame width) passes 0.
            if( now - timeBase > 5000 )
              setAlive( false );
            if( !scene.isScrollLocked( ) )
              posX -= scene.getScrollSpeed( );
            // Without a frame rectangle the left edge posX is tested instead.
            if( ( frame = getFrameRect( now, 0 ) ) != null ? getPosX( ) + frame.width < 0 : getPosX( ) < 0 )
              setAlive( false );
            break;
          case 19:
            chase( now, scene );
            break;
          case 27:
            if( getPosY( ) > 560 )
              setAlive( false );
            break;
          case 30:
            // Counter 30 orbits its parent and dies with it, clearing the link first.
            if( getParent( ) == null || !getParent( ).getAlive( ) )
            {
              setParent( null );
              setAlive( false );
            }
            else if( timeout != -1 && now - timeBase >= timeout )
            {
              setCounter( 28 );
              targetY = 6 * FixedMath.sin( angle );
              targetX = 6 * FixedMath.cos( angle );
              setParent( null );
            }
            else
            {
              // Each frame adds 15, so one full circle takes 24 frames.
              angle += 15;
              angle %= 360;
              int x, y;
              if( ( frame = getParent( ).getFrameRect( now, 0 ) ) != null )
              {
                // The orbit centre is the middle of the parent's current frame rectangle. With
                // range 40 and angle 0, x is that centre plus 40 and y is the centre.
                x = getParent( ).getPosX( ) + frame.x + ( frame.width >> 1 ) + FixedMath.fromFixed( range * FixedMath.cos( angle ) );
                y = getParent( ).getPosY( ) + frame.y + ( frame.height >> 1 ) + FixedMath.fromFixed( range * FixedMath.sin( angle ) );
              }
              else
              {
                // Without a frame, the parent's raw position serves as the centre.
                x = getParent( ).getPosX( ) + FixedMath.fromFixed( range * FixedMath.cos( angle ) );
                y = getParent( ).getPosY( ) + FixedMath.fromFixed( range * FixedMath.sin( angle ) );
              }
              setPosX( x );
              setPosY( y );
            }
            break;
          case 35:
            chase( now, scene );
            // Counter 35 chases, and during the first 100 ms of every 1000 ms since timeBase it
            // sprays up to three shards with counter 36. Each frame that falls inside that window
            // sprays its own batch.
            if( ( now - timeBase ) % 1000 < 100 )
            {
              Actor[] pool;
              int count = 0;
              for( int i1 = 0, i2 = ( pool = BattleScene.effects ).length; i1 < i2; i1++ )
                if( pool[i1] == null || !pool[i1].getAlive( ) )
                {
                  if( pool[i1] == null )
                    pool[i1] = new Dragon3( );
                  pool[i1].setParent( scene.owner );
                  pool[i1].tick( now, 1 );
                  pool[i1].setRenderer( getRenderer( ) );
                  pool[i1].setCounter( 36 );
                  pool[i1].setPosX( getPosX( ) );
                  pool[i1].setPosY( getPosY( ) );
                  // Each shard gets a random direction with speed 3 scaled by FixedMath sine and
                  // cosine, set through the raw setters, and inherits this actor's damage.
                  int angle = FixedMath.randomInt(0, 360);
                  pool[i1].setTargetYRaw( 3 * FixedMath.sin( angle ) );
                  pool[i1].setTargetXRaw( 3 * FixedMath.cos( angle ) );
                  ( (Dragon3) pool[i1] ).damage = damage;
                  if( ++count > 2 )
                    break;
                }
            }
            break;
          default:
            // Other counters die when they leave x 0..360 or y 38..560.
            if( getPosX( ) > 360 || getPosX( ) < 0 )
              setAlive( false );
            if( getPosY( ) > 560 || getPosY( ) < 38 )
              setAlive( false );
            break;
        }
        if( getKind( ) == 0 )
        {
          if( getCounter( ) == 11 )
          {
            // Counter 11 ends once it reaches the area past x 90 and y 299. It marks the game
            // finished, plays animation 4 and keeps drifting by (1,1) in the hit state.
            if( getPosX( ) > 90 && getPosY( ) > 299 )
            {
              setVariantAndTime( (byte)1, now );
              Game.getInstance( ).setFinished( true );
              setAnimation( 4, false, now );
              setTargetX( 1 );
              setTargetY( 1 );
            }
          }
          else
          {
            Actor actor;
            for( int i = 0; i < actors.length; i++ )
              if( actors[ i ] != null && actors[ i ].getAlive( ) && actors[ i ].getKind( ) == 1 && actors[ i ].getCounter( ) != 31 )
              {
                // Actors on counter 4 are tested frame by frame: each type-0 entry of their
                // current animation becomes a rectangle at their position and is checked against
                // this actor's current frame.
                if( actors[ i ].getCounter( ) == 4 )
                {
                  Vector frames = ( actor = actors[ i ] ).getRenderer( ).getEntries( actor.animId, now - actor.timeBase, actor.loop );
                  Frame frame2 = new Frame( );
                  Frame frame3 = new Frame( );
                  frame2.set( getPosX( ), getPosY( ), getFrameRect( now, 0 ) );
                  for( int i1 = 0, i2 = frames.size( ); i1 < i2; i1++ )
                  {
                    Frame frameTemp = (Frame) frames.elementAt( i1 );
                    if( 0 == frameTemp.getType() )
                    {
                      frame3.set( actor.getPosX( ), actor.getPosY( ), frameTemp );
                      if( Frame.intersects( frame3, frame2 ) )
                      {
                        // Counter 15 never damages the actor it touches. It only switches to a
                        // random animation, 3 plus randomInt(0, 1), and drifts to (1,-1).
                        if( getCounter( ) != 15 )
                          actor.onHit( scene.getPlayer().getBulletDamage( ), 0, frame3, now );
                        setVariantAndTime( (byte)1, now );
                        switch( getCounter( ) )
                        {
                          case 15:
                            setAnimation( 3 + FixedMath.randomInt( 0, 1 ), false, now );
                            setTargetX( 1 );
                            setTargetY( -1 );
                            break;
                          default:
                            // Other counters aim their later homing at scene.gapAlt.
                            setDestX( scene.gapAlt );
                            break;
                        }
                        break;
                      }
                    }
                  }
                }
                else if( actors[ i ].checkEffectHit( now, this ) )
                {
                  setVariantAndTime( (byte)1, now );
                  setTargetX( 1 );
                  switch( getCounter( ) )
                  {
                    case 15:
                      setAnimation( 3 + FixedMath.randomInt( 0, 1 ), false, now );
                      setTargetX( 1 );
                      setTargetY( -1 );
                      break;
                    default:
                      setDestX( scene.gapAlt );
                      break;
                  }
                  if( getCounter( ) != 15 )
                    actors[ i ].decrementStage( );
                  else
                    return;
                  break;
                }
                else if( checkOverlap( now, actors[ i ], 0, 0 ) )
                {
                  setVariantAndTime( (byte)1, now );
                  if( getCounter( ) != 15 )
                    actors[ i ].onHit( scene.getPlayer( ).getBulletDamage( ), 0, overlapRect( now, actors[ i ], 0, 0 ), now );
                  setTargetX( 1 );
                  switch( getCounter( ) )
                  {
                    case 15:
                      setAnimation( 3 + FixedMath.randomInt( 0, 1 ), false, now );
                      setTargetX( 1 );
                      setTargetY( -1 );
                      break;
                    default:
                      setDestX( scene.gapAlt );
                      break;
                  }
                  break;
                }
              }
          }
        }
        else
        {
          boolean flag;
          // Other kinds collide only with the scene's player. flag starts true and is cleared when
          // the player's effect absorbs this actor, so the contact damage below is skipped that
          // frame. Counters 18, 22, 33 and 30 skip the effect test.
          if( ( flag = true ) && getCounter( ) != 18 && getCounter( ) != 22 && getCounter( ) != 33 && getCounter( ) != 30 && scene.getPlayer( ).checkEffectHit( now, this ) )
          {
            switch( getCounter( ) )
            {
              // Counter 16 switches to the hit state but keeps its speed. The other absorbed
              // counters turn to (-1,0) and cost the player one stage.
              case 16:
                if( getVariant( ) != 1 )
                  setVariantAndTime( (byte)1, now );
                flag = false;
                scene.getPlayer( ).decrementStage( );
                break;
              case 18:
                break;
              case 21:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                flag = false;
                scene.getPlayer( ).decrementStage( );
                break;
              case 22:
                break;
              case 25:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                setAnimation( 1, false, now );
                flag = false;
                scene.getPlayer( ).decrementStage( );
                break;
              default:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                // Absorbed default counters aim their later homing at scene.gapNormal.
                setDestX( scene.gapNormal );
                flag = false;
                scene.getPlayer( ).decrementStage( );
                break;
            }
          }
          // Contact with the player applies damage. Each counter decides whether the actor also
          // dies and retreats.
          if( flag && checkOverlap( now, scene.getPlayer( ), 0, 0 ) )
            switch( getCounter( ) )
            {
              case 16:
                if( getVariant( ) != 1 )
                  setVariantAndTime( (byte)1, now );
                scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              case 18:
                // Counters 18 and 30 deal damage on every overlapping frame and stay alive.
                scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              case 21:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                // Counter 21 passes 12 as the second onHit argument instead of 0.
                scene.getPlayer( ).onHit( damage, 12, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              case 22:
                // Counter 22 grabs the player unless the player's variant is 9 or isOver() is
                // true. It enters state 2, links both actors as each other's parent, snaps to the
                // player, sends event 8 and stores damage as its remaining hold strength.
                if( scene.getPlayer( ).getVariant( ) != 9 && !scene.getPlayer( ).isOver( ) )
                {
                  setVariantAndTime( (byte)2, now );
                  setParent( scene.getPlayer( ) );
                  setPosX( scene.getPlayer( ).getPosX( ) );
                  setPosY( scene.getPlayer( ).getPosY( ) );
                  scene.getPlayer( ).setParent( this );
                  getParent( ).handleEvent( now, 8 );
                  setPercent( damage );
                }
                break;
              case 25:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                setAnimation( 1, false, now );
                scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              case 30:
                scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              case 35:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                setDestX( scene.gapNormal );
                // Counter 35 hits four times as hard: a damage of 4 deals 16.
                scene.getPlayer( ).onHit( damage << 2, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
              default:
                setVariantAndTime( (byte)1, now );
                setTargetX( -1 );
                setTargetY( 0 );
                setDestX( scene.gapNormal );
                scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
                break;
            }
        }
        break;
      // In the hit state, counter 16 plays animation 0, then animation 2, then dies. It keeps
      // hurting the player on overlap until then.
      case 1: //Hit: finish the animation, then die
        switch( getCounter( ) )
        {
          case 16:
            if( animId == 0 )
            {
              if( isAnimDone( now ) )
                setAnimation( 2, false, now );
            }
            else if( animId == 2 && isAnimDone( now ) )
              setAlive( false );
            if( checkOverlap( now, scene.getPlayer( ), 0, 0 ) )
            {
              scene.getPlayer( ).onHit( damage, 0, overlapRect( now, scene.getPlayer( ), 0, 0 ), now );
              break;
            }
            break;
          default:
            // Other counters slide by targetX, which the hit code set to 1 or -1, until the
            // non-looping animation ends.
            if( isAnimDone( now ) )
              setAlive( false );
            else
              setPosX( getPosX( ) + getTargetX( ) );
            break;
        }
        break;
      // The parent is the player, cast to Dragon2. The hold ends when the player is over, after
      // 5000 ms, or when the percent drops to 0 or below. Both parent links are cleared before
      // death so neither actor keeps a reference to the other.
      case 2: //Holding the player
        if( getParent( ) != null )
          if( ( (Dragon2) getParent( ) ).isOver( ) )
          {
            getParent( ).setParent( null );
            setParent( null );
            setAlive( false );
          }
          else if( now - timeBase > 5000 || getPercent( ) <= 0 )
          {
            // Only a timeout or a used-up hold sends action 8 to the player. A player that is over
            // is released without it.
            getParent( ).performAction( now, 8 );
            getParent( ).setParent( null );
            setParent( null );
            setAlive( false );
          }
          else
          {
            // While holding, the player is pinned to this actor's position.
            getParent( ).setPosX( getPosX( ) );
            getParent( ).setPosY( getPosY( ) );
          }
        break;
      case 3:
        // Counter 33 waits for its animation to end, then simply returns to the moving state.
        if( getCounter( ) == 33 )
        {
          if( isAnimDone( now ) )
            setVariantAndTime( (byte)0, now );
        }
        else if( isAnimDone( now ) )
        {
          // Aim at the player, keeping the current speed on the longer axis
          int dx = scene.getPlayer( ).getPosX( ) - getPosX( );
          int dy = scene.getPlayer( ).getPosY( ) - getPosY( );
          int absDx = Math.abs( dx );
          int absDy = Math.abs( dy );
          // The speed is the magnitude of targetX, so an actor with no horizontal speed stays
          // still after aiming.
          int speed = Math.abs( targetX );
          if( absDy == 0 && absDx == 0 )
          {
            targetX = speed;
            targetY = 0;
          }
          else if( absDy > absDx )
          {
            // The longer axis gets the full speed and the shorter axis gets its integer share.
            // With dx 30, dy -10 and speed 4, targetX is 4 and targetY is 4*10/30 = 1, which the
            // sign step below turns into -1.
            targetX = speed * absDx / absDy;
            targetY = speed;
          }
          else if( absDy < absDx )
          {
            targetX = speed;
            targetY = speed * absDy / absDx;
          }
          else
          {
            targetX = speed;
            targetY = speed;
          }
          // A zero difference takes the negated branch, which leaves 0 unchanged.
          targetX = dx > 0 ? targetX : -targetX;
          targetY = dy > 0 ? targetY : -targetY;
          setVariantAndTime( (byte)0, now );
        }
        break;
    }
  }
  
  /**
   * For the first 2000 ms since timeBase the actor homes on the player at speed 3, aiming half a
   * frame height above the player's position with half-size bounds. After that it flies straight.
   */
  private void chase( long now, BattleScene scene )
  {
    if( now - timeBase < 2000 )
    {
      Frame frame;
      Actor actor;
      if( ( frame = ( actor = scene.getPlayer( ) ).getFrameRect( now, 0 ) ) != null )
        moveWithinBounds( actor.getPosX( ), actor.getPosY( ) - ( frame.height >> 1 ), 3, frame.width >> 1, frame.height >> 1, true, now, false );
    }
    else
    {
      if( getTargetX( ) == 0 )
      {
        // The first straight frame only derives a velocity from the last step, posX minus prevX,
        // using FixedMath.toFixed(1) when there was no horizontal motion. Movement starts on the
        // next call.
        targetX = posX - prevX == 0 ? FixedMath.toFixed( 1 ) : posX - prevX;
        targetY = posY - prevY;
      }
      else
      {
        posX += targetX;
        posY += targetY;
      }
      if( getPosX( ) > 360 || getPosX( ) < 0 )
        setAlive( false );
      if( getPosY( ) > 560 || getPosY( ) < 38 )
        setAlive( false );
    }
  }
  
  /**
   * Any event kills this actor, whatever its state or event code.
   */
  public final void handleEvent( long now, int event )
  {
    setAlive( false );
  }
  
  /**
   * Actions are ignored.
   */
  public final void performAction( long now, int event )
  {
    
  }

  public final void setDestX( int target )
  {
    destX = target;
  }
  
  public final void setDestY( int target )
  {
    destY = target;
  }
  
  /**
   * A grabbing counter 22 draws the held player first, so this sprite is painted over it.
   */
  public final void draw( Graphics render, long now )
  {
    if( getCounter( ) == 22 && getParent( ) != null )
      getParent( ).drawSprite( render, now );
    super.draw( render, now );
  }
  
  /**
   * Sets the state through Actor, then picks an animation for that state according to the kind.
   * Kinds 5 to 9 also assign timeBase before delegating, so their state timers start at now.
   */
  public final void setVariantAndTime( byte state, long now )
  {
    switch( getKind( ) )
    {
      case 2:
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 1, true, now );
            break;

          case 1:
            setAnimation( 0, false, now );
            break;
          
          default:
            setAnimation( 1, true, now );
            break;
        }
        break;
        
      case 3:
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 3, true, now );
            break;

          case 1:
            setAnimation( 0, false, now );
            break;
          
          default:
            setAnimation( 3, true, now );
            break;
        }
        break;
        
      case 4:
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 3, true, now );
            break;

          case 1:
            setAnimation( 0, false, now );
            break;
          
          default:
            setAnimation( 3, true, now );
            break;
        }
        break;
        
      case 5:
        // Kind 5 loops animation 12 in every state.
        timeBase = now;
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 12, true, now );
            break;

          default:
            setAnimation( 12, true, now );
            break;
        }
        break;
        
      case 6:
        timeBase = now;
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 0, true, now );
            break;

          case 1:
            setAnimation( 1, false, now );
            break;
          
          default:
            setAnimation( 0, true, now );
            break;
        }
        break;
        
      case 7:
        timeBase = now;
        super.setVariantAndTime( state, now );
        // Kind 7 plays the non-looping animation 2 for both the hit and the holding state.
        switch( state )
        {
          case 0:
            setAnimation( 3, true, now );
            break;

          case 1:
            setAnimation( 2, false, now );
            break;
          
          case 2:
            setAnimation( 2, false, now );
            break;
          
          default:
            setAnimation( 3, true, now );
            break;
        }
        break;

      case 8:
        timeBase = now;
        super.setVariantAndTime( state, now );
        // Kind 8 uses animation 1 only for state 3. Every other state loops animation 0.
        switch( state )
        {
          case 0:
            setAnimation( 0, true, now );
            break;

          case 3:
            setAnimation( 1, false, now );
            break;
            
          default:
            setAnimation( 0, true, now );
            break;
        }
        break;
        
      case 9:
        timeBase = now;
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            setAnimation( 6, true, now );
            break;
          
          case 1:
            setAnimation( 0, false, now );
            break;
            
          case 3:
            setAnimation( 5, false, now );
            break;
            
          // Kind 9 leaves the current animation unchanged in states other than 0, 1 and 3.
          default:
            break;
        }
        break;
        
      default:
        super.setVariantAndTime( state, now );
        switch( state )
        {
          case 0:
            // The default kinds pick animation number counter for state 0. Right after tick() the
            // counter is 0, so pool spawns start on animation 0 even though their counter is set
            // later.
            setAnimation( 0 + getCounter( ), true, now );
            break;
            
          case 1:
            // State 1 sets animation 0 without looping and then immediately sets it again with
            // looping, so the looping setting is the one that remains.
            setAnimation( 0, false, now );
            setAnimation( 0, true, now );
            break;
            
          default:
            setAnimation( 0, true, now );
            break;
        }
        break;
    }
  }
  
  /**
   * Resets a pooled instance. setKind and setCounter come before setVariantAndTime so the
   * animation is chosen for the new kind and a counter of 0. After that, damage is 4, the orbit
   * never times out, and the orbit radius is 40.
   */
  public final void tick( long now, int kind )
  {
    setKind( kind );
    setCounter( 0 );
    setVariantAndTime( (byte)0, now );
    setAlive( true );
    damage = 4;
    timeout = -1;
    range = 40;
    angle = 0;
  }
  
  /**
   * Incoming hits are ignored, so this actor takes no damage and is not pushed back.
   */
  public final void onHit( int target, int facing, Frame frame, long now )
  {
    // Don't move
  }
}
