#!/usr/bin/env python3
"""Writes the world and household tables into src/main/resources, each in the layout its
reader takes field by field (big-endian java.io.DataInput; counts are signed bytes unless said):

  simsdata.bin   (res 28)  Npc.loadTables        13 tables, see write_simsdata
  simsworld.bin  (res 31)  Bounds.loadTileData   object kinds, facing table, pose pairs, tile
                                                 layers, items, recipes
  simshouses.bin (res 29)  Bounds.loadLayerData  houses: rooms, openings, object slots
  simscolors.bin (res 27)  Bounds.loadColorTables palettes and appearance tables

Text ids from 1000 and animation ids from 132 are named here; with --lists the ids are also
appended to /tmp/data-texts.tsv and /tmp/data-sprites.tsv for the texts and sprites.
Run from the project root: python3 tools/gen_world.py
"""
import os
import struct
import sys

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class Out:
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)

    def ubyte(self, v):
        self.b += struct.pack('>B', v)

    def short(self, v):
        self.b += struct.pack('>h', v)

    def int(self, v):
        self.b += struct.pack('>i', v)

    def count(self, items):
        self.byte(len(items))
        return items


FX = 65536          # 16.16 one
NO = -1

# ---------------------------------------------------------------- texts and animations
TEXTS = []          # (id, meaning)
_next_text = [1000]


def T(text, what):
    """A new text id for text; what says where it shows."""
    tid = _next_text[0]
    _next_text[0] += 1
    TEXTS.append((tid, '%s: %s' % (what, text)))
    return tid


# text ids the code itself gives meaning to, named by this data
NO_NAME = 24        # empty: option not listed for characters / no activity line
TXT_COOK = 197      # option 63: opens the list of recipes
TXT_CALL = 201      # option 68: opens the list of characters
TXT_INVITE = 202    # option 69: opens the list of characters
CODE_TEXTS = [(TXT_COOK, 'action name that opens the recipe list: Cook...'),
              (TXT_CALL, 'action name that opens the character list: Call...'),
              (TXT_INVITE, 'action name that opens the character list: Invite over...')]

SPRITES = []        # (id, what)


def A(aid, what):
    SPRITES.append((aid, what))
    return aid


BLANK = 41          # the blank sprite

# ---------------------------------------------------------------- needs (table 4)
HUNGER, ENERGY, BLADDER, HYGIENE, SOCIAL, FUN = range(6)
# name, initial, drift per game minute, want bits (Agent FLAG_MASKS), threshold
METERS = [
    ('Hunger', 75, -0.10, 0x02, 40),
    ('Energy', 75, -0.07, 0x04, 30),
    ('Bladder', 75, -0.14, 0x08, 40),
    ('Hygiene', 75, -0.08, 0x10, 35),
    ('Social', 75, -0.09, 0x00, 30),
    ('Fun', 75, -0.11, 0x40, 35),
]

# ---------------------------------------------------------------- skills (table 0)
COOKING, CLEANING, NATURE, HANDINESS = range(4)
SKILLS = ['Cooking', 'Cleaning', 'Nature', 'Handiness']
SKILL_GAIN = [0.5, 0.34, 0.25, 0.2, 0.17]           # level added per practice, at tier 0..4
TIER_LABELS = ['Novice', 'Beginner', 'Capable', 'Skilled', 'Expert', 'Master']

# ---------------------------------------------------------------- characters (table 9)
# name, type (town palette slot 0..3), counters (0 gender, 1 skin, 2 hair, 3..9 clothes and
# colours), home group (house), flags, info (partner or -1), job, step, traits
PLAYER, ALEX, BELLA, CHRIS, DANA, ELI = range(6)
CHARACTERS = [
    ('You', 0, [0] * 10, 0, 0, NO, NO, 0, [NO] * 5),
    ('Alex', 1, [1, 1, 1, 1, 1, 1, 1, 1, 1, 1], 0, 0, NO, NO, 0, [0, 9, 12]),
    ('Bella', 2, [1, 2, 2, 2, 2, 0, 1, 2, 0, 1], 1, 0, CHRIS, 0, 1, [2, 4, 11]),
    ('Chris', 3, [0, 3, 3, 3, 0, 2, 2, 0, 3, 2], 1, 1, BELLA, NO, 0, [1, 6, 10]),
    ('Dana', 1, [1, 0, 0, 0, 3, 3, 3, 1, 2, 3], 2, 0, NO, 2, 2, [8, 13, 11]),
    ('Eli', 2, [0, 1, 3, 1, 1, 1, 0, 3, 1, 0], 2, 0, NO, NO, 0, [3, 5, 12]),
]

# ---------------------------------------------------------------- jobs (table 1)
MON, TUE, WED, THU, FRI, SAT, SUN = 4, 8, 16, 32, 64, 128, 256      # Npc.dayFlags, day 0..6
WEEKDAYS = MON | TUE | WED | THU | FRI
EXTRA_A, EXTRA_B = 1, 2                                              # Npc.extraMasks
M_COOK, M_NATURE, M_STREAK, M_FRIENDS, M_HANDY = 0, 1, 2, 3, 5       # Npc.getMetric
NONE = (NO, 0)
# name, boss, description, steps: (title, pay, days, start hhmm, end hhmm, req1, req2)
JOBS = [
    ('Culinary', BELLA, 'Cook for the town diner. Cooking skill helps you rise.', [
        ('Dishwasher', 60, WEEKDAYS, 900, 1500, NONE, NONE),
        ('Line Cook', 95, WEEKDAYS, 1000, 1700, (M_COOK, 1), NONE),
        ('Sous Chef', 150, MON | TUE | WED | THU | SAT, 1100, 1900, (M_COOK, 2), (M_STREAK, 3)),
        ('Head Chef', 240, TUE | WED | THU | FRI | SAT, 1200, 2000, (M_COOK, 4), NONE)]),
    ('Business', CHRIS, 'Office work in the town centre. Friends open doors.', [
        ('Office Assistant', 70, WEEKDAYS, 900, 1700, NONE, NONE),
        ('Clerk', 110, WEEKDAYS | EXTRA_A, 900, 1700, (M_FRIENDS, 1), NONE),
        ('Manager', 180, WEEKDAYS, 900, 1800, (M_FRIENDS, 2), (M_STREAK, 3)),
        ('Executive', 300, MON | TUE | WED | THU, 1000, 1800, (M_FRIENDS, 3), NONE)]),
    ('Science', DANA, 'Research at the lab. Nature and handiness count.', [
        ('Lab Assistant', 80, WEEKDAYS, 800, 1600, NONE, NONE),
        ('Technician', 130, WEEKDAYS, 800, 1600, (M_HANDY, 1), NONE),
        ('Researcher', 210, MON | TUE | WED | THU | EXTRA_B, 900, 1700, (M_NATURE, 1), (M_HANDY, 2))]),
    ('Service', ELI, 'Keep the town clean and running.', [
        ('Janitor', 50, WEEKDAYS | SAT, 1500, 2200, NONE, NONE),
        ('Caretaker', 85, WEEKDAYS | SAT, 1500, 2200, (M_STREAK, 2), NONE),
        ('Facility Manager', 140, WEEKDAYS, 1400, 2100, (M_HANDY, 2), NONE)]),
    # the last job is only offered with the bonus unlocked (Npc.countJobs)
    ('Music', ALEX, 'Play in the town band.', [
        ('Busker', 70, FRI | SAT | SUN, 1800, 2300, NONE, NONE),
        ('Band Member', 160, FRI | SAT | SUN, 1900, 2330, (M_FRIENDS, 2), NONE)]),
]

# ---------------------------------------------------------------- goals (tables 2, 3, 5)
CH1, CH2, CH3, HIDDEN = 1, 2, 4, 8      # chapter bits; HIDDEN = never offered as a new goal
# id: (name, chapter bits); comment = what completes it in the code
GOALS = [
    ('Go on an outing', CH1),                     # 0 Npc.performActivities
    ('Cook a meal', CH1),                         # 1 Agent phase 12
    ('Improve your cooking', CH1),                # 2 GameScreen.raiseSkill(0)
    ('Improve your nature skill', HIDDEN),        # 3 skill 2 rises in no action
    ('Improve your cleaning', CH2),               # 4 raiseSkill(1)
    ('Improve your handiness', CH2),              # 5 raiseSkill(3)
    ('Meet someone new', CH1),                    # 6 first meeting
    ('Make a friend', CH1),                       # 7 state with type 0x10 reached
    ('Fall in love', CH2),                        # 8 state with type 4 reached
    ('Make a close friend', CH2),                 # 9 state with type 8 reached
    ('Win a heart', CH2),                         # 10 reaction 7 to the player
    ('Lift someone\'s mood', CH1),                # 11 disposition 1, 2 or 8
    ('Make someone flirty', CH2),                 # 12 disposition 2
    ('Make someone laugh', CH1),                  # 13 disposition 1
    ('Get a job', CH1),                           # 14 GameScreen job taken
    ('Turn something on', CH1),                   # 15 Agent phase 14
    ('Collect a recipe', CH1),                    # 16 a 0x400 item gained
    ('Cook something at home', CH1),              # 17 Agent phase 12
    ('Make a salad', CH2),                        # 18 recipe 0 cooked
    ('Bake a berry pie', CH3),                    # 19 recipe 3 cooked
    ('Watch TV', CH1),                            # 20 Agent phase 23 / sofa
    ('Sleep over at a friend\'s', CH3),           # 21 phase 20 away
    ('Shower at a friend\'s', CH3),               # 22 phase 17 away
    ('Use a friend\'s bathroom', CH2),            # 23 phase 18 away
    ('Save 1000', CH1),                           # 24 money >= 1000
    ('Eat well for three days', HIDDEN),          # 25 tracked (effect 1 absent)
    ('Stay clean for three days', HIDDEN),        # 26 tracked (effect 7 absent)
    ('Stay rested for three days', HIDDEN),       # 27 tracked (effect 4 absent)
    ('Meet everyone in town', CH2),               # 28 nobody left in state 0
    ('Make someone jealous', CH3),                # 29 event 14 from the player
    ('Sleep in three homes', CH3),                # 30 Npc.markGroup 512/1024
    ('Play a game with someone', CH2),            # 31 interaction 34
    ('Get a promotion', CH2),                     # 32 higher step of the same job
    ('Reach the top of a career', CH3),           # 33 top step
    ('Use every bathroom in a home', CH3),        # 34 markGroup flag 4
    ('Shower in every home', HIDDEN),             # 35 markGroup flag 8
    ('Make five people laugh', CH3),              # 36 flag 128 on five
    ('High-five three people', CH3),              # 37 flag 256 on three
    ('Three romances', HIDDEN),                   # 38 three in a type-4 state
    ('A busy social day', HIDDEN),                # 39 eight interactions in a day
    ('Save 5000', CH3),                           # 40 money >= 5000
    ('Everyone likes you', HIDDEN),               # 41 all in a type-1 state
    ('Everyone dislikes you', HIDDEN),            # 42 all in a type-2 state
    ('Charm five people', HIDDEN),                # 43 flag 64 on five
    ('Master nature', HIDDEN),                    # 44 skill 2 at 5
    ('Master handiness', CH3),                    # 45 skill 3 at 5
    ('Master cooking', CH3),                      # 46 skill 0 at 5
    ('Master cleaning', CH3),                     # 47 skill 1 at 5
]
CHAPTERS = [('Chapter 1: Settling In', 3, CH1), ('Chapter 2: Making Friends', 7, CH2),
            ('Chapter 3: Making It', 14, CH3)]        # name, days (not read), goal bits
TRACKED = [25, 26, 27]                                 # trackers 0..2 (table 5)

# ---------------------------------------------------------------- moods (table 6)
# mood axes 0..3 (Npc.traitTotals): body, energy, company, amusement
TYPE_ALERT, TYPE_TIMED, TYPE_MANUAL = 1, 2, 8
# name, duration s, follow-up, tracker, type, limits (meter, +above/-below), axes, rate deltas.
# A follow-up replaces a mood once its duration has run, so only timed moods could have one.
MOODS = [
    ('Well Fed', 0, NO, NO, 0, [(HUNGER, 80)], [(0, 20)], [(HUNGER, 0.5)]),              # 0
    ('Hungry', 0, NO, 0, TYPE_ALERT, [(HUNGER, -30)], [(0, -30)], []),                   # 1
    ('Starving', 240, NO, NO, TYPE_ALERT | TYPE_TIMED, [(HUNGER, -5)], [(0, -80)], []),  # 2
    ('Energized', 0, NO, NO, 0, [(ENERGY, 80)], [(1, 20)], [(ENERGY, 0.5)]),             # 3
    ('Tired', 0, NO, 2, TYPE_ALERT, [(ENERGY, -30)], [(1, -30)], []),                    # 4
    ('Exhausted', 120, NO, NO, TYPE_ALERT | TYPE_TIMED, [(ENERGY, -8)], [(1, -70)], []),  # 5
    ('Fresh', 0, NO, NO, 0, [(HYGIENE, 80)], [(0, 15)], []),                             # 6
    ('Smelly', 0, NO, 1, TYPE_ALERT, [(HYGIENE, -20)], [(2, -30)], []),                  # 7
    ('Desperate', 30, NO, NO, TYPE_ALERT | TYPE_TIMED, [(BLADDER, -10)], [(0, -50)], []),  # 8
    # the six mood slots are all taken when the four needs above are at their worst, so
    # these two never start (Npc.tick starts a mood into a free slot without checking)
    ('Lonely', 0, NO, NO, TYPE_ALERT | TYPE_MANUAL, [(SOCIAL, -25)], [(2, -30)], []),    # 9
    ('Bored', 0, NO, NO, TYPE_ALERT | TYPE_MANUAL, [(FUN, -25)], [(3, -30)], []),        # 10
]

# ---------------------------------------------------------------- traits (table 7)
# name, trait it replaces
TRAITS = [('Friendly', 1), ('Grumpy', 0), ('Romantic', NO), ('Serious', NO), ('Neat', 5),
          ('Slob', 4), ('Active', 7), ('Lazy', 6), ('Bookworm', NO), ('Foodie', NO),
          ('Night Owl', 11), ('Early Bird', 10), ('Easygoing', NO), ('Snob', NO)]
GRUMPY, ROMANTIC, SERIOUS = 1, 2, 3
RATINGS = 2         # rating 0 = friendship, rating 1 = romance

# ---------------------------------------------------------------- relationships (table 8)
F_GOOD, F_BAD, F_LOVE, F_CLOSE, F_FRIEND, F_WELCOME = 1, 2, 4, 8, 0x10, 0x20
R_FRIEND, R_LOVE = 0, 1
STRANGER, ACQUAINT, DISLIKED, ENEMY, NEMESIS, FRIEND, GOOD_FRIEND, BEST_FRIEND, \
    ROMANCE, DATING, PARTNER, EX, HOUSEMATE, RIVAL, ENGAGED = range(15)
# label, type flags, marker anim, change title (%0 = name), transitions (target, rating, need)
HEART, SMILE, CLOUD = 138, 139, 140
MARKERS = {HEART: 'marker: heart over a character (romance)', SMILE: 'marker: smile over a character (friendship)',
           CLOUD: 'marker: dark cloud over a character (dislike)'}
STATES = [
    ('Stranger', 0, NO, '%0 is a stranger', []),
    ('Acquaintance', F_GOOD, SMILE, 'You met %0',
     [(FRIEND, R_FRIEND, 10), (DISLIKED, R_FRIEND, -8), (ROMANCE, R_LOVE, 10)]),
    ('Disliked', F_BAD, CLOUD, '%0 dislikes you', [(ACQUAINT, R_FRIEND, 10), (ENEMY, R_FRIEND, -15)]),
    ('Enemy', F_BAD, CLOUD, '%0 is now your enemy', [(DISLIKED, R_FRIEND, 10), (NEMESIS, R_FRIEND, -25)]),
    ('Nemesis', F_BAD | F_CLOSE, CLOUD, '%0 is now your nemesis', [(ENEMY, R_FRIEND, 20)]),
    ('Friend', F_GOOD | F_FRIEND | F_WELCOME, SMILE, '%0 is now your friend',
     [(GOOD_FRIEND, R_FRIEND, 15), (ACQUAINT, R_FRIEND, -10), (ROMANCE, R_LOVE, 10)]),
    ('Good Friend', F_GOOD | F_FRIEND | F_WELCOME | F_CLOSE, SMILE, '%0 is now a good friend',
     [(BEST_FRIEND, R_FRIEND, 20), (FRIEND, R_FRIEND, -10), (ROMANCE, R_LOVE, 10)]),
    ('Best Friend', F_GOOD | F_FRIEND | F_WELCOME | F_CLOSE, SMILE, '%0 is now your best friend',
     [(GOOD_FRIEND, R_FRIEND, -15), (ROMANCE, R_LOVE, 10)]),
    ('Romance', F_GOOD | F_LOVE | F_FRIEND | F_WELCOME, HEART, 'Romance with %0',
     [(DATING, R_LOVE, 15), (FRIEND, R_LOVE, -5)]),
    ('Dating', F_GOOD | F_LOVE | F_FRIEND | F_WELCOME, HEART, 'You are dating %0',
     [(PARTNER, R_LOVE, 25), (EX, R_LOVE, -5)]),
    ('Partner', F_GOOD | F_LOVE | F_FRIEND | F_WELCOME | F_CLOSE, HEART, '%0 is now your partner',
     [(EX, R_LOVE, -5)]),
    ('Ex', F_BAD, CLOUD, '%0 is now your ex', [(ACQUAINT, R_FRIEND, 15)]),
    ('Housemate', F_GOOD | F_WELCOME, NO, '%0 is your housemate', [(FRIEND, R_FRIEND, 10)]),
    ('Rival', F_BAD, CLOUD, '%0 is now your rival', [(ACQUAINT, R_FRIEND, 15)]),
    ('Engaged', F_GOOD | F_LOVE | F_FRIEND | F_WELCOME | F_CLOSE, HEART, 'You are engaged to %0', []),
]

# state bits of a variant's state mask (Npc.findVariant; bit 0 is the complement mark)
SBIT = [2, 4, 32, 1024, 2048, 8, 64, 128, 16, 256, 512, 4096, 8192, 16384, 32768]


def states(*ids):
    m = 0
    for s in ids:
        m |= SBIT[s]
    return m


MET = states(*range(1, 15))
KIND = states(ACQUAINT, FRIEND, GOOD_FRIEND, BEST_FRIEND, ROMANCE, DATING, PARTNER, HOUSEMATE,
              ENGAGED)
CLOSE = states(FRIEND, GOOD_FRIEND, BEST_FRIEND, ROMANCE, DATING, PARTNER, HOUSEMATE, ENGAGED)
LOVE = states(ROMANCE, DATING, PARTNER, ENGAGED)
HOSTILE = states(DISLIKED, ENEMY, NEMESIS, EX, RIVAL)

# ---------------------------------------------------------------- dispositions (table 11)
DISPOSITIONS = ['cheerful', 'amused', 'flirty', 'calm', 'bored', 'annoyed', 'sad', 'angry',
                'inspired']
CHEERFUL, AMUSED, FLIRTY, CALM, BORED, ANNOYED, SAD, ANGRY, INSPIRED = range(9)

# ---------------------------------------------------------------- poses (Agent move states)
STAND, WALK, USE, LIE, SIT, SIT_LOW, STAND_LOW, PERCH, TALK, CHEER, SULK, EAT, WORK = range(13)
POSES = ['stand', 'walk', 'use', 'lie', 'sit', 'sit on toilet', 'stand at toilet',
         'sit (perched)', 'talk', 'cheer', 'sulk', 'eat', 'work with tools']

# ---------------------------------------------------------------- actions (table 12)
# option flag bits (Npc.collectActions, Agent, GameScreen)
CHAR, IDLE, ASLEEP, UNGREETED, GREETED = 1, 2, 4, 8, 0x10
ON, OFF, OPEN, SHUT, WHOLE, CLEAN = 0x20, 0x40, 0x80, 0x100, 0x200, 0x400
BOSS, AWAY, HOME, QUIET, NOREPLY, NOMEET, FIRST = 0x4000, 0x10000, 0x20000, 0x40000, 0x80000, \
    0x200000, 0x400000
# variant flag bits
V_SPECIAL, V_REFUSE = 8, 0x80

# Agent.enterPhase numbers
P_IDLE, P_WALK, P_FACE, P_TURN, P_ALIGN, P_SHOW, P_SHOW2, P_ANIM, P_PARTNER, P_WAIT = range(10)
P_FETCH, P_TALK, P_COOK, P_FOCUS, P_ON, P_OFF, P_EAT, P_WASH, P_TOILET, P_NAP, P_SLEEP, \
    P_FIX, P_TIDY, P_TV, P_WORK, P_INVITE, P_JOBS, P_NOTE = range(10, 28)
P_STAND, P_SIT2, P_SIT, P_PULL, P_SUB3, P_LIE, P_SIT5, P_SUB7, P_PAY, P_GATE, P_FIND, \
    P_SHOP = range(28, 40)


def v(react, friend=0, love=0, fav=NO, gain=0, disp=NO, trait=NO, mask=0, flags=0):
    """One variant: required disposition, trait, state mask, flags, rating gains, favoured
    disposition and its gain, reacting action."""
    return (disp, trait, mask, flags, friend, love, fav, gain, react)


OPTIONS = {}


def opt(oid, name, flags, pose, phases, variants=(), group=NO_NAME, what='action name'):
    assert oid not in OPTIONS, oid
    nid = name if isinstance(name, int) else T(name, what)
    gid = group if isinstance(group, int) else T(group, 'action group')
    OPTIONS[oid] = (nid, gid, flags, pose, list(variants), list(phases))


SOCIAL = 'Socialize'
ROMANTIC_G = 'Romance'
# the idle action and the reactions the code starts
opt(0, NO_NAME, IDLE | QUIET, STAND, [P_IDLE])
opt(2, 'Listen', QUIET, TALK, [P_WALK, P_FACE, P_SHOW])          # partner of a social
opt(4, 'Accident', QUIET, STAND_LOW, [P_SHOW2])                  # started by mood 8
opt(5, NO_NAME, QUIET, TALK, [P_SHOW])                           # reply (Npc.resolveReaction)
opt(6, NO_NAME, QUIET, CHEER, [P_SHOW])                          # reply to option 9
opt(7, NO_NAME, QUIET, CHEER, [P_SHOW])                          # swoon: goal 10
opt(8, NO_NAME, QUIET, SULK, [P_SHOW])                           # put off
opt(17, NO_NAME, QUIET, TALK, [P_FACE, P_SHOW])                  # wave at the player
opt(18, NO_NAME, QUIET, SULK, [P_FACE, P_SHOW])                  # jealous
# what characters hear about (GameScreen.notifyAgent): greeting, door, jealousy
opt(12, NO_NAME, HOME, STAND, [P_IDLE], [v(17, friend=1)])
opt(13, NO_NAME, HOME, STAND, [P_IDLE], [v(17)])
opt(14, NO_NAME, HOME | NOMEET, STAND, [P_IDLE], [v(18, friend=-3, fav=ANGRY, gain=30, mask=MET)])
# socials (bit 1: listed for characters and run with a partner)
TALKS = [P_WALK, P_PARTNER, P_TALK]
opt(20, 'Say hello', CHAR | UNGREETED, TALK, TALKS,
    [v(5, friend=2, fav=CHEERFUL, gain=20)], SOCIAL)
opt(21, 'Chat', CHAR, TALK, TALKS,
    [v(5, friend=3, fav=CHEERFUL, gain=20),
     v(8, friend=1, fav=ANNOYED, gain=10, mask=HOSTILE)], SOCIAL)
opt(22, 'Tell a joke', CHAR, CHEER, TALKS,
    [v(5, friend=2, fav=AMUSED, gain=40),
     v(8, friend=-2, fav=ANNOYED, gain=20, trait=SERIOUS)], SOCIAL)
opt(23, 'Compliment', CHAR | GREETED, TALK, TALKS,
    [v(5, friend=3, love=1, fav=CHEERFUL, gain=30, mask=MET)], SOCIAL)
opt(26, 'Insult', CHAR, SULK, TALKS,
    [v(8, friend=-5, love=-1, fav=ANGRY, gain=40, mask=MET)], SOCIAL)
opt(9, 'Hug', CHAR, CHEER, TALKS,
    [v(5, friend=3, love=1, fav=CHEERFUL, gain=30, mask=CLOSE)], SOCIAL)
opt(50, 'High five', CHAR, CHEER, TALKS,
    [v(5, friend=2, fav=INSPIRED, gain=30, mask=KIND)], SOCIAL)
opt(40, 'Call over', CHAR, TALK, [P_PARTNER, P_TALK],
    [v(5, friend=1, mask=MET)], SOCIAL)
opt(33, 'Dance', CHAR, CHEER, [P_WALK, P_PARTNER, P_SHOW2],
    [v(5, friend=2, love=1, fav=CHEERFUL, gain=30, mask=KIND)], SOCIAL)
opt(34, 'Play a game', CHAR, TALK, [P_WALK, P_PARTNER, P_SHOW2],
    [v(5, friend=2, fav=AMUSED, gain=20, mask=MET),
     v(8, friend=-1, fav=ANNOYED, gain=10, mask=HOSTILE, flags=V_REFUSE)], SOCIAL)
opt(24, 'Flirt', CHAR | GREETED, CHEER, TALKS,
    [v(8, friend=-2, love=-1, fav=ANNOYED, gain=20, mask=MET),
     v(7, friend=1, love=4, fav=FLIRTY, gain=40, mask=KIND)], ROMANTIC_G)
opt(25, 'Kiss', CHAR | GREETED, CHEER, TALKS,
    [v(7, friend=1, love=6, fav=FLIRTY, gain=50, mask=LOVE)], ROMANTIC_G)
opt(41, 'Propose', CHAR | GREETED, CHEER, TALKS,
    [v(7, love=5, fav=CHEERFUL, gain=50, mask=states(DATING, PARTNER), flags=V_SPECIAL)],
    ROMANTIC_G)
opt(42, 'Move in?', CHAR | GREETED, TALK, TALKS,
    [v(5, friend=2, mask=states(BEST_FRIEND, PARTNER, ENGAGED), flags=V_SPECIAL)])
opt(43, 'Move out?', CHAR | AWAY | HOME, TALK, TALKS,
    [v(8, friend=-5, mask=MET, flags=V_SPECIAL)])
opt(48, 'Ask to leave', CHAR | AWAY | NOREPLY, TALK, TALKS, [v(8, friend=-1)])
opt(44, 'Promotion?', CHAR | BOSS, TALK, TALKS,
    [v(5, mask=0, flags=V_SPECIAL | V_REFUSE),
     v(5, friend=1, mask=KIND, flags=V_SPECIAL)], 'Work')
opt(45, 'Quit job', CHAR | BOSS | NOREPLY, TALK, TALKS,
    [v(8, friend=-3, flags=V_SPECIAL)], 'Work')
opt(46, 'Goodnight', CHAR | ASLEEP | NOREPLY, TALK, [P_WALK, P_FACE, P_SHOW], [v(NO)])
# objects (bit 1 clear): listed through each kind's option list
opt(3, 'Take a shower', 0, USE, [P_WALK, P_WASH])
opt(10, 'Sit', 0, SIT, [P_WALK, P_SIT])
opt(11, 'Nap', 0, LIE, [P_WALK, P_LIE, P_NAP, P_STAND])
opt(15, 'Turn off', ON, USE, [P_WALK, P_FACE, P_OFF])
opt(16, 'Turn on', OFF | WHOLE, USE, [P_WALK, P_FACE, P_ON])
opt(19, 'Read', 0, SIT, [P_WALK, P_FACE, P_SHOW2])
opt(51, 'Go here', 0, WALK, [P_WALK])
opt(52, 'Go to town', 0, WALK, [P_WALK, P_FACE])
opt(54, 'Clean', 0, WORK, [P_WALK, P_FACE, P_SHOW2, P_TIDY])
opt(55, 'Repair', 0, WORK, [P_WALK, P_FACE, P_SHOW2, P_FIX])
opt(56, 'Have a snack', 0, EAT, [P_WALK, P_FACE, P_EAT])
opt(57, 'Wash hands', 0, USE, [P_WALK, P_FACE, P_WASH])
opt(58, 'Use the toilet', 0, SIT_LOW, [P_WALK, P_TURN, P_TOILET])
opt(59, 'Use the toilet', 0, STAND_LOW, [P_WALK, P_FACE, P_TOILET])   # 58, standing
opt(60, 'Sleep', 0, LIE, [P_WALK, P_LIE, P_SLEEP, P_STAND])
opt(61, 'Sleep', QUIET, LIE, [P_SLEEP, P_STAND])                       # Agent.boardTarget
opt(62, 'Buy a coffee', 0, EAT, [P_WALK, P_FACE, P_PAY, P_EAT])        # Npc.pointsFor(62)
opt(63, TXT_COOK, WHOLE, USE, [P_WALK, P_FACE, P_COOK, P_EAT])             # arg = recipe
opt(64, 'Look for a job', WHOLE, USE, [P_WALK, P_FACE, P_SHOW, P_JOBS])
opt(66, 'Shop', WHOLE, USE, [P_WALK, P_FACE, P_SHOP])
opt(68, TXT_CALL, WHOLE, TALK, [P_WALK, P_FACE, P_SHOW, P_INVITE])         # arg = character
opt(69, TXT_INVITE, WHOLE, TALK, [P_WALK, P_FACE, P_SHOW, P_INVITE])
opt(70, 'Watch TV', WHOLE, USE, [P_WALK, P_FACE, P_ON, P_TV])
opt(72, 'Sit and watch', 0, SIT, [P_WALK, P_SIT])                      # Agent phase 23
opt(73, 'Mop up', 0, WORK, [P_WALK, P_FACE, P_SHOW2])
opt(74, 'Open the door', 0, USE, [P_WALK, P_FACE])
opt(75, 'Close door', 0, USE, [P_WALK, P_FACE])
opt(76, 'Answer door', QUIET, WALK, [P_WALK, P_FACE])
opt(77, 'Ring the bell', 0, USE, [P_WALK, P_FACE, P_SHOW])
opt(78, 'Go on outing', 0, WALK, [P_WALK, P_FOCUS])
opt(79, 'Visit', 0, WALK, [P_WALK, P_FACE])
opt(81, 'Go to work', 0, WALK, [P_WALK, P_WORK])
opt(82, 'Go home', 0, WALK, [P_WALK, P_FACE])
OPTION_COUNT = 86
for oid in range(OPTION_COUNT):                 # unused ids: never listed, never started
    if oid not in OPTIONS:
        OPTIONS[oid] = (NO_NAME, NO_NAME, 0, STAND, [], [P_IDLE])

# ---------------------------------------------------------------- object kinds (res 31)
# behaviour states (Actor.getType); characters have none
S_AGENT = 0
ST_NONE, ST_SINK, ST_BED, ST_CHAIR, ST_SOFA, ST_DOOR, ST_FLAT, ST_USE, ST_WALL_DECOR, ST_GADGET, \
    ST_SHOWER, ST_TV = 1, 2, 4, 6, 7, 8, 10, 11, 12, 13, 14, 18
K_SELECT, K_NOGRID, K_LABEL, K_HOUSE = 1, 4, 16, 64
K_WALKTO, K_ACTOR, K_AGENT = 0x1000, 0x2000, 0x4000
K_FREE, K_SEATS, K_BREAKS, K_SOILS = 0x200000, 0x400000, 0x2000000, 0x4000000
AROUND = [(1, 0), (0, 1), (-1, 0), (0, -1)]
FRONT = [(1, 0)]
# name, state, flags, service (wants), span, rows, looks (0 none, 1 idle, 2 idle + on),
# interaction cells, options
KINDS = [
    ('You', S_AGENT, K_AGENT | K_SELECT | K_NOGRID | K_SEATS, 0, 1, 1, 0, AROUND, []),        # 0
    ('Person', S_AGENT, K_AGENT | K_SELECT | K_NOGRID | K_SEATS, 0, 1, 1, 0, AROUND, []),     # 1
    ('Start', ST_NONE, 0, 0, 1, 1, 0, [], []),                                                # 2
    ('Visitor start', ST_NONE, 0, 0, 1, 1, 0, [], []),                                        # 3
    ('Mailbox', ST_NONE, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 1, AROUND, [78, 52, 81]),     # 4
    ('Marker', ST_NONE, K_ACTOR | K_NOGRID, 0, 1, 1, 0, [], []),                              # 5
    ('Money', ST_NONE, K_ACTOR | K_NOGRID, 0, 1, 1, 0, [], []),                               # 6
    ('Puddle', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_NOGRID | K_FREE, 0, 1, 1, 1, AROUND, [73]),  # 7
    ('Front door', ST_DOOR, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 2, [(-1, 0), (1, 0)], [74, 77, 75]),  # 8
    ('Bed', ST_BED, K_ACTOR | K_SELECT | K_LABEL, 0x04, 1, 2, 1, FRONT, [60, 11]),            # 9
    ('Fridge', ST_USE, K_ACTOR | K_SELECT | K_LABEL, 0x02, 1, 1, 2, FRONT, [56]),             # 10
    ('Stove', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_BREAKS, 0, 1, 1, 2, FRONT, [63]),     # 11
    ('Door frame', ST_NONE, K_ACTOR | K_NOGRID, 0, 1, 1, 1, [], []),                          # 12
    ('Toilet', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_SOILS, 0x08, 1, 1, 1, FRONT, [58]),  # 13
    ('Shower', ST_SHOWER, K_ACTOR | K_SELECT | K_LABEL | K_SOILS, 0x10, 1, 1, 2, FRONT, [3]),  # 14
    ('Sink', ST_SINK, K_ACTOR | K_SELECT | K_LABEL | K_SOILS, 0, 1, 1, 2, FRONT, [57]),       # 15
    ('TV', ST_TV, K_ACTOR | K_SELECT | K_LABEL | K_BREAKS, 0x40, 1, 1, 2, FRONT, [70, 16, 15]),  # 16
    ('Sofa', ST_SOFA, K_ACTOR | K_SELECT | K_LABEL | K_SEATS, 0, 2, 1, 1, [(0, 0), (-1, 0)], [10, 11]),  # 17
    ('Computer', ST_GADGET, K_ACTOR | K_SELECT | K_LABEL | K_BREAKS, 0, 1, 1, 2, FRONT, [64, 66, 69, 68]),  # 18
    ('Prop', ST_NONE, K_ACTOR | K_NOGRID, 0, 1, 1, 0, [], []),                                # 19
    ('Home', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_HOUSE, 0, 1, 1, 1, AROUND, [82]),      # 20
    ('Maple House', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_HOUSE, 0, 1, 1, 1, AROUND, [79]),  # 21
    ('Town Centre', ST_NONE, K_ACTOR | K_SELECT | K_LABEL | K_HOUSE, 0, 1, 1, 1, AROUND, [79]),  # 22
    ('Car', ST_NONE, K_ACTOR | K_NOGRID, 0, 1, 1, 1, [], []),                                 # 23
    ('Chair', ST_CHAIR, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 1, [(0, 0)], [10]),           # 24
    ('Table', ST_NONE, K_ACTOR, 0, 1, 1, 1, [], []),                                          # 25
    ('Stereo', ST_GADGET, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 2, FRONT, [16, 15]),       # 26
    ('Plant', ST_NONE, K_ACTOR, 0, 1, 1, 1, [], []),                                          # 27
    ('Rug', ST_FLAT, K_ACTOR | K_SELECT | K_LABEL | K_NOGRID | K_WALKTO, 0, 1, 1, 1, [(0, 0)], []),  # 28
    ('Counter', ST_NONE, K_ACTOR, 0, 1, 1, 1, [], []),                                        # 29
    ('Bookshelf', ST_NONE, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 1, FRONT, [19]),           # 30
    ('General Store', ST_NONE, K_ACTOR | K_SELECT | K_LABEL, 0, 1, 1, 1, FRONT, [66, 62]),   # 31
]

# ---------------------------------------------------------------- items (res 31)
SHOP, DISH = 0x1000, 0x400
# name, flags, buy price, sell price, most owned
ITEMS = [
    ('Goal Planner', SHOP, 20, 5, 1),             # 0: needed to take on goals (Npc.hasFreeEventSlot)
    ('Vegetables', SHOP, 8, 3, 9),                # 1
    ('Flour', SHOP, 5, 2, 9),                     # 2
    ('Eggs', SHOP, 6, 2, 9),                      # 3
    ('Cheese', SHOP, 9, 4, 9),                    # 4
    ('Meat', SHOP, 14, 6, 9),                     # 5
    ('Salad', SHOP | DISH, 30, 10, 1),            # 6  recipe 0
    ('Omelette', SHOP | DISH, 40, 12, 1),         # 7  recipe 1
    ('Mushroom Soup', SHOP | DISH, 50, 15, 1),    # 8  recipe 2
    ('Berry Pie', SHOP | DISH, 60, 20, 1),        # 9  recipe 3
    ('Herb Roast', SHOP | DISH, 80, 25, 1),       # 10 recipe 4
    ('Flowers', SHOP, 12, 4, 5),                  # 11
    ('Book', SHOP, 25, 8, 5),                     # 12
    ('Board Game', SHOP, 35, 10, 2),              # 13
    ('Lamp', 0, 0, 0, 1),                         # 14
    ('Vase', 0, 0, 0, 1),                         # 15
    ('Candle', 0, 0, 0, 1),                       # 16
    ('Mug', 0, 0, 0, 1),                          # 17
    ('Photo', 0, 0, 0, 1),                        # 18
    ('Toy', 0, 0, 0, 1),                          # 19
    ('Clock', 0, 0, 0, 1),                        # 20
    ('Wildflowers', SHOP, 0, 6, 9),               # 21 found on outings
    ('Mushrooms', SHOP, 0, 8, 9),                 # 22
    ('Berries', SHOP, 0, 10, 9),                  # 23
    ('Herbs', SHOP, 0, 12, 9),                    # 24
    ('Crystal', SHOP, 0, 40, 9),                  # 25
    ('Bicycle', SHOP, 150, 60, 1),                # 26: travels fast on the town map
]
# result (a DISH item), ingredients; recipe 0 and 3 complete goals 18 and 19
RECIPES = [(6, [1]), (7, [3, 4]), (8, [22, 1]), (9, [23, 2, 3]), (10, [5, 24])]

# ---------------------------------------------------------------- houses (res 29)
LIVING, BEDROOM, OUTSIDE = 0, 1, 2      # room styles: index into the tile layers
LAYERS = [
    [35, 39, 40],           # 0 ground fillers
    [37, 38, 35],           # 1 floor per style (style 2 = outside, the default ground 35)
    [45, 46, 47],           # 2 opening edge per style, openings along y
    [48, 49, 50],           # 3 the same, openings along x
    [1, 2, 3, 4, 5, 6],     # 4 walkable town tiles
]
# rooms (x, y, w, d, style), openings (x, y, len), slots (x, y, kind, facing)
HOUSES = [
    ('Home', 20,
     [(-16, -6, 8, 6, LIVING), (-16, 1, 5, 5, BEDROOM), (-10, 1, 3, 4, LIVING)],
     [(-8, -3, 1), (-14, 0, 1), (-11, 3, 1)],
     [(-12, -3, 2, 0), (-10, -3, 2, 0), (-14, -3, 2, 0),
      (-4, -3, 4, 0), (-8, -3, 8, 0),
      (-15, 4, 9, 0), (-13, 4, 9, 0),
      (-16, -6, 10, 1), (-15, -6, 11, 1), (-14, -6, 29, 1),
      (-9, 4, 13, 2), (-8, 1, 14, 2), (-10, 1, 15, 1),
      (-10, -6, 16, 1), (-10, -2, 17, 0), (-12, -1, 28, 0),
      (-16, -1, 18, 0), (-15, -2, 24, 0), (-16, -3, 25, 0), (-9, -1, 26, 2),
      (-16, 1, 30, 0), (-13, -5, 27, 0)]),
    ('Maple House', 21,
     [(-16, -6, 7, 6, LIVING), (-16, 1, 4, 4, BEDROOM), (-11, 1, 3, 3, LIVING)],
     [(-9, -3, 1), (-14, 0, 1), (-12, 2, 1)],
     [(-6, -3, 3, 0), (-13, -3, 2, 0), (-11, -3, 2, 0), (-14, -3, 2, 0),
      (-5, -5, 4, 0), (-9, -3, 8, 0),
      (-15, 3, 9, 0), (-14, 3, 9, 0),
      (-16, -6, 10, 1), (-15, -6, 11, 1),
      (-10, 2, 13, 2), (-9, 1, 14, 2),
      (-11, -6, 16, 1), (-11, -2, 17, 0), (-16, -1, 18, 0), (-16, -3, 24, 0)]),
    ('Town Centre', 22,
     [(-16, -6, 8, 6, LIVING), (-16, 1, 4, 3, LIVING)],
     [(-8, -3, 1), (-15, 0, 1)],
     [(-6, -3, 3, 0), (-14, -3, 2, 0), (-11, -3, 2, 0), (-13, -2, 2, 0),
      (-4, -3, 4, 0), (-8, -3, 8, 0),
      (-16, -5, 31, 0), (-15, -6, 29, 1), (-14, -6, 10, 1),
      (-14, 2, 13, 2), (-16, 2, 15, 0),
      (-10, -6, 16, 1), (-10, -2, 17, 0), (-12, -4, 24, 0), (-11, -4, 25, 0),
      (-16, -1, 26, 0)]),
]

# ---------------------------------------------------------------- colours (res 27)
# palette 0 = town source colours, 1..4 = the four town palette slots
TOWN = [0x3060C0, 0xC03030, 0xE0C0A0]
TOWN_SLOTS = [[0x3060C0, 0xC03030, 0xE0C0A0], [0x30A040, 0xE0E040, 0xC09070],
              [0xA040A0, 0x4040E0, 0x905030], [0xE08020, 0x202020, 0xF0D0B0]]
# character parts: source palette, the appearance counter that picks the replacement,
# replacements (table k maps counter value -> palette)
PARTS = [  # (table, counter, source palette index, source colours, replacements)
    (0, 1, 5, [0xF0C8A0, 0xD8A880], [[0xF0C8A0, 0xD8A880], [0xC89060, 0xA87040],
                                    [0x8C5A30, 0x6C4020], [0x5A3418, 0x402410]]),
    (1, 3, 11, [0x705020, 0x503010], [[0x705020, 0x503010], [0x202020, 0x101010],
                                     [0xE0C060, 0xC0A040], [0xB04020, 0x902010]]),
    (2, 4, 34, [0x4070C0, 0x305090], [[0x4070C0, 0x305090], [0xC04040, 0x903030],
                                     [0x40A050, 0x307040], [0xE0E0E0, 0xB0B0B0]]),
    (3, 5, 20, [0x303060, 0x202040], [[0x303060, 0x202040], [0x604020, 0x402010],
                                     [0x606060, 0x404040], [0x8080C0, 0x6060A0]]),
    (4, 6, 30, [0x402010, 0x301008], [[0x402010, 0x301008], [0x101010, 0x080808],
                                     [0xA06030, 0x804020], [0xE0E0E0, 0xC0C0C0]]),
    (5, 7, 31, [0xF0F0F0, 0xC0C0C0], [[0xF0F0F0, 0xC0C0C0], [0xF0E060, 0xC0B040],
                                     [0x60C0F0, 0x4090C0], [0xF090B0, 0xC07090]]),
    (6, 8, 32, [0x2050A0, 0x103070], [[0x2050A0, 0x103070], [0x208040, 0x106020],
                                     [0x802080, 0x601060], [0x806020, 0x604010]]),
    (7, 9, 33, [0xE0D0B0, 0xB0A080], [[0xE0D0B0, 0xB0A080], [0x303030, 0x202020],
                                     [0xD04020, 0xA03010], [0x4060D0, 0x3040A0]]),
]


# ================================================================= writers
def fx(x):
    return int(round(x * FX))


def write_simsdata():
    o = Out()
    # T0 skills: name S, 5 x gain I, 6 x tier label S
    tiers = [T(t, 'skill level') for t in TIER_LABELS]
    o.byte(len(SKILLS))
    for name in SKILLS:
        o.short(T(name, 'skill name'))
        for g in SKILL_GAIN:
            o.int(fx(g))
        for t in tiers:
            o.short(t)
    # T1 jobs: name S, boss B, S, S (unused), description S, steps B;
    # step: title S, pay S, days S, start S, end S, metric S, min B, metric S, min B
    o.byte(len(JOBS))
    for name, boss, desc, steps in JOBS:
        o.short(T(name, 'career name'))
        o.byte(boss)
        o.short(0)
        o.short(0)
        o.short(T(desc, 'career description'))
        o.byte(len(steps))
        for title, pay, days, start, end, r1, r2 in steps:
            o.short(T(title, 'job title (%s career)' % name))
            o.short(pay)
            o.short(days)
            o.short(start)
            o.short(end)
            o.short(r1[0])
            o.byte(r1[1])
            o.short(r2[0])
            o.byte(r2[1])
    # T2 chapters: name S, days S, goal bits S
    o.byte(len(CHAPTERS))
    for name, days, bits in CHAPTERS:
        o.short(T(name, 'chapter name'))
        o.short(days)
        o.short(bits)
    # T3 goals: name S, chapter bits S
    o.byte(len(GOALS))
    for name, bits in GOALS:
        o.short(T(name, 'goal name'))
        o.short(bits)
    # T4 needs: name S, initial I, drift I, want bits S, threshold I, icon above 65 S,
    # icon below 35 S
    o.byte(len(METERS))
    for m, (name, start, drift, wants, threshold) in enumerate(METERS):
        o.short(T(name, 'need name'))
        o.int(fx(start))
        o.int(fx(drift))
        o.short(wants)
        o.int(fx(threshold))
        o.short(A(132 + m, 'icon: %s is high' % name.lower()))
        o.short(A(163 + m, 'icon: %s is low' % name.lower()))
    # T5 goals completed every three days while their tracker runs
    o.byte(len(TRACKED))
    for g in TRACKED:
        o.byte(g)
    # T6 moods: label S, duration I, follow-up B, tracker B, type B, limits, axes, rate deltas
    o.byte(len(MOODS))
    for name, secs, follow, tracker, kind, limits, axes, deltas in MOODS:
        assert limits or kind & TYPE_MANUAL
        o.short(T(name, 'mood name'))
        o.int(secs)
        o.byte(follow)
        o.byte(tracker)
        o.byte(kind)
        o.byte(len(limits))
        for meter, limit in limits:
            o.byte(meter)
            o.int(fx(limit))
        o.byte(len(axes))
        for axis, amount in axes:
            o.short(axis)
            o.byte(amount)
        o.byte(len(deltas))
        for meter, delta in deltas:
            o.byte(meter)
            o.int(fx(delta))
    # T7 traits: name S, replaced trait B; then the rating count B
    o.byte(len(TRAITS))
    for name, replaced in TRAITS:
        o.short(T(name, 'trait name'))
        o.byte(replaced)
    o.byte(RATINGS)
    # T8 relationship states: label S, type B, marker anim S, title S, transitions UB
    o.byte(len(STATES))
    for name, flags, marker, title, moves in STATES:
        o.short(T(name, 'relationship name'))
        o.byte(flags)
        o.short(A(marker, MARKERS[marker]) if marker != NO else NO)
        o.short(T(title, 'relationship change message, %0 = character name'))
        o.ubyte(len(moves))
        for target, rating, need in moves:
            o.byte(target)
            o.byte(rating)
            o.short(need)
    # T9 characters
    o.byte(len(CHARACTERS))
    for name, ctype, counters, group, flags, info, job, step, traits in CHARACTERS:
        o.short(T(name, 'character name'))
        o.byte(ctype)
        for c in counters:
            o.byte(c)
        o.short(group)
        o.byte(flags)
        o.byte(info)
        o.byte(job)
        o.byte(step)
        o.byte(len(traits))
        for t in traits:
            o.byte(t)
        o.byte(0)
    # T10 extra records (12 bytes each; read by no code)
    o.byte(0)
    # T11 dispositions
    o.byte(len(DISPOSITIONS))
    for d in DISPOSITIONS:
        o.short(T('%0 is feeling ' + d, 'mood of a character, %0 = character name'))
    # T12 actions: count S; name S, group S, flags I, pose S, variants B, phases B + bytes
    o.short(OPTION_COUNT)
    for oid in range(OPTION_COUNT):
        name, group, flags, pose, variants, phases = OPTIONS[oid]
        o.short(name)
        o.short(group)
        o.int(flags)
        o.short(pose)
        o.byte(len(variants))
        for disp, trait, mask, vflags, friend, love, fav, gain, react in variants:
            o.byte(disp)
            o.byte(trait)
            o.int(mask)
            o.short(vflags)
            o.byte(friend)
            o.byte(love)
            o.byte(fav)
            o.byte(gain)
            o.short(react)
        o.byte(len(phases))
        for p in phases:
            o.byte(p)
    return o.b


def write_simsworld():
    o = Out()
    glyphs = [[BLANK] * 4]                      # facing id 0: nothing

    def facing_id(anim, what):
        glyphs.append([A(anim, what)] * 4)
        return len(glyphs) - 1

    # character poses: per Agent state (0 in a house for counter 0 == 0, 1 otherwise, 2 walking
    # in town, 3 held up in town) the (body, overlay) facing ids of each move state
    pose_pairs = []
    for g, who in enumerate(['man', 'woman']):
        pose_pairs.append([(facing_id(170 + 13 * g + p, '%s: %s' % (who, POSES[p])), 0)
                           for p in range(len(POSES))])
    town_walk = facing_id(196, 'town map: character walking')
    town_wait = facing_id(197, 'town map: character held up')
    pose_pairs.append([(town_walk, 0), (town_walk, 0)])
    pose_pairs.append([(town_wait, 0), (town_wait, 0)])

    anim = 200
    o.short(len(KINDS))
    for k, (name, state, flags, service, span, rows, looks, cells, options) in enumerate(KINDS):
        label = T(name, 'object name') if flags & K_LABEL else NO_NAME
        status = []
        if looks >= 1:
            status.append(facing_id(anim, 'object: %s' % name.lower()))
            anim += 1
        if looks >= 2:
            status.append(facing_id(anim, 'object: %s in use / on' % name.lower()))
            anim += 1
        o.byte(state)
        o.short(label)
        o.short(BLANK)              # default anim: 41 plays status facing id 0
        o.int(flags)
        o.short(service)
        o.short(BLANK)
        o.short(BLANK)
        o.byte(span)
        o.byte(rows)
        o.short(BLANK)              # width: the action-queue icon, blank
        o.byte(len(status))
        for s in status:
            o.short(s)
        o.byte(len(cells))
        for x, y in cells:
            o.byte(x)
            o.byte(y)
        o.byte(len(options))
        for oid in options:
            o.short(oid)
    assert anim <= 256
    # facing table: 4 anim ids per facing id
    o.short(len(glyphs))
    for g in glyphs:
        for a in g:
            o.short(a)
    # pose pairs
    o.byte(len(pose_pairs))
    for pairs in pose_pairs:
        o.byte(len(pairs))
        for body, overlay in pairs:
            o.short(body)
            o.short(overlay)
    o.byte(0)
    o.byte(0)
    # tile layers
    o.byte(len(LAYERS))
    for layer in LAYERS:
        o.byte(len(layer))
        for c in layer:
            o.byte(c)
    # items: name S, flags I, buy S, sell S, most B
    o.byte(len(ITEMS))
    for name, flags, buy, sell, most in ITEMS:
        o.short(T(name, 'item name'))
        o.int(flags)
        o.short(buy)
        o.short(sell)
        o.byte(most)
    # recipes: result B, ingredients B + bytes
    o.byte(len(RECIPES))
    for result, parts in RECIPES:
        o.byte(result)
        o.byte(len(parts))
        for p in parts:
            o.byte(p)
    return o.b


def write_simshouses():
    o = Out()
    o.byte(len(HOUSES))
    for name, kind, rooms, openings, slots in HOUSES:
        o.short(kind)
        o.byte(len(rooms))
        for x, y, w, d, style in rooms:
            o.byte(x)
            o.byte(y)
            o.byte(w)
            o.byte(d)
            o.short(style)
            o.short(0)
        o.byte(len(openings))
        for x, y, n in openings:
            o.byte(x)
            o.byte(y)
            o.byte(n)
        o.byte(len(slots))
        for x, y, kind_, facing in slots:
            o.byte(x)
            o.byte(y)
            o.short(kind_)
            o.short(facing)
    return o.b


def write_simscolors():
    palettes = {0: TOWN}
    for i, p in enumerate(TOWN_SLOTS):
        palettes[1 + i] = p
    tables = {}
    free = 35
    for table, counter, source, colours, repl in PARTS:
        palettes[source] = colours
        entries = []
        for r in repl:
            palettes[free] = r
            entries.append(free)
            free += 1
        tables[table] = entries
    o = Out()
    o.byte(free)
    for i in range(free):
        p = palettes.get(i, [0x808080])
        o.byte(len(p))
        for c in p:
            assert c != 0xFF00FF
            o.int(c)
    o.byte(len(tables))
    for t in range(len(tables)):
        o.byte(len(tables[t]))
        for e in tables[t]:
            o.byte(e)
    return o.b


def main():
    files = [('simsdata.bin', write_simsdata()), ('simsworld.bin', write_simsworld()),
             ('simshouses.bin', write_simshouses()), ('simscolors.bin', write_simscolors())]
    for name, data in files:
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    if '--lists' in sys.argv:
        lines = {}
        for tid, what in CODE_TEXTS + TEXTS:
            lines[tid] = what
        add_list('/tmp/data-texts.tsv', lines)
        lines = {}
        for aid, what in SPRITES:
            lines.setdefault(aid, what)
        add_list('/tmp/data-sprites.tsv', lines)


def add_list(path, lines):
    """Appends id<TAB>meaning lines, replacing the lines an earlier run wrote for these ids."""
    kept = []
    if os.path.exists(path):
        for line in open(path):
            head = line.split('\t', 1)[0]
            if not (head.isdigit() and int(head) in lines):
                kept.append(line)
    with open(path, 'w') as f:
        f.writelines(kept)
        for i in sorted(lines):
            f.write('%d\t%s\n' % (i, lines[i]))

main()
