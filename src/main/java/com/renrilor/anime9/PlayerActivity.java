/*
 * Plays the "episodeLink" address in the layout's VideoView as soon as the screen is created. A
 * MediaController anchored to the video view supplies play, pause and seek controls.
 */
package com.renrilor.anime9;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video at the "episodeLink" extra, with the standard media controls. */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("episodeLink")));
        // start() may come before the video is prepared; the view begins playback once it is
        // ready.
        videoView.start();
    }
}
