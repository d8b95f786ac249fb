/*
 * Checks the integer flight model of Track. setVelocity at once fills the predicted points,
 * airTime, tick and flightStage. update then moves the ball one tick at a time, and heightAt and
 * timeAt interpolate within a tick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackTest
{
	// From (-9000, 7000, 6000) to (12000, 0, 6000) at 1500 a tick: 14 ticks under gravity 206.
	private static Track aimed()
	{
		Track ball = new Track(1);
		ball.setPosition(-9000, 7000, 6000);
		ball.hitPower = 206;
		int[] v = new int[3];
		ball.aimAt(v, 12000, 0, 6000, 1500);
		// The heights fit y = 7000 + 1045n - 206n(n+1)/2 after n ticks. At n 14 that is 7000 +
		// 14630 - 21630 = 0, while x reaches -9000 + 14 * 1500 = 12000.
		assertArrayEquals(new int[] {1500, 1045, 0}, v);
		ball.setVelocity(v);
		return ball;
	}

	@Test
	public void anAimedFlightLandsOnItsTargetAndPredictsTheHeightsOnTheWay()
	{
		Track ball = aimed();
		assertArrayEquals(new int[] {12000, 6000}, ball.points[4]);
		assertEquals(14, ball.flightStage);
		// coming down through play height 2500 at tick 13, spike height 8500 at tick 8
		assertArrayEquals(new int[] {10500, 6000}, ball.points[3]);
		assertEquals(13, ball.airTime);
		assertArrayEquals(new int[] {3000, 6000}, ball.points[0]);
		assertEquals(8, ball.tick);
		assertArrayEquals(new int[] {10500 - 700, 6000}, ball.points[1]);
		assertArrayEquals(new int[] {10500 + 700, 6000}, ball.points[2]);
		assertEquals(2, ball.ballType);
		assertTrue(ball.inPlay);
		for (int t = 0; t < 14; t++)
			ball.update();
		assertEquals(12000, ball.posX);
		assertEquals(0, ball.posY);
		assertEquals(0, ball.flightStage);
	}

	@Test
	public void aDownwardShotHasNoSpikePointAndAHeldHitCountsOnlyLastTick()
	{
		Track ball = new Track(1);
		ball.setPosition(-3000, 9500, 6000);
		ball.hitPower = 206;
		ball.setVelocity(new int[] {3000, -500, 0});
		assertEquals(-1, ball.tick);
		assertArrayEquals(ball.points[3], ball.points[0]);
		int air = ball.airTime;
		// simulate(true) leaves lastTick as it is; update lowers it by one and keeps the predicted
		// airTime.
		ball.lastTick = 2;
		ball.simulate(true);
		assertEquals(2, ball.lastTick);
		ball.update();
		assertEquals(1, ball.lastTick);
		assertEquals(air, ball.airTime);
	}

	@Test
	public void heightAndTimeWhereTheFlightMeetsAPlaneBetweenTwoTicks()
	{
		Track ball = aimed();
		// x -750 lies halfway through the sixth tick, from 9135 high on its way down to 8944
		assertEquals(9039, ball.heightAt(-750));
		// timeAt counts in 128ths of a tick, so halfway through the sixth tick is 5 * 128 + 64.
		// 9039 is (9135 + 8944) / 2 rounded down.
		assertEquals(5 * 128 + 64, ball.timeAt(-750));
		assertEquals(8944, ball.heightAt(0));
		assertEquals(6 << 7, ball.timeAt(0));
		// a flight that lands before the plane
		ball.velX = -100;
		assertEquals(0, ball.heightAt(0));
	}

	@Test
	public void aSpikeLandsWhereItsFlightMeetsTheSandNotWhereItsLastTickEnds()
	{
		Track ball = new Track(1);
		ball.setPosition(-2000, 8000, 6000);
		ball.hitPower = 206;
		// 1364 high after three ticks, 1260 below the sand after the fourth at x 16000
		ball.setVelocity(new int[] {4500, -1800, 0});
		assertEquals(4, ball.flightStage);
		// With 1364 above and 1260 below, the sand lies 1364/2624 of the 4500 step past 11500,
		// near 13840.
		assertArrayEquals(new int[] {13840, 6000}, ball.points[4]);
	}

	@Test
	public void intersectXAndCourtEdges()
	{
		int[] out = new int[3];
		Track.intersectX(out, new int[] {0, 0, 0}, new int[] {100, 50, 200}, 25);
		// A quarter of the way along: 50 / 4 = 12.5 is cut to 12.
		assertArrayEquals(new int[] {25, 12, 50}, out);
		// The court bounds are inclusive: |x| up to 19072, and z from 2304 to 10880.
		assertTrue(Track.isInCourt(19072, 2304));
		assertTrue(Track.isInCourt(-19072, 10880));
		assertFalse(Track.isInCourt(19073, 6000));
		assertFalse(Track.isInCourt(0, 2303));
		assertFalse(Track.isInCourt(0, 10881));
	}
}
