#!/usr/bin/env bash
# Developer helper: compiles ALL of src/main/java (the exclusion list emptied, kapt off) in a side build folder,
# so that several people can check their files at once. Errors go to $dir/errors.txt, with source paths.
#   tools/check.sh NAME [grep-pattern-of-paths]     e.g. tools/check.sh data 'data/|util/'
set -uo pipefail
name=$1; pat=${2:-.}
cd "$(dirname "$0")/.."
dir=/tmp/build-$name; mkdir -p "$dir"
grep 'androidx/cardview/R.java' build-exclude.txt > "$dir/exclude.txt"
MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}" mvn -B -q -o compile -Dbuild.dir="$dir" -Dexclude.file="$dir/exclude.txt" -Dkapt.phase=none > "$dir/mvn.log" 2>&1
rc=$?
grep -E "^\[ERROR\] /.*\.(kt|java)" "$dir/mvn.log" | sed -E -e "s#^\[ERROR\] $dir/src-main/#src/main/java/#" -e "s#^\[ERROR\] /work/main/##" | sort -u > "$dir/errors.txt"
grep -E "$pat" "$dir/errors.txt" > "$dir/errors-mine.txt"
echo "exit $rc; errors: $(wc -l < "$dir/errors.txt") total, $(wc -l < "$dir/errors-mine.txt") matching '$pat'; files with errors: $(cut -d: -f1 "$dir/errors-mine.txt" | sort -u | wc -l)"
echo "details: $dir/errors-mine.txt (all: $dir/errors.txt)"
