/*
 * Connects to the Voice Chat API and reports the client's microphone and sound state to
 * VoiceChatState through two static suppliers. Event callbacks keep the latest client API and a
 * connected flag in static fields; micOff and soundOff read those fields on each call and report
 * off only while the connection is up.
 */
package com.peltatix.playerstatuses;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophoneMuteEvent;
import de.maxhenkel.voicechat.api.events.VoicechatDisableEvent;

/**
 * Voice Chat plugin feeding VoiceChatState with the client's mic-off and sound-off state. Both
 * report off only while the voice chat connection is live.
 */
@ForgeVoicechatPlugin
public final class PlayerStatusesVoiceChatPlugin implements VoicechatPlugin {

    /**
     * Static and volatile: event handlers write these fields and any reader sees the latest write,
     * whichever instance or thread made it.
     */
    private static volatile VoicechatClientApi clientApi;
    private static volatile boolean connected;

    public PlayerStatusesVoiceChatPlugin() {
        // Binds the suppliers right away; initialize binds them again, and both times the same
        // static methods are bound.
        VoiceChatState.bind(PlayerStatusesVoiceChatPlugin::micOff, PlayerStatusesVoiceChatPlugin::soundOff);
    }

    @Override
    public String getPluginId() {
        return "playerstatuses";
    }

    @Override
    public void initialize(final VoicechatApi api) {
        // A non-client API is ignored, leaving clientApi unchanged.
        if (api instanceof VoicechatClientApi) {
            clientApi = (VoicechatClientApi) api;
        }
        VoiceChatState.bind(PlayerStatusesVoiceChatPlugin::micOff, PlayerStatusesVoiceChatPlugin::soundOff);
    }

    @Override
    public void registerEvents(final EventRegistration registration) {
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
            e -> {
                clientApi = e.getVoicechat();
                // A fresh initialization counts as not connected until a connection event reports
                // otherwise.
                connected = false;
            });
        // Each client event refreshes the client api; the connection event also tracks liveness.
        registration.registerEvent(ClientVoicechatConnectionEvent.class,
            e -> {
                clientApi = e.getVoicechat();
                connected = e.isConnected();
            });
        registration.registerEvent(MicrophoneMuteEvent.class, PlayerStatusesVoiceChatPlugin::onClientEvent);
        registration.registerEvent(VoicechatDisableEvent.class, PlayerStatusesVoiceChatPlugin::onClientEvent);
    }

    private static void onClientEvent(final ClientEvent event) {
        // Mute and disable events carry no state of their own here; micOff and soundOff read the
        // current state from the API when called.
        clientApi = event.getVoicechat();
    }

    private static boolean isActive(final VoicechatClientApi api) {
        // All three conditions must hold: an API is known, the last connection event said
        // connected, and the API does not report itself disconnected.
        return api != null && connected && !api.isDisconnected();
    }

    private static boolean micOff() {
        // Read once into a local so the null check and the calls after it use the same reference
        // even if an event replaces the field meanwhile.
        final VoicechatClientApi api = clientApi;
        // The mic counts as off when muted or when voice chat is disabled; sound counts as off
        // only when disabled, so muting alone leaves soundOff false.
        return isActive(api) && (api.isMuted() || api.isDisabled());
    }

    private static boolean soundOff() {
        final VoicechatClientApi api = clientApi;
        return isActive(api) && api.isDisabled();
    }
}
