#!/bin/bash
# Builds the plug-in, the stand-ins and the Eclipse host, then starts the Eclipse IDE with them on the
# workspace folder given as the first argument (needs a display: under Xvfb on a headless machine).
# Usage: ./start.sh WORKSPACE [eclipse arguments]
cd "$(dirname "$0")" || exit 1
[ $# -ge 1 ] || { echo "usage: $0 WORKSPACE [eclipse arguments]" >&2; exit 2; }
workspace=$(realpath -m "$1"); shift
mvn -B -q install -DskipTests || exit 1
exec java -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true \
	-cp host/target/plugins/org.eclipse.osgi-3.24.0.jar host/Launch.java "$workspace" "$@"
