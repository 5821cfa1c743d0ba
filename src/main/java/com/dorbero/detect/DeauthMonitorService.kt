/*
 * Runs Wi-Fi deauthentication detection as a started foreground service. onStartCommand posts the
 * ongoing notification and launches monitor() once on an IO coroutine. monitor() checks root with
 * su, tries to switch the wlan interface to monitor mode and, if that works, streams tcpdump's
 * pcap output through PacketParser until it ends, then switches the interface back. Without root
 * or monitor mode, or when the capture ends while the job is still active, control moves to the
 * main thread, which watches Wi-Fi state broadcasts and counts disconnects per BSSID. Both paths
 * report through reportAttack, which broadcasts every attack but rate-limits the notification,
 * vibration and alarm; teardown, reached from the stop action and from onDestroy, undoes
 * everything monitor set up.
 */
package com.dorbero.detect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * File-private, so it doesn't clash with the TAG declared in AlertManager.kt.
 */
private const val TAG = "DeauthMonitorSvc"

/**
 * DeauthMonitorService
 *
 * Foreground service that watches Wi-Fi for deauthentication attacks: with root through monitor
 * mode and a tcpdump capture read by PacketParser, without it (or when that fails) by a heuristic
 * on repeated disconnects. Reports go to MainActivity as LOG, STATUS and ATTACK local broadcasts.
 */
class DeauthMonitorService : Service() {

    /**
     * FRAMES_INTERVAL_MS paces the frame-count broadcasts during a capture, ALERT_INTERVAL_MS is
     * the least gap between two alerts, and DISCONNECT_THRESHOLD disconnects from one BSSID within
     * DISCONNECT_WINDOW_MS raise a heuristic attack.
     */
    companion object {
        private const val ACTION_START = "com.dorbero.detect.START"
        private const val ACTION_STOP = "com.dorbero.detect.STOP"
        private const val CHANNEL_ID = "deauth_monitor"
        private const val NOTIF_ONGOING = 1
        private const val NOTIF_ATTACK = 2
        private const val FRAMES_INTERVAL_MS = 1_000L
        private const val ALERT_INTERVAL_MS = 5_000L
        private const val SU_TIMEOUT_MS = 5_000L
        private const val DISCONNECT_WINDOW_MS = 60_000L
        private const val DISCONNECT_THRESHOLD = 3

        /**
         * Only the action decides what onStartCommand does: the stop action stops the service, and
         * any other intent, including the null one from a sticky restart, starts it.
         */
        fun startIntent(context: Context): Intent =
            Intent(context, DeauthMonitorService::class.java).setAction(ACTION_START)

        fun stopIntent(context: Context): Intent =
            Intent(context, DeauthMonitorService::class.java).setAction(ACTION_STOP)
    }

    /**
     * SupervisorJob, so a failing alarm coroutine does not cancel the monitor job. The IO
     * dispatcher is used because su, the tcpdump read and the parser all block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("deauth_prefs", MODE_PRIVATE) }
    private val broadcasts by lazy { LocalBroadcastManager.getInstance(this) }
    private val parser = PacketParser()
    /**
     * attacks numbers the reports 1, 2, 3 and so on, and frames counts every captured frame. Both
     * are atomic because the capture thread and the main-thread receiver can both report.
     */
    private val attacks = AtomicInteger()
    private val frames = AtomicLong()
    /**
     * Elapsed-realtime instant before which no new alert is raised; it is read and written only
     * inside synchronized(this) in reportAttack.
     */
    private var nextAlertMs = 0L
    /**
     * Touched only from the heuristic receiver, which runs on the main thread, so this
     * unsynchronized counter is used by one thread.
     */
    private val disconnects = WindowCounter(DISCONNECT_WINDOW_MS)

    // Set and cleared on the main thread, but for capture and monitorIface.
    private var work: Job? = null
    private var wifiReceiver: BroadcastReceiver? = null
    /**
     * Volatile because the IO thread writes these fields and teardown reads them on the main
     * thread. Destroying capture is what unblocks the parser.
     */
    @Volatile private var capture: Process? = null
    @Volatile private var monitorIface: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // teardown runs before stopSelf so the tcpdump process and monitor mode do not outlive the
        // service. START_NOT_STICKY keeps the system from restarting it after a stop.
        if (intent?.action == ACTION_STOP) {
            teardown()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Notification channels exist only from Android O. Re-creating a channel that already
        // exists only updates its name and description, so this is harmless on repeated starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the sound and vibration of an alert follow the app's own switches.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.channel_desc)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        startForeground(NOTIF_ONGOING,
            notification(getString(R.string.notif_title), getString(R.string.notif_text)))
        // A second start while monitoring only refreshes the notification. Only teardown sets work
        // back to null, so each start after a stop launches a fresh monitor job.
        if (work == null) work = scope.launch { monitor() }
        // After a kill the system restarts the service with a null intent, which the check above
        // treats as a start.
        return START_STICKY
    }

    override fun onDestroy() {
        teardown()
        // Cancelling the scope after teardown also stops any alarm coroutines that reportAttack
        // launched.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Each resource is released and then nulled, so running this from both the stop action and
     * onDestroy releases each resource only once.
     */
    private fun teardown() {
        work?.cancel()
        work = null
        // Destroying the su process closes tcpdump's output, so parser.parse reaches the end of
        // its stream and capture() returns.
        capture?.destroy()
        capture = null
        wifiReceiver?.let { unregisterReceiver(it) }
        wifiReceiver = null
        restoreManagedMode()
    }

    // ── Monitoring ────────────────────────────────────────────────────────────

    private fun CoroutineScope.monitor() {
        log("[SYS ] Monitor service started.")
        // Root counts as granted when `id` run through su exits with 0.
        val root = su("id") != null
        status("status", "ROOT: " + if (root) "GRANTED" else "DENIED")
        log("[ROOT] " + getString(if (root) R.string.root_msg else R.string.no_root))
        val iface = wifiInterface()
        status("iface", iface)
        if (!root) {
            log("[WARN] " + getString(R.string.root_required))
        } else if (su("ip link set $iface down && iw dev $iface set type monitor && ip link set $iface up") == null) {
            log("[WARN] " + getString(R.string.monitor_mode_fail, iface))
        } else {
            // Recorded before the capture starts so that teardown, or the end of monitor(), can
            // switch this interface back to managed mode.
            monitorIface = iface
            log("[MON ] " + getString(R.string.monitor_mode_ok, iface))
            status("mode", "MONITOR")
            capture(iface)
            // isActive tells a capture that ended by itself (tcpdump exited or the stream broke)
            // from one ended because teardown cancelled the job.
            if (isActive) log("[WARN] Capture ended.")
            restoreManagedMode()
            if (!isActive) return
        }
        // The receiver is registered on the main thread. The work check skips the heuristic when
        // teardown ran before this post was handled, so no receiver is registered after a stop.
        mainHandler.post { if (work != null) startHeuristic() }
    }

    private fun CoroutineScope.capture(iface: String) {
        // exec: the capture is the su process itself, so destroying that ends it.
        val process = try {
            ProcessBuilder("su", "-c", "exec tcpdump -i $iface -U -w - 2>/dev/null").start()
        } catch (e: IOException) {
            Log.w(TAG, "tcpdump failed to start: ${e.message}")
            // Returning here lets monitor() restore managed mode and fall back to the heuristic.
            return
        }
        capture = process
        // Covers a teardown that ran before capture was set: the destroyed process gives parse a
        // short stream, which ends it straight away.
        if (!isActive) process.destroy()
        // A child of the monitor job: it sends the frame count every second while parse blocks
        // this thread, and it is cancelled along with the job.
        val ticker = launch {
            while (true) {
                delay(FRAMES_INTERVAL_MS)
                sendFrames()
            }
        }
        // Blocks until the stream ends. onFrame runs on this IO thread for every frame, with null
        // for frames that are not deauths, so frames counts all captured traffic.
        parser.parse(process.inputStream) { frame ->
            frames.incrementAndGet()
            if (frame != null) {
                log("[MON ] ${frame.kind} SRC=${frame.source} DST=${frame.destination} " +
                    "BSSID=${frame.bssid} REASON=${frame.reason}")
                reportAttack(frame.source, frame.destination, frame.reason, parser.severity(frame))
            }
        }
        // A final send after the ticker stops, so the screen ends on the exact total.
        ticker.cancel()
        sendFrames()
        process.destroy()
    }

    private fun restoreManagedMode() {
        // Clearing the field first turns a second call into a no-op.
        val iface = monitorIface ?: return
        monitorIface = null
        // Runs on a plain thread because teardown calls this on the main thread, and su can block
        // for up to SU_TIMEOUT_MS.
        thread { su("ip link set $iface down && iw dev $iface set type managed && ip link set $iface up") }
    }

    /** Watches disconnects through the platform's Wi-Fi broadcasts; runs on the main thread. */
    private fun startHeuristic() {
        status("mode", "HEURISTIC")
        log("[WARN] " + getString(R.string.heuristic_mode))
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Starts from the current connection, so the first DISCONNECTED still counts when the
        // device was already connected.
        var bssid: String? = wifi.connectionInfo?.bssid
        var connected = bssid != null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
                // connected lets only the first DISCONNECTED after a CONNECTED count, so repeated
                // disconnected broadcasts add nothing. The last known BSSID is kept when the extra
                // is missing.
                if (info.state == NetworkInfo.State.CONNECTED) {
                    bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID) ?: bssid
                    connected = true
                } else if (info.state == NetworkInfo.State.DISCONNECTED && connected) {
                    connected = false
                    bssid?.let { onDisconnect(it) }
                }
            }
        }
        registerReceiver(receiver, IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        wifiReceiver = receiver
    }

    private fun onDisconnect(bssid: String) {
        // Example: the third disconnect from one BSSID within 60 s gives a count of 3. That count
        // reaches the threshold and is rated severityOf(3, false) = MEDIUM.
        val count = disconnects.add(bssid, SystemClock.elapsedRealtime())
        val window = "$count in ${DISCONNECT_WINDOW_MS / 1000} s"
        log("[MON ] Disconnected from $bssid ($window)")
        // Once the threshold is reached, every further disconnect inside the window reports again,
        // with the higher count.
        if (count >= DISCONNECT_THRESHOLD) {
            reportAttack(bssid, "THIS DEVICE", "Repeated disconnects ($window)",
                PacketParser.severityOf(count, false))
        }
    }

    // ── Reports ───────────────────────────────────────────────────────────────

    private fun reportAttack(src: String, dst: String, reason: String, sev: PacketParser.AttackSeverity) {
        val count = attacks.incrementAndGet()
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Every attack is broadcast, even when the alert below is throttled. Receivers read the
        // array by position: source, destination, reason, count, severity, time.
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.ATTACK")
            .putExtra("attack", arrayOf(src, dst, reason, count.toString(), sev.name, time)))
        // A flood alerts once per ALERT_INTERVAL_MS, not once per frame.
        val now = SystemClock.elapsedRealtime()
        // Synchronized because the capture thread and the main thread can both report. Example:
        // attacks at 0 ms and 3 000 ms give one alert, and the next alert is allowed from 5 000
        // ms.
        synchronized(this) {
            if (now < nextAlertMs) return
            nextAlertMs = now + ALERT_INTERVAL_MS
        }
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ATTACK, notification(
            getString(R.string.attack_detected), getString(R.string.attack_detail, sev.name, src, reason)))
        // Both switches default to on until the user changes them.
        if (prefs.getBoolean("vibrate_on", true)) AlertManager.vibrate(this, sev)
        // Launched in the service scope so the alarm does not hold up the reporting thread, and it
        // is cancelled in onDestroy.
        if (prefs.getBoolean("sound_on", true)) scope.launch { AlertManager.playAlarm(this@DeauthMonitorService, sev) }
    }

    /**
     * Both the ongoing notification and the attack notification use this builder on the same
     * channel.
     */
    private fun notification(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .build()

    /**
     * Each line goes to logcat and to the log view through the LOG broadcast.
     */
    private fun log(line: String) {
        Log.i(TAG, line)
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.LOG").putExtra("log_line", line))
    }

    /**
     * Each call sends one STATUS broadcast with a single extra; the keys used are status, iface
     * and mode, and sendFrames adds frames.
     */
    private fun status(key: String, value: String) =
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.STATUS").putExtra(key, value))

    private fun sendFrames() =
        broadcasts.sendBroadcast(Intent("com.dorbero.detect.STATUS").putExtra("frames", frames.get()))

    // ── Shell ─────────────────────────────────────────────────────────────────

    /** Runs cmd as root; null when su is missing, refuses, fails or hangs past SU_TIMEOUT_MS. */
    private fun su(cmd: String): String? = try {
        // Errors are merged into the output, so one read drains everything and the process cannot
        // stall on a full error pipe.
        val process = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
        // The watchdog kills a hung su after the timeout, which ends the blocking read below.
        val watchdog = thread {
            try { Thread.sleep(SU_TIMEOUT_MS); process.destroy() } catch (e: InterruptedException) { }
        }
        // The output is read before waitFor so that a full output pipe cannot keep the process
        // from exiting.
        val out = process.inputStream.bufferedReader().readText()
        val code = process.waitFor()
        // Interrupting the watchdog makes it leave without destroying a process that has already
        // finished.
        watchdog.interrupt()
        if (code == 0) out else null
    } catch (e: IOException) {
        null
    }

    /**
     * Takes the first interface whose name starts with wlan, in the order the platform lists them,
     * and uses wlan0 when there is none.
     */
    private fun wifiInterface(): String =
        NetworkInterface.getNetworkInterfaces()?.toList()?.firstOrNull { it.name.startsWith("wlan") }?.name
            ?: "wlan0"
}
