#!/usr/bin/env python3
"""Build step for the Android parts that Maven cannot do by itself (the pom runs it in generate-sources).

Maven copies each AAR the app uses to target/aar. This unpacks them, puts their classes in
target/classes so that javac, kotlinc and the tests see them, brings the libraries' value files
into the form Debian's aapt (aapt1) reads, and runs aapt over the app's resources and theirs. aapt
writes R.java for the app, com.ralronia.aegis and each library package (androidx.cardview keeps its
given R.java) and the resource package that Robolectric loads through
com/android/tools/test_config.properties. The argument is the build's server.port: the app's
resources name the replacement server as localhost:8089, and take this port instead.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
base, t = os.getcwd(), 'target'
port = sys.argv[1] if len(sys.argv) > 1 else '8089'
for d in (t + '/aar-x', t + '/generated-sources/r', t + '/app-res'):
    shutil.rmtree(d, ignore_errors=True)
for d in (t + '/classes', t + '/generated-sources/r', t + '/test-classes/com/android/tools'):
    os.makedirs(d, exist_ok=True)

shutil.copytree('src/main/res', t + '/app-res')
for f in glob.glob(t + '/app-res/values*/*.xml'):
    text = open(f, encoding='utf-8').read()
    open(f, 'w', encoding='utf-8').write(text.replace('//localhost:8089/', '//localhost:%s/' % port))

res, pkgs, macros = [], ['com.ralronia.aegis'], {}
for aar in sorted(glob.glob(t + '/aar/*.aar')):
    d = t + '/aar-x/' + os.path.basename(aar)[:-4]
    zipfile.ZipFile(aar).extractall(d)
    for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
        zipfile.ZipFile(jar).extractall(t + '/classes')
    manifest = open(d + '/AndroidManifest.xml', encoding='utf-8').read()
    pkg = re.search(r'<manifest[^>]*package="([^"]+)"', manifest).group(1)
    if pkg != 'androidx.cardview':
        pkgs.append(pkg)
    if not os.path.isdir(d + '/res'):
        continue
    res += ['-S', d + '/res']
    for sub in os.listdir(d + '/res'):
        # aapt links against API 29's framework: folders for API 30 and later use attributes it lacks.
        m = re.search(r'-v(\d+)$', sub)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(d + '/res/' + sub)

# aapt1 knows neither <id> tags nor <macro>s, and refuses an attribute named twice in one styleable
# or a format given to a framework attribute, and wants fraction dimens as items.
values = glob.glob(t + '/aar-x/*/res/values*/*.xml')
for f in values:
    text = open(f, encoding='utf-8').read()
    for name, body in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[name] = body
for f in glob.glob(t + '/aar-x/*/res/*/*.xml'):
    text = open(f, encoding='utf-8').read()
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '')
    text = re.sub(r'"@id/', '"@+id/', text)  # aapt1 wants an id made before it is referred to
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)

    def dedupe(m):
        seen = set()

        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'\s*<attr name="([^"]+)"(?:\s*/>|[^/]*?>.*?</attr>)', one, m.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
    open(f, 'w', encoding='utf-8').write(text)

cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
       '-M', 'src/main/AndroidManifest.xml', '-S', t + '/app-res'] + res
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-J', t + '/generated-sources/r',
        '--extra-packages', 'com.ralronia.aegis', '-F', t + '/app.ap_']
subprocess.run(cmd, check=True)

# android:lStar (API 31) was left out above for aapt; put it back into the one styleable that names
# it, at the place the framework's id sorts to, as a device's build would have it.
LSTAR = 0x01010647
for pkg in ('com/my/onlinevarsity', 'com/ralronia/aegis'):
    f = t + '/generated-sources/r/' + pkg + '/R.java'
    text = re.sub(r'/\*\*.*?\*/\s*', '', open(f, encoding='utf-8').read(), flags=re.S)
    text = text.replace('public static final class', 'public static class')
    ids = re.search(r'int\[\] ColorStateListItem = \{([^}]*)\}', text).group(1).split(',')
    ids = [int(i, 16) for i in ids]
    at = sum(1 for i in ids if i < LSTAR)
    text = re.sub(r'(int ColorStateListItem_\w+ = )(\d+)',
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)), text)
    ids.insert(at, LSTAR)
    text = re.sub(r'(int\[\] ColorStateListItem = \{)[^}]*\}',
                  lambda m: m.group(1) + ', '.join('0x%08x' % i for i in ids) + '}', text)
    text = text.replace('int ColorStateListItem_alpha',
                        'int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha' % at)
    open(f, 'w', encoding='utf-8').write(text)

# Each library reads its own R: there it is the app's R under the library's package, as classes that
# inherit the app's fields.
kinds = re.findall(r'public static class (\w+)', text)
for pkg in pkgs[1:]:
    os.makedirs(t + '/generated-sources/r/' + pkg.replace('.', '/'), exist_ok=True)
    with open(t + '/generated-sources/r/' + pkg.replace('.', '/') + '/R.java', 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % pkg + ''.join(
            '    public static final class %s extends com.my.onlinevarsity.R.%s {}\n' % (k, k) for k in kinds) + '}\n')
with open(t + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={base}/src/main/AndroidManifest.xml\n'
            f'android_merged_assets={base}/src/main/assets\n'
            f'android_resource_apk={base}/{t}/app.ap_\n'
            'android_custom_package=com.my.onlinevarsity\n')
