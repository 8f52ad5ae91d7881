#!/bin/bash
# Lists the compile errors over every source file, the excluded ones too: aapt makes R from the current
# resources and javac compiles all sources with the build's class path, into a private temporary folder.
# Usage: bash build/errors.sh [path-filter]   prints "count file" per file; the full log is kept in $ERRLOG
# (default target/errors.log). Needs one `mvn -B -q generate-sources` first (it unpacks the AARs).
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -B -q generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
out=$(mktemp -d); log=${ERRLOG:-target/errors.log}
RES=(); for d in target/aar/*/res; do RES+=(-S $d); done
mkdir -p $out/r; aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.obdera.chinaacc.ebook:com.obdera:android.support.v7.appcompat -J $out/r > $out/aapt.log 2>&1 || { cat $out/aapt.log; exit 1; }
mkdir -p $out/r $out/classes; find src/main/java stubs/src $out/r -name '*.java' > $out/files.txt
javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xmaxerrs 100000 -d $out/classes -cp "target/aar-classes:$(cat target/cp.txt)" @$out/files.txt > $log 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' $log | cut -d: -f1 | grep -e "${1:-.}" | sort | uniq -c | sort -rn
echo "errors: $(grep -c ': error' $log)"
rm -rf $out
