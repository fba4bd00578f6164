#!/bin/sh
# Runs a class of target/updater.jar (default the starter) against the stand-ins: builds the
# installed slim.jar 1.0 in stubs/strade and the newer 2.0 that the stand-in update server
# (python3 -m http.server on 127.0.0.1:1589, serving stubs/server) holds, then stops the server.
set -e
cd "$(dirname "$0")/.."
stubs/slim-jar.sh 1.0 stubs/strade/slim.jar
stubs/slim-jar.sh 2.0 stubs/server/major/slim.jar
cp stubs/server/major/slim.jar stubs/server/slim.jar
python3 -m http.server 1589 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
java -Djdk.net.hosts.file=stubs/hosts -cp target/updater.jar \
    "kz.peldarix.services.updater.${1:-StradeStarterWithUpdate}" stubs/updater.properties
