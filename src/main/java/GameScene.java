/*
 * Runs one timed round in which a turret swings along an arc at the right edge, carries an object
 * in one of three slots, and launches it leftward on a curved path. Pressing key 16 plays a
 * one-shot animation, and during it any object crossing a ring around (btnX, btnY) is knocked
 * away. init sets the per-level tuning and measures sprite bounds. Each frame, update advances the
 * action state machine, the turret swing and the slot motion, and draw paints the layers back to
 * front. The fires table holds all per-object state shared by update, draw and spawnTurret, while
 * the caught, miss and shot tallies feed computeScore once time runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScene extends BaseCanvas {

    private Sprite turretSprite;
    private Sprite bgSprite;
    private Sprite ballSprite;
    private int btnX = 10;
    private int btnY = 142;
    /**
     * Action state: 0 rearms the idle animation, 1 waits for key 16, 2 plays the one-shot
     * animation with hit testing, and 3 is a short cooldown counted by charStateTimer.
     */
    private int charState;
    private int charStateTimer;
    /**
     * radius is the centre of the hit ring around (btnX, btnY); together with the two sprite
     * offsets it also sets the resting ball position (btnX + radius + spriteHalfW, btnY +
     * spriteHalfH).
     */
    private int radius = 78;
    private int spriteHalfW = 17;
    private int spriteHalfH = 13;
    /**
     * Half of this width is the ring tolerance, so a slot counts as hit when its distance from
     * (btnX, btnY) is strictly between radius - cannonSpriteW/2 and radius + cannonSpriteW/2.
     */
    private int cannonSpriteW;
    /**
     * Read from GameUtil.canvasWidth when the scene is constructed, so the arc is centred on the
     * right edge at the canvas width of that moment.
     */
    private int turretCenterX = GameUtil.canvasWidth;
    private int turretCenterY;
    private int upperY = 60;
    private int lowerY = 130;
    private int turretX;
    private int turretY;
    private int turretPhase;
    private int turretSide;
    private int turretAmplitude = 30;
    private int turretAngle;
    /**
     * The angle bounces between turretMinAngle and turretAngleThreshold; turretDirectionThreshold
     * is how far it moves from its start before the carried slot is released.
     */
    private int turretAngleThreshold = 300;
    private int turretDirectionThreshold = 100;
    private int turretDirectionAngle;
    private int turretMinAngle = 60;
    private boolean hasSwitchedDirection;
    /**
     * Slot given to the current turret, or -1 when spawnTurret found every slot active; in that
     * case the release step changes only the direction flag.
     */
    private int spawnedTurretSlot;
    /**
     * Edges of the bottom-left catch area, taken from animation 1's bounds: maxX is its right edge
     * and maxY its top.
     */
    private int maxX;
    private int maxY;
    /**
     * Indexed by animation number minus 18 for the nine object animations 18 to 26; the values are
     * halved where a held slot is centred on the turret.
     */
    private int[] ballHalfW = new int[9];
    private int[] ballHalfH = new int[9];
    private int frameCount;
    // Per slot: 0,1 position; 2 active; 3,4 acceleration; 7 side; 8 frame;
    // 9 motion mode; 10,11 velocity; 12 hit flag; 13,14 fixed-point position
    private int[][] fires;
    /**
     * Holds either four or eight, chosen by mode; usedNormal and usedYellow mark the type indices
     * handed out since their last reset.
     */
    private int[] normalTypes; 
    private static int[] four = {22, 23, 26};
    private static int[] eight= {18, 20, 24, 25};
    public static int MODE_FOUR= 1;
    public static int MODE_EIGHT= 2;
    /**
     * Static, so the value passed to the latest constructor applies to every instance's init.
     */
    private static int mode = MODE_EIGHT;
    private static int[] yellowTypes= {19, 21};
    private int[] usedNormal;
    private int[] usedYellow;
    /**
     * Counts down from maxTimes and refills after going negative, so an effect burst happens every
     * maxTimes + 1 = 11 frames.
     */
    private int spawnTimes;
    private int maxTimes = 10;
    private int level;
    /**
     * Per-level tuning: swingSpeed is the angle step per frame, and its sign is the swing
     * direction; speedScale/speedDivisor scales released slot motion; yellowChance is the percent
     * chance of a yellow type.
     */
    private int swingSpeed;
    private int speedScale;
    private int speedDivisor;
    private int yellowChance;
    /**
     * caught counts yellow slots landing in the catch area, miss counts non-yellow slots hit in
     * the ring, and shot counts yellow slots hit.
     */
    private int caught;
    private int miss;
    private int shot;

    /**
     * Only stores the mode; all other state is set up later in init.
     */
    public GameScene(int mode) {
        GameScene.mode = mode;
    }

    public final boolean init() {
        BaseCanvas.prepareScene(14);
        this.caught = 0;
        this.miss = 0;
        this.shot = 0;
        // Levels 1 and 2 share tuning, as do 3 and 4. Any other level matches no case and leaves
        // the tuning fields as they were, which is zero on a fresh instance.
        switch (BaseCanvas.getLevel()) {
            case 1:
                this.level = 1;
                this.swingSpeed = 8;
                this.speedScale = 6;
                this.speedDivisor = 10;
                this.yellowChance = 50;
                break;
            case 2:
                this.level =  1;
                this.swingSpeed = 8;
                this.speedScale = 6;
                this.speedDivisor = 10;
                this.yellowChance = 50;
                break;
            case 3:
                this.level=  2;
                this.swingSpeed = 14;
                this.speedScale = 8;
                this.speedDivisor = 10;
                this.yellowChance = 50;
                break;
            case 4:
                this.level=  2;
                this.swingSpeed = 14;
                this.speedScale = 8;
                this.speedDivisor = 10;
                this.yellowChance = 50;
                break;
            case 5:
                this.level=  2;
                this.swingSpeed = 20;
                this.speedScale = 10;
                this.speedDivisor = 10;
                this.yellowChance = 70;
                break;
        }

        this.turretSprite = new Sprite();
        this.turretSprite.load(50, 1);
        this.turretSprite.setAnimation(5, 0, true);
        this.turretSprite.update();
        // Each read of the static Sprite.bounds comes straight after an update() of the animation
        // being measured, so these read-after-update pairs must stay in this order.
        this.cannonSpriteW = Sprite.bounds[2] - Sprite.bounds[0] + 1;

        this.bgSprite = new Sprite();
        this.bgSprite.load(50, 1);
        this.bgSprite.setAnimation(2, 0, true);

        this.ballSprite = new Sprite();
        this.ballSprite.load(50, 1);
        this.ballSprite.setPosition(this.btnX + this.radius + this.spriteHalfW, this.btnY + this.spriteHalfH);

        this.turretSprite.setAnimation(1, 0, true);
        this.turretSprite.update();
        // A slot landing with x between 0 and maxX and y at or below maxY is caught, and draw
        // clips slots left of maxX at row maxY.
        this.maxX = Sprite.bounds[2];
        this.maxY = Sprite.bounds[1];

        // Covers animations 18 to 26, which include both yellow types and all normal types in
        // either mode.
        for (int i = 0; i < this.ballHalfW.length; i++) {
            this.turretSprite.setAnimation(i + 18, 0, true);
            this.turretSprite.update();
            this.ballHalfW[i] = Sprite.bounds[2] - Sprite.bounds[0];
            this.ballHalfH[i] = Sprite.bounds[3] - Sprite.bounds[1];
        }

        // Three slots, so at most three objects are in play at once.
        this.fires = new int[3][15];
        if (mode == MODE_FOUR) {
            this.normalTypes = four;
            this.usedNormal = new int[four.length];
        } else {
            this.normalTypes= eight;
            this.usedNormal = new int[eight.length];
        }
        this.usedYellow = new int[yellowTypes.length];

        GameUtil.initBullets(3);
        GameUtil.allocSprites(3);
        GameUtil.initEffects(50, 1, this.maxY);
        this.charState = 0;
        this.ballSprite.setAnimation(3, 0, true);
        // spawnTurret needs fires, normalTypes and the used arrays, so it must run after they are
        // built.
        this.spawnTurret();
        this.spawnTimes = this.maxTimes;
        return false;
    }

    public final void draw(Graphics clip) {
        // Animations 0 and 1 at the origin form the backdrop, with bgSprite drawn over them.
        this.turretSprite.setPosition(0, 0);
        this.turretSprite.setAnimation(0, 0, false);
        this.turretSprite.draw(clip);
        this.turretSprite.setPosition(0, 0);
        this.turretSprite.setAnimation(1, 0, false);
        this.turretSprite.draw(clip);
        this.bgSprite.setPosition(0, 0);
        this.bgSprite.draw(clip);

        // While swinging, the turret's back piece goes under the slots. Side 1 uses 9 or 11 and
        // side 2 uses 6 or 8, the second of each pair once the slot has been released.
        if (this.turretPhase == 0) {
            switch (this.turretSide) {
                case 1:
                    if (!this.hasSwitchedDirection) 
                        this.turretSprite.setAnimation(9, 0, false);
                     else 
                        this.turretSprite.setAnimation(11, 0, false);
                    
                    break;
                case 2:
                    if (!this.hasSwitchedDirection) 
                        this.turretSprite.setAnimation(6, 0, false);
                     else 
                        this.turretSprite.setAnimation(8, 0, false);
                    
            }
            this.turretSprite.setPosition(this.turretX, this.turretY);
            this.turretSprite.draw(clip);
        }

        for (int i = 0; i < this.fires.length; i++) {
            if (this.fires[i][2] != 0) {
                // Slots left of maxX are clipped to the rows above maxY so they disappear at the
                // catch edge; the clip is reset to the full canvas after each slot.
                if (this.fires[i][0] < this.maxX) {
                    clip.setClip(0, 0, GameUtil.canvasWidth, this.maxY);
                }
                this.turretSprite.setPosition(this.fires[i][0], this.fires[i][1]);
                // A hit slot blinks by alternating frame 0 and frame 4 on even and odd frameCount.
                if (this.fires[i][12] == 0) 
                    this.turretSprite.setAnimation(this.fires[i][8], 0, false);
                 else if (this.frameCount % 2 == 0) 
                    this.turretSprite.setAnimation(this.fires[i][8], 0, false);
                 else 
                    this.turretSprite.setAnimation(this.fires[i][8], 4, false);
                this.turretSprite.draw(clip);
                clip.setClip(0, 0, GameUtil.canvasWidth, GameUtil.canvasHeight);
            }
        }

        // Before release, the front piece (10 or 7) is drawn over the held slot, so the slot sits
        // between the turret's two layers.
        if ((this.turretPhase == 0) && (!this.hasSwitchedDirection)) {
            switch (this.turretSide) {
                case 1:
                    this.turretSprite.setAnimation(10, 0, false);
                    break;
                case 2:
                    this.turretSprite.setAnimation(7, 0, false);
            }
            this.turretSprite.setPosition(this.turretX, this.turretY);
            this.turretSprite.draw(clip);
        }

        // The overlay is drawn last so it stays on top of every sprite and effect.
        this.ballSprite.draw(clip);
        GameUtil.drawBullets(clip);
        GameUtil.drawEffects(clip);
        GameUtil.paintSprites(clip);
        BaseCanvas.drawOverlay(clip);
    }

    /**
     * Returns 101 on every path except leaving a finished round, which returns
     * BaseCanvas.changeState's result.
     */
    public final int update(int elapsed) {
        this.frameCount += 1;
        BaseCanvas.updateTimer(elapsed);
        GameUtil.updateBullets(elapsed);
        GameUtil.updateEffects(elapsed);
        GameUtil.updateSprites();

        if ((this.spawnTimes -= 1) < 0) {
            int effectCount = GameUtil.randomRange(0, 3);
            for (int i = 0; i < effectCount; i++) {
                // Effects start at a random x across the catch width and up to 20 rows above maxY,
                // with a horizontal step of 2 or -2 picked by a coin flip.
                GameUtil.spawnEffect(0 + GameUtil.randomRange(0, this.maxX), this.maxY - GameUtil.randomRange(0, 20), 90, -3, GameUtil.randomRange(0, 2) == 1 ? 2 : -2, 12);
            }
            this.spawnTimes = this.maxTimes;
        }

        this.bgSprite.update(elapsed);

        // When not running, update only ticks timers, effects and the background, then returns
        // 101.
        if (BaseCanvas.isRunning()) {
            switch (this.charState) {
                case 0:
                    this.ballSprite.setAnimation(3, 0, true);
                    this.charState = 1;
                    break;
                case 1:
                    // Key 16 is ignored once a result is showing.
                    if ((BaseCanvas.hasResult()) || (!GameUtil.wasKeyPressed(16))) break;
                    this.ballSprite.setPosition(this.btnX, this.btnY);
                    this.ballSprite.setAnimation(5, 0, false);
                    this.charState = 2;
                    break;
                case 2:
                    this.ballSprite.update(elapsed);
                    if (this.ballSprite.isFinished()) {
                        this.ballSprite.setPosition(this.btnX + this.radius + this.spriteHalfW, this.btnY + this.spriteHalfH);
                        this.ballSprite.setAnimation(4, 0, true);
                        this.charStateTimer = 5;
                        this.charState = 3;
                    } else {
                        // Tests each active, not yet hit slot on every frame of the one-shot
                        // animation. A slot at (88, 142) is 78 from (10, 142), exactly the radius,
                        // so it is hit whenever cannonSpriteW is 2 or more; one at (10, 60) is 82
                        // away and is hit only if cannonSpriteW/2 exceeds 4.
                        for (int i = 0; i < this.fires.length; i++)
                            if (this.fires[i][2] != 0)
                                if (this.fires[i][12] == 0) {
                                    int fireX = this.fires[i][0];  int fireY = this.fires[i][1];
                                    int distance = GameUtil.sqrt(Math.abs(this.btnX - fireX) * Math.abs(this.btnX - fireX) + Math.abs(this.btnY - fireY) * Math.abs(this.btnY - fireY));
                                    if ((distance > this.radius - this.cannonSpriteW / 2) && (distance < this.radius + this.cannonSpriteW / 2)) {
                                        // Setting the hit flag sends the slot through the
                                        // whole-pixel branch below. With zero acceleration it
                                        // moves in a straight line, 20 pixels up per frame and a
                                        // random sideways step.
                                        this.fires[i][9] = 1;
                                        this.fires[i][10] = GameUtil.randomRange(-10, 10);
                                        this.fires[i][11] = -20;
                                        this.fires[i][3] = 0;
                                        this.fires[i][4] = 0;
                                        this.fires[i][12] = 1;

                                        GameUtil.fireBullet(this.fires[i][0], this.fires[i][1], 50, 1, 27);

                                        // 19 and 21 are the yellowTypes.
                                        if ((this.fires[i][8] == 19) || (this.fires[i][8] == 21)) {
                                            GameUtil.spawnSprite(this.fires[i][0], this.fires[i][1], 0, -12, 1, 2);
                                            this.shot += 1;
                                        } else {
                                            GameUtil.spawnSprite(this.fires[i][0], this.fires[i][1], 0, -12, 1, 0);
                                            this.miss += 1;
                                        }
                                    }
                                }
                    }
                    break;
                case 3:
                    // The timer counts from 5 down to -1, so the cooldown lasts 6 frames unless
                    // spawnTurret ends it sooner.
                    if ((this.charStateTimer -= 1) < 0) {
                        this.charState = 0;
                    }
            }

            int j = 0;

            switch (this.turretPhase) {
                case 0:
                    // On passing a limit the angle is clamped and the turret enters phase 1, which
                    // has no case here, so it stays still until a freed slot sets phase 2. At
                    // swingSpeed 8 from 60, frame 31 gives 308, clamped to 300.
                    this.turretAngle += this.swingSpeed;
                    if ((this.swingSpeed > 0) && (this.turretAngle > this.turretAngleThreshold)) {
                        this.swingSpeed = (-this.swingSpeed);
                        this.turretAngle = this.turretAngleThreshold;
                        this.turretPhase = 1;
                    } else if ((this.swingSpeed < 0) && (this.turretAngle < this.turretMinAngle)) {
                        this.swingSpeed = (-this.swingSpeed);
                        this.turretAngle = this.turretMinAngle;
                        this.turretPhase = 1;
                    }
                    // 10-bit fixed-point trigonometry
                    this.turretX = (this.turretCenterX + (GameUtil.cos(this.turretAngle) * this.turretAmplitude >> 10));
                    this.turretY = (this.turretCenterY + (GameUtil.sin(this.turretAngle) * this.turretAmplitude >> 10));

                    // Release happens once the angle has moved turretDirectionThreshold from its
                    // start; at speed 8 from 60 it reaches 164 against 160 on frame 13. The lower
                    // side launches up-left with downward acceleration 2, and the upper side
                    // launches left and down with acceleration 1.
                    if (!this.hasSwitchedDirection) {
                        if ((this.swingSpeed > 0) && (this.turretAngle >= this.turretDirectionAngle)) {
                            this.hasSwitchedDirection = true;
                            j = this.spawnedTurretSlot;
                            if (j >= 0) {
                                this.fires[j][9] = 1;
                                this.fires[j][10] = -8;
                                this.fires[j][11] = -18;
                                this.fires[j][3] = 0;
                                this.fires[j][4] = 2;
                                // Must follow the assignments above, since mode 1 integrates these
                                // fields in 10-bit fixed point from then on.
                                this.toFixedPoint(j);
                            }
                        } else if ((this.swingSpeed < 0) && (this.turretAngle <= this.turretDirectionAngle)) {
                            this.hasSwitchedDirection = true;
                            j = this.spawnedTurretSlot;
                            if (j >= 0) {
                                this.fires[j][9] = 1;
                                this.fires[j][10] = -18;
                                this.fires[j][11] = 8;
                                this.fires[j][3] = 0;
                                this.fires[j][4] = 1;
                                this.toFixedPoint(j);
                            }
                        }
                    }
                    break;
                case 2:
                    // Phase 2 waits until BaseCanvas.getPhaseTime() reaches 2000 before spawning
                    // the next turret.
                    if (BaseCanvas.getPhaseTime() >= 2000L) {
                        this.spawnTurret();
                    }
            }

            for (j = 0; j < this.fires.length; j++) {
                if (this.fires[j][2] != 0) {
                    switch (this.fires[j][9]) {
                        case 0:
                            // A held slot tracks the turret, centred by half its measured size;
                            // field 8 is always 18 to 26, so the index is 0 to 8.
                            this.fires[j][0] = (this.turretX - this.ballHalfW[(this.fires[j][8] - 18)] / 2);
                            this.fires[j][1] = (this.turretY - this.ballHalfH[(this.fires[j][8] - 18)] / 2);
                            break;
                        case 1:
                            if (this.fires[j][12] == 0) {
                                // Fixed-point step scaled by speedScale/speedDivisor, so with speedScale 6 and speedDivisor 10 a
                                // velocity of -8<<10 moves the position by -4915 units, about 4.8
                                // pixels per frame.
                                this.fires[j][13] += this.fires[j][10] * this.speedScale / this.speedDivisor;
                                this.fires[j][14] += this.fires[j][11] * this.speedScale / this.speedDivisor;
                                this.fires[j][0] = (this.fires[j][13] >> 10);
                                this.fires[j][1] = (this.fires[j][14] >> 10);
                                // Velocity is advanced after the position, so the first step uses
                                // the launch velocity unchanged.
                                this.fires[j][10] += this.fires[j][3] * this.speedScale / this.speedDivisor;
                                this.fires[j][11] += this.fires[j][4] * this.speedScale / this.speedDivisor;
                            } else {
                                this.fires[j][0] += this.fires[j][10];
                                this.fires[j][1] += this.fires[j][11];
                                this.fires[j][10] += this.fires[j][3];
                                this.fires[j][11] += this.fires[j][4];
                            }
                    }

                    // Only the left, top and bottom edges free a slot; the right side is not
                    // tested.
                    if ((this.fires[j][0] < 0) || (this.fires[j][1] > GameUtil.canvasHeight) || (this.fires[j][1] < 0)) {
                        this.fires[j][2] = 0;
                    } else if ((this.fires[j][0] > 0) && (this.fires[j][0] < this.maxX) && (this.fires[j][1] >= this.maxY)) {
                        GameUtil.fireBullet(this.fires[j][0], this.maxY, 50, 1, 17);
                        this.fires[j][2] = 0;
                        if ((this.fires[j][8] == 19) || (this.fires[j][8] == 21)) {
                            GameUtil.spawnSprite(this.fires[j][0], this.maxY, 0, -12, 1, 1);
                            this.caught += 1;
                        }
                    }

                    // Any slot freed this frame moves the turret to phase 2, starting the wait for
                    // the next spawn.
                    if (this.fires[j][2] == 0) {
                        this.turretPhase = 2;
                    }
                }
            }

            if (BaseCanvas.isTimeUp()) {
                if (!BaseCanvas.hasResult()) {
                    // The grade is fixed when time first runs out, because hasResult is then true
                    // on later frames.
                    BaseCanvas.showResult(BaseCanvas.gradeFor(computeScore()));
                }

                // Leaving needs key 16 held while the result is shown, or a skip request; the
                // score is recomputed from the same tallies.
                if (((BaseCanvas.isResultShown()) && (GameUtil.isKeyHeld(16))) || (BaseCanvas.isSkipRequested())) {
                    return BaseCanvas.changeState(BaseCanvas.submitScore(computeScore(), true));
                }
                return 101;
            }
        }
        return 101;
    }

    public final void release() {
        GameUtil.unloadSection(50, 1);
        // Also drops the fires table, so init must run again before update or draw.
        this.turretSprite = null;
        this.bgSprite = null;
        this.ballSprite = null;
        GameUtil.clearBullets();
        GameUtil.releaseSprites();
        GameUtil.clearEffects();
        this.fires = null;
    }

    public final void onKey(int keyCode) {
        GameUtil.handleKey(keyCode, true);
    }

    private void spawnTurret() {
        this.turretPhase = 0;
        // 1000 parks the turret far to the right until the next phase 0 update places it on the
        // arc; the new slot also starts there.
        this.turretX = 1000;
        // Side 2 (lower) is taken when the draw from 0 to level returns 0, so a higher level makes
        // side 1 more frequent.
        if (GameUtil.randomRange(0, this.level) == 0) {
            this.turretSide = 2;
            this.turretY = this.lowerY;
            // The sign of swingSpeed sets the swing direction: side 2 starts at the minimum angle and
            // rises, side 1 starts at the threshold and falls.
            this.swingSpeed = Math.abs(this.swingSpeed);
            this.turretAngle = this.turretMinAngle;
            this.turretCenterY = this.lowerY;
            // With the default limits, the release angle is 160 for side 2 and 200 for side 1.
            this.turretDirectionAngle = (this.turretAngle + this.turretDirectionThreshold);
        } else {
            this.turretSide = 1;
            this.turretY = this.upperY;
            this.swingSpeed = (-Math.abs(this.swingSpeed));
            this.turretAngle = this.turretAngleThreshold;
            this.turretCenterY = this.upperY;
            this.turretDirectionAngle = (this.turretAngle - this.turretDirectionThreshold);
        }
        this.hasSwitchedDirection = false;

        int slot = -1;
        for (int i = 0; i < this.fires.length; i++) {
            if (this.fires[i][2] == 0) {
                this.fires[i][2] = 1;
                this.fires[i][9] = 0;
                int roll = GameUtil.randomRange(0, 100);
                int typeIndex;
                if (roll < this.yellowChance)
                {
                    // freeYellow only records whether any type is still unused; when none is, all
                    // are cleared so the redraw loop can end. With {19, 21}, once both have been
                    // used the next yellow spawn clears them and picks freely.
                    int freeYellow = 0;
                    for (typeIndex = 0; typeIndex < this.usedYellow.length; typeIndex++) {
                        if (this.usedYellow[typeIndex] == 0) {
                            freeYellow += 1;
                            break;
                        }
                    }
                    if (freeYellow == 0) {
                        for (typeIndex = 0; typeIndex < this.usedYellow.length; typeIndex++) {
                            this.usedYellow[typeIndex] = 0;
                        }
                    }
                    // Redraws until an unused index comes up; after the reset above at least one
                    // is always free.
                    do {
                        typeIndex = GameUtil.randomRange(0, yellowTypes.length);
                    } while (this.usedYellow[typeIndex] == 1);
                    this.fires[i][8] = yellowTypes[typeIndex];
                    this.usedYellow[typeIndex] = 1;
                } else {
                    // Same no-repeat rotation over the normal types, which have three or four
                    // entries depending on mode.
                    int freeNormal = 0;
                    for (typeIndex = 0; typeIndex < this.usedNormal.length; typeIndex++) {
                        if (this.usedNormal[typeIndex] == 0) {
                            freeNormal += 1;
                            break;
                        }
                    }
                    if (freeNormal == 0) {
                        for (typeIndex = 0; typeIndex < this.usedNormal.length; typeIndex++) {
                            this.usedNormal[typeIndex] = 0;
                        }
                    }
                    do {
                        typeIndex = GameUtil.randomRange(0, this.normalTypes.length);
                    } while (this.usedNormal[typeIndex] == 1);
                    this.fires[i][8] = this.normalTypes[typeIndex];
                    this.usedNormal[typeIndex] = 1;
                }
                this.fires[i][0] = this.turretX;
                this.fires[i][1] = this.turretY;
                this.fires[i][7] = this.turretSide;
                // The hit flag is cleared because slots are reused after being freed.
                this.fires[i][12] = 0;
                slot = i;
                break;
            }
        }
        this.spawnedTurretSlot = slot;
        // Ends any cooldown early, so the next update rearms the idle animation.
        if (this.charState == 3) {
            this.charState = 0;
        }
    }

    // Converts position, velocity and acceleration of a slot to 10-bit fixed point
    private void toFixedPoint(int slot) {
        // Velocity and acceleration are shifted in place, so this must run exactly once per
        // release; a second call would scale them by another 1024.
        this.fires[slot][13] = (this.fires[slot][0] << 10);
        this.fires[slot][14] = (this.fires[slot][1] << 10);
        this.fires[slot][10] <<= 10;
        this.fires[slot][11] <<= 10;
        this.fires[slot][3] <<= 10;
        this.fires[slot][4] <<= 10;
    }

    /**
     * Starts at 100, subtracts 15 per caught and 20 per miss, adds 1 per shot, then clamps; caught
     * 1, miss 2 and shot 3 give 100 - 15 - 40 + 3 = 48 before BaseCanvas.clampScore. Demo mode
     * always scores 0.
     */
    private int computeScore() {
        if (GameUtil.demoMode) {
            return 0;
        }
        int s = 100;
        s = s - this.caught * 15;
        s = s - this.miss * 20;
        s = s + this.shot;
        return BaseCanvas.clampScore(s);
    }
}
