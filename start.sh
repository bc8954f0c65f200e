#!/usr/bin/env bash
# The start command: builds the app, then runs it under Robolectric with stubs/ on loopback
# (host.AppHost), reading typed lines from standard input. Options are passed to the stub server,
# e.g. ./start.sh --version-code 2 ; STUB_PORT picks its port (default 8098).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Dmo.stub.port="${STUB_PORT:-8098}" -Dmo.stub.args="$*" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" org.junit.runner.JUnitCore host.AppHost
