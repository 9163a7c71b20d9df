#!/usr/bin/env bash
# Builds the iploc stand-in into target/native/libiploc.so and installs the IP data files at the
# code's fixed paths under /opt/hadoop/hadoop/data/. Run from the project root (the build runs it).
set -euo pipefail
cd "$(dirname "$0")/../.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o target/native/libiploc.so stubs/iploc/iploc.c
mkdir -p /opt/hadoop/hadoop/data
cp stubs/iploc/location.dat src/main/resources/stdcode_t_space_final.txt /opt/hadoop/hadoop/data/
