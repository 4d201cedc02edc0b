#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs' classes onto the
# class path and runs Debian's aapt over the app's and the AARs' resources, which makes R for the
# app and each library package and the resources package Robolectric reads.
# Arguments: the main AARs, the test AARs (both as Maven class paths), framework-res.apk.
set -euo pipefail
main_aars=$1
test_aars=$2
framework=$3
target=target
unpacked=$target/aars
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# Unpack folders are named from the AAR's path in the local repository: two AARs are both called
# runtime-1.1.1.aar.
unpack() {
	local aar=$1 classes=$2 dir
	dir=$unpacked/$(echo "$aar" | sed 's#.*/repository/##; s#[/:]#_#g')
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qo "$aar" -d "$dir"
	fi
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
	done
	echo "$dir"
}

res_args=()
packages=()
IFS=':' read -r -a mains <<< "$main_aars"
for aar in "${mains[@]}"; do
	dir=$(unpack "$aar" "$target/classes")
	[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
IFS=':' read -r -a tests <<< "$test_aars"
for aar in "${tests[@]}"; do
	case ":$main_aars:" in *":$aar:"*) continue ;; esac
	unpack "$aar" "$target/test-classes" > /dev/null
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -0 '' \
	-M src/main/AndroidManifest.xml \
	-S src/main/res "${res_args[@]}" \
	-A src/main/assets \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
