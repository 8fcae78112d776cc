#!/bin/sh
# Stand-in for Windows 9x/ME's command.com: logs its arguments ("/c time H:MM:SS") to $CLOCK_LOG
# (default /tmp/clock.log) instead of setting the clock.
echo "$(basename "$0") $*" >> "${CLOCK_LOG:-/tmp/clock.log}"
