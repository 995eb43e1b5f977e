#!/usr/bin/env bash
# Starts the app: the backend's replacement (stubs/backend) as its own process on a free port, then the app under
# Robolectric (src/test/java/com/braderel/pro/host/AppStart.kt) pointed at it. The app is launched from its launcher
# intent and followed until it waits for the user; each screen it reached is printed and drawn to target/screens/.
#   tools/start.sh              (builds first when the build's output is missing)
# BUILD_DIR=/tmp/x tools/start.sh uses a side build folder (-Dbuild.dir) instead of target/.
# FIRST_SCREEN=shop tools/start.sh serves a tenant whose first screen is the shop (the backend's --first-screen).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(realpath -m "${BUILD_DIR:-target}")
mvn_dir=(); [ -n "${BUILD_DIR:-}" ] && mvn_dir=(-Dbuild.dir="$dir")
log=$dir/start.log

if [ ! -f "$dir/test-classes/com/android/tools/test_config.properties" ] || [ ! -f "$dir/test-classes/com/braderel/pro/host/AppStart.class" ]; then
  echo "[start] building (mvn -B test -DskipTests) ..."
  mvn -B -o test -DskipTests "${mvn_dir[@]}" > "$dir.build.log" 2>&1 || mvn -B test -DskipTests "${mvn_dir[@]}" > "$dir.build.log" 2>&1 \
    || { echo "[start] build failed, see $dir.build.log"; exit 1; }
fi

gson=$(find ~/.m2/repository/com/google/code/gson/gson -name 'gson-2.10.1.jar' 2>/dev/null | head -1)
if [ -z "$gson" ]; then
  gson=$(mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=/dev/stdout "${mvn_dir[@]}" | tr ':' '\n' | grep '/gson-' | head -1)
fi

mkdir -p "$dir"
backend_out=$dir/backend.log
java -cp "$dir/test-classes:$gson" com.braderel.pro.stubs.backend.BackendServer \
  --port 0 --keystore "$dir/tls/backend.p12" --password changeit ${FIRST_SCREEN:+--first-screen "$FIRST_SCREEN"} > "$backend_out" 2>&1 &
backend_pid=$!
trap 'kill "$backend_pid" 2>/dev/null || true; wait "$backend_pid" 2>/dev/null || true' EXIT

url=
for _ in $(seq 1 100); do
  url=$(sed -n 's/^BACKEND READY \(https:[^ ]*\).*/\1/p' "$backend_out" | head -1)
  [ -n "$url" ] && break
  kill -0 "$backend_pid" 2>/dev/null || { echo "[start] the backend stopped:"; cat "$backend_out"; exit 1; }
  sleep 0.2
done
[ -n "$url" ] || { echo "[start] the backend did not get ready"; cat "$backend_out"; exit 1; }
echo "[start] backend (pid $backend_pid): BACKEND READY $url  (log: $backend_out)"

echo "[start] running the app under Robolectric (log: $log) ..."
rc=0
mvn -B -o surefire:test "${mvn_dir[@]}" -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.api.url="$url" -Dapp.geo.url="${url}v1/" -Dapp.screens="$dir/screens" > "$log" 2>&1 || rc=$?
grep -E '^(START|SCREEN|  shows:|  png:)' "$log" || true
grep -E 'Tests run:|FAIL|BUILD' "$log" | tail -3
echo "[start] backend requests: $(grep -c '^\[backend\] [A-Z]' "$backend_out" || true)"
exit $rc
