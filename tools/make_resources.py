#!/usr/bin/env python3
"""Makes the game's resource files in src/main/resources, in the formats GameCanvas reads.

Art is a blank placeholder (one plain colour per image), texts are short uppercase labels, sounds are tiny
WAV and MIDI clips, and levels are the smallest ones that let the game's jobs run.
Run from anywhere: python3 tools/make_resources.py
"""
import lzma, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def s32(v): return struct.pack('>i', v)
def s8(v): return struct.pack('>b', v)
def u8(v): return struct.pack('>B', v)


def lzma_pack(raw):
    """An LZMA-alone stream whose header holds the real decoded size (the game's decoder needs it)."""
    c = lzma.compress(raw, format=lzma.FORMAT_ALONE,
                      filters=[{"id": lzma.FILTER_LZMA1, "dict_size": 1 << 16, "lc": 3, "lp": 0, "pb": 2}])
    return c[:5] + struct.pack('<Q', len(raw)) + c[13:]


def table(chunks):
    """Chunk table: s16 count, s32 end offset of each chunk, then the chunks."""
    out, end = s16(len(chunks)), 0
    for c in chunks:
        end += len(c)
        out += s32(end)
    return out + b''.join(chunks)


def wrapped(raw):
    """Whole-file LZMA wrapper: a table of one chunk holding the compressed stream."""
    return table([lzma_pack(raw)])


def packed_image(w, h, rgb, frames=1):
    """The game's packed image record: header word, palette, raw PNG rows, Adler-32, IDAT CRC, 8 unread
    bytes, then one palette for each further frame. One palette entry, 1 bit per pixel, all pixels 0."""
    header = (1 << 26) | (w << 17) | (h << 8) | 0
    palette = bytes(rgb)
    rows = (b'\0' + b'\0' * ((w + 7) // 8)) * h
    adler = zlib.adler32(rows)
    idat = b'IDAT' + bytes([0x78, 0x9C, 0x01]) + struct.pack('<HH', len(rows), len(rows) ^ 0xFFFF) + rows + struct.pack('>I', adler)
    return (struct.pack('>I', header) + palette + rows + struct.pack('>I', adler)
            + struct.pack('>I', zlib.crc32(idat)) + b'\0' * 8 + palette * (frames - 1))


def image_file(w, h, rgb, frames=1):
    rec = packed_image(w, h, rgb, frames)
    return s32(1) + s32(len(rec)) + rec


def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# Image sets in b1.bin: how many palettes (frames) each set has, from GameCanvas.lengthPairs.
SET_FRAMES = {0: 6, 1: 3, 2: 4, 4: 2, 13: 2, 15: 2, 17: 2, 23: 2, 27: 3, 30: 2, 32: 2, 33: 3, 34: 2}
SET_COUNT = 5
SET_SIZE = 16


def set_colour(i):
    return ((i * 53 + 90) % 256, (i * 97 + 60) % 256, (i * 31 + 160) % 256)


def b1():
    chunks = []
    for i in range(SET_COUNT):
        rec = packed_image(SET_SIZE, SET_SIZE, set_colour(i), SET_FRAMES.get(i, 1))
        chunks.append(s32(1) + s32(len(rec)) + rec)
    return table(chunks)


SPRITES = 37
ANIMS = 65
FRAMES = 256


FONT_SPRITE = 2
FONT_ANIMS = 2 * 2 * 88  # two fonts of two banks of GameCanvas.GLYPH_COUNT glyphs


def sprite_record(image_set, anims=ANIMS):
    """One a.bin entry: image set, 4 unread bytes, one module covering the placeholder image, frames that
    each draw it, and animations of one cell each."""
    rec = u16(image_set) + b'\0' * 4
    rec += u16(1) + bytes([0, 0, SET_SIZE, SET_SIZE])
    rec += u16(FRAMES) + (b'\0\0' + u8(1) + bytes([0, 0, 0, 0])) * FRAMES
    rec += u16(anims) + (b'\0' + u8(1) + bytes([0, 1])) * anims
    return rec


def a_bin():
    raw = s16(SPRITES)
    for i in range(SPRITES):
        rec = sprite_record(i % SET_COUNT, FONT_ANIMS if i == FONT_SPRITE else ANIMS)
        raw += s16(len(rec)) + rec
    return wrapped(raw)


TEXT_COUNT = 125
TEXTS = {
    0: 'DIFFICULTY', 1: 'EASY', 2: 'HARD',                                # menu 4: title, MENU_ROW_A
    3: 'NEW GAME', 4: 'CONTINUE', 5: 'DIFFICULTY', 6: 'CONTROLS', 7: 'OPTIONS',  # main menu rows (keyMap);
    8: 'MORE GAMES', 9: 'ABOUT', 10: 'EXIT', 58: 'TUTORIAL',                     # 6, 7 also menu titles
    11: 'MAIN MENU', 16: 'PAUSE', 17: 'RESUME', 18: 'RESTART',                   # pause menu (ANIM_IDS)
    12: 'PRESS 5',                                                               # results / mode 28 blink
    13: 'SCHEME 1', 14: 'SCHEME 2', 15: 'SCHEME 3',                              # menu 1 (MENU_ROW_B)
    19: 'CLEAR', 120: 'RESULTS', 29: 'TOTAL', 30: 'RANK', 31: 'RESTARTS',      # results (mode 12)
    114: 'D', 115: 'C', 116: 'B', 117: 'A',                                      # rank 1..4
    20: 'MUSIC', 21: 'SOUND FX', 78: 'HINTS', 22: 'ON', 23: 'OFF',               # menu 7 (MENU_ROW_C)
    24: 'LEVELS 1-4', 25: 'LEVELS 5-8', 26: 'LEVELS 9-12',                       # menu 2 page titles
    27: 'LOADING...', 28: 'ENABLE SOUND?', 56: 'PLEASE WAIT',                    # modes 5/9, 13, 21
    55: 'TUTORIAL TIP',                                                          # mode 9 tip, level 13
    57: 'HINT 57', 63: 'HINT 63', 65: 'EDGE HINT', 68: 'HINT 68', 69: 'HINT 69', # hint bubbles
    70: 'BALANCE HINT', 73: 'HINT 73', 74: 'HINT 74',
    75: 'PLAY THE\nTUTORIAL?', 77: 'TUTORIAL\nCOMPLETE', 83: 'PRESS ANY KEY',      # modes 24, 28, title
    79: 'EXIT GAME?', 80: 'QUIT TO\nMAIN MENU?', 81: 'RESTART LEVEL?',            # confirm dialogs (menu 8)
    82: 'OVERWRITE\nSAVED GAME?', 102: 'TRY AGAIN?',
    84: 'GET IT NOW!', 85: 'OPEN LINK', 100: 'MORE GAMES',                # mode 30 (more games)
    96: "WHAT'S HOT", 97: 'BEST SELLERS', 98: 'ACTION', 99: 'OPERATOR',
    101: 'THE END', 113: 'SCENE 12', 118: '|VER|',                               # mode 34, cutscene 1, credits
    121: 'ENDING EASY 1', 122: 'ENDING EASY 2', 123: 'ENDING HARD 1', 124: 'ENDING HARD 2',
}
TEXTS.update({32 + i: 'LEVEL %d' % (i + 1) for i in range(12)})                  # level names, 32 + level - 1
TEXTS.update({44 + i: 'LEVEL %d TIP' % (i + 2) for i in range(11)})              # mode 9 tips, 44 + level - 2
TEXTS.update({91 + i: 'GAME %d' % (i + 1) for i in range(5)})                   # more-games pages 0..4
TEXTS.update({103 + i: 'INTRO %d%s' % (i // 2 + 1, 'AB'[i % 2]) for i in range(10)})  # cutscene 0 captions


def mrs():
    raw = s16(0)
    masks = [0] * 28  # two per level 1..14 (level 14 = the ending)
    raw += s32(len(masks)) + b''.join(s32(m) for m in masks)
    raw += s32(0) + s32(0)
    raw += s16(TEXT_COUNT)
    for i in range(TEXT_COUNT):
        t = TEXTS.get(i, str(i)).encode('utf-8')
        raw += s16(len(t)) + t
    return wrapped(raw)


def wav():
    samples = b'\x80' * 64
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def midi(note):
    track = bytes([0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def sound():
    clips = [wav() for _ in range(8)] + [midi(60 + i) for i in range(6)]
    return wrapped(table(clips))


# ---------------------------------------------------------------------------------------------- levels
# A level is a 3-D height grid of 256-unit cells (lvp chunk), drawn from a 2-D tile map (p chunk) whose
# tiles come from a tile sheet (mp file). Levels 1..12 are story levels (lvp0..5, two chunks each), level 13
# the tutorial (lvp6 chunk 0), level 14 the ending (lvp6 chunk 1); p0/p1 chunk K%7 belongs to level K+1.

LEVEL_MAGIC = 154
CELL_FLOOR, CELL_HOLE, CELL_PATH, CELL_EDGE_S = 0, 1, 2, 3  # indexes into the cell-value table of every level
# static objects: extra bytes (kind, argument), acted on by GameCanvas.updateLevelObjects
GEM, SPECIAL, BONUS, GOAL, HAZARD, CHECKPOINT = 1, 2, 3, 4, 5, 6
OBJ_SPRITE = {GEM: 1, SPECIAL: 1, BONUS: 1, GOAL: 5, HAZARD: 35, CHECKPOINT: 28}  # a.bin sprite sets
MAP_COLS, MAP_ROWS = 24, 24   # p-map tiles (the back buffer needs at least 17 x 21)
MAP_OFF_X, MAP_OFF_Y = 96, 96  # level header offsetX/offsetY: where world (0,0,0) lands in map pixels
TILE_SHEET = 39                # p-chunk sheet code: 39 = /mp_0.bin


def cell_value(kind, param, profile=0, walls=0):
    """Packed cell: bits 0-5 height profile, 6-9 wall-side mask (8 west, 2 east, 4 south, 1 north; BallPlayer
    wallNormal reads it on every cell, so 0 = open), 10-13 parameter, 22-27 surface kind, 29 edge cell. An edge
    cell's wall sides open onto a drop: rolling over one bumps the ball on easy (BallPlayer.hasWallContact, moveStep)
    and lets it fall on the other difficulties."""
    return (kind << 22) | (param << 10) | (walls << 6) | profile | ((walls != 0) << 29)


# floor: surface 2 (plain); hole: surface 0 (falls) a cell lower, landing parameter 0 = the ball is lost;
# path: surface 4, parameter = path 0 (the ball rides path 0 and its events); edge: floor whose south side is open
CELL_VALUES = [cell_value(2, 0), cell_value(0, 0, 1), cell_value(4, 0), cell_value(2, 0, 0, 4)]
PROFILES = [[0] * 5, [-256] * 5]


def centre(x, y):
    return ((x << 8) + 128, (y << 8) + 128, 0)


def level(w=10, h=1, holes=(), path_cell=None, objects=(), checkpoints=((1, 0),), cycle=0, seconds=99,
          script=1, beam=None, edges=()):
    """One level: a w x h floor, the ball starting at checkpoint 0. objects: (kind, x, y, arg). beam: (x, y, n), a
    balance beam of n cells along +x from cell (x, y) (moving actor of kind 32 on path 0, BallPlayer state 100).
    edges: floor cells whose south side opens onto a hole."""
    grid = [CELL_FLOOR] * (w * h)
    for (x, y) in holes:
        grid[y * w + x] = CELL_HOLE
    for (x, y) in edges:
        grid[y * w + x] = CELL_EDGE_S
    if path_cell:
        grid[path_cell[1] * w + path_cell[0]] = CELL_PATH
    gems = sum(1 for o in objects if o[0] == GEM)
    raw = s32(0) + s16(LEVEL_MAGIC) + s16(gems) + s16(0) + s16(MAP_OFF_X) + s16(MAP_OFF_Y)
    raw += s16(cycle) + s16(seconds) + s32(0)
    raw += s16(len(PROFILES)) + b''.join(s32(v) for p in PROFILES for v in p)
    raw += s32(len(CELL_VALUES)) + b''.join(s32(v) for v in CELL_VALUES)
    raw += s32(1) + s32(0) + s32(0) + s32(0) + s32(0) + s32(w) + s32(h) + s32(len(grid))
    raw += b''.join(s16(c) for c in grid)
    if beam:
        # path 0: one point per beam cell, at floor height; the actor's segments lie on them
        (bx, by, bn) = beam
        pts = [centre(bx + i, by)[:2] + (0, 0, -1) for i in range(bn)]
        blob = s8(0) + s8(0) + s8(0) + u16(len(pts)) + b''.join(s32(v) for p in pts for v in p)
        raw += s8(1) + s32(len(blob)) + blob + s8(0)
    elif path_cell:
        # path 0: speed, room, exit room, two points (x, y, z, ease, event); event 0 on the last point
        (x, y) = path_cell
        # points at the ball's centre height (ground + its 128-unit radius)
        pts = [centre(x, y)[:2] + (128, 0, -1), centre(x + 1, y)[:2] + (128, 0, 0)]
        blob = s8(20) + s8(0) + s8(0) + u16(len(pts)) + b''.join(s32(v) for p in pts for v in p)
        raw += s8(1) + s32(len(blob)) + blob
        # event 0: type 1 = scripted sequence (modes 26, 25), script id
        raw += s8(1) + u8(1) + u8(0) + s32(script) + s32(0) + s32(0)
    else:
        raw += s8(0) + s8(0)
    raw += s8(len(checkpoints)) + b''.join(u8(0) + u8(x) + u8(y) + u8(2) for (x, y) in checkpoints)
    # GameCanvas.sortEntities (quicksort by x + y + 2z) never ends on two objects of the same depth
    assert len(set(x + y for (_, x, y, _) in objects)) == len(objects), 'two objects at the same depth'
    blobs = []
    for (kind, x, y, arg) in objects:
        extra = u8(kind) + u8(arg)
        # room, cell x, y, vertex 4 (centre), height, 3 neighbours (-1), sprite set, delay, speed, extra
        blobs.append(u8(0) + u8(x) + u8(y) + u8(4) + u8(0) + s8(-1) * 3 + u8(OBJ_SPRITE[kind]) + u8(0) + u8(0)
                     + u8(len(extra)) + extra)
    raw += s16(len(blobs)) + b''.join(s32(len(b)) for b in blobs) + b''.join(blobs)
    if beam:
        # moving actor: kind 32 (balance), cell 256 x 256 (quarter units), bn segments, path 0, animation 0,
        # tilt speed 4 with tilt on (Actor.setup lowers segment t by 4t, so the ball rolls down the beam; a speed
        # of 0 leaves Actor.nextPos unset); room 0, no neighbours, sprite set 8 (set 8 makes it solid and engaged)
        raw += s8(1) + u8(32) + u8(4) + u8(4) + u8(beam[2]) + u8(0) + u8(0) + s32(4) + s8(1)
        raw += u8(0) + s8(-1) * 3 + u8(8) + u8(0) + u8(0) + u8(0)
    else:
        raw += s8(0)
    raw += s8(0)  # tilt tables
    return (raw, w, h, grid)


def goal(w):
    return (GOAL, w - 2, 0, 0)


# One-cell-wide corridors along +x (the grid edges hold the ball in), start at (1, 0), goal near the far end;
# objects lie on the way at distinct x + y (distinct depth). Holes and the hazard lie in a second row beside the
# corridor, so a ball kept on row 0 passes them.
PLAIN = level(objects=[goal(10)])
LEVELS = {
    1: PLAIN,
    2: level(w=12,
             objects=[(GEM, 3, 0, 0), (GEM, 4, 0, 0), (GEM, 5, 0, 0), (SPECIAL, 6, 0, 0), (SPECIAL, 7, 0, 0),
                      (BONUS, 8, 0, 0), goal(12)]),
    3: level(w=12, h=2, holes=[(x, 1) for x in range(8, 12)],
             objects=[(SPECIAL, 2, 0, 0), (GEM, 2, 1, 0), (GEM, 3, 1, 0), (HAZARD, 5, 1, 0), (CHECKPOINT, 7, 0, 1),
                      goal(12)], checkpoints=((1, 0), (7, 0))),
    4: level(objects=[(SPECIAL, 4, 0, 0), goal(10)]),
    5: level(objects=[(GEM, 3, 0, 0), (GEM, 5, 0, 0), goal(10)], cycle=2, seconds=30),
    # the path cell runs script 2 (modes 26, 25): hint 73, 8 frames, hint 74, then FIRE or 5 ends it
    6: level(w=12, path_cell=(4, 0), script=2, objects=[(SPECIAL, 3, 0, 0), (SPECIAL, 7, 0, 0), (SPECIAL, 8, 0, 0), goal(12)]),
    # the path cell runs script 5 (modes 26, 25): a camera pan to grid cell 71, held in play until FIRE or 5 ends it
    7: level(w=12, path_cell=(2, 0), script=5, objects=[(GEM, 4, 0, 0), goal(12)]),
    8: level(w=12, h=2, holes=[(x, 1) for x in range(6, 12)], objects=[(CHECKPOINT, 5, 0, 1), goal(12)],
             checkpoints=((1, 0), (5, 0))),
    # hits and respawn: six gems on row 0, a hazard on row 1 (a hit costs 4 gems on easy, all 6 on hard), a
    # checkpoint on row 0 beside a hole row: falling before it respawns at (1, 0), after it at (11, 0)
    9: level(w=16, h=2, holes=[(x, 1) for x in range(11, 16)],
             objects=[(GEM, x, 0, 0) for x in range(2, 8)] + [(HAZARD, 9, 1, 0), (CHECKPOINT, 11, 0, 1), goal(16)],
             checkpoints=((1, 0), (11, 0))),
    # an open 6 x 6 floor (every direction of every control scheme moves the ball); the goal on row 0, as in the
    # corridors, so RIGHT alone (schemes 0 and 1) still finishes it. A row of holes lies south of it: its edge row
    # (y = 5) bumps a ball rolling over it (7 in scheme 0) on easy
    10: level(w=6, h=7, holes=[(x, 6) for x in range(6)], edges=[(x, 5) for x in range(6)],
              objects=[(GOAL, 4, 0, 0)]),
    # a balance beam over a row of holes (cells 3..14): keep the needle centred with 1/2/4/UP/LEFT and
    # 6/8/9/DOWN/RIGHT; unsteered, it tips past +-80 in about 20 frames, long before the ball has rolled 12 cells
    11: level(w=18, holes=[(x, 0) for x in range(3, 15)], beam=(3, 0, 12), objects=[goal(18)]),
    12: level(objects=[(GEM, 4, 0, 0), goal(10)]),   # its goal starts the ending (mode 32, level 14)
    13: level(objects=[(GEM, 4, 0, 0), goal(10)]),   # tutorial: the goal opens the "complete" dialog
    14: level(),                                     # ending: the closing scene only, no goal
}


def lvp(n):
    """lvp<n>.bin: raw chunk table, each chunk a bare LZMA stream of one level."""
    return table([lzma_pack(LEVELS[2 * n + 1 + i][0]) for i in range(2)])


def tile_map(lv):
    """p chunk: sheet code, columns, rows, one unread byte, then 2 bytes per tile (layer 0, layer 1; 0xFF
    empty). Layer 1 is tile 0 everywhere: the back buffer is a ring that the game never clears, so every tile
    paints its whole slot. Layer 0 shows tile 0 under the floor cells (the 2:1 projection of the grid), holes
    stay empty."""
    (_, w, h, grid) = lv
    cells = b''
    for ty in range(MAP_ROWS):
        for tx in range(MAP_COLS):
            a, b = 16 * (tx * 16 + 8 - MAP_OFF_X), 32 * (ty * 16 + 8 - MAP_OFF_Y)  # a = x - y, b = x + y
            x, y = (a + b) // 2, (b - a) // 2
            cx, cy = x >> 8, y >> 8
            floor = 0 <= cx < w and 0 <= cy < h and grid[cy * w + cx] != CELL_HOLE
            cells += bytes([0 if floor else 0xFF, 0])
    return s16(TILE_SHEET) + s16(MAP_COLS) + s16(MAP_ROWS) + s8(0) + cells


def p_file(n):
    """p<n>.bin: LZMA-wrapped chunk table of 7 tile maps, for levels 7n+1 .. 7n+7."""
    return wrapped(table([tile_map(LEVELS[7 * n + k + 1]) for k in range(7)]))


def mp_file(rgb_top, rgb_floor):
    """mp_<n>.bin: two 16 x 16 tile sheets (chunk 0 layer 1, chunk 1 layer 0), three palettes each."""
    return table([image_file(16, 16, rgb_top, 3), image_file(16, 16, rgb_floor, 3)])


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('mrs.bin', mrs())
    write('logo.bin', image_file(1, 1, (255, 255, 255)))
    write('splash.bin', image_file(1, 1, (40, 40, 120)))
    write('menu_bg0.bin', image_file(1, 1, (60, 60, 160), 2))
    write('menu_bg1.bin', image_file(1, 1, (60, 60, 160), 2))
    write('ball.bin', image_file(90, 90, (230, 200, 60)))
    write('a.bin', a_bin())
    write('b1.bin', b1())
    write('sound.bin', sound())
    for n in range(7):
        write('lvp%d.bin' % n, lvp(n))
    for n in range(2):
        write('p%d.bin' % n, p_file(n))
    for n in range(3):
        write('mp_%d.bin' % n, mp_file((200, 80, 80), (90, 150, 90)))
    for i in range(1, 9):
        write('a%d.png' % i, png(4 if i == 6 else 1, 1, (200, 200, 200)))


if __name__ == '__main__':
    main()
