#!/usr/bin/env python3
"""Compile probe for the project (run from its root).

Compiles src/main/java (+ stubs/ + generated R) with javac, drops every file that has an error,
and repeats until the rest compiles. Prints how many files compile, and for each
dropped file its first errors. Writes nothing into the project unless --write-pom is given, which
rewrites the <excludes> list of maven-compiler-plugin in pom.xml to the files that do not compile.

Needs `mvn -q -B generate-sources` to have run once (AAR classes in target/classes, R in
target/generated-sources/r); run it again after resources change.
  python3 build/compile-probe.py                 # summary
  python3 build/compile-probe.py -v              # plus every dropped file with its errors
  python3 build/compile-probe.py --errors PATH.. # all errors of the given files (first round)
  python3 build/compile-probe.py --write-pom
"""
import subprocess, re, os, sys, shutil, tempfile

def java_files(root):
    return sorted(os.path.join(r, f) for r, _, fs in os.walk(root) for f in fs if f.endswith('.java')) if os.path.isdir(root) else []

def classpath():
    cache = 'target/cp-jars.txt'
    if not os.path.exists(cache) or os.path.getmtime(cache) < os.path.getmtime('pom.xml'):
        subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cache,
                        '-Dmdep.includeScope=compile'], check=True)
        os.utime(cache)
    jars = [j for j in open(cache).read().strip().split(':')
            if j.endswith('.jar') and ('/org/robolectric/' not in j or 'android-all' in j)]
    return ':'.join(jars + ['target/classes'])

def javac(srcs, cp, out):
    lst = os.path.join(out, 'srcs.txt')
    open(lst, 'w').write('\n'.join(srcs))
    p = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-d', out + '/cls',
                        '-cp', cp, '@' + lst], capture_output=True, text=True)
    return p

def parse(stderr):
    errs = {}
    lines = stderr.split('\n')
    for i, l in enumerate(lines):
        m = re.match(r'^((?:src/main/java|stubs)/\S+\.java):(\d+): error: (.*)$', l)
        if m:
            detail = ' '.join(x.strip() for x in lines[i + 1:i + 4] if x.strip().startswith(('symbol', 'location')))
            errs.setdefault(m.group(1), []).append(f'{m.group(2)}: {m.group(3)} {detail}'.strip())
    return errs

def main():
    args = sys.argv[1:]
    if not os.path.isdir('target/generated-sources/r'):
        sys.exit('run `mvn -q -B generate-sources` first')
    cp = classpath()
    first = java_files('src/main/java')
    extra = java_files('stubs') + java_files('target/generated-sources/r')
    out = tempfile.mkdtemp(prefix='fixpoint-')
    try:
        if args and args[0] == '--errors':
            p = javac(first + extra, cp, out)
            errs = parse(p.stderr)
            for f in args[1:]:
                for e in errs.get(f, []): print(f + ':' + e)
            return
        cur = list(first)
        dropped = {}
        rnd = 0
        while True:
            rnd += 1
            p = javac(cur + extra, cp, out)
            errs = parse(p.stderr)
            bad = {f: e for f, e in errs.items()}
            stubbad = [f for f in bad if f.startswith('stubs/')]
            if stubbad:
                print('errors in stubs/ (fix these first):'); [print(f, e[:3]) for f in stubbad for e in [bad[f]]]
                sys.exit(1)
            if not bad:
                if p.returncode != 0:
                    print(p.stderr[-4000:]); sys.exit(1)
                break
            for f, e in bad.items():
                dropped[f] = (rnd, e)
            cur = [f for f in cur if f not in bad]
        print(f'{len(cur)} of {len(first)} files under src/main/java compile; {len(dropped)} do not')
        if '-v' in args:
            for f in sorted(dropped):
                rnd, e = dropped[f]
                print(f'-- {f} (round {rnd}, {len(e)} errors)')
                for x in e[:6]: print('     ' + x)
        if '--write-pom' in args:
            pom = open('pom.xml').read()
            a = pom.index('<excludes>', pom.index('maven-compiler-plugin'))
            b = pom.index('</excludes>', a)
            rows = []
            for f in sorted(dropped):
                rnd, e = dropped[f]
                syms = []
                for x in e:
                    m = re.search(r'symbol:\s+(?:class|variable|method) (\w+)', x) or re.search(r'package (\S+) does not exist', x)
                    s = m.group(1) if m else None
                    if s and s not in syms: syms.append(s)
                if rnd == 1:
                    why = 'missing: ' + ', '.join(syms[:5]) if syms else re.sub(r'^\d+: ', '', e[0])[:90]
                else:
                    why = 'uses excluded ' + ', '.join(syms[:5]) if syms else 'uses files excluded above'
                why = why.replace('--', '-').replace('<', '(').replace('>', ')')
                rows.append(f'            <exclude>{f[len("src/main/java/"):]}</exclude> <!-- {why} -->')
            body = '<excludes>\n            <!-- first-commit files that do not compile yet, each with what it lacks -->\n' + '\n'.join(rows) + '\n          '
            open('pom.xml', 'w').write(pom[:a] + body + pom[b:])
            print('pom.xml excludes rewritten')
    finally:
        shutil.rmtree(out, ignore_errors=True)

main()
