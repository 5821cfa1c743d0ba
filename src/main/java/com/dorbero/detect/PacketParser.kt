package com.dorbero.detect

import java.io.IOException
import java.io.InputStream

/**
 * PacketParser
 *
 * Reads the pcap stream that `tcpdump -i <iface> -U -w -` writes in monitor mode (802.11 frames
 * behind radiotap headers), picks out deauthentication and disassociation frames, and rates how
 * severe an attack is.
 */
class PacketParser {

    enum class AttackSeverity { LOW, MEDIUM, HIGH, CRITICAL }

    data class DeauthFrame(
        val disassociation: Boolean,
        val source: String,
        val destination: String,
        val bssid: String,
        val reasonCode: Int,
        val timeMs: Long
    ) {
        val kind get() = if (disassociation) "DISASSOC" else "DEAUTH"
        val reason get() = "$reasonCode (${reasonText(reasonCode)})"
        val broadcast get() = destination == BROADCAST
    }

    // Recent deauth frames of each source, for severity().
    private val recent = WindowCounter(SEVERITY_WINDOW_MS)

    /**
     * Reads the capture to its end, calling onFrame once for every frame: with the frame for a
     * deauthentication or disassociation, with null for any other. A truncated or foreign stream
     * ends the capture like the end of the stream does.
     */
    fun parse(input: InputStream, onFrame: (DeauthFrame?) -> Unit) {
        val header = ByteArray(24)
        if (!readFully(input, header)) return
        // The magic number gives the byte order and whether times are in micro- or nanoseconds.
        val big = u32(header, 0, true) in MAGICS
        if (!big && u32(header, 0, false) !in MAGICS) return
        val nanos = u32(header, 0, big) == MAGIC_NSEC
        val linkType = u32(header, 20, big)
        if (linkType != LINKTYPE_RADIOTAP && linkType != LINKTYPE_80211) return
        val record = ByteArray(16)
        while (readFully(input, record)) {
            val length = u32(record, 8, big)
            if (length > MAX_FRAME) return
            val frame = ByteArray(length.toInt())
            if (!readFully(input, frame)) return
            val timeMs = u32(record, 0, big) * 1000 + u32(record, 4, big) / (if (nanos) 1_000_000 else 1000)
            onFrame(deauth(frame, if (linkType == LINKTYPE_RADIOTAP) radiotapLength(frame) else 0, timeMs))
        }
    }

    /**
     * The severity of a deauth frame from how many frames its source sent in the last
     * SEVERITY_WINDOW_MS, this one included; a frame to everyone counts double.
     */
    fun severity(frame: DeauthFrame): AttackSeverity =
        severityOf(recent.add(frame.source, frame.timeMs), frame.broadcast)

    private fun deauth(frame: ByteArray, start: Int, timeMs: Long): DeauthFrame? {
        // Frame control, duration, three addresses and sequence control, then the reason code.
        if (start < 0 || frame.size < start + 26) return null
        val fc = frame[start].toInt() and 0xFF
        val type = (fc shr 2) and 3
        val subtype = (fc shr 4) and 0xF
        if (type != 0 || (subtype != SUBTYPE_DEAUTH && subtype != SUBTYPE_DISASSOC)) return null
        return DeauthFrame(
            disassociation = subtype == SUBTYPE_DISASSOC,
            destination = mac(frame, start + 4),
            source = mac(frame, start + 10),
            bssid = mac(frame, start + 16),
            reasonCode = (frame[start + 24].toInt() and 0xFF) or ((frame[start + 25].toInt() and 0xFF) shl 8),
            timeMs = timeMs
        )
    }

    companion object {
        const val BROADCAST = "ff:ff:ff:ff:ff:ff"
        const val SEVERITY_WINDOW_MS = 10_000L

        private const val MAGIC_NSEC = 0xA1B23C4DL
        private val MAGICS = listOf(0xA1B2C3D4L, MAGIC_NSEC)
        private const val LINKTYPE_80211 = 105L
        private const val LINKTYPE_RADIOTAP = 127L
        private const val SUBTYPE_DISASSOC = 10
        private const val SUBTYPE_DEAUTH = 12
        private const val MAX_FRAME = 262_144L

        /** LOW for one or two frames in the window, MEDIUM from 3, HIGH from 10, CRITICAL from 30. */
        fun severityOf(count: Int, broadcast: Boolean): AttackSeverity {
            val score = if (broadcast) count * 2 else count
            return when {
                score >= 30 -> AttackSeverity.CRITICAL
                score >= 10 -> AttackSeverity.HIGH
                score >= 3 -> AttackSeverity.MEDIUM
                else -> AttackSeverity.LOW
            }
        }

        /** The meaning of an IEEE 802.11 reason code. */
        fun reasonText(code: Int): String = when (code) {
            1 -> "Unspecified reason"
            2 -> "Previous authentication no longer valid"
            3 -> "Station is leaving (or has left) the BSS"
            4 -> "Disassociated due to inactivity"
            5 -> "AP is unable to handle all associated stations"
            6 -> "Class 2 frame received from nonauthenticated station"
            7 -> "Class 3 frame received from nonassociated station"
            8 -> "Station is leaving (or has left) the BSS (disassociation)"
            9 -> "Station requesting (re)association is not authenticated"
            14 -> "Message integrity code failure"
            15 -> "4-way handshake timeout"
            16 -> "Group key handshake timeout"
            23 -> "IEEE 802.1X authentication failed"
            else -> "Reserved or unknown reason"
        }

        private fun radiotapLength(frame: ByteArray): Int =
            if (frame.size < 4 || frame[0].toInt() != 0) -1
            else (frame[2].toInt() and 0xFF) or ((frame[3].toInt() and 0xFF) shl 8)

        private fun mac(b: ByteArray, at: Int) =
            (at until at + 6).joinToString(":") { "%02x".format(b[it].toInt() and 0xFF) }

        private fun u32(b: ByteArray, at: Int, big: Boolean): Long {
            var v = 0L
            for (i in 0 until 4) {
                val byte = (b[at + if (big) i else 3 - i].toLong() and 0xFF)
                v = (v shl 8) or byte
            }
            return v
        }

        /** False when the stream ends (or fails) before the buffer is full. */
        private fun readFully(input: InputStream, buf: ByteArray): Boolean {
            var n = 0
            try {
                while (n < buf.size) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) return false
                    n += r
                }
            } catch (e: IOException) {
                return false
            }
            return true
        }
    }
}

/** Counts, for each key, the times added in the last windowMs. */
class WindowCounter(private val windowMs: Long) {
    private val times = HashMap<String, ArrayDeque<Long>>()

    /** Adds timeMs under key and returns how many of its times, this one included, are in the window. */
    fun add(key: String, timeMs: Long): Int {
        val recent = times.getOrPut(key) { ArrayDeque() }
        recent.addLast(timeMs)
        while (recent.first() <= timeMs - windowMs) recent.removeFirst()
        return recent.size
    }
}
