import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static long gameTime = 0L;
   public static int gameMode = 1;
   private static Graphics graphics;
   public static short[] shortTable;
   public static byte[][] byteTable;
   public static int screenId;
   private static Image bufferImage;
   private static Image backgroundImage;
   private static Image overlayImage;
   private static Sprite sprite;
   private static Image logoImage;
   private static Image menuImage;
   public static Graphics bufferGraphics;
   public static Graphics overlayGraphics;
   public static boolean active;
   public static byte[] byteData;
   public static String message;
   public static byte[][][] frameData;
   public static int[][] intTable;
   public static byte byteValue;
   public static int matchState;
   public static int homeTeamStyle;
   public static int awayTeamStyle;
   public static int matchPeriod;
   public static int matchMinute;
   public static int matchSecond;
   public static byte[] extraData;
   public static Image image;
   public static Sprite kitSprite;
   public static Image[] images;
   public static int refereeOption;
   public static int teamOption;
   public static int selection;
   private static StringBuffer textBuffer;
   public static int menuIndex;
   public static int menuCount;
   public static int menuOffset;
   public static int menuTop;
   public static int screenTimer;
   public static int frameCounter;
   public static int scrollX;
   public static int scrollY;
   private static long[] keyPressTime;
   public static int inputLock;
   public static int pressedKeys;
   private static int repeatedKeys;
   public static int heldKeys;
   public static int homeDotColor;
   public static int awayDotColor;
   public static int dotOutlineColor;
   private static boolean blink;
   private static Random random;
   public static int formationCount;
   public static byte[] formationData;
   public static short[][] statCounters;
   private static int goalCount;
   private static byte[] goalLog;
   public static byte[] database;
   private static String[] teamCodes;
   private static String[] teamNames;
   public static String[] matchTeamNames;
   public static String[][] playerNames;
   public static String[] squadNames;
   public static byte[][] teamRatings;
   public static byte[] playerStats;
   private static byte[] kitColors;
   private static Player[] soundPlayers;
   private static byte[][] teamInfo;
   private static byte[] teamIndices;
   private static int teamCount;

	public static boolean isKeyPressed(int mask) {
		// In mode 4 with navigationMode 0, digit keys and navigation keys stay separate.
		if (gameMode != 4 || GameState.navigationMode != 0) {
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
		if (gameMode == 2 && (pressedKeys & mask) != 0 && (pressedKeys & 12544) != 0 && screenId != 50) {
			playSound(7);
		}

		if ((pressedKeys & mask) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isKeyRepeated(int mask) {
		if (gameMode != 4 || GameState.navigationMode != 0) {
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

		if ((repeatedKeys & mask) != 0) {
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

			updateKeys(heldKeys);
			int bit = highestBit(heldKeys);
			// The timestamp goes to the highest bit among all held keys, which is not always the
			// key just pressed. keyPressTime needs room up to bit 17 for 131072.
			keyPressTime[bit] = gameTime;
		}
	}

	public final void keyReleased(int keyCode) {
		heldKeys &= ~keyCodeToMask(keyCode);
		updateKeys(heldKeys);
	}

	public static long timeSinceKeyPress(int mask) {
		return gameTime - keyPressTime[highestBit(mask)];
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
			player = GameState.awayTeam.members[index];
			if (player.status == 0 && player != null) {
				// After dropping 8 fraction bits, one radar pixel covers 20 units around the pitch
				// centre at (98, 124). Players are not clamped to the outline.
				x = 98 + (player.posX >> 8) / 20 - 1;
				y = 124 + (player.posY >> 8) / 20 - 1;
				graphics.setColor(dotOutlineColor);
				graphics.drawRect(x - 1, y - 1, 2, 2);
				graphics.setColor(awayDotColor);
				graphics.fillRect(x, y, 1, 1);
			}
		}

		for(index = 0; index < 11; ++index) {
			player = GameState.homeTeam.members[index];
			if (player.status == 0 && player != null) {
				x = 98 + (player.posX >> 8) / 20 - 1;
				y = 124 + (player.posY >> 8) / 20 - 1;
				graphics.setColor(dotOutlineColor);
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
		int ballX = 98 + (ball.posX >> 8) / 20 - 1;
		int ballY = 124 + (ball.posY >> 8) / 20 - 1;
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

			x = 98 + (GameState.highlight.posX >> 8) / 20 - 1;
			y = 124 + (GameState.highlight.posY >> 8) / 20 - 1;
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
			formationCount = stream.readByte();
			formationData = new byte[formationCount * 67];
			stream.readFully(formationData);
			stream.close();
		} catch (Exception e) {
		}

	}

	public static void incrementStat(int row, int column) {
		// Counters are shorts and wrap past 32767.
		statCounters[row][column] = (short)(statCounters[row][column] + 1);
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

			goalLog[slot * 6 + 4] = (byte)matchSecond;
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
					// Names are matched by reference, so squadNames must hold the same String
					// objects as playerNames[0].
					if (squadNames[scorer.index] == playerNames[0][index]) {
						goalLog[slot * 6 + 1] = playerStats[0 + index * 12 + 8];
					}

					if (Unit.passer != null && squadNames[Unit.passer.index] == playerNames[0][index] && Unit.passer != scorer) {
						goalLog[slot * 6 + 5] = playerStats[0 + index * 12 + 8];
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
		if (teamNames == null) {
			teamNames = new String[teamCount];
		}

		for(int index = 0; index < teamCount; ++index) {
			// Entries of -1 are skipped and keep their earlier name or null. The array is sized
			// only once, so teamCount must not grow afterwards.
			if (teamIndices[index] != -1) {
				int offset = 94 + 14 * teamIndices[index];
				short nameOffset = readShortBE(database, offset);
				offset += 2;
				int nameLength = database[offset];
				teamNames[index] = readString(nameOffset, nameLength);
			}
		}

	}

	private static void loadTeamInfo() {
		if (database == null) {
			loadDatabase();
		}

		for(int index = 0; index < teamCount; ++index) {
			// The first 94 database bytes hold one byte per team, indexed by database team number.
			teamInfo[index][0] = database[teamIndices[index]];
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
		matchTeamNames[side] = readString(nameOffset, nameLength);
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
			kitColors[side] = (byte)firstPrimary;
			Sprite.applyKit(side, 19, firstPrimary, firstSecondary, firstTertiary, teamOption == 1, firstDetail);
		} else {
			kitColors[side] = (byte)secondPrimary;
			Sprite.applyKit(side, 19, secondPrimary, secondSecondary, secondTertiary, teamOption == 1, secondDetail);
		}

		// The referee kit is fixed and reapplied with every team load.
		Sprite.applyKit(2, 9, 9, 9, 9, refereeOption == 1, 0);
		loadPlayers(side, team);
		byte ratings = database[offset++];
		// Two-bit ratings are stored inverted, so a stored 0 reads as 3 and a stored 3 as 0.
		teamRatings[side][0] = (byte)(3 - (ratings >> 6 & 3));
		teamRatings[side][1] = (byte)(3 - (ratings >> 4 & 3));
		teamRatings[side][2] = (byte)(3 - (ratings >> 2 & 3));
		teamRatings[side][3] = (byte)(3 - (ratings & 3));
		ratings = database[offset++];
		// Only the top four bits of this byte are used; slot 4 takes bits 4-5 and slot 5 takes
		// bits 6-7.
		teamRatings[side][4] = (byte)(3 - (ratings >> 4 & 3));
		teamRatings[side][5] = (byte)(3 - (ratings >> 6 & 3));
		ratings = database[offset];
		teamRatings[side][6] = (byte)(ratings >> 4 & 15);
		teamRatings[side][7] = (byte)(ratings & 15);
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
			if ((byte)(database[offset + 2] & 15) == 4) {
				return index;
			}
		}

		return 8;
	}

	private static void loadPlayers(int side, int team) {
		for(int index = 0; index < 16; ++index) {
			// playerStats holds 12 bytes per player and 16 players per side, so each side spans
			// 192 bytes.
			int base = side * 192 + index * 12;
			int offset = 1410 + 7 * (team * 16 + index);
			short nameOffset = readShortBE(database, offset);
			offset += 2;
			int packed = database[offset] & 255;
			int nameLength = packed >> 4;
			++offset;
			playerNames[side][index] = readString(nameOffset, nameLength);
			byte skills = database[offset];
			playerStats[base + 2] = (byte)(3 - (skills >> 6 & 3));
			playerStats[base + 3] = (byte)(3 - (skills >> 4 & 3));
			playerStats[base + 1] = (byte)(3 - (skills >> 2 & 3));
			playerStats[base + 0] = (byte)(3 - (skills & 3));
			++offset;
			byte extra = database[offset];
			playerStats[base + 10] = (byte)(3 - (extra >> 6 & 3));
			playerStats[base + 11] = (byte)(3 - (extra >> 4 & 3));
			playerStats[base + 7] = (byte)(packed & 15);
			++offset;
			playerStats[base + 9] = database[offset];
			// On these screens form is rolled here, before slots 5, 6 and 8 are written.
			if (screenId == 103 || screenId == 110 || screenId == 104) {
				randomizePlayerForm(side, index);
			}

			playerStats[base + 5] = (byte)(extra & 15);
			++offset;
			playerStats[base + 6] = database[offset];
			// recordGoal logs this value for home scorers and assisters.
			playerStats[base + 8] = (byte)index;
		}

	}

	private static void randomizePlayerForm(int side, int index) {
		int base = side * 192 + index * 12;
		int roll;
		// Rolls 1 to 100, giving form 1 half the time, form 0 a fifth and form 2 the remaining
		// 30%.
		if ((roll = randomRange(1, 100)) <= 50) {
			playerStats[base + 4] = 1;
		} else if (roll <= 70) {
			playerStats[base + 4] = 0;
		} else {
			playerStats[base + 4] = 2;
		}

	}

	private static int readResource(String path, byte[] buffer) {
		try {
			InputStream stream = path.getClass().getResourceAsStream(path);
			int read = stream.read(buffer);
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

		String text = new String(chars, 0, count);
		return text;
	}

	private static void loadSounds() {
		// Loads only once; a failure is ignored and can leave the array partly filled.
		if (soundPlayers == null) {
			try {
				DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
				byte[] header = new byte[4];
				stream.read(header);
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
					stream.read(data, 0, size);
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

}
