/*
 * Drives StatusClient with explicit millisecond timestamps and no game. It covers composing the
 * player's own status from activity, idle time and flags, and the rules for when pollSend and
 * pollProjectionSend return a frame. It also covers how received statuses keep counting idle time
 * and how settings strip categories both when sending and when showing. Frames are decoded with
 * StatusMessages, so the tests compare PlayerStatus and Projection values rather than bytes.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusClientTest {

    /**
     * The AFK flag's bit, combined with other bits when building expected statuses.
     */
    private static final int AFK = StatusFlag.AFK.bit();

    @Test
    void composesOwnStatusAndLimitsItsSending(@TempDir Path dir) {
        StatusClient client = new StatusClient();
        client.start(dir.resolve(ClientSettings.FILE));
        // reset(0) starts the idle clock at zero, so t = 185 000 ms is 185 s idle, past 3 minutes
        // (180 000 ms).
        client.reset(0L);
        long t = 185_000L; // idle past the default afk_minutes of 3

        // Being idle past the limit adds AFK and records 185 as the idle seconds; the other two
        // flags come from the boolean arguments.
        PlayerStatus own = client.composeOwn(Activity.INVENTORY, true, true, false, t);
        assertEquals(new PlayerStatus(Activity.INVENTORY,
                AFK | StatusFlag.UNFOCUSED.bit() | StatusFlag.MIC_OFF.bit(), 185), own);
        // The first status after reset is sent at once, and the frame decodes back to the same
        // status.
        assertEquals(own, StatusMessages.readUpdate(client.pollSend(own, t)));

        PlayerStatus chat = client.composeOwn(Activity.CHAT, false, false, false, t + 100);
        // A change 100 ms after the last send is held back. Asked again at t + 250, 250 ms after
        // that send, it goes out.
        assertNull(client.pollSend(chat, t + 100), "a change within 250 ms waits");
        assertEquals(chat, StatusMessages.readUpdate(client.pollSend(chat, t + 250)));
        PlayerStatus later = client.composeOwn(Activity.CHAT, false, false, false, t + 9_000);
        // Nothing differs from the last sent status here except the elapsed time, so no frame is
        // produced.
        assertNull(client.pollSend(later, t + 9_000), "a rising idle count alone is not sent");
    }

    @Test
    void afkNeedsTheConfiguredIdleTimeAndATurnRestartsIt() {
        StatusClient client = new StatusClient();
        client.reset(0L);
        // With the default limit of 3 minutes, 179 999 ms is 1 ms short of AFK, and at 180 000 ms
        // the idle seconds read 180. No start is needed for the settings to hold their defaults.
        assertFalse(client.composeOwn(Activity.NONE, false, false, false, 179_999L).has(StatusFlag.AFK));
        assertEquals(180, client.composeOwn(Activity.NONE, false, false, false, 180_000L).idleSeconds());

        // Raising the limit to 5 minutes removes AFK at 180 s.
        client.settings().set(ClientSettings.AFK_MINUTES, 5);
        assertFalse(client.composeOwn(Activity.NONE, false, false, false, 180_000L).has(StatusFlag.AFK));
        // At 300 000 ms the idle time meets 5 minutes. A yaw change of 0.005 does not restart it,
        // so AFK holds. A full degree counts as a turn, restarts the idle time, and the status
        // becomes none.
        client.idle().look(300_000L, 10f, 5f); // the first sample only seeds the angles
        client.idle().look(300_000L, 10.005f, 5f); // below the turn epsilon
        assertTrue(client.composeOwn(Activity.NONE, false, false, false, 300_000L).has(StatusFlag.AFK));
        client.idle().look(300_000L, 11f, 5f);
        assertTrue(client.composeOwn(Activity.NONE, false, false, false, 300_000L).isNone());
    }

    @Test
    void settingsStripWhatIsNotSentOrNotShown() {
        StatusClient client = new StatusClient();
        client.reset(0L);
        client.settings().set(ClientSettings.send(Category.VOICE), false);
        client.settings().set(ClientSettings.show(Category.INVENTORY), false);

        // With voice sending off, MIC_OFF is dropped from the player's own status while UNFOCUSED
        // stays.
        assertEquals(PlayerStatus.of(Activity.CHAT, StatusFlag.UNFOCUSED),
                client.composeOwn(Activity.CHAT, true, true, true, 1_000L));
        UUID other = UUID.randomUUID();
        // With inventory showing off, another player's INVENTORY activity is shown as NONE, while
        // their MIC_OFF flag remains.
        client.setStatus(other, PlayerStatus.of(Activity.INVENTORY, StatusFlag.MIC_OFF), 1_000L);
        assertEquals(PlayerStatus.of(Activity.NONE, StatusFlag.MIC_OFF), client.statusOf(other, 1_000L));
    }

    @Test
    void receivedStatusesKeepALiveIdleTimeAndNoneRemovesThem() {
        StatusClient client = new StatusClient();
        UUID p = UUID.randomUUID();
        byte[] afk = StatusMessages.statuses(List.of(
                new StatusMessages.Entry(p, new PlayerStatus(Activity.NONE, AFK, 90))));

        // Received at 1 000 000 ms with 90 idle seconds. Thirty seconds later the client reports
        // 120, adding the elapsed time itself.
        assertTrue(client.onServerMessage(afk, 1_000_000L));
        assertEquals(120, client.statusOf(p, 1_030_000L).idleSeconds());
        // Thirty days later the count stops at 604 800 s, which is seven days.
        assertEquals(604_800, client.statusOf(p, 1_000_000L + 30L * 86_400_000L).idleSeconds(), "capped at a week");

        // An entry with the NONE status removes the player, so statusOf reports none.
        assertTrue(client.onServerMessage(StatusMessages.statuses(List.of(
                new StatusMessages.Entry(p, PlayerStatus.NONE))), 1_040_000L));
        assertTrue(client.statusOf(p, 1_040_000L).isNone());
        // A client-to-server update frame and a frame one byte short both make onServerMessage
        // return false instead of throwing.
        assertFalse(client.onServerMessage(StatusMessages.update(PlayerStatus.NONE), 0L), "a client-to-server kind");
        assertFalse(client.onServerMessage(Arrays.copyOf(afk, afk.length - 1), 0L), "a truncated frame");
    }

    @Test
    void sendingResumesAfterTheClockWentBack() {
        StatusClient client = new StatusClient();
        // Time going back from 10 000 to 5 000 with a different status still sends. After
        // reset(5000), the same BOOK status is sent again at 5001 because reset forgets the last
        // status.
        assertNotNull(client.pollSend(PlayerStatus.of(Activity.CHAT), 10_000L));
        assertNotNull(client.pollSend(PlayerStatus.of(Activity.BOOK), 5_000L));
        client.reset(5_000L);
        assertNotNull(client.pollSend(PlayerStatus.of(Activity.BOOK), 5_001L), "reset forgets the last status");
    }

    @Test
    void projectionsGoOutOnLayoutChangesAndRateLimitedCursorMoves() {
        StatusClient client = new StatusClient();
        HoloState.Projection inv = new HoloState.Projection(HoloState.LayoutKind.INVENTORY,
                new byte[] {1, 3}, .5f, .5f, 0, 0, 0);

        // Clearing with EMPTY produces no frame when no projection has been sent yet.
        assertNull(client.pollProjectionSend(HoloState.Projection.EMPTY, 0L), "nothing to clear yet");
        assertEquals(inv, StatusMessages.readProjectionUpdate(client.pollProjectionSend(inv, 1_000L)));
        // A cursor move of .02 is too small to send even 200 ms after the last send. A move of .3
        // only 50 ms after it waits, and goes out once 100 ms have passed.
        assertNull(client.pollProjectionSend(inv.withCursor(.52f, .5f), 1_200L), "a small move is not sent");
        assertNull(client.pollProjectionSend(inv.withCursor(.8f, .5f), 1_050L), "cursor moves wait 100 ms");
        assertNotNull(client.pollProjectionSend(inv.withCursor(.8f, .5f), 1_100L));

        client.settings().set(ClientSettings.SEND_PROJECTION_SLOTS, false);
        HoloState.Projection chest = new HoloState.Projection(HoloState.LayoutKind.CONTAINER_27,
                new byte[] {1}, .5f, .5f, 0, 0, 0);
        // A different layout is sent 1 ms after the last send, without slots because slot sending
        // is off.
        assertEquals(0, StatusMessages.readProjectionUpdate(client.pollProjectionSend(chest, 1_101L)).slotCount(),
                "a new layout goes out at once, without slots when they are not sent");

        client.settings().set(ClientSettings.SEND_PROJECTIONS, false);
        // Turning projection sending off sends one empty projection, and after that nothing, even
        // at 2000.
        assertTrue(StatusMessages.readProjectionUpdate(client.pollProjectionSend(chest, 1_102L)).isNone(),
                "switching sending off clears the projection once");
        assertNull(client.pollProjectionSend(chest, 2_000L));
    }
}
