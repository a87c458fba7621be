/*
 * A floating overlay window that the user drags with one finger and resizes by pinching with two,
 * keeping the window inside the screen. Every layout pass reports the window's screen position and
 * size to the ChangeFinder and stores them in the Settings singleton. Each touch or layout shows
 * the toolbar buttons, game label and registered views, and hides them again after two seconds.
 * setTheLayoutParam must be called before the first layout or touch, because onLayout and onTouch
 * use the window manager and params without null checks.
 */
package se.obvevik.pokerequityhud;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.List;

public class OverlayLayout extends LinearLayout implements View.OnTouchListener, View.OnClickListener {
    private WindowManager wm;
    WindowManager.LayoutParams params;
    private ChangeFinder changeFinder;
    OverlayService overlayService;
    Point screenSize = new Point();
    private Handler uiHandler;
    private ControlHideClass hideControls = new ControlHideClass();
    /**
     * Pinch start state: the two finger corners and the window rectangle, all cleared on
     * ACTION_UP.
     */
    private PointF leftTop = null;
    private PointF rightBottom = null;
    private RectF initialDimensions = null;
    /**
     * Set to 2 while pinching, so the next single-finger event restarts the drag from the current
     * position instead of the old one.
     */
    private int pointerCount = 0;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    ArrayList<View> shortlyVisibleViews = new ArrayList<>();

    public OverlayLayout(Context context) {
        super(context);
        init(context);
    }
    public OverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOnTouchListener(this);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public void bindToChangeFinder(ChangeFinder changeFinder) {
        this.changeFinder = changeFinder;
    }
    public void setTheLayoutParam(WindowManager wm, WindowManager.LayoutParams params) {
        this.wm = wm;
        this.params = params;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        AppCompatButton closeButton = (AppCompatButton) this.findViewById(R.id.toolbar_close_button);
        AppCompatButton settingsButton = (AppCompatButton) this.findViewById(R.id.toolbar_settings_button);
        closeButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        TextView gameTypeText = (TextView) this.findViewById(R.id.game_type_textbox);
        Settings settings = Settings.getInstance();
        // Any other game value leaves the label as inflated.
        if (settings.game.equals("holdem")) {
            gameTypeText.setText("(" + getResources().getString(R.string.holdem) + ")");
        } else if (settings.game.equals("omaha")) {
            gameTypeText.setText("(" + getResources().getString(R.string.omaha) + ")");
        } else if (settings.game.equals("6plus")) {
            gameTypeText.setText("(" + getResources().getString(R.string.sixplus) + ")");
        }
    }

    public void setOverlayService(OverlayService overlayService) {
        this.overlayService = overlayService;
    }

    /**
     * The ChangeFinder is told only when one has been bound, but Settings is always updated.
     */
    void resize(int xPos, int yPos, int width, int height) {
        if (changeFinder != null) {
            changeFinder.setFreeArea(xPos, yPos, width, height);
        }
        Settings.getInstance().xPos = xPos;
        Settings.getInstance().yPos = yPos;
        Settings.getInstance().width = width;
        Settings.getInstance().height = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        wm.getDefaultDisplay().getSize(screenSize);

        boolean resize = false;
        // r and b are used as the width and height and clamped to the screen. For example, on a
        // 1080-wide screen a 900-wide window at x=400 would overflow, so params.x becomes 180.
        int w = r;
        int h = b;
        if (r > screenSize.x) {
            w = screenSize.x;
            resize = true;
        }
        if (b > screenSize.y) {
            h = screenSize.y;
            resize = true;
        }
        if (params.x + w > screenSize.x) {
            params.x = screenSize.x - w;
            resize = true;
        }
        if (params.y + h > screenSize.y) {
            params.y = screenSize.y - h;
            resize = true;
        }
        if (resize) {
            wm.updateViewLayout(this, params);
            LinearLayout layout = findViewById(R.id.left_right_container);
            // This local params shadows the window params field; it holds the container's
            // LayoutParams.
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            params.width = w;
            params.height = h;
            layout.setLayoutParams(params);
        }

        int[] pos = new int[2];
        // The actual on-screen position is reported rather than params, which may differ from
        // where the window really is.
        getLocationOnScreen(pos);
        resize(pos[0], pos[1], w, h);
        showControlsForSomeTime();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)  {
        showControlsForSomeTime();
        if (event.getAction()==MotionEvent.ACTION_UP) {
            leftTop = null;
            rightBottom = null;
            initialDimensions = null;
            return true;
        }
        if (event.getPointerCount() > 1) {
            // multiple touch here
            pointerCount = 2;
            // The offset between raw and view-local coordinates of pointer 0 converts both
            // pointers to screen coordinates.
            float xDiff = event.getRawX() - event.getX(0);
            float yDiff = event.getRawY() - event.getY(0);
            // Find min for the two pointers
            if (event.getAction()==MotionEvent.ACTION_MOVE) {
                // The first move of a pinch captures the starting corners and window rectangle,
                // and later moves are measured against them.
                if (leftTop==null) {
                    leftTop =  new PointF(Math.min(event.getX(0), event.getX(1)) + xDiff, Math.min(event.getY(0), event.getY(1)) + yDiff);
                    rightBottom = new PointF(Math.max(event.getX(0), event.getX(1)) + xDiff, Math.max(event.getY(0), event.getY(1)) + yDiff);
                    initialDimensions = new RectF(params.x, params.y, params.x + this.getWidth(), params.y + this.getHeight());
                }
                PointF newTopLeft = new PointF(Math.min(event.getX(0), event.getX(1)) + xDiff, Math.min(event.getY(0), event.getY(1)) + yDiff);
                PointF newRightBottom = new PointF(Math.max(event.getX(0), event.getX(1)) + xDiff, Math.max(event.getY(0), event.getY(1)) + yDiff);
                // move corners according to initialDimensions, new corners and old corners
                RectF newDim = new RectF(Math.max(0, initialDimensions.left + newTopLeft.x - leftTop.x ),
                        Math.max(0, initialDimensions.top + newTopLeft.y - leftTop.y),
                        Math.min(screenSize.x, initialDimensions.right + newRightBottom.x - rightBottom.x),
                        Math.min(screenSize.y, initialDimensions.bottom + newRightBottom.y - rightBottom.y));

                LinearLayout layout = findViewById(R.id.left_right_container);
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                layoutParams.width = (int)newDim.width();
                layoutParams.height = (int)newDim.height();
                layout.setLayoutParams(layoutParams);

                params.x = (int)newDim.left;
                params.y = (int)newDim.top;

                wm.updateViewLayout(this, params);
                return true;
            }
        } else {
            // Dropping from two fingers to one ends the pinch and re-anchors the drag at the
            // current position, so the window does not jump.
            if (pointerCount == 2) {
                leftTop = null;
                rightBottom = null;
                initialDimensions = null;
            }
            if (pointerCount == 2 || event.getAction() == MotionEvent.ACTION_DOWN) {
                //remember the initial position.
                initialX = params.x;
                initialY = params.y;
                //get the touch location
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                pointerCount = 1;
                return true;
            } else {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    //Calculate the X and Y coordinates of the view.
                    float dx = event.getRawX() - initialTouchX;
                    float dy = event.getRawY() - initialTouchY;
                    // Clamped so the whole window stays on screen, given its current size.
                    params.x = Math.max(0, Math.min(screenSize.x - this.getWidth(), (int) (dx + initialX)));
                    params.y = Math.max(0, Math.min(screenSize.y - this.getHeight(), (int) (dy + initialY)));
                    //Update the layout with new X & Y coordinates
                    wm.updateViewLayout(this, params);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.toolbar_close_button) {
            overlayService.stop();
        } else if (view.getId() == R.id.toolbar_settings_button) {
            overlayService.switchToSettings();
        }
    }

    private void showControlsForSomeTime() {
        AppCompatButton closeButton = (AppCompatButton) this.findViewById(R.id.toolbar_close_button);
        AppCompatButton settingsButton = (AppCompatButton) this.findViewById(R.id.toolbar_settings_button);
        closeButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        for (View v : shortlyVisibleViews) {
            v.setVisibility(View.VISIBLE);
        }
        TextView gameTypeText = (TextView) this.findViewById(R.id.game_type_textbox);
        gameTypeText.setVisibility(View.VISIBLE);
        // Removing the pending hide first makes repeated touches extend the two seconds instead of
        // stacking hides.
        uiHandler.removeCallbacks(hideControls);
        uiHandler.postDelayed(hideControls, 2000);
    }
    public void setShortlyVisibleViews(List<View> newViews) {
        // The list is copied, so later changes to the caller's list have no effect.
        shortlyVisibleViews = new ArrayList<View>(newViews);
    }
    public void handleOrientationChange() {
    }

    /**
     * INVISIBLE keeps the hidden controls' space in the layout, so the window does not reflow when
     * they hide.
     */
    private class ControlHideClass implements Runnable {
        @Override
        public void run() {
            AppCompatButton closeButton = (AppCompatButton) findViewById(R.id.toolbar_close_button);
            AppCompatButton settingsButton = (AppCompatButton) findViewById(R.id.toolbar_settings_button);
            closeButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            for (View v : shortlyVisibleViews) {
                v.setVisibility(View.INVISIBLE);
            }
            TextView gameTypeText = (TextView) findViewById(R.id.game_type_textbox);
            gameTypeText.setVisibility(View.INVISIBLE);
        }
    }

}
