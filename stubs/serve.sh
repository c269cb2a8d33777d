#!/usr/bin/env bash
# Stand-in for the maker's download server: a plain static file server (Python's http.server)
# over stubs/server on this machine. It serves downloads only; it answers no licence request
# (a POST gets an error), so the licence server always refuses.
# Usage: stubs/serve.sh [port]   (default 8765), then start a program with
#   -DHwCard.remotePath=http://127.0.0.1:PORT
cd "$(dirname "$0")/server" && exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1
