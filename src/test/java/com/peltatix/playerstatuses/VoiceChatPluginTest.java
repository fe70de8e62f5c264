/*
 * Loads the plugin into a VoiceChatHost, drives connect, mute and disable, then composes the
 * player's own status to see which voice flags VoiceChatState exposes. Each status comes from a
 * fresh StatusClient, so only the voice state carries over between steps.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.voicechat.VoiceChatHost;

class VoiceChatPluginTest {

    /** The player's own status as the client composes it each tick. */
    private static PlayerStatus own() {
        StatusClient client = new StatusClient();
        client.reset(0L);
        // With no AFK and time 0, only the voice flags can differ from a plain CHAT status.
        return client.composeOwn(Activity.CHAT, false, VoiceChatState.isMicOff(), VoiceChatState.isSoundOff(), 0L);
    }

    @Test
    void aMuteBecomesMicOffInTheComposedStatus() {
        VoiceChatHost host = new VoiceChatHost();
        host.load(new PlayerStatusesVoiceChatPlugin());
        host.connect(true);
        host.mute(true);
        assertEquals(PlayerStatus.of(Activity.CHAT, StatusFlag.MIC_OFF), own());
        host.mute(false);
        assertEquals(PlayerStatus.of(Activity.CHAT), own());
    }

    @Test
    void voiceStateCountsOnlyWhileConnected() {
        VoiceChatHost host = new VoiceChatHost();
        host.load(new PlayerStatusesVoiceChatPlugin());
        host.connect(false);
        host.mute(true);
        // Muting while disconnected sets no flag.
        assertEquals(PlayerStatus.of(Activity.CHAT), own(), "muted but not connected");
        host.connect(true);
        host.mute(false);
        // Disabling sound adds both MIC_OFF and SOUND_OFF even while unmuted, and disconnecting
        // clears both.
        host.disable(true);
        assertEquals(PlayerStatus.of(Activity.CHAT, StatusFlag.MIC_OFF, StatusFlag.SOUND_OFF), own());
        host.connect(false);
        assertEquals(PlayerStatus.of(Activity.CHAT), own());
    }
}
