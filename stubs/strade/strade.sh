#!/bin/sh
# Stand-in for the application that the starter starts: it only records that it was started.
echo "started $(date)" >> "$(dirname "$0")/strade.log"
