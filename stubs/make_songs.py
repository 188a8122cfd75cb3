#!/usr/bin/env python3
"""Stand-in for the songs: writes short sine-tone WAV files (8 kHz, 8-bit mono), one pitch per
track, as the screens' asset tracks (src/main/assets/<playlist folder>/) and the remote tracks
that stubs/server serves. Run from the checkout: python3 stubs/make_songs.py"""
import math
import wave

SONGS = {
    "src/main/assets/Audioplayer_1588056434_4bb668d585/playlist_1/morning.wav": (262, 1.0),
    "src/main/assets/Audioplayer_1588056434_4bb668d585/playlist_1/evening.wav": (294, 1.5),
    "stubs/server/harbour.wav": (330, 2.0),
    "stubs/server/river.wav": (349, 1.0),
    "stubs/server/meadow.wav": (392, 1.5),
    "src/main/assets/Audioplayer_1588146145_2f63f6a25f/playlist_3/sunrise.wav": (440, 1.0),
    "src/main/assets/Audioplayer_1588146145_2f63f6a25f/playlist_3/sunset.wav": (494, 1.5),
    "stubs/server/lighthouse.wav": (523, 2.0),
    "stubs/server/forest.wav": (587, 1.0),
    "stubs/server/valley.wav": (659, 1.5),
}

for path, (pitch, seconds) in SONGS.items():
    with wave.open(path, "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(1)
        out.setframerate(8000)
        out.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * pitch * i / 8000))
                              for i in range(int(8000 * seconds))))
