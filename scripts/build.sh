#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AndroidX AARs (classes into target/classes,
# or target/test-classes for the tests' own, resources beside them), run aapt over the app's and the libraries' resources, and compile the
# native engine stand-in (stubs/engine) for this machine.
# Usage: scripts/build.sh <framework-res.apk> <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1; jdk=$2
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/native
res_args=(); packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor android:lStar (API 29 lacks it)
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AARs that only the tests use (Robolectric's androidx.test): classes into target/test-classes
mkdir -p $t/test-classes
for aar in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] && continue
  dir=$t/aar/test-$(basename "$aar" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -m -f -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" -A src/main/assets -F $t/midoo.ap_ -J $t/generated-sources/r
# the app's own R.java is the committed one
rm -f $t/generated-sources/r/com/qualavia/midoo/R.java
gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" stubs/engine/MidooEngine.c -o $t/native/libMidooEngine.so
# The replacement server's TLS certificate (names the clients' own hosts) and the hosts file that
# points those names at this machine; the test JVM trusts that certificate (pom.xml, surefire).
hosts="api.example app.service.example updates.example api.voice-relay.example"
if [ ! -f $t/stub-tls.p12 ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  "$jdk/bin/keytool" -genkeypair -keyalg EC -alias stub -dname CN=midoo-stub -validity 3650 \
    -ext "SAN=${san%,}" -keystore $t/stub-tls.p12 -storetype PKCS12 -storepass midoo-stub -keypass midoo-stub
fi
printf "127.0.0.1 localhost %s\n" "$hosts" > $t/hosts
