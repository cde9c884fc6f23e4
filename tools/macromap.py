#!/usr/bin/env python3
"""Writes src/main/resources/map_macromap.bin (res 16), the town board that Point3(Image, Image)
reads: short cols, short rows, cols*rows tile codes row by row, then the spawns and the props,
each a short count of (kind, x, y) short triples in board pixels (a cell is 16x8 pixels).
Bounds.setReady opens every cell whose code is in tile layer 4 (gen_world.py) and spawns the
points. Run from anywhere: python3 tools/macromap.py
"""
import os
import struct

COLS, ROWS = 40, 64            # 640x512 pixels, inside the 64x64 tile grid
GRASS, ROAD, LOT = 0, 1, 2     # ROAD and LOT are walkable (res 31 layer 4)
ROADS = [((-16, 4), (6, 6)), ((-6, -6), (-4, 16)), ((0, 0), (0, 6))]   # tile x range, y range
LOTS = [((-3, -1), (3, 5)), ((-12, -10), (3, 5)), ((-12, -10), (7, 9))]
SPAWNS = [(20, -2, 4), (21, -11, 4), (22, -11, 8), (23, -14, 6), (23, -6, 12)]   # kind, tile
PROPS = []


def tile_of(col, row):
    """The tile under the cell's top-left corner, as Bounds.toWorldX/toWorldY give it."""
    x, y = (col << 20) - (512 << 16), (row << 19) - (264 << 16)
    return ((x >> 1) + y >> 1) >> 19, ((-x >> 1) + y >> 1) >> 19


def code_at(tx, ty):
    for area, code in [(a, LOT) for a in LOTS] + [(a, ROAD) for a in ROADS]:
        (x0, x1), (y0, y1) = area
        if x0 <= tx <= x1 and y0 <= ty <= y1:
            return code
    return GRASS


def centre(tx, ty):
    return 512 + 16 * (tx - ty), 272 + 8 * (tx + ty)


out = bytearray(struct.pack('>hh', COLS, ROWS))
out += bytes(code_at(*tile_of(c, r)) for r in range(ROWS) for c in range(COLS))
for points in (SPAWNS, PROPS):
    out += struct.pack('>h', len(points))
    for kind, tx, ty in points:
        out += struct.pack('>hhh', kind, *centre(tx, ty))
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources',
                    'map_macromap.bin')
with open(path, 'wb') as f:
    f.write(out)
