"""Fonts and placeholder art: /fnt, /outfits, /images, /splash.png, /advertisement.png,
/audio and /$check, in the layouts GameMidlet's loaders read (loadFonts, loadOutfits and
loadOutfitStep, loadSounds, checkStringFit). All art is plain single-colour boxes."""
import zlib

import text
from pack import u8, u16, s32

# /fnt (loadFonts): 3 ignored bytes, glyph-map count, maps, font count, fonts [u16 len][bytes].
# Byte 0 of a font is its type: 0 system, 1 bitmap, any other custom.
SYSTEM, PROPORTIONAL = 0, 64
PLAIN, BOLD = 0, 1
SMALL = 8  # the 128x144 screen needs the small size everywhere


def system(style, rgb):
    """[0, face|style|size, R, G, B, extra spacing, y offset]"""
    return u8(0) + u8(style) + u8(rgb >> 16) + u8(rgb >> 8) + u8(rgb) + u8(0) + u8(0)


GLYPH = 1  # the bitmap font's glyph outfit: one box, which every glyph frame maps to
# [1] advance, [2] space width, [3] y offset, [4] extra line height, [5] baseline extra,
# [6] accent y offset, [7] glyph outfit, [8] has accents, [9] accent outfit (loadNextFont
# needs frame 0 of both), [10] per-character widths follow, [11] glyph map
BITMAP = bytes([1, 6, 3, 0, 2, 0, 0, GLYPH, 0, GLYPH, 0, 0])
# [1] 0: width, height and ascent of font [2]; drawText hands the text to dispatchCustom,
# GameScreen.drawWavyChars draws it a character at a time in font 0 on a sine wave
WAVY = bytes([2, 0, 0])

FONTS = [
    system(SYSTEM | BOLD | SMALL, 0xffffff),         # 0 headings, in-game messages, top bar
    BITMAP,                                          # 1 only the glyph view (*368#) draws it
    system(SYSTEM | PLAIN | SMALL, 0xffffff),        # 2 not drawn by the code
    WAVY,                                            # 3 selected menu entry, screen titles
    WAVY,                                            # 4 not drawn by number (drawCustomFont4)
    system(SYSTEM | BOLD | SMALL, 0xffff00),         # 5 score, numbers over the map
    system(PROPORTIONAL | PLAIN | SMALL, 0xffffff),  # 6 menu entries, page text, loading titles
]


def glyph_map():
    """Glyph frames for '!'..'\u0153' (-2 missing): each character of the five languages'
    strings, markup aside, and each digit ({N} is filled with numbers) has its own frame. No
    accent frames follow: the font has none."""
    chars = sorted(set(''.join(s for row in text.TEXTS for s in row[2:]) + '0123456789') - set(' {}|_'))
    assert len(chars) < 128
    frame = {ch: i for i, ch in enumerate(chars)}
    return b''.join(u8(frame.get(chr(c), -2)) for c in range(33, 0x154))


def fnt():
    glyphs = glyph_map()
    out = bytes(3) + u8(1) + u16(len(glyphs)) + glyphs + u8(len(FONTS))
    for font in FONTS:
        out += u16(len(font)) + font
    return out


# Outfits (drawSprite): one box image each, drawn at (x + dx, y + dy) with the anchor.
TOP_HCENTER = 17  # ground tiles
TOP_LEFT = 20     # sound icons: the menu passes their top-left corner
LEFT_VCENTER = 6  # lives
CENTRE = 3        # icons
FEET = 33         # BOTTOM | HCENTER: actors and props stand on their ground point

OUTFITS = [  # width, height, anchor, dx, dy, colour
    (96, 44, CENTRE, 0, 0, 0x221166),  # 0 title logo (drawTitle without title: fillBox)
    (5, 7, TOP_LEFT, 0, 0, 0xffffff),  # 1 glyph of bitmap font 1 (the glyph view, *368#)
    (8, 8, CENTRE, 0, 0, 0x808080),    # 2 not drawn
    (8, 8, CENTRE, 0, 0, 0x808080),    # 3 not drawn
    (8, 8, CENTRE, 0, 0, 0x808080),    # 4 not drawn
    (8, 8, CENTRE, 0, 0, 0x808080),    # 5 not drawn
    (8, 7, TOP_LEFT, 0, 0, 0xcccccc),  # 6 sound icon of a menu entry
    (8, 7, TOP_LEFT, 0, 0, 0xffff99),  # 7 sound icon of the selected entry
    (8, 8, CENTRE, 0, 0, 0x808080),    # 8 not drawn
    (8, 8, CENTRE, 0, 0, 0x808080),    # 9 not drawn
    (12, 12, LEFT_VCENTER, 0, 0, 0xff3060),  # 10 life (drawn 15 px apart)
    (18, 9, TOP_HCENTER, 0, 4, 0x5a8a3a),    # 11 ground tile: the middle band of the 18x18
    #   diamond whose top corner is (x, y); on the 9-pixel iso grid the bands tile the map
    (10, 12, FEET, 0, 0, 0x8b5a2b),    # 12 prop (object 44)
    (8, 10, FEET, 0, 0, 0xa0522d),     # 13 prop (object 56)
    (6, 8, FEET, 0, 0, 0x707070),      # 14 prop (object 51)
    (6, 8, FEET, 0, 0, 0x909090),      # 15 prop (object 52)
    (6, 8, FEET, 0, 0, 0xb0b0b0),      # 16 prop (object 53)
    (6, 8, FEET, 0, 0, 0x606030),      # 17 prop (object 54)
    (14, 14, FEET, 0, 13, 0x404040),   # 18 block on tile 76 (drawn at the tile's top corner)
    (8, 16, FEET, 0, 0, 0x2040ff),     # 19 player
    (8, 16, FEET, 0, 0, 0xe02020),     # 20 enemy 1 (and 8)
    (8, 16, FEET, 0, 0, 0xff8000),     # 21 enemy 2
    (8, 16, FEET, 0, 0, 0xf0e000),     # 22 enemy 3
    (8, 16, FEET, 0, 0, 0xffb0d0),     # 23 enemy 4
    (8, 16, FEET, 0, 0, 0x00c0c0),     # 24 enemy 5
    (8, 16, FEET, 0, 0, 0xe040e0),     # 25 enemy 6
    (16, 32, FEET, 0, 0, 0x101010),    # 26 enemy 7 (its status icon sits 38 px up)
    (6, 6, FEET, 0, 0, 0xffff00),      # 27 status icon over an actor
    (10, 10, CENTRE, 0, 0, 0x80ffff),  # 28 teleport
    (3, 3, CENTRE, 0, 0, 0x4a3020),    # 29 debris (drawn into the map image)
    (6, 6, FEET, 0, 0, 0x00ff80),      # 30 route marker
    (5, 6, FEET, 0, 0, 0x556b2f),      # 31 prop (object 74)
    (12, 10, FEET, 0, 0, 0x2f4f4f),    # 32 prop (objects 70-73)
    (12, 8, FEET, 0, 0, 0xc0a060),     # 33 prop (objects 78, 79)
    (5, 5, CENTRE, 0, 0, 0xffffff),    # 34 crosshair
]


def outfits_and_images():
    """/outfits: 3 ignored bytes; images [transform, u16 row key]; outfits [u16 palette,
    anchor, frame time, dx, dy, w, h, layer, frame entries [image, transform, dx, dy],
    u16 image ids]; palettes [u16 colours][RGB...].
    /images: 5 ignored bytes, then per row key [u16 W][u16 H][W*H palette indices]."""
    n = len(OUTFITS)
    outfits = bytes(3) + u16(n)
    for i in range(n):  # image i belongs to outfit i; its own row key, no transform
        outfits += u8(0) + u16(i)
    outfits += u16(n)
    images = bytes(5)
    for i, (w, h, anchor, dx, dy, rgb) in enumerate(OUTFITS):
        assert (w + 1) * h + 6 + 93 <= 4466, 'encodePng would overflow resourceBuffer'
        # palette i, frame time 1 (never 0), layer 0 = an image, not a GameScreen box
        outfits += u16(i) + u8(anchor) + u8(1) + u8(dx) + u8(dy) + u8(w) + u8(h) + u8(0)
        # one frame entry (every frame number maps to it): image 0 of the outfit, no offset
        outfits += u8(1) + bytes(4) + u16(1) + u16(i)
        images += u16(w) + u16(h) + b'\1' * (w * h)  # all pixels colour 1
    outfits += u16(n)
    for w, h, anchor, dx, dy, rgb in OUTFITS:  # colour 0 is transparent (encodePng's tRNS)
        outfits += u16(2) + bytes(3) + u8(rgb >> 16) + u8(rgb >> 8) + u8(rgb)
    return outfits, images


def png(w, h, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, data):
        return s32(len(data)) + kind + data + s32(zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', s32(w) + s32(h) + bytes([8, 2, 0, 0, 0]))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


# /audio (loadSounds): 3 ignored bytes, count, then per sound id: present, and if present
# repeat, flags, ref (-1 = own data) and [u16 len][MIDI file].
# A silent MIDI file: format 0, one track, 96 ticks per beat, tempo 120, ends after 1 s.
TRACK = b'\0\xff\x51\x03\x07\xa1\x20' + b'\x81\x40\xff\x2f\0'
SILENCE = (b'MThd' + s32(6) + u16(0) + u16(1) + u16(96)
           + b'MTrk' + s32(len(TRACK)) + TRACK)

SOUNDS = {  # sound id: repeat (looped)
    0: 1,  # menu music (state actions 2 and 6)
    2: 0,  # state action 34
    4: 1,  # level music, levels 1 and 3 (state actions 29 and 33)
    6: 1,  # level music, level 2
    8: 1,  # level music, levels 0, 4 and 5
}


def audio():
    out = bytes(3) + u8(max(SOUNDS) + 1)
    for i in range(max(SOUNDS) + 1):
        if i in SOUNDS:
            out += u8(1) + u8(SOUNDS[i]) + u8(0) + u8(-1) + u16(len(SILENCE)) + SILENCE
        else:
            out += u8(0)
    return out


# /$check (checkStringFit, the *787# check): [s16 id][u16 w][u16 h][u8 body font]
# [u8 heading font][s8 mode], ended by id -1. Mode 0: one line in the body font; 1: wrapped
# into the box. A height of 0 is not checked.
MENU = (104, 13, 3, 3, 0)      # drawMenuItem: 104-wide row, the selected one 13 high, font 3
SOFT_KEY = (64, 0, 0, 0, 0)    # the host draws soft keys: half the 128-pixel width, font 0
TITLE = (104, 18, 3, 3, 1)     # drawTitle: box 12,11 104x18, fonts 3 and 3
TOP_BAR = (122, 0, 0, 0, 0)    # drawTopBar: 122x9 in font 0 (a 12-pixel font: width only)
LOADING = (128, 18, 6, 6, 0)   # drawProgress: box 0,123 128x18, one line in font 6

# Action labels (string 14 + action), by the slot db.py's SLOTS gives each action. The
# language menu's soft keys (actions 55, 56) show built-in labels instead.
LIST_ACTIONS = [20, 21, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 38, 39, 40, 41, 42, 43]
SOFT_KEY_ACTIONS = [0, 6, 7, 9, 10, 12, 13, 14, 15, 17]

CHECKS = (
    [(14 + a, MENU) for a in LIST_ACTIONS]
    + [(14 + a, SOFT_KEY) for a in SOFT_KEY_ACTIONS]
    + [(i, MENU) for i in (66, 67, 68, 105)]       # help topics (3 rows), "Level {0}"
    + [(i, TITLE) for i in (4, 37, 42, 45, 66, 67, 68, 100, 101, 103, 104)]
    + [(i, TOP_BAR) for i in (0, 42, 66, 67, 68)]  # titles of screens 10, 11, 12
    + [(i, LOADING) for i in (1, 2, 3, 5)]
)


def check():
    out = b''
    for i, (w, h, body, head, mode) in CHECKS:
        out += u16(i) + u16(w) + u16(h) + u8(body) + u8(head) + u8(mode)
    return out + u16(-1)


def files():
    outfits, images = outfits_and_images()
    return {
        'fnt': fnt(),
        'outfits': outfits,
        'images': images,
        'splash.png': png(128, 144, 0x221166),         # screen 7, drawn centred
        'advertisement.png': png(96, 64, 0x2288aa),    # screen 48, drawn centred
        'audio': audio(),
        '$check': check(),
    }
