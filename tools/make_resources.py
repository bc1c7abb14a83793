#!/usr/bin/env python3
"""Writes the data files the game reads at the jar root (i, l, p, g0..g13, b0, s) into
src/main/resources, big-endian as MainCanvas's DataInputStream loaders read them.
Rerun from the project root: python3 tools/make_resources.py"""
import os, struct

def pk(fmt, vals): return struct.pack('>%d%s' % (len(vals), fmt), *vals)

# l: the 158 strings as writeUTF records. %n marks the value the code puts in.
bios = ['Alex captains your team.', 'Sam never gives up a ball.', 'Kai is new but quick.',
        'Lena reads the game well.', 'Marco has a hard serve.', 'Nina covers the whole court.',
        'Oscar hits hard.', 'Paula rarely makes a mistake.', 'Rico blocks almost everything.']
S = ['Beach Volleyball', '-', 'Version 1.0', 'Continue', 'New game', 'Players', 'Options', 'Exit',
     'Sound', 'Reset scores', 'Vibration', 'Enable sound', 'Help', 'Resume', 'Quit game',
     'High scores', 'Statistics', 'About', '-', '-', '-',
     'Beach Volleyball\nTwo against two on the sand. Win four matches in a row to clear a level.',
     'Player 1: 4 back, 6 to the net.\nPlayer 2: 1 back, 3 to the net.\n5 or fire: jump and hit,'
     ' serve.\nYour players bump the ball by themselves.\nA match goes to 5 points.', '-', '-',
     'Choose a level', 'Best:', 'Locked', 'Level %1', '%1 cleared!', '\nNext: %1 is open.',
     '\nLevel score: %1', 'a secret court', 'New best score!', '%1-%2', 'Round %1', 'vs', 'OK',
     'Series lost!', 'Score %1-%2', '5-0 bonus', 'Blocks', 'Bounce shots', 'Bonus plays', 'Total',
     'Level score', 'Match', 'won!', 'Match', 'lost!', '-', '-', 'Yes', 'No', '%1?', 'Select',
     'Back', 'Change', 'Exit', 'Resume', 'On', 'Off'] + bios + [
     'Start a new series? The current one will be lost.',
     ''.join('\x14Level %d\x15%%%d' % (n, n) for n in range(1, 7)) + '\x14Total\x15%7',
     'Training', 'Sunny Beach', 'Palm Bay', 'Coral Coast', 'Blue Lagoon', 'Sunset Cup',
     'Bonus Court', 'Secret level', 'Loading...', 'Your team', 'Alex', 'Sam', 'Kai', 'Lena',
     'Marco', 'Nina', 'Oscar', 'Paula', 'Rico', 'Tess', 'Tess is the champion of the tour.', '-',
     '%1 and %2 are ready. Good luck!', 'Point for %2! %1 missed the ball.',
     '%1 took too long. Point for %2.', 'Next rally!',
     'Great shot by %1!', '%1 scores!', 'What a hit by %1!', '%1 finds the gap.',
     'Unstoppable, %1!', '%1 makes it look easy.', 'A clever shot by %1.', '%1 puts it in the sand.',
     'Perfect aim by %1!', '%1 wins the rally.', 'Too fast! %1 scores.', '%1 puts it away.',
     'Nice one, %1!', '%1 could not reach it.', '%1 was too slow.', '%1 misjudged the ball.',
     '%1 dived too late.', 'Bad luck for %1.', '%1 watched it land.', '%1 was out of position.',
     'Great!', 'Super!', 'Wow!', 'Block!', 'You win the match!', 'You lose the match.',
     'Four touches! Fault.', '4', '6', '1', '3', 'Training: learn the keys step by step.',
     'Press 6 to run player 1 to the net, then 4 to run back.',
     'Now player 2: press 3 to run to the net, then 1 to run back.',
     'A ball is coming. Move under it and your player bumps it.', 'The ball hit the sand.',
     'Try again: move under the ball.', 'Good bump! Now the attack.',
     'After the bump, press 5 to jump and hit the ball over the net.',
     'The ball did not go over the net.', 'Great attack! Once more, from the net.', 'Well done!',
     'Now the serve.', 'Press 5 to throw the ball up, then 5 again to hit it over.',
     'The serve did not go over. Try again.', 'Too slow! Hit the ball before it drops.',
     'Training complete! You are ready for the beach.', 'Beach Volleyball - two on two',
     'Real beach action', 'Sun, sand and sea', 'Tess, the champion', 'Play two on two',
     'Marco serves hard', 'Rico blocks it all', 'Kai is fast', 'Alex is your captain',
     'Can you win the cup?', '-', 'Start']
assert len(S) == 158 and all(s.isascii() and '\0' not in s for s in S)
L = [pk('H', [len(s)]) + s.encode() for s in S]
X = sum(map(len, L[:157]))  # where string 157 starts

# p: one palette; colour 0 is transparent, then white, blue, red, skin, dark grey, yellow (RGB565).
P = bytes([1, 7]) + pk('H', [0xFFFF, 0x031F, 0xF904, 0xFE12, 0x4208, 0xFFE0])

# g0..g13: every file holds frames 0..113: w, h, palette, w*h colour indices, transform codes.
def frame(w, h, c=0, codes=()): return pk('H', [w, h]) + bytes([0] + [c] * (w * h) + [len(codes), *codes])
F = [frame(1, 1)] * 114  # transparent
F[:31] = [frame(8, 16, 3)] * 13 + [frame(1, 1)] + [frame(8, 16, 2)] * 17  # bodies: others, logo, yours
F[43:50] = [frame(6, 6, 1)] * 6 + [frame(6, 2, 5)]  # ball spin, ball shadow
F[57:68] = [frame(6, 6, 6)] + [frame(8, 8, 4)] * 10  # full rating pip, heads 58+player
F[78], F[86], F[89] = frame(10, 3, 5), frame(143, 16), frame(14, 14, 1, (1, 2, 3))

# i: key groups (key code + 50), string groups, sprites, frame slots, sound bank, then menus.
# Groups: up, down, select, pause, leave title, right, left, hit; 86/87 are the soft keys.
keys = [49, 100, 48, 106, 45, 103, 86, 87, 43, 45, 103, 86, 87, 46, 104, 47, 102, 45, 103]
# Menu records: layout (0 items, 1 text page, 2 custom screen), unused, item count or text
# source, then the items or the text id. Items: action, parameter, flags, text id.
recs = [[0, 0, 10, 0, 1, 3, 4, 18, 17, 10, 16, 5, -1], [0, 0, 3, 6, 8, 7], [0, 0, 4, 11, 4, 10, 12],
        [1, 0, 1, 21], [1, 0, 1, 22], [1, 0, 2, 1], [1, 0, 3, 0], [2, 0, 0], [2, 0, 0],
        [0, 0, 10] + list(range(21, 31))] + [[1, 0, 1, 62 + v if v < 9 else 93] for v in range(10)]
offs = [sum(map(len, recs[:m])) for m in range(20)]
offs += offs[4:5] * 6  # spare menus 20..25 show the help page
items = [(3, 0, 2, 3), (3, 0, 0, 4), (0, 0, 2, 1), (0, 0, 2, 1), (1, 1, 0, 6), (2, 1, 0, 7),
         (5, 0, 0, 8), (2, 1, 0, 9), (4, 1, 0, 10), (2, 1, 0, 11), (1, 4, 0, 12), (2, 0, 0, 13),
         (3, 1, 0, 14), (2, 0, 0, 56), (2, 0, 0, 52), (2, 0, 0, 53), (1, 3, 0, 17), (1, 5, 0, 15),
         (1, 6, 0, 16), (0, 0, 2, 1), (1, 9, 1, 5)] + [(1, 10 + v, int(v > 1), 83 + v) for v in range(10)]
T = (keys + [0, 0, 0, 157, 157, 158] + [114] * 14 + [0] * 14
     + [f if f < 89 else 113 if f == 89 else f - 1 for f in range(114)]  # 89 and its 3 turns last
     + [16, 0] + [min(max(s - 4, 0), 10) for s in range(16)]
     + sum(recs, []) + [0] * (122 - sum(map(len, recs))) + offs + sum(map(list, items), []))
# All 16 sounds are silent (type 0, offset and size 0), so s stays empty.
# s: sounds 4..14 (players 0..10) are type 1, each the same silent MIDI file: a header and a
# track that only ends.
MIDI = b'MThd' + pk('I', [6]) + pk('H', [0, 1, 96]) + b'MTrk' + pk('I', [4]) + bytes([0, 0xFF, 0x2F, 0])
types = [int(4 <= s <= 14) for s in range(16)]
I = (bytes(types) + pk('h', T) + pk('i', [0, 0, 0, X, X] + [len(f) for f in F]
     + [len(MIDI) * sum(types[:s]) for s in range(16)] + [len(MIDI) * k for k in types]))
assert len(T) == 457 and len(I) == 1534

# b0: unused lookup tables, then the tables initState reads, each at its offset.
b0 = b''
def put(off, data):
    global b0
    assert len(b0) == off
    b0 += data
put(0, bytes(1024))  # lookupA, lookupB, lookupShort
put(1024, bytes([0, 1] + [2 + 2 * (p % 4) + k for p in range(24) for k in (0, 1)]))  # round pairs
put(1074, bytes(17))  # body under head
put(1091, pk('i', [3, 16] * 17 + [17, 16] * 13 + [4] * 30))  # head offsets, body anchors
# States idle, bump, walk, jump, dive: which ones take a new order at once, then loop flag, speed,
# first step (4, so a step taken back by a negative time delta stays in frameLookup) and count.
put(1451, bytes([1, 0, 1, 0, 0, 1, 32, 4, 1, 0, 32, 4, 2, 1, 64, 4, 2, 0, 64, 4, 4, 0, 64, 4, 2]))
put(1476, bytes([1] * 36 + [0] * 232))  # frameLookup, empty itemsA and itemsB
put(1744, pk('i', [0x00B1D7, 0xFFB54B, 0x007CBB, 0xFF8216] * 7 + [0x404040, 0x808080, 0x202020, 0x606060]))
put(1872, bytes(range(3, 10)) + bytes(28))  # sprite per level, bulletX
put(1907, pk('i', [10, 50, 25, 50, 5]) + bytes(28))  # score weights, hitW
put(1955, pk('i', [-20480, 0, -7680, 20480, 0, -7680, 20480, 0, 7680, -20480, 0, 7680,
                   0, 0, -7680, 0, 0, 7680] + [0] * 12))  # court points
put(2075, pk('i', sum(([2000 + 100 * v, 2000, 1, 1, 0, 256 << 16 | 2000, 0, 2000, 2000, 0, 0]
                       for v in range(10)), [])))  # AI profile per player
put(2515, bytes([0, 1, 1, 2, 2, 3, 3, 0, 4, 5]).ljust(24, b'\0') + bytes(464))  # court lines
assert len(b0) == 3003

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(out, exist_ok=True)
files = {'i': I, 'l': b''.join(L), 'p': P, 'b0': b0, 's': MIDI * sum(types)}
files.update(('g%d' % n, b''.join(F)) for n in range(14))
for name, data in files.items():
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)
