#!/usr/bin/env bash
# Stand-in for the vehicle's GPS receiver: a pseudo-terminal linked at /dev/ttyUSB0 (Debian's socat)
# that sends the lines of an NMEA file, one a second, each ended by CRLF. Not part of the service.
# Run as root (the link is made in /dev): bash stubs/gps-feed.sh stubs/route.nmea [link]
set -eu
file=$1
link=${2:-/dev/ttyUSB0}
while IFS= read -r line || [ -n "$line" ]; do
  printf '%s\r\n' "$line"
  sleep 1
done < "$file" | socat - "pty,raw,echo=0,link=$link"
