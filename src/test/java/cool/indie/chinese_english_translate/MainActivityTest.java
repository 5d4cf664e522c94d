package cool.indie.chinese_english_translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    EditText src;
    TextView dst;
    Intent launch;

    @Before
    public void open() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        src = activity.findViewById(R.id.srcEditText);
        dst = activity.findViewById(R.id.dstTextView);
    }

    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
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
        assertEquals(3, src.getSelectionStart());
    }

    @Test
    public void pasteInsertsAtCursorAndEmptyClipboardWarns() {
        tap(activity.findViewById(R.id.pasteBtn));
        assertEquals("The clipboard is empty", ShadowToast.getTextOfLatestToast());

        clipboard().setPrimaryClip(ClipData.newPlainText("text", "世界"));
        src.setText("你好");
        src.setSelection(1);
        tap(activity.findViewById(R.id.pasteBtn));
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
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenShowsTranslationAndExitCloses() {
        showTranslation("hello");
        tap(activity.findViewById(R.id.fullScreenBtn));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        fullSceenActivity full = Robolectric.buildActivity(fullSceenActivity.class, intent).setup().get();
        assertEquals("hello", ((TextView) full.findViewById(R.id.fullScreenTextView)).getText().toString());
        tap(full.findViewById(R.id.exitBtn));
        assertTrue(full.isFinishing());
    }
}
