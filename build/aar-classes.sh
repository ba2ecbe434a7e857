#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzip each AAR's classes.jar (and libs/*.jar) into
# target/classes (compile scope) or target/test-classes (test-only AARs).
set -e
target=$1
unpack() { # aar, destination
    tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    rm -rf "$tmp"
}
mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
