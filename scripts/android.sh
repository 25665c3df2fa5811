#!/usr/bin/env bash
# Build step Maven cannot do itself: unpacks the AARs that Maven copied into target/aar (their
# classes into target/classes), builds the app's resources with aapt into target/resources.ap_
# and the libraries' R classes, tells Robolectric where they are, and compiles the native engine
# stand-in (stubs/engine) for this machine. Argument: the JDK's home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/native $t/test-classes/com/android/tools

res=()
packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ]; then
        # Debian's aapt does not know the <id name="x"/> form of newer AARs
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_

# The app's R.java and androidx/lifecycle/runtime/R.java are checked in: compile the others only.
find $t/generated-sources/r -name R.java \
    ! -path '*/com/quanedex/airplaytv/R.java' ! -path '*/androidx/lifecycle/runtime/R.java' > $t/r-sources.txt
javac -nowarn -encoding UTF-8 -d $t/classes @$t/r-sources.txt

# Every id of the checked-in R classes must be the one aapt assigned.
ids() {
    awk '/static final class/ { c = $5 }
         /static int / { sub(/.*static int /, ""); gsub(/[ ;]/, ""); split($0, f, "="); print c "." f[1], f[2] }' "$1"
}
for r in com/quanedex/airplaytv/R.java androidx/lifecycle/runtime/R.java; do
    assigned=$(ids $t/generated-sources/r/$r)
    while read -r key want; do
        got=$(awk -v k="$key" '$1 == k { print $2 }' <<< "$assigned")
        if [ -z "$got" ] || [ $((got)) -ne "$want" ]; then
            echo "R id $key: $want in src/main/java/$r, aapt gave ${got:-none}" >&2
            exit 1
        fi
    done < <(ids src/main/java/$r)
done

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quanedex.airplaytv
EOF

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
    -o $t/native/libairplay.so stubs/engine/airplay_engine.c
