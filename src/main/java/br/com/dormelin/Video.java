/*
 * Shows a web page player: the activity loads a fixed player address plus a string resource into a
 * WebView with JavaScript on, keeps the screen awake while it is visible, and closes itself as
 * soon as it is paused.
 */
package br.com.dormelin;

import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class Video extends AppCompatActivity {
    HlsMediaSource hlsMediaSource;
    SimpleExoPlayer player;
    DataSource.Factory dataSourceFactory;
    private DefaultBandwidthMeter bandwidthMeter;
    private double totalHttpDownloaded = 0;
    private double totalP2pDownloaded = 0;
    private double totalP2pUploaded = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView myWebView = findViewById(R.id.webview);


        myWebView.getSettings().setJavaScriptEnabled(true);

        // The last path part comes from R.string.LINK_VIDEO, appended directly after player/ with
        // no separator.
        myWebView.loadUrl("https://tv.streamhost.example/player/"+getString(R.string.LINK_VIDEO));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means leaving the screen destroys the activity and its WebView;
        // coming back needs a new start.
        finish();
    }
}
