/*
 * Opens whatever launcher the manifest names rather than a fixed class, gathers the visible texts
 * of its screen, prints them and writes a picture of the screen, then checks that every category
 * and two other entries are among the texts. collectTexts is shared with TestGroupJobsTest for
 * reading screens.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches the manifest's launcher activity, prints the texts on its screen and saves
 * a picture of it as target/first_page.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsTheCategoriesAndTheOtherTests() throws Exception {
        // Cleared first because the static groups outlive earlier tests in the same run.
        QBook.tests = null;
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher from the manifest; with none declared it
        // returns null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("Texts on " + launcher.getSimpleName() + ": " + texts);
        // The decor view has its size from the layout pass in setup; a zero width or height would
        // make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path is taken from the working directory, so a missing target directory
        // fails the test here.
        try (FileOutputStream out = new FileOutputStream("target/first_page.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(texts.containsAll(QBook.categories));
        assertTrue(texts.contains("Memory test"));
        assertTrue(texts.contains("IQ report"));
    }

    static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view skips its whole subtree; views with empty text are left out, and
        // texts come in layout order, parent before children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
