#!/usr/bin/env bash
# Runs one program of the loader against the stand-in download server (stubs/serve.py):
#
#   stubs/standin.sh <002_loader|003_loader|001_com> jar              the launcher JAR
#   stubs/standin.sh <002_loader|003_loader|001_com> inprocess [args] main with the module's classes
#                                                                     and the client container stand-in
#                                                                     (args default: configuration demo)
#   stubs/standin.sh <002_loader|003_loader|001_com> host <args>     examples/AppletHost with these args;
#                                                                     @base@ in them stands for the server URL
#
# It builds the module if needed, makes the served tree and the launcher JAR (standin.ServedTree)
# under <module>/target/standin, starts the server, runs the program and stops the server.
# Settings: LOADER_HOST (127.0.0.1), LOADER_PORT (8765), LOADER_HTTPS (set: HTTPS, host localhost),
# LOADER_INSTALL_DIR (<module>/target/standin/install), LOADER_USER_HOME (<module>/target/standin/home),
# LOADER_JAVA_OPTIONS (options of the program's JVM, e.g. its proxy).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
module="${1:?module}"; mode="${2:?jar or inprocess}"; shift 2
dir="$root/$module"
work="$dir/target/standin"
host="${LOADER_HOST:-127.0.0.1}"; port="${LOADER_PORT:-8765}"; scheme=http; https=""
if [ -n "${LOADER_HTTPS:-}" ]; then scheme=https; https=--https; host="${LOADER_HOST:-localhost}"; fi
base="$scheme://$host:$port/aris/"
export LOADER_INSTALL_DIR="${LOADER_INSTALL_DIR:-$work/install}"
export LOADER_USER_HOME="${LOADER_USER_HOME:-$work/home}"

ls "$dir"/target/loader-*.jar "$dir/target/test-classes/standin" >/dev/null 2>&1 \
  || mvn -B -q -f "$root/pom.xml" -DskipTests package
[ -f "$dir/target/standin.classpath" ] || mvn -B -q -f "$dir/pom.xml" dependency:build-classpath \
  -Dmdep.includeScope=test -Dmdep.outputFile="$dir/target/standin.classpath"
java -cp "$dir/target/test-classes:$(cat "$dir/target/standin.classpath")" standin.ServedTree "$dir" "$work" "$base"

python3 "$root/stubs/serve.py" --dir "$work/served" --host "$host" --port "$port" $https &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/$host/$port") 2>/dev/null; do sleep 0.2; done

case "$mode" in
  jar) java ${LOADER_JAVA_OPTIONS:-} -jar "$work/launcher.jar" "$@" ;;
  inprocess) [ $# -gt 0 ] || set -- configuration demo
             java ${LOADER_JAVA_OPTIONS:-} -cp "$work/webstart.jar" -Daris.remote.dir="$base" -DARISuser.home="$LOADER_USER_HOME" \
               com.obredor.modeling.client.loader.AArisLoader "$@" ;;
  host) java ${LOADER_JAVA_OPTIONS:-} -cp "$work/webstart.jar" "$root/examples/AppletHost.java" "${@//@base@/$base}" ;;
  *) echo "unknown mode: $mode" >&2; exit 2 ;;
esac
