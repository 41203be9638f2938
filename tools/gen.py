"""Writes every resource file into src/main/resources.

Run by hand from the repository root: python3 tools/gen.py
Each module's files() returns {file name at the jar root: bytes}.
"""
import os

import assets
import db
import levels
import text

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# GameMidlet reads these with one read() into its 4466-byte resourceBuffer.
ONE_READ = ('db', 'fnt', 'advertisement.png')


def main():
    files = {}
    for module in (assets, db, text, levels):
        for name, data in module.files().items():
            assert name not in files, 'made twice: ' + name
            files[name] = data
    for name in ONE_READ:
        assert len(files[name]) < 4466, name + ' does not fit resourceBuffer'
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-18s %6d bytes' % (name, len(files[name])))


if __name__ == '__main__':
    main()
