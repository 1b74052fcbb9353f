#!/bin/sh
# Stand-in for the service's stream servers (which can't be had here): makes the looping HLS test
# segments the stub server serves. Run once; the .ts and .png files it writes under data/hls/ are
# committed as data.
#
# Per channel: 3 MPEG-TS segments of 2 s each (data/hls/<tvg-id>/0.ts 1.ts 2.ts) with
#   - H.264 baseline video, 160x90, 25 fps, one solid colour, a key frame every 2 s (50 frames),
#   - two AAC audio tracks in the same TS, tagged "rus" (440 Hz tone) and "eng" (880 Hz tone),
#     which the mpegts muxer writes as ISO-639 language descriptors in the PMT,
# plus a 64x64 logo.png of the same colour.
#
# The command per channel is:
#   ffmpeg -f lavfi -i color=c=COLOUR:s=160x90:r=25:d=6 \
#          -f lavfi -i sine=f=440:d=6 -f lavfi -i sine=f=880:d=6 \
#          -map 0:v -map 1:a -map 2:a \
#          -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 50 -keyint_min 50 -sc_threshold 0 -b:v 40k \
#          -c:a aac -b:a 24k -ac 1 -ar 44100 \
#          -metadata:s:a:0 language=rus -metadata:s:a:1 language=eng \
#          -f hls -hls_time 2 -hls_list_size 0 -hls_segment_filename data/hls/ID/%d.ts data/hls/ID/made.m3u8
# (the hls muxer keeps timestamps and TS continuity counters running across the 3 segments; the
# made.m3u8 it writes is deleted: the server computes its own live and catch-up playlists).
set -eu
cd "$(dirname "$0")"
make() {
  id=$1; colour=$2; out=data/hls/$id
  rm -rf "$out"; mkdir -p "$out"
  ffmpeg -hide_banner -loglevel error -y \
    -f lavfi -i "color=c=$colour:s=160x90:r=25:d=6" \
    -f lavfi -i "sine=f=440:d=6" -f lavfi -i "sine=f=880:d=6" \
    -map 0:v -map 1:a -map 2:a \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 50 -keyint_min 50 -sc_threshold 0 -b:v 40k \
    -c:a aac -b:a 24k -ac 1 -ar 44100 \
    -metadata:s:a:0 language=rus -metadata:s:a:1 language=eng \
    -f hls -hls_time 2 -hls_list_size 0 -hls_segment_filename "$out/%d.ts" "$out/made.m3u8"
  rm -f "$out/made.m3u8"
  ffmpeg -hide_banner -loglevel error -y -f lavfi -i "color=c=$colour:s=64x64" -frames:v 1 "$out/logo.png"
}
make news.one red
make news.world blue
make kino.hit green
make kino.classic yellow
make kids.toon magenta
make kids.learn cyan
