import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics backBuffer;
    public static Image backImage;
    private static final int NUM_FISH = 60;
    public static long startTime = 0L;
    private static final int TILE_W = 8;
    private static final int TILE_H = 8;
    public static int mode = 1;
    private static Graphics graphics;
    public static boolean animating;
    public static boolean hasEnoughMemory;
    private static boolean clearActive0;
    private static boolean clearActive1;
    public static int[][] cupPixels;
    public static int[] cupWidths;
    public static Entity currentLayer;
    private static Image imgArrowDown;
    private static boolean borderVisible;
    private static boolean clipEnabled;
    private static boolean confirmed2;
    public static int cameraMode;
    public static int cursorX;
    public static int cursorY2;

    public static byte[] mapData;

    public static Sprite engine;
    public static Sprite layerB;
    public static byte[][] tileFrames;
    public static int bestScore;
    public static int baseIndex;
    public static int ammo;
    public static long nextUpdateTime;
    public static int coins;
    public static int powerUp;
    public static byte[] cellGrid;
    public static short[] cellOrder;
    public static int cellCount;
    public static Image[] imageFrames;
    public static int[] glyphIndices;
    public static int[] paletteScale;
    public static int eventFlag;
    public static int colorIndex;
    public static final short[] particleX;
    public static final short[] particleY;
    public static final byte[] particleVelX;
    public static final byte[] particleVelY;
    public static int focusY;
    public static int focusWidth;
    public static final int[] particleColors;
    private static int frameSkip;
    public static boolean showingDialog;
    public static int[] spriteSlots;
    public static boolean isNameShown;
    public static int screenId;
    private static Random random;

    private static boolean needsRedraw;
    public static int pageCount2;
    public static boolean sliderVisible;
    public static int bannerY2;
    public static int bannerX;

    /**
     * Copies one block of map cells onto the wrapping back buffer, a 136x160 ring of 8x8 tiles (17
     * by 20 cells), so tile columns and rows wrap instead of growing.
     */
    private static void drawTiles(int xs, int ys, int xe, int ye) {
        // 地图每行 203 格，第二层数据从偏移 13804 开始
        int idx = ys * 203 + xs;
        // After the inner loop has moved idx by xe - xs + 1, adding this brings the total step to
        // 203, the start column of the next row. For xs = 2, xe = 5: 4 + 199 = 203.
        int idx_add = 202 - xe + xs;
        int cy = (ys << 3) % 160;
        int xos = (xs << 3) % 136;

        int frm4 = 0, frm5 = 0;
        Image[] tileImgs = Sprite.imageSets[2];

        frm4 = engine.baseFrame + engine.rowSpan * engine.stride;
        frm5 = layerB.baseFrame;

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
                            backBuffer.drawImage(tileImgs[frm4 + frm], cx, cy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int trans = 0;
                            // Trans value 2 mirrors horizontally and 1 flips vertically; both
                            // together give 3, a 180 degree turn.
                            if ((dir & 1) != 0) trans = 2;
                            if ((dir & 2) != 0) trans |= 1;
                            backBuffer.drawRegion(tileImgs[frm4 + frm], 0, 0, 8, 8, trans, cx, cy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        engine.paintFrame(backBuffer, frm, cx, cy, dir);
                    }
                }

                if (map1 != -1) {
                    int dir = ((map1 & 0x80) != 0 ? 1 : 0) | ((map1 & 0x40) != 0 ? 2 : 0);
                    byte frm = (byte) (map1 & 0x3F);
                    if (hasEnoughMemory) {
                        if (dir == 0) {
                            backBuffer.drawImage(tileImgs[frm5 + frm], cx, cy, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int trans = 0;
                            if ((dir & 1) != 0) trans = 2;
                            if ((dir & 2) != 0) trans |= 1;
                            backBuffer.drawRegion(tileImgs[frm5 + frm], 0, 0, 8, 8, trans, cx, cy, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        layerB.paintFrame(backBuffer, frm, cx, cy, dir);
                    }
                }

                cx += TILE_W;
                if (cx >= 136) cx -= 136;
                idx++;
            }
            idx += idx_add;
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
        if (GameState.phase == 11) {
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
        int[][] ti = new int[8][];
        ti[0] = new int[3];
        ti[0][0] = 0;
        ti[0][1] = 0;
        ti[0][2] = 1;
        ti[1] = new int[66];
        ti[1][63] = 9;
        ti[1][64] = 7;
        ti[1][65] = 1;
        // Reads the top 9x7 half of the arrow image into the first 63 ints. Entry 5 below takes
        // the half starting at y = 7.
        imgArrowDown.getRGB(ti[1], 0, 9, 0, 0, 9, 7);
        ti[1] = scaleTile(ti[1], 2);
        ti[2] = new int[3];
        ti[2][0] = 0;
        ti[2][1] = 0;
        ti[2][2] = 1;
        ti[4] = new int[3];
        ti[4][0] = 0;
        ti[4][1] = 0;
        ti[4][2] = 1;
        ti[5] = new int[66];
        ti[5][63] = 9;
        ti[5][64] = 7;
        ti[5][65] = 1;
        imgArrowDown.getRGB(ti[5], 0, 9, 0, 7, 9, 7);
        ti[5] = scaleTile(ti[5], 2);
        ti[6] = new int[3];
        ti[6][0] = 0;
        ti[6][1] = 0;
        ti[6][2] = 1;
        buildTileImages(ti);
        // Cycles between frames 0 and 1.
        setTileRange(0, 2);
    }

    /**
     * Scales a pixel array by repeating each pixel factor x factor times. For 9x7 and factor 2 the
     * result is 18x14 with 252 pixels plus 3 trailer ints. It overwrites coins and powerUp.
     */
    private static int[] scaleTile(int[] $, int factor) {
        readTileSize($);
        int w = coins * factor, h = powerUp * factor;
        int[] array = new int[w * h + 3];
        array[w * h + 0] = w;
        array[w * h + 1] = h;
        array[w * h + 2] = $[$.length - 1];
        int color;
        int nx;
        int ny;
        int dx;
        int dy;
        for (int y = 0; y < powerUp; ++y) {
            for (int x = 0; x < coins; ++x) {
                color = $[x + y * coins];
                nx = x * factor;
                ny = y * factor;

                /* 赋值 */
                for (dy = 0; dy < factor; ++dy) {
                    for (dx = 0; dx < factor; ++dx) {
                        array[nx + dx + (ny + dy) * w] = color;
                    }
                }
            }
        }
        return array;
    }

    /**
     * 根据 RGB 像素数组构建帧图片
     *
     * @param array RGB 像素数组，每项为像素后接宽、高与附加值三项
     */
    private static void buildTileImages(int[][] array) {
        int color;
        // A single palette of at most 20 opaque colours, shared by all frames. Each index is kept
        // in one byte, with -1 meaning transparent.
        int[] colorMap = new int[20];
        int colorMap_count = 0;

        /* 解析成索引图 */
        for (int i = 0; i < 8; ++i) {
            if (array[i] == null) continue;

            /* 定义数组 */
            readTileSize(array[i]);
            tileFrames[i] = new byte[coins * powerUp + 3];
            // Widths and heights are stored as signed bytes and read back that way, so they must
            // stay at or below 127.
            tileFrames[i][coins * powerUp + 0] = (byte) coins;
            tileFrames[i][coins * powerUp + 1] = (byte) powerUp;
            tileFrames[i][coins * powerUp + 2] = (byte) array[i][array[i].length - 1];

            for (int y = 0; y < powerUp; ++y) {
                for (int x = 0; x < coins; ++x) {
                    color = array[i][x + y * coins];
                    if ((color & 0xFF000000) != 0) {
                        int n;
                        if (colorMap_count == 0) {
                            colorMap[colorMap_count] = color;
                            tileFrames[i][x + y * coins] = (byte) colorMap_count;
                            ++colorMap_count;
                        } else {
                            for (n = 0; n < colorMap_count; ++n) {
                                if (colorMap[n] == color) break;
                            }
                            // Once the palette is full, a new colour is not added and its pixel
                            // keeps the array's initial 0.
                            if (n < 20) {
                                if (n >= colorMap_count) {
                                    colorMap[n] = color;
                                    ++colorMap_count;
                                }
                                tileFrames[i][x + y * coins] = (byte) n;
                            }
                        }
                    } else {
                        tileFrames[i][x + y * coins] = -1;
                    }
                }
            }
        }
        int[] array2 = new int[glyphIndices.length];
        Image image;
        // Three slots per palette colour, chosen by the variant bits that setCell stores in bits
        // 5-6. All three get the same image.
        imageFrames = new Image[colorMap_count * 3];
        for (int i = 0; i < colorMap_count; ++i) {
            // glyphIndices and paletteScale must already be loaded by loadTileData. The glyph is
            // 27x4 and only its left 9x4 is kept.
            applyPalette(array2, colorMap[i]);
            image = Image.createRGBImage(array2, 27, 4, true);
            imageFrames[i * 3 + 0] = imageFrames[i * 3 + 1] = imageFrames[i * 3 + 2] = Image.createImage(image, 0, 0, 9, 4, 0);
        }

        /* 释放静态内存 */
        glyphIndices = null;
        paletteScale = null;
    }

    private static void updateTiles() {
        // A zero size forces an immediate step. Otherwise the next frame starts at most every 50
        // units of startTime, and only once updateCells reports every cell done.
        if (startTime >= nextUpdateTime || coins == 0 || powerUp == 0) {
            int idx = nextTileIndex();
            // The third trailer byte selects the reveal strategy.
            if (updateCells(tileFrames[idx], tileFrames[idx][tileFrames[idx].length - 1])) {
                nextUpdateTime = startTime + 50;
                bestScore = idx;
                prepareTileOrder(tileFrames[bestScore]);
            }
        }
    }

    private static void fillCellGrid(byte[] frame) {
        prepareTileOrder(frame);

        for (int j = 0; j < 20; ++j) {
            for (int i = 0; i < 50; ++i) {
                if (i < coins && j < powerUp) {
                    setCell(i, j, frame[i + j * coins]);
                } else {
                    setCell(i, j, -1);
                }
            }
        }
    }

    public static void setTileRange(int base, int count) {
        nextUpdateTime = startTime + 50;
        baseIndex = base;
        ammo = count;
        bestScore = baseIndex;
        fillCellGrid(tileFrames[bestScore]);
    }

    private static void readTileSize(int[] array) {
        coins = array[array.length - 3];
        powerUp = array[array.length - 2];
    }

    private static void prepareTileOrder(byte[] array) {
        coins = array[array.length - 3];
        powerUp = array[array.length - 2];
        // Sets coins and powerUp to this frame's size, then makes the pending list cover the
        // larger of this frame and the next. Cells left empty by the next frame then get cleared
        // too.
        byte[] frame = tileFrames[nextTileIndex()];
        if (frame == null) {
            return;
        }
        int w = frame[frame.length - 3];
        int h = frame[frame.length - 2];
        if (w < coins) {
            w = coins;
        }
        if (h < powerUp) {
            h = powerUp;
        }
        cellCount = w * h;
        for (int i = 0; i < cellCount; ++i) {
            // Packs x into the high byte and y into the low byte, so w and h must be at most 255.
            // With w = 18, i = 20 gives x = 2, y = 1, packed as 0x0201.
            cellOrder[i] = (short) ((i % w << 8) | (i / w & 0xFF));
        }
    }

    private static int nextTileIndex() {
        if (bestScore < baseIndex + ammo - 1) {
            return bestScore + 1;
        }
        return baseIndex;
    }

    /**
     * Only strategy 1 ever reports completion. It sets up to 30 random pending cells per call and
     * returns true only when the list is already empty.
     */
    private static boolean updateCells(byte[] frame, int strategy) {
        byte coins2 = frame[frame.length - 3];
        byte powerUp2 = frame[frame.length - 2];
        if (strategy == 1) {
            for (int i = 0; i < 30; ++i) {
                if (cellCount <= 0) {
                    return true;
                }
                int cellIdx = randomRange(0, cellCount - 1);
                int n = cellOrder[cellIdx] >> 8 & 0xFF;
                int n2 = cellOrder[cellIdx] & 0xFF;
                if (n < coins2 && n2 < powerUp2) {
                    setCell(n, n2, frame[n + n2 * coins2]);
                } else {
                    setCell(n, n2, -1);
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
            int x2;
            int y2;

            if (clear) {
                x2 = 6;
                y2 = 2;
            } else {
                x2 = 2;
                y2 = 3;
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
                sx += x2;
                sy += y2;
                p += 50;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * 读取资源图像的调色板与像素索引
     */
    private static void loadTileData(String res) throws Exception {
        DataInputStream chksum;

        /* 读取资源文件 */
        chksum = new DataInputStream(res.getClass().getResourceAsStream(res));
        chksum.skipBytes(8);
        // Header values are little-endian. Width and height sit at byte offset 8.
        int w = readUnsignedShortLE(chksum);
        int h = readUnsignedShortLE(chksum);
        chksum.skipBytes(10);

        /* 制作动态调色板 */
        chksum.readUnsignedByte();
        int pkgLen = chksum.readUnsignedByte();

        /* 计算每个像素占用列的大小 */
        int pkgRate = pkgLen;
        int mask = 0x01;
        int shift = 0;
        --pkgRate;
        while (pkgRate != 0) {
            pkgRate >>= 1;
            mask <<= 1;
            ++shift;
        }
        --mask;

        /* 读取原始RGB数据，形成临时索引表 */
        int[] $ = new int[pkgLen];
        int maxG = 0;
        for (int i = 0; i < pkgLen; ++i) {
            int $$ = readIntLE(chksum);
            int nValue;
            // Zero alpha marks a transparent entry. Otherwise only the green channel is kept as a
            // brightness level.
            if (($$ & 0xFF000000) == 0) {
                nValue = -1;
            } else {
                nValue = ($$ & 0x0000FF00) >> 8;
                if (maxG < nValue) maxG = nValue;
            }
            $[i] = nValue;
        }

        /* 构建G色调索引表 */
        paletteScale = new int[pkgLen];

        /* 按最大G分量归一化 */
        for (int i = 0; i < pkgLen; ++i) {
            if ($[i] == -1) {
                paletteScale[i] = -1;
            } else {
                // The brightest entry scales to 256, which leaves a colour unchanged in
                // applyPalette.
                paletteScale[i] = ($[i] << 8) / maxG;
            }
        }

        /* 读取调色板索引 */
        chksum.skipBytes(4);
        int pxIdx;
        int n2;
        int n3;
        int sz = w * h;
        glyphIndices = new int[sz];
        pxIdx = 0;
        while (pxIdx < sz) {
            n2 = chksum.readUnsignedByte();
            n2 = (n2 & 0x000000FF);
            // Run-length data: the low bits hold the index and the high bits hold the run length
            // minus one. With shift 2, byte 0x0D writes index 1 four times.
            for (n3 = (n2 >> shift); n3-- >= 0; ) {
                glyphIndices[pxIdx++] = n2 & mask;
            }
        }

        chksum.close();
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

        for (i = 0; i < NUM_FISH; ++i) {
            // nextInt() % 100 lies in -99..99, so starting x spans -126..126 and y spans
            // -147..147. Velocities come out as 1..11 and -1..7.
            particleX[i] = (short) (((random.nextInt() % 100) * 128) / 100);

            /* 149 是粒子背景框的高度 */
            particleY[i] = (short) (((random.nextInt() % 100) * 149) / 100);

            particleVelX[i] = (byte) (6 + (((random.nextInt() % 100) * 6) / 100));
            particleVelY[i] = (byte) (3 + (((random.nextInt() % 100) * 5) / 100));

            /* 随机颜色 */
            particleColors[i] = randomRange(0, 0x00FFFFFF);
        }
    }

    private static void updateParticles() {
        int i;
        int j;
        int r = 0;

        if (focusWidth > 1) {
            --focusWidth;
        } else {
            // The drift lasts 121..279 calls, and focusY is a sideways push in -9..9.
            focusWidth = 200 + random.nextInt() % 100 * 80 / 100;
            focusY = (random.nextInt() % 100) / 10;
        }

        for (i = 0; i < NUM_FISH; ++i) {
            if (i % 9 == 0) {
                // One random int supplies a decimal digit to each of nine particles. A negative
                // int yields negative digits, and all of those count as below 2.
                r = random.nextInt();
            }

            // particleVelX moves y and particleVelY moves x.
            particleY[i] += particleVelX[i];

            /* 149 是粒子背景框的高度 */
            if (particleY[i] > 149) {
                particleY[i] = 0;
            }

            particleX[i] += particleVelY[i] + focusY;
            if (particleX[i] > 128) {
                particleX[i] = 0;
            }
            if (particleX[i] < 0) {
                particleX[i] += 128;
            }

            j = r % 10;
            r /= 10;
            if (j > 8) {
                ++particleVelY[i];
            }
            if (j < 2) {
                --particleVelY[i];
            }
            if (particleVelY[i] < 0) {
                particleVelY[i] = 0;
            }
            if (particleVelY[i] > 5) {
                // Values above 5 are pulled back to 4.
                particleVelY[i] = 4;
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
        for (ri = 0; ri < Entity.entityCount; ++ri) {
            // State 3 entities are neither painted nor sorted here.
            if ((e = Entity.entities[ri]) == Entity.emptySlot || e.state == 3) {
                continue;
            }

            e.project(cursorX, cursorY2);

            /* 单位不在可视范围内直接跳过 */
            if (!(e.visible || (e.kind == 2))) {
                continue;
            }

            if (e.state == 2) {
                e.paint(graphics, cursorX, cursorY2);
            } else {
                if (e.kind == 2) {
                    // Keeps the last kind 2 entity's position for the focus and paints that entity
                    // at the shared anchor. With none, the focus gets x 0 and y -2.
                    ex = e.posX;
                    ey = e.posY;
                    e.posX = Entity.anchorX;
                    e.posY = Entity.anchorY;
                    if (Unit.invertY) {
                        --e.posY;
                    }
                }
                if (screenId == 2 && e.kind == 0) {
                    Unit un = (Unit) e;
                    if (e == Entity.emptySlot
                            || (un.config.kind == 1 && un.variant != 0)) {
                        continue;
                    }
                }

                /* 按 posY 插入绘制顺序 */
                int ti, ti2;
                // Insertion sort by posY. A new entity goes before existing ones with equal posY.
                for (ti = 0;
                     ti < Entity.visibleCount && Entity.drawOrder[ti].posY < e.posY;
                     ++ti) {
                }
                for (ti2 = Entity.visibleCount; ti2 > ti; --ti2) {
                    Entity.drawOrder[ti2] = Entity.drawOrder[ti2 - 1];
                }
                Entity.drawOrder[ti] = e;
                ++Entity.visibleCount;
            }
        }

        Entity.focus.posX = ex;
        if (Entity.layoutType == 7 && Entity.focus.velY > 0 && Entity.focus.velX < 0) {
            Entity.focus.posY = ey;
        } else {
            Entity.focus.posY = ey - 2;
        }

        /* 按角度调整焦点单位在绘制顺序中的位置 */
        if (Entity.focus.angleX > 135168 || Entity.focus.angleX < -135168) {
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
                        Entity.drawOrder[cf] = Entity.focus;
                    }
                } else {
                    if (Entity.isFocusLeft()) {
                        for (ri = cw; ri < cf; ++ri) {
                            Entity.drawOrder[ri] = Entity.drawOrder[ri + 1];
                        }
                        Entity.drawOrder[cf] = Entity.focus;
                    }
                }
            }
        }

        if (sliderVisible) {
            int rx = GameState.leftSide.facesRight ? 135168 : -135168;
            // Interpolates pageCount2 over 2..64 onto the bar: 2 gives barStart and 64 gives
            // barEnd.
            int ry = Unit.barStart + (Unit.barEnd - Unit.barStart) * (pageCount2 - 2) / 62;

            Entity.banner.setFrame(GameState.leftSide.facesRight ? 33 : 34, true);
            projectPoint(rx, ry, 0);
            Entity.banner.posX = bannerX;
            Entity.banner.posY = bannerY2;
            Entity.banner.paint(graphics, cursorX, cursorY2);
        }

        for (ri = 0; ri < Entity.visibleCount; ++ri) {
            if (Entity.drawOrder[ri].kind == 2) {
                if ((Entity.showSelected
                        && isNameShown
                        && Unit.stageInfo.config.ready == 0)
                        || showingDialog) {
                    /* 预览状态 */
                    Entity.inPreview = true;
                    Entity ap = Entity.drawOrder[ri];

                    /* 备份当前属性值 */
                    int eqAX = ap.angleX;
                    int eqAY = ap.angleY;
                    int eqAZ = ap.angleZ;
                    int eqAIdx = ap.frameA;
                    int eqACnt = ap.frameB;

                    for (int i = 0; i < Entity.previewCount && Entity.layoutType != 7; ++i) {
                        /* 设置角度 */
                        ap.angleX = Entity.previewAngles[i * Entity.previewStride + 0];
                        ap.angleY = Entity.previewAngles[i * Entity.previewStride + 1];
                        ap.angleZ = Entity.previewAngles[i * Entity.previewStride + 2];

                        if ((Entity.layoutType == 9 && (Unit.stageInfo.flags & 0x0004) != 0)
                                || (Entity.layoutType == 1 && (Unit.stageInfo.flags & 0x0002) != 0)
                                || (Entity.layoutType == 2 && (Unit.stageInfo.flags & 0x0002) != 0)
                                || (Unit.activeItem != null && ((Unit.activeItem.flags & 0x0010) != 0))
                                || showingDialog
                        ) {
                            ap.setFrame(5 + Entity.previewCount - i - 1, true);
                        } else {
                            ap.setFrame(1 + Entity.previewCount - i - 1, true);
                        }

                        ap.project(cursorX, cursorY2);
                        ap.paint(graphics, cursorX, cursorY2);
                    }

                    /* 恢复属性值 */
                    ap.angleX = eqAX;
                    ap.angleY = eqAY;
                    ap.angleZ = eqAZ;
                    ap.setFrame(0, true);
                    // These are restored after setFrame(0, true) so the saved values are what
                    // remain.
                    ap.frameA = eqAIdx;
                    ap.frameB = eqACnt;
                    ap.project(cursorX, cursorY2);

                    Entity.inPreview = false;
                }
            }
            Entity.drawOrder[ri].paint(graphics, cursorX, cursorY2);
        }

        /* 绘制对话框 */
        if (showingDialog) {
            Entity.dialog.paint(graphics, cursorX, cursorY2);
            Entity.dialog.tick();
            if (((Entity) Entity.dialog).closed) {
                showingDialog = false;
            }
        }

        /* 动画更新 */
        if (animating) {
            int sp;
            int trigger;
            for (ri = 0; ri < Entity.entityCount; ++ri) {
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
        int maxStep = (sp.data[0] & 0xFF);

        for (int r, c, x, y, i = 0; i < 5; ++i) {
            r = i * 4;
            c = 0;

            /* 如果frameIndex为有效值 */
            if (spriteSlots[r + 0] >= 0) {
                /* 计算相对摄像机的坐标 */
                x = spriteSlots[r + 2] - cursorX;
                y = spriteSlots[r + 3] - cursorY2;

                /* 特效是否被裁剪 */
                if (x + 20 >= 0 && x - 20 <= 128 && y + 20 >= 0 && y - 20 <= 149) {
                    c = (spriteSlots[r + 0] & 0xC0) >> 6;
                    r = (spriteSlots[r + 0] & 0x3F);
                    if (spriteSlots[(i * 4) + 1] < (maxStep - 1)) {
                        ++spriteSlots[(i * 4) + 1];
                    }
                    sp.paintSprite(graphics, /* frameIndex = */ r, /* stepIndex = */ spriteSlots[(i * 4) + 1], x, y, c, 0, 0);
                }
            }
        }
    }

    private static void clearSpriteSlots() {
        for (int i = 0; i < 5; ++i) {
            // -1 marks an effect slot as free. The sides each have 11 slots.
            spriteSlots[(i * 4) + 0] = -1;
        }
        for (int i = 0; i < 11; ++i) {
            GameState.leftSide.slots[i].slotId = -1;
            GameState.rightSide.slots[i].slotId = -1;
        }
    }

    /**
     * 绘制边框
     */
    private static void drawBorder() {
        Sprite.sprites[4].paintSprite(graphics, 23, 0, 124, 145, 2, 0, 0);
    }

}
