#!/usr/bin/env bash
# The app's start: the licence server's stand-in (stubs/) on a free loopback port, then MainActivity
# under Robolectric against it. Arguments are steps for the screen (see src/start/.../Start.kt);
# each screen is printed and saved as target/screen-N.png.
set -euo pipefail
cd "$(dirname "$0")"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/license_server.py "$port" &
trap 'kill $!' EXIT
mvn -q -B test-compile exec:exec@start -Dwirebot.apiBase="http://127.0.0.1:$port" -Dwirebot.steps="$*"
