/*
 * DragonUnit is a moving pickup. tick places it and rolls a wave layout from spawnTable into slots
 * through spawnWave. think then bounces it inside the field while its hp, used as a lifetime, runs
 * down. When it touches the player, it either powers the player up, adds a bonus, or copies slots
 * into the first free row of Game.pendingWaves, depending on its counter. Once hp reaches 0 it
 * stops bouncing and is removed after it leaves the field.
 */
package z.playw.DragonGuardian;

import game.playw.sprite.Frame;

public final class DragonUnit extends Actor
{
	/**
	 * Entries 0..7 hold a rolled value for each position, with -1 meaning empty. Entry 8 holds the
	 * index of the spawn table entry chosen for this wave.
	 */
	private int[] slots;
	/**
	 * Indexed by wave, then entry. Each entry holds a weight, a minimum and maximum amount, and a
	 * minimum and maximum slot value. The weights in every wave sum to 100, so one entry is always
	 * chosen.
	 */
	private int[][][] spawnTable;
	/**
	 * This flag is set by handleEvent and cleared by performAction. The hp countdown in think runs
	 * only while it is false.
	 */
	private boolean active;
	
	public DragonUnit()
	{
		super();
		
		this.slots = new int[9];
		
		for( int i = 0; i < this.slots.length; i++ )
			this.slots[i] = -1;
		
		this.spawnTable = new int[][][] {
				{ { 100, 1, 3, 1, 3 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } }, // WAVE 0
				{ { 0, 0, 0, 0, 0 }, { 100, 1, 3, 2, 4 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } }, // WAVE 1
				{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 100, 2, 5, 4, 7 }, { 0, 0, 0, 0, 0 } }, // WAVE 2
				{ { 10, 4, 5, 7, 8 }, { 20, 4, 6, 7, 9 }, { 70, 3, 6, 6, 9 }, { 0, 0, 0, 0, 0 } }, // WAVE 3
				{ { 0, 0, 0, 0, 0 }, { 10, 6, 8, 11, 12 }, { 20, 6, 7, 7, 10 }, { 70, 5, 7, 8, 11 } }, // WAVE 4
				{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } }, // WAVE 5
				{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } }, // WAVE 6
				{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } }, // WAVE 7
			};
		
		this.active = false;
	}
	
	// Slot 8 holds the chosen row of the spawn table
	private int getChosenIndex()
	{
		return this.slots[8];
	}
	
	/**
	 * Create the units that will appear in the field
	 * @param waveLevel the row of the spawn table to use
	 */
	public final void spawnWave( int waveLevel )
	{
		final int max = 100;
		int i;
		int counter;
		int random;
		int amount;
		int free;
		
		// Clearing every slot, including entry 8, drops the previous layout before a new roll.
		for( i = 0; i < this.slots.length; i++ )
			this.slots[i] = -1;
		
		random = FixedMath.randomInt( 0, max - 1 );
		
		// This makes a weighted pick. For example, with random 85 in wave 3: 85 is not below 10,
		// leaving 75; 75 is not below 20, leaving 55; 55 is below 70, so entry 2 is chosen.
		for( i = 0; i < this.spawnTable[waveLevel].length; i++ )
		{
			if( random < this.spawnTable[waveLevel][i][0] )
			{
				this.slots[8] = i;
				
				// randomInt includes both bounds, so entry 2 of wave 3 yields 3 to 6 units.
				amount = FixedMath.randomInt( this.spawnTable[waveLevel][getChosenIndex()][1], this.spawnTable[waveLevel][getChosenIndex()][2] );
				
				for( counter = 0; counter < amount; counter++ )
				{
					free = 0;
					
					// The loop retries random positions 0..7 until it finds an empty one. Every
					// table amount is 8 or less, which is the count of those positions.
					while( free == 0 )
					{
						random = FixedMath.randomInt( 0, 7 );
						
						if( this.slots[random] == -1 )
						{
							this.slots[random] = FixedMath.randomInt( this.spawnTable[waveLevel][getChosenIndex()][3], this.spawnTable[waveLevel][getChosenIndex()][4] );
							free = 1;
						}
					}
				}
				
				break;
			}
			
			// Subtracting the skipped weight makes the next comparison use that entry's share
			// only.
			random = random - this.spawnTable[waveLevel][i][0];
		}
	}
	
	public final void handleEvent( long time, int keys )
	{
		this.active = true;
	}
	
	public final void performAction( long time, int animation )
	{
		this.active = false;
	}
	
	public final void onHit( int x, int y, Frame frame, long time )
	{
	}
	
	public final void tick( long time, int kind )
	{
		setAlive( true );
		setRenderer( Game.scene().bonus );
		// hp starts at 20000 and serves as a lifetime, which think reduces by frame time.
		setHp( 20000 );
		spawnWave( Game.currentLevel );
		
		setCounter( kind );
		
		switch( getCounter() )
		{
			case 0:
				setAnimation( 0, true, time );
				break;
			case 1:
				setAnimation( 1, true, time );
				break;
			case 2:
				setAnimation( 2, true, time );
				break;
		}
		
		// Random non-zero speed in -4..-1 or 2..4
		int tx = FixedMath.randomInt( -3, 3 );
		// A roll of 0 becomes -1, so 4 of the 7 rolls move left or up.
		tx = tx > 0 ? tx + 1 : tx - 1;
		setTargetX( tx );
		
		int ty = FixedMath.randomInt( -3, 3 );
		ty = ty > 0 ? ty + 1 : ty - 1;
		setTargetY( ty );
	}
	
	public final void think( long time, Actor[] actors, BattleScene scene )
	{
		// During hit stop, the unit neither moves nor ages nor collects.
		if( getHitStop() )
			return;
		
		// While inactive, the hp counts down with elapsed time. Once it reaches 0 the unit
		// stops bouncing and is allowed to leave.
		if( !this.active )
			setHp( getHp() - (int) scene.getFrameTime() );
		
		Frame frame = getFrameRect( time, 0 );
		rectA.set( getPosX(), getPosY(), getFrameRect( time, 0 ) );
		rectB.set( ( scene.getPlayer().getPosX() ), ( scene.getPlayer().getPosY() ), scene.getPlayer().getFrameRect( time, 0 ) );
		// This shrinks the player box to half its width and height and shifts it by a quarter of
		// the original size, so only closer contact counts as a touch.
		rectB.width >>= 1; rectB.height >>= 1;
		rectB.x += rectB.width >> 1; rectB.y += rectB.height >> 1;
		
		if( Frame.intersects( rectA, rectB ) && !scene.getPlayer().isOver() )
		{
			if( getCounter() == 0 )
				scene.getPlayer().powerUp( time);
			else if( getCounter() == 1 )
				scene.getPlayer().collectBonus( Game.getInstance().bonusValue, time );
			
			else if( getCounter() == 2 )
			{
				// Store the wave in the first free pending slot row
				for( int i1 = 0; i1 < Game.pendingWaves.length; i1++ )
				{
					// A row counts as free when its entry 8 is -1. If no row is free, the wave is
					// not stored.
					if( Game.pendingWaves[i1][8] == -1 )
					{
						for( int i2 = 0; i2 < this.slots.length; i2++ )
							Game.pendingWaves[i1][i2] = this.slots[i2];
						
						break;
					}
				}
			}
			
			setAlive( false );
			return;
		}
		
		// Positions are treated as centres. While hp remains, the unit is clamped inside x 0..360
		// and y 38..560, and the hit axis is reversed.
		if( getHp() > 0 )
		{
			if( getPosX() - ( frame.width >> 1 ) < 0 )
			{
				setPosX( 0 + ( frame.width >> 1 ) );
				setTargetX( -getTargetX() );
			}
			else if( getPosX() + ( frame.width >> 1 ) > 360 )
			{
				setPosX( 360 - ( frame.width >> 1 ) );
				setTargetX( -getTargetX() );
			}
			
			if( getPosY() - ( frame.height >> 1  ) < 38 )
			{
				setPosY( 38 + ( frame.height >> 1  ) );
				setTargetY( -getTargetY() );
			}
			else if( getPosY() + ( frame.height >> 1  ) > 560 )
			{
				setPosY( 560 - ( frame.height >> 1 ) );
				setTargetY( -getTargetY() );
			}
		}
		
		this.posX += this.targetX;
		this.posY += this.targetY;
		
		// After the lifetime ends there is no clamping, so the unit drifts until it is wholly
		// outside and is then removed.
		if( getHp() <= 0 )
		{
			if( ( getPosX() + ( frame.width >> 1 ) ) < 0 || ( getPosX() - ( frame.width >> 1 ) ) > 360 )
				setAlive( false );
			
			if( ( getPosY() + ( frame.height >> 1 ) ) < 38 || ( getPosY() - ( frame.height >> 1 ) ) > 560 )
				setAlive( false );
		}
	}
}
