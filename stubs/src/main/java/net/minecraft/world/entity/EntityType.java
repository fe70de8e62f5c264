// Stand-in for Minecraft's EntityType (official names with SRG aliases), not the real one: a named
// kind of entity, listed in the built-in registry.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

import java.util.function.BiFunction;

public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = register("player", null);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = register("text_display", Display.TextDisplay::new);

    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(id, factory);
        BuiltInRegistries.ENTITY_TYPE.add(type);
        return type;
    }

    /** Loads this class, which registers the built-in types. */
    public static void bootstrap() {}

    /** A new entity of this type in the level; null for types that are not made this way (players). */
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }
    public T m_20615_(Level level) { return create(level); }

    public String toShortString() { return id; }
    public String m_147048_() { return id; }

    @Override
    public String toString() { return "minecraft:" + id; }
}
