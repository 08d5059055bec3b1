#!/usr/bin/env python3
"""Writes the placeholder data files into src/main/resources, in the formats the game reads: the res/data packs
(ResourceLoader), levels.set (GameSetup, LevelData, EasingTable), font.bin, lang.ini, LG_EN and the pictures
(GameScreen, BitmapFont)."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
P = struct.pack


def png(w, h, n):
    """8-bit palette PNG in one flat colour (picked from n)."""
    def chunk(t, d):
        return P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d))
    rgb = bytes(((n * 67 + 40) % 256, (n * 139 + 90) % 256, (n * 29 + 160) % 256)) if n >= 0 else b'\xff' * 3
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', P('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'PLTE', rgb)
            + chunk(b'IDAT', zlib.compress(bytes(h * (w + 1)), 9)) + chunk(b'IEND', b''))


def midi(notes):
    """Format 0 Standard MIDI file, piano, one quarter note (96 ticks) per note."""
    ev = b'\x00\xc0\x00' + b''.join(bytes((0, 0x90, k, 64, 96, 0x80, k, 64)) for k in notes) + b'\x00\xff\x2f\x00'
    return b'MThd' + P('>IHHH', 6, 0, 1, 96) + b'MTrk' + P('>I', len(ev)) + ev


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# Pack ids 0..77, then 78/79: the header and side images over the play field: image sizes, None for the data entries 1..3.
sizes = ([(16, 16), None, None, None] + [(8, 8)] * 9 + [(8, 16), (200, 48), (320, 24), (16, 16), (160, 160),
         (32, 16), (480, 32), (32, 32), (32, 32)] + [(16, 16)] * 6 + [(96, 24), (72, 24), (20, 20), (180, 40),
         (20, 20), (240, 100), (16, 16), (72, 24), (96, 32), (96, 24), (32, 32), (64, 64), (52, 88), (216, 176),
         (27, 22), (27, 22), (12, 176), (10, 10), (20, 120), (312, 41), (60, 20), (96, 128), (84, 176)]
         + [(352, 416)] * 26 + [(70, 83), (352, 56), (23, 360)])
entries = [png(s[0], s[1], i) if s else b'' for i, s in enumerate(sizes)]
entries[1], entries[2] = midi((60, 64, 67)), midi((67, 64, 60))
# Virtual pad: 3 touch regions (left, fire, right) over a 360x64 bar.
entries[3] = b'\x03' + b''.join(P('>HHHHi', x, 0, 120, 64, k) for x, k in ((0, -3), (120, -5), (240, -4))) + png(360, 64, 3)

# Every pack file holds the same table of ids 0..79.
offs, pos = [], 39 + 4 * len(entries)
for e in entries:
    offs.append(pos)
    pos += 4 + len(e)
pack = P('>i', pos - 35) + bytes(31) + P('>i', 0) + b''.join(P('>i', o) for o in offs)
pack += b''.join(P('>i', len(e)) + e for e in entries)
for f in (0, 1, 4, 10, 11, 12, 18, 20, 21, 22, 23, 24, 25, 26):
    write('res/data%s.res' % (f or ''), pack)

for name, w, h in (('warning_landscape', 200, 100), ('logo', 160, 80), ('splash', 240, 240),
                   ('softkey', 128, 32), ('softkey_help', 80, 16), ('WapLink1', 240, 160),
                   ('NoWapLink1', 240, 160)):
    write(name + '.png', png(w, h, len(name)))

# Font: charset " \n" + ASCII 33..126, every glyph the whole 8x12 image.
charset = ' \n' + ''.join(map(chr, range(33, 127)))
fontpng = png(8, 12, -1)
write('font.bin', P('>H', len(charset)) + charset.encode() + P('>hh', 12, len(charset))
      + P('>hhhh', 0, 0, 8, 12) * len(charset) + P('>h', len(fontpng)) + fontpng)

write('lang.ini', b'EN\r\n' * 5)

# Labels, stored as glyph indices; dialogs start with the type marker P.
text = {i: 'Text %d' % i for i in range(138)}
text.update({i: 'PMessage %d' % i for i in [*range(36, 62), 63, 64, *range(83, 92), *range(98, 102), 103,
                                             *range(113, 125), 131]})
text.update({i: 'English' for i in range(5)})
text.update({i: 'Power %d' % (i - 64) for i in range(65, 83)})
text.update({i: 'World %d' % (i - 104) for i in range(105, 110)})
text.update(zip(range(6, 27), ['Web link', 'Play', 'Quick game', 'Options', 'Exit', 'New game', 'Text 12',
    'Continue', 'Are you sure?', 'About', 'Language', 'No', 'Yes', 'Music on', 'Music off', 'High scores',
    'Placeholder build. No real content.', 'Main menu', 'Scores', 'Resume', 'Restart']))
text.update(zip(range(30, 36), ['Press 5', 'Controls', 'Help', 'Controls: 4/6 move, 5 fires.',
    'Clear all blocks to win the level.', 'How to play']))
text.update({102: 'Level', 104: 'Hint', 110: 'Level result', 111: 'Total score', 112: 'Results',
             125: 'Well done!', 126: 'Score', 127: 'points', 128: 'Thanks for playing.', 129: 'The end.',
             130: 'Game over', 132: 'Adventure', 133: 'Score table 1', 134: 'Score table 2', 137: 'Gallery'})
lg = P('>H', 138)
for i in range(138):
    b = bytes(charset.index(c) for c in text[i])
    lg += P('>H', len(b)) + b
write('LG_EN', lg)

# levels.set: 32-byte cell-type table (all plain blocks), 51 offsets, 50 records: style 0,
# 4 layers, 11 blocks, objectives 0/1/2 with target 0, one row of type-1 tiles at row 2. All but the
# first level set the bonus flag (the genie), and their tiles in columns 3 and 7 carry one item each
# (2-byte cell form, burst count 1).
def level(extras):
    rec = P('>BBBhBB5x', 0, 0, 4, 11, 0, extras) + P('>6H', 0, 0, 1, 0, 2, 0) + bytes(4)
    return rec + b''.join(bytes((c, 2, 1, 0x41, 1) if extras and c in (3, 7) else (c, 2, 1, 1)) for c in range(11))
first, rest = level(0), level(1)
offs = [0] + [len(first) + len(rest) * j for j in range(50)]
write('levels.set', b'\x20' + bytes(32) + b''.join(P('>H', o) for o in offs) + first + rest * 49)
