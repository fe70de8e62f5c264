/*
 * Drives StatusRelay, the server side, with encoded client frames and explicit millisecond
 * timestamps, and checks what it returns for broadcast. A StatusClient sometimes plays the
 * receiving player. Reports within the rate limit take effect at once, reports over it wait for
 * tick, and the take methods drain what changed since the last call. Further tests cover detection
 * for players without the mod, idle bookkeeping, manual AFK, projection relaying and per-target
 * interaction cooldowns.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.peltatix.playerstatuses.HoloState.Action;
import com.peltatix.playerstatuses.HoloState.Projection;
import com.peltatix.playerstatuses.StatusMessages.Entry;
import com.peltatix.playerstatuses.StatusMessages.ProjectionEntry;

class StatusRelayTest {

    private static final UUID ALICE = new UUID(0, 1);
    private static final UUID BOB = new UUID(0, 2);
    private static final int AFK = StatusFlag.AFK.bit();

    /**
     * Encodes a client's status report as it would arrive from the network.
     */
    private static byte[] report(Activity activity, StatusFlag... flags) {
        return StatusMessages.update(PlayerStatus.of(activity, flags));
    }

    /** What the server sends a client: the entries in status frames. */
    private static void deliver(List<Entry> entries, StatusClient client, long now) {
        // The client must accept each frame, so a frame it cannot read fails the test here.
        for (byte[] frame : StatusMessages.statusesSplit(entries)) assertTrue(client.onServerMessage(frame, now));
    }

    @Test
    void relaysASnapshotToANewcomerThenChangesAndALeaving() {
        StatusRelay relay = new StatusRelay();
        StatusClient bob = new StatusClient();
        // Alice's first change is drained here so that later takes show only what happened
        // afterwards.
        assertTrue(relay.onClientMessage(ALICE, report(Activity.CHAT), 1_000L));
        relay.tick(1_000L);
        relay.takeChangedEntries(1_000L);

        // A player counts as modded only once the relay has read a valid report from them.
        assertFalse(relay.hasMod(BOB));
        assertTrue(relay.onClientMessage(BOB, report(Activity.INVENTORY), 2_000L));
        // The newcomer gets the full active list, because the change list no longer holds Alice.
        deliver(relay.activeEntries(2_000L), bob, 2_000L); // the newcomer's snapshot
        assertEquals(Activity.CHAT, bob.statusOf(ALICE, 2_000L).activity());
        relay.tick(2_000L);
        assertEquals(List.of(new Entry(BOB, PlayerStatus.of(Activity.INVENTORY))), relay.takeChangedEntries(2_000L));

        assertTrue(relay.onClientMessage(ALICE, report(Activity.BOOK), 3_000L));
        relay.tick(3_000L);
        List<Entry> changes = relay.takeChangedEntries(3_000L);
        assertEquals(List.of(new Entry(ALICE, PlayerStatus.of(Activity.BOOK))), changes);
        deliver(changes, bob, 3_000L);
        assertEquals(Activity.BOOK, bob.statusOf(ALICE, 3_000L).activity());

        assertTrue(relay.onClientMessage(ALICE, report(Activity.MAP), 4_000L));
        // Removing Alice before the tick discards her waiting MAP report, so nothing has changed
        // and only Bob stays active.
        relay.retainOnline(BOB::equals); // Alice leaves before the tick
        relay.tick(4_000L);
        assertEquals(List.of(), relay.takeChangedEntries(4_000L));
        assertEquals(List.of(new Entry(BOB, PlayerStatus.of(Activity.INVENTORY))), relay.activeEntries(4_000L));
        // The test itself sends NONE for the departed player, and the client must treat it as
        // clearing her.
        deliver(List.of(new Entry(ALICE, PlayerStatus.NONE)), bob, 4_000L); // sent for a player who left
        assertTrue(bob.statusOf(ALICE, 4_000L).isNone());
    }

    @Test
    void reportsOverTheBurstWaitAndOnlyTheLatestIsApplied() {
        StatusRelay relay = new StatusRelay();
        // All sixteen reports at time 0 are applied at once, and the last is BOOK because i = 15
        // is odd.
        for (int i = 0; i < 16; i++) relay.onClientMessage(ALICE, report(i % 2 == 0 ? Activity.CHAT : Activity.BOOK), 0L);
        // Reports over the burst are still accepted but wait, and only the newest waiting one,
        // SIGN, is kept.
        assertTrue(relay.onClientMessage(ALICE, report(Activity.MAP), 0L));
        assertTrue(relay.onClientMessage(ALICE, report(Activity.SIGN), 50L));
        // As the message says, 100 ms refill only 0.8 tokens, too few for SIGN. By 130 ms there
        // are 1.04, so SIGN is applied and MAP is never seen.
        relay.tick(100L);
        assertEquals(Activity.BOOK, relay.current(ALICE, 100L).activity(), "0.8 tokens after 100 ms");
        relay.tick(130L);
        assertEquals(Activity.SIGN, relay.current(ALICE, 130L).activity());
    }

    @Test
    void unreadableOrForeignPayloadsAreRefused() {
        StatusRelay relay = new StatusRelay();
        // A truncated update, a statuses frame meant for clients and null are all refused, and
        // none of them marks Alice as modded.
        assertFalse(relay.onClientMessage(ALICE, new byte[] {1, 1, 10}, 0L));
        assertFalse(relay.onClientMessage(ALICE, StatusMessages.statuses(List.of()), 0L));
        assertFalse(relay.onClientMessage(ALICE, null, 0L));
        assertFalse(relay.hasMod(ALICE));
    }

    @Test
    void serverDetectionCountsOnlyForPlayersWithoutTheMod() {
        StatusRelay relay = new StatusRelay();
        // Bob has no mod, so the detected activity is used. AFK since 10,000 ms gives (70,000 −
        // 10,000) / 1,000 = 60 idle seconds at 70,000.
        relay.onServerDetected(BOB, Activity.CONTAINER, true, 10_000L, 70_000L);
        assertEquals(new PlayerStatus(Activity.CONTAINER, AFK, 60), relay.current(BOB, 70_000L));

        relay.onClientMessage(ALICE, report(Activity.CHAT), 0L);
        // Alice has reported through the mod, so the server's own detection of her is ignored.
        relay.onServerDetected(ALICE, Activity.CONTAINER, false, 0L, 1_000L);
        assertEquals(PlayerStatus.of(Activity.CHAT), relay.current(ALICE, 1_000L));
        assertEquals(1, relay.moddedCount());
    }

    @Test
    void reportedIdleTimeSetsWhenAfkBegan() {
        StatusRelay relay = new StatusRelay();
        // 300 idle seconds reported at 1,000,000 ms puts the start of AFK at 700,000 ms.
        relay.onClientMessage(ALICE, StatusMessages.update(new PlayerStatus(Activity.NONE, AFK, 300)), 1_000_000L);
        // She is still AFK, so the earlier start is kept instead of moving to 1,025,000. At
        // 1,060,000 that gives (1,060,000 − 700,000) / 1,000 = 360.
        relay.onClientMessage(ALICE, StatusMessages.update(new PlayerStatus(Activity.CHAT, AFK, 5)), 1_030_000L);
        assertEquals(new PlayerStatus(Activity.CHAT, AFK, 360), relay.current(ALICE, 1_060_000L));
    }

    @Test
    void manualAfkHoldsUntilThePlayerActsOrReportsAnotherActivity() {
        StatusRelay relay = new StatusRelay();
        relay.onClientMessage(ALICE, report(Activity.CHAT), 0L);
        relay.takeChanged();
        // Turning manual AFK on records a change and starts idle time at 10,000, hence 60 seconds
        // at 70,000.
        relay.setManualAfk(ALICE, true, 10_000L);
        assertEquals(List.of(ALICE), relay.takeChanged());
        assertEquals(new PlayerStatus(Activity.CHAT, AFK, 60), relay.current(ALICE, 70_000L));

        // A report with the same activity but other flags leaves manual AFK on; only a different
        // activity ends it.
        relay.onClientMessage(ALICE, report(Activity.CHAT, StatusFlag.UNFOCUSED), 71_000L);
        assertTrue(relay.isManualAfk(ALICE), "flags alone do not end it");
        relay.onClientMessage(ALICE, report(Activity.BOOK), 72_000L);
        assertFalse(relay.isManualAfk(ALICE));

        relay.setManualAfk(ALICE, true, 80_000L);
        relay.takeChanged();
        // Acting clears manual AFK, records a change and drops the AFK flag and idle time.
        relay.onActed(ALICE, 81_000L);
        assertEquals(List.of(ALICE), relay.takeChanged());
        assertEquals(PlayerStatus.of(Activity.BOOK), relay.current(ALICE, 81_000L));
        // For a player the relay does not know, onActed adds nothing.
        relay.onActed(BOB, 81_000L);
        assertFalse(relay.players().contains(BOB), "acting creates no entry");
    }

    @Test
    void projectionsAreRelayedOnChangeAndDroppedWithTheStatus() {
        StatusRelay relay = new StatusRelay();
        Projection inv = new Projection(HoloState.LayoutKind.INVENTORY, new byte[] {1}, .5f, .5f, 0, 0, 0);
        relay.onClientMessage(ALICE, report(Activity.INVENTORY), 0L);
        // The projection is queued as changed at once, without a tick.
        assertTrue(relay.onClientMessage(ALICE, StatusMessages.projectionUpdate(inv), 0L));
        assertEquals(List.of(new ProjectionEntry(ALICE, inv)), relay.takeChangedProjectionEntries());
        relay.onClientMessage(ALICE, StatusMessages.projectionUpdate(inv), 10L);
        assertEquals(List.of(), relay.takeChangedProjectionEntries(), "an equal projection is not sent again");
        assertEquals(List.of(new ProjectionEntry(ALICE, inv)), relay.activeProjections());

        // A NONE status also clears the player's projection, which is relayed as Projection.EMPTY.
        relay.onClientMessage(ALICE, StatusMessages.update(PlayerStatus.NONE), 20L);
        assertEquals(List.of(new ProjectionEntry(ALICE, Projection.EMPTY)), relay.takeChangedProjectionEntries());
    }

    @Test
    void interactionsAreCheckedWithCooldownsPerTarget() {
        StatusRelay relay = new StatusRelay();
        byte[] ping = StatusMessages.holoInteract(new HoloState.Interact(BOB, Action.PING_SLOT, 5, "minecraft:stone"));
        byte[] knock = StatusMessages.holoInteract(new HoloState.Interact(BOB, Action.KNOCK_AFK, 5, "minecraft:stone"));

        // A valid ping comes back as an event from sender to target, stamped with the current
        // time.
        assertEquals(new HoloState.Event(ALICE, BOB, Action.PING_SLOT, 5, "minecraft:stone", 0L),
                relay.validateInteract(ALICE, ping, 0L));
        // Pings from one sender to one target are spaced by 1,200 ms: refused at 1,199 and allowed
        // at 1,200.
        assertNull(relay.validateInteract(ALICE, ping, 1_199L));
        // The ping cooldown does not hold up a knock, and the relay replaces the sent slot with 60
        // and the item with an empty string.
        assertEquals(new HoloState.Event(ALICE, BOB, Action.KNOCK_AFK, 60, "", 1_199L),
                relay.validateInteract(ALICE, knock, 1_199L), "a knock has its own cooldown, slot and no item");
        assertNotNull(relay.validateInteract(ALICE, ping, 1_200L));
        // Knocks have their own 20,000 ms cooldown: sent at 1,199, refused at 21,198 and allowed
        // at 21,199.
        assertNull(relay.validateInteract(ALICE, knock, 21_198L));
        assertNotNull(relay.validateInteract(ALICE, knock, 21_199L));

        // Bob targeting Bob is refused, as are a status frame passed as an interaction and a null
        // sender.
        assertNull(relay.validateInteract(BOB, ping, 0L), "a player cannot target themselves");
        assertNull(relay.validateInteract(ALICE, report(Activity.CHAT), 0L));
        assertNull(relay.validateInteract(null, ping, 0L));
    }
}
