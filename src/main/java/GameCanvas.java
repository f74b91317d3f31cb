import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
/**
 * Full-screen canvas that also runs the frame loop. Nearly all game state lives in static fields,
 * so only one instance is meant to be active at a time. paint() dispatches on mode, and run()
 * requests one repaint roughly every 100 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int projX;
   public static int projY;
   private static boolean running = true;
   public static long startTime = 0L;
   public static long lastTime = 0L;
   public static int mode = 1;
   /** Frame counter; used here for blinking. */
   public static int screenTicks = 0;
   public static boolean menuTrackPending = true;
   /** Shared graphics context used by the drawing helpers. */
   private static Graphics graphics;
   public static boolean animating;
   public static boolean paused;
   private static boolean exitRequested = false;
   public static short[] stringOffsets;
   public static byte[] byteBuffer;
   public static int loadStage;
   public static boolean hasEnoughMemory;
   public static byte[][] cupBytes;
   public static int[][] cupPalettes;
   public static int[] cupPaletteSizes;
   public static int[] cupShifts;
   public static Entity currentLayer;
   public static int[] intBuffer;
   public static int[][] palettes;
   public static String[] labels;
   public static short[] cacheSlots = new short[20];
   public static int cacheIndex = 0;
   public static byte[][] board;
   private static int cursorRow;
   private static int cursorCol;
   private static int colMin;
   private static int colMax;
   private static int[] intValues = new int[4];
   private static byte[] pauseMenuScreens;
   private static byte[] gameOverMenuScreens;
   public static int menuScreen;
   public static int nextMenuScreen = 101;
   private static boolean confirmed;
   private static boolean ready;
   private static int frameIndex;
   private static boolean competitionIntro;
   private static int selectedKeyCode;
   private static int competitionType;
   public static int mainMenuSize = 9;
   /** First visible row of the list drawn in mode 101. */
   public static int scrollOffset = 0;
   private static Image imgBar;
   private static Image iconImage;
   private static Image panelImage;
   private static Image boardImage;
   private static Sprite labelOne = new Sprite();
   private static Image arrowImage;
   private static Image imgArrowUp;
   private static Image imgArrowDown;
   private static Image clockImage;
   private static Image scoreImage;
   private static Image nameImage;
   private static Image backdropImage;
   private static Sprite activeLayer = new Sprite();
   private static Sprite defaultFont = new Sprite();
   private static Sprite badgeSprite = new Sprite();
   private static Image cursorImage;
   private static Image imgIcon;
   private static Image highlightImage;
   private static Image backgroundImage;
   private static Image iconsImage;
   public static Graphics clockGraphics;
   public static Graphics scoreGraphics;
   public static Graphics nameGraphics;
   public static Graphics screenGraphics;
   public static int gameStage = 0;
   public static boolean cursorBlink = true;
   private static int returnScreen = 101;
   private static int frameCounter;
   /** Index of the currently selected menu item. */
   private static int currentGroup;
   /** Last selected item, used to restart the cursor animation on change. */
   private static int lastCursor;
   private static int cursorSubRow;
   private static int cursorSubCol;
   private static int durationIndex = 1;
   private static int activeTab = 0;
   // [0] = player's team, [1] = current opponent
   private static int[] indexMap = new int[2];
   public static int swapIndex = -1;
   public static int squadScroll;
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
   private static int listRowY = 0;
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
   private static boolean firstLoad = true;
   private static boolean dialogClosing = false;
   public static byte[][][] layerData;
   private static int[] levelIndex = new int[3];
   /** Step counter for the line and bar transitions. */
   public static int animStep = 0;
   /** Vertical inset of the sliding bar. */
   public static int offsetY = 0;
   /** Horizontal position of the moving line in the transitions. */
   public static int fadeStep = 0;
   public static int baseX = 0;
   public static boolean captionPending;
   public static int currentLevel = 0;
   /** X coordinates of the hexagon corners, one row per shape. */
   public static int[][] polyX = new int[3][6];
   /** Y coordinates of the hexagon corners, one row per shape. */
   public static int[][] polyY = new int[3][6];
   private static int panelCorner = 5;
   private static int panelColor = 14150576;
   private static int boxX = 2;
   private static int boxWidth = 123;
   public static byte statMask = 0;
   /** Vertical hexagon corner factor, in 1/256 units. */
   private static int sinScale = 128;
   /** Horizontal hexagon corner factor, in 1/256 units. */
   private static int cosScale = 222;
   /** Screen X of the last projected field position. */
   public static int perspX = 0;
   /** Screen Y of the last projected field position. */
   public static int perspY = 0;
   /** Frame counter of the intro screen. */
   public static int animationTick;
   private static boolean menuFlag = false;
   public static boolean isFinished = false;
   private static int rankIndex = 0;
   public static int pairIndex;
   private static int stylePreset = 2;
   public static int defenceLevel = 5;
   public static int attackLevel = 5;
   public static String[] hintLines = new String[2];
   public static boolean dirty = false;
   public static boolean gameOver = false;
   private static int lastSelection = 0;
   public static int homeFormation = 0;
   public static int awayFormation = 0;
   private static boolean needsRedraw = false;
   private static int[] visibleItemIds;
   private static int savedX = -4;
   private static int savedY = 8;
   public static int matchPeriod;
   public static int matchMinute;
   public static int animTick;
   private static int slideOffset;
   private static boolean isTimerOn;
   public static int cameraX;
   public static int cameraY;
   public static byte[] mapData;
   public static Image backImage;
   public static Graphics mapGraphics;
   public static Sprite groundTiles;
   public static Sprite overlayTiles;
   public static byte[][] tileFrames = new byte[8][];
   public static int tileFrame = 0;
   public static int baseIndex = 0;
   public static int tileFrameCount = 8;
   public static long nextUpdateTime = 0L;
   public static int tileWidth;
   public static int tileHeight;
   public static byte[] cellGrid = new byte[1000];
   public static short[] cellOrder = new short[1000];
   public static int cellCount;
   public static Image[] imageFrames;
   public static int[] glyphIndices;
   public static int[] paletteScale;
   public static int weatherType = 3;
   public static int timeOfDay = 2;
   public static int stadium = 2;
   public static int ballColor = 4;
   /**
    * Particle state is kept in parallel arrays of 60 entries, so the same index refers to one
    * particle in every array.
    */
   public static final short[] particleX = new short[GameCanvas.PARTICLE_COUNT];
   public static final short[] particleY = new short[GameCanvas.PARTICLE_COUNT];
   public static final byte[] particleStepY = new byte[GameCanvas.PARTICLE_COUNT];
   public static final byte[] particleStepX = new byte[GameCanvas.PARTICLE_COUNT];
   public static int particleDrift;
   public static int driftTimer;
   public static final int[] particleColors = new int[GameCanvas.PARTICLE_COUNT];
   private static int frameSkip;
   public static boolean showingDialog;
   public static int[] effectSlots = new int[20];
   private static boolean drawPanels = true;
   public static String caption = null;
   private static StringBuffer clockText = new StringBuffer();
   private static int introBannerX = 0;
   private static int barWidth;
   public static long nameExpiry = 0L;
   public static boolean isNameShown = false;
   private static boolean hasExtraA;
   public static boolean markersShown = true;
   private static boolean radarShown = false;
   public static String currentName = null;
   public static int areaX;
   public static int areaY;
   public static int areaWidth;
   public static int areaHeight;
   public static int topLeftX;
   public static int topY;
   public static int bottomLeftX;
   public static int bottomY;
   public static int bottomWidth;
   public static int blinkFrame;
   public static boolean sliderRight = true;
   public static boolean sliderVisible = false;
   public static final byte[] charSpacing = new byte[]{2, 1, 1};
   public static byte[] fontHeights = new byte[3];
   public static byte[] fontBaselines = new byte[3];
   public static int lastTextWidth;
   private static short[] replayRing;
   public static int replayStart;
   public static int replayEnd;
   public static int replayPos;
   public static boolean replayHasFrames;
   private static short[] replayRecord = new short[228];
   private static int recordLength;
   public static boolean replayPlaying = true;
   private static int replaySteps = 0;
   private static long[] lastKeyTime = new long[18];
   public static int keysDown = 0;
   public static int keysPressed = 0;
   private static int keysReleased = 0;
   public static int framesSincePress;
   public static int firstTapKey;
   public static int doubleTapKey;
   private static int[] keyQueue = new int[6];
   private static long[] keyTimes = new long[6];
   private static byte queueTail;
   private static byte queueFront;
   public static int screenId;
   public static int homeDotColor = 0;
   public static int awayDotColor = 0;
   public static int dotRimColor = 0;
   private static Random random = new Random();
   public static int formCount = 0;
   public static byte[] formData;
   public static short[][] matchStats = new short[2][12];
   private static int goalCount;
   private static byte[] goalLog = new byte[600];
   public static byte[] indexTableA;
   public static byte[] fieldOffsets;
   private static String[] teamCodes;
   private static String[] sideCodes = new String[2];
   private static String[] slotTeamNames;
   public static String[] sideTeamNames = new String[2];
   public static String[][] squadNames = new String[2][16];
   public static String[] lineupNames = new String[11];
   public static byte[][] sideRatings = new byte[2][8];
   public static byte[] cellData = new byte[384];
   private static byte[] pairOwners = new byte[2];
   public static boolean soundEnabled = false;
   private static int currentMusic;
   public static int difficulty2;
   private static byte[] durationMinutes;
   private static int matchDurationMs = 300000;
   private static boolean timerRunning;
   private static boolean timerActive;
   // per slot: [0] strength, [1] points, [2..4] result counters, [5..6] balance as a short, [7] scored
   private static byte[][] slotStats = new byte[32][8];
   /**
    * drawBracket reads entries 0-15 as the first stage, 16-23 as the next, 24-27 after that and
    * 28-29 as the final pair.
    */
   private static byte[] pairOrder = new byte[32];
   private static byte[] groupOffsets;
   public static short[] hitBoxes;
   private static byte[] slotTeams = new byte[32];
   private static byte[] optionFlags = new byte[10];
   private static short[] squadGoals = new short[16];
   private static short[] squadAssists = new short[16];
   private static short[] squadRatings = new short[11];
   private static byte goalsFor;
   private static byte goalsAgainst;
   private static int stage = 0;
   private static int flickPhase = 0;
   private static int focusSlot = 0;
   private static int opponentSlot = 0;
   /**
    * Four bytes per logged match: slotA, slotB, slotA's score, slotB's score. -1 means unset.
    */
   private static byte[] matchLog = new byte[64];
   private static int logSize = 0;
   private static byte lastResult = 0;
   private static boolean knockedOut;
   private static int boardCells = 0;
   private static int selectedRowIndex = 0;
   private static int gameMode = 0;
   private static boolean awaitingInput = false;
   private static boolean placeLocked = false;
   private static boolean lineupShown = false;
   private static int lineupSide = 0;
   private static int benchRating = 6;
   private static int freeSlots = 0;
   private static int boardVariant = 0;
   private static int competitionId;
   private static boolean secondLeg;
   public static int firstLegHomeScore;
   public static int firstLegAwayScore;
   private static int cheatTimer = 511;
   public static boolean playingAtHome = true;
   private static byte[] saveBuffer;
   private static boolean hasCards;
   private static int bestIndex = 0;
   public static int focusIndex = 0;
   private static byte[] settingsBuffer = new byte[306];
   private static byte[] teamRecords = new byte[306];
   private static int lastSaveSlot = 0;
   private static byte[] trophyRoom = new byte[12];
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
   private static int storeRow = 1;
   private static int[] gameIndexMap = null;
   private static int[] bonusIndexMap = null;
   private static int[] gameTextIds = new int[]{343, 350, 351, 352, 359};
   private static int[] bonusTextIds = new int[]{344, 353, 354, 355, 360};
   private static int[] pageTextIds = new int[]{293, 294, 295};
   /**
    * Indexed by menu page 0-6. A 1 means the page is skipped and a 0 means it is shown. There
    * must be at least one 0, or the page-skipping recursion never ends.
    */
   private static int[] pageEnabled = new int[]{0, 0, 0, 0, 0, 0, 0};
   private static boolean bannerVisible = true;
   private static int storeTick = 0;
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
      // projX=816+232=1048 and projY=264-77=187.
      projX = 816 + (((y * 218) >> 8) + ((x * 232) >> 8) >> 8);
      projY = 264 + (((y * 72) >> 8) + ((x * -77) >> 8) - offset >> 8);
   }

   // Convert screen coordinates to isometric coordinates
   public static void screenToIso(int x, int y) {
      // Inverse of the linear part of isoToScreen, with offset taken as 0. The divisor is minus
      // the determinant of that transform, 232*72+218*77=33490. The result is shifted by only 8,
      // so it comes back in 1/256 of isoToScreen's input units. Example: screen (1048,187) gives
      // projX=256, projY=0, matching x=65536 above. Division truncates toward zero.
      projX = ((y - 264) * 218 - (x - 816) * 72 << 8) / -33490;
      projY = ((x - 816) * -77 - (y - 264) * 232 << 8) / -33490;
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
      GloftRF07.instance.destroyApp(true);
      // destroyApp runs only after the loop sees running go false, and GloftRF07.instance is
      // dropped after that call.
      GloftRF07.instance = null;
   }

   // Cleanup and release resources.
   private static void shutdown() {
      try {
         // Cleanup failures are swallowed so that running is still cleared and the frame loop can
         // exit.
         stopCurrentPlayer();
      } catch (Exception ignored) {
         // Ignore cleanup exceptions
      }
      running = false;
   }

   // Set the current screen/mode of the game.
   public static void setScreen(int newMode) {
      mode = newMode;
      // screenTicks counts frames since the last screen change. Mode 1 relies on screenTicks being 0 to load
      // the logo on the first frame.
      screenTicks = 0;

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

            if (screenTicks == 0) {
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
               drawProgressBar(42, 109, 43, screenTicks, 31);
               initStage();
            }
            break;

         case 2:
            drawScreen();
            break;

         case 3:
            resetRound();
            // Loading and the switch to play both happen within a single frame.
            setScreen(4);
            break;

         case 4:
            // startTime counts play frames. Message timing compares it against
            // GameState.messageEndTime.
            startTime++;
            if (cheatActivated) {
               updateDebugMenu();
               if (debugMenuOpen) {
                  break;
               }
            }

            if (screenId == 6) {
               if (isKeyPressed(4096)) {
                  GameState.messageActive = false;
                  if (gameStage < 2) {
                     screenId = 0;
                     setScreen(3);
                     GameState.startSetPiece(11, 0, -1, -1);
                  } else {
                     startRound();
                     nextMenuScreen = 131;
                     GameState.messageActive = true;
                  }
               }
            } else if (isKeyPressed(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13
                  && GameState.state != 14 && GameState.state != 9
                  && (GameState.state != 1 || GameState.stateStep != 0)) {
               setScreen(2);
               setMenuScreen(3);
               dirty = true;
               gameOver = false;
            }

            if (screenId == 6 && !GameState.messageActive && isKeyPressed(8192) && GameState.state == 0) {
               GameState.messageActive = true;
               // 0x2000 is the same bit as the 8192 mask tested just above. It is cleared here
               // after the message is reopened.
               keysPressed &= ~0x2000;
            }

            if (!GameState.messageActive && screenId == 6
                  && (GameState.state == 0 || GameState.state == 2 && GameState.stateStep == 5 || GameState.state == 1)) {
               GameState.update();
            }

            if (GameState.messageActive && mode != 5) {
               // A message closes on any key once its end time has passed. Messages 282 and 271
               // instead close only on the 8192 key on screen 6.
               if (startTime > GameState.messageEndTime && isAnyKeyDown() && GameState.messageId != 282
                     && GameState.messageId != 271
                     || isKeyPressed(8192) && screenId == 6
                     && (GameState.messageId == 282 || GameState.messageId == 271)) {
                  GameState.messageActive = false;
                  GameState.messageClosedAt = startTime;
                  resetAnimation();
               }
               // While a message is shown, units, effects and camera are drawn but not updated.
               // The break also skips the HUD, overlay and cursor.
               redrawViewport(cameraX, cameraY);
               paintWorld();
               drawEffects();
               drawTitleBanner();
               break;
            }

            updateGame();
            updateTimer();
            moveCamera(false);
            redrawViewport(cameraX, cameraY);
            // animating is true only while units and effects are drawn on the normal play path,
            // not on the message path above.
            animating = true;
            paintWorld();
            drawEffects();
            animating = false;

            if (radarShown && matchPeriod != 99
                  && (GameState.state == 0 && screenId != 5 || GameState.state <= 7 && GameState.state > 0
                        || GameState.state == 8 && GameState.stateStep == 9)
                  && screenId != 2 && screenId != 6) {
               drawRadar();
            }

            // The ground layer is drawn after units and effects, so it paints over them. The
            // marker layer is added only when markersShown is set and state is not 8.
            if (GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.stateStep > 5
                  || GameState.stateCounter >= 10010) {
               Entity.groundLayer.draw(g, cameraX, cameraY, Entity.tiles);
               if (markersShown && GameState.state != 8) {
                  Entity.markerLayer.draw(g, cameraX, cameraY, GameState.markers);
               }
            }

            drawProgressSlider();
            drawOverlay();
            drawTransition();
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
            if (screenTicks % 10 < 5) {
               drawLocalizedText(g, 222, 64, 133, 1, 1, 0);
            }

            if (isAnyKeyDown()) {
               setScreen(2);
               setMenuScreen(nextMenuScreen);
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
            if (isKeyPressed(17)) {
               // currentGroup is only ever 0 or 1 here, so 1 - currentGroup toggles between the
               // two options.
               currentGroup = 1 - currentGroup;
            }

            if (isKeyPressed(8448)) {
               // soundEnabled is true only when the first option, index 0, is the one confirmed.
               soundEnabled = currentGroup == 0;
               playTrack(8);
               setScreen(8);
               menuTrackPending = false;
            }
            break;
      }

      // screenTicks advances on every paint, whatever the mode, and setScreen resets it to 0.
      screenTicks++;
      if (dirty) {
         // Both players' units arrays must hold at least 11 entries.
         for (index = 0; index < 11; index++) {
            GameState.homeTeam.players[index].elapsed++;
            GameState.awayTeam.players[index].elapsed++;
         }
      }

      paused = false;
   }

	/**
	 * Only odd phases load anything. Every other value falls to default, which collects garbage
	 * and pauses 200 ms between steps. A failing phase only prints its exception, so the sequence
	 * still goes on.
	 */
	private static void initStage() {
		try {
			switch (screenTicks) {
				case 1:
					loadFormations();
					break;
				case 3:
					loadResources();
					break;
				case 5:
					byte[] array = new byte[900];
					readResource("/array.bin", array);
					loadSection(array, 2);
					loadSection(array, 3);
					loadSection(array, 4);
					loadSection(array, 5);
					loadSection(array, 6);
					loadSection(array, 7);
					loadSection(array, 8);
					keyMap = new byte[16];
					initialRowMap = new byte[16];
					cellState = new byte[6];
					for (byte index = 0; index < 16; index++) {
						// Both maps start as the identity 0..15.
						initialRowMap[index] = keyMap[index] = index;
					}
					for (byte index = 0; index < 6; index++) {
						cellState[index] = -1;
					}
					loadSounds();
					break;
				case 7:
					saveOrLoad(false);
					resetBoard();
					storeUnlocks(false);
					break;
				case 9:
					intBuffer = new int[19072];
					imgBar = loadImage(getString(341), 0);
					iconImage = loadImage(getString(342), 0);
					loadStoreUrls();
					break;
				case 11:
					intBuffer = null;
					overlayTiles = new Sprite();
					overlayTiles.id = 101;
					groundTiles = new Sprite();
					groundTiles.id = 100;
					break;
				case 13:
					setScreen(5);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
		} catch (Exception evt) {
			evt.printStackTrace();
		}
	}

	/**
	 * Phases follow the same odd/even pattern as initStage.
	 */
	private static void loadStage() {
		try {
			switch (screenTicks) {
				case 1:
					unloadAssets();
					break;
				case 3:
					// Both the cup arrays and palettes must exist before any cup image or mode-5
					// load reads into them.
					palettes = new int[4][256];
					cupBytes = new byte[7][];
					cupPalettes = new int[7][];
					cupShifts = new int[7];
					cupPaletteSizes = new int[7];
					intBuffer = new int[6120];
					imgArrowUp = loadImage(getString(327), 0);
					intBuffer = null;
					break;
				case 5:
					if (!firstLoad) {
						intBuffer = new int[19072];
						// Same file as imgBar but decoded with palette row 1.
						iconsImage = loadImage(getString(341), 1);
						intBuffer = null;
					}
					break;
				case 7:
					loadDatabase();
					break;
				case 9:
				case 11:
					break;
				case 13:
					intBuffer = new int[5985];
					highlightImage = loadImage(getString(335), 0);
					hudImage = loadImage(getString(328), 0);
					intBuffer = null;
					break;
				case 15:
					intBuffer = new int[1540];
					boardImage = loadImage(getString(324), 0);
					intBuffer = null;
					labelOne.id = -1;
					labelOne.load(getString(325));
					break;
				case 17:
					activeLayer.id = -1;
					activeLayer.load(getString(331));
					break;
				case 19:
					Sprite.defaults.cached = false;
					Sprite.setCacheLimit(100);
					break;
				case 21:
					intBuffer = new int[2200];
					backgroundImage = loadImage(getString(315), 0);
					intBuffer = null;
					break;
				case 23:
					// This buffer also serves cursorImage in phase 25, where it is released.
					intBuffer = new int[400];
					backdropImage = loadImage(getString(329), 0);
					if (!exitRequested) {
						arrowImage = loadImage(getString(330), 0);
					}
					break;
				case 25:
					cursorImage = loadImage(getString(334), 0);
					palettes = (int[][]) null;
					intBuffer = null;
					break;
				case 27:
					byte[] array = new byte[900];
					readResource("/array.bin", array);
					loadSection(array, 0);
					loadSection(array, 1);
					break;
				case 29:
					screenId = 0;
					GameState.state = 11;
					GameState.paused = false;
					GameState.gameOver = false;
					GameState.firstRun = true;
					GameState.replayActive = false;
					GameState.resultShown = false;
					loadMusic();
					break;
				case 31:
					dirty = false;
					if (firstLoad) {
						setScreen(9);
						firstLoad = false;
						panelImage = null;
						System.gc();
						break;
					}
					// Only home player 0 is checked, but all 11 slots of both teams are then read,
					// so they must all be filled.
					if (GameState.homeTeam != null && GameState.homeTeam.players[0] != null) {
						for (int i = 0; i < 11; i++) {
							Unit player = GameState.homeTeam.players[i];
							GameState.awayTeam.players[i].goals = 0;
							player.goals = 0;
						}
					}
					setScreen(2);
					setMenuScreen(nextMenuScreen);
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
		} catch (Exception evt2) {
			evt2.printStackTrace();
		}
	}

	/**
	 * Nulls references so System.gc() below can reclaim them. tileFrames must hold at least 8
	 * entries, or the exception skips the collection.
	 */
	private static void unloadAssets() {
		try {
			backgroundImage = null;
			iconsImage = null;
			arrowImage = null;
			cupBytes = (byte[][]) null;
			cupPalettes = (int[][]) null;
			cupPaletteSizes = null;
			cupShifts = null;
			if (Sprite.sprites[1] != null) {
				Sprite.sprites[1].release();
			}
			if (Sprite.sprites[3] != null) {
				Sprite.sprites[3].release();
			}
			imageFrames = null;
			board = (byte[][]) null;
			backdropImage = null;
			hudImage = null;
			labelOne.release();
			activeLayer.release();
			defaultFont.release();
			badgeSprite.release();
			imgArrowUp = null;
			screenGraphics = null;
			highlightImage = null;
			nameImage = null;
			clockImage = null;
			intBuffer = null;
			mapData = null;
			backImage = null;
			mapGraphics = null;
			overlayTiles.release();
			groundTiles.release();
			clockImage = null;
			clockGraphics = null;
			scoreImage = null;
			scoreGraphics = null;
			nameImage = null;
			nameGraphics = null;
			database = null;
			Sprite.releaseAll();
			replayRing = null;
			currentName = null;
			caption = null;
			for (int i = 0; i < 8; i++) {
				tileFrames[i] = null;
			}
			System.gc();
			Thread.sleep(200L);
		} catch (Exception evt) {
			evt.printStackTrace();
		}
	}

	/**
	 * stadium is settled in phase 5 and weatherType in phase 11 before later phases use them.
	 */
	private static void updateStage() {
		try {
			switch (screenTicks) {
				case 1:
					buildBadgeImages();
					if (gameMode == 0) {
						// sideCodes must be taken before teamCodes is cleared below.
						sideCodes[0] = teamCodes[indexMap[0]];
						sideCodes[1] = teamCodes[indexMap[1]];
					} else {
						sideCodes[0] = teamCodes[slotTeams[indexMap[0]]];
						sideCodes[1] = teamCodes[slotTeams[indexMap[1]]];
					}
					for (int i = 0; i < teamCodes.length; i++) {
						teamCodes[i] = null;
					}
					unloadAssets();
					releaseMusic();
					initParticles();
					break;
				case 3:
					// This threshold decides whether overlayTiles and groundTiles are precached in phase 35.
					hasEnoughMemory = (Runtime.getRuntime().freeMemory() > 330000L);
					createBackBuffer();
					break;
				case 5:
					if (stadium > 1) {
						// stadium ends up 0 or 1, which selects string 319 or 321 here, 318 or
						// 320 for the groundTiles, and the mapData block.
						stadium = randomRange(0, 1);
					}
					Sprite.imageCounts[2] = 0;
					overlayTiles.cached = false;
					groundTiles.cached = false;
					overlayTiles.load(getString(319 + stadium * 2));
					break;
				case 7:
				case 9:
				case 27:
				case 29:
				case 37:
				case 39:
					break;
				case 11:
					if (weatherType > 2) {
						weatherType = randomRange(0, 2);
					}
					groundTiles.paletteIndex = weatherType;
					groundTiles.load(getString(318 + stadium * 2));
					break;
				case 13:
					loadLayerData(stadium);
					break;
				case 15:
					Sprite.sprites[1].load(getString(304));
					Entity.entities[1].setAnimation(Entity.entities[1].animation, true);
					break;
				case 17:
					Sprite.sprites[3].load(getString(306));
					Sprite.sprites[3].paletteIndex = ballColor;
					Entity.entities[3].setAnimation(Entity.entities[3].animation, true);
					break;
				case 19:
					intBuffer = new int[2145];
					hudImage = loadImage(getString(328), 0);
					intBuffer = null;
					break;
				case 21:
					replayRing = new short[1290];
					break;
				case 23:
					// Tile data is only loaded for screens 0, 3 and 6.
					if (screenId != 0 && screenId != 3 && screenId != 6) {
						break;
					}
					loadTileData("/tifo.bsprite");
					loadTiles();
					break;
				case 25:
					defaultFont.id = -1;
					if (boardImage == null) {
						intBuffer = new int[1540];
						boardImage = loadImage(getString(324), 0);
					}
					labelOne.id = -1;
					defaultFont.load(getString(326));
					labelOne.load(getString(325));
					break;
				case 31:
					activeLayer.id = -1;
					activeLayer.load(getString(331));
					break;
				case 33:
					badgeSprite.id = -1;
					badgeSprite.load(getString(323));
					break;
				case 35:
					// Match sprites are cached with a limit of 50, where loadStage sets uncached
					// with 100.
					Sprite.defaults.cached = true;
					Sprite.setCacheLimit(50);
					Sprite.frameDelays[1] = 20;
					Sprite.sprites[3].precache();
					if (hasEnoughMemory) {
						overlayTiles.precache();
						groundTiles.precache();
						break;
					}
					break;
				case 41:
					// Off-screen buffers start filled with black.
					clockImage = Image.createImage(33, 22);
					clockGraphics = clockImage.getGraphics();
					clockGraphics.setClip(0, 0, 33, 22);
					clockGraphics.setColor(0);
					clockGraphics.fillRect(0, 0, 33, 22);
					scoreImage = Image.createImage(48, 11);
					scoreGraphics = scoreImage.getGraphics();
					scoreGraphics.setClip(0, 0, 48, 11);
					scoreGraphics.setColor(0);
					scoreGraphics.fillRect(0, 0, 48, 11);
					nameImage = Image.createImage(62, 9);
					nameGraphics = nameImage.getGraphics();
					nameGraphics.setColor(0);
					nameGraphics.fillRect(0, 0, 62, 9);
					break;
				case 43:
					layerData = (byte[][][]) null;
					homeFormation = GameState.homeTeam.formationId;
					awayFormation = GameState.awayTeam.formationId;
					GameState.homeTeam.setFormation(homeFormation);
					GameState.awayTeam.setFormation(awayFormation);
					if (focusIndex <= 1 && gameStage < 1) {
						GameState.state = 2;
						screenId = 6;
						GameState.tutorialIndex = focusIndex;
					}
					setScreen(3);
					layerData = (byte[][][]) null;
					break;
				default:
					System.gc();
					Thread.sleep(200L);
					break;
			}
		} catch (Exception evt) {
			evt.printStackTrace();
		}
	}

	private static void drawUnit(int type, int state) {
		// Types 0 and 1 share slot 0; type n from 2 upward uses slot n - 1. The sprite is rebuilt
		// only when the slot changes.
		int slot = (type < 2) ? 0 : (type - 1);
		if (currentLayer == null || currentLayer.spriteIndex != slot + 12) {
			currentLayer = new Entity();
			currentLayer.spriteIndex = slot + 12;
			currentLayer.sprite = new Sprite();
			currentLayer.sprite.id = slot + 12;
			currentLayer.sprite.load(getString(336 + slot));
		}
		if (state == 0) {
			currentLayer.setAnimation(1, false);
			currentLayer.resetFrame();
		} else {
			currentLayer.setAnimation(0, true);
		}
		currentLayer.sprite.draw(graphics, 64, 59, false, false, currentLayer.frame, state);
	}

	/**
	 * Decodes a palettized image into intBuffer, so callers must first size intBuffer to at least
	 * width * height ints. colorMode picks which palette row to use, so one file can give
	 * differently colored images.
	 */
	private static Image loadImage(String imagePath, int colorMode) throws Exception {
		DataInputStream in = new DataInputStream(imagePath.getClass().getResourceAsStream(imagePath));
		in.skipBytes(8);
		int width = readUnsignedShortLE(in);
		int height = readUnsignedShortLE(in);
		in.skipBytes(10);
		int paletteCount = in.readUnsignedByte();
		int paletteLength = in.readUnsignedByte();
		// shift becomes the number of bits needed to index paletteLength entries, and indexMask
		// selects those bits. For example, 16 entries give shift 4 and mask 15, and 5 entries give
		// shift 3 and mask 7.
		int maxIndex = paletteLength - 1;
		int indexMask = 1;
		int shift = 0;
		while (maxIndex != 0) {
			indexMask <<= 1;
			maxIndex >>= 1;
			shift++;
		}
		--indexMask;
		// In mode 5 the palettes allocated earlier are reused, so its rows must already be at least
		// paletteLength long.
		if (mode != 5) {
			palettes = new int[paletteCount][];
		}
		// Names like "/cupN..." with 13 characters keep their palette and raw packed bytes per
		// cup. charAt(4) - 49 maps '1'..'7' to slots 0..6, and no Image is built for them.
		if (imagePath.length() == 13 && imagePath.substring(1, 4).equals("cup")) {
			cupPalettes[imagePath.charAt(4) - 49] = new int[paletteCount * paletteLength];
			cupPaletteSizes[imagePath.charAt(4) - 49] = paletteLength;
		}
		for (int i = 0; i < paletteCount; i++) {
			if (mode != 5) {
				palettes[i] = new int[paletteLength];
			}
			for (int j = 0; j < paletteLength; j++) {
				int color;
				// Any color whose top (alpha) byte is zero is stored as 0.
				if (((color = readIntLE(in)) & 0xFF000000) == 0) {
					color = 0;
				}
				palettes[i][j] = color;
				if (imagePath.length() == 13 && imagePath.substring(1, 4).equals("cup")) {
					cupPalettes[imagePath.charAt(4) - 49][paletteLength * i + j] = color;
				}
			}
		}
		int compressed = readUnsignedShortLE(in);
		int bufferLength = readUnsignedShortLE(in);
		if (imagePath.length() == 13 && imagePath.substring(1, 4).equals("cup")) {
			cupShifts[imagePath.charAt(4) - 49] = shift;
			cupBytes[imagePath.charAt(4) - 49] = new byte[bufferLength];
			in.readFully(cupBytes[imagePath.charAt(4) - 49]);
			in.close();
			return null;
		}
		int index = 0;
		int total = width * height;
		if (compressed == 25840) {
			// low bits pick the palette entry, high bits give the run length minus one
			while (index < total) {
				// Example with shift 4: byte 0x35 writes palette entry 5 four times, because the
				// loop runs run + 1 times.
				int packedByte = in.readUnsignedByte() & 0xFF;
				int entryColor = palettes[colorMode][packedByte & indexMask];
				int run = packedByte >> shift;
				while (run-- >= 0) {
					intBuffer[index++] = entryColor;
				}
			}
		} else if (compressed == 10225) {
			// values above 127 start a run of (value - 128) copies of the next palette entry
			while (index < total) {
				int rleByte = in.readUnsignedByte() & 0xFF;
				// A byte of exactly 128 still consumes the following palette byte but writes no
				// pixels.
				if (rleByte > 127) {
					int runColor = palettes[colorMode][in.readUnsignedByte() & 0xFF];
					int run = rleByte - 128;
					while (run-- > 0) {
						intBuffer[index++] = runColor;
					}
				} else {
					intBuffer[index++] = palettes[colorMode][rleByte];
				}
			}
		}
		// Modes 5 and 6 keep palettes after decoding, so the caller must release it later.
		if (mode != 5 && mode != 6) {
			palettes = (int[][]) null;
		}
		in.close();
		// processAlpha is true, so the zeroed colors become transparent.
		return Image.createRGBImage(intBuffer, width, height, true);
	}

	private static void loadResources() {
		try {
			loadStringTable();
			Entity.initAll();
			initMenus();
		} catch (Exception evt) {
			evt.printStackTrace();
		}
	}

	private static void loadStringTable() throws Exception {
		DataInputStream in;
		// The first unsigned short counts 4-byte entries to skip. The second is the string count;
		// only the last of its (len) ints is read.
		int len = (in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"))).readUnsignedShort();
		in.skipBytes(len * 4);
		len = in.readUnsignedShort();
		in.skipBytes((len - 1) * 4);
		int lastStringIndex = in.readInt();
		labels = new String[len];
		// The final offset includes a 2-byte length prefix per string, so the text alone is
		// lastStringIndex - 2 * len bytes. For example, 3 strings of 4, 5 and 6 bytes give 21 - 6
		// = 15.
		byteBuffer = new byte[lastStringIndex - 2 * len];
		// stringOffsets holds cumulative start offsets, so string i spans stringOffsets[i] to
		// stringOffsets[i + 1]. The example above gives [0, 4, 9, 15].
		stringOffsets = new short[len + 1];
		stringOffsets[0] = 0;
		for (int i = 0; i < len; i++) {
			short stringLen = in.readShort();
			if (i == len - 1) {
				stringOffsets[i + 1] = (short) (lastStringIndex - 2 * len);
			} else {
				stringOffsets[i + 1] = (short) (stringOffsets[i] + stringLen);
			}
			in.readFully(byteBuffer, stringOffsets[i], stringLen);
		}
		in.close();
	}

	/**
	 * Strings are decoded lazily from byteBuffer as UTF-8. At most 20 stay cached in labels, and
	 * the oldest slot is evicted round-robin. A cacheSlots value of -1 marks an empty slot. An
	 * evicted string is only dropped from labels, so a caller's reference stays usable. Returns
	 * null if decoding fails.
	 */
	public static String getString(int id) {
		try {
			if (labels[id] == null) {
				cacheIndex = ++cacheIndex % 20;
				if (cacheSlots[cacheIndex] != -1) {
					labels[cacheSlots[cacheIndex]] = null;
				}
				cacheSlots[cacheIndex] = (short) id;
				int stringLen = stringOffsets[id + 1] - stringOffsets[id];
				labels[id] = new String(byteBuffer, stringOffsets[id], stringLen, "UTF-8");
			}
			return labels[id];
		} catch (Exception evt) {
			evt.printStackTrace();
			return null;
		}
	}

	/**
	 * mapType must be 0 or 1. Type 0 reads from the start of the block; type 1 first skips the
	 * first entry's length, so its size is entry[1] - 12 - entry[0].
	 */
	private static void loadLayerData(int mapType) throws Exception {
		DataInputStream in;
		int len = (in = new DataInputStream("/o.bin".getClass().getResourceAsStream("/o.bin"))).readUnsignedShort();
		byte[] offsetsBuffer = new byte[len * 4];
		in.readFully(offsetsBuffer);
		int internalOffset;
		in.skipBytes(internalOffset = readIntBE(offsetsBuffer, 0));
		in.readUnsignedShort();
		// The second offset table is read into the same buffer, so it must have the same entry
		// count as the first.
		in.readFully(offsetsBuffer);
		if (mapType > 0) {
			internalOffset = readIntBE(offsetsBuffer, 0);
			in.skipBytes(internalOffset);
		} else {
			internalOffset = 0;
		}
		in.skip(12L);
		mapData = new byte[readIntBE(offsetsBuffer, mapType * 4) - 12 - internalOffset];
		in.readFully(mapData);
		scrollLimitX = 1495;
		scrollLimitY = 394;
		in.close();
	}

	private static void initMenus() {
		Sprite.sprites = new Sprite[12];
		for (int i = 0; i < 12; i++) {
			Sprite.sprites[i] = new Sprite();
			Sprite.sprites[i].id = i;
			// String ids 304 and 306 (sprites 1 and 3) are not loaded here; updateStage loads them
			// in phases 15 and 17.
			if (303 + i != 306 && 303 + i != 304) {
				Sprite.sprites[i].load(getString(303 + i));
				if (i >= 10) {
					// Only sprites 10 and 11 reach this, filling fontHeights[0..1]. The line
					// height is 4/3 of the glyph height: 9 gives 12, with a baseline gap of 3.
					fontHeights[i - 12 + 2] = (byte) (Sprite.sprites[i].moduleHeights[0] * 4 / 3);
					fontBaselines[i - 12 + 2] = (byte) (fontHeights[i - 12 + 2] - Sprite.sprites[i].moduleHeights[0]);
				}
			}
		}
		for (int i = 0; i < Entity.count; i++) {
			Entity.entities[i].sprite = Sprite.sprites[Entity.entities[i].spriteIndex];
			// Entities on sprites 1 and 3 get their animation set after those sprites load in
			// updateStage.
			if (Entity.entities[i].spriteIndex != 3 && Entity.entities[i].spriteIndex != 1) {
				Entity.entities[i].setAnimation(Entity.entities[i].animation, true);
			}
		}
	}

	/**
	 * data starts with a section count N, then N shorts giving the starts of sections 1..N
	 * relative to the body at 2 + N * 2. With N = 8, section 3 starts at 18 + readShortBE(data, 6).
	 * All counts inside are signed bytes, so each must be 0..127.
	 */
	private static void loadSection(byte[] data, int sectionIndex) {
		int startIndex = 2 + readShortBE(data, 0) * 2;
		if (sectionIndex != 0) {
			startIndex += readShortBE(data, 2 + (sectionIndex - 1) * 2);
		}
		if (sectionIndex == 0) {
			byte segmentCount = data[startIndex++];
			layerData = new byte[segmentCount][][];
			for (int k = 0; k < segmentCount; k++) {
				byte mapCount = data[startIndex++];
				layerData[k] = new byte[mapCount][];
				for (int l = 0; l < mapCount; l++) {
					layerData[k][l] = new byte[8];
					System.arraycopy(data, startIndex, layerData[k][l], 0, 8);
					startIndex += 8;
				}
			}
		} else if (sectionIndex == 1) {
			byte rowCount = data[startIndex++];
			board = new byte[rowCount][];
			for (int m = 0; m < rowCount; m++) {
				byte colCount = data[startIndex++];
				board[m] = new byte[colCount];
				System.arraycopy(data, startIndex, board[m], 0, colCount);
				startIndex += colCount;
			}
		} else if (sectionIndex >= 2 && sectionIndex <= 7) {
			byte sectionLength = data[startIndex++];
			byte[] sectionBytes = new byte[sectionLength];
			System.arraycopy(data, startIndex, sectionBytes, 0, sectionLength);
			if (sectionIndex == 2) {
				indexTableA = sectionBytes;
			} else if (sectionIndex == 3) {
				fieldOffsets = sectionBytes;
			} else if (sectionIndex == 4) {
				durationMinutes = sectionBytes;
			} else if (sectionIndex == 5) {
				groupOffsets = sectionBytes;
			} else if (sectionIndex == 6) {
				pauseMenuScreens = sectionBytes;
			} else if (sectionIndex == 7) {
				gameOverMenuScreens = sectionBytes;
			}
		} else if (sectionIndex == 8) {
			byte hitBoxCount = data[startIndex++];
			hitBoxes = new short[hitBoxCount];
			for (int j = 0; j < hitBoxCount; j++) {
				hitBoxes[j] = readShortBE(data, startIndex);
				startIndex += 2;
			}
		}
	}

	/**
	 * Low byte first: bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShortLE(DataInputStream in) throws Exception {
		return (in.readByte() & 0xFF) | (in.readByte() & 0xFF) << 8;
	}

	/**
	 * Little-endian, so the fourth byte read lands in the top (alpha) byte of a color.
	 */
	private static int readIntLE(DataInputStream in) throws Exception {
		return (in.readByte() & 0xFF) | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF) << 16 | (in.readByte() & 0xFF) << 24;
	}
	private static Image hudImage;
	private static int scrollLimitX;
	private static int scrollLimitY;
	public static byte[] database;
 
	private static byte[] ranking;

	/**
	 * Input handler for the current screen, dispatched on menuScreen. Each case reads keys through
	 * isKeyPressed and usually leaves by calling setMenuScreen with the next screen number. The key
	 * arguments are bit sets: 8448 is 256|8192, 12544 is 256|4096|8192, 4352 is 256|4096, 85 is
	 * 1|4|16|64 and 68 is 4|64.
	 */
	private static void processState()
	{
		switch(menuScreen)
		{
			case 15:
			{
				if( isKeyPressed(8448) )
				{
					 soundEnabled = currentGroup == 0;

					setMenuScreen(101);
				}
				break;
			} 
			case 101:
			{
				returnScreen = 101;
				if( isKeyPressed(16) )
				{
					// A window of 6 rows starts at scrollOffset. Stepping past its last row
					// scrolls it, and from the final window it wraps back to 0. With mainMenuSize =
					// 10, the offset runs from 0 to 4.
					if( currentGroup == scrollOffset + 6 - 1 )
					{
						if( scrollOffset == mainMenuSize - 6 )
							scrollOffset = 0;
						else
							scrollOffset++;
					}
					currentGroup = wrap(++currentGroup, mainMenuSize);
				}
				else if( isKeyPressed(1) )
				{
					if( currentGroup == scrollOffset )
					{
						if( scrollOffset == 0 )
							scrollOffset = mainMenuSize - 6;
						else
							scrollOffset--;
					}
					currentGroup = wrap(--currentGroup, mainMenuSize);
				}
				else if( isKeyPressed(8448) )
				{

					gameStage = currentGroup;
					menuFlag = false;
					playingAtHome = true;
					if( currentGroup == 0 )
					{
						setMenuScreen(103);
						gameMode = 0;
					}
					else if( currentGroup == 1 )
					{
						competitionType = 0;
						setMenuScreen(129);
					}
					else if( currentGroup == 2 )
					{
						stage = 0;
						gameMode = 2;
						timerRunning = false;
						timerActive = false;
						competitionType = 1;
						setMenuScreen(129);
					}
					else if( currentGroup == 3 )
					{
						isFinished = true;
						gameMode = 0;
						// Minutes to milliseconds. A limit of 5 gives 300000.
						matchDurationMs = durationMinutes[0]*60*1000;							
						timerRunning = true;
						timerActive = true;
						setMenuScreen(103);
					}
					else if( currentGroup == 4 )
					{
						setMenuScreen(131); 
					}
					else if( currentGroup == (extendedMenu ? 5 : 6) )
					{
						setMenuScreen(120);
					}
					else if( currentGroup == mainMenuSize - 4 )
					{
						// InterruptedException from sleep and any unload error are ignored, so the
						// screen change below always happens.
						try
						{
							unloadAssets();
							System.gc();
							Thread.sleep(200L);
						}
						catch(Exception e)
						{
						}
						setMenuScreen(132); 
						// exitRequested makes the save and the arrowImage release run once, even
						// if this entry is chosen again.
						if( !exitRequested )
						{
							exitRequested = true;
							saveOrLoad(true);
							arrowImage = null;
						}
					}
					else if( currentGroup == mainMenuSize - 2 )
					{
						setMenuScreen(119);
					}
					else if( currentGroup == mainMenuSize - 1 )
					{
						lastSelection = 1;
						setMenuScreen(124);
					}
				}
				break;
			}

			case 102:
			{
				if( isKeyPressed(12544) )
				{
					saveOrLoad(true);
					// A value of 2 (or 3 for weatherType) means "pick at random", so it is resolved
					// here before the units load.
					if( rankIndex == 2 )
						rankIndex = randomRange(0, 1);
					if( stadium == 2 )
						stadium = randomRange(0, 1);
					if( weatherType == 3 )
					{
						int roll = randomRange(0, 9);
						// Over rolls 0..9: roll 1 gives 1, rolls 0 and 5 give 2, and the other
						// seven give 0.
						weatherType = roll == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
						if( weatherType != 0 && timeOfDay == 2 )
							timeOfDay = 1;
					}
					if( timeOfDay == 2 )
						timeOfDay = randomRange(0, 1);
					// The ball colour's "random" is 4; it is resolved like the others.
					if( ballColor == 4 )
						ballColor = randomRange(0, 3);

					// pairIndex 0..3 packs two variant bits, /2 for unit 0 and %2 for unit 1.
					// pairIndex 3 loads variant 1 for both.
					loadTeam(0, indexMap[0], pairIndex / 2);
					loadTeam(1, indexMap[1], pairIndex % 2);

				}

				// returnScreen == 120 means this screen was opened from settings (case 120). There only
				// 256 confirms, and it returns to returnScreen.
				if( isKeyPressed(256) || returnScreen != 120 && isKeyPressed(8192) )
				{

					if( returnScreen != 120 )
					{
						if( gameMode == 0 )
							setMenuScreen(107);
						else
							setMenuScreen(103);
						matchDurationMs = durationMinutes[durationIndex]*60*1000;
					
						if( gameMode ==0 )
						{
							// The countdown runs only when rankIndex is 0.
							timerActive =	timerRunning = rankIndex == 0;
						}
					}
					else
						setMenuScreen(returnScreen);
				}
				else if( isKeyPressed(4096) )
				{

					if( returnScreen != 120 )
						setMenuScreen(gameMode == 0 ? 104 : returnScreen);
					else
						setMenuScreen(returnScreen);								
				}
				break;
			} 
			case 103:
			{ 

				if( gameMode == 1 || gameMode == 2 )
				{
					if( isKeyPressed(2048) && competitionId != 0)
					{

						awaitingInput = !awaitingInput;
						inputDelay = 8 * 16;
						if( awaitingInput )
						{
							placeLocked = false; 
							lastCursor = -1;
							currentGroup = 0;
							cursorSubCol = 0;
							cursorSubRow = 0;

						}

					}
					if( isKeyPressed(8192) || (isKeyPressed(256) && competitionId == 0) )
					{
						if(competitionId  == 0)
						{
							setupDeal(false, 32);
							setMenuScreen(competitionId> 3 ? 122:111)	;							
							return;
						}
						// Every slot is filled, so the focus slot becomes the first pick.
						if( freeSlots == boardCells )
						{
							indexMap[0] = focusSlot;	
							setMenuScreen(competitionId> 3 ? 122:111)	;
						} 
						else
						{
							// Nothing is placed yet but a card was selected and not locked. A
							// random slot receives it, so the deal can proceed.
							if( freeSlots == 0 && awaitingInput && !placeLocked)
							{
								focusSlot=	randomRange(0,boardCells-1);
								slotTeams[focusSlot] = (byte)lastCursor; 
								freeSlots++;
							}

							setupDeal(true, boardCells);
							lastCursor = -1;
							if( !awaitingInput )
								awaitingInput = true;
						}



					}
				}
				if( isKeyPressed(256) )
				{ 
					needsRedraw = true;
					if( gameMode == 1 ||  gameMode == 2 )
					{
						// tt is the slot count per group: half the board above level 3, else 4.
						// Group 2, row 3 with tt = 4 is slot 11.
						int tt = (competitionId>3? boardCells >> 1: 4);

						if( awaitingInput )
						{

							if( lastCursor == -1 )
							{
								lastCursor = currentGroup*tt + cursorSubRow;
								placeLocked = true;
							}
							else
							{
								swapSlots((byte)lastCursor, (byte)(currentGroup*tt + cursorSubRow));
							}				 
						}
						else
						{
							awaitingInput = true;
							lastCursor = board[cursorRow][cursorCol];
							currentGroup = 0;
							placeLocked = false;
						} 
						return;
					}
					// intValues holds a row/column pair per tab, tab 0 in [0..1] and tab 1 in
					// [2..3]. Back restores the cursor from them.
					intValues[activeTab * 2] = cursorRow;
					intValues[activeTab * 2 + 1] = cursorCol;
					indexMap[activeTab] = board[cursorRow][cursorCol];
					if( activeTab == 0 )
					{
						activeTab++;
						// The second pick starts at row 0, on column 1 when the first pick was
						// unit 0 and column 0 otherwise.
						cursorCol = indexMap[0] == 0 ? 1 : 0;
						cursorRow = 0;
						intValues[2] = cursorRow;
						intValues[3] = cursorCol;
						indexMap[1] = board[cursorRow][cursorCol];
						loadTeam(activeTab, indexMap[1], 0);
						return;

					}
					pairIndex = 0;
					// Both picks have the same owner, so the second unit is reloaded with variant
					// 1 and pairIndex starts at 1.
					if( pairOwners[0] == pairOwners[1] )
					{
						pairIndex = 1;
						loadTeam(1, indexMap[1], 1);
					}
					setMenuScreen(104);

				}
				else if( isKeyPressed(4096) )
				{
					awaitingInput = false;
					needsRedraw = true;
					if( activeTab > 0 )
					{
						activeTab--;
						cursorRow = intValues[activeTab * 2];
						cursorCol = intValues[activeTab * 2 + 1];
						loadTeam(activeTab, board[cursorRow][cursorCol], 0);
					}
					else
					{
						setMenuScreen(gameMode == 0 ? 101 : 102);
					} 
				}   
				else if( isKeyPressed(85) )
				{
					if( awaitingInput )
					{
						if(competitionId<= 3)
						{
							currentGroup = moveCursor(64, 4, currentGroup, boardCells >> 2, false);
							cursorSubCol = currentGroup * 4;
							cursorSubRow = moveCursor(1, 16, cursorSubRow, 4, true);
						}
						else
						{
							currentGroup = moveCursor(64, 4, currentGroup, 2, true);
							if( isKeyPressed(68) )
								cursorSubCol = currentGroup * (boardCells >> 1) + cursorSubCol % (boardCells >> 1);
							if(isKeyPressed(1) && cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1))
							{
								cursorSubCol--;
								if( cursorSubCol < currentGroup * (boardCells >> 1) )
									cursorSubCol = (currentGroup + 1) * (boardCells >> 1) - 1;
							}
							else if(isKeyPressed(16) && (cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1) - 3 || cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1) + 8*2-3))
							{
								cursorSubCol++;
								if( cursorSubCol > (currentGroup + 1) * (boardCells >> 1) - 1 )
									cursorSubCol = currentGroup * (boardCells >> 1);
							}
							cursorSubRow = moveCursor(1, 16, cursorSubRow, boardCells >> 1, true);			
						}
						return;
					}

					if( activeTab < 2 )
					{
						needsRedraw = true;
						if( isKeyPressed(4) )
						{
							// Columns come in blocks of 8, and rows 0/1 and 2/3 form the upper and
							// lower bands. Crossing a block edge moves between row 0 and row 2,
							// with cursorCol shifted by 8 to match.
							if( ++cursorCol > colMax )
							{
								if( cursorRow < 2 )
								{
									cursorRow = 2;
									cursorCol -= 8;
								}
								else
								{
									cursorRow = 0;
									cursorCol = colMin;
								}
							}
							else if( cursorCol % 8 == 0 )
							{
								if( cursorRow < 2 )
								{
									cursorRow = 2;
									cursorCol -= 8;
								}
								else
									cursorRow = 0;
							}
							// -1 marks an empty cell. The cursor jumps to the start of the next
							// block in the other band, wrapping to colMin past colMax.
							if( board[cursorRow][cursorCol] == -1 )
							{
								cursorRow = cursorRow < 2 ? 2 : 0;
								cursorCol += 8 - cursorCol % 8;
								if( cursorCol > colMax )
								{
									cursorCol = colMin;
									cursorRow = 0;
								}
							}
							if( isLocked(board[cursorRow][cursorCol]) )
							{
								cursorCol = 16;
								cursorRow = 0;
							}
						} else if( isKeyPressed(64) )
						{
							if( --cursorCol < colMin )
							{
								if( cursorRow < 2 )
								{
									cursorRow = 2;
									cursorCol = colMax;
								}
								else
								{
									cursorRow = 0;
									cursorCol += 8;
								}
								if( board[cursorRow][cursorCol] == -1 )
								{
									if( colMax - colMin > 8 )
										cursorRow = 0;
									else
										cursorRow = 2;
								}
							}
							else if( cursorCol % 8 == 7 || cursorCol == -1 )
							{
								if( cursorRow > 1 )
								{
									cursorRow = 0;
									cursorCol += 8;
								}
								else
									cursorRow = 2;
							}

							// The cursor steps left over empty cells, then over locked units down
							// to column 8. If all are locked it falls back to column 15, row 0.
							while( board[cursorRow][cursorCol] == -1 )
								cursorCol--;
							do
							{
								if( !isLocked(board[cursorRow][cursorCol]) )
								{
									loadTeam(activeTab, board[cursorRow][cursorCol], 0);
									indexMap[activeTab] = board[cursorRow][cursorCol];
									return;
								}
							} while( --cursorCol != 7 );
							cursorCol = 15;
							cursorRow = 0;
						} else
						if( isKeyPressed(1) )
						{
							if( cursorRow == 1 || cursorRow == 3 )
								cursorRow--;
						} else if( isKeyPressed(16) && (cursorRow == 0 || cursorRow == 2) )
						{
							// break leaves the whole switch, so a locked cell below is neither
							// entered nor loaded.
							if( isLocked(board[cursorRow + 1][cursorCol]) )
								break;
							if( board[cursorRow + 1][cursorCol] != -1 )
								cursorRow++;
						}
						loadTeam(activeTab, board[cursorRow][cursorCol], 0);
						indexMap[activeTab] = board[cursorRow][cursorCol];
					}
				} 
				break;
			}
 

			case 104:
			{
				 if( isKeyPressed(8448) )
				{ 
					homeDotColor = 4474111;
					awayDotColor = 16776960;
					dotRimColor = dimColor(awayDotColor);


					if( !isFinished && !menuFlag)
					{
						if( gameMode == 0 )
							setMenuScreen(102);
						else
							setMenuScreen(107);
					}
					else
					{
						screenId = 0;
						loadStage = randomRange(0,1);
						setScreen(6);
					}

					// Key mapping is reset to identity 0..15. cellState is cleared only when
					// extraSlots was not already 3.
					for( int j = 0; j < 16; j++ )
						keyMap[j] = initialRowMap[j] = (byte)j;
					if( extraSlots != 3 )
					{
						for( int i = 0; i < cellState.length; i++ )
							cellState[i] = -1;
					}
					extraSlots = 3;
					colCount = 3;

					boardDirty = false;

					captionPending = false; 
					shownLines = colCount;
				}
				else if( isKeyPressed(4096) )
				{
					if( gameMode == 0 )
						setMenuScreen(menuFlag ? 101 : 103);
					else if( gameMode == 1 || gameMode == 2 )
						setMenuScreen(116);					

				}
				else if( isKeyPressed(68) )
				{
					if( isKeyPressed(64) )
						pairIndex = wrap(--pairIndex, 4);
					else
						pairIndex = wrap(++pairIndex, 4);
					// In modes 1 and 2, indexMap holds board slots, and slotTeams maps them to
					// units.
					loadTeam(0, gameMode == 0 ? indexMap[0] : slotTeams[indexMap[0]], pairIndex / 2);
					loadTeam(1, gameMode == 0 ? indexMap[1] : slotTeams[indexMap[1]], pairIndex % 2);
				}
				break;
			}
			case 105:
			{  
				 if( isKeyPressed(4096) )
				{
					setMenuScreen(dirty ? 3 : 107);
					 swapIndex = -1;
					squadScroll = 0;
				}
				if( isAnyKeyDown() && !isKeyPressed(256) )
				{
					if( cursorBlink && !dirty )
					{
						cursorBlink = false;
						currentGroup = 0;
					}
				}
				if( isKeyPressed(16) )
				{
					// The window shows 7 of 16 rows, so squadScroll runs 0..9 (16 - 7 = 9).
					if( currentGroup == squadScroll + 6 + 1 - 1 )
					{
						if( squadScroll == 9 )
							squadScroll = 0;
						else
							squadScroll++;
					}
					currentGroup = wrap(++currentGroup, 16);
					needsRedraw = true;
					inputDelay = 4 * 16;
				}
				else if( isKeyPressed(1) )
				{
					if( currentGroup == squadScroll )
					{
						if( squadScroll == 0 )
							squadScroll = 9;
						else
							squadScroll--;
					}
					currentGroup = wrap(--currentGroup, 16);
					needsRedraw = true;
					inputDelay = 4 * 16;
				} 
				if( isKeyPressed(8192) && !dirty || isKeyPressed(256) )
				{
					if( isKeyPressed(256) && (!cursorBlink || dirty))
					{

						// The first press marks a row. A press on another row moves the piece
						// there, and a press on the same row clears the mark.
						if( swapIndex == -1 )
							swapIndex = currentGroup;
						else if( swapIndex != currentGroup )
						{
							movePiece(swapIndex, currentGroup);
							swapIndex = -1;
						}else
						if( swapIndex == currentGroup )
						{
							swapIndex = -1;
							needsRedraw = true;
						}
						needsRedraw = true;
					}
					else
					{
						screenId = 0;
						swapIndex = -1;
						squadScroll = 0;
						if( competitionId == 3 && stage >= 3 && !secondLeg)
						{
							for( int j = 0; j < boardCells / 4; j++ )
								for( int i = 0; i < 4; i++ )
								{
									slotStats[j * 4 + i][5] = 0;
									slotStats[j * 4 + i][6] = 0;
								}
						}
						setScreen(6);
					}
				}
				if( isKeyPressed(512) && swapIndex != -1 )
				{
					swapIndex = -1;
					needsRedraw = true;
					break;
				} 
				break;
			}
			case 106:
			{   

				if( isKeyPressed(8448) )
				{
					lineupShown = false;
					lineupSide = 0;
					for( int k = 0; k < 16; k++ )
					{
						keyMap[k] = (byte)k;
						if( k < cellState.length )
							cellState[k] = -1;
					}
					extraSlots = 3;
					colCount = 3;

					shownLines = colCount;
					if( gameMode == 0 )
					{
						setMenuScreen(101);
						// teamRecords keeps three counters per unit: 3*i for a win, 3*i+1 for a draw
						// and 3*i+2 otherwise.
						if( GameState.homeTeam.score > GameState.awayTeam.score && (teamRecords[3*indexMap[0]] & 255) <255)
							teamRecords[3 * indexMap[0]]++;
						else if( GameState.homeTeam.score == GameState.awayTeam.score && (teamRecords[3 * indexMap[0] + 1] & 255) <255)
							teamRecords[3 * indexMap[0] + 1]++;
						else if( (teamRecords[3 * indexMap[0] + 2] & 255) <255)
							teamRecords[3 * indexMap[0] + 2]++;
					}
					else
					{
						// Weights 3, 2 and 1 for win, draw and loss. 3 - weight gives the same
						// 0/1/2 offset used above.
						if( GameState.homeTeam.score > GameState.awayTeam.score )
							lastResult = 3;
						else if( GameState.homeTeam.score == GameState.awayTeam.score )
							lastResult = 2;
						else
							lastResult = 1;

						if( optionFlags == null )
							optionFlags = new byte[10];
						for( int h = 0; h < 10; h++ )
						{
							if( stage == 0 )
								optionFlags[h] = (byte)( randomRange(-1, 1)*100 );
							else
							{
								byte randomSign = (byte) randomRange(-1, 1);
								// Running mean of the random -100/0/100 draws over stages. At
								// stage 1 with old 100 and a draw of -1: (-100 + 100) / 2 = 0.
								// Results stay within -100..100, so they fit a byte.
								optionFlags[h] = (byte)( (( randomSign ) *100+ optionFlags[h] * stage) / (stage + 1) );
							}
						}
						if( (teamRecords[3 * slotTeams[indexMap[0]] + 3 - lastResult] & 255) < 255)
							teamRecords[3 * slotTeams[indexMap[0]] + 3 - lastResult]++;
						if( gameMode == 1 )
						{
							buildPairs();
							if( competitionId == 3 )
							{
								// At level 3, secondLeg toggles between the two legs of a stage.
								// A first leg at stage 0 jumps straight to stage 3.
								if( stage == 0 && secondLeg )
								{
									stage += 3;
									secondLeg = false;
								}
								else
								if( stage == 2 || (stage < 2 && stage >= 0 && secondLeg) )
								{
									if( secondLeg )
										stage--;
										
									secondLeg = true;
								}
								else
								if( stage > 2 && stage < 6 && !secondLeg )
								{
									secondLeg = true;
								}
								else
								{
									stage++;
									secondLeg = false;		
								}
							}
							else
							{
								stage++;
							}
							// With boardVariant 1, stage 3 is skipped.
							if( stage == 3 && boardVariant == 1 )
								stage++;							
						}
						else
						{
							stage++;
							applyResults();
						}
					}

					if( gameMode == 1 )
						setMenuScreen(115);
					else if( gameMode == 2 )
					{
						confirmed = true;
						setMenuScreen(122);
					}
					else
						setMenuScreen(101);
					saveOrLoad(true);
				}
				if( isKeyPressed(2048) && !isFinished)
					lineupShown = !lineupShown;
					
				if(lineupShown)
					lineupSide = moveCursor(64, 4, lineupSide, 2, true);
				if( isKeyPressed(68) && lineupShown || isKeyPressed(2048) &&!isFinished)
					scrollY = 90;
				break;
			}

			case 107:
				{  
				 if( isKeyPressed(2048) )
					muted = !muted;
				
				
				if(  isKeyPressed(12544))
				{

					if(stylePreset==2)
					{
						GameState.homeTeam.tacticDepth = savedX;
						GameState.homeTeam.tacticWidth = savedY;
					}
					else{
						// tacticDepth and tacticWidth are doubled offsets from 5. defenceLevel 7 with attackLevel 3 gives -4
						// and -4.
						GameState.homeTeam.tacticDepth =(5-defenceLevel)<<1;
						GameState.homeTeam.tacticWidth = (attackLevel-5)<<1;
					}


					if( isKeyPressed(8448) && !dirty )
					{
						setMenuScreen(dirty?3:105);
						if( !dirty )
							cursorBlink = true;
					}

					else if( isKeyPressed(4096) )
						setMenuScreen(dirty?3:gameMode == 0 ? 102 : 104);					
				}
					if(currentGroup==0&&isKeyPressed(68))
				{
					if(isKeyPressed(4))
						homeFormation++;
					else 
						homeFormation--;
					homeFormation=wrap(homeFormation, formCount);
					GameState.homeTeam.setFormation(homeFormation);
					hintLines[0] = formationName(GameState.homeTeam);
					needsRedraw=true;		  
				}
				if(currentGroup==1)
				{
					stylePreset=moveCursor(64, 4, stylePreset, 5, false);
					// Each preset keeps defenceLevel + attackLevel = 10, the same rule the manual branches
					// below enforce.
					if(stylePreset==4)
					{
						attackLevel=0;

						defenceLevel=10;
					}
					else if(stylePreset==3)
					{
						attackLevel=3;
						defenceLevel=7;
					}
					else if(stylePreset==2)
					{
						defenceLevel=5;
						attackLevel=5;
					}
					else if(stylePreset==1)
					{
						attackLevel=7;
						defenceLevel=3;
					}
					else if(stylePreset==0)
					{
						attackLevel=10;
						defenceLevel=0;
					}
				}
				if(currentGroup==2)
				{
					if(isKeyPressed(4)&&defenceLevel<10)
						defenceLevel++;
					else if(isKeyPressed(64)&&defenceLevel>0)
						defenceLevel--;
					attackLevel=10-defenceLevel;
				}
				else if(currentGroup==3)
				{
					if(isKeyPressed(4)&&attackLevel<10)
						attackLevel++;
					else if(isKeyPressed(64)&&attackLevel>0)
						attackLevel--;
					defenceLevel=10-attackLevel;
				}
				currentGroup=moveCursor(1, 16, currentGroup, 2, true);				
			}
			break;
			case 110:
			{
				currentGroup = moveCursor(1, 16, currentGroup, 2, true);
				if( isKeyPressed(4096) )
					setMenuScreen(129);
				else if( isKeyPressed(8448) )
				{ 
					if( currentGroup == 0 )
					{
						if( competitionId<=3 )
						{
							// Level 2 uses 16 cells and the other levels 32. Above level 3, the
							// variant picks 32 or 16.
							boardCells=competitionId==2?16:32;
							resetBoard();
							borderVisible = false;
							secondLeg = false;							
							setMenuScreen(102);
						}
						else
						{
							competitionIntro = true;
							frameIndex = 3;
							boardCells = 32-boardVariant * 16;
							allocateSchedule();
							resetCountries();
							resetStats();
							buildSchedule();
							setMenuScreen(123);
						}
						returnScreen = 110;
						clearArrays();

					}
					else
					{
						if( hasCards && stage>=0)
						{
							setMenuScreen(114);
							loadTeam(0, slotTeams[focusSlot], 0);
						}

					}
				}

				break;
			}
			case 111:
			{  
				// Stage 0 pairs neighbours (slot ^ 1), and stage 1 pairs slots two apart inside a
				// block of 4.
				if( stage == 0 )
					opponentSlot =focusSlot + (focusSlot % 2 == 0 ? 1 : -1);					
				else if( stage == 1 )
				{
					if( (focusSlot % 4 / 2) == 0 )
						opponentSlot =(byte)(focusSlot + 2);
					else
						opponentSlot =(byte)(focusSlot - 2);
				}
				else if( stage == 2 )
					opponentSlot = (byte)((focusSlot >> 2 << 2) + 3 - (focusSlot % 4));					
				else if( stage < 7 )
				{ 
					int segmentPos=0;
					if( knockedOut )
					{
					if(competitionId!=3)
						{
							setMenuScreen(112);
							break;							
						}
					else if(!secondLeg)
					{
							setMenuScreen(112);
						break;				
					}
					}
					// The stage's segment of pairOrder starts at groupOffsets[stage - 3] and has
					// hitBoxes[7 - stage] entries. The opponent is the other member of the
					// even/odd pair holding focusSlot.
					for( segmentPos = 0; segmentPos < hitBoxes[7 - stage]; segmentPos++ )
						if(pairOrder[groupOffsets[stage - 3] + segmentPos] == focusSlot )
							break;
						
					opponentSlot = pairOrder[groupOffsets[stage - 3] + segmentPos + (segmentPos % 2 == 0 ? 1 : -1)];					
				}

				else if( stage==8 )
				{
					if( lastResult == 1 )
					{
						setMenuScreen(112);
					}
					else
					{
						stage = -1;

						setMenuScreen(113);
						storeSlotAndSave();
						saveOrLoad(true); 
						storeUnlocks(true);
					} 
					break;
				}
				 
				indexMap[1] = opponentSlot;
				loadTeam(1, slotTeams[indexMap[1]], 0);
				   
				setMenuScreen(114); 
				break;
			} 

			case 112:	 
			{ 
			if( isKeyPressed(8448) )
					setMenuScreen(101);
				break;
			}
			case 113:
			{

				if( isKeyPressed(8448) )
				{

					if( !ready && confirmed )
					{ 
						ready = true; 
					} 
					else
					{ 
						trophyRoom[competitionId * 2] = 1;
						trophyRoom[competitionId * 2 + 1] = slotTeams[indexMap[0]];
						lastSaveSlot = competitionId;
						intBuffer = null;
						setMenuScreen( competitionId <= 3 ?101:123);
						// The record name carries the level, for example "cl_sav4".
						storeGame(true, new StringBuffer().append("cl_sav").append(competitionId).toString());
						currentLayer = null;
						ready = false;
						confirmed = false;
					}
					messageLines = null;

				} 
				break;
			} 
			case 126:
			case 114: {

				if( isKeyPressed(2048) )
				{

					if( stage > 0 || secondLeg)
					{ 

						// flickPhase cycles 0..3, and each change resets cursorSubRow.
						flickPhase = ++flickPhase%4;

						cursorSubRow = 0;
					}
				}
				if( isKeyPressed(8448) )
				{
					if( menuScreen == 114 )
					{
						if( gameMode == 1)
						{
							// The timer runs only from stage 3 on. At level 3 it also needs the
							// first leg or stage 6.
							timerRunning = timerActive =	stage>2&&(competitionId!=3 || secondLeg||stage==6	);
							if( stage == 7)
							{
								stage++;
								setMenuScreen(111);
							} else{
									setMenuScreen(116);									
									buildPairMoves();									
								borderVisible = stage >= 3;
								}
							
						}
						else
						{
							// The last stage of a board is boardCells/2 - 1. Reaching it goes to
							// the final screen.
							if( stage == (boardCells >> 1) - 1 )
							{
								stage++;
								setMenuScreen( 122);
							}
							else
							{
								setMenuScreen(116);								
								prepareRound();
							}
						}

						// playerSide is 0 in play mode and 1 otherwise. opponentSide is always the
						// other value.
						GameState.playerSide = (playingAtHome?0:1);
						GameState.opponentSide = 1 - GameState.playerSide;
					}
					else
					{
						flickPhase = 0;
						if( knockedOut )
							setMenuScreen(112);
						else
							setMenuScreen(111);
					}
				}

				else
				if( isKeyPressed(4096) && menuScreen == 114 )
				{
					setMenuScreen(101);
				}

				if( flickPhase > 0 )
				{    
					if( isKeyPressed(1) )
						cursorSubRow = cursorSubRow <= 0 ? 0 : --cursorSubRow;						
					else if( isKeyPressed(16) )
						cursorSubRow = cursorSubRow >= 6 ? 6 : ++cursorSubRow;
					
					if(competitionId>3)
					{
					int previousGroup = currentGroup;
					currentGroup = moveCursor(64, 4, currentGroup, 2, true);
if(previousGroup!=currentGroup)						
					buildSortedTable();
					}
					

				} 
				else
				{
					if( gameMode == 1)
					{
						currentGroup = moveCursor(64, 4, currentGroup, boardCells >> 2, false);
					}
					else
					{
						currentGroup = moveCursor(64, 4, currentGroup, 2, true);
						cursorSubRow = moveCursor(1, 16, cursorSubRow, (boardCells>>1) -3, true);						
					}
			   
				}				 
				break;  
			}
			case 115:
			{

				if( isKeyPressed(8448) )
				{ 
					currentGroup = 0; 
					// stage 3, or 4 when boardVariant is odd, opens screen 126 on the leg where
					// secondLeg is false.
					if( stage == 3 + boardVariant % 2 && gameMode == 1 && !secondLeg)
						setMenuScreen(126);
					else
					{
						confirmed = true;
						setMenuScreen( gameMode == 1 ? 111 : 114);						
					}

				} 
				break;
			}


			case 116:

			{
				if( isKeyPressed(4096) )
				{
					setMenuScreen(114);
				}
				else if( isKeyPressed(8448) )
				{
						ballColor = randomRange(0, 3);
						stadium =	randomRange(0, 1);
						int ra = randomRange(0, 9);
						weatherType = ra == 1 ? 1 : ra % 5 == 0 ? 2 : 0;

					timeOfDay = weatherType > 0 ? 1 : 0;
					setMenuScreen( 104);
				}
				break;
			} 
			case 119:
			{
				if( isKeyPressed(4352) )
				{
					messageLines = null;
					setMenuScreen(101);
				}break;
			}
			case 120: {

				// On screens 2 and 6 the first two options are hidden, so the cursor is offset by
				// 2. While dirty the list is shorter.
				int compactMenu = screenId==2 || screenId==6  ? 1 : 0;
				int option = currentGroup = moveCursor(1, 16, currentGroup, dirty ? (compactMenu != 0 ? 2:4) : 6, true);
				if( screenId==2 || screenId==6 )
					option += 2;
				if( isKeyPressed(68) )
				{
					if( option == 0 )
						hasExtraA = !hasExtraA;
					else
					if( option == 1 )
						radarShown = !radarShown;
					else
					if( option == 2 )
					{
						soundEnabled = !soundEnabled;
						if( !soundEnabled)
							try
							{
								// Errors from stopping playback are ignored, so the toggle still
								// takes effect.
								stopCurrentPlayer();		
									
							}catch(Exception e ){}
						else
								playTrack(7);
					}
				}
				if( isKeyPressed(8448) )
				{

					saveOrLoad(true);
					if( option < 3 )
					{
						setMenuScreen(dirty ? 3 : 101);
					}					
					else if( option == 3 )
					{
						setMenuScreen(121);
					}
					else if( option == 4 )
					{


							setMenuScreen(125);


					}
					else if( option == 5 )
					{
						setMenuScreen(102);
						returnScreen = 120;
					}

				}
				if( isKeyPressed(4096) )
				{
					saveOrLoad(true);
					if(dirty)
						setMenuScreen(3);
					else
						setMenuScreen(101);
				} 
				break;
			}
			case 121:
			{

				if( isKeyPressed(4352) )
				{
					setMenuScreen(120);
					messageLines = null;
				}break;
			}
			case 122:
			{



				if( stage == boardCells >> 1 )
				{
					sortRanking();
					int team14 = slotTeams[ranking[14]];
					int team15 = slotTeams[ranking[15]];
					int focusTeam = slotTeams[focusSlot];
					// The cards at corner positions 14/17 and 15/16 swap. The focused card is then
					// searched for again, since its slot may have moved.
					slotTeams[ranking[14]] = slotTeams[ranking[17]];
					slotTeams[ranking[15]] = slotTeams[ranking[16]];
					slotTeams[ranking[17]] = (byte) team14;
					slotTeams[ranking[16]] = (byte) team15;
					for( int k = 0; k < boardCells; k++ )
						if( focusTeam == slotTeams[k] )																									
						{
							indexMap[0] =k;										
							focusSlot = k;											
							break;																								
						}
					
					clearArrays();





					resetStats(); 
					stage = 0;
					frameIndex = 0;
					competitionIntro = false;
					// bestIndex 0 ends the bracket. 14/15 and 16/17 select frameIndex -1 and 2,
					// and any other value leaves it at 0.
					if( bestIndex == 0 )
					{
						frameIndex = 1;
						setMenuScreen( 113);
						storeSlotAndSave();
						break;
					}
					else if( bestIndex == 14 || bestIndex == 15  )
						frameIndex = -1;
					else
					if( bestIndex == 16 || bestIndex == 17  )
						frameIndex = 2;
					setMenuScreen( 123);

					return;			
				}
											
				if( stage == 0 )
				{
					prepareRound();
					setMenuScreen(114);
					return;
				}
				else 
				{
					sortRanking();
				}
					setMenuScreen(115);
			break;
			}

			case 124:
			{
				if( isKeyPressed(8448) )
				{

						if( currentGroup == 0) 
						{
							if(lastSelection == 0 )
							{	
								startRound();
								for( byte k = 0; k < 16; k++ )
								{									
									keyMap[k] = initialRowMap[k] = (byte)k;									
									if( extraSlots != 3 && k < cellState.length )
										cellState[k] = -1;
								}


									nextMenuScreen = screenId==2 ? 131:101;

								dirty = false;
								gameOver = false;

							}								
							else
								shutdown(); 
						}
							else
						setMenuScreen( dirty ? 3 : 101);
				}

				currentGroup = moveCursor(1, 16, currentGroup, 2, true);

				break;
			}

			case 125:
			{

				if( isKeyPressed(4352) )
				{
					setMenuScreen(120);
					currentLayer = null;
				}
				break;
			}
			case 129:
			{

				currentGroup = moveCursor(1, 16, currentGroup, 3, true);

				if( isKeyPressed(8448) )
				{

					stage=0;
					if(competitionType==0)
					{
						gameMode = 1;
						competitionId = currentGroup;
						// Levels 0 and 1 use variant 0, and higher levels use variant 1.
						boardVariant = competitionId < 2 ? 0 : 1;
						 
					}
					else { 
						boardVariant = 0;
						// This path yields levels 3..5. Only level 3 uses mode 1, and the others
						// allocate a 32-cell board.
						competitionId =currentGroup + 3;
						if( currentGroup==0 )
							gameMode = 1;
						else{
							gameMode = 2;
							boardCells=32;		
							bestIndex=0;
							allocateSchedule();
						} 
					}
				hasCards = false;
				setMenuScreen( 110);										  
			} 
				if( isKeyPressed(4096) )
					setMenuScreen(101); 

				break;
			}  
			case 131:
			{
				if( isKeyPressed(8448) )
				{ 
					loadTeam(0, 0, 0);
					loadTeam(1, 1, 0);

					if( currentGroup == 2 )
						screenId = 2;
					else
					{
						screenId = 6;
						GameState.tutorialIndex = currentGroup;
					}

 	
	
					loadStage = randomRange(0,1);
					setScreen(6);

					// Side 0 uses stageMode 2, and any other side uses 1.
					if( GameState.tutorialIndex == 0 )
						GameState.stageMode = 2;	
					else
						GameState.stageMode = 1;	
				}
				if( isKeyPressed(4096) )
					setMenuScreen(101); 

				break;
			} 
			default:
				break;
		} 
	}
  

   private static int subCursor;
   private static int savedFocusSlot;

   public static void setMenuScreen(int screen) {
      // menuScreen still holds the previous screen here. The animation reset and the defaults for
      // screen 103 depend on where the player came from, so these checks must stay before the
      // assignment.
      if (menuScreen != 3 && screen != 3) {
         resetAnimation();
      }

      if (menuScreen == 103) {
         defenceLevel = 5;
         attackLevel = 5;
         stylePreset = 2;
      }

      Entity.titleEntity.frame = 2;
      Entity.optionEntity.frame = 6;
      menuScreen = screen;
      needsRedraw = true;
      cursorSubRow = 0;
      currentGroup = 0;
      frameCounter = 0;
      cursorSubCol = 0;
      squadScroll = 0;
      inputDelay = 64;
      scrollY = 50;
      animationTick = 0;
      subCursor = 0;
      messageLines = null;
      // Descriptions are cleared on every screen except 103.
      if (menuScreen != 103) {
         slotTeamNames = null;
      }

      if (screen == 103) {
         if (gameMode != 0) {
            freeSlots = 0;

            for(int slot = 0; slot < slotTeams.length; ++slot) {
               slotTeams[slot] = -1;
               focusSlot = -2;
            }
         }

         awaitingInput = false;
         cursorRow = 0;
         // This picks the column range cursorCol..colMax: 0-31 for gameMode 0, 0-7 for level 0,
         // 40-55 for levels 1 and 4, 32-39 for level 2, and 16-31 for levels 3 and 5. Any other
         // level leaves both values unchanged.
         if (gameMode == 0) {
            cursorCol = 0;
            colMax = 31;
         } else if (competitionId != 3 && competitionId != 5) {
            if (competitionId == 0) {
               cursorCol = 0;
               colMax = 7;
            } else if (competitionId != 1 && competitionId != 4) {
               if (competitionId == 2) {
                  cursorCol = 32;
                  colMax = 39;
               }
            } else {
               cursorCol = 40;
               colMax = 55;
            }
         } else {
            cursorCol = 16;
            colMax = 31;
         }

         colMin = cursorCol;
         activeTab = 0;
         // Both compare slots start on the same board cell.
         indexMap[0] = indexMap[1] = board[cursorRow][cursorCol];
         loadTeam(activeTab, indexMap[0], 0);
      } else {
         if (screen != 124 && screen != 53) {
            if (screen == 106) {
               scrollY = 115;
               int entryCount = goalCount;

               for(int entry = 0; entry < entryCount; ++entry) {
                  // Each log entry is 6 bytes. It is counted only when bytes 0 and 2 match and
                  // both the scorer (byte 1) and the assister (byte 5) are below 11. Byte 0 equal
                  // to 0 credits the home side; anything else credits the away side.
                  if (goalLog[entry * 6] == goalLog[entry * 6 + 2] && goalLog[entry * 6 + 1] < 11 && goalLog[entry * 6 + 5] < 11) {
                     if (goalLog[entry * 6] == 0) {
                        if (gameMode != 0) {
                           goalsFor++;
                           squadGoals[goalLog[entry * 6 + 1]]++;
                           // An assister value of -1 or 0 is not credited, so unit 0 never
                           // receives an assist.
                           if (goalLog[entry * 6 + 5] != -1 && goalLog[entry * 6 + 5] != 0) {
                              squadAssists[goalLog[entry * 6 + 5]]++;
                           }
                        }

                        GameState.homeTeam.players[goalLog[entry * 6 + 1]].goals++;
                        if (goalLog[entry * 6 + 5] != -1 && goalLog[entry * 6 + 5] != 0) {
                           GameState.homeTeam.players[goalLog[entry * 6 + 5]].assists++;
                        }
                     } else {
                        if (gameMode != 0) {
                           goalsAgainst++;
                        }

                        GameState.awayTeam.players[goalLog[entry * 6 + 1]].goals++;
                        if (goalLog[entry * 6 + 5] != -1 && goalLog[entry * 6 + 5] != 0) {
                           GameState.awayTeam.players[goalLog[entry * 6 + 5]].assists++;
                        }
                     }
                  }
               }

               for(int side = 0; side < 2; ++side) {
                  for(int player = 0; player < 11; ++player) {
                     GameState team = side == 0 ? GameState.homeTeam : GameState.awayTeam;
                     int divisor = durationMinutes[durationIndex] / 2;
                     // This rating formula requires durationMinutes[durationIndex] to be at least 2, or
                     // the divisor is 0 and the divisions throw. For example, with divisor 1,
                     // passes 6, everything else 0 and the home side losing, the rating is 6 + 2 +
                     // 0 + 0 + 0 + 0 + 0 - 1 = 7. The result is then clamped to 3..10.
                     team.players[player].rating = 6 + team.players[player].passes / (3 * divisor) + team.players[player].tackles / (3 * divisor) + team.players[player].runs / (4 * divisor) + team.players[player].shots / (2 * divisor) + (team.players[player].goals + 1) / 2 + (team.players[player].assists + 1) / 2 + (team == GameState.homeTeam ? 1 : -1) * (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0));
                     if (team.players[player].rating < 3) {
                        team.players[player].rating = 3;
                     } else if (team.players[player].rating > 10) {
                        team.players[player].rating = 10;
                     }

                     if (gameMode != 0 && side == 0) {
                        // This keeps a running average scaled by 100 over stages. For example,
                        // with stage 2, an old value of 700 and rating 8, it stores (800 + 1400) /
                        // 3 = 733.
                        squadRatings[player] = (short)((team.players[player].rating * 100 + squadRatings[player] * stage) / (stage + 1));
                     }
                  }
               }

               benchRating = 6 + (GameState.homeTeam.score > GameState.awayTeam.score ? 1 : (GameState.homeTeam.score < GameState.awayTeam.score ? -1 : 0));
            } else if (screen != 114 && screen != 126) {
               if (screen == 101) {
                  currentGroup = gameStage;
                  isFinished = false;
                  confirmed = false;
                  gameMode = 0;
                  GameState.playerSide = 0;
                  GameState.opponentSide = 1;
               } else {
                  if (screen == 130) {
                     animStep = 0;
                  } else if (screen == 125) {
                     intBuffer = new int[2886];
                     if (lastSaveSlot == 0) {
                        Sprite.applyKit(0, -3, 0, 0, 0, false, -1);
                     } else {
                        currentGroup = lastSaveSlot;
                        loadTeam(0, trophyRoom[(currentGroup << 1) + 1], 0);
                     }
                  } else if (screen == 104 && gameMode != 0) {
                     pairIndex = 0;
                     loadTeam(0, slotTeams[indexMap[0]], pairIndex / 2);
                     loadTeam(1, slotTeams[indexMap[1]], pairIndex % 2);
                     // When both units share an owner, the second one is loaded with variant 1.
                     if (pairOwners[0] == pairOwners[1]) {
                        pairIndex = 1;
                        loadTeam(1, slotTeams[indexMap[1]], 1);
                     }
                  } else if (screen != 102 && screen != 120) {
                     if (screen == 110) {
                        knockedOut = false;
                        storeGame(false, "cl_sav" + competitionId);
                     } else if (screen == 113) {
                        // This finds the lowest set bit of cheatTimer and maps it to a key code.
                        // For example, cheatTimer 0b101 gives bit 0 and code 44.
                        for(int bit = 0; bit < 32; ++bit) {
                           if ((cheatTimer & 1 << bit) != 0) {
                              selectedKeyCode = bit + 44;
                              break;
                           }
                        }

                        confirmed = true;
                        if (cheatTimer == 0) {
                           confirmed = false;
                        }

                        // The shift keeps 9 bits, so repeated visits walk the set bits out. Once
                        // the value reaches 0, confirmed stays false.
                        cheatTimer = cheatTimer << 1 & 511;
                     } else if (screen == 105) {
                        currentGroup = 0;
                     }
                  } else {
                     saveOrLoad(false);
                  }
               }
            } else {
               // Screen 114 saves unless stage is 7 with a difficulty level of 3 or below.
               if (screen == 114 && (stage != 7 || competitionId > 3)) {
                  storeGame(true, "cl_sav" + competitionId);
               }

               buildSortedTable();
               flickPhase = 0;
               if (gameMode == 1) {
                  // In gameMode 1 a row holds 4 slots. Otherwise a row holds 16, and the column is
                  // the remainder. For example, focusSlot 37 gives row 2 and column 5.
                  selectedRowIndex = focusSlot >> 2;
                  currentGroup = selectedRowIndex;
               } else {
                  selectedRowIndex = focusSlot >> 4;
                  currentGroup = selectedRowIndex;
                  cursorSubCol = (stage == 0 ? focusSlot : savedFocusSlot) % 16;
               }
            }
         } else {
            currentGroup = 1;
         }
      }

   }

   // Wraps a value into the range [0, size)
   private static int wrap(int value, int size) {
      // This is correct only for value >= -size. moveCursor changes value by at most 1, so -1
      // becomes size - 1 and size becomes 0.
      return (value + size) % size;
   }

   /**
    * Holding both keys counts as the previous key. needsRedraw is set only when redraw is true and
    * is never cleared here.
    */
   private static int moveCursor(int prevKey, int nextKey, int value, int size, boolean redraw) {
      if (isKeyPressed(prevKey) || isKeyPressed(nextKey)) {
         if (isKeyPressed(prevKey)) {
            --value;
         } else {
            ++value;
         }

         value = wrap(value, size);
         needsRedraw = redraw ? true : needsRedraw;
      }

      return value;
   }

   private static void drawScrollingText(String text) {
      graphics.setClip(0, 0, 128, 149);
      int lineCount;
      if (menuScreen != 113) {
         drawPanel(2, 22, 123, 103, 5, 14150576, 1);
      }

      if (menuScreen == 119 || menuScreen == 113 && animationTick > 56) {
         lineCount = drawMenuList(text, scrollY);
      } else {
         lineCount = drawMenuList(text, scrollY);
      }

      --scrollY;
      // Each text line is 9 px. The text restarts from 133 once its bottom passes y = 18. For
      // example, 5 lines restart when scrollY drops below -27.
      if (scrollY + lineCount * 9 < 18) {
         scrollY = 133;
      }

   }

   private static void drawBoardPanel() {
      int nameTable = 0;
      int rowY = 36;
      drawMirroredPair(33, 65, 49, 0);
      drawPanel(-2, 21, 70, 96, 0, panelColor, 1);
      drawLocalizedText(graphics, 370, 1, 26, 1, 0, 1);
      drawLocalizedText(graphics, 139, 12, 26, 1, 0, 1);

      // Seven rows are drawn from squadScroll. Rows above 10 are past the squad, so the panel is
      // filled down to its bottom edge.
      for(int row = squadScroll; row < squadScroll + 7; ++row) {
         graphics.setClip(0, 0, 128, 149);
         if (row > 10) {
            graphics.setColor(11785585);
            graphics.fillRect(-2, rowY - 3, 70, 96 - rowY + 3 + 21);
         } else if (GameState.homeTeam.players[row].status == 1) {
            graphics.setColor(7566195);
            graphics.fillRect(-2, rowY - 2, 70, 11);
         }

         if (menuScreen == 105) {
            if (row == swapIndex) {
               graphics.setColor(16736768);
               graphics.fillRect(-2, rowY - 2, 70, 12);
            }

            if (row == currentGroup) {
               graphics.setColor(0);
               graphics.fillRect(0, rowY - 2, 68, 11);
               graphics.setColor(16753664);
               graphics.fillRect(1, rowY - 1, 67, 10);
            }
         }

         int card = 31 & keyMap[row];
         drawText(graphics, squadNames[nameTable][card], 9, rowY, 1, 0, row == currentGroup && (!cursorBlink || dirty) ? 1 : 0);
         graphics.setClip(0, rowY - 1, 8, 8);
         graphics.setColor(0);
         graphics.fillRect(0, rowY - 1, 8, 8);
         if (cursorImage == null) {
            try {
               // intBuffer is scratch space for loadImage. If the load throws, cursorImage stays
               // null and the load is retried on the next row.
               intBuffer = new int[675];
               cursorImage = loadImage(getString(334), 0);
               intBuffer = null;
            } catch (Exception ignored) {
            }
         }

         byte frame;
         // Byte 4 picks one of four 8 px frames stacked vertically in cursorImage. The clip set
         // above shows only that frame.
         if ((frame = cellData[0 + card * 12 + 4]) == 0) {
            graphics.drawImage(cursorImage, 0, rowY - 1, 20);
         } else if (frame == 1) {
            graphics.drawImage(cursorImage, 0, rowY - 1 - 8, 20);
         } else if (frame == 2) {
            graphics.drawImage(cursorImage, 0, rowY - 1 - 16, 20);
         } else {
            graphics.drawImage(cursorImage, 0, rowY - 1 - 24, 20);
         }

         rowY += 12;
      }

      graphics.setClip(0, 0, 128, 149);
      graphics.setColor(0);
      graphics.fillRect(70, 21, 72, 105);
      graphics.setColor(16753664);
      graphics.fillRect(71, 22, 72, 103);
      if (imgArrowUp != null) {
         copyBadge(graphics, gameMode == 0 ? indexMap[0] : slotTeams[indexMap[0]], 84, 24);
      } else {
         drawTeamBadge(0, 84, 24);
      }

      if (teamCodes[0] == null) {
         drawText(graphics, sideCodes[0], 99, 24, 1, 0, 1);
      } else if (gameMode == 0) {
         drawText(graphics, teamCodes[indexMap[0]], 99, 24, 1, 0, 1);
      } else {
         drawText(graphics, teamCodes[slotTeams[indexMap[0]]], 99, 24, 1, 0, 1);
      }

      drawText(graphics, hintLines[0], 99, 34, 1, 1, 1);
      setViewport(59, 20, 79, 57);
      graphics.drawImage(boardImage, 72, 42, 0);
      drawRows();
      clipEnabled = true;
      StringBuffer buffer = new StringBuffer(getString(368));
      if (currentGroup < 11) {
         int percent;
         // This shows 99 minus half the clamped stamina, padded to two digits. For example,
         // stamina 99 gives "50%", and a bench key above 10 gives "99%".
         if ((percent = 99 - (keyMap[currentGroup] > 10 ? 0 : clamp(GameState.homeTeam.players[currentGroup].stamina, 0, 99) >> 1)) < 10) {
            buffer.append('0');
         }

         buffer.append(percent);
         buffer.append("%");
      } else {
         buffer.append("--%");
      }

      buffer.append("   " + getString(125) + ":");
      for(int bit = 0; bit < 8; ++bit) {
         // Byte 6 is a bit set of up to 8 flags. Each set bit appends text 126 + bit.
         if ((cellData[(31 & keyMap[currentGroup]) * 12 + 6] & 1 << bit) != 0) {
            buffer.append("  |  " + getString(126 + bit));
         }
      }

      drawTextBox(buffer.toString(), -1, 127, 129, 12);
      clipEnabled = false;
      int card = 31 & keyMap[currentGroup];
      drawStatChart(statMask, 99, 92, 13, currentGroup == 0 || currentGroup == 11);
      drawHexShape(99, 92, 3, cellData, 0 + card * 12, 1, 65280);
      if (swapIndex != -1) {
         int compareOffset = 0 + (31 & keyMap[swapIndex]) * 12;
         int spare = 0;
         drawHexShape(99, 92, 3, cellData, compareOffset, 2, 16753664);
      }

      String roles = getString(382);
      for(int slot = 0; slot < 4; ++slot) {
         if ((cellData[0 + card * 12 + 7] & 7) == 0 && slot == 0) {
            roles = roles + getString(121);
         } else if ((cellData[0 + card * 12 + 7] & 1 << slot - 1) != 0) {
            if (roles != getString(382)) {
               roles = roles + getString(371);
            }

            roles = roles + getString(121 + slot);
         }
      }

      drawText(graphics, roles, 72, 117, 1, 0, 0);
      if (currentGroup < 11 && keyMap[currentGroup] < 11 && GameState.homeTeam.players[currentGroup].cards > 0) {
         graphics.setColor(GameState.homeTeam.players[currentGroup].cards == 1 ? 16776960 : 16711680);
         graphics.fillRect(166, 116, 5, 7);
      }
   }

   public static void swapEntries(int first, int second) {
      // Each card record in cellData is 12 bytes.
      int firstOffset = 0 + first * 12;
      int secondOffset = 0 + second * 12;

      int i;
      byte swap;
      for(i = 0; i < 12; ++i) {
         swap = cellData[firstOffset + i];
         cellData[firstOffset + i] = cellData[secondOffset + i];
         cellData[secondOffset + i] = swap;
      }

      String name = squadNames[0][first];
      squadNames[0][first] = squadNames[0][second];
      squadNames[0][second] = name;
      byte firstRow = -1;
      byte secondRow = -1;
      // Both indices must appear in the first 16 entries of initialRowMap. Otherwise the row stays
      // -1 and the array access throws.
      if (mode != 2 || dirty) {
         for(i = 0; i < 16; ++i) {
            if (initialRowMap[i] == first) {
               firstRow = (byte)i;
            }

            if (initialRowMap[i] == second) {
               secondRow = (byte)i;
            }
         }

         swap = initialRowMap[firstRow];
         initialRowMap[firstRow] = initialRowMap[secondRow];
         initialRowMap[secondRow] = swap;
      }

      // Unit stats follow the card only between two field slots. A card moved to the bench leaves
      // the field unit reset.
      if (first < 11) {
         Unit firstUnit = GameState.homeTeam.players[first];
         if (second < 11) {
            Unit secondUnit = GameState.homeTeam.players[second];
            i = firstUnit.cards;
            firstUnit.cards = secondUnit.cards;
            secondUnit.cards = i;
            i = firstUnit.status;
            firstUnit.status = secondUnit.status;
            secondUnit.status = i;
            i = firstUnit.lineup;
            firstUnit.lineup = secondUnit.lineup;
            secondUnit.lineup = i;
            i = firstUnit.morale;
            firstUnit.morale = secondUnit.morale;
            secondUnit.morale = i;
            i = firstUnit.stamina;
            firstUnit.stamina = secondUnit.stamina;
            secondUnit.stamina = i;
            i = firstUnit.form;
            firstUnit.form = secondUnit.form;
            secondUnit.form = i;
            // This is stamped one step before matchMinute, so refresh treats the unit as just
            // changed.
            secondUnit.updatedAt = matchMinute - 1;
            secondUnit.refresh(matchMinute);
         } else {
            firstUnit.cards = 0;
            firstUnit.reset(matchMinute);
         }

         firstUnit.updatedAt = matchMinute - 1;
         firstUnit.refresh(matchMinute);
      }

   }

   private static void movePiece(int first, int second) {
      if (first != second && (first < 11 || second < 11)) {
         if (first > second) {
            int swap = first;
            first = second;
            second = swap;
         }

         // A move into the bench (second at 11 or above) needs spare substitutions, a bench key
         // below 32 and the first unit at status 0.
         if (second < 11 || extraSlots != 0 && keyMap[second] < 32 && GameState.homeTeam.players[first].status == 0) {
            // With first below second after the swap, this test returns for every pair except
            // slots 0 and 11, for indices below 22. Slot 0 and slot 11 can only be exchanged with
            // each other. For example, (0, 11) passes, while (0, 5) and (3, 11) return.
            if (first * second % 11 == 0 && (first + 11) * (second + 11) % 121 != 0) {
               return;
            }

            if (dirty) {
               if (second >= 11) {
                  byte benchCount = 0;

                  // This counts bench slots 11-15 holding a starter index or a used marker (32 or
                  // above). It stops once the count exceeds 2.
                  for(int slot = 0; slot < 5; ++slot) {
                     if (keyMap[11 + slot] < 11 || keyMap[11 + slot] >= 32) {
                        ++benchCount;
                     }

                     if (benchCount > 2) {
                        break;
                     }
                  }

                  if (benchCount > 2 && keyMap[first] < 11 && keyMap[second] > 10) {
                     return;
                  }

                  byte held;
                  // If the first slot holds a bench index other than second, that bench slot is
                  // restored to its own index before the swap.
                  if ((held = keyMap[first]) > 10 && held != second) {
                     keyMap[first] = keyMap[held];
                     keyMap[held] = held;
                  }

                  if (held != second && keyMap[second] < 11) {
                     swapEntries(keyMap[first], keyMap[second]);
                  } else {
                     byte swap = keyMap[first];
                     keyMap[first] = keyMap[second];
                     keyMap[second] = swap;
                  }

                  boardDirty = true;
               } else {
                  byte firstKey = keyMap[first];
                  byte secondKey = keyMap[second];
                  swapEntries(first, second);
                  // keyMap links a field slot and a bench slot both ways. After the records are
                  // swapped, each link is repointed to the slot's new position.
                  if (firstKey >= 11) {
                     keyMap[firstKey] = (byte)second;
                     keyMap[second] = firstKey;
                     keyMap[first] = secondKey >= 11 ? secondKey : (byte)first;
                  }

                  if (secondKey >= 11) {
                     keyMap[secondKey] = (byte)first;
                     keyMap[first] = secondKey;
                     keyMap[second] = firstKey >= 11 ? firstKey : (byte)second;
                  }

                  GameState.homeTeam.players[first].recalc();
                  GameState.homeTeam.players[second].recalc();
               }
            } else {
               swapEntries(first, second);
            }

         }
      }
   }

   public static void compactSlots() {
      int remaining = extraSlots;

      int slot;
      for(slot = 0; slot < 5; ++slot) {
         // A bench slot holding a starter index marks a used substitution. It is rewritten to 43 +
         // slot, which is at least 32, so movePiece no longer accepts it as a target.
         if (keyMap[11 + slot] < 11) {
            capturedList[3 - extraSlots] = keyMap[11 + slot];
            cellState[6 - extraSlots] = keyMap[11 + slot];
            --extraSlots;
            keyMap[11 + slot] = (byte)(43 + slot);
         } else if (keyMap[11 + slot] < 32) {
            keyMap[11 + slot] = (byte)(11 + slot);
         }
      }

      // Field slots go back to identity after their bench links are logged.
      for(slot = 0; slot < 11; ++slot) {
         if (keyMap[slot] > 10) {
            cellState[3 - remaining] = keyMap[slot];
            --remaining;
         }

         keyMap[slot] = (byte)slot;
      }

   }

   private static void drawOptionsList() {
      graphics.setClip(0, 0, 128, 149);
      drawPanel(2, 47, 123, 70, panelCorner, panelColor, 1);

      int titleId;
      if (gameMode == 1) {
         int spare = 0;
         int roundShift;
         if (menuScreen == 115 && (competitionId != 3 || !secondLeg)) {
            roundShift = 4;
         } else {
            roundShift = 3;
         }

         if (!borderVisible) {
            titleId = 107;
         } else {
            titleId = 108 + stage - roundShift;
         }
      } else {
         titleId = 20;
      }

      drawCharacterCard(26, 30, titleId, 1, 1, false, false);
      visibleRows = 0;

      // Each candidate entry is 4 bytes. The list ends at a -1 entry or after boardCells / 2
      // entries.
      while(visibleRows < boardCells >> 1 && matchLog[visibleRows * 4] != -1) {
         ++visibleRows;
      }

      listRowY = scrollY;

      for(int match = 0; match < visibleRows; ++match) {
         // In gameMode 1 without a border, a letter header starts every pair of entries and adds
         // 28 px. For example, match 2 shows "B".
         if (match % 2 == 0 && !borderVisible && gameMode == 1) {
            listRowY += 24;
            if (listRowY > 56 + fontHeights[1] - 6 && listRowY < 104 - fontHeights[1]) {
               drawText(graphics, getString(106) + " " + (char)(65 + (match >> 1)), 4, listRowY + 6, 1, 0, 2);
            }

            listRowY += 4;
         }

         listRowY += 18;
         if (listRowY > 59 && listRowY < 104) {
            int side = 0;
            if (competitionId == 3) {
               if (menuScreen == 115) {
                  side = secondLeg && stage >= 3 || stage == 1 && !secondLeg || stage == 2 || stage == 7 ? 0 : 1;
               } else {
                  side = secondLeg && stage < 6 ? 1 : 0;
               }
            }

            // The entry equal to indexMap[0] blinks: it is drawn for 5 frames and hidden for 5.
            if (matchLog[match * 4 + side] != indexMap[0] || frameCounter % 10 < 5) {
               copyBadge(graphics, slotTeams[matchLog[match * 4 + side]], 14, listRowY);
            }

            drawText(graphics, teamCodes[slotTeams[matchLog[match * 4 + side]]], 31, listRowY + 1, 1, 0, 2);
            if (matchLog[match * 4 + (1 - side)] != indexMap[0] || frameCounter % 10 < 5) {
               copyBadge(graphics, slotTeams[matchLog[match * 4 + (1 - side)]], 85, listRowY);
            }

            drawText(graphics, teamCodes[slotTeams[matchLog[match * 4 + (1 - side)]]], 102, listRowY + 1, 1, 0, 2);
            if (menuScreen == 115) {
               // The two score bytes swap with side, so each score stays beside its own name.
               drawText(graphics, matchLog[match * 4 + 2 + side] + "", 55, listRowY + 1, 1, 0, 2);
               drawText(graphics, matchLog[match * 4 + 3 - side] + "", 74, listRowY + 1, 1, 2, 2);
            }

            drawText(graphics, getString(378), 65, listRowY + 1, 1, 1, 2);
         }
      }

      --scrollY;
      // Rows take 18 px each, or about 27 when group headers are shown. After scrolling past this,
      // the list restarts at 85.
      if (scrollY + visibleRows * (!borderVisible && gameMode == 1 ? 3 : 2) * 18 / 2 < -28) {
         scrollY = 85;
      }

   }


	public static void buildStageInfo() {
		int goalIndex;
		// The sum of both scores must be at least 1, or goalIndex goes negative. The cap
		// keeps the index at 99, so goalLog needs 100 records of 6 bytes each.
		if ((goalIndex = GameState.homeTeam.score + GameState.awayTeam.score - 1) > 99) {
			goalIndex = 99;
		}
		// Bytes 0 and 2 of a record differ, so the label from byte 2's side gets the extra suffix
		// string appended.
		if (goalLog[goalIndex * 6] != goalLog[goalIndex * 6 + 2]) {
			if (goalLog[goalIndex * 6 + 2] == 0) {
				hintIndex = 0;
				currentText = lookupStageLabel(goalIndex, hintIndex);
			} else {
				hintIndex = 1;
				currentText = squadNames[1][goalLog[goalIndex * 6 + 1]];
			}
			currentText = new StringBuffer().append(currentText).append(getString(379)).toString();
		} else if (goalLog[goalIndex * 6] == 0) {
			hintIndex = 0;
			currentText = lookupStageLabel(goalIndex, hintIndex);
		} else {
			hintIndex = 1;
			currentText = squadNames[1][goalLog[goalIndex * 6 + 1]];
		}
		// Byte 3 of the record is appended with an apostrophe after it, whichever branch picked
		// the label.
		currentText = new StringBuffer().append(currentText).append(" ")
				.append(goalLog[goalIndex * 6 + 3]).append("'").toString();
	}

	/**
	 * Scans 16 records of 12 bytes in cellData and matches byte 8 against the entry's byte 1. A
	 * match returns the name with a trailing space; no match returns an empty string.
	 */
	private static String lookupStageLabel(int goalIndex, int row) {
		for (int col = 0; col < 16; col++) {
			if (goalLog[goalIndex * 6 + 1] == cellData[0 + col * 12 + 8]) {
				return new StringBuffer().append(squadNames[row][col]).append(" ")
						.toString();
			}
		}
		return "";
	}

	private static void drawMenuSprite(int x, int y) {
		activeLayer.drawFrame(graphics, 0, x, y, 0);
	}

	private static void drawBackdrop(boolean skipRefresh, boolean withLines) {
		graphics.setClip(0, 0, 128, 149);
		if (!skipRefresh && dirty && !gameOver) {
			redrawViewport(cameraX, cameraY);
			paintWorld();
		}
		if (backdropImage == null) {
			try {
				// The scratch buffer exists only while the image loads. On failure backdropImage
				// stays null and loading is retried on the next call.
				intBuffer = new int[352];
				backdropImage = loadImage(getString(329), 0);
				intBuffer = null;
			} catch (Exception ex) {
			}
		}
		if (withLines && backdropImage != null) {
			graphics.setClip(0, 0, 128, 149);
			// The same image is drawn at every even row, so it needs to be at least 2 pixels tall
			// to cover the area without gaps.
			for (int y = 0; y < 149; y += 2) {
				graphics.drawImage(backdropImage, 0, y, 0);
			}
		}
	}

	private static void drawButtons(int labelId, boolean showLeft, boolean showRight) {
		drawMenuPanel(0, 4);
		drawGradientBackdrop();
		drawLocalizedText(graphics, labelId, 87, 3, 0, 1, 0);
		if (showLeft) {
			drawLocalizedText(graphics,
					menuScreen == 114 ? 0 : 177, 5, 141, 1, 0, 2);
		}
		if (showRight) {
			drawLocalizedText(graphics,
					menuScreen == 105 && !playingAtHome ? 17 : menuScreen == 120 ? 12 : 176, 123,
					141, 1, 2, 2);
		}
	}

	private static void drawMenuPanel(int x, int y) {
		Entity.menu.setAnimation(0, false);
		Entity.menu.sprite.draw(graphics, x + 0, y, false, false, Entity.menu.frame, 0);
	}

	private static void drawLocalizedBox(int id, int x, int y, int w, int h) {
		drawTextBox(getString(id), x, y, w, h);
	}

	private static void drawTextBox(String text, int x, int y, int w, int h) {
		graphics.setColor(0);
		graphics.fillRect(x + 1, y, w - 1, h + 1);
		graphics.setColor(16777215);
		graphics.fillRect(x + 2, y + 1, w - 3, h - 1);
		clipEnabled = true;
		clipX = x + 2;
		clipWidth = w - 4;
		// inputDelay is the scrolling x of the text, and drawing is limited to the box interior
		// through clipX and clipWidth.
		textWidth = drawText(graphics, text, inputDelay, y + 4, 1, 0, 2);
		clipEnabled = false;
		inputDelay -= 3;
		// Once the text's right edge has moved left of the box, it restarts at x 128, the screen
		// width.
		if (inputDelay + textWidth < x) {
			inputDelay = 128;
		}
	}

	private static int measureText(String text) {
		int start = 0;
		int from = 0;
		int widest = 0;
		// 94 is '^', the line separator. Text with no separator is measured in one call.
		if (text.indexOf(94) == -1) {
			return measureText(text, 1);
		}
		for (; start <= text.length(); start++) {
			if (start == text.length() || text.charAt(start) == '^') {
				String part = "";
				if (from < start) {
					part = text.substring(from, start);
				}
				int partWidth = measureText(part, 1);
				if (widest < partWidth) {
					widest = partWidth;
				}
				from = start + 1;
			}
		}
		return widest;
	}

	/**
	 * Gives the number of '^' plus one, so an empty string counts as one line.
	 */
	private static int countLines(String text) {
		int lines = 1;
		int i = 0;
		while (i < text.length()) {
			if (text.charAt(i++) == '^') {
				lines++;
			}
		}
		return lines;
	}

	private static String fitText(String text, int x, int maxX) {
		if (x + measureText(text) > maxX) {
			text = wrapText(text, maxX - x, 1);
		}
		return text;
	}

	private static String wrapText(String text, int width, int lines) {
		int begin = 0;
		int end = 1;
		String result = "";
		int pos = 0;
		// In the other modes, a single '^' between characters is removed first, and a space is
		// inserted if neither neighbour is one. "ab^cd" becomes "ab cd", while "^^" is kept as a
		// hard break.
		if (menuScreen != 123 && menuScreen != 121 && menuScreen != 112) {
			while (pos < text.length()) {
				if (pos != 0 && pos != text.length() - 1 && text.charAt(pos - 1) != '^'
						&& text.charAt(pos) == '^' && text.charAt(pos + 1) != '^') {
					String head = text.substring(0, pos);
					String tail = text.substring(pos + 1, text.length());
					String gap = "";
					if (text.charAt(pos - 1) != ' ' && text.charAt(pos + 1) != ' ') {
						gap = " ";
						pos++;
					}
					text = new StringBuffer().append(head).append(gap).append(tail)
							.toString();
				} else {
					pos++;
				}
			}
		}
		// Precondition: text has at least two characters, because charAt(end) starts at index 1.
		// Lines grow one character at a time while they are narrower than width.
		do {
			int measured;
			if ((measured = measureText(text.substring(begin, end), lines)) < width
					&& text.charAt(end) != '^') {
				end++;
			} else {
				if (text.charAt(end) != '^') {
					if (text.charAt(end) == ' ') {
						end--;
					}
					// Backs up to the last space so words stay whole. A segment with no space is
					// cut at the width limit.
					for (; end >= 0 && text.charAt(end) != ' '
							&& text.substring(begin, end).indexOf(32) != -1; end--) {
					}
				}
				result = new StringBuffer().append(result)
						.append(text.substring(begin, end)).append("^").toString();
				// The break character at end is dropped and the next line starts after it.
				end = (begin = end + 1) + 1;
			}
		} while (end < text.length());
		String last;
		return last = new StringBuffer().append(result).append(text.substring(begin, end))
				.toString();
	}

	private static int drawLocalizedWrapped(int id, int x, int y, int step, int spare,
			int flags, int style, int count) {
		return drawWrappedLines(getString(id), x, y, step, flags, style, count);
	}

	private static int drawWrappedLines(String text, int x, int y, int step, int flags,
			int align, int count) {
		int textWidth = measureText(text);
		int left = x;
		// Bit 2 means right-aligned and bit 1 means centred. Only the wrap check uses the shifted
		// left edge; drawing still passes x and flags.
		if ((flags & 2) != 0) {
			left -= textWidth;
		} else if ((flags & 1) != 0) {
			left -= textWidth >> 1;
		}
		String wrapped;
		// Lines are wrapped against a right edge of 124.
		int length = (wrapped = fitText(text, left, 124)).length();
		int begin = 0;
		int lines = 0;
		while (begin < length) {
			int end;
			if ((end = wrapped.indexOf(94, begin)) == -1) {
				end = length;
			}
			// Lines outside the screen are skipped but still advance y and count, so the return
			// value is the full line count.
			if (y > 0 && y < 149) {
				String line = wrapped.substring(begin, end);
				// In these modes only lines between y 34 and 104 are drawn, the visible list
				// window.
				if (menuScreen != 123 && menuScreen != 119 && menuScreen != 121
						&& (menuScreen != 113 || animationTick <= 56) && menuScreen != -1
						|| y >= 34 && y <= 104) {
					if (count == -1) {
						drawText(
								graphics,
								line,
								x,
								y,
								menuScreen == 112 ? 0
										: menuScreen != 125
												&& (menuScreen != 113 || animationTick > 56
														|| confirmed && ready) ? 1 : 1,
								flags, align);
					} else if (y >= scrollTop && y <= scrollTop + step * (count - 1)) {
						drawText(graphics, line, x, y, 1, flags, 2);
					}
				}
			}
			y += step;
			begin = end + 1;
			lines++;
		}
		return lines;
	}

	private static int drawMenuList(String text, int startY) {
		// The split lines are cached. Set messageLines to null to rebuild them after the text
		// changes.
		if (messageLines == null) {
			if (menuScreen == 121) {
				messageLines = splitBySeparator(fitText(text, 8, 124));
			} else if (menuScreen == 123) {
				messageLines = splitBySeparator(fitText(text, 8, 128));
			} else {
				messageLines = splitBySeparator(text);
				if (appProperty == null) {
					appProperty = GloftRF07.instance
							.getAppProperty(getString(402));
				}
				StringBuffer buffer = new StringBuffer();
				String[] lines = messageLines;
				// In this mode the text must split into at least five parts, because the app
				// property is appended to the fifth.
				lines[4] = buffer.append(lines[4]).append(appProperty).toString();
			}
		}
		int y = startY;
		for (int i = 0; i < messageLines.length; i++) {
			y += 9;
			if (y >= 34) {
				if (y > 104) {
					break;
				}
				// A leading '-' marks a centred line, and the dash itself is not drawn.
				if (menuScreen != 121 && messageLines[i].indexOf(45) == 0) {
					drawText(graphics, messageLines[i].substring(1,
							messageLines[i].length()), 64, y, 1, 1, 1);
				} else {
					drawText(
							graphics,
							messageLines[i],
							menuScreen != 121 && menuScreen != 123 ? 64 : 8,
							y,
							1,
							menuScreen != 121 && menuScreen != 123 ? 1 : 0,
							0);
				}
			}
		}
		return messageLines.length;
	}

	private static String[] splitBySeparator(String text) {
		int count = 0;
		int length = text.length();
		int found;
		// Counts the parts. A trailing '^' adds no empty part: "a^" gives ["a"], "a^^b" gives
		// ["a", "", "b"], and "" gives an empty array.
		for (int from = 0; from < length; from = found + 1) {
			found = text.indexOf(94, from);
			count++;
			if (found == -1) {
				break;
			}
		}
		String[] parts = new String[count];
		int begin = 0;
		int pos = 0;
		int index = 0;
		while (pos < length) {
			int end;
			// indexOf returns -1 when no separator is left, which is always below begin, so the
			// rest of the text becomes the last part.
			if ((end = text.indexOf(94, pos)) < begin) {
				end = length;
			}
			parts[index] = text.substring(begin, end);
			begin = pos = end + 1;
			index++;
		}
		return parts;
	}

	private static void drawProgressDialog() {
		// A screenTicks of 0 means no dialog is shown.
		if (screenTicks == 0) {
			return;
		}
		graphics.setClip(0, 0, 128, 149);
		if (firstLoad) {
			clearScreen(0);
			graphics.drawImage(panelImage, 64, 58, 17);
			drawProgressBar(42, 109, 43, screenTicks + 13, 31);
			return;
		}
		if (dialogClosing) {
			clearScreen(0);
			dialogClosing = false;
		}
		drawPanel(19, 65, 88, 24, 8, panelColor, 1);
		drawLocalizedText(graphics, 196, 64, 73, 1, 1, 0);
		if (screenTicks != 0) {
			drawProgressBar(29, 83, 68, screenTicks, 22);
		}
	}

	private static void drawDetailScreen() {
		if (screenTicks == 0) {
			return;
		}
		clearScreen(5133);
		drawPanel(2, 34, 123, 96, panelCorner, panelColor, 1);
		drawCharacterLabel(26, 14, getString(146), 1, 1, false, false);
		// Each level covers 23 phase steps, so screenTicks 46 selects levelIndex[2].
		int levelId = levelIndex[screenTicks / 23];
		drawWrappedLines(wrapText(getString(197 + levelId), 120, 1), 64, 41, 9, 1, 0, -1);
		if (screenId == 2) {
			drawLocalizedText(graphics, 41, 64, 113, 1, 1, 0);
		} else if (screenId == 6) {
			drawLocalizedText(graphics, 39 + GameState.tutorialIndex, 64, 113, 1, 1, 0);
		} else if (screenTicks < 10) {
			if (sideTeamNames[0] != null) {
				drawText(
						graphics,
						new StringBuffer().append(sideCodes[0]).append(" ")
								.append(getString(302)).append(" ").append(sideCodes[1])
								.toString(),
						64, 113, 1, 1, 0);
			}
		} else if ((screenTicks - 10) / 3 < 11) {
			drawText(graphics, squadNames[0][(screenTicks - 10) / 3], 64, 113, 1, 1, 0);
		}
		drawProgressBar(34, 124, 58, screenTicks, 44);
		if (layerData != null && levelId < layerData.length && layerData[levelId] != null) {
			// These writes change layerData in place on every draw. Each one writes the same fixed
			// values, so repeating it leaves the result the same.
			if (levelId == 8) {
				layerData[levelId][1][2] = 3;
				layerData[levelId][1][5] = 116;
			} else if (levelId == 12) {
				layerData[levelId][2][2] = 9;
				layerData[levelId][2][5] = 118;
			} else if (levelId == 19) {
				layerData[levelId][1][5] = 118;
			} else if (levelId == 14) {
				layerData[levelId][0][2] = 107;
			} else if (levelId == 20) {
				layerData[levelId][0][2] = 115;
				layerData[levelId][1][2] = 115;
				layerData[levelId][0][3] = layerData[levelId][1][3];
				layerData[levelId][0][4] = layerData[levelId][1][4];
				layerData[levelId][0][5] = layerData[levelId][1][5];
				layerData[levelId][0][6] = layerData[levelId][1][6];
			}
			// Row layout: byte 0 is the sprite, bytes 1-2 the frame, byte 3 x, bytes 4-5 y, byte 6
			// the flip flag, and byte 7 the last draw argument. The positions are shifted by -15
			// and -35.
			for (int i = 0; i < layerData[levelId].length; i++) {
				if (layerData[levelId][i][0] == 2) {
					Sprite.sprites[layerData[levelId][i][0]].flip = weatherType == 1 ? 1
							: 0;
				}
				Sprite.sprites[layerData[levelId][i][0]]
						.draw(graphics,
								layerData[levelId][i][3] - 15,
								readShortBE(layerData[levelId][i], 4) - 35,
								layerData[levelId][i][6] == 1,
								false,
								readShortBE(layerData[levelId][i], 1),
								layerData[levelId][i][7]);
			}
			return;
		}
	}

	private static void drawProgressBar(int x, int y, int w, int value, int max) {
		graphics.setClip(0, 0, 128, 149);
		if (firstLoad) {
			graphics.setColor(1515606);
			graphics.fillRect(x, y + 2, w, 1 + (firstLoad ? 1 : 0));
			graphics.setColor(16742144);
			// value is clamped to max and max must be nonzero. Fill width is value*w/max, so 11 of
			// 44 over 58 pixels gives 14.
			if (value > max) {
				value = max;
			}
			graphics.fillRect(x, y + 2, value * w / max, 1 + (firstLoad ? 1 : 0));
			graphics.setColor(13421772);
			graphics.drawRect(x - 2, y, w + 3, 4 + (firstLoad ? 1 : 0));
			return;
		}
		graphics.setColor(16777215);
		graphics.fillRect(x, y, w, 4);
		graphics.setColor(0);
		graphics.drawRect(x, y, w - 1, 3);
		graphics.setColor(16742144);
		if (value > max) {
			value = max;
		}
		// Two pixels come off for the border. A zero value gives a negative width and nothing is
		// filled.
		graphics.fillRect(x + 1, y + 1, value * w / max - 2, 2);
	}

	private static void drawCharacterCard(int x, int y, int id, int w, int h, boolean left,
			boolean right) {
		drawCharacterLabel(x, y, getString(id), w, h, left, right);
	}

	private static void drawCharacterLabel(int x, int y, String text, int w, int h,
			boolean left, boolean right) {
		graphics.setClip(0, 0, 128, 149);
		drawMarker(x, y, 16753664, 16740608);
		Entity.dialog.setAnimation(2, true);
		Entity.dialog.resetFrame();
		Entity.dialog.sprite.draw(graphics, x + (left ? -5 : 6), y, left, false,
				Entity.dialog.frame, 0);
		drawText(graphics, text,
				x + (left ? right ? -25 : -5 : right ? 20 : 6), y - 4, w, left ? 2 : 0, h);
	}

	private static void drawSlideBanner(int id) {
		String text = getString(id);
		graphics.setClip(0, 49, 128, 31);
		// Frames before 23 sweep two lines in from opposite sides, 36 pixels per frame. Callers
		// must reset animStep, offsetY and fadeStep before starting.
		if (animStep < 23) {
			graphics.setColor(16777215);
			graphics.drawLine(0, 49 + offsetY, animStep * 36, 49 + offsetY);
			graphics.drawLine(128 - animStep * 36, 78 - offsetY, 128, 78 - offsetY);
		} else {
			graphics.setColor(16777215);
			graphics.drawLine(fadeStep, 49 + offsetY, 128, 49 + offsetY);
		}
		if (animStep > 3) {
			if (GameState.stateStep == 0 && GameState.state >= 3 && GameState.state <= 8
					&& matchPeriod != 99 && animStep == 4) {
				playTrack(4);
			}
			graphics.setColor(16753664);
			graphics.fillRect(0, 50 + offsetY, 128, 28 - offsetY * 2);
			graphics.setClip(0, 0, 128, 149);
			if (animStep < 17) {
				badgeSprite.drawFrame(graphics, stadium == 0 ? 0 : 1, 96, 26, 0);
			}
			if (animStep < 18) {
				drawText(graphics, text, 53, 60, 0, 1, 0);
			}
			// Frames 18 to 22 close the band 3 pixels per side. After five frames offsetY is 15,
			// and the height 28-30 is negative, so nothing is filled.
			if (animStep > 17 && animStep < 23) {
				offsetY += 3;
			}
			if (animStep > 22) {
				// After frame 22 the top line is erased from the left, 64 pixels per frame.
				fadeStep += 64;
			}
		}
		animStep++;
	}

	private static void drawStatsPanel() {
		if (screenId == 2) {
			return;
		}
		graphics.setClip(0, 0, 128, 149);
		drawSlide(103, 20, 50, 16753664);
		if (animStep > 3 && animStep < 45) {
			drawTeamBadge(GameState.playerSide, 33, 110);
			drawShadow(graphics, 33, 110, 0);
			drawTeamBadge(GameState.opponentSide, 85, 110);
			drawShadow(graphics, 85, 110, 0);
			drawText(graphics, sideCodes[GameState.playerSide], 30, 109, 0, 2, 0);
			drawText(graphics, sideCodes[GameState.opponentSide], 98, 109, 0, 0, 0);
			// During turn phase 1, a score other than the last picked side's blinks: it is shown
			// for 3 of every 6 ticks.
			if (GameState.state != 1 || GameState.concedingTeam == GameState.playerSide
					|| GameState.animTick % 6 < 3) {
				GameState ld = playingAtHome ? GameState.homeTeam : GameState.awayTeam;
				drawText(
						graphics,
						new StringBuffer().append("").append(ld.score).toString(),
						64 - (ld.score > 9 ? 4 : 8) - 1, 109, 0, 2, 0);
			}
			if (GameState.state != 1 || GameState.concedingTeam == GameState.opponentSide
					|| GameState.animTick % 6 < 3) {
				GameState ld = playingAtHome ? GameState.awayTeam : GameState.homeTeam;
				drawText(graphics, new StringBuffer().append("").append(ld.score)
						.toString(), 64 + (ld.score > 9 ? 6 : 10) - 1, 109, 0, 0, 0);
				drawText(graphics, getString(375), 64, 109, 0, 1, 0);
			}
		}
	}

	private static void showCaption(int id, int unused) {
		getString(id);
		drawCaptionScreen();
	}

	private static void drawCaptionScreen() {
		drawBorder();
		drawSlide(95, 33, 35, 16753664);
		if (animStep > 3 && animStep < 30) {
			if (captionPending) {
				drawQueue(0, animStep < 17 ? 3 : 0);
				// On frame 26 the queue ends and shownLines catches up to colCount.
				if (animStep == 26) {
					captionPending = false;
					shownLines = colCount;
				}
			} else {
				int offset = GameState.state == 7 ? 8 : 0;
				drawWrappedLines(caption, 65, 100 + offset, 9, 1, 0, -1);
			}
			drawMenuSprite(5, 66);
		}
	}

	private static void drawQueue(int slot, int mode) {
		drawTeamBadge(slot, 17, 108);
		graphics.setColor(13421772);
		for (int i = 0; i < shownLines - extraSlots; i++) {
			graphics.setClip(0, 100, 121, 45);
			graphics.setColor(mode == 3 ? 39168 : 16737792);
			int y = 105 + 8 * i;
			graphics.fillTriangle(107, y - (mode == 3 ? 0 : 5), 116,
					y - (mode == 3 ? 0 : 5), 111, y - (mode == 3 ? 5 : 0));
			// The index i + mode + 3 - shownLines must stay inside cellState for every row drawn.
			drawText(graphics, squadNames[0][cellState[i + mode + 3 - shownLines]], 37,
					100 + 8 * i, 1, 0, mode == 3 ? 2 : 0);
		}
	}

	private static void drawFrame(int x, int y, int w, int h) {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(1679902);
		// The corners are cut back 2 pixels, and a single pixel at each inner diagonal rounds
		// them.
		graphics.drawLine(x, y + 2, x, y + h - 3);
		graphics.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
		graphics.drawLine(x + 2, y, x + w - 3, y);
		graphics.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
		graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
		graphics.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
		graphics.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
		graphics.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
	}

	private static void drawBar(int x, int y, int mode, int count) {
		int color = mode == 0 ? 255 : 16776960;
		// Each segment changes only the green byte by 0x18. Over ten segments the green change
		// reaches 0xD8 and never borrows into the next channel, e.g. 255 + 9*6144 = 55551.
		int step = mode == 0 ? 6144 : -6144;
		graphics.setClip(x - 1, y - 1, 43, 6);
		graphics.setColor(0);
		// Ten 4-pixel segments fit the 41-pixel background, so a count above 10 is clipped.
		graphics.fillRect(x, y, 41, 4);
		for (int i = 0; i < count; i++) {
			graphics.setColor(color + i * step);
			graphics.fillRect(x + i * 4, y, 4, 4);
			graphics.setColor(0);
			graphics.drawRect(x + i * 4, y, 4, 3);
		}
		graphics.setColor(16777215);
		graphics.drawRect(x - 1, y - 1, 42, 5);
	}


	/**
	 * Renders a vertical list of text items with the animated cursor and
	 * optional value boxes on the right.
	 *
	 * @param graphics
	 *            rendering context
	 * @param indentX
	 *            horizontal indent (pixels) for each row
	 * @param startY
	 *            Y pixel where the first row is drawn
	 * @param count
	 *            total number of items
	 * @param highlight
	 *            index of item to draw highlighted
	 * @param values
	 *            text string indices of the items
	 * @param showBar
	 *            if true, draw a value box beside each item
	 */
	/**
	 * Main game canvas.
	 */
	private static void drawList(final Graphics graphics, final int indentX, int startY, final int count,
			final int highlight, final int[] values, final boolean showBar) {
		graphics.setClip(0, 0, 128, 149);
		// In mode 101 a six-row window starting at scrollOffset is drawn regardless of count, so
		// values needs scrollOffset+6 entries.
		for (int i = 0 + ((menuScreen == 101) ? scrollOffset : 0); i < ((menuScreen == 101) ? (scrollOffset + 6) : count); ++i) {
			// Selecting a different item restarts the cursor animation at frame 3.
			if (lastCursor != currentGroup) {
				lastCursor = currentGroup;
				Entity.titleEntity.frame = 3;
			}
			if (i == currentGroup && Entity.titleEntity.frame != 2) {
				Entity.titleEntity.tick();
			}
			Entity.titleEntity.sprite.draw(graphics, 0, startY + 5, false, false, (i == currentGroup) ? Entity.titleEntity.frame : 3, 0);
			boolean moreArrowRow;
			if (moreArrowRow = (menuScreen == 101 && i == 5 && !extendedMenu)) {
				// screenTicks % 8 >= 4 shows the arrow on four frames out of every eight.
				if (!GameCanvas.exitRequested && screenTicks % 8 >= 4) {
					graphics.setClip(indentX + 110 + GameCanvas.currentLevel - 30, startY + 5 - 2, 21, 9);
					graphics.drawImage(arrowImage, indentX + 110 + GameCanvas.currentLevel - 30, startY + 5 - 2, 0);
				}
			}
			// The highlighted row's text is drawn only while the cursor frame is 1 or 2. Style 1
			// marks the highlighted row, 3 marks row 5 of mode 101 without extendedMenu, and 0 is
			// used for all other rows.
			if (highlight != i || Entity.titleEntity.frame == 1 || Entity.titleEntity.frame == 2) {
				int textStyle;
				if (highlight == i) {
					textStyle = 1;
				} else if (moreArrowRow) {
					textStyle = 3;
				} else {
					textStyle = 0;
				}
				drawLocalizedText(graphics, values[i], indentX, startY + 4, 1, 0, textStyle);
			}
			if (showBar) {
				if (menuScreen == 120 && (i > 2 || (count == 2 && i > 0))) {
					// The continue also skips the 13-pixel advance, so the following rows are
					// drawn at this same Y.
					continue;
				}
				graphics.setColor(0);
				graphics.drawRect(114, startY - 1, 61, 14);
				graphics.setColor(16777215);
				graphics.fillRect(115, startY, 60, 13);
				if (i == currentGroup) {
					drawMirroredPair(144, startY - 4, 18, 1);
				}
			}
			startY += 13;
		}
	}

	/**
	 * Draws a colour gradient along the bottom edge of the screen.
	 */
	private static void drawGradientBackdrop() {
		graphics.setClip(0, 0, 128, 149);
		for (int i = 0; i < 7; ++i) {
			// 2827 is 0x0B0B, which lowers green and blue by 11 per line. Over six steps blue
			// falls from 68 to 2 without borrowing into green, so i 6 gives 0xFF8A02.
			graphics.setColor(16763972 - i * 2827);
			graphics.drawLine(0, 149 - i, 128, 149 - i);
		}
	}

	/**
	 * Draws a rectangular panel with a cut top-left corner and a configurable
	 * border style.
	 *
	 * @param sx
	 *            left edge in screen pixels
	 * @param sy
	 *            top edge in screen pixels
	 * @param width
	 *            panel width
	 * @param height
	 *            panel height
	 * @param shadow
	 *            size of the cut corner in pixels
	 * @param fillColor
	 *            RGB colour used to fill the panel interior
	 * @param style
	 *            0 = black outline, otherwise a coloured outline; 1 also draws a
	 *            drop shadow
	 */
	private static void drawPanel(final int sx, final int sy, final int width,
			final int height, final int shadow, final int fillColor, final int style) {
		// The clip extends past width and height to cover the outline at sx+width and sy+height
		// and the one-pixel shadow beyond it.
		graphics.setClip(sx - 1, sy - 1, width + 3, height + 5);
		graphics.setColor(fillColor);
		// The two overlapping rectangles leave a shadow-sized square empty at the top-left. The
		// triangle fills its lower-right half, which forms the cut corner.
		graphics.fillRect(sx + shadow, sy, width - shadow, height);
		graphics.fillRect(sx, sy + shadow, width, height - shadow);
		graphics.fillTriangle(sx + shadow, sy, sx, sy + shadow, sx + shadow, sy + shadow);
		if (style == 0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(8962835);
		}
		graphics.drawLine(sx + shadow, sy, sx + width, sy);
		graphics.drawLine(sx + shadow, sy, sx, sy + shadow);
		graphics.drawLine(sx, sy + shadow, sx, sy + height);
		graphics.drawLine(sx + width, sy, sx + width, sy + height);
		graphics.drawLine(sx, sy + height, sx + width, sy + height);
		graphics.setColor(5525841);
		if (style == 1) {
			graphics.drawLine(sx + width + 1, sy + 1, sx + width + 1, sy + height);
			graphics.drawLine(sx + 1, sy + height + 1, sx + width + 1, sy + height + 1);
		}
		// Later drawing relies on the full-screen clip being restored here.
		graphics.setClip(0, 0, 128, 149);
	}

	/**
	 * Draws the six-axis stat chart background with its axis labels.
	 *
	 * @param mask
	 *            bit set selecting which axis labels are highlighted
	 * @param cx
	 *            chart centre X in screen pixels
	 * @param cy
	 *            chart centre Y in screen pixels
	 * @param r
	 *            chart radius in pixels
	 * @param fullHex
	 *            selects the alternative text for the top and top-left labels
	 */
	private static void drawStatChart(final byte mask, final int cx, final int cy, final int r, final boolean fullHex) {
		polyX[0][3] = cx;
		polyX[0][0] = cx;
		polyY[0][0] = cy - r;
		// Corners run clockwise from the top: 0 top, 1 upper-right, 2 lower-right, 3 bottom, 4
		// lower-left, 5 upper-left. The scales are in 1/256 units, so >> 8 converts back to
		// pixels.
		polyX[0][2] = (polyX[0][1] = cx + (r * cosScale >> 8));
		polyY[0][5] = (polyY[0][1] = cy - (r * sinScale >> 8));
		polyY[0][4] = (polyY[0][2] = cy + (r * sinScale >> 8));
		polyY[0][3] = cy + r;
		polyX[0][5] = (polyX[0][4] = cx - (r * cosScale >> 8));

		// Mask bits per label: 0x1 top, 0x8 upper-right, 0x10 lower-right, 0x2 bottom, 0x20
		// lower-left, 0x4 upper-left.
		drawLocalizedText(graphics, 76 + (fullHex ? 2 : 0), polyX[0][0], polyY[0][0] - 6, 1, 1, ((mask & 0x1) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 74, polyX[0][1] + 1, polyY[0][1] - 6, 1, 0, ((mask & 0x8) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 368, polyX[0][2] + 1, polyY[0][2] + 3, 1, 0, ((mask & 0x10) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 77, polyX[0][3], polyY[0][3] + 3, 1, 1, ((mask & 0x2) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 369, polyX[0][4] - 1, polyY[0][4] + 3, 1, 2, ((mask & 0x20) == 0x0)? 0 : 1);
		drawLocalizedText(graphics, 75 + (fullHex ? 0 : 4), polyX[0][5] - 1, polyY[0][5] - 6, 1, 2, ((mask & 0x4) == 0x0)? 0 : 1);

		graphics.setColor(3618872);
		graphics.setClip(0, 0, 128, 149);
		// A fan of four triangles from corner 0 fills the hexagon.
		for (int k = 1; k < polyX[0].length - 1; ++k) {
			graphics.fillTriangle(polyX[0][0], polyY[0][0], polyX[0][k], polyY[0][k], polyX[0][k + 1], polyY[0][k + 1]);
		}
		// The radius is rounded down to a multiple of 6. For example, r 40 gives 36, so the ticks
		// fall at 36, 27, 18 and 9 px.
		drawHexOutline(cx, cy, r / 6 * 6);
		graphics.setColor(12566975);
		// Joining corners axisIndex and axisIndex+3 draws the three axes through the centre.
		for (int axisIndex = 0; axisIndex < polyX[0].length >> 1; ++axisIndex) {
			graphics.drawLine(polyX[0][axisIndex], polyY[0][axisIndex], polyX[0][axisIndex + 3], polyY[0][axisIndex + 3]);
		}
	}

	/**
	 * Draws four tick marks on each axis of the stat chart.
	 *
	 * @param cx
	 *            centre X
	 * @param cy
	 *            centre Y
	 * @param radius
	 *            hex radius
	 */
	private static void drawHexOutline(final int cx, final int cy, final int radius) {
		final int[] cornerX = new int[6];
		final int[] cornerY = new int[6];
		cornerX[3] = cx;
		cornerX[0] = cx;
		cornerY[0] = cy - radius;
		cornerX[1] = cornerX[2] = cx + (radius * cosScale >> 8);
		cornerY[1] = cornerY[5] = cy - (radius * sinScale >> 8);
		cornerY[2] = cornerY[4] = cy + (radius * sinScale >> 8);
		cornerY[3] = cy + radius;
		cornerX[4] = cornerX[5] = cx - (radius * cosScale >> 8);
		graphics.setColor(12566975);
		for (int i = 0; i < cornerX.length; ++i) {
			for (int j = 0; j < 4; ++j) {
				// slant of the tick, across the axis
				int tickSlant;
				if (i == 0 || i == 3) {
					tickSlant = 0;
				} else if (i == 1 || i == 4) {
					tickSlant = -1;
				} else {
					tickSlant = 1;
				}
				// Ticks sit at 4/4, 3/4, 2/4 and 1/4 of each axis and are three pixels wide; "-
				// -1" adds one. Integer division truncates toward zero.
				graphics.drawLine(cx + (cornerX[i] - cx) * (4 - j) / 4 - 1,
						cy + (cornerY[i] - cy) * (4 - j) / 4 + tickSlant, cx + (cornerX[i] - cx) * (4 - j) / 4 - -1,
						cy + (cornerY[i] - cy) * (4 - j) / 4 - tickSlant);
			}
		}
	}

	/**
	 * Draws a hexagon outline whose corners are pulled towards the centre by
	 * the values read from a stat table.
	 *
	 * @param cx
	 *            centre X of the hexagon
	 * @param cy
	 *            centre Y of the hexagon
	 * @param stepLength
	 *            pixels per stat step
	 * @param statTable
	 *            stat table
	 * @param statOffset
	 *            offset of the entry within the stat table
	 * @param cornerRow
	 *            row of polyX/polyY to store the corners in
	 * @param color
	 *            RGB outline colour
	 */
	private static void drawHexShape(final int cx, final int cy, final int stepLength, final byte[] statTable, int statOffset, final int cornerRow, final int color) {
		Object o = null;
		byte[] offsetTable;
		// This is an identity comparison. Only the exact arrays sideRatings[0] and
		// sideRatings[1] use indexTableA; any other table uses fieldOffsets, even one with equal
		// contents.
		if (statTable != sideRatings[0] && statTable != sideRatings[1]) {
			offsetTable = fieldOffsets;
		} else {
			offsetTable = indexTableA;
		}
		// Both offset tables need six entries, and statTable must hold index offset + statOffset for each of
		// them. Entry order: 0 top, 1 bottom, 2 upper-left, 3 upper-right, 4 lower-right, 5
		// lower-left.
		final int statTop = statTable[offsetTable[0] + statOffset];
		int statBottom = statTable[offsetTable[1] + statOffset];
		int statUpperLeft = statTable[offsetTable[2] + statOffset];
		int statUpperRight = statTable[offsetTable[3] + statOffset];
		int statLowerRight = statTable[offsetTable[4] + statOffset];
		int statLowerLeft = statTable[offsetTable[5] + statOffset];
		// A cornerRow of 0 overwrites the corners that drawStatChart stores in row 0.
		polyX[cornerRow][0] = cx;
		// A stat v sits (4 - v)*stepLength from the centre, so 4 lies on the centre and 0 on the outer
		// ring. For example, stepLength 6 and v 1 give 18 px.
		polyY[cornerRow][0] = cy - (4 - statTop) * stepLength;
		polyX[cornerRow][1] = cx + ((4 - statUpperRight) * stepLength * cosScale >> 8);
		polyY[cornerRow][1] = cy - ((4 - statUpperRight) * stepLength * sinScale >> 8);
		polyX[cornerRow][2] = cx + ((4 - statLowerRight) * stepLength * cosScale >> 8);
		polyY[cornerRow][2] = cy + ((4 - statLowerRight) * stepLength * sinScale >> 8);
		polyX[cornerRow][3] = cx;
		polyY[cornerRow][3] = cy + (4 - statBottom) * stepLength;
		polyX[cornerRow][4] = cx - ((4 - statLowerLeft) * stepLength * cosScale >> 8);
		polyY[cornerRow][4] = cy + ((4 - statLowerLeft) * stepLength * sinScale >> 8);
		polyX[cornerRow][5] = cx - ((4 - statUpperLeft) * stepLength * cosScale >> 8);
		polyY[cornerRow][5] = cy - ((4 - statUpperLeft) * stepLength * sinScale >> 8);
		graphics.setColor(color);
		// The modulo closes the outline by joining corner 5 back to corner 0.
		for (int i = 0; i < polyX[0].length; ++i) {
			graphics.drawLine(polyX[cornerRow][i % polyX[0].length], polyY[cornerRow][i % polyX[0].length],
					polyX[cornerRow][(i + 1) % polyX[0].length], polyY[cornerRow][(i + 1) % polyX[0].length]);
		}
	}

	/**
	 * Draws a small 3x3 dot with an outline.
	 *
	 * @param sx
	 *            screen X
	 * @param sy
	 *            screen Y
	 * @param fillColor
	 *            fill colour for the dot
	 * @param lineColor
	 *            colour for the outline
	 */
	private static void drawMarker(final int sx, final int sy, final int fillColor, final int lineColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(sx, sy, 3, 3);
		graphics.setColor(lineColor);
		// The outline stops short of the corners and leaves them unset.
		graphics.drawLine(sx - 1, sy, sx - 1, sy + 2);
		graphics.drawLine(sx + 3, sy, sx + 3, sy + 2);
		graphics.drawLine(sx, sy - 1, sx + 2, sy - 1);
		graphics.drawLine(sx, sy + 3, sx + 2, sy + 3);
	}

	/**
	 * Draws one step of a white line that slides in from the right, stops at
	 * {@code stopX} and later slides out to the right.
	 *
	 * @param stopX
	 *            X position where the line stops
	 * @param y
	 *            Y pixel of the line
	 * @param delay
	 *            animation step at which the line starts moving
	 * @param duration
	 *            number of steps the line slides in
	 * @param slideCount
	 *            step offset at which the line starts sliding out
	 */
	private static void scrollBanner(final int stopX, final int y, final int delay, final int duration, final int slideCount) {
		// Three phases are keyed to animStep - delay. Steps 0..duration slide the line in, step
		// duration+2 only parks fadeStep at stopX, and steps slideCount..duration+slideCount slide it
		// out. Where the ranges overlap, the first matching branch wins.
		if (GameCanvas.animStep - delay < duration + 1 && GameCanvas.animStep - delay >= 0) {
			graphics.setClip(0, y - 1, 128, 2);
			graphics.setColor(16777215);
			graphics.drawLine(128 - fadeStep, y, 128 - fadeStep + 70, y);
			if (128 - fadeStep - 1 > stopX) {
				// The line moves half the travel distance per step. With stopX 64 the steps are 32 px,
				// so the line stops at X 64 after two steps.
				fadeStep += 128 - stopX >> 1;
			}
		} else if (GameCanvas.animStep - delay > duration + 1 && GameCanvas.animStep - delay < duration + 3) {
			fadeStep = stopX;
		} else if (GameCanvas.animStep - delay < duration + slideCount + 1 && GameCanvas.animStep - delay >= slideCount) {
			graphics.setClip(0, y - 1, 128, 2);
			graphics.setColor(16777215);
			graphics.drawLine(fadeStep, y, fadeStep + 70, y);
			if (fadeStep < 128) {
				fadeStep += 128 - stopX >> 1;
			}
		}
		// Every call advances the shared animStep, so two banners drawn in one frame advance it
		// twice.
		++GameCanvas.animStep;
	}

	/**
	 * Draws one step of a horizontal bar that opens from two sliding lines and
	 * then closes again.
	 *
	 * @param y
	 *            Y pixel of the bar
	 * @param barHeight
	 *            bar height
	 * @param delay
	 *            animation step at which the bar starts closing
	 * @param color
	 *            bar fill colour
	 */
	private static void drawSlide(final int y, final int barHeight, final int delay, final int color) {
		// After delay + 20 steps nothing is drawn, and animStep is no longer advanced.
		if (GameCanvas.animStep > delay + 20) {
			return;
		}
		final int halfHeight = barHeight >> 1;
		// On each of the five steps delay-5..delay-1, offsetY grows by repeat. With barHeight 24, repeat
		// is 3 and offsetY reaches 15, so the fill height 24-1-30 goes negative and fillRect draws
		// nothing.
		final int repeat = halfHeight / 4;
		graphics.setClip(0, y, 128, barHeight + 1);
		graphics.setColor(0);
		if (GameCanvas.animStep < delay) {
			// The lines grow 36 px per step and span all 128 px by step 4, the first step that
			// fills.
			graphics.drawLine(0, y + GameCanvas.offsetY, GameCanvas.animStep * 36,
					y + GameCanvas.offsetY);
			graphics.drawLine(128 - GameCanvas.animStep * 36, y + barHeight - GameCanvas.offsetY, 128,
					y + barHeight - GameCanvas.offsetY);
		} else {
			// After delay only the middle line remains. It starts at fadeStep, which moves 64 px
			// per step, so from 0 it leaves the screen in two steps.
			graphics.drawLine(GameCanvas.fadeStep, y + barHeight / 2, 128, y + barHeight / 2);
		}
		if (GameCanvas.animStep > 3) {
			graphics.setColor(color);
			graphics.fillRect(0, y + 1 + GameCanvas.offsetY, 128, barHeight - 1 - GameCanvas.offsetY * 2);
			if (GameCanvas.animStep > delay - 6 && GameCanvas.animStep < delay) {
				GameCanvas.offsetY += repeat;
			}
			if (GameCanvas.animStep > delay) {
				GameCanvas.fadeStep += 64;
			}
		}
		++GameCanvas.animStep;
	}

	// Width of the top edge of the perspective outline
	private static int topWidth;

	/**
	 * Sets the field area and derives the corners of its perspective outline.
	 *
	 * @param x
	 *            left X
	 * @param y
	 *            top Y
	 * @param width
	 *            area width
	 * @param height
	 *            area height
	 */
	private static void setViewport(final int x, final int y, final int width, final int height) {
		areaX = x + 0;
		areaY = y;
		areaWidth = width;
		areaHeight = height;
		// The top edge is inset 40 px on each side and the bottom edge 5 px. For example, x 0 and
		// width 128 give a top edge from 40 to 88 and a bottom edge from 5 to 123.
		topLeftX = areaX + 40;
		topY = areaY + 15;
		topWidth = areaWidth - 80;
		bottomLeftX = areaX + 5;
		bottomY = areaY + areaHeight - 10;
		bottomWidth = areaWidth - 10;
	}

	/**
	 * Draws a selector at the projected position of each of the 11 units
	 * whose state is 0.
	 */
	private static void drawRows() {
		for (int i = 0; i < 11; i++) {
			Unit currentInfo;
			int id = (currentInfo = GameState.teams[0].players[i]).position;
			computeProjection(0,
					-(-16 + (currentInfo.baseX + 16) / 2 << 5), currentInfo.baseY << 5);

			if (GameState.homeTeam.players[i].state == 0) {
				drawSelector(perspX, perspY, id, i == currentGroup && (!cursorBlink || GameCanvas.dirty));
			}
		}
	}

	/**
	 * Projects a field position onto the screen, storing the result in
	 * perspX and perspY. In mode 4 the depth is mirrored for any player
	 * other than the local one.
	 *
	 * @param playerId
	 *            player whose half of the field is drawn
	 * @param fieldDepth
	 *            depth position on the field
	 * @param sidePos
	 *            sideways position on the field
	 */
	private static void computeProjection(final int playerId, final int fieldDepth, final int sidePos) {
		int viewDepth = fieldDepth;
		// Outside mode 4 nothing is mirrored, so every player is projected like the local one.
		if (playerId != GameState.localPlayerId && mode == 4) {
			viewDepth = 528 - fieldDepth;
		}
		// Depth 0..528 maps linearly onto the rows from topY down to bottomY. For example,
		// topY 15, bottomY 139 and depth 264 give rowOffset = 264*124*2/1056 = 62. A height of 25
		// in setViewport makes that span zero, and this line then divides by zero.
		final int rowOffset = viewDepth * (bottomY - topY) * 2 / 1056;
		// The field width at this sidePos is interpolated from topWidth at the top to bottomWidth at the
		// bottom. The X offset is sidePos*width/672, so a sidePos of ±336 reaches the edges of the field
		// at that depth.
		final int sideOffset =
				sidePos * ((bottomWidth * rowOffset + topWidth * (bottomY - topY - rowOffset)) / (bottomY - topY))
						* 2 / 672;
		perspX = (sideOffset >> 1) + (areaWidth >> 1) + areaX;
		perspY = topY + rowOffset;
	}

	/**
	 * Draws the perspective field lines for the given player within a clip
	 * region, with the player's label in mode 4.
	 *
	 * @param playerId
	 *            player whose half of the field is drawn
	 * @param x
	 *            clip left X
	 * @param y
	 *            clip top Y
	 * @param width
	 *            clip width
	 * @param height
	 *            clip height
	 */
	private static void drawTrack(final int playerId, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
		if (imgArrowDown != null && mode == 4) {
			drawCharacterLabel(31, areaY + 1, sideCodes[playerId], 1, 1, false, true);
			drawTeamBadge(playerId, 38, areaY - 3);
		}
		graphics.setColor(16777215);
		graphics.setClip(x, y, width, height);
		graphics.drawLine(topLeftX, topY, topLeftX + topWidth, topY);
		graphics.drawLine(bottomLeftX, bottomY, bottomLeftX + bottomWidth, bottomY);
		graphics.drawLine(topLeftX, topY, bottomLeftX, bottomY);
		graphics.drawLine(topLeftX + topWidth, topY, bottomLeftX + bottomWidth, bottomY);

		// The box side lines end on the bottom edge for the local player and on the top edge for
		// the other player.
		computeProjection(playerId, 468, -92);
		int lineStartX = perspX;
		int lineStartY = perspY;
		computeProjection(playerId, GameState.GOAL_X, -92);
		graphics.drawLine(lineStartX, lineStartY, perspX,
				(playerId == GameState.localPlayerId) ? bottomY : topY);
		computeProjection(playerId, 468, 92);
		graphics.drawLine(lineStartX, lineStartY, perspX, perspY);
		lineStartX = perspX;
		lineStartY = perspY;
		computeProjection(playerId, GameState.GOAL_X, 92);
		graphics.drawLine(lineStartX, lineStartY, perspX,
				(playerId == GameState.localPlayerId) ? bottomY : topY);

		computeProjection(playerId, GameState.BOX_X, -GameState.BOX_Y);
		lineStartX = perspX;
		lineStartY = perspY;
		if (playerId == GameState.localPlayerId) {
			// An arc from 0 to 180 is the upper half of its ellipse, and 0 to -180 is the lower
			// half.
			graphics.drawArc(lineStartX + 18, lineStartY - 7, 2 * ((areaWidth >> 1) + areaX - lineStartX - 25) + 15, 14, 0, 180);
		} else {
			graphics.drawArc(lineStartX + 10, lineStartY - 5, 2 * ((areaWidth >> 1) + areaX - lineStartX - 18) + 15, 10, 0, -180);
		}
		computeProjection(playerId, GameState.GOAL_X, -GameState.BOX_Y);
		graphics.drawLine(lineStartX, lineStartY, perspX,
				(playerId == GameState.localPlayerId) ? bottomY : topY);
		computeProjection(playerId, GameState.BOX_X, GameState.BOX_Y);
		graphics.drawLine(lineStartX, lineStartY, perspX, perspY);
		lineStartX = perspX;
		lineStartY = perspY;
		computeProjection(playerId, GameState.GOAL_X, GameState.BOX_Y);
		graphics.drawLine(lineStartX, lineStartY, perspX,
				(playerId == GameState.localPlayerId) ? bottomY : topY);

		if (playerId == GameState.localPlayerId) {
			graphics.drawArc((areaWidth >> 1) + areaX - 15, topY - 7, 30, 15, 0, -180);
		} else {
			graphics.drawArc((areaWidth >> 1) + areaX - 30, bottomY - 15, 60, 30, 0, 180);
		}
	}

	/**
	 * Draws the title image at the top-left corner of the screen.
	 */
	private static void drawTitle() {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 128, 149);
		graphics.drawImage(iconsImage, 0, 0, 0);
	}

	private static void drawIntro() {
		graphics.setClip(0, 0, 128, 149);
		graphics.setColor(14150576);
		graphics.fillRect(0, 16, 128, 116);
		graphics.setColor(14938544);
		graphics.fillRect(0, 24, 128, 100);
		// Intro timeline by tick: 0 and 45 switch soft keys, 10..44 show the unit and the bouncing
		// title, border lines appear after 49, the sprite stops at 56, and scrolling text starts
		// at 57.
		if (animationTick > 49) {
			graphics.setColor(16736768);
			graphics.drawLine(0, 16, 128, 16);
			graphics.drawLine(0, 131, 128, 131);
			graphics.setColor(0);
			graphics.drawLine(0, 17, 128, 17);
			graphics.drawLine(0, 132, 128, 132);
		}
		if (animationTick == 0) {
			Entity.introEntity.setAnimation(15, true);
		}
		if (animationTick < 56) {
			Entity.introEntity.sprite.draw(graphics, 64, 74, false, false,
					Entity.introEntity.frame, 0);
		}
		if (animationTick < 10 || (animationTick < 56 && animationTick > 45)) {
			Entity.introEntity.tick();
		} else if (animationTick == 45) {
			Entity.introEntity.setAnimation(16, true);
		}
		// vertical bounce offsets for the title text
		final byte[] bounceOffsets = { 0, 1, 2, 1, 0, -1, -2, -1 };
		if (animationTick < 45 && animationTick >= 10) {
			drawUnit(competitionId, 0);
			// The bounce index tick/2 % 8 repeats every 16 ticks.
			drawWrappedLines(new StringBuffer().append(getString(27 + competitionId))
					.append(getString(388)).toString(), 64
					+ bounceOffsets[animationTick / 2 % 8], 21, 10, 1, 1, -1);
		}
		if (animationTick > 56) {
			drawScrollingText(getString(195));
		}
		++animationTick;
	}

	/**
	 * Resets the step counters used by the screen-transition animations.
	 */
	public static void resetAnimation() {
		// All transitions share these counters, so they must be reset before each new transition
		// starts.
		animStep = 0;
		fadeStep = 0;
		offsetY = 0;
	}

	/**
	 * Replaces the first occurrence of a character in {@code sourceText} with
	 * {@code replacement}.
	 *
	 * @param sourceText
	 *            source string
	 * @param searchChar
	 *            character to find
	 * @param replacement
	 *            replacement string
	 */
	public static String replaceChar(final String sourceText, final char searchChar, final String replacement) {
		final StringBuffer sb = new StringBuffer(sourceText);
		int index;
		// Only the first occurrence is replaced. With no match, the input string itself is
		// returned.
		if ((index = sourceText.indexOf(searchChar)) != -1) {
			sb.deleteCharAt(index);
			sb.insert(index, replacement);
			return sb.toString();
		}
		return sourceText;
	}

	/**
	 * Replaces the first occurrence of a character in the string resource
	 * identified by {@code textId} with {@code replacement}.
	 *
	 * @param textId
	 *            string-table index
	 * @param c
	 *            character to find
	 * @param replacement
	 *            replacement string
	 */
	public static String replaceCharFromId(final int textId, final char c, final String replacement) {
		return replaceChar(getString(textId), c, replacement);
	}

	public static String replaceCharWithNumber(final String s, final char c, final int replacementTextId) {
		// The int is passed to getString, so it is a string-table index rather than a number to
		// format.
		return replaceChar(s, c, getString(replacementTextId));
	}

	public static String replaceCharFromIds(final int textId, final char c, int replacementId) {
		return replaceChar(getString(textId), c, getString(replacementId));
	}

    public static boolean refreshRequested;

    /**
     * Draws one frame of the screen selected by menuScreen and advances frameCounter once. Every blink
     * and half-rate animation counts on this, and all cases fall through to that increment.
     */
    /**
     * All fields are static, so every screen shares one copy of this state.
     */
    private static void drawScreen() {
        switch (menuScreen) {
            case 3:
                {
                    // The short menu is used when matchPeriod is 99, when GameState.state is
                    // nonzero, or when screenId is 2 or 6. It drops three entries from pauseMenuScreens.
                    boolean shortMenu = !(matchPeriod != 99 && GameState.state == 0 && screenId != 2 && screenId != 6
                            && (GameState.state != 9 || !isPhaseDone()));
                    // The count must match the visibleItemIds chosen below: 3 entries after game
                    // over, 4 for the short menu, and 7 otherwise.
                    int itemCount = gameOver ? gameOverMenuScreens.length : shortMenu ? pauseMenuScreens.length - 3 : pauseMenuScreens.length;
                    if (needsRedraw || Entity.titleEntity.frame != 2) {
                        if (gameOver) {
                            replayPackets();
                        } else {
                            redrawViewport(cameraX, cameraY);
                            paintWorld();
                            drawBottomBar();
                        }
                        drawBackdrop(true, true);
                        if (gameOver) {
                            visibleItemIds = new int[]{91, 96, 97};
                        } else if (shortMenu) {
                            visibleItemIds = new int[]{91, 95, 96, 97};
                        } else {
                            visibleItemIds = new int[]{91, 92, 93, 94, 95, 96, 97};
                        }
                        drawList(graphics, 21, 22, itemCount, currentGroup, visibleItemIds, false);
                        needsRedraw = false;
                    }
                    drawButtons(147, !gameOver, true);
                    currentGroup = moveCursor(1, 16, currentGroup, itemCount, true);
                    int selection = currentGroup;
                    // the short menu leaves out three entries, so map back to the full list index
                    if (shortMenu && !gameOver && selection > 0) {
                        // For example, the short list's second row (selection 1) is the full
                        // list's entry 4, so pauseMenuScreens[4] is opened. Row 0 is the same in both
                        // lists and is not shifted.
                        selection += 3;
                    }
                    if (isKeyPressed(8448)) {
                        // screen 4 is set first. Any row other than 0 then replaces it through
                        // setMenuScreen below.
                        setScreen(selection == 0 && !gameOver ? 4 : 2);
                        if (selection == 0) {
                            if (gameOver) {
                                replayPackets();
                                setMenuScreen(50);
                                gameOver = false;
                            } else {
                                dirty = false;
                            }
                            backdropImage = null;
                            // Leaving here skips the back-key check, so a confirm and a back press
                            // in the same frame never both act.
                            break;
                        }
                        setMenuScreen(gameOver ? gameOverMenuScreens[selection] : pauseMenuScreens[selection]);
                        // Full-list entries 5 and 6 become lastSelection 0 and 1. In the game-over
                        // list, row n becomes n - 1. Screen 124 shows button set 96 +
                        // lastSelection from this value.
                        if (selection == 5 || selection == 6) {
                            lastSelection = selection - 5;
                        }
                        if (gameOver) {
                            lastSelection = selection - 1;
                        }
                        break;
                    }
                    // The back key works only during play. After game over it does nothing, so the
                    // menu can only be left through a listed entry.
                    if (isKeyPressed(4096) && !gameOver) {
                        setScreen(4);
                        dirty = false;
                    }
                    break;
                }
            case 50:
                {
                    receivePacket();
                    if (isKeyPressed(256)) {
                        replayPlaying = !replayPlaying;
                    }
                    // The replay stays open until key 8192 is pressed, or until key 256 is pressed
                    // once replayPos has reached replayEnd. Before the end, 256 only toggles
                    // replayPlaying.
                    if (!isKeyPressed(8192) && (replayPos != replayEnd || !isKeyPressed(256))) {
                        drawSoftKeys(120, false);
                        if (frameCounter % 10 < 5) {
                            drawText(graphics, "R", 5, 3, 0, 0, 0);
                        }
                        for (int side = 0; side < 2; side++) {
                            // Side 0 reacts to key 64 and side 1 to key 4, whether pressed or
                            // held. Either one highlights its arrow and clears replayPlaying, so the
                            // play triangle is drawn instead of the two bars.
                            if ((!isKeyPressed(64) && !isKeyDown(64) || side != 0)
                                    && (!isKeyPressed(4) && !isKeyDown(4) || side != 1)) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(251, 207, 2);
                                replayPlaying = false;
                            }
                            drawText(graphics, side == 0 ? "4" : "6", (side == 0 ? 5 : 75) - 4, 141, 1, 0, 0);
                            // setClip restores the full 128 by 149 drawing area, because earlier
                            // drawing may leave a narrower clip.
                            graphics.setClip(0, 0, 128, 149);
                            graphics.fillRect((side == 0 ? 20 : 62) - 4, 140, 2, 8);
                            graphics.fillTriangle((side == 0 ? 20 : 64) - 4, 140, (side == 0 ? 12 : 72) - 4, 144,
                                    (side == 0 ? 20 : 64) - 4, 148);
                        }
                        graphics.setColor(16777215);
                        graphics.drawRect(20, 141, 36, 5);
                        graphics.setColor(228, 140, 6);
                        int elapsed = replayPos - replayStart;
                        int total = replayEnd - replayStart;
                        if (elapsed < 0) {
                            // A negative difference means replayPos has passed the 1290 wrap
                            // point while replayStart has not, so adding 1290 restores the forward
                            // distance. For example, replayStart 1200 and replayPos 50 give 50 +
                            // 1290 - 1200 = 140.
                            elapsed = replayPos + 1290 - replayStart;
                        }
                        // A total of zero (replayEnd equal to replayStart) would divide by zero
                        // below; wrapping turns it into 1290. For example, replayStart 1200 and
                        // replayEnd 100 give 190, so elapsed 140 fills 35 * 140 / 190 = 25
                        // pixels.
                        if (total <= 0) {
                            total = replayEnd + 1290 - replayStart;
                        }
                        // The bar is 35 pixels wide inside its frame, and elapsed is never larger
                        // than total while the replay stays within its range.
                        graphics.fillRect(21, 142, 35 * elapsed / total, 4);
                        // At the end of the replay a solid square replaces the play and pause
                        // glyphs. Otherwise the glyph blinks with frameCounter.
                        if (replayPos == replayEnd) {
                            graphics.fillRect(79, 140, 8, 8);
                        } else if (frameCounter % 10 < 5) {
                            if (replayPlaying) {
                                graphics.fillRect(78, 140, 3, 8);
                                graphics.fillRect(83, 140, 3, 8);
                            } else {
                                graphics.fillTriangle(79, 139, 87, 143, 79, 147);
                            }
                        }
                        drawText(graphics, "5", 90, 141, 1, 0, 0);
                        break;
                    }
                    // replayPlaying is set back to true on exit, so the next replay starts showing the
                    // two-bar glyph.
                    replayPlaying = true;
                    refreshRequested = true;
                    GameState.replayDone = true;
                    setScreen(4);
                    break;
                }
            case 51:
                // Case 51 rewinds to replayStart and then hands over to case 50. This is the only
                // shown path that resets replayPos.
                refreshRequested = true;
                replayPos = replayStart;
                setMenuScreen(50);
                break;
            case 101:
                // Track 8 starts only on the frame where frameCounter is 1. Below difficulty 3,
                // menuTrackPending is cleared, so the track is not started again.
                if (frameCounter == 1 && menuTrackPending) {
                    playTrack(8);
                    if (soundEnabled) {
                        menuTrackPending = false;
                    }
                }
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    if (extendedMenu) {
                        visibleItemIds = new int[]{18, 19, 20, 21, 22, 23, 25, 26};
                    } else {
                        visibleItemIds = new int[]{18, 19, 20, 21, 22, 24, 23, 25, 26};
                    }
                    drawList(graphics, 13, 34, 6, currentGroup, visibleItemIds, false);
                    drawMirroredPair(49, 70, 39, 0);
                }
                drawButtons(0, false, true);
                processState();
                updateCheatMode();
                break;
            case 102:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    // Seven rows fit only in gameMode 0, and returnScreen 120 always forces two. The
                    // offset keeps the panel centred: top is 23 for seven rows and 37 for two.
                    int rowCount = gameMode == 0 ? 7 : 2;
                    int offset = gameMode == 0 ? 10 : -16;
                    if (returnScreen == 120) {
                        rowCount = 2;
                        offset = -16;
                    }
                    visibleItemIds = new int[]{45, 46, 47, 48, 49, 50, 51};
                    int top = 74 - rowCount * 8 + offset - 5;
                    drawPanel(boxX, top + 4, boxWidth, rowCount * 12 + 11, panelCorner, panelColor, 1);
                    for (int item = 0; item < rowCount; item++) {
                        if (item == currentGroup) {
                            graphics.setColor(0);
                            graphics.fillRect(boxX + 1, top + 12 + item * 12, boxWidth - 1, 13);
                            graphics.setColor(16753664);
                            graphics.fillRect(boxX + 2, top + 12 + 1 + item * 12, boxWidth - 2, 12);
                        }
                        graphics.setColor(0);
                        graphics.drawRect(69, top + 12 + item * 12, 55, 12);
                        graphics.setColor(16777215);
                        graphics.fillRect(70, top + 12 + 1 + item * 12, 54, 11);
                        if (item == currentGroup) {
                            drawArrows(97, top + 7 + item * 12 + 11, 22, 1);
                        }
                        drawText(graphics, getString(visibleItemIds[item]), 5, top + 16 + item * 12, 1, 0,
                                item == currentGroup ? 1 : 0);
                        String value = "";
                        // For every setting the highest value shows string 52, and lower values
                        // index their own string range. The counts given to moveCursor below must
                        // keep that highest value reachable.
                        switch (item) {
                            case 0:
                                value = new StringBuffer().append("").append(durationMinutes[durationIndex]).toString();
                                break;
                            case 1:
                                value = getString(58 + difficulty2);
                                break;
                            case 2:
                                value = getString(rankIndex == 2 ? 52 : 134 + rankIndex);
                                break;
                            case 3:
                                value = getString(stadium == 2 ? 52 : 53 + stadium);
                                break;
                            case 4:
                                value = getString(weatherType == 3 ? 52 : 63 + weatherType);
                                break;
                            case 5:
                                value = getString(timeOfDay == 2 ? 52 : 66 + timeOfDay);
                                break;
                            case 6:
                                value = getString(ballColor == 4 ? 52 : 68 + ballColor);
                                break;
                            default:
                                break;
                        }
                        drawText(graphics, value, 96, top + 16 + 12 * item, 1, 1, 2);
                    }
                    drawButtons(1, true, returnScreen != 120);
                    currentGroup = moveCursor(1, 16, currentGroup, rowCount, true);
                    // Keys 64 and 4 change only the value on the highlighted row. The third
                    // argument is the number of allowed values.
                    if (currentGroup == 0) {
                        durationIndex = moveCursor(64, 4, durationIndex, 5, false);
                    } else if (currentGroup == 1) {
                        difficulty2 = moveCursor(64, 4, difficulty2, 5, false);
                    } else if (currentGroup == 2) {
                        rankIndex = moveCursor(64, 4, rankIndex, 3, false);
                    } else if (currentGroup == 3) {
                        stadium = moveCursor(64, 4, stadium, 3, false);
                    } else if (currentGroup == 4) {
                        weatherType = moveCursor(64, 4, weatherType, 4, false);
                    } else if (currentGroup == 5) {
                        timeOfDay = moveCursor(64, 4, timeOfDay, 3, false);
                    } else if (currentGroup == 6) {
                        ballColor = moveCursor(64, 4, ballColor, 5, false);
                    }
                    processState();
                    break;
                }
            case 103:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    statMask = 0;
                    // Bit n is set when side 0's stat indexTableA[n] is above side 1's. This
                    // happens only with a second tab active in gameMode 0, otherwise the mask
                    // stays 0.
                    if (activeTab > 0 && gameMode == 0) {
                        for (int stat = 0; stat < 6; stat++) {
                            if (sideRatings[0][indexTableA[stat]] > sideRatings[1][indexTableA[stat]]) {
                                statMask += 1 << stat;
                            }
                        }
                    }
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                if (awaitingInput) {
                    drawCharacterLabel(26, 30,
                            new StringBuffer().append(getString(competitionId > 3 ? 20 : 106)).append(" ")
                            .append((char) (65 + currentGroup)).toString(), 1, 1, false, false);
                    drawPanel(2, 47, 123, 79, panelCorner, panelColor, 1);
                    drawLocalizedBox(183, 2, 114, 123, 11);
                    drawLocalizedText(graphics, 364, 30, 51, 1, 1, 0);
                    drawLocalizedText(graphics, 139, 59, 51, 1, 1, 0);
                    drawLocalizedText(graphics, 365, 97, 51, 1, 1, 0);
                    // Each group holds 4 slots up to competitionId 3, or half of boardCells
                    // above that. Four rows are shown starting at cursorSubCol, wrapping inside
                    // the group. For example, with a group size of 4, group 1 and cursorSubCol 2
                    // show slots 6, 7, 4 and 5.
                    int groupSize = competitionId <= 3 ? 4 : boardCells >> 1;
                    for (int line = cursorSubCol; line < 4 + cursorSubCol; line++) {
                        int slot = line % groupSize + groupSize * currentGroup;
                        // The row at cursorSubRow is drawn orange. The locked lastCursor row is
                        // drawn green without the black outline, unless it is also the cursor row.
                        if (slot % groupSize == cursorSubRow || slot == lastCursor && placeLocked) {
                            if (slot != lastCursor || slot % groupSize == cursorSubRow) {
                                graphics.setColor(0);
                                graphics.fillRect(2, 63 + (line - cursorSubCol) * 12, 123, 12);
                            }
                            graphics.setColor(slot % groupSize == cursorSubRow ? 16753664 : 8962835);
                            graphics.fillRect(3, 64 + (line - cursorSubCol) * 12, 122, 11);
                        }
                        // The focused slot's icon blinks on a five-frame period. A slotTeams value
                        // of -1 marks an empty slot and draws a grey box and string 384 instead.
                        if (slot != focusSlot || frameCounter % 10 < 5) {
                            if (slotTeams[slot] != -1) {
                                copyBadge(graphics, slotTeams[slot], 12, 66 + (line - cursorSubCol) * 12);
                            } else {
                                graphics.setClip(0, 0, 128, 149);
                                graphics.setColor(3618872);
                                graphics.fillRect(12, 66 + (line - cursorSubCol) * 12, 9, 7);
                            }
                            drawBadgeFrame(graphics, 12, 66 + (line - cursorSubCol) * 12);
                        }
                        drawText(graphics, new StringBuffer().append("").append(line % groupSize + 1).toString(), 30,
                                67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                        drawText(graphics, new StringBuffer().append("")
                                .append(slotTeams[slot] != -1 ? teamCodes[slotTeams[slot]] : getString(384)).toString(),
                                59, 67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                        drawText(graphics, new StringBuffer().append("")
                                .append(slot == focusSlot ? getString(366) : getString(367)).toString(), 97,
                                67 + (line - cursorSubCol) * 12 - 1, 1, 1, 0);
                    }
                    drawMirroredPair(64, 77, 54, 1);
                } else {
                    graphics.setClip(0, 0, 128, 149);
                    for (int entry = 0; entry < (gameMode == 0 ? 2 : 1); entry++) {
                        drawPanel(2, 16 + entry * 35, 51, 32, 3, activeTab == entry ? 16753664 : 16777215, 0);
                        if (activeTab == 0 && entry == 1) {
                            graphics.fillRect(8, 54, 9, 7);
                        } else {
                            copyBadge(graphics, indexMap[entry], 8, 19 + entry * 35);
                        }
                        drawText(graphics, activeTab == 0 && entry == 1 ? getString(385) : teamCodes[indexMap[entry]],
                                31, 20 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                        drawLocalizedText(graphics, 119, 27, 30 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                        drawText(graphics, activeTab == 0 && entry == 1 ? getString(383) : hintLines[entry], 27,
                                39 + entry * 35, 1, 1, activeTab == entry ? 1 : 2);
                    }
                    drawStatChart(statMask, 90, 49, 20, false);
                    if (gameMode == 0) {
                        drawHexShape(90, 49, 4, sideRatings[0], 0, 1, 65280);
                        if (activeTab > 0) {
                            drawHexShape(90, 49, 4, sideRatings[1], 0, 2, 16753664);
                        }
                    }
                    if (gameMode == 1 || gameMode == 2) {
                        drawHexShape(90, 49, 4, sideRatings[0], 0, 1, 65280);
                    }
                    graphics.setClip(0, 0, 128, 149);
                    drawPanel(2, 88, 123, 37, panelCorner, panelColor, 1);
                    // Each card has three cost bytes starting at 3 * cell, where cell is the board
                    // value under the cursor.
                    byte cell = board[cursorRow][cursorCol];
                    if (gameMode != 0 && competitionId != 0) {
                        drawLocalizedBox(184, 2, 113, 123, 11);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(3, 113, 122, 11);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 114, 120, 9);
                        // costs are stored as unsigned bytes
                        drawText(graphics, new StringBuffer()
                                .append(teamRecords[3 * cell] + (teamRecords[3 * cell] < 0 ? 256 : 0)).append("  ")
                                .append(getString(173)).append(getString(373))
                                .append(teamRecords[3 * cell + 1] + (teamRecords[3 * cell + 1] < 0 ? 256 : 0))
                                .append(getString(372))
                                .append(getString(174)).append(getString(373))
                                .append(teamRecords[3 * cell + 2] + (teamRecords[3 * cell + 2] < 0 ? 256 : 0))
                                .append(getString(371))
                                .append(getString(175)).toString(), 68, 115, 1, 1, 2);
                    }
                    drawMirroredPair(64, 92, 52, 1);
                    // The panel shows a page of 2 rows by 8 columns that contains the cursor. For
                    // example, cursor row 5, column 19 gives pageRow 2 and pageCol 2, which covers
                    // rows 4 and 5 and columns 16 to 23.
                    int pageCol = cursorCol >> 3;
                    int pageRow = cursorRow >> 1;
                    for (int r = 0; r < 2; r++) {
                        for (int c = 0; c < 8; c++) {
                            // A board value of -1 is an empty cell and is not drawn, and neither
                            // is a unit for which isLocked returns true.
                            byte unit = board[pageRow * 2 + r][pageCol * 8 + c];
                            if (unit != -1 && !isLocked(unit)) {
                                copyBadge(graphics, unit, 14 + c * 13, 93 + r * 10);
                            }
                        }
                    }
                    graphics.setClip(0, 0, 128, 149);
                    graphics.setColor(frameCounter % 2 == 0 ? 16750899 : 16729139);
                    // The cursor frame uses the position inside the page, and its colour
                    // alternates on every frame.
                    graphics.drawRect(14 + cursorCol % 8 * 13 - 2, 93 + cursorRow % 2 * 10 - 2, 12, 10);
                }
                drawButtons(2, true, gameMode != 0);
                processState();
                updateUnlockCombo();
                break;
            case 104:
                {
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    Entity.scoreboardEntity.setAnimation(11, false);
                    Entity.scoreboardEntity.sprite.draw(graphics, 0, 40, false, false,
                            Entity.scoreboardEntity.frame, 0);
                    drawText(graphics, sideTeamNames[GameState.playerSide], 24, 30, 1, 0, 1);
                    drawText(graphics, sideTeamNames[1 - GameState.playerSide], 104, 53, 1, 2, 1);
                    // In gameMode 0, indexMap holds unit ids directly. In other modes it holds
                    // positions in slotTeams, which hold the ids.
                    copyBadge(graphics, gameMode == 0 ? indexMap[GameState.playerSide]
                            : slotTeams[indexMap[GameState.playerSide]], 8, 28);
                    copyBadge(graphics, gameMode == 0 ? indexMap[1 - GameState.playerSide]
                            : slotTeams[indexMap[1 - GameState.playerSide]], 112, 52);
                    graphics.setClip(0, 0, 128, 149);
                    drawPanel(4, 66, 119, 44, panelCorner, panelColor, 1);
                    graphics.setColor(0);
                    graphics.drawRect(5, 98, 117, 11);
                    graphics.setColor(16777215);
                    graphics.fillRect(6, 99, 116, 9);
                    // playingAtHome swaps which half of pairIndex goes on the left. For example,
                    // pairIndex 2 shows strings 81 and 80 in play mode, and 80 and 81 otherwise.
                    drawLocalizedText(graphics, 80 + (playingAtHome ? pairIndex / 2 : pairIndex % 2), 41, 100, 1, 1, 2);
                    drawLocalizedText(graphics, 80 + (playingAtHome ? pairIndex % 2 : pairIndex / 2), 87, 100, 1, 1, 2);
                    drawArrows(64, 103, 47, 1);
                    graphics.setClip(0, 0, 128, 149);
                    Entity.playerEntity.animating = true;
                    // The player animation advances only on even frames, so it runs at half the
                    // frame rate.
                    if (frameCounter % 2 == 0) {
                        Entity.playerEntity.tick();
                    }
                    Entity.playerEntity.setAnimation(68, false);
                    Entity.playerEntity.sprite.draw(graphics, 41, 91, Entity.playerEntity.flipX,
                            Entity.playerEntity.flipY, Entity.playerEntity.frame, GameState.playerSide);
                    Entity.playerEntity.sprite.draw(graphics, 87, 91, Entity.playerEntity.flipX,
                            Entity.playerEntity.flipY, Entity.playerEntity.frame, GameState.opponentSide);
                    drawButtons(3, true, true);
                    processState();
                    break;
                }
            case 105:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    drawBottomBar();
                    needsRedraw = false;
                    statMask = 0;
                    if (swapIndex != -1) {
                        // Each unit has 12 bytes in cellData, and keyMap gives a row's unit. Bit
                        // n is set when the current row's stat fieldOffsets[n] is lower than that
                        // of the compared row. With swapIndex -1 the mask stays 0.
                        int base = (31 & keyMap[currentGroup]) * 12;
                        int otherBase = (31 & keyMap[swapIndex]) * 12;
                        for (int stat = 0; stat < 6; stat++) {
                            if (cellData[base + fieldOffsets[stat]] < cellData[otherBase + fieldOffsets[stat]]) {
                                statMask |= (byte) (1 << stat);
                            }
                        }
                    }
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    graphics.drawImage(iconsImage, 0, 0, 0);
                } else {
                    // While dirty, needsRedraw is forced on, so the backdrop and bottom bar are
                    // drawn again on every frame.
                    needsRedraw = true;
                }
                drawBoardPanel();
                drawButtons(11, true, !dirty);
                processState();
                break;
            case 106:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                graphics.setClip(0, 0, 128, 149);
                drawPanel(2, 50 + (lineupShown ? -7 : 0), 123, 83, panelCorner, panelColor, 1);
                if (!isFinished) {
                    drawTextBox(getString(182), 3, 121 + (lineupShown ? -8 : 0), 122, 11);
                }
                if (lineupShown) {
                    drawCharacterLabel(28, 30, sideTeamNames[lineupSide], 1, 1, false, true);
                    drawTeamBadge(lineupSide, 35, 26);
                    drawMirroredPair(64, 70, 55, 1);
                    scrollY--;
                    // Team lists have 11 player rows. Team 0 also gets 3 - extraSlots extra rows,
                    // which show string 380 and benchRating.
                    int lineCount = 11 + (lineupSide == 0 ? 3 - extraSlots : 0);
                    if (scrollY + lineCount * 12 + 3 < 59) {
                        scrollY = 115;
                    }
                    byte[] order = new byte[16];
                    int count = 0;
                    // Slots 0 to 10 are always listed. Slots 11 to 15 are listed only when
                    // initialRowMap maps them somewhere other than themselves, so order stays
                    // packed from index 0.
                    for (int i = 0; i < 16; i++) {
                        if (i < 11 || initialRowMap[i] != i) {
                            order[count] = initialRowMap[i];
                            count++;
                        }
                    }
                    for (int line = 0; line < lineCount; line++) {
                        if (scrollY + line * 12 + 3 >= 59 && scrollY + line * 12 + 3 <= 115) {
                            drawText(graphics, new StringBuffer().append("").append(line + 1).toString(), 9,
                                    scrollY + line * 12 + 3 - 10, 1, 0, 0);
                            drawText(graphics, line < 11
                                    ? getString(121 + GameState.teams[lineupSide].players[line].position)
                                    : getString(380), 20, scrollY + line * 12 + 3 - 10, 1, 0, 0);
                            drawText(graphics, squadNames[lineupSide][order[line]], 64, scrollY + line * 12 + 3 - 10,
                                    1, 1, 0);
                            drawText(graphics, new StringBuffer().append("")
                                    .append(line < 11 ? GameState.teams[lineupSide].players[line].rating : benchRating)
                                    .append(getString(381)).toString(), 94, scrollY + line * 12 + 3 - 10, 1, 0, 0);
                        }
                    }
                } else {
                    int homeUnit = gameMode == 0 ? indexMap[GameState.playerSide]
                            : slotTeams[indexMap[GameState.playerSide]];
                    copyBadge(graphics, homeUnit, 32, 26);
                    drawText(graphics, teamCodes[homeUnit], 6, 26, 1, 0, 1);
                    int awayUnit = gameMode == 0 ? indexMap[GameState.opponentSide]
                            : slotTeams[indexMap[GameState.opponentSide]];
                    copyBadge(graphics, awayUnit, 86, 26);
                    drawText(graphics, teamCodes[awayUnit], 105, 26, 1, 0, 1);
                    drawText(graphics, new StringBuffer().append("")
                            .append(playingAtHome ? GameState.homeTeam.score : GameState.awayTeam.score)
                            .append(getString(374))
                            .append(playingAtHome ? GameState.awayTeam.score : GameState.homeTeam.score).toString(),
                            66, 25, 0, 1, 0);
                    Entity.scoreboardEntity.sprite.draw(graphics, 34, 40, false, false, 5, 0);
                    int lineCount;
                    // matchPeriod 100 shows only the 10 stats rows with no log. Otherwise, when the
                    // total score is over 100, a fixed 110 rows are used instead of 10 +
                    // goalCount.
                    if (matchPeriod == 100) {
                        lineCount = 10;
                    } else if (GameState.homeTeam.score + GameState.awayTeam.score > 100) {
                        lineCount = 110;
                    } else {
                        lineCount = 10 + goalCount;
                    }
                    int logCount = goalCount;
                    // The credits-style list moves up one pixel per frame. Once the last row has
                    // passed above y 59 it restarts at y 115, and only rows between 59 and 115 are
                    // drawn.
                    scrollY--;
                    if (scrollY + lineCount * 12 + 3 < 59) {
                        scrollY = 115;
                    }
                    for (int line = 0; line < lineCount; line++) {
                        int statIndex = line - logCount;
                        if (scrollY + line * 12 + 3 >= 59 && scrollY + line * 12 + 3 <= 115) {
                            String text = getString(163 + statIndex);
                            // Log rows replace the stats text with one 6-byte goalLog record.
                            // Byte 1 is a unit, byte 2 selects the side, and byte 3 is a number,
                            // -1 for string 116, or -2 for nothing.
                            if (line < logCount) {
                                text = "";
                                if (goalLog[line * 6] != goalLog[line * 6 + 2]) {
                                    text = new StringBuffer().append(text).append(getString(379)).toString();
                                }
                                // On side 0 the unit is found by matching byte 1 against byte 8 of
                                // each unit's 12-byte record in cellData. If nothing matches,
                                // no name is added. Side 1 uses byte 1 directly as the index into
                                // squadNames[1].
                                if (goalLog[line * 6 + 2] == 0) {
                                    for (int unit = 0; unit < 16; unit++) {
                                        if (goalLog[line * 6 + 1] == cellData[unit * 12 + 8]) {
                                            text = new StringBuffer().append(text).append(squadNames[0][unit])
                                                    .append(" ").toString();
                                            break;
                                        }
                                    }
                                } else {
                                    text = new StringBuffer().append(text)
                                            .append(squadNames[1][goalLog[line * 6 + 1]]).append(" ").toString();
                                }
                                if (goalLog[line * 6 + 3] == -1) {
                                    text = new StringBuffer().append(text).append(getString(116)).toString();
                                } else if (goalLog[line * 6 + 3] != -2) {
                                    text = new StringBuffer().append(text).append(" ").append(goalLog[line * 6 + 3])
                                            .append("'").toString();
                                }
                            }
                            if (line > logCount - 1) {
                                // Stats rows come after the goalCount log rows, so statIndex
                                // counts from 0 at the first stats row.
                                int leftValue = matchStats[GameState.playerSide][statIndex];
                                int rightValue = matchStats[GameState.opponentSide][statIndex];
                                // Stats 8 and 9 are shown as percentages of stats 10 and 11 on the
                                // same side. A zero divisor shows 0 instead of dividing. For
                                // example, 3 of 12 gives 100 * 3 / 12 = 25.
                                if (statIndex == 8 || statIndex == 9) {
                                    leftValue = matchStats[GameState.playerSide][statIndex + 2] == 0 ? 0
                                            : 100 * matchStats[GameState.playerSide][statIndex]
                                            / matchStats[GameState.playerSide][statIndex + 2];
                                    rightValue = matchStats[GameState.opponentSide][statIndex + 2] == 0 ? 0
                                            : 100 * matchStats[GameState.opponentSide][statIndex]
                                            / matchStats[GameState.opponentSide][statIndex + 2];
                                }
                                // The larger value of the two sides is drawn in the highlight
                                // style. Equal values highlight neither side.
                                drawText(graphics, new StringBuffer().append("").append(leftValue)
                                        .append(statIndex > 7 ? '%' : ' ').toString(),
                                        5 + (statIndex > 7 ? 8 : 5), scrollY + line * 12, 1, statIndex > 7 ? 1 : 0,
                                        leftValue > rightValue ? 1 : 0);
                                drawText(graphics, new StringBuffer().append("").append(rightValue)
                                        .append(statIndex > 7 ? '%' : ' ').toString(),
                                        123, scrollY + line * 12, 1, 2, leftValue < rightValue ? 1 : 0);
                            }
                            drawText(graphics, text, 64, scrollY + line * 12 + (line > logCount - 1 ? 6 : 2) - 6, 1, 1,
                                    0);
                        }
                    }
                }
                drawButtons(7, false, true);
                processState();
                break;
            case 107:
                {
                    if (needsRedraw) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    drawPanel(4, 29, 119, 41, panelCorner, panelColor, 1);
                    setViewport(-6, 13, 81, 55);
                    graphics.drawImage(boardImage, 8, 34, 0);
                    drawRows();
                    for (int option = 0; option < 2; option++) {
                        graphics.setColor(0);
                        graphics.drawRect(3, 88 + option * 18, 78, 10);
                        graphics.setColor(16777215);
                        graphics.fillRect(4, 89 + option * 18, 77, 9);
                        // A change of row restarts the option animation from state 4. The
                        // highlighted option then steps until it reaches state 6, while the other
                        // option is held at state 4.
                        if (lastCursor != currentGroup) {
                            lastCursor = currentGroup;
                            Entity.optionEntity.frame = 4;
                        }
                        if (option == currentGroup && Entity.optionEntity.frame != 6) {
                            Entity.optionEntity.tick();
                        }
                        Entity.optionEntity.sprite.draw(graphics, 34, 98 + option * 18, false, false,
                                option == currentGroup ? Entity.optionEntity.frame : 4, 0);
                    }
                    drawArrows(42, 83 + 18 * currentGroup + 10, 33, 1);
                    drawText(graphics, hintLines[0], 42, 90, 1, 1, 2);
                    drawLocalizedText(graphics, 82 + stylePreset, 42, 108, 1, 1, 2);
                    drawBar(73, 44, 1, defenceLevel);
                    drawLocalizedText(graphics, 85, 64, 33, 1, 0, 0);
                    drawText(graphics, new StringBuffer().append("").append(defenceLevel * 10).toString(), 112, 33, 1, 1,
                            1);
                    drawBar(73, 62, 0, attackLevel);
                    drawLocalizedText(graphics, 83, 64, 51, 1, 0, 0);
                    drawText(graphics, new StringBuffer().append("").append(attackLevel * 10).toString(), 112, 51, 1, 1, 1);
                    drawButtons(90, true, !dirty);
                    processState();
                    break;
                }
            case 110:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                if (needsRedraw) {
                    if (currentGroup == 0) {
                        drawLocalizedText(graphics, 154 + (competitionId < 3 ? 0 : 1) * 2, 64, 74, 1, 1, 0);
                        drawLocalizedText(graphics, 158, 64, 87, 1, 1, 0);
                        drawWrappedLines(wrapText(getString(159), 95, 1), 64, 100, 9, 1, 0, -1);
                    } else if (hasCards && stage >= 0) {
                        copyBadge(graphics, slotTeams[indexMap[0]], 20, 79);
                        loadTeam(0, slotTeams[indexMap[0]], 0);
                        drawText(graphics, sideTeamNames[0], 35, 79, 1, 0, 0);
                    } else {
                        drawWrappedLines(getString(155 + (competitionId < 3 ? 0 : 1) * 2), 64, 84, 9, 1, 0, -1);
                    }
                }
                visibleItemIds = new int[]{98, 99};
                drawList(graphics, 21, 29, 2, currentGroup, visibleItemIds, false);
                // The confirm button is enabled on row 0, or when cards exist and stage is not -1.
                drawButtons(99, true, stage != -1 && hasCards || currentGroup == 0);
                processState();
                break;
            case 111:
            case 122:
                processState();
                break;
            case 112:
                {
                    drawTitle();
                    animationTick++;
                    // The text shifts by up to 2 pixels either way. Each step lasts 4 ticks, so a
                    // full sway takes 32 ticks.
                    byte[] wobble = {0, 1, 2, 1, 0, -1, -2, -1};
                    drawButtons(137, false, true);
                    drawWrappedLines(new StringBuffer().append(getString(386)).append(getString(27 + competitionId))
                            .append(getString(387)).toString(), 64 + wobble[animationTick / 4 % 8] + 10, 34, 20, 1, 0,
                            -1);
                    processState();
                    break;
                }
            case 113:
                graphics.setClip(0, 0, 128, 149);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawTitle();
                if (confirmed && ready) {
                    drawCharacterLabel(26, 30, getString(136), 1, 1, false, false);
                    drawPanel(2, 40, 123, 76, panelCorner, panelColor, 1);
                    String text = wrapText(getString(224), 107, 1);
                    countLines2(text);
                    drawWrappedLines(text, 9, 44, 10, 0, 0, -1);
                    graphics.setClip(0, 0, 128, 149);
                    graphics.setColor(0);
                    graphics.fillRect(29, 98, 70, 17);
                    graphics.setColor(16753664);
                    graphics.fillRect(30, 99, 69, 16);
                    copyBadge(graphics, selectedKeyCode, 36, 104);
                    loadTeam(1, selectedKeyCode, 0);
                    drawText(graphics, sideTeamNames[1], 71, 104, 1, 1, 1);
                } else {
                    drawIntro();
                }
                drawButtons(37, false, true);
                processState();
                break;
            case 114:
            case 126:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                drawTitle();
                // Case 126 shares this layout with 114, but it never shows the board and passes
                // false to drawButtons.
                if (flickPhase > 0 && (stage > 0 || secondLeg)) {
                    drawStatistics();
                } else if (stage >= 3 && gameMode != 2 && menuScreen != 126) {
                    drawBracket();
                } else {
                    drawGroupTable();
                }
                drawButtons(5 + (competitionId < 3 ? 0 : 1), menuScreen == 114, true);
                processState();
                break;
            case 115:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawOptionsList();
                drawButtons(8, false, true);
                processState();
                break;
            case 116:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawOptionsList();
                drawButtons(5 + (competitionId < 3 ? 0 : 1), true, true);
                processState();
                break;
            case 119:
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawScrollingText(getString(195));
                drawButtons(25, true, false);
                processState();
                break;
            case 120:
                {
                    if (needsRedraw) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        graphics.setClip(0, 0, 128, 149);
                        drawTitle();
                    }
                    boolean compact = screenId == 2 || screenId == 6;
                    // Not dirty shows 6 rows. Dirty shows 2 rows for screenId 2 or 6, and 4
                    // otherwise. Ids start at 33, or at 35 in the compact case.
                    int itemCount = dirty ? compact ? 2 : 4 : 6;
                    visibleItemIds = new int[itemCount];
                    for (int item = 0; item < itemCount; item++) {
                        visibleItemIds[item] = 33 + item + (compact ? 2 : 0);
                    }
                    int top = 74 - itemCount * 8 + 3;
                    drawPanel(boxX, top + 5, boxWidth, itemCount * 12 + 11, panelCorner, panelColor, 1);
                    for (int item = 0; item < itemCount; item++) {
                        if (item == currentGroup) {
                            graphics.setColor(0);
                            graphics.fillRect(boxX + 1, top + 12 + item * 12, boxWidth - 1, 13);
                            graphics.setColor(16753664);
                            graphics.fillRect(boxX + 2, top + 12 + 1 + item * 12, boxWidth - 2, 12);
                        }
                        // Only the first one or three rows carry an on/off value box. Each row
                        // reads its own flag, and row 0 reads soundEnabled in the compact
                        // layout.
                        int toggleCount = compact ? 1 : 3;
                        int arrowShift = 0;
                        if (toggleCount == 3) {
                            arrowShift = -12;
                        }
                        if (item < toggleCount) {
                            graphics.setColor(0);
                            graphics.drawRect(69, top + 12 + item * 12, 55, 12);
                            graphics.setColor(16777215);
                            graphics.fillRect(70, top + 12 + 1 + item * 12, 54, 11);
                            if (item == currentGroup) {
                                drawArrows(97, top + 7 + item * 12 + 11, 22 + arrowShift / 2, 1);
                            }
                        }
                        drawLocalizedText(graphics, visibleItemIds[item], 5, top + 16 + item * 12, 1, 0,
                                item == currentGroup ? 1 : 0);
                        if (item < (compact ? 1 : 3)) {
                            boolean enabled = item == 0 && (compact ? soundEnabled : hasExtraA)
                                    || item == 1 && radarShown || item == 2 && soundEnabled;
                            drawLocalizedText(graphics, 148 + (enabled ? 0 : 1), 96, top + 16 + 12 * item, 1, 1, 2);
                        }
                    }
                    drawButtons(23, true, true);
                    processState();
                    break;
                }
            case 121:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    needsRedraw = false;
                }
                if (!dirty) {
                    graphics.setClip(0, 0, 128, 149);
                    drawTitle();
                }
                drawScrollingText(getString(223));
                drawButtons(36, true, false);
                processState();
                break;
            case 123:
                graphics.setClip(0, 0, 128, 149);
                if (needsRedraw) {
                    drawBackdrop(true, false);
                    needsRedraw = false;
                    drawTitle();
                }
                drawPanel(2, 22, 123, 103, 5, 14150576, 1);
                drawScrollingText(getString(191 + frameIndex));
                drawButtons(188 + (competitionIntro ? 1 : 0), true, true);
                // Confirm goes to screen 102 when competitionIntro is set and to 122 otherwise. Back goes to
                // 110. Either way messageLines is cleared on leaving.
                if (isKeyPressed(8448)) {
                    setMenuScreen(competitionIntro ? 102 : 122);
                    messageLines = null;
                }
                if (isKeyPressed(4096)) {
                    setMenuScreen(110);
                    messageLines = null;
                }
                break;
            case 124:
                // After game over the packets are replayed and the backdrop drawn on every frame,
                // not just when needsRedraw is set.
                if (gameOver) {
                    replayPackets();
                    drawBackdrop(true, true);
                } else {
                    if (needsRedraw || Entity.titleEntity.frame != 2) {
                        drawBackdrop(!dirty, dirty);
                        drawBottomBar();
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        drawTitle();
                    }
                }
                visibleItemIds = new int[]{134, 135};
                drawList(graphics, 20, 51, 2, currentGroup, visibleItemIds, false);
                drawButtons(96 + lastSelection, false, true);
                processState();
                break;
            case 125:
                {
                    graphics.setClip(0, 0, 128, 149);
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        needsRedraw = false;
                    }
                    if (!dirty) {
                        drawTitle();
                    }
                    drawPanel(2, 26, 123, 92, 9, panelColor, 1);
                    graphics.setColor(0);
                    graphics.fillRect(4, 102, 120, 15);
                    graphics.setColor(16777215);
                    graphics.fillRect(5, 103, 118, 13);
                    drawMirroredPair(64, 100, 44, 1);
                    drawText(graphics, getString(27 + currentGroup), 64, 107, 1, 1, 2);
                    scrollY = 33;
                    // trophyRoom holds two bytes per group: a flag, where 1 means available, then
                    // a unit id. An unavailable group shows string 153 instead of its unit.
                    int locked = trophyRoom[currentGroup * 2] == 1 ? 0 : 1;
                    if (locked == 1) {
                        graphics.setColor(16777215);
                        drawWrappedLines(wrapText(getString(153), 107, 1), 64, 31, 10, 1, 0, -1);
                    } else {
                        loadTeam(0, trophyRoom[currentGroup * 2 + 1], 0);
                        String caption = getString(44);
                        copyBadge(graphics, trophyRoom[currentGroup * 2 + 1], 29, 31);
                        drawText(graphics, sideTeamNames[0], 44, 31, 1, 0, 0);
                        drawText(graphics, caption, 64, 43, 1, 1, 0);
                    }
                    drawUnit(currentGroup, locked);
                    // The unit is reloaded as soon as the cursor moves, so the next frame shows
                    // the new group's unit. There are six groups.
                    if (isKeyPressed(64) || isKeyPressed(4)) {
                        currentGroup = moveCursor(64, 4, currentGroup, 6, true);
                        loadTeam(0, trophyRoom[currentGroup * 2 + 1], 0);
                    }
                    drawButtons(37, true, false);
                    processState();
                    break;
                }
            case 129:
                {
                    // competitionType 0 picks entries 27 to 29, and any other value picks 30 to 32. The
                    // button set follows the same choice.
                    int firstItem = competitionType == 0 ? 27 : 30;
                    if (needsRedraw) {
                        drawBackdrop(true, false);
                        if (!dirty) {
                            graphics.setClip(0, 0, 128, 149);
                            drawTitle();
                        }
                        visibleItemIds = new int[]{firstItem, firstItem + 1, firstItem + 2};
                        drawList(graphics, 13, 35, 3, currentGroup, visibleItemIds, false);
                    }
                    drawButtons(19 + competitionType, true, true);
                    processState();
                    break;
                }
            case 131:
                if (needsRedraw) {
                    drawBackdrop(!dirty, dirty);
                    needsRedraw = false;
                }
                if (!dirty) {
                    drawTitle();
                }
                visibleItemIds = new int[]{39, 40, 41};
                drawList(graphics, 13, 34, 3, currentGroup, visibleItemIds, false);
                drawButtons(22, true, true);
                processState();
                // Here the cursor moves after processState, unlike the other list screens, so
                // processState sees the previous row.
                currentGroup = moveCursor(1, 16, currentGroup, 3, true);
                break;
            case 132:
                loadMenuResources();
                break;
            case 133:
                drawSplashScreen();
                break;
            default:
                break;
        }
        // This runs after every case, including those that leave the switch early.
        frameCounter++;
    }

   public static long elapsedMillis;
   private static long lastPollTime;
   public static int currentSecond;
   public static int lastRefreshSecond;
   public static int timeLimit;
   public static int remainingMinutes;
   public static int remainingSeconds;
   private static boolean periodOver;
   private static int velX;
   private static int velY;
   private static int targetMode;
   private static boolean holdPending;
   private static boolean forceSnap;
   private static Entity target;
   private static boolean followTarget;
   private static int targetX;
   private static int targetY;
   private static int stepX;
   private static int stepY;
   private static int stepCount;
   private static int startX;
   private static int startY;
   public static boolean arrived;
   public static int holdFrames;
   public static boolean focusClamped;
   private static int cellLeft;
   private static int cellTop;
   private static int cellRight;
   private static int cellBottom;
   public static boolean roundFlag;

   private static void resetRound() {
      GameState.homeTeam.side = 0;
      GameState.awayTeam.side = 1;

      if (screenId == 3) {
         GameState.homeTeam.side = 1;
      } else if (screenId == 2) {
         GameState.homeTeam.tacticDepth = savedX;
         GameState.homeTeam.tacticWidth = savedY;
      }

      GameState.activeTeam = GameState.playerSide = playingAtHome?0:1;
      GameState.opponentSide = 1 - GameState.playerSide;
      GameState.homeTeam.attacking = playingAtHome;
      GameState.awayTeam.attacking = !playingAtHome;
      GameState.interrupted = false;
      GameState.eventTimer = 0;

      for (int v = 0; v < 12; ++v) {
         matchStats[0][v] = 0;
         matchStats[1][v] = 0;
      }

      // The scores of the period just played are kept in firstLegHomeScore and firstLegAwayScore before being
      // zeroed. isPhaseDone and isPlayerBehind add them back as carried totals.
      firstLegHomeScore = GameState.homeTeam.score;
      firstLegAwayScore = GameState.awayTeam.score;
      GameState.homeTeam.score = 0;
      GameState.awayTeam.score = 0;
      goalCount = 0;
      GameState.selectedPlayer = null;
      GameState.previousPlayer = null;
      Unit.passTarget = null;
      Unit.chasers[0] = null;
      Unit.chasers[1] = null;
      Unit.hasChaser[0] = false;
      Unit.hasChaser[1] = false;
      GameState.lastEvent = -1;

      for (int i = 0; i < 2; ++i) {
         for (int v = 0; v < 11; ++v) {
            GameState.teams[i].players[v].setState(0);
            GameState.teams[i].players[v].reset();
            GameState.teams[i].players[v].actionTimer = 0;
         }
      }

      for (int i = 0; i < 2; ++i) {
         GameState.teams[i].shots = 0;
         GameState.teams[i].corners = 0;
      }

      GameState.resumePending = false;
      // Leaving a tutorial for the training menu keeps messageActive set (paint, mode 4), so a
      // new match clears it here, or it would open with that tutorial's last message.
      GameState.messageActive = false;
      // The tutorial step starts at -2 when gameStage is below 2, otherwise at -1.
      GameState.tutorialStep = ((gameStage < 2)? -2: -1);
      if (screenId == 4) {
         Entity.placeBall(83968, 0);
         moveCamera(true);
         GameState.state = 0;
      } else {
         if (screenId == 2 || screenId == 6) {
            GameState.startSetPiece(2, GameState.activeTeam, 0, 0);
         } else {
            GameState.resetPositions();
            GameState.state = -1;
            GameState.previousState = GameState.state;
            if (!isFinished) {
               setTargetAt(true, 392, 71, 0, -1);
               moveCamera(true);
               setTileRange(0, 2);
               GameState.startSetPiece(11, GameState.activeTeam, 0, 0);
               Entity.placeBall(0, 0);
            } else {
               GameState.shootoutStarted = false;
               GameState.shootoutRound = 0;
               isoToScreen(103936, 0, 0);
               setTargetAt(true, projX, projY, 0, -1);
               moveCamera(true);
            }

            // line both squads up in the tunnel area
            Unit u;
            // Each side's eleven players are stacked on one point by the tunnel. The point depends
            // on pairIndex, and coordinates are in 8.8 fixed point.
            for (int i = 0; i < 11; ++i) {
               (u = playingAtHome?GameState.homeTeam.players[i]:GameState.awayTeam.players[i]).x = (pairIndex == 0)?0:(6<<8);
               u.y = (pairIndex == 0)?(-404<<8):(-381<<8);
               u.direction = 4;
               u.snapToPosition(true);
               u.moving = false;


               (u = playingAtHome?GameState.awayTeam.players[i]:GameState.homeTeam.players[i]).x = (pairIndex == 0)?(-10<<8):(-6<<8);
               u.y = (pairIndex == 0)?(-404<<8):(-381<<8);
               u.direction = 4;
               u.snapToPosition(true);
               u.moving = false;
            }
         }

         matchPeriod = 0;
         startPhase();
         renderHudCache();
      }

      // A finished match goes straight to the shootout, with the ball at the kick spot and home
      // attacking.
      if (isFinished) {
         matchPeriod = 99;
         GameState.shootoutKick = 0;
         GameState.activeTeam = 0;
         GameState.homeTeam.attacking = true;
         GameState.awayTeam.attacking = false;
         int offsetX = (pairIndex == 0)?0:9;
         int offsetY = (pairIndex == 0)?0:-4;
         // The char literal is 407, and + binds tighter than <<, so this is (407 + offsetX) << 8
         // and (offsetY - 1) << 8 in 8.8 fixed point.
         Entity.placeBall('\u0197' + offsetX << 8, -1 + offsetY << 8);
         moveCamera(true);
         GameState.startSetPiece(8, GameState.activeTeam, '\u0197' + offsetX << 8, -1 + offsetY << 8);
      }

      replayStart = 0;
      replayEnd = 0;
      replayHasFrames = false;
      roundFlag = false;
      if (screenId == 0 || screenId == 3) {
         playTrack(0);
      }

      clearSpriteSlots();
      initParticles();
   }

   public static void startRound() {
      animStep = 80;
      setScreen(5);
      if (!gameOver) {
         redrawViewport(cameraX, cameraY);
         paintWorld();
      } else {
         replayPackets();
      }

      drawBackdrop(false, true);
      menuTrackPending = true;
      Unit.lastTouchTime = 0L;
      Unit.touchCount = 0;

      int slot;
      Unit unit;
      // Grid flags cover 16 slots, but only the first 11 map to players.
      for (slot = 0; slot < 16; ++slot) {
         randomizePlayerForm(0, slot);
         if (slot < 11) {
            unit = GameState.homeTeam.players[slot];
            GameState.awayTeam.players[slot].tackleTimer = 0;
            unit.tackleTimer = 0;
            GameState.homeTeam.players[slot].setState(0);
            GameState.awayTeam.players[slot].setState(0);
         }
      }
   }


   public static boolean isPhaseDone() {
      boolean result = false;

      if (matchPeriod == 2) {
         // A period ends when its timer flag is off, or when scores differ with no carried scores,
         // or when the carried totals no longer match.
         result = !timerRunning || GameState.homeTeam.score != GameState.awayTeam.score && !secondLeg || secondLeg && (GameState.awayTeam.score != firstLegHomeScore || GameState.homeTeam.score != firstLegAwayScore);
      } else if (matchPeriod == 4) {
         result = !timerActive || GameState.homeTeam.score != GameState.awayTeam.score && !secondLeg || secondLeg && (GameState.awayTeam.score != firstLegHomeScore || GameState.homeTeam.score != firstLegAwayScore);
      } else if (matchPeriod == 99) {
         result = true;
      } else if (matchPeriod == 100) {
         result = true;
      }

      return result;
   }

   public static void nextStep() {
      if (isPhaseDone()) {
         startRound();
         nextMenuScreen = 106;
         // focusIndex stops at 255.
         if (focusIndex < 255) {
            ++focusIndex;
         }
      } else if (matchPeriod == 4) {
         matchPeriod = 99;
         GameState.shootoutKick = 0;
         GameState.activeTeam = 0;
         GameState.homeTeam.attacking = true;
         GameState.awayTeam.attacking = false;
         GameState.startSetPiece(8, GameState.activeTeam, 407 << 8, -1 << 8);
      } else {
         // Ends and attack direction swap, then the next period starts with a kick-off.
         GameState.activeTeam = 1 - GameState.activeTeam;
         GameState.homeTeam.attacking = !GameState.homeTeam.attacking;
         GameState.awayTeam.attacking = !GameState.awayTeam.attacking;
         GameState.startSetPiece(2, GameState.activeTeam, 0, 0);
         startPhase();
      }

      // A failure in stopping playback is ignored so the period change still completes.
      try {
         stopCurrentPlayer();
      } catch (Exception ignored) {
         ;
      }
   }

   public static boolean isPlayerBehind() {
      if (matchPeriod == 99) {
         if (secondLeg) {
            return GameState.homeTeam.score + firstLegHomeScore > GameState.awayTeam.score + firstLegAwayScore;
         }

         if (GameState.homeTeam.score > GameState.awayTeam.score) {
            return true;
         }
      } else if (secondLeg || GameState.homeTeam.score <= GameState.awayTeam.score) {
         // With carried scores, the home side's total is compared. On a level total the tie is
         // settled by the carried score against the other side's current score, depending on
         // playingAtHome.
         if (secondLeg && (GameState.homeTeam.score + firstLegHomeScore > GameState.awayTeam.score + firstLegAwayScore || GameState.homeTeam.score + firstLegHomeScore == GameState.awayTeam.score + firstLegAwayScore && (playingAtHome && firstLegHomeScore > GameState.awayTeam.score || !playingAtHome && GameState.homeTeam.score > firstLegAwayScore))) {
            return true;
         }
      } else {
         return true;
      }
      return false;
   }

   private static void startPhase() {
      // matchPeriod advances one period per call. 2 and 4 start their clocks at minute 45 and 15, and
      // 99 marks the shootout.
      ++matchPeriod;
      int extraLimit = matchPeriod == 1?3:5;
      elapsedMillis = 0L;
      matchMinute = (matchPeriod == 2) ?45 : ((matchPeriod == 4) ? 15 : 0);
      currentSecond = 0;
      isTimerOn = false;
      periodOver = false;
      slideOffset = 0;
      remainingMinutes = randomRange(2, extraLimit);
      remainingSeconds = 0;
      // Periods 1 and 2 last 45 minutes plus the random extra. Later periods last 15 minutes. With
      // matchPeriod 1 and an extra of 3, timeLimit is 48.
      timeLimit = (matchPeriod <= 2)?45 + remainingMinutes :15;
   }

   private static void updateTimer() {
      if (screenTicks != 1 && GameState.state == 0) {
         if (screenId != 2 && screenId != 6) {
            if (matchPeriod == 99) {
               return;
            }

            if (!periodOver) {
               long now = System.currentTimeMillis();
               elapsedMillis += now - lastPollTime;
               lastPollTime = now;
               // 90 match minutes span matchDurationMs real milliseconds
               currentSecond = (int)(90L * (60L * elapsedMillis) / matchDurationMs);
               matchMinute = currentSecond / 60;
               currentSecond %= 60;
            }

            if(matchMinute>=((matchPeriod <=2 ? 45 : 15))){

               isTimerOn = true;
               remainingMinutes = timeLimit - matchMinute;
               // When the seconds come out as zero, a whole minute is counted instead. The display
               // is clamped at 0:00.
               remainingSeconds = (60 - currentSecond) % 60;
               if (remainingSeconds == 0) {
                  ++remainingMinutes;
               }

               if (remainingMinutes <= 0) {
                  remainingSeconds = 0;
                  remainingMinutes = 0;
               }
            }

            if (matchMinute >= timeLimit) {
               // the period only ends when the ball is in a safe position
               int canEnd = 0;
               // Inside +/-67584, which is 264 << 8, the period may end at once. Further out it
               // may end only when possession and last touch belong to the side not attacking that
               // end.
               if (Entity.ball.x <= 67584 && Entity.ball.x >= -67584) {
                  canEnd = 1;
               } else if (Entity.ball.x > 67584) {
                  if (Unit.ballOwner != null && !GameState.teams[Unit.ballOwner.team.index].attacking && Unit.lastOwner != null && !GameState.teams[Unit.lastOwner.team.index].attacking
                        || GameState.state != 0 && GameState.state == 3 && !GameState.teams[Unit.ballOwner.teamIndex].attacking) {
                     canEnd = 1;
                  }
               } else if (Entity.ball.x < -67584 && (Unit.ballOwner != null && GameState.teams[Unit.ballOwner.team.index].attacking && Unit.lastOwner != null
                     && GameState.teams[Unit.lastOwner.team.index].attacking || GameState.state != 0 && GameState.state == 3 && GameState.teams[GameState.setPieceTeam].attacking)) {
                  canEnd = 1;
               }

               if (canEnd != 0 && (Unit.ballOwner == null && Unit.looseBall == null || Unit.ballOwner != null && Unit.ballOwner.state != 13)) {
                  GameState.startSetPiece(9, GameState.activeTeam, Entity.ball.x, Entity.ball.y);
                  periodOver = true;
               }

               // The clock is pinned at the limit until the end set piece is sent. After that,
               // periodOver stops time from accumulating.
               matchMinute = timeLimit;
               currentSecond = 0;
            }

            // matchMinute so far counts minutes within the period. This adds the period's starting
            // minute for display and for applyMinute.
            if (matchPeriod == 2) {
               matchMinute += 45;
            } else if (matchPeriod == 4) {
               matchMinute += 15;
            }

            // Redraws the clock every 15 game seconds, at each full minute, and when the seconds
            // wrap back.
            if (currentSecond > lastRefreshSecond + 14 || currentSecond == 0 || currentSecond + 14 < lastRefreshSecond) {
               drawClock();
               lastRefreshSecond = currentSecond;
            }

            // applyMinute runs on every frame during the first 15 seconds of each minute, not once
            // per minute.
            if (currentSecond < 15) {
               if (screenId == 4) {
                  GameState.awayTeam.keeper.applyMinute(matchMinute);
                  return;
               }

               for (int i = 10; i >= 0; --i) {
                  if (screenId != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.players[i].active) {
                     GameState.homeTeam.players[i].applyMinute(matchMinute);
                  }

                  if (screenId != 2 && (screenId != 6 || i == 0 || GameState.state != 0 || GameState.tutorialStep >= 33 && i == 9)) {
                     GameState.awayTeam.players[i].applyMinute(matchMinute);
                  } else if (i == 0) {
                     GameState.awayTeam.keeper.applyMinute(matchMinute);
                  }
               }
            }
         }

      } else {
         // While the clock is stopped, the poll time is kept current so the paused interval is not
         // counted.
         lastPollTime = System.currentTimeMillis();
      }
   }

   private static void updateGame() {
      int i;
      for (i = Entity.count - 1; i >= 0; --i) {
         Entity e;
         if ((e = Entity.entities[i]).kind == 0) {
            e.tick();
         }
      }

      Unit.updateAll();

      // While the game is frozen, only the ball keeps moving.
      if (GameState.isFrozen()) {
         Entity.ball.update();
      } else {
         GameState.update();
         GameState.homeTeam.think();
         GameState.awayTeam.think();

         for (i = 10; i >= 0; --i) {
            // In tutorial screen 6, only active home players, and from step 33 selected away
            // players, run their AI.
            if (screenId != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.players[i].active || GameState.tutorialStep == 40) {
               GameState.homeTeam.players[i].updateAi();
            }

            if (screenId != 2 && (screenId != 6 || i == 0 || GameState.state != 0 || GameState.tutorialStep >= 33 && i == 9 || GameState.wingersActive && (i == 10 || i == 9 || i == 8))) {
               GameState.awayTeam.players[i].updateAi();
            } else if (i == 0) {
               GameState.awayTeam.keeper.updateAi();
            }
         }

         Entity.ball.update();
      }
   }

   public static void setSnapMode(boolean snap) {
      targetMode    = 0;
      forceSnap = snap;
   }

   public static void setTarget(boolean snap, Entity entity, int x, int y, int speed, int countdown) {
      target = entity;
      holdFrames         = countdown;
      setTargetAt(snap, x, y, speed, -1);
      holdPending = true;
   }

   public static void setTarget(boolean snap, Entity entity, boolean isLast) {
      targetMode = 1;
      forceSnap = snap;
      target = entity;
      followTarget = isLast;
   }

   public static void setTargetAt(boolean snap, int x, int y, int speed, int cmd) {
      switch(cmd) {
      case 0:
         x -= 21;
         y -= 20;
         break;
      case 1:
         y -= 20;
         break;
      case 2:
         x += 21;
         y -= 20;
      case 3:
      default:
         break;
      case 4:
         x += 21;
         y += 20;
         break;
      case 5:
         y += 20;
         break;
      case 6:
         x -= 21;
         y += 20;
         break;
      case 7:
         x -= 21;
      }

      targetMode    = 2;
      forceSnap = snap;
      holdPending = false;
      // Motion is only restarted when the target point changes, so calling again with the same
      // point keeps the current progress.
      if (targetX != x - 64 || targetY != y - 74) {
         // Subtracting half of the 128x149 view centres the target on screen.
         targetX = x - 64;
         targetY = y - 74;
         targetX = clamp(targetX, 0, scrollLimitX);
         targetY = clamp(targetY, 0, scrollLimitY);
         int dx = Math.abs(targetX - cameraX);
         int dy = Math.abs(targetY - cameraY);
         // When either distance is zero, each axis is clamped on its own. This also avoids
         // dividing by zero.
         if (dx != 0 && dy != 0) {
            if (dx > dy) {
               // The longer axis moves at speed and the shorter one in proportion, so both reach
               // the target together. With dx 100, dy 50 and speed 4, stepX is 1024 and stepY is
               // 512, that is 4 and 2 pixels per frame.
               stepX = clamp(speed, 0, dx) << 8;
               stepY = stepX * dy / dx;
            } else {
               stepY = clamp(speed, 0, dy) << 8;
               stepX = stepY * dx / dy;
            }
         } else {
            stepX = clamp(speed, 0, dx) << 8;
            stepY = clamp(speed, 0, dy) << 8;
         }

         if (targetX < cameraX) {
            stepX = -stepX;
         }

         if (targetY < cameraY) {
            stepY = -stepY;
         }

         stepCount = 1;
         startX = cameraX;
         startY = cameraY;
      }

   }

   public static void moveCamera(boolean snap) {
      if (forceSnap) {
         snap = true;
         forceSnap = false;
      }

      if (targetMode == 0) {
         // In auto mode the camera follows the ball owner only after more than 2 ticks of
         // possession, or outside open play. Otherwise it follows the ball itself.
         if (Unit.ballOwner != null && (Unit.ownerTicks > 2 || GameState.state != 0) || Unit.looseBall != null) {
            if (Unit.ballOwner != null) {
               target = Unit.ballOwner;
            } else {
               target = Unit.looseBall;
            }

            followTarget = true;
         } else {
            target = Entity.ball;
            followTarget = false;
         }
      }

      int focusX;
      int focusY;
      if (targetMode == 0 || targetMode == 1) {
         focusX = target.x;
         focusY = target.y;
         if (targetMode == 0) {
            if (GameState.state == 5 || GameState.state == 0) {
               focusY = clamp(focusY, -290 << 8, 290 << 8);
            }

            // The camera is left where it is during play state 3 or when the ball is beyond 548 <<
            // 8 on x.
            if (GameState.state == 3 || targetMode == 0 && Math.abs(Entity.ball.x) > 548<<8) {
               return;
            }

            // focusClamped records whether the clamp above moved the focus away from the target's
            // own position.
            if (focusY == target.y && focusX == target.x) {
               focusClamped = false;
            } else {
               focusClamped = true;
            }
         }

         isoToScreen(focusX, focusY, 0);
         stepX = projX - target.screenX;
         stepY = projY - target.screenY;
         targetX = projX - 64;
         targetY = projY - 74;
         // target is cast to Unit here, so followTarget must only be set with a Unit target. The
         // lead is skipped when the focus point was clamped.
         if (followTarget && !focusClamped) {
            // lead the camera in the direction the unit is facing
            switch(((Unit)target).direction) {
            case 0:
               targetX -= 21;
               targetY -= 20;
               break;
            case 1:
               targetY -= 20;
               break;
            case 2:
               targetX += 21;
               targetY -= 20;
            case 3:
            default:
               break;
            case 4:
               targetX += 21;
               targetY += 20;
               break;
            case 5:
               targetY += 20;
               break;
            case 6:
               targetX -= 21;
               targetY += 20;
               break;
            case 7:
               targetX -= 21;
            }
         }
      }

      if (snap) {
         refreshRequested = true;
         cameraX = targetX;
         cameraY = targetY;
         velX = 0;
         velY = 0;
      } else if (targetMode == 2) {
         arrived = false;
         // Each position is computed from the start point times the step count, not by adding
         // steps, so 8.8 rounding does not build up. stepX and stepY are per-frame steps in 8.8.
         int nextX = startX + (stepX * stepCount >> 8);
         int nextY = startY + (stepY * stepCount >> 8);
         // If the next step would pass the target, the camera lands exactly on it instead of
         // overshooting.
         if (onOppositeSides(targetX, targetY, cameraX, cameraY, nextX, nextY)) {
            cameraX = targetX;
            cameraY = targetY;
         } else if (cameraX == targetX && cameraY == targetY) {
            arrived = true;
            // Once arrived, holdFrames counts down. At zero the camera hands over to following
            // target, which is mode 1.
            if (holdPending && --holdFrames <= 0) {
               targetMode = 1;
               holdPending = false;
               if (GameState.state == 1) {
                  forceSnap = true;
               }
            }
         } else {
            cameraX = nextX;
            cameraY = nextY;
            ++stepCount;
         }
      } else {
         focusX = targetX - cameraX;
         focusY = targetY - cameraY;
         int moveX = clampStep(focusX, stepX);
         int moveY = clampStep(focusY, stepY);
         // If the wanted move reverses last frame's direction, the camera holds still for one
         // frame. velX then becomes zero, so it may reverse on the next frame.
         if (velX > 0 && moveX < 0 || velX < 0 && moveX > 0) {
            moveX = 0;
         }

         if (velY > 0 && moveY < 0 || velY < 0 && moveY > 0) {
            moveY = 0;
         }

         cameraX += moveX;
         cameraY += moveY;
         velX = moveX;
         velY = moveY;
      }

      cameraX = clamp(cameraX, 0, scrollLimitX);
      cameraY = clamp(cameraY, 0, scrollLimitY);
      // Marker screen positions are chosen from four bands of cameraX.
      if (cameraX < 337) {
         Entity.marker.screenX = 51;
         Entity.marker.screenY = 329;
      } else if (cameraX < 816) {
         Entity.marker.screenX = 625;
         Entity.marker.screenY = 520;
      } else if (cameraX < 1296) {
         Entity.marker.screenX = 1010;
         Entity.marker.screenY = 8;
      } else {
         Entity.marker.screenX = 1584;
         Entity.marker.screenY = 200;
      }

   }

   private static int clampStep(int delta, int limit) {
      if (Math.abs(delta) > Math.abs(limit)) {
         // Moves larger than the limit are cut to the limit plus 1, or plus 2 when the distance is
         // 16 or more. With delta 40 and limit 10 the result is 12.
         delta = (delta < 0?-1:1) * ((Math.abs(delta) < 16?1:2) + Math.abs(limit));
      }

      return delta;
   }

   private static void createBackBuffer() {
      backImage = Image.createImage(136, 160);
      mapGraphics = backImage.getGraphics();
   }

   private static void redrawViewport(int x, int y) {
      // visible area in 8-pixel tiles
      int left = x >> 3;
      int top = y >> 3;
      int right = x + 128 >> 3;
      int bottom = y + 149 >> 3;

      if (refreshRequested) {
         refreshRequested = false;
         drawTiles(left, top, right, bottom);
         cellLeft = left;
         cellTop = top;
         cellRight = right;
         cellBottom = bottom;
      } else {
         // Only the tile columns or rows newly exposed since the last frame are redrawn, on the
         // side the view moved toward. The rest of the ring buffer still holds valid tiles.
         if (cellLeft != left || cellRight != right) {
            int from;
            int to;
            if (cellLeft >= left && cellRight >= right) {
               from = left;
               to = cellLeft - 1;
            } else {
               from = cellRight + 1;
               to = right;
            }

            drawTiles(from, top, to, bottom);
            cellLeft = left;
            cellRight = right;
         }

         if (cellTop != top || cellBottom != bottom) {
            int from;
            int to;
            if (cellTop >= top && cellBottom >= bottom) {
               from = top;
               to = cellTop - 1;
            } else {
               from = cellBottom + 1;
               to = bottom;
            }

            drawTiles(left, from, right, to);
            cellTop = top;
            cellBottom = bottom;
         }
      }

      // the back buffer wraps around, so the view may be split into up to four pieces
      int srcX = x % 136;
      int srcY = y % 160;
      int wrapX = (x + 128) % 136;
      int wrapY = (y + 149) % 160;
      if (wrapX > srcX) {
         if (wrapY > srcY) {
            drawClipped(srcX, srcY, 128, 149, 0, 0);
         } else {
            drawClipped(srcX, srcY, 128, 149 - wrapY, 0, 0);
            drawClipped(srcX, 0, 128, wrapY, 0, 149 - wrapY);
         }
      } else if (wrapY > srcY) {
         drawClipped(srcX, srcY, 128 - wrapX, 149, 0, 0);
         drawClipped(0, srcY, wrapX, 149, 128 - wrapX, 0);
      } else {
         drawClipped(srcX, srcY, 128 - wrapX, 149 - wrapY, 0, 0);
         drawClipped(srcX, 0, 128 - wrapX, wrapY, 0, 149 - wrapY);
         drawClipped(0, srcY, wrapX, 149 - wrapY, 128 - wrapX, 0);
         drawClipped(0, 0, wrapX, wrapY, 128 - wrapX, 149 - wrapY);
      }

      // Restores the full view clip after the piecewise copies.
      graphics.setClip(0, 0, 128, 149);
   }

    private static final int PARTICLE_COUNT = 60;
    private static final int TILE_W = 8;
    private static final int TILE_H = 8;
    public static int sliderPos;

    /**
     * Copies one block of map cells onto the wrapping back buffer, a 136x160 ring of 8x8 tiles (17
     * by 20 cells), so tile columns and rows wrap instead of growing.
     */
    /**
     * 游戏主画布类
     */
    private static void drawTiles(int xs, int ys, int xe, int ye) {
        // 地图每行 203 格，第二层数据从偏移 13804 开始
        int idx = ys * 203 + xs;
        // After the inner loop has moved idx by xe - xs + 1, adding this brings the total step to
        // 203, the start column of the next row. For xs = 2, xe = 5: 4 + 199 = 203.
        int rowSkip = 202 - xe + xs;
        int cy = (ys << 3) % 160;
        int xos = (xs << 3) % 136;

        int imgBaseA = 0, imgBaseB = 0;
        Image[] tileImgs = Sprite.imageSets[2];

        imgBaseA = groundTiles.baseFrame + groundTiles.rowSpan * groundTiles.stride;
        imgBaseB = overlayTiles.baseFrame;

        int cx;
        int map0;
        int map1;
        for (int y = ys; y <= ye; y++) {
            cx = xos;
            for (int x = xs; x <= xe; x++) {
                map0 = mapData[idx];
                // The second layer sits 13804 = 68 * 203 bytes in, so it holds one byte per cell
                // of the same 203-wide grid.
                map1 = mapData[13804 + idx];

                // A byte of -1 (0xFF) marks an empty cell. Bit 7 maps to dir bit 0 and bit 6 to
                // dir bit 1, and the low 6 bits give frames 0..63.
                if (map0 != -1) {
                    int dir = ((map0 & 0x80) != 0 ? 1 : 0) | ((map0 & 0x40) != 0 ? 2 : 0);
                    byte frm = (byte) (map0 & 0x3F);
                    // With enough memory the pre-cut 8x8 images are drawn directly; otherwise the
                    // sprite paints the frame itself with the same dir bits.
                    if (hasEnoughMemory) {
                        if (dir == 0) {
                            mapGraphics.drawImage(tileImgs[imgBaseA + frm], cx, cy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int trans = 0;
                            // Trans value 2 mirrors horizontally and 1 flips vertically; both
                            // together give 3, a 180 degree turn.
                            if ((dir & 1) != 0) trans = 2;
                            if ((dir & 2) != 0) trans |= 1;
                            mapGraphics.drawRegion(tileImgs[imgBaseA + frm], 0, 0, TILE_W, TILE_H, trans, cx, cy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        groundTiles.drawFrame(mapGraphics, frm, cx, cy, dir);
                    }
                }

                if (map1 != -1) {
                    int dir = ((map1 & 0x80) != 0 ? 1 : 0) | ((map1 & 0x40) != 0 ? 2 : 0);
                    byte frm = (byte) (map1 & 0x3F);
                    if (hasEnoughMemory) {
                        if (dir == 0) {
                            mapGraphics.drawImage(tileImgs[imgBaseB + frm], cx, cy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int trans = 0;
                            if ((dir & 1) != 0) trans = 2;
                            if ((dir & 2) != 0) trans |= 1;
                            mapGraphics.drawRegion(tileImgs[imgBaseB + frm], 0, 0, TILE_W, TILE_H, trans, cx, cy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        overlayTiles.drawFrame(mapGraphics, frm, cx, cy, dir);
                    }
                }

                cx += TILE_W;
                if (cx >= 136) cx -= 136;
                idx++;
            }
            idx += rowSkip;
            cy += TILE_H;
            if (cy >= 160) cy -= 160;
        }
    }

    /**
     * 将离屏画布上的某矩形区域绘制到主画布指定坐标
     *
     * @param imgX  离屏画布左上角 X
     * @param imgY  离屏画布左上角 Y
     * @param w     区域宽度
     * @param h     区域高度
     * @param destX 主画布目标 X
     * @param destY 主画布目标 Y
     */
    private static void drawClipped(int imgX, int imgY, int w, int h, int destX, int destY) {
        if (GameState.state == 11) {
            graphics.setClip(0, 17, 128, 115);
        } else {
            graphics.setClip(0, 0, 128, 149);
        }
        // clipRect intersects with the area clip set above, so nothing is drawn outside it even if
        // the rectangle extends past it.
        graphics.clipRect(destX, destY, w, h);
        // Offsetting by the source corner places pixel (imgX, imgY) of the back image at (destX,
        // destY).
        graphics.drawImage(backImage, destX - imgX, destY - imgY, 0);
    }

    private static void loadTiles() {
        // Each entry holds pixels followed by width, height and a strategy value. Three-int
        // entries are empty 0x0 frames; entries 3 and 7 stay null and are skipped.
        int[][] tilePixels = new int[8][];
        tilePixels[0] = new int[3];
        tilePixels[0][0] = 0;
        tilePixels[0][1] = 0;
        tilePixels[0][2] = 1;
        tilePixels[1] = new int[66];
        tilePixels[1][63] = 9;
        tilePixels[1][64] = 7;
        tilePixels[1][65] = 1;
        // Reads the top 9x7 half of the arrow image into the first 63 ints. Entry 5 below takes
        // the half starting at y = 7.
        imgArrowDown.getRGB(tilePixels[1], 0, 9, 0, 0, 9, 7);
        tilePixels[1] = scaleTile(tilePixels[1], 2);
        tilePixels[2] = new int[3];
        tilePixels[2][0] = 0;
        tilePixels[2][1] = 0;
        tilePixels[2][2] = 1;
        tilePixels[4] = new int[3];
        tilePixels[4][0] = 0;
        tilePixels[4][1] = 0;
        tilePixels[4][2] = 1;
        tilePixels[5] = new int[66];
        tilePixels[5][63] = 9;
        tilePixels[5][64] = 7;
        tilePixels[5][65] = 1;
        imgArrowDown.getRGB(tilePixels[5], 0, 9, 0, 7, 9, 7);
        tilePixels[5] = scaleTile(tilePixels[5], 2);
        tilePixels[6] = new int[3];
        tilePixels[6][0] = 0;
        tilePixels[6][1] = 0;
        tilePixels[6][2] = 1;
        buildTileImages(tilePixels);
        // Cycles between frames 0 and 1.
        setTileRange(0, 2);
    }

    /**
     * Scales a pixel array by repeating each pixel factor x factor times. For 9x7 and factor 2 the
     * result is 18x14 with 252 pixels plus 3 trailer ints. It overwrites tileWidth and tileHeight.
     */
    private static int[] scaleTile(int[] srcPixels, int factor) {
        readTileSize(srcPixels);
        int w = tileWidth * factor, h = tileHeight * factor;
        int[] scaled = new int[w * h + 3];
        scaled[w * h + 0] = w;
        scaled[w * h + 1] = h;
        scaled[w * h + 2] = srcPixels[srcPixels.length - 1];
        int color;
        int nx;
        int ny;
        int dx;
        int dy;
        for (int y = 0; y < tileHeight; ++y) {
            for (int x = 0; x < tileWidth; ++x) {
                color = srcPixels[x + y * tileWidth];
                nx = x * factor;
                ny = y * factor;

                /* 赋值 */
                for (dy = 0; dy < factor; ++dy) {
                    for (dx = 0; dx < factor; ++dx) {
                        scaled[nx + dx + (ny + dy) * w] = color;
                    }
                }
            }
        }
        return scaled;
    }

    /**
     * 根据 RGB 像素数组构建帧图片
     *
     * @param tilePixels RGB 像素数组，每项为像素后接宽、高与附加值三项
     */
    private static void buildTileImages(int[][] tilePixels) {
        int color;
        // A single palette of at most 20 opaque colours, shared by all frames. Each index is kept
        // in one byte, with -1 meaning transparent.
        int[] colorMap = new int[20];
        int colorCount = 0;

        /* 解析成索引图 */
        for (int i = 0; i < 8; ++i) {
            if (tilePixels[i] == null) continue;

            /* 定义数组 */
            readTileSize(tilePixels[i]);
            tileFrames[i] = new byte[tileWidth * tileHeight + 3];
            // Widths and heights are stored as signed bytes and read back that way, so they must
            // stay at or below 127.
            tileFrames[i][tileWidth * tileHeight + 0] = (byte) tileWidth;
            tileFrames[i][tileWidth * tileHeight + 1] = (byte) tileHeight;
            tileFrames[i][tileWidth * tileHeight + 2] = (byte) tilePixels[i][tilePixels[i].length - 1];

            for (int y = 0; y < tileHeight; ++y) {
                for (int x = 0; x < tileWidth; ++x) {
                    color = tilePixels[i][x + y * tileWidth];
                    if ((color & 0xFF000000) != 0) {
                        int colorIdx;
                        if (colorCount == 0) {
                            colorMap[colorCount] = color;
                            tileFrames[i][x + y * tileWidth] = (byte) colorCount;
                            ++colorCount;
                        } else {
                            for (colorIdx = 0; colorIdx < colorCount; ++colorIdx) {
                                if (colorMap[colorIdx] == color) break;
                            }
                            // Once the palette is full, a new colour is not added and its pixel
                            // keeps the array's initial 0.
                            if (colorIdx < 20) {
                                if (colorIdx >= colorCount) {
                                    colorMap[colorIdx] = color;
                                    ++colorCount;
                                }
                                tileFrames[i][x + y * tileWidth] = (byte) colorIdx;
                            }
                        }
                    } else {
                        tileFrames[i][x + y * tileWidth] = -1;
                    }
                }
            }
        }
        int[] glyphRgb = new int[glyphIndices.length];
        Image image;
        // Three slots per palette colour, chosen by the variant bits that setCell stores in bits
        // 5-6. All three get the same image.
        imageFrames = new Image[colorCount * 3];
        for (int i = 0; i < colorCount; ++i) {
            // glyphIndices and paletteScale must already be loaded by loadTileData. The glyph is
            // 27x4 and only its left 9x4 is kept.
            applyPalette(glyphRgb, colorMap[i]);
            image = Image.createRGBImage(glyphRgb, 27, 4, true);
            imageFrames[i * 3 + 0] = imageFrames[i * 3 + 1] = imageFrames[i * 3 + 2] = Image.createImage(image, 0, 0, 9, 4, 0);
        }

        /* 释放静态内存 */
        glyphIndices = null;
        paletteScale = null;
    }

    private static void updateTiles() {
        // A zero size forces an immediate step. Otherwise the next frame starts at most every 50
        // units of startTime, and only once updateCells reports every cell done.
        if (startTime >= nextUpdateTime || tileWidth == 0 || tileHeight == 0) {
            int idx = nextTileIndex();
            // The third trailer byte selects the reveal strategy.
            if (updateCells(tileFrames[idx], tileFrames[idx][tileFrames[idx].length - 1])) {
                nextUpdateTime = startTime + 50;
                tileFrame = idx;
                prepareTileOrder(tileFrames[tileFrame]);
            }
        }
    }

    private static void fillCellGrid(byte[] frame) {
        prepareTileOrder(frame);

        for (int j = 0; j < 20; ++j) {
            for (int i = 0; i < 50; ++i) {
                if (i < tileWidth && j < tileHeight) {
                    setCell(i, j, frame[i + j * tileWidth]);
                } else {
                    setCell(i, j, -1);
                }
            }
        }
    }

    public static void setTileRange(int base, int count) {
        nextUpdateTime = startTime + 50;
        baseIndex = base;
        tileFrameCount = count;
        tileFrame = baseIndex;
        fillCellGrid(tileFrames[tileFrame]);
    }

    private static void readTileSize(int[] tileArgb) {
        tileWidth = tileArgb[tileArgb.length - 3];
        tileHeight = tileArgb[tileArgb.length - 2];
    }

    private static void prepareTileOrder(byte[] curFrame) {
        tileWidth = curFrame[curFrame.length - 3];
        tileHeight = curFrame[curFrame.length - 2];
        // Sets tileWidth and tileHeight to this frame's size, then makes the pending list cover the
        // larger of this frame and the next. Cells left empty by the next frame then get cleared
        // too.
        byte[] frame = tileFrames[nextTileIndex()];
        if (frame == null) {
            return;
        }
        int w = frame[frame.length - 3];
        int h = frame[frame.length - 2];
        if (w < tileWidth) {
            w = tileWidth;
        }
        if (h < tileHeight) {
            h = tileHeight;
        }
        cellCount = w * h;
        for (int i = 0; i < cellCount; ++i) {
            // Packs x into the high byte and y into the low byte, so w and h must be at most 255.
            // With w = 18, i = 20 gives x = 2, y = 1, packed as 0x0201.
            cellOrder[i] = (short) ((i % w << 8) | (i / w & 0xFF));
        }
    }

    private static int nextTileIndex() {
        if (tileFrame < baseIndex + tileFrameCount - 1) {
            return tileFrame + 1;
        }
        return baseIndex;
    }

    /**
     * Only strategy 1 ever reports completion. It sets up to 30 random pending cells per call and
     * returns true only when the list is already empty.
     */
    private static boolean updateCells(byte[] frame, int strategy) {
        byte frameW = frame[frame.length - 3];
        byte frameH = frame[frame.length - 2];
        if (strategy == 1) {
            for (int i = 0; i < 30; ++i) {
                if (cellCount <= 0) {
                    return true;
                }
                int cellIdx = randomRange(0, cellCount - 1);
                int cellX = cellOrder[cellIdx] >> 8 & 0xFF;
                int cellY = cellOrder[cellIdx] & 0xFF;
                if (cellX < frameW && cellY < frameH) {
                    setCell(cellX, cellY, frame[cellX + cellY * frameW]);
                } else {
                    setCell(cellX, cellY, -1);
                }
                int k = cellIdx + 1;

                /* 将已处理的格子从待处理序列中移除 */
                while (k < cellCount) {
                    cellOrder[k - 1] = cellOrder[k++];
                }
                --cellCount;
            }
            return false;
        }
        return false;
    }

    private static void setCell(int x, int y, int frame) {
        if (frame != -1) {
            // Adds a random variant 0..2 in bits 5-6. Palette indices stay within the low 5 bits.
            frame = (frame | (randomRange(0, 2) << 5));
        }
        // The grid is 50 cells wide and 20 rows tall.
        cellGrid[x + y * 50] = (byte) frame;
    }

    /**
     * Each column step moves the position by (+6, -2). Each row starts (6, 2) further on when
     * clear is set, otherwise (2, 3).
     */
    private static void drawCells(int sx, int sy, boolean clear) {
        try {
            int rowDx;
            int rowDy;

            if (clear) {
                rowDx = 6;
                rowDy = 2;
            } else {
                rowDx = 2;
                rowDy = 3;
            }

            int p = 0;
            for (int i = 0; i < 20; ++i) {
                int ccx = sx;
                int ccy = sy;
                for (int j = 0; j < 50; ++j) {
                    byte fr = cellGrid[j + p];
                    if (fr != -1) {
                        // Cells left of or below the visible band are skipped but still advance
                        // the position. A cell right of or above the band ends the row.
                        if (ccx + 9 < 0 || ccy + 17 >= 149) {
                            ccx += 6;
                            ccy -= 2;
                            continue;
                        } else if (ccx >= 128 || ccy + 4 < 17) {
                            break;
                        }

                        if (clear) {
                            // Clear mode always draws variant 1.
                            graphics.drawImage(imageFrames[(fr & 0x1F) * 3 + 1], ccx, ccy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(imageFrames[(fr & 0x1F) * 3 + ((fr & 0xE0) >> 5)], ccx, ccy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    ccx += 6;
                    ccy -= 2;
                }
                sx += rowDx;
                sy += rowDy;
                p += 50;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 读取资源图像的调色板与像素索引
     */
    private static void loadTileData(String res) throws Exception {
        DataInputStream stream;

        /* 读取资源文件 */
        stream = new DataInputStream(res.getClass().getResourceAsStream(res));
        stream.skipBytes(8);
        // Header values are little-endian. Width and height sit at byte offset 8.
        int w = readUnsignedShortLE(stream);
        int h = readUnsignedShortLE(stream);
        stream.skipBytes(10);

        /* 制作动态调色板 */
        stream.readUnsignedByte();
        int paletteSize = stream.readUnsignedByte();

        /* 计算每个像素占用列的大小 */
        int sizeLeft = paletteSize;
        int mask = 0x01;
        int shift = 0;
        --sizeLeft;
        while (sizeLeft != 0) {
            sizeLeft >>= 1;
            mask <<= 1;
            ++shift;
        }
        --mask;

        /* 读取原始RGB数据，形成临时索引表 */
        int[] greenLevels = new int[paletteSize];
        int maxG = 0;
        for (int i = 0; i < paletteSize; ++i) {
            int argb = readIntLE(stream);
            int greenLevel;
            // Zero alpha marks a transparent entry. Otherwise only the green channel is kept as a
            // brightness level.
            if ((argb & 0xFF000000) == 0) {
                greenLevel = -1;
            } else {
                greenLevel = (argb & 0x0000FF00) >> 8;
                if (maxG < greenLevel) maxG = greenLevel;
            }
            greenLevels[i] = greenLevel;
        }

        /* 构建G色调索引表 */
        paletteScale = new int[paletteSize];

        /* 按最大G分量归一化 */
        for (int i = 0; i < paletteSize; ++i) {
            if (greenLevels[i] == -1) {
                paletteScale[i] = -1;
            } else {
                // The brightest entry scales to 256, which leaves a colour unchanged in
                // applyPalette.
                paletteScale[i] = (greenLevels[i] << 8) / maxG;
            }
        }

        /* 读取调色板索引 */
        stream.skipBytes(4);
        int pxIdx;
        int code;
        int runLeft;
        int sz = w * h;
        glyphIndices = new int[sz];
        pxIdx = 0;
        while (pxIdx < sz) {
            code = stream.readUnsignedByte();
            code = (code & 0x000000FF);
            // Run-length data: the low bits hold the index and the high bits hold the run length
            // minus one. With shift 2, byte 0x0D writes index 1 four times.
            for (runLeft = (code >> shift); runLeft-- >= 0; ) {
                glyphIndices[pxIdx++] = code & mask;
            }
        }

        stream.close();
    }

    private static void applyPalette(int[] screen, int color) {
        for (int pix = 0; pix < screen.length; ++pix) {
            int scale = paletteScale[glyphIndices[pix]];
            if (scale != -1) {
                // Red and blue are scaled in one multiply. With scale at most 256 the two channels
                // cannot overlap. Colour 0xFF8040 at scale 128 gives 0xFF7F4020.
                screen[pix] = 0xFF000000
                        | (((color & 0xFF00FF) * scale >> 8) & 0xFF00FF)
                        | (((color & 0x00FF00) * scale >> 8) & 0x00FF00);
            } else {
                screen[pix] = 0x00000000;
            }
        }
    }

    /**
     * 初始化粒子背景各粒子的初始位置、速度和颜色。
     */
    public static void initParticles() {
        int i;

        for (i = 0; i < PARTICLE_COUNT; ++i) {
            // nextInt() % 100 lies in -99..99, so starting x spans -126..126 and y spans
            // -147..147. Velocities come out as 1..11 and -1..7.
            particleX[i] = (short) (((random.nextInt() % 100) * 128) / 100);

            /* 149 是粒子背景框的高度 */
            particleY[i] = (short) (((random.nextInt() % 100) * 149) / 100);

            particleStepY[i] = (byte) (6 + (((random.nextInt() % 100) * 6) / 100));
            particleStepX[i] = (byte) (3 + (((random.nextInt() % 100) * 5) / 100));

            /* 随机颜色 */
            particleColors[i] = randomRange(0, 0x00FFFFFF);
        }
    }

    private static void updateParticles() {
        int i;
        int jitter;
        int digitPool = 0;

        if (driftTimer > 1) {
            --driftTimer;
        } else {
            // The drift lasts 121..279 calls, and particleDrift is a sideways push in -9..9.
            driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
            particleDrift = (random.nextInt() % 100) / 10;
        }

        for (i = 0; i < PARTICLE_COUNT; ++i) {
            if (i % 9 == 0) {
                // One random int supplies a decimal digit to each of nine particles. A negative
                // int yields negative digits, and all of those count as below 2.
                digitPool = random.nextInt();
            }

            // particleStepY moves y and particleStepX moves x.
            particleY[i] += particleStepY[i];

            /* 149 是粒子背景框的高度 */
            if (particleY[i] > 149) {
                particleY[i] = 0;
            }

            particleX[i] += particleStepX[i] + particleDrift;
            if (particleX[i] > 128) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] += 128;
            }

            jitter = digitPool % 10;
            digitPool /= 10;
            if (jitter > 8) {
                ++particleStepX[i];
            }
            if (jitter < 2) {
                --particleStepX[i];
            }
            if (particleStepX[i] < 0) {
                particleStepX[i] = 0;
            }
            if (particleStepX[i] > 5) {
                // Values above 5 are pulled back to 4.
                particleStepX[i] = 4;
            }
            graphics.setColor(particleColors[i]);
            int rw = randomRange(1, 4);
            int rh = randomRange(1, 4);
            graphics.fillRect(particleX[i], particleY[i], rw, rh);
        }
    }

    /**
     * 世界渲染主方法
     */
    private static void paintWorld() {
        int ri;
        int ex;
        int ey;

        beginFrame();

        ex = 0;
        ey = 0;

        Entity.visibleCount = 0;
        Entity e;
        for (ri = 0; ri < Entity.count; ++ri) {
            // State 3 entities are neither painted nor sorted here.
            if ((e = Entity.entities[ri]) == Entity.emptySlot || e.state == 3) {
                continue;
            }

            e.project(cameraX, cameraY);

            /* 单位不在可视范围内直接跳过 */
            if (!(e.visible || (e.kind == 2))) {
                continue;
            }

            if (e.state == 2) {
                e.paint(graphics, cameraX, cameraY);
            } else {
                if (e.kind == 2) {
                    // Keeps the last kind 2 entity's position for the focus and paints that entity
                    // at the shared anchor. With none, the focus gets x 0 and y -2.
                    ex = e.screenX;
                    ey = e.screenY;
                    e.screenX = Entity.anchorX;
                    e.screenY = Entity.anchorY;
                    if (Unit.invertY) {
                        --e.screenY;
                    }
                }
                if (screenId == 2 && e.kind == 0) {
                    Unit un = (Unit) e;
                    if (e == Entity.emptySlot
                            || (un.team.side == 1 && un.variant != 0)) {
                        continue;
                    }
                }

                /* 按 screenY 插入绘制顺序 */
                int ti, ti2;
                // Insertion sort by screenY. A new entity goes before existing ones with equal screenY.
                for (ti = 0;
                     ti < Entity.visibleCount && Entity.drawOrder[ti].screenY < e.screenY;
                     ++ti) {
                }
                for (ti2 = Entity.visibleCount; ti2 > ti; --ti2) {
                    Entity.drawOrder[ti2] = Entity.drawOrder[ti2 - 1];
                }
                Entity.drawOrder[ti] = e;
                ++Entity.visibleCount;
            }
        }

        Entity.ball.screenX = ex;
        if (Entity.layoutType == 7 && Entity.ball.velY > 0 && Entity.ball.velX < 0) {
            Entity.ball.screenY = ey;
        } else {
            Entity.ball.screenY = ey - 2;
        }

        /* 按角度调整焦点单位在绘制顺序中的位置 */
        if (Entity.ball.x > GameState.GOAL_X << 8 || Entity.ball.x < -GameState.GOAL_X << 8) {
            // Only the last kind 3 and last kind 2 in the order are used, and only when both are
            // present.
            int cf = -1, cw = -1;
            for (ri = 0; ri < Entity.visibleCount; ++ri) {
                e = Entity.drawOrder[ri];
                if (e.kind == 3) {
                    cf = ri;
                } else if (e.kind == 2) {
                    cw = ri;
                }
            }

            if (cf != -1 && cw != -1) {
                if (cf < cw) {
                    if (!Entity.isFocusLeft()) {
                        for (ri = cw; ri > cf; --ri) {
                            Entity.drawOrder[ri] = Entity.drawOrder[ri - 1];
                        }
                        Entity.drawOrder[cf] = Entity.ball;
                    }
                } else {
                    if (Entity.isFocusLeft()) {
                        for (ri = cw; ri < cf; ++ri) {
                            Entity.drawOrder[ri] = Entity.drawOrder[ri + 1];
                        }
                        Entity.drawOrder[cf] = Entity.ball;
                    }
                }
            }
        }

        if (sliderVisible) {
            int rx = GameState.homeTeam.attacking ? GameState.GOAL_X << 8 : -GameState.GOAL_X << 8;
            // Interpolates sliderPos over 2..64 onto the bar: 2 gives Unit.rangeStart and 64 gives
            // Unit.rangeEnd.
            int ry = Unit.rangeStart + (Unit.rangeEnd - Unit.rangeStart) * (sliderPos - 2) / 62;

            Entity.banner.setAnimation(GameState.homeTeam.attacking ? 33 : 34, true);
            isoToScreen(rx, ry, 0);
            Entity.banner.screenX = projX;
            Entity.banner.screenY = projY;
            Entity.banner.paint(graphics, cameraX, cameraY);
        }

        for (ri = 0; ri < Entity.visibleCount; ++ri) {
            if (Entity.drawOrder[ri].kind == 2) {
                if ((Entity.showSelected
                        && isNameShown
                        && Unit.stageInfo.team.index == 0)
                        || showingDialog) {
                    /* 预览状态 */
                    Entity.inPreview = true;
                    Entity ap = Entity.drawOrder[ri];

                    /* 备份当前属性值 */
                    int oldX = ap.x;
                    int oldY = ap.y;
                    int oldZ = ap.z;
                    int oldFrameA = ap.seqIndex;
                    int oldFrameB = ap.stepTime;

                    for (int i = 0; i < Entity.previewCount && Entity.layoutType != 7; ++i) {
                        /* 设置角度 */
                        ap.x = Entity.previewPositions[i * Entity.previewStride + 0];
                        ap.y = Entity.previewPositions[i * Entity.previewStride + 1];
                        ap.z = Entity.previewPositions[i * Entity.previewStride + 2];

                        if ((Entity.layoutType == 9 && (Unit.stageInfo.flags & 0x0004) != 0)
                                || (Entity.layoutType == 1 && (Unit.stageInfo.flags & 0x0002) != 0)
                                || (Entity.layoutType == 2 && (Unit.stageInfo.flags & 0x0002) != 0)
                                || (Unit.activeItem != null && ((Unit.activeItem.flags & 0x0010) != 0))
                                || showingDialog
                        ) {
                            ap.setAnimation(5 + Entity.previewCount - i - 1, true);
                        } else {
                            ap.setAnimation(1 + Entity.previewCount - i - 1, true);
                        }

                        ap.project(cameraX, cameraY);
                        ap.paint(graphics, cameraX, cameraY);
                    }

                    /* 恢复属性值 */
                    ap.x = oldX;
                    ap.y = oldY;
                    ap.z = oldZ;
                    ap.setAnimation(0, true);
                    // These are restored after setAnimation(0, true) so the saved values are what
                    // remain.
                    ap.seqIndex = oldFrameA;
                    ap.stepTime = oldFrameB;
                    ap.project(cameraX, cameraY);

                    Entity.inPreview = false;
                }
            }
            Entity.drawOrder[ri].paint(graphics, cameraX, cameraY);
        }

        /* 绘制对话框 */
        if (showingDialog) {
            Entity.dialog.paint(graphics, cameraX, cameraY);
            Entity.dialog.tick();
            if (Entity.dialog.finished) {
                showingDialog = false;
            }
        }

        /* 动画更新 */
        if (animating) {
            int sp;
            int trigger;
            for (ri = 0; ri < Entity.count; ++ri) {
                e = Entity.entities[ri];
                if (e.kind == 2) {
                    sp = Math.abs(e.velX) + Math.abs(e.velY) + Math.abs(e.velZ);
                    if (sp > 1024) sp = 1024;
                    // Speed is capped at 1024. A ticking entity needs trigger below 8, which means
                    // sp of at least 192. At sp 320, trigger is 5 and the entity ticks every sixth
                    // call. The counter is shared by all kind 2 entities.
                    trigger = (10 - (sp >> 6));
                    if ((frameSkip++) >= trigger && trigger < 8) {
                        frameSkip = 0;
                        e.tick();
                    }
                } else {
                    if (e.state != 3) {
                        e.tick();
                    }
                }
            }
        }
        endFrame();
    }

    private static void drawEffects() {
        Sprite sp = Sprite.sprites[9];
        // Each effect uses 4 ints: a frame with 2 transform bits on top, a step, x and y. Steps
        // stop at maxStep - 1.
        int maxStep = (sp.animLengths[0] & 0xFF);

        for (int r, c, x, y, i = 0; i < 5; ++i) {
            r = i * 4;
            c = 0;

            /* 如果frameIndex为有效值 */
            if (effectSlots[r + 0] >= 0) {
                /* 计算相对摄像机的坐标 */
                x = effectSlots[r + 2] - cameraX;
                y = effectSlots[r + 3] - cameraY;

                /* 特效是否被裁剪 */
                if (x + 20 >= 0 && x - 20 <= 128 && y + 20 >= 0 && y - 20 <= 149) {
                    c = (effectSlots[r + 0] & 0xC0) >> 6;
                    r = (effectSlots[r + 0] & 0x3F);
                    if (effectSlots[(i * 4) + 1] < (maxStep - 1)) {
                        ++effectSlots[(i * 4) + 1];
                    }
                    sp.paintSprite(graphics, /* frameIndex = */ r, /* stepIndex = */ effectSlots[(i * 4) + 1], x, y, c, 0, 0);
                }
            }
        }
    }

    private static void clearSpriteSlots() {
        for (int i = 0; i < 5; ++i) {
            // -1 marks an effect slot as free. The sides each have 11 slots.
            effectSlots[(i * 4) + 0] = -1;
        }
        for (int i = 0; i < 11; ++i) {
            GameState.homeTeam.players[i].slotId = -1;
            GameState.awayTeam.players[i].slotId = -1;
        }
    }

    /**
     * 绘制边框
     */
    private static void drawBorder() {
        Sprite.sprites[4].paintSprite(graphics, 23, 0, 124, 145, 2, 0, 0);
    }


	public static int entryCount;
	public static int offsetX;
	public static boolean novice;
	private static boolean hudVisible;

	// Draws the in-match HUD and the overlays of the current game phase.
	private static void drawOverlay() {
		// The world layer is skipped for phases 9, 11, 12 and 14, for phase 1 with boardSize 0,
		// and on screen 6.
		if (GameState.state != 11 && GameState.state != 12
			&& GameState.state != 14 && GameState.state != 9
			&& (GameState.state != 1 || GameState.stateStep != 0)
			&& screenId != 6) {
			drawWorldLayer();
		}
		drawPowerBar();
		
		if (screenId == 6) {
			graphics.setClip(0, 0, 128, 149);
			graphics.setColor(0);
			graphics.fillRect(0, 138, 128, 11);
			drawLocalizedText(graphics, 180, 124, 141, 1, 2, 0);
			drawLocalizedText(graphics,
				gameStage < 2 ? 42 : 43, 3, 141, 1, 0, 0);
		}
		// Screens 2 and 6 get only the layer and power bar, with no phase overlays or HUD.
		if (screenId == 2 || screenId == 6) {
		} else {
			hudVisible = false;
			switch (GameState.state) {
				case 1:
					if (GameState.stateStep <= 4) {
						if (GameState.animTick > 20) {
							graphics.setClip(0, 0, 128, 149);
							if (weatherType == 0) {
								renderHudCache();
							}
							drawScorePanel(graphics);
						}
					}
					if (GameState.animTick <= 85) {
						drawIntroBanner();
						if (GameState.animTick == 85) {
							caption = null;

							baseX = 241;
							// The log holds 6 bytes per entry, and the entry index is the total
							// goals minus one. A total of 3 gives j = 12. A total of 0 would give
							// a negative index, so this assumes at least one goal has been scored.
							int j = (GameState.homeTeam.score
								+ GameState.awayTeam.score - 1) * 6;
							// Caption 245 is used when bytes 0 and 2 of the entry differ.
							// Otherwise 241 is shifted by randomRange(0, 3) for variety.
							if (goalLog[j] != goalLog[j + 2]) {
								baseX = 245;
							} else {
								baseX += randomRange(0, 3);
							}
							caption = getString(baseX);
							resetAnimation();
							buildStageInfo();
						}
					} else if (GameState.animTick < 200) {
						drawSlide(96, 34, 55, 16753664);
						// Within the caption window, animStep 4..29 shows the wrapped caption and
						// 30..49 shows the badge with currentText.
						if (animStep > 3 && animStep < 50) {
							if (animStep < 30) {
								scrollTop = 86;
								drawWrappedLines(caption, 64, 103, 9, 1, 0, 6);
							} else {
								graphics.setClip
									(0, 84, 128, 28);
								drawTeamBadge(hintIndex, 47, 109);
								drawText(graphics, currentText,
									61, 109, 1, 0, 0);
							}
							drawMenuSprite(5, 70);
						}
					}
					hudVisible = true;
					break;
				case 2:
					if (GameState.stateStep == 5) {
						drawStatsPanel();
					}
					hudVisible = true;
					break;
				case 3:
					if (GameState.stateStep == 5) {
						if (!GameState.inTransition) {
							showCaption(170, 9);
						}
					}
					if (GameState.stateStep == 0) {
						if (GameState.animTick > 10) {
							drawSlideBanner(115);
						}
					}
					hudVisible = true;
					break;
				case 4:
					if (GameState.stateStep == 5) {
						new StringBuffer().append
							(getString(163)).append(' ').append
							(getString(164)).toString();
						drawCaptionScreen();
					}
					if (GameState.stateStep == 0) {
						if (GameState.animTick > 10)
							drawSlideBanner(112);
					}
					hudVisible = true;
					break;
				
				case 5:
					if (GameState.stateStep == 5)
						showCaption(113, 2);
					if (GameState.stateStep == 0) {
						if (GameState.animTick > 10) {
							drawSlideBanner(113);
						}
					}
					hudVisible = true;
					break;
					
				case 6:
					if (GameState.stateStep == 1) {
						if (!GameState.inTransition) {
							showCaption(114, 3);
						}
					}
					if (GameState.stateStep == 0) {
						if (GameState.animTick > 15) {
							drawSlideBanner(117);
						}
					}
					hudVisible = true;
					break;
				case 7:
					if (GameState.stateStep == 1) {
						if (!GameState.inTransition) {
							if (captionPending) {
								drawCaptionScreen();
							} else if (GameState.offender != null
								&& GameState.offender.status != 0) {
								caption = squadNames[GameState.offender.team.index]
									[GameState.offender.playerIndex];
								drawCaptionScreen();
								if (animStep > 3 &&
									animStep < 29) {
									// The clip fixes the visible band at y 107..114. The image is
									// drawn at 83 - cards * 8, so the band shows row 3 + cards of
									// the cursor strip, which is row 3 for zero cards. The marker
									// sits just right of the caption's half width.
									int k = measureText(caption, 1);
									graphics
										.setClip
											(77
												+ k / 2,
												107,
												6, 8);
									graphics
										.drawImage
											(cursorImage,
												76
													+ k / 2,
												83
													- GameState.offender.cards
														* 8, 20);
								}
							}
						}
					}
					if (GameState.stateStep == 0) {
						if (GameState.animTick > 15) {
							drawSlideBanner(118);
						}
					}
					hudVisible = true;
					break;
				case 8:
					if (GameState.stateStep == 0) {
						graphics.setColor(0);
						drawSlideBanner(116);
					}
					if (GameState.stateStep == 5 && GameState.penaltyInput == 1) {
						Entity firstPlayer = GameState.homeTeam.players[0];
						if (GameState.penaltyAim == -1) {
							isoToScreen(firstPlayer.x - 512, firstPlayer.y - 5120, 0);
							if (matchPeriod != 99 && !GameState.controlledUnit.team.attacksLeft) {
								isoToScreen(firstPlayer.x + 512, firstPlayer.y - 5120, 0);
							}
							Entity.fxEntity.screenX = projX;
							Entity.fxEntity.screenY = projY;
							if (Entity.fxEntity.animation != 37) {
								Entity.fxEntity
									.setAnimation
										(37, true);
							}
							Entity.fxEntity.draw(graphics, cameraX, cameraY);
							Entity.fxEntity.update();
						} else if (GameState.penaltyAim == 1) {
							isoToScreen(firstPlayer.x - 3072, firstPlayer.y + 5888, 0);
							if (matchPeriod != 99 && !GameState.controlledUnit.team.attacksLeft) {
								isoToScreen(firstPlayer.x + 0, firstPlayer.y + 5888, 0);
							}
							Entity.fxEntity.screenX = projX;
							Entity.fxEntity.screenY = projY;
							if (Entity.fxEntity.animation != 38) {
								Entity.fxEntity
									.setAnimation
										(38, true);
							}
							Entity.fxEntity.draw(graphics, cameraX, cameraY);
							Entity.fxEntity.update();
						}
					}
					if (matchPeriod == 99 && GameState.shootoutKick != 0 && GameState.stateStep == 0) {
						graphics.setClip(0, 0, 128, 149);
						drawPanel(59, 103, 66, 25, 0, 6710886, 1);
						drawPanel(59, 128, 66, 13, 0, 0, 1);
						graphics.setClip(0, 0, 128, 149);
						graphics.setColor(3355443);
						graphics.drawLine(76, 115, 123, 115);
						for (int i1 = 0; i1 < 5; i1++) {
							graphics.drawLine(75 + 10 * i1, 104, 75 + 10 * i1, 127);
						}
						drawTeamBadge(0, 63, 108);
						drawBadgeFrame(graphics, 63, 108);
						drawTeamBadge(1, 63, 120);
						drawBadgeFrame(graphics, 63, 120);
						drawLocalizedText(graphics, 116, 93, 132, 1, 1, 0);
						// One mark per penalty taken, scored or missed
						for (int i2 = 0; i2 < (GameState.shootoutKick - 1) % 10 + 1; i2++)
						{
							Entity.fxEntity.setAnimation((GameState.penaltyScored[i2] == true) ? 32 : 31, false);
							// Marks go two per column, 10 px apart: i2 / 2 picks the column and i2
							// % 2 the row. Animation 32 marks a scored penalty and 31 a missed
							// one.
							Entity.fxEntity.sprite.draw(graphics, 81 + 10 * (i2 / 2), 111 + 12 * (i2 % 2), false, false, Entity.fxEntity.frame, 0);
						}
					}
					break;
				case 9:
					if (isPhaseDone()) {
						renderHudCache();
					}
					// The full HUD appears only on the first tick of phase 9.
					if (GameState.animTick == 1) {
						hudVisible = true;
					}
					if (mode == 5) {
						redrawViewport(cameraX, cameraY);
						paintWorld();
					}
					if (GameState.animTick < 55) {
						drawStatsPanel();
					} else if (GameState.animTick == 55) {
						resetAnimation();
					}
					else {
						if (animStep < 80) {
							drawSlide(69, 41, 80, 16753664);
						}
						if (animStep > 3 && animStep < 75) {
							drawWrappedLines(caption, 64, 74, 9, 1, 0, -1);
							drawMenuSprite(5, 40);
						}
					}
					break;
					
				case 11:
				case 12:
				case 13:
					if (GameState.state == 11 || GameState.state == 13) {
						if (GameState.state == 11) {
							drawStadiumBackground();
							drawCells
									(378 - cameraX,
											100 - cameraY,
											false);
						} else if (GameState.animTick < 140) {
							// the flags, clipped to the band between the black bars
							graphics.setClip(0, 17, 128, 115);
							if (playingAtHome) {
								setTileRange(1, 2);
							} else {
								setTileRange(5, 2);
							}
							drawCells(474 - cameraX, 224 - cameraY, true);
							if (playingAtHome) {
								setTileRange(5, 2);
							} else {
								setTileRange(1, 2);
							}
							drawCells(595 - cameraX, 186 - cameraY, true);
						}
						drawSoftKeys(120, true);
						graphics.setClip(0, 17, 128, 115);
					}
					paintMenu(GameState.state - 11);
					break;
				case 14:
					drawStadiumBackground();
					drawCells(378 - cameraX, 100 - cameraY, false);
					graphics.setClip(0, 0, 128, 149);
					if (weatherType == 0) {
						renderHudCache();
					}
					drawSoftKeys(120, true);
					// Phase 14 hands over after 60 ticks or on a key. The early return skips the
					// HUD section and the final clip reset.
					if (GameState.animTick >= 60
							|| isKeyPressed(8448)) {
						setScreen(2);
						setMenuScreen(51);
						resetAnimation();
						GameState.state = 1;
						GameState.stateStep = 4;
						return;
					}
					break;
				default:
					hudVisible = true;
					break;
			}
			// hudVisible is set by most phases, but phase 8 never sets it and phase 9 only on tick
			// 1. Those phases fall through to the reduced HUD below.
			if (hudVisible) {
				graphics.setClip(0, 0, 128, 149);
				if (matchPeriod != 99) {
					if ((Entity.eventType == 1 || Entity.eventType == 10)
							&& !Entity.eventHidden) {
						isoToScreen(Entity.eventX, Entity.eventY, 0);
						Entity.fxEntity.screenX = projX;
						Entity.fxEntity.screenY = projY;
						Entity.fxEntity.setAnimation(20, true);
						Entity.fxEntity.draw(graphics, cameraX, cameraY);
					}
					drawClockPanel();
					graphics.setClip(0, 0, 128, 149);
					graphics.drawImage(scoreImage, 2, 3, 0);
					drawNameBar();
					drawLeaderMarker();
				}
				else {
					drawNameBar();
				}
			} else {
				if (GameState.state == 8 && GameState.stateStep > 3) {
					graphics.setClip(0, 0, 128, 149);
					if (matchPeriod != 99) {
						drawClockPanel();
						drawScorePanel(graphics);
					}
					drawNameBar();
				} else if (GameState.state == 7 || GameState.state == 3
						|| GameState.state == 6 || GameState.state == 5
						|| GameState.state == 4) {
					if (GameState.stateStep > 5) {
						drawClockPanel();
						drawScorePanel(graphics);
						drawNameBar();
					}
				}
			}
			graphics.setClip(0, 0, 128, 149);
		}
	}

	// Grid of squares that grow and shrink while a transition runs.
	private static void drawTransition() {
		if (!GameState.inTransition) {
			return;
		}

		graphics.setColor(0, 0, 0);

		if (GameState.transitionStep > 0) {
			// The square side follows a triangle wave over transitionStep % 16. Values 0..7 grow it
			// by 2 (5 gives 10), and values 8..15 shrink it (12 gives 32 - 24 = 8), so each
			// 16-step cycle closes and reopens the grid.
			final int size = ((GameState.transitionStep % 16) < 8) ? ((GameState.transitionStep % 16) * 2)
				: (32 - ((GameState.transitionStep % 16) * 2));

			for (int i = 0; i < 9; i++) {
				for (int j = 0; j < 10; j++) {
					// Each square is centred on its 16 px cell, at (i * 16 + 8, j * 16 + 8). The 9
					// x 10 cells cover a 144 x 160 area.
					graphics.fillRect
						((i * 16) + 8 - (size >> 1),
							(j * 16) + 8 - (size >> 1), size, size);
				}
			}
		}

		GameState.advanceTransition();
	}

	// Shot power bar with the aiming marker.
	private static void drawPowerBar() {
		// The bar stays up during shot states 2 and 3, during state 5 once power reaches 3, while
		// the active unit is in action 3 or 4, and until startTime reaches powerBarUntil.
		if ((Unit.shotState != 5 || Unit.shotPower < 3)
			&& Unit.shotState != 2
			&& Unit.shotState != 3
			&& (Unit.activeUnit == null || (Unit.activeUnit.action != 3 && Unit.activeUnit.action != 4))
			&& startTime >= Unit.powerBarUntil) {
			return;
		}

		if (Unit.activeUnit != null
			&& (Unit.activeUnit.action == 3 || Unit.activeUnit.action == 4)) {
			// The bar is hidden once the active unit is beyond x = 55808 in its attacking
			// direction. The sign of that limit flips with attacksLeft.
			if (!Unit.activeUnit.team.attacksLeft) {
				if (Unit.activeUnit.x >= 55808) {
					return;
				}
			} else {
				if (Unit.activeUnit.x <= -55808) {
					return;
				}
			}
		}

		// The bar is 62 px wide, and a shotPower of 12 fills it. A shotPower of 6 gives 62 * 6 /
		// 12 = 31 px.
		final int fillW = (62 * Unit.shotPower) / 12;
		graphics.setClip(2, 121, 62, 5 + 1);
		graphics.drawImage(hudImage, 2, 110,  0);
		// The black box covers the unfilled part of the bar, one pixel inside its edges.
		if (fillW < 62) {
			graphics.setClip(2 + fillW, 121, 62 - fillW, 5);
			graphics.setColor(0);
			graphics.fillRect
				(2 + fillW + 1, 121 + 1, 62 - fillW
					- 2, 5);
		}

		if (Unit.shotMarker != 0) {
			int markerOffset = (62 * Unit.shotMarker)
				/ ((Unit.shotState == 2) ? 12 : 12);

			// The marker is clamped so it never lands past the bar's right end.
			if (markerOffset > 62) {
				markerOffset = 62;
			}

			final int markerX = 2 + markerOffset;
			graphics.setClip(0, 0, 128, 149);
			// The colour follows the parity of startTime, so the marker flashes every tick.
			graphics.setColor((startTime & 1) == 0L ? 0xff0000
				: 0xffff00);
			graphics.drawLine(markerX - 2, 121, markerX
				- 2, 121 + 5);
		}
	}
	
	private static void drawScorePanel(Graphics graphics) {
		graphics.setClip(3, 3, 48, 11);
		graphics.drawImage(hudImage, 3, -19, 0);

		// In play mode the homeTeam's score is shown on the left. Otherwise the sides swap.
		final int leftTeam = playingAtHome ? 0 : 1;
		if (gameMode == 0) {
			drawSmallBadge(graphics, leftTeam, 7, 5);
			drawSmallBadge(graphics, 1 - leftTeam, 39, 5);
		} else {
			drawSmallBadge(graphics, leftTeam, 7, 5);
			drawSmallBadge(graphics, 1 - leftTeam, 39, 5);
		}

		drawText(graphics,
				new StringBuffer()
						.append(
								(leftTeam == 0) ? GameState.homeTeam.score
										: GameState.awayTeam.score)
						.append(getString(376)).append(
								(leftTeam == 0) ? GameState.awayTeam.score
										: GameState.homeTeam.score)
						.toString(), 26, 5, 1, 1, 0);
	}

	public static void renderHudCache() {
		scoreGraphics.setClip(0, 0, 48, 11);
		scoreGraphics.drawImage(hudImage, 0, -22, 0);
		if (imgIcon != null) {
			scoreGraphics.setClip(4, 2, 8, 7);
			scoreGraphics.drawImage(imgIcon, 4, 2, 0);
			scoreGraphics.setClip(36, 2, 8, 7);
			scoreGraphics.drawImage(imgIcon, 36, -5, 0);
		}

		drawText(scoreGraphics, new StringBuffer().append
			(GameState.homeTeam.score).append
				(getString(376)).append(GameState.awayTeam.score
			).toString(), 23, 2, 1, 1, 0);
		drawClock();
	}
	
	// Match clock, and the added-time counter below it while that runs.
	private static void drawClock() {
		clockGraphics.setClip(0, 0, 33, 22);
		clockGraphics.setColor(0);
		clockGraphics.fillRect(0, 0, 33, 11);
		clockGraphics.setColor(0xffffff);
		clockGraphics.drawRect(0, 0, 32, 10);
		if (isTimerOn) {
			clockGraphics.setColor(291267);
			clockGraphics.fillRect(0, 11, 33, 11);
			clockGraphics.setColor(0);
			clockGraphics.drawRect(0, 11, 32, 10);
			
			// clockText is shared by both clock lines, so it is emptied before each one is built.
			clockText.delete(0, clockText.length());
			// Added time is shown as a fixed '0', then remainingMinutes - 1 (floored at 0), then
			// the zero-padded remainingSeconds. remainingMinutes 3 with remainingSeconds 7 gives "02:07".
			clockText.append(new StringBuffer().append('0').append(String.valueOf(remainingMinutes - 1 < 0 ? 0 : remainingMinutes - 1)).append(':').toString());
			if (remainingSeconds < 10) {
				clockText.append('0');
			}
			clockText.append(remainingSeconds);
			drawText(clockGraphics, clockText.toString(), 16, 13, 1, 1, 0);
		}
		
		clockText.delete(0, clockText.length());
		// The clock stops at the period limit, which is 45 when matchPeriod is 1 and 90 otherwise, and
		// then shows a fixed "45:00" or "90:00".
		if (matchMinute >= (matchPeriod != 1 ? 90 : 45)) {
			clockText.append(new StringBuffer().append
					(String.valueOf(matchPeriod != 1 ? 90 : 45)).append
					(':').append(String.valueOf(0)).append(String.valueOf(0)).toString());
		} else {
			// Minutes and seconds are zero-padded to two digits, so matchMinute 7 and currentSecond
			// 5 give "07:05".
			if (matchMinute < 10) {
				clockText.append('0');
			}
			clockText.append(matchMinute);
			clockText.append(':');
			if (currentSecond < 10) {
				clockText.append('0');
			}
			clockText.append(currentSecond);
		}
		drawText(clockGraphics, clockText.toString(), 16, 2, 1, 1, 0);
	}

	private static void drawClockPanel() {
		graphics.setClip(92, 3, 33, 11);
		graphics.drawImage(clockImage, 92, 3, 0);
		if (isTimerOn) {
			// slideOffset grows by 2 per call, and the clip top moves up from 25 to a floor of 14.
			// A second 11 px row of the icon slides into view (offset 6 gives a clip top of 19).
			slideOffset += 2;
			graphics.setClip(92, 25
					- (slideOffset > 11 ? 11 : slideOffset), 33, 11);
			graphics.drawImage(clockImage, 92, 3, 0);
		}
	}

	// Banner that slides in, blinks, and slides out at kick-off.
	private static void drawIntroBanner() {
		if (GameState.animTick < 47) {
			if (GameState.animTick < 17) {
				// Up to tick 16 the banner enters from the right at 30 px per tick (6 * 60 / 12),
				// from x 214 at tick 12 to 94 at tick 16. It then sits centred at 64 until tick
				// 26.
				introBannerX = (206 + 8)
						- ((GameState.animTick - 12) * 6 * (178 - 118) / 12);
			} else if (GameState.animTick < 27) {
				introBannerX = (256 - 128) / 2;
			} else if (GameState.animTick < 33) {
				// From tick 27 it leaves to the left at the same 30 px per tick, reaching -86 at
				// tick 32. introBannerX keeps its last value through tick 46.
				introBannerX = ((256 - 128) / 2)
						- ((GameState.animTick - 15 - 12) * 6 * (178 - 118) / 12);
			}

			// For ticks 18..26 the banner is hidden whenever tick % 4 is below 2, which makes it
			// blink.
			if (!(GameState.animTick > 17 && GameState.animTick < 27
					&& (GameState.animTick % 4 < 2))) {
				// introBannerX is the banner's centre, so half of frame 0's width is subtracted.
				defaultFont.drawFrame(graphics, 0, introBannerX
						- (defaultFont.frameWidths[0] >> 1), 53, 0);
			}
		} else {
			drawStatsPanel();
		}
	}

	private static void drawNameBar() {
		if (screenId == 3 || screenId == 6) {
		} else {
			// The name bar turns on once nameTimer passes 107 and stays lit for 300 ticks of
			// startTime.
			if (!isNameShown && GameState.homeTeam.nameTimer > 107) {
				isNameShown = true;
				nameExpiry = (startTime + 300);
			}
			if (isNameShown) {
				graphics.setClip(3, 133, 60, 9);
				graphics.drawImage(hudImage, 2, 132,  0);
				if (startTime < nameExpiry) {
					graphics.setClip(3, 133, 60, 9);
					if (startTime % 2 == 0) {
						graphics.setColor(5009376);
					} else {
						graphics.setColor(75421);
					}

					graphics.fillRect(3, 133, 60, 9);

					String text = currentName;
					int[] cardFlag = null;
					if (Unit.activeUnit != null) {
						cardFlag = Unit.activeUnit.cards > 0 ? new int[] { 1 }
								: null;
					} else if (GameState.offender != null
							&& GameState.offender.team.index == 0) {
						cardFlag = GameState.offender.cards > 0 ? new int[] { 1 }
								: null;
					}
					// During kick-off banners the bar shows the label of the latest log entry
					// instead of currentName.
					if (GameState.state == 1 && GameState.stateStep < 4) {
						int i = GameState.homeTeam.score
								+ GameState.awayTeam.score - 1;
						if (i > 99) {
							i = 99;
						}

						// Index i is clamped to 99, so goalLog must hold at least 99 * 6 + 3 =
						// 597 bytes. Byte +2 of an entry indexes GameState.teams, and byte +1
						// indexes that team's players when it is below 11.
						text = lookupStageLabel(i, goalLog[i * 6 + 2]);
						if (goalLog[(i * 6) + 1] < 11) {
							cardFlag = (GameState.teams[goalLog[(i * 6)
									+ 2]].players[goalLog[(i * 6)
									+ 1]].cards == 1) ? new int[] { 1 }
									: null;
						}
					}

					drawText(graphics, text, 33, 134, 1, 1, (cardFlag != null
							&& cardFlag[0] == 1) ? 1 : 0);
				} else {
					// When the time runs out, nameTimer is reset to 0 so the bar can be triggered
					// again.
					isNameShown = false;
					GameState.homeTeam.nameTimer = 0;
				}
			} else {
				graphics.setClip(3, 133, 60, 9);
				graphics.drawImage(nameImage, 3, 133, 20);
			}
			drawFrame(2, 132, 62, 11);
		}
	}

	private static void drawLeaderMarker() {
		if (hasExtraA && novice) {
			Entity.leaderEntity.screenX = cameraX + 64;
			Entity.leaderEntity.screenY = 32 + cameraY;
			Entity.leaderEntity.update();
			Entity.leaderEntity.draw(graphics, cameraX, cameraY);
			if (Entity.leaderEntity.finished) {
				novice = false;
			}
		}
	}

	public static void setCurrentName(String s) {
		currentName = s;
		// The fill width scales nameTimer into 60 px. 55 gives 30 px and 110 fills the bar.
		barWidth = GameState.homeTeam.nameTimer * 60 / 110;
		nameGraphics.setClip(0, 0, 60, 9);
		nameGraphics.setColor(0);
		nameGraphics.fillRect
			(0, 0, 60, 9);
		// Clipping to barWidth limits the image to the filled part of the cached bar.
		nameGraphics.setClip(0, 0, barWidth, 9);
		nameGraphics.drawImage(hudImage, -1, -1, 0);
		int highlight = 0;
		Unit unit;
		if ((unit = Unit.activeUnit) != null && lineupNames[unit.playerIndex].equals(s)) {
			highlight = unit.cards > 0 ? 1 : 0;
		}
		drawText(nameGraphics, s, 30, 1, 1, 1, highlight != 0 ? 1 : 0);
	}

	private static void copyBadge(Graphics graphics, int index, int x, int y) {
		graphics.setClip(x, y, 9, 7);
		// imgArrowUp is a strip of 7 px rows, and this skips one row. Index 0 shows the second
		// row, unlike drawSmallBadge and drawTeamBadge, where index 0 shows the first.
		graphics.drawImage(imgArrowUp, x, y - (index + 1) * 7, 0);
	}

	private static void drawShadow(Graphics graphics, int x, int y, int color) {
		graphics.setClip(x, y, 11, 8);
		graphics.setColor(color);
		graphics.drawLine(x + 1, y + 7, x + 9, y + 7);
		graphics.fillRect(x + 9, y + 1, 2, 7);
	}

	private static void drawFramedBadge(Graphics graphics, int index, int x, int y) {
		copyBadge(graphics, index, x, y);
		drawBadgeFrame(graphics, x, y);
	}

	private static void drawBadgeFrame(Graphics graphics, int x, int y) {
		graphics.setClip(x - 1, y - 1, 11, 9);
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, 10, 8);
	}

	private static void copySmallBadge(Graphics graphics, int index, int x, int y) {
		graphics.setClip(x, y, 8, 7);
		graphics.drawImage(highlightImage, x, y
			- ((index + 1) * 7), 0);
	}

	private static void drawSmallBadge(Graphics graphics, int index, int x, int y) {
		graphics.setClip(x, y, 8, 7);
		graphics.drawImage(imgIcon, x, y
				- (index * 7), 0);
	}

	private static void drawTeamBadge(int index, int x, int y) {
		graphics.setClip(x, y, 9, 7);
		graphics.drawImage(imgArrowDown, x, y
			- (index * 7), 0);
	}

	// Builds the two-team badge strips used by the HUD.
	private static void buildBadgeImages() {
		// On screen 2 the strips are left as they were.
		if (screenId == 2) {
			return;
		}

		// Each target image holds two 7 px rows: row 0 for indexMap[0] and row 1 for indexMap[1].
		// drawTeamBadge and drawSmallBadge select a team with 0 or 1.
		imgArrowDown = Image.createImage(9, 14);
		// screenGraphics is redirected to each new image in turn and ends up pointing at imgIcon.
		screenGraphics = imgArrowDown.getGraphics();

		if (gameMode == 0) {
			copyBadge(screenGraphics, indexMap[0], 0, 0);
			copyBadge(screenGraphics, indexMap[1], 0, 7);
		} else {
			copyBadge(screenGraphics, slotTeams[indexMap[0]], 0, 0);
			copyBadge(screenGraphics, slotTeams[indexMap[1]], 0, 7);
		}
		imgIcon = Image.createImage(8, 14);
		screenGraphics = imgIcon.getGraphics();

		// The small-badge image is filled before copying, so its background is this colour and not
		// the image's initial content.
		screenGraphics.setColor(3804419);
		screenGraphics.setClip(0, 0, 8, 14);
		screenGraphics.fillRect(0, 0, 8, 14);
		if (gameMode == 0) {
			copySmallBadge(screenGraphics, indexMap[0], 0, 0);
			copySmallBadge(screenGraphics, indexMap[1], 0, 7);
		} else {
			copySmallBadge(screenGraphics, slotTeams[indexMap[0]], 0, 0);
			copySmallBadge(screenGraphics, slotTeams[indexMap[1]], 0, 7);
		}
	}
	
	// Draws the arrow sprite twice, mirrored around (x, y) at distance gap.
	private static void drawMirroredPair(int x, int y, int gap, int direction) {
		// Both arrows are drawn 5 px below the given y.
		y += 5;
		// These menuScreen values force animation 5 whatever direction is.
		if (menuScreen == 102 || menuScreen == 107 || menuScreen == 125 || menuScreen == 120) {
			Entity.arrow.setAnimation(5, false);
		}
		else {
			Entity.arrow.setAnimation(3 + direction, false);
		}
		Entity.arrow.update();

		// When direction is 1 the pair sits left and right, with the left copy mirrored horizontally.
		// Otherwise the pair sits above and below, with the lower copy mirrored vertically.
		if (direction == 1) {
			Entity.arrow.sprite.draw
					(graphics, x - gap, y, true, false, Entity.arrow.frame,  0);
			Entity.arrow.sprite.draw
					(graphics, x + gap, y, false, false, Entity.arrow.frame,  0);
		} else {
			Entity.arrow.sprite.draw
					(graphics, x, y - gap, false, false, Entity.arrow.frame,  0);
			Entity.arrow.sprite.draw
					(graphics,  x, y + gap, false, true, Entity.arrow.frame,  0);
		}
	}

    public static int sliderRange;
    public static int heldKeys;


    private static void paintMenu(int pass) {
        if (pass == 2) {
            return;
        }
        if (pass != 0) {
            GameCanvas.drawSoftKeys(120, false);
            if (GameState.animTick > 5 && GameState.animTick < 266 || GameState.animTick > 286 && GameState.animTick < 546) {
                GameCanvas.graphics.setClip(0, 0, 128, 149);
                GameCanvas.graphics.setColor(16753664);
                GameCanvas.graphics.fillRect(0, 117, 128, 17);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawRect(-1, 117, 130, 16);
            }
            if (GameState.animTick > 5 && GameState.animTick < 280) {
                GameCanvas.scrollBanner(27, 123, 0, 3, 255);
            }
            if (GameState.animTick - 280 == 0) {
                GameCanvas.resetAnimation();
            }
            if (GameState.animTick > 286) {
                GameCanvas.scrollBanner(27, 123, 0, 3, 255);
            }
        }
        // Outside the first team's window, only ticks 291..549 continue, and they are drawn as pass =
        // 2 for the second team.
        if ((GameState.animTick < 10 || GameState.animTick > 270) && pass != 0) {
            if (GameState.animTick <= 290 || GameState.animTick >= 550) {
                return;
            }
            pass = 2;
        }
        if (pass == 0) {
            if (GameState.animTick < 10 || GameState.animTick >= 90) {
                if (GameState.animTick == 90) {
                    GameCanvas.resetAnimation();
                    return;
                }
                if (GameState.animTick > 90) {
                    GameCanvas.drawSlide(105, 33, 80, 16753664);
                    if (GameCanvas.animStep > 3 && GameCanvas.animStep < 75) {
                        int lineStep;
                        int scrollStep = GameCanvas.animStep - 4;
                        // The caption needs more than three lines so extraLines is positive. After 10
                        // still steps it scrolls one 9-pixel line every stepsPerLine steps, one pixel per
                        // step. Example: 7 lines gives stepsPerLine = 62/4 = 15, and at scrollStep = 40 the offset
                        // is 0 + (30/15)*9 = 18.
                        int extraLines = GameCanvas.countLines(GameCanvas.caption) - 3;
                        int stepsPerLine = 62 / extraLines;
                        GameCanvas.graphics.setClip(0, 107, 128, 31);
                        GameCanvas.graphics.setColor(16753664);
                        GameCanvas.graphics.fillRect(0, 117, 128, 31);
                        GameCanvas.scrollTop = 110;
                        GameCanvas.drawWrappedLines(GameCanvas.caption, 64, 110 - (scrollStep <= 10 ? 0 : ((lineStep = (scrollStep - 10) % stepsPerLine) < 9 ? lineStep + (scrollStep - 10) / stepsPerLine * 9 : (scrollStep - 10) / stepsPerLine * 9 + 9)), 9, 1, 0, 3);
                        GameCanvas.drawMenuSprite(5, 77);
                    }
                }
            } else {
                GameCanvas.animStep++;
                // The lines grow in over the first two steps (0, 32, 64 px) and retract from the
                // other end on steps 47 and 48.
                int lineHead = (GameCanvas.animStep > 2 ? 2 : GameCanvas.animStep) * 32;
                int lineTail = GameCanvas.animStep < 47 ? 0 : (GameCanvas.animStep < 49 ? (GameCanvas.animStep - 2 - 45 + 1) * 32 : 64);
                if (lineHead != lineTail) {
                    GameCanvas.graphics.setColor(-40448);
                    GameCanvas.graphics.drawLine(128 - lineHead, 76, 128 - lineTail, 76);
                    GameCanvas.graphics.setColor(-19712);
                    GameCanvas.graphics.drawLine(lineTail, 84, lineHead, 84);
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.drawLine(128 - lineHead, 77, 128 - lineTail, 77);
                    GameCanvas.graphics.drawLine(lineTail, 85, lineHead, 85);
                }
                if (GameCanvas.animStep > 2) {
                    if (GameCanvas.animStep < 46) {
                        defaultFont.drawFrame(GameCanvas.graphics, 1, 128 - defaultFont.moduleWidths[1] >> 1, 76, 0);
                    }
                    if (GameCanvas.animStep > 7 && GameCanvas.animStep < 47) {
                        int slideX = GameCanvas.animStep < 17 ? (GameCanvas.animStep - 2 - 5) * 12 : (GameCanvas.animStep < 27 ? 120 : (GameCanvas.animStep - 2 - 15) * 12);
                        GameCanvas.drawText(GameCanvas.graphics, sideTeamNames[GameState.playerSide], slideX - 94, 61, 0, 0, 0);
                        GameCanvas.drawTeamBadge(GameState.playerSide, slideX - 94 - 20, 61);
                        GameCanvas.drawText(GameCanvas.graphics, sideTeamNames[GameState.opponentSide], 128 - slideX + 104, 91, 0, 2, 0);
                        GameCanvas.drawTeamBadge(GameState.opponentSide, 128 - slideX + 100 + 5, 92);
                    }
                }
            }
            return;
        }
        // Picks which team this pass shows; playingAtHome swaps the order of the two teams.
        int teamIdx = GameCanvas.playingAtHome ? pass - 1 : 2 - pass;
        GameCanvas.setViewport(0, 23, 128, 80);
        GameCanvas.drawTrack(teamIdx, 0, 0, 128, 128);
        // Ticks since this team's window opened. The name shows for ticks 0-17 and the labelled
        // hint line for 18-35. From tick 36 each of the 11 players is highlighted for 20 ticks in
        // turn.
        int teamTick = pass == 1 ? GameState.animTick - 10 : GameState.animTick - 280 - 10;
        if (teamTick >= 0 && teamTick < 18) {
            GameCanvas.drawText(GameCanvas.graphics, sideTeamNames[teamIdx], 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        } else if (teamTick >= 18 && teamTick < 36) {
            GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(119)).append(": ").append(hintLines[teamIdx]).toString(), 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        }
        Unit unit = null;
        for (int i = 0; i < 11; ++i) {
            unit = GameState.teams[teamIdx].players[i];
            int posX = -16 + (unit.baseX + 16) / 2;
            int markedIdx = (teamTick - 36) / 20;
            GameCanvas.computeProjection(teamIdx, -(posX << 5), unit.baseY << 5);
            // The highlighted marker blinks, visible for 5 ticks out of every 10.
            GameCanvas.drawSelector(perspX - 1, perspY, unit.position, markedIdx == i && teamTick >= 36 && (teamIdx == 0 ? GameState.animTick % 10 < 5 : (GameState.animTick - 280) % 10 < 5));
            if (markedIdx != i || teamTick < 36) continue;
            GameCanvas.drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.getString(121 + unit.position)).append(GameCanvas.getString(372)).append(squadNames[teamIdx][i]).toString(), 47, 117 + GameCanvas.fontHeights[1] - 4, 1, 0, 0);
        }
        if (GameState.state - 11 > 0 && teamTick < 250) {
            GameCanvas.drawTeamBadge(teamIdx, 32, 122);
            GameCanvas.graphics.setClip(0, 0, 128, 149);
            GameCanvas.drawMenuSprite(2, 99);
        }
    }

    private static void drawSelector(int x, int y, int role, boolean isSelected) {
        Entity entity = Entity.marker;
        // Role picks the marker animation; selected and unselected markers use different sets.
        if (mode == 2) {
            (entity = Entity.markerAlt).setAnimation(6 + role, true);
        } else if (isSelected) {
            if (role == 0) {
                entity.setAnimation(1, false);
            } else if (role == 1) {
                entity.setAnimation(4, false);
            } else if (role == 2) {
                entity.setAnimation(3, false);
            } else {
                entity.setAnimation(2, false);
            }
        } else if (role == 0) {
            entity.setAnimation(6, false);
        } else if (role == 1) {
            entity.setAnimation(9, false);
        } else if (role == 2) {
            entity.setAnimation(8, false);
        } else {
            entity.setAnimation(7, false);
        }
        // Only the selected marker animates. In mode 2 it advances only while menuScreen is 105, and
        // then only on two frames out of every four.
        if (isSelected && (mode != 2 || frameCounter % 4 > 1 && menuScreen == 105)) {
            entity.tick();
        }
        entity.sprite.draw(graphics, x, y, false, false, entity.frame, 0);
    }

    private static int drawLocalizedText(Graphics graphics, int textId, int x, int y, int fontId, int align, int paletteId) {
        return GameCanvas.drawText(graphics, GameCanvas.getString(textId), x, y, fontId, align, paletteId);
    }

    private static int drawText(Graphics graphics, String text, int x, int y, int fontId, int align, int paletteId) {
        if (text == null) {
            return 0;
        }
        return GameCanvas.drawFormattedText(graphics, text, 0, text.length(), x, y, align, fontId, paletteId);
    }

    // Lines are separated by '^'
    private static int countLines2(String text) {
        int lines = 1;
        int pos = -1;
        // The search starts two past the last match and never looks at index 0, so a '^' in the
        // first position, or one right after another, adds no line.
        while ((pos = text.indexOf(94, pos + 2)) > 0) {
            ++lines;
        }
        return lines;
    }

    private static void drawTitleBanner() {
        String msgText;
        GameCanvas.drawSoftKeys(gameStage < 2 ? 42 : 43, false);
        ++blinkFrame;
        // blinkFrame cycles through 0..15.
        if (blinkFrame > 15) {
            blinkFrame = 0;
        }
        GameCanvas.countLines2((msgText = GameCanvas.fitText(GameCanvas.getString(GameState.messageId), 1, 124)));
        int boxHeight = GameCanvas.countLines2(msgText) * 10 + 5;
        // The box is 10 px per wrapped line plus 5. animStep is kept below 44 so the slide stays
        // in its final position.
        if (GameCanvas.animStep < 44) {
            GameCanvas.drawSlide(110 - boxHeight + 22, boxHeight, 50, 16753664);
            if (GameCanvas.animStep >= 44) {
                GameCanvas.animStep = 43;
            }
        }
        GameCanvas.drawLocalizedWrapped(GameState.messageId, 66, 105 - boxHeight + 32, 10, 1, 1, 0, -1);
        GameCanvas.drawMenuSprite(3, 83 - boxHeight + 30 - 9);
    }

    private static void drawSoftKeys(int labelId, boolean tallBar) {
        GameCanvas.graphics.setClip(0, 0, 128, 149);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 17);
        // The bottom bar is 17 px tall when tallBar is set, otherwise 11.
        GameCanvas.graphics.fillRect(0, 149 - (tallBar ? 17 : 11), 128, tallBar ? 17 : 11);
        // Screen 6 with message 282 or 271 shows a label on each side. Elsewhere on screen 6 the
        // label sits at the left, on other screens at the right.
        if (GameCanvas.screenId == 6 && (GameState.messageId == 282 || GameState.messageId == 271)) {
            GameCanvas.drawLocalizedText(GameCanvas.graphics, 135, 3, 141, 1, 0, 0);
            GameCanvas.drawLocalizedText(GameCanvas.graphics, 134, 124, 141, 1, 2, 0);
            return;
        }
        if (labelId != -1) {
            GameCanvas.drawLocalizedText(GameCanvas.graphics, labelId, screenId == 6 ? 3 : 124, 141, 1, GameCanvas.screenId == 6 ? 0 : 2, 0);
        }
    }

    private static void drawBottomBar() {
        if (GameState.state == 11 || GameState.state == 14) {
            GameCanvas.drawSoftKeys(-1, true);
            return;
        }
        if (GameState.state == 12) {
            GameCanvas.drawSoftKeys(-1, false);
        }
    }

    private static void drawProgressSlider() {
        sliderVisible = (GameState.state == 0 && matchPeriod != 99 || GameState.sliderEnabled) && (Unit.activeUnit == null || Unit.activeUnit.actionTimer == 0) && Unit.focusUnit != null && Unit.focusUnit.isActive() && Unit.rangeStart != Unit.rangeEnd;
        if (!sliderVisible) {
            if (GameState.state == 0) {
                sliderRight = true;
                sliderPos = 33;
            }
            return;
        }
        sliderRange = 62;
        // Both values map world units onto the 62-pixel bar; the visibility check above guarantees
        // rangeEnd differs from rangeStart here. For a range of -28672..28672, the window is
        // 14336*62/57344 = 15 px wide and starts at 2 + 21504*62/57344 = 25.
        int windowW = 14336 * sliderRange / (Unit.rangeEnd - Unit.rangeStart);
        int windowX = 2 + (-7168 - Unit.rangeStart) * sliderRange / (Unit.rangeEnd - Unit.rangeStart);
        // Clamps the window to pixels 2..64, trimming whichever end runs past the bar.
        int fitW = windowX + windowW <= 64 ? windowW : 64 - windowX;
        if (windowX < 2) {
            fitW = windowX + fitW - 2;
            windowX = 2;
        }
        int shownW = fitW < 2 ? 2 : fitW;
        int shownX = windowX - 2 > 62 ? 64 : windowX;
        graphics.setClip(2, 113, 62, 5);
        graphics.drawImage(hudImage, 2, 96, 0);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(3, 114, shownX - 2, 3);
        graphics.fillRect(shownX + shownW, 114, 64 - shownX - shownW - 1, 3);
        if (Unit.phase != 3 && (Unit.focusUnit == null || Unit.focusUnit.state != 4) || GameState.state != 0 && GameState.stateStep != 10) {
            // The marker bounces between 2 and 64 in 6-pixel steps. While the bar is hidden in
            // match state 0, it is reset to 33, moving right.
            sliderPos += sliderRight ? 6 : -6;
            if (sliderPos >= 64) {
                sliderPos = 64;
                sliderRight = false;
            } else if (sliderPos <= 2) {
                sliderPos = 2;
                sliderRight = true;
            }
        }
        graphics.setClip(sliderPos - 3, 112, 7, 7);
        graphics.drawImage(hudImage, sliderPos - 3 - 49, 89, 0);
    }

    private static void drawArrows(int x, int y, int gap, int direction) {
        Entity.arrow.setAnimation(23 + direction, false);
        Entity.arrow.tick();
        // Direction 1 draws a mirrored horizontal pair; any other value draws a vertical pair, the
        // lower one flipped.
        if (direction == 1) {
            Entity.arrow.sprite.draw(graphics, x - gap, y, true, false, Entity.arrow.frame, 0);
            Entity.arrow.sprite.draw(graphics, x + gap, y, false, false, Entity.arrow.frame, 0);
        } else {
            Entity.arrow.sprite.draw(graphics, x, y - gap, false, false, Entity.arrow.frame, 0);
            Entity.arrow.sprite.draw(graphics, x, y + gap, false, true, Entity.arrow.frame, 0);
        }
    }

    // Draws characters [start, end) of the text; bit 2 of align right-aligns, bit 1 centers, bit 4 centers vertically
    private static int drawFormattedText(Graphics graphics, String text, int start, int end, int x, int y, int align, int fontId, int paletteId) {
        if (text == null) {
            return 0;
        }
        if (clipEnabled) {
            graphics.setClip(clipX, 0, clipWidth, 149);
        } else {
            graphics.setClip(0, 0, 128, 149);
        }
        Sprite sprite = Sprite.sprites[10 + fontId];
        sprite.palette = paletteId;
        int textHeight = fontHeights[fontId] - fontBaselines[fontId];
        lastTextWidth = GameCanvas.measureText(text, fontId);
        // Alignment offsets use the width of the whole text, measured in the same font, not only
        // the characters in [start, end).
        if ((align & 2) != 0) {
            x -= lastTextWidth;
        } else if ((align & 1) != 0) {
            x -= lastTextWidth >> 1;
        }
        if ((align & 4) != 0) {
            y -= textHeight >> 1;
        }
        for (int i = start; i < end; ++i) {
            int glyphIdx;
            char c = text.charAt(i);
            // Marker and icon characters are drawn with their own clip, which is restored
            // afterwards; they do not move the pen.
            if (c == '~' || c == '$' || c == '|') {
                int oldClipX = graphics.getClipX();
                int oldClipY = graphics.getClipY();
                int oldClipW = graphics.getClipWidth();
                int oldClipH = graphics.getClipHeight();
                if (c == '|') {
                    GameCanvas.drawMarker(x, y + 2, 16753664, 16740608);
                } else {
                    graphics.setClip(0, 0, 128, 149);
                    if (c == '~') {
                        graphics.translate(0, 7);
                    }
                    Entity.icons.sprite.paintSprite(graphics, c == '~' ? 13 : 33, 0, c == '~' ? x + 4 : x + 9, c == '~' ? y : y + 3, 0, 0, 0);
                    if (c == '~') {
                        graphics.translate(0, -7);
                    }
                }
                graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                continue;
            }
            // Characters with no glyph leave a 2-pixel gap.
            if ((glyphIdx = GameCanvas.charToGlyphIndex(c)) == -1) {
                x += 2;
                continue;
            }
            int advance = GameCanvas.glyphAdvance(sprite, glyphIdx);
            // Commas sit one pixel higher than other glyphs.
            if (c == ',') {
                sprite.drawModule(graphics, glyphIdx, x, y - 1, 0, 0, 0);
            } else {
                sprite.drawModule(graphics, glyphIdx, x, y, 0, 0, 0);
            }
            // Neighbouring glyphs overlap by one pixel.
            x += advance - 1;
        }
        return lastTextWidth;
    }

    private static int charToGlyphIndex(char c) {
        int glyphIdx;
        if (c >= 'A' && c <= 'Z') {
            // Lower-case letters reuse the upper-case glyphs, and digits follow the 26 letters.
            glyphIdx = c - 65 + 0;
        } else if (c >= 'a' && c <= 'z') {
            glyphIdx = c - 97 + 0;
        } else if (c >= '0' && c <= '9') {
            glyphIdx = c - 48 + 26;
        } else {
            glyphIdx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©@&Â".indexOf(c);
        }
        if (glyphIdx == -1) {
            // A second lookup 32 code points lower maps Latin-1 lower-case accented letters onto
            // their upper-case glyphs. The result is -1 when neither lookup matches.
            glyphIdx = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©@&Â".indexOf(c - 32);
        }
        return glyphIdx;
    }

    private static int measureText(String text, int fontId) {
        int width = 0;
        int len = text.length();
        Sprite sprite = Sprite.sprites[10 + fontId];
        // Font 1 packs glyphs one pixel tighter; unknown characters count as 2 plus the font's
        // spacing.
        int kerning = fontId == 1 ? -1 : 0;
        for (int i = 0; i < len; ++i) {
            int glyphIdx = GameCanvas.charToGlyphIndex(text.charAt(i));
            if (glyphIdx == -1) {
                width += 2 + GameCanvas.charSpacing[fontId];
                continue;
            }
            width += GameCanvas.glyphAdvance(sprite, glyphIdx) + kerning;
        }
        return width;
    }

    private static int glyphAdvance(Sprite sprite, int glyphIdx) {
        // The advance is the width of the first module in the glyph's frame; frame data holds four
        // bytes per module.
        int moduleIdx = sprite.frameData[sprite.frameOffsets[glyphIdx] << 2] & 255;
        return sprite.moduleWidths[moduleIdx];
    }

    /**
     * Recording and replay writes go ahead only when this returns false, which needs mode 4 and
     * one of the listed match states.
     */
    private static boolean canSendPackets() {
        return mode == 4 && (GameState.state == 0 || GameState.stateStep == 11 || GameState.state == 1 && GameState.stateStep == 0 && GameState.animTick <= 14) ? false : true;
    }

    private static void beginFrame() {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        // Slot 0 is left for the record length; slots 1 and 2 carry the camera origin and draw
        // entries start at 3.
        recordLength = 3;
        replayRecord[1] = (short)cameraX;
        replayRecord[2] = (short)cameraY;
    }

    public static void writePacket(int spriteId, int x, int y, boolean flipX, boolean flipY, int frameId, int paletteId) {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        // Packs sprite index into the high byte and palette into the low byte. Replay reads these
        // back with a signed shift and a mask, so the palette must stay below 256 and the sprite
        // index below 128.
        replayRecord[recordLength++] = (short)((spriteId << 8) + paletteId);
        // The low bit carries the flip flag, so coordinates must fit in 15 signed bits to survive
        // the round trip through a short.
        replayRecord[recordLength++] = (short)((x << 1) + (flipX ? 1 : 0));
        replayRecord[recordLength++] = (short)((y << 1) + (flipY ? 1 : 0));
        replayRecord[recordLength++] = (short)frameId;
    }

    // Appends the current frame to the 1290-entry ring buffer, dropping the oldest frames when full
    private static void endFrame() {
        if (GameCanvas.canSendPackets()) {
            return;
        }
        int freeSpace = replayStart >= replayEnd && replayHasFrames ? replayStart - replayEnd : 1290 - replayEnd + replayStart;
        // Reserves the trailing length slot, so the final length counts header, draw entries and
        // trailer.
        ++recordLength;
        while (freeSpace <= recordLength) {
            freeSpace += replayRing[replayStart];
            replayStart += replayRing[replayStart];
            if (replayStart < 1290) continue;
            replayStart -= 1290;
        }
        replayRecord[0] = (short)recordLength;
        replayRecord[recordLength - 1] = (short)recordLength;
        // A record that ends exactly at 1290 takes the split path with an empty second copy, so
        // replayEnd wraps to 0 and never equals 1290.
        if (replayEnd + recordLength < 1290) {
            System.arraycopy(replayRecord, 0, replayRing, replayEnd, recordLength);
            replayEnd += recordLength;
        } else {
            int firstPart = 1290 - replayEnd;
            System.arraycopy(replayRecord, 0, replayRing, replayEnd, firstPart);
            System.arraycopy(replayRecord, firstPart, replayRing, 0, recordLength - firstPart);
            replayEnd = recordLength - firstPart;
        }
        replayHasFrames = true;
    }

    private static boolean receivePacket() {
        try {
            int n;
            // Mask 68 covers keys 4 and 64, which step forward and back. While replayPlaying is set,
            // frames play forward on their own, paced by an 80 ms busy wait.
            if (replayPlaying || isKeyPressed(68) || isKeyDown(68)) {
                if (replayPlaying) {
                    long waitUntil = System.currentTimeMillis() + 80L;
                    while (System.currentTimeMillis() < waitUntil) {
                    }
                }
                if (!replayPlaying && (isKeyPressed(4) || isKeyDown(4)) || replayPlaying) {
                    // Reaching the write head ends automatic playback and reports the end of the
                    // recording.
                    if (replayPos == replayEnd) {
                        replayPlaying = false;
                        return true;
                    }
                    recordLength = replayRing[replayPos];
                    ++replaySteps;
                    if (replayPos + recordLength < 1290) {
                        System.arraycopy(replayRing, replayPos, replayRecord, 0, recordLength);
                    } else {
                        n = 1290 - replayPos;
                        System.arraycopy(replayRing, replayPos, replayRecord, 0, n);
                        System.arraycopy(replayRing, 0, replayRecord, n, recordLength - n);
                    }
                    replayPos += recordLength;
                    if (replayPos >= 1290) {
                        replayPos -= 1290;
                    }
                } else if (!replayPlaying && (isKeyPressed(64) || isKeyDown(64))) {
                    // The previous record's length is read from its trailing slot just before
                    // replayPos, wrapping from 0 to 1289.
                    n = replayPos - 1;
                    if (replayPos == replayStart) {
                        return false;
                    }
                    // Stepping back stops at the oldest kept record, and also once every forward
                    // step taken in this replay has been undone.
                    if (replaySteps <= 0) {
                        return false;
                    }
                    --replaySteps;
                    if (n < 0) {
                        n += 1290;
                    }
                    recordLength = replayRing[n];
                    if (replayPos - recordLength >= 0) {
                        System.arraycopy(replayRing, replayPos - recordLength, replayRecord, 0, recordLength);
                    } else {
                        // The record straddles the wrap: its tail from the start of the ring goes
                        // after its head from the end of the ring.
                        System.arraycopy(replayRing, 0, replayRecord, recordLength - replayPos, replayPos);
                        System.arraycopy(replayRing, 1290 - (recordLength - replayPos), replayRecord, 0, recordLength - replayPos);
                    }
                    replayPos -= recordLength;
                    if (replayPos < 0) {
                        replayPos += 1290;
                    }
                }
                GameCanvas.redrawViewport(replayRecord[1], replayRecord[2]);
                int entryPos = 3;
                // Stops before recordLength - 1 so the trailing length slot is never read as a
                // draw entry.
                while (entryPos < recordLength - 1) {
                    int spriteId = replayRecord[entryPos] >> 8;
                    int paletteId = replayRecord[entryPos] & 255;
                    int entryX = replayRecord[entryPos + 1] >> 1;
                    int entryY = replayRecord[entryPos + 2] >> 1;
                    boolean flipX = (replayRecord[entryPos + 1] & 1) == 1;
                    boolean flipY = (replayRecord[entryPos + 2] & 1) == 1;
                    short frameId = replayRecord[entryPos + 3];
                    Sprite.sprites[spriteId].draw(graphics, entryX, entryY, flipX, flipY, frameId, paletteId);
                    entryPos += 4;
                }
            }
        }
        catch (Exception exception) {
        }
        return false;
    }

    private static void replayPackets() {
        GameCanvas.redrawViewport(replayRecord[1], replayRecord[2]);
        int entryPos = 3;
        while (entryPos < recordLength - 1) {
            int spriteId = replayRecord[entryPos] >> 8;
            int paletteId = replayRecord[entryPos] & 255;
            int entryX = replayRecord[entryPos + 1] >> 1;
            int entryY = replayRecord[entryPos + 2] >> 1;
            boolean flipX = (replayRecord[entryPos + 1] & 1) == 1;
            boolean flipY = (replayRecord[entryPos + 2] & 1) == 1;
            short frameId = replayRecord[entryPos + 3];
            Sprite.sprites[spriteId].draw(graphics, entryX, entryY, flipX, flipY, frameId, paletteId);
            entryPos += 4;
        }
    }

    public static void resetInput() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        doubleTapKey = 0;
        firstTapKey = 0;
        framesSincePress = 0;
        heldKeys = 0;
        int slot = 0;
        while (slot < 6) {
            GameCanvas.keyQueue[slot] = 0;
            GameCanvas.keyTimes[slot] = 0L;
            ++slot;
        }
        queueFront = 0;
        queueTail = 0;
    }

    private static boolean queueKey(int keyBits) {
        // One of the 6 slots always stays empty so a full queue can be told from an empty one. At
        // most 5 keys wait, and further keys are dropped with false.
        if ((queueTail + 1) % 6 == queueFront) {
            return false;
        }
        GameCanvas.keyQueue[queueTail] = keyBits;
        queueTail = (byte)((queueTail + 1) % 6);
        return true;
    }

    private static int dequeueKey() {
        if (queueTail == queueFront) {
            return heldKeys;
        }
        int keyBits = GameCanvas.keyQueue[queueFront];
        queueFront = (byte)((queueFront + 1) % 6);
        return keyBits;
    }

    // Two presses of the same key in quick succession count as a double press
    private static void updateInput() {
        // An empty queue yields heldKeys as the current key state. New presses are bits set now
        // but not last frame; keysReleased gets bits just released.
        int keyBits = GameCanvas.dequeueKey();
        keysPressed = keyBits & ~keysDown;
        keysReleased = keysDown & ~keyBits;
        keysDown = keyBits;
        ++framesSincePress;
        if (keysPressed != 0) {
            // A second press of the same key within 5 frames, or 10 for key 256, sets doubleTapKey for
            // one frame. Clearing firstTapKey stops a third press from counting again.
            if (firstTapKey != 0 && ((keysPressed == 256 && framesSincePress < 10 || framesSincePress < 5) && firstTapKey == keysPressed)) {
                doubleTapKey = keysPressed;
                firstTapKey = 0;
                return;
            }
            framesSincePress = 0;
            doubleTapKey = 0;
            firstTapKey = keysPressed;
            return;
        }
        if (doubleTapKey != 0) {
            doubleTapKey = 0;
        }
    }

    public static boolean isKeyDown(int mask) {
        // In mode 2 with menuScreen 50, the key bits 1, 4, 16 and 64 also match the bits 16384, 32768,
        // 65536 and 131072.
        if (mode == 2 && menuScreen == 50) {
            if ((mask & 1) != 0) {
                mask |= 16384;
            }
            if ((mask & 4) != 0) {
                mask |= 32768;
            }
            if ((mask & 16) != 0) {
                mask |= 65536;
            }
            if ((mask & 64) != 0) {
                mask |= 131072;
            }
        }
        return (keysDown & mask) != 0;
    }

    public static boolean isAnyKeyDown() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyDoubleTapped(int mask) {
        return (doubleTapKey & mask) != 0;
    }

   private static Sprite sprite;
   public static boolean active;
   public static String message;
   public static byte[][][] frameData;
   public static int homeTeamStyle;
   public static int awayTeamStyle;
   public static Image[] images;
   public static int refereeOption;
   public static int teamOption;
   public static int selection;
   public static int inputLock;
   private static boolean blink;
   private static Player[] soundPlayers;

	public static boolean isKeyPressed(int mask) {
		// In mode 4 with navigationMode 0, digit keys and navigation keys stay separate.
		if (mode != 4 || GameState.navigationMode != 0) {
			// digit keys also count as their navigation-key equivalents
			if ((mask & 1) != 0) {
				mask |= 16384;
			}

			if ((mask & 4) != 0) {
				mask |= '耀';
			}

			if ((mask & 16) != 0) {
				mask |= 65536;
			}

			if ((mask & 64) != 0) {
				mask |= 131072;
			}
		}

		// 12544 covers bits 256, 4096 and 8192. The sound plays on every matching call, so several
		// checks in one frame can repeat it.
		if (mode == 2 && (keysPressed & mask) != 0 && (keysPressed & 12544) != 0 && menuScreen != 50) {
			playTrack(7);
		}

		if ((keysPressed & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isKeyRepeated(int mask) {
		if (mode != 4 || GameState.navigationMode != 0) {
			// digit keys also count as their navigation-key equivalents
			if ((mask & 1) != 0) {
				mask |= 16384;
			}

			if ((mask & 4) != 0) {
				mask |= '耀';
			}

			if ((mask & 16) != 0) {
				mask |= 65536;
			}

			if ((mask & 64) != 0) {
				mask |= 131072;
			}
		}

		if ((keysReleased & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void keyPressed(int keyCode) {
		heldKeys |= keyCodeToMask(keyCode);
		// While input is locked, held keys are still tracked so releases stay balanced, but no
		// press is reported.
		if (inputLock == 0) {
			// 245760 is the four navigation bits 16384, 32768, 65536 and 131072; a pending action
			// is dropped once none of them is held.
			if (Unit.pendingAction != -1 && (heldKeys & 245760) == 0) {
				Unit.pendingAction = -1;
			}

			queueKey(heldKeys);
			int bit = highestBit(heldKeys);
			// The timestamp goes to the highest bit among all held keys, which is not always the
			// key just pressed. lastKeyTime needs room up to bit 17 for 131072.
			lastKeyTime[bit] = startTime;
		}
	}

	public final void keyReleased(int keyCode) {
		heldKeys &= ~keyCodeToMask(keyCode);
		queueKey(heldKeys);
	}

	public static long timeSinceKeyPress(int mask) {
		return startTime - lastKeyTime[highestBit(mask)];
	}

	private static int keyCodeToMask(int keyCode) {
		// Codes 48 to 57 are the digit keys 0 to 9, 35 is '#' and 42 is '*'. Unknown codes give 0
		// and leave the held mask unchanged. Bit 256 is shared by code -20 and '5'.
		switch(keyCode) {
		case -22:
			return 8192;
		case -21:
			return 4096;
		case -20:
			return 256;
		case -6:
			return 65536;
		case -5:
			return 32768;
		case -2:
			return 131072;
		case -1:
			return 16384;
		case 35:
			return 512;
		case 42:
			return 2048;
		case 48:
			return 1024;
		case 49:
			return 128;
		case 50:
			return 1;
		case 51:
			return 2;
		case 52:
			return 64;
		case 53:
			return 256;
		case 54:
			return 4;
		case 55:
			return 32;
		case 56:
			return 16;
		case 57:
			return 8;
		default:
			return 0;
		}
	}

	private static int dimColor(int color) {
		int red = 0;
		// Each channel above 128 loses 128 and the others drop to 0, so 0xC06420 becomes 0x400000.
		int channel = color >> 16 & 255;
		if (channel > 128) {
			red = channel - 128;
		}

		int green = 0;
		channel = color >> 8 & 255;
		if (channel > 128) {
			green = channel - 128;
		}

		int blue = 0;
		channel = color & 255;
		if (channel > 128) {
			blue = channel - 128;
		}

		return red << 16 | green << 8 | blue;
	}

	private static void drawRadar() {
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 128, 149);
		graphics.drawRect(72, 108, 52, 33);
		graphics.drawLine(98, 108, 98, 140);
		graphics.drawRect(72, 115, 7, 19);
		graphics.drawRect(117, 115, 7, 19);
		graphics.drawArc(92, 118, 12, 12, 0, 360);

		int index;
		Unit player;
		int x;
		int y;
		for(index = 0; index < 11; ++index) {
			player = GameState.awayTeam.players[index];
			if (player.status == 0 && player != null) {
				// After dropping 8 fraction bits, one radar pixel covers 20 units around the pitch
				// centre at (98, 124). Players are not clamped to the outline.
				x = 98 + (player.x >> 8) / 20 - 1;
				y = 124 + (player.y >> 8) / 20 - 1;
				graphics.setColor(dotRimColor);
				graphics.drawRect(x - 1, y - 1, 2, 2);
				graphics.setColor(awayDotColor);
				graphics.fillRect(x, y, 1, 1);
			}
		}

		for(index = 0; index < 11; ++index) {
			player = GameState.homeTeam.players[index];
			if (player.status == 0 && player != null) {
				x = 98 + (player.x >> 8) / 20 - 1;
				y = 124 + (player.y >> 8) / 20 - 1;
				graphics.setColor(dotRimColor);
				graphics.drawRect(x - 1, y - 1, 2, 2);
				graphics.setColor(homeDotColor);
				graphics.fillRect(x, y, 1, 1);
			}
		}

		// blink flips on every draw, so the ball and highlight colours alternate each frame.
		if (blink) {
			blink = false;
			graphics.setColor(16768134);
		} else {
			blink = true;
			graphics.setColor(15310398);
		}

		Entity ball = Entity.ball;
		int ballX = 98 + (ball.x >> 8) / 20 - 1;
		int ballY = 124 + (ball.y >> 8) / 20 - 1;
		// Only the ball is clamped, to the outline drawn above.
		if (ballX > 124) {
			ballX = 124;
		} else if (ballX < 72) {
			ballX = 72;
		}

		if (ballY > 141) {
			ballY = 141;
		} else if (ballY < 108) {
			ballY = 108;
		}

		graphics.fillRect(ballX, ballY, 2, 2);
		graphics.setColor(13193474);
		graphics.drawRect(ballX - 1, ballY - 1, 3, 3);
		if (GameState.highlight != null) {
			if (blink) {
				graphics.setColor(4494062);
			} else {
				graphics.setColor(4486894);
			}

			x = 98 + (GameState.highlight.x >> 8) / 20 - 1;
			y = 124 + (GameState.highlight.y >> 8) / 20 - 1;
			graphics.fillRect(x, y, 2, 2);
			graphics.setColor(20172);
			graphics.drawRect(x - 1, y - 1, 3, 3);
		}

	}

	private static int readIntBE(byte[] data, int offset) {
		return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
	}

	private static short readShortBE(byte[] data, int offset) {
		return (short)((data[offset] & 255) << 8 | data[offset + 1] & 255);
	}

	private static int readIntLE(byte[] data, int offset) {
		return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
	}

	public static int rgb444ToArgb(short color) {
		// Each 4-bit channel is repeated into 8 bits with full alpha, so 0xF80 becomes 0xFFFF8800.
		// 0 maps to a fully transparent 0 rather than opaque black.
		return color == 0 ? 0 : -16777216 + ((color & 3840) << 12) + ((color & 3840) << 8) + ((color & 240) << 8) + ((color & 240) << 4) + ((color & 15) << 4) + (color & 15);
	}

	/**
	 * Binary search for the index of the highest set bit: 16384 gives 14, while 0, 1 and negative
	 * values all give 0.
	 */
	private static int highestBit(int value) {
		int bit;
		int limit;
		if (value >= 65536) {
			bit = 16;
			limit = 16777216;
		} else {
			bit = 0;
			limit = 256;
		}

		if (value >= limit) {
			bit += 8;
			limit <<= 4;
		} else {
			limit >>= 4;
		}

		if (value >= limit) {
			bit += 4;
			limit <<= 2;
		} else {
			limit >>= 2;
		}

		if (value >= limit) {
			bit += 2;
			limit <<= 1;
		} else {
			limit >>= 1;
		}

		if (value >= limit) {
			++bit;
		}

		return bit;
	}

	public static int clamp(int value, int min, int max) {
		if (value > max) {
			return max;
		} else {
			return value < min ? min : value;
		}
	}

	public static int randomRange(int low, int high) {
		if (high == low) {
			return low;
		} else {
			if (high < low) {
				int swap = low;
				low = high;
				high = swap;
			}

			// Both ends are inclusive and reversed bounds are accepted: randomRange(1, 100) gives
			// 1 to 100.
			return Math.abs(random.nextInt()) % (high - low + 1) + low;
		}
	}

	public static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		int smaller = dx > dy ? dy : dx;
		// This equals max + 3/8 of min, with no square root: (100, 100) gives 200 - 50 - 25 + 12 =
		// 137 against a true 141.
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
	}

	public static int distance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		// Inputs carry 8 fraction bits. Shifting one factor keeps the square within int range, and
		// sqrtFixed restores the scale: dx 768 and dy 1024 (3 and 4) give sqrtFixed(6400) = 1280,
		// which is 5.
		return sqrtFixed((dx >> 8) * dx + (dy >> 8) * dy);
	}

	public static int skewedDistance(int dx, int dy) {
		int across = dy * 191 / 672 + dx * -321 / 1056;
		// The across component is scaled by 1.75 before the approximate length is taken.
		return approxDistance(dy * 574 / 672 + dx * 959 / 1056, across + (across >> 1) + (across >> 2));
	}

	public static boolean onOppositeSides(int x, int y, int x1, int y1, int x2, int y2) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		// The signs of the two sides tell whether the projection of (x, y) onto the segment
		// direction falls between the end points. Coordinates are multiplied together, so they
		// must stay small enough for int products.
		int offset = x2 * x - x1 * x + y2 * y - y1 * y;
		int side1 = dx * x1 + dy * y1 + offset;
		int side2 = dx * x2 + dy * y2 + offset;
		return side1 > 0 ^ side2 > 0;
	}

	// true when the point lies within radius of the line through the two end points, between them
	public static boolean nearSegment(int x, int y, int x1, int y1, int x2, int y2, int radius) {
		// A point equal to either end point counts as near without further tests.
		if ((x != x1 || y != y1) && (x != x2 || y != y2)) {
			int dx = x1 - x2;
			int dy = y1 - y2;
			int offset = x2 * x - x1 * x + y2 * y - y1 * y;
			// The perpendicular distance test compares the cross product with radius times an
			// approximate length instead of dividing.
			if ((dx * x1 + dy * y1 + offset > 0) ^ (dx * x2 + dy * y2 + offset > 0)) {
				return Math.abs(-dy * x + dx * y + x2 * y1 - x1 * y2) <= radius * approxDistance(dx, dy) ? true : false;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	// Newton iteration for the square root of value * 256
	public static int sqrtFixed(int value) {
		if (value == 0) {
			return 0;
		} else {
			int guess = value;

			while(true) {
				// Division comes before the multiply, so the result is only accurate to about 256.
				// The loop stops once a step changes by less than that. value must be positive,
				// and the first guess is value itself.
				int next = guess + value / guess * 256 >> 1;
				if ((guess >= next ? guess - next : next - guess) < 256) {
					return guess;
				}

				guess = next;
			}
		}
	}

	private static void loadFormations() {
		try {
			DataInputStream stream = new DataInputStream("/form.bin".getClass().getResourceAsStream("/form.bin"));
			// Each formation takes 67 bytes; a failed read is ignored.
			formCount = stream.readByte();
			formData = new byte[formCount * 67];
			stream.readFully(formData);
			stream.close();
		} catch (Exception e) {
		}

	}

	public static void incrementStat(int row, int column) {
		// Counters are shorts and wrap past 32767.
		matchStats[row][column] = (short)(matchStats[row][column] + 1);
	}

	public static void recordGoal(int type) {
		++goalCount;
		Unit scorer;
		if (matchPeriod == 99) {
			scorer = GameState.penaltyTaker;
		} else if (Unit.shooter != null) {
			scorer = Unit.shooter;
		} else {
			scorer = Unit.lastToucher;
		}

		int slot;
		// The slot is the combined score minus one, so both scores must already include this goal.
		// Only the first 100 goals are logged, six bytes each: type, player, side, minute, second,
		// assister. goalCount still counts the rest.
		if ((slot = GameState.homeTeam.score + GameState.awayTeam.score - 1) < 100) {
			goalLog[slot * 6] = (byte)type;
			goalLog[slot * 6 + 2] = (byte)scorer.team.side;
			if (matchPeriod != 3 && matchPeriod != 4) {
				if (matchPeriod == 99) {
					goalLog[slot * 6 + 3] = -1;
				} else {
					goalLog[slot * 6 + 3] = (byte)matchMinute;
				}
			} else {
				// Extra-time periods log minutes offset by 90.
				goalLog[slot * 6 + 3] = (byte)(matchMinute + 90);
			}

			goalLog[slot * 6 + 4] = (byte)currentSecond;
			// goals in stoppage time are logged at the end of their period
			int[] periodLengths = new int[]{45, 90, 15, 30};
			// Stoppage time folds to the period end: minute 47 of period 1 logs as 45:00, minute
			// 31 of period 4 as 120:00.
			if (matchPeriod >= 1 && matchPeriod <= 4 && matchMinute >= periodLengths[matchPeriod - 1]) {
				goalLog[slot * 6 + 3] = (byte)(periodLengths[matchPeriod - 1] + (matchPeriod >= 3 ? 90 : 0));
				goalLog[slot * 6 + 4] = 0;
			}

			if (scorer.team.side == 0) {
				// -1 means no assister; a passer who is also the scorer is not logged.
				goalLog[slot * 6 + 5] = -1;

				for(int index = 0; index < 16; ++index) {
					// Names are matched by reference, so lineupNames must hold the same String
					// objects as squadNames[0].
					if (lineupNames[scorer.index] == squadNames[0][index]) {
						goalLog[slot * 6 + 1] = cellData[0 + index * 12 + 8];
					}

					if (Unit.passer != null && lineupNames[Unit.passer.index] == squadNames[0][index] && Unit.passer != scorer) {
						goalLog[slot * 6 + 5] = cellData[0 + index * 12 + 8];
					}
				}
			} else {
				// Away goals log the unit index rather than a roster position.
				goalLog[slot * 6 + 1] = (byte)scorer.index;
			}

		}
	}

	private static void loadDatabase() {
		database = new byte[23690];
		readResource("/db.bin", database);
		loadTeamCodes();
	}

	private static void loadTeamCodes() {
		if (teamCodes == null) {
			teamCodes = new String[94];
		}

		for(int index = 0; index < 94; ++index) {
			// The code is bytes 3 to 5 of each team record, decoded with the platform default
			// encoding.
			teamCodes[index] = new String(database, 94 + 14 * index + 3, 3);
		}

	}

	private static void loadTeamNames() {
		if (slotTeamNames == null) {
			slotTeamNames = new String[boardCells];
		}

		for(int index = 0; index < boardCells; ++index) {
			// Entries of -1 are skipped and keep their earlier name or null. The array is sized
			// only once, so boardCells must not grow afterwards.
			if (slotTeams[index] != -1) {
				int offset = 94 + 14 * slotTeams[index];
				short nameOffset = readShortBE(database, offset);
				offset += 2;
				int nameLength = database[offset];
				slotTeamNames[index] = readString(nameOffset, nameLength);
			}
		}

	}

	private static void loadTeamInfo() {
		if (database == null) {
			loadDatabase();
		}

		for(int index = 0; index < boardCells; ++index) {
			// The first 94 database bytes hold one byte per team, indexed by database team number.
			slotStats[index][0] = database[slotTeams[index]];
		}

	}

	private static void loadTeam(int side, int team, int kit) {
		// A team record holds the name offset (2 bytes), name length (1), code (3), four kit bytes
		// with the first kit in the high nibble and the second in the low, style (1), two rating
		// bytes, and one byte of two raw nibbles: 14 bytes in all.
		int offset = 94 + 14 * team;
		short nameOffset = readShortBE(database, offset);
		offset += 2;
		int nameLength = database[offset++];
		sideTeamNames[side] = readString(nameOffset, nameLength);
		// skip the three-letter team code
		offset += 3;
		int packed = database[offset++] & 255;
		int firstPrimary = packed >> 4;
		int secondPrimary = packed & 15;
		packed = database[offset++] & 255;
		int firstSecondary = packed >> 4;
		int secondSecondary = packed & 15;
		packed = database[offset++] & 255;
		int firstTertiary = packed >> 4;
		int secondTertiary = packed & 15;
		packed = database[offset++] & 255;
		int firstDetail = packed >> 4;
		int secondDetail = packed & 15;
		if (side == 0) {
			homeTeamStyle = database[offset++];
			GameState.homeTeam.setStyle(homeTeamStyle);
		} else {
			awayTeamStyle = database[offset++];
			GameState.awayTeam.setStyle(awayTeamStyle);
		}

		if (kit == 0) {
			pairOwners[side] = (byte)firstPrimary;
			Sprite.applyKit(side, 19, firstPrimary, firstSecondary, firstTertiary, teamOption == 1, firstDetail);
		} else {
			pairOwners[side] = (byte)secondPrimary;
			Sprite.applyKit(side, 19, secondPrimary, secondSecondary, secondTertiary, teamOption == 1, secondDetail);
		}

		// The referee kit is fixed and reapplied with every team load.
		Sprite.applyKit(2, 9, 9, 9, 9, refereeOption == 1, 0);
		loadPlayers(side, team);
		byte ratings = database[offset++];
		// Two-bit ratings are stored inverted, so a stored 0 reads as 3 and a stored 3 as 0.
		sideRatings[side][0] = (byte)(3 - (ratings >> 6 & 3));
		sideRatings[side][1] = (byte)(3 - (ratings >> 4 & 3));
		sideRatings[side][2] = (byte)(3 - (ratings >> 2 & 3));
		sideRatings[side][3] = (byte)(3 - (ratings & 3));
		ratings = database[offset++];
		// Only the top four bits of this byte are used; slot 4 takes bits 4-5 and slot 5 takes
		// bits 6-7.
		sideRatings[side][4] = (byte)(3 - (ratings >> 4 & 3));
		sideRatings[side][5] = (byte)(3 - (ratings >> 6 & 3));
		ratings = database[offset];
		sideRatings[side][6] = (byte)(ratings >> 4 & 15);
		sideRatings[side][7] = (byte)(ratings & 15);
		hintLines[side] = formationName(GameState.teams[side]);
	}

	// hintLines holds each side's formation name, shown after label 119 on the team select and
	// the line-ups and on the tactics board: the outfield players counted by role (defenders,
	// midfielders, forwards, as setPoints gives them from /form.bin), e.g. "4-4-2".
	private static String formationName(GameState team) {
		int[] roles = new int[4];
		for (int i = 0; i < 11; i++) {
			roles[team.players[i].position & 3]++;
		}
		return new StringBuffer().append(roles[1]).append('-').append(roles[2]).append('-')
				.append(roles[3]).toString();
	}

	private static String getPlayerName(int team, int index) {
		// Player records start at 1410, right after the 94 team records of 14 bytes that begin at
		// offset 94 (94 + 94 * 14).
		int offset = 1410 + (team * 16 + index) * 7;
		short nameOffset = readShortBE(database, offset);
		offset += 2;
		int packed = database[offset] & 255;
		int nameLength = packed >> 4;
		return readString(nameOffset, nameLength);
	}

	private static int findRoleIndex(int team) {
		// Only the first 11 players are searched, from the back; 8 is returned when none matches.
		for(int index = 10; index >= 0; --index) {
			int offset = 1410 + (team * 16 + index) * 7;
			offset += 2;
			// Byte 4 of the record is the same byte whose low nibble loadPlayers stores as stat 5.
			if ((database[offset + 2] & 15) == 4) {
				return index;
			}
		}

		return 8;
	}

	private static void loadPlayers(int side, int team) {
		for(int index = 0; index < 16; ++index) {
			// cellData holds 12 bytes per player and 16 players per side, so each side spans
			// 192 bytes.
			int base = side * 192 + index * 12;
			int offset = 1410 + 7 * (team * 16 + index);
			short nameOffset = readShortBE(database, offset);
			offset += 2;
			int packed = database[offset] & 255;
			int nameLength = packed >> 4;
			++offset;
			squadNames[side][index] = readString(nameOffset, nameLength);
			byte skills = database[offset];
			cellData[base + 2] = (byte)(3 - (skills >> 6 & 3));
			cellData[base + 3] = (byte)(3 - (skills >> 4 & 3));
			cellData[base + 1] = (byte)(3 - (skills >> 2 & 3));
			cellData[base + 0] = (byte)(3 - (skills & 3));
			++offset;
			byte extra = database[offset];
			cellData[base + 10] = (byte)(3 - (extra >> 6 & 3));
			cellData[base + 11] = (byte)(3 - (extra >> 4 & 3));
			cellData[base + 7] = (byte)(packed & 15);
			++offset;
			cellData[base + 9] = database[offset];
			// On these screens form is rolled here, before slots 5, 6 and 8 are written.
			if (menuScreen == 103 || menuScreen == 110 || menuScreen == 104) {
				randomizePlayerForm(side, index);
			}

			cellData[base + 5] = (byte)(extra & 15);
			++offset;
			cellData[base + 6] = database[offset];
			// recordGoal logs this value for home scorers and assisters.
			cellData[base + 8] = (byte)index;
		}

	}

	private static void randomizePlayerForm(int side, int index) {
		int base = side * 192 + index * 12;
		int roll;
		// Rolls 1 to 100, giving form 1 half the time, form 0 a fifth and form 2 the remaining
		// 30%.
		if ((roll = randomRange(1, 100)) <= 50) {
			cellData[base + 4] = 1;
		} else if (roll <= 70) {
			cellData[base + 4] = 0;
		} else {
			cellData[base + 4] = 2;
		}

	}

	private static int readResource(String path, byte[] buffer) {
		try {
			InputStream stream = path.getClass().getResourceAsStream(path);
			int read = 0;
			int count;
			// A stream may return fewer bytes than asked for, so it is read until the buffer is
			// full or the resource ends.
			while (read < buffer.length && (count = stream.read(buffer, read, buffer.length - read)) > 0) {
				read += count;
			}
			stream.close();
			return read;
		} catch (Exception e) {
			// Any failure, including a missing resource, returns -1.
			return -1;
		}
	}

	// strings are stored in the database's text pool as one byte per character
	private static String readString(int offset, int length) {
		char[] chars = new char[length];

		int count;
		for(count = 0; count < length; ++count) {
			// The text pool starts at 11938, just past the player records: 1410 + 94 teams * 16
			// players * 7 bytes.
			chars[count] = (char)(database[offset + 11938 + count] & 255);
		}

		return new String(chars, 0, count);
	}

	private static void loadSounds() {
		// Loads only once; a failure is ignored and can leave the array partly filled.
		if (soundPlayers == null) {
			try {
				DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
				byte[] header = new byte[4];
				stream.readFully(header);
				int entryCount;
				// offset table with one entry more than there are sounds
				byte[] offsets = new byte[(entryCount = readIntLE(header, 0)) * 4];
				stream.readFully(offsets, 0, entryCount * 4);
				int soundCount;
				// There is one slot per offset entry, so slot 8, used by loadMusic, needs at least
				// nine entries.
				soundPlayers = new Player[(soundCount = entryCount - 1) + 1];

				for(int index = 0; index < soundCount; ++index) {
					int size;
					byte[] data = new byte[size = readIntLE(offsets, (index + 1) * 4) - readIntLE(offsets, index * 4)];
					stream.readFully(data, 0, size);
					InputStream input;
					if (index < 0) {
						input = new ByteArrayInputStream(data);
						soundPlayers[index] = Manager.createPlayer(input, "audio/x-wav");
					} else {
						input = new ByteArrayInputStream(data);
						soundPlayers[index] = Manager.createPlayer(input, "audio/midi");
					}

					soundPlayers[index].realize();
					input.close();
				}

				stream.close();
			} catch (Exception e) {
			}

			loadMusic();
		}
	}

	private static void loadMusic() {
		// Loads only when slot 8 is empty, so releaseMusic followed by loadMusic reloads the
		// track.
		if (soundPlayers[8] == null) {
			try {
				byte[] data = new byte[4929];
				readResource("/mc.bin", data);
				InputStream input = new ByteArrayInputStream(data);
				soundPlayers[8] = Manager.createPlayer(input, "audio/midi");
				soundPlayers[8].realize();
				input.close();
			} catch (Exception e) {
			}

		}
	}

	private static void releaseMusic() {
		if (soundPlayers[8] != null) {
			try {
				soundPlayers[8].stop();
				soundPlayers[8].deallocate();
				soundPlayers[8].close();
			} catch (Exception e) {
			}

			soundPlayers[8] = null;
			System.gc();
		}
	}



    // [category][row][0] = value, [1] = team << 8 | player
    private static short[][][] statRankings;

    public static void playTrack(int index) {
        if (index < 0 || index >= soundPlayers.length || !soundEnabled)
            return;

        // a track that is already playing (7 counts as playing while 8 runs) is not restarted
        if (soundPlayers[index] == null ||
                (((currentMusic == index) || (index == 7 && currentMusic == 8)) &&
                (soundPlayers[currentMusic] != null && soundPlayers[currentMusic].getState() == Player.STARTED)))
            return;

        try {
            stopCurrentPlayer();
            // Set before start, so if start throws it still names the new track.
            currentMusic = index;
            soundPlayers[currentMusic].start();
        } catch (Exception ex) {
        }
    }

    private static void stopCurrentPlayer() throws Exception {
        if (soundPlayers[currentMusic] == null)
            return;
        if (soundPlayers[currentMusic].getState() == Player.STARTED)
            soundPlayers[currentMusic].stop();
        // Checked after stop, since stopping a started Player leaves it PREFETCHED, so a stopped
        // track is deallocated too.
        if (soundPlayers[currentMusic].getState() == Player.PREFETCHED)
            soundPlayers[currentMusic].deallocate();
    }

    /**
     * Any difficulty2 other than 0 or 1, negatives included, gives third.
     */
    public static int pickByMode(int first, int second, int third) {
        if (difficulty2 == 0)
            return first;
        if (difficulty2 == 1)
            return second;
        return third;
    }

    /**
     * Plays slotA against slotB, updates both balances and scored totals, and logs the score.
     * Returns slotA's result: 3 win, 2 draw, 1 loss.
     */
    private static byte evaluatePair(int slotA, int slotB) {
        byte result;

        if (slotA != focusSlot && slotB != focusSlot) {
            // neither side is the focused one: the result is drawn from the two strengths
            int[] strength = new int[2];
            strength[0] = slotStats[slotA][0];
            strength[1] = slotStats[slotB][0];
            int average = (strength[0] + strength[1]) / 2;
            int stronger = strength[0] >= strength[1] ? 0 : 1;

            // Example: strengths 60 and 30 give average 45 and diff 5. Strengths 31 and 30 give 0,
            // which is raised to 1. strongGoals is the stronger side's score and weakGoals the weaker
            // side's.
            int diff = (strength[stronger] - average) / 3;
            if (diff == 0)
                diff = 1;

            int strongGoals = diff + randomRange(-2, 2);
            if (strongGoals < 0)
                strongGoals = 0;
            int weakGoals = randomRange(0, 2);
            // From stage 3 on, a tie gives the stronger side one more goal.
            if (stage > 2 && weakGoals == strongGoals)
                strongGoals++;

            int goalDiff = readShortBE(slotStats[slotA], 5);
            if (stronger == 0) {
                goalDiff += strongGoals - weakGoals;
            } else {
                goalDiff += weakGoals - strongGoals;
            }
            // The balance is stored high byte in [5], low byte in [6]. Only 16 bits are kept.
            slotStats[slotA][5] = (byte) ((goalDiff & 0xff00) >> 8);
            slotStats[slotA][6] = (byte) (goalDiff & 0xff);
            slotStats[slotA][7] += (stronger == 0) ? strongGoals : weakGoals;

            goalDiff = readShortBE(slotStats[slotB], 5);
            if (stronger == 0) {
                goalDiff += weakGoals - strongGoals;
            } else {
                goalDiff += strongGoals - weakGoals;
            }
            slotStats[slotB][5] = (byte) ((goalDiff & 0xff00) >> 8);
            slotStats[slotB][6] = (byte) (goalDiff & 0xff);
            slotStats[slotB][7] += (stronger == 0) ? weakGoals : strongGoals;

            // The entry at logSize is read before the lines below overwrite it.
            boolean moreLogged = (matchLog[logSize * 4 + 2] + matchLog[logSize * 4 + 3] > (byte) strongGoals + (byte) weakGoals) ^ playingAtHome;
            matchLog[logSize * 4 + 0] = (byte) slotA;
            matchLog[logSize * 4 + 1] = (byte) slotB;
            matchLog[logSize * 4 + 2] = (byte) ((stronger == 0) ? strongGoals : weakGoals);
            matchLog[logSize * 4 + 3] = (byte) ((stronger == 0) ? weakGoals : strongGoals);
            logSize++;

            // Here the result follows slotA's balance after the match, not the score. Below zero
            // is a loss, above zero a win, and zero depends on moreLogged. A draw is never
            // returned.
            if (competitionId == 3 && stage >= 3 && secondLeg) {
                result = (readShortBE(slotStats[slotA], 5) <= 0
                        && (readShortBE(slotStats[slotA], 5) != 0 || !moreLogged)) ? (byte) 1 : 3;
            } else {
                result = (strongGoals > weakGoals) ? ((stronger == 0) ? (byte) 3 : 1) :
                        ((strongGoals == weakGoals) ? (byte) 2 : ((stronger == 0) ? (byte) 1 : 3));
            }
        } else {
            // One side is the focused slot, so the real score from GameState is applied.
            // GameState.homeTeam's goals belong to the focused slot.
            matchLog[logSize * 4 + 0] = (byte) slotA;
            matchLog[logSize * 4 + 1] = (byte) slotB;
            int goalDiff = readShortBE(slotStats[slotA], 5);
            if (slotA == focusSlot) {
                matchLog[logSize * 4 + 2] = (byte) GameState.homeTeam.score;
                matchLog[logSize * 4 + 3] = (byte) GameState.awayTeam.score;
                goalDiff += GameState.homeTeam.score - GameState.awayTeam.score;
            } else {
                matchLog[logSize * 4 + 3] = (byte) GameState.homeTeam.score;
                matchLog[logSize * 4 + 2] = (byte) GameState.awayTeam.score;
                goalDiff += GameState.awayTeam.score - GameState.homeTeam.score;
            }
            slotStats[slotA][5] = (byte) ((goalDiff & 0xff00) >> 8);
            slotStats[slotA][6] = (byte) (goalDiff & 0xff);
            slotStats[slotA][7] += (slotA == focusSlot) ? goalsFor : goalsAgainst;

            goalDiff = readShortBE(slotStats[slotB], 5);
            if (slotA == focusSlot) {
                goalDiff += GameState.awayTeam.score - GameState.homeTeam.score;
            } else {
                goalDiff += GameState.homeTeam.score - GameState.awayTeam.score;
            }
            slotStats[slotB][5] = (byte) ((goalDiff & 0xff00) >> 8);
            slotStats[slotB][6] = (byte) (goalDiff & 0xff);
            slotStats[slotB][7] += (slotA == focusSlot) ? goalsAgainst : goalsFor;

            logSize++;

            if (competitionId == 3 && stage >= 3 && secondLeg) {
                // A balance of zero or more counts as a win, so there is no draw.
                result = (readShortBE(slotStats[slotA], 5) >= 0) ? (byte) 3 : 1;
            } else {
                // lastResult is the focused slot's result. 4 - lastResult turns it into
                // slotA's view when the focus is slotB: 3 becomes 1 and 2 stays 2.
                result = (byte) ((slotA == focusSlot) ? lastResult : (4 - lastResult));
            }
        }
        return result;
    }

    /**
     * Plays every match of the current stage. From stage 7 on it only clears the log.
     */
    private static void buildPairs() {
        logSize = 0;
        // 64 bytes hold 16 matches of 4 bytes. The group stage logs boardCells / 2 matches, so
        // boardCells must stay at most 32.
        for (int i = 0; i < 64; i++)
            matchLog[i] = -1;

        // Slots form groups of four, and each of the three group stages plays two matches per
        // group, so every pair meets once. Stage 0 plays (0,1) and (2,3), stage 1 plays (0,2) and
        // (1,3), and stage 2 plays (0,3) and (1,2). buildPairMoves lists the same pairs and must
        // stay in step.
        if (stage < 3) {
            for (int i = 0; i < (boardCells / 4); i++) {
                byte result = evaluatePair(i * 4, i * 4 + stage + 1);
                // 5 - result and 1 + result count a win in [2], a draw in [3] and a loss in [4]
                // for each side. A win is worth 3 points and a draw 1 each.
                slotStats[i * 4][5 - result]++;
                slotStats[i * 4 + stage + 1][1 + result]++;

                if (result == 3)
                    slotStats[i * 4][1] += 3;
                else if (result == 2) {
                    slotStats[i * 4][1] += 1;
                    slotStats[i * 4 + stage + 1][1] += 1;
                } else
                    slotStats[i * 4 + stage + 1][1] += 3;

                result = evaluatePair(i * 4 + (4 - stage) / 2, i * 4 + 3 - stage / 2);
                slotStats[i * 4 + (4 - stage) / 2][5 - result]++;
                slotStats[i * 4 + 3 - stage / 2][1 + result]++;

                if (result == 3)
                    slotStats[i * 4 + (4 - stage) / 2][1] += 3;
                else if (result == 2) {
                    slotStats[i * 4 + (4 - stage) / 2][1] += 1;
                    slotStats[i * 4 + 3 - stage / 2][1] += 1;
                } else
                    slotStats[i * 4 + 3 - stage / 2][1] += 3;
            }

            // Groups are ranked after the last group stage, or straight after stage 0 when
            // competitionId is 3 and secondLeg is set. The order is points, then balance,
            // highest first. Group i's top two go to base + 2i and base + 2i + 1, where base is 16
            // for odd boardVariant and 0 otherwise.
            if ((stage == 2 && competitionId != 3) || (stage == 0 && (competitionId == 3 && secondLeg))) {
                for (int i = 0; i < boardCells / 4; i++) {
                    byte[] groupPoints = new byte[4];
                    short[] groupGoalDiff = new short[4];
                    for (int j = 0; j < 4; j++) {
                        groupPoints[j] = slotStats[i * 4 + j][1];
                        groupGoalDiff[j] = readShortBE(slotStats[i * 4 + j], 5);
                    }
                    byte[] order = {0, 1, 2, 3};
                    for (int j = 0; j < 4; j++) {
                        for (int k = j + 1; k < 4; k++) {
                            if (groupPoints[j] < groupPoints[k] || (groupPoints[j] == groupPoints[k] && groupGoalDiff[j] < groupGoalDiff[k])) {
                                byte tmp = groupPoints[j];
                                groupPoints[j] = groupPoints[k];
                                groupPoints[k] = tmp;
                                tmp = order[j];
                                order[j] = order[k];
                                order[k] = tmp;
                                short tmpS = groupGoalDiff[j];
                                groupGoalDiff[j] = groupGoalDiff[k];
                                groupGoalDiff[k] = tmpS;
                            }
                        }
                    }
                    if (i * 4 <= focusSlot && focusSlot <= i * 4 + 3) {
                        // on a full tie the focused slot is moved up to second place
                        if (order[3] + i * 4 == focusSlot) {
                            if (groupPoints[3] == groupPoints[1] && groupGoalDiff[3] == groupGoalDiff[1]) {
                                byte tmp = order[3];
                                order[3] = order[1];
                                order[1] = tmp;
                            }
                        } else if (order[2] + i * 4 == focusSlot) {
                            if (groupPoints[2] == groupPoints[1] && groupGoalDiff[2] == groupGoalDiff[1]) {
                                byte tmp = order[2];
                                order[2] = order[1];
                                order[1] = tmp;
                            }
                        }
                        // knockedOut ends false only when the focused slot finished first or
                        // second in its group.
                        if (order[0] + i * 4 == focusSlot || order[1] + i * 4 == focusSlot)
                            knockedOut = false;
                        else
                            knockedOut = true;
                    }
                    pairOrder[(boardVariant % 2) * 16 + i * 2] = (byte) (order[0] + i * 4);
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + 1] = (byte) (order[1] + i * 4);
                }
                // Runners-up of the first half of the groups swap places with winners of the
                // second half. Example, boardCells 32: positions 1<->8, 3<->10, 5<->12 and 7<->14.
                // Pair (0,1) then becomes winner of group 0 against winner of group 4, and (8,9)
                // becomes their runners-up.
                for (int i = 0; i < boardCells / 8; i++) {
                    byte tmp = pairOrder[(boardVariant % 2) * 16 + i * 2 + 1];
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + 1] = pairOrder[(boardVariant % 2) * 16 + i * 2 + boardCells / 4];
                    pairOrder[(boardVariant % 2) * 16 + i * 2 + boardCells / 4] = tmp;
                }
            }
        } else if (stage < 7) {
            // Stages 3 to 6 play 8, 4, 2 and 1 matches. Pairs are read from the round at
            // groupOffsets[stage - 3], and winner i goes to groupOffsets[stage - 2] + i.
            // knockedOut is cleared only if indexMap[0] goes through.
            knockedOut = true;
            for (int i = 0; i < powerOf(2, 6 - stage); i++) {
                byte winner = evaluatePair(pairOrder[groupOffsets[stage - 3] + i * 2],
                        pairOrder[groupOffsets[stage - 3] + i * 2 + 1]);
                // Only a 3 sends the first slot on. Any other result, a draw included, sends the
                // second.
                if (winner == 3) {
                    pairOrder[groupOffsets[stage - 2] + i] = pairOrder[groupOffsets[stage - 3] + i * 2];
                    if (pairOrder[groupOffsets[stage - 3] + i * 2] == indexMap[0])
                        knockedOut = false;
                } else {
                    pairOrder[groupOffsets[stage - 2] + i] = pairOrder[groupOffsets[stage - 3] + i * 2 + 1];
                    if (pairOrder[groupOffsets[stage - 3] + i * 2 + 1] == indexMap[0])
                        knockedOut = false;
                }
            }
        }
    }

    /**
     * Lists the current stage's pairs and stores the opponent of indexMap[0] in indexMap[1].
     * playingAtHome is !secondLeg when indexMap[0] is listed first and secondLeg when it is
     * second. If indexMap[0] has no match, both keep their old values.
     */
    private static void buildPairMoves() {
        logSize = 0;
        for (int i = 0; i < 64; i++)
            matchLog[i] = -1;

        if (stage < 3) {
            for (int i = 0; i < boardCells >> 2; i++) {
                matchLog[logSize * 4 + 0] = (byte) (i * 4 + 0);
                matchLog[logSize * 4 + 1] = (byte) (i * 4 + stage + 1);
                logSize++;
                matchLog[logSize * 4 + 0] = (byte) (i * 4 + (4 - stage) / 2);
                matchLog[logSize * 4 + 1] = (byte) (i * 4 + 3 - stage / 2);
                logSize++;
            }

            // The search runs only after the whole list is built, so returning early does not
            // shorten it.
            for (int i = 0; i < boardCells >> 1; i++) {
                if (matchLog[i << 2] == indexMap[0]) {
                    indexMap[1] = matchLog[(i << 2) + 1];
                    playingAtHome = (!secondLeg);
                    return;
                }
                if (matchLog[(i << 2) + 1] == indexMap[0]) {
                    indexMap[1] = matchLog[(i << 2) + 0];
                    playingAtHome = secondLeg;
                    return;
                }
            }
        } else if (stage < 7) {
            for (int i = 0; i < powerOf(2, 6 - stage); i++) {
                matchLog[logSize * 4 + 0] = pairOrder[groupOffsets[stage - 3] + i * 2];
                matchLog[logSize * 4 + 1] = pairOrder[groupOffsets[stage - 3] + i * 2 + 1];

                if (matchLog[logSize * 4 + 0] == indexMap[0]) {
                    indexMap[1] = matchLog[logSize * 4 + 1];
                    playingAtHome = (!secondLeg);
                } else if (matchLog[logSize * 4 + 1] == indexMap[0]) {
                    indexMap[1] = matchLog[logSize * 4 + 0];
                    playingAtHome = secondLeg;
                }
                logSize++;
            }
        }
    }

    /**
     * An exponent of zero or below gives 1. powerOf(2, 3) is 8.
     */
    private static int powerOf(int base, int exp) {
        int result = 1;
        for (int i = 0; i < exp; i++)
            result *= base;
        return result;
    }

    private static void resetBoard() {
        stage = 0;
        for (int i = 0; i < slotStats.length; i++) {
            for (int j = 0; j < 8; j++)
                slotStats[i][j] = 0;
            // Only the first slotStats.length entries of pairOrder are reset, so pairOrder must
            // be at least that long.
            pairOrder[i] = -1;
        }
    }

    /**
     * With placeLocked, the entries of two positions are swapped, -1 marking an empty one, and the
     * focus follows its entry. Otherwise value slotA is removed from any position holding it and
     * placed at position slotB.
     */
    private static void swapSlots(byte slotA, byte slotB) {
        byte saved = 0;

        saved = slotTeams[slotB];

        if (placeLocked) {
            if (slotTeams[slotB] == -1 && slotTeams[slotA] == -1)
                return;
            slotTeams[slotB] = slotTeams[slotA];
            slotTeams[slotA] = saved;
            if (slotTeams[slotA] != -1)
                slotStats[slotA][0] = database[slotTeams[slotA]];
            if (focusSlot == slotA || focusSlot == slotB)
                focusSlot = (focusSlot == slotA) ? slotB : slotA;
        } else {
            for (int i = 0; i < boardCells; i++) {
                if (slotTeams[i] == slotA) {
                    slotTeams[i] = -1;
                    saved = 0;
                    if (i == focusSlot)
                        focusSlot = slotB;
                    if (slotTeams[slotB] != -1)
                        freeSlots--;
                }
            }
            slotTeams[slotB] = slotA;
            if (freeSlots == 0)
                focusSlot = slotB;
            // freeSlots grows only when position slotB was empty and slotA was held nowhere.
            if (saved == -1)
                freeSlots++;
        }

        if (slotTeams[slotB] != -1)
            slotStats[slotB][0] = database[slotTeams[slotB]];
        lastCursor = -1;
    }

    /**
     * Without refill, positions 0..31 get entries 0..31, and the cell under the cursor becomes
     * focusSlot and indexMap[0]. With refill, each empty position among the first nCells gets a
     * random set board entry not already dealt.
     */
    private static void setupDeal(boolean refill, int nCells) {
        if (!refill) {
            for (int i = 0; i < 32; i++)
                slotTeams[i] = (byte) i;
            focusSlot = indexMap[0] = board[cursorRow][cursorCol];
        } else {
            for (int i = 0; i < nCells; i++) {
                if (slotTeams[i] == -1) {
                    boolean conflict = false;
                    int total = 0;
                    for (int col = colMin; col <= colMax; col++)
                        for (int row = 0; row < 4; row++)
                            if (board[row][col] != -1) total++;
                    // At least one set, undealt entry must exist for the search below to end.
                    int pickPos = randomRange(0, total - 1);
                    byte pickedTeam = board[pickPos / (colMax - colMin + 1)][((pickPos % (colMax - colMin + 1)) + colMin)];
                    // step to the next entry until one is found that is set and not dealt yet
                    do {
                        conflict = false;
                        for (int j = 0; j < nCells; j++) {
                            if (slotTeams[j] == pickedTeam || (pickedTeam == -1)) {
                                conflict = true;
                                pickPos++;
                                pickPos = pickPos % total;
                                pickedTeam = board[pickPos / (colMax - colMin + 1)][((pickPos % (colMax - colMin + 1)) + colMin)];
                                break;
                            }
                        }
                    } while (conflict);

                    slotTeams[i] = pickedTeam;
                    if (freeSlots == 0)
                        focusSlot = randomRange(0, nCells - 1);
                }
            }
        }
        loadTeamInfo();
        loadTeamNames();
        freeSlots = boardCells;
    }

    private static void clearArrays() {
        for (int i = 0; i < squadGoals.length; i++) squadGoals[i] = 0;
        for (int i = 0; i < squadAssists.length; i++) squadAssists[i] = 0;
        for (int i = 0; i < squadRatings.length; i++) squadRatings[i] = 0;
        for (int i = 0; i < optionFlags.length; i++) optionFlags[i] = 0;
    }

    private static void buildSortedTable() {
        int slotCount = (competitionId <= 3) ? boardCells : (boardCells >> 1);
        int offset = (competitionId <= 3) ? 0 : (boardCells >> 1);
        int focusLocal = focusSlot;
        boolean hasFocus = true;
        if (offset != 0) {
            focusLocal = (focusSlot % offset);
            hasFocus = (currentGroup == (focusSlot / offset));
        }

        int[] tierCount = {0, 0, 0};
        // Table 0 has two rows per slot. With hasFocus set, the focused slot's two rows are left out
        // and 16 rows for it come from squadGoals, giving 2 * slotCount - 2 + 16. Table 1 is likewise
        // slotCount - 1 + 16, and table 2 is 10 rows plus 11 from squadRatings. Example: boardCells 32,
        // competitionId 4 and hasFocus set give 46, 31 and 21 rows.
        tierCount[0] = (slotCount << 1) + (hasFocus ? 14 : 0);
        tierCount[1] = slotCount + (hasFocus ? 15 : 0);
        tierCount[2] = 10 + (hasFocus ? 11 : 0);

        statRankings = new short[3][][];
        statRankings[0] = new short[tierCount[0]][2];
        statRankings[1] = new short[tierCount[1]][2];
        statRankings[2] = new short[tierCount[2]][2];

        // each entry is {value, (slot << 8) | kind}
        for (int k = 0; k < tierCount[0]; k++) {
            // From the focused slot's pair of rows on, the slot read shifts up by one ((k + 2) >>
            // 1), so the focused slot is skipped. The even row gets [7] / 3 + [7] % 3 and the odd
            // row [7] / 3, so [7] = 7 gives 3 and 2.
            if ((k >> 1) >= focusLocal && hasFocus) {
                if (k >> 1 >= focusLocal && k < (slotCount << 1) - 2) {
                    if (k % 2 == 0) {
                        statRankings[0][k][0] = (short) (slotStats[currentGroup * offset + ((k + 2) >> 1)][7] / 3 +
                                slotStats[currentGroup * offset + ((k + 2) >> 1)][7] % 3);
                        statRankings[0][k][1] = (10);
                    } else {
                        statRankings[0][k][0] = (short) (slotStats[currentGroup * offset + ((k + 2) >> 1)][7] / 3);
                        statRankings[0][k][1] = (9);
                    }
                    statRankings[0][k][1] |= (((k + 2) >> 1) << 8);
                } else if (k >= (slotCount << 1) - 2) {
                    statRankings[0][k][1] = (short) (k - ((slotCount << 1) - 2));
                    statRankings[0][k][1] |= (focusLocal << 8);
                    // Kinds 0..15 read squadGoals[0..15]. While hasFocus is set, squadGoals and squadAssists
                    // need 16 entries and squadRatings 11.
                    statRankings[0][k][0] = squadGoals[k - (slotCount << 1) + 2];
                }
            } else {
                if (k % 2 == 0) {
                    statRankings[0][k][0] = (short) (slotStats[currentGroup * offset + (k >> 1)][7] / 3 +
                            slotStats[currentGroup * offset + (k >> 1)][7] % 3);
                    statRankings[0][k][1] = (10);
                } else {
                    statRankings[0][k][0] = (short) (slotStats[currentGroup * offset + (k >> 1)][7] / 3);
                    statRankings[0][k][1] = (9);
                }
                statRankings[0][k][1] |= ((k >> 1) << 8);
            }
        }

        // A byte counter, here and in the table 2 loop, limits a table to 127 rows. With
        // boardCells 32, table 1 holds at most 47.
        for (byte k = 0; k < tierCount[1]; k++) {
            if ((k >= focusLocal) && hasFocus) {
                if ((k >= focusLocal) && k < (slotCount - 1)) {
                    statRankings[1][k][1] = (short) (findRoleIndex(k + 1));
                    statRankings[1][k][1] |= ((k + 1) << 8);
                    // Half of the slot's even table 0 row, rounded up, so 3 gives 2. Reading table
                    // 0 by position only works because it is not sorted yet.
                    statRankings[1][k][0] = (short) (statRankings[0][k << 1][0] / 2 +
                            statRankings[0][k << 1][0] % 2);
                } else if (k >= (slotCount - 1)) {
                    statRankings[1][k][1] = (short) (k - (slotCount - 1));
                    statRankings[1][k][1] |= (focusLocal << 8);
                    statRankings[1][k][0] = (squadAssists[k - (slotCount - 1)]);
                }
            } else {
                statRankings[1][k][1] = (short) (findRoleIndex(k));
                statRankings[1][k][1] |= (k << 8);
                statRankings[1][k][0] = (short) (statRankings[0][k << 1][0] / 2 + statRankings[0][k << 1][0] % 2);
            }
        }

        // Tables are sorted in this order on purpose. Table 1 above was filled from table 0 while
        // it was still in slot order. Table 2 is built inside the k == 2 pass, after tables 0 and
        // 1 are sorted, so it copies keys from their highest-valued rows.
        for (int k = 0; k < 3; k++) {
            if (k == 2) {
                int srcRow = 0;
                for (byte m = 0; m < tierCount[k]; m++) {
                    if (m < 10) {
                        // The first ten rows take 800 plus optionFlags[m] as value, but their keys
                        // come from the five best rows of table 0, then of table 1. Rows whose
                        // slot is focusLocal are skipped, and srcRow restarts at 0 when the source table
                        // changes.
                        statRankings[2][m][0] = (short) (optionFlags[m] + 800);
                        if (m == 5)
                            srcRow = 0;
                        // skip entries that belong to the focused slot
                        while (((statRankings[m < 5 ? 0 : 1][srcRow][1] & 0xff00) >> 8) == focusLocal)
                            srcRow++;
                        statRankings[2][m][1] = statRankings[m < 5 ? 0 : 1][srcRow][1];
                        srcRow++;
                    } else {
                        statRankings[2][m][1] = (short) (m - 10);
                        statRankings[2][m][1] |= (focusLocal << 8);
                        statRankings[2][m][0] = (squadRatings[m - 10]);
                    }
                }
            }
            // Exchange sort, highest value first. The strict < never swaps two equal values with
            // each other.
            for (int m = 0; m < tierCount[k]; m++) {
                for (int n = m + 1; n < tierCount[k]; n++) {
                    if (statRankings[k][m][0] < statRankings[k][n][0]) {
                        short[] aux = statRankings[k][m];
                        statRankings[k][m] = statRankings[k][n];
                        statRankings[k][n] = aux;
                    }
                }
            }
        }
    }

    private static byte[] buffer;
    public static RecordStore recordStore;
    // round-robin table: schedule[a][b] is the round in which a meets b
    private static byte[][] schedule;

    /**
     * In modes up to 3 the team byte is a global index (countryOffset 0); in group modes it is
     * local to the group and is offset by currentGroup * boardCells / 2.
     */
    /**
     * All game state is static, so one tournament exists per running app; writeTournamentBuffer copies most
     * of these fields byte by byte.
     */
    private static void drawStatistics() {
        int stride = competitionId <= 3 ? boardCells : boardCells >> 1;
        int countryOffset = competitionId <= 3 ? 0 : boardCells >> 1;
        drawCharacterLabel(26, 30, getString(140 + flickPhase - 1), 1, 1, false, false);
        drawPanel(2, 47, 123, 75, panelCorner, panelColor, 1);
        drawLocalizedBox(182, 2, 109, 123, 11);
        if (competitionId > 3) {
            Entity.dialog.resetFrame();
            drawMirroredPair(64, 70, 55, 1);
        }
        drawMirroredPair(64, 80, 40, 0);
        String[] headers = {getString(138), getString(139), getString(143 + flickPhase - 1)};
        for (int col = 0; col < 3; col++) {
            drawText(graphics, headers[col], 30 + col * 34 - 2 + (col == 2 ? 6 : 0), 54, 1, 1, 0);
        }
        for (int row = 0; row < 4; row++) {
            int team = (statRankings[flickPhase - 1][row + cursorSubRow][1] & 0xff00) >> 8;
            // the player's team blinks
            if (currentGroup * stride + team != focusSlot || frameCounter % 10 < 5) {
                drawFramedBadge(graphics, slotTeams[currentGroup * countryOffset + team], 10, 64 + row * 12);
            }
            drawText(graphics, new StringBuffer().append("").append(row + 1 + cursorSubRow).toString(), 30, 64 + row * 12, 1, 1, 0);
            byte country = slotTeams[currentGroup * countryOffset + team];
            int player = statRankings[flickPhase - 1][row + cursorSubRow][1] & 0xff;
            drawText(graphics, new StringBuffer().append("").append(getPlayerName(country, player)).toString(), 63, 64 + row * 12, 1, 1, 0);
            String value = String.valueOf(statRankings[flickPhase - 1][row + cursorSubRow][0]);
            if (flickPhase == 3) {
                // shown with two decimals
                int fraction = statRankings[flickPhase - 1][row + cursorSubRow][0] % 100;
                value = String.valueOf(new StringBuffer().append(statRankings[flickPhase - 1][row + cursorSubRow][0] / 100).append(".")
                        .append(fraction == 0 ? "0" : "").append(fraction).toString());
            }
            drawText(graphics, value, 102, 64 + row * 12, 1, 1, 0);
        }
    }

    /**
     * A group is count consecutive slotStats rows starting at currentGroup * count. Only four rows
     * are drawn, so cursorSubRow + 3 must stay below count.
     */
    private static void drawGroupTable() {
        int count = gameMode == 1 ? 4 : boardCells >> 1;
        byte[] order = new byte[count];
        for (int i = 0; i < count; i++) {
            order[i] = (byte) i;
        }
        byte[] points = new byte[count];
        short[] goals = new short[count];
        for (int i = 0; i < count; i++) {
            points[i] = slotStats[currentGroup * count + i][1];
            goals[i] = readShortBE(slotStats[currentGroup * count + i], 5);
        }
        // sort by points, then by the short value
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (points[i] < points[j] || points[i] == points[j] && goals[i] < goals[j]) {
                    byte tmpPoints = points[i];
                    points[i] = points[j];
                    points[j] = tmpPoints;
                    byte tmpOrder = order[i];
                    order[i] = order[j];
                    order[j] = tmpOrder;
                    short tmpGoals = goals[i];
                    goals[i] = goals[j];
                    goals[j] = tmpGoals;
                }
            }
        }
        // 65 is 'A', so group 0 is titled "A" and group 1 "B".
        drawCharacterLabel(26, 30, new StringBuffer().append(getString(competitionId > 3 ? 20 : 106)).append(" ").append((char) (65 + currentGroup)).toString(), 1,
                1, false, false);
        graphics.setClip(0, 0, 128, 149);
        drawPanel(2, 47, 123, 70, panelCorner, panelColor, 1);
        if (menuScreen == 126) {
            graphics.setColor(0);
            graphics.fillRect(3, 47 + panelCorner + 1, 122, 25);
            graphics.setColor(16776960);
            graphics.fillRect(4, 47 + panelCorner + 2, 120, 23);
        }
        if (stage > 0) {
            drawPanel(2, 47, 123, 77, panelCorner, panelColor, 1);
            drawLocalizedBox(182, 2, 112, 123, 11);
        }
        drawMirroredPair(64, 70, 56, 1);
        graphics.setColor(0);
        for (int col = 0; col < 6; col++) {
            drawLocalizedText(graphics, 100 + col, 30 + col * 17 - 5, 54, 1, 1, 0);
        }
        // scroll so that the player's team is visible
        if (gameMode == 2 && frameCounter == 1) {
            for (int i = 0; i < count; i++) {
                if (focusSlot == order[i]) {
                    cursorSubRow = i;
                    break;
                }
            }
            if (cursorSubRow > count - 4) {
                cursorSubRow = count - 4;
            }
        }
        for (int row = 0; row < 4; row++) {
            int y = 64 + row * 12 + 2;
            if (currentGroup * count + order[row + cursorSubRow] != focusSlot || frameCounter % 10 < 5) {
                drawFramedBadge(graphics, slotTeams[currentGroup * count + order[row + cursorSubRow]], 10, y);
            }
            drawText(graphics, new StringBuffer().append("").append(row + 1 + cursorSubRow).toString(), 26, y, 1, 1, 0);
            for (int col = 1; col < 5; col++) {
                drawText(graphics, new StringBuffer().append("").append(slotStats[currentGroup * count + order[row + cursorSubRow]][col]).toString(), 26 + col * 17,
                        y, 1, 1, 0);
            }
            short goalValue = readShortBE(slotStats[currentGroup * count + order[row + cursorSubRow]], 5);
            drawText(graphics, new StringBuffer().append("").append(goalValue).toString(), 110, y, 1, 1, 0);
        }
    }

    /**
     * Even boardVariant shows pairOrder[0..15], eight per side; odd shows pairOrder[16..23], four per
     * side at double spacing, and skips the first-stage lines.
     */
    private static void drawBracket() {
        int half = boardVariant % 2;
        for (int i = 0; i < 8 / (1 + half); i++) {
            int y = 13 + 8 * (1 + half) + i * (13 + half * 13);
            int leftX = -2 + half * 6;
            graphics.setClip(0, 0, 128, 149);
            drawText(graphics, teamCodes[slotTeams[pairOrder[half * 16 + i]]], leftX + 4, y, 1, 0, 0);
            if (pairOrder[half * 16 + i] != indexMap[0] || frameCounter % 10 < 5) {
                drawFramedBadge(graphics, slotTeams[pairOrder[half * 16 + i]], leftX + 23, y);
            }
            int rightX = 129 - half * 6;
            graphics.setClip(0, 0, 128, 149);
            drawText(graphics, teamCodes[slotTeams[pairOrder[half * 16 + i + 8 / (1 + half)]]], rightX - 19, y, 1, 0, 0);
            if (pairOrder[half * 16 + i + 8 / (1 + half)] != indexMap[0] || frameCounter % 10 < 5) {
                drawFramedBadge(graphics, slotTeams[pairOrder[half * 16 + i + 8 / (1 + half)]], rightX - 31, y);
            }
        }
        graphics.setClip(0, 0, 128, 149);
        // bracket lines: red for the player's path, yellow for played, grey for pending
        for (int level = 4; level > 0; level--) {
            if (boardVariant != 1 || level != 4) {
                for (int j = 0; j < 2 << level - 1; j++) {
                    int dir = j % 4 <= 1 ? 1 : -1;
                    int side;
                    int sign = (side = j % 2) * 2 - 1;
                    if (stage > 6 - level) {
                        if (level == 1) {
                            if (pairOrder[28 + side] == indexMap[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else if (pairOrder[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * hitBoxes[level - 1] + j / 2] == indexMap[0]) {
                            graphics.setColor(16723968);
                        } else {
                            graphics.setColor(16776960);
                        }
                    } else {
                        graphics.setColor(3368550);
                    }
                    int startPos = 10 * (hitBoxes[4 - level] - 1) + j / 2 * hitBoxes[4 + (4 - level)];
                    int endPos = 10 * (hitBoxes[4 - (level - 1)] - 1) + j / 2 / 2 * hitBoxes[4 + (4 - (level - 1))];
                    // Scales slot positions by 13/18 in integer steps, e.g. position 10 gives 1300
                    // / 18 = 72, then 7.
                    int startY = startPos * 13 * 10 / 18 / 10;
                    int endY = endPos * 13 * 10 / 18 / 10;
                    for (int k = 0; k < 1; k++) {
                        graphics.drawLine(-2 + 131 * side - 35 * sign - 6 * (4 - level) * sign, 25 + startY + k * dir,
                                -2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign, 25 + startY + k * dir);
                    }
                    if (level != 1) {
                        // The joining line is lit only when the team in the next-stage slot came
                        // from this slot and that stage has been played (stage > 7 - level).
                        if (pairOrder[16 + (4 - level) * (10 - 2 * (4 - level)) + side * hitBoxes[level - 2] + j / 2 / 2]
                                == pairOrder[(4 - level) * (10 - 2 * (4 - level)) * 2 + side * hitBoxes[level - 1] + j / 2]
                                && stage > 6 - level + 1) {
                            if (pairOrder[16 + (4 - level) * (10 - 2 * (4 - level)) + side * hitBoxes[level - 2] + j / 2 / 2] == indexMap[0]) {
                                graphics.setColor(16723968);
                            } else {
                                graphics.setColor(16776960);
                            }
                        } else {
                            graphics.setColor(3368550);
                        }
                        for (int k = 0; k < 1; k++) {
                            graphics.drawLine(-2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign + k * sign, 25 + startY,
                                    -2 + 131 * side - 35 * sign - 6 * (4 - level + 1) * sign + k * sign, 25 + endY);
                        }
                    }
                }
            }
        }
        drawTextBox(getString(182), 1, 126, 126, 11);
        // Picks a cup frame per competitionId, which must be 0 to 5; the 20x22 clip shows one 20-pixel
        // frame of the strip, e.g. frame 3 draws the image at x = -6.
        int frame = (new int[]{4, 4, 3, 1, 0, 2})[competitionId];
        graphics.setClip(54, 64, 20, 22);
        graphics.drawImage(backgroundImage, 54 - frame * 20, 64, 0);
    }

    /**
     * Keeps nine unlock flags, one byte each with 1 meaning set, in record 1 of "lockinfo".
     * Exceptions are swallowed, so a failed load leaves cheatTimer unchanged.
     */
    private static void storeUnlocks(boolean save) {
        try {
            byte[] data = new byte[9];
            recordStore = RecordStore.openRecordStore("lockinfo", true);
            if (save) {
                for (int i = 0; i < 9; i++) {
                    if ((cheatTimer & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                recordStore.setRecord(1, data, 0, data.length);
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, data, 0);
                // Cleared only after the record was read, so bits not set in the record are
                // dropped.
                cheatTimer = 0;
                for (int i = 0; i < 9; i++) {
                    if (data[i] == 1) {
                        cheatTimer |= 1 << i;
                    }
                }
            } else {
                // Loading from an empty store writes the current mask as the first record, so
                // later saves can use setRecord on record 1.
                for (int i = 0; i < 9; i++) {
                    if ((cheatTimer & 1 << i) != 0) {
                        data[i] = 1;
                    } else {
                        data[i] = 0;
                    }
                }
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Items 44 to 52 map to bits 0 to 8 of cheatTimer, e.g. item 46 checks bit 2, and a set bit
     * means locked; every other item counts as unlocked.
     */
    private static boolean isLocked(int item) {
        if (item >= 44 && item < 53 && (cheatTimer & 1 << item - 44) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Fixed 426-byte layout: 0 stage, 1 player team, 2 team count, 3-258 32 team rows of 8 bytes,
     * 259-290 pairOrder, 291 duration index, 292 difficulty2, 293-324 countries, 325-327 option flags,
     * 328-329 last result, 330-339 extra bytes, 340-371 and 372-403 16 shorts each, 404-425 11
     * shorts. readTournamentBuffer must use the same offsets.
     */
    private static void writeTournamentBuffer() {
        saveBuffer[0] = (byte) stage;
        saveBuffer[1] = (byte) focusSlot;
        saveBuffer[2] = (byte) boardCells;
        for (int i = 0; i < 32; i++) {
            System.arraycopy(slotStats[i], 0, saveBuffer, 3 + i * 8, 8);
        }
        System.arraycopy(pairOrder, 0, saveBuffer, 259, 32);
        saveBuffer[291] = (byte) durationIndex;
        saveBuffer[292] = (byte) difficulty2;
        for (int i = 0; i < 32; i++) {
            saveBuffer[293 + i] = slotTeams[i];
        }
        if (knockedOut) {
            saveBuffer[325] = 1;
        } else {
            saveBuffer[325] = 0;
        }
        saveBuffer[326] = lastResult;
        saveBuffer[327] = (byte) (secondLeg ? 1 : 0);
        saveBuffer[328] = (byte) firstLegHomeScore;
        saveBuffer[329] = (byte) firstLegAwayScore;
        for (int i = 0; i < 10; i++) {
            saveBuffer[330 + i] = optionFlags[i];
        }
        // shorts are stored low byte first
        for (int i = 0; i < 16; i++) {
            saveBuffer[340 + 2 * i] = (byte) (squadGoals[i] & 0xff);
            saveBuffer[340 + 2 * i + 1] = (byte) ((squadGoals[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 16; i++) {
            saveBuffer[372 + 2 * i] = (byte) (squadAssists[i] & 0xff);
            saveBuffer[372 + 2 * i + 1] = (byte) ((squadAssists[i] & 0xff00) >> 8);
        }
        for (int i = 0; i < 11; i++) {
            saveBuffer[404 + 2 * i] = (byte) (squadRatings[i] & 0xff);
            saveBuffer[404 + 2 * i + 1] = (byte) ((squadRatings[i] & 0xff00) >> 8);
        }
    }

    /**
     * Reads the offsets written by writeTournamentBuffer. boardCells is set before allocateSchedule uses
     * it; competitionId is not saved, so it must already be set for the schedule to be rebuilt.
     */
    private static void readTournamentBuffer() {
        stage = saveBuffer[0];
        indexMap[0] = focusSlot = saveBuffer[1];
        boardCells = saveBuffer[2];
        for (int i = 0; i < 32; i++) {
            System.arraycopy(saveBuffer, 3 + i * 8, slotStats[i], 0, 8);
        }
        System.arraycopy(saveBuffer, 259, pairOrder, 0, 32);
        durationIndex = saveBuffer[291];
        // Minutes to milliseconds, e.g. 5 gives 300000; the saved index must be valid for
        // durationMinutes.
        matchDurationMs = durationMinutes[durationIndex] * 60 * 1000;
        difficulty2 = saveBuffer[292];
        for (int i = 0; i < 32; i++) {
            slotTeams[i] = saveBuffer[293 + i];
        }
        knockedOut = saveBuffer[325] == 1;
        lastResult = saveBuffer[326];
        secondLeg = saveBuffer[327] == 1;
        firstLegHomeScore = saveBuffer[328];
        firstLegAwayScore = saveBuffer[329];
        for (int i = 0; i < 10; i++) {
            optionFlags[i] = saveBuffer[330 + i];
        }
        for (int i = 0; i < 16; i++) {
            squadGoals[i] = (short) (saveBuffer[340 + 2 * i] & 0xff);
            // The high byte is sign extended before the or, so a stored -2 (FE, FF) gives 254 |
            // 0xFFFFFF00, which the compound assignment narrows back to -2.
            squadGoals[i] |= saveBuffer[340 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 16; i++) {
            squadAssists[i] = (short) (saveBuffer[372 + 2 * i] & 0xff);
            squadAssists[i] |= saveBuffer[372 + 2 * i + 1] << 8;
        }
        for (int i = 0; i < 11; i++) {
            squadRatings[i] = (short) (saveBuffer[404 + 2 * i] & 0xff);
            squadRatings[i] |= saveBuffer[404 + 2 * i + 1] << 8;
        }
        if (competitionId > 3) {
            // The schedule is not saved; buildSchedule rebuilds the same table from the same
            // boardCells.
            allocateSchedule();
            buildSchedule();
        }
        defenceLevel = 5;
        attackLevel = 5;
        stylePreset = 2;
    }

    private static void storeGame(boolean save, String storeName) {
        try {
            if (competitionId <= 3) {
                // Both branches allocate 426 bytes, the exact size of the layout; the buffer lives
                // only for this call.
                saveBuffer = new byte[426];
            } else {
                saveBuffer = new byte[426];
            }
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (save) {
                // Record 1 is overwritten once it exists; the first save adds it, and RecordStore
                // gives the first record id 1.
                if (recordStore.getNumRecords() > 0) {
                    writeTournamentBuffer();
                    recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    writeTournamentBuffer();
                    recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, saveBuffer, 0);
                readTournamentBuffer();
                // Set only when a record was read; with an empty store the current state is left
                // as it is.
                hasCards = true;
            }
            recordStore.closeRecordStore();
            saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One table sized for half the teams serves both groups; ranking covers all teams.
     */
    private static void allocateSchedule() {
        schedule = new byte[boardCells >> 1][boardCells >> 1];
        ranking = new byte[boardCells];
    }

    /**
     * Clears all eight bytes of the first boardCells rows only, and restarts at stage 0.
     */
    private static void resetStats() {
        stage = 0;
        for (int i = 0; i < boardCells; i++) {
            for (int j = 0; j < 8; j++) {
                slotStats[i][j] = 0;
            }
        }
    }

    /**
     * Only the first boardCells entries are set to -1; the rest keep their values.
     */
    private static void resetCountries() {
        for (int i = 0; i < boardCells; i++) {
            slotTeams[i] = -1;
        }
    }

    /**
     * Fills only the upper triangle, so schedule[a][b] with a < b is the round, 1 to size - 1, in
     * which a meets b; both groups share the table. With size 4 this gives round 1: 0-1, 2-3;
     * round 2: 0-2, 1-3; round 3: 0-3, 1-2.
     */
    private static void buildSchedule() {
        int size = boardCells >> 1;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                schedule[i][j] = 0;
            }
        }
        // Team 0 meets team col in round col; every later row is derived from this one.
        for (byte col = 1; col < size; col++) {
            schedule[0][col] = col;
        }
        for (byte row = 1; row < size - 1; row++) {
            for (int col = row + 1; col < size; col++) {
                // Start one round after the entry in the row above, and skip rounds in which team
                // row already meets a lower-numbered team (column row above it).
                byte roundNumber = (byte) (schedule[row - 1][col] + 1);
                int found = 0;
                while (found == 0) {
                    if (roundNumber > size - 1) {
                        // Wraps past the last round, e.g. 4 with size 4 becomes 1.
                        roundNumber -= size - 1;
                    }
                    int taken = 0;
                    for (int k = 0; k < row; k++) {
                        if (schedule[k][row] == roundNumber) {
                            taken = 1;
                            roundNumber++;
                            break;
                        }
                    }
                    if (taken == 0) {
                        found = 1;
                    }
                }
                schedule[row][col] = roundNumber;
            }
        }
    }

    /**
     * Each match takes four bytes of matchLog, and only the first two (home, away) are written;
     * size / 2 matches per group in two groups fill exactly boardCells * 2 entries.
     */
    private static void prepareRound() {
        for (int i = 0; i < boardCells * 2; i++) {
            matchLog[i] = -1;
        }
        int match = 0;
        for (int group = 0; group < 2; group++) {
            for (int home = 0; home < boardCells >> 1; home++) {
                for (int away = 0; away < boardCells >> 1; away++) {
                    if (schedule[home][away] == stage + 1) {
                        matchLog[4 * match] = (byte) (group == 0 ? home : home + 16);
                        matchLog[4 * match + 1] = (byte) (group == 0 ? away : away + 16);
                        // If the player's team has no fixture this round, indexMap[1] keeps its
                        // previous value and loadTeam loads that team.
                        if (matchLog[match * 4] == indexMap[0]) {
                            indexMap[1] = matchLog[match * 4 + 1];
                            playingAtHome = true;
                        } else if (matchLog[match * 4 + 1] == indexMap[0]) {
                            indexMap[1] = matchLog[match * 4];
                            playingAtHome = false;
                        }
                        match++;
                    }
                }
            }
        }
        loadTeam(1, slotTeams[indexMap[1]], 0);
    }

    /**
     * Plays every fixture whose schedule entry equals stage, while prepareRound picks stage + 1,
     * so stage must be advanced between the two. Second-group teams start at index 16.
     */
    private static void applyResults() {
        logSize = 0;
        int size = boardCells >> 1;
        for (int group = 0; group < 2; group++) {
            int offset = group == 0 ? 0 : 16;
            for (int home = 0; home < size; home++) {
                for (int away = 0; away < size; away++) {
                    if (schedule[home][away] == stage) {
                        // Result 3 is a home win, 2 a draw, anything else an away win: 3 bumps
                        // home column 2 and away column 4, 2 bumps column 3 for both, otherwise
                        // home column 4 and away column 2.
                        byte result = evaluatePair(home + offset, away + offset);
                        slotStats[home + offset][5 - result]++;
                        slotStats[away + offset][1 + result]++;
                        // 3 points for a win, 1 each for a draw
                        if (result == 3) {
                            slotStats[home + offset][1] += 3;
                        } else if (result == 2) {
                            slotStats[home + offset][1]++;
                            slotStats[away + offset][1]++;
                        } else {
                            slotStats[away + offset][1] += 3;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ranks each group on its own, by points and then by the short at column 5; the second group's
     * range starts at 16, as in prepareRound. The three arrays are swapped together so ranking
     * stays in step with its keys.
     */
    private static void sortRanking() {
        int size = boardCells >> 1;
        byte[] points = new byte[boardCells];
        short[] goals = new short[boardCells];
        for (int i = 0; i < boardCells; i++) {
            ranking[i] = (byte) i;
            points[i] = slotStats[i][1];
            goals[i] = readShortBE(slotStats[i], 5);
        }
        for (int group = 0; group < 2; group++) {
            for (int i = group == 0 ? 0 : 16; i < size + (group == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < size + (group == 0 ? 0 : 16); j++) {
                    if (points[i] < points[j] || points[i] == points[j] && goals[i] < goals[j]) {
                        byte tmpPoints = points[i];
                        points[i] = points[j];
                        points[j] = tmpPoints;
                        byte tmpTeam = ranking[i];
                        ranking[i] = ranking[j];
                        ranking[j] = tmpTeam;
                        short tmpGoals = goals[i];
                        goals[i] = goals[j];
                        goals[j] = tmpGoals;
                    }
                }
            }
        }
        // bestIndex is an index into ranking, so for a team in the second group it counts from
        // 16.
        for (int i = 0; i < boardCells; i++) {
            if (ranking[i] == indexMap[0]) {
                bestIndex = i;
            }
        }
    }

    // Copies the persistent state into the save buffer.
    /**
     * All game state is static. The instance fields only track which music should resume after the app
     * is hidden.
     */
    private static void writeSettingsBuffer() {
        // Layout (must match readSettingsBuffer): 0-281 card costs, 282 last slot, 283-294 card
        // options, 295 focus, 296-297 sound and vibration, 298-305 match settings. When
        // returnScreen is 120, bytes 0-295 keep whatever the buffer already held.
        if (returnScreen != 120) {
            for (int i = 0; i < 282; i++) {
                settingsBuffer[i] = teamRecords[i];
            }
            settingsBuffer[282] = (byte) lastSaveSlot;
            System.arraycopy(trophyRoom, 0, settingsBuffer, 283, 12);
            settingsBuffer[295] = (byte) focusIndex;
        }
        settingsBuffer[296] = (byte) (hasExtraA ? 1 : 0);
        settingsBuffer[297] = (byte) (radarShown ? 1 : 0);
        // While dirty is set, bytes 298-305 are left as they are, so an interrupted match does not
        // overwrite the stored settings.
        if (dirty) {
            return;
        }
        // Each value is narrowed to a signed byte, so anything above 127 reads back negative:
        // (byte) 200 is read back as -56.
        settingsBuffer[298] = (byte) difficulty2;
        settingsBuffer[299] = (byte) durationIndex;
        settingsBuffer[300] = (byte) (exitRequested ? 1 : 0);
        settingsBuffer[301] = (byte) stadium;
        settingsBuffer[302] = (byte) weatherType;
        settingsBuffer[303] = (byte) timeOfDay;
        settingsBuffer[304] = (byte) ballColor;
        settingsBuffer[305] = (byte) rankIndex;
    }

    // Restores the persistent state from the save buffer.
    private static void readSettingsBuffer() {
        for (int i = 0; i < 282; i++) {
            teamRecords[i] = settingsBuffer[i];
        }
        lastSaveSlot = settingsBuffer[282];
        System.arraycopy(settingsBuffer, 283, trophyRoom, 0, 12);
        focusIndex = settingsBuffer[295];
        hasExtraA = settingsBuffer[296] == 1;
        radarShown = settingsBuffer[297] == 1;
        // Mirrors the dirty check in writeSettingsBuffer, so an interrupted match keeps its current
        // settings instead of loading the stored ones.
        if (dirty) {
            return;
        }
        difficulty2 = settingsBuffer[298];
        durationIndex = settingsBuffer[299];
        exitRequested = settingsBuffer[300] == 1;
        stadium = settingsBuffer[301];
        weatherType = settingsBuffer[302];
        timeOfDay = settingsBuffer[303];
        ballColor = settingsBuffer[304];
        rankIndex = settingsBuffer[305];
    }

    private static void saveOrLoad(boolean save) {
        try {
            if (save) {
                recordStore = RecordStore.openRecordStore("game_sav", true);

                writeSettingsBuffer();
                // setRecord needs record 1 to exist. The load path creates it on first run,
                // because the first record added to a new store gets id 1, so a load must happen
                // before the first save.
                recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
            } else {
                recordStore = RecordStore.openRecordStore("game_sav", true);
                if (recordStore.getNumRecords() > 0) {
                    // settingsBuffer must be at least as long as the stored record, or getRecord
                    // throws and the load is silently dropped.
                    recordStore.getRecord(1, settingsBuffer, 0);
                    readSettingsBuffer();
                } else {
                    writeSettingsBuffer();
                    recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
                }
            }

            // Any exception skips this close and is discarded with no retry.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void storeSlotAndSave() {
        int slot = competitionId;
        // Two bytes per slot in the 12-byte trophyRoom, so slot must be 0-5. For example, slot 3
        // writes bytes 6 and 7, which land at 289 and 290 in the save buffer.
        trophyRoom[slot * 2] = 1;
        trophyRoom[slot * 2 + 1] = slotTeams[indexMap[0]];
        lastSaveSlot = slot;
        saveOrLoad(true);
    }

    private static void updateCheatMode() {

        if (!cheatActivated) {
            if (frameCounter == 1) {
                cheatIndex = 0;
            }

            // The match is tested before the any-key check, so the correct key advances the
            // sequence instead of resetting it. A wrong key restarts the sequence from 0.
            if (isKeyPressed(cheatSequence[cheatIndex])) {
                cheatIndex++;
            } else if (isAnyKeyDown()) {
                cheatIndex = 0;
            }

            // Once the whole sequence is entered, the flag stops the lookup above, which would
            // otherwise index one past the end.
            if (cheatIndex == cheatSequence.length) {
                cheatActivated = true;
            }
        }

        if (cheatActivated) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(16777215);
            graphics.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void updateDebugMenu() {
        // The debug menu is only available while GameState.state is 0.
        if (GameState.state != 0) {
            return;
        }

        if (isKeyPressed(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                drawPanels = true;
            }
        }

        if (debugMenuOpen) {
            clearScreen(0);
            graphics.setColor(16777215);
            graphics.drawString(getString(392), 0, 0, 0);
            graphics.drawString(getString(393), 0, 24, 0);
            graphics.drawString(getString(394), 0, 36, 0);
            graphics.drawString(getString(395), 0, 48, 0);
            graphics.drawString(getString(396), 0, 60, 0);

            // Forces a 3-0, 0-0 or 0-3 result with matchPeriod 99 and ends the match at once.
            if (isKeyPressed(64)) {
                GameState.homeTeam.score = 3;
                GameState.awayTeam.score = 0;
                matchPeriod = 99;
                nextStep();
                debugMenuOpen = false;
            } else if (isKeyPressed(256)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 0;
                matchPeriod = 99;
                nextStep();
                debugMenuOpen = false;
            } else if (isKeyPressed(4)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 3;
                matchPeriod = 99;
                nextStep();
                debugMenuOpen = false;
            }

            // Panels are flagged for redraw whenever the menu closes, because it cleared the whole
            // screen.
            if (!debugMenuOpen) {
                drawPanels = true;
            }
        }
    }

    private static void updateUnlockCombo() {
        if (!unlockActivated) {

            if (frameCounter == 1) {
                unlockIndex = 0;
            }

            // Fixed four-key combo. A key outside the expected step resets the progress to 0.
            if ((unlockIndex == 0 && isKeyPressed(1024))
                    || (unlockIndex == 1 && isKeyPressed(128))
                    || (unlockIndex == 2 && isKeyPressed(2))
                    || (unlockIndex == 3 && isKeyPressed(1024))) {
                unlockIndex++;
            } else if (isAnyKeyDown()) {
                unlockIndex = 0;
            }

            // cheatTimer restarts at 0 on activation.
            if (unlockIndex == 4) {
                unlockActivated = true;
                cheatTimer = 0;
            }
        }
        if (unlockActivated) {
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(16777215);
            graphics.drawString(getString(401), 0, 180, 0);
        }
    }

    public final void hideNotify() {
        hidden = true;
        keysDown = 0;

        // Being hidden during mode 4 or mode 2/50 leaves the match, and dirty then makes save and
        // load skip the match settings.
        if (mode == 4 || (mode == 2 && menuScreen == 50)) {

            if (mode == 2 && menuScreen == 50) {
                gameOver = true;
            } else {

                setScreen(2);
            }

            setMenuScreen(3);
            dirty = true;
        }
        try {
            // Only tracks 8, 0, 6 and 5 are remembered, and a resume is requested only if the
            // track was actually playing.
            if (currentMusic == 8
                    || currentMusic == 0
                    || currentMusic == 6
                    || currentMusic == 5
            ) {
                if (soundPlayers[currentMusic].getState() == Player.STARTED) {
                    resumeNeeded = true;
                }
                resumeState = currentMusic;
            }
            stopCurrentPlayer();
        } catch (Exception e) {
        }

        // Input is cleared so that keys held when the app was hidden are not seen later. The same
        // is done on show.
        resetInput();
        System.gc();
    }

    public final void showNotify() {
        hidden = false;
        if (mode == 5 && !firstLoad) {
            dialogClosing = true;
        }
        needsRedraw = true;
        currentGroup = 0;

        if (menuScreen == 101) {
            gameStage = 0;
            scrollOffset = 0;
        }

        squadScroll = 0;
        if (mode == 1) {
            currentGroup = 1;
        }
        if ((mode == 2 && (menuScreen == 124 || menuScreen == 53) && currentGroup == 0) || mode == 9) {
            currentGroup = 1;
        }
        System.gc();
        // Only track 8 is restarted, and not in mode 6. The title music is reloaded before it
        // plays. The flag is cleared in every case, so other remembered tracks stay silent.
        if (resumeNeeded) {
            if (resumeState == 8 && mode != 6) {
                releaseMusic();
                loadMusic();
                playTrack(resumeState);
            }
            resumeNeeded = false;

        }
        resetInput();
    }

    private static void loadMenuResources() {
        try {
            if (menuIcons == null) {

                // Slots 0-2 are loaded lazily per page and freed when the page is left. Slots 5-8
                // are indexed as 4+entry for the whole-game list (entry 4 uses icon0). Slots 9-12
                // are indexed as 8+entry for the bonus list.
                menuIcons = new Image[13];
                menuIcons[3] = Image.createImage("/logo.png");
                menuIcons[4] = Image.createImage("/logo_sports.png");
                menuIcons[5] = Image.createImage("/icon1.png");
                menuIcons[6] = Image.createImage("/icon2.png");
                menuIcons[7] = Image.createImage("/icon3.png");
                menuIcons[8 + 0] = Image.createImage("/icon0.png");
                menuIcons[9 + 0] = Image.createImage("/icon4.png");
                menuIcons[9 + 1] = Image.createImage("/icon5.png");
                if (altIconSet) {
                    menuIcons[9 + 2] = Image.createImage("/icon7.png");
                } else {
                    menuIcons[9 + 2] = Image.createImage("/icon6.png");
                }

                menuIcons[9 + 3] = Image.createImage("/icon0.png");
            }
            if (gameIndexMap == null) {
                gameIndexMap = new int[4];
            }
            if (bonusIndexMap == null) {
                bonusIndexMap = new int[4];
            }

            for (int i = 0; i < 3; i++) {
                if (storeUrls[i] != null && storeUrls[i].compareTo("DEL") == 0) {
                    pageEnabled[i] = 1;
                }
            }
            // countValidUrls already returns the skip-flag value: 1 when the list has no usable
            // entry.
            pageEnabled[3] = countValidUrls(wholeGameUrls);
            pageEnabled[4] = countValidUrls(bonusSiteUrls);
            // Page 5 is shown only when its URL is set, is not "DEL" and contains string 362.
            pageEnabled[5] = (storeUrls[5] != null && storeUrls[5].compareTo("DEL") != 0 && storeUrls[5].indexOf(getString(362)) >= 0) ? 0 : 1;
            pageEnabled[6] = (storeUrls[6] != null && storeUrls[6].compareTo("DEL") == 0) ? 1 : 0;
            // False only when exactly one page is shown. With no page shown, it is true.
            bannerVisible = hasMultiplePages(pageEnabled);

            if (bannerView == null) {
                bannerView = new Sprite();
                bannerView.loadFlags = 12;
                bannerView.load(getString(361));
            }

            drawMenuPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        storeTick++;
    }

    private static void drawMenuPage() {
        // A skipped page advances the page by one and draws nothing this frame. The next frame
        // tries the new page.
        if (pageEnabled[menuPage] == 1) {
            menuPage++;
            return;
        }

        // Cycles 0-4. The warning overlays below are hidden only when it is 0, so they blink on
        // for four frames out of five.
        blinkPhase = (blinkPhase + 1) % 5;

        graphics.setClip(0, 0, 128, 149);

        // 38 two-pixel bands grow outwards from y=74 and cover from y=-2 to 150, the full
        // 149-pixel height. Blue fades from 240 down to 18. Page 5 fades from (152,163) down to
        // (4,15).
        for (int i = 0; i <= 37; i++) {
            if (menuPage != 5) {
                graphics.setColor(0, 0, 240 - i * 6);
            } else {
                graphics.setColor(0, 152 - 4 * i, 163 - 4 * i);
            }

            graphics.fillRect(0, 74 - (i + 1) * 2, 128, 2);
            graphics.fillRect(0, 74 + i * 2, 128, 2);
        }

        int line;
        int lines;
        String s;

        // Set for any page whose URL contains string 362. Only a page change or leaving the menu
        // clears it.
        if (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0)
            confirmFlag = 1;

        bannerView.drawFrame(graphics, 3, 0, 141, 0, 0, 0);
        if (menuPage == 3 || menuPage == 4 || (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0)) {
            bannerView.drawFrame(graphics, 2, 120, 141, 0, 0, 0);
        }
        switch (menuPage) {
            case 0:
            case 1:
            case 2:
                if (menuIcons[menuPage] == null)
                    try {
                        menuIcons[menuPage] = Image.createImage("/" + menuPage + ".png");
                    } catch (Exception e) {
                    }

                graphics.drawImage(menuIcons[menuPage], 64, 6, 17);
                drawWrappedLines(getString(pageTextIds[menuPage]), 64, 120, 10, 1, 2, -1);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    lines = countLines2(s = getString(357));
                    graphics.setColor(16711680);
                    graphics.fillRect(29, 59, 70, lines > 1 ? 27 : 13);
                    drawWrappedLines(s, 64, 64, 10, 1, 0, -1);
                }
                break;
            case 3:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(343), 64, 35, 1, 5, 4);
                lines = 0;

                for (line = 1; line < 5; line++) {
                    if (wholeGameUrls[line - 1] != null && wholeGameUrls[line - 1].compareTo("DEL") != 0 && wholeGameUrls[line - 1].indexOf(getString(362)) >= 0) {

                        // Maps visible row (0-based) to list entry (1-4), so hidden entries leave
                        // no gaps. itemCount ends as the visible count plus one, so cursor rows
                        // run from 1 to the count.
                        gameIndexMap[lines] = line;
                        lines++;

                        graphics.setClip(0, 0, 149, 128);

                        // Rows are 19 pixels apart. For example, the 2nd visible entry has its
                        // text at y=76 and its highlight box at y=70.
                        drawText(graphics, getString(gameTextIds[line]), 30, 38 + lines * 19, 1, 0, line == 4 ? 4 : 0);
                        graphics.drawImage(menuIcons[4 + line], 13, 34 + lines * 19, 20);

                        itemCount = lines + 1;
                    }
                }

                graphics.setColor(16711680);
                graphics.drawRect(12, 32 + storeRow * 19, 103, 18);
                break;
            case 4:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(344), 64, 35, 1, 5, 4);
                lines = 0;

                for (line = 1; line < 5; line++) {
                    if (bonusSiteUrls[line - 1] != null && bonusSiteUrls[line - 1].compareTo("DEL") != 0 && bonusSiteUrls[line - 1].indexOf(getString(362)) >= 0) {

                        bonusIndexMap[lines] = line;
                        lines++;

                        graphics.setClip(0, 0, 149, 128);
                        s = getString(bonusTextIds[line]);
                        // A '^' splits the last entry's label over two lines
                        int idx = s.indexOf("^");
                        if (line == 4 && idx > 0) {
                            // Both the '^' and the character before it are dropped.
                            drawText(graphics, s.substring(0, idx - 1), 30, 38 + lines * 19 - 2, 1, 0, line == 4 ? 4 : 0);
                            drawText(graphics, s.substring(idx + 1, s.length()), 30, 38 + lines * 19 + 5, 1, 0, line == 4 ? 4 : 0);

                        } else {
                            drawText(graphics, getString(bonusTextIds[line]), 30, 38 + lines * 19, 1, 0, line == 4 ? 4 : 0);
                        }
                        graphics.drawImage(menuIcons[8 + line], 13, 34 + lines * 19, 20);

                        itemCount = lines + 1;
                    }
                }

                graphics.setColor(16711680);
                graphics.drawRect(12, 32 + storeRow * 19, 103, 18);
                break;
            case 5:
                graphics.drawImage(menuIcons[4], 64, 2, 17);
                drawText(graphics, getString(346), 64, 55, 1, 5, 0);
                drawText(graphics, getString(348), 64, 65, 1, 5, 4);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    graphics.setClip(19, 119, 89, 18);
                    graphics.setColor(16711680);
                    graphics.fillRect(19, 119, 89, 18);
                    drawWrappedLines(getString(358), 64, 124, 10, 1, 0, -1);
                }
                break;
            case 6:
                graphics.drawImage(menuIcons[3], 64, 2, 17);
                drawText(graphics, getString(345), 64, 35, 1, 5, 4);
                drawText(graphics, getString(346), 64, 55, 1, 5, 0);

                drawText(graphics, getString(347), 64, 65, 1, 5, 4);
                drawLocalizedWrapped(349, 64, 75, 10, 1, 1, 0, -1);
                if (blinkPhase != 0 && confirmFlag == 1) {
                    graphics.setClip(19, 119, 89, 18);
                    graphics.setColor(16711680);
                    graphics.fillRect(19, 119, 89, 18);
                    drawWrappedLines(getString(358), 64, 124, 10, 1, 0, -1);
                }
                break;
        }

        if (bannerVisible) {
            bannerView.drawFrame(graphics, 0, storeTick % 2, 64, 0, 0, 0);
            bannerView.drawFrame(graphics, 1, 128 - storeTick % 2 - 1, 64, 0, 0, 0);
        }

        handleMenuInput();

    }

    private static void handleMenuInput() {
        if (isKeyPressed(4)) {
            confirmFlag = 0;
            storeRow = 1;

            // Icons of pages 0-2 are freed on leaving the page. drawMenuPage reloads them from
            // "/<page>.png".
            if (menuPage >= 0 && menuPage <= 2)
                menuIcons[menuPage] = null;

            menuPage++;
            // Seven pages wrap around: forward from 6 gives 0, back from 0 gives 6.
            if (menuPage > 6) {
                menuPage -= 7;
            }

            if (pageEnabled[menuPage] == 1) {
                movePageForward(6);
            }
        } else if (isKeyPressed(64)) {

            confirmFlag = 0;
            storeRow = 1;

            if (menuPage >= 0 && menuPage <= 2)
                menuIcons[menuPage] = null;

            menuPage--;
            if (menuPage < 0) {
                menuPage += 7;
            }
            if (pageEnabled[menuPage] == 1) {
                movePageBack();
            }
        } else if (isKeyPressed(1)) {
            // The cursor wraps within rows 1 to itemCount-1. For example, with itemCount 3, up
            // from row 1 goes to row 2.
            if (storeRow <= 1) {
                storeRow = itemCount;
            }
            storeRow--;
        } else if (isKeyPressed(16)) {
            storeRow++;
            if (storeRow >= itemCount) {
                storeRow = 1;
            }
        } else if (isKeyPressed(4096)) {
            try {

                menuPage = 0;
                storeTick = 0;
                confirmFlag = 0;
                blinkPhase = 0;
                // All menu resources are dropped so the next menu entry reloads them. setMenuScreen
                // below still runs if the sleep or setScreen throws.
                menuIcons = null;
                bonusIndexMap = null;
                gameIndexMap = null;
                bannerView = null;

                System.gc();

                Thread.sleep(200L);

                nextMenuScreen = 101;
                setScreen(5);
            } catch (Exception e) {
            }
            setMenuScreen(101);
        } else if ((isKeyPressed(8448)) && (menuPage == 3 || menuPage == 4 || (storeUrls[menuPage] != null && storeUrls[menuPage].indexOf(getString(362)) >= 0))) {
            setMenuScreen(133);
        }
    }

    private static void movePageBack() {
        confirmFlag = 0;
        storeRow = 1;
        menuPage--;
        if (menuPage < 0) {
            menuPage += 7;
        }
        if (pageEnabled[menuPage] == 1)
            movePageBack();
    }

    private static void movePageForward(int lastPage) {
        confirmFlag = 0;
        storeRow = 1;
        menuPage++;
        if (menuPage > lastPage) {
            // Wraps to 0 after lastPage: with lastPage 6, page 7 becomes 0. It recurses until it
            // reaches a page whose flag is 0.
            menuPage -= lastPage + 1;
        }
        if (pageEnabled[menuPage] == 1) {
            movePageForward(lastPage);
        }
    }

    // Returns 1 when none of the four entries holds a usable URL, else 0.
    private static int countValidUrls(String[] urls) {
        int noneValid = 1;

        // Starts at 1 and gains one per usable entry, so a final 1 means no entry was usable.
        int count = 1;

        for (int i = 1; i < 5; i++) {
            count++;
            if (urls[i - 1] == null || urls[i - 1].compareTo("DEL") == 0 || urls[i - 1].indexOf(getString(362)) < 0) {
                count--;
            }
        }

        if (count == 1) {
            noneValid = 1;
        } else {
            noneValid = 0;
        }

        return noneValid;
    }

    private static boolean hasMultiplePages(int[] disabledFlags) {
        int count = 0;
        for (int i = 0; i < disabledFlags.length; i++) {
            if (disabledFlags[i] == 0) {
                count++;
            }
        }
        if (count == 1) {
            return false;
        }
        return true;
    }

    private static void loadStoreUrls() {
        storeUrls = new String[7];
        wholeGameUrls = new String[4];
        bonusSiteUrls = new String[4];

        try {
            storeUrls[0] = GloftRF07.instance.getAppProperty("URL-ASP3");
            storeUrls[1] = GloftRF07.instance.getAppProperty("URL-MDPL");
            storeUrls[2] = GloftRF07.instance.getAppProperty("URL-TO07");
            // Pages 3 and 4 always hold "DEL". Their skip flags come from the whole-game and bonus
            // lists instead.
            storeUrls[3] = "DEL";
            storeUrls[4] = "DEL";
            storeUrls[5] = GloftRF07.instance.getAppProperty("URL-SPORTS");
            storeUrls[6] = GloftRF07.instance.getAppProperty("URL-OPERATOR");

            wholeGameUrls[0] = GloftRF07.instance.getAppProperty("URL-WH-RG07");
            wholeGameUrls[1] = GloftRF07.instance.getAppProperty("URL-WH-GANG");
            wholeGameUrls[2] = GloftRF07.instance.getAppProperty("URL-WH-SCDA");
            wholeGameUrls[3] = GloftRF07.instance.getAppProperty("URL-WH");
            bonusSiteUrls[0] = GloftRF07.instance.getAppProperty("URL-BS-MMN");
            bonusSiteUrls[1] = GloftRF07.instance.getAppProperty("URL-BS-AND1");
            bonusSiteUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-KIKO");

            // The check runs on the raw, untrimmed property. If it fails, the alternate icon set
            // and label ids are used and the entry is re-read from URL-BS-SPTM.
            if (bonusSiteUrls[2] == null || bonusSiteUrls[2].indexOf("http://") == -1 || bonusSiteUrls[2] == "DEL") {
                altIconSet = true;

                bonusTextIds = new int[]{
                        344, 353, 354, 356, 360
                };

                bonusSiteUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-SPTM");
            }

            bonusSiteUrls[3] = GloftRF07.instance.getAppProperty("URL-BS");

            // Nulls become "" and other values are trimmed, so later lookups get strings.
            for (int i = 0; i < storeUrls.length; i++) {
                if (storeUrls[i] == null)
                    storeUrls[i] = "";
                else
                    storeUrls[i] = storeUrls[i].trim();
            }

            for (int i = 0; i < 4; i++) {

                if (wholeGameUrls[i] == null)
                    wholeGameUrls[i] = "";
                else
                    wholeGameUrls[i] = wholeGameUrls[i].trim();

                if (bonusSiteUrls[i] == null)
                    bonusSiteUrls[i] = "";
                else
                    bonusSiteUrls[i] = bonusSiteUrls[i].trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The extended menu sets mainMenuSize to 8 instead of 9.
        extendedMenu = allUrlsMissing();
        if (extendedMenu) {
            mainMenuSize = 8;
        } else {
            mainMenuSize = 9;
        }
    }

    private static boolean allUrlsMissing() {
        int count = 0;
        if (storeUrls != null) {
            for (int i = 0; i < storeUrls.length; i++) {
                if (storeUrls[i] == null) {
                    return false;
                }
                if (storeUrls[i].compareTo("") == 0) {
                    return false;
                }
                // Any store entry other than exactly "DEL", including "", gives false. After
                // loadStoreUrls, entries 3 and 4 always pass this check.
                if (storeUrls[i].compareTo("DEL") != 0) {
                    return false;
                }
            }
        }
        if (wholeGameUrls != null) {
            for (int i = 0; i < wholeGameUrls.length; i++) {
                if (wholeGameUrls[i] == null) {
                    count++;
                } else if (wholeGameUrls[i].compareTo("DEL") == 0) {
                    count++;
                } else if (wholeGameUrls[i].compareTo("") == 0) {
                    count++;
                }
            }
            // All four whole-game entries must count as missing.
            if (count == 4) {
                return true;
            }
            return false;
        }
        if (bonusSiteUrls != null) {
            for (int i = 0; i < bonusSiteUrls.length; i++) {
                if (bonusSiteUrls[i] == null) {
                    count++;
                } else if (bonusSiteUrls[i].compareTo("DEL") == 0) {
                    count++;
                } else if (bonusSiteUrls[i].compareTo("") == 0) {
                    count++;
                }
            }
            if (count == 4) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static void drawSplashScreen() {
        // The first call draws the menu page once so the frame state is set up before the overlay.
        if (storeTick == 0) {
            drawMenuPage();
            storeTick++;
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(51);
        graphics.fillRect(0, 120, 128, 29);

        graphics.setColor(0);
        // Starting at -149 makes the 45-degree lines cover the whole 128x149 area at a 3-pixel
        // spacing.
        for (int i = -149; i < 128; i += 3) {
            graphics.drawLine(i, 0, i + 149, 149);
        }

        drawPanel(2, 26, 123, 60, 7, 14150576, 1);

        drawWrappedLines(getString(297), 64, 35, 10, 1, 0, -1);


        bannerView.drawFrame(graphics, 2, 120, 141, 0, 0, 0);
        bannerView.drawFrame(graphics, 3, 0, 141, 0, 0, 0);

        handleStoreInput();
    }

    private static void handleStoreInput() {
        if (isKeyPressed(8448)) {
            // shutdown runs before any platformRequest, and also runs when no URL is opened.
            shutdown();
            try {
                // A visible row maps back to a list entry, then to an array slot. For example, row
                // 1 uses gameIndexMap[0]; if that holds entry 2, the URL used is wholeGameUrls[1].
                if (menuPage == 3) {
                    GloftRF07.instance.platformRequest(wholeGameUrls[gameIndexMap[storeRow - 1] - 1]);
                } else if (menuPage == 4) {
                    GloftRF07.instance.platformRequest(bonusSiteUrls[bonusIndexMap[storeRow - 1] - 1]);
                }
                // When the page carries the flagged link, its own URL is requested as well.
                if (confirmFlag == 1)
                    GloftRF07.instance.platformRequest(storeUrls[menuPage]);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (isKeyPressed(4096)) {
            setMenuScreen(132);
        }
    }

   // The falling confetti behind the crowd mosaic, clipped to the band between the black bars
   // (the mosaic drawn next keeps that clip); the mosaic itself animates here too
   private static void drawStadiumBackground() {
      graphics.setClip(0, 17, 128, 115);
      updateParticles();
      updateTiles();
   }

   // The layer between the pitch and the power bar; it draws nothing
   private static void drawWorldLayer() {
   }
}
