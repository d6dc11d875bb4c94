#!/bin/sh
# Stand-in for the USB token: a SoftHSM token holding an RSA key pair and a
# certificate for it, issued by a local test CA (DIR/ca.key, DIR/ca.crt).
# Usage: init-token.sh DIR [LABEL] [USER_PIN] [SO_PIN] [SUBJECT]
# Run it again with another LABEL for a second token in the same DIR.
set -e

[ -n "$1" ] || { echo "usage: $0 DIR [LABEL] [USER_PIN] [SO_PIN] [SUBJECT]" >&2; exit 2; }
LABEL=${2:-token1}
PIN=${3:-1234}
SO_PIN=${4:-12345678}
SUBJECT=${5:-/UID=MST:0101234567/CN=Cong Ty Test}
LIB=${PKCS11_LIB:-/usr/lib/softhsm/libsofthsm2.so}
REPO=$(cd "$(dirname "$0")/../.." && pwd)

mkdir -p "$1/tokens"
DIR=$(cd "$1" && pwd)
cd "$DIR"

# test CA, made once per DIR (the BCCS stand-in issues with the same files)
if [ ! -f ca.key ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 \
        -subj "/CN=Test CA/O=Token Stand-in" \
        -addext "basicConstraints=critical,CA:true" \
        -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
fi

cat > softhsm2.conf <<EOF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
EOF
export SOFTHSM2_CONF="$DIR/softhsm2.conf"

softhsm2-util --delete-token --token "$LABEL" >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label "$LABEL" --pin "$PIN" --so-pin "$SO_PIN" >/dev/null

p11() {
    pkcs11-tool --module "$LIB" --token-label "$LABEL" --login --pin "$PIN" "$@" >/dev/null
}
ID=$(openssl rand -hex 16)
TMP=$(mktemp -d)
trap 'rm -rf "$TMP"' EXIT

p11 --keypairgen --key-type rsa:2048 --usage-sign --id "$ID" --label "$LABEL"
p11 --read-object --type pubkey --id "$ID" -o "$TMP/pub.der"
openssl pkey -pubin -inform DER -in "$TMP/pub.der" -out "$TMP/pub.pem"

cat > "$TMP/ext.cnf" <<EOF
basicConstraints = CA:false
keyUsage = critical, digitalSignature, nonRepudiation
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
EOF
openssl x509 -new -subj "$SUBJECT" -force_pubkey "$TMP/pub.pem" \
    -CA ca.crt -CAkey ca.key -set_serial "0x$(openssl rand -hex 12)" -days 365 \
    -extfile "$TMP/ext.cnf" -outform DER -out "$TMP/cert.der"
p11 --write-object "$TMP/cert.der" --type cert --id "$ID" --label "$LABEL"

mkdir -p "$REPO/config/ca"
cp ca.crt "$REPO/config/ca/$(openssl x509 -in ca.crt -noout -fingerprint -sha256 | tr -d ':' | cut -d= -f2 | cut -c1-16).crt"
echo "token $LABEL ready in $DIR (key id $ID)"
