#!/usr/bin/env bash
# Stand-in for the server: serves a demo launch specification, the client stand-in's jar and its
# signatures, as the launchers download them.
#   stubs/server/serve.sh PORT HOME
# PORT: the port on 127.0.0.1 to serve on. HOME: the home folder the launcher will run with
# (-Duser.home=HOME): the fresh public key goes to HOME/.fusionplace/fusionplace.key.pub and the
# demo.fplp file to HOME. CALLBACK_PORT (default 60000) is the spec's oauth-local-server-port.
set -euo pipefail
port=$1
home=$(mkdir -p "$2" && cd "$2" && pwd)
callback_port=${CALLBACK_PORT:-60000}
here=$(cd "$(dirname "$0")/.." && pwd)
work=$(mktemp -d)
app=$work/root/fusionplace/app
mkdir -p "$app" "$home/.fusionplace" "$work/classes"

# The client stand-in's jar.
javac -d "$work/classes" "$here/client/DemoClient.java"
jar cf "$app/demo-client.jar" -C "$work/classes" .

# A fresh key pair: the launcher checks the jar with the public key that replaces its built-in one.
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$work/key.pem" 2>/dev/null
openssl pkey -in "$work/key.pem" -pubout -out "$home/.fusionplace/fusionplace.key.pub"
openssl dgst -sha256 -sign "$work/key.pem" -out "$app/demo-client.jar.sig" "$app/demo-client.jar"
(cd "$app" && jar cfM sign-files.zip demo-client.jar.sig)

cat > "$app/demo.fpls" <<SPEC
main-class=DemoClient
jar=demo-client.jar
request-server-url=http://127.0.0.1:$port/fusionplace
request_server_url_editable=false
oauth-local-server-port=$callback_port
required-launcher-version=1.1.0
SPEC
printf 'url=http://127.0.0.1:%s\nclient=demo\n' "$port" > "$home/demo.fplp"

echo "serving $work/root on http://127.0.0.1:$port/ (demo.fplp in $home)"
exec python3 -m http.server --bind 127.0.0.1 --directory "$work/root" "$port"
