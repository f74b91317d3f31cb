import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static int statusCode;
   public static long timerStart = 0L;
   public static long timerEnd = 0L;
   public static int mode = 1;
   private static Graphics graphics;
   public static boolean activeFlag;
   public static short[] charWidths;
   public static byte[] byteBuffer;
   public static int[] intBuffer;
   public static byte[][] board;
   private static int cursorRow;
   private static int cursorCol;
   private static int colMin;
   private static int colMax;
   private static int[] intValues;
   private static byte[] layoutData;
   private static byte[] stateData;
   public static int mode2;
   public static int counter;
   private static boolean confirmed;
   private static int frameIndex;
   private static boolean flagG;
   private static int selectedKeyCode;
   private static Image iconImage;
   private static Image boardImage;
   private static Image imgArrowUp;
   private static Sprite activeLayer;
   private static Image cursorImage;
   public static Graphics screenGraphics;
   public static int gameStage;
   public static boolean cursorBlink;
   private static int frameCounter;
   private static int currentGroup;
   private static int cursorSubRow;
   private static int cursorSubCol;
   private static int subCursor;
   private static int difficultyIndex;
   private static int activeTab;
   private static int[] indexMap;
   public static int compareIndex;
   public static int frameSkip2;
   public static boolean boardDirty;
   public static byte[] keyMap;
   public static byte[] cellState;
   public static int extraSlots;
   public static int[] capturedList;
   public static byte[] initialRowMap;
   private static int visibleRows;
   private static int scrollY;
   private static int drawY2;
   private static boolean borderVisible;
   private static int inputDelay;
   private static boolean clipEnabled;
   public static String[] messageLines;
   private static boolean confirmed2;
   private static boolean holdFlag;
   public static int animStep;
   public static int currentLevel;
   private static int barValue;
   private static int panelColor;
   public static byte compareMask;
   public static int animationTick;
   public static boolean isFinished;
   public static int pairIndex;
   private static int difficulty3;
   public static int forcedRow;
   public static int phase;
   public static String[] hintLines;
   public static boolean dirty;
   private static boolean needsRedraw;
   public static int boardSize;
   public static Image logoImage;
   public static byte[] fontHeights;
   public static int listSize;
   private static int dataLength;
   private static byte[] logEntries;
   private static String[] codeNames;
   private static String[] labels2;
   private static String[] descriptions;
   public static String[][] cardNames;
   public static byte[] cellData;
   private static byte[] pairOwners;
   private static byte[] cardIds;
   private static byte[] cardFlags;
   private static short[] ratingsA;
   private static short[] colBonus;
   private static short[] extraBonus;
   private static byte primaryWeight;
   private static byte otherCount;
   private static int stage;
   private static int flickPhase;
   private static int focusSlot;
   private static byte[] candidateList;
   private static boolean blockedFlag;
   private static int boardCells;
   private static int selectedRowIndex;
   private static int gameMode;
   private static boolean awaitingInput;
   private static int bonusValue;
   private static int freeSlots;
   private static int difficultyLevel;
   private static boolean firstPlayer;
   private static int cheatTimer;
   private static int savedFocusSlot;
   private static int lastSaveSlot;
   private static byte[] cardOptions;

   public static void setScreen2(int screen) {
      // mode2 still holds the previous screen here. The animation reset and the defaults for
      // screen 103 depend on where the player came from, so these checks must stay before the
      // assignment.
      if (mode2 != 3 && screen != 3) {
         resetAnimation();
      }

      if (mode2 == 103) {
         forcedRow = 5;
         phase = 5;
         difficulty3 = 2;
      }

      Scene.homeLayer.stateId = 2;
      Scene.awayLayer.stateId = 6;
      mode2 = screen;
      needsRedraw = true;
      cursorSubRow = 0;
      currentGroup = 0;
      frameCounter = 0;
      cursorSubCol = 0;
      frameSkip2 = 0;
      inputDelay = 64;
      scrollY = 50;
      animationTick = 0;
      subCursor = 0;
      messageLines = null;
      // Descriptions are cleared on every screen except 103.
      if (mode2 != 103) {
         descriptions = null;
      }

      if (screen == 103) {
         if (gameMode != 0) {
            freeSlots = 0;

            for(int slot = 0; slot < cardFlags.length; ++slot) {
               cardFlags[slot] = -1;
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
         } else if (difficultyLevel != 3 && difficultyLevel != 5) {
            if (difficultyLevel == 0) {
               cursorCol = 0;
               colMax = 7;
            } else if (difficultyLevel != 1 && difficultyLevel != 4) {
               if (difficultyLevel == 2) {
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
         loadUnit(activeTab, indexMap[0], 0);
      } else {
         if (screen != 124 && screen != 53) {
            if (screen == 106) {
               scrollY = 115;
               int entryCount = dataLength;

               for(int entry = 0; entry < entryCount; ++entry) {
                  // Each log entry is 6 bytes. It is counted only when bytes 0 and 2 match and
                  // both the scorer (byte 1) and the assister (byte 5) are below 11. Byte 0 equal
                  // to 0 credits the home side; anything else credits the away side.
                  if (logEntries[entry * 6] == logEntries[entry * 6 + 2] && logEntries[entry * 6 + 1] < 11 && logEntries[entry * 6 + 5] < 11) {
                     if (logEntries[entry * 6] == 0) {
                        if (gameMode != 0) {
                           primaryWeight++;
                           ratingsA[logEntries[entry * 6 + 1]]++;
                           // An assister value of -1 or 0 is not credited, so unit 0 never
                           // receives an assist.
                           if (logEntries[entry * 6 + 5] != -1 && logEntries[entry * 6 + 5] != 0) {
                              colBonus[logEntries[entry * 6 + 5]]++;
                           }
                        }

                        GameState.home.units[logEntries[entry * 6 + 1]].goals++;
                        if (logEntries[entry * 6 + 5] != -1 && logEntries[entry * 6 + 5] != 0) {
                           GameState.home.units[logEntries[entry * 6 + 5]].assists++;
                        }
                     } else {
                        if (gameMode != 0) {
                           otherCount++;
                        }

                        GameState.away.units[logEntries[entry * 6 + 1]].goals++;
                        if (logEntries[entry * 6 + 5] != -1 && logEntries[entry * 6 + 5] != 0) {
                           GameState.away.units[logEntries[entry * 6 + 5]].assists++;
                        }
                     }
                  }
               }

               for(int side = 0; side < 2; ++side) {
                  for(int player = 0; player < 11; ++player) {
                     GameState team = side == 0 ? GameState.home : GameState.away;
                     int divisor = cardIds[difficultyIndex] / 2;
                     // This rating formula requires cardIds[difficultyIndex] to be at least 2, or
                     // the divisor is 0 and the divisions throw. For example, with divisor 1,
                     // passes 6, everything else 0 and the home side losing, the rating is 6 + 2 +
                     // 0 + 0 + 0 + 0 + 0 - 1 = 7. The result is then clamped to 3..10.
                     team.units[player].rating = 6 + team.units[player].passes / (3 * divisor) + team.units[player].tackles / (3 * divisor) + team.units[player].runs / (4 * divisor) + team.units[player].shots / (2 * divisor) + (team.units[player].goals + 1) / 2 + (team.units[player].assists + 1) / 2 + (team == GameState.home ? 1 : -1) * (GameState.home.score > GameState.away.score ? 1 : (GameState.home.score < GameState.away.score ? -1 : 0));
                     if (team.units[player].rating < 3) {
                        team.units[player].rating = 3;
                     } else if (team.units[player].rating > 10) {
                        team.units[player].rating = 10;
                     }

                     if (gameMode != 0 && side == 0) {
                        // This keeps a running average scaled by 100 over stages. For example,
                        // with stage 2, an old value of 700 and rating 8, it stores (800 + 1400) /
                        // 3 = 733.
                        extraBonus[player] = (short)((team.units[player].rating * 100 + extraBonus[player] * stage) / (stage + 1));
                     }
                  }
               }

               bonusValue = 6 + (GameState.home.score > GameState.away.score ? 1 : (GameState.home.score < GameState.away.score ? -1 : 0));
            } else if (screen != 114 && screen != 126) {
               if (screen == 101) {
                  currentGroup = gameStage;
                  isFinished = false;
                  confirmed = false;
                  gameMode = 0;
                  GameState.firstSide = 0;
                  GameState.secondSide = 1;
               } else {
                  if (screen == 130) {
                     animStep = 0;
                  } else if (screen == 125) {
                     intBuffer = new int[2886];
                     if (lastSaveSlot == 0) {
                        Sprite.play(0, -3, 0, 0, 0, false, -1);
                     } else {
                        currentGroup = lastSaveSlot;
                        loadUnit(0, cardOptions[(currentGroup << 1) + 1], 0);
                     }
                  } else if (screen == 104 && gameMode != 0) {
                     pairIndex = 0;
                     loadUnit(0, cardFlags[indexMap[0]], pairIndex / 2);
                     loadUnit(1, cardFlags[indexMap[1]], pairIndex % 2);
                     // When both units share an owner, the second one is loaded with variant 1.
                     if (pairOwners[0] == pairOwners[1]) {
                        pairIndex = 1;
                        loadUnit(1, cardFlags[indexMap[1]], 1);
                     }
                  } else if (screen != 102 && screen != 120) {
                     if (screen == 110) {
                        blockedFlag = false;
                        persistRecord(false, "cl_sav" + difficultyLevel);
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
                     syncSaveRecord(false);
                  }
               }
            } else {
               // Screen 114 saves unless stage is 7 with a difficulty level of 3 or below.
               if (screen == 114 && (stage != 7 || difficultyLevel > 3)) {
                  persistRecord(true, "cl_sav" + difficultyLevel);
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
      if (isActiveKey(prevKey) || isActiveKey(nextKey)) {
         if (isActiveKey(prevKey)) {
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
      if (mode2 != 113) {
         drawPanel(2, 22, 123, 103, 5, 14150576, 1);
      }

      if (mode2 == 119 || mode2 == 113 && animationTick > 56) {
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
      drawActorLabel(33, 65, 49, 0);
      drawPanel(-2, 21, 70, 96, 0, panelColor, 1);
      drawLocalizedText(graphics, 370, 1, 26, 1, 0, 1);
      drawLocalizedText(graphics, 139, 12, 26, 1, 0, 1);

      // Seven rows are drawn from frameSkip2. Rows above 10 are past the squad, so the panel is
      // filled down to its bottom edge.
      for(int row = frameSkip2; row < frameSkip2 + 7; ++row) {
         graphics.setClip(0, 0, 128, 149);
         if (row > 10) {
            graphics.setColor(11785585);
            graphics.fillRect(-2, rowY - 3, 70, 96 - rowY + 3 + 21);
         } else if (GameState.home.units[row].status == 1) {
            graphics.setColor(7566195);
            graphics.fillRect(-2, rowY - 2, 70, 11);
         }

         if (mode2 == 105) {
            if (row == compareIndex) {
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
         drawText(graphics, cardNames[nameTable][card], 9, rowY, 1, 0, row == currentGroup && (!cursorBlink || dirty) ? 1 : 0);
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
         drawArrowPair(graphics, gameMode == 0 ? indexMap[0] : cardFlags[indexMap[0]], 84, 24);
      } else {
         drawIconOnScreen(0, 84, 24);
      }

      if (codeNames[0] == null) {
         drawText(graphics, labels2[0], 99, 24, 1, 0, 1);
      } else if (gameMode == 0) {
         drawText(graphics, codeNames[indexMap[0]], 99, 24, 1, 0, 1);
      } else {
         drawText(graphics, codeNames[cardFlags[indexMap[0]]], 99, 24, 1, 0, 1);
      }

      drawText(graphics, hintLines[0], 99, 34, 1, 1, 1);
      drawBox(59, 20, 79, 57);
      graphics.drawImage(boardImage, 72, 42, 0);
      drawLineup();
      clipEnabled = true;
      StringBuffer buffer = new StringBuffer(getString(368));
      if (currentGroup < 11) {
         int percent;
         // This shows 99 minus half the clamped stamina, padded to two digits. For example,
         // stamina 99 gives "50%", and a bench key above 10 gives "99%".
         if ((percent = 99 - (keyMap[currentGroup] > 10 ? 0 : clamp(GameState.home.units[currentGroup].stamina, 0, 99) >> 1)) < 10) {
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
         if ((cellData[currentGroup * 12 + 6] & 1 << bit) != 0) {
            buffer.append("  |  " + getString(126 + bit));
         }
      }

      drawTicker(buffer.toString(), -1, 127, 129, 12);
      clipEnabled = false;
      int card = 31 & keyMap[currentGroup];
      drawAttributes(compareMask, 99, 92, 13, currentGroup == 0 || currentGroup == 11);
      drawAttributeBars(99, 92, 3, cellData, 0 + card * 12, 1, 65280);
      if (compareIndex != -1) {
         int compareOffset = 0 + (31 & keyMap[compareIndex]) * 12;
         int spare = 0;
         drawAttributeBars(99, 92, 3, cellData, compareOffset, 2, 16753664);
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
      if (currentGroup < 11 && keyMap[currentGroup] < 11 && GameState.home.units[currentGroup].cards > 0) {
         graphics.setColor(GameState.home.units[currentGroup].cards == 1 ? 16776960 : 16711680);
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

      String name = cardNames[0][first];
      cardNames[0][first] = cardNames[0][second];
      cardNames[0][second] = name;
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
         Unit firstUnit = GameState.home.units[first];
         if (second < 11) {
            Unit secondUnit = GameState.home.units[second];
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
            // This is stamped one step before boardSize, so refresh treats the unit as just
            // changed.
            secondUnit.updatedAt = boardSize - 1;
            secondUnit.refresh(boardSize);
         } else {
            firstUnit.cards = 0;
            firstUnit.reset(boardSize);
         }

         firstUnit.updatedAt = boardSize - 1;
         firstUnit.refresh(boardSize);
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
         if (second < 11 || extraSlots != 0 && keyMap[second] < 32 && GameState.home.units[first].status == 0) {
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

                  GameState.home.units[first].recalc();
                  GameState.home.units[second].recalc();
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
            capturedList[3 - remaining] = keyMap[11 + slot];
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
      drawPanel(2, 47, 123, 70, barValue, panelColor, 1);

      int titleId;
      if (gameMode == 1) {
         int spare = 0;
         int roundShift;
         if (mode2 == 115 && (difficultyLevel != 3 || !firstPlayer)) {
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
      while(visibleRows < boardCells >> 1 && candidateList[visibleRows * 4] != -1) {
         ++visibleRows;
      }

      drawY2 = scrollY;

      for(int match = 0; match < visibleRows; ++match) {
         // In gameMode 1 without a border, a letter header starts every pair of entries and adds
         // 28 px. For example, match 2 shows "B".
         if (match % 2 == 0 && !borderVisible && gameMode == 1) {
            drawY2 += 24;
            if (drawY2 > 56 + fontHeights[1] - 6 && drawY2 < 104 - fontHeights[1]) {
               drawText(graphics, getString(106) + " " + (char)(65 + (match >> 1)), 4, drawY2 + 6, 1, 0, 2);
            }

            drawY2 += 4;
         }

         drawY2 += 18;
         if (drawY2 > 59 && drawY2 < 104) {
            int side = 0;
            if (difficultyLevel == 3) {
               if (mode2 == 115) {
                  side = firstPlayer && stage >= 3 || stage == 1 && !firstPlayer || stage == 2 || stage == 7 ? 0 : 1;
               } else {
                  side = firstPlayer && stage < 6 ? 1 : 0;
               }
            }

            // The entry equal to indexMap[0] blinks: it is drawn for 5 frames and hidden for 5.
            if (candidateList[match * 4 + side] != indexMap[0] || frameCounter % 10 < 5) {
               drawArrowPair(graphics, cardFlags[candidateList[match * 4 + side]], 14, drawY2);
            }

            drawText(graphics, codeNames[cardFlags[candidateList[match * 4 + side]]], 31, drawY2 + 1, 1, 0, 2);
            if (candidateList[match * 4 + (1 - side)] != indexMap[0] || frameCounter % 10 < 5) {
               drawArrowPair(graphics, cardFlags[candidateList[match * 4 + (1 - side)]], 85, drawY2);
            }

            drawText(graphics, codeNames[cardFlags[candidateList[match * 4 + (1 - side)]]], 102, drawY2 + 1, 1, 0, 2);
            if (mode2 == 115) {
               // The two score bytes swap with side, so each score stays beside its own name.
               drawText(graphics, candidateList[match * 4 + 2 + side] + "", 55, drawY2 + 1, 1, 0, 2);
               drawText(graphics, candidateList[match * 4 + 3 - side] + "", 74, drawY2 + 1, 1, 2, 2);
            }

            drawText(graphics, getString(378), 65, drawY2 + 1, 1, 1, 2);
         }
      }

      --scrollY;
      // Rows take 18 px each, or about 27 when group headers are shown. After scrolling past this,
      // the list restarts at 85.
      if (scrollY + visibleRows * (!borderVisible && gameMode == 1 ? 3 : 2) * 18 / 2 < -28) {
         scrollY = 85;
      }

   }
}
