/*
 * Stand-in for the voice chat mod that hosts plugins, not the real one: it does the host's part for
 * this mod's plugin (initialize, registerEvents) and fires the client events when the player's
 * microphone or connection changes.
 */
package standin.voicechat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophoneMuteEvent;
import de.maxhenkel.voicechat.api.events.VoicechatDisableEvent;

public final class VoiceChatHost implements VoicechatClientApi, EventRegistration {
    private final List<Object[]> listeners = new ArrayList<>();
    private boolean muted;
    private boolean disabled;
    private boolean connected;

    /** Loads a plugin as the host does at start. */
    public void load(VoicechatPlugin plugin) {
        plugin.initialize(this);
        plugin.registerEvents(this);
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
        listeners.add(new Object[] {type, listener});
    }

    @SuppressWarnings("unchecked")
    private void fire(Class<?> type, Event event) {
        for (Object[] entry : listeners) {
            if (entry[0] == type) ((Consumer<Event>) entry[1]).accept(event);
        }
    }

    public void connect(boolean connected) {
        this.connected = connected;
        fire(ClientVoicechatConnectionEvent.class, new ClientVoicechatConnectionEvent() {
            @Override
            public VoicechatClientApi getVoicechat() {
                return VoiceChatHost.this;
            }

            @Override
            public boolean isConnected() {
                return connected;
            }
        });
    }

    public void mute(boolean muted) {
        this.muted = muted;
        fire(MicrophoneMuteEvent.class, (MicrophoneMuteEvent) () -> this);
    }

    public void disable(boolean disabled) {
        this.disabled = disabled;
        fire(VoicechatDisableEvent.class, (VoicechatDisableEvent) () -> this);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean isDisconnected() {
        return !connected;
    }
}
