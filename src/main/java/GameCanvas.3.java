import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{ 
	public static int gameState;
	public static long startTime = 0, lastTime = 0;
	public static int mode = 1;

	private static Graphics graphics;
	public static boolean paused;
	private static boolean exitRequested = false;//cikisyapti

	public static int loadStage;
	public static Entity currentLayer;
	public static int[] intBuffer;
	public static byte[][] board;

	private static int cursorRow, cursorCol, colMin, colMax;
	private static int[] intValues;

	public static int mode2;
	public static int counter;
	private static boolean confirmed;
	private static boolean ready;
	private static int frameIndex;
	private static boolean flagG;
	private static int drawX;
 
	public static int boardSize3;
	public static int scrollOffset;
	private static Image iconImage, boardImage, arrowImage, fontImage, backgroundImage;
	public static Graphics screenGraphics;
	public static int gameStage;
	public static boolean cursorBlink;
	private static int drawY, currentGroup;
	private static int lastCursor;
	private static int cursorSubRow, cursorSubCol;
	private static int difficultyIndex;
	private static int activeTab;
	private static int[] indexMap;
	public static int compareIndex, frameSkip2;
	public static boolean muted, roundFlag;
	public static byte[] keyMap, cellState;
	public static int extraSlots, colCount, shownLines;
	public static byte[] initialRowMap;
	private static int bannerY2;
	private static boolean knockoutRound;
	public static String currentText;
	private static int inputDelay;
  
	public static String[] messageLines;
	public static boolean captionPending;  
	private static boolean menuFlag;
	public static boolean isFinished;
	private static int rankIndex;
	public static int pairIndex;
	private static int difficulty3;
	public static int forcedRow, phase;
	public static boolean dirty, gameOver;
	private static int lastSelection;
	public static int savedPoints;
	private static boolean needsRedraw;
	private static int savedX, savedY;
	public static Sprite journeyOpponent;
	public static int difficulty, eventState, coinSide, layoutIndex, sideOption;
	private static boolean hasExtraA, hasExtraB;
	public static int layoutX, layoutY, layoutWidth, layoutHeight, panelX, panelY, panelWidth, panelHeight, textX, textY, lineHeight, highlightColor;
	public static int screenId, cellBorder, colorA, colorRim, formCount;

	private static byte[] pairOwners;
	public static boolean canAdvance;
	private static byte[] timeLimits;
	private static int timeRemaining;
	private static boolean timerRunning, timerActive;
	private static byte[][] cellStates;
	private static byte[] pairOrder, groupOffsets;
	public static short[] hitBoxes;

	private static byte[] cardFlags, optionFlags;
	private static int stage, flickPhase, focusSlot, targetPiece;
	private static byte defaultWeight;
	private static boolean blockedFlag;
	private static int boardCells, gameMode;
 
	private static boolean awaitingInput, placeLocked, autoRepeat;
	private static int autoCounter;
	private static int freeSlots;
	private static int boardVariant;
	private static int difficultyLevel;
	private static boolean firstPlayer;
	public static boolean inPlayMode;
	private static boolean hasCards;
	private static byte[] cornerIndices;
	private static int bestIndex;
	private static byte[] cardCosts;
	private static int lastSaveSlot;
	private static byte[] cardOptions;
	public static boolean extendedMenu;

	/**
	 * Input handler for the current screen, dispatched on mode2. Each case reads keys through
	 * isActiveKey and usually leaves by calling setScreen2 with the next screen number. The key
	 * arguments are bit sets: 8448 is 256|8192, 12544 is 256|4096|8192, 4352 is 256|4096, 85 is
	 * 1|4|16|64 and 68 is 4|64.
	 */
	private static void processState()
	{
		switch(mode2)
		{
			case 15:
			{
				if( isActiveKey(8448) )
				{
					 canAdvance = currentGroup == 0;

					setScreen2(101);
				}
				break;
			} 
			case 101:
			{
				drawY = 101;
				if( isActiveKey(16) )
				{
					// A window of 6 rows starts at scrollOffset. Stepping past its last row
					// scrolls it, and from the final window it wraps back to 0. With boardSize3 =
					// 10, the offset runs from 0 to 4.
					if( currentGroup == scrollOffset + 6 - 1 )
					{
						if( scrollOffset == boardSize3 - 6 )
							scrollOffset = 0;
						else
							scrollOffset++;
					}
					currentGroup = wrapIndex(++currentGroup, boardSize3);
				}
				else if( isActiveKey(1) )
				{
					if( currentGroup == scrollOffset )
					{
						if( scrollOffset == 0 )
							scrollOffset = boardSize3 - 6;
						else
							scrollOffset--;
					}
					currentGroup = wrapIndex(--currentGroup, boardSize3);
				}
				else if( isActiveKey(8448) )
				{

					gameStage = currentGroup;
					menuFlag = false;
					inPlayMode = true;
					if( currentGroup == 0 )
					{
						setScreen2(103);
						gameMode = 0;
					}
					else if( currentGroup == 1 )
					{
						drawX = 0;
						setScreen2(129);
					}
					else if( currentGroup == 2 )
					{
						stage = 0;
						gameMode = 2;
						timerRunning = false;
						timerActive = false;
						drawX = 1;
						setScreen2(129);
					}
					else if( currentGroup == 3 )
					{
						isFinished = true;
						gameMode = 0;
						// Minutes to milliseconds. A limit of 5 gives 300000.
						timeRemaining = timeLimits[0]*60*1000;							
						timerRunning = true;
						timerActive = true;
						setScreen2(103);
					}
					else if( currentGroup == 4 )
					{
						setScreen2(131); 
					}
					else if( currentGroup == (extendedMenu ? 5 : 6) )
					{
						setScreen2(120);
					}
					else if( currentGroup == boardSize3 - 4 )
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
						setScreen2(132); 
						// exitRequested makes the save and the arrowImage release run once, even
						// if this entry is chosen again.
						if( !exitRequested )
						{
							exitRequested = true;
							syncSaveRecord(true);
							arrowImage = null;
						}
					}
					else if( currentGroup == boardSize3 - 2 )
					{
						setScreen2(119);
					}
					else if( currentGroup == boardSize3 - 1 )
					{
						lastSelection = 1;
						setScreen2(124);
					}
				}
				break;
			}

			case 102:
			{
				if( isActiveKey(12544) )
				{
					syncSaveRecord(true);
					// A value of 2 (or 3 for difficulty) means "pick at random", so it is resolved
					// here before the units load.
					if( rankIndex == 2 )
						rankIndex = randomRange(0, 1);
					if( coinSide == 2 )
						coinSide = randomRange(0, 1);
					if( difficulty == 3 )
					{
						int roll = randomRange(0, 9);
						// Over rolls 0..9: roll 1 gives 1, rolls 0 and 5 give 2, and the other
						// seven give 0.
						difficulty = roll == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
						if( difficulty != 0 && eventState == 2 )
							eventState = 1;
					}
					if( eventState == 2 )
						eventState = randomRange(0, 1);

					// pairIndex 0..3 packs two variant bits, /2 for unit 0 and %2 for unit 1.
					// pairIndex 3 loads variant 1 for both.
					loadUnit(0, indexMap[0], pairIndex / 2);
					loadUnit(1, indexMap[1], pairIndex % 2);

				}

				// drawY == 120 means this screen was opened from settings (case 120). There only
				// 256 confirms, and it returns to drawY.
				if( isActiveKey(256) || drawY != 120 && isActiveKey(8192) )
				{

					if( drawY != 120 )
					{
						if( gameMode == 0 )
							setScreen2(107);
						else
							setScreen2(103);
						timeRemaining = timeLimits[difficultyIndex]*60*1000;
					
						if( gameMode ==0 )
						{
							// The countdown runs only when rankIndex is 0.
							timerActive =	timerRunning = rankIndex == 0;
						}
					}
					else
						setScreen2(drawY);
				}
				else if( isActiveKey(4096) )
				{

					if( drawY != 120 )
						setScreen2(gameMode == 0 ? 104 : drawY);
					else
						setScreen2(drawY);								
				}
				break;
			} 
			case 103:
			{ 

				if( gameMode == 1 || gameMode == 2 )
				{
					if( isActiveKey(2048) && difficultyLevel != 0)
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
					if( isActiveKey(8192) || (isActiveKey(256) && difficultyLevel == 0) )
					{
						if(difficultyLevel  == 0)
						{
							setupDeal(false, 32);
							setScreen2(difficultyLevel> 3 ? 122:111)	;							
							return;
						}
						// Every slot is filled, so the focus slot becomes the first pick.
						if( freeSlots == boardCells )
						{
							indexMap[0] = focusSlot;	
							setScreen2(difficultyLevel> 3 ? 122:111)	;
						} 
						else
						{
							// Nothing is placed yet but a card was selected and not locked. A
							// random slot receives it, so the deal can proceed.
							if( freeSlots == 0 && awaitingInput && !placeLocked)
							{
								focusSlot=	randomRange(0,boardCells-1);
								cardFlags[focusSlot] = (byte)lastCursor; 
								freeSlots++;
							}

							setupDeal(true, boardCells);
							lastCursor = -1;
							if( !awaitingInput )
								awaitingInput = true;
						}



					}
				}
				if( isActiveKey(256) )
				{ 
					needsRedraw = true;
					if( gameMode == 1 ||  gameMode == 2 )
					{
						// tt is the slot count per group: half the board above level 3, else 4.
						// Group 2, row 3 with tt = 4 is slot 11.
						int tt = (difficultyLevel>3? boardCells >> 1: 4);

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
						buildPairs();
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
						loadUnit(activeTab, indexMap[1], 0);
						return;

					}
					pairIndex = 0;
					// Both picks have the same owner, so the second unit is reloaded with variant
					// 1 and pairIndex starts at 1.
					if( pairOwners[0] == pairOwners[1] )
					{
						pairIndex = 1;
						loadUnit(1, indexMap[1], 1);
					}
					setScreen2(104);

				}
				else if( isActiveKey(4096) )
				{
					awaitingInput = false;
					needsRedraw = true;
					if( activeTab > 0 )
					{
						activeTab--;
						cursorRow = intValues[activeTab * 2];
						cursorCol = intValues[activeTab * 2 + 1];
						loadUnit(activeTab, board[cursorRow][cursorCol], 0);
					}
					else
					{
						setScreen2(gameMode == 0 ? 101 : 102);
					} 
				}   
				else if( isActiveKey(85) )
				{
					if( awaitingInput )
					{
						if(difficultyLevel<= 3)
						{
							currentGroup = moveCursor(64, 4, currentGroup, boardCells >> 2, false);
							cursorSubCol = currentGroup * 4;
							cursorSubRow = moveCursor(1, 16, cursorSubRow, 4, true);
						}
						else
						{
							currentGroup = moveCursor(64, 4, currentGroup, 2, true);
							if( isActiveKey(68) )
								cursorSubCol = currentGroup * (boardCells >> 1) + cursorSubCol % (boardCells >> 1);
							if(isActiveKey(1) && cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1))
							{
								cursorSubCol--;
								if( cursorSubCol < currentGroup * (boardCells >> 1) )
									cursorSubCol = (currentGroup + 1) * (boardCells >> 1) - 1;
							}
							else if(isActiveKey(16) && (cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1) - 3 || cursorSubCol == cursorSubRow + currentGroup * (boardCells >> 1) + 8*2-3))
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
						if( isActiveKey(4) )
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
						} else if( isActiveKey(64) )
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
									loadUnit(activeTab, board[cursorRow][cursorCol], 0);
									indexMap[activeTab] = board[cursorRow][cursorCol];
									return;
								}
							} while( --cursorCol != 7 );
							cursorCol = 15;
							cursorRow = 0;
						} else
						if( isActiveKey(1) )
						{
							if( cursorRow == 1 || cursorRow == 3 )
								cursorRow--;
						} else if( isActiveKey(16) && (cursorRow == 0 || cursorRow == 2) )
						{
							// break leaves the whole switch, so a locked cell below is neither
							// entered nor loaded.
							if( isLocked(board[cursorRow + 1][cursorCol]) )
								break;
							if( board[cursorRow + 1][cursorCol] != -1 )
								cursorRow++;
						}
						loadUnit(activeTab, board[cursorRow][cursorCol], 0);
						indexMap[activeTab] = board[cursorRow][cursorCol];
					}
				} 
				break;
			}
 

			case 104:
			{
				 if( isActiveKey(8448) )
				{ 
					cellBorder = 4474111;
					colorA = 16776960;
					colorRim = subtractHalfColor(colorA);


					if( !isFinished && !menuFlag)
					{
						if( gameMode == 0 )
							setScreen2(102);
						else
							setScreen2(107);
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

					roundFlag = false;

					captionPending = false; 
					shownLines = colCount;
				}
				else if( isActiveKey(4096) )
				{
					if( gameMode == 0 )
						setScreen2(menuFlag ? 101 : 103);
					else if( gameMode == 1 || gameMode == 2 )
						setScreen2(116);					

				}
				else if( isActiveKey(68) )
				{
					if( isActiveKey(64) )
						pairIndex = wrapIndex(--pairIndex, 4);
					else
						pairIndex = wrapIndex(++pairIndex, 4);
					// In modes 1 and 2, indexMap holds board slots, and cardFlags maps them to
					// units.
					loadUnit(0, gameMode == 0 ? indexMap[0] : cardFlags[indexMap[0]], pairIndex / 2);
					loadUnit(1, gameMode == 0 ? indexMap[1] : cardFlags[indexMap[1]], pairIndex % 2);
				}
				break;
			}
			case 105:
			{  
				 if( isActiveKey(4096) )
				{
					setScreen2(dirty ? 3 : 107);
					 compareIndex = -1;
					frameSkip2 = 0;
				}
				if( isAnyKeyDown() && !isActiveKey(256) )
				{
					if( cursorBlink && !dirty )
					{
						cursorBlink = false;
						currentGroup = 0;
					}
				}
				if( isActiveKey(16) )
				{
					// The window shows 7 of 16 rows, so frameSkip2 runs 0..9 (16 - 7 = 9).
					if( currentGroup == frameSkip2 + 6 + 1 - 1 )
					{
						if( frameSkip2 == 9 )
							frameSkip2 = 0;
						else
							frameSkip2++;
					}
					currentGroup = wrapIndex(++currentGroup, 16);
					needsRedraw = true;
					inputDelay = 4 * 16;
				}
				else if( isActiveKey(1) )
				{
					if( currentGroup == frameSkip2 )
					{
						if( frameSkip2 == 0 )
							frameSkip2 = 9;
						else
							frameSkip2--;
					}
					currentGroup = wrapIndex(--currentGroup, 16);
					needsRedraw = true;
					inputDelay = 4 * 16;
				} 
				if( isActiveKey(8192) && !dirty || isActiveKey(256) )
				{
					if( isActiveKey(256) && (!cursorBlink || dirty))
					{

						// The first press marks a row. A press on another row moves the piece
						// there, and a press on the same row clears the mark.
						if( compareIndex == -1 )
							compareIndex = currentGroup;
						else if( compareIndex != currentGroup )
						{
							movePiece(compareIndex, currentGroup);
							compareIndex = -1;
						}else
						if( compareIndex == currentGroup )
						{
							compareIndex = -1;
							needsRedraw = true;
						}
						needsRedraw = true;
					}
					else
					{
						screenId = 0;
						compareIndex = -1;
						frameSkip2 = 0;
						if( difficultyLevel == 3 && stage >= 3 && !firstPlayer)
						{
							for( int j = 0; j < boardCells / 4; j++ )
								for( int i = 0; i < 4; i++ )
								{
									cellStates[j * 4 + i][5] = 0;
									cellStates[j * 4 + i][6] = 0;
								}
						}
						setScreen(6);
					}
				}
				if( isActiveKey(512) && compareIndex > 0 )
				{
					compareIndex = -1;
					needsRedraw = true;
					break;
				} 
				break;
			}
			case 106:
			{   

				if( isActiveKey(8448) )
				{
					autoRepeat = false;
					autoCounter = 0;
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
						setScreen2(101);
						// cardCosts keeps three counters per unit: 3*i for a win, 3*i+1 for a draw
						// and 3*i+2 otherwise.
						if( MatchState.playerSprite.score > MatchState.rivalSprite.score && cardCosts[3*indexMap[0]] <255)
							cardCosts[3 * indexMap[0]]++;
						else if( MatchState.playerSprite.score == MatchState.rivalSprite.score && cardCosts[3 * indexMap[0] + 1] <255)
							cardCosts[3 * indexMap[0] + 1]++;
						else if( cardCosts[3 * indexMap[0] + 2] <255)
							cardCosts[3 * indexMap[0] + 2]++;
					}
					else
					{
						// Weights 3, 2 and 1 for win, draw and loss. 3 - weight gives the same
						// 0/1/2 offset used above.
						if( MatchState.playerSprite.score > MatchState.rivalSprite.score )
							defaultWeight = 3;
						else if( MatchState.playerSprite.score == MatchState.rivalSprite.score )
							defaultWeight = 2;
						else
							defaultWeight = 1;

						if( optionFlags == null )
							optionFlags = new byte[10];
						for( int h = 0; h < 10; h++ )
						{
							if( stage == 0 )
								optionFlags[h] = (byte)( randomRange(-1, 1)*100 );
							else
							{
								byte t = (byte) randomRange(-1, 1);
								// Running mean of the random -100/0/100 draws over stages. At
								// stage 1 with old 100 and a draw of -1: (-100 + 100) / 2 = 0.
								// Results stay within -100..100, so they fit a byte.
								optionFlags[h] = (byte)( (( t ) *100+ optionFlags[h] * stage) / (stage + 1) );
							}
						}
						if( cardCosts[3 * cardFlags[indexMap[0]] + 3 - defaultWeight] < 255)
							cardCosts[3 * cardFlags[indexMap[0]] + 3 - defaultWeight]++;
						if( gameMode == 1 )
						{
							updateDuelPairs();
							if( difficultyLevel == 3 )
							{
								// At level 3, firstPlayer toggles between the two legs of a stage.
								// A first leg at stage 0 jumps straight to stage 3.
								if( stage == 0 && firstPlayer )
								{
									stage += 3;
									firstPlayer = false;
								}
								else
								if( stage == 2 || (stage < 2 && stage >= 0 && firstPlayer) )
								{
									if( firstPlayer )
										stage--;
										
									firstPlayer = true;
								}
								else
								if( stage > 2 && stage < 6 && !firstPlayer )
								{
									firstPlayer = true;
								}
								else
								{
									stage++;
									firstPlayer = false;		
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
							scoreCells();
						}
					}

					if( gameMode == 1 )
						setScreen2(115);
					else if( gameMode == 2 )
					{
						confirmed = true;
						setScreen2(122);
					}
					else
						setScreen2(101);
					syncSaveRecord(true);
				}
				if( isActiveKey(2048) && !isFinished)
					autoRepeat = !autoRepeat;
					
				if(autoRepeat)
					autoCounter = moveCursor(64, 4, autoCounter, 2, true);
				if( isActiveKey(68) && autoRepeat || isActiveKey(2048) &&!isFinished)
					bannerY2 = 90;
				break;
			}

			case 107:
				{  
				 if( isActiveKey(2048) )
					muted = !muted;
				
				
				if(  isActiveKey(12544))
				{

					if(difficulty3==2)
					{
						MatchState.playerSprite.posX = savedX;
						MatchState.playerSprite.posY = savedY;
					}
					else{
						// posX and posY are doubled offsets from 5. Row 7 with phase 3 gives -4
						// and -4.
						MatchState.playerSprite.posX =(5-forcedRow)<<1;
						MatchState.playerSprite.posY = (phase-5)<<1;
					}


					if( isActiveKey(8448) && !dirty )
					{
						setScreen2(dirty?3:105);
						if( !dirty )
							cursorBlink = true;
					}

					else if( isActiveKey(4096) )
						setScreen2(dirty?3:gameMode == 0 ? 102 : 104);					
				}
					if(currentGroup==0&&isActiveKey(68))
				{
					if(isActiveKey(4))
						savedPoints++;
					else 
						savedPoints--;
					savedPoints=wrapIndex(savedPoints, formCount);
					MatchState.playerSprite.setFrame(savedPoints);
					needsRedraw=true;		  
				}
				if(currentGroup==1)
				{
					difficulty3=moveCursor(64, 4, difficulty3, 5, false);
					// Each preset keeps forcedRow + phase = 10, the same rule the manual branches
					// below enforce.
					if(difficulty3==4)
					{
						phase=0;

						forcedRow=10;
					}
					else if(difficulty3==3)
					{
						phase=3;
						forcedRow=7;
					}
					else if(difficulty3==2)
					{
						forcedRow=5;
						phase=5;
					}
					else if(difficulty3==1)
					{
						phase=7;
						forcedRow=3;
					}
					else if(difficulty3==0)
					{
						phase=10;
						forcedRow=0;
					}
				}
				if(currentGroup==2)
				{
					if(isActiveKey(4)&&forcedRow<10)
						forcedRow++;
					else if(isActiveKey(64)&&forcedRow>0)
						forcedRow--;
					phase=10-forcedRow;
				}
				else if(currentGroup==3)
				{
					if(isActiveKey(4)&&phase<10)
						phase++;
					else if(isActiveKey(64)&&phase>0)
						phase--;
					forcedRow=10-phase;
				}
				currentGroup=moveCursor(1, 16, currentGroup, 2, true);				
			}
			break;
			case 110:
			{
				currentGroup = moveCursor(1, 16, currentGroup, 2, true);
				if( isActiveKey(4096) )
					setScreen2(129);
				else if( isActiveKey(8448) )
				{ 
					if( currentGroup == 0 )
					{
						if( difficultyLevel<=3 )
						{
							// Level 2 uses 16 cells and the other levels 32. Above level 3, the
							// variant picks 32 or 16.
							boardCells=difficultyLevel==2?16:32;
							resetBoard();
							knockoutRound = false;
							firstPlayer = false;							
							setScreen2(102);
						}
						else
						{
							flagG = true;
							frameIndex = 3;
							boardCells = 32-boardVariant * 16;
							allocTables();
							clearValues();
							resetBoard2();
							buildPairingTable();
							setScreen2(123);
						}
						drawY = 110;
						clearArrays();

					}
					else
					{
						if( hasCards && stage>=0)
						{
							setScreen2(114);
							loadUnit(0, cardFlags[focusSlot], 0);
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
					targetPiece =focusSlot + (focusSlot % 2 == 0 ? 1 : -1);					
				else if( stage == 1 )
				{
					if( (focusSlot % 4 / 2) == 0 )
						targetPiece =(byte)(focusSlot + 2);
					else
						targetPiece =(byte)(focusSlot - 2);
				}
				else if( stage == 2 )
					targetPiece = (byte)((focusSlot >> 2 << 2) + 3 - (focusSlot % 4));					
				else if( stage < 7 )
				{ 
					int j=0;
					if( blockedFlag )
					{
					if(difficultyLevel!=3)
						{
							setScreen2(112);
							break;							
						}
					else if(!firstPlayer)
					{
							setScreen2(112);
						break;				
					}
					}
					// The stage's segment of pairOrder starts at groupOffsets[stage - 3] and has
					// hitBoxes[7 - stage] entries. The opponent is the other member of the
					// even/odd pair holding focusSlot.
					for( j = 0; j < hitBoxes[7 - stage]; j++ )
						if(pairOrder[groupOffsets[stage - 3] + j] == focusSlot )
							break;
						
					targetPiece = pairOrder[groupOffsets[stage - 3] + j + (j % 2 == 0 ? 1 : -1)];					
				}

				else if( stage==8 )
				{
					if( defaultWeight == 1 )
					{
						setScreen2(112);
					}
					else
					{
						stage = -1;

						setScreen2(113);
						saveSelectedSlot();
						syncSaveRecord(true); 
						syncLockInfo(true);
					} 
					break;
				}
				 
				indexMap[1] = (int)targetPiece;
				loadUnit(1, cardFlags[indexMap[1]], 0);
				   
				setScreen2(114); 
				break;
			} 

			case 112:	 
			{ 
			if( isActiveKey(8448) )
					setScreen2(101);
				break;
			}
			case 113:
			{

				if( isActiveKey(8448) )
				{

					if( !ready && confirmed )
					{ 
						ready = true; 
					} 
					else
					{ 
						cardOptions[difficultyLevel * 2] = 1;
						cardOptions[difficultyLevel * 2 + 1] = cardFlags[indexMap[0]];
						lastSaveSlot = difficultyLevel;
						intBuffer = null;
						setScreen2( difficultyLevel <= 3 ?101:123);
						// The record name carries the level, for example "cl_sav4".
						persistRecord(true, new StringBuffer().append("cl_sav").append(difficultyLevel).toString());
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

				if( isActiveKey(2048) )
				{

					if( stage > 0 || firstPlayer)
					{ 

						// flickPhase cycles 0..3, and each change resets cursorSubRow.
						flickPhase = ++flickPhase%4;

						cursorSubRow = 0;
					}
				}
				if( isActiveKey(8448) )
				{
					if( mode2 == 114 )
					{
						if( gameMode == 1)
						{
							// The timer runs only from stage 3 on. At level 3 it also needs the
							// first leg or stage 6.
							timerRunning = timerActive =	stage>2&&(difficultyLevel!=3 || firstPlayer||stage==6	);
							if( stage == 7)
							{
								stage++;
								setScreen2(111);
							} else{
									setScreen2(116);									
									buildPairMoves();									
								knockoutRound = stage >= 3;
								}
							
						}
						else
						{
							// The last stage of a board is boardCells/2 - 1. Reaching it goes to
							// the final screen.
							if( stage == (boardCells >> 1) - 1 )
							{
								stage++;
								setScreen2( 122);
							}
							else
							{
								setScreen2(116);								
								markSolution();
							}
						}

						// turnIndex is 0 in play mode and 1 otherwise. turnOther is always the
						// other value.
						MatchState.turnIndex = (inPlayMode?0:1);
						MatchState.turnOther = 1 - MatchState.turnIndex;
					}
					else
					{
						flickPhase = 0;
						if( blockedFlag )
							setScreen2(112);
						else
							setScreen2(111);
					}
				}

				else
				if( isActiveKey(4096) && mode2 == 114 )
				{
					setScreen2(101);
				}

				if( flickPhase > 0 )
				{    
					if( isActiveKey(1) )
						cursorSubRow = cursorSubRow <= 0 ? 0 : --cursorSubRow;						
					else if( isActiveKey(16) )
						cursorSubRow = cursorSubRow >= 6 ? 6 : ++cursorSubRow;
					
					if(difficultyLevel>3)
					{
					int j = currentGroup;
					currentGroup = moveCursor(64, 4, currentGroup, 2, true);
if(j!=currentGroup)						
					refreshBracketView();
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

				if( isActiveKey(8448) )
				{ 
					currentGroup = 0; 
					// stage 3, or 4 when boardVariant is odd, opens screen 126 on the leg where
					// firstPlayer is false.
					if( stage == 3 + boardVariant % 2 && gameMode == 1 && !firstPlayer)
						setScreen2(126);
					else
					{
						confirmed = true;
						setScreen2( gameMode == 1 ? 111 : 114);						
					}

				} 
				break;
			}


			case 116:

			{
				if( isActiveKey(4096) )
				{
					setScreen2(114);
				}
				else if( isActiveKey(8448) )
				{
						layoutIndex = randomRange(0, 3);
						coinSide =	randomRange(0, 1);
						int ra = randomRange(0, 9);
						difficulty = ra == 1 ? 1 : ra % 5 == 0 ? 2 : 0;

					eventState = difficulty > 0 ? 1 : 0;
					setScreen2( 104);
				}
				break;
			} 
			case 119:
			{
				if( isActiveKey(4352) )
				{
					messageLines = null;
					setScreen2(101);
				}break;
			}
			case 120: {

				// On screens 2 and 6 the first two options are hidden, so the cursor is offset by
				// 2. While dirty the list is shorter.
				int k = screenId==2 || screenId==6  ? 1 : 0;
				int option = currentGroup = moveCursor(1, 16, currentGroup, dirty ? (k != 0 ? 2:4) : 6, true);
				if( screenId==2 || screenId==6 )
					option += 2;
				if( isActiveKey(68) )
				{
					if( option == 0 )
						hasExtraA = !hasExtraA;
					else
					if( option == 1 )
						hasExtraB = !hasExtraB;
					else
					if( option == 2 )
					{
						canAdvance = !canAdvance;
						if( !canAdvance)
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
				if( isActiveKey(8448) )
				{

					syncSaveRecord(true);
					if( option < 3 )
					{
						setScreen2(dirty ? 3 : 101);
					}					
					else if( option == 3 )
					{
						setScreen2(121);
					}
					else if( option == 4 )
					{


							setScreen2(125);


					}
					else if( option == 5 )
					{
						setScreen2(102);
						drawY = 120;
					}

				}
				if( isActiveKey(4096) )
				{
					syncSaveRecord(true);
					if(dirty)
						setScreen2(3);
					else
						setScreen2(101);
				} 
				break;
			}
			case 121:
			{

				if( isActiveKey(4352) )
				{
					setScreen2(120);
					messageLines = null;
				}break;
			}
			case 122:
			{



				if( stage == boardCells >> 1 )
				{
					sortOrder();
					int tmp2 = cardFlags[cornerIndices[14]];
					int tmp3 = cardFlags[cornerIndices[15]];
					int tmp = cardFlags[focusSlot];
					// The cards at corner positions 14/17 and 15/16 swap. The focused card is then
					// searched for again, since its slot may have moved.
					cardFlags[cornerIndices[14]] = cardFlags[cornerIndices[17]];
					cardFlags[cornerIndices[15]] = cardFlags[cornerIndices[16]];
					cardFlags[cornerIndices[17]] = (byte) tmp2;
					cardFlags[cornerIndices[16]] = (byte) tmp3;
					for( int k = 0; k < boardCells; k++ )
						if( tmp == cardFlags[k] )																									
						{
							indexMap[0] =k;										
							focusSlot = k;											
							break;																								
						}
					
					clearArrays();





					resetBoard2(); 
					stage = 0;
					frameIndex = 0;
					flagG = false;
					// bestIndex 0 ends the bracket. 14/15 and 16/17 select frameIndex -1 and 2,
					// and any other value leaves it at 0.
					if( bestIndex == 0 )
					{
						frameIndex = 1;
						setScreen2( 113);
						saveSelectedSlot();
						break;
					}
					else if( bestIndex == 14 || bestIndex == 15  )
						frameIndex = -1;
					else
					if( bestIndex == 16 || bestIndex == 17  )
						frameIndex = 2;
					setScreen2( 123);

					return;			
				}
											
				if( stage == 0 )
				{
					markSolution();
					setScreen2(114);
					return;
				}
				else 
				{
					sortOrder();
				}
					setScreen2(115);
			break;
			}

			case 124:
			{
				if( isActiveKey(8448) )
				{

						if( currentGroup == 0) 
						{
							if(lastSelection == 0 )
							{	
								resetSession();
								for( byte k = 0; k < 16; k++ )
								{									
									keyMap[k] = initialRowMap[k] = (byte)k;									
									if( extraSlots != 3 && k < cellState.length )
										cellState[k] = -1;
								}


									counter = screenId==2 ? 131:101;

								dirty = false;
								gameOver = false;

							}								
							else
								shutdown(); 
						}
							else
						setScreen2( dirty ? 3 : 101);
				}

				currentGroup = moveCursor(1, 16, currentGroup, 2, true);

				break;
			}

			case 125:
			{

				if( isActiveKey(4352) )
				{
					setScreen2(120);
					currentLayer = null;
				}
				break;
			}
			case 129:
			{

				currentGroup = moveCursor(1, 16, currentGroup, 3, true);

				if( isActiveKey(8448) )
				{

					stage=0;
					if(drawX==0)
					{
						gameMode = 1;
						difficultyLevel = currentGroup;
						// Levels 0 and 1 use variant 0, and higher levels use variant 1.
						boardVariant = difficultyLevel < 2 ? 0 : 1;
						 
					}
					else { 
						boardVariant = 0;
						// This path yields levels 3..5. Only level 3 uses mode 1, and the others
						// allocate a 32-cell board.
						difficultyLevel =currentGroup + 3;
						if( currentGroup==0 )
							gameMode = 1;
						else{
							gameMode = 2;
							boardCells=32;		
							bestIndex=0;
							allocTables();
						} 
					}
				hasCards = false;
				setScreen2( 110);										  
			} 
				if( isActiveKey(4096) )
					setScreen2(101); 

				break;
			}  
			case 131:
			{
				if( isActiveKey(8448) )
				{ 
					loadUnit(0, 0, 0);
					loadUnit(1, 1, 0);

					if( currentGroup == 2 )
						screenId = 2;
					else
					{
						screenId = 6;
						MatchState.selectedSide = currentGroup;
					}

 	
	
					loadStage = randomRange(0,1);
					setScreen(6);

					// Side 0 uses stageMode 2, and any other side uses 1.
					if( MatchState.selectedSide == 0 )
						MatchState.stageMode = 2;	
					else
						MatchState.stageMode = 1;	
				}
				if( isActiveKey(4096) )
					setScreen2(101); 

				break;
			} 
			default:
				break;
		} 
	}
  
}
