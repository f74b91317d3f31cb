import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A palettized sprite read from a .spr resource: palette rows, modules (indexed pixel blocks),
 * frames (lists of module placements) and animations (lists of frames). Module images are made
 * per palette row when first drawn and kept in a shared LRU cache.
 *
 * File format (DataInputStream, big-endian):
 *   u8 P rows, u8 C colours, P*C s32 ARGB (alpha 0 = transparent)
 *   u8 K kit slots, K*u8 palette entry (rows 0..2 of those entries come from applyKit)
 *   u16 M modules, M*{u8 w, u8 h, runs of {u8 count, u8 entry} covering w*h pixels}
 *   u16 F frames, u16 E entries, F*u8 entries per frame, E*{u8 module, s8 dx, s8 dy, u8 flags}
 *   u16 A anims, A*{u8 n, n*u16 frame}
 * Transform flags everywhere: bit 0 mirrors X, bit 1 flips Y.
 */
public class Sprite {
    // Global sprite table; the index is the sprite id used by replay packets
    public static Sprite[] sprites;
    // Only defaults.cached is used: the global switch for the image cache
    public static final Sprite defaults = new Sprite();
    // imageCounts[s] = number of images filled in imageSets[s]
    public static int[] imageCounts = new int[3];
    // Set 2 holds the precached 8x8 tile images of the two tile sprites
    public static Image[][] imageSets = new Image[3][];
    // Minimum ticks per animation step, per sprite id
    public static int[] frameDelays = new int[12];

    // The 16 kit colours that applyKit indices pick from
    private static final int[] KIT = {
        0xFFFFFFFF, 0xFF000000, 0xFFD00000, 0xFF800020, 0xFFFF8000, 0xFFFFE000, 0xFF00A000, 0xFF005000,
        0xFF80C0FF, 0xFF202020, 0xFF0040C0, 0xFF000060, 0xFF8000A0, 0xFFA0A0A0, 0xFF804000, 0xFFFF80C0 };
    // Kit colours per side (0 home, 1 away, 2 referee) and slot; null or 0 = base palette
    private static int[][] kitRows = new int[3][];

    // LRU of cached images: owner and index into its imgs, oldest first
    private static int cacheLimit = 50;
    /**
     * LRU entry i pairs lruSprites[i] with lruKeys[i] = row * pix.length + module. Every non-null
     * imgs slot has exactly one entry here.
     */
    private static Sprite[] lruSprites = new Sprite[64];
    private static int[] lruKeys = new int[64];
    private static int lruCount;

    // Scratch buffers for pixel conversion
    private static int[] buf = new int[256];
    /**
     * 256 entries, because module pixels and kit slots hold unsigned byte palette entries.
     */
    private static final int[] rowColors = new int[256];

    public int id;
    public boolean cached = true;
    public int paletteIndex;
    public int palette;
    public int flip;
    public int loadFlags;
    public int[] moduleHeights;
    public int[] moduleWidths;
    public int[] frameWidths;
    public short[] frameOffsets;
    public byte[] frameData;
    // animLengths[a] = number of steps of animation a; animFrames[a][step] = frame index
    public byte[] animLengths;
    public short[][] animFrames;
    public int baseFrame, rowSpan, stride;

    private int[][] pal;
    private byte[] kit;
    private byte[][] pix;
    private Image[] imgs;

    public static void setCacheLimit(int n) {
        cacheLimit = n;
        while (lruCount > n) {
            // Index 0 is the least recently used image.
            drop(0);
        }
    }

    // Drops every cached image, the image sets included
    public static void releaseAll() {
        while (lruCount > 0) {
            // Dropping from the end means unlink shifts nothing.
            drop(lruCount - 1);
        }
        for (int i = 0; i < 3; i++) {
            imageSets[i] = null;
            imageCounts[i] = 0;
        }
    }

    // Sets the kit of a side from colour indices 0..15; n < 0 restores the base palette, and so
    // does a negative colour for its own slot. n and opt are accepted but not used.
    public static void applyKit(int side, int n, int c1, int c2, int c3, boolean opt, int c4) {
        if (side < 0 || side > 2) {
            return;
        }
        int[] row = null;
        if (n >= 0) {
            int[] c = { c1, c2, c3, c4 };
            row = new int[4];
            for (int k = 0; k < 4; k++) {
                // A negative colour gives 0, which rgb reads as keep the base colour. & 15 keeps
                // any index inside the 16 KIT colours.
                row[k] = c[k] < 0 ? 0 : KIT[c[k] & 15];
            }
        }
        kitRows[side] = row;
        // Images of kit rows are stale now
        for (int i = lruCount - 1; i >= 0; i--) {
            Sprite s = lruSprites[i];
            // key / pix.length is the palette row. Only rows 0..2 take kit colours, so only those
            // images are dropped.
            if (s.kit != null && lruKeys[i] / s.pix.length < 3) {
                drop(i);
            }
        }
    }

    // Reads the sprite resource res, replacing any previous content
    public void load(String res) {
        // Cleared first, so a failed load leaves no tables from the previous resource.
        release();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(res));
            int p = in.readUnsignedByte(), c = in.readUnsignedByte();
            pal = new int[p][c];
            for (int r = 0; r < p; r++) {
                for (int i = 0; i < c; i++) {
                    pal[r][i] = in.readInt();
                }
            }
            int k = in.readUnsignedByte();
            if (k > 0) {
                kit = new byte[k];
                in.readFully(kit);
            }
            int m = in.readUnsignedShort();
            pix = new byte[m][];
            moduleWidths = new int[m];
            moduleHeights = new int[m];
            for (int i = 0; i < m; i++) {
                byte[] px = pix[i] = new byte[(moduleWidths[i] = in.readUnsignedByte())
                        * (moduleHeights[i] = in.readUnsignedByte())];
                // Runs fill the module in reading order. For example, w 4 and h 2 need 8 bytes, so
                // {5, a}{3, b} fills it. A run past the end throws, and the catch below leaves the
                // sprite released.
                for (int j = 0; j < px.length;) {
                    int n = in.readUnsignedByte();
                    byte e = in.readByte();
                    while (n-- > 0) {
                        px[j++] = e;
                    }
                }
            }
            int f = in.readUnsignedShort();
            // Each frame entry is 4 bytes: module, dx, dy, flags.
            frameData = new byte[in.readUnsignedShort() << 2];
            frameOffsets = new short[f + 1];
            frameWidths = new int[f];
            for (int i = 0; i < f; i++) {
                // Prefix sums of the per-frame entry counts: counts 2, 3 give offsets 0, 2, 5.
                // Frame i owns entries offsets[i]..offsets[i+1]-1.
                frameOffsets[i + 1] = (short) (frameOffsets[i] + in.readUnsignedByte());
            }
            in.readFully(frameData);
            for (int i = 0; i < f; i++) {
                int lo = 0, hi = 0;
                for (int e = frameOffsets[i] << 2; e < frameOffsets[i + 1] << 2; e += 4) {
                    // dx is a signed byte, so modules can sit left of the hotspot.
                    int dx = frameData[e + 1];
                    int x2 = dx + moduleWidths[frameData[e] & 255];
                    if (e == frameOffsets[i] << 2 || dx < lo) {
                        lo = dx;
                    }
                    if (e == frameOffsets[i] << 2 || x2 > hi) {
                        hi = x2;
                    }
                }
                // Entries at dx -8 (width 16) and dx 4 (width 8) give lo -8, hi 12, width 20. A
                // frame with no entries has width 0.
                frameWidths[i] = hi - lo;
            }
            int a = in.readUnsignedShort();
            animLengths = new byte[a];
            animFrames = new short[a][];
            for (int i = 0; i < a; i++) {
                short[] s = animFrames[i] = new short[in.readUnsignedByte()];
                animLengths[i] = (byte) s.length;
                for (int j = 0; j < s.length; j++) {
                    s[j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            // A missing resource or a short file ends up here and leaves the sprite empty.
            System.out.println("Sprite " + res + ": " + e);
            release();
        }
    }

    // Drops the tables and this sprite's cached images; safe on a never-loaded sprite
    public void release() {
        // The walk goes backwards, because drop shifts the later entries down.
        for (int i = lruCount - 1; i >= 0; i--) {
            if (lruSprites[i] == this) {
                drop(i);
            }
        }
        pal = null;
        kit = null;
        pix = null;
        imgs = null;
        moduleHeights = moduleWidths = frameWidths = null;
        frameOffsets = null;
        frameData = animLengths = null;
        animFrames = null;
    }

    // Builds the images of palette row paletteIndex now. An uncached sprite appends one 8x8
    // image per frame (its first module) to imageSets[2] at baseFrame = imageCounts[2].
    public void precache() {
        if (pix == null) {
            return;
        }
        int r = row(paletteIndex);
        if (!cached) {
            int n = frameWidths.length, b = imageCounts[2];
            Image[] s = imageSets[2];
            // Grows the shared set, keeping the b images already appended by other sprites.
            if (s == null || s.length < b + n) {
                Image[] t = new Image[b + n];
                if (s != null) {
                    System.arraycopy(s, 0, t, 0, Math.min(b, s.length));
                }
                imageSets[2] = s = t;
            }
            for (int f = 0; f < n; f++) {
                // Only the first entry's module of each frame becomes the tile image.
                int m = frameData[frameOffsets[f] << 2] & 255;
                s[b + f] = Image.createRGBImage(rgb(m, r, 0), moduleWidths[m], moduleHeights[m], true);
            }
            baseFrame = b;
            stride = n;
            rowSpan = 0;
            imageCounts[2] = b + n;
        } else if (defaults.cached) {
            for (int m = 0; m < pix.length; m++) {
                image(m, r);
            }
        }
    }

    // Draws frame with its hotspot at (x, y); the row is paletteIndex + palette
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette) {
        render(g, frame, x, y, (flipX ? 1 : 0) | (flipY ? 2 : 0), paletteIndex + palette);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        render(g, frame, x, y, flags, paletteIndex);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, frame, x + ox, y + oy, flags);
    }

    // Draws one module with its top-left at (x, y) in row paletteIndex + palette
    public void drawModule(Graphics g, int module, int x, int y, int flags, int ox, int oy) {
        if (pix != null && module >= 0 && module < pix.length) {
            module(g, module, x + ox, y + oy, (flags ^ flip) & 3, row(paletteIndex + palette));
        }
    }

    // Draws step `step` of animation `anim`
    public void paintSprite(Graphics g, int anim, int step, int x, int y, int flags, int ox, int oy) {
        if (animFrames != null && anim >= 0 && anim < animFrames.length && step >= 0
                && step < animFrames[anim].length) {
            render(g, animFrames[anim][step], x + ox, y + oy, flags, paletteIndex + palette);
        }
    }

    // Draws frame f: module offsets are mirrored around the hotspot for the flip bits
    private void render(Graphics g, int f, int x, int y, int t, int r) {
        if (pix == null || f < 0 || f >= frameWidths.length) {
            return;
        }
        // The sprite-wide flip inverts the caller's bits.
        t = (t ^ flip) & 3;
        r = row(r);
        for (int e = frameOffsets[f] << 2; e < frameOffsets[f + 1] << 2; e += 4) {
            int m = frameData[e] & 255, dx = frameData[e + 1], dy = frameData[e + 2];
            if (m >= pix.length) {
                continue;
            }
            if ((t & 1) != 0) {
                // A module at dx 2 with width 6 spans 2..8; mirrored it spans -8..-2, so dx
                // becomes -8.
                dx = -dx - moduleWidths[m];
            }
            if ((t & 2) != 0) {
                dy = -dy - moduleHeights[m];
            }
            // The entry's own flags are combined with the frame transform.
            module(g, m, x + dx, y + dy, (frameData[e + 3] ^ t) & 3, r);
        }
    }

    private int row(int r) {
        // Rows at or below 0 use row 0; higher rows wrap: with 4 rows, row 5 draws row 1.
        return r <= 0 ? 0 : r % pal.length;
    }

    // Draws module m transformed by t: a cached image with drawRegion, or drawRGB when uncached
    private void module(Graphics g, int m, int x, int y, int t, int r) {
        int w = moduleWidths[m], h = moduleHeights[m];
        if (defaults.cached && cached) {
            // Transform 2 is TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 3 TRANS_ROT180
            g.drawRegion(image(m, r), 0, 0, w, h, ((t & 1) << 1) | (t >> 1), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // drawRGB is cut to the clip here: the emulator's drawRGB does not clip
            int cx = Math.max(x, g.getClipX()), cy = Math.max(y, g.getClipY());
            // Intersection of the module rectangle with the clip; an empty result draws nothing.
            int cw = Math.min(x + w, g.getClipX() + g.getClipWidth()) - cx;
            int ch = Math.min(y + h, g.getClipY() + g.getClipHeight()) - cy;
            if (cw > 0 && ch > 0) {
                // The offset skips the clipped rows and columns of the w-wide buffer.
                g.drawRGB(rgb(m, r, t), (cy - y) * w + cx - x, w, cx, cy, cw, ch, true);
            }
        }
    }

    // The cached image of module m in row r; made on a miss, moved to the LRU end on a hit
    private Image image(int m, int r) {
        int k = r * pix.length + m;
        if (imgs == null) {
            // One slot for each row and module pair, allocated on first use.
            imgs = new Image[pal.length * pix.length];
        }
        Image im = imgs[k];
        if (im == null) {
            im = imgs[k] = Image.createRGBImage(rgb(m, r, 0), moduleWidths[m], moduleHeights[m], true);
            // Eviction runs before the append, so the count stays at cacheLimit. The lruCount > 0
            // test stops the loop when the limit is 0 or less, and then only the newest image
            // stays.
            while (lruCount > 0 && lruCount >= cacheLimit) {
                drop(0);
            }
        } else {
            int i = lruCount - 1;
            // The slot is non-null, so its entry exists and the search stops.
            while (lruSprites[i] != this || lruKeys[i] != k) {
                i--;
            }
            unlink(i);
        }
        // The LRU arrays double when full; they never shrink.
        if (lruCount == lruSprites.length) {
            Sprite[] s = new Sprite[lruCount * 2];
            int[] n = new int[lruCount * 2];
            System.arraycopy(lruSprites, 0, s, 0, lruCount);
            System.arraycopy(lruKeys, 0, n, 0, lruCount);
            lruSprites = s;
            lruKeys = n;
        }
        lruSprites[lruCount] = this;
        lruKeys[lruCount++] = k;
        return im;
    }

    private static void drop(int i) {
        // The slot is cleared so the owner rebuilds the image on its next use.
        lruSprites[i].imgs[lruKeys[i]] = null;
        unlink(i);
    }

    private static void unlink(int i) {
        lruCount--;
        System.arraycopy(lruSprites, i + 1, lruSprites, i, lruCount - i);
        System.arraycopy(lruKeys, i + 1, lruKeys, i, lruCount - i);
        // The vacated tail is cleared so the array does not keep the sprite alive.
        lruSprites[lruCount] = null;
    }

    // ARGB pixels of module m in row r (kit colours applied), transformed by t, in buf
    private int[] rgb(int m, int r, int t) {
        int w = moduleWidths[m], h = moduleHeights[m];
        byte[] px = pix[m];
        // A copy of the row, so kit colours never overwrite pal.
        System.arraycopy(pal[r], 0, rowColors, 0, pal[r].length);
        // Only rows 0..2 and kit slots 0..3 are recoloured, and a kit colour of 0 keeps the base
        // entry.
        if (kit != null && r < 3 && kitRows[r] != null) {
            for (int k = 0; k < kit.length && k < 4; k++) {
                if (kitRows[r][k] != 0) {
                    rowColors[kit[k] & 255] = kitRows[r][k];
                }
            }
        }
        // buf is shared and only grows. The result is valid until the next rgb call and may be
        // longer than w * h.
        if (buf.length < w * h) {
            buf = new int[w * h];
        }
        for (int y = 0, i = 0; y < h; y++) {
            // The transform is applied by writing each pixel to its mirrored position.
            int o = ((t & 2) != 0 ? h - 1 - y : y) * w;
            for (int x = 0; x < w; x++) {
                buf[o + ((t & 1) != 0 ? w - 1 - x : x)] = rowColors[px[i++] & 255];
            }
        }
        return buf;
    }
}
