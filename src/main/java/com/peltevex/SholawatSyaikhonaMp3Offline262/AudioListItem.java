package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One entry of a remote playlist. SKELETON.
 */
final class AudioListItem {
    String url;
    String title;
}
