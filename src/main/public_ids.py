#!/usr/bin/env python3
"""Writes res/values/public.xml from R.java, so aapt gives every resource the id that R.java holds.
Usage: public_ids.py R.java OUT_DIR"""
import os, re, sys

src = open(sys.argv[1], encoding="utf-8").read()
rows = []
for block in re.finditer(r"public static final class (\w+) \{(.*?)\n    \}", src, re.S):
    kind = block.group(1)
    for name, value in re.findall(r"public static int (\w+) = (\d+);", block.group(2)):
        # aapt names styles with dots, R.java with underscores.
        name = name.replace("_", ".") if kind == "style" else name
        rows.append(f'    <public type="{kind}" name="{name}" id="0x{int(value):08x}" />')
os.makedirs(os.path.join(sys.argv[2], "values"), exist_ok=True)
with open(os.path.join(sys.argv[2], "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n" + "\n".join(rows) + "\n</resources>\n")
