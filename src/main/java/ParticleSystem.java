/*
 * Runs a fixed pool of 25 particles kept in parallel static arrays, where a type of 0 marks a free
 * slot. Spawn methods claim a slot through allocParticle and set type-specific velocity or
 * parameter. updateAll advances every live particle once per frame, and drawAll renders them in
 * layers chosen by its last argument. Some types turn into others as they age (8 to 7 to 6), and
 * several draw routines also move their particle, so positions depend on both calls running each
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ParticleSystem
{
	/**
	 * Slot type: 0 is free, and 1 to 13 select behaviour, age limit, priority and image; every
	 * other per-slot array here is indexed by the same slot number.
	 */
	private static final byte[] particleTypes = new byte[ParticleSystem.MAX_PTYPES];
	/**
	 * Types 6, 7, 8 and 11 hold fixed-point world positions that are converted with
	 * Units.fixedToInt and the camera when drawn; the other types hold plain screen pixels.
	 */
	private static final int[] particleX = new int[ParticleSystem.MAX_PTYPES];
	private static final int[] particleY = new int[ParticleSystem.MAX_PTYPES];
	/**
	 * Counts updates; type 8 starts it negative as a delay, and several draw routines derive their
	 * frame or size from it.
	 */
	private static final int[] particleAge = new int[ParticleSystem.MAX_PTYPES];
	/**
	 * Meaning depends on type: sprite frame for 7 and 8, last scroll value for 3 to 5, motion
	 * state for streaks, spoke count for radial bursts and frame for trails.
	 */
	private static final int[] particleParam = new int[ParticleSystem.MAX_PTYPES];
	/**
	 * Maps a particle type to an image index in Units; because it is static, the constructor and
	 * setImageTable both replace it for every caller.
	 */
	private static int[] imageTable = new int[14];
	/**
	 * This is a compile-time constant, so the arrays above get 25 slots even though they are
	 * declared first.
	 */
	private static final int MAX_PTYPES = 25;
	/**
	 * Age limit per type in updates, where -1 means unlimited; the differences between entries 6,
	 * 7 and 8 also set the switch points in stepFollow and updateFade.
	 */
	private static final int[] typeLimits = { 0, 1000, 1000, 1000, 1000, 1000, 6, 30, 21, 20, 20, 200, -1, -1 };
	/**
	 * A new particle may evict an existing one only when its priority here is strictly higher.
	 */
	private static final byte[] typePriorities = { 0, 2, 2, 2, 2, 2, 1, 2, 4, 3, 2, 3, 2, 2 };
	/**
	 * Pixels added to x each update in updateAll's generic branch and in stepRising; its sign also
	 * decides which screen edge removes the particle.
	 */
	private static final byte[] typeSpeedX = { 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4 };
	private static final int[] velocityX = new int[ParticleSystem.MAX_PTYPES];
	private static final int[] velocityY = new int[ParticleSystem.MAX_PTYPES];
	
	ParticleSystem(final int[] imageTable) {
		ParticleSystem.imageTable = imageTable;
	}
	
	static final void setImageTable(final int[] imageTable) {
		ParticleSystem.imageTable = imageTable;
	}
	
	// Returns the first free slot, else the first slot holding a lower-priority particle, or -1.
	private static int allocParticle(final byte b, final int n, final int n2, final int n3) {
		// Example: with all 25 slots busy, a type 8 request (priority 4) takes the first slot
		// whose type has priority 3 or lower, while a type 6 request (priority 1) finds nothing
		// and returns -1.
		int n4 = -1;
		for (int i = 0; i < MAX_PTYPES; ++i) {
			// A free slot anywhere beats an eviction candidate found earlier, because it
			// overwrites n4 and ends the scan.
			if (ParticleSystem.particleTypes[i] == 0) {
				n4 = i;
				break;
			}
			if (n4 == -1 && ParticleSystem.typePriorities[b] > ParticleSystem.typePriorities[ParticleSystem.particleTypes[i]]) {
				n4 = i;
			}
		}
		if (n4 > -1) {
			// Every per-slot array is reset, so no age, velocity or parameter from an evicted
			// particle carries over.
			ParticleSystem.particleTypes[n4] = b;
			ParticleSystem.particleX[n4] = n;
			ParticleSystem.particleY[n4] = n2;
			ParticleSystem.particleAge[n4] = 0;
			ParticleSystem.particleParam[n4] = n3;
			ParticleSystem.velocityX[n4] = 0;
			ParticleSystem.velocityY[n4] = 0;
		}
		return n4;
	}
	
	static final void spawnBurst(final int n) {
		// Spawns a ground-layer type numbered from 3 at the bottom edge, n pixels right of the
		// screen; drawAll later moves it by changes in its scroll argument.
		allocParticle((byte)(3 + MathUtil.random(3)), GameMIDlet.screenWidth + n, GameMIDlet.screenHeight, 0);
	}
	
	static final void spawnEdge() {
		// Types 1 or 2 enter at the right edge in a band starting a quarter of the way down; their
		// typeSpeedX of -1 moves them left one pixel per update.
		allocParticle((byte)(1 + MathUtil.random(2)), GameMIDlet.screenWidth, MathUtil.random(GameMIDlet.screenHeight / 3) + GameMIDlet.screenHeight / 4, 0);
	}
	
	static final void spawnAngled(final int n, final int n2, final int n3, final int n4) {
		final int allocParticle;
		if ((allocParticle = allocParticle((byte)6, n, n2, 0)) != -1) {
			// The direction is a random angle in degrees, with the +90 shift giving the x part,
			// scaled by 4096; the caller's velocity n3, n4 is then added.
			final int random = MathUtil.random(360);
			ParticleSystem.velocityX[allocParticle] = MathUtil.sin(random + 90, 4096) + n3;
			ParticleSystem.velocityY[allocParticle] = MathUtil.sin(random, 4096) + n4;
		}
	}
	
	static final void spawnWithVelocity(final int n, final int n2, final int n3, final int n4, final int n5) {
		final int allocParticle;
		// Type 7 homes toward the score position, and n5 becomes the sprite frame that drawSprite
		// shows.
		if ((allocParticle = allocParticle((byte)7, n, n2, n5)) != -1) {
			ParticleSystem.velocityX[allocParticle] = n3;
			ParticleSystem.velocityY[allocParticle] = n4;
		}
	}
	
	static final void spawnFading(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		final int allocParticle;
		if ((allocParticle = allocParticle((byte)8, n, n2, n5)) != -1) {
			ParticleSystem.velocityX[allocParticle] = n3;
			ParticleSystem.velocityY[allocParticle] = n4;
			// A negative age delays homing. updateFade turns the particle into type 7 once its age
			// passes -9, so n6 = 20 gives 12 stationary, wobbling updates, while n6 of 9 or less
			// converts on the first update.
			ParticleSystem.particleAge[allocParticle] = -n6;
		}
	}
	
	static final void spawnDrift(final int n, final int n2) {
		final int allocParticle;
		if ((allocParticle = allocParticle((byte)11, n, n2, 0)) != -1) {
			// random(5) - 2 centres the horizontal speed on zero, and the vertical kick is upward;
			// both are converted to fixed point for updateDrift.
			ParticleSystem.velocityX[allocParticle] = Units.intToFixed(MathUtil.random(5) - 2);
			ParticleSystem.velocityY[allocParticle] = Units.intToFixed(MathUtil.random(2));
		}
	}
	
	static final void spawnRing(final int n, final int n2) {
		// The ring lives typeLimits[9] updates, and drawRing sizes it from its age.
		allocParticle((byte)9, n, n2, 0);
	}
	
	static final void spawnPulse() {
		// The pulse appears centred horizontally, a quarter of the way down the screen.
		allocParticle((byte)10, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 4, 0);
	}
	
	static final void spawnByKind(final int kind, int n, int n2) {
		int n3 = 0;
		if (kind == 0) {
			n = -20;
			// Kind 0 enters 20 pixels left of the screen at a random upper-half height, and spawns
			// only when that height masked with 0x65 equals 5, so only some calls add a particle.
			if (((n2 = MathUtil.random(GameMIDlet.screenHeight >> 1)) & 0x65) != 5) {
				return;
			}
		}
		if (kind == 1) {
			// Kind 1 sets param to 6 plus a random value, which drawRadial uses as its spoke
			// count, and places the particle in the middle half of the width.
			n3 = MathUtil.random(4) + 6;
			n = MathUtil.random(GameMIDlet.screenWidth / 2) + GameMIDlet.screenWidth / 4;
			n2 = MathUtil.random(GameMIDlet.screenHeight / 2);
		}
		if (kind == 2) {
			// Kind 2 picks a random frame below the count held in the upper 16 bits of
			// Units.frameSizes[73]; drawTrail draws that frame.
			n3 = MathUtil.random(Units.frameSizes[73] >> 16);
		}
		// Any other kind keeps the caller's position with param 0, and type 12 has no age limit.
		allocParticle((byte)12, n, n2, n3);
	}
	
	static final void spawnFrames(final int n, final int n2) {
		// Type 13 has no age limit, so only stepRising frees its slot, once it passes the right
		// edge.
		allocParticle((byte)13, n, n2, 0);
	}
	
	private static void applyVelocity(final int n, final int n2, final int n3, final int n4) {
		// Moves a type 6 particle each update by the caller's per-frame offset plus its stored
		// velocity.
		ParticleSystem.particleX[n3] += n + ParticleSystem.velocityX[n3];
		ParticleSystem.particleY[n3] += n2 + ParticleSystem.velocityY[n3];
	}
	
	private static void stepFollow(final int n, final int n2, final int n3, final int n4) {
		// Homing lasts while age is below 30 - 6 = 24; at age 24 the particle restarts as type 6,
		// so homing plus type 6's short life stays within type 7's limit of 30.
		if (n4 < ParticleSystem.typeLimits[7] - ParticleSystem.typeLimits[6]) {
			// The target is the score display in world coordinates, the camera plus its on-screen
			// spot, converted to fixed point to match particleX and particleY.
			final int targetX = DCLoop.cameraX + (Units.scoreX + 12);
			final int targetY = DCLoop.cameraY + (GameMIDlet.screenHeight / 15 + 11);
			final int n5 = Units.intToFixed(targetX);
			final int n6 = Units.intToFixed(targetY);
			// The caller's offset n, n2 is folded into the current position, so the stored
			// position after this step includes it.
			final int n7 = Units.intToFixed(n) + ParticleSystem.particleX[n3];
			final int n8 = Units.intToFixed(n2) + ParticleSystem.particleY[n3];
			final int n9 = n5 - n7;
			final int n10 = n6 - n8;
			// The new velocity is the old one scaled by 2867 plus the distance to the target
			// scaled by 122, both through fixedMul; this damps the speed and pulls toward the
			// target, and the position then advances by the new velocity.
			final int fixedMul = MathUtil.fixedMul(ParticleSystem.velocityX[n3], 2867) + MathUtil.fixedMul(n9, 122);
			final int fixedMul2 = MathUtil.fixedMul(ParticleSystem.velocityY[n3], 2867) + MathUtil.fixedMul(n10, 122);
			final int n11 = n7 + fixedMul;
			final int n12 = n8 + fixedMul2;
			ParticleSystem.particleX[n3] = n11;
			ParticleSystem.particleY[n3] = n12;
			ParticleSystem.velocityX[n3] = fixedMul;
			ParticleSystem.velocityY[n3] = fixedMul2;
		}
		else {
			// Switching the type and resetting the age hands the particle to applyVelocity and
			// drawScore on the next update, with its current velocity kept.
			ParticleSystem.particleAge[n3] = 0;
			ParticleSystem.particleTypes[n3] = 6;
		}
	}
	
	private static final void updateFade(final int n) {
		// The threshold is typeLimits[8] - typeLimits[7] = -9, so any age from -8 upward converts,
		// and type 8 never reaches its own limit of 21.
		if (ParticleSystem.particleAge[n] > ParticleSystem.typeLimits[8] - ParticleSystem.typeLimits[7]) {
			ParticleSystem.particleTypes[n] = 7;
			ParticleSystem.particleAge[n] = 0;
		}
	}
	
	private static final void updateParticle(final int n, final int n2, final int n3, final int n4) {
		// Age rises before the limit test, so a type with limit 6 is removed on its seventh
		// update; a limit of -1 skips removal for types 12 and 13.
		++ParticleSystem.particleAge[n4];
		if (ParticleSystem.particleAge[n4] > ParticleSystem.typeLimits[n3] && ParticleSystem.typeLimits[n3] != -1) {
			ParticleSystem.particleTypes[n4] = 0;
		}
		else {
			switch (n3) {
				case 8: {
					updateFade(n4);
					break;
				}
				case 6: {
					applyVelocity(n, n2, n4, ParticleSystem.particleAge[n4]);
					break;
				}
				case 12:
				case 13: {
					stepRising(n, n2, n4);
					break;
				}
				case 7: {
					stepFollow(n, n2, n4, ParticleSystem.particleAge[n4]);
					break;
				}
			}
		}
	}
	
	static final void stepRising(final int n, final int n2, final int n3) {
		// Halving the caller's offset gives these types slower parallax; typeSpeedX adds 4 pixels
		// per update for type 13 and 0 for type 12.
		final int n4 = n / 2;
		final int n5 = n2 / 2;
		ParticleSystem.particleX[n3] += ParticleSystem.typeSpeedX[ParticleSystem.particleTypes[n3]] - n4;
		ParticleSystem.particleY[n3] -= n5;
		// Apart from drawRadial's age cut-off, only passing 20 pixels beyond the right edge frees
		// these slots.
		if (ParticleSystem.particleX[n3] > GameMIDlet.screenWidth + 20) {
			ParticleSystem.particleTypes[n3] = 0;
		}
	}
	
	/**
	 * n and n2 are the per-frame offsets passed to the update helpers; types 1 to 5, 9 and 10 take
	 * the generic branch.
	 */
	static final void updateAll(final int n, final int n2) {
		for (int i = 0; i < MAX_PTYPES; ++i) {
			final byte b;
			if ((b = ParticleSystem.particleTypes[i]) != 0) {
				if (b == 7 || b == 6 || b == 8 || b == 12 || b == 13) {
					updateParticle(n, n2, b, i);
				}
				else if (b == 11) {
					updateDrift(i);
				}
				else {
					ParticleSystem.particleX[i] += ParticleSystem.typeSpeedX[b];
					++ParticleSystem.particleAge[i];
					final int n5 = Units.frameSizes[ParticleSystem.imageTable[ParticleSystem.particleTypes[i]] << 1] >> 16;
					// A particle is removed once it has moved fully past the edge it travels
					// toward, with a margin from Units.frameSizes for its image, or once a positive
					// age limit is exceeded.
					if ((ParticleSystem.typeSpeedX[b] > 0 && ParticleSystem.particleX[i] > GameMIDlet.screenWidth + n5) || (ParticleSystem.typeSpeedX[b] <= 0 && ParticleSystem.particleX[i] < -n5) || (ParticleSystem.typeLimits[b] > 0 && ParticleSystem.particleAge[i] > ParticleSystem.typeLimits[b])) {
						ParticleSystem.particleTypes[i] = 0;
					}
				}
			}
		}
	}
	
	private static final void updateDrift(final int n) {
		final int n2 = ParticleSystem.velocityX[n];
		// Gravity takes 128 fixed units from the vertical speed each update, and y moves by its
		// negation, so an upward start slows, reverses and then falls.
		final int n3 = ParticleSystem.velocityY[n] - 128;
		ParticleSystem.velocityY[n] = n3;
		ParticleSystem.particleX[n] += n2;
		ParticleSystem.particleY[n] -= n3;
		++ParticleSystem.particleAge[n];
		// Removal depends only on falling below the bottom of the view; the age here drives only
		// the drawCounter frame.
		if (Units.fixedToInt(ParticleSystem.particleY[n]) - DCLoop.cameraY > GameMIDlet.screenHeight) {
			ParticleSystem.particleTypes[n] = 0;
		}
	}
	
	static final void clearAll() {
		// Only the types are cleared; the other arrays keep their old values until allocParticle
		// resets them.
		for (int i = 0; i < MAX_PTYPES; ++i) {
			ParticleSystem.particleTypes[i] = 0;
		}
	}
	
	/**
	 * n is the current scroll value for types 3 to 5, n2 lifts them off the bottom, and n3 picks
	 * the layer: 0 for world particles, 1 for overlay effects, 2 for types 1 and 2.
	 */
	static final void drawAll(final Graphics graphics, final int n, final int n2, final int n3) {
		for (int i = 0; i < MAX_PTYPES; ++i) {
			if (ParticleSystem.particleTypes[i] != 0) {
				Image image = null;
				switch (ParticleSystem.particleTypes[i]) {
					case 1: {
						if (n3 != 2) {
							continue;
						}
						image = Units.spriteImages[ParticleSystem.imageTable[1]];
						break;
					}
					case 2: {
						// Type 2 breaks out to the shared code below, which draws it only in layer
						// 2.
						break;
					}
					case 3: {
						if (n3 != 0) {
							continue;
						}
						// Types 3, 4 and 5 fall through into shared drawing; each keeps the image
						// from its own case, because later cases set it only when it is still
						// null.
						image = Units.spriteImages[ParticleSystem.imageTable[3]];
					}
					case 4: {
						if (n3 != 0) {
							continue;
						}
						if (image == null) {
							image = Units.spriteImages[ParticleSystem.imageTable[4]];
						}
					}
					case 5: {
						if (n3 != 0) {
							continue;
						}
						if (image == null) {
							image = Units.spriteImages[ParticleSystem.imageTable[5]];
						}
						// param holds the last scroll value, with zero meaning unset. Example:
						// param 100 and n 92 give delta 8, so x grows by 8 * 5 / 4 = 10.
						final int delta = (ParticleSystem.particleParam[i] == 0) ? 0 : (ParticleSystem.particleParam[i] - n);
						ParticleSystem.particleParam[i] = n;
						ParticleSystem.particleX[i] += delta * 5 / 4;
						ParticleSystem.particleY[i] = MathUtil.min(GameMIDlet.screenHeight - n2, GameMIDlet.screenHeight);
						// Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
						graphics.drawImage(image, ParticleSystem.particleX[i], ParticleSystem.particleY[i], 36);
						continue;
					}
					case 7: {
						if (n3 != 0) {
							continue;
						}
						drawSprite(graphics, i, false);
						continue;
					}
					case 8: {
						if (n3 != 0) {
							continue;
						}
						drawSprite(graphics, i, true);
						continue;
					}
					case 11: {
						if (n3 != 0) {
							continue;
						}
						drawCounter(graphics, i);
						continue;
					}
					case 6: {
						if (n3 != 0) {
							continue;
						}
						drawScore(graphics, i);
						continue;
					}
					case 13: {
						if (n3 != 1) {
							continue;
						}
						drawFrames(graphics, i);
						continue;
					}
					case 12: {
						if (n3 != 1) {
							continue;
						}
						drawBurst(graphics, i);
						continue;
					}
					case 9: {
						if (n3 != 1) {
							continue;
						}
						drawRing(graphics, i);
						continue;
					}
					case 10: {
						if (n3 != 1) {
							continue;
						}
						drawPulse(graphics, i);
						continue;
					}
					default: {
						continue;
					}
				}
				// Only types 1 and 2 reach this point; anchor 20 is Graphics.TOP | Graphics.LEFT.
				if (n3 == 2) {
					if (image == null) {
						image = Units.spriteImages[ParticleSystem.imageTable[2]];
					}
					if (image != null) {
						graphics.drawImage(image, ParticleSystem.particleX[i], ParticleSystem.particleY[i], 20);
					}
				}
			}
		}
	}
	
	private static final void drawBurst(final Graphics graphics, final int n) {
		// The effect style changes every five levels, and levels 15 and above draw nothing for
		// type 12.
		switch (DCLoop.currentLevel / 5) {
			case 0: {
				drawStreak(graphics, n);
				break;
			}
			case 1: {
				drawRadial(graphics, n);
				break;
			}
			case 2: {
				drawTrail(graphics, n);
				break;
			}
		}
	}

	private static final void drawStreak(final Graphics graphics, final int n) {
		// The frame advances every 3 updates and wraps at the frame count held in
		// Units.frameSizes[75].
		final int length = ParticleSystem.particleAge[n] / 3 % (Units.frameSizes[75] >> 16);
		final int n2 = ParticleSystem.particleY[n];
		int n3 = ParticleSystem.particleX[n];
		// param is a motion state changed while drawing, so the streak moves only when drawn: 0
		// drifts right 3 pixels until random(40) returns 0 past a quarter of the width, 1 picks
		// the next state, 2 drifts left 2, and 3 stays put, shows a full-height white bar and may
		// return to 2.
		switch (ParticleSystem.particleParam[n]) {
			case 0: {
				n3 += 3;
				if (MathUtil.random(40) == 0 && n3 > GameMIDlet.screenWidth >> 2) {
					ParticleSystem.particleParam[n] = 1;
					break;
				}
				break;
			}
			case 1: {
				// Folding 0 into 1 and 4 into 3 limits the next state to 1, 2 or 3.
				int random = MathUtil.random(5);
				if (random == 0) {
					random = 1;
				}
				if (random == 4) {
					random = 3;
				}
				ParticleSystem.particleParam[n] = random;
				break;
			}
			case 2: {
				n3 -= 2;
				break;
			}
			case 3: {
				if (MathUtil.random(6) == 0) {
					ParticleSystem.particleParam[n] = 2;
				}
				graphics.setColor(16777215);
				graphics.fillRect(n3 - 1, n2, 3, GameMIDlet.screenHeight);
				break;
			}
		}
		Units.drawSprite(graphics, ParticleSystem.imageTable[ParticleSystem.particleTypes[n]], n3, n2, length, 3);
		ParticleSystem.particleX[n] = n3;
	}
	
	private static final void drawRadial(final Graphics graphics, final int n) {
		final int n2 = ParticleSystem.particleAge[n];
		final int n3 = ParticleSystem.particleX[n];
		final int n4 = ParticleSystem.particleY[n];
		final int n5 = ParticleSystem.particleParam[n];
		// The burst frees its own slot here once its age passes 14, because type 12 has no age
		// limit in updateAll.
		if (n2 > 14) {
			ParticleSystem.particleTypes[n] = 0;
			return;
		}
		final int sinScaled = MathUtil.sin(n2 * 6, 45);
		final int sinScaled2 = MathUtil.sin(n2 * 6, 25);
		// param is the spoke count and must be nonzero; for example, 6 spokes place sprites 60
		// degrees apart.
		final int n6 = 360 / n5;
		int n7;
		if ((n7 = n2 / 3) > 3) {
			n7 = 3;
		}
		// Odd slot numbers use frames from 4 upward, so neighbouring bursts alternate sprite sets;
		// the age part of the frame stops at 3.
		final int n8 = (n & 0x1) * 4;
		for (int i = 0; i < n5; ++i) {
			Units.drawSprite(graphics, ParticleSystem.imageTable[ParticleSystem.particleTypes[n]], MathUtil.sin(n6 * i + 90, sinScaled) + n3, MathUtil.sin(n6 * i, sinScaled) + n4, n7 + n8, 3);
		}
		for (int j = 0; j < n5; ++j) {
			// The inner ring is rotated 35 degrees from the outer one and uses the smaller radius.
			Units.drawSprite(graphics, ParticleSystem.imageTable[ParticleSystem.particleTypes[n]], MathUtil.sin(n6 * j + 90 + 35, sinScaled2) + n3, MathUtil.sin(n6 * j + 35, sinScaled2) + n4, n7 + n8, 3);
		}
	}
	
	private static final void drawTrail(final Graphics graphics, final int n) {
		// Wobbles horizontally by a sine of age with scale 7; drawing also moves the particle up 2
		// pixels and left 1.
		final int sinScaled = MathUtil.sin(ParticleSystem.particleAge[n] * 10, 7);
		final int n2 = ParticleSystem.particleX[n];
		final int n3 = ParticleSystem.particleY[n];
		Units.drawSprite(graphics, ParticleSystem.imageTable[ParticleSystem.particleTypes[n]], n2 + sinScaled, n3, ParticleSystem.particleParam[n], 3);
		ParticleSystem.particleY[n] -= 2;
		--ParticleSystem.particleX[n];
	}
	
	private static final void drawFrames(final Graphics graphics, final int n) {
		// Frames run 0, 1, 2, 1, each held for two updates; for example, age 6 gives 3, which is
		// shown as 1.
		int n2 = ParticleSystem.particleAge[n] / 2 % 4;
		if (n2 == 3) {
			n2 = 1;
		}
		Units.drawSprite(graphics, ParticleSystem.imageTable[ParticleSystem.particleTypes[n]], ParticleSystem.particleX[n], ParticleSystem.particleY[n], n2, 3);
	}
	
	private static final void drawCounter(final Graphics graphics, final int n) {
		final int n2 = Units.fixedToInt(ParticleSystem.particleX[n]) - DCLoop.cameraX;
		final int n3 = Units.fixedToInt(ParticleSystem.particleY[n]) - DCLoop.cameraY;
		graphics.drawImage(Units.spriteImages[ParticleSystem.imageTable[11]], n2, n3, 33);
		// The frame toggles every 10 updates.
		Units.drawSprite(graphics, 47, n2, n3, ParticleSystem.particleAge[n] / 10 & 0x1, 3);
	}
	
	private static final void drawScore(final Graphics graphics, final int n) {
		final int n2 = Units.fixedToInt(ParticleSystem.particleX[n]) - DCLoop.cameraX;
		final int n3 = Units.fixedToInt(ParticleSystem.particleY[n]) - DCLoop.cameraY;
		// The frame is age divided by (type limit / frame count). The frame count from
		// Units.frameSizes[21] must be 1 to 6, because type 6's limit is 6 and a larger count makes
		// the inner division zero.
		Units.drawSprite(graphics, ParticleSystem.imageTable[6], n2, n3, MathUtil.min(ParticleSystem.particleAge[n] / (ParticleSystem.typeLimits[ParticleSystem.particleTypes[n]] / (Units.frameSizes[21] >> 16)), (Units.frameSizes[21] >> 16) - 1), 3);
	}
	
	private static final void drawSprite(final Graphics graphics, final int n, final boolean b) {
		int n2 = Units.fixedToInt(ParticleSystem.particleX[n]) - DCLoop.cameraX;
		int n3 = Units.fixedToInt(ParticleSystem.particleY[n]) - DCLoop.cameraY;
		if (b) {
			// x follows a shifted sine of age * 9 and y a sine at twice that angle, each with
			// scale 3, giving a small looping wobble.
			final int n4 = ParticleSystem.particleAge[n] * 9;
			n2 += MathUtil.sin(n4 + 90, 3);
			n3 += MathUtil.sin(n4 << 1, 3);
		}
		Units.drawSprite(graphics, ParticleSystem.imageTable[b ? 8 : 7], n2, n3, ParticleSystem.particleParam[n], 33);
	}
	
	private static final void drawRing(final Graphics graphics, final int n) {
		final int n2 = ParticleSystem.particleX[n];
		final int n3 = ParticleSystem.particleY[n];
		// The angle is age * 360 / 40 = age * 9 degrees, so the diameter rises from 10 to its peak
		// at age 10 and returns to 10 at the age limit of 20.
		final int n5 = MathUtil.sin(ParticleSystem.particleAge[n] * 360 / (ParticleSystem.typeLimits[9] << 1), 90) + 10;
		graphics.setColor(13421823);
		graphics.fillArc(-n5 / 2 + n2, n3 - n5 / 2, n5, n5, 0, 360);
		// The white disc is 10 pixels narrower, which leaves a 5-pixel band of the outer colour.
		final int n6 = n5 - 10;
		graphics.setColor(16777215);
		graphics.fillArc(-n6 / 2 + n2, n3 - n6 / 2, n6, n6, 0, 360);
	}
	
	private static final void drawPulse(final Graphics graphics, final int n) {
		final int n2 = ParticleSystem.particleX[n];
		final int n3 = ParticleSystem.particleY[n];
		final int n5 = MathUtil.sin(ParticleSystem.particleAge[n] * 360 / (ParticleSystem.typeLimits[9] << 1), GameMIDlet.screenWidth / 5) + 10;
		graphics.setColor(13421823);
		// Both discs are raised by a tenth of their diameter, and the image shows only while the
		// age is below 17.
		graphics.fillArc(-n5 / 2 + n2, n3 - n5 / 2 - n5 / 10, n5, n5, 0, 360);
		final int n6 = n5 - 10;
		graphics.setColor(16777215);
		graphics.fillArc(-n6 / 2 + n2, n3 - n6 / 2 - n6 / 10, n6, n6, 0, 360);
		if (ParticleSystem.particleAge[n] < 17) {
			graphics.drawImage(Units.spriteImages[ParticleSystem.imageTable[10]], n2, n3 - n6 / 10, 3);
		}
	}
}
