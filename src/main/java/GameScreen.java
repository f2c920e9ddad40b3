/*
 * Runs a timing mini-game in which one marker at a time bounces vertically between y 90 and 160
 * (stored in 10-bit fixed point), and a press of key 16 freezes it and scores it by its distance
 * from the centre line at 125. init must run first, because it measures the play area from sprite
 * bounds and sizes the tables. After that, update drives a state machine once per frame and draw
 * renders what the current state shows. Each press is stored in history, and after three presses
 * the replay states sweep bursts of effect entities across each recorded position. After two
 * rounds computeDifficulty turns the hit and miss counts into the submitted score.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
	private Sprite mapLayer;
	private Sprite cursorSprite;
	private int stateTimer;
	private SoundPlayer emitter;
	private int emitterArea;
	/**
	 * Stays true for a round only while every press hits; state 8 uses it to decide whether the
	 * emitter fires.
	 */
	private boolean fired;
	private int state;
	private int spawnIndex;
	/**
	 * One row per entity slot: column 0 holds x and the other columns are named by the *Index
	 * fields, with positions and steps as pixel << 10. A slot is free while its activeIndex column
	 * is 0.
	 */
	private int[][] entities;
	/**
	 * Each press appends {type, x pixel, y pixel} at historyCount; the replay reads rows back by
	 * phaseIndex, and column 0 starts at -1 to mark a row not yet written.
	 */
	private int[][] history;
	private int[] lastRecord;
	private int[] targetPos;
	private int historyCount;
	private int areaWidth;
	private int areaHeight;
	private int leftX;
	private int rightX;
	private int topY;
	private int bottomY;
	private int shotsLeft;
	private int maxSpawns;
	private int rangeStart;
	private int rangeEnd;
	private int spriteWidth;
	private int spriteHeight;
	/**
	 * History row the replay plays next: rows 0 to 2 belong to the first round, rows 3 to 5 to the
	 * second, and 6 ends the game.
	 */
	private int phaseIndex;
	/**
	 * Countdown between sweep steps in states 4 and 5; because it is reset to 2, a step fires on
	 * every third update.
	 */
	private int burstTimer;
	private boolean firstPhase;
	private int stepX;
	private int stepY;
	private int maxEntities;
	private int yIndex;
	private int speedIndex;
	private int stepIndex;
	private int frameIndex;
	private int pauseIndex;
	private int activeIndex;
	private int stateIndex;
	private int typeIndex;
	private int directionIndex;
	private int counterIndex;
	private int entityFields;
	private boolean finished;
	private int hitThreshold;
	private int missThreshold;
	private int hitCount;
	private int missCount;
	private int spawnCount;
	private int minSpeed;
	private int maxSpeed;

	public GameScreen() {
		yIndex = 1;
		speedIndex = 2;
		stepIndex = 3;
		frameIndex = 4;
		pauseIndex = 5;
		activeIndex = 6;
		stateIndex = 7;
		typeIndex = 8;
		directionIndex = 9;
		counterIndex = 10;
		entityFields = 11;
		maxEntities = 80;
		maxSpawns = 6;
		// Per-update vertical step range in fixed point, so 5 << 10 moves 5 pixels; init replaces
		// these for levels 1 to 5.
		minSpeed = 5 << 10;
		maxSpeed = 6 << 10;
	}

	public final boolean init() {
		if (GameUtil.loading)
			return false;
		BaseCanvas.prepareScene(20);
		GameUtil.updateSoftKeys(3);
		GameUtil.allocSprites(5);
		GameUtil.initBullets(5);
		emitter = new SoundPlayer(61, 1, 7, 4, 2);
		mapLayer = new Sprite();
		mapLayer.load(61, 1);
		mapLayer.setAnimation(2, 0, false);
		mapLayer.update();
		// Sprite.bounds is shared, static state. Each value must be read right after the
		// update call it belongs to, before another sprite overwrites it.
		leftX = Sprite.bounds[0];
		rightX = Sprite.bounds[2];
		topY = Sprite.bounds[1];
		bottomY = Sprite.bounds[3];
		areaWidth = rightX - leftX + 1;
		areaHeight = bottomY - topY + 1;
		cursorSprite = new Sprite();
		cursorSprite.load(61, 1);
		cursorSprite.setAnimation(1, 0, true);
		cursorSprite.update();
		spriteWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1;
		mapLayer.setAnimation(4, 2, false);
		mapLayer.update();
		spriteHeight = Sprite.bounds[3] - Sprite.bounds[1] + 1;
		// A press hits within half the area height of y 125, and the miss window is one and a half
		// times that, measured from the nearer edge. With areaHeight 70 the hit window is 35
		// pixels and the miss window is 35 + 17 = 52.
		hitThreshold = areaHeight / 2;
		missThreshold = hitThreshold + (hitThreshold >> 1);
		missCount = 0;
		hitCount = 0;
		spawnCount = 0;
		switch (BaseCanvas.getLevel()) {
		case 1:
		case 2:
			minSpeed = 2 << 10;
			maxSpeed = 3 << 10;
			break;

		case 3:
		case 4:
			minSpeed = 5 << 10;
			maxSpeed = 6 << 10;
			break;

		case 5:
			minSpeed = 5 << 10;
			maxSpeed = 10 << 10;
			break;

		default:
			break;
		}
		// Each row is one entity slot indexed by the *Index fields, so the width is entityFields
		// (11) and the highest column used, counterIndex, is 10; adding a column needs a wider
		// row.
		entities = new int[maxEntities][entityFields];
		history = new int[maxEntities][3];
		lastRecord = new int[3];
		targetPos = new int[2];
		phaseIndex = 0;
		for (int i = 0; i < history.length; i++)
			history[i][0] = -1;

		historyCount = 0;
		firstPhase = true;
		// Markers sit at quarter points: with areaWidth 120, stepX is 30, so the shots land at
		// leftX + 30, + 60 and + 90, and stepY (7) is the sweep step of the replay.
		stepX = areaWidth / 4;
		stepY = stepX / 4;
		stateTimer = 20;
		finished = false;
		state = 0;
		// The area's x origin is 48, which is why the replay later sets its offset to rangeStart -
		// 48.
		emitterArea = emitter.addArea(48, 125 - areaHeight, 1, areaHeight << 1, 5,
				0, 0, false);
		emitter.toggle(emitterArea);
		return false;
	}

	public final void draw(Graphics g) {
		mapLayer.setAnimation(0, 0, false);
		mapLayer.setPosition(0, 0);
		mapLayer.draw(g);
		drawEntities(g, 2);
		drawEntities(g, 3);
		drawEntities(g, 4);
		// Markers and cursors show while aiming (states 0 to 2), in state 3 only while burstTimer
		// is positive, and blink in states 7 and 8, where stateTimer % 5 < 3 shows them on three
		// of every five frames.
		switch (state) {
		case 0:
		case 1:
		case 2:
			drawBase(g);
			drawEntities(g, 0);
			drawEntities(g, 1);
			break;

		case 3:
			if (burstTimer > 0) {
				drawBase(g);
				drawEntities(g, 0);
				drawEntities(g, 1);
			}
			break;

		case 7:
		case 8:
			if (stateTimer % 5 < 3) {
				drawBase(g);
				drawEntities(g, 0);
				drawEntities(g, 1);
			}
			break;

		default:
			break;
		}
		emitter.draw(g);
		GameUtil.drawBullets(g);
		GameUtil.paintSprites(g);
		BaseCanvas.drawOverlay(g);
	}

	public final int update(int elapsed) {
		BaseCanvas.updateTimer(elapsed);
		GameUtil.updateSprites();
		GameUtil.updateBullets(elapsed);
		emitter.update(elapsed);
		// Game logic advances only while the canvas timer runs; sprites, bullets and the emitter
		// update regardless.
		if (BaseCanvas.isRunning()) {
			if (state != 7 && state != 8)
				cursorSprite.update(elapsed);
			for (int i = 0; i < entities.length; i++)
				if (entities[i][activeIndex] != 0) {
					// Markers in state 0 bounce between 90 and 160 pixels at their own step, and
					// state 1 freezes them. Effect types count two updates and then settle in
					// state 1, which stops the counter that drawEntities uses as the type 2 frame.
					if (entities[i][typeIndex] < 2) {
						switch (entities[i][stateIndex]) {
						case 0:
							if (entities[i][directionIndex] == 0) {
								entities[i][yIndex] -= entities[i][stepIndex];
								if (entities[i][yIndex] < 90 << 10) {
									entities[i][yIndex] = 90 << 10;
									entities[i][directionIndex] = 1;
								}
							} else {
								entities[i][yIndex] += entities[i][stepIndex];
								if (entities[i][yIndex] > 160 << 10) {
									entities[i][yIndex] = 160 << 10;
									entities[i][directionIndex] = 0;
								}
							}
							break;

						default:
							break;
						}
					} else {
						switch (entities[i][stateIndex]) {
						case 0:
							entities[i][counterIndex]++;
							if (entities[i][counterIndex] == 2)
								entities[i][stateIndex] = 1;
							break;

						default:
							break;
						}
					}
				}

			switch (state) {
			case 0:
				shotsLeft = 3;
				fired = true;
				state = 1;
				break;

			case 1:
				// As shotsLeft goes 3, 2, 1, the marker's column goes 1, 2, 3 times stepX.
				spawnIndex = spawnEntity(
						0,
						leftX + stepX * (4 - shotsLeft),
						GameUtil.randomRange(topY, bottomY));
				shotsLeft--;
				state = 2;
				break;

			case 2:
				// releaseKeys below clears key 16, so one press scores only one marker.
				if (!GameUtil.wasKeyPressed(16))
					break;
				int entityType = entities[spawnIndex][typeIndex];
				int entityX = entities[spawnIndex][0];
				int entityY = entities[spawnIndex][yIndex];
				// centre of the vertical travel range
				int targetY = 125 << 10;
				// Example with hitThreshold 30 and missThreshold 45: y 158 is 33 from 125, so it
				// does not hit, but it is 2 from the edge at 160, so missCount rises.
				if (Math.abs(entityY - targetY) >> 10 <= hitThreshold) {
					GameUtil.fireBullet(entityX >> 10, entityY >> 10, 61, 1, 8);
					GameUtil.spawnSprite(entityX >> 10, entityY >> 10, 0, -12, 1, 2);
					hitCount++;
				} else {
					int diff = entityY <= targetY ? Math.abs(entityY - (90 << 10))
							: Math.abs(entityY - (160 << 10));
					if (diff >> 10 <= missThreshold) {
						GameUtil.spawnSprite(entityX >> 10, entityY >> 10, 0, -12, 1, 1);
						missCount++;
					}
					fired = false;
				}
				int hx = entityX >> 10;
				int hy = entityY >> 10;
				int ht = entityType;
				history[historyCount][0] = ht;
				history[historyCount][1] = hx;
				history[historyCount][2] = hy;
				historyCount++;
				// State 1 freezes this marker at the pressed spot, so it stays where history
				// recorded it.
				entities[spawnIndex][stateIndex] = 1;
				if (shotsLeft > 0) {
					state = 1;
				} else {
					burstTimer = 0;
					stateTimer = 20;
					// After the third press, state 8 waits 21 updates with burstTimer 0, so state
					// 3 starts the replay on its first update.
					state = 8;
				}
				spawnCount++;
				GameUtil.releaseKeys(16);
				break;

			case 3:
				// Each pass reads the next history row and sets the sweep to run from stepX / 2
				// left to stepX / 2 right of its x.
				if (--burstTimer < 0) {
					lastRecord[0] = history[phaseIndex][0];
					lastRecord[1] = history[phaseIndex][1];
					lastRecord[2] = history[phaseIndex][2];
					targetPos[0] = lastRecord[1];
					targetPos[1] = lastRecord[2];
					rangeStart = targetPos[0] - stepX / 2;
					rangeEnd = targetPos[0] + stepX / 2;
					if (phaseIndex < 3) {
						state = 4;
					} else if (firstPhase && phaseIndex == 3) {
						for (int i = 0; i < entities.length; i++)
							if (entities[i][activeIndex] != 0
									&& entities[i][typeIndex] < 2)
								entities[i][activeIndex] = 0;

						firstPhase = false;
						phaseIndex--;
						emitter.toggle(emitterArea);
						stateTimer = 20;
						state = 7;
					} else if (phaseIndex < 6) {
						state = 5;
					} else {
						emitter.toggle(emitterArea);
						state = 6;
					}
					phaseIndex++;
				}
				break;

			case 4:
				if (--burstTimer < 0) {
					// Example with x 60, stepX 30, stepY 7: spawns land at 45, 52, 59, 66 and 73,
					// then 80 passes 75 and control returns to state 3.
					spawnEntity(2, rangeStart,
							targetPos[1] + GameUtil.randomRange(-5, 5));
					rangeStart += stepY;
					emitter.setOffset(emitterArea, rangeStart - 48);
					if (rangeStart > rangeEnd) {
						state = 3;
					} else {
						burstTimer = 2;
					}
				}
				break;

			case 5:
				if (--burstTimer < 0) {
					// Three entities per step, at the recorded y and half a sprite height above
					// and below it, each jittered by up to 5 pixels.
					spawnEntity(GameUtil.randomRange(3, 5),
							rangeStart + GameUtil.randomRange(-5, 5), targetPos[1]
									+ spriteHeight / 2 + GameUtil.randomRange(-5, 5));
					spawnEntity(GameUtil.randomRange(3, 5),
							rangeStart + GameUtil.randomRange(-5, 5), targetPos[1]
									+ GameUtil.randomRange(-5, 5));
					spawnEntity(GameUtil.randomRange(3, 5),
							rangeStart + GameUtil.randomRange(-5, 5), targetPos[1]
									- spriteHeight / 2 + GameUtil.randomRange(-5, 5));
					rangeStart += stepY;
					emitter.setOffset(emitterArea, rangeStart - 48);
					if (rangeStart > rangeEnd) {
						state = 3;
					} else {
						burstTimer = 2;
					}
				}
				break;

			case 6:
				finished = true;
				break;

			case 7:
				// After 21 updates of blinking, a new round of three presses starts.
				if (--stateTimer < 0)
					state = 0;
				break;

			case 8:
				if (--stateTimer < 0) {
					// The emitter fires only if every press of the round was a hit.
					if (fired) {
						emitter.setOffset(emitterArea, 1);
						emitter.emit(emitterArea);
					}
					state = 3;
				}
				break;

			default:
				break;
			}
			// Once time runs out or state 6 is reached, the result is shown once. update keeps
			// returning 101 until key 16 is pressed on the shown result or a skip is requested,
			// and then it submits the score and returns the next state.
			if (BaseCanvas.isTimeUp() || finished) {
				if (!BaseCanvas.hasResult())
					BaseCanvas.showResult(BaseCanvas.gradeFor(computeDifficulty()));
				if (!BaseCanvas.isResultShown() || !GameUtil.wasKeyPressed(16))
					if (!BaseCanvas.isSkipRequested())
						return 101;
				return BaseCanvas.changeState(BaseCanvas.submitScore(computeDifficulty(), true));
			}
		}
		return 101;
	}

	public final void release() {
		// Frees the loaded section, the emitter, bullets and key state, and drops both sprites, so
		// init must run again before drawing.
		GameUtil.unloadSection(61, 1);
		emitter.release();
		GameUtil.clearBullets();
		GameUtil.releaseKeys(0);
		mapLayer = null;
		cursorSprite = null;
	}

	public final void onKey(int k) {
		GameUtil.handleKey(k, true);
	}

	private void drawBase(Graphics g) {
		mapLayer.setAnimation(2, 0, false);
		mapLayer.setPosition(0, 0);
		mapLayer.draw(g);
		// The cursor frame is drawn twice, half a sprite width outside leftX and rightX, at the
		// vertical centre of the area.
		cursorSprite.setPosition(leftX - spriteWidth / 2, topY + areaHeight / 2);
		cursorSprite.draw(g);
		cursorSprite.setPosition(rightX + spriteWidth / 2, topY + areaHeight / 2);
		cursorSprite.draw(g);
	}

	private void drawEntities(Graphics g, int type) {
		// Effect types are clipped to the play rectangle, and the clip is reset to the whole
		// canvas afterwards so that later drawing is not cut.
		if (type >= 2)
			g.setClip(48, 87, 140, 70);
		for (int i = 0; i < entities.length; i++) {
			if (entities[i][activeIndex] == 0
					|| entities[i][typeIndex] != type)
				continue;
			switch (entities[i][typeIndex]) {
			case 0:
			case 1:
				mapLayer.setAnimation(3, 0, false);
				break;

			case 2:
				mapLayer.setAnimation(4, 0, false);
				mapLayer.setFrame(entities[i][counterIndex]);
				break;

			case 3:
				mapLayer.setAnimation(5, 0, false);
				break;

			case 4:
				mapLayer.setAnimation(6, 0, false);
				break;

			default:
				break;
			}
			mapLayer.setPosition(entities[i][0] >> 10, entities[i][yIndex] >> 10);
			mapLayer.draw(g);
		}

		if (type >= 2)
			g.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
	}

	/**
	 * Takes the first free slot, stores the pixel position in fixed point with a random step and
	 * direction, and returns its index, or -1 when all 80 slots are active.
	 */
	private int spawnEntity(int type, int x, int y) {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i][activeIndex] == 0) {
				entities[i][0] = x << 10;
				entities[i][yIndex] = y << 10;
				entities[i][speedIndex] = 0;
				entities[i][stepIndex] = GameUtil.randomRange(minSpeed, maxSpeed);
				entities[i][directionIndex] = GameUtil.randomRange(0, 2);
				entities[i][frameIndex] = 0;
				entities[i][pauseIndex] = 0;
				entities[i][typeIndex] = type;
				entities[i][stateIndex] = 0;
				entities[i][activeIndex] = 1;
				return i;
			}
		}

		return -1;
	}

	private int computeDifficulty() {
		// Example: 5 hits, 1 miss and all 6 presses made give 100 - 25 + 20 = 95; stopping after 4
		// presses costs another 40 before BaseCanvas.clampScore is applied.
		int score = 100 - missCount * 25 + (hitCount << 2)
				- (maxSpawns - spawnCount > 0 ? (maxSpawns - spawnCount) * 20
						: 0);
		return BaseCanvas.clampScore(score);
	}
}
