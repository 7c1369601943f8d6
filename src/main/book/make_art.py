#!/usr/bin/env python3
"""Writes the sample book's placeholder art (tiny PNGs) and sounds (short tones, with sox) into art/.
Run from src/main/book; the results are committed, so the build does not need this script."""
import os
import struct
import subprocess
import zlib

ART = 'art'


def png(name, w, h, pixel):
    """pixel(x, y) -> (r, g, b, a)."""
    rows = b''.join(b'\0' + b''.join(struct.pack('4B', *pixel(x, y)) for x in range(w)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    with open(os.path.join(ART, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def rgb(hexcolour, a=255):
    return tuple(int(hexcolour[i:i + 2], 16) for i in (0, 2, 4)) + (a,)


CLEAR = (0, 0, 0, 0)
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'


def disc(cx, cy, r, inside, outside=CLEAR):
    return lambda x, y: inside if (x + .5 - cx) ** 2 + (y + .5 - cy) ** 2 <= r * r else outside


def two_tone(top, bottom, split):
    return lambda x, y: rgb(top) if y < split else rgb(bottom)


def label(name, colour, word):
    subprocess.check_call(['convert', '-size', '80x80', 'xc:#' + colour, '-font', FONT, '-fill', 'white', '-gravity', 'center',
                           '-pointsize', '18', '-annotate', '0', word, '-strip', os.path.join(ART, name)])


def sound(name, *effect):
    subprocess.check_call(['sox', '-n', '-r', '8000', '-b', '8', '-c', '1', os.path.join(ART, name), 'synth'] + list(effect))


def main():
    os.makedirs(ART, exist_ok=True)
    # page backgrounds (32x24 = 1024x768 at 1/32; the to-do page is twice as tall)
    png('bg_cover.png', 32, 24, two_tone('8fd3ff', '5cb85c', 16))
    png('bg_pond.png', 32, 24, lambda x, y: rgb('8fd3ff') if y < 10 else rgb('2a7fd4') if 8 < x < 24 and y < 18 else rgb('5cb85c'))
    png('bg_song.png', 32, 24, two_tone('f4a259', '3d7a3d', 14))
    png('bg_todo.png', 16, 24, lambda x, y: rgb('c8c8c8') if y % 4 == 3 else rgb('fff6d5'))
    png('clouds.png', 32, 10, lambda x, y: rgb('ffffff', 220) if (x % 12 - 5) ** 2 + (y - 5) ** 2 < 12 else CLEAR)
    # link and button icons: a solid square with the link's word
    for name, colour, word in (('icon_web', '1f5fbf', 'Web'), ('icon_arrow', 'e05a00', 'Go'), ('icon_doc', '606060', 'Notes'),
                               ('icon_video', 'c00000', 'Video'), ('icon_play', '007a00', 'Play'), ('icon_camera', '303030', 'Photo'),
                               ('icon_mic', 'b00060', 'Record'), ('icon_trash', '505050', 'Clear'),
                               ('icon_es', 'c0202a', 'Español'), ('icon_en', '1f3fbf', 'English'), ('icon_menu', '37474f', 'Menu'),
                               ('icon_hide', '8b4513', 'Hide'), ('icon_show', '00838f', 'Show'), ('icon_pick', '6a1b9a', 'Choose'),
                               ('icon_down', '00695c', 'Down'), ('icon_up', '283593', 'Up'), ('icon_start', 'ad1457', 'Start')):
        label(name + '.png', colour, word)
    # the command button's two states and the flower it shows
    png('lily_normal.png', 16, 16, disc(8, 8, 7, rgb('2e8b57')))
    png('lily_selected.png', 16, 16, lambda x, y: rgb('ff69b4') if (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 9
        else rgb('2e8b57') if (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 49 else CLEAR)
    png('flower.png', 16, 16, lambda x, y: rgb('ffd700') if (x - 7.5) ** 2 + (y - 7.5) ** 2 <= 9
        else rgb('ff69b4') if (x % 8 - 3.5) ** 2 + (y % 8 - 3.5) ** 2 < 10 else CLEAR)
    png('big_frog.png', 32, 32, lambda x, y: rgb('000000') if (x - 10) ** 2 + (y - 10) ** 2 < 6 or (x - 21) ** 2 + (y - 10) ** 2 < 6
        else rgb('32a852') if (x - 15.5) ** 2 + (y - 18) ** 2 < 150 else CLEAR)
    # animation frames: a frog that jumps, a fly that circles
    for i, lift in enumerate((0, 3, 6, 3)):
        png('frog_%d.png' % (i + 1), 16, 16, lambda x, y, lift=lift: rgb('32a852') if 4 <= x < 12 and 9 - lift <= y < 15 - lift else CLEAR)
    for i, (cx, cy) in enumerate(((3, 3), (6, 5), (3, 6))):
        png('fly_%d.png' % (i + 1), 8, 8, disc(cx, cy, 1.5, rgb('000000')))
    # thumbnails per page and language (a blue band for English, a red one for Spanish)
    pages = {1: ('8fd3ff', '5cb85c'), 2: ('8fd3ff', '2a7fd4'), 3: ('f4a259', '3d7a3d'), 4: ('fff6d5', 'fff6d5')}
    for p, (top, bottom) in pages.items():
        for lang, band in (('en', '1f3fbf'), ('es', 'c0202a')):
            png('thumb_p%d_%s.png' % (p, lang), 32, 24,
                lambda x, y, top=top, bottom=bottom, band=band: rgb(band) if y >= 20 else rgb(top) if y < 12 else rgb(bottom))
    # sketches to paint over: black outlines on white
    shapes = {1: lambda x, y: abs(((x - 16) ** 2 + (y - 12) ** 2) ** .5 - 8) < .7,
              2: lambda x, y: (x in (6, 25) and 4 <= y <= 19) or (y in (4, 19) and 6 <= x <= 25),
              3: lambda x, y: abs(y - 12 - 6 * ((x % 8) / 4 - 1)) < .8,
              4: lambda x, y: x == 16 or y == 12}
    for p, shape in shapes.items():
        png('sketch_p%d.png' % p, 32, 24, lambda x, y, shape=shape: rgb('000000') if shape(x, y) else rgb('ffffff'))
    # sounds
    sound('music.wav', '1.0', 'sine', '262', 'sine', '330', 'remix', '-')
    sound('pond_loop.wav', '1.0', 'pinknoise', 'vol', '0.3')
    sound('splash.wav', '0.3', 'brownnoise', 'fade', '0', '0.3', '0.25')
    sound('pop.wav', '0.15', 'sine', '880')
    sound('croak.wav', '0.3', 'square', '110')
    for i, f in enumerate((523, 587, 659)):
        sound('word_%d.wav' % (i + 1), '0.25', 'sine', str(f))
    for i, f in enumerate((784, 880, 988)):
        sound('letter_%d.wav' % (i + 1), '0.12', 'triangle', str(f))
    # narrations: one 0.3 s tone per word of the page's text
    words = {'p1_en': 3, 'p1_es': 2, 'p2_en': 5, 'p2_es': 5, 'p3_en': 3, 'p3_es': 3, 'p4_en': 3, 'p4_es': 3}
    for name, n in words.items():
        sound('narr_%s.wav' % name, '%.1f' % (0.3 * n), 'sine', '300-500')


if __name__ == '__main__':
    main()
