/* Stand-in for the voice chat API's EventRegistration, not the real one: holds only what this mod calls. */
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener);
}
