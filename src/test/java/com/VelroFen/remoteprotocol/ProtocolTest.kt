/*
 * Unit tests for the remote protocol's pure pieces: codec round-trips and rejection of broken
 * datagrams, MAC signing of Set messages, the control, key, kind and field tables, and text
 * chunking and reassembly. The timing helpers (SetQueue, Freshness, ReplayGuard, ChangeThrottle)
 * get explicit millisecond timestamps on every call, so no clock or sleep is involved. Each test
 * builds its own objects; only the derived key is shared.
 */
package com.VelroFen.remoteprotocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * Derived from code "1234" and a salt of bytes 0, 1, 2 and so on; pairingCodeMacs changes the
     * code or the salt alone to show that each one alters the key.
     */
    private val key = Crypto.deriveKey("1234", ByteArray(Crypto.SALT_BYTES) { it.toByte() })

    @Test fun everyMessageTypeRoundTrips() {
        val all = listOf(
            Codec.signedSet(key, 0xBEEF, 7, Control.STEM_BASS, -26),
            Message.Ack(1, 2, 7, Control.PITCH.id, -5),
            Message.Changed(0xFFFF, 255, Control.TEMPO.id, 3000),
            Message.State(3, 4, TrackKind.DRUM, false, true, mapOf(1 to -12, 5 to 1200)),
            Message.State(3, 5, TrackKind.SONG, true, false, emptyMap()),
            Message.Text(5, 6, TextField.SONG, 1, 2, "Ä b".toByteArray()),
            Message.Text(5, 7, TextField.NOTES, 0, 1, ByteArray(0)),
            Message.Hello(9, 0),
            Message.PairRequest(10, 1),
            Message.PairOk(11, 2, 0xABCD, ByteArray(8) { (it * 3).toByte() }),
        )
        // Each decode builds new byte arrays, so this passes only if message equality compares the
        // Text, PairOk and Set byte fields by content.
        for (m in all) assertEquals(m, Codec.decode(Codec.encode(m)))
        // Only the low 16 bits of the sender and 8 of the seq travel.
        assertEquals(Message.Hello(0x2345, 0x01), Codec.decode(Codec.encode(Message.Hello(0x12345, 0x101))))
    }

    /**
     * Each entry starts from a valid encoding and breaks one thing. The offsets locate fields:
     * magic at byte 0, type at 1, and for Text the field at 5, index at 6 and count at 7. For
     * example, the text here has index 0 and count 1, so writing 1 at byte 6 gives index 1,
     * outside a count of 1.
     */
    @Test fun malformedDatagramsAreRejected() {
        val hello = Codec.encode(Message.Hello(1, 1))
        val text = Codec.encode(Message.Text(1, 1, TextField.SONG, 0, 1, byteArrayOf(65)))
        val state = Codec.encode(Message.State(1, 1, TrackKind.SONG, false, false, mapOf(1 to 2)))
        val bad = listOf(
            hello.copyOf(4),                                      // too short
            hello.copyOf().also { it[0] = 0x53 },                 // wrong magic
            hello + 0,                                            // body length
            Codec.encode(Message.Changed(1, 1, 1, 1)).copyOf(7),  // body length
            Codec.encode(Message.Set(1, 1, 1, 1, ByteArray(4))) + 0,
            Codec.encode(Message.PairOk(1, 1, 1, ByteArray(8))).copyOf(14),
            hello.copyOf().also { it[1] = 99 },                   // unknown type
            text.copyOf().also { it[5] = 42 },                    // unknown text field
            text.copyOf().also { it[6] = 1 },                     // index outside its count
            text.copyOf().also { it[7] = 0 },                     // count zero
            state.copyOf().also { it[7] = 2 },                    // count disagrees with length
            state.copyOf(7),
        )
        // Decode must return null rather than throw; the byte dump is the failure message, so a
        // failure names the offending datagram.
        for (d in bad) assertNull(d.contentToString(), Codec.decode(d))
    }

    @Test fun pairingCodeMacs() {
        // PITCH clamps 9 to 5 (see controlsKeysKindsAndFields), so the MAC is computed over the
        // clamped value.
        val set = Codec.signedSet(key, 42, 9, Control.PITCH, 9)
        // Out-of-range values are clamped before signing.
        assertEquals(5, set.value)
        assertEquals(Crypto.MAC_BYTES, set.mac.size)
        assertTrue(Codec.isValid(set, key))
        // Changing the value, the seq or the control alone invalidates the MAC, so all three are
        // covered by it.
        assertFalse(Codec.isValid(set.copy(value = 4), key))
        assertFalse(Codec.isValid(set.copy(seq = 10), key))
        assertFalse(Codec.isValid(set.copy(control = Control.VOLUME.id), key))
        // The same fields under a key from another code or another salt fail too.
        assertFalse(Codec.isValid(set, Crypto.deriveKey("1235", ByteArray(Crypto.SALT_BYTES) { it.toByte() })))
        assertFalse(Codec.isValid(set, Crypto.deriveKey("1234", ByteArray(Crypto.SALT_BYTES))))
        assertEquals(32, Crypto.hmac(ByteArray(0), byteArrayOf(1)).size)
    }

    @Test fun controlsKeysKindsAndFields() {
        assertEquals(listOf(Control.VOLUME, Control.PITCH, Control.KEY, Control.TEMPO, Control.BASS, Control.MID,
            Control.TREBLE, Control.DELAY, Control.DELAY_MULTIPLIER), Control.live(TrackKind.SONG, false))
        // DELAY is at index 7 without stems and at 11 with them, so stems add four controls ahead
        // of it.
        assertEquals(Control.DELAY, Control.live(TrackKind.SONG, true)[11])
        assertTrue(Control.KICK_BASS in Control.live(TrackKind.DRUM, true))
        assertFalse(Control.BASS in Control.live(TrackKind.DRUM, true))
        assertTrue(Control.live(TrackKind.NONE, true).isEmpty())
        assertTrue(Control.TEMPO.remoteMayChange(TrackKind.SONG))
        assertFalse(Control.TEMPO.remoteMayChange(TrackKind.LOOP))
        assertFalse(Control.TEMPO.remoteMayChange(TrackKind.DRUM))
        assertTrue(Control.VOLUME.remoteMayChange(TrackKind.DRUM))
        assertEquals(5, Control.PITCH.clamp(9))
        assertEquals(-26, Control.STEM_OTHER.clamp(-99))
        assertEquals(Control.KICK_LOWCUT, Control.fromId(0x10))
        assertNull(Control.fromId(0))

        assertEquals(55, KeyCodec.pack(7, 2, true))
        // Out-of-range inputs saturate: too high packs to MAX_PACKED, too low to 0.
        assertEquals(KeyCodec.MAX_PACKED, KeyCodec.pack(99, 9, true))
        assertEquals(0, KeyCodec.pack(-1, -1, false))
        val p = KeyCodec.pack(3, 1, false)
        assertEquals(Triple(3, 1, false), Triple(KeyCodec.key(p), KeyCodec.accidental(p), KeyCodec.minor(p)))
        assertEquals(2, KeyCodec.accidental(0x18))

        assertEquals(TrackKind.LOOP, TrackKind.fromId(2))
        // An unknown kind id falls back to NONE, while TextField.fromId and Control.fromId give
        // null.
        assertEquals(TrackKind.NONE, TrackKind.fromId(77))
        assertEquals(TextField.DEVICE_NAME, TextField.fromId(6))
        assertNull(TextField.fromId(0))
    }

    @Test fun setQueueSendsOneAtATimeRetriesThenFails() {
        // Each control is tried once and then resent every 100 ms, up to two more times. Seqs
        // start at 250.
        val q = SetQueue(repeatMs = 100, retries = 2)
        val seqs = SeqCounter(250)
        q.set(Control.VOLUME, 1)
        q.set(Control.PITCH, 2)
        assertEquals(Triple(Control.VOLUME, 1, 250), q.poll(0, seqs))
        // At 50 ms VOLUME is still in flight and not yet due to repeat, so nothing goes out, not
        // even PITCH.
        assertNull(q.poll(50, seqs))                       // single in flight
        // A resend draws a new seq, 251, so acks for either 250 or 251 must match.
        assertEquals(Triple(Control.VOLUME, 1, 251), q.poll(100, seqs))
        // A late ack for the first send still confirms it; an ack naming another control does not.
        assertNull(q.onAck(250, Control.PITCH.id))
        assertEquals(Control.VOLUME, q.onAck(250, Control.VOLUME.id))
        assertFalse(q.isPending(Control.VOLUME))

        // The ack freed the slot, so PITCH goes out at once at 100 ms.
        assertEquals(Control.PITCH, q.poll(100, seqs)!!.first)
        assertEquals(Control.PITCH, q.poll(200, seqs)!!.first)
        assertEquals(Control.PITCH, q.poll(300, seqs)!!.first)
        // Sends at 100, 200 and 300 ms are the first try and two retries; at 400 ms PITCH gives
        // up. It is reported once by takeFailed, which then empties.
        assertNull(q.poll(400, seqs))
        assertEquals(listOf(Control.PITCH), q.takeFailed())
        assertTrue(q.takeFailed().isEmpty())

        // A superseding value: the old value's ack leaves the new one pending.
        q.set(Control.MID, 1)
        val first = q.poll(500, seqs)!!.third
        q.set(Control.MID, 3)
        assertNull(q.onAck(first, Control.MID.id))
        // The new value goes out with the next seq, masked to 8 bits.
        assertEquals(Triple(Control.MID, 3, (first + 1) and 0xFF), q.poll(500, seqs))
    }

    @Test fun freshnessReplayGuardThrottleAndSeqs() {
        val f = Freshness(forgetMs = 1_000)
        assertTrue(f.accept(1, 250, 0))
        // 250 to 3 is 9 steps forward modulo 256, so it counts as newer.
        assertTrue(f.accept(1, 3, 10))                     // wrap-around
        assertFalse(f.accept(1, 3, 20))                    // replay
        assertFalse(f.accept(1, 250, 30))                  // stale
        assertTrue(f.accept(2, 0, 30))                     // keys apart
        // Key 1 last accepted at 10 ms; by 2,000 ms more than the 1,000 ms forget time has passed,
        // so its old seq is dropped.
        assertTrue(f.accept(1, 250, 2_000))                // forgotten after silence
        f.reset()
        assertTrue(f.accept(1, 100, 2_001))

        val g = ReplayGuard(windowMs = 1_000)
        assertTrue(g.firstTime(2, 5, 0))
        // Seq 261 within the window counts as a repeat of 5.
        assertFalse(g.firstTime(2, 5 + 256, 500))
        assertTrue(g.firstTime(3, 5, 500))
        // 1,001 ms is past the 1,000 ms window that began at 0.
        assertTrue(g.firstTime(2, 5, 1_001))
        // A sender past 256 packets within the window wraps its seq and is still heard; a recent replay is not.
        assertTrue((6..400).all { g.firstTime(2, it, 1_100) })
        assertFalse(g.firstTime(2, 399, 1_100))

        val t = ChangeThrottle(intervalMs = 300)
        t.offer(Control.VOLUME, 1)
        t.offer(Control.PITCH, 2)
        t.offer(Control.VOLUME, 3)
        // A second offer for VOLUME replaces its value but keeps its place ahead of PITCH.
        assertEquals(listOf(Control.VOLUME to 3, Control.PITCH to 2), t.due(1_000))
        t.offer(Control.VOLUME, 4)
        // The last emit was at 1,000 ms, so VOLUME 4 waits until 1,300 ms.
        assertTrue(t.due(1_200).isEmpty())
        assertTrue(t.hasPending())
        assertEquals(listOf(Control.VOLUME to 4), t.due(1_300))
        assertFalse(t.hasPending())

        val s = SeqCounter(254)
        // The counter wraps from 255 to 0.
        assertEquals(listOf(254, 255, 0), List(3) { s.next() })
    }

    @Test fun textIsSplitAtCharactersAndReassembled() {
        val text = "Grüße – €uro ✓ ok"
        val chunks = TextChunks.split(text, 4)
        assertTrue(chunks.all { it.size <= 4 })
        // Re-encoding a decoded chunk gives the same length only if no multibyte character was
        // split across chunks.
        for (c in chunks) assertEquals(String(c, Charsets.UTF_8).toByteArray().size, c.size)
        assertEquals(text, TextChunks.join(chunks))
        // Empty text still yields one empty chunk, so an empty field is still sent as one message.
        assertArrayEquals(ByteArray(0), TextChunks.split("", 4).single())

        val a = TextAssembler()
        // Seqs start at 254 and wrap to 0 partway through.
        val msgs = chunks.mapIndexed { i, c -> Message.Text(1, (254 + i) and 0xFF, TextField.SONG, i, chunks.size, c) }
        // Reversed and with its last element dropped, this sends every chunk except index 0, in
        // reverse order, so nothing completes.
        for (m in msgs.reversed().dropLast(1)) assertNull(a.add(m))
        // A chunk of a new transmission drops the old one's parts.
        assertNull(a.add(Message.Text(1, 40, TextField.SONG, 1, 2, "b".toByteArray())))
        // Seq 39 arriving after seq 40 still joins the same transmission, giving "ab".
        assertEquals("ab", a.add(Message.Text(1, 39, TextField.SONG, 0, 2, "a".toByteArray())))
        for (m in msgs.shuffled(java.util.Random(1)).dropLast(1)) assertNull(a.add(m))
        // The same seed repeats the same order, so the last chunk here is the one withheld above.
        assertEquals(text, a.add(msgs.shuffled(java.util.Random(1)).last()))
    }
}
