#!/bin/sh
# Stand-in for the application's jar: builds a jar ($2) holding only
# kz.peldarix.slim.utils.Version, whose VERSION field is the version given ($1).
set -e
src=$(mktemp -d)
mkdir -p "$src/kz/peldarix/slim/utils" "$(dirname "$2")"
printf 'package kz.peldarix.slim.utils;\npublic class Version {\n    public static final String VERSION = "%s";\n}\n' \
    "$1" > "$src/kz/peldarix/slim/utils/Version.java"
javac -d "$src" "$src/kz/peldarix/slim/utils/Version.java"
jar cf "$2" -C "$src" kz/peldarix/slim/utils/Version.class
rm -rf "$src"
