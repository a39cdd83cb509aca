#!/usr/bin/env python3
"""Puts the AARs on the class path and makes R and the resources apk with Debian's aapt.

Maven writes the AAR lists (target/aar-runtime.txt, target/aar-test.txt); each AAR is unpacked into its
own folder, its classes go into target/classes (test-only AARs into target/test-classes), and aapt links
the app's res with every AAR's res, in Maven's order, against Debian's framework-res.apk.
"""
import os
import re
import subprocess
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ATTR = re.compile(r'<attr\b[^>]*?\bname="([^":]+)"[^>]*?(?:/>|>(.*?)</attr>)', re.S)


def aar_list(name):
    with open(os.path.join(TARGET, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unpack(aar, folder, classes):
    with zipfile.ZipFile(aar) as z:
        z.extractall(folder)
    jars = [os.path.join(folder, "classes.jar")]
    libs = os.path.join(folder, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])


def is_definition(match):
    return 'format="' in match.group(0).split(">", 1)[0] or "<enum" in (match.group(2) or "") \
        or "<flag" in (match.group(2) or "")


def drop_redefined_attrs(res, seen):
    """Turns an attr that an earlier res folder already defined into a plain reference."""
    mine = set()
    for root, _, files in os.walk(res):
        if not os.path.basename(root).startswith("values"):
            continue
        for name in files:
            path = os.path.join(root, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()

            def swap(m):
                if not is_definition(m):
                    return m.group(0)
                if m.group(1) in seen:
                    return '<attr name="%s"/>' % m.group(1)
                mine.add(m.group(1))
                return m.group(0)
            new = ATTR.sub(swap, text)
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)
    seen |= mine


def main():
    runtime = aar_list("aar-runtime.txt")
    test_only = [a for a in aar_list("aar-test.txt") if a not in runtime]
    res_dirs, packages, seen = [], [], set()
    for i, aar in enumerate(runtime + test_only):
        folder = os.path.join(TARGET, "aars", str(i))
        unpack(aar, folder, os.path.join(TARGET, "classes" if aar in runtime else "test-classes"))
        res = os.path.join(folder, "res")
        if aar in runtime and os.path.isdir(res) and os.listdir(res):
            drop_redefined_attrs(res, seen)
            res_dirs.append(res)
        with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if aar in runtime and package not in packages:
            packages.append(package)

    gen = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    manifest = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(BASE, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", os.path.join(BASE, "src", "main", "assets"), "-I", FRAMEWORK, "-J", gen,
            "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(cmd, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, "it.soldevo.rpackdroid"))


main()
