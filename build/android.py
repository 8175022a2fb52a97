#!/usr/bin/env python3
"""Run by Maven before compiling: puts the AARs' classes on the class paths, makes the R classes
and the resource package with Debian's aapt, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FW = '/usr/share/android-framework-res/framework-res.apk'

# What API 29's framework-res holds, as "attr/lStar" and the like: aapt refuses names it lacks.
dump = subprocess.run(['aapt', 'dump', 'resources', FW], capture_output=True, text=True).stdout
known = set(re.findall(r'spec resource 0x\w+ android:(\w+/[\w.]+):', dump))

def unpack(aar, dest):
    n = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for jar in [j for j in z.namelist() if j == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', j)]:
            with zipfile.ZipFile(z.open(jar)) as j:
                for e in j.namelist():
                    if e.endswith('/'):
                        continue
                    # Kotlin finds top-level functions through these; some names collide.
                    out = os.path.join(dest, e if not e.endswith('.kotlin_module') else
                                       f'META-INF/{n}_{os.path.basename(jar)}_{os.path.basename(e)}')
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, 'wb') as f:
                        f.write(j.read(e))

def unknown(m):
    kind, name = m.group(1) or 'attr', m.group(2)
    return f'{kind}/{name}' not in known

REF = re.compile(r'[@?]android:(?:(\w+)/)?([\w.]+)')
ATTR = re.compile(r'\s+android:(\w+)="[^"]*"')

def patch(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # Items and attributes that name an android: attribute or resource that API 29 lacks.
    text = re.sub(r'<(item|attr) name="android:(\w+)"(?:\s*/>|[^>]*>.*?</\1>)',
                  lambda m: '' if f'attr/{m.group(2)}' not in known else m.group(0), text, flags=re.S)
    text = re.sub(r'<(\w+)\b[^>]*>[^<]*[@?]android:[^<]*</\1>',
                  lambda m: '' if any(unknown(r) for r in REF.finditer(m.group(0))) else m.group(0), text)
    text = ATTR.sub(lambda m: '' if f'attr/{m.group(1)}' not in known else m.group(0), text)
    return re.sub(r'\s+[\w:]+="[@?]android:[\w/.]+"',
                  lambda m: '' if any(unknown(r) for r in REF.finditer(m.group(0))) else m.group(0), text)

shutil.rmtree(f'{T}/aar/res', ignore_errors=True)
shutil.rmtree(f'{T}/gen', ignore_errors=True)
main = sorted(glob.glob(f'{T}/aar/main/*.aar'))
names = {os.path.basename(a) for a in main}
for aar in main:
    unpack(aar, f'{T}/classes')
for aar in sorted(glob.glob(f'{T}/aar/test/*.aar')):
    if os.path.basename(aar) not in names:
        unpack(aar, f'{T}/test-classes')

res, packages = [], []
for aar in main:
    with zipfile.ZipFile(aar) as z:
        if 'R.txt' not in z.namelist() or not z.read('R.txt').strip():
            continue
        packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
        d = f'{T}/aar/res/{os.path.basename(aar)[:-4]}'
        for e in z.namelist():
            if e.startswith('res/') and not e.endswith('/'):
                out = os.path.join(d, e)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                data = z.read(e)
                if e.endswith('.xml'):
                    data = patch(data.decode()).encode()
                with open(out, 'wb') as f:
                    f.write(data)
        if os.path.isdir(f'{d}/res'):
            res += ['-S', f'{d}/res']

os.makedirs(f'{T}/gen', exist_ok=True)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', f'{T}/gen',
                '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res, '-I', FW,
                '--extra-packages', ':'.join(sorted(set(packages))), '-F', f'{T}/resources.ap_'], check=True)
subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes', *glob.glob(f'{T}/gen/**/R.java', recursive=True)], check=True)

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
            f'android_resource_apk={os.path.abspath(T + "/resources.ap_")}\n'
            'android_custom_package=ru.zallevik.moverbot\n')
