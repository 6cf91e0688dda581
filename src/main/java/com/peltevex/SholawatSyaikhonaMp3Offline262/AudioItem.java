/*
 * Holds one immutable playlist entry; its type field decides how the player and the player screen
 * treat its path.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One track of a playlist: a bundled asset, a remote file or a link to a remote playlist.
 */
final class AudioItem {
    /** A file in the app's assets. */
    static final String TYPE_ASSET = "asset";
    /** A remote audio URL, which can be downloaded into the audio cache. */
    static final String TYPE_REMOTE = "remote";
    /** A remote .m3u or .pls playlist whose first entry is played. */
    static final String TYPE_PLAYLIST = "playlist";

    final String path;
    final String title;
    final String description;
    /**
     * Compared with equals against the TYPE_ constants. AudioService plays any type other than
     * TYPE_PLAYLIST straight from path.
     */
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
