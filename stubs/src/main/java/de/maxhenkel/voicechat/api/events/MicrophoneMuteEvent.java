/* Stand-in for the voice chat API's MicrophoneMuteEvent, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface MicrophoneMuteEvent extends ClientEvent {
}
