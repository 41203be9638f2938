"""/db: the screen flow (tables 0-4), the load masks (5-7) and the game tables (8-11).

Layout (GameMidlet.loadDatabase): 3 ignored bytes, table count, then per table: column count,
one width byte per column, u16 row count, the values row-major, each `width` bytes big-endian
(the first byte keeps its sign).

Tables 8-11 come from levels.game_tables(), which returns {8: rows, 9: rows, 10: rows, 11: rows},
each row a list of ints in the columns below (widths in bytes; a 1-byte value is -128..127):
   8 escape limits, one row per level 0..5          [easy, hard]                         1, 1
   9 actor types, one row per type 0, 1, ...        [size in 1/13 tile, health]          1, 1
  10 combo multipliers x10, rows for combo 0..10    [multiplier x10]                     1
  11 weapons, row = object type - 62                [flags (2 damages, 8 removed on hit),
                                                     fire delay (>= 1), shot size, kill score]  1, 1, 1, 2

The screen flow, for the string files (labels are string 14 + action; the title is drawn by
drawScreen, the body is the scroll text: 0 = the screen's getScreenText(), else string 60 + text):

 screen  what                           title / body strings         actions (label string) -> result
  1  blank while exiting                -                            timeout -> exit
  2  main menu                          logo; 108 in demo mode       list 20 Continue(34) 21 New game(35)
                                                                     23 Options(37) 28 Help(42) 31 About(45)
                                                                     34 More games(48, shown as GameLinkName-xx)
                                                                     38 How to play(52); 9 Select(23), 12 Exit(26)
  3  sound question                     11                           6 Yes(20) -> 2 sound on, 7 No(21) -> 2 sound off
  4  loading (after the splash)         -                            loaded -> 13
  5  about title card                   45                           timeout or any key -> 6
  6  about                              45 / 65 ({0} = MIDlet-Version)  10 Back(24) -> 2
  7  splash image                       -                            loaded -> 4
  8  help topics (rows 66, 67, 68)      42                           9 Select -> 9, 10 Back -> 2
  9  help topic                         66+row / 58+row              10 Back -> 8
 10  pause, over the game               0                            list 24 Resume(38) 25 Restart level(39)
                                                                     26 Sound {0}(40; {0} = 106 On / 107 Off)
                                                                     28 Help(42) 29 Main menu(43) 30 Exit(44);
                                                                     9 Select, 10 Back -> 33
 11  help topics, from the pause        42                           9 Select -> 12, 10 Back -> 10
 12  help topic, from the pause         66+row / 58+row              10 Back -> 11
 13  loading                            1                            loaded -> 3
 14  reset progress?                    79                           6 Yes -> 16, 7 No -> 15
 15  options                            37                           list 26 Sound {0}(40) 32 Difficulty(46, once
                                                                     hard is unlocked) 33 Reset progress(47);
                                                                     9 Select, 10 Back -> 17
 16  resetting progress                 37                           loaded -> 15
 17  saving options                     1                            loaded -> 2
 18  leaving more games                 1                            loaded -> 2
 19  loading the level                  5                            loaded -> 20
 20  loading the level                  2 ({0} = 105 "Level {0}")    loaded -> 21
 21  loading the level                  3 ({0} = 105 "Level {0}")    loaded -> 45
 22  leaving the level                  5                            loaded -> 2
 23  saving the level's result          1                            loaded -> 37
 24  exit?                              12                           6 Yes -> exit (44 first in demo), 7 No -> back
 25  boot (not drawn)                   -                            timeout -> 46 if a language menu is needed, else 7
 26  how to play title card             4                            timeout or any key -> 27
 27  how to play, page 1                4 / 61                       14 More(28) -> 28, 10 Back -> 2
 28  how to play, page 2                4 / 62                       10 Back -> 27
 29  how to play, page 1 (new game)     4 / 0=61                     0 Continue(14) -> 30, 13 Skip(27) -> 32
 30  how to play, page 2 (new game)     4 / 62                       0 Continue -> 32, 13 Skip -> 32
 31  difficulty                         101                          list 42 Easy(56) 43 Hard(57) -> 15;
                                                                     9 Select, 10 Back -> 15
 32  level select (left/right)          105, 80 ({0} best, {1} = 81 star)  9 Select -> 19 (unlocked only), 10 Back -> 2
 33  the game                           -                            17 Pause(31) -> 10; level over -> 23;
                                                                     in-game text -> 36
 34  quit to the main menu?             63                           6 Yes -> 22, 7 No -> 10
 35  restart the level?                 64                           6 Yes -> 19, 7 No -> 10
 36  in-game text                       the script's message 70+n    0 Continue -> 33
 37  results                            103 won / 104 failed / 82    0 Continue -> 38, 41, 42, 43, 39 or 40;
                                                                     12 Exit -> 44 (demo only)
 38  new high score                     100, 84 ({0} score)          0 Continue -> 41, 42, 43, 39 or 40
 39  level complete menu                103                          list 39 Next level(53, not after level 6)
                                                                     41 Main menu(55); 9 Select
 40  level failed menu                  104                          list 40 Retry(54) 41 Main menu(55); 9 Select
 41  hard difficulty unlocked           - / 0=71                     0 Continue -> 42, 43, 39 or 40
 42  all levels done                    100 / 0=102                    0 Continue -> 43, 39 or 40
 43  demo over                          9, 10, 108, 109              15 Menu(29) -> 2, 12 Exit -> 44
 44  demo exit                          9, 10, 111, 110              12 Exit -> exit
 45  level intro, over the game         - / 99                       0 Continue -> 33
 46  language menu (built-in names)     -                            Select -> 7, Exit -> exit
 47  loading more games                 1                            loaded -> 48
 48  more games (/advertisement.png)    -                            10 Back -> 18
"""
import levels
from pack import u8, u16, s32

# Special actions (GameMidlet.executeAction callers).
TIMEOUT, ANY_KEY, LOADED, BOOTED, LEVEL_OVER, GAME_TEXT = 57, 58, 59, 60, 64, 65

# Actions the screens offer (screenActionMasks in initScreenFlags) and their slots (table 1):
# 1 right soft key, 2 list entry, 5 left soft key and fire. Any other action: slot 0, never used.
LEFT, RIGHT, LIST = 5, 1, 2
CONTINUE, YES, NO, SELECT, BACK, EXIT, SKIP, MORE, MENU, PAUSE = 0, 6, 7, 9, 10, 12, 13, 14, 15, 17
CONTINUE_GAME, NEW_GAME, OPTIONS, RESUME, RESTART, SOUND = 20, 21, 23, 24, 25, 26
HELP, MAIN_MENU, EXIT_ENTRY, ABOUT, DIFFICULTY, RESET, MORE_GAMES = 28, 29, 30, 31, 32, 33, 34
HOW_TO_PLAY, NEXT_LEVEL, RETRY, TO_MENU, EASY, HARD = 38, 39, 40, 41, 42, 43
LANG_SELECT, LANG_EXIT = 55, 56  # the language menu's own Select / Exit

SLOTS = {
    CONTINUE: LEFT, YES: LEFT, NO: RIGHT, SELECT: LEFT, BACK: RIGHT, EXIT: RIGHT, SKIP: RIGHT,
    MORE: LEFT,  # also the scroll text's "more" while its text has further pages
    MENU: LEFT, PAUSE: RIGHT,  # the pause is on the right: in the game fire shoots
    LANG_SELECT: LEFT, LANG_EXIT: RIGHT,
}
for a in (CONTINUE_GAME, NEW_GAME, OPTIONS, RESUME, RESTART, SOUND, HELP, MAIN_MENU, EXIT_ENTRY,
          ABOUT, DIFFICULTY, RESET, MORE_GAMES, HOW_TO_PLAY, NEXT_LEVEL, RETRY, TO_MENU, EASY, HARD):
    SLOTS[a] = LIST

# Conditions (conditionMet); NOT inverts.
ALWAYS, LAST_LEVEL, NEW_HIGH_SCORE, LEVEL_UNLOCKED, LEVEL_WON = 1, 2, 3, 4, 5
HARD_OPEN, HARD_JUST_OPENED, DEMO, LANGUAGE_MENU, GAME_LINK = 6, 7, 8, 9, 10
NOT = 0x80

# State actions (runStateAction).
INIT_GAME, MENU_MUSIC, LOAD, LOAD_GC, STOP_MUSIC, CLEAR_SPLASH, LOAD_SAVED = 1, 2, 3, 4, 5, 7, 8
SOUND_ON, SOUND_OFF, TOGGLE_SOUND, RESET_AND_SAVE, SAVE = 9, 10, 12, 13, 14
ENTER_GAME, PLAY, START_LEVEL, LEVEL_RESOURCES = 16, 17, 19, 20
END_LEVEL, PAUSE_CLOCKS, NEXT_LEVEL_STATE, SCORE_LEVEL, LAST_UNLOCKED, PAGE_LEVELS = 21, 22, 23, 24, 26, 27
# PAUSE_CLOCKS (22, GameScreen.pauseClocks()) runs when screen 33 is left for a pause or text screen,
# so game time stands still there; state 16 resumes the clocks on the way back.
DRAW_MAP, LEVEL_MUSIC, SET_EASY, SET_HARD, SAVE_DROP_ADVERT = 28, 29, 30, 31, 35
PICK_LANGUAGE, MOVE_LANGUAGE, LOAD_ADVERT, SILENCE, RESET_WORLD = 37, 38, 39, 40, 41

# Results (applyResult): a screen 1..48, a chain 49+, or these.
EXITS, RUN_SELECTED, CONSUMED, GO_BACK = -1, -2, -3, -4

# Chains (tables 2 and 3): rows (condition, state action, result); the first row whose
# condition holds runs; each ends with an ALWAYS row. A chain result can not be negative.
CHAINS = [
    ('BOOT',    [(LANGUAGE_MENU, 0, 46), (ALWAYS, 0, 7)]),    # initLanguage: evaluated once here
    ('START',   [(ALWAYS, END_LEVEL, 19)]),                   # clocks stopped at 0, then load the level
    ('QUIT',    [(DEMO, 0, 44), (ALWAYS, 0, 1)]),
    ('RESULTS', [(NEW_HIGH_SCORE, 0, 38), (ALWAYS, 0, 'HARD')]),
    ('HARD',    [(HARD_JUST_OPENED, 0, 41), (ALWAYS, 0, 'DONE')]),
    ('DONE',    [(NOT | LEVEL_WON, 0, 'END'), (LAST_LEVEL, 0, 42), (ALWAYS, 0, 'END')]),
    ('END',     [(DEMO, 0, 43), (LEVEL_WON, 0, 39), (ALWAYS, 0, 40)]),
]
CHAIN = {name: 49 + i for i, (name, rows) in enumerate(CHAINS)}

NO_THREAD = 0xff
RUN_LOADING = 0  # GameMidlet.runLoading: fonts, outfits, sounds, string offsets, then BOOTED
SCROLL, CHOOSER = 1, 2  # screen types; scroll text items 0 (middle, under a title), 1 (bottom, over the game)


def screen(per=0, leave=0, enter=0, first=0, animated=0, thread=NO_THREAD, ms=0, kind=0, item=0, text=0,
           options=None):
    """One screen: its state actions (per frame, on leaving, on entering, after the first draw),
    redraw every frame, loader thread, timeout in ms, scroll text, and its options
    {action: result or go(result, state action, condition)}."""
    return dict(per=per, leave=leave, enter=enter, first=first, animated=animated, thread=thread, ms=ms,
                kind=kind, item=item, text=text, options=options or {})


def go(result, state=0, cond=ALWAYS):
    return (cond, state, result)


START = CHAIN['START']

SCREENS = {
    0: screen(),  # before the boot screen
    1: screen(enter=SILENCE, ms=300, options={TIMEOUT: EXITS}),  # blank while exiting
    2: screen(enter=MENU_MUSIC, options={  # main menu
        SELECT: RUN_SELECTED, EXIT: 24, CONTINUE_GAME: go(START, LAST_UNLOCKED), NEW_GAME: 29,
        OPTIONS: 15, HELP: 8, ABOUT: 5, MORE_GAMES: go(47, cond=GAME_LINK), HOW_TO_PLAY: 26}),
    3: screen(options={YES: go(2, SOUND_ON), NO: go(2, SOUND_OFF)}),  # sound question
    4: screen(enter=INIT_GAME, per=LOAD_SAVED, animated=1, options={LOADED: 13}),
    5: screen(ms=1500, options={TIMEOUT: 6, ANY_KEY: 6}),  # about title card
    6: screen(kind=SCROLL, options={BACK: 2}),  # about: version
    7: screen(leave=CLEAR_SPLASH, thread=RUN_LOADING, options={BOOTED: 4}),  # splash
    8: screen(kind=CHOOSER, options={SELECT: 9, BACK: GO_BACK}),  # help topics
    9: screen(kind=SCROLL, options={BACK: GO_BACK}),  # help topic
    10: screen(options={  # pause
        SELECT: RUN_SELECTED, BACK: 33, RESUME: 33, RESTART: 35, SOUND: go(CONSUMED, TOGGLE_SOUND),
        HELP: 11, MAIN_MENU: 34, EXIT_ENTRY: 24}),
    11: screen(kind=CHOOSER, options={SELECT: 12, BACK: GO_BACK}),  # help topics from the pause
    12: screen(kind=SCROLL, item=1, options={BACK: GO_BACK}),  # help topic from the pause
    13: screen(per=LOAD, animated=1, options={LOADED: 3}),
    14: screen(options={YES: 16, NO: GO_BACK}),  # reset progress?
    15: screen(options={  # options
        SELECT: RUN_SELECTED, BACK: 17, SOUND: go(CONSUMED, TOGGLE_SOUND),
        DIFFICULTY: go(31, cond=HARD_OPEN), RESET: 14}),
    16: screen(per=RESET_AND_SAVE, animated=1, options={LOADED: 15}),
    17: screen(per=SAVE, animated=1, options={LOADED: 2}),  # options saved
    18: screen(per=SAVE_DROP_ADVERT, animated=1, options={LOADED: 2}),  # after more games
    19: screen(enter=RESET_WORLD, per=START_LEVEL, animated=1, options={LOADED: 20}),
    20: screen(enter=DRAW_MAP, per=LEVEL_RESOURCES, animated=1, options={LOADED: 21}),
    21: screen(per=LEVEL_RESOURCES, animated=1, options={LOADED: 45}),
    22: screen(per=LOAD_GC, animated=1, options={LOADED: 2}),  # level left for the main menu
    23: screen(enter=STOP_MUSIC, per=SAVE, animated=1, options={LOADED: 37}),  # level over: save
    24: screen(options={YES: CHAIN['QUIT'], NO: GO_BACK}),  # exit?
    25: screen(ms=100, options={TIMEOUT: CHAIN['BOOT']}),  # boot, not drawn
    26: screen(ms=1500, options={TIMEOUT: 27, ANY_KEY: 27}),  # how to play title card
    27: screen(kind=SCROLL, text=1, options={MORE: 28, BACK: 2}),  # how to play, from the menu
    28: screen(kind=SCROLL, text=2, options={BACK: 27}),
    29: screen(kind=SCROLL, text=0, options={CONTINUE: 30, SKIP: 32}),  # how to play, new game
    30: screen(kind=SCROLL, text=2, options={CONTINUE: 32, SKIP: 32}),
    31: screen(options={  # difficulty
        SELECT: RUN_SELECTED, BACK: GO_BACK, EASY: go(GO_BACK, SET_EASY), HARD: go(GO_BACK, SET_HARD)}),
    32: screen(kind=CHOOSER, per=PAGE_LEVELS, options={  # level select
        SELECT: go(START, cond=LEVEL_UNLOCKED), BACK: 2}),
    33: screen(enter=ENTER_GAME, leave=PAUSE_CLOCKS, per=PLAY, animated=1, options={  # the game
        PAUSE: 10, LEVEL_OVER: go(23, SCORE_LEVEL), GAME_TEXT: 36}),
    34: screen(kind=SCROLL, item=1, text=3, options={YES: 22, NO: GO_BACK}),  # quit to the menu?
    35: screen(kind=SCROLL, item=1, text=4, options={YES: START, NO: GO_BACK}),  # restart?
    36: screen(kind=SCROLL, item=1, options={CONTINUE: 33}),  # in-game text
    37: screen(kind=SCROLL, options={CONTINUE: CHAIN['RESULTS'], EXIT: go(44, cond=DEMO)}),  # results
    38: screen(options={CONTINUE: CHAIN['HARD']}),  # new high score
    39: screen(options={  # level complete
        SELECT: RUN_SELECTED, NEXT_LEVEL: go(19, NEXT_LEVEL_STATE, NOT | LAST_LEVEL), TO_MENU: 2}),
    40: screen(options={SELECT: RUN_SELECTED, RETRY: START, TO_MENU: 2}),  # level failed
    41: screen(kind=SCROLL, text=0, options={CONTINUE: CHAIN['DONE']}),  # hard unlocked
    42: screen(kind=SCROLL, text=0, options={CONTINUE: CHAIN['END']}),  # all levels done
    43: screen(kind=SCROLL, options={MENU: 2, EXIT: 44}),  # demo over
    44: screen(kind=SCROLL, options={EXIT: 1}),  # demo exit
    45: screen(kind=SCROLL, item=1, first=LEVEL_MUSIC, options={CONTINUE: 33}),  # level intro
    46: screen(per=MOVE_LANGUAGE, options={LANG_SELECT: go(7, PICK_LANGUAGE), LANG_EXIT: EXITS}),
    47: screen(per=LOAD_ADVERT, animated=1, options={LOADED: 48}),
    48: screen(options={BACK: 18}),  # more games
}

ALWAYS_LOADED = -1  # byte 0xff: every load mask bit, so each string, outfit and sound loads once and stays


def table(widths, rows):
    out = u8(len(widths)) + b''.join(u8(w) for w in widths) + u16(len(rows))
    for row in rows:
        assert len(row) == len(widths), row
        for w, v in zip(widths, row):
            assert -(1 << 8 * w - 1) <= v < 1 << 8 * w - 1, (row, v)
            out += {1: u8, 2: u16, 4: s32}[w](v)
    return out


def option_value(value):
    cond, state, result = value if isinstance(value, tuple) else go(value)
    return cond | state << 8 | result << 16


def db():
    screens, options = [], []
    for n in range(49):
        s = SCREENS[n]
        screens.append([s['per'] | s['leave'] << 8 | s['enter'] << 16 | s['first'] << 24,
                        s['animated'] | s['thread'] << 8 | s['ms'] << 16,
                        s['kind'] | s['item'] << 8 | s['text'] << 16])
        for action, value in s['options'].items():
            options.append([n | action << 16, option_value(value)])
    heads, links = [], []
    for name, rows in CHAINS:
        heads.append([len(links)])
        for cond, state, result in rows:
            result = CHAIN.get(result, result)
            assert result >= 0, name  # runChain reads the result unsigned
            links.append([option_value((cond, state, result))])
    game = levels.game_tables()
    tables = [
        table((4, 4, 4), screens),
        table((1,), [[SLOTS.get(a, 0)] for a in range(57)]),
        table((1,), heads),
        table((4,), links),
        table((4, 4), options),
        table((1,), [[ALWAYS_LOADED]] * 112),  # strings
        table((1,), [[ALWAYS_LOADED]] * 35),   # outfits
        table((1,), [[ALWAYS_LOADED]] * 10),   # sounds
        table((1, 1), game[8]),
        table((1, 1), game[9]),
        table((1,), game[10]),
        table((1, 1, 1, 2), game[11]),
    ]
    return bytes(3) + u8(len(tables)) + b''.join(tables)


def files():
    return {'db': db()}
