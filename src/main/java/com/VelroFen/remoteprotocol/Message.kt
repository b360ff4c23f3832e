package com.VelroFen.remoteprotocol

/**
 * One parsed message, with the sender id and the packet's sequence byte.
 */
sealed class Message {
    abstract val senderId: Int
    abstract val seq: Int

    data class Hello(override val senderId: Int, override val seq: Int) : Message()

    /** Controller presents its id, asking to pair. */
    data class PairRequest(override val senderId: Int, override val seq: Int) : Message()

    /** Host accepted the pair: the target id and the pairing salt. */
    data class PairOk(
        override val senderId: Int,
        override val seq: Int,
        val targetId: Int,
        val salt: ByteArray,
    ) : Message() {
        /**
         * salt is an array, so it is compared by content; the generated equals would compare
         * references.
         */
        override fun equals(other: Any?) = other is PairOk && senderId == other.senderId &&
            seq == other.seq && targetId == other.targetId && salt.contentEquals(other.salt)
        /**
         * salt is left out of the hash, so equal messages still hash alike. Example: senderId 1,
         * seq 2, targetId 3 gives (33)*31+3 = 1026.
         */
        override fun hashCode() = (senderId * 31 + seq) * 31 + targetId
        /**
         * Prints the salt bytes instead of the array's identity.
         */
        override fun toString() = "PairOk(senderId=$senderId, seq=$seq, targetId=$targetId, salt=${salt.contentToString()})"
    }

    /** Host reports the current [value] of a control. */
    data class Changed(override val senderId: Int, override val seq: Int, val control: Int, val value: Int) : Message()

    /** Acknowledges the message with sequence byte [ackSeq]. */
    data class Ack(override val senderId: Int, override val seq: Int, val ackSeq: Int, val control: Int, val value: Int) : Message()

    /** Snapshot of the track kind, stems, playback and control values. */
    data class State(
        override val senderId: Int,
        override val seq: Int,
        val kind: TrackKind,
        val hasStems: Boolean,
        val playing: Boolean,
        val values: Map<Int, Int>,
    ) : Message()

    /** One chunk of a text field. The consumer joins [index] 0..[count]-1 under its own bound. */
    data class Text(
        override val senderId: Int,
        override val seq: Int,
        val field: TextField,
        val index: Int,
        val count: Int,
        val chunk: ByteArray,
    ) : Message() {
        /** [chunk] is an array, so the compiler-generated equals would compare references. */
        override fun equals(other: Any?) = other is Text && senderId == other.senderId &&
            seq == other.seq && field == other.field && index == other.index &&
            count == other.count && chunk.contentEquals(other.chunk)
        /**
         * count and chunk are left out, which keeps the hash consistent with the content-based
         * equals.
         */
        override fun hashCode() = (senderId * 31 + seq) * 31 + field.id * 7 + index
        override fun toString() = "Text(senderId=$senderId, seq=$seq, field=$field, index=$index, count=$count, chunk=${chunk.contentToString()})"
    }

    /** Request to set [control] to [value], carrying its [mac]. */
    data class Set(
        override val senderId: Int,
        override val seq: Int,
        val control: Int,
        val value: Int,
        val mac: ByteArray,
    ) : Message() {
        /**
         * mac is an array, so it is compared by content rather than by reference.
         */
        override fun equals(other: Any?) = other is Set && senderId == other.senderId &&
            seq == other.seq && control == other.control && value == other.value &&
            mac.contentEquals(other.mac)
        /**
         * mac is left out of the hash. Example: senderId 1, seq 2, control 3, value 4 gives
         * 1023+21+4 = 1048.
         */
        override fun hashCode() = (senderId * 31 + seq) * 31 + control * 7 + value
        /**
         * Prints the mac bytes instead of the array's identity.
         */
        override fun toString() = "Set(senderId=$senderId, seq=$seq, control=$control, value=$value, mac=${mac.contentToString()})"
    }
}
