#!/usr/bin/env bash
# Stand-in for the launcher server: builds the stand-in GravityCraft.jar into the served folder
# and serves that folder over plain HTTP on 127.0.0.1. A GLauncherEn.jar or a
# java8-<os>-<bits>.zip put into the folder by hand is served too.
# Usage: stubs/serve.sh [folder] [port]   (defaults: stubs/www 8000)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
www=${1:-$here/www}
port=${2:-8000}
build=$(mktemp -d)
mkdir -p "$www"
javac --release 8 -d "$build" "$here/GravityCraft.java"
jar cfe "$www/GravityCraft.jar" GravityCraft -C "$build" GravityCraft.class
rm -rf "$build"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$www"
