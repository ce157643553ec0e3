package com.my.onlinevarsity.model;

import java.io.Serializable;

/**
 * An expert video of a book, as handed to Vedioplay in the "intent_data" extra.
 */
public class EEPVideoModel implements Serializable {
    private String video_url;

    public String getVideo_url() {
        return video_url;
    }
}
