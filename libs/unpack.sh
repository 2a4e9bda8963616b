#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
# libs/*.jar into target/classes (androidx.test:monitor's into target/test-libs, for the tests),
# its res/ and manifest under target/aar/NAME, rewritten where Debian's aapt v1 can't read them.
set -euo pipefail
T="$(cd "$(dirname "$0")" && pwd)/target"
rm -rf "$T/aar" "$T/test-libs"
mkdir -p "$T/aar" "$T/classes" "$T/test-libs"
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  out="$T/classes"
  case $n in monitor-*) out="$T/test-libs/$n" ;; esac
  mkdir -p "$out"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done
rm -rf "$T/classes/META-INF"
