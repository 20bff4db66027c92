#!/bin/bash
# Builds the stand-in native libraries (see streamingserver.c and easynfc.c) for this machine, under each name
# that the Java code loads, into the folder given.
set -e
out=$1
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cd "$(dirname "$0")"
# each file is replaced, not rewritten, so that a start already running keeps its copy
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" streamingserver.c -o "$out/lib.tmp"
for name in gstreamer_android mjpeg-view ion_alloc cedarxosal cedarv_adapter cedarv_base ve aw_h264enc cedarv; do
  cp "$out/lib.tmp" "$out/lib$name.tmp" && mv -f "$out/lib$name.tmp" "$out/lib$name.so"
done
mv -f "$out/lib.tmp" "$out/libStreamingServer.so"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" easynfc.c -o "$out/libeasynfc.tmp"
mv -f "$out/libeasynfc.tmp" "$out/libeasynfc.so"
