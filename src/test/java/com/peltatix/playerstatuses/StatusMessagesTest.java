/*
 * Round-trips each message kind through the StatusMessages writers and readers. It then feeds the
 * readers truncated, mislabelled, wrong-version and out-of-range frames and expects null rather
 * than an exception. Every frame starts with a kind byte and a version byte, which peekKind
 * inspects without decoding the rest. The last test covers the limits: idle time is capped on the
 * wire, and long lists must be cut into several frames by the split helpers.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatusMessagesTest {

    private static final UUID A = new UUID(1, 2);
    private static final UUID B = new UUID(3, 4);

    @Test
    void everyKindIsWrittenAndReadBack() {
        PlayerStatus inventoryAfkMic = new PlayerStatus(Activity.INVENTORY,
                StatusFlag.AFK.bit() | StatusFlag.MIC_OFF.bit(), 300);
        byte[] update = StatusMessages.update(inventoryAfkMic);
        // Kind 1 and version 1 come first, then a byte each for activity and flags, then 300 as a
        // 7-bit varint: 300 & 0x7F = 0x2C plus the continuation bit gives 0xAC, and 300 >> 7 = 2
        // gives the final 0x02.
        assertArrayEquals(new byte[] {1, 1, 10, 5, (byte) 0xAC, 0x02}, update);
        assertEquals(inventoryAfkMic, StatusMessages.readUpdate(update));

        List<StatusMessages.Entry> entries = List.of(new StatusMessages.Entry(A, inventoryAfkMic),
                new StatusMessages.Entry(B, PlayerStatus.NONE));
        assertEquals(entries, StatusMessages.readStatuses(StatusMessages.statuses(entries)));

        HoloState.Projection chest = new HoloState.Projection(HoloState.LayoutKind.CONTAINER_27,
                new byte[] {0, 1, 2, 3, 4}, .2f, 1f, 7, 40, 3);
        assertEquals(chest, StatusMessages.readProjectionUpdate(StatusMessages.projectionUpdate(chest)));
        List<StatusMessages.ProjectionEntry> projections = List.of(new StatusMessages.ProjectionEntry(A, chest),
                new StatusMessages.ProjectionEntry(B, HoloState.Projection.EMPTY));
        assertEquals(projections,
                StatusMessages.readProjectionBroadcast(StatusMessages.projectionBroadcast(projections)));

        HoloState.Interact ping = new HoloState.Interact(B, HoloState.Action.PING_SLOT, 12, "minecraft:stone");
        assertEquals(ping, StatusMessages.readHoloInteract(StatusMessages.holoInteract(ping)));
        HoloState.Event knock = new HoloState.Event(A, B, HoloState.Action.KNOCK_AFK, -1, "", 0L);
        // The sender's time is not carried, because the reader stamps the event with the arrival
        // time it is given, so 0 becomes 99.
        assertEquals(new HoloState.Event(A, B, HoloState.Action.KNOCK_AFK, -1, "", 99L),
                StatusMessages.readHoloEvent(StatusMessages.holoEvent(knock), 99L), "stamped on arrival");

        // For a well-formed frame peekKind returns the first byte, which is the kind each reader
        // checks.
        for (byte[] frame : List.of(update, StatusMessages.projectionUpdate(chest), StatusMessages.holoEvent(knock))) {
            assertEquals(frame[0], StatusMessages.peekKind(frame));
        }
    }

    @Test
    void brokenForeignOrOversizedFramesReadAsNull() {
        byte[] update = StatusMessages.update(PlayerStatus.of(Activity.CHAT));
        byte[] statuses = StatusMessages.statuses(List.of(new StatusMessages.Entry(A, PlayerStatus.of(Activity.CHAT))));
        byte[] interact = StatusMessages.holoInteract(new HoloState.Interact(B, HoloState.Action.PING_SLOT, 1, "a"));

        // Three bytes keep the kind, version and first status byte but lose the rest of the
        // status.
        assertNull(StatusMessages.readUpdate(Arrays.copyOf(update, 3)));
        assertNull(StatusMessages.readStatuses(Arrays.copyOf(statuses, statuses.length - 1)));
        assertNull(StatusMessages.readHoloInteract(Arrays.copyOf(interact, interact.length - 1)));
        assertNull(StatusMessages.readUpdate(statuses), "another kind");
        assertNull(StatusMessages.readUpdate(null));
        // Byte 1 is the version. A reader refuses another version, and peekKind reports it as -1,
        // as it does for a one-byte frame with no version.
        byte[] otherVersion = update.clone();
        otherVersion[1] = 2;
        assertNull(StatusMessages.readUpdate(otherVersion));
        assertEquals(-1, StatusMessages.peekKind(otherVersion));
        assertEquals(-1, StatusMessages.peekKind(new byte[] {1}));

        // The varint FF FF FF FF 0F decodes to 0xFFFFFFFF, which is -1 as an int.
        assertNull(StatusMessages.readUpdate(new byte[] {1, 1, 1, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F}),
                "a negative idle time");
        // The count varint 0x81 0x02 is 1 + 2 × 128 = 257, so the reader refuses it.
        assertNull(StatusMessages.readStatuses(new byte[] {2, 1, (byte) 0x81, 0x02}), "257 entries");
        // In an interact frame, bytes 0 and 1 are kind and version, 2 to 17 the target UUID, 18
        // the action, 19 the slot and 20 on the descriptor length varint.
        byte[] badAction = interact.clone();
        badAction[18] = 9;
        assertNull(StatusMessages.readHoloInteract(badAction));
        byte[] badSlot = interact.clone();
        badSlot[19] = 57;
        assertNull(StatusMessages.readHoloInteract(badSlot));
        byte[] longDesc = StatusMessages.holoInteract(new HoloState.Interact(B, HoloState.Action.PING_SLOT, 1, null));
        longDesc = Arrays.copyOf(longDesc, longDesc.length + 130);
        // The length varint 0x81 0x01 is 1 + 128 = 129, and 130 appended bytes let that many
        // follow.
        longDesc[20] = (byte) 0x81; // a descriptor of 129 bytes
        longDesc[21] = 0x01;
        assertNull(StatusMessages.readHoloInteract(longDesc));
    }

    @Test
    void idleTimeAndListsAreBounded() {
        PlayerStatus old = new PlayerStatus(Activity.NONE, StatusFlag.AFK.bit(), 2_000_000);
        // 2,000,000 seconds comes back as MAX_IDLE_SECONDS, so an overlong idle time is clamped
        // rather than refused.
        assertEquals(StatusMessages.MAX_IDLE_SECONDS, StatusMessages.readUpdate(StatusMessages.update(old)).idleSeconds());

        List<StatusMessages.Entry> many = new ArrayList<>(Collections.nCopies(600,
                new StatusMessages.Entry(A, PlayerStatus.of(Activity.CHAT))));
        // statuses refuses 600 entries, while statusesSplit cuts them into frames of at most 256:
        // 256 + 256 + 88.
        assertThrows(IllegalArgumentException.class, () -> StatusMessages.statuses(many));
        List<byte[]> frames = StatusMessages.statusesSplit(many);
        assertEquals(List.of(256, 256, 88), frames.stream().map(f -> StatusMessages.readStatuses(f).size()).toList());
        // An empty list gives no frames at all, not one empty frame.
        assertEquals(List.of(), StatusMessages.statusesSplit(List.of()));

        // Projection broadcasts hold at most 64 entries, so 130 become 64 + 64 + 2; entries with a
        // null projection are still counted.
        List<StatusMessages.ProjectionEntry> projections = Collections.nCopies(130,
                new StatusMessages.ProjectionEntry(A, null));
        assertEquals(List.of(64, 64, 2), StatusMessages.projectionBroadcastSplit(projections).stream()
                .map(f -> StatusMessages.readProjectionBroadcast(f).size()).toList());
    }
}
