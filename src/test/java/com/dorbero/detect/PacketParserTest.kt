/*
 * Tests PacketParser by building little-endian pcap captures in memory, each holding 802.11
 * management frames behind a minimal radiotap header. Helper functions in the companion object
 * build the bytes, framesOf feeds them through parse, and the tests check the values reported per
 * frame. The severity test reuses one parser, so its calls build on each other in order.
 */
package com.dorbero.detect

import com.dorbero.detect.PacketParser.AttackSeverity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayOutputStream

class PacketParserTest {

    private fun framesOf(capture: ByteArray): List<PacketParser.DeauthFrame?> {
        val frames = mutableListOf<PacketParser.DeauthFrame?>()
        // The callback runs once per captured frame, with null for frames that are not
        // deauthentications or disassociations, so the list size counts every frame read.
        PacketParser().parse(capture.inputStream()) { frames.add(it) }
        return frames
    }

    @Test
    fun deauthAndDisassocFramesGiveAddressesAndReasonMeaning() {
        val (deauth, disassoc, unknown) = framesOf(pcap(
            management(DEAUTH, "ff:ff:ff:ff:ff:ff", SRC, 7),
            management(DISASSOC, "66:77:88:99:aa:bb", SRC, 8),
            management(DEAUTH, "66:77:88:99:aa:bb", SRC, 99)))
        // The first frame has record timestamp 0 s, so its timestamp field is 0.
        assertEquals(PacketParser.DeauthFrame(false, SRC, PacketParser.BROADCAST, SRC, 7, 0), deauth)
        assertEquals("7 (Class 3 frame received from nonassociated station)", deauth!!.reason)
        assertEquals("DISASSOC", disassoc!!.kind)
        assertEquals("8 (Station is leaving (or has left) the BSS (disassociation))", disassoc.reason)
        assertEquals("99 (Reserved or unknown reason)", unknown!!.reason)
    }

    @Test
    fun otherFramesAreCountedButNotReported() {
        val beacon = management(8, "ff:ff:ff:ff:ff:ff", SRC, 0)
        // A data frame (type 2) whose subtype bits match a deauthentication's.
        val data = management(DEAUTH, SRC, SRC, 7).also { it[0] = 0xC8.toByte() }
        val frames = framesOf(pcap(beacon, data, management(DEAUTH, SRC, SRC, 7)))
        assertEquals(3, frames.size)
        assertEquals(listOf(null, null), frames.take(2))
    }

    @Test
    fun truncatedOrForeignStreamsEndTheCaptureCleanly() {
        val whole = pcap(management(DEAUTH, SRC, SRC, 7), management(DEAUTH, SRC, SRC, 1))
        // Each frame is 26 bytes and each record is 16 + 8 + 26 = 50, so the capture is 24 + 100 =
        // 124 bytes; dropping 5 cuts into the second frame only.
        assertEquals(1, framesOf(whole.copyOf(whole.size - 5)).size)
        // 30 bytes hold the 24-byte global header and only part of the first record header.
        assertEquals(0, framesOf(whole.copyOf(30)).size)
        assertEquals(0, framesOf("not a capture at all, just text".toByteArray()).size)
        // An Ethernet capture (link type 1) is not read as 802.11.
        assertEquals(0, framesOf(whole.also { it[20] = 1 }).size)
    }

    @Test
    fun severityGrowsWithFramesFromOneSourceInTheWindow() {
        val parser = PacketParser()
        fun frame(src: String, dst: String, t: Long) = PacketParser.DeauthFrame(false, src, dst, src, 7, t)
        assertEquals(AttackSeverity.LOW, parser.severity(frame(SRC, OTHER, 0)))
        assertEquals(AttackSeverity.LOW, parser.severity(frame(SRC, OTHER, 1_000)))
        // Frames at 0, 1000 and 2000 ms give counts 1, 2 and 3, and 3 is the first to reach
        // MEDIUM.
        assertEquals(AttackSeverity.MEDIUM, parser.severity(frame(SRC, OTHER, 2_000)))
        // Another source keeps its own count; a frame to everyone counts double.
        assertEquals(AttackSeverity.LOW, parser.severity(frame(OTHER, SRC, 2_000)))
        assertEquals(AttackSeverity.MEDIUM, parser.severity(frame(OTHER, PacketParser.BROADCAST, 2_500)))
        // A frame drops out of the window once it is 10 s old.
        assertEquals(AttackSeverity.MEDIUM, parser.severity(frame(SRC, OTHER, 10_500)))
        // At 12000 ms, the frames at 1000 and 2000 ms are 11 and exactly 10 s old and both drop
        // out, leaving 10500 and 12000.
        assertEquals(AttackSeverity.LOW, parser.severity(frame(SRC, OTHER, 12_000)))

        assertEquals(AttackSeverity.MEDIUM, PacketParser.severityOf(9, false))
        assertEquals(AttackSeverity.HIGH, PacketParser.severityOf(10, false))
        assertEquals(AttackSeverity.HIGH, PacketParser.severityOf(29, false))
        assertEquals(AttackSeverity.CRITICAL, PacketParser.severityOf(30, false))
        // With the flag set, 15 already reaches CRITICAL, while without it even 29 stays HIGH.
        assertEquals(AttackSeverity.CRITICAL, PacketParser.severityOf(15, true))
    }

    companion object {
        const val SRC = "00:11:22:33:44:55"
        const val OTHER = "66:77:88:99:aa:bb"
        const val DEAUTH = 12
        const val DISASSOC = 10

        /** A management frame: header with addresses 1 (dst), 2 (src) and 3 (BSSID = src), then the reason code. */
        fun management(subtype: Int, dst: String, src: String, reason: Int): ByteArray {
            fun mac(m: String) = m.split(":").map { it.toInt(16).toByte() }.toByteArray()
            // Byte 0 holds the subtype with type bits 0, meaning management. Flags and duration
            // follow as zeros, then three addresses, a zero sequence control and a two-byte
            // little-endian reason code truncated to its low byte.
            return byteArrayOf((subtype shl 4).toByte(), 0, 0, 0) + mac(dst) + mac(src) + mac(src) +
                byteArrayOf(0, 0, reason.toByte(), 0)
        }

        /** A little-endian pcap capture, as tcpdump writes it in monitor mode: one frame a second, behind radiotap. */
        fun pcap(vararg frames: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // Writes the low `bytes` bytes of v, least significant first.
            fun le(bytes: Int, v: Long) = repeat(bytes) { out.write((v shr (8 * it)).toInt() and 0xFF) }
            // Magic, version 2.4, zero zone and accuracy, snap length, then link type 127, the
            // radiotap type, at byte offset 20.
            le(4, 0xA1B2C3D4); le(2, 2); le(2, 4); le(8, 0); le(4, 65535); le(4, 127)
            frames.forEachIndexed { i, frame ->
                le(4, i.toLong()); le(4, 0); le(4, frame.size + 8L); le(4, frame.size + 8L)
                // Radiotap version and pad bytes, length 8, and an empty present bitmap, which is
                // why each length above adds 8.
                le(2, 0); le(2, 8); le(4, 0)
                out.write(frame)
            }
            return out.toByteArray()
        }
    }
}
