#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied, puts their classes on the class paths, runs aapt 1 to make R and the resource table,
adds the assets, and tells Robolectric where they are.

Usage: android-resources.py <target dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.lorvalix.songbook'

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
main_src = os.path.join(root, 'src', 'main')
unpacked = os.path.join(target, 'aar-unpacked')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')


def aars(kind):
    d = os.path.join(target, 'aar', kind)
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def extract_classes(aar_path, out_dir):
    with zipfile.ZipFile(aar_path) as aar:
        if 'classes.jar' not in aar.namelist():
            return
        os.makedirs(out_dir, exist_ok=True)
        jar_path = os.path.join(unpacked, os.path.basename(aar_path) + '.classes.jar')
        with open(jar_path, 'wb') as f:
            f.write(aar.read('classes.jar'))
        with zipfile.ZipFile(jar_path) as jar:
            jar.extractall(out_dir)


def fix_values(res_dir):
    """aapt 1 rejects <id name="x"/> and the API 31 attribute android:lStar."""
    for dirpath, _, files in os.walk(res_dir):
        if not os.path.basename(dirpath).startswith('values'):
            continue
        for name in files:
            path = os.path.join(dirpath, name)
            with open(path, encoding='utf-8') as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
            if fixed != text:
                with open(path, 'w', encoding='utf-8') as f:
                    f.write(fixed)


shutil.rmtree(unpacked, ignore_errors=True)
os.makedirs(unpacked)
main_aars = aars('main')
res_dirs, packages = [], []
for name in main_aars:
    path = os.path.join(target, 'aar', 'main', name)
    extract_classes(path, classes)
    out = os.path.join(unpacked, name[:-4])
    with zipfile.ZipFile(path) as aar:
        members = [m for m in aar.namelist() if m.startswith('res/') or m == 'AndroidManifest.xml']
        aar.extractall(out, members)
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and os.listdir(res):
        fix_values(res)
        res_dirs.append(res)
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        # The first commit ships androidx.fragment.R itself.
        if package != 'androidx.fragment':
            packages.append(package)
for name in aars('test'):
    if name not in main_aars:
        extract_classes(os.path.join(target, 'aar', 'test', name), test_classes)

r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
apk = os.path.join(target, 'resources.ap_')
manifest = os.path.join(main_src, 'AndroidManifest.xml')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
       '-M', manifest, '-S', os.path.join(main_src, 'res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', FRAMEWORK_RES, '--extra-packages', ':'.join(packages), '-J', r_dir, '-F', apk]
subprocess.run(cmd, check=True)

# aapt 1 refuses non-ASCII asset folders; Python's zipfile marks UTF-8 names, stored entries.
assets = os.path.join(main_src, 'assets')
with zipfile.ZipFile(apk, 'a', compression=zipfile.ZIP_STORED) as z:
    for dirpath, _, files in os.walk(assets):
        for name in sorted(files):
            path = os.path.join(dirpath, name)
            z.write(path, 'assets/' + os.path.relpath(path, assets).replace(os.sep, '/'))

config_dir = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, 'test_config.properties'), 'w', encoding='utf-8') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
            % (apk, manifest, PACKAGE))
