// Stand-in for Minecraft's World under MCP names (1.16.5), not the real one: the entities of one
// world and its scoreboard.
package net.minecraft.world;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.scoreboard.Scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class World {
    private final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard;

    public World() { this(new Scoreboard()); }

    public World(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    public Scoreboard getScoreboard() { return scoreboard; }
    public Scoreboard func_96441_U() { return scoreboard; }

    public boolean addEntity(Entity entity) {
        entity.field_70170_p = this;
        // Always true here, even for an entity already in the list, whereas Minecraft's server
        // world returns false for an entity whose UUID it already holds.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public List<PlayerEntity> func_217369_A() {
        List<PlayerEntity> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof PlayerEntity) out.add((PlayerEntity) e);
        return out;
    }

    public PlayerEntity func_217371_b(UUID id) {
        for (PlayerEntity p : func_217369_A()) if (p.func_110124_au().equals(id)) return p;
        return null;
    }
}
