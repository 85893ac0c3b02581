#!/usr/bin/env bash
# Builds the app and runs its tests from a clean clone: installs Debian's aapt and framework
# resources where missing, then runs Maven.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -qq && $SUDO apt-get install -y -qq aapt android-framework-res
fi
mvn -B test "$@"
