#!/usr/bin/env bash
# A Samba AD domain controller on loopback for the example and the tests: it serves the SMB
# shares "docs" and "team" and the LDAP directory of the domain EXAMPLE.TEST. Run as root.
#   scripts/samba-dc.sh [start]   install, provision (first run only), fill the shares, start
#   scripts/samba-dc.sh stop      end the server
# Everything lives in .samba/ beside this folder; .samba/sids.properties lists the demo SIDs.
set -euo pipefail
cd "$(dirname "$0")/.."
DIR="$PWD/.samba"
CONF="$DIR/etc/smb.conf"
ADMIN_PASS='Adm1n#Passw0rd'
ALICE_PASS='Al1ce#Passw0rd'
BOB_PASS='B0b#Passw0rd!'

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
sid_of() { samba-tool "$1" show "$2" --attributes=objectSid -s "$CONF" | sed -n 's/^objectSid: //p'; }

if [ "${1:-start}" = stop ]; then
  [ -f "$DIR/run/samba.pid" ] && kill "$(cat "$DIR/run/samba.pid")" 2>/dev/null || true
  exit 0
fi

if ! command -v samba >/dev/null || ! command -v smbclient >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
    samba samba-ad-dc samba-ad-provision samba-dsdb-modules samba-vfs-modules smbclient >/dev/null
fi

if [ ! -f "$CONF" ]; then
  rm -rf "$DIR"
  mkdir -p "$DIR/run" "$DIR/shares/docs/engineering" "$DIR/shares/team"
  samba-tool domain provision --realm=EXAMPLE.TEST --domain=EXAMPLE --server-role=dc \
    --dns-backend=NONE --host-name=dc1 --adminpass="$ADMIN_PASS" --targetdir="$DIR" >"$DIR/provision.log" 2>&1
  sed -i "/^\[global\]/a\\
	ldap server require strong auth = no\\
	interfaces = lo\\
	bind interfaces only = yes\\
	pid directory = $DIR/run" "$CONF"
  cat >>"$CONF" <<CONF

[docs]
	path = $DIR/shares/docs
	read only = no

[team]
	path = $DIR/shares/team
	read only = no
CONF
  samba-tool user add alice "$ALICE_PASS" -s "$CONF" >/dev/null
  samba-tool user add bob "$BOB_PASS" -s "$CONF" >/dev/null
  samba-tool group add Engineers -s "$CONF" >/dev/null
  samba-tool group addmembers Engineers alice -s "$CONF" >/dev/null
  ENGINEERS=$(sid_of group Engineers)
  BOB=$(sid_of user bob)
  printf 'Engineers=%s\nalice=%s\nbob=%s\n' "$ENGINEERS" "$(sid_of user alice)" "$BOB" >"$DIR/sids.properties"

  echo "Welcome docs" >"$DIR/shares/docs/readme.txt"
  echo "Engineering plan" >"$DIR/shares/docs/engineering/plan.txt"
  echo "Not for bob" >"$DIR/shares/docs/secret.txt"
  echo "Hidden file" >"$DIR/shares/docs/hidden.txt"
  echo "Team notes" >"$DIR/shares/team/notes.txt"
  samba-tool ntacl set "O:LAG:DUD:PAI(A;;FA;;;LA)(A;;FR;;;$ENGINEERS)" \
    "$DIR/shares/docs/engineering/plan.txt" -s "$CONF"
  samba-tool ntacl set "O:LAG:DUD:PAI(D;;FA;;;$BOB)(A;;FA;;;LA)(A;;FR;;;WD)" \
    "$DIR/shares/docs/secret.txt" -s "$CONF"
  touch "$DIR/needs-hidden"
fi

if ! listening 445 || ! listening 389; then
  samba -s "$CONF" </dev/null >/dev/null 2>&1
  for _ in $(seq 60); do listening 445 && listening 389 && break; sleep 1; done
  listening 445 && listening 389 || { echo "samba did not start" >&2; exit 1; }
fi

if [ -f "$DIR/needs-hidden" ]; then
  smbclient //127.0.0.1/docs -U "EXAMPLE/Administrator%$ADMIN_PASS" -c 'setmode hidden.txt +h' >/dev/null
  rm "$DIR/needs-hidden"
fi
echo "Samba AD DC up on 127.0.0.1 (SMB 445, LDAP 389)"
