#!/bin/bash
# The SMB server the app's share screens talk to in tests and runs: Debian's smbd (package samba) on 127.0.0.1:445
# only, SMB1 enabled for jcifs 1.x, config and data under target/samba (not /etc), one writable share over a copy of
# a folder of test files, one user with a password.
#
#   build/samba.sh start [FILES]   start it (FILES: folder copied into the share; default stubs/host/music)
#   build/samba.sh stop            stop the one started from this folder (smbd and samba-dcerpcd, by their PIDs)
#   build/samba.sh ensure [FILES]  for Maven (process-test-classes): a server already on 127.0.0.1:445 is used as it
#                                  is; else start one that stops by itself once every Maven run that asked is over
#
# Share, user and password: SMB_SHARE, SMB_USER, SMB_PASSWORD (defaults below = pom.xml's smb.* properties, which
# surefire hands to the tests). The address is always 127.0.0.1.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
SHARE=${SMB_SHARE:-music}
USER_NAME=${SMB_USER:-root}
PASSWORD=${SMB_PASSWORD:-smbtest}
D=$ROOT/target/samba
CONF=$D/smb.conf

listening() { ss -ltn 'sport = :445' | grep -q '127.0.0.1:445'; }

# The folder of the server that listens now (from its smbd's -s argument), if it is one of these scripts'
running_dir() {
  local pid
  pid=$(ss -ltnpH 'sport = :445' | sed -n 's/.*pid=\([0-9]*\).*/\1/p' | head -1)
  [ -n "$pid" ] || return 1
  tr '\0' '\n' < /proc/$pid/cmdline | grep -A1 -x -- -s | tail -1 | xargs dirname
}

start() {
  local files=${1:-$ROOT/stubs/host/music}
  if listening; then echo "samba.sh: something already listens on 127.0.0.1:445" >&2; return 1; fi
  rm -rf "$D"
  mkdir -p "$D"/{private,lock,state,cache,run,log,ncalrpc,share}
  [ -z "${MAVEN_RUN:-}" ] || echo "$MAVEN_RUN" > "$D/users"
  [ ! -d "$files" ] || cp -r "$files"/. "$D/share/"
  cat > "$CONF" <<CONF
[global]
  server role = standalone server
  server min protocol = NT1
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  passdb backend = tdbsam
  private dir = $D/private
  lock directory = $D/lock
  state directory = $D/state
  cache directory = $D/cache
  pid directory = $D/run
  ncalrpc dir = $D/ncalrpc
  log file = $D/log/log.%m
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  usershare max shares = 0
  map to guest = Bad User

[$SHARE]
  path = $D/share
  read only = no
  guest ok = no
CONF
  printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | smbpasswd -c "$CONF" -s -a "$USER_NAME" > "$D/log/smbpasswd.log"
  smbd -s "$CONF" --foreground --debug-stdout -d 1 < /dev/null >> "$D/log/smbd.log" 2>&1 &
  echo $! > "$D/smbd.pid"
  for _ in $(seq 100); do listening && return 0; sleep 0.1; done
  echo "samba.sh: smbd did not listen on 127.0.0.1:445; see $D/log/smbd.log" >&2
  stop_dir "$D"
  return 1
}

alive() { [ -n "$(ps -o stat= -p "$1" 2>/dev/null | grep -v Z)" ]; } # a zombie is gone

stop_dir() {
  local pid
  for f in "$1/smbd.pid" "$1/run/samba-dcerpcd.pid"; do
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
    rm -f "$f"
  done
}

# Waits while any Maven run listed in $1/users lives, then stops the server of $1 (one watcher per server)
watch() {
  local dir=$1 live pid
  while sleep 2; do
    exec 8>>"$dir/users.lock"; flock 8
    live=
    for pid in $(cat "$dir/users" 2>/dev/null); do alive "$pid" && live="$live $pid"; done
    if [ -z "$live" ]; then rm -f "$dir/users"; stop_dir "$dir"; flock -u 8; exit 0; fi
    printf '%s\n' $live > "$dir/users"
    flock -u 8
  done
}

ensure() {
  local maven=$PPID dir
  if listening; then
    dir=$(running_dir || true)
    if [ -n "$dir" ] && [ -f "$dir/users" ]; then
      exec 8>>"$dir/users.lock"; flock 8
      if [ -f "$dir/users" ]; then echo "$maven" >> "$dir/users"; flock -u 8; return 0; fi
      flock -u 8
      for _ in $(seq 100); do listening || break; sleep 0.1; done
    else
      return 0
    fi
  fi
  MAVEN_RUN=$maven start "${1:-}"
  nohup "$ROOT/build/samba.sh" watch "$D" < /dev/null > /dev/null 2>&1 &
}

case "${1:-}" in
  start) start "${2:-}" ;;
  stop) stop_dir "$D" ;;
  ensure) ensure "${2:-}" ;;
  watch) watch "$2" ;;
  *) echo "usage: $0 start [FILES] | stop | ensure [FILES]" >&2; exit 2 ;;
esac
