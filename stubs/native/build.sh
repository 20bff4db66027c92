#!/bin/bash
# Builds the stand-in native libraries (see streamingserver.c) for this machine, under each name
# that the Java code loads, into the folder given.
set -e
out=$1
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
cd "$(dirname "$0")"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" streamingserver.c -o "$out/libStreamingServer.so"
for name in gstreamer_android mjpeg-view ion_alloc cedarxosal cedarv_adapter cedarv_base ve aw_h264enc cedarv; do
  cp "$out/libStreamingServer.so" "$out/lib$name.so"
done
