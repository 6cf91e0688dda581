package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * The tags read from a track. SKELETON.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
