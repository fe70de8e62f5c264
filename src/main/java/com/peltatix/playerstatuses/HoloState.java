/*
 * Defines the hologram data that is packed, received and broadcast: layout ids, slot-state codes,
 * a Projection snapshot of a focused screen, and the Interact request and Event broadcast for
 * ghost-item actions. Every constructor passes its inputs through the static sanitizers here (slot
 * states, 0..1 clamps, byte clamps, slot-index check, desc-id filter), so each instance holds only
 * in-range values whatever it was given. Layouts and actions travel as small integer ids and are
 * read back with byId, which never throws. Projection is immutable and adds
 * meaningfullyDiffersFrom, a looser comparison that ignores small cursor jitter.
 */
package com.peltatix.playerstatuses;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Shared hologram contract: layout ids, slot states, the packed {@link Projection} payload, the
 * ghost {@link Interact} request and its {@link Event} broadcast.
 */
public final class HoloState {

    /**
     * Not instantiable; only the static helpers and nested types are used.
     */
    private HoloState() {
    }

    /** Maximum number of slot states carried by a projection. */
    public static final int MAX_SLOTS = 54;

    /** Slot index of the AFK call button. */
    public static final int AFK_CALL_BUTTON_SLOT = 60;

    /** Slot states. */
    public static final int SLOT_EMPTY = 0;
    public static final int SLOT_COMMON = 1;
    public static final int SLOT_UNCOMMON = 2;
    public static final int SLOT_ENCHANTED = 3;
    /**
     * sanitizeSlotState treats every value above SLOT_FULL_STACK as unknown, so a new state
     * numbered 5 or higher would be read back as SLOT_COMMON unless that bound is raised too.
     */
    public static final int SLOT_FULL_STACK = 4;

    /** Maximum length of a ghost item description id. */
    public static final int MAX_GHOST_DESC_LEN = 64;

    // =====================================================================================
    // SPATIAL LAYOUT CLASSES. A NONE class means "draw no holo".
    // =====================================================================================

    /**
     * Representation classes for the focused display. New ids must be appended and never
     * renumbered.
     */
    public enum LayoutKind {
        /** No representation. */
        NONE(0),
        /** Player inventory. */
        INVENTORY(1),
        /** Generic 27-slot container. */
        CONTAINER_27(2),
        /** Generic 54-slot container. */
        CONTAINER_54(3),
        /** Crafting/workbench. */
        CRAFTING(4),
        /** Furnace-like screens. */
        FURNACE(5),
        /** Enchanting. */
        ENCHANTING(6),
        /** Anvil. */
        ANVIL(7),
        /** Trading. */
        TRADING(8),
        /** Chat/command keyboard. */
        TYPING(9),
        /** Book. */
        BOOK(10),
        /** Sign editor. */
        SIGN(11),
        /** Map screen. */
        MAP(12),
        /** AFK/idle card. */
        IDLE_CARD(13),
        /** Generic screen without a more precise layout. */
        GENERIC_PANEL(14);

        /**
         * The stable wire id, independent of ordinal(), so reordering constants does not change
         * what is sent.
         */
        private final int id;

        LayoutKind(final int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        public boolean isNone() {
            return this == NONE;
        }

        /**
         * Lookup table indexed by id; every id must stay below 32, or the static block below
         * throws while filling it and the enum fails to initialize. The block must stay after this
         * declaration so the array exists when it runs.
         */
        private static final LayoutKind[] BY_ID = new LayoutKind[32];

        static {
            // Ids with no constant leave null gaps in the table; byId turns those into
            // GENERIC_PANEL.
            for (LayoutKind layoutKind : values()) {
                BY_ID[layoutKind.id] = layoutKind;
            }
        }

        /** Unknown ids fall back to GENERIC_PANEL. */
        public static LayoutKind byId(final int id) {
            // Any unknown id draws a generic panel rather than nothing: byId(-1), byId(40) and
            // byId(20), an unused gap, all return GENERIC_PANEL, so only id 0 yields NONE.
            if (id < 0 || id >= BY_ID.length) {
                return GENERIC_PANEL;
            }
            final LayoutKind layoutKind = BY_ID[id];
            return layoutKind == null ? GENERIC_PANEL : layoutKind;
        }

        /**
         * Default layout for a status:
         * - INVENTORY -> INVENTORY ; CRAFTING -> CRAFTING ; CONTAINER -> CONTAINER_27
         * - FURNACE -> FURNACE ; ENCHANTING -> ENCHANTING ; ANVIL -> ANVIL
         * - TRADING -> TRADING ; CHAT/TYPING/COMMAND -> TYPING ; BOOK -> BOOK ; SIGN -> SIGN
         * - MAP -> MAP
         * - PAUSE/SETTINGS/ADVANCEMENTS/BUSY/LOADING -> IDLE_CARD (+AFK) or GENERIC_PANEL
         * - otherwise: AFK -> IDLE_CARD, UNFOCUSED -> GENERIC_PANEL, else NONE
         */
        public static LayoutKind defaultFor(final PlayerStatus s) {
            // A missing status means no hologram at all.
            if (s == null) {
                return NONE;
            }
            // activity() is never null for a PlayerStatus, because its constructor maps null to
            // Activity.NONE, so this switch does not throw on it.
            switch (s.activity()) {
                case INVENTORY:
                    return INVENTORY;
                case CRAFTING:
                    return CRAFTING;
                case FURNACE:
                    return FURNACE;
                case ENCHANTING:
                    return ENCHANTING;
                case ANVIL:
                    return ANVIL;
                case TRADING:
                    return TRADING;
                case CHAT:
                case TYPING:
                case COMMAND:
                    return TYPING;
                case BOOK:
                    return BOOK;
                case SIGN:
                    return SIGN;
                case MAP:
                    return MAP;
                case PAUSE:
                case SETTINGS:
                case ADVANCEMENTS:
                case BUSY:
                case LOADING:
                    // These screens always get a visible card: IDLE_CARD when AFK is set,
                    // otherwise GENERIC_PANEL, never NONE.
                    return s.has(StatusFlag.AFK) ? IDLE_CARD : GENERIC_PANEL;
                case CONTAINER:
                    return CONTAINER_27;
                // Reached for Activity.NONE and any activity not listed above. AFK is checked
                // before UNFOCUSED, so a status with both flags gets IDLE_CARD.
                default:
                    if (s.has(StatusFlag.AFK)) {
                        return IDLE_CARD;
                    }
                    if (s.has(StatusFlag.UNFOCUSED)) {
                        return GENERIC_PANEL;
                    }
                    return NONE;
            }
        }
    }

    // =====================================================================================
    // GHOST-ITEM INTERACTION ACTIONS
    // =====================================================================================

    /** Stable ids — never renumber; append only. */
    public enum Action {
        /**
         * Ids start at 1, so 0 is never a valid action.
         */
        PING_SLOT(1),
        KNOCK_AFK(2);

        private final int id;

        Action(final int id) {
            this.id = id;
        }

        public int id() {
            return id;
        }

        /**
         * Returns null for any unknown id, including 0. Callers must check, because the Interact
         * and Event constructors reject a null action with NullPointerException.
         */
        public static Action byId(final int id) {
            if (id == PING_SLOT.id) {
                return PING_SLOT;
            }
            if (id == KNOCK_AFK.id) {
                return KNOCK_AFK;
            }
            return null;
        }
    }

    /** Slot-state byte: non-positive -> empty, unknown values -> common. */
    public static int sanitizeSlotState(final int state) {
        // Negative and zero become SLOT_EMPTY, 1..4 pass through, and anything larger becomes
        // SLOT_COMMON: 3 stays 3, 7 becomes 1, and an unsigned byte of 200 becomes 1.
        if (state <= SLOT_EMPTY) {
            return SLOT_EMPTY;
        }
        return (state > SLOT_FULL_STACK) ? SLOT_COMMON : state;
    }

    /** Clamps to [0, 1]; NaN and infinities become the center 0.5. */
    public static float clamp01(final float v) {
        // The NaN test is needed because Math.max and Math.min return NaN when given NaN. Finite
        // values are clamped, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0; Math.max also turns -0.0
        // into 0.0, which matters to the Float.compare checks in Projection.equals.
        if (!Float.isNaN(v) && !Float.isInfinite(v)) {
            return Math.max(0.0F, Math.min(1.0F, v));
        }
        return 0.5F;
    }

    /**
     * Saturates rather than wraps: 300 becomes 255 and -5 becomes 0.
     */
    public static int clampByte(final int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Valid slot ids: -1 (cursor), 0..MAX_SLOTS-1, and the call-button slot. */
    public static boolean isValidSlotIndex(final int i) {
        // Accepts -1, 0..53 and 60; 54..59 and everything else are rejected, and Interact and
        // Event store a rejected index as -1.
        return i == -1
                || (i >= 0 && i < MAX_SLOTS)
                || i == HoloState.AFK_CALL_BUTTON_SLOT;
    }

    /**
     * Sanitize a received desc id: only [a-z0-9._-:/], at most MAX_GHOST_DESC_LEN characters kept;
     * any other character -> "".
     */
    public static String sanitizeDescId(final String raw) {
        // The input is cut to 64 characters before checking, so characters past that point are
        // dropped rather than causing rejection. Any disallowed character in the kept part,
        // uppercase included, empties the whole result: "minecraft:stone" is kept and "Stone"
        // gives "". The result is never null, which the equals methods of Interact and Event
        // depend on.
        if (raw != null && !raw.isEmpty()) {
            final int limit = Math.min(raw.length(), MAX_GHOST_DESC_LEN);
            final StringBuilder sb = new StringBuilder(limit);
            for (int i = 0; i < limit; i++) {
                final char c = raw.charAt(i);
                final boolean ok = c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.' || c == '_'
                        || c == '-' || c == ':' || c == '/';
                if (!ok) {
                    return "";
                }
                sb.append(c);
            }
            return sb.toString();
        }
        return "";
    }

    // =====================================================================================
    // PROJECTION PAYLOAD
    // =====================================================================================

    /** Packed screen projection: layout, slot states, cursor position, pulse/progress/aux bytes. */
    public static final class Projection {
        /**
         * Shared placeholder: no layout, no slots, cursor centered; the constructor leaves these
         * values unchanged.
         */
        public static final Projection EMPTY = new Projection(LayoutKind.NONE, new byte[0], 0.5F, 0.5F, 0, 0, 0);

        /**
         * All fields are set once, from sanitized input, and never change, so instances can be
         * shared.
         */
        private final LayoutKind layout;
        private final byte[] slots;
        private final float cursorU;
        private final float cursorV;
        private final int pulseSeq;
        private final int progress;
        private final int aux;

        public Projection(final LayoutKind layout, final byte[] slots, final float cursorU, final float cursorV,
                final int pulseSeq, final int progress, final int aux) {
            this.layout = layout == null ? LayoutKind.NONE : layout;
            // sanitizeSlots always builds a new array (or an empty one), so later changes to the
            // caller's array do not reach this projection.
            this.slots = sanitizeSlots(slots);
            this.cursorU = HoloState.clamp01(cursorU);
            this.cursorV = HoloState.clamp01(cursorV);
            // pulseSeq wraps modulo 256 instead of clamping, so an ever-growing counter keeps
            // changing: 257 becomes 1 and -1 becomes 255. Progress and aux saturate at 0 and 255
            // instead.
            this.pulseSeq = pulseSeq & 0xff;
            this.progress = HoloState.clampByte(progress);
            this.aux = HoloState.clampByte(aux);
        }

        /** Copies at most MAX_SLOTS entries, each sanitized to a known slot state. */
        private static byte[] sanitizeSlots(final byte[] raw) {
            // Null and empty input both give an empty array; longer input is cut to MAX_SLOTS,
            // e.g. 60 entries keep the first 54.
            if (raw != null && raw.length != 0) {
                final int len = Math.min(raw.length, MAX_SLOTS);
                final byte[] copy = new byte[len];
                for (int i = 0; i < len; i++) {
                    // Each byte is read as unsigned, so (byte) -1 is 255 and becomes SLOT_COMMON,
                    // not SLOT_EMPTY.
                    copy[i] = (byte) HoloState.sanitizeSlotState(raw[i] & 0xff);
                }
                return copy;
            }
            return new byte[0];
        }

        public LayoutKind layout() {
            return this.layout;
        }

        public int slotCount() {
            return this.slots.length;
        }

        /**
         * Indexes outside the stored slots read as SLOT_EMPTY, e.g. index 10 on a 9-slot
         * projection.
         */
        public int slotState(final int index) {
            if (index >= 0 && index < this.slots.length) {
                return this.slots[index] & 0xff;
            }
            return SLOT_EMPTY;
        }

        /**
         * Returns a copy, so callers cannot change the projection's own array.
         */
        public byte[] slotsCopy() {
            return Arrays.copyOf(this.slots, this.slots.length);
        }

        public float cursorU() {
            return this.cursorU;
        }

        public float cursorV() {
            return this.cursorV;
        }

        public int pulseSeq() {
            return this.pulseSeq;
        }

        public int progress() {
            return this.progress;
        }

        public int aux() {
            return this.aux;
        }

        public boolean isNone() {
            return this.layout == LayoutKind.NONE;
        }

        /**
         * Reuses this instance when there are no slots to drop; otherwise the other fields are
         * copied unchanged.
         */
        public Projection withoutSlots() {
            if (this.slots.length == 0) {
                return this;
            }
            return new Projection(this.layout, new byte[0], this.cursorU, this.cursorV, this.pulseSeq,
                    this.progress, this.aux);
        }

        /**
         * The slots are copied again by the constructor, and the new cursor values are clamped
         * like any input.
         */
        public Projection withCursor(final float newU, final float newV) {
            return new Projection(this.layout, this.slots, newU, newV, this.pulseSeq, this.progress, this.aux);
        }

        /** Like equals, but cursor moves of at most 0.025 on both axes are ignored. */
        public boolean meaningfullyDiffersFrom(final Projection other) {
            // Any change besides the cursor counts. With everything else equal, only a move of
            // more than 0.025 on either axis counts: U going from 0.50 to 0.52 does not, from 0.50
            // to 0.53 does.
            if (other == null) {
                return true;
            }
            if (this.layout == other.layout && this.pulseSeq == other.pulseSeq && this.progress == other.progress
                    && this.aux == other.aux && Arrays.equals(this.slots, other.slots)) {
                return Math.abs(this.cursorU - other.cursorU) > 0.025F
                        || Math.abs(this.cursorV - other.cursorV) > 0.025F;
            }
            return true;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Projection)) {
                return false;
            }
            final Projection other = (Projection) obj;
            // Float.compare gives exact equality; NaN cannot occur because the constructor clamps
            // both cursor values.
            return this.layout == other.layout
                    && Float.compare(other.cursorU, this.cursorU) == 0
                    && Float.compare(other.cursorV, this.cursorV) == 0
                    && this.pulseSeq == other.pulseSeq
                    && this.progress == other.progress
                    && this.aux == other.aux
                    && Arrays.equals(this.slots, other.slots);
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the floats, which keeps this consistent with the Float.compare
            // checks in equals. The slots are hashed apart by content, since Objects.hash would
            // hash a byte array by identity.
            int result = Objects.hash(this.layout, this.cursorU, this.cursorV, this.pulseSeq, this.progress,
                    this.aux);
            result = 31 * result + Arrays.hashCode(this.slots);
            return result;
        }
    }

    // =====================================================================================
    // GHOST INTERACTION REQUEST AND BROADCAST
    // =====================================================================================

    /** A ghost interaction request aimed at a target player. */
    public static final class Interact {
        private final UUID target;
        private final Action action;
        private final int slotIndex;
        private final String ghostItemDescId;

        public Interact(final UUID target, final Action action, final int slotIndex, final String ghostItemDescId) {
            // A null target or action throws NullPointerException naming the argument.
            this.target = Objects.requireNonNull(target, "target");
            this.action = Objects.requireNonNull(action, "action");
            // An invalid index is stored as -1, the cursor slot, so 57 and -1 both read back as
            // -1.
            this.slotIndex = HoloState.isValidSlotIndex(slotIndex) ? slotIndex : -1;
            this.ghostItemDescId = HoloState.sanitizeDescId(ghostItemDescId);
        }

        public UUID target() {
            return this.target;
        }

        public Action action() {
            return this.action;
        }

        public int slotIndex() {
            return this.slotIndex;
        }

        public String ghostItemDescId() {
            return this.ghostItemDescId;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Interact)) {
                return false;
            }
            final Interact other = (Interact) obj;
            // ghostItemDescId.equals can be called directly because sanitizeDescId never returns
            // null.
            return this.slotIndex == other.slotIndex
                    && this.target.equals(other.target)
                    && this.action == other.action
                    && this.ghostItemDescId.equals(other.ghostItemDescId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.target, this.action, this.slotIndex, this.ghostItemDescId);
        }
    }

    /** A ghost interaction as broadcast, with its sender and creation time. */
    public static final class Event {
        private final UUID sender;
        private final UUID target;
        private final Action action;
        private final int slotIndex;
        private final String ghostItemDescId;
        private final long createdAtMs;

        public Event(final UUID sender, final UUID target, final Action action, final int slotIndex,
                final String ghostItemDescId, final long createdAtMs) {
            this.sender = Objects.requireNonNull(sender, "sender");
            this.target = Objects.requireNonNull(target, "target");
            this.action = Objects.requireNonNull(action, "action");
            // Same index and desc-id sanitizing as Interact, so an Event built from a request's
            // fields carries the same values.
            this.slotIndex = HoloState.isValidSlotIndex(slotIndex) ? slotIndex : -1;
            this.ghostItemDescId = HoloState.sanitizeDescId(ghostItemDescId);
            // Stored as given; it takes part in equals and hashCode, so two otherwise identical
            // broadcasts created at different times are not equal.
            this.createdAtMs = createdAtMs;
        }

        public UUID sender() {
            return this.sender;
        }

        public UUID target() {
            return this.target;
        }

        public Action action() {
            return this.action;
        }

        public int slotIndex() {
            return this.slotIndex;
        }

        public String ghostItemDescId() {
            return this.ghostItemDescId;
        }

        public long createdAtMs() {
            return this.createdAtMs;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Event)) {
                return false;
            }
            final Event other = (Event) obj;
            return this.slotIndex == other.slotIndex
                    && this.createdAtMs == other.createdAtMs
                    && this.sender.equals(other.sender)
                    && this.target.equals(other.target)
                    && this.action == other.action
                    && this.ghostItemDescId.equals(other.ghostItemDescId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.sender, this.target, this.action, this.slotIndex, this.ghostItemDescId,
                    this.createdAtMs);
        }
    }

}
