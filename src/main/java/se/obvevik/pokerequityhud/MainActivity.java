/*
 * Sets up the shared settings, then takes the user through the overlay permission and the screen
 * capture consent before handing the capture to OverlayService. Control runs through onCreate,
 * then one or two result callbacks, then onServiceConnected. The consent's result code and data
 * wait in fields between the capture result and the service connection, because the projection is
 * made only once the service is bound. Any refusal along the way finishes the activity.
 */
package se.obvevik.pokerequityhud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Starts the overlay. The first start opens the settings instead. Otherwise it asks for the
 * overlay permission and the screen capture consent, starts OverlayService, hands it the
 * projection and finishes, so the game underneath is visible.
 */
public class MainActivity extends Activity implements ServiceConnection {
    /**
     * Request codes that tell onActivityResult which of the two system screens has returned.
     */
    static final int REQUEST_OVERLAY_PERMISSION = 1;
    static final int REQUEST_SCREEN_CAPTURE = 2;

    private MediaProjectionManager projectionManager;
    private int captureResultCode;
    private Intent captureData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings settings = Settings.getInstance();
        settings.loadSettings(getSharedPreferences(getString(R.string.preferences_id), MODE_PRIVATE));
        // The density is a runtime value that loadSettings does not store, so it is refreshed on
        // every start.
        settings.screenDpi = getResources().getDisplayMetrics().densityDpi;

        if (settings.firstTimeStarted) {
            startActivity(new Intent(this, SettingsActivity.class));
            // On the first start no permission is asked for; the settings screen takes over and
            // this activity closes.
            finish();
            return;
        }
        // Written in full: the app's own Settings class has the same simple name.
        if (android.provider.Settings.canDrawOverlays(this)) {
            requestScreenCapture();
        } else {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
        }
    }

    private void requestScreenCapture() {
        // Kept in a field, because onServiceConnected turns the consent into a projection with
        // this same manager.
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission screen gives no reliable result code, so the permission is checked
        // again.
        if (requestCode == REQUEST_OVERLAY_PERMISSION && android.provider.Settings.canDrawOverlays(this)) {
            requestScreenCapture();
        } else if (requestCode == REQUEST_SCREEN_CAPTURE && resultCode == RESULT_OK) {
            captureResultCode = resultCode;
            captureData = data;
            // Started as well as bound, so the service outlives the unbind below.
            Intent intent = new Intent(this, OverlayService.class);
            startService(intent);
            bindService(intent, this, BIND_AUTO_CREATE);
        } else {
            // Also reached when the overlay permission is still missing or the consent is refused,
            // so the activity closes without starting the service.
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        OverlayService service = ((OverlayService.LocalBinder) binder).getOverlayInstance();
        // A running capture keeps its projection.
        if (!service.getHasScreenCapturePermission()) {
            // The projection needs a foreground service, and onStartCommand may not have run yet.
            service.startForeground();
            service.startScreenCapture(getWindowManager().getDefaultDisplay(),
                    projectionManager.getMediaProjection(captureResultCode, captureData));
        }
        // Unbinding straight away is enough: the service was also started, and the activity keeps
        // no reference to it.
        unbindService(this);
        finish();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
