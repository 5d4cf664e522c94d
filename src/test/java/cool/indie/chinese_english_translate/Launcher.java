package cool.indie.chinese_english_translate;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric plays Android (not a test, outside the default test run):
 * opens MainActivity as Android's launcher does, types -Dtext into the source box, taps Translate
 * and prints the language pair and the translation. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before typing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without -Dtext the box stays empty, and the app answers that it cannot translate.
        String translation = MainActivityTest.translate(activity, System.getProperty("text", ""));
        System.out.println(((TextView) activity.findViewById(R.id.srcLanguageText)).getText() + " -> "
                + ((TextView) activity.findViewById(R.id.dstLanguageText)).getText() + ": " + translation);
    }
}
