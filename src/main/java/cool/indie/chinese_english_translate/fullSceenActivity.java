/*
 * Shows a translated text full screen and can read it aloud. onCreate takes the text and a
 * language index from the launching Intent and puts the text in the TextView. It then loads a
 * banner ad and, once layout is done, places the text according to its line count. Releasing the
 * voice button runs bgSpeak, which asks the Speak service on a worker thread for an audio URL for
 * dstText. The dialect comes from getSpokenDialect. The URL is then streamed with a MediaPlayer on
 * the UI thread. The exit button closes the activity.
 */
package cool.indie.chinese_english_translate;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.memetix.mst.language.Language;
import com.memetix.mst.language.SpokenDialect;
import com.memetix.mst.speak.Speak;

import java.io.IOException;

public class fullSceenActivity extends AppCompatActivity {
    private AdView mAdView;
    TextView fullScreenTextView;
    ImageView exitBtn;
    ImageView voiceBtn;
    ProgressBar voiceLoad;
    TextView voiceBtnText;

    /**
     * Both are set in onCreate and read later by bgSpeak on its worker thread, so they must hold
     * their final values before the voice button is used.
     */
    String dstText = "";
    int dstID = 0;
    /**
     * dstID is an index into this array of enum constants in declaration order, so the sender of
     * the Intent and this activity must agree on that order.
     */
    Language[] languages= Language.values();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_sceen);
        // Must run before the Intent block, because it assigns fullScreenTextView, which setText
        // uses just below; without it that call throws NullPointerException.
        initialViews();
        setBannerAd();
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // 得到文字
            dstText = mIntent.getStringExtra("dstText");
            System.out.println("FullScreenActivity--------dstText: "+ dstText );
            // When the Intent carries no "dstID" extra, 9 is used as the index into languages.
            dstID= mIntent.getIntExtra("dstID",9);
            // 將接收到的文字顯示在TextView上
            fullScreenTextView.setText(dstText);
        }
        RelativeLayout imageViewContainer = (RelativeLayout) findViewById(R.id.relativelayout_fullscreen);
        // 依行數調整文字的位置與對齊方式
        imageViewContainer.post(new Runnable() {
            @Override
            public void run() {
                int LineCount = fullScreenTextView.getLineCount();
                System.out.println("FullScreenActivity--------LineCount: "+ LineCount );
                FrameLayout.LayoutParams FParmas = (FrameLayout.LayoutParams) fullScreenTextView.getLayoutParams();
                // One line is centered both ways; 2 to 8 lines keep the block centered with lines
                // aligned left; 9 or more start at the top left. For example, a text that wraps to
                // 5 lines takes the middle branch, and so does an empty text, since 0 <= 8.
                if (LineCount ==1){
                    FParmas.gravity = Gravity.CENTER;
                    fullScreenTextView.setLayoutParams(FParmas);
                    fullScreenTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                else if (LineCount <= 8) {
                    FParmas.gravity = Gravity.CENTER;
                    fullScreenTextView.setLayoutParams(FParmas);
                    fullScreenTextView.setGravity(Gravity.LEFT);
                } else {
                    FParmas.gravity = Gravity.LEFT;
                    fullScreenTextView.setLayoutParams(FParmas);
                    fullScreenTextView.setGravity(Gravity.TOP);
                }
            }
        });
    }

    /**
     * Loads a banner into R.id.adView.
     */
    void setBannerAd() {
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest banner_adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(banner_adRequest);
        System.out.println("FullScreenActivity-setBannerAD");
    }
    void initialViews(){
        fullScreenTextView = (TextView)findViewById(R.id.fullScreenTextView);
        exitBtn = (ImageView)findViewById(R.id.exitBtn);
        voiceBtn = (ImageView)findViewById(R.id.voiceBtn);
        voiceLoad = (ProgressBar)findViewById(R.id.voiceLoad);
        voiceBtnText = (TextView)findViewById(R.id.voiceBtnText);


        // Returning true consumes the gesture, so ACTION_UP is delivered here. Each release starts
        // a new bgSpeak, so quick repeated taps run overlapping requests and players. The pressed
        // image stays until playback is prepared, completes or fails.
        voiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        voiceBtn.setImageResource(R.drawable.button_play_pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                        new bgSpeak().execute();
                        break;
                }
                return true;
            }
        });
        // The normal image is restored before finish(), so the button never stays in its pressed
        // look while the activity closes.
        exitBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        exitBtn.setImageResource(R.drawable.button_exit_pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                        exitBtn.setImageResource(R.drawable.button_exit_normal);
                        finish();
                        break;
                }
                return true;
            }
        });
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * which keeps the network request off the UI thread. The url field carries the result from the
     * worker step to the UI step.
     */
    public class bgSpeak extends AsyncTask<Void, Void, Void> {
        String url="";
        @Override
        protected void onPreExecute() {
            voiceLoad.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The credentials are read from string resources and set again on every run, before
            // the request that needs them.
            Speak.setClientId(getString(R.string.ClientId));
            Speak.setClientSecret(getString(R.string.ClientSecret));

            try
            {
                // The index lookup happens inside the try, so an out-of-range dstID and a failed
                // request are handled the same way: the trace is printed and url stays "".
                url = Speak.execute(dstText, getSpokenDialect(languages[dstID]));

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A new MediaPlayer is built on every tap; it is released when it completes, fails, or
            // cannot be set up.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // If the background request failed, url is still "" and setDataSource fails; the
                // catch blocks below print the trace and end the playback with playbackFailed.
                mediaPlayer.setDataSource(url);
                // prepareAsync returns at once. The onPrepared listener later hides the spinner,
                // highlights the button and text, and starts playback. The button goes back to
                // normal only when playback completes.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        voiceLoad.setVisibility(View.INVISIBLE);
                        voiceBtn.setImageResource(R.drawable.button_play_hightlight);
                        voiceBtnText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVoiceHighlight));
                        mp.start();
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                voiceBtn.setImageResource(R.drawable.button_play_normal);
                                voiceBtnText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextButton));
                                mp.release();
                            }
                        });
                    }

                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // The spinner is hidden on a playback error, and returning false lets
                        // MediaPlayer go on to call the completion listener; the player is released
                        // after that, as none is attached before it is prepared.
                        voiceLoad.setVisibility(View.INVISIBLE);
                        voiceBtn.post(new Runnable() {
                            @Override
                            public void run() {
                                mp.release();
                            }
                        });
                        return false;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                playbackFailed(mediaPlayer);
            } catch (SecurityException e) {
                e.printStackTrace();
                playbackFailed(mediaPlayer);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                playbackFailed(mediaPlayer);
            } catch (IOException e) {
                e.printStackTrace();
                playbackFailed(mediaPlayer);
            }
            super.onPostExecute(result);
        }

        /**
         * Ends a playback that could not be set up: releases the player, hides the spinner and
         * puts the voice button back to normal.
         */
        private void playbackFailed(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
            voiceLoad.setVisibility(View.INVISIBLE);
            voiceBtn.setImageResource(R.drawable.button_play_normal);
        }

    }
    /**
     * Maps a translation language to a speech dialect through chained equality checks. Any
     * language outside the list falls through to ENGLISH_UNITED_STATES, and so does null, because
     * null equals none of the constants. For example, JAPANESE gives JAPANESE_JAPAN and PORTUGUESE
     * gives PORTUGUESE_PORTUGAL.
     */
    public SpokenDialect getSpokenDialect(Language langauge_speech){

        return langauge_speech == Language.FRENCH ? SpokenDialect.FRENCH_FRANCE :
                langauge_speech == Language.GERMAN ? SpokenDialect.GERMAN_GERMANY :
                        langauge_speech == Language.ENGLISH ? SpokenDialect.ENGLISH_UNITED_STATES :
                                langauge_speech == Language.ITALIAN ? SpokenDialect.ITALIAN_ITALY :
                                        langauge_speech == Language.PORTUGUESE ? SpokenDialect.PORTUGUESE_PORTUGAL :
                                                langauge_speech == Language.SPANISH ? SpokenDialect.SPANISH_SPAIN :
                                                        langauge_speech == Language.CHINESE_SIMPLIFIED ? SpokenDialect.CHINESE_SIMPLIFIED_PEOPLES_REPUBLIC_OF_CHINA:
                                                                langauge_speech == Language.DANISH ? SpokenDialect.DANISH_DENMARK :
                                                                        langauge_speech == Language.JAPANESE ? SpokenDialect.JAPANESE_JAPAN :
                                                                                langauge_speech == Language.KOREAN ? SpokenDialect.KOREAN_KOREA :
                                                                                        langauge_speech == Language.SWEDISH ? SpokenDialect.SWEDISH_SWEDEN :
                                                                                                SpokenDialect.ENGLISH_UNITED_STATES;
    }
}
