#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs copied to target/aars/{main,test}, puts their
# classes into target/classes (test-only ones into target/test-classes), then links src/main/res
# with the AARs' res (and src/main/assets) through aapt v1 into the R classes
# (target/generated-sources/r) and the resource apk Robolectric loads (target/app-res.apk).
set -euo pipefail
T=target
rm -rf $T/aars/x $T/generated-sources/r
mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res) pkgs=()
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar) out=$T/classes
    if [[ $aar == $T/aars/test/* ]]; then
        [ -e $T/aars/main/$name.aar ] && continue
        out=$T/test-classes
    fi
    d=$T/aars/x/$name
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    [ -d "$d/res" ] || continue
    # aapt v1 fixes: <id> tags, android: attrs redeclared with a format, forward @id refs
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/app-res.apk
