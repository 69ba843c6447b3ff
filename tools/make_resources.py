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
TEXTS = {118: '|VER|'}


def mrs():
    raw = s16(0)
    masks = [0] * 26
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
    for i in range(1, 9):
        write('a%d.png' % i, png(4 if i == 6 else 1, 1, (200, 200, 200)))


if __name__ == '__main__':
    main()
