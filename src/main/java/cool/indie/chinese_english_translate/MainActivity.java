/*
 * Runs the main screen of a two-language translator. Each image button gets a touch listener that
 * shows a pressed drawable on down and acts on up. The language pair is kept as two indexes into
 * Language.values(). Translation and text-to-speech run in AsyncTask subclasses: the background
 * step calls the remote Detect, Translate and Speak services, and the post step updates views on
 * the UI thread. The fields dstText, srcID and dstID are shared state. The translate task writes
 * dstText, and share, full screen and speak read it. Interstitial ads are requested after copy,
 * share, translate and speech playback, and each is shown as soon as it loads.
 */
package cool.indie.chinese_english_translate;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.memetix.mst.detect.Detect;
import com.memetix.mst.language.Language;
import com.memetix.mst.language.SpokenDialect;
import com.memetix.mst.speak.Speak;
import com.memetix.mst.translate.Translate;

import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private ImageView pasteBtn,clearAllBtn,voiceBtn,copyBtn,shareBtn,fullScreenBtn,voiceInputBtn,changeBtn,translateBtn;
    private EditText srcEditText;
    private TextView dstTextView, srcLanguageText, dstLanguageText,voiceBtnText;
    /**
     * Indexes into languages. They choose the pair passed to Translate.execute, the recognizer's
     * language and the Speak dialect. The swap button exchanges them, and its label logic only
     * checks whether srcID equals 4.
     */
    private int srcID=4,dstID=9;

    /**
     * srcText holds the last pasted or cleared text, not a live copy of the box. dstText holds the
     * last translation result, or whatever copy last read from the result view.
     */
    private String srcText,dstText;
    private LinearLayout dstLinearLayout;
    private ProgressBar translateLoad,voiceLoad;
    private AdView mAdView;
    /**
     * One field per trigger. Copy, share, translate and voice each replace their field with a new
     * instance before sending a request.
     */
    private InterstitialAd copyAd,shareAd,voiceAd,translateAd,startAd;

    //translation
    private Language[] languages = Language.values();

    //for voice-input
    private final int REQ_CODE_SPEECH_INPUT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startAd = new InterstitialAd(this);
        // initialView must follow setContentView, because each findViewById it makes looks in the
        // layout inflated there.
        initialView();
        setBannerAd();
    }

    //  Display Banner Ad.
    void setBannerAd()
    {
        // The banner also comes from the inflated layout. loadAd starts an asynchronous fetch and
        // returns at once.
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest banner_adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(banner_adRequest);
        System.out.println( "MainActivity-setBannerAD");
    }

    //  Initiate New Ad Request.
    private AdRequest adRequestNew(final InterstitialAd interstitialAd, int AD_Unit_ID){

        // Sets the unit id and the listener on the given ad, then returns a new request. Callers
        // pass it to loadAd only after this returns, so both are in place before loading starts.
        // The id is read from a string resource, so callers pass a resource id such as
        // R.string.interstitial_unit_id_copy.
        interstitialAd.setAdUnitId(getString(AD_Unit_ID));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                // Shows the ad as soon as it has loaded, so each request ends in a full-screen ad
                // without further user action.
                displayInterstitial(interstitialAd);
            }
            @Override
            public void onAdClosed() {
            }
        });
        return adRequest;
    }

    //  Method to call when an AD needs to be displayed.
    private void displayInterstitial(InterstitialAd interstitialAd) {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Looks up every view, seeds srcText and dstText from the layout's initial text, then installs
     * the listeners. Each touch listener returns true so it goes on receiving the ACTION_UP that
     * follows ACTION_DOWN, which is where every action runs.
     */
    public void initialView(){
        //View
        srcEditText = (EditText)findViewById(R.id.srcEditText);
        pasteBtn =(ImageView) findViewById(R.id.pasteBtn);
        clearAllBtn=(ImageView)findViewById(R.id.clearAllBtn);
        voiceBtn=(ImageView) findViewById(R.id.voiceBtn);
        copyBtn = (ImageView) findViewById(R.id.copyBtn);
        shareBtn =(ImageView) findViewById(R.id.shareBtn);
        fullScreenBtn=(ImageView)findViewById(R.id.fullScreenBtn);
        voiceInputBtn=(ImageView)findViewById(R.id.voiceInputBtn);
        changeBtn=(ImageView)findViewById(R.id.changeBtn);
        translateBtn=(ImageView)findViewById(R.id.translateNow);

        dstTextView=(TextView)findViewById(R.id.dstTextView);
        srcLanguageText=(TextView)findViewById(R.id.srcLanguageText);
        dstLanguageText=(TextView)findViewById(R.id.dstLanguageText);
        voiceBtnText=(TextView)findViewById(R.id.voiceBtnText);
        dstLinearLayout=(LinearLayout)findViewById(R.id.dstLinearLayout);

        translateLoad=(ProgressBar)findViewById(R.id.translateLoad);
        voiceLoad=(ProgressBar)findViewById(R.id.voiceLoad);

        srcText=srcEditText.getText().toString();
        dstText=dstTextView.getText().toString();

        // A click clears the hint, shows the cursor again after translate hid it, and moves the
        // caret to the end of the existing text.
        srcEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(MainActivity.this.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(srcEditText, InputMethodManager.SHOW_FORCED);
                srcEditText.setHint("");
                srcEditText.setCursorVisible(true);
                srcEditText.setSelection(srcEditText.getText().length());
            }
        });

        //TouchListener
        pasteBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are handled. Any other action, such as a cancel, leaves the
                // image as it is.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        pasteBtn.setImageResource(R.drawable.button_paste_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        pasteBtn.setImageResource(R.drawable.button_paste_normal);

                        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        // An empty clipboard produces the blankClipboard toast. A clip that is not
                        // plain text is ignored without a message.
                        if(!cm.hasPrimaryClip()){
                            Toast.makeText(getApplicationContext(), R.string.blankClipboard, Toast.LENGTH_SHORT).show();
                        }else if (cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                            ClipData cd = cm.getPrimaryClip();
                            // Only the first item of the clip is used.
                            ClipData.Item item = cd.getItemAt(0);

                            //find cursor position
                            int index=srcEditText.getSelectionStart();

                            // The clip text is cached in srcText and inserted at the selection
                            // start. With the caret after "abc" and a clip of "xy", the box
                            // becomes "abcxy". Selected text is kept rather than replaced.
                            srcText = item.getText().toString();
                            // Inserts the clipboard text into the text box at the cursor.
                            Editable editable = srcEditText.getText();
                            editable.insert(index, srcText);
                        }
                        break;
                    }
                }
                return true;
            }
        });
        clearAllBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        clearAllBtn.setImageResource(R.drawable.button_delete_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        clearAllBtn.setImageResource(R.drawable.button_delete_normal);
                        // Clears the cached text and the box. The translation area keeps its last
                        // result.
                        srcText="";
                        srcEditText.setText(srcText);
                        break;
                    }
                }
                return true;
            }
        });

        translateBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        translateBtn.setImageResource(R.drawable.button_translate_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        translateBtn.setImageResource(R.drawable.button_translate_normal);
                        //hide keyboard
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(MainActivity.this.INPUT_METHOD_SERVICE);
                        // Hides the keyboard and the cursor first. The spinner and the disabled
                        // controls stay in place until bgStuff.onPostExecute reverses them.
                        inputMethodManager.hideSoftInputFromWindow(srcEditText.getWindowToken(), 0);
                        srcEditText.setCursorVisible(false);

                        translateLoad.setVisibility(View.VISIBLE);
                        setEnablefalse();
                        // A new task is created on each tap, because an AsyncTask instance can
                        // only be executed once.
                        new bgStuff().execute();

                        break;
                    }
                }
                return true;
            }
        });

        changeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        changeBtn.setImageResource(R.drawable.button_change_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        changeBtn.setImageResource(R.drawable.button_change_noraml);
                        // Swaps the two indexes, then relabels from the new srcID. A value of 4
                        // shows srcChinese over srcEnglish, and any other value shows the reverse.
                        // Translation, voice input and speech all read the swapped indexes.
                        int tempID=dstID;
                        dstID=srcID;
                        srcID=tempID;
                        if(srcID==4){
                            srcLanguageText.setText(R.string.srcChinese);
                            dstLanguageText.setText(R.string.srcEnglish);
                        } else{
                            srcLanguageText.setText(R.string.srcEnglish);
                            dstLanguageText.setText(R.string.srcChinese);

                        }
                        break;
                    }
                }
                return true;
            }
        });

        voiceBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        voiceBtn.setImageResource(R.drawable.button_play_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        // Up does not restore the normal image here. The speak task sets the
                        // highlight or normal image once playback starts, completes or fails.
                        new bgSpeak().execute();
                        break;
                    }
                }
                return true;
            }
        });
        copyBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        copyBtn.setImageResource(R.drawable.button_copy_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        copyBtn.setImageResource(R.drawable.button_copy_normal);

                        // Copy reads the view, not the field. It therefore copies exactly what is
                        // shown, including the unableTranslate message, and refreshes dstText with
                        // it.
                        dstText=dstTextView.getText().toString();
                        //copy text to clipboard.
                        ClipData myClip;
                        String label = "text";
                        myClip = ClipData.newPlainText(label, dstText);
                        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        cm.setPrimaryClip(myClip);

                        Toast.makeText(getApplicationContext(), R.string.clipboardCopied, Toast.LENGTH_SHORT).show();
                        // A new interstitial is requested after every copy, and adRequestNew's
                        // listener shows it once it loads.
                        copyAd = new InterstitialAd(MainActivity.this);
                        copyAd.loadAd(adRequestNew(copyAd, R.string.interstitial_unit_id_copy));
                        break;
                    }
                }
                return true;
            }
        });

        fullScreenBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        fullScreenBtn.setImageResource(R.drawable.button_full_screen_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        fullScreenBtn.setImageResource(R.drawable.button_full_screen_noraml);
                        // Sends the cached dstText and dstID under the keys "dstText" and "dstID".
                        // Until a translation or copy has run, dstText is the text the result view
                        // held at start-up.
                        Intent mIntent = new Intent(MainActivity.this,fullSceenActivity.class);
                        System.out.println("MainActivity--------dstText: "+dstText);
                        mIntent.putExtra("dstText", dstText);
                        mIntent.putExtra("dstID", dstID);
                        startActivity(mIntent);
                        break;
                    }
                }
                return true;
            }
        });

        voiceInputBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Only ACTION_UP is handled, so this button never shows a pressed image.
                    case MotionEvent.ACTION_UP:
                    {
                        // The system recognizer listens in the current source language.
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        // The recognizer's language comes from the dialect mapped from the current
                        // source language, so after a swap it listens in the other language. The
                        // answer comes back in onActivityResult under REQ_CODE_SPEECH_INPUT.
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSpokenDialect(languages[srcID]).toString());
                        startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
                        break;
                    }
                }
                return true;
            }
        });

        shareBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    {
                        shareBtn.setImageResource(R.drawable.button_share_pressed);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        shareBtn.setImageResource(R.drawable.button_share_normal);
                        shareAd = new InterstitialAd(MainActivity.this);
                        shareAd.loadAd(adRequestNew(shareAd, R.string.interstitial_unit_id_share));

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // Shares the dstText field. When detection rejects the text, that field is
                        // empty while the view shows the unableTranslate message, so the shared
                        // text is empty.
                        intent.putExtra(Intent.EXTRA_TEXT, dstText);
                        startActivity(Intent.createChooser(intent, "Share"));
                        break;
                    }
                }
                return true;
            }
        });
    }

    //voice-input: the first recognised text goes into the source box; a cancelled answer changes nothing.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_SPEECH_INPUT && resultCode == RESULT_OK) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // setText replaces the whole box, whereas paste inserts at the cursor.
            srcEditText.setText(result.get(0));
        }
    }

    //translation
    public String translateText() throws Exception {
        //Set the Client ID / Secret.
        Translate.setClientId(getString(R.string.ClientId));
        // The credentials are read from string resources and set before every request. This method
        // is called from bgStuff.doInBackground, so it reads the box and writes dstText off the UI
        // thread.
        Translate.setClientSecret(getString(R.string.ClientSecret));
        Language detectedLanguage = Detect.execute(srcEditText.getText().toString());
        // Translation only goes ahead when the detected language is one side of the pair. The text
        // is then sent with the pair in its current order, even when it was detected as the target
        // language.
        if (detectedLanguage == languages[srcID] || detectedLanguage == languages[dstID]) {
            dstText = Translate.execute(srcEditText.getText().toString(), languages[srcID], languages[dstID]);
            // Line breaks are removed, so a result of "a\nb" is shown as "ab".
            dstText = dstText.replace("\n","");
        } else {
            // Clears dstText while returning the message for display. After this, copy picks up
            // the message from the view, but share and speak get an empty string.
            dstText ="";
            return getString(R.string.unableTranslate);
        }
        return dstText;
    }

    /**
     * A disabled view does not pass touches to its OnTouchListener, so this blocks those eight
     * views for the length of a translation. translateBtn and voiceInputBtn are not in the list.
     */
    private void setEnablefalse(){
        srcEditText.setEnabled(false);
        pasteBtn.setEnabled(false);
        clearAllBtn.setEnabled(false);
        voiceBtn.setEnabled(false);
        copyBtn.setEnabled(false);
        shareBtn.setEnabled(false);
        fullScreenBtn.setEnabled(false);
        changeBtn.setEnabled(false);
    }

    /**
     * Re-enables the same eight views and is called from bgStuff.onPostExecute.
     */
    private void setEnabletrue(){
        srcEditText.setEnabled(true);
        pasteBtn.setEnabled(true);
        clearAllBtn.setEnabled(true);
        voiceBtn.setEnabled(true);
        copyBtn.setEnabled(true);
        shareBtn.setEnabled(true);
        fullScreenBtn.setEnabled(true);
        changeBtn.setEnabled(true);
    }

    /**
     * Runs translateText off the UI thread. translatedText carries the outcome to onPostExecute,
     * and any exception thrown by translateText turns into the unableTranslate string.
     */
    class bgStuff extends AsyncTask<Void, Void, Void> {
        String translatedText="";
        @Override
        protected void onPreExecute(){super.onPreExecute();}
        @Override
        protected Void doInBackground(Void... params){
            try {
                translatedText=translateText();
            }catch (Exception e){ translatedText=getString(R.string.unableTranslate);}
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            // Back on the UI thread: the spinner hides, the result area is made visible, the text
            // is shown and the controls are re-enabled. Only then is the translate ad requested.
            translateLoad.setVisibility(View.INVISIBLE);
            dstLinearLayout.setVisibility(View.VISIBLE);
            dstTextView.setText(translatedText);

            setEnabletrue();
            super.onPostExecute(result);
            //Display Ad
            translateAd = new InterstitialAd(MainActivity.this);
            translateAd.loadAd(adRequestNew(translateAd, R.string.interstitial_unit_id_translate));

        }
    }

    //text-to-speech
    public SpokenDialect getSpokenDialect(Language language) {
        // Maps a language to a speech dialect through a chain of reference comparisons. Any
        // language not listed, including null, falls through to ENGLISH_UNITED_STATES. The result
        // is used both for the recognizer and for Speak.
        return  language == Language.FRENCH ? SpokenDialect.FRENCH_FRANCE :
                language == Language.GERMAN ? SpokenDialect.GERMAN_GERMANY :
                language == Language.ENGLISH ? SpokenDialect.ENGLISH_UNITED_STATES :
                language == Language.ITALIAN ? SpokenDialect.ITALIAN_ITALY :
                language == Language.PORTUGUESE ? SpokenDialect.PORTUGUESE_PORTUGAL :
                language == Language.SPANISH ? SpokenDialect.SPANISH_SPAIN :
                language == Language.CHINESE_SIMPLIFIED ? SpokenDialect.CHINESE_SIMPLIFIED_PEOPLES_REPUBLIC_OF_CHINA :
                language == Language.DANISH ? SpokenDialect.DANISH_DENMARK :
                language == Language.JAPANESE? SpokenDialect.JAPANESE_JAPAN :
                language == Language.KOREAN ? SpokenDialect.KOREAN_KOREA :
                language == Language.SWEDISH ? SpokenDialect.SWEDISH_SWEDEN :
                SpokenDialect.ENGLISH_UNITED_STATES;
    }

   /**
    * Asks Speak for a URL of dstText spoken in the target dialect, then streams it with a
    * MediaPlayer. The spinner shows from onPreExecute until the player is prepared or fails.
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
            //Set the Client ID / Secret.
            Speak.setClientId(getString(R.string.ClientId));
            // Credentials are set before each request, in the same way as in translateText.
            Speak.setClientSecret(getString(R.string.ClientSecret));
            try {
                 url=Speak.execute(dstText,getSpokenDialect(languages[dstID]));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // A new player is created on every tap. It is released by the completion listener, by
            // the runnable the error listener posts, or by playbackFailed.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // If Speak.execute threw, url is still the empty string set at construction;
                // setDataSource then throws and the catch blocks end the playback with
                // playbackFailed, or the error listener handles it.
                mediaPlayer.setDataSource(url);
                // prepareAsync returns at once. The player delivers its callbacks through the main
                // thread's looper, so none can run before onPostExecute returns, and by then both
                // listeners are set.
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        voiceLoad.setVisibility(View.INVISIBLE);
                        // When playback starts, the button and its label take the highlight look.
                        // The completion listener sets them back to normal.
                        voiceBtn.setImageResource(R.drawable.button_play_hightlight);
                        voiceBtnText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVoiceHighlight));
                        mp.start();

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                voiceBtn.setImageResource(R.drawable.button_play_normal);
                                voiceBtnText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTextButton));
                                if(url==null){
                                    Toast.makeText(getApplicationContext(), R.string.nospeak, Toast.LENGTH_SHORT).show();
                                }

                                //Display Ad
                                voiceAd = new InterstitialAd(MainActivity.this);
                                // The voice ad is requested only after playback completes, and the
                                // player is released right after.
                                voiceAd.loadAd(adRequestNew(voiceAd, R.string.interstitial_unit_id_voice));
                                mp.release();
                            }
                        });
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // An error hides the spinner, resets the button image and shows the
                        // nospeak toast. The label colour is not changed on this path.
                        Toast.makeText(getApplicationContext(), R.string.nospeak, Toast.LENGTH_SHORT).show();
                        voiceLoad.setVisibility(View.INVISIBLE);
                        voiceBtn.setImageResource(R.drawable.button_play_normal);
                        // Returning false means the player also reports completion, so the
                        // completion listener can run after an error; the player is released after
                        // that, as none is attached before it is prepared.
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

        // Ends a playback that could not be set up: releases the player and tells the user.
        private void playbackFailed(MediaPlayer mediaPlayer) {
            // Reached from any of the four caught exceptions and releases the player built in
            // onPostExecute. Unlike the completion path, no voice ad is requested here.
            mediaPlayer.release();
            Toast.makeText(getApplicationContext(), R.string.nospeak, Toast.LENGTH_SHORT).show();
            voiceLoad.setVisibility(View.INVISIBLE);
            voiceBtn.setImageResource(R.drawable.button_play_normal);
        }
    }
}
