/* Stand-in for the voice chat API's ClientVoicechatConnectionEvent, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatConnectionEvent extends ClientEvent {
    boolean isConnected();
}
