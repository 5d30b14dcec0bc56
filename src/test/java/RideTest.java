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

	/** Rides until the result dialog, 6 held or not, closing hints and prompts with 5. */
	private static void ride(final boolean drive, final boolean arms, int pauseAt) throws Exception {
		GameDriver.waitPage(36);
		if (drive) {
			game.canvas.keyPressed(54);
		}
		final long end = System.currentTimeMillis() + 60000;
		while (RenderState.getSaveVersion() == 36) {
			assertTrue("the level ends within a minute", System.currentTimeMillis() < end);
			if (DCLoop.busyA || DCLoop.busyB) {
				GameDriver.key(53);
			} else if (arms && Units.targetType != -1 && Units.targetX - DCLoop.screenCode < GameMIDlet.screenWidth * 2 / 3) {
				GameDriver.key(53);
			} else if (pauseAt > 0 && MathUtil.xPos[0] > pauseAt << 12) {
				pauseAt = 0;
				GameDriver.key(GameDriver.SOFT_RIGHT);
				GameDriver.waitPage(35);
				final int x = MathUtil.xPos[0];
				Thread.sleep(300);
				assertEquals("the train stands while paused", x, MathUtil.xPos[0]);
				// Resume, the first item
				GameDriver.key(53);
				GameDriver.waitFor(() -> RenderState.getSaveVersion() == 36);
				assertTrue("the ride goes on where it was", Math.abs(MathUtil.xPos[0] - x) < 40 << 12);
			}
			Thread.sleep(20);
		}
		game.canvas.keyReleased(54);
		GameDriver.waitPage(37);
	}

	@Test
	public void a_drivingWith6AndTargetsWith5ReachTheEnd() throws Exception {
		ride(true, true, 1000);
		assertTrue(game.demo);
		assertTrue(game.levelScore > 0);
		assertTrue("targets taken", game.bonusCount > 0);
	}

	@Test
	public void b_withoutFireNoTargetIsTaken() throws Exception {
		GameDriver.key(53);
		ride(true, false, 0);
		assertTrue(game.demo);
		assertTrue(game.levelScore > 0);
		assertTrue("targets missed", game.bonusCount < 0);
	}

	@Test
	public void c_aTrainLeftStandingFails() throws Exception {
		GameDriver.key(53);
		ride(false, false, 0);
		assertFalse(game.demo);
	}
}
