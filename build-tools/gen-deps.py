#!/usr/bin/env python3
"""Writes the androidx/Compose/Firebase dependency tree into pom.xml (between the
'generated deps' markers) as direct dependencies with <type> and a *:* exclusion,
the highest version of each, because Maven cannot follow these POMs by itself.
Run once when ROOTS change: python3 build-tools/gen-deps.py"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

ROOTS = {"compile": """
androidx.core:core-ktx:1.13.1 androidx.activity:activity-compose:1.9.3
androidx.compose.runtime:runtime:1.7.6 androidx.compose.ui:ui:1.7.6
androidx.compose.foundation:foundation:1.7.6 androidx.compose.material3:material3:1.3.1
androidx.compose.material:material-icons-extended:1.7.6 androidx.compose.material:material-ripple:1.7.6
androidx.navigation:navigation-compose:2.8.5 androidx.lifecycle:lifecycle-runtime-ktx:2.8.7
androidx.lifecycle:lifecycle-runtime-compose:2.8.7 androidx.security:security-crypto:1.1.0-alpha06
com.google.firebase:firebase-messaging:24.1.0 org.jetbrains.kotlin:kotlin-stdlib:2.1.0
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0 org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.9.0
com.squareup.okhttp3:okhttp:4.12.0""", "test": """
androidx.compose.ui:ui-test-junit4:1.7.6 androidx.test:core:1.5.0"""}
M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"

def pom_path(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs: return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   "<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   "</exclusion></exclusions></dependency>" for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        open(f"{d}/pom.xml", "w").write("<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>"
            f"<artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
        subprocess.run(["mvn", "-B", "-q", "-f", f"{d}/pom.xml", "dependency:resolve"], check=True)

def vkey(v):
    out = []
    for p in re.split(r"[.\-]", v):
        if p.isdigit(): out.append((2, int(p), ""))
        else: out.append((0 if re.match(r"(alpha|beta|rc|dev)", p) else 1, 0, p))
    return out + [(1, 0, "")]

def txt(e, tag): x = e.find(NS + tag); return x.text.strip() if x is not None and x.text else None

def model(g, a, v):
    """(packaging, deps, managed, properties) of one POM, with its parents' properties and management."""
    fetch([(g, a, v)])
    r = ET.parse(pom_path(g, a, v)).getroot()
    props, managed = {"project.version": v, "project.groupId": g}, {}
    par = r.find(NS + "parent")
    if par is not None:
        pg, pa, pv = txt(par, "groupId"), txt(par, "artifactId"), txt(par, "version")
        _, _, pman, pprops = model(pg, pa, pv)
        props.update(pprops); managed.update(pman)
    for p in (r.find(NS + "properties") or []): props[p.tag[len(NS):]] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    for d in r.findall(f"{NS}dependencyManagement/{NS}dependencies/{NS}dependency"):
        managed[(sub(txt(d, "groupId")), sub(txt(d, "artifactId")))] = sub(txt(d, "version"))
    deps = []
    for d in r.findall(f"{NS}dependencies/{NS}dependency"):
        if txt(d, "scope") in ("test", "provided", "system") or txt(d, "optional") == "true": continue
        k = (sub(txt(d, "groupId")), sub(txt(d, "artifactId")))
        ver = sub(txt(d, "version")) or managed.get(k)
        ver = re.sub(r"^[\[(]([^,\])]*).*$", r"\1", ver)  # exact range [1.7.0,1.7.0] -> 1.7.0
        deps.append((k, ver))
    return txt(r, "packaging") or "jar", deps, managed, props

def resolve(roots):
    sel = {tuple(s.split(":")[:2]): s.split(":")[2] for s in roots}
    top = list(sel)
    while True:
        seen, todo, cons, missing, changed = set(), list(top), {}, set(), False
        while todo:
            k = todo.pop()
            if k in seen: continue
            if not os.path.exists(pom_path(*k, sel[k])): missing.add((*k, sel[k])); continue
            seen.add(k)
            _, deps, managed, _ = model(*k, sel[k])
            for m, mv in managed.items(): cons[m] = max(cons.get(m, mv), mv, key=vkey)
            for dk, dv in deps:
                if dk not in sel or vkey(dv) > vkey(sel[dk]): sel[dk] = dv; changed = True
                todo.append(dk)
        if missing: fetch(missing); continue
        for k in seen:
            if k in cons and vkey(cons[k]) > vkey(sel[k]): sel[k] = cons[k]; changed = True
        if not changed: return {k: sel[k] for k in seen}

main = resolve(ROOTS["compile"].split())
alldeps = resolve(ROOTS["compile"].split() + ROOTS["test"].split())
lines = []
for k in sorted(alldeps):
    v = alldeps[k]
    pk = model(*k, v)[0]
    if pk == "pom": continue  # a Kotlin multiplatform umbrella: its -jvm artifact is listed
    typ = "" if pk in ("jar", "bundle") else f"<type>{pk}</type>"
    scope = "" if k in main else "<scope>test</scope>"
    lines.append(f"    <dependency><groupId>{k[0]}</groupId><artifactId>{k[1]}</artifactId><version>{v}</version>"
                 f"{typ}{scope}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
pom = open("pom.xml").read()
b, e = "<!-- generated deps: begin -->", "<!-- generated deps: end -->"
pom = pom[:pom.index(b) + len(b)] + "\n" + "\n".join(lines) + "\n    " + pom[pom.index(e):]
open("pom.xml", "w").write(pom)
print(len(lines), "dependencies,", sum("<type>aar" in l for l in lines), "AARs")
