#!/bin/sh
# The VPN server stand-in's check (openvpn's auth-user-pass-verify via-file): accepts only the
# credentials that the API stand-in hands out, kept in stubs/run/creds by start.sh.
cmp -s "$1" "$(dirname "$0")/run/creds"
