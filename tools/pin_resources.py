#!/usr/bin/env python3
"""Pins the app's resources to the ids that the committed R classes give them.

The code in fr.talrira.core and com.uncopt uses the constants of the committed R classes
(src/main/java/fr/talrira/apps/R.java, which the other two agree with), while aapt generates
fr.talrira.ui.R afresh. So each shipped resource that apps/R.java names is pinned to its id in
res/values/public.xml, and every pinned id is also declared in res/values/ids.xml (aapt v1 wants
that; "@+id/" in a layout is not enough).

Scans src/main/res (resource files, values entries, @+id/@id in any XML) and the R.id.* names
used by Java under src/main/java and stubs/src. Rewrites public.xml and ids.xml; re-run it after
adding resources. Styleable arrays are not pinned (aapt builds them), their attrs are.

Usage: python3 tools/pin_resources.py   (from anywhere)
"""
import os
import re
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
VALUES = os.path.join(RES, 'values')
R_JAVA = os.path.join(ROOT, 'src/main/java/fr/talrira/apps/R.java')
JAVA_DIRS = [os.path.join(ROOT, 'src/main/java'), os.path.join(ROOT, 'stubs/src')]
OUTPUTS = ('public.xml', 'ids.xml')

# Values tags whose type differs from the tag name.
TAG_TYPES = {'string-array': 'array', 'integer-array': 'array'}


def committed_ids():
    """{(type, java name): hex id} from apps/R.java (styleable arrays left out)."""
    ids, kind = {}, None
    with open(R_JAVA, encoding='utf-8') as f:
        for line in f:
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
            m = re.search(r'static final int (\w+) = (0x7f[0-9a-f]{6});', line)
            if m and kind != 'styleable':
                ids[(kind, m.group(1))] = m.group(2)
    return ids


def shipped_resources():
    """(set of (type, resource name), set of id names used in XML) found under res/."""
    found, xml_ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split('-')[0]
        path = os.path.join(RES, folder)
        for name in sorted(os.listdir(path)):
            if name.startswith('.'):
                continue                                    # editor leftovers
            file = os.path.join(path, name)
            if name.endswith('.xml'):
                with open(file, encoding='utf-8') as f:
                    xml_ids.update(re.findall(r'"@\+?id/(\w+)"', f.read()))
            if kind != 'values':
                found.add((kind, name.split('.')[0]))      # ic_x.png, ic_x.9.png, ic_x.xml
            elif name not in OUTPUTS:
                for element in ET.parse(file).getroot():
                    found.update(values_entries(element))
    return found, xml_ids


def values_entries(element):
    """(type, name) of one top-level values element; attrs inside a declare-styleable too."""
    tag, name = element.tag, element.get('name')
    if tag == 'declare-styleable':
        return [('attr', a.get('name')) for a in element.iter('attr')
                if ':' not in a.get('name')]                # android:xxx is the framework's
    if tag == 'item':
        return [(element.get('type'), name)]
    if tag == 'eat-comment' or name is None:
        return []
    return [(TAG_TYPES.get(tag, tag), name)]


def java_ids():
    """R.id names used by Java sources (the committed R classes themselves left out)."""
    names = set()
    for top in JAVA_DIRS:
        for folder, _, files in os.walk(top):
            for name in files:
                if name.endswith('.java') and name != 'R.java':
                    with open(os.path.join(folder, name), encoding='utf-8') as f:
                        names.update(re.findall(r"(?<!android\.)\bR\.id\.(\w+)", f.read()))
    return names


def main():
    committed = committed_ids()
    resources, xml_ids = shipped_resources()
    used_ids = xml_ids | java_ids()
    resources |= {('id', name) for name in used_ids}

    pins, unpinned = [], []
    for kind, name in sorted(resources):
        # Style "Theme.Dialog.Alert" is R.style.Theme_Dialog_Alert.
        key = (kind, name.replace('.', '_'))
        if key in committed:
            pins.append((committed[key], kind, name))
        elif kind != 'id' or name not in xml_ids:
            unpinned.append('%s/%s' % (kind, name))

    with open(os.path.join(VALUES, 'public.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                '<!-- Written by tools/pin_resources.py: ids from fr/talrira/apps/R.java. -->\n'
                '<resources>\n')
        for rid, kind, name in sorted(pins):
            f.write('    <public type="%s" name="%s" id="%s" />\n' % (kind, name, rid))
        f.write('</resources>\n')

    with open(os.path.join(VALUES, 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n'
                '<!-- Written by tools/pin_resources.py: the pinned ids (aapt v1 wants them declared). -->\n'
                '<resources>\n')
        for rid, kind, name in sorted(pins):
            if kind == 'id':
                f.write('    <item type="id" name="%s" />\n' % name)
        f.write('</resources>\n')

    print('%d resources pinned' % len(pins))
    # Listed for a check: a Java R.id name here is in neither apps/R.java nor any XML, so the
    # generated R would lack it.
    if unpinned:
        print('not in apps/R.java (aapt picks their ids): ' + ' '.join(unpinned))


if __name__ == '__main__':
    main()
