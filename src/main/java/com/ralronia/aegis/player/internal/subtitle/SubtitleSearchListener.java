package com.ralronia.aegis.player.internal.subtitle;

import java.util.List;

/**
 * Receives the result of a search in a caption track: the cues whose text holds the query, or why
 * the search could not be made.
 */
public interface SubtitleSearchListener {
    enum Error {
        CAPTION_NOT_SELECTED,
        UNABLE_TO_PARSE_CAPTION_FILE,
        INVALID_FILE_URL,
        NETWORK_ERROR
    }

    void onError(Error error);

    void onResult(List<SubtitleCue> searchResults);
}
