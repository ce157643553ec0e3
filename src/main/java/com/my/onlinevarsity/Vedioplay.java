/*
 * Chooses one of two playback paths from the URL in the launching intent: a configured WebView for
 * streaming-page URLs, or a MyVideoView added into a FrameLayout for direct ".mp4" files. Native
 * playback keeps pause/resume state in pause_ and pause_time, written in onPause and read in
 * onResume. After a resume, a background thread runs playingCheck until playback moves, then posts
 * to the makeInvisible handler so the loading bar is hidden on the UI thread. A back press hands
 * the received EEPVideoModel back to the caller as the activity result.
 */
package com.my.onlinevarsity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.model.EEPVideoModel;

/**
 * Full-screen player. Limelight or ralronia URLs open in the embedded WebView, ".mp4" URLs play
 * in a native MyVideoView, and any other URL only shows a toast. When native playback completes or
 * fails, the activity closes itself.
 */
public class Vedioplay extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener , MediaPlayer.OnErrorListener{
    private static final String TAG = "Vedioplay";
    private int _scrrenWidth;
    private int _screenHeight;
    private FrameLayout videoview;
    boolean pause_;
    int pause_time;
    private ProgressBar bar;
    private WebView webview;
    private EEPVideoModel mEepVideoModel = null;
    private String otp = null;
    private String playbackinfo = null;
    private MyVideoView video_view;
    private MediaController media_control;

    /**
     * This no-argument Handler binds to the Looper of the thread that builds the activity, which
     * is the main thread. That lets playingCheck, running on a worker thread, hide the progress
     * bar through a message instead of touching the view directly.
     */
    Handler makeInvisible=new Handler() {




        @Override



        public void handleMessage(Message msg) {

            AppLog.d(TAG, "handleMessage() called with: msg = [" + msg + "]");

            bar.setVisibility(View.GONE);



        }

    };

    // Waits until playback has actually started, then hides the loading indicator.
    protected Runnable playingCheck = new Runnable() {



        public void run() {

            AppLog.d(TAG, "run() called");

            // Runs on a background thread started from onResume. It polls every 250 ms and stops
            // once the reported position is non-zero, the video is paused again (the next resume
            // starts a new check) or the activity is destroyed.
            while(video_view.getCurrentPosition()==0 && !pause_ && !isDestroyed())

                try {

                    Thread.sleep(250);

                } catch (InterruptedException e) {

                    e.printStackTrace();

                }





            // The view can't be changed from this worker thread, so an empty message is posted and
            // the handler hides the bar on the main thread.
            Message msg = Message.obtain();

            makeInvisible.sendMessageDelayed(msg, 1);



        }





    };


    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.video_main);

        AppLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

        String Url = "";

        // "Url" takes priority over "intent_data". If neither extra is present, Url stays empty,
        // matches no branch below, and ends in the otp branch or the unsupported toast.
        if (getIntent().hasExtra("Url")) {
            Url = getIntent().getExtras().getString("Url");
            AppLog.d(TAG, "onCreate: before Url: " + Url);
        } else if (getIntent().hasExtra("intent_data")) {
            mEepVideoModel = (EEPVideoModel) getIntent().getSerializableExtra("intent_data");
            Url = mEepVideoModel.getVideo_url();
            AppLog.d(TAG, "onCreate: 2 Url: " + Url);
        }

        // playbackinfo is read only when an otp extra is present, so the two are either both set
        // from the intent or both left null.
        if (getIntent().hasExtra("otp")) {
            otp = getIntent().getExtras().getString("otp");
            playbackinfo = getIntent().getExtras().getString("playbackinfo");
            AppLog.d(TAG, "otp: "+otp);
            AppLog.d(TAG, "playbackinfo: "+playbackinfo);
        } else {
            AppLog.d(TAG, "No otp, no playbackinfo ");
        }

        AppLog.d(TAG, "onCreate: 3 Url: " + Url);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        video_view = new MyVideoView(this);



        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        video_view.setBackgroundColor(Color.TRANSPARENT);



        // These dimensions are passed to MyVideoView.setSize in the ".mp4" branch.
        _scrrenWidth= display.getWidth();

        _screenHeight= display.getHeight();



        videoview=findViewById(R.id.VideoView);

        bar=findViewById(R.id.loading_indicator);

        webview=findViewById(R.id.WebView);


        // Both containers start hidden and only the chosen branch reveals one. An unsupported URL
        // therefore leaves only the loading bar on screen.
        videoview.setVisibility(View.INVISIBLE);

        webview.setVisibility(View.INVISIBLE);

        // Matching is case-insensitive, and this test runs first. A limelight URL that also ends
        // in ".mp4" opens in the WebView, not the native player.
        if(Url.toLowerCase().contains("limelight.com".toLowerCase()) ||
                Url.toLowerCase().contains("ralronia".toLowerCase())){



            AppLog.d(TAG, "onCreate: limelight or ralronia");

            // MyBrowser keeps every navigation inside this WebView and hides the loading bar when
            // a page finishes.
            webview.setWebViewClient(new MyBrowser());


            webview.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    super.onPermissionRequest(request);
                    AppLog.d(TAG, "onPermissionRequest() called with: request = [" + request + "]");
                }

                @Override

                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    AppLog.d(TAG, "onProgressChanged() called with: view = [" + view + "], newProgress = [" + newProgress + "]");



                }

            });



            webview.getSettings().setLoadWithOverviewMode(true);

            webview.getSettings().setUseWideViewPort(true);

            webview.getSettings().setJavaScriptEnabled(true);

            webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            webview.getSettings().setDomStorageEnabled(true);









            webview.getSettings().setSavePassword(false);

            webview.getSettings().setAllowFileAccess(false);

            webview.getSettings().setAllowContentAccess(true);





            webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);



            webview.getSettings().setPluginState(WebSettings.PluginState.ON);

            webview.getSettings().setDatabaseEnabled(true);

            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

            webview.getSettings().setGeolocationDatabasePath(getDir(

                    "databases", Context.MODE_PRIVATE).getPath());

            webview.getSettings().setAllowFileAccessFromFileURLs(false);

            webview.getSettings().setAllowUniversalAccessFromFileURLs(false);

            webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);



            CookieManager.getInstance().setAcceptCookie(true);

            // The third-party cookie switch exists only from API 21, so older devices keep the
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

                CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);



            try {


                // Lets the page start media without a tap. The try block logs any failure and
                // carries on with the load.
                webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

            } catch (Exception e) {

                e.printStackTrace();

            }

            webview.setOnClickListener(v -> {
            });

            webview.setOnLongClickListener(v -> true);

            webview.setLongClickable(false);

            webview.loadUrl(Url);
            AppLog.d(TAG, "webview url: "+Url);





            webview.setVisibility(View.VISIBLE);
        }

        else if(Url.toLowerCase().contains(".mp4".toLowerCase())){


            AppLog.d(TAG, "Url contains .mp4");
            // Native path: the MediaController supplies on-screen playback controls, and this
            // activity registers itself as the prepared, completion and error listener.
            Uri video = Uri.parse(Url);
            media_control = new MediaController(this);
            video_view.setMediaController(media_control);
            video_view.setVideoURI(video);

            video_view.setOnCompletionListener(this);

            video_view.setOnErrorListener(this);

            video_view.setOnPreparedListener(this);

            video_view.setSize(_scrrenWidth, _screenHeight);
            // start is called before the view joins the layout; the view is shown right after it
            // is added.
            video_view.start();

            videoview.addView(video_view);
            videoview.setVisibility(View.VISIBLE);
        } else if(otp != null && playbackinfo != null) {
            AppLog.d(TAG, "otp: "+otp);
            AppLog.d(TAG, "playbackinfo: "+playbackinfo);
        }
        else{

            AppLog.d(TAG, "else loop");
            Toast.makeText(getApplicationContext(), "This video url is not supported",

                    Toast.LENGTH_LONG).show();

        }





    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        System.out.println("Sam video Play");
        // The first prepare hides the bar. After a resume, playingCheck hides it again.
        bar.setVisibility(View.GONE);





    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Closes the player as soon as the video ends.
        finish();
    }

    private class MyBrowser extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLog.d(TAG, "shouldOverrideUrlLoading() called with: view = [" + view + "], url = [" + url + "]");

            // Loads the link in this same WebView and returns true so no external browser is
            // launched.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppLog.d(TAG, "onPageFinished() called with: view = [" + view + "], url = [" + url + "]");

            bar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        AppLog.d(TAG, "onPause() called");

        // pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one,
        // and onResume resumes them. The WebView is used here on both paths because it is always
        // taken from the layout.
        webview.onPause();
        webview.pauseTimers();
        super.onPause();

        try{
            // The position is saved and pause_ set only when the video was actually playing. A
            // video already stopped is not restarted on resume.
            if(video_view != null) {
                if (video_view.isPlaying()) {
                    pause_time = video_view.getCurrentPosition();
                    video_view.pause();
                    pause_=true;
                }

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.d(TAG, "onResume() called");

        webview.resumeTimers();
        webview.onResume();

        // pause_ starts false, so the resume right after onCreate skips this block. The flag is
        // cleared before seeking so one pause produces one restore.
        if(pause_){
            pause_=false;

            try {
                if (video_view != null) {
                    // Example: paused at 42000 ms, the view seeks to 42000, restarts, and shows
                    // the bar. The polling thread hides it once getCurrentPosition reports a
                    // non-zero value.
                    video_view.seekTo(pause_time);
                    video_view.start();
                    bar.setVisibility(View.VISIBLE);
                    new Thread(playingCheck).start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLog.d(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
        finish();
        // Returning true tells the video view that the error is handled, so it shows no error
        // dialog of its own over the closing activity.
        return true;
    }

    @Override

    protected void onDestroy() {

        AppLog.d(TAG, "onDestroy() called");
        // The WebView is destroyed and nulled here. A polling thread still running stops through
        // its isDestroyed check.
        webview.destroy();
        webview=null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AppLog.d(TAG, "onBackPressed() called");
        // Only a launch with "intent_data" sends the model back with RESULT_OK. A "Url" launch
        // sets no result, so the caller receives the default cancelled result.
        if (mEepVideoModel!=null){
            Intent intent = new Intent();
            intent.putExtra("intent_data",mEepVideoModel );
            setResult(Activity.RESULT_OK,intent);
        }
        finish();
    }
}
