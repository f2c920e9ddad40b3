/*
 * Runs a minigame in which two balls slide in from opposite sides, each swing an aim angle back
 * and forth, and on a key press fly along that angle toward a target, then come back. update()
 * advances two parallel phase machines once per tick, phase for the left ball and phase2 for the
 * right ball. draw() renders dashed aim lines from the same angle fields and stores the reached
 * length in pathLength and pathLength2, which the next key-press path test in update() reads. When
 * both aims point toward each other, both machines enter a shared hold phase, and one more key
 * sends both balls to the middle for a bonus. init() must run before draw() or update(), and
 * release() drops the sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene2 extends BaseCanvas {
    private Sprite topSprite;
    private Sprite ballSprite;
    private Sprite ball2Sprite;
    private Sprite hintSprite;

    /**
     * Current position of the left ball; phase selects which step of update() moves it (0 to 10).
     */
    private int ballX;
    private int ballY;
    private int phase;
    private int timer;

    /**
     * Distance from the left ball's rest point (40,110) within which dash segments are drawn; set
     * per level.
     */
    private int hitRadius;
    /**
     * True when the path test at launch crossed the target; this selects an accelerating flight
     * instead of a counted one.
     */
    private boolean hitFlag;
    private int angle;
    private int angleSpeed;
    private int baseSpeed;
    /**
     * Sub-step countdown for a non-hit flight; reaching -1 spawns a sprite and adds one miss.
     */
    private int shots;
    /**
     * Number of flight sub-steps per tick in phase 3, and the amount progress shrinks per tick in
     * phase 4.
     */
    private int maxSteps;
    /**
     * Distance along the aim; the ball sits at 40 + cos(angle)*progress/2 >> 10, so on screen it
     * moves half of this value.
     */
    private int progress;
    /**
     * Written by draw() each frame it draws the aim line; the launch test walks this far.
     */
    private int pathLength;

    private int ball2X;
    private int ball2Y;
    private int phase2;
    private int timer2;
    private int radius2;
    private boolean hitFlag2;
    private int angle2;
    private int angleSpeed2;
    private int stepSpeed;
    private int shots2;
    private int maxSteps2;
    private int progress2;
    private int pathLength2;

    /**
     * Starts at 0 and gets the canvas width in init(); phase2 0 places the right ball here.
     */
    private int rightEdge = 0;
    private int minX;
    private int ballSize;
    private int ballHeight;
    /**
     * Scratch output buffer that clipToBounds fills on every call.
     */
    private int[] tmpPoint = new int[2];

    /**
     * Edges of the frame box of topSprite animation 1, read in init() and used by clipToBounds.
     */
    private int boundLeft;
    private int boundRight;
    private int boundTop;
    private int boundBottom;
    /**
     * Height of the topSprite animation 6 frame, used to lift the aim marker above a ball.
     */
    private int boundHeight;

    /**
     * True while the combined shot is offered; cooldown is reset to cooldownMax by setHolding and
     * counts down in update().
     */
    private boolean holding;
    private int cooldown;
    private int cooldownMax;

    /**
     * missCount, bonus and hits feed calcScore; targetHits is the per-level hit goal.
     */
    private int missCount;
    private int bonus;
    private int hits;
    private int targetHits;

    /**
     * Per-ball jitter durations and speed divisors; they stay at 1 below level 5.
     */
    private int jitterCount;
    private int jitterSpeed;
    private int jitterCount2;
    private int jitterSpeed2;

    /**
     * Loads four sprites from the same section, records frame sizes, applies level tuning, clears
     * the counters and queues both balls to enter; it always returns false.
     */
    public final boolean init() {
        prepareScene(16);

        this.topSprite = new Sprite();
        this.topSprite.load(57, 0);
        this.topSprite.setAnimation(1, 0, false);
        this.topSprite.update();
        // Sprite.bounds is static and describes the frame chosen by the last update(), so
        // setAnimation, then update, then this read must stay in that order.
        this.boundLeft = Sprite.bounds[0];
        this.boundRight = Sprite.bounds[2];
        this.boundTop = Sprite.bounds[1];
        this.boundBottom = Sprite.bounds[3];

        // Selecting animation 6 again overwrites Sprite.bounds, which is why the box edges were
        // copied above first.
        this.topSprite.setAnimation(6, 0, false);
        this.topSprite.update();
        this.boundHeight = Sprite.bounds[3] - Sprite.bounds[1];

        this.ballSprite = new Sprite();
        this.ballSprite.load(57, 0);

        this.ball2Sprite = new Sprite();
        this.ball2Sprite.load(57, 0);
        this.ball2Sprite.setAnimation(2, 0, false);
        this.ball2Sprite.update();
        // Width and height of the ball frame, taken from ball2Sprite and used for both balls.
        this.ballSize = Sprite.bounds[2] - Sprite.bounds[0];
        this.ballHeight = Sprite.bounds[3] - Sprite.bounds[1];

        this.hintSprite = new Sprite();
        this.hintSprite.load(57, 0);
        this.hintSprite.setAnimation(7, 0, true);

        // rightEdge holds the full screen width. The second ball enters from the right
        // edge and slides left until it reaches minX.
        this.rightEdge = GameUtil.canvasWidth;
        // The right ball rests 40 pixels in from the right edge, mirroring the left ball's rest at
        // x=40.
        this.minX = GameUtil.canvasWidth - 40;

        this.missCount = 0;
        this.hits = 0;
        this.bonus = 0;

        // Higher levels raise the swing speed, shrink the line radius and shorten the hold
        // cooldown.
        switch (getLevel()) {
            case 1:
            case 2:
                this.targetHits = 8;
                this.baseSpeed = 2;
                this.stepSpeed = 2;
                this.hitRadius = 60;
                this.radius2 = 60;
                this.jitterSpeed = 1;
                this.jitterSpeed2 = 1;
                this.cooldownMax = 15;
                break;
            case 3:
            case 4:
                this.targetHits = 10;
                this.baseSpeed = 3;
                this.stepSpeed = 3;
                this.hitRadius = 50;
                this.radius2 = 50;
                this.jitterSpeed = 1;
                this.jitterSpeed2 = 1;
                this.cooldownMax = 10;
                break;
            case 5:
                this.targetHits = 10;
                this.baseSpeed = 6;
                this.stepSpeed = 6;
                this.hitRadius = 45;
                this.radius2 = 45;
                this.jitterSpeed = 1;
                this.jitterSpeed2 = 1;
                this.jitterCount = 0;
                this.jitterCount2 = 0;
                this.cooldownMax = 10;
                // The jitter counters are at 0 here, so this first call drops both to -1 and draws
                // random divisors and durations before the first tick.
                updateJitter();
                break;
        }

        // Five pooled sprite slots and five bullet slots serve the hit and miss effects spawned in
        // update().
        GameUtil.allocSprites(5);
        GameUtil.initBullets(5);
        resetFirstBall();
        resetSecondBall();
        setHolding(false);
        return false;
    }

    /**
     * Phase 0 makes the next update() put the ball back at the left edge with animation 2,
     * restarting the slide-in.
     */
    private void resetFirstBall() {
        this.ballSprite.update();
        this.maxSteps = 40;
        this.phase = 0;
    }

    private void resetSecondBall() {
        this.ball2Sprite.update();
        this.maxSteps2 = 40;
        this.phase2 = 0;
    }

    /**
     * Paints the background layers, then each ball's aim line and marker, the balls, the hint, the
     * pooled effects and the overlay; later draws cover earlier ones.
     */
    public final void draw(Graphics graphics) {
        this.topSprite.setPosition(0, 0);
        this.topSprite.setAnimation(0, 0, false);
        this.topSprite.draw(graphics);
        this.topSprite.setPosition(0, 0);
        this.topSprite.setAnimation(1, 0, false);
        this.topSprite.draw(graphics);

        // The aim line is drawn only in aiming phase 2 and only until a result is shown.
        switch (this.phase) {
            case 2:
                if (!hasResult()) {
                    // Dashed aiming line; positions use fixed-point trig (>> 10)
                    int dashLength = (GameUtil.canvasHeight << 1) / 60;
                    int lastX = this.ballX;
                    int lastY = this.ballY;
                    // Each step lengthens by dashLength but the point uses length/2, so points sit
                    // dashLength/2 apart; with a canvas height of 320, dashLength is 10 and points
                    // are 5 pixels apart, over at most 60 steps.
                    int length = dashLength;
                    int step = 0;
                    while (step < 60) {
                        graphics.setColor(16711680);
                        int pointX = this.ballX + (GameUtil.cos(this.angle) * length / 2 >> 10);
                        int pointY = this.ballY + (GameUtil.sin(this.angle) * length / 2 >> 10);
                        boolean even = step % 2 == 0;
                        // Only even steps draw a segment from the previous point, and odd steps
                        // leave a gap, which gives the line its dashes.
                        if (even) {
                            // The line stops at the first even point that lies inside the
                            // topSprite box or at or below y=224 outside it.
                            if (clipToBounds(pointX, pointY, this.tmpPoint, this.angle))
                                break;
                            if (GameUtil.sqrt((pointX - 40) * (pointX - 40) + (pointY - 110) * (pointY - 110)) < this.hitRadius) {
                                graphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                                graphics.drawLine(lastX, lastY, pointX, pointY);
                                graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
                            }
                        }
                        lastX = pointX;
                        lastY = pointY;
                        length += dashLength;
                        step++;
                    }
                    // Stores the length reached when the loop ended by break or after 60 steps,
                    // e.g. 610 with dashLength 10 and no break; update() reads this value on the
                    // next launch.
                    this.pathLength = length;
                    // The marker sits above the ball, raised by half the ball height plus half the
                    // marker height.
                    this.topSprite.setPosition(this.ballX, this.ballY - this.ballHeight / 2 - this.boundHeight / 2);
                    this.topSprite.setAnimation(6, 0, false);
                    this.topSprite.draw(graphics);
                }
                break;
        }

        this.ballSprite.setPosition(this.ballX, this.ballY);
        this.ballSprite.draw(graphics);
        // While the ball plays animation 4, the animation-1 layer is painted again so it covers
        // the ball.
        if (this.ballSprite.animation == 4) {
            this.topSprite.setPosition(0, 0);
            this.topSprite.setAnimation(1, 0, false);
            this.topSprite.draw(graphics);
        }

        switch (this.phase2) {
            case 2:
                if (!hasResult()) {
                    // Same dashed line for the right ball, centred on (minX,110), bounded by
                    // radius2 and marked with animation 5.
                    int dashLength = (GameUtil.canvasHeight << 1) / 60;
                    int lastX = this.ball2X;
                    int lastY = this.ball2Y;
                    int length = dashLength;
                    int step = 0;
                    boolean flag = false;
                    while (step < 60) {
                        graphics.setColor(16711680);
                        int pointX = this.ball2X + (GameUtil.cos(this.angle2) * length / 2 >> 10);
                        int pointY = this.ball2Y + (GameUtil.sin(this.angle2) * length / 2 >> 10);
                        boolean even = step % 2 == 0;
                        if (even) {
                            flag = clipToBounds(pointX, pointY, this.tmpPoint, this.angle2);
                            if (flag)
                                break;
                            if (GameUtil.sqrt((pointX - this.minX) * (pointX - this.minX) + (pointY - 110) * (pointY - 110)) < this.radius2) {
                                graphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                                graphics.drawLine(lastX, lastY, pointX, pointY);
                                graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
                            }
                            if (flag)
                                break;
                        }
                        lastX = pointX;
                        lastY = pointY;
                        length += dashLength;
                        step++;
                    }
                    this.pathLength2 = length;
                    this.topSprite.setPosition(this.ball2X, this.ball2Y - this.ballHeight / 2 - this.boundHeight / 2);
                    this.topSprite.setAnimation(5, 0, false);
                    this.topSprite.draw(graphics);
                }
                break;
        }

        this.ball2Sprite.setPosition(this.ball2X, this.ball2Y);
        this.ball2Sprite.draw(graphics);
        if (this.ball2Sprite.animation == 4) {
            this.topSprite.setPosition(0, 0);
            this.topSprite.setAnimation(1, 0, false);
            this.topSprite.draw(graphics);
        }
        // The hint is centred on the rest line y=110 while the combined shot is offered.
        if (this.holding && !hasResult()) {
            this.hintSprite.setPosition(GameUtil.canvasWidth / 2, 110);
            this.hintSprite.draw(graphics);
        }

        GameUtil.paintSprites(graphics);
        GameUtil.drawBullets(graphics);
        drawOverlay(graphics);
    }

    /**
     * Both entering and leaving the hold reset cooldown, so phase 7 keeps both swings frozen until
     * cooldown falls below zero again.
     */
    private void setHolding(boolean hold) {
        this.holding = hold;
        this.cooldown = this.cooldownMax;
    }

    /**
     * Advances the timer, bullets and pooled sprites, then both ball machines, the hold logic and
     * jitter; it returns 101 except when the result screen hands off to changeState.
     */
    public final int update(int dt) {
        updateTimer(dt);
        GameUtil.updateBullets(dt);
        GameUtil.updateSprites();

        if (isRunning()) {
            if (isTimeUp()) {
                // The hasResult guard shows the grade only once, while later ticks just wait.
                if (!hasResult())
                    showResult(gradeFor(calcScore()));
                // After time is up, the submitted score is recomputed from the same counters, so
                // it matches the shown grade.
                return (isResultShown() && GameUtil.wasKeyPressed(16)) || isSkipRequested()
                        ? changeState(submitScore(calcScore(), true)) : 101;
            }


            // Left ball: 0 place, 1 slide in, 2 aim, 3 fly, 4 fly back, 5 finish the return
            // animation, 6 pause after a hit, 7 hold, 8 to 10 combined shot.
            switch (this.phase) {
                case 0:
                    this.ballSprite.setAnimation(2, 0, false);
                    this.ballX = 0;
                    this.ballY = 110;
                    this.phase = 1;
                    break;
                case 1:
                    // From x=0 it reaches 50 after five ticks and is clamped to its rest x of 40.
                    this.ballX += 10;
                    if (this.ballX > 40) {
                        this.ballX = 40;
                        startFirstSwing();
                        this.phase = 2;
                    }
                    break;
                case 2:
                    swingFirst(dt);
                    // The launch test samples the aim from (40,110) every 5 pixels on screen (k/2)
                    // up to pathLength, and stops at the first ball-sized box that passes
                    // isInsideBox with 66,179.
                    if (GameUtil.wasKeyPressed(64)) {
                        boolean flag = false;
                        this.progress = 0;
                        int k = 0;
                        // Walk the aimed path to see whether it crosses the target
                        for (int l = 0; l < this.pathLength; l += 10) {
                            int pointX = 40 + (GameUtil.cos(this.angle) * k / 2 >> 10);
                            int pointY = 110 + (GameUtil.sin(this.angle) * k / 2 >> 10);
                            k += 10;
                            if (GameUtil.isInsideBox(66, 179, pointX - this.ballSize / 2, pointX + this.ballSize / 2,
                                    pointY - this.ballHeight / 2, pointY + this.ballHeight / 2)) {
                                flag = true;
                                break;
                            }
                        }
                        // A crossing forces angle 67, so a hit always flies the same fixed path;
                        // otherwise the miss countdown starts at 4.
                        if (flag) {
                            this.hitFlag = true;
                            this.angle = 67;
                        } else {
                            this.hitFlag = false;
                            this.shots = 4;
                        }
                        this.phase = 3;
                    }
                    break;
                case 3:
                    // Runs up to maxSteps sub-steps per tick. On a hit, progress grows by j each
                    // time, 0+1+...+39 = 780 per full tick; on a miss it grows by 1, so 40 per
                    // tick.
                    for (int j = 0; j < this.maxSteps; j++) {
                        if (this.hitFlag) {
                            this.progress += j;
                        } else {
                            this.progress++;
                            this.shots--;
                            // The countdown passes -1 only once per flight, on the fifth sub-step,
                            // so each missed flight adds exactly one miss.
                            if (this.shots == -1) {
                                GameUtil.spawnSprite(this.ballX, this.ballY, 0, -12, 1, 0);
                                this.missCount++;
                            }
                        }
                        // On reaching the target the hit animation and a delayed bullet start,
                        // hits rises, and the loop breaks so the ball stops where it is.
                        if (GameUtil.isInsideBox(66, 179, this.ballX - this.ballSize / 2, this.ballX + this.ballSize / 2,
                                this.ballY - this.ballHeight / 2, this.ballY + this.ballHeight / 2)) {
                            this.ballSprite.setAnimation(3, this.ballSprite.variant, false);
                            this.timer = 3;
                            GameUtil.fireBulletDelayed(this.ballX, this.ballY, 57, 0, 9, 0);
                            if (this.hitFlag)
                                GameUtil.spawnSprite(this.ballX, this.ballY, 0, -12, 1, 2);
                            this.hits++;
                            this.phase = 6;
                            break;
                        }
                        // Past the floor at 224, progress jumps to pathLength minus ballHeight and
                        // the return phase is set; the remaining sub-steps of this tick still run.
                        if (this.progress + this.ballHeight > 224) {
                            this.progress = this.pathLength - this.ballHeight;
                            this.phase = 4;
                        }
                        // While the hit animation 3 plays, the ball stays where it was hit.
                        if (this.ballSprite.animation != 3) {
                            this.ballX = 40 + (GameUtil.cos(this.angle) * this.progress / 2 >> 10);
                            this.ballY = 110 + (GameUtil.sin(this.angle) * this.progress / 2 >> 10);
                        }
                    }
                    break;
                case 4:
                    // Shrinks progress by maxSteps per tick. Once it is below zero, a ball still
                    // on animation 2 (no hit) goes straight back to aiming with a new swing, and a
                    // ball that hit plays animation 4.
                    this.progress -= this.maxSteps;
                    if (this.progress < 0) {
                        if (this.ballSprite.animation == 2) {
                            this.progress = 0;
                            startFirstSwing();
                            this.phase = 2;
                        } else {
                            this.ballSprite.setAnimation(4, this.ballSprite.variant, false);
                            this.phase = 5;
                        }
                    }
                    this.ballX = 40 + (GameUtil.cos(this.angle) * this.progress / 2 >> 10);
                    this.ballY = 110 + (GameUtil.sin(this.angle) * this.progress / 2 >> 10);
                    break;
                case 5:
                    // When the return animation ends, the reset sends the ball back through the
                    // slide-in.
                    this.ballSprite.update(dt);
                    if (this.ballSprite.isFinished())
                        resetFirstBall();
                    break;
                case 6:
                    // With the timer set to 3, the ball pauses for four ticks (3,2,1,0,-1) before
                    // returning.
                    this.timer--;
                    if (this.timer < 0)
                        this.phase = 4;
                    break;
                case 7:
                    // Held balls keep swinging only after the hold cooldown has run out.
                    if (this.cooldown < 0)
                        swingFirst(dt);
                    break;
                case 8:
                    // Moves 20 per tick until its right edge meets the centre, then plays the hit
                    // effects.
                    this.ballX += 20;
                    if (this.ballX > GameUtil.canvasWidth / 2 - this.ballSize / 2) {
                        this.ballX = GameUtil.canvasWidth / 2 - this.ballSize / 2;
                        this.ballSprite.setAnimation(3, this.ballSprite.variant, false);
                        GameUtil.spawnSprite(GameUtil.canvasWidth / 2, this.ballY, 0, -12, 1, 2);
                        // Only the left machine adds bonus and hits (+2), so each combined shot
                        // scores once.
                        this.bonus++;
                        this.hits += 2;
                        GameUtil.fireBulletDelayed(GameUtil.canvasWidth / 2, this.ballY, 57, 0, 9, 0);
                        this.timer = 3;
                        this.phase = 9;
                    }
                    break;
                case 9:
                    this.timer--;
                    if (this.timer < 0)
                        this.phase = 10;
                    break;
                case 10:
                    // Returns 10 per tick to x=40, then finishes through phase 5 like a normal
                    // return.
                    this.ballX -= 10;
                    if (this.ballX < 40) {
                        this.ballX = 40;
                        this.ballSprite.setAnimation(4, this.ballSprite.variant, false);
                        this.phase = 5;
                    }
                    break;
            }

            // The right ball mirrors the left: it enters from rightEdge moving left, launches on
            // key 32, tests 170,179 and uses 111 as its hit angle.
            switch (this.phase2) {
                case 0:
                    this.ball2Sprite.setAnimation(2, 2, false);
                    this.ball2X = this.rightEdge;
                    this.ball2Y = 110;
                    this.phase2 = 1;
                    break;
                case 1:
                    // With a 240-wide canvas, minX is 200; 240 falls to 190 in five ticks and is
                    // clamped to 200.
                    this.ball2X -= 10;
                    if (this.ball2X < this.minX) {
                        this.ball2X = this.minX;
                        startSecondSwing();
                        this.phase2 = 2;
                    }
                    break;
                case 2:
                    swingSecond(dt);
                    if (GameUtil.wasKeyPressed(32)) {
                        boolean flag2 = false;
                        this.progress2 = 0;
                        int k = 0;
                        for (int m = 0; m < this.pathLength2; m += 10) {
                            int pointX = this.minX + (GameUtil.cos(this.angle2) * k / 2 >> 10);
                            int pointY = 110 + (GameUtil.sin(this.angle2) * k / 2 >> 10);
                            k += 10;
                            if (GameUtil.isInsideBox(170, 179, pointX - this.ballSize / 2, pointX + this.ballSize / 2,
                                    pointY - this.ballHeight / 2, pointY + this.ballHeight / 2)) {
                                flag2 = true;
                                break;
                            }
                        }
                        if (flag2) {
                            this.hitFlag2 = true;
                            this.angle2 = 111;
                        } else {
                            this.hitFlag2 = false;
                            this.shots2 = 4;
                        }
                        this.phase2 = 3;
                    }
                    break;
                case 3:
                    for (int n = 0; n < this.maxSteps2; n++) {
                        if (this.hitFlag2) {
                            this.progress2 += n;
                        } else {
                            this.progress2++;
                            this.shots2--;
                            if (this.shots2 == -1) {
                                GameUtil.spawnSprite(this.ball2X, this.ball2Y, 0, -12, 1, 0);
                                this.missCount++;
                            }
                        }
                        if (GameUtil.isInsideBox(170, 179, this.ball2X - this.ballSize / 2, this.ball2X + this.ballSize / 2,
                                this.ball2Y - this.ballHeight / 2, this.ball2Y + this.ballHeight / 2)) {
                            this.ball2Sprite.setAnimation(3, this.ball2Sprite.variant, false);
                            GameUtil.fireBulletDelayed(this.ball2X, this.ball2Y, 57, 0, 9, 1);
                            if (this.hitFlag2)
                                GameUtil.spawnSprite(this.ball2X, this.ball2Y, 0, -12, 1, 2);
                            this.hits++;
                            // As in phase 6 of the left ball, the pause lasts four ticks before
                            // the return.
                            this.timer2 = 3;
                            this.phase2 = 6;
                            break;
                        }
                        if (this.progress2 + this.ballHeight > 224) {
                            this.progress2 = this.pathLength2 - this.ballHeight;
                            this.phase2 = 4;
                        }
                        if (this.ball2Sprite.animation != 3) {
                            this.ball2X = this.minX + (GameUtil.cos(this.angle2) * this.progress2 / 2 >> 10);
                            this.ball2Y = 110 + (GameUtil.sin(this.angle2) * this.progress2 / 2 >> 10);
                        }
                    }
                    break;
                case 4:
                    this.progress2 -= this.maxSteps2;
                    if (this.progress2 < 0) {
                        if (this.ball2Sprite.animation == 2) {
                            this.progress2 = 0;
                            startSecondSwing();
                            this.phase2 = 2;
                        } else {
                            this.ball2Sprite.setAnimation(4, this.ball2Sprite.variant, false);
                            this.phase2 = 5;
                        }
                    }
                    this.ball2X = this.minX + (GameUtil.cos(this.angle2) * this.progress2 / 2 >> 10);
                    this.ball2Y = 110 + (GameUtil.sin(this.angle2) * this.progress2 / 2 >> 10);
                    break;
                case 5:
                    this.ball2Sprite.update(dt);
                    if (this.ball2Sprite.isFinished())
                        resetSecondBall();
                    break;
                case 6:
                    this.timer2--;
                    if (this.timer2 < 0)
                        this.phase2 = 4;
                    break;
                case 7:
                    if (this.cooldown < 0)
                        swingSecond(dt);
                    break;
                case 8:
                    this.ball2X -= 20;
                    if (this.ball2X < GameUtil.canvasWidth / 2 + this.ballSize / 2) {
                        this.ball2X = GameUtil.canvasWidth / 2 + this.ballSize / 2;
                        this.ball2Sprite.setAnimation(3, this.ball2Sprite.variant, false);
                        GameUtil.fireBulletDelayed(GameUtil.canvasWidth / 2, this.ball2Y, 57, 0, 9, 1);
                        this.timer2 = 3;
                        this.phase2 = 9;
                    }
                    break;
                case 9:
                    this.timer2--;
                    if (this.timer2 < 0)
                        this.phase2 = 10;
                    break;
                case 10:
                    // Subtracting -10 moves the ball right by 10 per tick, back toward its rest x
                    // of minX.
                    this.ball2X -= -10;
                    if (this.ball2X > this.minX) {
                        this.ball2X = this.minX;
                        this.ball2Sprite.setAnimation(4, this.ball2Sprite.variant, false);
                        this.phase2 = 5;
                    }
                    break;
            }

            // Both aims pointing at each other: offer the combined shot
            if (this.angle < 38 && this.angle2 > 142 && this.phase2 == 2 && this.phase == 2) {
                this.phase2 = 7;
                this.phase = 7;
                setHolding(true);
            } else if (--this.cooldown < 0 && (this.angle > 38 || this.angle2 < 142) && this.phase2 == 7 && this.phase == 7) {
                this.phase2 = 2;
                this.phase = 2;
                setHolding(false);
            }

            // While holding, the hint animates, and key 16 launches both balls toward the centre
            // together.
            if (this.holding) {
                this.hintSprite.update(dt);
                if (GameUtil.wasKeyPressed(16)) {
                    this.phase = 8;
                    this.phase2 = 8;
                    setHolding(false);
                }
            }

            // Runs every running tick after both machines, so a divisor change takes effect on the
            // next swing step.
            updateJitter();
        }

        return 101;
    }

    /**
     * If key 64 is still held, the angle and speed are kept; otherwise the swing restarts at a
     * random angle in 35..110, moving toward smaller angles first.
     */
    private void startFirstSwing() {
        if (GameUtil.isKeyHeld(64))
            return;
        this.angle = GameUtil.randomRange(35, 110);
        this.angleSpeed = -this.baseSpeed;
    }

    private void swingFirst(int dt) {
        // Integer division by the jitter divisor slows the swing; with baseSpeed 2 and a divisor
        // of 3, 2/3 is 0 and the angle holds still.
        this.angle += this.angleSpeed / this.jitterSpeed;
        // Bounces between 35 and 110. For example, 36 with speed -3 becomes 33, is clamped to 35,
        // and the speed turns to +3.
        if (this.angleSpeed > 0) {
            if (this.angle > 110) {
                this.angle = 110;
                this.angleSpeed = -this.baseSpeed;
            }
        } else if (this.angleSpeed != 0 && this.angleSpeed < 0 && this.angle < 35) {
            this.angle = 35;
            this.angleSpeed = this.baseSpeed;
        }
    }

    // Stores the point where the path meets the bounds box or the floor; true if it does
    private boolean clipToBounds(int x, int y, int[] point, int angle) {
        // Outside the box, only a point at or below y=224 ends the line, with y snapped to 224.
        if (x < this.boundLeft || x > this.boundRight || y < this.boundTop || y > this.boundBottom) {
            if (y >= 224) {
                point[0] = x;
                point[1] = 224;
                return true;
            }
            return false;
        }
        // Inside the box, the side reported by hitSide snaps the matching coordinate to that edge;
        // any other value keeps the point but still returns true.
        int side = GameUtil.hitSide(x, y, 1, this.boundLeft, this.boundTop,
                this.boundRight - this.boundLeft, this.boundBottom - this.boundTop);
        switch (side) {
            case 1:
                x = this.boundLeft;
                break;
            case 2:
                x = this.boundRight;
                break;
            case 3:
                y = this.boundTop;
                break;
            case 4:
                y = this.boundBottom;
                break;
        }
        point[0] = x;
        point[1] = y;
        return true;
    }

    /**
     * Same release-hold rule as the left ball, with a start in 70..145 that moves toward larger
     * angles first.
     */
    private void startSecondSwing() {
        if (GameUtil.isKeyHeld(32))
            return;
        this.angle2 = GameUtil.randomRange(70, 145);
        this.angleSpeed2 = this.stepSpeed;
    }

    private void swingSecond(int dt) {
        // Bounces between 70 and 145, slowed by its own jitter divisor.
        this.angle2 += this.angleSpeed2 / this.jitterSpeed2;
        if (this.angleSpeed2 > 0) {
            if (this.angle2 > 145) {
                this.angle2 = 145;
                this.angleSpeed2 = -this.stepSpeed;
            }
        } else if (this.angleSpeed2 != 0 && this.angleSpeed2 < 0 && this.angle2 < 70) {
            this.angle2 = 70;
            this.angleSpeed2 = this.stepSpeed;
        }
    }

    /**
     * Frees section 57,0 loaded by init(), the pooled sprites and bullets, and drops the sprite
     * references.
     */
    public final void release() {
        GameUtil.unloadSection(57, 0);
        GameUtil.releaseSprites();
        GameUtil.clearBullets();
        this.topSprite = null;
        this.ballSprite = null;
        this.ball2Sprite = null;
        this.hintSprite = null;
    }

    /**
     * Every key is passed to GameUtil.handleKey with true; this scene keeps no key state of its
     * own.
     */
    public final void onKey(int key) {
        GameUtil.handleKey(key, true);
    }

    // Highest level only: randomly slows down each swing for a while
    private void updateJitter() {
        if (getLevel() != 5)
            return;
        // Each counter falls once per call. Below zero, it draws a new divisor from 1..3 and a
        // duration from 10..30 ticks, independently for each ball.
        this.jitterCount--;
        if (this.jitterCount < 0) {
            this.jitterSpeed = GameUtil.randomRange(1, 3);
            this.jitterCount = GameUtil.randomRange(10, 30);
        }
        this.jitterCount2--;
        if (this.jitterCount2 < 0) {
            this.jitterSpeed2 = GameUtil.randomRange(1, 3);
            this.jitterCount2 = GameUtil.randomRange(10, 30);
        }
    }

    /**
     * Example: 2 misses, 1 bonus and 9 hits against a target of 10 gives 100-26+5 = 79, minus 15 =
     * 64, before clamping.
     */
    private int calcScore() {
        int baseScore = 100 - this.missCount * 13 + this.bonus * 5;
        // Hits beyond the target add nothing here; only shortfalls cost 15 each.
        if (this.targetHits - this.hits > 0)
            baseScore -= (this.targetHits - this.hits) * 15;
        return clampScore(baseScore);
    }
}
