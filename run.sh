#!/bin/bash
# Starts the applet in IcedTea-Web's javaws, each argument (name=value) an applet parameter,
# with the association server stand-in from stubs/ on https://localhost:8443/.
set -e
cd "$(dirname "$0")"
[ -f target/MacAddressApplet.jar ] || mvn -B -q package -DskipTests
jarsigner -keystore stubs/localhost.p12 -storepass changeit target/MacAddressApplet.jar localhost >/dev/null
sed "s|<jnlp |<jnlp codebase=\"file://$PWD/target/\" |" src/main/jnlp/MacAddressApplet.jnlp > target/MacAddressApplet.jnlp
java stubs/AssociationServer.java 8443 &
trap "kill $!" EXIT
params=()
for param in "$@"; do
	params+=(-param "$param")
done
javaws -Xnofork -Xtrustall -jnlp target/MacAddressApplet.jnlp "${params[@]}"
