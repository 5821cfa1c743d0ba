/*
 * Drives the monitoring dashboard: a Start click checks runtime permissions and then starts
 * DeauthMonitorService by intent, and Stop sends it a stop intent. The service side reports back
 * through local broadcasts. serviceReceiver routes them into a colour-coded, line-capped log, the
 * attack counter and last-attack panel, and the status and frame fields. Uptime, button pulsing,
 * panel flashing and a periodic pixel shift all run as callbacks on one main-thread handler, so
 * onPause and onStopClicked cancel them together with removeCallbacksAndMessages(null). onResume
 * restarts only the pixel shifter and, while isMonitoring is true, the uptime ticker.
 */
package com.dorbero.detect

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.dorbero.detect.databinding.ActivityMainBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * One main-looper handler shared by every timed UI task; because it is cleared wholesale, any
     * periodic task posted here also stops on pause and on Stop.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Fallback clock for attack timestamps when the broadcast omits one; Locale.US keeps the
     * digits ASCII whatever the device locale.
     */
    private val sdf = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Lazy because the activity's context is not yet attached while fields initialise; the first
     * read happens in setupUi during onCreate.
     */
    private val prefs by lazy { getSharedPreferences("deauth_prefs", MODE_PRIVATE) }

    // Log buffer
    private val logBuilder = SpannableStringBuilder()
    /**
     * Number of newline-terminated entries in logBuilder, kept in step by both append helpers,
     * trimToCap and clearLog.
     */
    private var logLineCount = 0
    private val maxLogLines = 300

    // State
    private var isMonitoring = false
    /**
     * Counted locally per attack broadcast and reset by startMonitoring; it is shown only when the
     * broadcast carries no numeric count.
     */
    private var attackCount = 0
    private var frameCount = 0L
    private var startTimeMs = 0L

    /**
     * LocalBroadcastManager delivers on the main thread, so this can touch binding directly;
     * actions outside the three branches are ignored.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                "com.dorbero.detect.LOG" -> {
                    // A LOG intent without a log_line extra is dropped rather than logged as an
                    // empty line.
                    val line = intent.getStringExtra("log_line") ?: return
                    appendLog(line)
                }
                "com.dorbero.detect.ATTACK" -> {
                    // Attack details arrive as a positional string array; handleAttackUi defines
                    // the slot order and the defaults.
                    val data = intent.getStringArrayExtra("attack") ?: return
                    handleAttackUi(data)
                }
                "com.dorbero.detect.STATUS" -> {
                    // One STATUS intent may carry several extras, and each one present updates its
                    // own field; a mode extra is applied after a non-root status, so it overwrites
                    // tvModeStatus.
                    intent.getStringExtra("status")?.let { s ->
                        if (s.startsWith("ROOT:")) {
                            // The test is "ROOT:" but the removed prefix is "ROOT: ", so "ROOT:
                            // OK" shows "OK" while "ROOT:OK" is shown unchanged.
                            binding.tvRootStatus.text = s.removePrefix("ROOT: ")
                        } else {
                            binding.tvModeStatus.text = s
                        }
                    }
                    intent.getStringExtra("mode")?.let {
                        binding.tvModeStatus.text = it
                    }
                    intent.getStringExtra("iface")?.let {
                        binding.tvIfaceStatus.text = it
                    }
                    // -1 marks an absent frames extra; a real count such as 42 is shown
                    // zero-padded as "000042".
                    val frames = intent.getLongExtra("frames", -1)
                    if (frames >= 0) {
                        frameCount = frames
                        binding.tvFrameCount.text = "%06d".format(frames)
                    }
                }
            }
        }
    }

    /**
     * Registered as a field initialiser so it exists before the activity is started, which the
     * Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val allGranted = results.values.all { it }
        if (allGranted) startMonitoring()
        else Toast.makeText(this, getString(R.string.permission_location), Toast.LENGTH_LONG).show()
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the display on while this activity is visible.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        setupUi()
        // Registered after setupUi, so the startup lines are already in the log before any service
        // broadcast can add to it.
        registerReceivers()
        runStartupChecks()
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so the network line reflects changes made while the activity
        // was in the background.
        refreshNetworkInfo()
        startUptimeTicker()
    }

    override fun onPause() {
        super.onPause()
        // Cancels the ticker, the pulse, pending flash steps and the pixel shifter together;
        // onResume reposts only the ticker and the shifter, so the button pulse stays off after
        // returning.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver)
        super.onDestroy()
    }

    // ── UI Setup ───────────────────────────────────────────────────────────────

    private fun setupUi() {
        binding.btnStart.setOnClickListener { onStartClicked() }
        binding.btnStop.setOnClickListener { onStopClicked() }
        binding.btnClear.setOnClickListener { clearLog() }

        // Load logo
        Glide.with(this)
            .load("https://images.example/dev/deauthlogo.jpg")
            .into(binding.ivLogo)

        binding.ivLogo.setOnClickListener {
            startActivity(Intent(this, InfoActivity::class.java))
        }

        // Initial UI state
        binding.tvAttackCount.text = "000"
        binding.tvFrameCount.text = "000000"
        binding.tvUptime.text = "00:00:00"
        binding.tvRootStatus.text = "CHECKING…"
        binding.tvModeStatus.text = "STANDBY"
        binding.tvIfaceStatus.text = "—"

        // Settings toggles
        binding.switchSound.isChecked = prefs.getBoolean("sound_on", true)
        binding.switchVibrate.isChecked = prefs.getBoolean("vibrate_on", true)
        // Listeners are attached only after both isChecked values are restored, so loading the
        // stored state writes nothing back; both keys default to true when nothing is stored.
        binding.switchSound.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("sound_on", checked).apply()
        }
        binding.switchVibrate.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("vibrate_on", checked).apply()
        }

        // onCreate is already on the UI thread, so appendLog runs these inline and they keep their
        // order.
        appendLog("[SYS ] DeAuth//Detector initializing…")
        appendLog("[SYS ] DEVICE: ${Build.MANUFACTURER} ${Build.MODEL}")
        appendLog("[SYS ] HARDWARE: ${Build.HARDWARE} // BOARD: ${Build.BOARD}")
        appendLog("[SYS ] Android ${Build.VERSION.RELEASE} // API ${Build.VERSION.SDK_INT}")
        appendLog("[SYS ] Awaiting user command.")
    }

    private fun registerReceivers() {
        val filter = IntentFilter().apply {
            addAction("com.dorbero.detect.LOG")
            addAction("com.dorbero.detect.ATTACK")
            addAction("com.dorbero.detect.STATUS")
        }
        // The three actions must match the strings tested by the receiver's when branches.
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, filter)
    }

    private fun runStartupChecks() {
        refreshNetworkInfo()
    }

    // ── Network Info ───────────────────────────────────────────────────────────

    private fun refreshNetworkInfo() {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = wm.connectionInfo
        val bssid = info?.bssid ?: "—"
        // SSIDs come wrapped in quotes, which are stripped before the comparison below; "<unknown
        // ssid>", "0x" or empty all count as not connected.
        val ssid = info?.ssid?.replace("\"", "") ?: "—"
        val display = if (ssid != "<unknown ssid>" && ssid != "0x" && ssid.isNotEmpty()) {
            "$ssid // $bssid"
        } else {
            "NOT CONNECTED"
        }
        binding.tvNetworkStatus.text = display
    }

    // ── Start / Stop ───────────────────────────────────────────────────────────

    private fun onStartClicked() {
        // Check permissions first
        val needed = mutableListOf<String>()
        // Fine location is requested on every API level, notification permission only from API 33,
        // where posting notifications needs a runtime grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS)

        if (needed.isNotEmpty()) {
            // Only missing permissions are requested, and the launcher callback calls
            // startMonitoring only when all of them are granted.
            permissionLauncher.launch(needed.toTypedArray())
        } else {
            startMonitoring()
        }
    }

    private fun startMonitoring() {
        isMonitoring = true
        // Uptime is measured from this wall-clock moment; the counters reset so each session
        // starts from zero.
        startTimeMs = System.currentTimeMillis()
        attackCount = 0
        frameCount = 0
        // Persists the monitoring state; onStopClicked writes false to the same key.
        prefs.edit().putBoolean("monitor_enabled", true).apply()

        binding.btnStart.isEnabled = false
        binding.btnStop.isEnabled = true
        binding.tvModeStatus.text = "STARTING…"
        binding.panelLastAttack.visibility = View.GONE

        // Start engage pulse animation
        startEngagePulse()

        appendLog("[SYS ] ENGAGE: Starting monitor service…")
        val svcIntent = DeauthMonitorService.startIntent(this)
        // From API 26 the service must be started with startForegroundService, which requires it
        // to call startForeground shortly afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svcIntent) else startService(svcIntent)

        startUptimeTicker()
    }

    private fun onStopClicked() {
        isMonitoring = false
        prefs.edit().putBoolean("monitor_enabled", false).apply()

        binding.btnStart.isEnabled = true
        binding.btnStop.isEnabled = false
        binding.tvModeStatus.text = "STANDBY"

        // Stop pulse
        stopEngagePulse()

        // The stop request is an intent from DeauthMonitorService.stopIntent, the counterpart of
        // startIntent.
        startService(DeauthMonitorService.stopIntent(this))
        appendLog("[SYS ] DISENGAGE: Monitor service stopped.")
        // Also removes any flash still in progress and the pixel shifter, which restarts only on
        // the next resume or Start.
        handler.removeCallbacksAndMessages(null)
        binding.tvUptime.text = "00:00:00"
    }

    private fun startEngagePulse() {
        // Posts the first pulse at once; pulseRunnable then reschedules itself until it is
        // removed.
        handler.post(pulseRunnable)
    }

    private fun stopEngagePulse() {
        handler.removeCallbacks(pulseRunnable)
        // Removing the runnable does not stop an animation already running, so both buttons are
        // animated back to full size and opacity over 100 ms.
        binding.btnStart.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(100).start()
        binding.btnStop.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(100).start()
    }

    /**
     * Each cycle animates out for 500 ms and back for 500 ms, then repeats every 1200 ms, leaving
     * a 200 ms rest.
     */
    private val pulseRunnable = object : Runnable {
        override fun run() {
            // Pulse Stop button (Active button)
            binding.btnStop.animate()
                .scaleX(1.05f).scaleY(1.05f).alpha(0.7f)
                .setDuration(500)
                .withEndAction {
                    binding.btnStop.animate()
                        .scaleX(1.0f).scaleY(1.0f).alpha(1.0f)
                        .setDuration(500)
                        .start()
                }.start()
            
            // Subtle Start button pulse (Disabled button)
            binding.btnStart.animate()
                .alpha(0.6f)
                .setDuration(500)
                .withEndAction {
                    binding.btnStart.animate()
                        .alpha(1.0f)
                        .setDuration(500)
                        .start()
                }.start()

            // Reschedules from the start of this run, not from the end of the animation, so the
            // period stays 1200 ms.
            handler.postDelayed(this, 1200)
        }
    }

    // ── Attack UI Handler ──────────────────────────────────────────────────────

    private fun handleAttackUi(data: Array<String>) {
        // Incremented before the array is read so it can serve as the fallback count below.
        attackCount++
        val src = data.getOrNull(0) ?: "unknown"
        val dst = data.getOrNull(1) ?: "unknown"
        val reason = data.getOrNull(2) ?: "—"
        // Slots are src, dst, reason, count, severity and time; a missing slot gets the default
        // shown, and a missing count falls back to this activity's own tally.
        val count = data.getOrNull(3) ?: attackCount.toString()
        val sevStr = data.getOrNull(4) ?: "HIGH"
        val timeStr = data.getOrNull(5) ?: sdf.format(Date())

        // valueOf throws on an unknown name, so an unrecognised severity flashes as HIGH, while
        // the log line still prints the raw sevStr.
        val sev = runCatching {
            PacketParser.AttackSeverity.valueOf(sevStr)
        }.getOrDefault(PacketParser.AttackSeverity.HIGH)

        // A non-numeric count also falls back to attackCount; "7" shows as "007" and "1234" as
        // "1234".
        binding.tvAttackCount.text = "%03d".format(count.toIntOrNull() ?: attackCount)

        // Show persistent panel
        binding.panelLastAttack.visibility = View.VISIBLE
        binding.tvLastAttackSrc.text = "SRC: $src"
        binding.tvLastAttackDst.text = "DST: $dst"
        binding.tvLastAttackReason.text = "REASON: $reason"
        binding.tvLastAttackTime.text = "TIME: $timeStr"

        // Visual flash based on severity
        flashAttackPanel(sev)

        // Full-screen overlay
        flashFullScreenAttack()

        appendAttackLog("[$timeStr][ATTACK] SRC=$src  DST=$dst  REASON=$reason  SEV=$sevStr")
    }

    private fun flashFullScreenAttack() {
        binding.attackOverlay.visibility = View.VISIBLE
        // Starts half-opaque and fades to 0 over 400 ms, then is set to GONE so it no longer
        // covers the screen.
        binding.attackOverlay.alpha = 0.5f
        
        binding.attackOverlay.animate()
            .alpha(0f)
            .setDuration(400)
            .withEndAction {
                binding.attackOverlay.visibility = View.GONE
            }
            .start()
    }

    private fun flashAttackPanel(sev: PacketParser.AttackSeverity) {
        // Higher severity gets more flash steps: CRITICAL 8, HIGH 5, any other level 3.
        val repeats = when (sev) {
            PacketParser.AttackSeverity.CRITICAL -> 8
            PacketParser.AttackSeverity.HIGH -> 5
            else -> 3
        }
        val delay = 150L
        for (i in 0 until repeats) {
            // Step i fires at i*150 ms and alternates alpha; for HIGH that is 0, 150, 300, 450 and
            // 600 ms with alpha 1, 0.3, 1, 0.3, 1.
            handler.postDelayed({
                binding.panelLastAttack.alpha = if (i % 2 == 0) 1f else 0.3f
            }, i * delay)
        }
        // The final reset at repeats*150 ms (750 ms for HIGH) leaves the panel opaque, which
        // matters for CRITICAL, whose last step (i=7) sets 0.3.
        handler.postDelayed({ binding.panelLastAttack.alpha = 1f }, repeats * delay)
    }

    // ── Log helpers ────────────────────────────────────────────────────────────

    private val colorNormal = Color.parseColor("#00FF41")
    private val colorDim = Color.parseColor("#007A1F")
    private val colorAttack = Color.parseColor("#FF003C")
    private val colorWarn = Color.parseColor("#FF6600")
    private val colorSys = Color.parseColor("#00FFFF")

    /**
     * runOnUiThread lets callers off the main thread log; on the main thread it runs at once.
     */
    private fun appendLog(line: String) = runOnUiThread {
        trimToCap()
        // First match wins, so a line holding both "[ATTACK]" and "[SYS" gets the attack colour;
        // tags are matched without a closing bracket so that padded forms like "[SYS ]" still
        // match.
        val color = when {
            line.contains("[ATTACK]") -> colorAttack
            line.contains("[WARN") -> colorWarn
            line.contains("[SYS") -> colorSys
            line.contains("[ROOT") -> colorSys
            line.contains("[MON") -> colorNormal
            else -> colorDim
        }
        val start = logBuilder.length
        logBuilder.append(line).append('\n')
        // The span covers the line and its newline; EXCLUSIVE_EXCLUSIVE keeps it from spreading
        // over text appended later.
        logBuilder.setSpan(ForegroundColorSpan(color), start, logBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        logLineCount++
        binding.tvLog.text = logBuilder
        // Posted so the scroll happens after the view has laid out the new text.
        binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Like appendLog, but always uses the attack colour whatever tags the line holds.
     */
    private fun appendAttackLog(line: String) = runOnUiThread {
        trimToCap()
        val start = logBuilder.length
        logBuilder.append(line).append('\n')
        logBuilder.setSpan(ForegroundColorSpan(colorAttack), start, logBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        logLineCount++
        binding.tvLog.text = logBuilder
        binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** Makes room for one more line: both appends call it, so the log never passes maxLogLines. */
    private fun trimToCap() {
        // Trimming runs before the append: with 300 lines stored, the oldest is dropped and the
        // new line brings the count back to 300.
        if (logLineCount >= maxLogLines) {
            // Remove first line
            val nl = logBuilder.indexOf('\n')
            // Deleting through nl + 1 takes the newline as well, so the next line starts at index
            // 0.
            if (nl > 0) { logBuilder.delete(0, nl + 1); logLineCount-- }
        }
    }

    private fun clearLog() {
        logBuilder.clear(); logLineCount = 0
        binding.tvLog.text = ""
        appendLog("[SYS ] Log cleared.")
    }

    // ── Uptime ticker ──────────────────────────────────────────────────────────

    private val uptimeTicker = object : Runnable {
        override fun run() {
            // Returning without reposting ends the loop once monitoring stops.
            if (!isMonitoring) return
            // For example, 3,723,000 ms elapsed gives h=1, m=2, s=3, shown as "01:02:03"; hours
            // are not wrapped at 24.
            val elapsed = System.currentTimeMillis() - startTimeMs
            val h = elapsed / 3_600_000
            val m = (elapsed % 3_600_000) / 60_000
            val s = (elapsed % 60_000) / 1_000
            binding.tvUptime.text = "%02d:%02d:%02d".format(h, m, s)
            // Each tick recomputes from startTimeMs, so delays in the 1 s posts do not accumulate
            // into the shown time.
            handler.postDelayed(this, 1_000)
        }
    }

    private fun startUptimeTicker() {
        // The ticker is posted only while monitoring, but the pixel shifter starts either way.
        if (isMonitoring) handler.post(uptimeTicker)
        startPixelShifter()
    }

    private val pixelShiftRunnable = object : Runnable {
        override fun run() {
            // Shift main container by a few pixels
            val shiftX = (Math.random() * 4 - 2).toFloat()
            // Each offset lies in [-2, 2) pixels and is applied to the whole container once a
            // minute.
            val shiftY = (Math.random() * 4 - 2).toFloat()
            binding.mainContainer.translationX = shiftX
            binding.mainContainer.translationY = shiftY
            handler.postDelayed(this, 60_000) // once per minute
        }
    }

    private fun startPixelShifter() {
        // Removing first keeps a single pending copy when this is called again, for example on
        // resume and then on Start.
        handler.removeCallbacks(pixelShiftRunnable)
        handler.post(pixelShiftRunnable)
    }

    private fun hideSystemBars() {
        // Lets content draw behind the system bars, which are then hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe shows the bars for a moment, after which they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
