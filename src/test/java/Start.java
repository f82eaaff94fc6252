/*
 * Launches the app under Robolectric as a launcher would, or as a file viewer would when the file
 * property is set. It lets the main looper run for about three seconds, then prints the action bar
 * title and subtitle and, for MainActivity, the editor text. Finally it draws the window into a
 * PNG.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.draravel.edit.activity.FileBrowserTest;
import com.draravel.edit.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's Start command: starts the app as the launcher (or, with -Dfile, a file manager)
 * would, prints what the window shows and writes a screenshot to target/start.png. Storage access
 * counts as granted, as after the first start. Not a test: its name is outside Surefire's patterns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reuses FileBrowserTest's setup so that storage checks pass without a permission prompt.
        new FileBrowserTest().allowStorage();

        String file = System.getProperty("file");
        Intent intent = file == null || file.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), "text/plain");
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // An activity alias resolves to its target class, which is the class buildActivity has to
        // instantiate.
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("Starting " + name + " for " + intent);

        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // 300 rounds of idling with 10 ms sleeps give background loads time to post their results
        // before anything is printed.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            System.out.println("Subtitle: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
        }
        if (activity instanceof MainActivity) {
            System.out.println("Text:\n" + ((MainActivity) activity).getEditorStack().getActiveEditor().getText());
        }

        View decor = activity.getWindow().getDecorView();
        // Draws the decor view at its laid-out size, which the qualifiers above set.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
