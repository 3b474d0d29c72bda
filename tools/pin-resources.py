#!/usr/bin/env python3
"""Writes src/main/res/values/ids.xml and public.xml from what res/ defines.

ids.xml declares every id that a layout or menu names (@+id/X, @id/X), so that it can be pinned;
public.xml pins every resource that res/ defines to the value that the checked-in R.java gives it,
so that aapt's table agrees with R.java. Run it after adding or removing a resource.
"""
import os, re, sys

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/draveno/R.java')
GENERATED = ('public.xml', 'ids.xml')

r_ids, kind = {}, None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        r_ids[(kind, m.group(1))] = m.group(2)

defined, ids = set(), set()
VALUE_TAGS = {'string': 'string', 'color': 'color', 'string-array': 'array', 'integer-array': 'array',
              'array': 'array', 'drawable': 'drawable', 'dimen': 'dimen'}
for folder in sorted(os.listdir(RES)):
    path = os.path.join(RES, folder)
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(path)):
        text = open(os.path.join(path, name), encoding='utf-8', errors='replace').read() \
            if name.endswith('.xml') else ''
        if kind == 'values':
            if name in GENERATED:
                continue
            for tag, res_name in re.findall(r'<([\w-]+)\s+name="(\w+)"', text):
                if tag in VALUE_TAGS:
                    defined.add((VALUE_TAGS[tag], res_name))
            for res_type, res_name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', text):
                defined.add((res_type, res_name))
        else:
            defined.add((kind, os.path.splitext(name)[0].split('.')[0]))
        ids.update(re.findall(r'@\+?id/(\w+)', text))

defined.update(('id', i) for i in ids)
missing = sorted(d for d in defined if d not in r_ids)
for res_type, res_name in missing:
    print('not in R.java, left unpinned: %s/%s' % (res_type, res_name), file=sys.stderr)

values = os.path.join(RES, 'values')
with open(os.path.join(values, 'ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-resources.py -->\n<resources>\n')
    for i in sorted(ids):
        out.write('    <item type="id" name="%s"/>\n' % i)
    out.write('</resources>\n')
with open(os.path.join(values, 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin-resources.py -->\n<resources>\n')
    for res_type, res_name in sorted(d for d in defined if d in r_ids):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (res_type, res_name, r_ids[(res_type, res_name)]))
    out.write('</resources>\n')
print('%d resources pinned, %d ids declared' % (len(defined) - len(missing), len(ids)))
