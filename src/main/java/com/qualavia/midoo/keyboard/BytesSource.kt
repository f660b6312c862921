/*
 * Lets a media player read audio held in a byte array.
 */
package com.qualavia.midoo.keyboard

import android.media.MediaDataSource

/** In-memory MediaDataSource over a byte array. */
class BytesSource(private val data: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // At or past the end it returns -1; otherwise it copies whatever is left, for example 2
        // bytes from position 8 of 10.
        if (position >= data.size) return -1
        val n = minOf(size.toLong(), data.size - position).toInt()
        data.copyInto(buffer, offset, position.toInt(), position.toInt() + n)
        return n
    }
    override fun getSize(): Long = data.size.toLong()
    override fun close() = Unit
}
