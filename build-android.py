#!/usr/bin/env python3
"""Android resource step for the plain-Maven build (run by exec-maven-plugin in generate-sources).

Input : target/aar/*.aar (maven-dependency-plugin copy-dependencies), src/main/{AndroidManifest.xml,res},
        the android-all jar (argv[1]), the build type (argv[2], for com.garmerix.core.BuildConfig).
Output: target/classes/**            classes.jar (+libs/*.jar) of every AAR, unzipped, and all R classes
        target/resources.ap_         linked resource apk that Robolectric loads (android_resource_apk)
        target/android/r/**/R.java   R sources (app, com.garmerix.core and every AAR package) and
                                     com/garmerix/core/BuildConfig.java, already compiled by javac
Needs Debian's aapt2 (apt-get install aapt), python3, javac.
"""
import os, re, shutil, struct, subprocess, sys, zipfile

T = 'target'
W = os.path.join(T, 'android')
CLASSES = os.path.join(T, 'classes')


def run(*cmd):
    subprocess.run(cmd, check=True)


# ---------------------------------------------------------------- framework include (API 35 ids)
def downgrade_arsc(buf):
    """API 34+ resources.arsc uses 16-bit entry offsets and compact entries that Debian's aapt2 2.19
    (Android 10) cannot read. Rewrite type chunks to 32-bit offsets / full entries; ids unchanged."""
    def entry(p):
        size, flags = struct.unpack_from('<HH', buf, p)
        if flags & 0x08:                                   # FLAG_COMPACT: key16, flags(dataType<<8), data32
            key, _, data = struct.unpack_from('<HHI', buf, p)
            return struct.pack('<HHIHBBI', 8, flags & 0xff & ~0x08, key, 8, 0, flags >> 8, data)
        if flags & 0x01:                                   # FLAG_COMPLEX: map entry + count*ResTable_map
            return buf[p:p + size + struct.unpack_from('<I', buf, p + 12)[0] * 12]
        return buf[p:p + size + struct.unpack_from('<H', buf, p + size)[0]]

    def type_chunk(off, hs):
        tid, flags, res, count, start = struct.unpack_from('<BBHII', buf, off + 8)
        sparse, offs, data = flags & 0x01, bytearray(), bytearray()
        for i in range(count):
            if sparse:
                idx, o = struct.unpack_from('<HH', buf, off + hs + 4 * i); o *= 4
            elif flags & 0x02:                             # FLAG_OFFSET16
                idx, o = i, struct.unpack_from('<H', buf, off + hs + 2 * i)[0]
                o = None if o == 0xffff else o * 4
            else:
                idx, o = i, struct.unpack_from('<I', buf, off + hs + 4 * i)[0]
                o = None if o == 0xffffffff else o
            if o is None:
                offs += struct.pack('<I', 0xffffffff); continue
            offs += struct.pack('<HH', idx, len(data) // 4) if sparse else struct.pack('<I', len(data))
            data += entry(off + start + o)
        head = bytearray(buf[off:off + hs])
        struct.pack_into('<BBHII', head, 8, tid, flags & ~0x02, res, count, hs + len(offs))
        struct.pack_into('<I', head, 4, hs + len(offs) + len(data))
        return head + offs + data

    def rebuild(off, hs, size):
        out, p = bytearray(buf[off:off + hs]), off + hs
        while p < off + size:
            typ, chs, csize = struct.unpack_from('<HHI', buf, p)
            if typ == 0x0200: out += rebuild(p, chs, csize)          # package
            elif typ == 0x0201: out += type_chunk(p, chs)            # type
            elif typ == 0x0202:                                       # typeSpec: zero typesCount (old res1)
                c = bytearray(buf[p:p + csize]); struct.pack_into('<H', c, 10, 0); out += c
            elif typ != 0x0206: out += buf[p:p + csize]               # drop staged-alias chunk
            p += csize
        struct.pack_into('<I', out, 4, len(out))
        return out

    typ, hs, size = struct.unpack_from('<HHI', buf, 0)
    return bytes(rebuild(0, hs, size))


def framework_apk(android_all):
    apk = os.path.join(W, 'android-35.apk')
    if not os.path.exists(apk) or os.path.getmtime(apk) < os.path.getmtime(android_all):
        with zipfile.ZipFile(android_all) as z:
            manifest, arsc = z.read('AndroidManifest.xml'), z.read('resources.arsc')
        with zipfile.ZipFile(apk + '.tmp', 'w', zipfile.ZIP_STORED) as z:
            z.writestr('AndroidManifest.xml', manifest)
            z.writestr('resources.arsc', downgrade_arsc(arsc))
        os.replace(apk + '.tmp', apk)
    return apk


# ---------------------------------------------------------------- AARs
def inline_macros(res):
    """Material >= 1.7 uses <macro> resources (aapt2 >= 7.x); Debian's aapt2 rejects them: inline them."""
    macros, xmls = {}, []
    for root, _, files in os.walk(res):
        xmls += [os.path.join(root, f) for f in files if f.endswith('.xml')]
    for p in xmls:
        if os.path.basename(os.path.dirname(p)).startswith('values'):
            s = open(p, encoding='utf-8').read()
            found = re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s)
            if found:
                macros.update(found)
                open(p, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s))
    if macros:
        for p in xmls:
            s = open(p, encoding='utf-8').read()
            if '@macro/' in s:
                open(p, 'w', encoding='utf-8').write(
                    re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], s))


def main():
    android_all = sys.argv[1]
    shutil.rmtree(os.path.join(W, 'aar'), ignore_errors=True)
    shutil.rmtree(os.path.join(W, 'r'), ignore_errors=True)
    for d in ('aar', 'flat', 'r'):
        os.makedirs(os.path.join(W, d), exist_ok=True)
    os.makedirs(CLASSES, exist_ok=True)
    fw = framework_apk(android_all)

    link_inputs, packages = [], []
    aar_dir = os.path.join(T, 'aar')
    for name in sorted(f[:-4] for f in os.listdir(aar_dir) if f.endswith('.aar')):
        d = os.path.join(W, 'aar', name)
        with zipfile.ZipFile(os.path.join(aar_dir, name + '.aar')) as z:
            z.extractall(d)
        libs = os.path.join(d, 'libs')
        jars = [os.path.join(d, 'classes.jar')] + (
            [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')] if os.path.isdir(libs) else [])
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:   # keep META-INF/*.kotlin_module: kotlinc needs them for top-level funs
                    z.extractall(CLASSES, [n for n in z.namelist()
                                           if not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n)])
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and any(os.scandir(res)):
            inline_macros(res)
            flat = os.path.join(W, 'flat', name + '.zip')
            run('aapt2', 'compile', '--dir', res, '-o', flat)
            link_inputs += ['-R', flat]
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            m = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read())
            packages.append(m.group(1))

    app_flat = os.path.join(W, 'flat', 'app.zip')
    run('aapt2', 'compile', '--dir', 'src/main/res', '-o', app_flat)
    cmd = ['aapt2', 'link', '-I', fw, '--manifest', 'src/main/AndroidManifest.xml', '--auto-add-overlay',
           *link_inputs, '-R', app_flat, '--java', os.path.join(W, 'r'),
           '--extra-packages', ':'.join(sorted(set(packages + ['com.garmerix.core']))), '-o', os.path.join(T, 'resources.ap_')]
    if os.path.isdir('src/main/assets'):
        cmd += ['-A', 'src/main/assets']
    run(*cmd)
    build_config = os.path.join(W, 'r', 'com', 'garmerix', 'core', 'BuildConfig.java')
    with open(build_config, 'w', encoding='utf-8') as f:
        f.write('package com.garmerix.core;\n\npublic final class BuildConfig {\n'
                '    public static final String BUILD_TYPE = "%s";\n}\n' % (sys.argv[2] if len(sys.argv) > 2 else 'debug'))
    rjava = [os.path.join(r, f) for r, _, fs in os.walk(os.path.join(W, 'r')) for f in fs if f.endswith('.java')]
    run('javac', '-nowarn', '-encoding', 'UTF-8', '--release', '17', '-d', CLASSES, *rjava)
    print('android: %d AARs, %d R packages -> target/resources.ap_' % (len(os.listdir(aar_dir)), len(rjava)))


if __name__ == '__main__':
    main()
