/*
 * These are integer math helpers in 16.16 fixed point, where 65536 stands for 1.0. One shared
 * Random, seeded from the clock, backs randomInt. sin, cos and tan take whole degrees, fold them
 * into 0..90 and read one entry per degree from the tables. atan2 searches tanTable in reverse,
 * and sqrt is an integer root.
 */
package z.playw.DragonGuardian;

import java.util.Random;

public final class FixedMath
{
	private static Random rnd = new Random(System.currentTimeMillis());
	
	private static int[] sinTable = { 0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 
									  11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 
									  20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 
									  28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 
									  36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 
									  43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 
									  50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 
									  55577, 56175, 56755, 57319, 57864, 58393, 58903, 59395, 
									  59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 
									  62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 
									  64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536 };
	private static int[] cosTable = { 65536, 65526, 65496, 65446, 65376, 65286, 65176, 65047, 64898, 64729, 
									  64540, 64331, 64103, 63856, 63589, 63302, 62997, 62672, 62328, 61965, 
									  61583, 61183, 60763, 60326, 59870, 59395, 58903, 58393, 57864, 57319, 
									  56755, 56175, 55577, 54963, 54331, 53683, 53019, 52339, 51643, 50931,
									  50203, 49460, 48702, 47929, 47142, 46340, 45525, 44695, 43852, 42995,
									  42125, 41243, 40347, 39440, 38521, 37589, 36647, 35693, 34728, 33753,
									  32768, 31772, 30767, 29752, 28729, 27696, 26655, 25606, 24550, 23486,
									  22414, 21336, 20251, 19160, 18064, 16961, 15854, 14742, 13625, 12504,
									  11380, 10252, 9120, 7986, 6850, 5711, 4571, 3429, 2287, 1143, 0 };	
	private static int[] tanTable = { 0, 1143, 2288, 3434, 4582, 5733, 6888, 8046, 9210, 10379, 
									  11555, 12738, 13930, 15130, 16339, 17560, 18792, 20036, 21293, 22565, 
									  23853, 25156, 26478, 27818, 29178, 30559, 31964, 33392, 34846, 36327,
									  37837, 39378, 40951, 42559, 44204, 45888, 47614, 49384, 51202, 53070, 
									  54991, 56969, 59008, 61113, 63287, 65535, 67864, 70278, 72785, 75390,
									  78102, 80930, 83882, 86969, 90202, 93595, 97161, 100916, 104879, 109070,
									  113511, 118230, 123255, 128621, 134368, 140542, 147196, 154393, 162207,
									  170727, 180058, 190330, 201699, 214358, 228551, 244583, 262850, 283867, 
									  308322, 337153, 371673,	413778, 466312, 533747, 623533, 749079, 937208, 
									  1250501, 1876705, 3754554, -1 };
	
	/**
	 * This shifts the value left by 16 bits, so toFixed(3) is 196608. Values beyond 32767 overflow
	 * int.
	 */
	public static int toFixed( int value )
	{
		return value << 16;
	}
	
	/**
	 * The arithmetic shift rounds toward negative infinity, so -1 becomes -1 rather than 0.
	 */
	public static int fromFixed( int value )
	{
		return value >> 16;
	}
	
	public static final int randomInt( int min, int max )
	{
		int data;
		
		data = Math.abs( rnd.nextInt() );
		// Both bounds are inclusive and max must not be below min. For example, (0, 7) takes the
		// value modulo 8.
		return ( data % ( ( max - min ) + 1 ) ) + min;
	}
	
	public static int sin( int angle )
	{
		int index;
		int sign;
		
		// Java's % keeps the sign, so negative angles are shifted up into 0..359.
		index = angle % 360;
		
		if( index < 0 )
			index += 360;
		
		sign = 1;
		
		// The angle is folded into the first quadrant while keeping sine's sign, so sin(200) gives
		// -sinTable[20].
		if( index > 90 && index <= 180 )
		{
			index = 180 - index;
			sign = 1;
		}
		else if( index > 180 && index <= 270 )
		{
			index -= 180;
			sign = -1;
		}
		else if( index > 270 && index <= 360 )
		{
			index = 360 - index;
			sign = -1;
		}
		
		return sign * sinTable[index];
	}
	
	public static int cos( int angle )
	{
		int index;
		int sign;
		
		index = angle % 360;
		
		if( index < 0 )
			index += 360;
		
		sign = 1;
		
		// Cosine is negative in the second and third quadrants, so cos(100) gives -cosTable[80].
		if( index > 90 && index <= 180 )
		{
			index = 180 - index;
			sign = -1;
		}
		else if( index > 180 && index <= 270 )
		{
			index -= 180;
			sign = -1;
		}
		else if( index > 270 && index <= 360 )
		{
			index = 360 - index;
			sign = 1;
		}
		
		return sign * cosTable[index];
	}
	
	public static int tan( int angle )
	{
		int index;
		int sign;
		
		index = angle % 360;
		
		if( index < 0 )
			index += 360;
		
		sign = 1;
		
		if( index > 90 && index <= 180 )
		{
			index = 180 - index;
			sign = -1;
		}
		else if( index > 180 && index <= 270 )
		{
			index -= 180;
			sign = 1;
		}
		else if( index > 270 && index <= 360 )
		{
			index = 360 - index;
			sign = -1;
		}
		
		// Above 88 degrees the result is the sentinel -1 instead of a table value. Entry 90 of
		// tanTable also holds -1.
		if( index > 88 )
			return -1;
		
		return sign * tanTable[index];
	}
	
	public static int atan2( long y, long x )
	{
		int i;
		int angle;
		long value;
		
		if( ( y ) == 0L )
			angle = 0;
		else if( x != 0)
		{
			// The ratio |y|/|x| is put in 16.16 form. The loop then picks the degree whose tangent
			// range contains it; for y = x the ratio is 65536, which gives 45.
			value = ( Math.abs( y ) << 16 ) / Math.abs( x );
			
			angle = 45;
			
			for( i = 0; i < 89; i++ )
			{
				if( value >= tanTable[i] && value < tanTable[i + 1] )
				{
					angle = i;
					break;
				}
			}
			
			if( value >= tanTable[89] )
				angle = 89;
		}
		else
			angle = 90;
		
		// Quadrants are mapped from the signs of y and x, so (y=-1, x=1) gives 315. Results lie in
		// 0..359.
		if( y > 0L )
		{
			if( x > 0L )
				return angle;
			
			return 180 - angle;
		}
		
		if( x > 0L )
			return ( 360 - angle ) % 360;
		
		return 180 + angle;
	}
	
	// Bit-by-bit integer square root
	public static final long sqrt( long num )
	{
		long ans = 0;
		long ps = 15;
		// The search starts at bit 15, so results reach 65535 and the floor root is exact for
		// inputs below 2^32.
		long p = 32768;

		do
		{
			// This tests whether (2*ans + p) * p still fits in the remainder, with p equal to
			// 2^ps. The post-decrement of ps means the subtraction below uses ps + 1.
			if( num >= ( ( ans << 1 ) + p ) << ps-- )
			{
				num -= ( ( ans << 1 ) + p ) << ( ps + 1 );
				ans += p;
			}
			p >>= 1;
		} 
		while( p > 0 );
		
		return( (int) ans );
	}
}
