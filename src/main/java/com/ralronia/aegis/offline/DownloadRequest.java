/*
 * Carries a save request: the chosen selections plus an optional SafetyNet API key. Builder takes
 * the selections up front and the key through a chained setter. build() hands both to the private
 * constructor, so the key stays null unless it was set.
 */
package com.ralronia.aegis.offline;

/**
 * A request to save a video offline.
 */
public class DownloadRequest {
    public final DownloadSelections selections;
    public final String safetyNetApiKey;

    private DownloadRequest(DownloadSelections selections, String safetyNetApiKey) {
        this.selections = selections;
        this.safetyNetApiKey = safetyNetApiKey;
    }

    public static class Builder {
        private final DownloadSelections selections;
        private String safetyNetApiKey;

        public Builder(DownloadSelections selections) {
            this.selections = selections;
        }

        public Builder setSafetyNetApiKey(String safetyNetApiKey) {
            this.safetyNetApiKey = safetyNetApiKey;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(selections, safetyNetApiKey);
        }
    }
}
