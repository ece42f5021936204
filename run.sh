#!/usr/bin/env bash
# Starts the stand-in server (stubs/mtserver) on port 8642 and the MIDlet in a MicroEmulator window
# with the app properties of mtclient.jad; the server stops when the window closes.
set -eu
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" mtserver.MtServer 8642 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$CP" org.microemu.app.Main --appclassloader system --propertiesjad mtclient.jad com.privebex.mtclient.core.Midlet
