#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource APK with Debian's aapt.
# Usage (run by Maven at generate-sources): build/android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/res-symbols

unpack() { # $1 = aar, $2 = folder for its classes
  local dir=$T/aar/$(basename "$1" .aar)
  [[ -f $dir/.done ]] && return
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
  done
  # aapt 1 does not read aapt2's <id name=".."/> form
  if [[ -d $dir/res ]]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
  touch "$dir/.done"
}

IFS=: read -r -a RUNTIME < <(cat $T/aar-runtime.txt; echo)
IFS=: read -r -a TESTS < <(cat $T/aar-test.txt; echo)
RES_ARGS=(-S src/main/res)
for aar in "${RUNTIME[@]}"; do
  [[ -n $aar ]] || continue
  unpack "$aar" $T/classes
  dir=$T/aar/$(basename "$aar" .aar)
  [[ -d $dir/res ]] && RES_ARGS+=(-S "$dir/res")
done
for aar in "${TESTS[@]}"; do
  [[ -n $aar ]] || continue
  [[ " ${RUNTIME[*]} " == *" $aar "* ]] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -J $T/generated-sources/r --output-text-symbols $T/res-symbols -F $T/resources.ap_

# Each library package gets an R with only the symbols of its own R.txt, with the app's ids.
python3 - "$T" "${RUNTIME[@]}" <<'PY'
import os, re, sys
T = sys.argv[1]
def parse(path):
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out
app = parse(os.path.join(T, 'res-symbols', 'R.txt'))
packages = {}
for aar in sys.argv[2:]:
    if not aar:
        continue
    d = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    rtxt = os.path.join(d, 'R.txt')
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, 'AndroidManifest.xml'), encoding='utf-8').read()).group(1)
    packages.setdefault(pkg, set()).update(k for k in parse(rtxt) if k in app)
for pkg, keys in packages.items():
    types = {}
    for k in sorted(keys):
        types.setdefault(k[0], []).append(k)
    lines = ['package %s;' % pkg, '', 'public final class R {']
    for t, ks in sorted(types.items()):
        lines.append('  public static final class %s {' % t)
        for k in ks:
            jtype, value = app[k]
            lines.append('    public static final %s %s = %s;' % (jtype, k[1], value.replace('{ }', '{}')))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(T, 'generated-sources', 'r', *pkg.split('.'))
    os.makedirs(out, exist_ok=True)
    open(os.path.join(out, 'R.java'), 'w', encoding='utf-8').write('\n'.join(lines) + '\n')
PY

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.dravenex.szmj
PROPS
