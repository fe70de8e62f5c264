// Stand-in for Minecraft's Level (official names with SRG aliases), not the real one: the entities
// in one world and its scoreboard.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public class Level {
    private final List<Entity> entities = new ArrayList<>();
    private final Scoreboard scoreboard;

    public Level() { this(new Scoreboard()); }

    public Level(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    public Scoreboard getScoreboard() { return scoreboard; }

    /** Adds an entity to this level. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        // Always true here, even for an entity already present, whereas Minecraft's server level
        // refuses an entity whose UUID it already holds and returns false.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }
    public boolean m_7967_(Entity entity) { return addFreshEntity(entity); }

    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(getAllEntities())) {
            if (e != except && box.intersects(e.getBoundingBox()) && filter.test(e)) out.add(e);
        }
        return out;
    }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntities(except, box, filter);
    }

    public Entity getEntity(int id) {
        for (Entity e : getAllEntities()) if (e.getId() == id) return e;
        return null;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player) out.add((Player) e);
        return out;
    }
    public List<? extends Player> m_6907_() { return players(); }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public Player m_46003_(UUID id) { return getPlayerByUUID(id); }
}
