#!/usr/bin/env python3
# Writes the placeholder sprites src/main/resources/<id>.spr (format: see Sprite.java).
# Art is flat: one colour per module, fonts are one block per glyph.
import colorsys, os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')
GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=ÄÖÜß¡¿ÁÀÃÈÉÊÎÏÍÓÔÕÚÙÑÇÒ©@&Â"
NARROW = ",.;:!'I1¡"
CLEAR = 0


def argb(rgb, f=1.0):
    return 0xFF000000 | sum(min(255, int(((rgb >> s) & 255) * f)) << s for s in (16, 8, 0))


def hue(i):
    r, g, b = colorsys.hsv_to_rgb((i * 0.13) % 1.0, 0.6, 0.9)
    return (int(r * 255) << 16) | (int(g * 255) << 8) | int(b * 255)


def runs(px):
    out, i = bytearray(), 0
    while i < len(px):
        n = 1
        while n < 255 and i + n < len(px) and px[i + n] == px[i]:
            n += 1
        out += bytes([n, px[i]])
        i += n
    return out


def spr(rows, kit, mods, frames, nanims=70):
    b = bytearray(struct.pack('>BB', len(rows), len(rows[0])))
    for r in rows:
        b += struct.pack('>%dI' % len(r), *r)
    b += bytes([len(kit)] + kit) + struct.pack('>H', len(mods))
    for w, h, px in mods:
        b += bytes([w, h]) + runs(px)
    ents = [e for f in frames for e in f]
    b += struct.pack('>HH', len(frames), len(ents)) + bytes(len(f) for f in frames)
    for e in ents:
        b += struct.pack('>BbbB', *e)
    # Animation a shows frames a and a+1 (two steps)
    b += struct.pack('>H', nanims)
    for a in range(nanims):
        b += struct.pack('>BHH', 2, a % len(frames), (a + 1) % len(frames))
    return b


def flat(w, h, e):
    return (w, h, [e] * (w * h))


def shades(cols, n):
    # Row r: the same entries, lighter or darker
    return [[CLEAR] + [argb(c, (1.0, 0.8, 1.2, 0.6, 1.4, 0.9)[r]) for c in cols] for r in range(n)]


def general(i, w, h, feet, kitable):
    # One module of 4 bands (entries 1..4, all the sprite's colour until a kit is applied)
    mod = (w, h, [1 + y * 4 // h for y in range(h) for x in range(w)])
    dy = -h if feet else -(h // 2)
    return spr(shades([hue(i)] * 4, 6), [1, 2, 3, 4] if kitable else [], [mod],
               [[(0, -(w // 2), dy, 0)]] * 70)


def font(w, h):
    rows = [[CLEAR, argb(c)] for c in (0xFFFFFF, 0xFFE000, 0xA0A0A0, 0xFF8000, 0x000000, 0x40E040)]
    mods = []
    for ch in GLYPHS:
        b = 2 if ch in NARROW else w
        # The block leaves 2 clear columns: glyphs advance by width - 1, so 1 pixel shows between
        mods.append((b + 2, h, [1 if x < b else 0 for y in range(h) for x in range(b + 2)]))
    return spr(rows, [], mods, [[(i, 0, 0, 0)] for i in range(len(mods))])


def tiles(cols):
    mods = [flat(8, 8, 1 + (i & 1)) for i in range(64)]
    return spr(shades(cols, 3), [], mods, [[(i, 0, 0, 0)] for i in range(64)])


def fixed(i, sizes, frames):
    # Modules of the given sizes (own colour each), the listed frames, padded to 70 with frame 0
    mods = [flat(w, h, 1 + m) for m, (w, h) in enumerate(sizes)]
    frames = frames + [frames[0]] * (70 - len(frames))
    return spr(shades([hue(i + m) for m in range(len(sizes))], 2), [], mods, frames)


SPRITES = {
    313: font(4, 7),
    314: font(5, 9),
    318: tiles([0x30A030, 0x208020]),
    319: tiles([0xE0E0E0, 0xC0C0C0]),
    320: tiles([0x60B060, 0x409040]),
    321: tiles([0xF0F0F0, 0xD0D0D0]),
    323: fixed(23, [(24, 16), (24, 16)], [[(0, 0, 0, 0)], [(1, 0, 0, 0)]]),
    326: fixed(26, [(100, 14), (72, 10)], [[(0, 0, 0, 0)], [(1, 0, 0, 0)]]),
    331: fixed(31, [(8, 8)], [[(0, 0, 0, 0)]]),
    361: fixed(61, [(5, 9), (8, 8)], [[(0, 0, -4, 0)], [(0, -5, -4, 1)], [(1, 0, 0, 0)], [(1, 0, 0, 0)]]),
    325: general(25, 40, 12, False, False),
}
SIZES = {303: (10, 10), 304: (8, 14), 305: (16, 16), 306: (4, 4), 307: (6, 6), 312: (8, 8)}
for i in list(range(303, 313)) + list(range(336, 341)):
    w, h = SIZES.get(i, (24, 32) if i >= 336 else (10, 10))
    SPRITES[i] = general(i, w, h, i in (304, 306), i < 336 and i != 306)

for i, b in sorted(SPRITES.items()):
    with open(os.path.join(OUT, '%d.spr' % i), 'wb') as f:
        f.write(b)
