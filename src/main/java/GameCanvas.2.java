import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Only odd phases load anything. Every other value falls to default, which collects garbage
	 * and pauses 200 ms between steps. A failing phase only prints its exception, so the sequence
	 * still goes on.
	 */
	private static void initStage() {
		try {
			switch (phase2) {
				case 1:
					loadForm();
					break;
				case 3:
					loadResources();
					break;
				case 5:
					byte[] array = new byte[900];
					readResourceInto("/array.bin", array);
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
					syncSaveRecord(false);
					resetBoard();
					syncLockInfo(false);
					break;
				case 9:
					intBuffer = new int[19072];
					imgBar = loadImage(getString(341), 0);
					iconImage = loadImage(getString(342), 0);
					loadStoreUrls();
					break;
				case 11:
					intBuffer = null;
					layerB = new Sprite();
					layerB.id = 101;
					engine = new Sprite();
					engine.id = 100;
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
			switch (phase2) {
				case 1:
					unloadAssets();
					break;
				case 3:
					// Both the cup arrays and tileMap must exist before any cup image or mode-5
					// load reads into them.
					tileMap = new int[4][256];
					cupBytes = new byte[7][];
					cupPixels = new int[7][];
					cupShifts = new int[7];
					cupWidths = new int[7];
					intBuffer = new int[6120];
					imgArrowUp = loadImage(getString(327), 0);
					intBuffer = null;
					break;
				case 5:
					if (!confirmed2) {
						intBuffer = new int[19072];
						// Same file as imgBar but decoded with palette row 1.
						iconsImage = loadImage(getString(341), 1);
						intBuffer = null;
					}
					break;
				case 7:
					loadDb();
					break;
				case 9:
				case 11:
					break;
				case 13:
					intBuffer = new int[5985];
					highlightImage = loadImage(getString(335), 0);
					bannerImage = loadImage(getString(328), 0);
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
					tileMap = (int[][]) null;
					intBuffer = null;
					break;
				case 27:
					byte[] array = new byte[900];
					readResourceInto("/array.bin", array);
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
					loadTitleMusic();
					break;
				case 31:
					dirty = false;
					if (confirmed2) {
						setScreen(9);
						confirmed2 = false;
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
					setScreen2(counter);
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
			cupPixels = (int[][]) null;
			cupWidths = null;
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
			bannerImage = null;
			labelOne.release();
			activeLayer.release();
			defaultFont.release();
			badgeSprite.release();
			imgArrowUp = null;
			screenGraphics = null;
			highlightImage = null;
			fontImage = null;
			imageIcon = null;
			intBuffer = null;
			mapData = null;
			backImage = null;
			backBuffer2 = null;
			layerB.release();
			engine.release();
			imageIcon = null;
			backGraphics = null;
			bannerImage2 = null;
			hudScreen = null;
			fontImage = null;
			backBuffer = null;
			dbData = null;
			Sprite.releaseAll();
			itemSlots = null;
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
	 * eventFlag is settled in phase 5 and difficulty in phase 11 before later phases use them.
	 */
	private static void updateStage() {
		try {
			switch (phase2) {
				case 1:
					buildImages();
					if (gameMode == 0) {
						// labels2 must be taken before codeNames is cleared below.
						labels2[0] = codeNames[indexMap[0]];
						labels2[1] = codeNames[indexMap[1]];
					} else {
						labels2[0] = codeNames[cardFlags[indexMap[0]]];
						labels2[1] = codeNames[cardFlags[indexMap[1]]];
					}
					for (int i = 0; i < codeNames.length; i++) {
						codeNames[i] = null;
					}
					unloadAssets();
					releaseTitleMusic();
					initParticles();
					break;
				case 3:
					// This threshold decides whether layerB and engine are precached in phase 35.
					hasEnoughMemory = (Runtime.getRuntime().freeMemory() > 330000L);
					loadMemoryDependent();
					break;
				case 5:
					if (eventFlag > 1) {
						// eventFlag ends up 0 or 1, which selects string 319 or 321 here, 318 or
						// 320 for the engine, and the mapData block.
						eventFlag = randomRange(0, 1);
					}
					Sprite.slotFlags[2] = 0;
					layerB.cached = false;
					engine.cached = false;
					layerB.load(getString(319 + eventFlag * 2));
					break;
				case 7:
				case 9:
				case 27:
				case 29:
				case 37:
				case 39:
					break;
				case 11:
					if (difficulty > 2) {
						difficulty = randomRange(0, 2);
					}
					engine.paletteIndex = difficulty;
					engine.load(getString(318 + eventFlag * 2));
					break;
				case 13:
					loadLayerData(eventFlag);
					break;
				case 15:
					Sprite.sprites[1].load(getString(304));
					Entity.entities[1].setAnimation(Entity.entities[1].animation, true);
					break;
				case 17:
					Sprite.sprites[3].load(getString(306));
					Sprite.sprites[3].paletteIndex = colorIndex;
					Entity.entities[3].setAnimation(Entity.entities[3].animation, true);
					break;
				case 19:
					intBuffer = new int[2145];
					bannerImage = loadImage(getString(328), 0);
					intBuffer = null;
					break;
				case 21:
					itemSlots = new short[1290];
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
						layerB.precache();
						engine.precache();
						break;
					}
					break;
				case 41:
					// Off-screen buffers start filled with black.
					imageIcon = Image.createImage(33, 22);
					backGraphics = imageIcon.getGraphics();
					backGraphics.setClip(0, 0, 33, 22);
					backGraphics.setColor(0);
					backGraphics.fillRect(0, 0, 33, 22);
					bannerImage2 = Image.createImage(48, 11);
					hudScreen = bannerImage2.getGraphics();
					hudScreen.setClip(0, 0, 48, 11);
					hudScreen.setColor(0);
					hudScreen.fillRect(0, 0, 48, 11);
					fontImage = Image.createImage(62, 9);
					backBuffer = fontImage.getGraphics();
					backBuffer.setColor(0);
					backBuffer.fillRect(0, 0, 62, 9);
					break;
				case 43:
					layerData = (byte[][][]) null;
					savedPoints = GameState.homeTeam.points;
					savedBonus = GameState.awayTeam.points;
					GameState.homeTeam.setPoints(savedPoints);
					GameState.awayTeam.setPoints(savedBonus);
					if (focusIndex <= 1 && gameStage < 1) {
						GameState.state = 2;
						screenId = 6;
						GameState.selectedTeam = focusIndex;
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
	private static Image loadImage(String str, int colorMode) throws Exception {
		DataInputStream in = new DataInputStream(str.getClass().getResourceAsStream(str));
		in.skipBytes(8);
		int width = readUnsignedShortLE(in);
		int height = readUnsignedShortLE(in);
		in.skipBytes(10);
		int palletSize = in.readUnsignedByte();
		int palletEntrySize = in.readUnsignedByte();
		// shift becomes the number of bits needed to index palletEntrySize entries, and mask2
		// selects those bits. For example, 16 entries give shift 4 and mask 15, and 5 entries give
		// shift 3 and mask 7.
		int ww = palletEntrySize - 1;
		int mask2 = 1;
		int shift = 0;
		while (ww != 0) {
			mask2 <<= 1;
			ww >>= 1;
			shift++;
		}
		--mask2;
		// In mode 5 the tileMap allocated earlier is reused, so its rows must already be at least
		// palletEntrySize long.
		if (mode != 5) {
			tileMap = new int[palletSize][];
		}
		// Names like "/cupN..." with 13 characters keep their palette and raw packed bytes per
		// cup. charAt(4) - 49 maps '1'..'7' to slots 0..6, and no Image is built for them.
		if (str.length() == 13 && str.substring(1, 4).equals("cup")) {
			cupPixels[str.charAt(4) - 49] = new int[palletSize * palletEntrySize];
			cupWidths[str.charAt(4) - 49] = palletEntrySize;
		}
		for (int i = 0; i < palletSize; i++) {
			if (mode != 5) {
				tileMap[i] = new int[palletEntrySize];
			}
			for (int j = 0; j < palletEntrySize; j++) {
				int color;
				// Any color whose top (alpha) byte is zero is stored as 0.
				if (((color = readIntLE(in)) & 0xFF000000) == 0) {
					color = 0;
				}
				tileMap[i][j] = color;
				if (str.length() == 13 && str.substring(1, 4).equals("cup")) {
					cupPixels[str.charAt(4) - 49][palletEntrySize * i + j] = color;
				}
			}
		}
		int compressed = readUnsignedShortLE(in);
		int bufferLength = readUnsignedShortLE(in);
		if (str.length() == 13 && str.substring(1, 4).equals("cup")) {
			cupShifts[str.charAt(4) - 49] = shift;
			cupBytes[str.charAt(4) - 49] = new byte[bufferLength];
			in.readFully(cupBytes[str.charAt(4) - 49]);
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
				int cicle = in.readUnsignedByte() & 0xFF;
				int color2 = tileMap[colorMode][cicle & mask2];
				int run = cicle >> shift;
				while (run-- >= 0) {
					intBuffer[index++] = color2;
				}
			}
		} else if (compressed == 10225) {
			// values above 127 start a run of (value - 128) copies of the next palette entry
			while (index < total) {
				int color3 = in.readUnsignedByte() & 0xFF;
				// A byte of exactly 128 still consumes the following palette byte but writes no
				// pixels.
				if (color3 > 127) {
					int runColor = tileMap[colorMode][in.readUnsignedByte() & 0xFF];
					int run = color3 - 128;
					while (run-- > 0) {
						intBuffer[index++] = runColor;
					}
				} else {
					intBuffer[index++] = tileMap[colorMode][color3];
				}
			}
		}
		// Modes 5 and 6 keep tileMap after decoding, so the caller must release it later.
		if (mode != 5 && mode != 6) {
			tileMap = (int[][]) null;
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
		int n = len * 4;
		in.skipBytes(n);
		len = in.readUnsignedShort();
		int dataLen = (len - 1) * 4;
		in.skipBytes(dataLen);
		int lastStringIndex = in.readInt();
		labels = new String[len];
		// The final offset includes a 2-byte length prefix per string, so the text alone is
		// lastStringIndex - 2 * len bytes. For example, 3 strings of 4, 5 and 6 bytes give 21 - 6
		// = 15.
		byteBuffer = new byte[lastStringIndex - 2 * len];
		// charWidths holds cumulative start offsets, so string i spans charWidths[i] to
		// charWidths[i + 1]. The example above gives [0, 4, 9, 15].
		charWidths = new short[len + 1];
		charWidths[0] = 0;
		for (int i = 0; i < len; i++) {
			short stringLen = in.readShort();
			if (i == len - 1) {
				charWidths[i + 1] = (short) (lastStringIndex - 2 * len);
			} else {
				charWidths[i + 1] = (short) (charWidths[i] + stringLen);
			}
			in.read(byteBuffer, charWidths[i], (int) stringLen);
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
				int stringLen = charWidths[id + 1] - charWidths[id];
				labels[id] = new String(byteBuffer, charWidths[id], stringLen, "UTF-8");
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
		in.skipBytes(internalOffset = readInt(offsetsBuffer, 0));
		in.readUnsignedShort();
		// The second offset table is read into the same buffer, so it must have the same entry
		// count as the first.
		in.readFully(offsetsBuffer);
		if (mapType > 0) {
			internalOffset = readInt(offsetsBuffer, 0);
			in.skipBytes(internalOffset);
		} else {
			internalOffset = 0;
		}
		in.skip(12L);
		int mapByteCount = readInt(offsetsBuffer, mapType * 4);
		mapData = new byte[mapByteCount - 12 - internalOffset];
		in.readFully(mapData);
		entityX = 1495;
		entityY = 394;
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
					fontHeights[i - 12 + 2] = (byte) (Sprite.sprites[i].heights[0] * 4 / 3);
					fontBaselines[i - 12 + 2] = (byte) (fontHeights[i - 12 + 2] - Sprite.sprites[i].heights[0]);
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
	 * relative to the body at 2 + N * 2. With N = 8, section 3 starts at 18 + readShort(data, 6).
	 * All counts inside are signed bytes, so each must be 0..127.
	 */
	private static void loadSection(byte[] data, int sectionIndex) {
		int linearIndex = readShort(data, 0);
		int startIndex = 2 + linearIndex * 2;
		if (sectionIndex != 0) {
			startIndex += readShort(data, 2 + (sectionIndex - 1) * 2);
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
			byte arrayLen = data[startIndex++];
			byte[] array = new byte[arrayLen];
			System.arraycopy(data, startIndex, array, 0, arrayLen);
			if (sectionIndex == 2) {
				indexTableA = array;
			} else if (sectionIndex == 3) {
				fieldOffsets = array;
			} else if (sectionIndex == 4) {
				cardIds = array;
			} else if (sectionIndex == 5) {
				groupOffsets = array;
			} else if (sectionIndex == 6) {
				dataRecord = array;
			} else if (sectionIndex == 7) {
				saveBuffer3 = array;
			}
		} else if (sectionIndex == 8) {
			byte hitBoxCount = data[startIndex++];
			hitBoxes = new short[hitBoxCount];
			for (int j = 0; j < hitBoxCount; j++) {
				hitBoxes[j] = readShort(data, startIndex);
				startIndex += 2;
			}
		}
	}

	/**
	 * Low byte first: bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShortLE(DataInputStream in) throws Exception {
		int a = 0;
		return (a = (in.readByte() & 0xFF)) | (in.readByte() & 0xFF) << 8;
	}

	/**
	 * Little-endian, so the fourth byte read lands in the top (alpha) byte of a color.
	 */
	private static int readIntLE(DataInputStream in) throws Exception {
		int n = 0;
		return (n |= (in.readByte() & 0xFF)) | (in.readByte() & 0xFF) << 8 | (in.readByte() & 0xFF) << 16 | (in.readByte() & 0xFF) << 24;
	}

	public static int bannerY2;
	public static long startTime = 0L;
	public static int mode = 1;
	public static int phase2 = 0;
	public static boolean running2 = true;
	private static Graphics graphics;
	private static boolean exitRequested = false;
	public static short[] charWidths;
	public static byte[] byteBuffer;
	public static boolean hasEnoughMemory;
	public static byte[][] cupBytes;
	public static int[][] cupPixels;
	public static int[] cupWidths;
	public static int[] cupShifts;
	public static Entity currentLayer;
	public static int[] intBuffer;
	public static int[][] tileMap;
	public static String[] labels;
	public static short[] cacheSlots;
	public static int cacheIndex;
	public static byte[][] board;
	private static int colMin;
	private static byte[] dataRecord;
	private static byte[] saveBuffer3;
	public static int counter;
	private static boolean suspended;
	public static int scrollOffset;
	private static Image imgBar;
	private static Image iconImage;
	private static Image panelImage;
	private static Image boardImage;
	private static Sprite labelOne;
	private static Image arrowImage;
	private static Image bannerImage;
	private static Image imgArrowUp;
	private static Image imageIcon;
	private static Image bannerImage2;
	private static Image fontImage;
	private static Image backdropImage;
	private static Sprite activeLayer;
	private static Sprite defaultFont;
	private static Sprite badgeSprite;
	private static Image cursorImage;
	private static Image imgIcon;
	private static Image highlightImage;
	private static Image backgroundImage;
	private static Image iconsImage;
	public static Graphics backGraphics;
	public static Graphics hudScreen;
	public static Graphics backBuffer;
	public static Graphics screenGraphics;
	public static int gameStage;
	private static int[] indexMap;
	public static byte[] keyMap;
	public static byte[] cellState;
	public static byte[] initialRowMap;
	private static boolean borderVisible;
	public static String currentText;
	private static boolean confirmed2;
	public static byte[][][] layerData;
	public static byte compareMask;
	public static boolean dirty;
	public static int savedPoints;
	public static int savedBonus;
	private static int entityX;
	private static int entityY;
	public static byte[] mapData;
	public static Image backImage;
	public static Graphics backBuffer2;
	public static Sprite engine;
	public static Sprite layerB;
	public static byte[][] tileFrames;
	public static int powerUp;
	public static Image[] imageFrames;
	public static int difficulty;
	public static int eventFlag;
	public static int colorIndex;
	public static int frameIndex2;
	public static String caption;
	public static String currentName;
	public static int areaX;
	public static int areaY;
	public static int lastKey;
	public static int bannerX2;
	public static int bannerY;
	public static int pageCount2;
	public static byte[] fontHeights;
	public static byte[] fontBaselines;
	private static short[] itemSlots;
	public static int screenId;
	public static byte[] dbData;
	public static byte[] indexTableA;
	public static byte[] fieldOffsets;
	private static String[] codeNames;
	private static String[] labels2;
	private static byte[] cardIds;
	private static byte[] groupOffsets;
	public static short[] hitBoxes;
	private static byte[] cardFlags;
	private static int gameMode;
	public static int focusIndex;
}
