/*
 * Holds one resolved entry of a fetched remote playlist, as produced by AudioListSource.parse.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * One entry of a remote playlist: the URL to play and its title ("" when the list gives none).
 */
final class AudioListItem {
    String url;
    String title;

    AudioListItem(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
