package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Fetches and parses a remote .m3u or .pls playlist. SKELETON.
 */
final class AudioListSource {
    interface ItemCallback {
        void onItemLoaded(AudioListItem item);

        void onItemNotLoaded(String id, int reason);
    }
}
