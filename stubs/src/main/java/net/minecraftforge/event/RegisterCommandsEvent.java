/* Stand-in for Forge's RegisterCommandsEvent, not the real one: holds only what this mod calls. */
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterCommandsEvent extends Event {
    public static final EventBus<RegisterCommandsEvent> BUS = EventBus.create(RegisterCommandsEvent.class);

    private final CommandDispatcher<?> dispatcher;

    public RegisterCommandsEvent(CommandDispatcher<?> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Typed by the caller: the command source class differs between namings (CommandSource, CommandSourceStack). */
    @SuppressWarnings("unchecked")
    public <S> CommandDispatcher<S> getDispatcher() {
        return (CommandDispatcher<S>) dispatcher;
    }
}
