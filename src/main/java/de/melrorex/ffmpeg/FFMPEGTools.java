package de.melrorex.ffmpeg;

/**
 * The programs of the ffmpeg suite that are called.
 */
enum FFMPEGTools {
    ffmpeg, ffprobe
}
