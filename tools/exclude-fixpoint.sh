#!/usr/bin/env bash
# Developer helper: rewrites build-exclude.txt so that the build compiles. It compiles in a side folder,
# adds every file with an error (with the first unresolved name in it as the reason), and repeats until
# the compile passes. Lines already in the list stay.
#   tools/exclude-fixpoint.sh [max-rounds]
set -uo pipefail
cd "$(dirname "$0")/.."
dir=/tmp/build-fixpoint; mkdir -p "$dir"
for round in $(seq 1 "${1:-30}"); do
  MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}" mvn -B -q -o compile -Dbuild.dir="$dir" -Dexclude.file="$PWD/build-exclude.txt" -Dkapt.phase=none > "$dir/mvn.log" 2>&1 && { echo "round $round: compiles"; exit 0; }
  grep -E "^\[ERROR\] /.*\.(kt|java)" "$dir/mvn.log" | sed -E -e "s#^\[ERROR\] $dir/src-main/#src/main/java/#" -e "s#^\[ERROR\] $PWD/##" > "$dir/errors.txt"
  [ -s "$dir/errors.txt" ] || { echo "round $round: failed without compiler errors, see $dir/mvn.log"; exit 1; }
  python3 - "$dir/errors.txt" <<'PY'
import re, sys
errs = {}
for line in open(sys.argv[1]):
    m = re.match(r'(\S+?): \(\d+, \d+\) (.*)', line.strip())
    if not m: continue
    path, msg = m.groups()
    if path.startswith('stubs/'): continue
    r = re.search(r'Unresolved reference: (\w+)', msg)
    reason = 'needs ' + r.group(1) if r else msg[:90]
    if path not in errs or (r and not errs[path].startswith('needs ')):
        errs[path] = reason
have = {l.split('\t')[0] for l in open('build-exclude.txt') if l.strip()}
with open('build-exclude.txt', 'a') as f:
    for p in sorted(errs):
        if p not in have: f.write(f'{p}\t{errs[p]}\n')
print(f'excluded {len([p for p in errs if p not in have])} more')
PY
  echo "round $round: $(wc -l < build-exclude.txt) lines"
done
exit 1
