#!/bin/sh
# Runs a Device script after signing in: registers a fresh account (register.txt), reads its
# activation code from the server outbox, then runs SCRIPT (editor.txt or aircraft.txt) with the
# nick and code filled in. Usage, from the project root: stubs/test/scripts/run.sh editor.txt
set -e
dir=$(dirname "$0")
nick=pilot$(date +%s)
sed "s/NICK/$nick/g" "$dir/register.txt" > target/device-register.txt
mvn -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dscript=target/device-register.txt
code=$(grep "Nick: $nick |" target/airmate-server/outbox.txt | tail -1 | sed 's/.*Activation code: //')
sed -e "s/NICK/$nick/g" -e "s/CODE/$code/g" "$dir/$1" > target/device-$1
mvn -q test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false -Dscript=target/device-$1
