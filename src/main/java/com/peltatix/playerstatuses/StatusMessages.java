/*
 * Encodes and decodes the byte frames of one plugin message channel, where every frame starts with
 * a kind byte and a version byte followed by a kind-specific body. Each message kind pairs an
 * encoder, which builds bytes through the nested Writer, with a reader that walks a Reader and
 * returns null instead of throwing when the frame is truncated, carries another kind or version,
 * or fails a range check. peekKind inspects only the two header bytes, so a receiver can pick the
 * matching read method. Shared helpers lay out the status and projection bodies used by both
 * single-value and list messages. The constants bound list sizes, idle time and string length, so
 * decoders can reject oversized input.
 */
package com.peltatix.playerstatuses;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Wire format for PlayerStatuses custom payloads on {@value #CHANNEL}. */
public final class StatusMessages {
    public static final String NAMESPACE = "playerstatuses";
    public static final String PATH = "status";
    /**
     * Joins namespace and path with a colon into the channel identifier.
     */
    public static final String CHANNEL = NAMESPACE + ":" + PATH;

    /**
     * Kind bytes go in byte 0 of each frame, and each read method accepts only its own value.
     */
    public static final int UPDATE = 0x01;
    public static final int STATUSES = 0x02;
    public static final int PROJECTION_UPDATE = 0x03;
    public static final int PROJECTION_BROADCAST = 0x04;
    public static final int HOLO_INTERACT = 0x05;
    public static final int HOLO_EVENT = 0x06;
    /**
     * Written as byte 1; peekKind and every reader reject any other value.
     */
    public static final int VERSION = 1;
    /**
     * Enforced on both sides: statuses throws above it and readStatuses returns null.
     */
    public static final int MAX_ENTRIES = 256;
    public static final int MAX_PROJECTION_ENTRIES = 64;
    /**
     * Idle seconds are clamped to this bound both when writing and when reading.
     */
    public static final int MAX_IDLE_SECONDS = 604800;
    /**
     * Bounds the UTF-8 byte length Reader.str accepts for descriptors; Writer.str applies no such
     * bound.
     */
    private static final int MAX_STRING_BYTES = 128;

    private StatusMessages() {}

    /** Classifies an inbound channel payload without throwing (truncated frames read as -1). */
    public static int peekKind(byte[] data) {
        // For example {0x02, 0x01, ...} yields 2, while a null array, a single byte or a different
        // version yields -1; the kind itself is not checked against the known constants.
        return data == null || data.length < 2 || (data[1] & 0xFF) != VERSION ? -1 : data[0] & 0xFF;
    }

    /** One player's status. */
    public static final class Entry {
        private final UUID player;
        private final PlayerStatus status;
        public Entry(UUID player, PlayerStatus status) { this.player = player; this.status = status; }
        public UUID player() { return player; }
        public PlayerStatus status() { return status; }
        /**
         * Both fields are dereferenced here, so entries built with a null player or status would
         * throw on equals or hashCode.
         */
        @Override public boolean equals(Object o) { return o instanceof Entry e && e.player.equals(player) && e.status.equals(status); }
        @Override public int hashCode() { return player.hashCode() * 31 + status.hashCode(); }
        @Override public String toString() { return player + "=" + status; }
    }

    /** Encodes a client's self-status ({@code UPDATE}). */
    public static byte[] update(PlayerStatus status) {
        // Frame layout: kind, version, then activity id byte, flags byte and idle varInt.
        Writer w = new Writer();
        w.b(UPDATE).b(VERSION);
        writeStatus(w, status);
        return w.bytes();
    }

    /** The decoded status, or null for malformed or foreign-kind frames. */
    public static PlayerStatus readUpdate(byte[] data) {
        try {
            Reader r = new Reader(data);
            // The || short-circuits, so a wrong kind returns before the version byte is read;
            // bytes after the status are ignored.
            if (r.u8() != UPDATE || r.u8() != VERSION) return null;
            return readStatus(r);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // IllegalArgumentException also covers null data, an over-long varInt and a negative
            // idle time.
            return null;
        }
    }

    /** Encodes a snapshot patch ({@code STATUSES}); throws when there are more than {@code MAX_ENTRIES} entries. */
    public static byte[] statuses(List<Entry> entries) {
        // Checked before writing anything, so no frame is produced that readStatuses would reject;
        // statusesSplit handles longer lists.
        if (entries.size() > MAX_ENTRIES)
            throw new IllegalArgumentException("At most " + MAX_ENTRIES + " entries per message");
        Writer w = new Writer();
        // Each entry then takes 16 bytes of UUID, most significant half first, followed by its
        // status body.
        w.b(STATUSES).b(VERSION).varInt(entries.size());
        for (Entry e : entries) {
            w.l(e.player.getMostSignificantBits()).l(e.player.getLeastSignificantBits());
            writeStatus(w, e.status);
        }
        return w.bytes();
    }

    /** Splits the entries across as many {@link #statuses} messages as needed, at {@code <= MAX_ENTRIES} each. */
    public static List<byte[]> statusesSplit(List<Entry> entries) {
        List<byte[]> out = new ArrayList<>();
        // For example 600 entries give slices 0–255, 256–511 and 512–599, so three frames; an
        // empty list gives no frames at all.
        for (int i = 0; i < entries.size(); i += MAX_ENTRIES)
            out.add(statuses(entries.subList(i, Math.min(entries.size(), i + MAX_ENTRIES))));
        return out;
    }

    /** The decoded entries, or null for malformed or foreign-kind frames. */
    public static List<Entry> readStatuses(byte[] data) {
        try {
            Reader r = new Reader(data);
            if (r.u8() != STATUSES || r.u8() != VERSION) return null;
            int n = r.varInt();
            // A varInt whose fifth byte sets bit 31 decodes negative; it is rejected here along
            // with counts over the cap, before the list is allocated.
            if (n < 0 || n > MAX_ENTRIES) return null;
            List<Entry> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                UUID id = new UUID(r.l(), r.l());
                out.add(new Entry(id, readStatus(r)));
            }
            // The returned list is read-only.
            return Collections.unmodifiableList(out);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void writeStatus(Writer w, PlayerStatus s) {
        // Writer.b keeps only the low 8 bits of the activity id and flags.
        w.b(s.activity().id()).b(s.flags()).varInt(Math.min(MAX_IDLE_SECONDS, s.idleSeconds()));
    }

    private static PlayerStatus readStatus(Reader r) {
        Activity activity = Activity.byId(r.u8());
        int flags = r.u8();
        int idle = r.varInt();
        // Turns a negative varInt into an exception that the callers' catch maps to null.
        if (idle < 0) {
            throw new IllegalArgumentException("negative idle time");
        }
        // Clamping again on read keeps values from a peer at or below MAX_IDLE_SECONDS even if it
        // skipped the write-side clamp.
        return new PlayerStatus(activity, flags, Math.min(MAX_IDLE_SECONDS, idle));
    }

    /** One player's hologram projection; a null projection is stored as {@code Projection.EMPTY}. */
    public static final class ProjectionEntry {
        private final UUID player;
        private final HoloState.Projection projection;

        public ProjectionEntry(UUID player, HoloState.Projection projection) {
            this.player = player;
            // Normalising null here lets writeProjection, equals and hashCode use the projection
            // without null checks.
            this.projection = projection == null ? HoloState.Projection.EMPTY : projection;
        }

        public UUID player() { return player; }
        public HoloState.Projection projection() { return projection; }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectionEntry e && e.player.equals(player) && e.projection.equals(projection);
        }

        @Override
        public int hashCode() { return player.hashCode() * 31 + projection.hashCode(); }
    }

    /** Encodes a client's hologram projection ({@code PROJECTION_UPDATE}); readers accept at most 54 slots. */
    public static byte[] projectionUpdate(HoloState.Projection projection) {
        // Null is sent as the empty projection, so the reader never sees a missing body.
        HoloState.Projection p = projection == null ? HoloState.Projection.EMPTY : projection;
        Writer w = new Writer();
        w.b(PROJECTION_UPDATE).b(VERSION);
        writeProjection(w, p);
        return w.bytes();
    }

    /** The decoded projection, or null for malformed or foreign-kind frames. */
    public static HoloState.Projection readProjectionUpdate(byte[] data) {
        try {
            Reader r = new Reader(data);
            if (r.u8() != PROJECTION_UPDATE || r.u8() != VERSION) return null;
            return readProjection(r);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Encodes a projection patch ({@code PROJECTION_BROADCAST}); throws when there are more than {@code MAX_PROJECTION_ENTRIES} entries. */
    public static byte[] projectionBroadcast(List<ProjectionEntry> entries) {
        // Checked before writing, mirroring statuses, so no frame is produced that
        // readProjectionBroadcast would reject.
        if (entries.size() > MAX_PROJECTION_ENTRIES)
            throw new IllegalArgumentException("At most " + MAX_PROJECTION_ENTRIES + " projection entries per message");
        Writer w = new Writer();
        w.b(PROJECTION_BROADCAST).b(VERSION).varInt(entries.size());
        for (ProjectionEntry e : entries) {
            w.l(e.player.getMostSignificantBits()).l(e.player.getLeastSignificantBits());
            writeProjection(w, e.projection);
        }
        return w.bytes();
    }

    /** Splits the entries across as many {@link #projectionBroadcast} messages as needed, at {@code <= MAX_PROJECTION_ENTRIES} each. */
    public static List<byte[]> projectionBroadcastSplit(List<ProjectionEntry> entries) {
        List<byte[]> out = new ArrayList<>();
        // For example 130 entries give frames of 64, 64 and 2 entries.
        for (int i = 0; i < entries.size(); i += MAX_PROJECTION_ENTRIES)
            out.add(projectionBroadcast(entries.subList(i, Math.min(entries.size(), i + MAX_PROJECTION_ENTRIES))));
        return out;
    }

    /** The decoded entries, or null for malformed or foreign-kind frames. */
    public static List<ProjectionEntry> readProjectionBroadcast(byte[] data) {
        try {
            Reader r = new Reader(data);
            if (r.u8() != PROJECTION_BROADCAST || r.u8() != VERSION) return null;
            int n = r.varInt();
            // Rejects negative or oversized counts before allocating, as readStatuses does.
            if (n < 0 || n > MAX_PROJECTION_ENTRIES) return null;
            List<ProjectionEntry> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                UUID id = new UUID(r.l(), r.l());
                out.add(new ProjectionEntry(id, readProjection(r)));
            }
            return Collections.unmodifiableList(out);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes a hologram interaction ({@code HOLO_INTERACT}), including the
     * ghost-item descriptor.
     */
    public static byte[] holoInteract(HoloState.Interact interact) {
        Writer w = new Writer();
        // Layout: kind, version, 16-byte target UUID, action byte, slot byte, then a varInt length
        // and UTF-8 descriptor; a null descriptor is sent as the empty string.
        w.b(HOLO_INTERACT).b(VERSION)
                .l(interact.target().getMostSignificantBits())
                .l(interact.target().getLeastSignificantBits())
                .b(interact.action().id())
                .b(encodeSlot(interact.slotIndex()))
                .str(interact.ghostItemDescId());
        return w.bytes();
    }

    /** The decoded interaction, or null for malformed or foreign-kind frames. */
    public static HoloState.Interact readHoloInteract(byte[] data) {
        try {
            Reader r = new Reader(data);
            if (r.u8() != HOLO_INTERACT || r.u8() != VERSION) return null;
            UUID target = new UUID(r.l(), r.l());
            HoloState.Action action = HoloState.Action.byId(r.u8());
            int slot = decodeSlot(r.u8());
            // The whole body is read before validating, so truncation is caught first; an action
            // lookup that yields null or a slot failing isValidSlotIndex then rejects the frame.
            String ghostDesc = r.str(MAX_STRING_BYTES);
            if (action == null || !HoloState.isValidSlotIndex(slot)) return null;
            return new HoloState.Interact(target, action, slot, ghostDesc);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Encodes a hologram event ({@code HOLO_EVENT}). The event's time is not
     * carried: the receiver supplies it on decode ({@link #readHoloEvent}).
     */
    public static byte[] holoEvent(HoloState.Event event) {
        Writer w = new Writer();
        // Same layout as holoInteract with the sender UUID placed before the target, and no
        // timestamp.
        w.b(HOLO_EVENT).b(VERSION)
                .l(event.sender().getMostSignificantBits())
                .l(event.sender().getLeastSignificantBits())
                .l(event.target().getMostSignificantBits())
                .l(event.target().getLeastSignificantBits())
                .b(event.action().id())
                .b(encodeSlot(event.slotIndex()))
                .str(event.ghostItemDescId());
        return w.bytes();
    }

    /** The decoded event stamped with {@code now}, or null for malformed or foreign-kind frames. */
    public static HoloState.Event readHoloEvent(byte[] data, long now) {
        try {
            Reader r = new Reader(data);
            if (r.u8() != HOLO_EVENT || r.u8() != VERSION) return null;
            UUID sender = new UUID(r.l(), r.l());
            UUID target = new UUID(r.l(), r.l());
            HoloState.Action action = HoloState.Action.byId(r.u8());
            int slot = decodeSlot(r.u8());
            String ghostDesc = r.str(MAX_STRING_BYTES);
            if (action == null || !HoloState.isValidSlotIndex(slot)) return null;
            // The time comes from the caller, so the event is stamped with the receiver's clock.
            return new HoloState.Event(sender, target, action, slot, ghostDesc, now);
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            return null;
        }
    }

    private static int encodeSlot(int slotIndex) {
        // Any negative index means no slot and becomes the 0xFF marker; other indexes cap at 0xFE
        // so they cannot collide with it, e.g. 300 becomes 254 and -5 becomes 255.
        return slotIndex < 0 ? 0xFF : Math.min(0xFE, slotIndex);
    }

    private static int decodeSlot(int raw) {
        // Only 0xFF maps back to -1; 0 to 254 pass through unchanged.
        return raw == 0xFF ? -1 : raw;
    }

    private static void writeProjection(Writer w, HoloState.Projection p) {
        // Body layout: layout byte, slot count byte, ceil(count/2) packed slot bytes, then cursor
        // U, cursor V, pulse, progress and aux, one byte each.
        w.b(p.layout().id());
        int count = p.slotCount();
        // Written as a single byte, but readProjection rejects counts above 54.
        w.b(count);
        for (int i = 0; i < count; i += 2) {
            // Two 4-bit states per byte, the even index in the low nibble and the odd in the high;
            // an odd count pads the last high nibble with 0. States 3 and 9 pack to 0x93.
            int lo = p.slotState(i) & 0x0F;
            int hi = (i + 1 < count ? p.slotState(i + 1) : 0) & 0x0F;
            w.b(lo | (hi << 4));
        }
        // Cursor fractions are scaled to 0–250 steps, e.g. 0.5 becomes 125; Writer.b keeps only
        // the low 8 bits of the rounded value.
        w.b(Math.round(p.cursorU() * 250f));
        w.b(Math.round(p.cursorV() * 250f));
        // Pulse, progress and aux likewise keep only their low 8 bits.
        w.b(p.pulseSeq());
        w.b(p.progress());
        w.b(p.aux());
    }

    private static HoloState.Projection readProjection(Reader r) {
        HoloState.LayoutKind layout = HoloState.LayoutKind.byId(r.u8());
        int count = r.u8();
        // u8 never returns a negative value, so in practice only the upper bound of 54 can reject
        // here.
        if (count < 0 || count > 54) throw new IllegalArgumentException("bad slot count");
        byte[] slots = new byte[count];
        // Mirrors the nibble packing in writeProjection; a count of 5 reads three bytes and
        // discards the last high nibble.
        for (int i = 0; i < count; i += 2) {
            int packed = r.u8();
            // Each nibble passes through sanitizeSlotState before being stored as a byte.
            slots[i] = (byte) HoloState.sanitizeSlotState(packed & 0x0F);
            if (i + 1 < count) slots[i + 1] = (byte) HoloState.sanitizeSlotState((packed >>> 4) & 0x0F);
        }
        // Bytes above 250 clamp to 1.0, so the fraction stays within 0–1; 125 decodes to 0.5.
        float cu = Math.min(250, r.u8()) / 250f;
        float cv = Math.min(250, r.u8()) / 250f;
        int pulse = r.u8();
        int progress = r.u8();
        int aux = r.u8();
        return new HoloState.Projection(layout, slots, cu, cv, pulse, progress, aux);
    }

    static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(32);
        /**
         * Masking lets callers pass int values directly and writes exactly one byte.
         */
        Writer b(int v) { out.write(v & 0xFF); return this; }
        /**
         * Writes eight bytes, most significant first (big-endian).
         */
        Writer l(long v) { for (int i = 56; i >= 0; i -= 8) out.write((int) (v >>> i) & 0xFF); return this; }
        Writer varInt(int v) {
            // Seven bits per byte, low group first, with the high bit set on every byte but the
            // last; the unsigned shift makes negative values take five bytes. For example 300
            // encodes as 0xAC 0x02.
            for (; (v & ~0x7F) != 0; v >>>= 7) out.write((v & 0x7F) | 0x80);
            out.write(v); return this;
        }
        Writer str(String s) {
            // The length prefix counts UTF-8 bytes, not characters.
            byte[] utf = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            varInt(utf.length);
            out.write(utf, 0, utf.length);
            return this;
        }
        byte[] bytes() { return out.toByteArray(); }
    }

    /** All reads bounds-checked; throws {@link IndexOutOfBoundsException} on truncation. */
    static final class Reader {
        private final byte[] data;
        /**
         * Starts at 0 and only moves forward, so each Reader decodes a single pass over one frame.
         */
        private int pos;
        Reader(byte[] data) {
            if (data == null) throw new IllegalArgumentException("no data");
            this.data = data;
        }
        int u8() {
            if (pos >= data.length) throw new IndexOutOfBoundsException("end of message");
            return data[pos++] & 0xFF;
        }
        long l() {
            long v = 0;
            // Reassembles eight bytes big-endian, matching Writer.l.
            for (int i = 0; i < 8; i++) v = (v << 8) | u8();
            return v;
        }
        int varInt() {
            int v = 0;
            // Reads at most five bytes, and the fifth byte's bits above bit 3 shift past 32 bits
            // and are lost. 0xAC 0x02 decodes as 44 | 2 << 7 = 300, and a fifth byte that still
            // has its high bit set throws.
            for (int shift = 0; shift < 35; shift += 7) {
                int b = u8();
                v |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return v;
            }
            throw new IllegalArgumentException("VarInt too long");
        }
        String str(int maxBytes) {
            int len = varInt();
            // The length is checked against the caller's cap and the remaining bytes before
            // decoding; malformed UTF-8 is replaced rather than rejected by the String
            // constructor.
            if (len < 0 || len > maxBytes || pos + len > data.length)
                throw new IllegalArgumentException("bad string length");
            String s = new String(data, pos, len, StandardCharsets.UTF_8);
            pos += len;
            return s;
        }
    }
}
