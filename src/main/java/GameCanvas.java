import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that also runs the frame loop. Nearly all game state lives in static fields,
 * so only one instance is meant to be active at a time. paint() dispatches on mode, and run()
 * requests one repaint roughly every 100 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int bannerX;
   public static int bannerY2;
   private static boolean running = true;
   public static long startTime = 0L;
   public static long lastTime = 0L;
   public static int mode = 1;
   public static int phase2 = 0;
   public static boolean running2 = true;
   private static Graphics graphics;
   public static boolean animating;
   public static boolean paused;
   private static boolean exitRequested = false;
   public static short[] charWidths;
   public static byte[] byteBuffer;
   public static int loadStage;
   public static boolean hasEnoughMemory;
   public static byte[][] cupBytes;
   public static int[][] cupPixels;
   public static int[] cupWidths;
   public static int[] cupShifts;
   public static Entity currentLayer;
   public static int[] intBuffer;
   public static int[][] tileMap;
   public static String[] labels;
   public static short[] cacheSlots = new short[20];
   public static int cacheIndex = 0;
   public static byte[][] board;
   private static int cursorRow;
   private static int cursorCol;
   private static int colMin;
   private static int colMax;
   private static int[] intValues = new int[4];
   private static byte[] dataRecord;
   private static byte[] saveBuffer3;
   public static int mode2;
   public static int counter = 101;
   private static boolean confirmed;
   private static boolean ready;
   private static int frameIndex;
   private static boolean flagG;
   private static int selectedKeyCode;
   private static int drawX;
   public static int boardSize3 = 9;
   public static int scrollOffset = 0;
   private static Image imgBar;
   private static Image iconImage;
   private static Image panelImage;
   private static Image boardImage;
   private static Sprite labelOne = new Sprite();
   private static Image arrowImage;
   private static Image bannerImage;
   private static Image imgArrowUp;
   private static Image imgArrowDown;
   private static Image imageIcon;
   private static Image bannerImage2;
   private static Image fontImage;
   private static Image backdropImage;
   private static Sprite activeLayer = new Sprite();
   private static Sprite defaultFont = new Sprite();
   private static Sprite badgeSprite = new Sprite();
   private static Image cursorImage;
   private static Image imgIcon;
   private static Image highlightImage;
   private static Image backgroundImage;
   private static Image iconsImage;
   public static Graphics backGraphics;
   public static Graphics hudScreen;
   public static Graphics backBuffer;
   public static Graphics screenGraphics;
   public static int gameStage = 0;
   public static boolean cursorBlink = true;
   private static int drawY = 101;
   private static int frameCounter;
   private static int currentGroup;
   private static int lastCursor;
   private static int cursorSubRow;
   private static int cursorSubCol;
   private static int difficultyIndex = 1;
   private static int activeTab = 0;
   private static int[] indexMap = new int[2];
   public static int compareIndex = -1;
   public static int frameSkip2;
   public static boolean muted;
   public static boolean boardDirty = false;
   public static byte[] keyMap;
   public static byte[] cellState;
   public static int extraSlots = 3;
   /**
    * Static initializers run in textual order, so colCount copies extraSlots (3) and shownLines
    * then copies colCount, giving 3 for both. Reordering these declarations would leave the later
    * ones at 0.
    */
   public static int colCount = extraSlots;
   public static int shownLines = colCount;
   public static int[] capturedList = new int[3];
   public static byte[] initialRowMap;
   private static int visibleRows = 0;
   private static int scrollY = 0;
   private static int drawY2 = 0;
   private static boolean borderVisible = false;
   public static String currentText;
   public static int hintIndex = -1;
   private static int inputDelay = 0;
   private static int textWidth = 0;
   private static boolean clipEnabled = false;
   public static int clipX;
   public static int clipWidth;
   public static int scrollTop = 0;
   public static String appProperty;
   public static String[] messageLines = null;
   private static boolean confirmed2 = true;
   private static boolean dialogClosing = false;
   public static byte[][][] layerData;
   private static int[] levelIndex = new int[3];
   public static int animStep = 0;
   public static int offsetY = 0;
   public static int fadeStep = 0;
   public static int baseX = 0;
   public static boolean captionPending;
   public static int currentLevel = 0;
   public static int[][] gridValues = new int[3][6];
   public static int[][] polyY = new int[3][6];
   private static int barValue = 5;
   private static int barMax = 14150576;
   private static int boxX = 2;
   private static int boxWidth = 123;
   public static byte compareMask = 0;
   private static int sinScale = 128;
   private static int cosScale = 222;
   public static int cursorX2 = 0;
   public static int cursorY = 0;
   public static int maxTurns = 5;
   public static int animationTick;
   private static boolean menuFlag = false;
   public static boolean isFinished = false;
   private static int rankIndex = 0;
   public static int pairIndex;
   private static int difficulty3 = 2;
   public static int forcedRow = 5;
   public static int phase = 5;
   public static String[] hintLines = new String[2];
   public static boolean dirty = false;
   public static boolean gameOver = false;
   private static int lastSelection = 0;
   public static int savedPoints = 0;
   public static int savedBonus = 0;
   private static boolean needsRedraw = false;
   private static int[] visibleItemIds;
   private static int savedX = -4;
   private static int savedY = 8;
   public static int cityId;
   public static long lastStateTime;
   private static long backBuffer_;
   public static int boardSize;
   public static int currentAmount;
   public static int pendingCount;
   public static int totalCount;
   public static int animTick;
   public static int lapTime;
   private static int slideOffset;
   private static boolean isTimerOn;
   private static boolean dialogOpen;
   private static int entityX;
   private static int entityY;
   public static int cursorX;
   public static int cursorY2;
   private static int pageStart;
   private static int pageEnd;
   private static int pageLength;
   private static boolean skipFrame;
   private static boolean needsClear;
   private static Entity lastEntity;
   private static boolean resetFlag;
   private static int trackX;
   private static int trackY;
   private static int trackW;
   private static int trackH;
   private static int trackMin;
   private static int trackMax;
   private static int trackStep;
   public static boolean menuOpen;
   public static int turnCount;
   public static boolean menuDirty;
   public static byte[] mapData;
   public static Image backImage;
   public static Graphics backBuffer2;
   public static Sprite engine;
   public static Sprite layerB;
   private static int gridLeft;
   private static int gridTop;
   private static int gridRight;
   private static int gridBottom;
   public static boolean helpShown;
   public static byte[][] tileFrames = new byte[8][];
   public static int bestScore = 0;
   public static int baseIndex = 0;
   public static int ammo = 8;
   public static long nextUpdateTime = 0L;
   public static int coins;
   public static int powerUp;
   public static byte[] cellGrid = new byte[1000];
   public static short[] cellOrder = new short[1000];
   public static int cellCount;
   public static Image[] imageFrames;
   public static int[] glyphIndices;
   public static int[] paletteScale;
   public static int difficulty = 3;
   public static int eventState = 2;
   public static int eventFlag = 2;
   public static int colorIndex = 4;
   /**
    * Particle state is kept in parallel arrays of 60 entries, so the same index refers to one
    * particle in every array.
    */
   public static final short[] particleX = new short[60];
   public static final short[] particleY = new short[60];
   public static final byte[] particleVelX = new byte[60];
   public static final byte[] particleVelY = new byte[60];
   public static int focusY;
   public static int focusWidth;
   public static final int[] particleColors = new int[60];
   private static int frameSkip;
   public static boolean showingDialog;
   public static int[] spriteSlots = new int[20];
   public static int frameIndex2;
   public static boolean isBubbleOn = false;
   private static boolean drawPanels = true;
   public static String caption = null;
   private static StringBuffer logBuffer = new StringBuffer();
   private static int barX = 0;
   private static int barWidth;
   public static long nameExpiry = 0L;
   public static boolean isNameShown = false;
   private static boolean hasExtraA;
   public static boolean soundOn = true;
   private static boolean hasExtraB = false;
   public static String currentName = null;
   public static int areaX;
   public static int areaY;
   public static int areaWidth;
   public static int animFrame;
   public static int cellHeight;
   public static int lastKey;
   public static int bannerX2;
   public static int bannerY;
   public static int bannerWidth;
   public static int boardTop;
   public static int blinkFrame;
   public static int pageCount2 = 0;
   public static boolean sliderRight = true;
   public static int moveCount;
   public static boolean sliderVisible = false;
   public static final byte[] charSpacing = new byte[]{2, 1, 1};
   public static byte[] fontHeights = new byte[3];
   public static byte[] fontBaselines = new byte[3];
   public static int columnOffset;
   private static short[] itemSlots;
   public static int leftBound;
   public static int boardSize2;
   public static int currentValue;
   public static boolean ringWrapped;
   private static short[] packetBuffer = new short[228];
   private static int packetLength;
   public static boolean blinkOn = true;
   public static boolean timerExpired;
   private static int replayCount = 0;
   private static long[] lastKeyTime = new long[18];
   public static int busy = 0;
   public static int columnOffset2 = 0;
   private static int heldMask = 0;
   public static int gridStart;
   public static int gridEnd;
   public static int hintSlot;
   public static int bottomLimit;
   private static int[] keyQueue = new int[6];
   private static long[] keyTimes = new long[6];
   private static byte queueTail;
   private static byte queueFront;
   public static int cellScale = 4;
   public static int screenId;
   public static int cellBorder = 0;
   public static int colorA = 0;
   public static int colorRim = 0;
   private static boolean blinkFlag;
   private static Random random = new Random();
   public static int formCount = 0;
   public static byte[] formData;
   public static short[][] hitCounts = new short[2][12];
   private static int dataLength;
   private static byte[] logEntries = new byte[600];
   public static byte[] dbData;
   public static byte[] indexTableA;
   public static byte[] fieldOffsets;
   private static String[] codeNames;
   private static String[] labels2 = new String[2];
   private static String[] descriptions;
   public static String[] hints = new String[2];
   public static String[][] cardNames = new String[2][16];
   public static String[] teamNames = new String[11];
   public static byte[][] compareBytes = new byte[2][8];
   public static byte[] cellData = new byte[384];
   private static byte[] pairOwners = new byte[2];
   public static boolean canAdvance = false;
   private static Player[] musicPlayers;
   private static int currentMusic;
   public static int difficulty2;
   private static byte[] cardIds;
   private static int timeRemaining = 300000;
   private static boolean timerRunning;
   private static boolean timerActive;
   public static final byte[] bitmapData = new byte[693];
   private static byte[][] cellStates = new byte[32][8];
   private static byte[] pairOrder = new byte[32];
   private static byte[] groupOffsets;
   public static short[] hitBoxes;
   private static byte[] cardFlags = new byte[32];
   private static byte[] optionFlags = new byte[10];
   private static short[][][] tileData;
   private static short[] ratingsA = new short[16];
   private static short[] colBonus = new short[16];
   private static short[] extraBonus = new short[11];
   private static byte primaryWeight;
   private static byte otherCount;
   private static int stage = 0;
   private static int flickPhase = 0;
   private static int focusSlot = 0;
   private static int targetPiece = 0;
   private static byte[] candidateList = new byte[64];
   private static int logSize = 0;
   private static byte defaultWeight = 0;
   private static boolean blockedFlag;
   private static int boardCells = 0;
   private static int selectedRowIndex = 0;
   private static int gameMode = 0;
   private static boolean awaitingInput = false;
   private static boolean placeLocked = false;
   private static boolean autoRepeat = false;
   private static int autoCounter = 0;
   private static int bonusValue = 6;
   private static int freeSlots = 0;
   private static int boardVariant = 0;
   private static int difficultyLevel;
   private static boolean firstPlayer;
   public static int gameTimer;
   public static int pageCount;
   private static int cheatTimer = 511;
   public static boolean inPlayMode = true;
   public static RecordStore saveStore = null;
   private static byte[] saveBuffer;
   private static boolean hasCards;
   private static byte[][] matchTable;
   private static byte[] cornerIndices;
   private static int bestIndex = 0;
   public static int focusIndex = 0;
   private static byte[] saveBuffer2 = new byte[306];
   private static byte[] cardCosts = new byte[306];
   private static int lastSaveSlot = 0;
   private static byte[] cardOptions = new byte[12];
   private static int cheatIndex;
   public static boolean cheatActivated;
   private static boolean debugMenuOpen;
   private static int[] cheatSequence = new int[]{1, 64, 64, 4, 1};
   private static int unlockIndex;
   private static boolean unlockActivated;
   private static boolean hidden;
   public boolean resumeNeeded;
   public int resumeState;
   public static String[] storeUrls;
   public static String[] wholeGameUrls;
   public static String[] bonusSiteUrls;
   private static boolean altIconSet;
   private static Image[] menuIcons = null;
   private static int menuPage = 0;
   private static int confirmFlag = 0;
   private static int itemCount = 0;
   private static int blinkPhase = 0;
   private static int cursorRow2 = 1;
   private static int[] gameIndexMap = null;
   private static int[] bonusIndexMap = null;
   private static int[] gameTextIds = new int[]{343, 350, 351, 352, 359};
   private static int[] bonusTextIds = new int[]{344, 353, 354, 355, 360};
   private static int[] pageTextIds = new int[]{293, 294, 295};
   private static int[] pageEnabled = new int[]{0, 0, 0, 0, 0, 0, 0};
   private static boolean bannerVisible = true;
   private static int animTick2 = 0;
   public static boolean extendedMenu = true;
   public static Sprite bannerView;

   static {
      byte[] firstOffsets = {30, 24, 37, 23, 32, 24, 29};
      byte[] secondOffsets = {75, 71, 75, 73, 78, 77, 78};
      boolean[] enabledFlags = {false, true, true, true, false, true, true};
      short[] tileCodes = {176, 176, 135, 133, 132, 131, 130, 128};
      new StringBuffer();
      Font.getFont(64, 0, 8);
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&\u00c2"
            .length();
   }

   // Constructor - Initialize the game canvas
   public GameCanvas() {
      this.setFullScreenMode(true);
      initParticles();
   }

   // Convert isometric coordinates to screen coordinates
   public static void isoToScreen(int x, int y, int offset) {
      // Fixed-point transform. In each expression the "+" and "-" bind before ">>", so the sum is
      // shifted as a whole. The combined scale is 1/65536, and offset is subtracted before the
      // last shift, so it counts in 1/256 units. Example: x=65536, y=0, offset=0 gives
      // bannerX=816+232=1048 and bannerY2=264-77=187.
      bannerX = 816 + (((y * 218) >> 8) + ((x * 232) >> 8) >> 8);
      bannerY2 = 264 + (((y * 72) >> 8) + ((x * -77) >> 8) - offset >> 8);
   }

   // Convert screen coordinates to isometric coordinates
   public static void screenToIso(int x, int y) {
      // Inverse of the linear part of isoToScreen, with offset taken as 0. The divisor is minus
      // the determinant of that transform, 232*72+218*77=33490. The result is shifted by only 8,
      // so it comes back in 1/256 of isoToScreen's input units. Example: screen (1048,187) gives
      // bannerX=256, bannerY2=0, matching x=65536 above. Division truncates toward zero.
      bannerX = ((y - 264) * 218 - (x - 816) * 72 << 8) / -33490;
      bannerY2 = ((x - 816) * -77 - (y - 264) * 232 << 8) / -33490;
   }

   // Main game loop
   @Override
   public final void run() {
      long now = 0L;
      long previous = 0L;

      while (running) {
         // Idle while the canvas is hidden
         if (hidden) {
            // While hidden, the loop keeps spinning without repainting and does not advance
            // lastTime.
            Thread.yield();
            continue;
         }

         // Frame timing
         previous = now;

         // Waits until 100 ms have passed since the previous frame, which caps the loop at about
         // 10 frames per second. The now >= previous test also ends the wait if the clock steps
         // backwards. On the first pass previous is 0, so there is no wait.
         for (now = System.currentTimeMillis(); now < previous + 100L && now >= previous; now = System.currentTimeMillis()) {
            // Wait for next frame
            Thread.yield();
         }

         // Redraw the frame
         this.repaint();
         this.serviceRepaints();
         // Counts loop iterations, not milliseconds.
         lastTime++;
      }

      // Cleanup when game loop ends
      GloftRF07.midlet.destroyApp(true);
      // destroyApp runs only after the loop sees running go false, and the midlet reference is
      // dropped after that call.
      GloftRF07.midlet = null;
   }

   // Cleanup and release resources.
   private static void shutdown() {
      try {
         // Cleanup failures are swallowed so that running is still cleared and the frame loop can
         // exit.
         releaseResources();
      } catch (Exception ignored) {
         // Ignore cleanup exceptions
      }
      running = false;
   }

   // Set the current screen/mode of the game.
   public static void setScreen(int newMode) {
      mode = newMode;
      // phase2 counts frames since the last screen change. Mode 1 relies on phase2 being 0 to load
      // the logo on the first frame.
      phase2 = 0;

      if (newMode == 6) {
         // Pick three distinct levels, never level 13
         int index = 0;

         // Rejection sampling for three distinct entries in levelIndex. randomRange(0, 21) must be
         // able to yield at least three values other than 13, or this loop never ends.
         while (index < 3) {
            int level;

            do {
               level = randomRange(0, 21);
            } while (level == 13);

            int i = 0;

            while (i < index && levelIndex[i] != level) {
               i++;
            }

            // i reaching index means the level is not already among the chosen ones.
            if (i == index) {
               levelIndex[index++] = level;
            }
         }
      } else if (newMode == 9) {
         currentGroup = 1;
      }
   }

   // Clear screen with specified color.
   private static final void clearScreen(int color) {
      // Resets the clip to the full 128x149 area first, so a clip left by earlier drawing cannot
      // restrict the fill.
      graphics.setClip(0, 0, 128, 149);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 128, 149);
   }

   // Main rendering method.
   @Override
   public final void paint(Graphics g) {
      int index;
      // paused is set for the whole of paint and cleared only at the end, so a paint that arrives
      // while one is running returns without drawing.
      if (paused) {
         return;
      }
      // Skip re-entrant paints until this one has completed.
      paused = true;
      graphics = g;
      updateInput();

      switch (mode) {
         case 1:
            clearScreen(0);

            if (phase2 == 0) {
               try {
                  // The logo is loaded once, on the first frame of this screen. Later frames
                  // redraw the cached panelImage and advance loading through initStage. Anchor 17
                  // is HCENTER|TOP.
                  panelImage = Image.createImage("/logo.png");
                  g.drawImage(panelImage, 64, 58, 17);
                  System.gc();
               } catch (Exception ignored) {
               }
            } else {
               g.drawImage(panelImage, 64, 58, 17);
               drawProgressBar(42, 109, 43, phase2, 31);
               initStage();
            }
            break;

         case 2:
            drawScreen();
            break;

         case 3:
            loadLevel();
            // Loading and the switch to play both happen within a single frame.
            setScreen(4);
            break;

         case 4:
            // startTime counts play frames. Message timing compares it against
            // GameState.messageEndTime.
            startTime++;
            if (cheatActivated) {
               updateCheatMenu();
               if (debugMenuOpen) {
                  break;
               }
            }

            if (screenId == 6) {
               if (isActiveKey(4096)) {
                  GameState.messageActive = false;
                  if (gameStage < 2) {
                     screenId = 0;
                     setScreen(3);
                     GameState.showEvent(11, 0, -1, -1);
                  } else {
                     prepareMenu();
                     counter = 131;
                     GameState.messageActive = true;
                  }
               }
            } else if (isActiveKey(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13
                  && GameState.state != 14 && GameState.state != 9
                  && (GameState.state != 1 || GameState.subState != 0)) {
               setScreen(2);
               setScreen2(3);
               dirty = true;
               gameOver = false;
            }

            if (screenId == 6 && !GameState.messageActive && isActiveKey(8192) && GameState.state == 0) {
               GameState.messageActive = true;
               // 0x2000 is the same bit as the 8192 mask tested just above. It is cleared here
               // after the message is reopened.
               columnOffset2 &= ~0x2000;
            }

            if (!GameState.messageActive && screenId == 6
                  && (GameState.state == 0 || GameState.state == 2 && GameState.subState == 5 || GameState.state == 1)) {
               GameState.update();
            }

            if (GameState.messageActive && mode != 5) {
               // A message closes on any key once its end time has passed. Messages 282 and 271
               // instead close only on the 8192 key on screen 6.
               if (startTime > GameState.messageEndTime && isAnyKeyDown() && GameState.messageId != 282
                     && GameState.messageId != 271
                     || isActiveKey(8192) && screenId == 6
                     && (GameState.messageId == 282 || GameState.messageId == 271)) {
                  GameState.messageActive = false;
                  GameState.messageClosedAt = startTime;
                  closeMessage();
               }
               // While a message is shown, units, effects and camera are drawn but not updated.
               // The break also skips the HUD, overlay and cursor.
               renderView(cursorX, cursorY2);
               drawUnits();
               drawEffects();
               drawMessage();
               break;
            }

            updateUnits();
            updateEffects();
            updateCamera(false);
            renderView(cursorX, cursorY2);
            // animating is true only while units and effects are drawn on the normal play path,
            // not on the message path above.
            animating = true;
            drawUnits();
            drawEffects();
            animating = false;

            if (hasExtraB && cityId != 99
                  && (GameState.state == 0 && screenId != 5 || GameState.state <= 7 && GameState.state > 0
                        || GameState.state == 8 && GameState.subState == 9)
                  && screenId != 2 && screenId != 6) {
               drawHint();
            }

            // The ground layer is drawn after units and effects, so it paints over them. The
            // marker layer is added only when soundOn is set and state is not 8.
            if (GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.subState > 5
                  || GameState.stateCounter >= 10010) {
               Entity.groundLayer.draw(g, cursorX, cursorY2, Terrain.tiles);
               if (soundOn && GameState.state != 8) {
                  Entity.markerLayer.draw(g, cursorX, cursorY2, GameState.markers);
               }
            }

            drawHud();
            drawOverlay();
            drawCursor();
            break;

         case 5:
            loadStage();
            drawProgressDialog();
            break;

         case 6:
            updateStage();
            drawDetailScreen();
            break;

         case 8:
            g.drawImage(imgBar, 0, 0, 0);
            // Anchor 36 is BOTTOM|LEFT, so y=149 places the image against the bottom edge.
            g.drawImage(iconImage, 0, 149, 36);
            // The prompt is visible 5 frames out of every 10, about half a second on and half off
            // at the loop's rate.
            if (phase2 % 10 < 5) {
               drawLocalizedText(g, 222, 64, 133, 1, 1, 0);
            }

            if (isAnyKeyDown()) {
               setScreen(2);
               setScreen2(counter);
               // Both images are dropped before the icons load, and the temporary 19072-int
               // intBuffer is released afterwards. The sleeps run on the paint call, so this frame
               // takes at least 600 ms.
               imgBar = null;
               iconImage = null;

               System.gc();

               try {
                  Thread.sleep(200L);
                  intBuffer = new int[19072];
                  iconsImage = loadImage(getString(341), 1);
                  System.gc();
                  Thread.sleep(200L);
                  System.gc();
                  Thread.sleep(200L);
                  intBuffer = null;
               } catch (Exception ignored) {
               }
            }
            break;

         case 9:
            if (dirty) {
               clearScreen(0xFFFFFF);
            } else {
               clearScreen(0x140D);
            }

            drawPanel(5, 47, 116, 48, 7, 0xD7EBB0, 1);
            g.setColor(0xFFFFFF);
            drawLocalizedWrapped(268, 64, 57, 10, 1, 1, 0, -1);
            g.setColor(0);
            // Two stacked rectangles draw a one-pixel border around the highlight. Rows are 11
            // pixels apart, starting at y=76.
            g.fillRect(6, 76 + currentGroup * 11 - 3, 115, 10);
            g.setColor(0xFFA400);
            g.fillRect(7, 76 + currentGroup * 11 - 2, 114, 9);
            index = 0;

            while (index < 2) {
               drawLocalizedText(g, 134 + index, 64, 76 + index * 11, 1, 1, index == currentGroup ? 1 : 0);
               index++;
            }

            drawLocalizedText(g, 12, 123, 141, 1, 2, 0);
            if (isActiveKey(17)) {
               // currentGroup is only ever 0 or 1 here, so 1 - currentGroup toggles between the
               // two options.
               currentGroup = 1 - currentGroup;
            }

            if (isActiveKey(8448)) {
               // canAdvance is true only when the first option, index 0, is the one confirmed.
               canAdvance = currentGroup == 0;
               playTrack(8);
               setScreen(8);
               running2 = false;
            }
            break;
      }

      // phase2 advances on every paint, whatever the mode, and setScreen resets it to 0.
      phase2++;
      if (dirty) {
         // Both players' units arrays must hold at least 11 entries.
         for (index = 0; index < 11; index++) {
            GameState.playerOne.units[index].elapsed++;
            GameState.playerTwo.units[index].elapsed++;
         }
      }

      paused = false;
   }
}
