#!/usr/bin/env python3
"""Writes image.bin, animdata.bin, color.bin and the placeholder PNGs into
src/main/resources (layouts: GfxUtil.loadImages, loadAnimations, loadColors)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
# placeholder PNGs only where a load needs one; sheets whose file name names the product ship none
PATHS = {0: '2d_reduced_macro', 1: '2d_reduced_walls', 11: 'hud_icons_small', 13: 'macromap_cars',
         52: 'ui_elements'}
# image index of each PNG resource; the female and male sheets of one part share an image,
# and so do the eight hair sheets (one is loaded into a palette slot)
IMAGE = {0: 0, 1: 1, 4: 2, 5: 3, 6: 4, 7: 5, 8: 6, 9: 7, 10: 8, 11: 9, 13: 10, 14: 11, 15: 12,
         17: 13, 25: 14, 32: 15, 33: 16, 40: 16, 34: 17, 41: 17, 35: 18, 42: 18, 51: 19, 52: 20,
         18: 22, 19: 23, 20: 24, 21: 25, 22: 26, 23: 27, 47: 28, 48: 29, 49: 30, 50: 31}
for r in list(range(36, 40)) + list(range(43, 47)):
    IMAGE[r] = 21
UI, HUD, HAIR = 20, 9, 21
SHEET_SIZE = {0: (256, 128), 1: (256, 128)}  # house and town tiles, 16x8 cells
HAIR_SPRITE = 256
COUNT = 260

def f(w, h, dx=0, dy=0, points=()):
    return (w, h, dx, dy, points)

def same(n, *frame):
    return [f(*frame)] * n

# id: (image, frames); an id not listed is blank: no image, 8 frames of 16x16 standing on (x, y)
S = {
    1: (HUD, [f(10, 10, -5, -5)]), 2: (HUD, [f(18, 18, -9, -9)]), 3: (HUD, [f(14, 14, -7, -7)]),
    41: (-1, same(8, 0, 0)),
    96: (UI, [f(7, 7)]), 97: (UI, [f(7, 7, -7)]), 98: (HUD, same(3, 12, 12)),
    99: (UI, same(2, 7, 7, -3, -3)), 100: (UI, same(2, 7, 7, -3, -3)),
    113: (UI, [f(8, 18), f(256, 18), f(8, 18)]), 114: (HUD, same(4, 12, 12)),
    115: (UI, [f(40, 6, 0, -27)]), 116: (UI, [f(40, 6, -40, -27)]),
    117: (UI, [f(84, 12, -42, -30)]),
    119: (UI, [f(176, 22, -88, -22, [(-76, -1, 0, 0), (4, -17, 76, 16)])]),
    120: (HUD, same(4, 16, 16, 0, -16)), 121: (HUD, same(4, 16, 16, 0, -16)),
    122: (HUD, same(4, 16, 16, 0, -16)),
    123: (UI, [f(70, 26, -70, 0, [(-2, 1, 0, 0), (-68, 13, 0, 0)])]),
    124: (UI, same(2, 5, 4)), 125: (UI, same(2, 5, 4)),
    126: (UI, same(3, 5, 2)), 127: (UI, same(3, 5, 2)), 128: (UI, same(3, 5, 256)),
    129: (UI, [f(56, 9, -28, -9, [(26, -11, 0, 0)])]),
    130: (HUD, same(4, 7, 9, 0, -10)), 131: (HUD, same(4, 7, 9, 0, -10)),
    147: (UI, same(7, 256, 12)), 148: (UI, same(7, 3, 12)), 149: (UI, same(7, 3, 12)),
    150: (UI, [f(256, 6)]), 151: (UI, [f(256, 6)]), 152: (UI, [f(8, 8)]), 153: (UI, [f(8, 8)]),
    154: (UI, same(4, 256, 7)), 155: (UI, same(4, 3, 7)), 156: (UI, same(4, 3, 7)),
    158: (UI, [f(256, 12, 0, 0, [(4, 0, 0, 0)])]), 159: (UI, [f(16, 9, 0, -9)]),
    160: (UI, same(6, 8, 8)), 162: (UI, same(6, 8, 8)),
}
for nine in range(107, 112):  # corners, then long edges that the callers clip
    S[nine] = (UI, [f(4, 4), f(256, 4), f(4, 4), f(4, 256), f(4, 4), f(256, 4), f(4, 4), f(4, 256)])
for k in range(4):
    S[HAIR_SPRITE + k] = (HAIR, same(8, 16, 16, -8, -8))
ENDLESS = (99, 100, 114, 130, 131)

# sprites drawn to show a value or a key, or to back a text, are solid blocks of one plain colour
# (a list gives each frame its own); they sit below the blank frames of their image
BAND, BACK, FILL, LOW, CURSOR, FOCUS = 0xC8D4E0, 0xF0F4F8, 0x40A040, 0xD04030, 0x3070C0, 0xE09020
METER = [BACK, FILL, LOW, FILL]
RELATION = [BACK, LOW, BAND, FILL, LOW, BAND, FILL]  # back, then bad, other and good, whole and part
SOLID = {99: CURSOR, 100: FOCUS, 113: BAND, 115: FILL, 116: LOW, 117: BAND, 119: BAND, 123: BACK,
         129: BACK, 147: RELATION, 148: RELATION, 149: RELATION, 150: BACK, 151: FILL, 154: METER,
         155: METER, 156: METER, 158: BAND, 159: BAND}

COLORS = {0: 0x000000, 1: 0x3070C0, 6: 0x204880, 7: 0x3060A0, 42: 0x4878B8, 60: 0x202020,
          61: 0x4060A0, 62: 0x6090D0, 63: 0x3070C0, 64: 0x204880, 73: 0xFFFFFF, 74: 0xD8E0E8,
          75: 0x8090A0, 76: 0xE8F0F8, 77: 0x204070, 81: 0xC8D4E0, 82: 0xC0D8F0, 90: 0xD0E0F0,
          94: 0xA0C0E0}

def png(path, w, h, blocks=()):
    px = bytearray(4 * w * h)
    for x, y, bw, bh, rgb in blocks:
        for row in range(y, y + bh):
            px[4 * (row * w + x):4 * (row * w + x + bw)] = (rgb.to_bytes(3, 'big') + b'\xff') * bw
    raw = b''.join(b'\0' + bytes(px[4 * w * row:4 * w * (row + 1)]) for row in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    with open(path, 'wb') as o:
        o.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def main():
    sprites = [S.get(i, (-1, same(8, 16, 16, -8, -16))) for i in range(COUNT)]
    b = struct.pack('>b', len(IMAGE))
    for r in sorted(IMAGE):
        b += struct.pack('>bb', r, IMAGE[r])
    b += struct.pack('>bh', max(IMAGE.values()) + 1, COUNT)
    size, blocks = {}, {}
    for i, (image, frames) in enumerate(sprites):
        for w, h, dx, dy, points in frames:
            if i not in SOLID:
                sw, sh = size.get(image, (1, 1))
                size[image] = (max(sw, w), max(sh, h))
    for i, (image, frames) in enumerate(sprites):
        b += struct.pack('>bb', image, len(frames))
        for k, (w, h, dx, dy, points) in enumerate(frames):
            y = 0
            if i in SOLID:
                sw, y = size[image]
                size[image] = (max(sw, w), y + h)
                color = SOLID[i][k] if isinstance(SOLID[i], list) else SOLID[i]
                blocks.setdefault(image, []).append((0, y, w, h, color))
            b += struct.pack('>6hb', 0, y, w, h, dx, dy, len(points))
            for p in points:
                b += struct.pack('>4h', *p)
    b += struct.pack('>h', HAIR_SPRITE)
    open(os.path.join(OUT, 'image.bin'), 'wb').write(b)
    loops = bytes(0 if i in ENDLESS else 1 for i in range(COUNT))
    open(os.path.join(OUT, 'animdata.bin'), 'wb').write(struct.pack('>h', COUNT) + loops)
    c = struct.pack('>h', 128)
    for i in range(128):  # unnamed indexes get plain distinct mid tones
        c += struct.pack('>i', COLORS.get(i, ((i * 37) % 128 + 64) << 16 | ((i * 71) % 128 + 64) << 8 | ((i * 113) % 128 + 64)))
    open(os.path.join(OUT, 'color.bin'), 'wb').write(c)
    for r, name in PATHS.items():
        w, h = SHEET_SIZE.get(r, size.get(IMAGE[r], (64, 64)))
        png(os.path.join(OUT, name + '.png'), w, h, blocks.get(IMAGE[r], ()))

main()
