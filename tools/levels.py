"""/levels (the six levels GameScreen.startGame loads) and the game tables 8-11 of /db.

/levels (GameMidlet.readResourceSlice, no header): per level [u16 length][block], then 00 00.
Block (startGame, loadTiles, loadObjects, ScriptRunner.loadScript):
  columns, rows, the tiles row-major, object count, objects [type, bx, by],
  s32 script length, the script (at most 800 bytes).

Map: 17 x 17 (289 tiles, the most tileMap holds). State action 28 centres the 155 x 155 map
image on tile (8.5, 8.5), and the in-game message object sits there (messagePos), so the
map needs at least 9 x 9; 17 x 17 fills the image. A tile is only drawn (outfit 11, frame =
tile - 1): nothing reads tiles for walking, so every tile is plain ground, 1.
On screen a tile step right (+x) goes down-right and a step down (+y) goes down-left.
Inside the 128 x 144 game view actors need 12 <= x + y <= 24 and -5 <= x - y <= 5.

Objects are waypoints (props are never placed: spawnProp gives up while propCount is 0):
2 = the player's start, 16 + n = waypoint n of the deploy opcode. bx, by are bytes that
loadObjects turns into tiles; b(tile) gives the byte of a tile.

The player (waypoint 2, tile (5, 8)) stands and turns; at heading 0 (resetAim) it aims along
+x, down-right on screen, over row 8. Every enemy route in these levels crosses row 8 east
of the player, so holding fire from the start stops every group; doing nothing lets more
escape than the limit.

Texts the scripts show (for tools/text.py): goal text 69 in every level; message 70 in
level 1 (how to play: left/right turn, fire shoots), 72 in level 3 (some of them fire back),
75 in level 6 (the last wave). Messages 70 + b appear right after the player lands.

Script opcodes used (ScriptRunner.executeStep; deployUnit):
  14 b            spawn the player at waypoint 2, goal text 69 + b ({0} = escape limit);
                  waits until the player stands there
  17 b            show message 70 + b (screen 36 over the game; Continue returns)
  33 w l          hand weapon w (row of table 11) at level l (shot value 30 * l; over 30
                  the beam jumps on to the nearest enemy within 3 tiles)
  28              player control (turning and firing)
  7 m s           wait m minutes s seconds
  6 t n s g e k 0 deploy n enemies of type t around waypoint s; the group walks to
                  waypoint g, then to waypoint e, where each one escapes; k = behaviour:
                  4 walk (behaviour 5), 7 attack (behaviour 8: near g the group turns on
                  the player and fires). deployUnit changes some types per level.
  9 0 0           wait until only the player is left
  16 0 0          end the level (won unless more than the limit escaped), then
  5               end the script (the buffer keeps older levels' bytes behind it)
"""
from pack import u8, u16, s32


def b(tile):
    """The object byte that loadObjects turns into this tile (inverse of its rounding)."""
    for v in range(2, 128):
        x = ((v << 2) * 13 // 17 - 6) * 69632 // 13
        if x // 69632 + (1 if x % 69632 > 34816 else 0) == tile:
            return v
    raise ValueError(tile)


GROUND = ['11111111111111111'] * 17  # 17 rows of 17 tiles, all ground

PLAYER = (2, b(5), b(8))  # the player's start, tile (5, 8)

WALK, ATTACK = 4, 7       # deploy behaviour bytes

# Enemy types: deployUnit swaps some per level (level 1: 4 -> 2; level 2: 3 -> 1, 5 -> 4;
# level 3: 2, 4, 5 -> 3; level 4: 5 -> 2; level 5: 1, 5 -> 3, 2 -> 4). Types 6 and up are
# not hurt by enemy shots; 8 fires slower (heavyFireDelays).

# Waypoint tiles (x, y): the gates the groups walk between, and row 8 where the player aims.
NORTH, SOUTH, EAST, WEST = (7, 5), (12, 10), (11, 6), (6, 11)
EAST2, WEST2, FAR_NORTH, FAR_SOUTH = (12, 7), (7, 12), (8, 4), (13, 9)
ROW_END, ROW_AIM = (13, 8), (10, 8)  # the far end of row 8 (attackers come and go) and the attack point


def places(*tiles):
    """The player's start, then waypoint n (object type 16 + n) on each tile in turn."""
    return [PLAYER] + [(16 + n, b(x), b(y)) for n, (x, y) in enumerate(tiles)]


def start(weapon_level, message=None):
    """The opening of every script: the player lands (goal text 69), an optional message
    70 + message, weapon 0 (the beam) at weapon_level, then player control."""
    return [(14, 0)] + ([(17, message)] if message is not None else []) + [(33, 0, weapon_level), (28,)]


END = [
    (9, 0, 0),   # wait until all are stopped or gone
    (16, 0, 0),  # end of level
    (5,),
]


LEVELS = [
    # Level 1 (index 0): two pairs of walkers. Message 70: how to turn and fire.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST, WEST),
         script=start(1, message=0) + [
        (7, 0, 3),                   # wait 3 s
        (6, 1, 2, 0, 1, 1, WALK, 0),  # 2 x type 1: north gate -> south gate
        (7, 0, 6),                   # wait 6 s
        (6, 1, 2, 2, 3, 3, WALK, 0),  # 2 x type 1: east gate -> west gate
    ] + END),
    # Level 2 (index 1): three pairs, types 1 and 2 (4 becomes 2 here). No message.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST2, WEST2, FAR_NORTH, FAR_SOUTH),
         script=start(1) + [
        (7, 0, 2),                   # wait 2 s
        (6, 1, 2, 0, 1, 1, WALK, 0),  # 2 x type 1: north gate -> south gate
        (7, 0, 5),                   # wait 5 s
        (6, 4, 2, 2, 3, 3, WALK, 0),  # 2 x type 2: east gate -> west gate
        (7, 0, 5),                   # wait 5 s
        (6, 1, 2, 4, 5, 5, WALK, 0),  # 2 x type 1: far north gate -> far south gate
    ] + END),
    # Level 3 (index 2): walkers from both sides and the first attackers, types 1, 4, 6
    # (3 becomes 1, 5 becomes 4 here). Message 72: some of them fire back.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST, WEST, ROW_END, ROW_AIM),
         script=start(1, message=2) + [
        (7, 0, 2),                   # wait 2 s
        (6, 1, 2, 0, 1, 1, WALK, 0),  # 2 x type 1: north gate -> south gate
        (7, 0, 4),                   # wait 4 s
        (6, 5, 2, 2, 3, 3, WALK, 0),  # 2 x type 4: east gate -> west gate
        (7, 0, 4),                   # wait 4 s
        (6, 6, 2, 4, 5, 4, ATTACK, 0),  # 2 x type 6 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 3, 2, 1, 0, 0, WALK, 0),  # 2 x type 1: south gate -> north gate
    ] + END),
    # Level 4 (index 3, also the demo level): four walking pairs, types 1 and 3 (2, 4, 5
    # become 3 here), one attacking pair of type 6; the beam jumps on. No message.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST, WEST, EAST2, WEST2, ROW_END, ROW_AIM),
         script=start(2) + [
        (7, 0, 2),                   # wait 2 s
        (6, 1, 2, 0, 1, 1, WALK, 0),  # 2 x type 1: north gate -> south gate
        (7, 0, 4),                   # wait 4 s
        (6, 2, 2, 2, 3, 3, WALK, 0),  # 2 x type 3: east gate -> west gate
        (7, 0, 4),                   # wait 4 s
        (6, 6, 2, 6, 7, 6, ATTACK, 0),  # 2 x type 6 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 1, 2, 5, 4, 4, WALK, 0),  # 2 x type 1: second west gate -> second east gate
        (7, 0, 4),                   # wait 4 s
        (6, 4, 2, 1, 0, 0, WALK, 0),  # 2 x type 3: south gate -> north gate
    ] + END),
    # Level 5 (index 4): four walking pairs, types 1, 2, 4 (5 becomes 2 here), two attacking
    # pairs, types 6 and 8. No message.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST, WEST, FAR_NORTH, FAR_SOUTH, ROW_END, ROW_AIM),
         script=start(2) + [
        (7, 0, 2),                   # wait 2 s
        (6, 5, 2, 0, 1, 1, WALK, 0),  # 2 x type 2: north gate -> south gate
        (7, 0, 4),                   # wait 4 s
        (6, 4, 2, 2, 3, 3, WALK, 0),  # 2 x type 4: east gate -> west gate
        (7, 0, 4),                   # wait 4 s
        (6, 6, 2, 6, 7, 6, ATTACK, 0),  # 2 x type 6 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 1, 2, 4, 5, 5, WALK, 0),  # 2 x type 1: far north gate -> far south gate
        (7, 0, 4),                   # wait 4 s
        (6, 8, 2, 6, 7, 6, ATTACK, 0),  # 2 x type 8 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 5, 2, 1, 0, 0, WALK, 0),  # 2 x type 2: south gate -> north gate
    ] + END),
    # Level 6 (index 5, the last): five walking pairs, types 3 and 4 (1, 5 become 3, 2
    # becomes 4 here), two attacking pairs, types 6 and 8. Message 75: the last wave.
    dict(map=GROUND, objects=places(NORTH, SOUTH, EAST, WEST, EAST2, WEST2, ROW_END, ROW_AIM),
         script=start(2, message=5) + [
        (7, 0, 2),                   # wait 2 s
        (6, 1, 2, 0, 1, 1, WALK, 0),  # 2 x type 3: north gate -> south gate
        (7, 0, 4),                   # wait 4 s
        (6, 2, 2, 2, 3, 3, WALK, 0),  # 2 x type 4: east gate -> west gate
        (7, 0, 4),                   # wait 4 s
        (6, 6, 2, 6, 7, 6, ATTACK, 0),  # 2 x type 6 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 5, 2, 5, 4, 4, WALK, 0),  # 2 x type 3: second west gate -> second east gate
        (7, 0, 4),                   # wait 4 s
        (6, 8, 2, 6, 7, 6, ATTACK, 0),  # 2 x type 8 attack from the far end of row 8
        (7, 0, 4),                   # wait 4 s
        (6, 2, 2, 1, 0, 0, WALK, 0),  # 2 x type 4: south gate -> north gate
        (7, 0, 4),                   # wait 4 s
        (6, 1, 2, 4, 5, 5, WALK, 0),  # 2 x type 3: second east gate -> second west gate
    ] + END),
]


def game_tables():
    """Tables 8-11 of /db, in the form tools/db.py states."""
    return {
        # 8: escape limits per level [easy, hard]; each level sends more walkers than that
        8: [[2, 1], [3, 2], [3, 2], [4, 3], [4, 3], [5, 4]],
        # 9: actor types [size in 1/13 tile, health]; row 0 is the player
        9: [[8, 8],    # 0 player: an enemy shot takes 4, a touch 2
            [8, 1],    # 1
            [8, 1],    # 2
            [8, 2],    # 3
            [8, 2],    # 4
            [8, 2],    # 5
            [9, 2],    # 6 attacker
            [10, 3],   # 7 (no level sends it)
            [10, 3]],  # 8 heavy attacker
        # 10: combo multiplier x10 for combo 0..10
        10: [[10], [10], [10], [10], [15], [15], [20], [20], [25], [25], [30]],
        # 11: weapons, row = object type - 62 [flags, fire delay, shot size, kill score]
        11: [[10, 3, 5, 100],  # 0 beam (object 62): damages, stops at the first hit
             [0, 1, 1, 0],     # 1 object 63: no level hands it out
             [0, 1, 1, 0],     # 2 fires nothing
             [0, 1, 1, 0],     # 3 fires nothing
             [0, 1, 1, 0],     # 4 object 66: no level hands it out
             [10, 1, 2, 0]],   # 5 enemy shot (object 67): damages, gone on hit
    }


def block(level):
    tiles = b''.join(bytes(int(c) for c in row) for row in level['map'])
    objects = b''.join(bytes(o) for o in level['objects'])
    script = b''.join(bytes(v & 0xff for v in step) for step in level['script'])
    assert len(level['map']) * len(level['map'][0]) <= 289 and len(script) <= 800
    return (u8(len(level['map'][0])) + u8(len(level['map'])) + tiles
            + u8(len(level['objects'])) + objects + s32(len(script)) + script)


def files():
    out = b''
    for level in LEVELS:
        data = block(level)
        out += u16(len(data)) + data
    return {'levels': out + u16(0)}
