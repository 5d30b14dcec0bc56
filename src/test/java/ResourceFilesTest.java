import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Reads the generated r0, l0 and track through the game's own code, as the game does. */
public class ResourceFilesTest
{
	@Test
	public void gameReadsGeneratedResources() throws Exception {
		final DCLoop game = GameDriver.start();
		// The language list is built: the loop reads nothing more until a key is pressed.
		GameDriver.waitFor(() -> game.value == 1 && PopupPanel.type == 1);
		assertEquals("English", ImageBank.loadLanguageNames()[0]);

		final Image digits = ImageBank.loadImage(Units.spriteIds[9]);
		assertEquals(12 * 11, digits.getWidth());
		assertEquals(17, digits.getHeight());

		final String s = ImageBank.getFormattedString(173, new String[] { "3" });
		assertTrue(s, s.indexOf('3') >= 0 && s.indexOf("%U") < 0);

		PathData.allocate();
		assertTrue(PathData.loadTrack(0));
		assertTrue("points: " + PathData.pointCount, PathData.pointCount > 100);
		final int[] start = new int[2];
		final int[] end = new int[2];
		PathData.getPosition(0, start);
		PathData.getPosition(PathData.pointCount - 1, end);
		assertTrue("the track runs to the right", end[0] > start[0]);
		// Before its first point and from its last point on, the track goes on level.
		PathData.getPosition(-2, end);
		assertTrue("before the start lies left of it", end[0] < start[0]);
		PathData.getSegmentDelta(PathData.pointCount - 1, end);
		assertEquals(4096, end[0]);
		assertEquals(0, end[1]);
		// A place between the second and the third point, looked up back from there, is on segment 1.
		assertEquals(1, PathData.findSegment(1, (PathData.xs[1] + PathData.xs[2]) / 2, PathData.ys[1]));
	}
}
