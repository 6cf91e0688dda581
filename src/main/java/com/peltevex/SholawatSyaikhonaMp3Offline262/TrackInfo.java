/*
 * Reads the artist, album and year with MediaMetadataRetriever from either a bundled asset or a
 * file path. It returns null when all three are missing and otherwise fills any absent tag with
 * "". The retriever is released in every case, including when setDataSource throws.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads the tags of a bundled asset or, when asset is null, of a file. Returns null when the
     * track has none of them. Blocks: call it off the main thread. Throws when the track cannot be
     * read.
     */
    static TrackInfo read(Context context, String asset, String file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // openFd works only for assets stored uncompressed; the start offset and length
                // pick the asset's bytes out of the descriptor it shares with the package file.
                AssetFileDescriptor afd = context.getAssets().openFd(asset);
                try {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The retriever does not need the descriptor after setDataSource returns, so
                    // it is closed at once.
                    afd.close();
                }
            } else {
                retriever.setDataSource(file);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // E.g. a track with only a year tag gives artist "", album "" and that year.
            if (artist == null && album == null && year == null) {
                return null;
            }
            TrackInfo info = new TrackInfo();
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            retriever.release();
        }
    }
}
