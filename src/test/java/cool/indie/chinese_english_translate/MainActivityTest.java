/*
 * Drives MainActivity and fullSceenActivity under Robolectric through simulated taps, then checks
 * views, toasts, the clipboard, started intents and the shadow media player. Each test starts from
 * open, which builds the activity from the package's launch intent and installs media-player hooks
 * that record every prepared sound source in played and the latest player's shadow in player[0].
 * Translation and speech finish off the main thread, so the helpers poll with idleUntil, which
 * sleeps and drains the main looper until a condition holds or about ten seconds pass.
 */
package cool.indie.chinese_english_translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    EditText src;
    TextView dst;
    Intent launch;
    /**
     * Sources in the order players ask for them; JUnit makes a fresh test instance per test, so
     * played.get(0) is the first sound of the current test.
     */
    List<DataSource> played = new ArrayList<>();
    /**
     * Overwritten on every MediaPlayer creation, so it always holds the shadow of the most recent
     * player.
     */
    ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher entry the manifest declares for this package; the first test checks it
        // resolves to MainActivity.
        launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() runs create, start and resume, so the views can be looked up next.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        src = activity.findViewById(R.id.srcEditText);
        dst = activity.findViewById(R.id.dstTextView);
        // The device's part: any sound URL can be prepared and plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Duration 1000 ms and no preparation delay, so prepareAsync completes on the next
            // looper run and playback ends after one simulated second.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
    }

    static void tap(View view) {
        // A down/up pair at (0,0) makes a click and also reaches any OnTouchListener the app sets,
        // which performClick would skip.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Runs the main looper until done holds; background tasks run on their own threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms; sleeping before each idle gives background threads time to
        // post their results to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /** Types text, taps Translate, checks the controls are disabled until it ends, and returns the result. */
    static String translate(MainActivity activity, String text) throws InterruptedException {
        EditText src = activity.findViewById(R.id.srcEditText);
        src.setText(text);
        tap(activity.findViewById(R.id.translateNow));
        // Checked straight after the tap, before any looper run, so the box must be disabled
        // synchronously; its re-enabling is then the sign the translation finished.
        assertFalse(src.isEnabled());
        idleUntil(src::isEnabled);
        return ((TextView) activity.findViewById(R.id.dstTextView)).getText().toString();
    }

    fullSceenActivity openFullScreen() {
        tap(activity.findViewById(R.id.fullScreenBtn));
        // Pops the intent the app started, so the full-screen activity gets whatever extras the
        // app put in it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(fullSceenActivity.class, intent).setup().get();
    }

    /** Taps speak on screen and checks the URL played, and the highlight while it plays. */
    void assertSpeaks(Activity screen, String url) throws InterruptedException {
        TextView voiceLabel = screen.findViewById(R.id.voiceBtnText);
        int highlight = screen.getColor(R.color.colorVoiceHighlight);
        tap(screen.findViewById(R.id.voiceBtn));
        // The highlight colour on the label is taken as the sign that playback has begun.
        idleUntil(() -> voiceLabel.getCurrentTextColor() == highlight);
        assertEquals(DataSource.toDataSource(url), played.get(0));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.voiceLoad).getVisibility());
        // Advancing the clock two seconds passes the 1000 ms duration, so completion fires; END is
        // the shadow state after release().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getColor(R.color.colorTextButton), voiceLabel.getCurrentTextColor());
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    /** Taps speak on screen when the sound cannot be opened, and checks the playback is ended. */
    void assertSpeechFails(Activity screen) throws InterruptedException {
        ImageView voiceBtn = screen.findViewById(R.id.voiceBtn);
        tap(voiceBtn);
        idleUntil(() -> screen.findViewById(R.id.voiceLoad).getVisibility() == View.INVISIBLE);
        // getCreatedFromResId tells which drawable resource the button shows, here the normal play
        // icon again.
        assertEquals(R.drawable.button_play_normal, shadowOf(voiceBtn.getDrawable()).getCreatedFromResId());
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** Sets the stored translation the way the app does without the service: copy reads it from the view. */
    void showTranslation(String text) {
        dst.setText(text);
        // Without this tap the share and full-screen tests would have no stored text to use.
        tap(activity.findViewById(R.id.copyBtn));
    }

    @Test
    public void opensWithChineseToEnglishAndResultHidden() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Chinese", label(R.id.srcLanguageText));
        assertEquals("English", label(R.id.dstLanguageText));
        assertEquals(View.GONE, activity.findViewById(R.id.dstLinearLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.translateLoad).getVisibility());
    }

    @Test
    public void tappingSourceBoxShowsKeyboardWithCursorAtEnd() {
        src.setText("abc");
        src.setSelection(0);
        src.performClick();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The cursor, set to 0 before the click, must move to 3, the length of "abc".
        assertEquals(3, src.getSelectionStart());
    }

    @Test
    public void pasteInsertsAtCursorAndEmptyClipboardWarns() {
        // No primary clip has been set yet at this point.
        tap(activity.findViewById(R.id.pasteBtn));
        assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast());

        clipboard().setPrimaryClip(ClipData.newPlainText("text", "世界"));
        src.setText("你好");
        src.setSelection(1);
        tap(activity.findViewById(R.id.pasteBtn));
        // The cursor at 1 splits "你好" after its first character, so the clip lands between the
        // two.
        assertEquals("你世界好", src.getText().toString());
    }

    @Test
    public void clearEmptiesSourceBox() {
        src.setText("abc");
        tap(activity.findViewById(R.id.clearAllBtn));
        assertEquals("", src.getText().toString());
    }

    @Test
    public void swapExchangesTheLanguagePair() {
        tap(activity.findViewById(R.id.changeBtn));
        assertEquals("English", label(R.id.srcLanguageText));
        assertEquals("Chinese", label(R.id.dstLanguageText));
        // A second swap must restore the original pair.
        tap(activity.findViewById(R.id.changeBtn));
        assertEquals("Chinese", label(R.id.srcLanguageText));
    }

    @Test
    public void copyPutsTranslationOnClipboard() {
        showTranslation("hello");
        assertEquals("hello", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTranslationToSendActions() {
        showTranslation("hello");
        tap(activity.findViewById(R.id.shareBtn));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenShowsTranslationAndExitCloses() {
        showTranslation("hello");
        fullSceenActivity full = openFullScreen();
        assertEquals("hello", ((TextView) full.findViewById(R.id.fullScreenTextView)).getText().toString());
        tap(full.findViewById(R.id.exitBtn));
        // isFinishing is true once the exit tap has called finish().
        assertTrue(full.isFinishing());
    }

    @Test
    public void translatesBetweenThePairThroughTheService() throws Exception {
        assertEquals("hello world", translate(activity, "你好世界"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dstLinearLayout).getVisibility());
        // After the swap the direction is English to Chinese, so the next call translates the
        // other way.
        tap(activity.findViewById(R.id.changeBtn));
        assertEquals("我爱你", translate(activity, "I love you"));
    }

    @Test
    public void textOutsideThePairOrEmptyIsNotTranslated() throws Exception {
        assertEquals("Unable to translate this text", translate(activity, "привет"));
        // Cyrillic text and an empty box both yield the same message.
        assertEquals("Unable to translate this text", translate(activity, ""));
    }

    @Test
    public void speaksTranslationInTargetDialect() throws Exception {
        translate(activity, "你好");
        // With English as target the speech URL uses en-us and the translated text as its query.
        assertSpeaks(activity, "http://api.microsofttranslator.com/speech/en-us?text=hello");
    }

    @Test
    public void fullScreenSpeaksTranslationInTargetDialect() throws Exception {
        tap(activity.findViewById(R.id.changeBtn));
        translate(activity, "hello");
        // After the swap the target is Chinese, so zh-cn with the translation percent-encoded in
        // UTF-8.
        assertSpeaks(openFullScreen(), "http://api.microsofttranslator.com/speech/zh-cn?text=%E4%BD%A0%E5%A5%BD");
    }

    @Test
    public void fullScreenPlaybackErrorHidesSpinnerAndReleasesPlayer() throws Exception {
        // Replaces the provider from open, so nothing is recorded in played; a negative
        // preparation delay keeps the player preparing until the test fires an event itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        showTranslation("hello");
        fullSceenActivity full = openFullScreen();
        tap(full.findViewById(R.id.voiceBtn));
        // Waits until the background work has created a player and set its source, so the error
        // below has a target.
        idleUntil(() -> player[0] != null && player[0].getDataSource() != null);
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The spinner must be hidden synchronously inside the error callback, before any looper
        // run.
        assertEquals(View.INVISIBLE, full.findViewById(R.id.voiceLoad).getVisibility());
        // Releasing the player is only checked after the looper has run the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }

    @Test
    public void soundThatCannotBeOpenedEndsSpeechOnBothScreens() throws Exception {
        // Makes setDataSource throw for exactly this URL, the one the translation of 你好 is spoken
        // with.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://api.microsofttranslator.com/speech/en-us?text=hello"),
                new IOException("cannot open"));
        translate(activity, "你好");
        assertSpeechFails(activity);
        assertEquals("Unable to speak this text", ShadowToast.getTextOfLatestToast());
        // The full screen speaks the same translation, so the same registered exception applies
        // there.
        assertSpeechFails(openFullScreen());
    }

    Intent tapVoiceInput(String expectedLanguage) {
        tap(activity.findViewById(R.id.voiceInputBtn));
        // Taken as a for-result start, which receiveResult needs to route the answer back.
        Intent listen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        // The recognizer language follows the source language: zh-cn for Chinese, en-us for
        // English.
        assertEquals(expectedLanguage, listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        return listen;
    }

    @Test
    public void voiceInputFillsSourceBoxInSourceLanguage() throws Exception {
        Intent heard = new Intent();
        heard.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("你好")));
        // Delivers the recognizer's result list to onActivityResult under the request code the app
        // used.
        shadowOf(activity).receiveResult(tapVoiceInput("zh-cn"), Activity.RESULT_OK, heard);
        assertEquals("你好", src.getText().toString());
        assertEquals("hello", translate(activity, src.getText().toString()));

        tap(activity.findViewById(R.id.changeBtn));
        tapVoiceInput("en-us");
    }

    @Test
    public void cancelledVoiceInputLeavesSourceBox() {
        src.setText("abc");
        // A cancelled result carries no data, and the box must keep its text.
        shadowOf(activity).receiveResult(tapVoiceInput("zh-cn"), Activity.RESULT_CANCELED, null);
        assertEquals("abc", src.getText().toString());
    }
}
