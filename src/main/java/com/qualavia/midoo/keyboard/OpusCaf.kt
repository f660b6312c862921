/*
 * Rewraps Opus audio from a CAF container into an Ogg Opus stream without decoding it. convert
 * indexes the CAF chunks and reads the format from desc and the per-packet sizes and frame counts
 * from pakt. It then writes an OpusHead page, an OpusTags page and data pages holding the data
 * chunk's packets. writePage lays out each page and stamps its checksum; toOgg turns any malformed
 * input into null.
 */
package com.qualavia.midoo.keyboard

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 把 CAF 封装的 Opus 转封装为 Ogg Opus：只搬运数据包，不解码、不重编码。
 */
object OpusCaf {

    // ── Ogg CRC-32：多项式 0x04C11DB7，不反射，初值 0。 ─────
    private val crcTable = IntArray(256) { n ->
        var r = n shl 24
        repeat(8) {
            // When the top bit is set it is shifted out and the polynomial is xored in; entry n
            // ends up as the CRC of byte n alone.
            r = if (r and 0x80000000.toInt() != 0) (r shl 1) xor 0x04c11db7 else r shl 1
        }
        r
    }

    private fun crc(b: ByteArray, off: Int, len: Int): Int {
        var crc = 0
        for (k in off until off + len) {
            crc = (crc shl 8) xor crcTable[(crc ushr 24) xor (b[k].toInt() and 0xff) and 0xff]
        }
        return crc
    }

    /**
     * CAF(Opus) → Ogg(Opus)。格式不符或解析失败一律回 null。
     */
    fun toOgg(caf: ByteArray): ByteArray? = try {
        convert(caf)
    } catch (e: Exception) {
        null
    }

    private fun convert(caf: ByteArray): ByteArray? {
        // ── 块目录：'caff' + 版本(2B) + 标志(2B)，之后是 (type 4B, size 8B)+数据 序列。 ──
        if (caf.size < 8 || String(caf, 0, 4, Charsets.ISO_8859_1) != "caff") return null
        val be = ByteBuffer.wrap(caf).order(ByteOrder.BIG_ENDIAN)
        // If a chunk type appears more than once, the later chunk replaces the earlier one in this
        // map.
        val blocks = HashMap<String, Pair<Int, Int>>()   // type → (数据起点, 长度)
        var off = 8
        while (off + 12 <= caf.size) {
            val type = String(caf, off, 4, Charsets.ISO_8859_1)
            var len = be.getLong(off + 4)
            // Sizes are clamped to the bytes actually left, so a short file truncates the last
            // chunk instead of reading past the end.
            if (len < 0) len = (caf.size - off - 12).toLong()   // 负数 = 到文件尾
            len = minOf(len, (caf.size - off - 12).toLong())
            blocks[type] = (off + 12) to len.toInt()
            off += 12 + len.toInt()
        }
        val desc = blocks["desc"] ?: return null
        val pakt = blocks["pakt"] ?: return null
        val data = blocks["data"] ?: return null
        // The minimum sizes cover the fixed fields read below: desc's 32-byte record, pakt's
        // 24-byte header and data's 4-byte editCount.
        if (desc.second < 32 || pakt.second < 24 || data.second < 4) return null

        // ── desc：采样率 double + 格式四字码 'opus' + …；+20 每包帧数，+24 通道数。 ──
        if (String(caf, desc.first + 8, 4, Charsets.ISO_8859_1) != "opus") return null
        val sampleRate = be.getDouble(desc.first).toInt()
        val framesPerPacket = be.getInt(desc.first + 20)
        val channels = be.getInt(desc.first + 24)

        // ── pakt：packetCount + validFrames(64b) + primingFrames + remainderFrames + vuint*N ──
        val packetCount = be.getLong(pakt.first).toInt()
        val validFrames = be.getLong(pakt.first + 8)
        val priming = be.getInt(pakt.first + 16)
        var ppos = pakt.first + 24
        val pend = pakt.first + pakt.second
        val packetSizes = IntArray(packetCount)
        val packetFrames = IntArray(packetCount)
        fun varInt(): Int {
            var v = 0
            while (ppos < pend) {
                val c = caf[ppos++].toInt() and 0xff
                // Numbers are big-endian base-128: each byte adds 7 bits and a clear high bit ends
                // the number, so bytes 0x81 0x00 give 128.
                v = (v shl 7) or (c and 0x7f)
                if (c and 0x80 == 0) return v
            }
            throw IllegalStateException("pakt 读过头")
        }
        for (i in 0 until packetCount) {
            packetSizes[i] = varInt()
            // desc 的每包帧数为 0 时帧数可变，每包在 pakt 里另带一个 vuint。
            packetFrames[i] = if (framesPerPacket > 0) framesPerPacket else varInt()
        }

        var dpos = data.first + 4           // 跳过 editCount
        val dend = data.first + data.second

        // ── OpusHead（RFC 7845 §5.1，19 字节，全小端）──
        // preSkip 取 pakt 的 primingFrames。
        val out = ByteArrayOutputStream(data.second + 512)
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray(Charsets.ISO_8859_1)).put(1).put(channels.toByte())
            .putShort(priming.toShort()).putInt(sampleRate).putShort(0).put(0).array()
        writePage(out, listOf(head), granule = 0, seq = 0, flags = 2)   // 2 = bos

        // ── OpusTags：vendor string + 0 条注释 ──
        val tags = "midoo".toByteArray(Charsets.ISO_8859_1)    // vendor string
        val tagsPacket = ByteBuffer.allocate(16 + tags.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray(Charsets.ISO_8859_1)).putInt(tags.size).put(tags).putInt(0).array()
        writePage(out, listOf(tagsPacket), granule = 0, seq = 1, flags = 0)

        // ── 数据包进页：每页 ≤255 段；granule = 累计帧数，封顶 priming + validFrames；末页标 eos ──
        val pageLimit = 255
        val endGranule = priming + validFrames
        val cur = ArrayList<ByteArray>()
        var curSegs = 0
        var pageSeq = 2                     // head+tags 已占 2 页
        var totalFrames = 0L
        fun flush(lastPage: Boolean) {
            // Middle pages carry the cumulative frames through their last packet, capped at
            // endGranule. The last page always gets endGranule, so priming 312 and validFrames
            // 48000 give 48312, and frames past validFrames are trimmed on playback.
            val granule = if (lastPage) endGranule else minOf(totalFrames, endGranule)
            writePage(out, cur, granule, pageSeq++, if (lastPage) 4 else 0)   // 4 = eos
            cur.clear()
            curSegs = 0
        }
        for (i in 0 until packetCount) {
            if (dpos + packetSizes[i] > dend) return null
            val pkt = caf.copyOfRange(dpos, dpos + packetSizes[i])
            dpos += packetSizes[i]
            // This matches writePage's lacing: 600 bytes take 3 segments (255, 255, 90), and
            // exactly 510 bytes also take 3 (255, 255, 0).
            val segLen = pkt.size / 255 + 1
            // The page segment count is one byte, so the page is closed before it would pass 255
            // segments. Flushing before the add leaves totalFrames covering only packets already
            // on the page.
            if (cur.isNotEmpty() && curSegs + segLen > pageLimit) {
                flush(lastPage = false)
            }
            cur.add(pkt)
            curSegs += segLen
            totalFrames += packetFrames[i]
        }
        // With zero packets this still writes one empty page flagged end-of-stream.
        flush(lastPage = true)
        return out.toByteArray()
    }

    private fun writePage(out: ByteArrayOutputStream, packets: List<ByteArray>, granule: Long, seq: Int, flags: Int) {
        // lacing：每包一串 255 + 余数；正好 255 整倍时末尾再加一个 0，让段表长度归零终止。
        val lacing = ByteArrayOutputStream()
        for (p in packets) {
            var left = p.size
            while (left >= 255) { lacing.write(255); left -= 255 }
            lacing.write(left)
        }
        val segTable = lacing.toByteArray()
        val body = packets.sumOf { it.size }
        val page = ByteBuffer.allocate(27 + segTable.size + body).order(ByteOrder.LITTLE_ENDIAN)
            .put("OggS".toByteArray(Charsets.ISO_8859_1)).put(0).put(flags.toByte())
            .putLong(granule).putInt(0x4D49_444F)   // 流序列号，单路流任意值即可
            .putInt(seq).putInt(0).put(segTable.size.toByte()).put(segTable)
        packets.forEach { page.put(it) }
        val bytes = page.array()
        // The CRC runs over the whole page while the checksum field at offset 22 is still zero,
        // and the result is then written into that field.
        val c = crc(bytes, 0, bytes.size)
        ByteBuffer.wrap(bytes, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(c)
        out.write(bytes)
    }
}
