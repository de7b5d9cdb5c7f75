#!/usr/bin/env python3
"""Builds the game resources in src/main/resources from tools/res (run from the repo root).

/i image pack, /p palette, /f fonts, /s sounds, /t and /t-<code> texts, /mb puzzles,
/l*.png and /w.png loading-screen pictures. Python 3 standard library only; the output is
deterministic. Every picture is a placeholder: one flat colour, the size the code implies.
"""
import os
import struct
import sys
import zlib

OUT = 'src/main/resources'
RES = 'tools/res'

# ---------------------------------------------------------------- images
# Image numbers that BoardCanvas reaches through its tables (keep both sides in step).
PIECE_SHEETS = [75, 76, 63, 77, 78, 79, 80, 81, 82]  # per kind: 6 frames of 36x36, stacked
BLOCKS = list(range(85, 94))                          # per kind: the 2x2 block, 72x72
ICONS = list(range(94, 103))                          # per kind: puzzle icon, 18x18
FACES = [136, 137, 138, 139, 140, 141, 180, 142, 143, 144]  # characters 0..9, 36x40
TRAYS = [23, 25, 26, 27]                              # footerLayouts[k]: tray under the board
BARS = [28, 29, 30, 31]                               # captionsB[k]: bar above the board

KIND_COLOURS = [0xE02020, 0xFF8C00, 0xFFE020, 0x30D040, 0x20D0E0,
                0x3070FF, 0xA040FF, 0xFF40C0, 0xE0E0E0]
FACE_COLOURS = [0xC06040, 0x4080C0, 0x60A040, 0xC0A040, 0x8060C0,
                0x40A0A0, 0xC04080, 0xA08060, 0x6080A0, 0xA06060]
SCENE_COLOURS = [0x202838, 0x203020, 0x302028, 0x282818]
LIGHT = 0xF0F0C0   # arrows, key icons, badges
PANEL = 0x502870   # label panel

# index: (width, height, colour[, alpha])   -- sizes as the drawing code implies
SIZES = {
    1: (184, 220, 0x14203C),   # menu panel, paintScreen caption layout at (28,42)
    6: (30, 84, 0xFFF0A0),     # effect frames 12,18,24,30 px square, stacked
    7: (24, 36, 0xA0D0FF),     # crying eyes: 3 frames of 24x12, stacked
    9: (8, 32, PANEL),         # label panel middle tile (height of 163)
    11: (32, 16, LIGHT),       # previous-world arrow (DOWN): 2 frames of 16x16 side by side
    12: (32, 16, LIGHT),       # next-world arrow (UP), same layout
    15: (24, 24, 0x60E060),    # solved stamp on the puzzle preview
    19: (4, 20, 0x000000),     # pupils: 5 frames of 4x4, stacked
    20: (110, 56, 0xFFFFFF),   # digit sheet: 11 x 4 cells of 10x14
    24: (16, 8, LIGHT),        # name cursor: up half | down half, 8x8 each
    37: (180, 360, 0x604080),  # gallery pictures: 2 x 4 frames of 90x90
    38: (27, 9, 0xFFFFC0),     # sparkle: 3 frames of 9x9 side by side
    39: (180, 360, 0x408060),
    42: (180, 360, 0x806040),
    51: (40, 20, LIGHT),       # fire key: 2 frames of 20x20 side by side
    71: (48, 120, LIGHT),      # block row arrows 71..74: 4 frames of 48x30
    72: (48, 120, LIGHT),
    73: (48, 120, LIGHT),
    74: (48, 120, LIGHT),
    84: (24, 12, 0xC08060),    # closed eyes (blink)
    110: (240, 40, 0x182030),  # background strip, tiled downwards
    111: (22, 110, 0xFFD040),  # bonus highlight: 5 frames, height/5 each
    114: (12, 16, LIGHT),      # hint arrows left / right
    115: (12, 16, LIGHT),
    118: (40, 40, 0xFFFFFF, 96),  # block brackets 118..121, half see-through
    119: (40, 40, 0xFFFFFF, 96),
    120: (40, 40, 0xFFFFFF, 96),
    121: (40, 40, 0xFFFFFF, 96),
    122: (4, 18, 0x80C0FF),    # tear: frames 4, 6 and 8 px high, stacked
    125: (90, 90, 0x303030),   # locked gallery item (one gallery frame)
    127: (25, 120, LIGHT),     # row arrows: 4 frames of 25x30
    128: (25, 120, LIGHT),
    130: (40, 20, LIGHT),      # right key: 2 frames of 20x20
    131: (41, 20, LIGHT),      # left key: 2 frames, odd width (second at +21)
    132: (30, 192, LIGHT),     # block column arrows 132..135: 4 frames of 30x48
    133: (30, 192, LIGHT),
    134: (30, 192, LIGHT),
    135: (30, 192, LIGHT),
    145: (30, 100, LIGHT),     # column arrows: 4 frames of 30x25
    146: (30, 100, LIGHT),
    150: (40, 20, LIGHT),      # up / down keys: 2 frames of 20x20
    151: (40, 20, LIGHT),
    152: (24, 36, 0xFFFFFF),   # eyes: 3 frames of 24x12, stacked
    157: (40, 40, 0xFFFFFF, 96),  # cell cursor, half see-through
    158: (16, 12, LIGHT),      # hint arrows up / down
    159: (16, 12, LIGHT),
    160: (18, 18, 0xF0F0F0),   # piece badge
    163: (32, 32, PANEL),      # label panel end caps: 16x32 left | right
    169: (24, 24, LIGHT),      # puzzle select arrows: 2 frames of 12x24
    170: (24, 24, LIGHT),
    171: (14, 70, 0x404040),   # badge symbol: 5 frames of 14x14, stacked
    173: (180, 48, 0x3050A0),  # menu header
    174: (24, 24, 0x3050A0),   # top corner decorations
    175: (24, 24, 0x3050A0),
    183: (18, 18, 0x101010),   # penalty piece badge (in place of 160)
}
for k, i in enumerate(PIECE_SHEETS):
    SIZES[i] = (36, 6 * 36, KIND_COLOURS[k])
for k, i in enumerate(BLOCKS):
    SIZES[i] = (72, 72, KIND_COLOURS[k])
for k, i in enumerate(ICONS):   # a lighter tint, so the icon shows on its piece
    SIZES[i] = (18, 18, (KIND_COLOURS[k] >> 1 & 0x7F7F7F) + 0x808080)
for k, i in enumerate(FACES):
    SIZES[i] = (36, 40, FACE_COLOURS[k])
for k in range(4):
    SIZES[TRAYS[k]] = (240, 62, SCENE_COLOURS[k])
    SIZES[BARS[k]] = (240, 14, SCENE_COLOURS[k] + 0x101010)
UNUSED = (8, 8, 0x808080)
IMAGE_COUNT = 184
MAX_PNG = 11068   # loadImages reads each PNG into byte[0x2b3c]

# loading screen (Image.createImage in loadResources)
LOADING = {
    'l.png': (120, 130, 0x3050A0),   # logo; its eyes sit 110 px below its top
    'l1.png': (6, 30, 0x000000),     # pupil, a 6x6 window at (0,24)
    'l2.png': (24, 12, 0xC08060),    # closed eyes
    'l3.png': (24, 12, 0xFFFFFF),    # eye whites
    'w.png': (320, 240, 0x182030),   # "turn the phone" screen
}


def chunk(kind, data):
    return (struct.pack('>I', len(data)) + kind + data
            + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(width, height, rgb, alpha=255):
    """Indexed PNG, 1 bit per pixel, one palette colour (optionally see-through)."""
    rows = (b'\0' + bytes((width + 7) // 8)) * height
    data = b'\x89PNG\r\n\x1a\n'
    data += chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0))
    data += chunk(b'PLTE', rgb.to_bytes(3, 'big'))
    if alpha < 255:
        data += chunk(b'tRNS', bytes([alpha]))
    data += chunk(b'IDAT', zlib.compress(rows, 9))
    return data + chunk(b'IEND', b'')


def image_pack():
    """184 records: s32 0, u16 size, s32 0, PNG bytes."""
    out = b''
    for i in range(IMAGE_COUNT):
        data = png(*SIZES.get(i, UNUSED))
        assert len(data) <= MAX_PNG, i
        out += struct.pack('>iHi', 0, len(data), 0) + data
    return out


# ---------------------------------------------------------------- fonts
# No bitmap fonts; font ids 0..5 are system fonts.
# (size 1=small 2=medium 4=large, style 1=plain 2=bold, face 1=system 2=monospace, colour or -1)
FONTS = [
    (2, 2, 1, 0xFFFFFF),  # 0 numbers
    (2, 2, 1, 0xFFFFFF),  # 1 menu items, titles, label panel
    (1, 1, 1, 0xFFFFFF),  # 2 body text, dialogs, soft keys
    (1, 2, 1, 0xFFFFFF),  # 3 spare
    (2, 1, 2, 0xFFFFFF),  # 4 high-score table, name entry
    (1, 1, 1, -1),        # 5 option values, version (keeps the caller's colour)
]


def font_file():
    return bytes([0, len(FONTS)]) + b''.join(struct.pack('>BBBi', *f) for f in FONTS)


# ---------------------------------------------------------------- sounds
SOUND_SLOTS = 25
MUSIC = 7   # looping menu music; slot 9 is the slide effect


def quiet_midi(ticks):
    """Standard MIDI file, format 0, 96 ticks a beat: one very quiet note (velocity 1), ticks < 128."""
    track = b'\x00\x90\x3c\x01' + bytes([ticks]) + b'\x80\x3c\x00' + b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def sound_bank():
    """u8 count, u16 0; per entry: s32 0, u8 slots, u8 flag 0, u8 0, slot bytes, u16 size, data."""
    entries = [([s for s in range(SOUND_SLOTS) if s != MUSIC], quiet_midi(24)),
               ([MUSIC], quiet_midi(120))]
    out = struct.pack('>BH', len(entries), 0)
    for slots, clip in entries:
        out += struct.pack('>iBBB', 0, len(slots), 0, 0) + bytes(slots)
        out += struct.pack('>H', len(clip)) + clip
    return out


# ---------------------------------------------------------------- texts and puzzles
def write_utf(units):
    """Java DataOutputStream.writeUTF of a sequence of UTF-16 code units."""
    data = bytearray()
    for u in units:
        if 0 < u < 0x80:
            data.append(u)
        elif u < 0x800:
            data += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else:
            data += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    assert len(data) < 0x10000
    return struct.pack('>H', len(data)) + bytes(data)


def utf16(text):
    raw = text.encode('utf-16-be')
    return [raw[i] << 8 | raw[i + 1] for i in range(0, len(raw), 2)]


def source_lines(name):
    path = os.path.join(RES, name)
    if not os.path.exists(path):
        print('skipped: %s is missing' % path)
        return None
    with open(path, encoding='utf-8') as f:
        return [line.rstrip('\r\n') for line in f
                if line.strip() and not line.lstrip().startswith('#')]


def read_texts(name, first, count):
    """Lines '<index> <text>' with '\\n' for a line break; returns the texts or None."""
    lines = source_lines(name)
    if lines is None:
        return None
    texts = {}
    for line in lines:
        index, _, text = line.partition(' ')
        texts[int(index)] = text.replace('\\n', '\n')
    missing = [i for i in range(first, first + count) if not texts.get(i)]
    if missing:
        print('skipped: %s lacks %s' % (name, missing))
        return None
    return [texts[i] for i in range(first, first + count)]


def text_files():
    files = {}
    common = read_texts('text-common.txt', 0, 10)
    codes = common[5:10] if common else ['en', 'de', 'fr', 'es', 'it']
    if common:
        files['t'] = b''.join(write_utf(utf16(t)) for t in common)
    for code in codes:
        texts = read_texts('text-%s.txt' % code, 10, 166)
        if texts:
            files['t-' + code] = b''.join(write_utf(utf16(t)) for t in texts)
    return files


KINDS = 8            # piece kinds a puzzle may use (plainKindCount in BoardCanvas)
PER_WORLD = 5


def puzzle_record(start, start_block, goal, goal_block):
    """50 chars: 3 per kind for the start masks, 3 per kind for the goal, the two block cells."""
    record = []
    for cells in (start, goal):
        for kind in range(KINDS):
            mask = sum(1 << c for c in range(36) if cells[c] == str(kind))
            record += [mask & 0xFFFF, mask >> 16 & 0xFFFF, mask >> 32]
    return record + [start_block & 0xFFFF, goal_block & 0xFFFF]


def puzzles():
    lines = source_lines('puzzles.txt')
    if lines is None:
        return None
    records = []
    for n in range(0, len(lines) - 1, 2):
        (tag1, start, block1), (tag2, goal, block2) = lines[n].split(), lines[n + 1].split()
        puzzle = n // 2 + 1
        assert (tag1, tag2) == ('start', 'goal'), 'puzzle %d: start/goal lines' % puzzle
        for cells, block in ((start, block1), (goal, block2)):
            assert len(cells) == 36 and set(cells) <= set('01234567'), 'puzzle %d: cells' % puzzle
            b = int(block)
            assert b == -1 or (b % 6 < 5 and b < 30), 'puzzle %d: block cell' % puzzle
            if b >= 0 and len({cells[b], cells[b + 1], cells[b + 6], cells[b + 7]}) > 1:
                print('warning: puzzle %d: the 2x2 block holds several kinds' % puzzle)
        if sorted(start) != sorted(goal) or (int(block1) < 0) != (int(block2) < 0):
            print('warning: puzzle %d: start and goal hold different pieces' % puzzle)
        records.append(puzzle_record(start, int(block1), goal, int(block2)))
    if len(lines) % 2 or len(records) % PER_WORLD or len(records) < 2 * PER_WORLD:
        print('skipped: puzzles.txt needs start/goal pairs, 5 puzzles per world, 2+ worlds')
        return None
    worlds = [sum(records[w:w + PER_WORLD], []) for w in range(0, len(records), PER_WORLD)]
    return struct.pack('>h', len(worlds)) + b''.join(write_utf(w) for w in worlds)


# ---------------------------------------------------------------- main
def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'i': image_pack(), 'p': bytes([0]), 'f': font_file(), 's': sound_bank()}
    for name, size in LOADING.items():
        files[name] = png(*size)
    files.update(text_files())
    try:
        mb = puzzles()
    except (AssertionError, ValueError) as e:
        print('skipped: puzzles.txt: %s' % e)
        mb = None
    if mb:
        files['mb'] = mb
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-8s %6d bytes' % ('/' + name, len(files[name])))


if __name__ == '__main__':
    sys.exit(main())
