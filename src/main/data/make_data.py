#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources/.
Run from the repository root:  python3 src/main/data/make_data.py

Files and formats (multi-byte values big-endian unless marked LE):
  /o.bin         u16 N1=2, N1 x s32 block ends; block 0 = string table
                 (u16 N, N x s32 cumulative ends incl. the 2-byte prefixes,
                 N x {s16 len, UTF-8 bytes}); block 1 = map pack (u16 N1,
                 N1 x s32 cumulative map ends, then per map a 12-byte header
                 + 2 layers of 203x68 tile bytes, 0xFF = empty)
  /array.bin     s16 8, 8 x s16 section starts (sections 1..8) relative to byte 18
  /db.bin        23690 bytes: 94 strengths, 94 x 14 team records,
                 94 x 16 x 7 player records, text pool at 11938
  /form.bin      s8 N, then N x 67-byte formations. Formation layout:
                   bytes 0..21  11 (x, y) pairs, keeper first, unsigned 0..255:
                                x = depth from the own goal line (0) to the
                                halfway line (255), y = across the pitch
                                from one touchline (0) to the other (255)
                   bytes 22..66 zero (reserved)
  /s.bin         LE u32 9, 9 x LE u32 cumulative offsets, 8 MIDI files
  /mc.bin        one MIDI file padded to exactly 4929 bytes (text meta event)
  /<id>.img      LE header: 8 zero bytes, u16 W, u16 H, 10 zero bytes, u8 P
                 (palette rows), u8 E (entries), P*E LE u32 ARGB, u16 tag
                 0x64F0, u16 data length, RLE bytes (run-1 << shift | index)
  /tifo.bsprite  same as .img with W=27, H=4, P=1
  /*.png         flat-colour PNGs
"""
import os, struct, zlib

OUT = os.path.join("src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- PNG
def png(w, h, rgb):
    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- palettised image (loadImage)
def img(w, h, rows, runs):
    """rows: palette rows (lists of ARGB); runs: (entry, count) covering exactly w*h pixels."""
    e = len(rows[0])
    shift = (e - 1).bit_length()
    data = bytearray()
    for entry, count in runs:
        while count > 0:
            n = min(count, 256 >> shift)
            data.append(((n - 1) << shift) | entry)
            count -= n
    assert sum(c for _, c in runs) == w * h
    head = bytes(8) + struct.pack("<HH", w, h) + bytes(10) + bytes([len(rows), e])
    pal = b"".join(struct.pack("<I", c) for r in rows for c in r)
    return head + pal + struct.pack("<HH", 0x64F0, len(data)) + bytes(data)


def flat(w, h, *colors):
    return img(w, h, [[c] for c in colors], [(0, w * h)])


# ---------------------------------------------------------------- strings
SPRITES = list(range(303, 315)) + [318, 319, 320, 321, 323, 325, 326, 331] + list(range(336, 341)) + [361]
IMAGES = {  # id: (w, h, palette row colours); sizes fit the intBuffer each caller allocates
    315: (100, 22, [0xFFC8A000]), 316: (8, 8, [0xFF808080]), 317: (8, 8, [0xFF808080]),
    322: (8, 8, [0xFF808080]), 324: (44, 35, [0xFF208020]), 327: (9, 665, [0xFFE0E0E0]),
    328: (65, 33, [0xFF203060]), 330: (21, 9, [0xFFFFA000]), 332: (8, 8, [0xFF808080]),
    333: (8, 8, [0xFF808080]), 334: (8, 48, [0xFFFFFF00]), 335: (9, 665, [0xFFC0C0C0]),
    341: (128, 149, [0xFF104010, 0xFF102050]), 342: (128, 24, [0xFF000040]),
}
TEXT = {195: "T195^LINE 2^LINE 3^LINE 4^VERSION ", 302: "-", 362: "http", 402: "MIDlet-Version"}
MULTILINE = [153] + list(range(155, 160)) + list(range(190, 195)) + list(range(197, 219)) + [223, 224, 268, 293, 294, 295, 297, 349, 357, 358]


def string_text(i):
    if i in TEXT:
        return TEXT[i]
    if i in SPRITES:
        return "/%d.spr" % i
    if i in IMAGES or i == 329:
        return "/%d.img" % i
    if i in MULTILINE:
        return "T%d^LINE 2" % i
    return "T%d" % i


def o_bin():
    strs = [string_text(i).encode("utf-8") for i in range(403)]
    ends, pos = [], 0
    for s in strs:
        pos += 2 + len(s)
        ends.append(pos)
    assert pos - 2 * len(strs) < 32768
    block0 = struct.pack(">H", len(strs)) + b"".join(struct.pack(">i", e) for e in ends)
    block0 += b"".join(struct.pack(">h", len(s)) + s for s in strs)
    maps = [map_block(k) for k in (0, 1)]
    block1 = struct.pack(">Hii", 2, len(maps[0]), len(maps[0]) + len(maps[1])) + maps[0] + maps[1]
    return struct.pack(">Hii", 2, len(block0), len(block0) + len(block1)) + block0 + block1


def map_block(k):
    """Layer 0: grass stripes (frames 0/1; vertical stripes in map 0, horizontal in map 1).
    Layer 1: frame 0 on the touchlines (tile rows 4 and 63, columns 4..198), the goal lines
    (columns 4 and 198) and the halfway line (column 101); 0xFF elsewhere."""
    W, H = 203, 68
    l0 = bytes(((x // 8) if k == 0 else (y // 4)) % 2 for y in range(H) for x in range(W))
    l1 = bytearray(b"\xff" * (W * H))
    for y in range(4, 64):
        for x in range(4, 199):
            if y in (4, 63) or x in (4, 101, 198):
                l1[y * W + x] = 0
    return struct.pack(">6H", W, H, 2, 8, 8, 0) + l0 + bytes(l1)


# ---------------------------------------------------------------- array.bin
def array_bin():
    board = [[-1] * 56 for _ in range(4)]
    def fill(col0, teams):  # column-major inside a block of columns: rows 0..3 per column
        for i, t in enumerate(teams):
            board[i % 4][col0 + i // 4] = t
    fill(0, range(32))                                      # cols 0-7: friendly + cup level 0 (teams 0..31)
    cols8 = [list(range(32, 40)), list(range(40, 44)) + list(range(53, 57)),
             list(range(57, 64)) + [52], list(range(44, 52))]  # bonus teams 44..52 in rows 2-3
    for r in range(4):
        board[r][8:16] = cols8[r]
    fill(16, list(range(64, 94)) + list(range(0, 34)))      # cols 16-31: friendly + cup levels 3/5
    fill(32, list(range(53, 64)) + list(range(0, 21)))      # cols 32-39: cup level 2
    fill(40, list(range(0, 44)) + list(range(53, 73)))      # cols 40-55: cup levels 1/4
    assert all(t != -1 for row in board for t in row)
    secs = [bytes([0]),                                      # S0 layerData: no pictures
            bytes([4]) + b"".join(bytes([56]) + bytes(t & 0xFF for t in row) for row in board),
            bytes([6, 0, 1, 2, 3, 4, 5]),                    # S2 team ratings for the hexagon
            bytes([6, 0, 1, 2, 3, 10, 11]),                  # S3 player stats for the hexagon
            bytes([5, 2, 4, 6, 8, 10]),                      # S4 match minutes
            bytes([5, 0, 16, 24, 28, 30]),                   # S5 knockout round starts
            bytes([7, 0, 105, 107, 51, 120, 124, 124]),      # S6 pause menu targets
            bytes([3, 0, 124, 124]),                         # S7 game-over menu targets
            bytes([9]) + struct.pack(">9h", 1, 2, 4, 8, 16, 32, 64, 128, 256)]  # S8
    starts, pos = [], 0
    for s in secs[:-1]:
        pos += len(s)
        starts.append(pos)
    data = struct.pack(">9h", 8, *starts) + b"".join(secs)
    assert len(data) <= 900
    return data


# ---------------------------------------------------------------- db.bin
def db_bin():
    db = bytearray(23690)
    pool = bytearray()
    def add(s):
        pool.extend(s.encode("ascii"))
        return len(pool) - len(s)
    players = [add("P%d" % (p + 1)) for p in range(16)]
    for t in range(94):
        strength = 92 + (t - 44) if 44 <= t <= 52 else 30 + (t * 37) % 60
        db[t] = strength
        name = "TEAM%d" % t
        off = add(name)
        kit_a = [t % 16, (t * 5 + 3) % 16, (t * 3 + 7) % 16, (t * 7 + 1) % 16]
        kit_b = [(c + 8) % 16 for c in kit_a]
        r = [min(3, (strength - 30) // 18 + (t + i) % 2) for i in range(6)]
        rec = struct.pack(">hb", off, len(name)) + ("T%02d" % t).encode("ascii")
        rec += bytes((a << 4) | b for a, b in zip(kit_a, kit_b))
        rec += bytes([t % 4,
                      (3 - r[0]) << 6 | (3 - r[1]) << 4 | (3 - r[2]) << 2 | (3 - r[3]),
                      (3 - r[5]) << 6 | (3 - r[4]) << 4,
                      (t % 4) << 4 | (t % 3)])
        db[94 + 14 * t:94 + 14 * t + 14] = rec
        for p in range(16):
            pos = [0, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 0, 1, 2, 2, 4][p]     # 0 keeper, 1 def, 2 mid, 4 fwd
            s = [max(0, min(3, r[0] + (p + i) % 2 - (p > 10))) for i in range(6)]  # stats 0..3, 10, 11
            name_len = len("P%d" % (p + 1))
            rec = struct.pack(">h", players[p]) + bytes([
                name_len << 4 | pos,
                (3 - s[2]) << 6 | (3 - s[3]) << 4 | (3 - s[1]) << 2 | (3 - s[0]),
                (3 - s[4]) << 6 | (3 - s[5]) << 4 | (4 if p == 9 else 0),
                0, 0])
            o = 1410 + 7 * (16 * t + p)
            db[o:o + 7] = rec
    db[11938:11938 + len(pool)] = pool
    return bytes(db)


# ---------------------------------------------------------------- form.bin
def form_bin():
    gk = [(10, 128)]
    def line(x, ys):
        return [(x, y) for y in ys]
    forms = [  # 4-4-2, 4-3-3, 3-5-2, 5-3-2
        gk + line(60, [40, 100, 156, 216]) + line(140, [40, 100, 156, 216]) + line(220, [96, 160]),
        gk + line(60, [40, 100, 156, 216]) + line(140, [64, 128, 192]) + line(220, [48, 128, 208]),
        gk + line(60, [64, 128, 192]) + line(140, [24, 76, 128, 180, 232]) + line(220, [96, 160]),
        gk + line(60, [24, 76, 128, 180, 232]) + line(140, [64, 128, 192]) + line(220, [96, 160]),
    ]
    out = bytearray([len(forms)])
    for f in forms:
        assert len(f) == 11
        out += bytes(v for xy in f for v in xy) + bytes(67 - 22)
    return bytes(out)


# ---------------------------------------------------------------- MIDI
def vlq(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, 0x80 | (n & 0x7F))
    return bytes(out)


def midi(program, notes, size=None):
    """Format 0, one track, 96 ticks per quarter; notes = (key, ticks). size pads with a text event."""
    ev = b"\x00\xff\x51\x03\x07\xa1\x20" + bytes([0, 0xC0, program])
    for key, ticks in notes:
        ev += bytes([0, 0x90, key, 100]) + vlq(ticks) + bytes([0x80, key, 0])
    if size is not None:
        room = size - (14 + 8 + len(ev) + 4) - 3   # = pad + len(vlq(pad))
        pad = next(room - n for n in (1, 2, 3) if len(vlq(room - n)) == n)
        ev += b"\x00\xff\x01" + vlq(pad) + b" " * pad
    ev += b"\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev
    assert size is None or len(data) == size
    return data


SOUNDS = [  # s.bin tracks 0..7 (0 kick-off whistle, 4 slide banner, 7 menu click)
    midi(72, [(84, 48), (84, 96)]), midi(56, [(60, 48), (64, 48), (67, 96)]),
    midi(56, [(67, 48), (64, 48), (60, 96)]), midi(0, [(48, 96), (55, 96)]),
    midi(115, [(76, 24)]), midi(56, [(60, 48), (67, 48), (72, 144)]),
    midi(56, [(72, 48), (67, 48), (60, 144)]), midi(115, [(88, 12)]),
]


def s_bin():
    offs = [0]
    for s in SOUNDS:
        offs.append(offs[-1] + len(s))
    return struct.pack("<10I", 9, *offs) + b"".join(SOUNDS)


def mc_bin():
    tune = [(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (72, 192)]
    return midi(56, tune, size=4929)


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    write("logo.png", png(96, 30, (200, 30, 30)))
    write("logo_sports.png", png(100, 48, (30, 90, 200)))
    for i in range(8):
        write("icon%d.png" % i, png(16, 16, (40 + 25 * i, 160, 200 - 20 * i)))
    for i in range(3):
        write("%d.png" % i, png(100, 100, (60 + 60 * i, 120, 60)))
    write("o.bin", o_bin())
    write("array.bin", array_bin())
    write("db.bin", db_bin())
    write("form.bin", form_bin())
    write("s.bin", s_bin())
    write("mc.bin", mc_bin())
    for i, (w, h, colors) in IMAGES.items():
        write("%d.img" % i, flat(w, h, *colors))
    # 329: 128x2 backdrop lines, row 0 opaque, row 1 transparent (alpha 0)
    write("329.img", img(128, 2, [[0xFF000000, 0x00000000]], [(0, 128), (1, 128)]))
    write("tifo.bsprite", flat(27, 4, 0xFF20C020))


if __name__ == "__main__":
    main()
