#!/usr/bin/env python3
# git merge driver for excluded/*.txt: an entry stays only if neither side removed it; entries either side added are kept.
import sys
O, A, B = (open(p).read().splitlines() for p in sys.argv[1:4])
ent = lambda ls: {l for l in ls if l.strip() and not l.startswith('#')}
o, a, b = ent(O), ent(A), ent(B)
out = [l for l in A if l.startswith('#') or not l.strip() or not (l in o and l not in b)]
hdr, last = None, None
for l in B:
    if l.startswith('#'): hdr = l; continue
    if l.strip() and l not in o and l not in a:
        if hdr and hdr != last: out.append(hdr); last = hdr
        out.append(l); a.add(l)
res = []
for i, l in enumerate(out):
    if l.startswith('#') and i > 0 and (i + 1 == len(out) or out[i + 1].startswith('#')):
        continue
    res.append(l)
open(sys.argv[2], 'w').write('\n'.join(res) + ('\n' if res else ''))
