#!/bin/sh
# Applies the settings of this archive: copies ./etc/* over the live /etc.
target=${TARGET:-/etc}
cp -f ./etc/* "$target"/ || exit 1
echo "settings applied to $target"
