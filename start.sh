#!/usr/bin/env bash
# Starts the program: the replacement API server on this machine and the launcher activity under
# Robolectric; prints the texts of the first screen and writes target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
