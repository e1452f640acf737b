#!/usr/bin/env python3
"""Keeps the lists of files left out of the build (excluded/*.txt) in step with what compiles.

Usage: python3 excluded/prune.py [--add] [--retry FILE.txt]
  (no flag)  compile what the lists let in and print the files that fail
  --add      add every failing file to the list of the issue its package belongs to, until the rest compiles
  --retry    first take the 'waiting' entries of one list (or of all: --retry all) back in, then --add
One file a line, relative to the project's root; a line starting with '#' says why the lines under it are out.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PARTS = ["002_com/src/main/java", "001_com/src/main/java", "stubs/src/main/java"]
HEADERS = {
    "foundation": "# waiting on #3 (foundation: commons, shared helpers, file tools)",
    "start": "# waiting on #4 (server start, dispatch, web app)",
    "sradef-web": "# waiting on #5 (framework web jobs)",
    "filemanager-web": "# waiting on #6 (file-manager web jobs)",
    "admin-web": "# waiting on #7 (file-manager administration)",
    "gwt": "# waiting on #8 (GWT modules)",
    "clients": "# waiting on #9 (desktop and command-line clients)",
    "protocols": "# waiting on #10 (protocols)",
}
ADMIN = re.compile(r"/handler/(Configuration|AdvancedConfig|SaveAdditionalParams|InitialSetup|Discovery|CifsMounts|SBrand|"
                   r"AntiVirusConfig|\w*Connector|AuditLogs|AccessLogs|ShowActivity|\w*LetsEncrypt|ImportCert|About|"
                   r"EnterSerialNumber|Register|Buy\w*|SupportExpReminder|Support|ShowEnv|CheckForNewVersion|"
                   r"DownloadNewVersion|\w*Watchdog)\.java$")
RULES = [
    ("gwt", r"/(ajaxfe|ajaxfu|ajaxofd|sradef)/client/|/velronia/(filedialog|fileupload|e/files)/"),
    ("protocols", r"/commons/(net/mail|util/net|ldap|cifs|letsencrypt|tfa|net/ntp)/|/velronia/(icap|icapclient|upnp|synssl|oauth|"
                  r"dkim|server2|mail|ldap|dns|net/server|ntp|letsencrypt|cifs)/|/net/galvivio/"),
    ("clients", r"/wefmanager/(client|client2|upload)/|/velronia/(udpft|transfer|socket|logviewer)/|/commons/socket/|/logging/perfmon/"),
    ("admin-web", r"/wefmanager/(antivirus|scan|util|v|license|license2|attachments)/|/velronia/(promo|watchdog/api)/"),
    ("sradef-web", r"/sradef/(handler|handlers|template|admin|export|console)/"),
    ("filemanager-web", r"/velronia/(wefmanager|ajaxfe|ajaxfu|web/servlet)/"),
    ("start", r"/velronia/(server|sradef|tomcat)/"),
]


def issue_of(path):
    if ADMIN.search(path):
        return "admin-web"
    for name, rule in RULES:
        if re.search(rule, path):
            return name
    return "foundation"


def read_lists():
    lists = {}
    for f in sorted(os.listdir(os.path.join(ROOT, "excluded"))):
        if f.endswith(".txt"):
            with open(os.path.join(ROOT, "excluded", f)) as fh:
                lists[f[:-4]] = [l.rstrip("\n") for l in fh]
    return lists


def waiting_dropped(lines):
    """The list less its entries under '# waiting on' headers (they are tried again)."""
    out, waiting = [], False
    for l in lines:
        if l.startswith("#"):
            waiting = l.startswith("# waiting on")
            out.append(l)
        elif not waiting:
            out.append(l)
    return [l for i, l in enumerate(out) if not (l.startswith("#") and i > 0 and (i + 1 == len(out) or out[i + 1].startswith("#")))]


def excluded(lists):
    return {l.strip() for ls in lists.values() for l in ls if l.strip() and not l.startswith("#")}


def sources(out):
    files = []
    for part in PARTS:
        for d, _, fs in os.walk(os.path.join(ROOT, part)):
            for f in fs:
                p = os.path.relpath(os.path.join(d, f), ROOT)
                if f.endswith(".java") and p not in out:
                    files.append(p)
    return sorted(files)


def classpath():
    cp = os.path.join(ROOT, "target", "classpath.txt")
    if not os.path.exists(cp) or os.path.getmtime(cp) < os.path.getmtime(os.path.join(ROOT, "pom.xml")):
        subprocess.run(["mvn", "-q", "-B", "dependency:build-classpath", "-Dmdep.outputFile=" + cp], cwd=ROOT, check=True)
    return open(cp).read().strip()


def compile_errors(files):
    with tempfile.TemporaryDirectory() as tmp:
        args = os.path.join(tmp, "files")
        with open(args, "w") as fh:
            fh.write("\n".join(files))
        cmd = ["javac", "-d", os.path.join(tmp, "out"), "-cp", classpath(), "-sourcepath", tmp, "-proc:none", "-nowarn",
               "-encoding", "UTF-8", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "-implicit:none", "@" + args]
        r = subprocess.run(cmd, cwd=ROOT, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    bad = set()
    for line in r.stdout.splitlines():
        m = re.match(r"^(\S+\.java):\d+: error:", line)
        if m:
            bad.add(os.path.relpath(os.path.join(ROOT, m.group(1)), ROOT))
    return bad, r.stdout


def add(lists, bad):
    for path in sorted(bad):
        name = issue_of(path)
        ls = lists.setdefault(name, [])
        at = next((i for i, l in enumerate(ls) if l.startswith("# waiting")), None)
        if at is None:
            ls.insert(0, HEADERS[name])
            at = 0
        ls.insert(at + 1, path)  # under a waiting header, so that the next retry takes it back


def write(lists):
    for name, ls in lists.items():
        with open(os.path.join(ROOT, "excluded", name + ".txt"), "w") as fh:
            fh.write("\n".join(ls) + ("\n" if ls else ""))


def main():
    lists = read_lists()
    if "--retry" in sys.argv:
        name = sys.argv[sys.argv.index("--retry") + 1].replace(".txt", "")
        for n in (lists if name == "all" else [name]):
            if n != "twins":
                lists[n] = waiting_dropped(lists[n])
    while True:
        bad, out = compile_errors(sources(excluded(lists)))
        print(f"{len(bad)} files fail", flush=True)
        if not bad or ("--add" not in sys.argv and "--retry" not in sys.argv):
            if bad:
                print(out[-20000:])
            break
        add(lists, bad)
    write(lists)


if __name__ == "__main__":
    main()
