#!/bin/bash
# Starts the server stand-ins (AppServerStub.java, which also serves ChatServiceStub.java) on
# https://127.0.0.1:443 unless something already answers there, making their self-signed
# certificate and the app's trust store first when missing, and waits until they answer.
# Needs only a JDK. Stop them with: kill "$(cat stubs/server.pid)"
cd "$(dirname "$0")"
answers() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
answers && exit 0
set -e
if [ ! -f server.p12 ] || [ ! -f trust.p12 ]; then
  rm -f server.p12 trust.p12
  keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app-server.example \
    -ext SAN=dns:app-server.example,dns:a1r-api.example,dns:localhost \
    -keystore server.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
  keytool -exportcert -alias stubs -keystore server.p12 -storepass changeit -rfc -file stubs.pem 2>/dev/null
  keytool -importcert -noprompt -alias stubs -file stubs.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
fi
rm -rf out && javac -d out AppServerStub.java ChatServiceStub.java
setsid nohup java -cp out AppServerStub > server.log 2>&1 < /dev/null &
echo $! > server.pid
for _ in $(seq 100); do answers && exit 0; sleep 0.2; done
echo "the stand-ins did not start; see stubs/server.log" >&2
exit 1
