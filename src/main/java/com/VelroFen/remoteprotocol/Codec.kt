/*
 * Turns each Message variant into a byte datagram and back again, and signs and checks Set
 * messages. encode writes a type-specific body first, then puts the common header in front of it.
 * decode reads that header, picks a branch by the type byte, and requires the remaining length to
 * match what that type carries before it builds the message. Any mismatch, unknown type or
 * out-of-range read gives null instead of an exception. signedSet and isValid both use
 * Crypto.macForSet, so the sender and the receiver must MAC the same fields in the same order.
 */
package com.VelroFen.remoteprotocol

import java.io.ByteArrayOutputStream

/**
 * Wire codec. Deterministic, hand-written, no dependencies - and bounds-checked:
 * every byte arrives from another phone, so every length is validated before it is
 * used. A malformed datagram must never be able to crash or mislead the receiver.
 */
object Codec {

    fun encode(m: Message): ByteArray {
        val body = ByteArrayOutputStream()
        // The when gives back the type code, while each branch fills body as a side effect.
        val type = when (m) {
            is Message.Set -> {
                body.writeByte(m.control); body.writeShort(m.value)
                body.write(m.mac); T_SET
            }
            is Message.Ack -> {
                body.writeByte(m.ackSeq)
                body.writeByte(m.control); body.writeShort(m.value); T_ACK
            }
            is Message.Changed -> {
                body.writeByte(m.control); body.writeShort(m.value); T_CHANGED
            }
            is Message.State -> {
                body.writeByte(m.kind.id)
                // Both flags fit in one byte: bit 0 is hasStems and bit 1 is playing, so both true
                // gives 3.
                body.writeByte((if (m.hasStems) 1 else 0) or if (m.playing) 2 else 0)
                body.writeByte(m.values.size)
                m.values.forEach { (c, v) -> body.writeByte(c); body.writeShort(v) }
                T_STATE
            }
            is Message.Text -> {
                body.writeByte(m.field.id)
                body.writeByte(m.index)
                body.writeByte(m.count)
                body.write(m.chunk)
                T_TEXT
            }
            is Message.Hello -> T_HELLO
            is Message.PairRequest -> T_PAIR_REQ
            is Message.PairOk -> {
                body.writeShort(m.targetId)
                body.write(m.salt)
                T_PAIR_OK
            }
        }
        // The header is magic, type, sender as two bytes and seq as one byte. That is five bytes,
        // at the same offsets decode reads back.
        val out = ByteArrayOutputStream()
        out.write(Wire.MAGIC.toInt())
        out.write(type)
        out.writeShort(m.senderId)
        out.writeByte(m.seq)
        out.write(body.toByteArray())
        return out.toByteArray()
    }

    /**
     * Big-endian and masked: 300 goes out as 0x01 0x2C, and -2 as 0xFF 0xFE, which i16 in decode
     * turns back into -2.
     */
    private fun ByteArrayOutputStream.writeShort(v: Int) { writeByte(v shr 8); writeByte(v) }
    private fun ByteArrayOutputStream.writeByte(v: Int) { write(v and 0xFF) }

    fun decode(data: ByteArray): Message? {
        if (data.size < Wire.HEADER_BYTES || data[0] != Wire.MAGIC) return null
        val type = data[1].toInt() and 0xFF
        val sender = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
        val seq = data[4].toInt() and 0xFF
        // p starts just after the header, and every u8 call moves it on, so the read order below
        // must match the write order in encode.
        var p = Wire.HEADER_BYTES
        fun left() = data.size - p
        fun u8() = data[p++].toInt() and 0xFF
        fun u16() = (u8() shl 8) or u8()
        // i16 sign-extends through Short for control values, while u16 stays unsigned for the pair
        // target id.
        fun i16() = ((u8() shl 8) or u8()).toShort().toInt()

        return try {
            when (type) {
                // 1 (control) + 2 (value) + 4 (mac).
                T_SET -> {
                    // The length must be exact, so once control and value are read, p sits at the
                    // four MAC bytes, which are the rest of the array.
                    if (left() != 7) return null
                    val control = u8(); val value = i16()
                    Message.Set(sender, seq, control, value, data.copyOfRange(p, data.size))
                }
                // 1 (ackSeq) + 1 (control) + 2 (value).
                T_ACK -> if (left() != 4) null else {
                    val ackSeq = u8(); val control = u8(); val value = i16()
                    Message.Ack(sender, seq, ackSeq, control, value)
                }
                // 1 (control) + 2 (value).
                T_CHANGED -> if (left() != 3) null else {
                    val control = u8(); val value = i16()
                    Message.Changed(sender, seq, control, value)
                }
                T_STATE -> {
                    if (left() < 3) return null
                    val kind = TrackKind.fromId(u8())
                    val flags = u8()
                    val n = u8()
                    // This is checked before the loop: n = 2 needs exactly 6 bytes left. If a
                    // control id repeats, the map keeps its last value.
                    if (left() != n * 3) return null
                    val values = LinkedHashMap<Int, Int>()
                    repeat(n) { values[u8()] = i16() }
                    Message.State(sender, seq, kind, flags and 1 != 0, flags and 2 != 0, values)
                }
                T_TEXT -> {
                    if (left() < 3) return null
                    val field = TextField.fromId(u8()) ?: return null
                    val index = u8(); val count = u8()
                    // Rejects a zero count and an index past the end, such as index 3 of count 3;
                    // the chunk itself may be empty.
                    if (count == 0 || index >= count) return null
                    val chunk = data.copyOfRange(p, data.size)
                    Message.Text(sender, seq, field, index, count, chunk)
                }
                T_HELLO -> if (left() != 0) null else Message.Hello(sender, seq)
                T_PAIR_REQ -> if (left() != 0) null else Message.PairRequest(sender, seq)
                // 2 (target) + 8 (salt).
                T_PAIR_OK -> {
                    if (left() != 10) return null
                    val target = u16()
                    Message.PairOk(sender, seq, targetId = target, salt = data.copyOfRange(p, data.size))
                }
                else -> null
            }
        } catch (_: IndexOutOfBoundsException) {
            // A read past the end of data lands here and becomes null instead of a crash.
            null
        }
    }

    /** Build a freshly signed [Message.Set] - sender side. */
    fun signedSet(key: ByteArray, senderId: Int, seq: Int, control: Control, value: Int): Message.Set {
        // The value is clamped before signing, so the MAC covers the value that is actually sent.
        val clamped = control.clamp(value)
        return Message.Set(senderId, seq, control.id, clamped,
            Crypto.macForSet(key, senderId, seq, control.id, clamped))
    }

    /** True when a [Message.Set]'s MAC checks out - receiver side. Constant time. */
    fun isValid(set: Message.Set, key: ByteArray): Boolean {
        // The MAC is recomputed from the received fields, so a change to any of them in transit
        // makes it differ from set.mac.
        val expected = Crypto.macForSet(key, set.senderId, set.seq, set.control, set.value)
        return Crypto.constantTimeEquals(set.mac, expected)
    }

    /**
     * Available payload bytes for one [Message.Text] chunk, given a per-datagram
     * [totalBudget] (radio-specific).
     */
    fun maxTextChunk(totalBudget: Int): Int = totalBudget - TEXT_OVERHEAD

    // The 5-byte header plus the three bytes Text carries: the field, the index
    // and the count used to reassemble it.
    private const val TEXT_OVERHEAD = Wire.HEADER_BYTES + 3

    /**
     * Type codes travel as the second header byte and are used by both encode and decode, so each
     * must stay unique and match on both phones.
     */
    private const val T_SET = 1
    private const val T_ACK = 2
    private const val T_CHANGED = 3
    private const val T_STATE = 4
    private const val T_TEXT = 5
    private const val T_HELLO = 6
    private const val T_PAIR_REQ = 7
    private const val T_PAIR_OK = 8
}
