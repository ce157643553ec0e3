package com.my.onlinevarsity.model;

import java.io.Serializable;

/**
 * A book's expert video or audio component: its title, image path (under the url string) and the
 * media URL that Vedioplay plays.
 */
public class EEPVideoModel implements Serializable {
    private String video_title;
    private String video_image;
    private String video_url;

    public String getVideo_title() {
        return video_title;
    }

    public String getVideo_image() {
        return video_image;
    }

    public String getVideo_url() {
        return video_url;
    }
}
