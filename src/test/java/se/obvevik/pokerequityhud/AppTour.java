/*
 * Runs the app end to end under Robolectric: the launcher, the first-start settings, the help
 * screen, the overlay permission and the capture consent, through to a drawn overlay. The test
 * only plays the system's part. It launches each activity the app starts, answers the result
 * requests and creates the service that MainActivity binds. Settings is a process-wide singleton,
 * so every field the walk depends on is reset first. Background calculations are awaited with idle
 * before each check or screenshot.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A walk through the app from the launcher to the overlay. The test plays only the host: the
 * launcher, the system's permission and consent screens, and the system creating the service.
 * Each screen reached is written to target/screens/&lt;name&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-xhdpi")
public class AppTour {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tour() throws Exception {
        Settings settings = Settings.getInstance();
        // Other tests in the same process may have changed the singleton. Setting firstTimeStarted
        // to true sends the launch to the settings screen.
        settings.firstTimeStarted = true;
        settings.game = "holdem";
        settings.deckType = 1;
        settings.handTypeChartEnabled = true;
        settings.handTypeChartText = false;
        settings.differentOpponentsChartEnabled = false;
        settings.differentOpponentsChartText = false;
        settings.distributionsChartEnabled = false;
        settings.sklanskyChartEnabled = false;
        settings.sklanskyChartText = false;
        settings.width = settings.height = -1;
        settings.xPos = settings.yPos = 0;
        ShadowSettings.setCanDrawOverlays(false);

        // The launcher starts the app's MAIN/LAUNCHER activity; the first start shows the settings.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The component comes from resolving the launcher intent, so whatever the manifest
        // registers as launcher is what starts.
        launch(home.setComponent(app.getPackageManager().resolveActivity(home, 0).getComponentInfo()
                .getComponentName()));
        Activity settingsScreen = launch(shadowOf(app).getNextStartedActivity());
        assertTrue(settingsScreen instanceof SettingsActivity);
        // Both charts were set off above, so these clicks turn them on. With the hand type chart
        // already on, the overlay later holds three charts.
        settingsScreen.findViewById(R.id.checkbox_different_opponents).performClick();
        settingsScreen.findViewById(R.id.checkbox_sklansky).performClick();
        idle();
        screenshot("settings", settingsScreen.getWindow().getDecorView());

        settingsScreen.findViewById(R.id.hand_probability_info).performClick();
        Activity help = launch(shadowOf(app).getNextStartedActivity());
        screenshot("help", help.getWindow().getDecorView());
        help.finish();

        // The done button is expected to start MainActivity, which now asks for the overlay
        // permission instead of reopening the settings.
        settingsScreen.findViewById(R.id.settings_done_button).performClick();
        Activity main = launch(shadowOf(app).getNextStartedActivity());
        assertTrue(main instanceof MainActivity);

        // The permission screen: the user allows the overlay; it returns no result code.
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        // The permission is granted before the result arrives, because MainActivity checks
        // canDrawOverlays again and ignores the cancelled result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(permission, Activity.RESULT_CANCELED, null);
        // The consent dialog: the user agrees; the system creates the service MainActivity starts.
        Intent consentRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class);
        // Makes bindService hand back this controller's binder, so MainActivity's
        // onServiceConnected gets the very service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OverlayService.class), controller.get().getMBinder());
        shadowOf(main).receiveResult(consentRequest, Activity.RESULT_OK, OverlayServiceTest.consent());
        // Plays the system creating and starting the service from the intent that MainActivity
        // passed to startService. idle then runs the posted connection, which hands over the
        // projection and finishes the activity.
        controller.withIntent(shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        idle();
        OverlayService service = controller.get();
        assertTrue(main.isFinishing());
        assertTrue(service.getHasScreenCapturePermission());

        // A hand and board as the card detection would report them.
        settings.getSensifier().handString = "SA HK";
        settings.getSensifier().boardString = "D7 C2 HT";
        // Runs the overlay's findings handling as a detection result would, with the cards set
        // just above.
        service.new FindingsCallback().run();
        idle();
        View overlay = service.getRootView();
        assertTrue(overlay.isAttachedToWindow());
        assertTrue(((TextView) overlay.findViewById(R.id.overlay_hand_view)).getText().toString()
                .startsWith("\u2664A"));
        // The three enabled charts: hand type, different opponents and Sklansky.
        assertEquals(3, ((ViewGroup) overlay.findViewById(R.id.chart_holder)).getChildCount());
        screenshot("overlay", overlay);
    }

    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views exist for the
        // clicks and screenshots.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs posted work until the calculators' background tasks are done. */
    private static void idle() throws InterruptedException {
        // Stops once the calculator pool has no running or queued task, or after 30 seconds
        // without failing. The last idle runs callbacks that the final task posted.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(String name, View view) throws Exception {
        // A view that was never attached to a window has no size, so it is laid out at 480 by 600
        // pixels.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 600);
        }
        view.jumpDrawablesToCurrentState(); // e.g. a checkbox's check animation
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 90, 40)); // a card table under the translucent overlay
        view.draw(canvas);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
