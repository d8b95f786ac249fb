/**
 * The ball, and every flying thing. Court x runs from -25216 to 25216 with the net at x = 0, depth
 * z 0..12160 and height y from 0 up. Velocities are units per tick and hitPower is the gravity of
 * the current flight.
 */
public final class Track extends Actor
{
	public int velX;
	public int velY;
	public int velZ;
	public int hitPower;
	// 0 spike point, 1 and 2 where players facing +x and -x stand to pass, 3 pass point, 4 landing
	public int[][] points = new int[5][2];
	public int tick;
	public int airTime;
	public int flightStage;
	public int lastTick;
	public int owner = -1;
	public boolean inPlay;
	public boolean netTouch;
	public boolean deflected;
	public int ballType;
	public int state;
	public int startX;
	public int[] prevPos = new int[3];

	public Track(int spriteSet)
	{
		super(-1, spriteSet);
	}

	// One tick of flight, then the countdowns: lastTick alone while it runs, else the others.
	public final void update()
	{
		prevPos[0] = posX;
		prevPos[1] = posY;
		prevPos[2] = posZ;
		velY -= hitPower;
		posX += velX;
		posY += velY;
		posZ += velZ;
		if (lastTick > 0)
		{
			lastTick--;
		} else
		{
			tick--;
			airTime--;
			flightStage--;
		}
	}

	/**
	 * Steps a copy of the flight to its landing. tick and points[0] are where it comes down
	 * through spike height (-1 unless it starts upward), airTime and points[3] play height,
	 * flightStage and points[4] the landing.
	 */
	public final void simulate(boolean preview)
	{
		int x = posX, y = posY, z = posZ, vy = velY;
		boolean upward = velY > 0;
		tick = -1;
		airTime = -1;
		for (int t = 1; t < 1000; t++)
		{
			vy -= hitPower;
			x += velX;
			y += vy;
			z += velZ;
			if (vy < 0 && upward && tick < 0 && y <= Game.handHeights[4])
			{
				tick = t;
				points[0][0] = x;
				points[0][1] = z;
			}
			if (vy < 0 && airTime < 0 && y <= Game.handHeights[2])
			{
				airTime = t;
				points[3][0] = x;
				points[3][1] = z;
			}
			if (y <= 0)
			{
				flightStage = t;
				// back along this tick's step to where the flight met the sand
				if (vy < 0)
				{
					x -= (int) ((long) velX * y / vy);
					z -= (int) ((long) velZ * y / vy);
				}
				points[4][0] = x;
				points[4][1] = z;
				break;
			}
		}
		if (tick < 0)
		{
			points[0][0] = points[3][0];
			points[0][1] = points[3][1];
		}
		points[1][0] = points[3][0] - Game.handOffsets[2];
		points[1][1] = points[3][1];
		points[2][0] = points[3][0] + Game.handOffsets[2];
		points[2][1] = points[3][1];
		ballType = isInCourt(points[4][0], points[4][1]) ? 2 : 1;
		if (!preview)
		{
			lastTick = 0;
			inPlay = true;
		}
	}

	public final void setVelocity(int[] v)
	{
		velX = v[0];
		velY = v[1];
		velZ = v[2];
		simulate(false);
	}

	// Velocity reaching (x, y, z) in T = horizontal distance / speed ticks under hitPower.
	public final void aimAt(int[] out, int x, int y, int z, int speed)
	{
		int t = distanceTo(x, z) / speed;
		if (t < 1)
			t = 1;
		out[0] = (x - posX) / t;
		out[2] = (z - posZ) / t;
		out[1] = (y - posY) / t + hitPower * (t + 1) / 2;
	}

	private int distanceTo(int x, int z)
	{
		long dx = x - posX, dz = z - posZ;
		return Game.sqrtFixed(dx * dx + dz * dz, 14);
	}

	// arc is the flight time in ticks
	public final int computeSpeed(int x, int z, int arc)
	{
		int speed = distanceTo(x, z) / arc;
		return speed < 1 ? 1 : speed;
	}

	public final int heightAt(int x)
	{
		return crossPlane(x, true);
	}

	public final int timeAt(int x)
	{
		int t = crossPlane(x, false);
		return t < 128 ? 128 : t;
	}

	// Height (or time in 1/128 tick) where the current flight meets plane x, between the two
	// ticks around it; a flight that lands first gives height 0.
	private int crossPlane(int planeX, boolean height)
	{
		int x = posX, y = posY, vy = velY;
		for (int t = 0; t < 1000; t++)
		{
			vy -= hitPower;
			int nx = x + velX;
			if (x < planeX && nx >= planeX || x > planeX && nx <= planeX)
			{
				// the part of this tick's step before the plane, in 1/128
				int part = (int) (((long) (planeX - x) << 7) / velX);
				int at = y + (int) ((long) vy * part >> 7);
				if (at > 0)
					return height ? at : (t << 7) + part;
			}
			y += vy;
			if (y <= 0)
				return height ? 0 : t + 1 << 7;
			x = nx;
		}
		return 0;
	}

	public final void setBlockedX(int x)
	{
		posX = prevPos[0] = x;
	}

	public final void cancelSpecial()
	{
		Game.hasStarted = false;
		setAnim(0, 0);
	}

	// A spark playing animation type once, in a free effects slot.
	public final void spawnEffect(int x, int y, int z, int type)
	{
		for (int i = 0; i < Game.effects.length; i++)
		{
			if (Game.effects[i] == null || Game.effects[i].animId < 0)
			{
				Track spark = new Track(2);
				spark.setPosition(x, y, z);
				spark.setAnim(type, -1);
				Game.effects[i] = spark;
				return;
			}
		}
	}

	public static boolean isInCourt(int x, int z)
	{
		return Math.abs(x) <= 19072 && z >= 2304 && z <= 10880;
	}

	// The point of the segment from -> to where X = x.
	public static void intersectX(int[] out, int[] from, int[] to, int x)
	{
		intersect(out, from, to, 0, x);
	}

	// The point of the segment from -> to where coordinate axis has the given value.
	static void intersect(int[] out, int[] from, int[] to, int axis, int value)
	{
		int span = to[axis] - from[axis];
		for (int i = 0; i < 3; i++)
			out[i] = span == 0 ? from[i] : from[i] + (int) ((long) (to[i] - from[i]) * (value - from[axis]) / span);
	}
}
