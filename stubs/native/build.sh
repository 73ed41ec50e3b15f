#!/bin/sh
# Builds the native image engine's stand-in libraries (one lib<name>.so per library name the Java
# side loads) into the folder given as $1 (default: target/native), which goes on
# java.library.path. Needs gcc and a JDK (for jni.h). Works on x86_64 and aarch64 alike.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
mkdir -p "$out"
# jni.h: from JAVA_HOME when it is a JDK, else from the JDK whose javac is on the PATH
inc=""
for jdk in "${JAVA_HOME:-}" "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"; do
    if [ -n "$jdk" ] && [ -f "$jdk/include/jni.h" ]; then
        inc="$jdk/include"
        break
    fi
done
[ -n "$inc" ] || { echo "build.sh: no jni.h found (set JAVA_HOME to a JDK)" >&2; exit 1; }
CC=${CC:-gcc}
for src in "$here"/*.c; do
    name=$(basename "$src" .c)
    target="$out/lib$name.so"
    if [ ! -f "$target" ] || [ "$src" -nt "$target" ] || [ "$here/engine.h" -nt "$target" ]; then
        $CC -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$target" "$src" -lm
    fi
done
echo "build.sh: stand-in libraries in $out"
