import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that is also a Runnable. Almost all of its state is static, so every instance shares
 * one game state.
 */
public final class GameUtil extends Canvas implements Runnable {
  private int dimensions;
  private static String[] lines;
  private static boolean loaded;
  private static Sprite cache;
  private static int activeMenuId;
  private static int dragOffset;
  private static boolean effectsActive;
  private static Sprite bannerSprite;
  private static boolean paused;
  private static DisplayHost canvas;
  public static Game_TST_2P game;
  private static boolean debugMode;
  private static boolean dirty;
  private static boolean paused2;
  public static int canvasHeight;
  public static int canvasWidth;
  private static boolean canvasResizable;
  private static Image offscreenImage;
  private static long frameStartMillis;
  private static long frameInterval;
  private static Thread gameThread;
  private static String cheatCode;
  public static boolean demoMode;
  private static String demoModeFlag;
  private static boolean needsClear;
  private static boolean[] flagArray;
  public static char[][] slotNames;
  public static byte[][] ingredientStock;
  private static byte[] bestRecords;
  public static byte blockSize;
  private static int currentMusicId;
  private static boolean hasSave;
  private static int pendingScene;
  private static Random random;
  private static int fadeStep;
  public static boolean hardMode;
  private static Sprite activeMenu;
  private static Sprite activeDialog;
  private static int leftArrowX;
  private static int leftArrowY;
  private static int panelWidthB;
  private static int panelHeightB;
  private static int leftArrowIndex;
  private static int rightArrowIndex;
  private static int arrowTimer;
  private static int dotCount;
  public static BaseCanvas currentScreen;
  private static boolean demoRunning;
  private static boolean interrupted;
  static short[][][] groupFirst;
  private static int animTick;
  public static int selectedLevel;
  public static int currentPlayer2;
  public static int listIndex;
  public static int currentScreen2;
  private static boolean alreadyShown;
  private static int boxX;
  private static int boxY;
  private static int barScale;
  private static int boardCenterX;
  private static int boardCenterY;
  private static GameUtil nextScreen;
  private static GameUtil activeCanvas;
  private static int comboCount3;
  public static int currentBankIndex;
  private static int charIndex;
  private static boolean confirmExit;
  public static boolean animating;
  private static Sprite background3;
  private static Sprite buttonDown;
  private static Sprite buttonLeft;
  private static Sprite buttonRight;
  private static Sprite buttonCancel;
  private static Sprite buttonMenu;
  private static Sprite arrowSprite;
  private static Sprite bannerSprite2;
  private static Sprite buttonSound;
  private static Sprite buttonBack;
  private static Sprite[] buttonList;
  private static Sprite confirmButton;
  private static Sprite caret;
  public static final int[] buttonOffsets;
  private static int cookSpeed;
  private static int headerY;
  private static int listX;
  private static int listY;
  private static int framePosX;
  private static int framePosY;
  private static int dragIndex;
  private static int dropIndex;
  private static boolean noMovesLeft;
  private static boolean bonusAvailable;
  private static int[][] labelKeys;
  private static int[] frameSets;
  private static int[] selectorX;
  private static int[] selectorY;
  private static int[] buttonSlots;
  private static int letterIndex;
  public static char[] keyBuffer;
  private static char[] extraChars;
  private static final int[] labelIds;
  private static int inputMode;
  private static int progressPercent;
  private static char[] headerChars;
  private static char[] footerChars;
  private static Sprite fadeOverlay;
  private static int panelX;
  private static int panelY;
  private static int panelWidth;
  private static int panelHeight;
  public static boolean inputLocked;
  private static boolean frameDone;
  private static Sprite blinkPrompt;
  private static Sprite backPanel;
  private static String messageText;
  private static int messageX;
  private static int messageY;

  // Draws the current screen, then the panel overlay and the soft-key labels.
  public static void render(Graphics graphics) {
    // Nothing is drawn unless debugMode is set; it acts as the repaint request for one frame.
    if (!debugMode) {
      return;
    }
    try {
      Graphics target;
      // When the canvas is resizable, the frame is built in offscreenImage and copied to the
      // screen in one drawImage at the end.
      if (canvasResizable && offscreenImage != null) {
        target = offscreenImage.getGraphics();
      } else {
        target = graphics;
      }
      // The full clear runs once and resets itself. Screens 9-13 set it again, so the next frame
      // starts from a cleared canvas.
      if (needsClear) {
        clipToCanvas(target);
        fillScreen(target, 6182262);
        needsClear = false;
      }
      // Drawing holds the monitor of game, so code synchronized on the same object waits until the
      // frame is drawn.
      synchronized (game) {
        Graphics gfx = target;
      drawScene: {
          // Screens below 100 draw here, except 32, and except 33 once alreadyShown is set. Those
          // two, and 100, 101 and 106, are drawn by the else branch. Any other value of 100 or
          // more draws no scene.
          if (currentScreen2 < 100 && currentScreen2 != 32 && (currentScreen2 != 33 || !alreadyShown)) {
            switch (currentScreen2) {
              case 2:
              case 3:
              case 5:
                {
                  clipToCanvas(gfx);
                  fillScreen(gfx, 6182262);
                  gfx.setColor(16777215);
                  String dots = ".";
                  // This yields dotCount + 1 dots; dotCount 2 draws "...".
                  for (int i1 = 0; i1 < dotCount; i1++) {
                    dots = new StringBuffer().append(dots).append(".").toString();
                  }
                  gfx.drawString(dots, canvasWidth / 2, canvasHeight / 2, 17);
                  break;
                }
              case 9:
              case 10:
              case 11:
                fillScreen(gfx, 6182262);
                needsClear = true;
                if (activeCanvas != null) {
                  activeCanvas.drawImage(gfx, boxX, boxY);
                }
                break;
              case 12:
                fillScreen(gfx, 6182262);
                needsClear = true;
                nextScreen.drawImage(gfx, boardCenterX, boardCenterY);
                break;
              case 13:
                {
                  fillScreen(gfx, 6182262);
                  needsClear = true;
                  gfx.setColor(6182262);
                  nextScreen.drawImage(gfx, boardCenterX, boardCenterY);
                  // Shifting binds looser than multiplying, so this is ((height * barScale) * 4) /
                  // 30000 + 1. For height 150 and barScale 500 it gives 11 lines per band;
                  // barScale 0 still draws one line.
                  int steps = (nextScreen.frameHeight() * barScale << 2) / 1000 / 10 / 3 + 1;
                  for (int row = 0; row < 10; row++) {
                    int lineWidth = nextScreen.frameWidth();
                    int rowY = boxY + nextScreen.frameHeight() * row / 10;
                    for (int step = 0; step < steps; step++) {
                      gfx.drawLine(boxX, rowY + step, boxX + lineWidth, rowY + step);
                    }
                  }
                  break;
                }
              case 33:
              case 48:
              case 52:
                {
                  if (currentScreen2 == 33 && !isPreviousStateSet()) {
                    break;
                  }
                  background3.setPosition(0, 0);
                  background3.setFrame(0, 0, true);
                  background3.draw(gfx);
                  Sound.TextLabel.drawLabel(gfx, readString(570360109), canvasWidth / 2, 20, 17);
                  if (!isPreviousStateSet()) {
                    buttonBack.setPosition(0, 0);
                    buttonBack.draw(gfx);
                  }
                  if (comboCount3 == 1) {
                    gfx.setColor(16777215);
                    buttonBack.update();
                    // Sprite.bounds is read right after buttonBack.update(): index 0 is left and
                    // index 2 is right, minus 12 px of margin.
                    int barWidth = Sprite.bounds[2] - Sprite.bounds[0] - 12;
                    gfx.fillRect(canvasWidth / 2 - barWidth / 2, 185 + (10 + Sound.TextRenderer.lineHeight()) * selectedLevel, barWidth, Sound.TextRenderer.lineHeight());
                    for (int slot = 0; slot < 3; slot++) {
                      if (flagArray[slot]) {
                        // Names are zero-terminated inside a fixed-size buffer
                        int length = 0;
                        char[] name = slotNames[slot];
                        for (int c = 0; c < name.length; c++) {
                          if (name[c] == '\0') {
                            length = c;
                            break;
                          }
                        }
                        Sound.TextRenderer.drawAligned(gfx, String.valueOf(slotNames[slot]).substring(0, length), canvasWidth / 2, 185 + (10 + Sound.TextRenderer.lineHeight()) * slot, 0, 0, canvasWidth, canvasHeight, 17);
                      } else {
                        Sound.TextRenderer.drawAligned(gfx, readString(570360199), canvasWidth / 2, 185 + (10 + Sound.TextRenderer.lineHeight()) * slot, 0, 0, canvasWidth, canvasHeight, 17);
                      }
                    }
                    buttonMenu.setPosition(canvasWidth / 2, 185 + (10 + Sound.TextRenderer.lineHeight()) * selectedLevel + Sound.TextRenderer.lineHeight());
                    buttonMenu.draw(gfx);
                  }
                  break;
                }
              case 45:
                {
                  background3.setPosition(0, 0);
                  background3.setFrame(0, 0, true);
                  background3.draw(gfx);
                  bannerSprite2.setPosition(0, 0);
                  bannerSprite2.draw(gfx);
                  for (int p = 0; p < 4; p++) {
                    // A negative star count draws locked frame 15 over that selector.
                    if (Navigator.stars[p] < 0) {
                      background3.setPosition(selectorX[p], selectorY[p]);
                      background3.setFrame(15, 0, true);
                      background3.draw(gfx);
                    }
                  }
                  background3.setPosition(0, 0);
                  background3.setFrame(17 + currentPlayer2, 0, true);
                  background3.draw(gfx);
                  Sound.TextLabel.drawLabel(gfx, readString(570360240), canvasWidth / 2, 20, 17);
                  if (animating) {
                    buttonDown.setPosition(selectorX[currentPlayer2], selectorY[currentPlayer2]);
                    buttonDown.draw(gfx);
                    if (buttonDown.isFinished()) {
                      animating = false;
                    }
                  }
                  if (bannerSprite2.isFinished()) {
                    if (bonusAvailable) {
                      buttonRight.setPosition(canvasWidth / 2, headerY + Sound.TextRenderer.lineHeight() / 2);
                      buttonRight.draw(gfx);
                    }
                    String title = null;
                    // A currentPlayer2 outside 0-3 leaves title null for the calls below.
                    switch (currentPlayer2) {
                      case 0:
                        title = readString(570360307);
                        break;
                      case 1:
                        title = readString(570360183);
                        break;
                      case 2:
                        title = readString(570360210);
                        break;
                      case 3:
                        title = readString(570360306);
                        break;
                    }
                    Sound.TextRenderer.prepare(title);
                    Sound.TextRenderer.drawAligned(gfx, title, canvasWidth / 2, headerY, 0, 0, canvasWidth, canvasHeight, 17);
                    arrowSprite.setSequence(buttonOffsets[currentBankIndex], 0);
                    arrowSprite.setPosition(framePosX, framePosY);
                    arrowSprite.setFrame(0, 0, true);
                    arrowSprite.draw(gfx);
                    int itemX = listX;
                    int itemY = listY;
                    // Only levels up to one past the earned stars are unlocked
                    int min = Math.min(Navigator.stars[currentPlayer2] + 1, 3);
                    // Locked and unlocked entries advance itemY by the same amount, so spacing
                    // stays even.
                    for (int i = 0; i < Navigator.levelSizes[Navigator.currentLevel]; i++) {
                      if (i >= min) {
                        background3.setPosition(itemX, itemY + Sound.TextFont.lineHeight() / 2);
                        background3.setFrame(16, 0, true);
                        background3.draw(gfx);
                        itemY += cookSpeed + Sound.TextFont.lineHeight();
                      } else {
                        Sound.TextFont.drawFont(gfx, new StringBuffer().append(readString(570360105)).append(" ").append(i + 1).toString(), itemX, itemY, 0, 0, canvasWidth, canvasHeight, 17);
                        itemY += cookSpeed + Sound.TextFont.lineHeight();
                      }
                    }
                    buttonMenu.setPosition(listX, listY + Sound.TextFont.lineHeight() + (cookSpeed + Sound.TextFont.lineHeight()) * listIndex);
                    buttonMenu.draw(gfx);
                  }
                  break;
                }
              case 46:
                paintBackground(gfx);
                inputLocked = false;
                break;
              case 47:
                {
                  background3.setPosition(0, 0);
                  background3.setFrame(0, 0, true);
                  background3.draw(gfx);
                  background3.setPosition(0, 0);
                  background3.setFrame(4, 0, true);
                  background3.draw(gfx);
                  Sound.TextLabel.drawLabel(gfx, readString(570360308), canvasWidth / 2, 20, 17);
                  if (matchesTarget()) {
                    if (!buttonSound.isFinished()) {
                      buttonSound.setPosition(0, 0);
                      buttonSound.draw(gfx);
                    } else {
                      background3.setPosition(0, 0);
                      background3.setFrame(6 + charIndex, 0, true);
                      background3.draw(gfx);
                      buttonSound.update();
                      int left = Sprite.bounds[0] + 10;
                      int top = Sprite.bounds[1] + 10;
                      int width = Sprite.bounds[2] - Sprite.bounds[0] - 20;
                      int height = Sprite.bounds[3] - Sprite.bounds[1] - 20;
                      // The text box is inset 10 px on every side, hence minus 20 in each size.
                      wrapText(readString(labelIds[charIndex]), width, height, null);
                      drawText(gfx, left, top);
                    }
                  }
                  for (int idx = 0; idx < 3; idx++) {
                    // The confirm button is drawn only over the selected slot, and only while
                    // confirmExit is set.
                    if (currentBankIndex == idx && confirmExit) {
                      buttonList[idx].setPosition(buttonSlots[idx], 280);
                      buttonList[idx].draw(gfx);
                      confirmButton.setPosition(buttonSlots[idx], 280);
                      confirmButton.draw(gfx);
                    } else {
                      buttonList[idx].setPosition(buttonSlots[idx], 280);
                      buttonList[idx].draw(gfx);
                    }
                  }
                  break;
                }
              case 49:
                {
                  background3.setPosition(0, 0);
                  background3.setFrame(0, 0, true);
                  background3.draw(gfx);
                  background3.setPosition(0, 0);
                  background3.setFrame(4, 0, true);
                  background3.draw(gfx);
                  buttonLeft.draw(gfx);
                  arrowSprite.setSequence(buttonOffsets[currentBankIndex], 0);
                  arrowSprite.setPosition(buttonSlots[currentBankIndex], 280);
                  if (arrowSprite.frameIndex != 0) {
                    arrowSprite.setFrame(0, 0, true);
                  }
                  arrowSprite.draw(gfx);
                  switch (comboCount3) {
                    case 0:
                    case 2:
                      // comboCount3 values 0 and 2 leave the whole drawScene block here. That
                      // skips the panel overlay below, but the soft keys after the block are still
                      // drawn.
                      break drawScene;
                    default:
                      {
                        // On-screen keyboard: A-Z, extra characters, then delete and OK
                        Sound.TextFont.drawFont(gfx, readString(570360300), canvasWidth / 2, 39, 0, 0, canvasWidth, canvasWidth, 17);
                        int x = 53;
                        int y = 86;
                        // The grid has 35 cells, 10 per row, with 4 extra pixels after every fifth
                        // cell. Cells 0-25 are 'A' plus i, and cells 26-34 read extraChars[0..8],
                        // so extraChars needs at least 9 entries. After the loop x is 127 and y is
                        // 140, so "^" (index 35) sits at 127,140 and "OK" (index 36) at 162,140.
                        for (int i = 0; i < 35; i++) {
                          if (i == letterIndex) {
                            caret.setPosition(x + 3, y + 6);
                            caret.draw(gfx);
                          }
                          if (i < 26) {
                            Sound.TextFont.drawFont(gfx, String.valueOf((char) (i + 65)), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                          } else {
                            Sound.TextFont.drawFont(gfx, String.valueOf(extraChars[i - 26]), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                          }
                          if ((i + 1) % 5 == 0) {
                            x += 18;
                          } else {
                            x += 14;
                          }
                          if ((i + 1) % 10 == 0) {
                            x = 53;
                            y += 18;
                          }
                        }
                        if (35 == letterIndex) {
                          caret.setPosition(x + 8, y + 6);
                          caret.draw(gfx);
                        }
                        Sound.TextFont.drawFont(gfx, String.valueOf("^"), x, y, 0, 0, canvasWidth, canvasHeight, 20);
                        x += 35;
                        if (36 == letterIndex) {
                          caret.setPosition(x + 6, y + 6);
                          caret.draw(gfx);
                        }
                        Sound.TextFont.drawFont(gfx, String.valueOf("OK"), x, y, 0, 0, canvasWidth, canvasWidth, 20);
                        Sound.TextRenderer.drawAligned(gfx, String.valueOf(keyBuffer), canvasWidth >> 1, 58, 0, 0, canvasWidth, canvasWidth, 17);
                        break;
                      }
                  }
                  break;
                }
              case 51:
                {
                  int offset = 0;
                  background3.setPosition(0, 0);
                  background3.setFrame(0, 0, true);
                  background3.draw(gfx);
                  background3.setPosition(0, 0);
                  background3.setFrame(25, 0, true);
                  background3.draw(gfx);
                  background3.update();
                  // Rows repeat every 48 px from y 65, and the highlight box is 28 px tall.
                  int rowTop = 65 + dropIndex * 48;
                  int boxLeft = Sprite.bounds[0] + 5;
                  int boxWidth = Sprite.bounds[2] - Sprite.bounds[0] + 1 - 10;
                  if (noMovesLeft) {
                    buttonRight.setPosition(canvasWidth / 2, 30 + Sound.TextRenderer.lineHeight() / 2);
                    buttonRight.draw(gfx);
                  }
                  String title = null;
                  switch (dragIndex) {
                    case 0:
                      title = readString(570360307);
                      break;
                    case 1:
                      title = readString(570360183);
                      break;
                    case 2:
                      title = readString(570360210);
                      break;
                    case 3:
                      title = readString(570360306);
                      break;
                  }
                  Sound.TextRenderer.drawAligned(gfx, title, canvasWidth / 2, 30, 0, 0, canvasWidth, canvasHeight, 17);
                  // setColor ignores the high byte, so this draws as 0xFFFFFF.
                  gfx.setColor(268435455);
                  gfx.fillRect(boxLeft, rowTop, boxWidth, 28);
                  for (int row = 0; row < countEmptyBlocks(dragIndex); row++) {
                    int ingredient = remapIndex(dragIndex, row);
                    buttonCancel.setSequence(frameSets[dragIndex], 0);
                    buttonCancel.setFrame(0, 0, false);
                    buttonCancel.setPosition(60, 65 + row * 48 + 14);
                    buttonCancel.update();
                    buttonCancel.setFrame(ingredient, 0, false);
                    int center = (Sprite.bounds[2] - Sprite.bounds[0] + 1) / 2;
                    Sound.TextFont.drawFont(gfx, readString(labelKeys[dragIndex][ingredient]), center + 60 + canvasWidth / 20, 65 + row * 48, 0, 0, canvasWidth, canvasHeight, 20);
                    // The y here equals 65 + row * 48 + 28, the bottom of the 28 px row box.
                    // Anchor 36 is BOTTOM|LEFT.
                    Sound.TextFont.drawFont(gfx, readString(570360216), center + 60 + canvasWidth / 20, 65 + (row + 1) * 28 + row * 20, 0, 0, canvasWidth, canvasHeight, 36);
                    // bestRecords is flat, with blockSize entries per group. For blockSize 6,
                    // dragIndex 2 and ingredient 3 it reads index 15.
                    Sound.TextFont.drawFont(gfx, String.valueOf(bestRecords[dragIndex * blockSize + ingredient]), center + 60 + canvasWidth / 20 + canvasWidth / 10 + Sound.TextFont.measure(readString(570360216)), 65 + (row + 1) * 28 + row * 20, 0, 0, canvasWidth, canvasHeight, 36);
                    buttonCancel.draw(gfx);
                  }
                  buttonMenu.setPosition(canvasWidth / 2, rowTop + 28);
                  buttonMenu.draw(gfx);
                  break;
                }
              case 53:
                paintMenuItems(gfx);
                break;
              case 55:
                paintMenu(gfx);
                break;
            }
          } else {
            Graphics layer = gfx;
            switch (currentScreen2) {
              case 32:
              case 33:
              case 100:
              case 101:
                currentScreen.draw(layer);
                break;
              case 106:
                BaseCanvas.drawTransition(layer);
                break;
            }
          }
          Graphics layer = gfx;
          if (inputLocked) {
            if (!frameDone) {
              // When the panel is not ready, this sleeps inside the synchronized block, so game
              // stays locked for the whole 85 ms.
              long sleepMillis = 85L;
              try {
                Thread.sleep(sleepMillis);
              } catch (InterruptedException e) {
              }
            } else {
              int px = panelX;
              int py = panelY;
              int pw = panelWidth;
              int ph = panelHeight;
              int sideY = py;
              int footerY = py;
              int gap = Sound.TextRenderer.lineHeight() + 2;
              int maxWidth = pw;
              if (footerChars != null) {
                // The footer goes one line (lineHeight + 2) above the panel and the header one
                // more line above. For py 200 and lineHeight 14 that gives 184 and 168.
                footerY -= gap;
                maxWidth = Math.max(maxWidth, Sound.TextRenderer.measureChars(footerChars));
              }
              if (headerChars != null) {
                sideY = footerY - gap;
                Math.max(maxWidth, Sound.TextRenderer.measureChars(headerChars));
              }
              switch (inputMode) {
                case 1:
                  if (currentScreen2 != 32 && currentScreen2 != 33) {
                    paintCurrentScreen(layer, px, py, pw, ph);
                    paintTextLines(layer, px, py, pw, ph);
                    if (currentScreen2 == 22 && demoMode) {
                      Sound.TextLabel.drawLabel(layer, readString(570360320), canvasWidth >> 1, canvasHeight >> 2, 0, 0, canvasWidth, canvasHeight, 17);
                    }
                  } else if (currentScreen2 == 32) {
                    if (!BaseCanvas.Effect.isFinished()) {
                      BaseCanvas.Effect.setPosition(0, 0);
                      BaseCanvas.Effect.draw(layer);
                    } else {
                      paintCurrentScreen(layer, px, py, pw, ph);
                      paintTextLines(layer, px, py, pw, ph);
                      paintHeaderFooter(layer, sideY, footerY);
                    }
                  } else if (currentScreen2 == 33 && !alreadyShown) {
                    if (!backPanel.isFinished()) {
                      paintCurrentScreen(layer, px, py, pw, ph);
                    } else {
                      paintCurrentScreen(layer, px, py, pw, ph);
                      paintTextLines(layer, px, py, pw, ph);
                      paintHeaderFooter(layer, sideY, footerY);
                    }
                  } else {
                    paintCurrentScreen(layer, px, py, pw, ph);
                    paintTextLines(layer, px, py, pw, ph);
                    paintHeaderFooter(layer, sideY, footerY);
                  }
                  break;
                case 2:
                case 5:
                  {
                    if (!alreadyShown) {
                      paintMainMenu(layer);
                    } else {
                      currentScreen.draw(layer);
                    }
                    fadeOverlay.draw(layer);
                    Graphics textGfx = layer;
                    if (messageText != null) {
                      if (currentScreen2 != 37 && currentScreen2 != 34 && currentScreen2 != 35) {
                        Sound.TextLabel.drawLabel(textGfx, messageText, messageX, messageY, 17);
                      } else {
                        Sound.TextRenderer.drawAligned(textGfx, messageText, messageX, messageY, 17);
                      }
                    }
                    paintTextLines(layer, px, py, pw, ph);
                    break;
                  }
                case 3:
                  // Progress bar
                  layer.setColor(15906560);
                  layer.drawRect(px, py, pw - 1, ph - 1);
                  // The fill is inset 2 px. Multiplying before dividing keeps precision: pw 104 at
                  // 50% gives 50 px.
                  layer.fillRect(px + 2, py + 2, (pw - 4) * progressPercent / 100, ph - 4);
                  // Once drawn, later frames skip the 85 ms wait.
                  frameDone = true;
                  break;
                case 4:
                  paintMainMenu(layer);
                  if (demoMode) {
                    Sound.TextLabel.drawLabel(layer, readString(570360320), canvasWidth >> 1, canvasHeight >> 2, 0, 0, canvasWidth, canvasHeight, 17);
                  }
                  // The prompt shows for 5 ticks, then hides for 5.
                  if (blinkPrompt.isFinished() && animTick / 5 % 2 == 0) {
                    Sound.TextFont.drawFont(layer, readString(570360282), canvasWidth / 2, canvasHeight - (Sound.TextFont.lineHeight() << 1), 0, 0, canvasWidth, canvasHeight, 17);
                  }
                  break;
              }
            }
          }
        }
        // Screens 34, 37 and 38 get text soft keys, and 14, 21 and 46 get none. Other screens get
        // icons while arrowTimer is above 0. An index of -1 means no icon on that side.
        if (currentScreen2 < 100) {
          if (currentScreen2 != 37 && currentScreen2 != 38 && currentScreen2 != 34) {
            if (currentScreen2 != 14 && currentScreen2 != 21) {
              Graphics layer = target;
              if (currentScreen2 != 46 && arrowTimer > 0) {
                clipToCanvas(layer);
                // Soft-key icons swap sides in hard mode
                if ((hardMode ? rightArrowIndex : leftArrowIndex) != -1) {
                  Sprite arrow;
                  (arrow = hardMode ? activeDialog : activeMenu).setPosition(leftArrowX / 2, canvasHeight - leftArrowY / 2);
                  arrow.draw(layer);
                }
                if ((hardMode ? leftArrowIndex : rightArrowIndex) != -1) {
                  Sprite arrow;
                  (arrow = hardMode ? activeMenu : activeDialog).setPosition(canvasWidth - panelWidthB / 2, canvasHeight - panelHeightB / 2);
                  arrow.draw(layer);
                }
              }
            }
          } else {
            Graphics layer = target;
            String leftText = "";
            Object placeholder = null;
            // The left label appears only when demoModeFlag is "2"; otherwise it is empty. Anchor
            // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, and hard mode swaps the sides.
            if (demoModeFlag.equals("2")) {
              leftText = readString(570360262);
            }
            String rightText;
            if (currentScreen2 == 38) {
              rightText = readString(570360241);
            } else {
              rightText = readString(570360198);
            }
            Sound.TextRenderer.drawAligned(layer, hardMode ? rightText : leftText, 0, canvasHeight, 36);
            Sound.TextRenderer.drawAligned(layer, hardMode ? leftText : rightText, canvasWidth, canvasHeight, 40);
          }
        }
      }
      // While paused2 is set, the target is painted white and the offscreen copy is not drawn to
      // the screen.
      if (paused2) {
        clipToCanvas(target);
        fillScreen(target, 16777215);
      } else if (canvasResizable && offscreenImage != null) {
        graphics.drawImage(offscreenImage, 0, 0, 0);
      }
      // This is cleared only after a frame finishes, so each time the flag is set, one frame is
      // painted. If an exception is thrown, this is skipped and the flag stays set.
      debugMode = false;
    } catch (Exception e) {
      // Any exception during drawing drops the thread reference instead of being rethrown.
      gameThread = null;
    }
  }

  protected static void stopGame(boolean killThread) {
    // The body runs only while dirty is false. Only killThread sets dirty, so calls with false
    // repeat the body every time, while paused2 is set on every call.
    if (!dirty) {
      if (killThread) {
        gameThread = null;
        dirty = true;
        interrupted = true;
      }
      // The playing music id is kept in pendingScene so resumeGame can restart it; this happens
      // only when hasSave is set.
      if (currentMusicId != -1 && hasSave) {
        pendingScene = currentMusicId;
        stopMusic();
      }
      demoRunning = true;
      fadeStep = 0;
      needsClear = true;
      frameDone = true;
    }
    paused2 = true;
  }

  protected static void resumeGame() {
    frameDone = true;
    // Resuming does anything only after stopGame(true) has set dirty.
    if (dirty) {
      dirty = false;
      interrupted = false;
      // On screen 32 the music is not restarted, and pendingScene keeps its value.
      if (currentScreen2 != 32 && pendingScene != -1) {
        playMusic(pendingScene, true);
        pendingScene = -1;
      }
      Object placeholder = null;
      long startValue = 0L;
      Object placeholder2 = null;
      // Frame timing restarts from now, with a 1000 ms interval, before the new thread runs.
      frameStartMillis = getTimeMillis();
      frameInterval = 1000L;
      (gameThread = new Thread(canvas)).start();
    }
  }
}
