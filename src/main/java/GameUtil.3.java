import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state here is static, so every helper acts on one shared game state no matter which
 * instance calls it. Positions, velocities and colours marked as fixed point keep 10 fractional
 * bits, so 1024 stands for 1.0.
 */
public final class GameUtil extends Canvas implements Runnable {

	private static boolean ready;
	private static Sprite menuSprite;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int[][] gridCells;
	private static Sprite background1;
	private static Sprite background2;

	// Background particle frames and widths
	private static int bannerFrameA;
	private static int bannerFrameB;
	private static int bannerFrameC;
	private static int bannerFrameD;
	private static int bannerWidthA;
	private static int bannerWidthB;

	// Background particles; columns are addressed through the *Col indices
	private static int[][] bestScores;
	private static int particleYCol;
	private static int particleStateCol;
	private static int particleSpeedCol;
	private static int particleFrameCol;
	private static int particleFieldCount;
	private static int gridStart;
	private static int gridHeight;
	private static int comboCount2;
	private static int baseSpeed;
	private static boolean effectsActive;
	private static int gridTimer;

	// Floating text sprites; columns are addressed through the sprite* indices
	private static int spriteY;
	private static int spriteVelX;
	private static int coinsCollected;
	private static int spriteActive;
	private static int spriteKind;
	private static int spriteFriction;
	private static int spriteFields;
	private static int[][] sprites;

	// Colour tween of the flash rectangle (fixed point, 10 fractional bits)
	private static int flashX;
	private static int flashY;
	private static int flashWidth;
	private static int flashHeight;
	private static int tweenR;
	private static int tweenG;
	private static int tweenB;
	private static int targetR;
	private static int targetG;
	private static int targetB;
	private static int tweenStep;
	private static int stepDirR;
	private static int stepDirG;
	private static int stepDirB;

	// Dialog state
	private static int dialogType;
	private static int dialogPhase;
	private static int dialogW;
	private static int dialogH;
	private static int dialogTimer;
	private static int dialogSlot;
	/**
	 * Two elements, x then y, in whole pixels.
	 */
	private static int[] dialogPos;
	private static SoundPlayer dialogScreen;
	private static Sprite bannerSprite;
	private static boolean paused;

	// Dialog slot physics (fixed point, 10 fractional bits)
	private static int[] colorTable;
	private static int[] cookTimes;
	private static int[] hintCounts;
	private static int[] hitBoxes;
	private static int[] scoreValues;
	private static int[] dishPrices;
	private static int[] slotUsed;

	private static DisplayHost canvas;
	public static Game_TST_2P game;
	public static Thread[] threads;
	private static boolean dirty;
	public static Display display;
	public static int canvasHeight;
	public static int canvasWidth;
	private static boolean canvasResizable;
	private static Image offscreenImage;
	public static int frameCounter;
	private static Thread gameThread;
	private static String statusMessage;
	public static boolean demoMode;
	private static int sizeVariance;  // extra height added in resize
	public static byte[] flagBytes;
	public static byte emptyByte;
	private static boolean[] flagArray;
	public static byte[] fontBytes;
	public static char[][] slotNames;
	private static byte[][] animFrames;
	public static byte[][] ingredientNeeds;
	public static byte[][] ingredientStock;
	public static byte[] blockMap;
	private static byte[] bestRecords;
	public static boolean musicOn;
	public static int difficulty;
	private static Random random;
	public static int selectedLevel;

	/**
	 * Only slots whose state is not -1 are drawn, and only while effects are active.
	 */
	public static void paintParticles(Graphics g) {
		if (!effectsActive)
			return;
		for (int i = 0; i < bestScores.length; ++i) {
			if (bestScores[i][particleStateCol] != -1) {
				background2.setPosition(bestScores[i][0], bestScores[i][particleYCol]);
				background2.setFrame(bestScores[i][particleFrameCol], 0, false);
				background2.draw(g);
			}
		}
	}

	public static void updateParticles2(int delta) {
		if (!effectsActive)
			return;
		for (int i = 0; i < bestScores.length; ++i) {
			if (bestScores[i][particleStateCol] != -1) {
				bestScores[i][0] += bestScores[i][particleSpeedCol];
				int particleSize = 0;
				if (bestScores[i][particleFrameCol] == bannerFrameA || bestScores[i][particleFrameCol] == bannerFrameB)
					particleSize = bannerWidthA;
				else
					particleSize = bannerWidthB;
				// Column 0 is the centre, so a particle is freed only once its left edge is past
				// the right side of the canvas.
				if (bestScores[i][0] - particleSize / 2 > canvasWidth)
					bestScores[i][particleStateCol] = -1;
			}
		}
		// The timer is pinned at 0, so once it expires every later frame tries to spawn again.
		// Each row gets its own random roll.
		if (--gridTimer < 0) {
			gridTimer = 0;
			final int divisions = comboCount2 + 1;
			final int sx = -bannerWidthB / 2;
			// For example, gridHeight 240 with comboCount2 2 gives 3 rows of 80 pixels.
			final int rowHeight = gridHeight / divisions;
			for (int row = 0; row < divisions; ++row) {
				if (randomRange(0, 3) == 0)
					spawnParticle(sx, rowHeight * row, 0, rowHeight);
			}
		}
	}

	public static void clearParticles() {
		for (int i = 0; i < bestScores.length; ++i) {
			// This nulls the rows. Any later call that indexes bestScores[i] needs the rows
			// allocated again first.
			bestScores[i] = null;
		}
		background2 = null;
	}

	private static void spawnParticle(final int baseX, final int baseY, final int rangeX, final int rangeY) {
		int spawnX = randomRange(baseX, baseX + (rangeX));
		int spawnY = randomRange(baseY, baseY + (rangeY));
		int variant = randomRange(0, 4);
		int sprite = 0;
		int moveSpeed = 0;
		// Variants below 2 use frames A or B at baseSpeed. The others use C or D at twice that
		// speed.
		if (variant < 2) {
			sprite = (variant == 0) ? (bannerFrameA) : (bannerFrameB);
			moveSpeed = baseSpeed;
		} else {
			sprite = (variant == 2) ? (bannerFrameC) : (bannerFrameD);
			moveSpeed = baseSpeed << 1;
		}
		int xSpeed = moveSpeed;
		int particleSprite = sprite;
		int finalY = spawnY;
		int position = spawnX;
		// The first free slot is taken. When the pool is full the spawn is dropped without notice.
		for (int i = 0; i < bestScores.length; ++i) {
			if (bestScores[i][particleStateCol] == -1) {
				bestScores[i][particleStateCol] = 1;
				bestScores[i][0] = position;
				bestScores[i][particleYCol] = finalY;
				bestScores[i][particleFrameCol] = particleSprite;
				bestScores[i][particleSpeedCol] = xSpeed;
				return;
			}
		}
	}

	public static void initParticles() {
		// This guard keeps repeated calls from filling the pool again.
		if (effectsActive)
			return;
		final int gridSize = comboCount2 + 1;
		// One cell of the grid is left empty. For example, comboCount2 2 gives a 3x3 grid and 8
		// particles.
		final int particleCount = gridSize * gridSize - 1;
		final int gridWidth = gridStart / gridSize;
		final int cellHeight = gridHeight / gridSize;
		int cellX = 0;
		int cellY = 0;
		for (int i = 0; i < particleCount; ++i) {
			cellX = i % gridSize * gridWidth;
			cellY = i / gridSize * cellHeight;
			spawnParticle(cellX, cellY, gridWidth, cellHeight);
		}
		effectsActive = true;
	}

	public static void stopParticles() {
		if (effectsActive) {
			for (int i = 0; i < bestScores.length; ++i) {
				bestScores[i][particleStateCol] = -1;
			}
			effectsActive = false;
		}
	}

	public static void allocSprites(final int count) {
		if (sprites != null)
			sprites = null;
		// Every slot starts out inactive.
		sprites = new int[count][spriteFields];
		clearSprites();
	}

	private static void clearSprites() {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i)
				sprites[i][spriteActive] = 0;
		}
	}

	public static void releaseSprites() {
		clearSprites();
		sprites = null;
	}

	public static void paintSprites(Graphics g) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] != 0) {
				String str = null;
				switch (sprites[i][spriteKind]) {
				case 1:
					str = getText(570360315);
					break;
				case 0:
					str = getText(570360279);
					break;
				case 2:
					str = getText(570360169);
					break;
				case 3:
					str = getText(570360296);
					break;
				}
				Fonts.textRenderer.drawText(g, str, sprites[i][0] >> 10, sprites[i][spriteY] >> 10, 33);
			}
		}
	}

	/**
	 * Velocities and friction are fixed point. The x velocity decays first. The y velocity decays
	 * only once x reaches 0. A sprite switches off on the first frame both are 0.
	 */
	public static void updateSprites() {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] != 0) {
				sprites[i][0] += sprites[i][spriteVelX];
				sprites[i][spriteY] += sprites[i][coinsCollected];
				if (sprites[i][spriteVelX] != 0) {
					if (sprites[i][spriteVelX] > 0) {
						sprites[i][spriteVelX] -= sprites[i][spriteFriction];
						if (sprites[i][spriteVelX] < 0)
							sprites[i][spriteVelX] = 0;
					} else if (sprites[i][spriteVelX] < 0) {
						sprites[i][spriteVelX] += sprites[i][spriteFriction];
						if (sprites[i][spriteVelX] > 0)
							sprites[i][spriteVelX] = 0;
					} else
						sprites[i][spriteActive] = 0;
				} else if (sprites[i][coinsCollected] != 0) {
					if (sprites[i][coinsCollected] > 0) {
						sprites[i][coinsCollected] -= sprites[i][spriteFriction];
						if (sprites[i][coinsCollected] < 0)
							sprites[i][coinsCollected] = 0;
					} else if (sprites[i][coinsCollected] < 0) {
						sprites[i][coinsCollected] += sprites[i][spriteFriction];
						if (sprites[i][coinsCollected] > 0)
							sprites[i][coinsCollected] = 0;
					} else
						sprites[i][spriteActive] = 0;
				} else
					sprites[i][spriteActive] = 0;
			}
		}
	}

	/**
	 * Text codes 0 to 3 pick the label. If no slot is free, nothing is spawned.
	 */
	public static void spawnSprite(final int x, final int y, final int velX, final int velY, final int speedMod,
			final int text) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i][spriteActive] == 0) {
				sprites[i][spriteActive] = 1;
				sprites[i][0] = x << 10;
				sprites[i][spriteVelX] = velX << 10;
				sprites[i][spriteY] = y << 10;
				// This is -8 px per frame, shrinking by 1 px per frame (1024). With no x velocity
				// the text rises 8+7+...+1 = 36 px over 8 frames and then switches off.
				sprites[i][coinsCollected] = -8192;
				sprites[i][spriteFriction] = 1024;
				switch (text) {
				case 1:
					sprites[i][spriteKind] = 1;
					break;
				case 0:
					sprites[i][spriteKind] = 0;
					break;
				case 2:
					sprites[i][spriteKind] = 2;
					break;
				case 3:
					sprites[i][spriteKind] = 3;
					break;
				}
				return;
			}
		}
	}

	/**
	 * There must be at least two colours, and h must be at least colors.length - 1, or the band
	 * height is 0 and the division fails. For example, h 90 with 3 colours gives two bands of 45
	 * lines. Rows left over by the integer division are not drawn.
	 */
	public static void paintGradient(Graphics g, final int x, final int y, final int w, final int h,
			final int[][] colors) {
		final int height = h / (colors.length - 1);
		int gradY = 0;
		int rgb = 0;
		// The colour accumulates across bands from colors[0], so rounding in one band carries into
		// the next.
		int startColorR = colors[0][0] << 10;
		int startColorG = colors[0][1] << 10;
		int startColorB = colors[0][2] << 10;
		for (int i = 0; i < colors.length - 1; ++i) {
			final int dR = (colors[i + 1][0] - colors[i][0] << 10) / height;
			final int dG = (colors[i + 1][1] - colors[i][1] << 10) / height;
			final int dB = (colors[i + 1][2] - colors[i][2] << 10) / height;
			for (int j = 0; j < height; ++j) {
				startColorR += dR;
				startColorG += dG;
				startColorB += dB;
				g.setColor(startColorR >> 10, startColorG >> 10, startColorB >> 10);
				g.drawLine(10, y + i * height + j, w + 10, y + i * height + j);
			}
		}
	}

	public static void setupTween(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH,
			int speed, int r, int g) {
		flashX = 10;
		flashY = 10;
		flashWidth = fromW;
		flashHeight = fromH;
		tweenR = 185 << 10;
		tweenG = 188 << 10;
		tweenB = 114 << 10;
		targetR = 151 << 10;
		targetG = 151 << 10;
		targetB = 151 << 10;
		// This is 10 colour units per step in fixed point. With these start and target colours,
		// every channel reaches its target after 4 steps, for example R goes 175, 165, 155, 151.
		tweenStep = 10240;
		// Each channel moves toward its own target. The sign is chosen once here.
		stepDirR = tweenR - targetR > 0 ? -1 : 1;
		stepDirG = tweenG - targetG > 0 ? -1 : 1;
		stepDirB = tweenB - targetB > 0 ? -1 : 1;
	}

	/**
	 * Each channel is clamped so it cannot pass its target. Returns true only once all three
	 * match.
	 */
	public static boolean stepTween() {
		tweenR += tweenStep * stepDirR;
		if (stepDirR == 1) {
			if (tweenR > targetR)
				tweenR = targetR;
		} else if (tweenR < targetR)
			tweenR = targetR;
		tweenG += tweenStep * stepDirG;
		if (stepDirG == 1) {
			if (tweenG > targetG)
				tweenG = targetG;
		} else if (tweenG < targetG)
			tweenG = targetG;
		tweenB += tweenStep * stepDirB;
		if (stepDirB == 1) {
			if (tweenB > targetB)
				tweenB = targetB;
		} else if (tweenB < targetB)
			tweenB = targetB;
		if (tweenR == targetR && tweenG == targetG && tweenB == targetB)
			return true;
		return false;
	}

	public static void paintFlash(Graphics g) {
		g.setColor(tweenR >> 10, tweenG >> 10, tweenB >> 10);
		g.fillRect(flashX, flashY, flashWidth, flashHeight);
	}

	public static int hitSide(final int x, final int y, final int collMgrId, final int rx, final int ry, final int rw,
			final int rh) {
		final int leftX = rx - 0;
		final int rightX = rx + rw + 0;
		final int topY = ry - 0;
		final int bottomY = ry + rh + 0;
		if (leftX <= x && x <= rightX && topY <= y && y <= leftX)
			return 5;
		int hitSide = 0;
		// The point is placed in a 3x3 grid around the rectangle. Code 1 to 3 is the row above, 4
		// to 6 is level with it, 7 to 9 is below, and 5 is inside. Results are 1 left, 2 right, 3
		// top, 4 bottom, 5 inside, 0 none.
		final int col = (x <= leftX) ? 1 : ((x >= rightX) ? 3 : 2);
		final int row = (y <= topY) ? 1 : ((y >= bottomY) ? 3 : 2);
		switch ((col + (row - 1) * 3)) {
		case 7:
			if (isqrt((x - leftX) * (x - leftX) + (y - bottomY) * (y - bottomY)) <= 0) {
				return 1;
			}
			break;
		case 8:
			if (Math.abs(y - bottomY) <= 0) {
				return 4;
			}
			break;
		case 9:
			if (isqrt((x - rightX) * (x - rightX) + (y - bottomY) * (y - bottomY)) <= 0) {
				return 2;
			}
			break;
		case 4:
			if (Math.abs(x - leftX) <= 0) {
				return 1;
			}
			break;
		case 5:
			return 5;
		case 6:
			if (Math.abs(x - rightX) <= 0) {
				return 2;
			}
			break;
		case 1:
			if (isqrt((x - leftX) * (x - leftX) + (y - topY) * (y - topY)) <= 0) {
				return 1;
			}
			break;
		case 2:
			if (Math.abs(y - topY) <= 0) {
				return 3;
			}
			break;
		case 3:
			if (isqrt((x - rightX) * (x - rightX) + (y - topY) * (y - topY)) <= 0) {
				return 2;
			}
			break;
		}
		return 0;
	}

	public static boolean isInsideBox(final int x, final int y, final int bx, final int by, final int bw,
			final int bh) {
		if (x >= bx && x <= by && 179 >= bw && 179 <= bh)
			return true;
		return false;
	}

	public static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2,
			final int y2, final int w2, final int h2) {
		if (x1 <= y2 && y1 >= x2 && w1 <= h2 && h1 >= w2)
			return true;
		return false;
	}

	public static void resetMenu() {
		paused = false;
		clearDialogSlots();
	}

	/**
	 * Ignored while a dialog is already showing, or when no physics slot is free.
	 */
	public static void startDialog(Sprite sprite, SoundPlayer screen, int type) {
		if (paused)
			return;

		if (findFreeSlot() < 0)
			return;
		dialogSlot = findFreeSlot();

		switch (type) {
		case 2:
			sprite.setFrame(6, 0, true);
			break;
		case 1:
			sprite.setFrame(6, 0, true);
			break;
		case 0:
			sprite.setFrame(7, 0, true);
			break;
		case 3:
			sprite.setFrame(6, 0, true);
			break;
		case 4:
			sprite.setFrame(7, 0, true);
			break;
		}
		sprite.reset();

		// Bounds are inclusive, so left 0 and right 99 give a width of 100.
		dialogW = Sprite.bounds[2] - Sprite.bounds[0] + 1;
		dialogH = Sprite.bounds[3] - Sprite.bounds[1] + 1;

		dialogType = type;
		dialogPhase = 0;
		dialogScreen = screen;
		bannerSprite = sprite;

		// Set dialog starting position
		dialogPos[0] = canvasWidth / 2;
		dialogPos[1] = 0;

		// The dialog starts at the top centre and at rest, then falls under the slot gravity.
		addDialogSlot(dialogSlot, dialogPos[0], dialogPos[1], 0, 0, 0, 4);

		dialogScreen.start();
		paused = true;
	}

	public static boolean updateDialog(int delta) {
		if (!paused)
			return false;

		// Update all dialog slot physics
		for (int i = 0; i < slotUsed.length; ++i) {
			if (slotUsed[i] != 0) {
				// Position is advanced with the old velocity, then the velocity with the
				// acceleration. Values are fixed point.
				colorTable[i] += hintCounts[i];
				cookTimes[i] += hitBoxes[i];
				hintCounts[i] += scoreValues[i];
				hitBoxes[i] += dishPrices[i];
			}
		}

		switch (dialogPhase) {
		case 0: // opening
		case 1:
		case 2:
			readSlotPos(dialogSlot, dialogPos);
			if (dialogPos[1] > 128) {
				// This borrows dialogPos to hold the slot velocity, so only y > 0 (still falling)
				// starts a bounce. readSlotPos restores the position before it is used.
				dialogPos[0] = hintCounts[dialogSlot] >> 10;
				dialogPos[1] = hitBoxes[dialogSlot] >> 10;
				if (dialogPos[1] > 0) {
					readSlotPos(dialogSlot, dialogPos);
					addDialogSlot(dialogSlot, dialogPos[0], dialogPos[1],
							0, -(10 / (dialogPhase + 1)), 0, 4);
					++dialogPhase;
					if (dialogPhase == 3) {
						dialogPos[1] = 128;
						dialogTimer = 40;
						switch (dialogType) {
						case 2:
						case 3:
							dialogScreen.spawn(dialogPos[0] - dialogW / 2,
									dialogPos[1] - dialogH / 2,
									dialogW, dialogH, 5, 0, 0, false);
							break;
						}
					}
				}
			}
			break;
		case 3: // shown until the timer runs out or the key is pressed
			// The post-decrement lets a timer of 40 run 41 updates. The dialog closes on the next
			// call, or earlier when key bit 4 is pressed.
			if (dialogTimer-- >= 0 && !hasPressed(1 << 4)) {
				dialogScreen.update(delta);
			} else {
				clearDialogSlots();
				paused = false;
			}
			// Returns true only in the shown phase, including the frame it closes.
			return true;
		}
		return false;
	}

	public static void paintDialog(Graphics g) {
		if (!paused)
			return;

		String title = null;
		String subtitle = null;

		switch (dialogType) {
		case 0:
			title = getText(570360318);
			break;
		case 1:
			title = getText(570360213);
			subtitle = getText(570360157);
			break;
		case 2:
			title = getText(570360075);
			break;
		case 3:
			title = getText(570360242);
			subtitle = getText(570360160);
			break;
		case 4:
			title = getText(570360143);
			subtitle = getText(570360246);
			break;
		}

		switch (dialogPhase) {
		case 0: // opening
		case 1:
		case 2:
			readSlotPos(dialogSlot, dialogPos);
			bannerSprite.setPosition(dialogPos[0], dialogPos[1]);
			bannerSprite.draw(g);
			// Two lines sit above and below the anchor. A single line is centred on it by half the
			// font height.
			if (title != null && subtitle != null) {
				Fonts.textLabel.drawText(g, title, dialogPos[0], dialogPos[1],
						Graphics.BOTTOM | Graphics.HCENTER);
				Fonts.textLabel.drawText(g, subtitle, dialogPos[0], dialogPos[1],
						Graphics.TOP | Graphics.HCENTER);
			} else {
				Fonts.textLabel.drawText(g, title, dialogPos[0], dialogPos[1] - Fonts.textLabel.getHeight() / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 3: // showing
		{
			int ox = 0, oy = 0; // shake offset
			switch (dialogType) {
			case 0:
			case 4:
				// Types 0 and 4 shake by up to 5 px each way, redrawn at random every frame.
				ox = randomRange(-5, 5);
				oy = randomRange(-5, 5);
				break;
			}
			bannerSprite.setPosition(dialogPos[0] + ox, dialogPos[1] + oy);
			bannerSprite.draw(g);
			if (title != null && subtitle != null) {
				Fonts.textLabel.drawText(g, title, dialogPos[0] + ox, dialogPos[1] + oy,
						Graphics.BOTTOM | Graphics.HCENTER);
				Fonts.textLabel.drawText(g, subtitle, dialogPos[0] + ox, dialogPos[1] + oy,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				Fonts.textLabel.drawText(g, title, dialogPos[0] + ox, dialogPos[1] - Fonts.textLabel.getHeight() / 2 + oy,
						Graphics.TOP | Graphics.HCENTER);
			}
			dialogScreen.draw(g);
		}
		break;
		}
	}

	private static void clearDialogSlots() {
		for (int i = 0; i < slotUsed.length; ++i) {
			slotUsed[i] = 0;
		}
	}

	private static int findFreeSlot() {
		for (int i = 0; i < slotUsed.length; ++i) {
			if (slotUsed[i] == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Only x, y and vy are stored. Horizontal motion is always zero, and gravity is always 4 px
	 * per frame per frame.
	 */
	private static void addDialogSlot(int slot, int x, int y,
			int vx, int vy, int vxDelta, int vyDelta) {
		slotUsed[slot] = 1;
		colorTable[slot] = x << 10;
		cookTimes[slot] = y << 10;
		hintCounts[slot] = 0;
		hitBoxes[slot] = vy << 10;
		scoreValues[slot] = 0;
		dishPrices[slot] = 4 << 10;
	}

	private static void readSlotPos(int slot, int[] out) {
		out[0] = colorTable[slot] >> 10;
		out[1] = cookTimes[slot] >> 10;
	}

	public static DisplayHost createCanvas() {
		canvas = new DisplayHost();
		display = Display.getDisplay(game);
		// Needs game to be set first. A non-numeric property value makes parseInt throw
		// NumberFormatException.
		sizeVariance = Integer.parseInt(game.getProperty(
				"Glu-Canvas-Variance", "0"));
		setCanvasSize(((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
		return canvas;
	}

	private static void loadSettings() {
		// With no store 6 yet, the current defaults are written instead of read.
		if (!hasRecordStore(6)) {
			saveRecords();
			return;
		}
		try {
			byte[] rsData = readRecord(6, 1);
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(rsData));
			// The read order must match saveRecords field for field. Trailing zero padding is
			// never read.
			for (int i = 0; i < 3; ++i) {
				flagArray[i] = in.readBoolean();
				fontBytes[i] = in.readByte();
				// Read string
				for (int j = 0; j < slotNames[i].length; ++j) {
					slotNames[i][j] = in.readChar();
				}
				for (int j = 0; j < 4; ++j) {
					animFrames[i][j] = in.readByte();
					ingredientNeeds[i][j] = in.readByte();
					ingredientStock[i][j] = in.readByte();
				}
			}
			Navigator.loadLevel(selectedLevel);
		} catch (IOException ex) {
			// A damaged record is deleted before failing, so the next load writes defaults.
			deleteRecordStore(6);
			throw new RuntimeException("Control:  Could not load settings");
		}
	}

	public static void saveOptions() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			// The arrays are written raw with no length prefix. A reader has to know both sizes.
			out.write(blockMap);
			out.write(bestRecords);
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			int recordNum = 1;
			writeRecord(5, recordNum, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	public static void saveRecords() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(3072);
			DataOutputStream out = new DataOutputStream(baos);
			Navigator.storeLevel(selectedLevel);
			// Each slot takes 14 + 2n bytes, where n is slotNames[i].length. With n 8, three slots
			// take 90 bytes, then 934 zero bytes follow.
			for (int i = 0; i < 3; ++i) {
				out.writeBoolean(flagArray[i]);
				out.writeByte(fontBytes[i]);
				// Write string
				for (int j = 0; j < slotNames[i].length; ++j) {
					out.writeChar(slotNames[i][j]);
				}
				for (int j = 0; j < 4; ++j) {
					out.writeByte(animFrames[i][j]);
					out.writeByte(ingredientNeeds[i][j]);
					out.writeByte(ingredientStock[i][j]);
				}
			}
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			int recordNum = 1;
			writeRecord(6, recordNum, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Unlike the other savers, this one has no demo-mode check.
	 */
	public static void saveHighScore() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			Object temp = null;
			out.write(flagBytes);
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			int recordNum = 1;
			writeRecord(3, recordNum, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}

	@SuppressWarnings("unused")
	private static void saveFlags() {
		if (demoMode)
			return;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(baos);
			// Only 5 bytes of content: a boolean and an int. The rest is padding.
			out.writeBoolean(musicOn);
			out.writeInt(difficulty);
			Navigator.flushAll();
			// Fill to 1024
				final int bytesToAdd = 1024 - baos.size();
				for (int i = 0; i < bytesToAdd; ++i) {
					baos.write(0);
				}
			baos.close();
			int recordNum = 1;
			writeRecord(0, recordNum, baos.toByteArray());
		} catch (IOException ex) {
			return;
		}
	}
	
	/**
	 * The stored height includes sizeVariance. For example, 300 plus 20 gives 320.
	 */
	public static void setCanvasSize(final int width, final int height) {
		final int height2 = height + sizeVariance;
		if (canvasResizable) {
			// The offscreen image is only rebuilt when the size grows, so it may stay larger than
			// the canvas after a shrink.
			if (height2 > canvasHeight || width > canvasWidth) {
				offscreenImage = null;
				offscreenImage = Image.createImage(width, height2);
			}
		}
		canvasWidth = width;
		canvasHeight = height2;
	}
}
