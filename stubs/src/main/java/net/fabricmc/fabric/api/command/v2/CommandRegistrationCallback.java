/*
 * Stand-in for Fabric API's command registration callback v2, not the real one: holds only what this
 * mod calls. It serves intermediary and official-name bands alike, so the dispatcher is raw (its
 * source is class_2168 or CommandSourceStack) and the two arguments the mod never reads are Objects.
 */
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess, environment) -> {
        for (CommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess, environment);
        }
    });

    @SuppressWarnings("rawtypes")
    void register(CommandDispatcher dispatcher, Object registryAccess, Object environment);
}
