#!/bin/sh
# Rebuilds the stand-in cloud's wall zips from their sources and makes catalog.json true again.
#
#   stubs/make-cloud.sh [CLOUD_DIR]          (default: stubs/cloud beside this script)
#
# For each CLOUD_DIR/src/<id>/<tier>/ (tier "preview" or "full", holding pack.json, its layers and
# thumb.webp) it writes CLOUD_DIR/walls/<id>-<tier>.zip, whose entries sit under "<id>/" as
# WallStore.install expects, and rewrites the "sha256" and "bytes" that follow that zip's "zip"
# entry in CLOUD_DIR/catalog.json. Entries are sorted and dated 1980-01-01, so the same sources
# give the same bytes. A wall's "layers" count and other fields are edited by hand.
# Needs python3 only.
set -e
DIR=${1:-$(dirname "$0")/cloud}
python3 - "$DIR" <<'EOF'
import hashlib, json, os, re, sys, zipfile

d = sys.argv[1]
src, walls, cat = os.path.join(d, "src"), os.path.join(d, "walls"), os.path.join(d, "catalog.json")
os.makedirs(walls, exist_ok=True)
text = open(cat, encoding="utf-8").read()
for wid in sorted(os.listdir(src)):
    for tier in ("preview", "full"):
        top = os.path.join(src, wid, tier)
        if not os.path.isfile(os.path.join(top, "pack.json")):
            continue
        rel = "walls/%s-%s.zip" % (wid, tier)
        out = os.path.join(d, rel)
        with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
            for root, dirs, files in os.walk(top):
                dirs.sort()
                for f in sorted(files):
                    p = os.path.join(root, f)
                    info = zipfile.ZipInfo(wid + "/" + os.path.relpath(p, top).replace(os.sep, "/"),
                                           (1980, 1, 1, 0, 0, 0))
                    info.compress_type = zipfile.ZIP_DEFLATED
                    info.external_attr = 0o644 << 16
                    z.writestr(info, open(p, "rb").read())
        data = open(out, "rb").read()
        sha, n = hashlib.sha256(data).hexdigest(), len(data)
        pat = r'("zip"\s*:\s*"%s"\s*,\s*"sha256"\s*:\s*")[0-9a-fA-F]*("\s*,\s*"bytes"\s*:\s*)\d+' % re.escape(rel)
        text, hits = re.subn(pat, lambda m: m.group(1) + sha + m.group(2) + str(n), text)
        print("%s  %d bytes  %s%s" % (rel, n, sha, "" if hits else "  (not in catalog.json)"))
json.loads(text)  # still valid JSON
open(cat, "w", encoding="utf-8").write(text)
EOF
