/*
 * Runs DeauthMonitorService end to end under Robolectric. Each test writes a pcap, built with
 * PacketParserTest's helpers, to the file named by TCPDUMP_CAPTURE, starts the service and
 * collects its local ATTACK and STATUS broadcasts. The capture runs on IO threads, so waitFor
 * polls and idles the main looper to deliver posted work and broadcasts. After each test the
 * service is destroyed and the file is deleted, so a test that writes no capture sees tcpdump
 * fail.
 */
package com.dorbero.detect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.VibratorManager
import android.os.vibrator.StepSegment
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorbero.detect.PacketParserTest.Companion.DEAUTH
import com.dorbero.detect.PacketParserTest.Companion.SRC
import com.dorbero.detect.PacketParserTest.Companion.management
import com.dorbero.detect.PacketParserTest.Companion.pcap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVibrator
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Runs the service as the app does, with stubs/ first on PATH (surefire sets it) for su, iw, ip and tcpdump. */
@RunWith(RobolectricTestRunner::class)
class DeauthMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The pcap written here is what the capture delivers. When the file is absent the capture
     * fails, which the heuristic test relies on.
     */
    private val capture = File(System.getenv("TCPDUMP_CAPTURE"))
    /**
     * Each report is kept as a list so it can be compared whole with assertEquals.
     */
    private val attacks = mutableListOf<List<String>>()
    private val statuses = mutableListOf<Intent>()
    /**
     * One receiver handles both actions; only ATTACK broadcasts carry the attack extra.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringArrayExtra("attack")?.let { attacks.add(it.toList()) }
            if (intent.action == "com.dorbero.detect.STATUS") statuses.add(intent)
        }
    }
    /**
     * Kept so that stop() can destroy whichever service the test started.
     */
    private var service: ServiceController<DeauthMonitorService>? = null

    @Before
    fun listen() {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
            IntentFilter("com.dorbero.detect.ATTACK").apply { addAction("com.dorbero.detect.STATUS") })
    }

    @After
    fun stop() {
        // Destroying the service runs its teardown, which kills the capture before the next test
        // starts.
        service?.destroy()
        // Deleted so that a later test without a capture falls back to the heuristic.
        capture.delete()
    }

    /**
     * Polls every 50 ms for up to 15 s. Each round idles the main looper first, because
     * LocalBroadcastManager delivers on the main thread and the heuristic's start is posted there.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * create() followed by startCommand(0, 1) runs onStartCommand as the system would, with
     * startId 1.
     */
    private fun startService(intent: Intent = DeauthMonitorService.startIntent(app)) =
        Robolectric.buildService(DeauthMonitorService::class.java, intent).create().startCommand(0, 1)
            .also { service = it }

    /**
     * True when any STATUS broadcast so far carried this mode.
     */
    private fun mode(mode: String) = statuses.any { it.getStringExtra("mode") == mode }

    @Test
    fun attackInTheCaptureReachesTheMainScreen() {
        // Only the middle record is a deauth, so three frames are counted but only one attack is
        // reported. It is LOW, as the first non-broadcast frame from SRC.
        capture.writeBytes(pcap(management(8, PacketParser.BROADCAST, SRC, 0),
            management(DEAUTH, "66:77:88:99:aa:bb", SRC, 7), management(8, PacketParser.BROADCAST, SRC, 0)))
        // MainActivity needs these permissions before its start button sends the start intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.POST_NOTIFICATIONS)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records the intent from the click, so the test starts the service
        // itself with that same intent.
        main.requireViewById<View>(R.id.btnStart).performClick()
        startService(shadowOf(app).nextStartedService)

        fun text(id: Int) = main.requireViewById<TextView>(id).text.toString()
        // The frame counter is padded to six digits, so the three captured frames show as 000003.
        waitFor("three frames counted") { text(R.id.tvFrameCount) == "000003" }
        // The time is the wall clock at report time, so it is taken from the report itself rather
        // than predicted.
        val time = attacks.single()[5]
        assertEquals(listOf(SRC, "66:77:88:99:aa:bb", "7 (Class 3 frame received from nonassociated station)",
            "1", "LOW", time), attacks.single())
        assertEquals(listOf("GRANTED", "MONITOR", "001", "SRC: $SRC"),
            listOf(R.id.tvRootStatus, R.id.tvModeStatus, R.id.tvAttackCount, R.id.tvLastAttackSrc).map(::text))
        assertTrue(text(R.id.tvLog).contains("[MON ] DEAUTH SRC=$SRC DST=66:77:88:99:aa:bb BSSID=$SRC"))
    }

    @Test
    fun repeatedDisconnectsRaiseAHeuristicAttack() {
        // Without a capture, tcpdump fails and the service falls back to the heuristic mode.
        startService()
        waitFor("heuristic mode") { mode("HEURISTIC") }
        fun wifi(state: NetworkInfo.State) = app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name), ConnectivityManager.TYPE_WIFI, 0, true, state))
            .putExtra(WifiManager.EXTRA_BSSID, SRC))
        // Each round sends CONNECTED and then two DISCONNECTED. The second DISCONNECTED is
        // ignored, so the three rounds give three counted disconnects and exactly one attack, "3
        // in 60 s" and MEDIUM.
        repeat(3) {
            wifi(NetworkInfo.State.CONNECTED)
            wifi(NetworkInfo.State.DISCONNECTED)
            wifi(NetworkInfo.State.DISCONNECTED)
        }
        waitFor("an attack") { attacks.isNotEmpty() }
        assertEquals(listOf(SRC, "THIS DEVICE", "Repeated disconnects (3 in 60 s)", "1", "MEDIUM"),
            attacks.single().take(5))
    }

    @Test
    fun stopEndsTheCaptureAndTheService() {
        // A single frame that is not a deauth, enough to show that the capture is running.
        capture.writeBytes(pcap(management(8, PacketParser.BROADCAST, SRC, 0)))
        val controller = startService()
        waitFor("a frame") { statuses.any { it.getLongExtra("frames", 0) == 1L } }
        // The su and tcpdump processes are children of the test JVM.
        assertTrue(ProcessHandle.current().descendants().anyMatch { it.isAlive })

        // The stop action goes to the same service instance, with startId 2.
        controller.withIntent(DeauthMonitorService.stopIntent(app)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        // The child exits some time after it is destroyed, so this polls.
        waitFor("the capture to end") { ProcessHandle.current().descendants().noneMatch { it.isAlive } }
    }

    @Test
    fun alertsFollowTheSoundAndVibrateSwitchesAtABoundedPace() {
        // Each MediaPlayer the app creates counts as one alarm.
        val players = AtomicInteger()
        ShadowMediaPlayer.setCreateListener { _, _ -> players.incrementAndGet() }
        val vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        val prefs = app.getSharedPreferences("deauth_prefs", Context.MODE_PRIVATE)
        // Five broadcast deauths from one source score 2, 4, 6, 8 and 10. Only the first one
        // alerts, inside ALERT_INTERVAL_MS, and it is rated LOW.
        capture.writeBytes(pcap(*Array(5) { management(DEAUTH, PacketParser.BROADCAST, SRC, 7) }))

        // First sound only, then vibration only, each with a fresh service, so the alert throttle
        // starts over.
        for ((sound, vibrate) in listOf(true to false, false to true)) {
            prefs.edit().putBoolean("sound_on", sound).putBoolean("vibrate_on", vibrate).commit()
            attacks.clear()
            startService()
            waitFor("five attacks") { attacks.size == 5 }
            if (sound) waitFor("the alarm") { players.get() > 0 }
            // Gives any extra alarm time to appear before the count is checked.
            Thread.sleep(300)
            // Five frames in one flood give one alarm, not five.
            assertEquals(if (sound) 1 else 0, players.getAndSet(0))
            // The pattern is null when the device never vibrated; otherwise it is the one for the
            // single LOW alert.
            assertEquals(if (vibrate) listOf(0L, 40L) else null, shadowOf(vibrator).pattern?.toList())
            service!!.destroy()
        }
        // Pulses are parted by silent gaps, not joined into one buzz.
        AlertManager.vibrate(app, PacketParser.AttackSeverity.MEDIUM)
        // Reads the segments that Robolectric's vibrator shadow recorded, through reflection.
        @Suppress("UNCHECKED_CAST")
        val steps = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments")
            .apply { isAccessible = true }.get(null) as List<StepSegment>
        // -1 is VibrationEffect.DEFAULT_AMPLITUDE, so the steps are silent gap, pulse, silent gap,
        // pulse.
        assertEquals(listOf(0f, -1f, 0f, -1f), steps.map { it.amplitude })
    }
}
