/* Stand-in for NeoForge's RegisterPayloadHandlersEvent (1.20.5+), not the real one: holds only
 * what this mod calls. */
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final List<PayloadRegistrar.Registration> registrations = new ArrayList<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(null, version, registrations);
    }

    /** What the listeners registered. */
    public List<PayloadRegistrar.Registration> getRegistrations() {
        return registrations;
    }
}
