#!/usr/bin/env python3
"""Recomputes the pom's list of excluded sources: the files that don't compile, together with the files
that need them, so that every other file is in the build. Run after `mvn -B -q generate-sources`."""
import os, re, subprocess, tempfile
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
cp = 'target/aar-classes:' + open('target/cp.txt').read().strip()
tmp = tempfile.mkdtemp()
r = os.path.join(tmp, 'r'); os.makedirs(r)
res = sum((['-S', 'target/aar/%s/res' % d] for d in sorted(os.listdir('target/aar')) if os.path.isdir('target/aar/%s/res' % d)), [])
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res', *res,
                '-A', 'src/main/assets', '-I', '/usr/share/android-framework-res/framework-res.apk',
                '--extra-packages', 'com.obdera.chinaacc.ebook:com.obdera:android.support.v7.appcompat', '-J', r], check=True, capture_output=True)
gen = [os.path.join(d, f) for d, _, fs in os.walk(r) for f in fs]
src = sorted(os.path.join(d, f) for top in ('src/main/java', 'stubs/src') for d, _, fs in os.walk(top) for f in fs if f.endswith('.java'))


def fixpoint(src, extra, cp, dest):
    out = set()
    while True:
        files = [f for f in src if f not in out]
        p = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-source', '8', '-target', '8', '-Xmaxerrs', '100000',
                            '-d', dest, '-cp', cp, *files, *extra], capture_output=True, text=True)
        bad = {m for m in re.findall(r'^(\S+\.java):\d+: error', p.stdout + p.stderr, re.M)} & set(files)
        if not bad and p.returncode:
            raise SystemExit('javac failed:\n' + (p.stdout + p.stderr)[-3000:])
        if not bad:
            return out
        out |= bad


def write(tag, names):
    global pom
    body = ''.join('            <exclude>%s</exclude>\n' % n for n in names)
    pom = re.sub(r'(<%s>\n)(.*?)([ \t]*</%s>)' % (tag, tag), lambda m: m.group(1) + body + m.group(3), pom, flags=re.S)


out = fixpoint(src, gen, cp, os.path.join(tmp, 'c'))
tests = sorted(os.path.join(d, f) for top in ('src/test/java', 'stubs/server') for d, _, fs in os.walk(top) for f in fs if f.endswith('.java'))
test_out = fixpoint(tests, [], os.path.join(tmp, 'c') + ':' + cp, os.path.join(tmp, 't'))
pom = open('pom.xml').read()
names = sorted(f.split('src/main/java/', 1)[1] for f in out if f.startswith('src/main/java/'))
write('excludes', names)
write('testExcludes', sorted(f.split('src/test/java/', 1)[1] for f in test_out if f.startswith('src/test/java/')))
open('pom.xml', 'w').write(pom)
print('%d of %d source files excluded; %d of %d test files' % (len(names), len(src), len(test_out), len(tests)))
