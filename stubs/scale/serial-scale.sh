#!/bin/sh
# Stand-in for a serial scale that sends its weight continuously (ContinuousTransmission).
# Usage: serial-scale.sh PORT WEIGHTFILE
# Makes the pseudo-terminal PORT (set machine.scale=serial:PORT,9600) and sends the weight in kg
# written in WEIGHTFILE, e.g. 1.250, five times a second as " 1.250" ended by CR.
# Needs socat; the paths may hold no ',' or ':'.
if [ "$1" = "--send" ]; then
    while :; do printf ' %s\r' "$(cat "$2")"; sleep 0.2; done
fi
exec socat PTY,link="$1",raw,echo=0 EXEC:"$0 --send $2"
