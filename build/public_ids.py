#!/usr/bin/env python3
"""Pins each resource that a res/ folder defines to the id R.java gives it.

Usage: public_ids.py R.java RES_DIR
Writes RES_DIR/values/public.xml, and RES_DIR/values/public_ids.xml declaring each view id
that the layouts create and R.java names (aapt1 takes a public id only for a declared id).
"""
import os, re, sys
import xml.etree.ElementTree as ET

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
              "array": "array", "string-array": "array", "integer-array": "array",
              "attr": "attr", "bool": "bool", "integer": "integer", "plurals": "plurals"}


def read_r(path):
    ids, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r"static final int (\w+)\s*=\s*(-?\d+)", line)
        if m and kind:
            ids.setdefault(kind, {})[m.group(1)] = int(m.group(2)) & 0xffffffff
    return ids


def defined(res):
    found, view_ids = set(), set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, name)
            if kind != "values":
                found.add((kind, name.split(".")[0]))
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            view_ids.update(re.findall(r'"@\+id/(\w+)"', text))
            if kind == "values" and name not in ("public.xml", "public_ids.xml"):
                for el in ET.parse(path).getroot():
                    tag = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                    if tag:
                        found.add((tag, el.get("name")))
    return found, view_ids


def main(r_java, res):
    r = read_r(r_java)
    found, view_ids = defined(res)
    declared = {n for k, n in found if k == "id"}
    new_ids = sorted(i for i in view_ids - declared if i in r.get("id", {}))
    found.update(("id", i) for i in new_ids)
    os.makedirs(os.path.join(res, "values"), exist_ok=True)
    with open(os.path.join(res, "values", "public_ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        f.writelines('  <item type="id" name="%s"/>\n' % i for i in new_ids)
        f.write("</resources>\n")
    with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for kind, name in sorted(found):
            value = r.get(kind, {}).get(name.replace(".", "_"))
            if value is not None:
                f.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, value))
        f.write("</resources>\n")


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
