#!/usr/bin/env python3
"""Writes src/main/resources/simsui.bin (resource 30), as GameCanvas.loadResourceTable reads it:

  byte layoutCount; per layout: byte pairCount, then pairCount x (byte kind, short argument)
  byte groupCount;  per group:  short image (resource index), int group mask

A layout's id is its row index. MenuList.layoutRows paints the (kind, argument) pairs;
GameCanvas.loadStepWith / loadAllWith / unloadGroup load and drop the images of the groups
whose mask meets theirs (GfxUtil.loadSprite takes the image's resource index).
Run from the project root: python3 tools/uidata.py
"""
import struct

# layout kinds (MenuList.paintItem)
FRAME, FRAME_PAGE, FRAME_PATCH = 1, 2, 4   # argument: title text id or slot (-1 none)
LEFT, RIGHT, CENTER = 9, 10, 11            # text label of no height; argument: text id or slot
GAP = 15                                   # one text row down
TEXT = 16                                  # prepared text, argument: lines at least
SKILL = 23                                 # GameScreen.drawSkillRow, argument: skill
INSET_X = 25                               # argument: pixels taken off each side
SPACE = 27                                 # argument: pixels down
LIST = 28                                  # paged list (stretches), argument: list mode
SCROLL_TEXT = 29                           # prepared text in a scrolling box
SPACER = 22                                # stretches, argument: weight
TITLE_BAR = 31                             # MenuScreen.paintTitleBar
EVENT = 33                                 # GameScreen.drawEventRow (pending goal)
COST = 35                                  # GameScreen.drawCostRow, argument: row 0..4
STATS = 36                                 # relationship bars of the selected character
PLAYER_TRAITS = 32                         # the player's traits
TRAITS = 37                                # traits of the selected character
ICON_BOX = 21                              # framed text box, argument: text id or slot
BACKGROUND = 19

# MenuList.setIconSlot(k, id) is read by layouts as id -13 - k
S0, S1, S2, S3, S4, S5, S6, S7, S8, S9 = range(-13, -23, -1)

# label texts that only these layouts name (see en/texts.txt)
PAY, BOSS, PERKS, MOOD, DAY, SPENT, BUY, SELL, OWNED, AMOUNT, TOTAL = 473, 950, 951, 952, 953, 954, 955, 956, 957, 958, 959

def row(label, value):
    return [(LEFT, label), (RIGHT, value), (GAP, 0)]

def line(value, kind=CENTER):
    return [(kind, value), (GAP, 0)]

LAYOUTS = {
    # loading screen background (GameCanvas.drawScreen): "Loading" in the middle
    0: [(SPACER, 1), (CENTER, 33), (GAP, 0), (SPACER, 1)],
    # scrolling text box (MenuList.paintBottom): title slot 0, text from setCursorLimit
    1: [(FRAME_PATCH, S0), (INSET_X, -5), (SCROLL_TEXT, 0)],
    # fixed text box (MenuList.paintTop): title slot 0, text from moveCursor
    2: [(INSET_X, 4), (FRAME, S0), (TEXT, 1)],
    # goals collection (MenuList.paintHeader, front end): counters in slots 1 and 2, list mode 2
    3: [(FRAME, 104)] + row(S1, S2) + [(LIST, 2)],
    # front end main menu: title bar and the profile list (MenuScreen list mode 0)
    4: [(TITLE_BAR, 0), (LIST, 0)],
    # career page without a job (title slot 1)
    5: [(FRAME_PAGE, S1), (GAP, 0)] + line(492) + [(SPACER, 1)],
    # career page with a job: job, position, pay, boss, days, hours, perks
    6: [(FRAME_PAGE, S1)] + line(S2) + line(S3) + row(PAY, S4) + row(BOSS, S6)
       + line(S7, LEFT) + line(S8, LEFT) + row(PERKS, S9) + [(SPACER, 1)],
    # front end new character: title bar, looks and traits (MenuScreen list mode 1), then the
    # traits taken (kind 32, the player's trait slots)
    7: [(TITLE_BAR, 0), (LIST, 1), (PLAYER_TRAITS, 0)],
    # job offer (GameScreen mode 10): as 6 without perks, with the question below
    8: [(FRAME_PAGE, S1)] + line(S2) + line(S3) + row(PAY, S4) + row(BOSS, S6)
       + line(S7, LEFT) + line(S8, LEFT) + [(SPACE, 4), (TEXT, 1), (SPACER, 1)],
    # front end name entry: title slot 0, prepared hint, the name (slot 1) in a box
    9: [(INSET_X, 4), (FRAME, S0), (TEXT, 1), (SPACE, 4), (ICON_BOX, S1)],
    # needs page: mood, day, money spent, the needs (list mode 7)
    10: [(FRAME_PAGE, 105)] + row(MOOD, S1) + row(DAY, S2) + row(SPENT, S3) + [(LIST, 7)],
    # goals page: message, pending goal, the active goals (list mode 8)
    11: [(FRAME_PAGE, 104), (TEXT, 1), (EVENT, 0), (SPACE, 8), (LIST, 8)],
    # inventory page: owned items (list mode 5)
    12: [(FRAME_PAGE, 108), (LIST, 5)],
    # items found on an outing (a page of its own): message and up to five item rows
    13: [(FRAME, 711), (TEXT, 1)] + [(COST, i) for i in range(5)] + [(SPACER, 1)],
    # recipe page (below a caption): result item in slot 1, ingredients (list mode 6)
    14: [(FRAME, S1), (LIST, 6)],
    # relationships page: characters (list mode 3)
    15: [(FRAME_PAGE, 102), (LIST, 3)],
    # one character (below a caption): name, home and job, relationship bars, traits
    16: [(FRAME, S1), (LEFT, S2), (RIGHT, S3), (GAP, 0), (STATS, 0), (TRAITS, 0), (SPACER, 1)],
    # chapter page: player name and chapter, the chapter's goals (list mode 4)
    17: [(FRAME_PAGE, 106)] + row(S1, S2) + [(LIST, 4)],
    # skills page
    18: [(FRAME_PAGE, 103), (SKILL, 0), (SPACE, 2), (SKILL, 1), (SPACE, 2), (SKILL, 2),
         (SPACE, 2), (SKILL, 3), (SPACER, 1)],
    # front end language choice: background, title slot 0 in the middle
    19: [(BACKGROUND, 0), (SPACER, 1)] + line(S0) + [(SPACER, 2)],
    # message with one value row (after work, job requirement): title slot 1, row slots 2/3
    21: [(INSET_X, 4), (FRAME, S1), (TEXT, 1)] + row(S2, S3),
    # as 21 with a second row, slots 4/5
    22: [(INSET_X, 4), (FRAME, S1), (TEXT, 1)] + row(S2, S3) + row(S4, S5),
    # shop: name, items for sale (list mode 9), prices, owned, amount, total
    23: [(FRAME, S1), (LIST, 9)] + row(BUY, S2) + row(SELL, S3) + row(OWNED, S4)
        + row(AMOUNT, S5) + row(TOTAL, S6),
    # new goal offered: message and the goal
    24: [(INSET_X, 4), (FRAME, 104), (TEXT, 1), (EVENT, 0)],
}

# group masks: who loads them
UI = 1                      # GameCanvas constructor, loadAll(1)
FRONT, CREATE = 2, 4        # front end art
GAME, HOUSE, TOWN = 8, 16, 32   # GameScreen loading: 8|16 on a lot, 8|32 on the town map
MALE_FRONT, FEMALE_FRONT = 64, 128      # front end character preview (full body)
FEMALE, MALE = 256, 512     # characters on the map, one palette slot each
PLAYER_M, PLAYER_F = 4096, 8192         # the player's extra images, slot 0
HAIR = 16384                # hair (GameScreen loads it by id; this mask drops it with the character)
PAGE_M, PAGE_F = 32768, 65536           # the character shown on menu page 9, slot 1
TOWN_BY_ID = 131072         # town map people and cars (loaded by id into four slots)

GROUPS = [
    (52, UI), (11, UI), (10, UI), (4, UI),  # ui_elements, hud_icons_small, hud_icons_action_queue, effects
    (47, FRONT),                            # splash_bg_01
    (17, CREATE), (51, CREATE),             # menu_create_sim, ui_cas
    (32, GAME),                             # sims_effects
    (1, HOUSE), (5, HOUSE), (6, HOUSE), (7, HOUSE), (8, HOUSE), (9, HOUSE),  # walls, home objects, door
    (0, TOWN), (14, TOWN),                  # 2d_reduced_macro, macromap_houses
    (13, TOWN_BY_ID), (15, TOWN_BY_ID),     # town cars and people
    (40, MALE | MALE_FRONT | PLAYER_M | PAGE_M), (41, MALE), (42, MALE),          # male body sheets
    (33, FEMALE | FEMALE_FRONT | PLAYER_F | PAGE_F), (34, FEMALE), (35, FEMALE),  # female body sheets
] + [(i, HAIR) for i in list(range(43, 47)) + list(range(36, 40))]  # hair sheets, dropped with the character


def build():
    out = bytearray()
    count = max(LAYOUTS) + 1            # ids no screen paints are empty rows
    out += struct.pack(">b", count)
    for i in range(count):
        pairs = LAYOUTS.get(i, [])
        out += struct.pack(">b", len(pairs))
        for kind, arg in pairs:
            out += struct.pack(">bh", kind, arg)
    out += struct.pack(">b", len(GROUPS))
    for image, mask in GROUPS:
        out += struct.pack(">hi", image, mask)
    return bytes(out)


if __name__ == "__main__":
    with open("src/main/resources/simsui.bin", "wb") as f:
        f.write(build())
