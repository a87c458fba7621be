/*
 * Drives the overlay flow end to end under Robolectric. MainActivity asks for overlay permission
 * and capture consent, then starts and binds OverlayService. The tests then inspect the service's
 * single overlay window, its touch handling, its capture display and its card output. The shared
 * Settings singleton is reset before each test, and startOverlay is the common path that grants
 * consent and runs the service's create and start. Timed behaviour, such as hiding the controls
 * and the periodic rotation check, is reached by advancing the paused main looper with idle.
 */
package se.obvevik.pokerequityhud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Settings settings = Settings.getInstance();
    private Activity main;
    private ServiceController<OverlayService> controller;

    @Before
    public void setUp() {
        // Settings is one shared instance, so every field the tests rely on is set again here.
        // Otherwise a change made by one test would carry into the next.
        settings.game = "holdem";
        settings.deckType = 0;
        settings.opponents = 3;
        settings.firstTimeStarted = false;
        settings.handTypeChartEnabled = true;
        settings.handTypeChartText = false;
        settings.differentOpponentsChartEnabled = false;
        settings.distributionsChartEnabled = false;
        settings.sklanskyChartEnabled = false;
        settings.xPos = 0;
        settings.yPos = 0;
        // With these values the window measures the 128x106 on the 320x470 screen that the drag,
        // close and settings tests expect.
        settings.width = -1;
        settings.height = -1;
        settings.getSensifier().handString = "";
        settings.getSensifier().boardString = "";
        // With the overlay permission granted, MainActivity goes straight to asking for capture
        // consent, which startOverlay relies on.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The system's answer to a granted capture consent: an intent carrying a projection token. */
    static Intent consent() {
        // attachInterface makes the token's local lookup for the IMediaProjection descriptor
        // return a do-nothing proxy. Turning the extra into a projection then needs no system
        // service.
        Binder token = new Binder();
        token.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class),
                "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    static void idle(long millis) {
        // The main looper is paused, so posted and delayed work runs only when the test advances
        // the clock here. idle(0) runs only the work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs MainActivity with permission and consent granted; the host creates the service it starts. */
    private OverlayService startOverlay() {
        // The activity's create step already asks for consent, so the request is read back before
        // it is answered.
        main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent consentRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        controller = Robolectric.buildService(OverlayService.class);
        // The service is registered before the result is delivered because the activity binds on a
        // granted result. This registration makes that bind reach this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OverlayService.class), controller.get().getMBinder());
        shadowOf(main).receiveResult(consentRequest, Activity.RESULT_OK, consent());
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // The activity only asks for the start. The test runs the service's create and start
        // itself with the intent it was given, then lets posted work such as the bind callback
        // run.
        controller.withIntent(started).create().startCommand(0, 1);
        idle(0);
        return controller.get();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.preferences_id), Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartOpensSettings() {
        settings.firstTimeStarted = true;
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionOrConsentFinishesWithoutService() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Without the permission, the first thing started is the system overlay screen for this
        // package. A refusal there finishes the activity before consent is asked.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granted on the permission screen: the result code is ignored, consent is asked next.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        Intent consentRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, consentRequest.getAction());
        assertFalse(activity.isFinishing());
        // Refused consent also finishes the activity, and no service is started.
        shadowOf(activity).receiveResult(consentRequest, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void grantedConsentStartsBindsAndHandsOverTheProjection() {
        OverlayService service = startOverlay();
        assertTrue(service.getHasScreenCapturePermission());
        // After handing over the projection, the activity unbinds and finishes. The service is in
        // the foreground with its ongoing notification id.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main));
        assertTrue(main.isFinishing());
        assertEquals(OverlayService.Companion.getONGOING_NOTIFICATION_ID(),
                shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void overlayWindowShowsGameCardsAndEnabledChartsInOrder() {
        settings.handTypeChartText = true;
        settings.differentOpponentsChartEnabled = true;
        settings.distributionsChartEnabled = true;
        settings.sklanskyChartEnabled = true;
        settings.sklanskyChartText = true;
        OverlayService service = startOverlay();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getWm())).getViews();
        // Exactly one window is added to the window manager, and it is the service's root view.
        assertEquals(List.of(service.getRootView()), windows);
        View root = windows.get(0);
        assertEquals("(" + app.getString(R.string.holdem) + ")",
                ((TextView) root.findViewById(R.id.game_type_textbox)).getText().toString());
        assertTrue(root.findViewById(R.id.overlay_hand_view) instanceof CardView);
        assertTrue(root.findViewById(R.id.overlay_board_view) instanceof CardView);
        ViewGroup holder = root.findViewById(R.id.chart_holder);
        // Text variants are chosen for hand types and Sklansky, so those two appear as text views
        // and the other two as charts. Each chart sits as the first child of its own wrapper in
        // the holder.
        Class<?>[] expected = {HandTypeText.class, DifferentOpponentsChart.class,
                DistributionsChart.class, SklanskyText.class};
        assertEquals(expected.length, holder.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((ViewGroup) holder.getChildAt(i)).getChildAt(0).getClass());
        }
    }

    @Test
    public void overlayLayoutKeepsItsXmlAttributes() {
        OverlayLayout layout = new OverlayLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "vertical").build());
        assertEquals(android.widget.LinearLayout.VERTICAL, layout.getOrientation());
    }

    @Test
    public void controlsShowAfterLayoutOrTouchAndHideTwoSecondsLater() {
        OverlayService service = startOverlay();
        OverlayLayout root = service.getRootView();
        // The third control is the second child of the first chart wrapper.
        View[] controls = {root.findViewById(R.id.toolbar_close_button),
                root.findViewById(R.id.toolbar_settings_button),
                ((ViewGroup) ((ViewGroup) root.findViewById(R.id.chart_holder)).getChildAt(0)).getChildAt(1)};
        for (View v : controls) assertEquals(View.VISIBLE, v.getVisibility());
        // The controls shown after the first layout are hidden once 2000 ms pass.
        idle(2000);
        for (View v : controls) assertEquals(View.INVISIBLE, v.getVisibility());
        // A touch shows the controls again and restarts the countdown from the touch: they are
        // still shown at 1900 ms and hidden at 2000 ms.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 60));
        idle(1900);
        for (View v : controls) assertEquals(View.VISIBLE, v.getVisibility());
        idle(100);
        for (View v : controls) assertEquals(View.INVISIBLE, v.getVisibility());
    }

    private static MotionEvent touch(int action, float... xy) {
        // Each pair of numbers is one pointer, with ids 0, 1 and so on in order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The action is passed as given, with no pointer index, so a two-finger event here is a
        // plain ACTION_MOVE carrying two pointers.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void oneFingerDragsTheWindowOnScreenAndTwoFingersResizeIt() {
        OverlayService service = startOverlay();
        OverlayLayout root = service.getRootView();
        // The window is 128x106 on the 320x470 screen; (10, 60) is on the hand view, not a button.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 60));
        // Moving by (50, 20) from the down point moves the window by the same amount.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 80));
        assertEquals(50, root.params.x);
        assertEquals(20, root.params.y);
        // A further move of (440, -80) would put the window at x 490 and y -60. It is held on
        // screen at x 320-128=192 and y 0.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 500, 0));
        assertEquals(320 - 128, root.params.x);
        assertEquals(0, root.params.y);
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500, 0));

        // Left-top finger 20 px left and up, right-bottom finger 30 px right and down.
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 150, 150));
        root.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 80, 180, 180));
        ViewGroup.LayoutParams size = root.findViewById(R.id.left_right_container).getLayoutParams();
        // The left edge moves 20 left to 172 and the right edge is held at the screen edge, so the
        // width is 320-172=148 rather than 128+50. The top is already at 0 and cannot rise, so
        // only the bottom finger's 30 adds to the height.
        assertEquals(320 - (192 - 20), size.width);
        assertEquals(106 + 30, size.height);
        assertEquals(192 - 20, root.params.x);
        assertEquals(0, root.params.y);
    }

    @Test
    public void closeSavesPlaceAndSizeAndStopsTheService() {
        OverlayService service = startOverlay();
        service.getRootView().findViewById(R.id.toolbar_close_button).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Closing writes the window's size and its x position to the shared preferences before
        // stopping.
        assertEquals(128, prefs().getInt("width", -1));
        assertEquals(106, prefs().getInt("height", -1));
        assertEquals(settings.xPos, prefs().getInt("xPos", -1));
        // The capture's virtual display is released; only the built-in screen is left.
        assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays().length);
        // The rotation checks that write the screen size stop with the capture.
        settings.screenWidth = 0;
        // Three seconds of looper time pass with no write back to screenWidth, so the periodic
        // check has stopped.
        idle(3000);
        assertEquals(0, settings.screenWidth);
        // Destroying the service removes its window.
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.getWm())).getViews().isEmpty());
    }

    @Test
    public void settingsButtonSavesOpensSettingsAndStopsTheService() {
        OverlayService service = startOverlay();
        service.getRootView().findViewById(R.id.toolbar_settings_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The activity is started from the service rather than from an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(128, prefs().getInt("width", -1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void captureRunsOnChangeFinderSurfaceAtRealSizeAndFollowsRotation() {
        OverlayService service = startOverlay();
        VirtualDisplay capture = ReflectionHelpers.getField(service, "mVirtualDisplay");
        // The capture display takes the screen's real size of 320x470 and draws into the
        // ChangeFinder's surface, whose height matches.
        assertEquals(new Point(320, 470), realSize(capture.getDisplay()));
        Surface first = capture.getSurface();
        assertSame(service.getChangeFinder().getSurface(0, 0), first);
        assertEquals(470, service.getChangeFinder().height);

        Display display = service.getMDisplay();
        // Turning the screen, swapping its sides and then passing 3000 ms lets the periodic check
        // notice the change and rebuild the capture.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        shadowOf(display).setRealWidth(470);
        shadowOf(display).setRealHeight(320);
        idle(3000);
        capture = ReflectionHelpers.getField(service, "mVirtualDisplay");
        assertEquals(new Point(470, 320), realSize(capture.getDisplay()));
        // There are still two displays, the built-in one and one capture, so the old capture is
        // not left next to the new one.
        assertEquals(2, app.getSystemService(DisplayManager.class).getDisplays().length);
        assertNotSame(first, capture.getSurface());
        // The new display draws into a new ChangeFinder surface sized 470x320.
        assertSame(service.getChangeFinder().getSurface(0, 0), capture.getSurface());
        assertEquals(470, service.getChangeFinder().width);
        assertEquals(320, service.getChangeFinder().height);
    }

    private static Point realSize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    @Test
    public void findingsShowSensifierCardsInDeckColours() {
        settings.handTypeChartEnabled = false;
        OverlayService service = startOverlay();
        // The deck type is changed after the service starts; the colours checked below are the
        // ones for deck type 1.
        settings.deckType = 1;
        settings.getSensifier().handString = "SA HK";
        settings.getSensifier().boardString = "D7 C2 HT";
        // Running the callback directly reads the Sensifier's hand and board strings, where each
        // card is a suit letter followed by a rank.
        service.new FindingsCallback().run();
        CardView hand = service.getRootView().findViewById(R.id.overlay_hand_view);
        CardView board = service.getRootView().findViewById(R.id.overlay_board_view);
        // Each card shows as a suit symbol, its rank and a space, with T shown as 10. The suit
        // symbols therefore fall at indexes 0, 3 and 6.
        assertEquals("\u2664A \u2661K ", hand.getText().toString());
        assertEquals("\u2662" + "7 \u2667" + "2 \u266110 ", board.getText().toString());
        assertEquals(settings.htmlColorSpades(), colourAt(hand, 0));
        assertEquals(settings.htmlColorHearts(), colourAt(hand, 3));
        assertEquals(settings.htmlColorDiamonds(), colourAt(board, 0));
        assertEquals(settings.htmlColorCloves(), colourAt(board, 3));
        assertEquals(settings.htmlColorHearts(), colourAt(board, 6));
    }

    private static String colourAt(TextView view, int index) {
        ForegroundColorSpan[] spans = ((Spanned) view.getText()).getSpans(index, index + 1, ForegroundColorSpan.class);
        // Masking off alpha and printing six lowercase hex digits gives the #rrggbb form that the
        // Settings colour strings are compared in.
        return String.format("#%06x", spans[0].getForegroundColor() & 0xffffff);
    }
}
