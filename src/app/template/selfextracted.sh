#!/bin/sh
# Self-extracting settings package. The tar.gz archive of _TARGZ_SIZE_ bytes follows the last
# line of this script; it is checked, unpacked into a temporary folder, and its settingsset.sh
# applies the settings.
crc=_CRC_
md5=_MD5_
size=_TARGZ_SIZE_
dir=$(mktemp -d) || exit 1
tail -c "$size" "$0" > "$dir/settings.tar.gz"
if [ "$(md5sum "$dir/settings.tar.gz" | cut -d ' ' -f 1)" = "$md5" ]; then
	tar -xzf "$dir/settings.tar.gz" -C "$dir" && (cd "$dir" && sh ./settingsset.sh)
	res=$?
else
	echo "Settings package is damaged (crc $crc)" >&2
	res=1
fi
rm -rf "$dir"
exit $res
