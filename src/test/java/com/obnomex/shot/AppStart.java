package com.obnomex.shot;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obnomex.shot.activities.impl.LoginActivity;
import com.obnomex.shot.activities.impl.TutorialStepOne;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn test -Dtest=AppStart`. Starts the game-server stand-in, lets Robolectric create the
 * application and launches the manifest's launcher activity as a device would, follows the screens
 * that the app opens, prints each screen it lands on and writes a PNG of the last one. On the login
 * screen it taps the Facebook button and closes the first-run tutorial, as a new user would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Host.follow(Host.launch(cls, launcher));
        print(screen);
        if (screen instanceof LoginActivity) {
            Host.click(Host.withText(screen, screen.getString(R.string.label_facebookLogin)));
            screen = Host.follow(screen);
            print(screen);
        }
        if (screen instanceof TutorialStepOne) {
            Host.click(Host.withText(screen, screen.getString(R.string.label_close)));
            screen = Host.top();
            print(screen);
        }
        png(screen, new File("target/start.png"));
    }

    private static void print(Activity screen) {
        System.out.println("== screen: " + screen.getClass().getSimpleName());
        System.out.println("   texts: " + Host.texts(screen.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + Host.texts(dialog.getWindow().getDecorView()));
        }
    }

    private static void png(Activity screen, File file) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   png: " + file.getPath());
    }
}
