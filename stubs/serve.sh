#!/bin/bash
# Stand-in for the update server: builds git-tool.jar from the GitController stand-in into stubs/server/
# and serves that folder (git.version, git-tool.jar) over HTTP on 127.0.0.1, port $1 (default 8000).
set -e
cd "$(dirname "$0")"
classes=$(mktemp -d)
javac -d "$classes" GitController.java
jar cf server/git-tool.jar -C "$classes" .
exec python3 -m http.server --bind 127.0.0.1 "${1:-8000}" --directory server
