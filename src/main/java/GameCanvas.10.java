import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static int bannerX;
	public static int bannerY2;
	public static long startTime = 0L;
	public static int mode = 1;
	public static boolean running2 = true;
	private static Graphics graphics;
	public static short[] texts;
	public static byte[] bt3;
	public static int entryCount;
	public static byte[][] cupBytes;
	public static int[][] cupPixels;
	public static String[] labels;
	private static int frameState;
	private static int[] valueTable;
	private static byte[] dataRecord;
	private static byte[] bt2;
	public static int mode2;
	public static int savedBonus;
	private static int tickDelay;
	private static int frameCounter;
	public static int offsetX;
	public static int offsetY;
	private static Image bannerImage;
	private static Image image;
	private static Image badgeSheet;
	private static Image imgArrowDown;
	private static Image imageIcon;
	private static Image bannerImage2;
	private static Image fontImage;
	private static Sprite defaultFont;
	private static Image cursorImage;
	private static Image imgIcon;
	private static Image highlightImage;
	public static Graphics backGraphics;
	public static Graphics hudScreen;
	public static Graphics backBuffer;
	public static Graphics screenGraphics;
	public static int gameStage;
	private static int scrollY;
	private static int entityX;
	private static int entityY;
	private static int[] indexMap;
	public static String currentText;
	public static int hintIndex;
	private static boolean introDone;
	public static int scrollTop;
	private static boolean pausePending;
	private static boolean repaintPending;
	public static int animStep;
	public static int animX;
	public static int animY;
	public static int baseX;
	public static boolean captionPending;
	public static int selectedItem;
	private static int menuIndex;
	public static int menuCount;
	public static String[] menuItems;
	public static int menuTop;
	private static boolean menuOpen;
	public static int cityId;
	public static int boardSize;
	public static int currentAmount;
	public static int animTick;
	public static int lapTime;
	private static boolean isTimerOn;
	private static int shakeX;
	private static int shakeY;
	public static int cursorX;
	public static int cursorY2;
	private static boolean soundOn;
	public static byte[] mapData;
	public static Sprite leaderboardSprite;
	public static int coins;
	public static int powerUp;
	public static int levelIndex;
	public static int stageIndex;
	public static int roundIndex;
	public static int difficulty;
	public static boolean novice;
	private static boolean hudVisible;
	public static String caption;
	private static int barX;
	private static int barWidth;
	public static long nameExpiry;
	public static boolean isNameShown;
	private static boolean showLeader;
	public static String currentName;
	public static int screenId;
	private static byte[] logEntries;
	public static String[][] cardNames;
	public static String[] teamNames;
	private static byte[] cardFlags;
	private static int gameMode;
	public static boolean inPlayMode;

	// Draws the in-match HUD and the overlays of the current game phase.
	private static void drawOverlay() {
		// The world layer is skipped for phases 9, 11, 12 and 14, for phase 1 with boardSize 0,
		// and on screen 6.
		if (GameState.phase != 11 && GameState.phase != 12
			&& GameState.phase != 14 && GameState.phase != 9
			&& (GameState.phase != 1 || GameState.boardSize != 0)
			&& screenId != 6) {
			drawWorldLayer();
		}
		drawPowerBar();
		
		if (screenId == 6) {
			graphics.setClip(0, 0, 128, 149);
			graphics.setColor(0);
			graphics.fillRect(0, 138, 128, 11);
			drawTextId(graphics, 180, 124, 141, 1, 2, 0);
			drawTextId(graphics,
				gameStage < 2 ? 42 : 43, 3, 141, 1, 0, 0);
		}
		// Screens 2 and 6 get only the layer and power bar, with no phase overlays or HUD.
		if (screenId == 2 || screenId == 6) {
		} else {
			hudVisible = false;
			switch (GameState.phase) {
				case 1:
					if (GameState.boardSize <= 4) {
						if (GameState.animTick > 20) {
							graphics.setClip(0, 0, 128, 149);
							if (difficulty == 0) {
								buildScorePanel();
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
							int j = (GameState.engine.score
								+ GameState.bannerY2.score - 1) * 6;
							// Caption 245 is used when bytes 0 and 2 of the entry differ.
							// Otherwise 241 is shifted by randomRange(0, 3) for variety.
							if (logEntries[j] != logEntries[j + 2]) {
								baseX = 245;
							} else {
								baseX += randomRange(0, 3);
							}
							caption = getString(baseX);
							resetCaptionTimer();
							startCaptionEffect();
						}
					} else if (GameState.animTick < 200) {
						drawCaptionBox(96, 34, 55, 16753664);
						// Within the caption window, animStep 4..29 shows the wrapped caption and
						// 30..49 shows the badge with currentText.
						if (animStep > 3 && animStep < 50) {
							if (animStep < 30) {
								scrollTop = 86;
								drawWrappedText(caption, 64, 103, 9, 1, 0, 6);
							} else {
								graphics.setClip
									(0, 84, 128, 28);
								drawTeamBadge(hintIndex, 47, 109);
								drawString(graphics, currentText,
									61, 109, 1, 0, 0);
							}
							drawCaptionDecor(5, 70);
						}
					}
					hudVisible = true;
					break;
				case 2:
					if (GameState.boardSize == 5) {
						drawCenterMessage();
					}
					hudVisible = true;
					break;
				case 3:
					if (GameState.boardSize == 5) {
						if (!GameState.inTransition) {
							showMessage(170, 9);
						}
					}
					if (GameState.boardSize == 0) {
						if (GameState.animTick > 10) {
							drawPhaseTitle(115);
						}
					}
					hudVisible = true;
					break;
				case 4:
					if (GameState.boardSize == 5) {
						new StringBuffer().append
							(getString(163)).append(' ').append
							(getString(164)).toString();
						drawCardMessage();
					}
					if (GameState.boardSize == 0) {
						if (GameState.animTick > 10)
							drawPhaseTitle(112);
					}
					hudVisible = true;
					break;
				
				case 5:
					if (GameState.boardSize == 5)
						showMessage(113, 2);
					if (GameState.boardSize == 0) {
						if (GameState.animTick > 10) {
							drawPhaseTitle(113);
						}
					}
					hudVisible = true;
					break;
					
				case 6:
					if (GameState.boardSize == 1) {
						if (!GameState.inTransition) {
							showMessage(114, 3);
						}
					}
					if (GameState.boardSize == 0) {
						if (GameState.animTick > 15) {
							drawPhaseTitle(117);
						}
					}
					hudVisible = true;
					break;
				case 7:
					if (GameState.boardSize == 1) {
						if (!GameState.inTransition) {
							if (captionPending) {
								drawCardMessage();
							} else if (GameState.selectedUnit != null
								&& GameState.selectedUnit.status != 0) {
								caption = cardNames[GameState.selectedUnit.team.loadStage]
									[GameState.selectedUnit.playerIndex];
								drawCardMessage();
								if (animStep > 3 &&
									animStep < 29) {
									// The clip fixes the visible band at y 107..114. The image is
									// drawn at 83 - cards * 8, so the band shows row 3 + cards of
									// the cursor strip, which is row 3 for zero cards. The marker
									// sits just right of the caption's half width.
									int k = textWidth(caption, 1);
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
													- GameState.selectedUnit.cards
														* 8, 20);
								}
							}
						}
					}
					if (GameState.boardSize == 0) {
						if (GameState.animTick > 15) {
							drawPhaseTitle(118);
						}
					}
					hudVisible = true;
					break;
				case 8:
					if (GameState.boardSize == 0) {
						graphics.setColor(0);
						drawPhaseTitle(116);
					}
					if (GameState.boardSize == 5 && GameState.savedBonus == 1) {
						Entity firstPlayer = GameState.engine.players[0];
						if (GameState.cursorX == -1) {
							projectToScreen(firstPlayer.x - 512, firstPlayer.y - 5120, 0);
							if (cityId != 99 && !GameState.controlledUnit.team.attacksLeft) {
								projectToScreen(firstPlayer.x + 512, firstPlayer.y - 5120, 0);
							}
							Entity.fxEntity.screenX = bannerX;
							Entity.fxEntity.screenY = bannerY2;
							if (Entity.fxEntity.animId != 37) {
								Entity.fxEntity
									.setAnimation
										(37, true);
							}
							Entity.fxEntity.draw(graphics, cursorX, cursorY2);
							Entity.fxEntity.update();
						} else if (GameState.cursorX == 1) {
							projectToScreen(firstPlayer.x - 3072, firstPlayer.y + 5888, 0);
							if (cityId != 99 && !GameState.controlledUnit.team.attacksLeft) {
								projectToScreen(firstPlayer.x + 0, firstPlayer.y + 5888, 0);
							}
							Entity.fxEntity.screenX = bannerX;
							Entity.fxEntity.screenY = bannerY2;
							if (Entity.fxEntity.animId != 38) {
								Entity.fxEntity
									.setAnimation
										(38, true);
							}
							Entity.fxEntity.draw(graphics, cursorX, cursorY2);
							Entity.fxEntity.update();
						}
					}
					if (cityId == 99 && GameState.currentAmount != 0 && GameState.boardSize == 0) {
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
						drawTextId(graphics, 116, 93, 132, 1, 1, 0);
						// One mark per penalty taken, scored or missed
						for (int i2 = 0; i2 < (GameState.currentAmount - 1) % 10 + 1; i2++)
						{
							Entity.fxEntity.setAnimation((GameState.penaltyScored[i2] == true) ? 32 : 31, false);
							// Marks go two per column, 10 px apart: i2 / 2 picks the column and i2
							// % 2 the row. Animation 32 marks a scored penalty and 31 a missed
							// one.
							Entity.fxEntity.sprite.drawFrame(graphics, 81 + 10 * (i2 / 2), 111 + 12 * (i2 % 2), false, false, Entity.fxEntity.frame, 0);
						}
					}
					break;
				case 9:
					if (isAnimDone()) {
						buildScorePanel();
					}
					// The full HUD appears only on the first tick of phase 9.
					if (GameState.animTick == 1) {
						hudVisible = true;
					}
					if (mode == 5) {
						handleCursor(cursorX, cursorY2);
						drawCursorMarker();
					}
					if (GameState.animTick < 55) {
						drawCenterMessage();
					} else if (GameState.animTick == 55) {
						resetCaptionTimer();
					}
					else {
						if (animStep < 80) {
							drawCaptionBox(69, 41, 80, 16753664);
						}
						if (animStep > 3 && animStep < 75) {
							drawWrappedText(caption, 64, 74, 9, 1, 0, -1);
							drawCaptionDecor(5, 40);
						}
					}
					break;
					
				case 11:
				case 12:
				case 13:
					if (GameState.phase == 11 || GameState.phase == 13) {
						if (GameState.phase == 11) {
							drawStadiumBackground();
							drawStageImage
									(378 - cursorX,
											100 - cursorY2,
											false);
						} else if (GameState.animTick < 140) {
							if (inPlayMode) {
								setPalette(1, 2);
							} else {
								setPalette(5, 2);
							}
							drawStageImage(474 - cursorX, 224 - cursorY2, true);
							if (inPlayMode) {
								setPalette(5, 2);
							} else {
								setPalette(1, 2);
							}
							drawStageImage(595 - cursorX, 186 - cursorY2, true);
						}
						drawOverlayBars(120, true);
						graphics.setClip(0, 17, 128, 115);
					}
					drawEndScreen(GameState.phase - 11);
					break;
				case 14:
					drawStadiumBackground();
					drawStageImage(378 - cursorX, 100 - cursorY2, false);
					graphics.setClip(0, 0, 128, 149);
					if (difficulty == 0) {
						buildScorePanel();
					}
					drawOverlayBars(120, true);
					// Phase 14 hands over after 60 ticks or on a key. The early return skips the
					// HUD section and the final clip reset.
					if (GameState.animTick >= 60
							|| isActiveKey(8448)) {
						setScreen(2);
						setScreen2(51);
						resetCaptionTimer();
						GameState.phase = 1;
						GameState.boardSize = 4;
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
				if (cityId != 99) {
					if ((Entity.eventType == 1 || Entity.eventType == 10)
							&& !Entity.eventHidden) {
						projectToScreen(Entity.eventX, Entity.eventY, 0);
						Entity.fxEntity.screenX = bannerX;
						Entity.fxEntity.screenY = bannerY2;
						Entity.fxEntity.setAnimation(20, true);
						Entity.fxEntity.draw(graphics, cursorX, cursorY2);
					}
					drawClockPanel();
					graphics.setClip(0, 0, 128, 149);
					graphics.drawImage(bannerImage2, 2, 3, 0);
					drawNameBar();
					drawLeaderMarker();
				}
				else {
					drawNameBar();
				}
			} else {
				if (GameState.phase == 8 && GameState.boardSize > 3) {
					graphics.setClip(0, 0, 128, 149);
					if (cityId != 99) {
						drawClockPanel();
						drawScorePanel(graphics);
					}
					drawNameBar();
				} else if (GameState.phase == 7 || GameState.phase == 3
						|| GameState.phase == 6 || GameState.phase == 5
						|| GameState.phase == 4) {
					if (GameState.boardSize > 5) {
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

		if (GameState.pendingValue > 0) {
			// The square side follows a triangle wave over pendingValue % 16. Values 0..7 grow it
			// by 2 (5 gives 10), and values 8..15 shrink it (12 gives 32 - 24 = 8), so each
			// 16-step cycle closes and reopens the grid.
			final int size = ((GameState.pendingValue % 16) < 8) ? ((GameState.pendingValue % 16) * 2)
				: (32 - ((GameState.pendingValue % 16) * 2));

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
		final int health = (62 * Unit.shotPower) / 12;
		graphics.setClip(2, 121, 62, 5 + 1);
		graphics.drawImage(image, 2, 110,  0);
		// The black box covers the unfilled part of the bar, one pixel inside its edges.
		if (health < 62) {
			graphics.setClip(2 + health, 121, 62 - health, 5);
			graphics.setColor(0);
			graphics.fillRect
				(2 + health + 1, 121 + 1, 62 - health
					- 2, 5);
		}

		if (Unit.shotMarker != 0) {
			int maxHealth = (62 * Unit.shotMarker)
				/ ((Unit.shotState == 2) ? 12 : 12);

			// The marker is clamped so it never lands past the bar's right end.
			if (maxHealth > 62) {
				maxHealth = 62;
			}

			final int healthBarX = 2 + maxHealth;
			graphics.setClip(0, 0, 128, 149);
			// The colour follows the parity of startTime, so the marker flashes every tick.
			graphics.setColor((startTime & 1) == 0L ? 0xff0000
				: 0xffff00);
			graphics.drawLine(healthBarX - 2, 121, healthBarX
				- 2, 121 + 5);
		}
	}
	
	private static void drawScorePanel(Graphics graphics) {
		graphics.setClip(3, 3, 48, 11);
		graphics.drawImage(image, 3, -19, 0);

		// In play mode the engine's score is shown on the left. Otherwise the sides swap.
		final int t = inPlayMode ? 0 : 1;
		if (gameMode == 0) {
			drawSmallBadge(graphics, t, 7, 5);
			drawSmallBadge(graphics, 1 - t, 39, 5);
		} else {
			drawSmallBadge(graphics, t, 7, 5);
			drawSmallBadge(graphics, 1 - t, 39, 5);
		}

		drawString(graphics,
				new StringBuffer()
						.append(
								(t == 0) ? GameState.engine.score
										: GameState.bannerY2.score)
						.append(getString(376)).append(
								(t == 0) ? GameState.bannerY2.score
										: GameState.engine.score)
						.toString(), 26, 5, 1, 1, 0);
	}

	public static void renderHudCache() {
		hudScreen.setClip(0, 0, 48, 11);
		hudScreen.drawImage(image, 0, -22, 0);
		if (imgIcon != null) {
			hudScreen.setClip(4, 2, 8, 7);
			hudScreen.drawImage(imgIcon, 4, 2, 0);
			hudScreen.setClip(36, 2, 8, 7);
			hudScreen.drawImage(imgIcon, 36, -5, 0);
		}

		drawString(hudScreen, new StringBuffer().append
			(GameState.engine.score).append
				(getString(376)).append(GameState.bannerY2.score
			).toString(), 23, 2, 1, 1, 0);
		drawClock();
	}
	
	// Match clock, and the added-time counter below it while that runs.
	private static void drawClock() {
		backGraphics.setClip(0, 0, 33, 22);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, 33, 11);
		backGraphics.setColor(0xffffff);
		backGraphics.drawRect(0, 0, 32, 10);
		if (isTimerOn) {
			backGraphics.setColor(291267);
			backGraphics.fillRect(0, 11, 33, 11);
			backGraphics.setColor(0);
			backGraphics.drawRect(0, 11, 32, 10);
			
			// logBuffer is shared by both clock lines, so it is emptied before each one is built.
			logBuffer.delete(0, logBuffer.length());
			// Added time is shown as a fixed '0', then animTick - 1 (floored at 0), then the
			// zero-padded lapTime. animTick 3 with lapTime 7 gives "02:07".
			logBuffer.append(new StringBuffer().append('0').append(String.valueOf(animTick - 1 < 0 ? 0 : animTick - 1)).append(':').toString());
			if (lapTime < 10) {
				logBuffer.append('0');
			}
			logBuffer.append(lapTime);
			drawString(backGraphics, logBuffer.toString(), 16, 13, 1, 1, 0);
		}
		
		logBuffer.delete(0, logBuffer.length());
		// The clock stops at the period limit, which is 45 when cityId is 1 and 90 otherwise, and
		// then shows a fixed "45:00" or "90:00".
		if (boardSize >= (cityId != 1 ? 90 : 45)) {
			logBuffer.append(new StringBuffer().append
					(String.valueOf(cityId != 1 ? 90 : 45)).append
					(':').append(String.valueOf(0)).append(String.valueOf(0)).toString());
		} else {
			// Minutes and seconds are zero-padded to two digits, so boardSize 7 and currentAmount
			// 5 give "07:05".
			if (boardSize < 10) {
				logBuffer.append('0');
			}
			logBuffer.append(boardSize);
			logBuffer.append(':');
			if (currentAmount < 10) {
				logBuffer.append('0');
			}
			logBuffer.append(currentAmount);
		}
		drawString(backGraphics, logBuffer.toString(), 16, 2, 1, 1, 0);
	}

	private static StringBuffer logBuffer;

	private static int slideOffset;

	private static void drawClockPanel() {
		graphics.setClip(92, 3, 33, 11);
		graphics.drawImage(imageIcon, 92, 3, 0);
		if (isTimerOn) {
			// slideOffset grows by 2 per call, and the clip top moves up from 25 to a floor of 14.
			// A second 11 px row of the icon slides into view (offset 6 gives a clip top of 19).
			slideOffset += 2;
			graphics.setClip(92, 25
					- (slideOffset > 11 ? 11 : slideOffset), 33, 11);
			graphics.drawImage(imageIcon, 92, 3, 0);
		}
	}

	// Banner that slides in, blinks, and slides out at kick-off.
	private static void drawIntroBanner() {
		if (GameState.animTick < 47) {
			if (GameState.animTick < 17) {
				// Up to tick 16 the banner enters from the right at 30 px per tick (6 * 60 / 12),
				// from x 214 at tick 12 to 94 at tick 16. It then sits centred at 64 until tick
				// 26.
				barX = (206 + 8)
						- ((GameState.animTick - 12) * 6 * (178 - 118) / 12);
			} else if (GameState.animTick < 27) {
				barX = (256 - 128) / 2;
			} else if (GameState.animTick < 33) {
				// From tick 27 it leaves to the left at the same 30 px per tick, reaching -86 at
				// tick 32. barX keeps its last value through tick 46.
				barX = ((256 - 128) / 2)
						- ((GameState.animTick - 15 - 12) * 6 * (178 - 118) / 12);
			}

			// For ticks 18..26 the banner is hidden whenever tick % 4 is below 2, which makes it
			// blink.
			if (!(GameState.animTick > 17 && GameState.animTick < 27
					&& (GameState.animTick % 4 < 2))) {
				// barX is the banner's centre, so half of frame 0's width is subtracted.
				defaultFont.paint(graphics, 0, barX
						- (defaultFont.frameWidths[0] >> 1), 53, 0);
			}
		} else {
			drawCenterMessage();
		}
	}

	private static void drawNameBar() {
		if (screenId == 3 || screenId == 6) {
		} else {
			// The name bar turns on once nameTimer passes 107 and stays lit for 300 ticks of
			// startTime.
			if (!isNameShown && GameState.engine.nameTimer > 107) {
				isNameShown = true;
				nameExpiry = (startTime + 300);
			}
			if (isNameShown) {
				graphics.setClip(3, 133, 60, 9);
				graphics.drawImage(image, 2, 132,  0);
				if (startTime < nameExpiry) {
					graphics.setClip(3, 133, 60, 9);
					if (startTime % 2 == 0) {
						graphics.setColor(5009376);
					} else {
						graphics.setColor(75421);
					}

					graphics.fillRect(3, 133, 60, 9);

					String text = currentName;
					int[] arr = null;
					if (Unit.activeUnit != null) {
						arr = Unit.activeUnit.cards > 0 ? new int[] { 1 }
								: null;
					} else if (GameState.selectedUnit != null
							&& GameState.selectedUnit.team.loadStage == 0) {
						arr = GameState.selectedUnit.cards > 0 ? new int[] { 1 }
								: null;
					}
					// During kick-off banners the bar shows the label of the latest log entry
					// instead of currentName.
					if (GameState.phase == 1 && GameState.boardSize < 4) {
						int i = GameState.engine.score
								+ GameState.bannerY2.score - 1;
						if (i > 99) {
							i = 99;
						}

						// Index i is clamped to 99, so logEntries must hold at least 99 * 6 + 3 =
						// 597 bytes. Byte +2 of an entry indexes GameState.teams, and byte +1
						// indexes that team's players when it is below 11.
						text = lookupStageLabel(i, logEntries[i * 6 + 2]);
						if (logEntries[(i * 6) + 1] < 11) {
							arr = (GameState.teams[logEntries[(i * 6)
									+ 2]].players[logEntries[(i * 6)
									+ 1]].cards == 1) ? new int[] { 1 }
									: null;
						}
					}

					drawString(graphics, text, 33, 134, 1, 1, (arr != null
							&& arr[0] == 1) ? 1 : 0);
				} else {
					// When the time runs out, nameTimer is reset to 0 so the bar can be triggered
					// again.
					isNameShown = false;
					GameState.engine.nameTimer = 0;
				}
			} else {
				graphics.setClip(3, 133, 60, 9);
				graphics.drawImage(fontImage, 3, 133, 20);
			}
			drawBorder(2, 132, 62, 11);
		}
	}

	private static void drawLeaderMarker() {
		if (showLeader && novice) {
			Entity.leaderEntity.screenX = cursorX + 64;
			Entity.leaderEntity.screenY = 32 + cursorY2;
			Entity.leaderEntity.update();
			Entity.leaderEntity.draw(graphics, cursorX, cursorY2);
			if (((Entity) (Entity.leaderEntity)).finished) {
				novice = false;
			}
		}
	}

	public static void setCurrentName(String s) {
		currentName = s;
		// The fill width scales nameTimer into 60 px. 55 gives 30 px and 110 fills the bar.
		barWidth = GameState.engine.nameTimer * 60 / 110;
		backBuffer.setClip(0, 0, 60, 9);
		backBuffer.setColor(0);
		backBuffer.fillRect
			(0, 0, 60, 9);
		// Clipping to barWidth limits the image to the filled part of the cached bar.
		backBuffer.setClip(0, 0, barWidth, 9);
		backBuffer.drawImage(image, -1, -1, 0);
		int highlight = 0;
		Unit unit;
		if ((unit = Unit.activeUnit) != null && teamNames[unit.playerIndex].equals(s)) {
			highlight = unit.cards > 0 ? 1 : 0;
		}
		drawString(backBuffer, s, 30, 1, 1, 1, highlight != 0 ? 1 : 0);
	}

	private static void copyBadge(Graphics graphics, int index, int x, int y) {
		graphics.setClip(x, y, 9, 7);
		// badgeSheet is a strip of 7 px rows, and this skips one row. Index 0 shows the second
		// row, unlike drawSmallBadge and drawTeamBadge, where index 0 shows the first.
		graphics.drawImage(badgeSheet, x, y - (index + 1) * 7, 0);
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

	private static void copySmallBadge(Graphics graphics, int a, int b, int c) {
		graphics.setClip(b, c, 8, 7);
		graphics.drawImage(highlightImage, b, c
			- ((a + 1) * 7), 0);
	}

	private static void drawSmallBadge(Graphics graphics, int a, int b, int c) {
		graphics.setClip(b, c, 8, 7);
		graphics.drawImage(imgIcon, b, c
				- (a * 7), 0);
	}

	private static void drawTeamBadge(int a, int b, int c) {
		graphics.setClip(b, c, 9, 7);
		graphics.drawImage(imgArrowDown, b, c
			- (a * 7), 0);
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
			copyBadge(screenGraphics, cardFlags[indexMap[0]], 0, 0);
			copyBadge(screenGraphics, cardFlags[indexMap[1]], 0, 7);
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
			copySmallBadge(screenGraphics, cardFlags[indexMap[0]], 0, 0);
			copySmallBadge(screenGraphics, cardFlags[indexMap[1]], 0, 7);
		}
	}
	
	// Draws the arrow sprite twice, mirrored around (a, b) at distance c.
	private static void drawMirroredPair(int a, int b, int c, int d) {
		// Both arrows are drawn 5 px below the given y.
		b += 5;
		// These mode2 values force animation 5 whatever d is.
		if (mode2 == 102 || mode2 == 107 || mode2 == 125 || mode2 == 120) {
			Entity.arrowEntity.setAnimation(5, false);
		}
		else {
			Entity.arrowEntity.setAnimation(3 + d, false);
		}
		Entity.arrowEntity.update();

		// When d is 1 the pair sits left and right, with the left copy mirrored horizontally.
		// Otherwise the pair sits above and below, with the lower copy mirrored vertically.
		if (d == 1) {
			Entity.arrowEntity.sprite.drawFrame
					(graphics, a - c, b, true, false, Entity.arrowEntity.frame,  0);
			Entity.arrowEntity.sprite.drawFrame
					(graphics, a + c, b, false, false, Entity.arrowEntity.frame,  0);
		} else {
			Entity.arrowEntity.sprite.drawFrame
					(graphics, a, b - c, false, false, Entity.arrowEntity.frame,  0);
			Entity.arrowEntity.sprite.drawFrame
					(graphics,  a, b + c, false, true, Entity.arrowEntity.frame,  0);
		}
	}
}
