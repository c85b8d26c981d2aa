#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, before both compilers.
#   $1 = ${project.basedir}   $2 = ${project.build.directory}   $3... = excluded paths (globs,
#   relative to src/main/java).
# The Kotlin Maven plugin has no exclude list, so both compilers read one source root:
# target/java-src, which links every .kt and .java file of src/main/java but the excluded ones.
set -euo pipefail
SRC=$(cd "$1/src/main/java" && pwd); mkdir -p "$2"; OUT=$(cd "$2" && pwd)/java-src; shift 2
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$SRC"
find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort | while read -r f; do
  for pattern in "$@"; do [[ $f == $pattern ]] && continue 2; done
  mkdir -p "$OUT/$(dirname "$f")"
  ln -s "$SRC/$f" "$OUT/$f"
done
