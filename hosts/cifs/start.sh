#!/usr/bin/env bash
# smbd with the share of hosts/cifs/smb.conf; the user velronia (password velronia) is made if missing.
# Check: smbclient //127.0.0.1/velronia -U velronia%velronia -c ls ; mount: mount.cifs //127.0.0.1/velronia MOUNTPOINT -o username=velronia,password=velronia
set -euo pipefail
mkdir -p /tmp/velronia-samba /tmp/velronia-share
id velronia >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin velronia
chown velronia /tmp/velronia-share
printf 'velronia\nvelronia\n' | smbpasswd -c "$PWD/hosts/cifs/smb.conf" -s -a velronia >/dev/null
smbd -D -s "$PWD/hosts/cifs/smb.conf"
