/*
 * Checks MainActivity's screen under Robolectric: its first texts and colours, the saved switches,
 * the permission step in front of starting and stopping the service, how STATUS, ATTACK and LOG
 * broadcasts update the panels, and navigation to the info screen and the browser. The tests share
 * the deauth_prefs file with the service, so switch values saved here are the ones the service
 * reads. Views are found by id and compared as text.
 */
package com.dorbero.detect

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("deauth_prefs", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /** A finger's tap on the middle of the view, through the whole window and the scan lines over it. */
    private fun Activity.tap(id: Int) {
        val view = requireViewById<View>(id)
        // Window coordinates, because the event is dispatched from the decor view.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Sent through the decor view rather than performClick, so the scan-line overlay on
            // top has to let the touch through for the click to happen.
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        // The view posts its click on ACTION_UP, so the looper must run before the result can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The colour of the log line that starts with prefix. */
    private fun Activity.logColour(prefix: String): Int {
        val log = requireViewById<TextView>(R.id.tvLog).text as Spanned
        val at = log.indexOf(prefix)
        // single() fails unless exactly one colour span covers the first character of the line.
        return log.getSpans(at, at + 1, ForegroundColorSpan::class.java).single().foregroundColor
    }

    /** The texts that a screen shows, top to bottom, one view a line. */
    private fun shown(view: View): List<String> = when {
        // Hidden views and everything under them are skipped; buttons and switches count because
        // they are TextViews.
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Also the README's start: the app opened as the launcher opens it, and what it shows. */
    @Test
    fun opensFromTheLauncherWithStatusCountersLogAndControls() {
        // Sound is turned off before launch so its switch starts unchecked, while vibrate, left
        // unset, shows its default of checked.
        prefs.edit().putBoolean("sound_on", false).commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcherActivity = Class.forName(launch.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(launcherActivity, launch).setup()
        val a = controller.get()
        println(shown(a.window.decorView).joinToString("\n"))
        assertTrue(a is MainActivity)
        assertEquals("CHECKING…", a.text(R.id.tvRootStatus))
        assertEquals("STANDBY", a.text(R.id.tvModeStatus))
        assertEquals("NOT CONNECTED", a.text(R.id.tvNetworkStatus))
        // The counters are padded to three and six digits, and the uptime is shown as hh:mm:ss.
        assertEquals(listOf("000", "000000", "00:00:00"),
            listOf(R.id.tvAttackCount, R.id.tvFrameCount, R.id.tvUptime).map { a.text(it) })
        assertTrue(a.text(R.id.tvLog).startsWith("[SYS ] DeAuth//Detector initializing…\n[SYS ] DEVICE: "))
        // SYS lines are drawn in opaque cyan.
        assertEquals(0xFF00FFFF.toInt(), a.logColour("[SYS ] Awaiting user command."))
        assertTrue(a.requireViewById<View>(R.id.btnStart).isEnabled)
        assertFalse(a.requireViewById<View>(R.id.btnStop).isEnabled)
        assertFalse(a.requireViewById<CompoundButton>(R.id.switchSound).isChecked)
        assertTrue(a.requireViewById<CompoundButton>(R.id.switchVibrate).isChecked)
        // The last-attack panel stays hidden until the first attack arrives.
        assertEquals(View.GONE, a.requireViewById<View>(R.id.panelLastAttack).visibility)

        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID("Home")
            shadowOf(this).setBSSID("00:11:22:33:44:55")
        })
        // Connection info is read again on resume, so after pause and resume the network line
        // shows SSID // BSSID.
        controller.pause().resume()
        assertEquals("Home // 00:11:22:33:44:55", a.text(R.id.tvNetworkStatus))
    }

    @Test
    fun clearLeavesOneLineAndSwitchesAreSaved() {
        val a = start().get()
        a.click(R.id.btnClear)
        // Clearing leaves a single line that ends with a newline.
        assertEquals("[SYS ] Log cleared.\n", a.text(R.id.tvLog))

        a.click(R.id.switchSound)
        a.click(R.id.switchVibrate)
        // Toggling a switch saves it to the preferences at once.
        assertFalse(prefs.getBoolean("sound_on", true))
        assertFalse(prefs.getBoolean("vibrate_on", true))
        // A new instance shows the saved values, not the defaults.
        val again = start().get()
        assertFalse(again.requireViewById<CompoundButton>(R.id.switchSound).isChecked)
        assertFalse(again.requireViewById<CompoundButton>(R.id.switchVibrate).isChecked)
    }

    @Test
    fun engageAsksForPermissionsThenStartsAndDisengageStopsTheService() {
        val a = start().get()
        a.tap(R.id.btnStart)
        val request = shadowOf(a).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Denying the request shows the location toast and does not start the service.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(a.getString(R.string.permission_location), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // With the permissions granted, a click starts the service directly.
        a.click(R.id.btnStart)
        assertTrue(shadowOf(app).nextStartedService.filterEquals(DeauthMonitorService.startIntent(a)))
        assertFalse(a.requireViewById<View>(R.id.btnStart).isEnabled)
        assertTrue(a.requireViewById<View>(R.id.btnStop).isEnabled)
        // The uptime counts real time.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("00:00:01", a.text(R.id.tvUptime))

        a.click(R.id.btnStop)
        assertTrue(shadowOf(app).nextStartedService.filterEquals(DeauthMonitorService.stopIntent(a)))
        // Stopping resets the uptime and mode and enables start again.
        assertEquals("00:00:00", a.text(R.id.tvUptime))
        assertEquals("STANDBY", a.text(R.id.tvModeStatus))
        assertTrue(a.requireViewById<View>(R.id.btnStart).isEnabled)
    }

    @Test
    fun serviceBroadcastsUpdatePanelsCountersAndLog() {
        val a = start().get()
        val broadcasts = LocalBroadcastManager.getInstance(a)
        // One STATUS broadcast can carry several keys; "ROOT: GRANTED" is shown as GRANTED.
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.STATUS").putExtra("status", "ROOT: GRANTED")
            .putExtra("mode", "MONITOR").putExtra("iface", "wlan0").putExtra("frames", 42L))
        // The attack counter shows the count from the report, "7" here as 007, not a count kept by
        // the screen.
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.ATTACK").putExtra("attack",
            arrayOf("00:11:22:33:44:55", "ff:ff:ff:ff:ff:ff", "7 (x)", "7", "CRITICAL", "12:34:56")))
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.LOG").putExtra("log_line", "[WARN] Capture ended."))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("GRANTED", "MONITOR", "wlan0", "000042", "007"),
            listOf(R.id.tvRootStatus, R.id.tvModeStatus, R.id.tvIfaceStatus, R.id.tvFrameCount,
                R.id.tvAttackCount).map { a.text(it) })
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.panelLastAttack).visibility)
        assertEquals("SRC: 00:11:22:33:44:55", a.text(R.id.tvLastAttackSrc))
        assertEquals("REASON: 7 (x)", a.text(R.id.tvLastAttackReason))
        assertEquals("TIME: 12:34:56", a.text(R.id.tvLastAttackTime))
        // ATTACK lines are prefixed with the report time and drawn in red, and WARN lines are
        // drawn in orange.
        assertEquals(0xFFFF003C.toInt(), a.logColour("[12:34:56][ATTACK] SRC=00:11:22:33:44:55"))
        assertEquals(0xFFFF6600.toInt(), a.logColour("[WARN] Capture ended."))

        // A flood of attacks keeps the log to its last 300 lines.
        repeat(300) { broadcasts.sendBroadcast(Intent("com.dorbero.detect.ATTACK").putExtra("attack", arrayOf("x"))) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(300, a.text(R.id.tvLog).count { it == '\n' })
    }

    @Test
    fun logoOpensInfoAndWebsiteLinesOpenTheBrowserOrClose() {
        val main = start().get()
        main.click(R.id.ivLogo)
        val infoIntent = shadowOf(main).nextStartedActivity
        // Tapping the logo opens InfoActivity.
        assertEquals(InfoActivity::class.java.name, infoIntent.component!!.className)

        val info = Robolectric.buildActivity(InfoActivity::class.java, infoIntent).setup().get()
        val credits = Robolectric.buildActivity(CreditsActivity::class.java).setup().get()
        // On both screens the website line opens an ACTION_VIEW intent and leaves the screen open.
        for ((screen, website) in listOf(info to R.id.tvWebsiteInfo, credits to R.id.tvWebsite)) {
            screen.click(website)
            val browse = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, browse.action)
            assertEquals("https://www.vendor.example", browse.dataString)
            assertFalse(screen.isFinishing)
            // A tap anywhere else lands on the layout's root.
            (screen.requireViewById<ViewGroup>(android.R.id.content)).getChildAt(0).performClick()
            assertTrue(screen.isFinishing)
        }
    }
}
