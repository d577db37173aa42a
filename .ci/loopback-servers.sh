#!/usr/bin/env bash
# Samba and an Apache WebDAV server on loopback, each with a user and a password, for the SMB,
# WebDAV, ownCloud and Yandex tests (Debian 12: apt-get install samba apache2 apache2-utils).
#   loopback-servers.sh setup   - users, folders, config (once)
#   loopback-servers.sh start   - smbd on 127.0.0.1:445 (NT1 allowed for jcifs 1.3.17), apache2 WebDAV on 127.0.0.1:8088
#   loopback-servers.sh stop    - stops both by their pid files
set -u
S=${SERVERS_DIR:-$(dirname "$(mktemp -u)")/loopback-servers}
case "${1:-}" in
setup)
  mkdir -p $S/samba/{private,lock,state,cache,pid,log} $S/smbshare/docs $S/pubshare $S/dav/data $S/dav/lock
  id smbuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbuser
  echo "hello from samba" > $S/smbshare/docs/readme.txt
  echo "public file" > $S/pubshare/pub.txt
  chown -R smbuser $S/smbshare; chmod -R a+rwX $S/pubshare
  cat > $S/smb.conf <<CONF
[global]
  workgroup = WORKGROUP
  netbios name = LOOPNAS
  server role = standalone server
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445
  server min protocol = NT1
  ntlm auth = yes
  map to guest = Bad User
  guest account = nobody
  private dir = $S/samba/private
  lock directory = $S/samba/lock
  state directory = $S/samba/state
  cache directory = $S/samba/cache
  pid directory = $S/samba/pid
  log file = $S/samba/log/log.%m
  passdb backend = tdbsam:$S/samba/private/passdb.tdb
  disable netbios = yes
  load printers = no
  printing = bsd
  printcap name = /dev/null
[share]
  path = $S/smbshare
  read only = no
  valid users = smbuser
[public]
  path = $S/pubshare
  read only = no
  guest ok = yes
  force user = nobody
CONF
  printf 'smbpass1\nsmbpass1\n' | smbpasswd -c $S/smb.conf -a -s smbuser
  echo "hello from webdav" > $S/dav/data/hello.txt; mkdir -p $S/dav/data/remote_dir
  chown -R www-data $S/dav
  htpasswd -cb $S/dav/htpasswd davuser davpass1
  M=/usr/lib/apache2/modules
  cat > $S/httpd.conf <<CONF
ServerRoot /etc/apache2
ServerName 127.0.0.1
Listen 127.0.0.1:8088
PidFile $S/dav/httpd.pid
ErrorLog $S/dav/error.log
LogFormat "%h %u \"%r\" %>s" common
CustomLog $S/dav/access.log common
User www-data
Group www-data
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule authz_user_module $M/mod_authz_user.so
LoadModule authn_core_module $M/mod_authn_core.so
LoadModule authn_file_module $M/mod_authn_file.so
LoadModule auth_basic_module $M/mod_auth_basic.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule mime_module $M/mod_mime.so
LoadModule dir_module $M/mod_dir.so
LoadModule alias_module $M/mod_alias.so
TypesConfig /etc/mime.types
DavLockDB $S/dav/lock/DavLock
DocumentRoot $S/dav/data
Alias /remote.php/webdav $S/dav/data
<Directory $S/dav/data>
  Dav On
  AuthType Basic
  AuthName "webdav"
  AuthUserFile $S/dav/htpasswd
  Require valid-user
</Directory>
CONF
  ;;
start)
  smbd -D -s $S/smb.conf
  apache2 -f $S/httpd.conf -k start
  sleep 1; echo "smbd pid $(cat $S/samba/pid/smbd.pid 2>/dev/null) apache2 pid $(cat $S/dav/httpd.pid 2>/dev/null)"
  ;;
stop)
  [ -f $S/samba/pid/smbd.pid ] && kill "$(cat $S/samba/pid/smbd.pid)"
  # smbd's on-demand RPC helpers (samba-dcerpcd, rpcd_*) outlive it: a stale one stalls a new smbd
  pkill -f -- "--configfile=$S/smb.conf" || true
  [ -f $S/dav/httpd.pid ] && kill "$(cat $S/dav/httpd.pid)"
  sleep 1; echo stopped
  ;;
*) echo "usage: $0 setup|start|stop"; exit 2;;
esac
