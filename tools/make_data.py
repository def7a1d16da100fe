#!/usr/bin/env python3
"""Writes the game's data files (index /0 and the packs) into src/main/resources.

Formats: ../shared/design/data-format.md. Art is placeholder: solid single-colour frames.
Run: python3 tools/make_data.py   (stdlib only; not part of the build)
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(*v): return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def rgb565(c): return ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c & 0xFF) >> 3)


# ---------------------------------------------------------------- PNG images (fixed sizes)

def png(w, h, colour, size):
    """Solid RGB PNG padded to exactly `size` bytes with a tEXt chunk before IEND."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    row = b'\0' + bytes([colour >> 16, (colour >> 8) & 255, colour & 255]) * w
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(row * h, 9))
    pad = size - len(head) - 12 - 12 - len(b'Comment\0')
    assert pad >= 0
    data = head + chunk(b'tEXt', b'Comment\0' + b' ' * pad) + chunk(b'IEND', b'')
    assert len(data) == size
    return data


# ---------------------------------------------------------------- sprites (BitmapFont.parse)

def sprite(frames, palettes, modules=None, cells=None, anims=None):
    """frames: (w, h, colour index); palettes: lists of 0xRRGGBB; modules: (frame, dx, dy);
    cells: lists of consecutive module indexes; anims: lists of (cell, duration).
    Cell bounds are the union of the cell's module rectangles (0,0,0,0 for an empty cell).
    One spare animation frame is appended, since the pause box steps the cursor one frame past
    its animation before drawing it."""
    flags = 0x01000001
    out = u16(len(frames)) + b''.join(bytes([w, h]) for w, h, _ in frames)
    if cells is not None:
        flags |= 0x100 | 0x800
        out += u16(len(modules)) + b''.join(struct.pack('<BbbB', f, dx, dy, 0) for f, dx, dy in modules)
        out += u16(len(cells)) + b''.join(struct.pack('<BH', len(c), c[0] if c else 0) for c in cells)
        for c in cells:
            rects = [(dx, dy, dx + frames[f][0], dy + frames[f][1]) for f, dx, dy in (modules[m] for m in c)]
            if rects:
                x0, y0 = min(r[0] for r in rects), min(r[1] for r in rects)
                x1, y1 = max(r[2] for r in rects), max(r[3] for r in rects)
                out += struct.pack('<bbBB', x0, y0, x1 - x0, y1 - y0)
            else:
                out += bytes(4)
    if anims is not None:
        flags |= 0x10000 | 0x80000
        steps, heads = [], []
        for a in anims:
            heads.append(struct.pack('<BH', len(a), len(steps)))
            steps += a
        steps.append(steps[-1])
        out += u16(len(steps)) + b''.join(struct.pack('<BBbbB', c, d, 0, 0, 0) for c, d in steps)
        out += u16(len(anims)) + b''.join(heads)
    out += u16(25861) + bytes([len(palettes), len(palettes[0])])
    out += b''.join(u16(rgb565(c)) for pal in palettes for c in pal)
    out += u16(10225)
    for w, h, colour in frames:  # run-length coded: 128 + n, colour
        n, px = w * h, b''
        while n:
            run = min(n, 127)
            px += bytes([128 + run, colour])
            n -= run
        out += u16(len(px)) + px
    out += bytes([1] * len(frames))  # frame flags: build the plain image
    return u16(991) + struct.pack('<I', flags) + out


EYES_PLAYER = ((1, -9), (-3, -9), (-1, -11), (-1, -5))  # facing values[21]: right, left, up, down
EYES_ENEMY = ((-3, -9), (1, -9), (-1, -11), (-1, -5))   # facing: left, right, up, down


def actor(body, w, h, eyes, durations):
    """Actor sprite: cells 0-3 body + eye per facing, 4-22 body, 23/24 the ranged shot.
    Animation a shows cell a % 4 (facing is added to every base); 84 animations cover both
    enemy variants. Five frames: sprites 0, 1, 4, 8, 9 load in five parts (2-4 frames hang)."""
    frames = [(w, h, 1), (2, 2, 2), (2, 2, 3), (4, 4, 3), (1, 1, 0)]
    bx, by = -(w // 2), 1 - h  # the feet (the actor's position) are the bottom centre
    modules = []
    for ex, ey in eyes:
        modules += [(0, bx, by), (1, ex, ey)]
    modules += [(2, -1, -1), (3, -2, -2)]
    cells = [[2 * k, 2 * k + 1] for k in range(4)] + [[0]] * 19 + [[8], [9]]
    anims = []
    for a in range(84):
        steps = durations(a % 42)
        anims.append([(a % 4 if i == 0 else 4, d) for i, d in enumerate(steps)])
    return sprite(frames, [[0x000000, body, 0x000000, 0xFFFF00]], modules, cells, anims)


def player_steps(a):
    return [0]  # every action ends on the next frame; shots scan once


def enemy_steps(a):
    g = a // 4  # animation group; see GameObject.setBehavior
    return {2: [4], 3: [4], 4: [6], 5: [4], 6: [10, 10], 7: [3, 3, 3, 1], 8: [4], 9: [4]}.get(g, [0])


def item(colour):
    """Pickup / HUD icon: cell 0 top-left aligned (HUD), cell 1 centred on the feet (world)."""
    return sprite([(8, 8, 0)], [[colour]], [(0, 0, 0), (0, -4, -7)], [[0], [1]], [[(1, 0)]])


def sheet(frames, colours, offsets, cells, anims):
    return sprite(frames, [colours], [(i, dx, dy) for i, (dx, dy) in enumerate(offsets)], cells, anims)


FONT = sprite([(4, 6, 0)], [[0xFFFFFF], [0xFFE040]], [(0, 0, 0)], [[0]] * 180)  # cell 0: space, line height
TILESET = sprite([(8, 8, 0), (8, 8, 1), (8, 8, 2)], [[0x404850, 0x906040, 0x207050]])  # floor, wall, pad
HUD35 = sheet([(14, 7, 0), (14, 7, 1), (4, 4, 2)], [0x60A0FF, 0xFF9030, 0xFF2020],
              [(0, 0), (0, 0), (-2, -2)], [[0], [1], [2]], [[(0, 0)]])  # stance 0/1 icons, aim marker
HUD36 = sheet([(5, 6, 0), (5, 6, 1), (8, 5, 2), (8, 10, 3), (8, 10, 4)],
              [0x303030, 0xFFE040, 0xFFFFFF, 0xE08020, 0x40E040],
              [(0, 0), (0, 0), (-4, -6), (-4, -9), (-4, -9)], [[0], [1], [2], [3], [4]],
              [[(3, 0)], [(4, 0)]])  # ammo slots, soft-key icon; save sign (anim 0) / saved (anim 1)
HUD37 = sheet([(16, 16, 0), (16, 16, 1)], [0x3080FF, 0xC040C0], [(2, 0), (2, 0)],
              [[0], [0], [1], [1]], [[(0, 0)]])  # level icons (cells 0 and 3)
LOCK = sheet([(16, 24, 0)], [0xB02020], [(-8, -24)], [[0], []], [[(0, 0)], [(1, 0)]])  # closed / open
GENERIC = actor(0x808080, 8, 12, EYES_ENEMY, enemy_steps)

SPRITES = {  # actor sprite i is resource 30 + i
    0: actor(0x20A0FF, 8, 12, EYES_PLAYER, player_steps),
    4: actor(0xE03030, 10, 12, EYES_ENEMY, enemy_steps),   # grab enemy
    5: HUD35, 6: HUD36, 7: HUD37,
    8: actor(0xE070E0, 10, 12, EYES_ENEMY, enemy_steps),   # ranged enemy
    9: actor(0x901010, 14, 16, EYES_ENEMY, enemy_steps),   # boss
    11: item(0xFF6080), 12: item(0xFFD020), 13: item(0x40FFFF),  # heal, ammo, key
    15: LOCK,
}

# ---------------------------------------------------------------- strings (getString)


def table(strings):
    body, offs = b'', b''
    for s in strings:
        offs += struct.pack('>H', len(body))
        body += s.encode('utf-8') + b'\0'
    return bytes([2]) + struct.pack('>H', len(strings)) + offs + body


MENU = [
    'Menu', 'Back', 'Next', 'Select', 'Menu', 'OK', 'Press a key', 'Yes', 'No', 'Enable sound?',  # 0-9
    'Do you want to quit?', 'Continue', 'New game', 'Continue', 'More games', 'Get more games',  # 10-15
    'New games', 'Options', 'Help', 'About', 'Exit', 'Options', 'Sound', 'Pause', 'Resume',  # 16-24
    'Reset', 'Main menu', 'Exit game', 'Help', 'Loading', 'Menu', 'Skip', 'on', 'off',  # 25-33
    'Start over? The saved game will be lost.', 'Leave for the main menu? Unsaved progress is lost.',
    'Quit the game? Unsaved progress is lost.', 'Game over. Retry from the last save?', 'Level',  # 34-38
    'Save', 'Saved', 'Miss', 'Hit', 'Area A', 'Area B',  # 39-44
    'Thanks for playing. See more games?',  # 45 (Yes: promo screen, No: main menu)
    'Your base has been overrun.', 'Find the key, get past the guards and reach the exit.',
    'Save at the signs on the way.',  # 46-48 intro
    'Hint: stand still and enemies will aim at you.', 'Hint: pound uses a heal.',
    'Hint: 0 reloads your gun.', 'Hint: star switches between gun and fists.',  # 49-52 loading hints
    'The end.', 'Peace returns.', 'The guards are gone.', 'You made it through all seven levels.',  # 53-56
    'About',  # 57
    'Version X.X.X', 'Placeholder data', 'Art: solid colour blocks', 'Text: plain labels',
    'Sound: short notes', 'Seven levels share one map', 'Levels: 48 by 24 tiles', 'Tiles: floor, wall, pad',
    'Actors: player, enemies, pickups', 'Made by make_data.py', 'No rights reserved', 'Have fun',
    'End of about',  # 58-70 about pages
    'Move with the arrow keys or 2 4 6 8.',
    'Fire or 5 aims at the enemy ahead, fire again shoots. Press fire 3 times to break free of a grab.',
    'Star switches gun and fists. 0 reloads. Pound heals.',
    'Pick up the key, open the lock and reach the exit. Walk up to a sign to save.',  # 71-74 help
]
GAME = [
    'You died.', 'Level complete!', 'Locked. You need a key.',
    'The way down is locked. The key is past the green pad at the left.',
    'The boss is beaten!', 'The boss waits in the room at the right.',
]
assert len(MENU) == 75 and 'X.X.X' in MENU[58]
assert not any(c in s for s in MENU + GAME for c in '[]~^{}')

# ---------------------------------------------------------------- level: tiles, map, actors, scripts

W, H = 48, 24
FLOOR, WALL, PAD = 0, 1, 2
TILE_TYPES = bytes([0x0C, 0x00])  # tile 0 floor (0), 1 wall (12), 2 pad (0), 3 unused


def level_map():
    m = [[FLOOR] * W for _ in range(H)]

    def fill(c0, r0, c1, r1, t):
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                m[r][c] = t
    fill(0, 0, W - 1, 0, WALL); fill(0, H - 1, W - 1, H - 1, WALL)
    fill(0, 0, 0, H - 1, WALL); fill(W - 1, 0, W - 1, H - 1, WALL)
    fill(0, 9, W - 1, 12, WALL); fill(22, 9, 23, 12, FLOOR)  # hall / lower area, gap for the lock
    fill(9, 13, 12, 22, WALL)    # key room (left) is closed: reached by the warp pad only
    fill(30, 13, 33, 19, WALL)   # boss room (right), open at rows 20-22
    fill(28, 2, 29, 3, WALL); fill(36, 6, 37, 7, WALL)  # pillars in the hall
    fill(25, 19, 26, 20, WALL)   # pillar below
    fill(2, 7, 3, 8, PAD); fill(2, 21, 3, 22, PAD)     # warp pads
    fill(39, 1, 40, 2, PAD); fill(43, 1, 44, 8, PAD)   # door to level 2, exit strip
    fill(20, 1, 21, 2, PAD); fill(32, 1, 33, 2, PAD)   # a pair of doors that open on fire
    return struct.pack('>HH', W, H) + b''.join(bytes([t, 0]) for row in m for t in row)


# (type, x, y, attrs); the slot is the list position. A trigger's (5, 6, 13, 36) attrs[0] 1 arms it
# once, 3 re-arms it after each use.
ACTORS = [
    (28, 24, 40, [0, 1, 0, 0, 0]),                 # 0 player
    (5, 56, 8, [1, 16, 64, 1, 0, 0, 0]),           # 1 cutscene trigger: group 1, tests slot 0, once
    (2, 108, 26, [0, 6, 0, 0, 1, 0]),              # 2 save sign (sprite 6)
    (6, 96, 30, [3, 24, 20, 3]),                   # 3 save trigger
    (37, 136, 40, [0, 0, 3, 1]),                   # 4 heal pickup
    (37, 152, 40, [0, 0, 3, 2]),                   # 5 ammo pickup
    (37, 48, 116, [0, 0, 3, 3]),                   # 6 key pickup (key room)
    (36, 184, 96, [3, -12, -32, 24, 44, 0, 0, 1]),  # 7 lock in the gap, needs a key
    (13, 16, 56, [3, 16, 12, 0, 40, 136, 3, 0]),   # 8 pad: hall -> key room, facing down
    (13, 16, 168, [3, 16, 12, 0, 40, 40, 0, 0]),   # 9 pad: key room -> hall, facing right
    (24, 150, 150, [0, 0, 0, 1, 0, 1, 20, 10, 0, 1]),  # 10 grab enemy, drops a healing charge
    (24, 120, 176, [0, 2, 0, 1, 2, 1, 20, 10, 0, 0]),  # 11 ranged enemy
    (24, 320, 150, [0, 1, 0, 1, 1, 1, 40, 10, 0, 0]),  # 12 boss (last: its health bar shows)
    (13, 312, 8, [3, 16, 12, 2, 40, 40, 0, 0]),    # 13 door to level 2, arrives at (40, 40)
    (6, 344, 8, [1, 16, 64, 1]),                   # 14 exit trigger
    (37, 4, 88, [0, 0, 0, 0]),                     # 15 spare pickup for drops, out of reach in the wall
    (13, 160, 8, [3, 16, 12, 0, 264, 14, 3, 1]),   # 16 door on fire: to door 17, facing down
    (13, 256, 8, [3, 16, 12, 0, 168, 14, 3, 1]),   # 17 door on fire: back to door 16
    (2, 248, 64, [0, 14, 0, 0, 1, 0]),             # 18 patrol prop (sprite 14), moved by group 3
    (5, 8, 150, [1, 64, 8, 2, 0, 0, 0]),           # 19 cutscene trigger across the key room: group 2
]


def actors():
    return b''.join(u16(t, slot, x, y, len(a) + 1, *a, 0) for slot, (t, x, y, a) in enumerate(ACTORS))


MESSAGE, MOVE, ACTION, RUN, RUN_ARGS, CAMERA = 100, 21, 22, 37, 39, 11  # opcodes; RUN* run a command


def key(frame, *commands):
    """A script key: its frame and commands, each (opcode, s16 args...); ACTION takes one byte."""
    out = u16(frame) + bytes([len(commands)])
    for op, *args in commands:
        out += bytes([op]) + (bytes(args) if op == ACTION else u16(*args))
    return out


def script(kind, flags, keys, actor=None):
    """kind 0 plain, 1 camera, 2 actor-bound; flags bit 0 steps between keys."""
    return bytes([kind, flags]) + (u16(actor) if kind == 2 else b'') + u16(len(keys)) + b''.join(keys)


SCRIPTS = [  # (group id, scripts)
    # the hall trigger's cutscene: a message, then command 205 starts group 3 looping
    (1, [script(0, 0, [key(0, (MESSAGE, 3, 0)), key(1, (RUN_ARGS, 205, 2, 3))])]),
    # run when the boss dies: a message, then command 203 ends the level
    (43, [script(0, 0, [key(0, (MESSAGE, 4, 0)), key(1, (RUN, 203))])]),
    # the key room's cutscene: a message, and the camera glides to the boss room and back
    (2, [script(0, 0, [key(0, (MESSAGE, 5, 0))]),
         script(1, 1, [key(0, (CAMERA, 0, 64)), key(50, (CAMERA, 256, 64)), key(100, (CAMERA, 0, 64))])]),
    # background, looping: the patrol prop (slot 18) walks right and back, facing its way
    (3, [script(2, 1, [key(0, (MOVE, 248, 64), (ACTION, 1)), key(40, (MOVE, 280, 64), (ACTION, 0)),
                       key(80, (MOVE, 248, 64))], actor=18)]),
]


def scripts():
    out = bytes([len(SCRIPTS)]) + b''.join(u16(g) + bytes([len(s)]) for g, s in SCRIPTS)
    return out + b''.join(b''.join(s) for _, s in SCRIPTS)


# ---------------------------------------------------------------- sounds

def midi(note):
    track = bytes([0, 0x90, note, 0x60, 0x30, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


# ---------------------------------------------------------------- packs and index

def main():
    packs = {1: 'RES_IMAGES', 2: 'RES_STRING', 3: 'RES_LEVEL', 4: 'RES_SPRITES', 5: 'RES_SOUNDS'}
    blobs = {p: bytearray() for p in packs}
    where = {}  # (pack, bytes) -> offset: equal resources share one copy

    def put(pack, data):
        if (pack, data) not in where:
            where[pack, data] = len(blobs[pack])
            blobs[pack] += data
        return pack, where[pack, data], len(data)
    index = [None] * 53
    index[0] = put(1, png(96, 48, 0xC03020, 877))
    index[1] = put(4, FONT)
    index[2] = put(1, png(128, 160, 0x102040, 15645))
    index[3] = put(2, table(MENU))
    index[4] = put(2, table(GAME))
    for i in (5, 13):
        index[i] = put(3, TILE_TYPES)
    for i in (6, 14):
        index[i] = put(4, TILESET)
    for first in (7, 10, 15, 18, 21, 24, 27):  # all seven levels share map, scripts and actors
        index[first], index[first + 1], index[first + 2] = put(3, level_map()), put(3, scripts()), put(3, actors())
    for i in range(17):
        index[30 + i] = put(4, SPRITES.get(i, GENERIC))
    for k, note in enumerate((60, 48, 72, 84, 76, 55)):  # menu, game over, hit, shot, pickup, grab
        index[47 + k] = put(5, midi(note))
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, '0'), 'wb') as f:
        f.write(b''.join(struct.pack('>BBII', p, 0, size, off) for p, off, size in index))
    for p, name in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(blobs[p])


if __name__ == '__main__':
    main()
