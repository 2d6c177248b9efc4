/*
 * Starts the theme-list server, launches the app through TestApp and waits 3000 ms with
 * TestApp.idle. It then reads the activity's decor view twice. As text, it walks the tree depth
 * first and prints each visible non-empty TextView, indented by two spaces. As pixels, it draws
 * the view into a bitmap of its laid-out size and saves it as a full-quality PNG. Stopping the
 * server is the last step.
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telbenex.launcher.theme.TestApp;
import com.telbenex.stubs.server.ThemeListServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the app under Robolectric as Android starts it (the application, then the manifest's
 * MAIN/LAUNCHER activity), against the local theme-list server. Prints the texts on screen and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        ThemeListServer themes = TestApp.startThemeServer();
        Activity activity = TestApp.launch().get();
        TestApp.idle(3000);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        print(root);
        // The bitmap matches the decor view's size in pixels; at the configured xhdpi each dp is 2
        // px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        themes.stop();
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so texts inside gone
        // or invisible containers never print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
