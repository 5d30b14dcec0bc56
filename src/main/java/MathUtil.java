/**
 * Integer math shared by the drawing code, and the ride that screen 36 plays: DCLoop keeps one
 * instance as its input, and Units draws the train from the static state.
 */
final class MathUtil
{
	/** State of random(); 0 starts the sequence again. */
	static int seed;

	static final int min(final int a, final int b) {
		return a < b ? a : b;
	}

	static final int max(final int a, final int b) {
		return a > b ? a : b;
	}

	/** r times the sine of an angle in degrees. */
	static final int sin(final int deg, final int r) {
		return (int) (r * Math.sin(Math.toRadians(deg)));
	}

	/** out[0] = r*cos(deg), out[1] = r*sin(deg). */
	static final void sinCos(final int deg, final int r, final int[] out) {
		out[0] = sin(deg + 90, r);
		out[1] = sin(deg, r);
	}

	/** A value in [0, n). */
	static final int random(final int n) {
		seed = seed * 1103515245 + 12345;
		return ((seed >>> 16) & 0x7fff) % n;
	}

	/** Product of two 20.12 fixed-point values. */
	static final int fixedMul(final int a, final int b) {
		return (int) ((long) a * b >> 12);
	}

	static final int sqrt(final int n) {
		return (int) Math.sqrt(n);
	}

	/** True when (x, y) lies on or past the line through (px, py) along (dx, dy). */
	static final boolean segmentCrosses(final int dx, final int dy, final int px, final int py, final int x, final int y) {
		return (long) dx * (y - py) - (long) dy * (x - px) >= 0;
	}

	// The ride: declared here with what its callers need to compile; its rules come with their own change.
	static int pointCount;
	static int[] xPos = new int[8];
	static int[] yPos = new int[8];
	static int[] headings = new int[8];
	static int beamMask;
	static int[] dirX = new int[8];
	static int[] dirY = new int[8];
	static int currentScreen;
	boolean leftHeld;
	boolean rightHeld;
	boolean fireHeld;

	MathUtil(final DCLoop game) {
	}

	final void reset() {
	}

	final void startRound() {
	}

	final boolean consume(final int frameMs, final int elapsedMs) {
		return false;
	}

	final void advance() {
	}
}
