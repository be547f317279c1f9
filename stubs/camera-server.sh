#!/bin/sh
# Stand-in for the Raspberry Pi camera server: serves a test picture as H.264 over RTP in GDP over
# TCP, as the Pi does, on 127.0.0.1 and the given port (default 5000).
exec gst-launch-1.0 -q videotestsrc is-live=true ! video/x-raw,width=320,height=240,framerate=15/1 \
  ! x264enc tune=zerolatency key-int-max=15 ! rtph264pay config-interval=1 ! gdppay \
  ! tcpserversink host=127.0.0.1 port="${1:-5000}" sync=false
