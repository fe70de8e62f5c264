/* Stand-in for the voice chat API's ClientVoicechatInitializationEvent, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface ClientVoicechatInitializationEvent extends ClientEvent {
}
