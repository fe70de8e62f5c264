/* Stand-in for NeoForge's RegisterPayloadHandlerEvent (1.20.4), not the real one: holds only what
 * this mod calls. */
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlerEvent extends Event {
    private final List<PayloadRegistrar.Registration> registrations = new ArrayList<>();

    public PayloadRegistrar registrar(String namespace) {
        return new PayloadRegistrar(namespace, null, registrations);
    }

    /** What the listeners registered. */
    public List<PayloadRegistrar.Registration> getRegistrations() {
        return registrations;
    }
}
