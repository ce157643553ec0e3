package com.my.onlinevarsity;

/**
 * The audio components of a book ("Listen to Learn"), listed and played as the expert videos are.
 */
public class AudioComponentListActivity extends EEPVideoListActivity {

    @Override
    protected String endpoint() {
        return "get_audio_components.php";
    }

    @Override
    protected String title() {
        return "Listen to Learn";
    }
}
