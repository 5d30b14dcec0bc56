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

	// The ride: the train's cars, the phase Units draws, and the keys DCLoop sets.
	/** Cars drawn, plus one. */
	static int pointCount;
	/** Each car on the rail (20.12 fixed point pixels) and its heading in degrees, 0 right, 90 up. */
	static int[] xPos = new int[8];
	static int[] yPos = new int[8];
	static int[] headings = new int[8];
	/** Two bits a car: its passengers' raised arms. */
	static int beamMask;
	/** The first car's velocity, fixed point a tick, for the speed meter. */
	static int[] dirX = new int[8];
	static int[] dirY = new int[8];
	/**
	 * The phase Units draws: 16 opening bars, RIDE, 8 a prompt; at the end 7 band, 17 tally, 10
	 * (game mode 3), 19-21 medal, 9 band, 14 bars; 15 bars after a failed level.
	 */
	static int currentScreen;
	boolean leftHeld;
	boolean rightHeld;
	boolean fireHeld;
	private final DCLoop game;

	/** Physics runs in ticks of TICK ms; speeds are fixed point pixels a tick. */
	private static final int RIDE = 1, CARS = 4, GAP = 28 << 12, TICK = 40;
	private static final int GRAVITY = 1024, DRIVE = 512, BRAKE = 1024, TOP = 6 << 12, MAX = 9 << 12, HIT = 4 << 12, STALL = 64;
	/** Track length from the first point to each point, fixed point pixels. */
	private static final int[] dist = new int[450];
	/** The first car's distance along the track and its speed (negative: rolling back). */
	private int pos, speed;
	/** Ticks of driving, braking and raised arms left, ticks standing still; ms not yet run, last elapsedMs, ms to wait. */
	private int drive, brake, arms, stall, clock, last, wait;
	/** The first car's segment and the last point it has passed. */
	private int seg, passed;
	private boolean back, upside, popped;

	MathUtil(final DCLoop game) {
		this.game = game;
	}

	final void reset() {
		leftHeld = rightHeld = fireHeld = false;
		beamMask = 0;
	}

	/** Loads the track, puts the train at the start and runs the opening bars. */
	final void startRound() {
		PathData.segmentTotal = DCLoop.currentLevel;
		PathData.loadTrack(DCLoop.currentLevel);
		final int[] xs = PathData.xs, ys = PathData.ys;
		for (int i = 1; i < PathData.pointCount; i++) {
			final int dx = xs[i] - xs[i - 1] >> 4, dy = ys[i] - ys[i - 1] >> 4;
			dist[i] = dist[i - 1] + (sqrt(dx * dx + dy * dy) << 4);
		}
		pointCount = CARS + 1;
		pos = speed = drive = brake = arms = stall = clock = seg = passed = beamMask = 0;
		back = upside = popped = false;
		currentScreen = 16;
		game.wipeTickEnd = 0;
		game.showHeader = game.showTarget = false;
		game.hideMeter = game.showLabels = true;
		game.extraScore = game.bonusCount = game.streak = 0;
		game.bonusLeft = 1500;
		place();
		DCLoop.cameraY = 0;
		camera();
		DCLoop.scrollOffset = game.cameraMoveY = 0;
	}

	/** Runs one frame; true when the level is over. */
	final boolean consume(final int frameMs, final int elapsedMs) {
		// The 5 that closed a hint or prompt raises no arms.
		if (popped) {
			popped = fireHeld = false;
		}
		if (currentScreen == 8) {
			currentScreen = RIDE;
		}
		// A press drives for a second or brakes for half, longer while the key stays down.
		if (rightHeld) {
			drive = 25;
			brake = 0;
		}
		if (leftHeld) {
			brake = 12;
			drive = 0;
		}
		// elapsedMs counts from the screen's start; DCLoop's frameMs averages loops that drew nothing.
		final int ms = max(0, min(elapsedMs - last, 5 * TICK));
		last = elapsedMs;
		clock = min(clock + ms, 5 * TICK);
		switch (currentScreen) {
		case 16:
			if (game.wipeTickEnd > 30) {
				currentScreen = RIDE;
				game.showHeader = game.showTarget = true;
				game.hideMeter = false;
				hint(38, 1);
			}
			break;
		case RIDE:
			for (; clock >= TICK && currentScreen == RIDE && !DCLoop.promptShown && !DCLoop.hintOpening; clock -= TICK) {
				ride();
			}
			if (Units.targetType != -1 && Units.targetX - DCLoop.cameraX < GameMIDlet.screenWidth) {
				hint(39, 2);
			}
			break;
		case 7:
			if (game.wipeTickEnd * 10 >= 60 + (Units.frameSizes[52] & 0xffff)) {
				// The tally: the bonus left adds to the score, which the HUD counts up.
				currentScreen = 17;
				wait = 2000;
				game.levelScore += game.bonusLeft;
			}
			break;
		case 17:
			if ((wait -= ms) < 0) {
				game.startDemo(true);
				if (game.gameMode == 3) {
					DCLoop.totalScore += game.levelScore;
					if (DCLoop.currentLevel % 5 != 4) {
						game.roundScore++;
					}
				}
				if (game.gameMode == 8) {
					DCLoop.levelScores[DCLoop.scoreCounter] = game.levelScore;
				}
				currentScreen = game.gameMode == 3 ? 10 : medal();
				wait = 1500;
			}
			break;
		case 10:
			if ((wait -= ms) < 0) {
				currentScreen = medal();
				wait = 1500;
			}
			break;
		case 19:
		case 20:
		case 21:
			if ((wait -= ms) < 0) {
				currentScreen = 9;
				game.wipeTick = 0;
			}
			break;
		case 9:
			if (game.wipeTick * 10 >= (Units.frameSizes[52] & 0xffff)) {
				currentScreen = 14;
				game.wipeTick = 0;
			}
			break;
		default:
			// 14 and 15: the closing bars cover the screen.
			return game.wipeTick > 28;
		}
		camera();
		return false;
	}

	/** The pause key: DCLoop moves to the pause page. */
	final void advance() {
		if (RenderState.getSaveVersion() == 36) {
			game.nextAction = 2;
		}
	}

	/** One tick of the ride. */
	private void ride() {
		final int length = dist[PathData.pointCount - 1];
		if (fireHeld) {
			fireHeld = false;
			arms = 15;
			beamMask = (1 << 2 * CARS) - 1;
		} else if (arms > 0 && --arms == 0) {
			beamMask = 0;
		}
		if (game.bonusLeft > 0) {
			game.bonusLeft--;
		}
		if (pos >= length) {
			// On the end platform the train is pulled in and stops.
			final int stop = length + Units.intToFixed(GameMIDlet.screenWidth);
			speed = max(1024, min(speed, stop - pos >> 3));
			if ((pos += speed) >= stop) {
				pos = stop;
				speed = 0;
				end(7);
			}
		} else {
			// Gravity along the slope under each car, 6 driving, 4 braking, and a little friction.
			int a = 0;
			for (int k = 0; k < CARS; k++) {
				a += sin(headings[k], GRAVITY);
			}
			speed -= a / CARS;
			if (drive > 0) {
				drive--;
				if (speed < TOP) {
					speed += DRIVE;
				}
			}
			if (brake > 0) {
				brake--;
				speed = speed > BRAKE ? speed - BRAKE : speed < -BRAKE ? speed + BRAKE : 0;
			}
			speed = max(-MAX, min(MAX, speed * 127 / 128));
			// Each roll back costs penalty; standing still for 4 s fails the level.
			if (speed < 0 && !back) {
				penalty();
				hint(40, 3);
			}
			back = speed < 0;
			if ((pos += speed) < 0) {
				pos = speed = 0;
			}
			stall = speed > -STALL && speed < STALL && drive == 0 ? stall + 1 : 0;
			if (stall > 100) {
				end(15);
			}
		}
		place();
		// A loop is ridden when the first car comes upside down and back level going forward.
		final int h = headings[0];
		if (speed < 0) {
			upside = false;
		} else if (h > 150 && h < 210) {
			upside = true;
		} else if (upside && (h < 20 || h > 340)) {
			upside = false;
			ParticleSystem.spawnRing(Units.fixedToInt(xPos[0]) - DCLoop.cameraX, Units.fixedToInt(yPos[0]) - DCLoop.cameraY);
			reward(0, 300);
		}
		// The points the first car passes: obstacles hit too fast, targets with arms up or down.
		while (passed < seg) {
			final int p = ++passed, f = PathData.flags[p], t = f >> 16 & 0xff;
			if ((f & 0xff) == 3 && speed > HIT) {
				penalty();
				speed /= 2;
				ParticleSystem.spawnDrift(PathData.xs[p], PathData.ys[p]);
				ParticleSystem.spawnAngled(PathData.xs[p], PathData.ys[p], 0, -4096);
				ParticleSystem.spawnAngled(PathData.xs[p], PathData.ys[p], 0, -8192);
				hint(41, 4);
			}
			if (t != 0) {
				if (beamMask != 0) {
					reward(t, 100 + 100 * t);
				} else {
					game.bonusCount--;
				}
			}
		}
	}

	/** Places the cars GAP apart behind the first one; past the ends of the track they stand level. */
	private void place() {
		final int n = PathData.pointCount - 1;
		int i = seg;
		for (int k = 0; k < CARS; k++) {
			final int s = pos - k * GAP;
			while (i > 0 && dist[i] > s) {
				i--;
			}
			while (i < n && dist[i + 1] <= s) {
				i++;
			}
			if (k == 0) {
				seg = i;
			}
			int x = PathData.xs[i], y = PathData.ys[i], h = 0;
			final int f = s - dist[i];
			if (s < 0 || i == n) {
				x += f;
			} else {
				final int len = dist[i + 1] - dist[i];
				x += (int) ((long) (PathData.xs[i + 1] - x) * f / len);
				y += (int) ((long) (PathData.ys[i + 1] - y) * f / len);
				h = PathData.getAngle(i);
				h = (h + (int) (((PathData.getAngle(i + 1) - h + 540) % 360 - 180) * (long) f / len) + 360) % 360;
			}
			xPos[k] = x;
			yPos[k] = y;
			headings[k] = h;
		}
		dirX[0] = sin(headings[0] + 90, speed);
		dirY[0] = -sin(headings[0], speed);
	}

	/** The camera keeps the first car at the middle of the screen and follows it up high. */
	private void camera() {
		final int x = Units.fixedToInt(xPos[0]) - GameMIDlet.screenWidth / 2;
		final int y = DCLoop.cameraY + (min(0, Units.fixedToInt(yPos[0]) - GameMIDlet.screenHeight / 4) - DCLoop.cameraY) / 4;
		DCLoop.scrollOffset = x - DCLoop.cameraX;
		game.cameraMoveY = y - DCLoop.cameraY;
		DCLoop.cameraX = x;
		DCLoop.cameraY = y;
	}

	private void end(final int phase) {
		currentScreen = phase;
		game.wipeTick = game.wipeTickEnd = 0;
		game.hideMeter = true;
		game.showTarget = false;
	}

	private void penalty() {
		game.penalty += 100;
		game.bonusLeft = max(0, game.bonusLeft - 100);
	}

	/** Scores a loop (kind 0) or a target (kind 1 to 3): sparks fly to the score, and a prompt. */
	private void reward(final int kind, final int points) {
		game.extraScore = points;
		game.levelScore += points;
		if (kind != 0) {
			game.bonusCount++;
		}
		final int[] v = new int[2];
		for (int k = 0; k < 4; k++) {
			sinCos(random(360), 3 << 12, v);
			ParticleSystem.spawnFading(xPos[0], yPos[0], v[0], v[1], 0, 4 + k * 4);
		}
		game.showPrompt(kind);
		currentScreen = 8;
		popped = true;
	}

	private void hint(final int text, final int bit) {
		game.showHint(text, bit);
		popped |= DCLoop.hintOpening;
	}

	/** The medal by the level score against a fifth of the world's target; the pulse behind it. */
	private int medal() {
		ParticleSystem.spawnPulse();
		final int share = Units.targetScore(Units.theme) / 5;
		return game.levelScore >= share * 4 / 3 ? 19 : game.levelScore >= share ? 20 : 21;
	}
}
