#!/usr/bin/env python3
# git merge driver for excluded/*.txt: an entry stays only if neither side removed it; entries either side added are kept;
# an entry's '#' line (the reason it is out) is the one either side gave it anew.
import sys
O, A, B = (open(p).read().splitlines() for p in sys.argv[1:4])
ent = lambda ls: {l for l in ls if l.strip() and not l.startswith('#')}
o, a, b = ent(O), ent(A), ent(B)
def heads(ls):
    m, h = {}, None
    for l in ls:
        if l.startswith('#'): h = l
        elif l.strip(): m[l] = h
    return m
ho, ha, hb = heads(O), heads(A), heads(B)
out = [l for l in A if l.startswith('#') or not l.strip() or not (l in o and l not in b)]
hdr, last = None, None
for l in B:
    if l.startswith('#'): hdr = l; continue
    if l.strip() and l not in o and l not in a:
        if hdr and hdr != last: out.append(hdr); last = hdr
        out.append(l); a.add(l)
res, cur = [], None
for i, l in enumerate(out):
    if l.startswith('#'):
        if i + 1 < len(out) and not out[i + 1].startswith('#') and out[i + 1] in hb and hb[out[i + 1]] != ho.get(out[i + 1]):
            continue  # the next entry takes its line from B
        if i > 0 and (i + 1 == len(out) or out[i + 1].startswith('#')):
            continue
        res.append(l); cur = l
    elif l.strip() and l in hb and hb[l] != ho.get(l) and hb[l] != cur:
        res.append(hb[l]); cur = hb[l]; res.append(l)
    else:
        if l.strip() and ha.get(l) != cur and ha.get(l) and res and not res[-1].startswith('#'):
            res.append(ha[l]); cur = ha[l]
        res.append(l)
open(sys.argv[2], 'w').write('\n'.join(res) + ('\n' if res else ''))
