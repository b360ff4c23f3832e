package com.VelroFen.remoteprotocol

/**
 * UTF-8 text for Text messages as it's still just bytes: split at byte
 * level (continuation bytes 10xxxxxx are 0x80-0xBF), reassembled by the receiver.
 */
object TextChunks {
    fun split(text: String, maxChunk: Int): List<ByteArray> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Empty text still yields one empty chunk, so the receiver gets a message.
        if (bytes.isEmpty()) return listOf(ByteArray(0))
        val out = mutableListOf<ByteArray>()
        var i = 0
        while (i < bytes.size) {
            var end = minOf(i + maxChunk, bytes.size)
            // Never end a chunk inside a multibyte UTF-8 sequence.
            if (end < bytes.size) {
                // Backs up to the lead byte, pushing a split multibyte sequence whole into the
                // next chunk.
                while (end > i && (bytes[end].toInt() and 0xC0) == 0x80) end--
            }
            out.add(bytes.copyOfRange(i, end))
            i = end
        }
        return out
    }

    fun join(chunks: List<ByteArray>): String {
        var all = ByteArray(0)
        // Bytes are joined before decoding, so decoding never sees a partial chunk.
        for (c in chunks) all += c
        return String(all, Charsets.UTF_8)
    }
}
