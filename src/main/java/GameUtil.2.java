import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one decoded image, and also the shared static helpers for text paging, the intro, effects,
 * particles, movement, score, bullets and the banner. All static state is shared by every
 * instance.
 */
public final class GameUtil extends Canvas implements Runnable {
    private Image image;
    /**
     * Packed size and flags: bits 0-11 hold the width, bits 12-23 the height, and bits 24 and up
     * the loaded flags. For example, 240 x 320 packs to 240 | (320 << 12) = 1310960.
     */
    private int imageInfo;

    private static String[] coordinateSprite;
    private static String[] words;
    private static int wordCount;
    private static boolean textLoop;
    private static int _coordinateSprite;
    private static int firstLine;
    private static int lastImageHeight;
    private static Sprite pageIndicator;
    private static int sccaleAnim;
    private static Sprite EtcMap;
    private static Sprite BackMap;
    private static int introEndAnimation;
    private static int nct;
    private static int poolSize2;
    public static boolean introFinished;
    private static int xPoint;
    private static int numPoint;
    /**
     * Effect rows, by column: 0 base x, 1 y, 2 y velocity, 3 sway angle, 4 angle step, 5 live when
     * > 0, 6 frame, 7 distance travelled, 8 drawn x, 9 stage 0-3, 10 highest stage allowed. Rows
     * need at least 11 columns.
     */
    private static int[][] DataMap;
    private static Sprite ivChia;
    /**
     * Particle rows, by column: 0 is -1 when dead, 1 x, 2 y, 3 x velocity, 4 y velocity, 5 x
     * acceleration, 6 y acceleration, 7 state (0 falling, 1 landed), 8 landed frame count, 9
     * landed frame limit.
     */
    private static int[][] PointMap;
    private static Sprite EffectMap;
    private static int time_Ant2;
    private static int groundY;
    private static int sequenceID;
    private static int GoSlotInventory2;
    private static int lastSelected;
    private static int lastAction;
    private static int flagFrame;
    private static int moveTargetY;
    private static int moveStepX;
    private static int moveStepY;
    private static int moveMode;
    private static int moveMajorAxis;
    private static int level;
    private static int scoreX;
    private static int scoreY;
    private static int bestScore;
    private static int comboCount;
    private static int score;
    private static Sprite[] bullets;
    private static Sprite banner;
    private static int moveDown;
    private static int moveUp;
    private static int moveLeft;
    private static int moveRight;
    private static int widthDown;
    private static int widthRight;
    private static int slotCount;
    private static int[][] slot2D;
    private static int slotStateIndex;
    private static int slotFieldCount;
    private static int widthLeft;
    private static int heightRight;
    private static int loopDown;
    private static int loopLeft;
    private static boolean banerNow;
    private static int countUp;
    public static int[][] grid;
    private static SoundPlayer soundPlayer;
    public static int sHeight;
    public static int sWidth;
    private static long tickTime;
    public static int keyCode;
    private static Thread thread;
    public static char[][] charTable;
    public static int currentScreen;

	private int frameWidth() {
		// 12 bits for width ( 4096 max)
        return imageInfo & 0xfff;
    }
	private int frameHeight() {
		// 12 bits for height (4096 max)
        return (imageInfo & 0xfff000) >>> 12;
    }
	private void setDimensions(int width, int height) {
        // This assigns rather than ORs, so any flag bits are cleared. Flags must therefore be set
        // after this call.
        imageInfo = width | (height << 12);
    }
	private void setLoadedFlag(int flag) {
        // Flag 0 sets bit 24, so flag must be 0-7. Java masks the shift to 5 bits, so flag 8 would
        // set bit 0 and change the width.
        imageInfo |= 1 << (flag + 24);
    }
     	
	protected GameUtil() {
    }
	
    protected GameUtil(byte[] data) {
        loadImage(data, 0);
    }
    
    private GameUtil(GameUtil source, int param2, int param3, int width, int height) 
    {
        // Dimensions come first because frameWidth() below supplies the scan length, and
        // setDimensions would wipe a flag set earlier.
        setDimensions(width, height);
        setLoadedFlag(0);
        
        int[] pixelArray = new int[width * height];
        // Copies the width x height block at the source's top-left corner. param2 and param3 are
        // not read.
        source.image.getRGB(pixelArray, 0, frameWidth(), 0, 0, width, height);
        
        image = Image.createRGBImage(pixelArray, width, height, true);
    }
    private void loadImage(byte[] data, int flag) {
        // Only the first call decodes the image. Later calls only add a flag bit.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setDimensions(image.getWidth(), image.getHeight());
        }
        
        setLoadedFlag(flag);
    }
    public final void drawImage(Graphics g, int x, int y) {
        drawImageRegion(g, x, y, 20, 0);
    }
	public final void drawImageAlpha(Graphics g, int x, int y, int alphaTransform) {
        drawImageRegion(g, x, y, 20, alphaTransform);
    }
    
    /**
     * The anchor argument is not read; drawing is always anchored with 20, which is TOP | LEFT (16
     * | 4).
     */
    private void drawImageRegion(Graphics g, int x, int y, int anchor,  int alphaTransform) {
        if (alphaTransform != 0) {
            g.drawRegion(image, 0, 0, frameWidth(), frameHeight(), 
            		alphaTransform, x, y, 20);
        } else {
            g.drawImage(image, x, y, 20);
        }
    }
    
    private static int[] createBitSet(int bits) {
        // Rounds up to whole ints, so 33 bits need 2 ints.
        return new int[(bits + 31) / 32];
    }
    private static boolean testBit(int[] array, int bitIndex) {
        // The word is index / 32 and the bit is index % 32, so index 40 is word 1, bit 8.
        if((array[bitIndex / 32] & (1 << (bitIndex % 32))) != 0) {
        	return true;
        }
        return false;
    }
    
	 public static void drawDot(Graphics g, int xCenter, int yCenter, int size,
	            int filled, int unused1, int unused2) {
	        g.setColor(filled);
	        // Draws an outline only, with the top-left corner offset by half the size. The colour
	        // comes from filled.
	        g.drawArc(xCenter - (size / 2), yCenter - (size / 2), size, size, 0, 360);
	    }

    public static void computeVelocity( int unused1, int unused2, int minSpeed, int maxSpeed,
            int minAngle, int maxAngle, int[] velocity) {
        int angle = randomRange(minAngle, maxAngle);
        int speed = randomRange(minSpeed, maxSpeed);
        // Adding 90 to the angle gives the cosine term for x. The >> 10 divides each product by
        // 1024.
        velocity[0] = (sinScaled(angle + 90) * speed) >> 10;
        velocity[1] = (sinScaled(angle) * speed) >> 10;        
    }

    public static void computeOffset( int unused1, int unused2, int rangeX, int rangeY,
            int[] output) {
        output[0] = randomRange(0, rangeX);
        output[1] = randomRange(0, rangeY);        
    }

	/**
	 * Splits text on single spaces into words, cuts any word too wide for maxWidth, then packs the
	 * words into coordinateSprite lines. Text must be non-empty, because charAt runs before the
	 * first length check. words and coordinateSprite need room for every piece and every line.
	 */
	public static void wrapText(String text, int maxWidth, int height, Sprite indicator)
	{
        wordCount = 0;
		
        int wordStart = 0;
        int wordLen = 0;
        int currentWordIndex = 0;
        
        int currentLineWidth = 0;
        int currentWidth = 0;
        int wordWidth = 0;
        //*** Split the text into words, breaking words wider than maxWidth
        do {
        	
        	// If current char is a space
        	// Init the next and loop again
        	if (text.charAt(wordStart + wordLen) == ' ') 
        	{
	            // Two spaces in a row give an empty word.
	            words[currentWordIndex] = text.substring(wordStart, wordStart + wordLen);
	            
	            wordWidth = Sound.textFont.width(words[currentWordIndex]);
	            // A word at least maxWidth wide is cut wherever its growing prefix becomes wider
	            // than maxWidth. The pieces fill the following slots, and both counters advance so
	            // the next word lands after them.
	            if (wordWidth >= maxWidth) {
	                String temporaryString = words[currentWordIndex];
	                int currentIndexBeforeOverlimnit = currentWordIndex;
	                int a,b = 0;
	                a = b;
	                for(; a < temporaryString.length();a++)
	                {
	                	int y = 0;
	                	y = Sound.textFont.width(temporaryString.substring(b,  a+1));
	                	if(y >  maxWidth)
	                	{
		                	words[currentIndexBeforeOverlimnit] = temporaryString.substring(b, a);
		                	b = a;
		                	++currentIndexBeforeOverlimnit;
		                	++currentWordIndex;
		                	++wordCount;
	                	}
	                }
	                words[currentIndexBeforeOverlimnit] = temporaryString.substring(b, temporaryString.length());
	            }
            
	            wordStart += wordLen + 1;
	            wordLen = 0;
            
	            ++currentWordIndex;
	            ++wordCount;
	            
	            continue;
        	}
            
        	++wordLen;
        } while (wordStart + wordLen != text.length());
        // The last word has no trailing space, so it is stored and cut here, after the loop.
        words[currentWordIndex] = text.substring(wordStart, wordStart + wordLen);
        wordWidth = Sound.textFont.width(words[currentWordIndex]);
        if (wordWidth >= maxWidth) {
            String str = words[currentWordIndex];
            int con = currentWordIndex;
            int a,b = 0;
            a = b;
            for(; a < str.length();a++)
            {
            	int y = 0;
            	y = Sound.textFont.width(str.substring(b,  a+1));
            	if(y >  maxWidth)
            	{
                	words[con] = str.substring(b, a);
                	b = a;
                	++con;
                	++wordCount;
            	}
            }
            words[con] = str.substring(b, str.length());
        }
        ++wordCount;
        
		//*** Process paragraph to lines
		pageIndicator = indicator;
        
        currentWordIndex = 0;
        currentLineWidth = 0;
        currentWidth = 0;
        wordWidth = Sound.textFont.width(' ');
        
        for (int i = 0; i < wordCount; i++) {
            currentLineWidth += Sound.textFont.width(words[i]);
                
            // A space width is counted before every word except the first on a line.
            if (i != currentWordIndex) {
                currentLineWidth += wordWidth;
            }
            
            // Append next word to line if possible
            if (currentLineWidth < maxWidth) {
                if (i == currentWordIndex) {
                    coordinateSprite[currentWidth] = words[i];
                } else {
                    StringBuffer sb = new StringBuffer();
                    coordinateSprite[currentWidth] = sb.append( coordinateSprite[currentWidth] )
                    		.append(' ').append(words[i]).toString();
                }
        	
            // New line
            } else {
                // On overflow the line is closed, and i-- re-runs the same word as the first word
                // of the next line.
                currentLineWidth = 0;
                currentWidth++;
                currentWordIndex = i;
                i--;
            }
        }
        
        // Turns the index of the last line into a line count.
        currentWidth++;
        
        textLoop = false;
        _coordinateSprite = currentWidth;
        firstLine = 0;
        // Lines per page, keeping one line back. With height 55 and a line height of 11 this gives
        // 4. Below two line heights the page size is 0 or less, so paging never reaches the end
        // and textLoop stays false.
        lastImageHeight = height / Sound.textFont.lineHeight() - 1;
	}
    
	public static boolean drawText(Graphics g, int x, int y) {
        // Only the current page is drawn. Rows past the last line are skipped.
        for (int i = firstLine; i < firstLine + lastImageHeight; i++) {
            if (i < _coordinateSprite) {
                Sound.textFont.drawString(g, coordinateSprite[i], x, 
                        y + ((i - firstLine) * Sound.textFont.lineHeight()));
            }
        }

		if (!textLoop) {	
			if (pageIndicator != null) 
			{
					pageIndicator.paint(g);
			}
		}
        
		// Key 16 is polled only while currentScreen is 100 or more.
		if (currentScreen >= 100) {
			if (hasPressed(16)) {
				if (!textLoop) {
					firstLine += lastImageHeight;

					// With 10 lines and 4 per page, firstLine goes 0, 4, 8, then 12, which steps
					// back to 8 and ends paging. The last page stays on screen.
					if (firstLine >= _coordinateSprite) {
						firstLine -= lastImageHeight;

						textLoop = true;
					}
				}
			}
		}
        
        return textLoop;
    }
    
	public static boolean isTextDone() {
        return textLoop;
    }
	
	 public static void computeSpin( int unused1, int unused2, int angle, int unused3,
	            int[] output) {
	        // Gives a point on a circle of radius 11 (22 / 2) around (211, 262).
	        output[0] = 211 + ((sinScaled(angle + 90) * 22 / 2) >> 10);
	        output[1] = 262 + ((sinScaled(angle) * 22 / 2) >> 10);
	    }
	
	public static void initIntro(Sprite ImgIntro, Sprite imgCrystal, Sprite imgPanel, int unused1, int unused2,
			int unused3, String textData, int unused4, int unused5, int unused6, int unused7) {
        sccaleAnim = 0;
        
        pageIndicator = imgCrystal;
        EtcMap = ImgIntro;
        introEndAnimation = 1;
        EtcMap.setAnimation(0, 0, false);

        BackMap = imgPanel;
        imgPanel.setAnimation(0, 0, false);
        
        // The text box is 100 wide and 55 high. drawIntro draws it at (nct, poolSize2), which is
        // (77, 262).
        GameUtil.wrapText(textData, 100, 55, pageIndicator);
        nct = 77;
        poolSize2 = 262;
        introFinished = false;
    }
	
    public static boolean isTextFinished() {
        return textLoop;
    }
    
    public static boolean drawIntro(Graphics g) {
        // EtcMap is painted first so BackMap appears over it.
        EtcMap.paint(g);
        BackMap.paint(g);
        
        // Stage 0 waits for the opening animation, stage 1 pages the text, and stage 2 waits for
        // the closing animation.
        switch (sccaleAnim) {
            case 0:
                if (EtcMap.isDone()) {
                    sccaleAnim = 1;

                    // The transition is optional and is skipped when null.
                    if (Navigator.transition != null) {
                        Navigator.transition.setAnimation(1, 0, true);
                    }
                }

                break;

            case 1:
                if (GameUtil.drawText(g, nct, poolSize2)) {
                    sccaleAnim = 2;
                    EtcMap.setAnimation(introEndAnimation, 0, false);

                    if (Navigator.transition != null) {
                        Navigator.transition.setAnimation(0, 0, true);
                    }
                }

                break;

            case 2:
                if (EtcMap.isDone()) {
                    introFinished = true;
                }

                break;
        }

        if (introFinished) {
            return true;
        }

        return false;
    }
    
    public static boolean updateIntro(int dt) {
        if (introFinished) {
            return true;
        }

        // Only EtcMap and the indicator are advanced here; BackMap is not.
        EtcMap.update(dt);

        if (pageIndicator != null) {
            pageIndicator.update(dt);
        }

        return false;        
    }
    
    /**
     * Picks numZeros distinct random slots that keep their values; every other slot becomes 0.
     * Out-of-range counts leave the array unchanged, and numZeros equal to the length changes
     * nothing.
     */
    public static void scatterZeros(int[] array, int numZeros, int unused)  {
        if (numZeros <= 0 || numZeros > array.length) {
        	return;
        }
        
        int[] flags = new int[array.length];
        // The sentinel only has to differ from 0, which marks a picked slot.
        int randomValue = -1234567; // Marks a slot that has not been picked yet
        for (int i = 0; i < flags.length; i++) {
            flags[i] = randomValue;
        } 
        
        for (int i = 0; i < numZeros; i++) {
            int pick;
            // Redraws until an unpicked slot comes up, so rejected draws increase as picks fill
            // the array.
            do {
                pick = randomRange(0, array.length);
            } while (flags[pick] != randomValue);
            
            flags[pick] = 0;
        }
        
        for (int i = 0; i < array.length; i++) {
            if (flags[i] != 0) {
                array[i] = 0;
            }
        }
    }
    
    /**
     * Sets num distinct random slots holding a non-zero value to 2. The array needs at least num
     * non-zero entries, otherwise the pick loop never ends.
     */
    public static void scatterTwos( int[] array, int num, int unused1, int unused2) {
        if (num <= 0 || num > array.length) {
            return;
        }
        
        int[] flags = new int[array.length];
        int unusedValue = -1234567;
        for (int i = 0; i < flags.length; i++) {
        	flags[i] = unusedValue; // Marks a slot that has not been picked yet
        }
        
        for (int i = 0; i < num; i++) {
            int pick;
            do {
                pick = randomRange(0, array.length);
            } while (flags[pick] != unusedValue || array[pick] == 0);
            
            flags[pick] = 0;
        }
        
        for (int i = 0; i < array.length; i++) {
            if (flags[i] == 0) {
                array[i] = 2;
            }
        }
        
    }
    
    /**
     * lifetime is the distance an effect travels before it dies. numPoint is the sway amplitude,
     * 25.
     */
    public static void initEffects(int totalEffects, int frameOffset, int lifetime) {
        if (ivChia == null) {
        	ivChia = new Sprite();
        }
        
        ivChia.setFrames(totalEffects, frameOffset);
        xPoint = lifetime;
        
        for (int i = 0; i < DataMap.length; i++) {
            DataMap[i][5] = -1;
            DataMap[i][7] = 0;
            DataMap[i][9] = 0;
            DataMap[i][8] = -100;
        }
        
        numPoint = 25;
    }
    
    public static void clearEffects() {
    	ivChia = null;
    }
    
    public static void initEffectsDefault(int unused1, int unused2, int unused3, int unused4) {
        if (ivChia == null) {
        	ivChia = new Sprite();
        }
        
        ivChia.setFrames(48, 1);
        xPoint = 100;
        
        for (int i = 0; i < DataMap.length; i++) {
            DataMap[i][5] = -1;
            DataMap[i][7] = 0;
            DataMap[i][9] = 0;
            DataMap[i][8] = -100;
        }
        
        numPoint = 25;
    }
    
    public static void drawEffects(Graphics g) {
        for (int i = 0; i < DataMap.length; i++) {
            if (DataMap[i][5] > 0) {
            	ivChia.setAnimation(DataMap[i][6], 0, true);
            	ivChia.setPosition(DataMap[i][8], DataMap[i][1]);
            	ivChia.paint(g);
            }
        }
    }
    
    public static void updateEffects(int dt) {
        int reference;

        for (int i = 0; i < DataMap.length; i++) {
            if (DataMap[i][5] > 0) {
                DataMap[i][1] += DataMap[i][2];
                DataMap[i][3] += DataMap[i][4];
                // x swings around the base x: base + (cos(angle) * 25 >> 10).
                DataMap[i][8] = DataMap[i][0] + ((sinScaled(DataMap[i][3] + 90) * numPoint) >> 10);
                DataMap[i][7] += Math.abs(DataMap[i][2]);
                reference = 0;

                // Stages advance at quarter marks of xPoint; with 100 these are 25, 50 and 75, and
                // the effect dies past 100. Because of the else-if chain, at most one stage
                // advances per update.
                if (DataMap[i][7] > xPoint / 4 && DataMap[i][9] == 0) {
                    DataMap[i][9]++;
                    DataMap[i][6]++;
                    reference = 1;
                }else if (DataMap[i][7] > (xPoint / 4) << 1 && DataMap[i][9] == 1) {
                    DataMap[i][9]++;
                    DataMap[i][6]++;
                    reference = 2;
                }else if (DataMap[i][7] > (xPoint / 4) * 3 && DataMap[i][9] == 2) {
                    DataMap[i][9]++;
                    DataMap[i][6]++;
                    reference = 3;
                } else if (DataMap[i][7] > xPoint && DataMap[i][9] == 3) {
                    DataMap[i][5] = -1;
                    reference = 4;
                }
                
                // Column 10 caps the stage. spawnEffect's 4 never ends an effect early. A cap of 1
                // allows one frame step, and the effect dies at the second mark.
                if(reference > DataMap[i][10])
            	{
                	DataMap[i][5] = -1;
            	}               
            }
        }
    }
    
    public static void spawnEffect(int x, int y, int unused, int speedY, int speedX, int frameNumber) {
        // Scaled from a 240 x 320 base: sWidth 480 with speedX 4 gives 480 / 60 = 8. speedX must
        // be 1-240 and speedY 1-320, or a divisor becomes 0. The x value becomes the angle step
        // and the y value the vertical velocity.
        int mutiplier3 = sWidth / (240 / speedX);
        int mutiplier4 = sHeight / (320 / speedY);
        for (int i = 0; i < DataMap.length; i++) {
            // The first free row is taken. When every row is live, the spawn is dropped.
            if (DataMap[i][5] <= 0) {
                DataMap[i][0] = x;
                DataMap[i][1] = y;
                DataMap[i][3] = 90;
                DataMap[i][2] = mutiplier4;
                DataMap[i][4] = mutiplier3;
                DataMap[i][6] = frameNumber;
                DataMap[i][5] = 1;
                DataMap[i][7] = 0;
                DataMap[i][9] = 0;
                DataMap[i][10] = 4;
                DataMap[i][8] = DataMap[i][0] + ((sinScaled(DataMap[i][3] + 90) * numPoint) >> 10);
                
                return;
            }
        }
    }
    
    public static void spawnEffectWithLife(int x, int y, int unused1, int unused2, int mutiplier3, int frameNumber, int frame2) {
        for (int i = 0; i < DataMap.length; i++) {
            if (DataMap[i][5] <= 0) {
                DataMap[i][0] = x;
                DataMap[i][1] = y;
                DataMap[i][3] = 90;
                DataMap[i][2] = -5; //go up
                DataMap[i][4] = mutiplier3;
                DataMap[i][6] = frameNumber;
                DataMap[i][5] = 1;
                DataMap[i][7] = 0;
                DataMap[i][9] = 0;
                DataMap[i][10] = frame2;
                DataMap[i][8] = DataMap[i][0] + ((sinScaled(DataMap[i][3] + 90) * numPoint) >> 10);

                break;
            }
        }
    }
    
    public static void initParticles(int unused1, int unused2, int unused3, int unused4, int unused5, int unused6,
            int unused7, int lineNo, int unused8, int unused9) {
        if (EffectMap == null) {
        	EffectMap = new Sprite();
        }
        
        EffectMap.setFrames(47, 1);
        EffectMap.setAnimation(18, 0, true);

        sequenceID = 19;
        GoSlotInventory2 = 18;
        groundY = 131;
        
        for (int i = 0; i < PointMap.length; i++) {
        	// lineNo drops by one per row, so the first lineNo rows are live and each sits in an x
        	// band 19 further left. With lineNo 3, rows 0-2 get 69-88, 50-69 and 31-50, and later
        	// rows are dead.
        	PointMap[i][1] = randomRange(31 + 19 * (lineNo - 1), 31 + lineNo * 19);
        	PointMap[i][2] = randomRange(31, 131);
            
        	PointMap[i][3] = 0;
        	PointMap[i][4] = 0;
        	PointMap[i][5] = 0;
            PointMap[i][8] = 0;
            PointMap[i][9] = 6;
            PointMap[i][7] = 0;
            // This column is the vertical acceleration added to column 4 on each update.
            PointMap[i][6] = time_Ant2;

            if (lineNo > 0) {
            	PointMap[i][0] = 1;
            } else {
            	PointMap[i][0] = -1;
            }
            
            --lineNo;
        }
    }
    
    public static void updateParticles(int dt) {
	
    	for (int i = 0; i < PointMap.length; i++) {
            if (PointMap[i][0] != -1) {
            	switch (PointMap[i][7]) {
                    case 0:
                    	PointMap[i][1] += PointMap[i][3];
                    	PointMap[i][2] += PointMap[i][4];
                    	PointMap[i][3] += PointMap[i][5];
                    	PointMap[i][4] += PointMap[i][6];
                        
                    	boolean collision = false;
            
                    	// Landing clamps y to the ground and switches to counting landed frames.
                    	if (PointMap[i][2] > groundY) {
                    		PointMap[i][2] = groundY;
                            collision = true;
                    	}
                        
                    	if (collision) {
                    		PointMap[i][8] = 0;
                    		PointMap[i][7] = 1;
                    	}
                        
                    	break;
                        
                    case 1:
                    	PointMap[i][8]++;
                        
                    	// The particle dies after the landed frame limit, 6 frames.
                    	if (PointMap[i][8] >= PointMap[i][9]) {
                    		PointMap[i][0] = -1;
                    	}
                        
                    	break;
            	}
            }
    	}
    }
    
    public static void drawParticles(Graphics g) {
        for (int i = 0; i < PointMap.length; i++) {
            if (PointMap[i][0] != -1) {
            	switch (PointMap[i][7]) {
                    case 0:
                    	// One shared sprite is used, so each live particle sets its animation and
                    	// position just before painting.
                    	EffectMap.setAnimation(GoSlotInventory2, 0, true);
                        
                    	break;
                        
                    case 1:
                    	EffectMap.setAnimation(sequenceID, 0, true);
                    	EffectMap.setPhase(PointMap[i][8]);
                        
                    	break;
            	}
            	
            	EffectMap.setPosition(PointMap[i][1], PointMap[i][2]);
            	EffectMap.paint(g);
            }
    	}
    }
    /**
     * Positions are fixed point, with 1024 per pixel. The major axis moves unit pixels per step,
     * and the minor step is scaled so both axes arrive together. For (0,0) to (40,10) with unit 4,
     * that is 10 steps, stepX 4096 and stepY 1024. unit must be non-zero. A distance shorter than
     * unit sets mode 0, which jumps straight to the target.
     */
    public static void startMove(int x1, int y1, int x2, int y2, int unit)
    {
    		lastSelected = x1 << 10;
            lastAction = y1 << 10;
        
            flagFrame = x2 << 10;
            moveTargetY = y2 << 10;
        
            int dirX = 0;
            int dirY = 0;
        
            int diffX = Math.abs(x2 - x1);
            int diffY = Math.abs(y2 - y1);
        
            int move = 0;
            int moveStepNum = 0;
        
            if (x2 - x1 > 0) {
            	dirX = 1;
            } else if (x2 - x1 < 0) {
            	dirX = -1;
            }
        
            if (y2 - y1 > 0) {
            	dirY = 1;
            } else if (y2 - y1 < 0) {
            	dirY = -1;
            }
        
            // Ties go to the y axis.
            if(diffX > diffY) {
            	moveStepNum = diffX;
            	moveMajorAxis = 0;
            } else {
            	moveStepNum = diffY;
            	// A y-major move is recorded as the value of level, and updateMove compares
            	// against the same field.
            	moveMajorAxis = level;
            }
        
            move = moveStepNum / unit;
            if(move != 0) {
            	if(moveMajorAxis == 0) {
            		moveStepX = unit << 10;
            		moveStepY = (diffY << 10) / move;
            	} else {
            		moveStepX = (diffX << 10) / move;
            		moveStepY = unit << 10;
            	}
            	
            	moveStepX *= dirX;
            	moveStepY *= dirY;
            	moveMode = 1;
            } else {
            	moveMode = 0;
            }
    }

	public static void startMoveWithSteps(int x1, int y1, int x2, int y2, int unused, int[] moveSteps)
	{
		lastSelected = x1 << 10;
		lastAction = y1 << 10;
	
		flagFrame = x2 << 10;
		moveTargetY = y2 << 10;
	
		int dirX = 0;
		int dirY = 0;
	
		int diffX = Math.abs(x2 - x1);
		int diffY = Math.abs(y2 - y1);
	
		int move = 0;
		int moveStepNum = 0;
	
		if (x2 - x1 > 0) {
			dirX = 1;
		} else if (x2 - x1 < 0) {
			dirX = -1;
		}
	
		if (y2 - y1 > 0) {
			dirY = 1;
		} else if (y2 - y1 < 0) {
			dirY = -1;
		}
	
		if (diffX > diffY) {
			moveStepNum = diffX;
			moveMajorAxis = 0;
		} else {
			moveStepNum = diffY;
			moveMajorAxis = level;
		}
	
		// The unit is fixed at 8. The steps are also copied to moveSteps in fixed point.
		int unit = 8;
		move = moveStepNum / unit;
	
		if (move != 0) {
			if (moveMajorAxis == 0) {
				moveStepX = unit << 10;
				moveStepY = (diffY << 10) / move;
			} else {
				moveStepX = (diffX << 10) / move;
				moveStepY = unit << 10;
			}
	
			moveStepX *= dirX;
			moveStepY *= dirY;
	
			moveMode = 1;
		} else {
			moveMode = 0;
		}
	
		moveSteps[0] = moveStepX;
		moveSteps[1] = moveStepY;
	}

	/**
	 * Writes the pixel position and returns true once the move is complete.
	 */
	public static boolean updateMove(int[] position) {
		boolean complete = false;
	
		switch (moveMode) {
		case 0:
			position[0] = flagFrame >> 10;
			position[1] = moveTargetY >> 10;
	
			return true;
	
		case 1:
			lastSelected += moveStepX;
	
			// Each axis is clamped at its target so it never overshoots.
			if (moveStepX > 0) {
				if (lastSelected >= flagFrame) {
					lastSelected = flagFrame;
				}
			} else {
				if (lastSelected <= flagFrame) {
					lastSelected = flagFrame;
				}
			}
	
			lastAction += moveStepY;
	
			if (moveStepY > 0) {
				if (lastAction >= moveTargetY) {
					lastAction = moveTargetY;
				}
			} else {
				if (lastAction <= moveTargetY) {
					lastAction = moveTargetY;
				}
			}
	
			// Completion is judged on the major axis only. The snap to the target below absorbs
			// truncation of the minor step: diffY 10 over 3 steps gives 3413 each, and 3 steps
			// total 10239, one short of 10240.
			if (moveMajorAxis == 0) {
				if (lastSelected == flagFrame) {
					complete = true;
				}
			}
			if (moveMajorAxis == level) {
				if (lastAction == moveTargetY) {
					complete = true;
				}
			}
	
			if (complete) {
				position[0] = flagFrame >> 10;
				position[1] = moveTargetY >> 10;
	
				return true;
			} else {
				break;
			}
		}
	
		position[0] = lastSelected >> 10;
		position[1] = lastAction >> 10;
	
		return complete;
	}

	public static void initScore(int x, int y, int signType) {
		Sound.textLabel.setText("0");
		switch(signType)
		{
		// Both sign types use the same position. Any other value keeps the previous position.
		case 0:
		{
			scoreX = x;
			scoreY = y;
			break;
		}
		case 1:
		{
			scoreX = x;
			scoreY = y;
			break;
		}
			
		}
    
		bestScore = 0;
		score = 0;
		comboCount = 0;
	}

	public static void drawScore(Graphics g) {
	    // A score of 0 is not drawn.
	    if (score != 0)
	    {
	    	Sound.textLabel.draw(g, String.valueOf(score), scoreX, scoreY + Sound.textLabel.getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
	    }
	}

	public static void addScore() {
	    ++score;
	    ++comboCount;
	
	    // The score is capped at 99; comboCount is not capped.
	    if (score > 99) {
	    	score = 99;
	    }
	}

	public static int getScore() {
	    return score;
	}

	public static void resetScore() 
	{
	    // The best score is kept before the reset.
	    if (score > bestScore) {
	    	bestScore = score;
	    }
	
	    score = 0;
	}

	public static void initBullets(int maxBullets) {
		// Any previous pool is dropped before the new one is built.
		if (bullets != null) {
			clearBullets();
		}
	
		bullets = new Sprite[maxBullets];
	
		for (int i = 0; i < bullets.length; i++) {
			bullets[i] = new Sprite();
			// A slot of -1 marks a free bullet.
			bullets[i].slot = -1;
		}
	}

	/**
	 * Leaves the entries null, so initBullets must run again before any update, draw or fire.
	 */
	public static void clearBullets() {
	    for (int i = 0; i < bullets.length; i++) {
	    	bullets[i] = null;
	    }
	}

	public static void updateBullets(int dt)
	{
		for (int i = 0; i < bullets.length; i++) {
		   // Finished sprites are returned to the pool.
		   if(bullets[i].slot != -1 ){
			   if(bullets[i].isDone()) {
				   bullets[i].slot = -1;
			   } else {
				   bullets[i].update(dt);
			   }
		  }
		}
	}

	public static void drawBullets(Graphics g) 
	{
		for (int i = 0; i < bullets.length; i++) {
		   if(bullets[i].slot != -1 ){
			   bullets[i].paint(g);
		   }
		}
	}

	public static void fireBullet(int x, int y, int patternId, int frame2, int animId)
	{
		// The first free bullet is used. When the pool is full, the shot is ignored.
		for (int i = 0; i < bullets.length; i++) { 		
			if (bullets[i].slot == -1) {
				bullets[i].setFrames(patternId, frame2);
				bullets[i].setAnimation(animId, 0,false);
				bullets[i].setPosition(x, y);
				 break;
			}
		}
	}

	public static void fireBulletDelayed(int x, int y, int frame1, int frame2, int frame3,int delay) {
		for (int i = 0; i < bullets.length; i++) { 		
			if (bullets[i].slot == -1) {
				int patternID = 57;
				bullets[i].setFrames(patternID, 0);
				int animID = 9;
				// delay becomes the starting frame of animation 9. frame1 to frame3 are not read.
				int animFrame = delay;
			
				bullets[i].setAnimation(animID, animFrame,false);
				bullets[i].setPosition(x, y);
				 break;
			}
		}
	}

	public static void initBanner(int buttonNum, int rightLoop, int upLoop, int sizeUP, int downLoop, int sizeleft,
			int sizeRight, int sizeDOWN, int interval, int BUTTON_BOTTOM_CENTER, int BUTTON_BOTTOM_LEFT
			, int BUTTON_BOTTOM_RIGHT,int AnimDefault, int speed)
	{
        banner = new Sprite();
        banner.setFrames(55,0);
        
        
        moveDown = 8;
        moveRight = 11;
        moveUp = 9;
        moveLeft = 10;
        
        banner.setAnimation(moveDown,0,false);
		banner.reset();
		// Sprite.bounds is static and shared, so each width is read right after its own reset,
		// before the next animation is set. The +1 makes the width inclusive: bounds 10 to 19 give
		// 10.
		widthDown = (Sprite.bounds[2]-Sprite.bounds[0]) + 1 ;
   		banner.setAnimation(moveRight,0,false);
		banner.reset();
		widthRight = (Sprite.bounds[2]-Sprite.bounds[0]) + 1 ;
    
		// slotCount, slotFieldCount and slotStateIndex must already be set. A state of -1 marks a
		// free slot.
		slot2D = new int[slotCount][slotFieldCount];
        
		for(int i = 0; i < slot2D.length; ++i)
		{
			slot2D[i][slotStateIndex] = -1;
		}
		
		widthLeft = interval;
		heightRight = 224;
		loopDown = 3;
		loopLeft = 4;
		countUp = 0;
		banerNow = false;
	}
}
