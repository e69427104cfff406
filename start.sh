#!/usr/bin/env bash
# Starts the stand-ins of stubs/ on this machine, then the program with the settings that point at
# them. Arguments go to the program: --debug, --local-dev, --demo.
set -e
cd "$(dirname "$0")"
[ -f target/derby-pro.jar ] || mvn -q package -DskipTests
mkdir -p target/portal target/mail
python3 stubs/portal.py 8787 target/portal &
python3 stubs/relay.py 6787 &
python3 stubs/smtp.py 2525 target/mail &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
sleep 1
# JDK_JAVA_OPTIONS carries the options to the program that a self-update restarts, too.
export JDK_JAVA_OPTIONS="--module-path $PWD/target/lib --add-modules javafx.controls,javafx.fxml --add-exports javafx.base/com.sun.javafx.collections=ALL-UNNAMED --add-opens javafx.base/javafx.beans.property=ALL-UNNAMED -Dclientportal.url=http://127.0.0.1:8787/clientPortal -Dderbynow.host=127.0.0.1 -Dbugreports.mail.host=127.0.0.1 -Dbugreports.mail.port=2525"
java -jar target/derby-pro.jar "$@"
# A self-update starts the program again from the jar: the stand-ins stay while that one runs.
sleep 2; while ls -l /proc/[0-9]*/fd 2>/dev/null | grep -qF " -> $PWD/target/derby-pro.jar"; do sleep 1; done
