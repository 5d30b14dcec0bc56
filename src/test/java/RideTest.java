import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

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

	/** Resume, the first item of the pause page: the ride goes on from where the train stood. */
	private static void resumeWhereItStood(final int x) throws Exception {
		GameDriver.key(53);
		GameDriver.waitPage(36);
		assertTrue("the ride goes on where it stood", MathUtil.xPos[0] > x - (40 << 12));
	}

	/**
	 * Watches, while the ride runs, the sparks that fly to the score at the top right (type 7) and
	 * the debris that falls (type 11).
	 */
	private static final class Particles extends Thread
	{
		volatile boolean riding = true;
		int sparks, debris;
		String stray;

		public void run() {
			try {
				final byte[] types = (byte[]) GameDriver.field(ParticleSystem.class, null, "particleTypes");
				final int[] xs = (int[]) GameDriver.field(ParticleSystem.class, null, "particleX");
				final int[] ys = (int[]) GameDriver.field(ParticleSystem.class, null, "particleY");
				final int[] ages = (int[]) GameDriver.field(ParticleSystem.class, null, "particleAge");
				final int h = GameMIDlet.screenHeight;
				for (; riding; Thread.sleep(2)) {
					for (int i = 0; i < types.length; i++) {
						final int type = types[i], age = ages[i];
						final int x = (xs[i] >> 12) - DCLoop.cameraX, y = (ys[i] >> 12) - DCLoop.cameraY;
						// A particle just placed, or moved while read, is left to the next look.
						if (age < 2 || type != types[i] || age != ages[i]) {
							continue;
						}
						if (type == 7) {
							sparks++;
							if (x < -40) {
								stray = "a spark flew off to the left, to " + x;
							}
						} else if (type == 11) {
							debris++;
							if (y > h + 40) {
								stray = "debris lives below the screen at " + y;
							}
						}
					}
				}
			} catch (Exception e) {
				stray = e.toString();
			}
		}
	}

	@Test
	public void a_drivingWith6AndTargetsWith5ReachTheEnd() throws Exception {
		final Particles particles = new Particles();
		particles.start();
		GameDriver.ride(game, true, true, () -> {
			// The pause soft key, then Resume.
			GameDriver.key(GameDriver.SOFT_RIGHT);
			GameDriver.waitPage(35);
			final int x = MathUtil.xPos[0];
			Thread.sleep(300);
			assertEquals("the train stands while paused", x, MathUtil.xPos[0]);
			resumeWhereItStood(x);
		});
		GameDriver.waitPage(37);
		assertTrue(game.demo);
		assertTrue(game.levelScore > 0);
		assertTrue("targets taken", game.bonusCount > 0);
		assertEquals("no roll-back while 6 is held", 0, DCLoop.unlockedMask & 1 << 3);
		particles.riding = false;
		particles.join();
		assertNull(particles.stray);
		assertTrue("sparks and debris seen", particles.sparks > 0 && particles.debris > 0);
	}

	@Test
	public void b_withoutFireNoTargetIsTakenAndThePhoneCanPauseTheRide() throws Exception {
		GameDriver.key(53);
		GameDriver.ride(game, true, false, () -> {
			// The application manager pauses the MIDlet for a while, as a call does, then starts it again.
			final MIDletAccess manager = MIDletBridge.getMIDletAccess(game);
			manager.pauseApp();
			final int x = MathUtil.xPos[0];
			Thread.sleep(1000);
			manager.startApp();
			GameDriver.waitPage(35);
			// A frame under way as the pause came may still move the train: five ticks at most.
			final int stood = MathUtil.xPos[0];
			assertTrue("the train stands while paused", Math.abs(stood - x) <= 5 * 9 << 12);
			resumeWhereItStood(stood);
		});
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

	@Test
	public void d_theKeySequenceOnADialogAddsPointsAndOpensEveryWorld() throws Exception {
		// The "play again?" dialog after the failed level: no hint is open.
		for (final int code : new int[] { 55, 56, 54, 51, 50, 56, 54, 52 }) {
			GameDriver.key(code);
		}
		final int score = game.levelScore;
		GameDriver.key(48);
		assertEquals(score + 2000, game.levelScore);
		GameDriver.key(55);
		GameDriver.soft(GameDriver.SOFT_RIGHT, ImageBank.getString(12));
		GameDriver.waitPage(7);
		GameDriver.choose(0, 9);
		GameDriver.choose(0, 10);
		// World 3 is grey until the sequence opens it.
		GameDriver.choose(2, 13);
		assertEquals(7, RenderState.getIntSlot(16));
	}
}
