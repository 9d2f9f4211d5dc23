#!/usr/bin/env python3
"""Writes the game's resources (src/main/resources/res) in the layouts the code reads.

Art is placeholder: one-colour PNG rectangles of the sizes the code draws (the digit
strip carries 3x5 digits so that the HUD counts can be read). Sounds are short records
that the Sound stand-in takes. Run: python3 tools/make_res.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def png(w, h, colour, pixels=None):
    """A w x h RGBA PNG of one colour, or of pixels[y][x] (None: transparent)."""
    rows = b''
    for y in range(h):
        rows += b'\0'
        for x in range(w):
            c = colour if pixels is None else pixels[y][x]
            rows += bytes(c + (255,)) if c is not None else b'\0\0\0\0'

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def container(records):
    return (struct.pack('>H', len(records)) + b''.join(struct.pack('>H', len(r)) for r in records)
            + b''.join(records))


def write(name, records):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(container(records))


def b(*values):
    return bytes(v & 255 for v in values)


def strings(texts):
    data = struct.pack('>H', len(texts))
    for t in texts:
        u = t.encode('utf-8')
        data += struct.pack('>H', len(u)) + u
    return data


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']


def digit_strip():
    pixels = [[None] * 30 for _ in range(8)]
    for d, bits in enumerate(DIGITS):
        for i, bit in enumerate(bits):
            if bit == '1':
                pixels[1 + i // 3][3 * d + i % 3] = (255, 255, 255)
    return png(30, 8, None, pixels)


TEXTS = ['Continue', 'New game', 'GAME OVER', 'Score', 'Exit', 'Sound %U', 'Vibra %U', 'Level %U',
         'Shoot!', 'on', 'off', 'High scores', 'Gun', 'Net', 'Blast', 'Lance', 'Seeker', 'Flash', 'Wave',
         'How to play', '# weapon * duck', '2468 move', '5 fire', 'Joe', 'Credits', 'Joe the game',
         'Code: Joe team', 'Art: placeholder', 'Thanks!', 'Level %U done', 'Caught %U', 'Bonus %U',
         'Points', 'Rank %U', 'Total']

# per level: opening, last scene, boss spawn, boss beaten; a prompt ($) follows another speaker,
# so that it shows for its own time
MESSAGES = [
    ['Get the gang, Joe!', 'On my way.', '$0!', 'The boss hides here.', '$2P', 'Who dares?',
     'You, Joe!', '$1M', 'Beaten!', 'Well done, Joe.', '$0L'],
    ['More of them, Joe.', 'I see them.', '$0S', 'The big one is near.', '$2P', 'Back again?',
     'For the last time.', '$1M', 'Ouch!', 'Good work.', '$0L'],
    ['Watch the sky, Joe.', 'Right.', '$0!', 'Here it comes.', '$2P', 'Fire and rain!',
     'I duck.', '$1!', 'No!', 'Nearly done.', '$0L'],
    ['The last boss, Joe.', 'Let us end it.', '$0M', 'The desert lair.', '$2P', 'Nobody passes.',
     'I do.', '$1M', 'Defeated!', 'You saved us all!', '$0L'],
]
CUES = [[(1, 0), (0, 1), (1, 2)], [(1, 3), (0, 4)], [(2, 5), (0, 6), (1, 7)], [(2, 8), (1, 9), (0, 10)]]

# tiles: image index, blocked, flag byte, rotation
FLOOR = (0, 0, 0, 0)
TILES = [(1, 0, 0, 0), FLOOR, FLOOR, FLOOR, (3, 2, 0x10, 0), (2, 2, 0, 0), (4, 1, 0, 0), (5, 0, 8, 0),
         (2, 2, 0, 4)] + [FLOOR] * 16 + [(6, 1, 0, 0)] + [(1, 0, 0, 2)] + [FLOOR] * 3 + [
         (7, 0, 0, 0), (8, 0, 0, 0), (9, 0, 0, 0), (10, 0, 0, 0), (11, 0, 0, 0), (12, 0, 0, 0), (13, 0, 0, 0)]
SET1_TILES = [(14, 0, 0, 0), (15, 2, 0, 0), (16, 0, 0, 0)]
TILE_IMAGES = [(90, 110, 90), (80, 100, 80), (130, 110, 90), (170, 100, 30), (30, 30, 110), (220, 30, 30),
               (230, 200, 40), (255, 120, 180), (60, 220, 230), (250, 250, 90), (250, 160, 60),
               (160, 250, 90), (200, 120, 250), (250, 250, 250)]
SET1_IMAGES = [(200, 180, 110), (120, 90, 60), (170, 150, 90)]
CHARS = {'#': 6, '.': 1, ',': 0, 'R': 5, 'r': 8, 'X': 4, 'H': 7, 'D': 25, 'o': 26, 'h': 30, 'l': 31,
         'a': 32, 'b': 33, 'c': 34, 'd': 35, 'e': 36}
SET1_CHARS = {'.': 37, 'R': 38, ',': 39}


def tile_record(tiles):
    return b''.join(b(0, 1, image, rotation, blocked, 0, 0, 0, flag) for image, blocked, flag, rotation in tiles)


WALL = ['#' * 24] * 5
SCENES = [
    WALL + ['........................',
            '........................',
            '...h....X.........R.....',
            '........X.........R.....',
            '....l.......,....a......',
            '........................',
            '......HHH.......b.......',
            '......HHH...............',
            '....................X...',
            '...c....d.......e.......',
            '.........o..............',
            '...r....................',
            '........................'],
    ['#' * 24] * 4 + ['###########DD###########',
                      '........................',
                      '........................',
                      '.....R..................',
                      '.....R.........X........',
                      '..............,.........',
                      '........................',
                      '...........HH...........',
                      '.......c................',
                      '..................h.....',
                      '........................',
                      '....X...................',
                      '........................',
                      '........................'],
    WALL + ['........................',
            '........................',
            '...........R............',
            '........................',
            '........................',
            '.....l.........R........',
            '........................',
            '........................',
            '........................',
            '........................',
            '........................',
            '........................',
            '........................'],
]


def map_record(rows, tile_set):
    chars = dict(CHARS)
    if tile_set:
        chars.update(SET1_CHARS)
    return b(tile_set, 0, len(rows), len(rows[0])) + bytes(chars[c] for row in rows for c in row)


def event(opcode, repeat, delay=0, param=0, param2=0):
    return b(opcode, repeat, delay, param, param2)


def route(condition, *events):
    return bytes(condition) + b(len(events)) + b''.join(events)


def spawner(flags, row, col, at_once, total, delay, bank, finder, *routes):
    return b(flags, row, col, at_once, total, delay, bank) + bytes(finder) + b(len(routes)) + b''.join(routes)


def nearer(tiles, chance=0):
    return b(1, chance, 0, tiles)


def farther(tiles, chance=0):
    return b(2, chance, 0, tiles)


def always(chance=0):
    return b(0, chance, 0, 0)


def spawners(level):
    melee = 1 if level % 2 == 0 else 4
    shooter = 2 if level % 2 == 0 else 5
    boss = 7 if level < 2 else 8
    boss_attack = event(15, 0, 2, level + 1) if level >= 2 else event(14, 0, 2)
    scene0 = [
        spawner(1, 9, 12, 2, 3, 3, melee, nearer(9),
                route(nearer(3), event(14, 0, 2)),
                route(nearer(9), event(5, -1)),
                route(always(30), event(3, 8), event(4, 4))),
        spawner(1, 13, 20, 1, 2, 4, 6, nearer(9),
                route(nearer(4), event(14, 0, 2)),
                route(always(), event(6, -1, 0, 18, 13), event(6, -1, 0, 14, 8))),
    ]
    scene1 = [
        spawner(1, 9, 18, 2, 3, 3, shooter, nearer(10),
                route(nearer(7), event(7, -1), event(14, 4), event(16, 0, 2)),
                route(always(), event(1, -1), event(4, 2))),
        spawner(1, 14, 6, 1, 2, 5, 3, nearer(10),
                route(nearer(4), event(8, -1), event(14, 0, 4)),
                route(farther(4), event(9, 8), event(2, -1))),
    ]
    scene2 = [
        spawner(3, 10, 18, 1, 1, 1, boss, nearer(12),
                route(nearer(3), boss_attack, event(11, 4), event(4, 0, 2)),
                route(nearer(12), event(5, -1), event(14, 0, 2))),
    ]
    return [b(len(s)) + b''.join(s) for s in (scene0, scene1, scene2)]


def level_record(level):
    unlock = [0, 4 | 8, 4 | 8 | 16 | 32, 0x7c][level]
    data = b(0, unlock, 0, 10, 3)
    for cues in CUES:
        data += b(len(cues)) + b''.join(b(speaker, message) for speaker, message in cues)
    data += b(3)
    data += b(0, 0, 0, 1) + b(0, -2, 1, 0)
    data += b(0, 1, 0, 2) + b(0, -1, 0, 0) + b(0, 11, 2, 0)
    data += b(0, 2, 0, 1) + b(0, 4, 10, 0)
    return data


# sprite headers: width, height, speed, health, score, flags, power, attack kind, shot speed, stance shot speed, layers
HEADERS = [
    (12, 14, 80, 10, 0, 0, 1, 0, 3, 1, [(0, 0), (1, 2)]),
    (14, 14, 40, 4, 10, 1, 1, 8, 3, 3, [(2, 7)]),
    (14, 14, 35, 3, 15, 0, 1, 0, 3, 3, [(2, 11)]),
    (16, 16, 30, 5, 20, 0, 3, 9, 3, 3, [(2, 15)]),
    (12, 12, 60, 2, 10, 1 | 4, 1, 8, 3, 3, [(2, 19)]),
    (14, 14, 35, 4, 20, 0, 2, 7, 3, 3, [(2, 23)]),
    (14, 12, 30, 3, 15, 2, 1, 0, 3, 3, [(3, 27)]),
    (24, 24, 30, 12, 50, 4, 2, 12, 3, 3, [(2, 30)]),
    (24, 24, 35, 15, 60, 4, 2, 11, 3, 3, [(2, 34)]),
]
SPRITE_COLOURS = [(40, 90, 230), (230, 120, 40), (200, 40, 40), (150, 60, 200), (240, 200, 40),
                  (40, 200, 120), (150, 150, 160), (140, 20, 20), (100, 0, 120)]


def shade(colour, factor):
    return tuple(min(255, int(c * factor)) for c in colour)


def sprite_images():
    images = []
    # player legs: rest, walk; torso: rest, attack, stance, hurt, dead
    blue = SPRITE_COLOURS[0]
    images += [png(12, 6, (20, 40, 120)), png(12, 6, (30, 60, 160))]
    images += [png(12, 8, blue), png(12, 8, shade(blue, 1.4)), png(12, 6, blue), png(12, 8, (250, 250, 250)),
               png(12, 4, shade(blue, 0.5))]
    for kind in range(1, 9):
        w, h = HEADERS[kind][0], HEADERS[kind][1]
        c = SPRITE_COLOURS[kind]
        images += [png(w, h, c), png(w, h, shade(c, 1.4)), png(w, h, (250, 250, 250))]
        if kind != 6:
            images.append(png(w, h // 2, shade(c, 0.5)))
    while len(images) < 46:
        images.append(png(4, 4, (128, 128, 128)))
    return images


def bank(frames, flags, extra=None):
    """frames: (duration, limit, loops, steps [(image, dx, dy)]); extra: per frame steps of (ex, ey)."""
    ids = [0, 1, 2, 3, 4, 5, 3, 4]
    data = b(flags, *ids) + b(len(frames))
    for f, (duration, limit, loops, steps) in enumerate(frames):
        ext = extra[f] if extra else None
        data += b(duration, len(steps), limit, loops, 1 if ext else 0)
        for s, (image, dx, dy) in enumerate(steps):
            data += b(image, dx, dy) + (b(*ext[s]) if ext else b'')
    return data


def banks():
    generic = [(100, 1, 1, [(0, 0, 0), (0, 0, 1)]), (40, 1, 1, [(0, 0, 0), (0, 1, 2)]), (100, 1, 1, [(0, 0, -2)]),
               (50, 2, 0, [(2, 0, 0), (2, 0, 0)]), (30, 3, 0, [(1, 0, 0), (1, 1, 0), (1, 0, 0)]),
               (60, 4, 0, [(2, 0, 0), (3, 0, 0), (3, 0, 0), (3, 0, 0)])]
    legs = [(100, 1, 1, [(0, 0, 0)] * 2), (40, 1, 1, [(0, 0, 0), (1, 0, 0)]), (100, 1, 1, [(1, 0, 0)]),
            (50, 2, 0, [(0, 0, 0)] * 2), (30, 3, 0, [(0, 0, 0)] * 3), (60, 4, 0, [(1, 0, 0)] * 4)]
    legs_extra = [[(0, 6)] * 2, [(0, 6), (0, 5)], [(0, 4)], [(0, 6)] * 2, [(1, 6)] * 3,
                  [(0, 3), (0, 2), (0, 1), (0, 0)]]
    torso = [(100, 1, 1, [(0, 0, 0)] * 2), (40, 1, 1, [(0, 0, 0), (0, 0, 1)]), (100, 1, 1, [(2, 0, 0)]),
             (50, 2, 0, [(3, 0, 0)] * 2), (30, 3, 0, [(1, 0, 0), (1, 1, 0), (1, 0, 0)]),
             (60, 4, 0, [(3, 0, 0), (4, 0, 0), (4, 0, 0), (4, 0, 0)])]
    result = [bank(legs, 0xff, legs_extra), bank(torso, 0xff), bank(generic, 0xff), bank(generic[:5], 0xdf)]
    while len(result) < 23:
        result.append(bank(generic, 0xff))
    return result


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, 'kj.png'), 'wb') as f:
        f.write(png(60, 40, (240, 140, 20)))
    write('sd', [b(2, 74, 58, 64, 4, 0, i) for i in range(5)])
    write('en.loc', [strings(TEXTS)] + [strings(m) for m in MESSAGES])
    hud = [png(33, 39, (60, 120, 240)), digit_strip(), png(7, 7, (250, 220, 60)), png(33, 39, (60, 200, 90)),
           png(5, 5, (250, 80, 250)), png(5, 5, (80, 250, 250)), png(1, 1, (0, 0, 0)), png(3, 7, (250, 250, 0)),
           png(1, 1, (0, 0, 0)), png(33, 39, (220, 50, 50)), png(7, 7, (60, 120, 240))]
    write('aG', [b(0, 1, 2, 3), b(2, 1, 3, 2, 3, 2, 1)] + hud)
    write('aU', [png(96, 45, (30, 60, 140)), png(80, 45, (140, 60, 30)), png(5, 5, (238, 162, 68)),
                 png(70, 1, (238, 162, 68)), png(70, 1, (238, 162, 68)), png(3, 5, (255, 255, 255)),
                 png(3, 5, (255, 255, 255))])
    effects = [(5, 2, (255, 255, 0)), (4, 4, (0, 255, 255)), (3, 3, (255, 200, 0)), (6, 6, (255, 100, 0)),
               (5, 5, (255, 255, 255)), (4, 4, (255, 0, 0)), (4, 4, (200, 200, 200)), (5, 3, (255, 0, 255)),
               (5, 5, (0, 255, 0)), (4, 4, (100, 255, 100)), (5, 3, (255, 80, 0)), (2, 2, (180, 180, 255)),
               (2, 2, (255, 255, 180)), (5, 5, (0, 255, 0))]
    write('aC', [png(w, h, c) for w, h, c in effects]
          + [png(3, 3, (140, 100, 60)), png(2, 2, (255, 255, 255)), png(2, 2, (255, 200, 0))])
    write('sp', [b(kind, *h[:10]) + b(len(h[10])) + b''.join(b(bank_id, image, 0) for bank_id, image in h[10])
                 for kind, h in enumerate(HEADERS)])
    write('bp', banks())
    write('spI', sprite_images())
    header = b(1, len(TILE_IMAGES), len(SET1_IMAGES), len(TILES), len(SET1_TILES), 1, 1, 8, 4, 255, 0,
               0, 0, 0, 0, 0)
    write('tl', [header + tile_record(TILES), tile_record(SET1_TILES)])
    write('ti0', [png(8, 4, c) for c in TILE_IMAGES])
    write('ti1', [png(8, 4, c) for c in SET1_IMAGES])
    write('pr', [level_record(level) for level in range(4)])
    for level in range(4):
        tile_set = 1 if level == 3 else 0
        records = []
        for scene, spawner_record in zip(SCENES, spawners(level)):
            records += [map_record(scene, tile_set), spawner_record]
        write('p%d' % level, records)


if __name__ == '__main__':
    main()
