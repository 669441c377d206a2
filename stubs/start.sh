#!/bin/bash
# Starts the stand-ins, runs the given command, then stops them all:
# - the provider's web API: ApiServer.java on 127.0.0.1:443, with a certificate that the hosts file and
#   trust store made here (stubs/run) give to serviceprovider.example;
# - the VPN servers: Debian's openvpn in server mode on each server ip of stubs/data/servers.txt,
#   accepting only the API's credentials (verify.sh), setting no address or route on this machine.
cd "$(dirname "$0")/.."
run=stubs/run
rm -rf $run && mkdir -p $run
ec="-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes"
openssl req -x509 $ec -keyout $run/ca.key -out $run/ca.crt -subj /CN=stub-ca -days 2 2>/dev/null
openssl req $ec -keyout $run/server.key -out $run/server.csr -subj /CN=stub-vpn 2>/dev/null
openssl x509 -req -in $run/server.csr -CA $run/ca.crt -CAkey $run/ca.key -CAcreateserial -out $run/server.crt -days 2 2>/dev/null
printf 'user%s\n%s\n' $RANDOM "$(openssl rand -hex 12)" > $run/creds
keys="-keystore $run/api.p12 -storepass changeit -alias api"
keytool -genkeypair $keys -keyalg EC -dname CN=serviceprovider.example -validity 2 \
    -ext san=dns:serviceprovider.example,dns:www.serviceprovider.example 2>/dev/null
keytool -exportcert $keys -file $run/api.crt 2>/dev/null
keytool -importcert -noprompt -alias api -file $run/api.crt -keystore $run/trust.p12 -storepass changeit 2>/dev/null
echo "127.0.0.1 serviceprovider.example www.serviceprovider.example" > $run/hosts

stop() {
    local pids=$(cat $run/*.pid)
    kill $pids 2>/dev/null
    pkill -f libopenvpn.so
    wait
    for pid in $pids; do while kill -0 $pid 2>/dev/null; do sleep 0.1; done; done
}
trap stop EXIT
while IFS=, read -r id city country iso proto ip port load; do
    [ "$proto" = tcp ] && proto=tcp-server
    openvpn --mode server --tls-server --dev tun --local "$ip" --port "$port" --proto "$proto" \
        --ca $run/ca.crt --cert $run/server.crt --key $run/server.key --dh none --verify-client-cert none \
        --script-security 2 --auth-user-pass-verify "$PWD/stubs/verify.sh" via-file \
        --ifconfig-noexec --route-noexec --tmp-dir $run --writepid $run/vpn-$id.pid > $run/vpn-$id.log 2>&1 &
done < stubs/data/servers.txt
java stubs/ApiServer.java stubs/data $run > $run/api.log 2>&1 &
for i in $(seq 100); do [ -f $run/api.pid ] && break; sleep 0.2; done
"$@"
