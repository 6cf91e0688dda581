/*
 * Declares the one-method callback that delivers a track's tags.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Receives the tags read from a track, on the main thread; null when the track has none.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
