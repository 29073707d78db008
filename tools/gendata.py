#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Formats (all numbers big-endian, as DataInputStream reads them):
- a "group" is: short count, then per entry: short count, then per item: short n + n values.
  /role/mo, /role/fr hold shorts; /role/act, /role/ats, /map/sN.s, /map/sN.m, /mei hold bytes.
- each entry starts at the offset that the loader's table gives; the bytes before the first
  offset hold the count of entries, and gaps are zero.
- images read by GameScreen.loadImage are PNG files with every byte shifted by 4.
Run from the project's root: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def group(entries, fmt):
    out = struct.pack('>h', len(entries))
    for entry in entries:
        out += struct.pack('>h', len(entry))
        for item in entry:
            out += struct.pack('>h', len(item)) + b''.join(struct.pack(fmt, v) for v in item)
    return out


def at_offsets(offsets, blobs, header):
    """Places each blob at its offset; a blob must fit before the next offset."""
    out = bytearray(header)
    for i, (offset, blob) in enumerate(zip(offsets, blobs)):
        assert len(out) <= offset, (i, len(out), offset)
        out += bytes(offset - len(out)) + blob
        if i + 1 < len(offsets):
            assert len(out) <= offsets[i + 1], ('no room', i, len(out), offsets[i + 1])
    return bytes(out)


def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(path, data, shifted=False):
    if shifted:
        data = bytes((b + 4) & 0xFF for b in data)
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---- fighters: 0, 1 heroes; 2, 3, 5, 6, 13 enemies; 12, 14 bullets ----------------------------
MO = [4, 810, 1556, 1930, 2208, 2210, 2680, 3090, 3092, 3094, 3096, 3098, 3100, 3510, 4052]
FR = [2, 4762, 6696, 7488, 8200, 8202, 9820, 11328, 11330, 11332, 11334, 11336, 11338, 12686, 14342]
ACT = [2, 330, 640, 742, 844, 846, 1022, 1174, 1176, 1178, 1180, 1182, 1184, 1344, 1512]
ATS = [2, 90, 178, 198, 218, 220, 258, 296, 298, 300, 302, 304, 306, 362, 418]
COLORS = {0: (40, 90, 220), 1: (200, 60, 200), 2: (200, 40, 40), 3: (220, 120, 20),
          5: (120, 160, 30), 6: (30, 150, 150), 13: (90, 30, 30), 12: (250, 230, 60), 14: (250, 160, 60)}
# attack phases of each kind, a list of steps each (see Player.setAction and Bullet.reset):
# [spawn set, sequence, hit type, chain, 0, dx, dy, x speed, y speed, y dir, x accel, gravity, y accel]
HERO = [[[-1, 6, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0], [-1, 7, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0],
         [-1, 8, 2, 0, 0, 4, 0, 3, 0, 0, -1, 0, 0]],
        [[-1, 9, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]],
        [[0, 10, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]]]
# enemies dash at the hero as they strike; kind 3 shoots instead
ENEMY = [[[-1, 6, 0, 0, 0, 0, 0, 8, 0, 0, -1, 0, 0]], [[-1, 7, 1, 0, 0, 0, 0, 10, 0, 0, -1, 0, 0]],
         [[0, 8, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]]]
PHASES = {0: HERO, 1: HERO, 2: ENEMY[:1], 3: [[[0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]]], 5: ENEMY[:2],
          6: ENEMY[:2], 13: ENEMY}
BULLET_STEPS = [[[-1, 0, 2, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0]]]

# clips {sheet, x, y, w, h}: body, shorter body, lying, weapon
CLIPS = [[0, 0, 0, 16, 28], [0, 0, 0, 16, 26], [0, 0, 0, 28, 10], [0, 0, 0, 14, 4]]
NO_REACH = [0, 0, 0, 0]
BODY = [-8, -28, 8, 0]
# box sets: box 0 the attack reach, box 1 the body, then parts {image, transform, x, y};
# the art faces left (facing -1), Sprite mirrors it for facing 1
BOXES = [[NO_REACH, BODY, [0, 0, -8, -28]],                           # 0 stand
         [NO_REACH, BODY, [1, 0, -8, -26]],                           # 1 walk
         [NO_REACH, BODY, [1, 0, -5, -26]],                           # 2 hit
         [NO_REACH, [-14, -10, 14, 0], [2, 0, -14, -10]],             # 3 lying
         [[-32, -24, -6, -8], BODY, [0, 0, -8, -28], [3, 0, -22, -18]],  # 4 strike
         [NO_REACH, BODY, [0, 0, -8, -28], [3, 0, -12, -24]]]         # 5 wind-up
# sequences: frames {box set, dx, dy, ticks}
SEQS = [[[0, 0, 0, 4]],                                   # 0 stand
        [[0, 0, 0, 3], [1, 0, -1, 3]],                    # 1 walk
        [[0, 0, 0, 4]],                                   # 2 unused
        [[2, 2, 0, 3]],                                   # 3 hit
        [[2, 3, -2, 3]],                                  # 4 heavy hit
        [[3, 0, 0, 6]]]                                   # 5 lying
STRIKE = [[5, 0, 0, 1], [4, 0, 0, 2], [4, 0, 0, 1]]
SEQ_COUNT = {0: 11, 1: 11, 2: 7, 3: 7, 5: 8, 6: 8, 13: 9}

mo, fr, act, ats = [], [], [], []
for index in range(15):
    if index in PHASES:
        mo.append(group([CLIPS], '>h')[2:])
        fr.append(group(BOXES, '>h'))
        act.append(group(SEQS + [STRIKE] * (SEQ_COUNT[index] - len(SEQS)), '>b'))
        ats.append(group(PHASES[index], '>b'))
    elif index in (12, 14):
        mo.append(group([[[0, 0, 0, 10, 6]]], '>h')[2:])
        fr.append(group([[[-5, -6, 5, 0], [-5, -6, 5, 0], [0, 0, -5, -6]]], '>h'))
        act.append(group([[[0, 0, 0, 2], [0, 0, 1, 2]]], '>b'))
        ats.append(group(BULLET_STEPS, '>b'))
    else:
        mo.append(struct.pack('>h', 0))
        fr.append(struct.pack('>h', 0))
        act.append(struct.pack('>h', 0))
        ats.append(struct.pack('>h', 0))
    if index in COLORS:
        write('/role/%d' % index, png(32, 32, COLORS[index]), shifted=True)
write('/role/mo', at_offsets(MO, mo, struct.pack('>hh', 15, 0)))
write('/role/fr', at_offsets(FR, fr, struct.pack('>h', 15)))
write('/role/act', at_offsets(ACT, act, struct.pack('>h', 15)))
write('/role/ats', at_offsets(ATS, ats, struct.pack('>h', 15)))

# ---- maps: stages 0..5, as many subStages as TileMap's offset tables list ----------------------
S_OFFSETS = [[2, 76, 290, 540, 626], [2, 60, 222, 328, 514, 644, 786], [2, 76, 150, 224, 498],
             [2, 122, 246, 358, 478, 594, 710, 826], [2, 36, 70, 100, 134, 164],
             [2, 154, 270, 434, 522, 650, 782]]
M_OFFSETS = [[2, 848, 2134, 3420, 4706], [2, 848, 2134, 3420, 4706, 5992, 7278],
             [2, 1888, 3174, 4460, 5746], [2, 1288, 2374, 3660, 4746, 6032, 7318, 8604],
             [2, 1288, 2574, 3580, 4586, 5592], [2, 1690, 3016, 4342, 5668, 6994, 8320]]
MEI_OFFSETS = [2, 72, 206, 276, 432, 524]
ROWS, COLS = 8, 24
mei = []
for stage, offsets in enumerate(S_OFFSETS):
    count = len(offsets)
    # tile clips per sheet row {sheet row, sheet col}: row 0 is /map/0 (floor), row 1 the stage's wall
    tiles = [group([[[0, 0]], [[0, 0]]], '>b')] * count
    maps = []
    for sub in range(count):
        walls = {(0, c) for c in range(COLS)} | {(1, c) for c in range(COLS)}
        walls |= {(5, 4 + sub), (5, 14)}
        drawn = [[1 if (r, c) in walls else 0 for c in range(COLS)] for r in range(ROWS)]
        blocks = [[0 if (r, c) in walls else -1 for c in range(COLS)] for r in range(ROWS)]
        maps.append(group([drawn, blocks], '>b'))
    write('/map/s%d.s' % stage, at_offsets(offsets, tiles, struct.pack('>h', count)))
    write('/map/s%d.m' % stage, at_offsets(M_OFFSETS[stage], maps, struct.pack('>h', count)))
    # one exit a map but the last: {next subStage, row, col, direction}, five cells down from row 2
    mei.append(group([[[sub + 1, 2, COLS - 1, 0]] if sub < count - 1 else [] for sub in range(count)], '>b'))
write('/mei', at_offsets(MEI_OFFSETS, mei, struct.pack('>h', len(mei))))

# ---- placeholder art ----------------------------------------------------------------------------
write('/map/0', png(16, 16, (150, 130, 100)), shifted=True)
for stage in range(1, 7):
    write('/map/%d' % stage, png(16, 16, (70 + stage * 10, 60, 50)), shifted=True)
for name, size, rgb in [('ok', (12, 12), (60, 170, 60)), ('no', (12, 12), (190, 50, 40)),
                        ('ar0', (6, 8), (255, 255, 255)), ('ar1', (8, 6), (255, 255, 255)),
                        ('mb', (128, 128), (120, 80, 40)), ('bam', (20, 64), (200, 170, 120)),
                        ('ph0', (16, 19), (40, 90, 220)), ('ph1', (16, 19), (200, 60, 200))]:
    write('/ui/' + name, png(size[0], size[1], rgb), shifted=True)
write('/BRT/l0.png', png(64, 32, (255, 255, 255)))
write('/BRT/sl.png', png(8, 8, (255, 255, 255)))
write('/s0', png(16, 12, (120, 120, 120)))
write('/s1', png(16, 12, (250, 220, 90)))
# an empty MIDI file (format 0, one track with only its end)
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'
write('/0.mid', midi)
write('/1.mid', midi)
