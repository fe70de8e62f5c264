/* Stand-in for the voice chat API's VoicechatDisableEvent, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface VoicechatDisableEvent extends ClientEvent {
}
