import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   public static int bannerX;
   public static int bannerY2;
   private static boolean initialized = true;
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
   public static byte[][] cupBytes;
   public static int[] cupWidths;
   public static int cacheIndex;
   public static int mode2;
   public static int counter;
   private static boolean confirmed;
   private static boolean ready;
   private static boolean flagG;
   public static int boardSize3;
   private static Image bannerImage;
   private static Image bannerImage2;
   private static Image backdropImage;
   private static Sprite defaultFont;
   private static Sprite badgeSprite;
   public static Graphics hudScreen;
   public static Graphics screenGraphics;
   public static int currentAmount;
   private static int lastCursor;
   private static int cursorSubRow;
   public static int compareIndex;
   private static boolean dialogClosing;
   public static int animStep;
   public static int savedPoints;
   public static boolean isFinished;
   public static int eventState;
   public static int eventFlag;
   public static int eventValue;
   public static boolean gameOver;
   public static int eventCounter;
   private static boolean needsRedraw;
   private static int[] visibleItemIds;
   private static int savedX;
   private static int savedY;
   public static int cityId;
   public static long elapsedMillis;
   private static long lastPollTime;
   public static int boardSize;
   public static int currentSecond;
   public static int lastRefreshSecond;
   public static int timeLimit;
   public static int remainingMinutes;
   public static int remainingSeconds;
   private static int slideOffset;
   private static boolean isTimerOn;
   private static boolean eventSent;
   private static int scrollLimitX;
   private static int scrollLimitY;
   public static int cursorX;
   public static int cursorY2;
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
   public static boolean entityMoved;
   public static Image backImage;
   public static Graphics backBuffer2;
   public static Sprite mapSprite;
   private static int cellLeft;
   private static int cellTop;
   private static int cellRight;
   private static int cellBottom;
   public static boolean refreshRequested;
   public static Image[] frameImages;
   public static int leftBound;
   public static int boardSize2;
   public static int pairIndex;
   public static final byte[] particleVelY;
   public static int collisionFlag;
   public static boolean roundFlag;
   public static int selectedIndex;
   public static int entityX;
   public static int entityY;
   public static boolean ringWrapped;
   public static int screenId;
   public static short[][] hitCounts;
   private static int dataLength;
   private static int timeRemaining;
   private static boolean timerRunning;
   private static boolean timerActive;
   private static boolean firstPlayer;
   public static int gameTimer;
   public static int pageCount;
   public static boolean inPlayMode;
   public static int focusIndex;

   private static void resetRound() {
      GameState.homeTeam.side = 0;
      GameState.awayTeam.side = 1;

      if (screenId == 3) {
         GameState.homeTeam.side = 1;
      } else if (screenId == 2) {
         GameState.homeTeam.restoreX = savedX;
         GameState.homeTeam.restoreY = savedY;
      }

      GameState.activeTeam = GameState.startingTeam = inPlayMode?0:1;
      GameState.otherTeam = 1 - GameState.startingTeam;
      GameState.homeTeam.attacking = inPlayMode;
      GameState.awayTeam.attacking = !inPlayMode;
      GameState.interrupted = false;
      GameState.eventTimer = 0;

      for (int v = 0; v < 12; ++v) {
         hitCounts[0][v] = 0;
         hitCounts[1][v] = 0;
      }

      // The scores of the period just played are kept in gameTimer and pageCount before being
      // zeroed. isPhaseDone and isPlayerBehind add them back as carried totals.
      gameTimer = GameState.homeTeam.score;
      pageCount = GameState.awayTeam.score;
      GameState.homeTeam.score = 0;
      GameState.awayTeam.score = 0;
      dataLength = 0;
      GameState.selectedPlayer = null;
      GameState.previousPlayer = null;
      Unit.passTarget = null;
      Unit.markedPlayers[0] = null;
      Unit.markedPlayers[1] = null;
      Unit.markerFlags[0] = false;
      Unit.markerFlags[1] = false;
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
      // The tutorial step starts at -2 when currentAmount is below 2, otherwise at -1.
      GameState.tutorialStep = ((currentAmount < 2)? -2: -1);
      if (screenId == 4) {
         Entity.placeBall(83968, 0);
         moveCamera(true);
         GameState.playState = 0;
      } else {
         if (screenId == 2 || screenId == 6) {
            GameState.startSetPiece(2, GameState.activeTeam, 0, 0);
         } else {
            GameState.resetPositions();
            GameState.playState = -1;
            GameState.previousPlayState = GameState.playState;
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
               setTargetAt(true, bannerX, bannerY2, 0, -1);
               moveCamera(true);
            }

            // line both squads up in the tunnel area
            Unit u;
            // Each side's eleven players are stacked on one point by the tunnel. The point depends
            // on pairIndex, and coordinates are in 8.8 fixed point.
            for (int i = 0; i < 11; ++i) {
               (u = inPlayMode?GameState.homeTeam.players[i]:GameState.awayTeam.players[i]).x = (pairIndex == 0)?0:(6<<8);
               u.y = (pairIndex == 0)?(-404<<8):(-381<<8);
               u.direction = 4;
               u.snapToPosition(true);
               u.moving = false;


               (u = inPlayMode?GameState.awayTeam.players[i]:GameState.homeTeam.players[i]).x = (pairIndex == 0)?(-10<<8):(-6<<8);
               u.y = (pairIndex == 0)?(-404<<8):(-381<<8);
               u.direction = 4;
               u.snapToPosition(true);
               u.moving = false;
            }
         }

         cityId = 0;
         startPhase();
         drawBottomBar2();
      }

      // A finished match goes straight to the shootout, with the ball at the kick spot and home
      // attacking.
      if (isFinished) {
         cityId = 99;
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

      entityX = 0;
      entityY = 0;
      ringWrapped = false;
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
         redrawViewport(cursorX, cursorY2);
         paintWorld();
      } else {
         replayPackets();
      }

      drawBackdrop(false, true);
      running2 = true;
      Unit.lastTouchTime = 0L;
      Unit.touchCount = 0;

      int slot;
      Unit unit;
      // Grid flags cover 16 slots, but only the first 11 map to players.
      for (slot = 0; slot < 16; ++slot) {
         rollGridFlag(0, slot);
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

      if (cityId == 2) {
         // A period ends when its timer flag is off, or when scores differ with no carried scores,
         // or when the carried totals no longer match.
         result = !timerRunning || GameState.homeTeam.score != GameState.awayTeam.score && !firstPlayer || firstPlayer && (GameState.awayTeam.score != gameTimer || GameState.homeTeam.score != pageCount);
      } else if (cityId == 4) {
         result = !timerActive || GameState.homeTeam.score != GameState.awayTeam.score && !firstPlayer || firstPlayer && (GameState.awayTeam.score != gameTimer || GameState.homeTeam.score != pageCount);
      } else if (cityId == 99) {
         result = true;
      } else if (cityId == 100) {
         result = true;
      }

      return result;
   }

   public static void nextStep() {
      if (isPhaseDone()) {
         startRound();
         counter = 106;
         // focusIndex stops at 255.
         if (focusIndex < 255) {
            ++focusIndex;
         }
      } else if (cityId == 4) {
         cityId = 99;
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
      if (cityId == 99) {
         if (firstPlayer) {
            return GameState.homeTeam.score + gameTimer > GameState.awayTeam.score + pageCount;
         }

         if (GameState.homeTeam.score > GameState.awayTeam.score) {
            return true;
         }
      } else if (firstPlayer || GameState.homeTeam.score <= GameState.awayTeam.score) {
         // With carried scores, the home side's total is compared. On a level total the tie is
         // settled by the carried score against the other side's current score, depending on
         // inPlayMode.
         if (firstPlayer && (GameState.homeTeam.score + gameTimer > GameState.awayTeam.score + pageCount || GameState.homeTeam.score + gameTimer == GameState.awayTeam.score + pageCount && (inPlayMode && gameTimer > GameState.awayTeam.score || !inPlayMode && GameState.homeTeam.score > pageCount))) {
            return true;
         }
      } else {
         return true;
      }
      return false;
   }

   private static void startPhase() {
      // cityId advances one period per call. 2 and 4 start their clocks at minute 45 and 15, and
      // 99 marks the shootout.
      ++cityId;
      int extraLimit = cityId == 1?3:5;
      elapsedMillis = 0L;
      boardSize = (cityId == 2) ?45 : ((cityId == 4) ? 15 : 0);
      currentSecond = 0;
      isTimerOn = false;
      eventSent = false;
      slideOffset = 0;
      remainingMinutes = randomRange(2, extraLimit);
      remainingSeconds = 0;
      // Periods 1 and 2 last 45 minutes plus the random extra. Later periods last 15 minutes. With
      // cityId 1 and an extra of 3, timeLimit is 48.
      timeLimit = (cityId <= 2)?45 + remainingMinutes :15;
   }

   private static void updateTimer() {
      if (phase2 != 1 && GameState.playState == 0) {
         if (screenId != 2 && screenId != 6) {
            if (cityId == 99) {
               return;
            }

            if (!eventSent) {
               long now = System.currentTimeMillis();
               elapsedMillis += now - lastPollTime;
               lastPollTime = now;
               // 90 match minutes span timeRemaining real milliseconds
               currentSecond = (int) ((int)(90L * (60L * elapsedMillis) / timeRemaining));
               boardSize = currentSecond / 60;
               currentSecond %= 60;
            }

            if(boardSize>=((cityId <=2 ? 45 : 15))){

               isTimerOn = true;
               remainingMinutes = timeLimit - boardSize;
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

            if (boardSize >= timeLimit) {
               // the period only ends when the ball is in a safe position
               int canEnd = 0;
               // Inside +/-67584, which is 264 << 8, the period may end at once. Further out it
               // may end only when possession and last touch belong to the side not attacking that
               // end.
               if (Entity.ball.x <= 67584 && Entity.ball.x >= -67584) {
                  canEnd = 1;
               } else if (Entity.ball.x > 67584) {
                  if (Unit.ballOwner != null && !GameState.teams[Unit.ballOwner.team.index].attacking && Unit.lastOwner != null && !GameState.teams[Unit.lastOwner.team.index].attacking
                        || GameState.playState != 0 && GameState.playState == 3 && !GameState.teams[Unit.ballOwner.teamIndex].attacking) {
                     canEnd = 1;
                  }
               } else if (Entity.ball.x < -67584 && (Unit.ballOwner != null && GameState.teams[Unit.ballOwner.team.index].attacking && Unit.lastOwner != null
                     && GameState.teams[Unit.lastOwner.team.index].attacking || GameState.playState != 0 && GameState.playState == 3 && GameState.teams[GameState.setPieceTeam].attacking)) {
                  canEnd = 1;
               }

               if (canEnd != 0 && (Unit.ballOwner == null && Unit.looseBall == null || Unit.ballOwner != null && Unit.ballOwner.state != 13)) {
                  GameState.startSetPiece(9, GameState.activeTeam, Entity.ball.x, Entity.ball.y);
                  eventSent = true;
               }

               // The clock is pinned at the limit until the end set piece is sent. After that,
               // eventSent stops time from accumulating.
               boardSize = timeLimit;
               currentSecond = 0;
            }

            // boardSize so far counts minutes within the period. This adds the period's starting
            // minute for display and for applyMinute.
            if (cityId == 2) {
               boardSize += 45;
            } else if (cityId == 4) {
               boardSize += 15;
            }

            // Redraws the clock every 15 game seconds, at each full minute, and when the seconds
            // wrap back.
            if (currentSecond > lastRefreshSecond + 14 || currentSecond == 0 || currentSecond + 14 < lastRefreshSecond) {
               drawTimer();
               lastRefreshSecond = currentSecond;
            }

            // applyMinute runs on every frame during the first 15 seconds of each minute, not once
            // per minute.
            if (currentSecond < 15) {
               if (screenId == 4) {
                  GameState.awayTeam.keeper.applyMinute(boardSize);
                  return;
               }

               for (int i = 10; i >= 0; --i) {
                  if (screenId != 6 || GameState.tutorialStep < 33 || GameState.homeTeam.players[i].active) {
                     GameState.homeTeam.players[i].applyMinute(boardSize);
                  }

                  if (screenId != 2 && (screenId != 6 || i == 0 || GameState.playState != 0 || GameState.tutorialStep >= 33 && i == 9)) {
                     GameState.awayTeam.players[i].applyMinute(boardSize);
                  } else if (i == 0) {
                     GameState.awayTeam.keeper.applyMinute(boardSize);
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
         if ((e = Entity.all[i]).type == 0) {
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

            if (screenId != 2 && (screenId != 6 || i == 0 || GameState.playState != 0 || GameState.tutorialStep >= 33 && i == 9 || GameState.wingersActive && (i == 10 || i == 9 || i == 8))) {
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
         int dx = Math.abs(targetX - cursorX);
         int dy = Math.abs(targetY - cursorY2);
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

         if (targetX < cursorX) {
            stepX = -stepX;
         }

         if (targetY < cursorY2) {
            stepY = -stepY;
         }

         stepCount = 1;
         startX = cursorX;
         startY = cursorY2;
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
         if (Unit.ballOwner != null && (Unit.ownerTicks > 2 || GameState.playState != 0) || Unit.looseBall != null) {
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
         focusX = ((Entity)target).x;
         focusY = ((Entity)target).y;
         if (targetMode == 0) {
            if (GameState.playState == 5 || GameState.playState == 0) {
               focusY = clamp(focusY, -290 << 8, 290 << 8);
            }

            // The camera is left where it is during play state 3 or when the ball is beyond 548 <<
            // 8 on x.
            if (GameState.playState == 3 || targetMode == 0 && Math.abs(Entity.ball.x) > 548<<8) {
               return;
            }

            // entityMoved records whether the clamp above moved the focus away from the target's
            // own position.
            if (focusY == ((Entity)target).y && focusX == ((Entity)target).x) {
               entityMoved = false;
            } else {
               entityMoved = true;
            }
         }

         isoToScreen(focusX, focusY, 0);
         stepX = bannerX - ((Entity)target).screenX;
         stepY = bannerY2 - ((Entity)target).screenY;
         targetX = bannerX - 64;
         targetY = bannerY2 - 74;
         // target is cast to Unit here, so followTarget must only be set with a Unit target. The
         // lead is skipped when the focus point was clamped.
         if (followTarget && !entityMoved) {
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
         cursorX = targetX;
         cursorY2 = targetY;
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
         if (isOnOppositeSides(targetX, targetY, cursorX, cursorY2, nextX, nextY)) {
            cursorX = targetX;
            cursorY2 = targetY;
         } else if (cursorX == targetX && cursorY2 == targetY) {
            arrived = true;
            // Once arrived, holdFrames counts down. At zero the camera hands over to following
            // target, which is mode 1.
            if (holdPending && --holdFrames <= 0) {
               targetMode = 1;
               holdPending = false;
               if (GameState.playState == 1) {
                  forceSnap = true;
               }
            }
         } else {
            cursorX = nextX;
            cursorY2 = nextY;
            ++stepCount;
         }
      } else {
         focusX = targetX - cursorX;
         focusY = targetY - cursorY2;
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

         cursorX += moveX;
         cursorY2 += moveY;
         velX = moveX;
         velY = moveY;
      }

      cursorX = clamp(cursorX, 0, scrollLimitX);
      cursorY2 = clamp(cursorY2, 0, scrollLimitY);
      // Marker screen positions are chosen from four bands of cursorX.
      if (cursorX < 337) {
         Entity.marker.screenX = 51;
         Entity.marker.screenY = 329;
      } else if (cursorX < 816) {
         Entity.marker.screenX = 625;
         Entity.marker.screenY = 520;
      } else if (cursorX < 1296) {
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
      backBuffer2 = backImage.getGraphics();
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
}
