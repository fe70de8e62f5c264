/* Stand-in for the voice chat API's Event, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
