/*
 * Runs a foreground service that floats an overlay window above other apps, mirrors the screen
 * through a MediaProjection into a virtual display, and shows the hand, board and chart results
 * found from those frames. onCreate builds the overlay. It inflates the charts chosen in Settings,
 * sizes the window, and wires RenderScript, the detector, the BoardSensifier and a ChangeFinder
 * together, giving the ChangeFinder a FindingsCallback that redraws the views. A client bound
 * through LocalBinder then calls startScreenCapture, which renders the screen into a Surface owned
 * by the ChangeFinder and starts watching rotation. A rotation change releases the virtual display
 * and rebuilds it at the new size, while destroyMediaProjection ends capture and stop or
 * switchToSettings save Settings before the service ends.
 */
package se.obvevik.pokerequityhud

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.renderscript.RenderScript
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import se.obvevik.pokerequityhud.poker.BoardSensifier

class OverlayService : Service() {

    companion object {
        val ONGOING_NOTIFICATION_ID = 6661
        val CHANNEL_ID = "overlay_channel_id"
        val CHANNEL_NAME = "overlay_channel_name"
        /**
         * Both actions go out through LocalBroadcastManager, so only receivers registered with it
         * inside this process get them.
         */
        val ACTION_OVERLAY_SERVICE_STARTED = "eu.sisik.action.OVERLAY_SERVICE_STARTED"
        val ACTION_OVERLAY_SERVICE_STOPPED = "eu.sisik.action.OVERLAY_SERVICE_STOPPED"
    }

    /**
     * Every onBind returns this binder; a client in the same process casts it to LocalBinder and
     * reads overlayInstance to call the service directly.
     */
    var mBinder: IBinder = LocalBinder()
    /**
     * Set by startScreenCapture and not cleared by any code here; the orientation callback
     * rebuilds the virtual display only while it is true.
     */
    var hasScreenCapturePermission = false


    /**
     * Created in initOverlay, so getSurface, stopAnalyze and everything calling them need onCreate
     * to have finished first.
     */
    lateinit var changeFinder: ChangeFinder
    lateinit var handler: Handler


    lateinit var wm: WindowManager


    lateinit var rootView: OverlayLayout

    /**
     * Filled in initOverlay from the direct children of each inflated chart layout;
     * FindingsCallback updates every entry after each pass.
     */
    private var myCharts = ArrayList<UpdatableBarChart>()
    private var chartTitles = ArrayList<View>()



    /**
     * The system calls onStop when the projection ends from outside, and this routes it into the
     * same teardown as a manual stop.
     */
    inner class MediaProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            destroyMediaProjection()
        }
    }

    lateinit var mDisplay: Display
    private var mMediaProjection: MediaProjection? = null
    lateinit var mOrientationChangeCallback: OrientationChangeCallback
    private var mVirtualDisplay: VirtualDisplay? = null
    private var mMediaProjectionCallback: MediaProjectionCallback? = null
    /**
     * Last display rotation seen; the orientation callback rebuilds capture only when the current
     * rotation differs from it.
     */
    private var mRotation = 0
    /**
     * Kept so the repeating check can be removed before a new one is posted and when capture ends.
     */
    private var orientationPoll: Runnable? = null



    inner class LocalBinder : Binder() {
        val overlayInstance: OverlayService
            get() = this@OverlayService
    }

    lateinit var sensifier : BoardSensifier
    lateinit var detector: TFLiteObjectDetectionAPIModel
    lateinit var tracker: MultiBoxTracker
    lateinit var rs: RenderScript

    /**
     * ChangeFinder gets this together with the main-thread handler; it copies the sensifier's
     * current hand and board strings into the card views and redraws the charts, and the !! makes
     * a missing view id throw.
     */
    inner class FindingsCallback : Runnable {
        override fun run() {
            rootView.findViewById<CardView>(R.id.overlay_hand_view)!!.setCards(sensifier.handString)
            rootView.findViewById<CardView>(R.id.overlay_board_view)!!.setCards(sensifier.boardString)
            for (chart in myCharts) chart.update()

        }
    }

    fun getSurface(width: Int, height: Int): Surface {
        return changeFinder.getSurface(width, height)
    }

    /**
     * Releasing the surface ends analysis of frames, and the callback then runs synchronously so
     * the views show the sensifier's last state.
     */
    fun stopAnalyze() {
        changeFinder.releaseOldSurface()
        FindingsCallback().run()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground()
        // With START_STICKY the system may recreate the service after killing it; onCreate then
        // rebuilds the overlay, but capture resumes only when startScreenCapture is called again.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so posted work can touch views.
        handler = Handler()
        initOverlay()
        sendBroadcast(ACTION_OVERLAY_SERVICE_STARTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs the last view refresh and releases the surface before the overlay window is
        // removed.
        stopAnalyze()
        wm.removeView(rootView)

        sendBroadcast(ACTION_OVERLAY_SERVICE_STOPPED)
    }

    fun stopStuff() {
        // Both stop paths save Settings first, including any window size that initOverlay filled
        // in, then end capture.
        Settings.getInstance().saveSettings(getSharedPreferences(getString(R.string.preferences_id),
            Context.MODE_PRIVATE))
        destroyMediaProjection()
    }

    // Stops the overlay service
    fun stop() {
        stopStuff()
        stopSelf()
    }



    // Stops the overlay service and switches to the settings activity.
    // Used to modify the settings from the overlay mode.
    fun switchToSettings() {
        stopStuff()
        val startMain = Intent(applicationContext, SettingsActivity::class.java)
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(startMain)
        // stopSelf leads to onDestroy, which removes the overlay window after the settings
        // activity has been asked to start.
        stopSelf()
    }

    // Intent passed onto the notification bar which does nothing when clicked.
    fun startForeground() {
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, OverlayService::class.java), 0
        )

        // Notification channels exist only from API 26; calling this again with the same id does
        // not add a second channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getText(R.string.app_name))
            .setContentText(getText(R.string.app_name))
            .setSmallIcon(R.drawable.notification_template_icon_bg)
            .setContentIntent(pendingIntent)
            .setTicker(getText(R.string.app_name))
            .build()

        startForeground(ONGOING_NOTIFICATION_ID, builder)
    }

    // Lets the root view adapt to the new orientation.
    fun handleOrientationChange() {
        rootView.handleOrientationChange()
    }

    // Inflates the overlay and the enabled charts and adds them to the window.
    fun initOverlay() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(R.layout.overlay, null) as OverlayLayout


        // The order of additions sets the top-to-bottom order in chart_holder: hand type,
        // opponents, distributions, then Sklansky, each in text or chart form as Settings picks.
        var chartLayouts: ArrayList<Int> = ArrayList()
        if (Settings.instance.handTypeChartEnabled) {
            if (Settings.instance.handTypeChartText) chartLayouts.add(R.layout.hand_type_text)
            else chartLayouts.add(R.layout.hand_type_chart)
        }
        if (Settings.instance.differentOpponentsChartEnabled) {
            if (Settings.instance.differentOpponentsChartText) chartLayouts.add(R.layout.different_opponents_text)
            else chartLayouts.add(R.layout.different_opponents_chart)
        }
        if (Settings.instance.distributionsChartEnabled) chartLayouts.add(R.layout.distributions_chart)
        if (Settings.instance.sklanskyChartEnabled) {
            if (Settings.instance.sklanskyChartText) chartLayouts.add(R.layout.sklansky_text)
            else chartLayouts.add(R.layout.sklansky_chart)
        }

        for (i in chartLayouts) {
            // Passing the holder with attachToRoot false gives the inflated layout params suited
            // to that holder without attaching it; addView attaches it on the next line.
            val chartCollection = inflater.inflate(i, rootView.findViewById<LinearLayout>(R.id.chart_holder), false) as FrameLayout
            rootView.findViewById<LinearLayout>(R.id.chart_holder)!!.addView(chartCollection)
            // Only direct children are checked, so a chart or title nested deeper inside a
            // FrameLayout is neither updated nor handed to the root view.
            for (j in 0 until chartCollection.getChildCount()) {
                val child = chartCollection.getChildAt(j)
                if (child is UpdatableBarChart) myCharts.add(child)
                else if (child is TextView) chartTitles.add(child)
            }
        }

        rootView.setShortlyVisibleViews(chartTitles)
        // Draws each chart once before any frame has been analysed.
        for (chart in myCharts) chart.update()

        // TYPE_PHONE serves older releases; from API 26 an app overlay has to use
        // TYPE_APPLICATION_OVERLAY.
        val LAYOUT_FLAG: Int = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_PHONE
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

        val params = WindowManager.LayoutParams(
            // Shrink the window to wrap the content rather
            // than filling the screen
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            // Display it on top of other application windows
            LAYOUT_FLAG,
            // Don't let it grab the input focus
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            // Make the underlying application window visible
            // through any transparent parts
            PixelFormat.TRANSLUCENT
        )


        // Position the window at the top left
        params.gravity = Gravity.TOP or Gravity.START
        params.x = Settings.instance.xPos
        params.y = Settings.instance.yPos

        wm = getSystemService(WINDOW_SERVICE) as WindowManager

        // Set size of the rootview
        if(Settings.instance.width < 0 || Settings.instance.height < 0) {
            val size = Point()
            wm.defaultDisplay.getSize(size)
            Settings.instance.width = Math.min(size.x, size.y) * 10 / 25
            Settings.instance.height = Math.min(size.x, size.y) * 10 / 30
        }
        val baseLayoutParams: ViewGroup.LayoutParams =
            rootView.findViewById<LinearLayout>(R.id.overlay_holding_layout)!!.layoutParams
        baseLayoutParams.width = Settings.instance.width
        baseLayoutParams.height = Settings.instance.height
        // Setting layoutParams again makes the holding layout request a new layout at the saved
        // size.
        rootView.findViewById<LinearLayout>(R.id.overlay_holding_layout)!!.layoutParams = baseLayoutParams

        // Create renderscript machinery
        rs = RenderScript.create(applicationContext)
        detector = TFLiteObjectDetectionAPIModel.create(assets, rs)
        // The sensifier comes from the Settings singleton, so FindingsCallback reads the same
        // object the ChangeFinder writes into.
        sensifier = Settings.getInstance().sensifier
        Settings.instance.rs = rs
        changeFinder =
            ChangeFinder(rs, detector, sensifier, handler, FindingsCallback())


        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        rootView.bindToChangeFinder(changeFinder)
        rootView.setTheLayoutParam(wm, params)
        rootView.setOverlayService(this)

        // The window is added last, once the root view holds the ChangeFinder, the params and the
        // service, and adding it needs the overlay permission.
        wm.addView(rootView, params)
    }

    fun sendBroadcast(action: String) {
        val intent = Intent(action)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun createNotificationChannel(notificationManager: NotificationManager,
                                                  channelId: String, channelName: String){
    }

    /**
     * Needs initOverlay to have run; with a null mediaProjection no callback is registered and no
     * virtual display is created, but the rotation checks still run.
     */
    fun startScreenCapture(display: Display, mediaProjection: MediaProjection?) {
        hasScreenCapturePermission = true
        mMediaProjectionCallback = MediaProjectionCallback()
        mDisplay = display
        mMediaProjection = mediaProjection
        // Recording the rotation before the listener and the poll start keeps their first call
        // from rebuilding a display that was just created.
        mRotation = display.rotation
        // With a null handler the projection calls back on the calling thread's looper.
        if (mMediaProjection != null) mMediaProjection?.registerCallback(mMediaProjectionCallback!!, null)
        mOrientationChangeCallback = OrientationChangeCallback(this)
        if (mOrientationChangeCallback.canDetectOrientation()) {
            mOrientationChangeCallback.enable()
        }
        // The argument 108 is ignored, because onOrientationChanged reads mDisplay.rotation
        // itself. This loop rechecks rotation and screen size every 3000 ms, whether or not the
        // sensor reports anything.
        // A capture started again replaces the earlier loop; destroyMediaProjection ends it.
        orientationPoll?.let { handler.removeCallbacks(it) }
        orientationPoll = object : Runnable {
            override fun run() {
                mOrientationChangeCallback.onOrientationChanged(108)
                handler.postDelayed(this, 3000)
            }
        }
        handler.post(orientationPoll!!)
        initVirtualDisplay()
    }

    inner class OrientationChangeCallback(context: Context?) :
        OrientationEventListener(context) {
        /**
         * Screen size goes into Settings on every call, even without rotation, so the poll keeps
         * it current. When rotation changes, for example from portrait 1080x2340 to landscape
         * 2340x1080, analysis stops, the old display is released and a new one is built at the new
         * size. A failure is printed instead of escaping from the sensor callback or the poll.
         */
        override fun onOrientationChanged(given_orientation: Int) {
            val rotation = mDisplay.rotation
            val size = Point()
            mDisplay.getRealSize(size)
            Settings.instance.screenWidth = size.x
            Settings.instance.screenHeight = size.y

            if ( rotation != mRotation) {
                mRotation = rotation
                if (hasScreenCapturePermission) {
                    try {
                        stopAnalyze()
                        mVirtualDisplay?.release()
                        initVirtualDisplay()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * getRealSize includes the system bars, so the ChangeFinder surface and the mirrored virtual
     * display match the full physical screen at its density.
     */
    fun initVirtualDisplay() {
        val mMetrics = DisplayMetrics()
        mDisplay.getMetrics(mMetrics)
        val mDensity = mMetrics.densityDpi
        val size = Point()
        mDisplay.getRealSize(size)
        val surface = getSurface(size.x, size.y)
        mVirtualDisplay = mMediaProjection?.createVirtualDisplay(
            "MainActivity", size.x, size.y, mDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null
        )

    }



    /**
     * Teardown runs in this order: analysis stops, the poll and listener stop, the virtual display
     * is released, and the callback is unregistered before stop(), so onStop does not call back
     * into this method.
     */
    fun destroyMediaProjection() {
        stopAnalyze()
        // The rotation checks stop with the capture; startScreenCapture starts them again.
        orientationPoll?.let { handler.removeCallbacks(it) }
        // The listener exists only after startScreenCapture, and this check lets a stop before any
        // capture skip it instead of throwing.
        if (::mOrientationChangeCallback.isInitialized) mOrientationChangeCallback.disable()
        if (mVirtualDisplay != null) {
            mVirtualDisplay?.release()
        }
        if (mMediaProjection != null) {
            mMediaProjection?.unregisterCallback(mMediaProjectionCallback!!)
            mMediaProjection?.stop()
            mMediaProjection = null
        }
        Log.i("screen", "MediaProjection Stopped")
    }


}
