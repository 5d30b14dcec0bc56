import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Plays level 1 from the menus with keys, again from the dialog after each level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RideTest
{
	private static DCLoop game;

	@BeforeClass
	public static void toLevel() throws Exception {
		game = GameDriver.toMainMenu(false);
		GameDriver.choose(0, 9);
		// Continue is hidden: Campaign, Single level, Score attack.
		GameDriver.choose(1, 26);
		GameDriver.key(53);
	}

	@Test
	public void a_drivingWith6AndTargetsWith5ReachTheEnd() throws Exception {
		GameDriver.ride(game, true, true, () -> {
			// The pause soft key, then Resume, the first item.
			GameDriver.key(GameDriver.SOFT_RIGHT);
			GameDriver.waitPage(35);
			final int x = MathUtil.xPos[0];
			Thread.sleep(300);
			assertEquals("the train stands while paused", x, MathUtil.xPos[0]);
			GameDriver.key(53);
			GameDriver.waitPage(36);
			assertTrue("the ride goes on where it was", MathUtil.xPos[0] > x - (40 << 12));
		});
		GameDriver.waitPage(37);
		assertTrue(game.demo);
		assertTrue(game.levelScore > 0);
		assertTrue("targets taken", game.bonusCount > 0);
		assertEquals("no roll-back while 6 is held", 0, DCLoop.unlockedMask & 1 << 3);
	}

	@Test
	public void b_withoutFireNoTargetIsTaken() throws Exception {
		GameDriver.key(53);
		GameDriver.ride(game, true, false, null);
		GameDriver.waitPage(37);
		assertTrue(game.demo);
		assertTrue(game.levelScore > 0);
		assertTrue("targets missed", game.bonusCount < 0);
	}

	@Test
	public void c_aTrainLeftStandingFails() throws Exception {
		GameDriver.key(53);
		GameDriver.ride(game, false, false, null);
		GameDriver.waitPage(37);
		assertFalse(game.demo);
	}
}
