#!/usr/bin/env python3
"""Run by libs/*-aars/pom.xml with the module's target folder, after dependency:copy-dependencies has put the
module's AARs into target/aar-files: unpacks each AAR into target/aars/<name>/, puts its classes.jar and libs/*.jar
into target/classes, and rewrites the three things in its res/ that Debian's aapt rejects."""
import glob, io, os, re, shutil, sys, zipfile

target = sys.argv[1]
fixes = [  # (files under res/, pattern, replacement)
    ("values", re.compile(r'<id name=("[^"]*")'), r'<item type="id" name=\1'),
    ("values", re.compile(r'<attr format="[^"]*" name="android:'), '<attr name="android:'),
    ("layout", re.compile(r'"@id/'), '"@+id/'),
]
for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
    folder = os.path.join(target, "aars", os.path.basename(aar)[:-len(".aar")])
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
        for name in archive.namelist():
            if name == "classes.jar" or re.fullmatch(r"libs/[^/]*\.jar", name):
                zipfile.ZipFile(io.BytesIO(archive.read(name))).extractall(os.path.join(target, "classes"))
    for kind, pattern, replacement in fixes:
        for path in glob.glob(os.path.join(folder, "res", kind + "*", "*.xml")):
            with open(path, encoding="utf-8") as file:
                text = file.read()
            with open(path, "w", encoding="utf-8") as file:
                file.write(pattern.sub(replacement, text))
