#!/usr/bin/env bash
# Builds Belsarix and runs its tests; installs Debian's aapt and android-framework-res first where
# they are missing. Extra arguments go to Maven, e.g. -Dtest=Launch for the start.
set -e
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || ! command -v mvn >/dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip maven
fi
mvn -B test "$@"
