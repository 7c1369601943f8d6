#!/usr/bin/env bash
# Android packaging for the Maven build: unpacks the AAR libraries into target/classes, builds the sample
# book database into the assets, and runs aapt to make R and target/app.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/assets" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/assets" "$T/generated-sources/aapt"

res_args=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    if [ ! -f "$dir/.unpacked" ] || [ ! -d "$T/classes/androidx" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/*'
        done
        # aapt rejects the <id name="x"/> shorthand that some AARs use in their values.
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        touch "$dir/.unpacked"
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

# The sample book: readable SQL and art under src/main/book, built into the bundled database.
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
(cd src/main/book && sqlite3 "../../../$T/assets/book.db" < book.sql)

# R packages that the libraries' bytecode refers to.
extra=$(find "$T/classes" -name '*.class' -path '*/androidx/*' -o -name '*.class' -path '*/com/github/*' \
    | xargs grep -a -h -o -E '[a-z][a-zA-Z0-9_]*(/[a-zA-Z0-9_]+)*/R\$[a-z]+' 2>/dev/null \
    | sed -E 's#/R\$[a-z]+$##' | grep -v '^android$' | sort -u | tr '/' '.' | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A "$T/assets" -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/app.ap_"
