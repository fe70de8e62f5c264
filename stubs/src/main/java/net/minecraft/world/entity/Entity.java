// Stand-in for Minecraft's Entity (official names with SRG aliases), not the real one: holds only
// the state this mod reads (id, uuid, level, position, rotation, tags, flags) and the calls it makes.
// It extends the 1.16.5 (MCP) Entity because Forge's RenderNameplateEvent serves both namings (the
// MCP LivingEntity extends the official one in turn; the setters shared by both keep both in step).
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Entity extends net.minecraft.entity.Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    protected UUID uuid = UUID.randomUUID();
    /** The level the entity is in; 1.19.4 reads it as a field. */
    public Level f_19853_;
    private double x, y, z;
    public double xo, yo, zo;
    public double f_19854_, f_19855_, f_19856_;
    private float yRot, xRot;
    public int tickCount;
    public int f_19797_;
    private float bbWidth = 0.6f, bbHeight = 1.8f;
    private final Set<String> tags = new HashSet<>();
    private boolean removed;
    private boolean invisible;
    private boolean shiftKeyDown;
    private Entity vehicle;
    private final Set<Entity> passengers = new HashSet<>();
    private Pose pose = Pose.STANDING;
    private Component customName;
    private boolean customNameVisible;

    public Entity(EntityType<?> type, Level level) {
        super(null);
        this.type = type;
        this.f_19853_ = level;
    }

    public EntityType<?> getType() { return type; }

    // ---- identity ----
    public int getId() { return id; }
    public int m_19879_() { return getId(); }

    public UUID getUUID() { return uuid; }
    public UUID m_20148_() { return getUUID(); }
    public UUID m_142081_() { return getUUID(); }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getScoreboardName() { return uuid.toString(); }

    /**
     * Without a custom name this stub gives the type's short id as literal text, while Minecraft
     * gives the type's translatable description.
     */
    public Component getName() { return customName != null ? customName : Component.literal(type == null ? "entity" : type.toShortString()); }
    public Component m_7755_() { return getName(); }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
        super.setCustomNameVisible(visible);
    }

    public boolean shouldShowName() { return customNameVisible && customName != null; }
    public boolean m_6052_() { return shouldShowName(); }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20280_(Entity other) { return distanceToSqr(other); }

    // ---- level ----
    public Level level() { return f_19853_; }
    public Level m_9236_() { return level(); }
    public void setLevel(Level level) { this.f_19853_ = level; }

    // ---- position ----
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    public void m_6034_(double x, double y, double z) { setPos(x, y, z); }

    /** Remembers the current position as the previous tick's (xo, yo, zo), as a tick does. */
    public void setOldPosAndRot() {
        xo = f_19854_ = x;
        yo = f_19855_ = y;
        zo = f_19856_ = z;
    }

    /** One game tick for this entity: the old position is kept and the tick counter advances (under both namings). */
    public void tick() {
        super.tick();
        // In Minecraft the level keeps the old position and advances tickCount before it calls
        // tick, while this stub does both inside tick.
        setOldPosAndRot();
        tickCount++;
        f_19797_ = tickCount;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    /**
     * The partial tick is ignored here, while Minecraft blends the previous and current yaw unless
     * the partial tick is 1.
     */
    public float getViewYRot(float partialTick) { return yRot; }

    /** Eye height is 85% of the box height, as for standing players. */
    public float getEyeHeight() { return bbHeight * 0.85f; }
    public double getEyeY() { return y + getEyeHeight(); }
    public double m_20188_() { return getEyeY(); }

    public float getBbHeight() { return bbHeight; }
    public float m_20206_() { return bbHeight; }
    public float getBbWidth() { return bbWidth; }

    public AABB getBoundingBox() {
        double h = bbWidth / 2.0;
        return new AABB(x - h, y, z - h, x + h, y + bbHeight, z + h);
    }
    public AABB m_20191_() { return getBoundingBox(); }

    public EntityAttachments getAttachments() { return new EntityAttachments(bbHeight); }

    public float getNameTagOffsetY() { return bbHeight + 0.5f; }
    public float m_278726_() { return getNameTagOffsetY(); }

    public Pose getPose() { return pose; }
    public Pose m_20089_() { return pose; }

    // ---- flags ----
    public boolean isRemoved() { return removed; }
    public boolean m_213877_() { return removed; }
    public void discard() { removed = true; }
    public void m_146870_() { discard(); }

    public boolean isAlive() { return !removed; }
    public boolean m_6084_() { return isAlive(); }

    public boolean isSpectator() { return false; }
    public boolean m_5833_() { return isSpectator(); }

    public boolean isInvisible() { return invisible; }
    public boolean m_20145_() { return invisible; }
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
        super.setInvisible(invisible);
    }

    /** Invisible to a viewer unless the viewer is on a team that sees friendly invisibles. */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player viewer) {
        // Unlike Minecraft, this stub lacks the first check that makes every entity visible to a
        // spectating viewer.
        if (!isInvisible()) return false;
        PlayerTeam team = getTeam();
        return viewer == null || team == null || viewer.getTeam() != team || !team.canSeeFriendlyInvisibles();
    }
    public boolean m_20177_(net.minecraft.world.entity.player.Player viewer) { return isInvisibleTo(viewer); }

    /**
     * Nothing in this stub sets the shift flag, so this is always false, whereas Minecraft follows
     * the entity's sneaking state.
     */
    public boolean isDiscrete() { return shiftKeyDown; }
    public boolean m_20163_() { return isDiscrete(); }

    public boolean isVisuallySwimming() { return pose == Pose.SWIMMING; }
    public boolean m_6067_() { return isVisuallySwimming(); }

    // ---- riding ----
    public boolean isPassenger() { return vehicle != null; }
    public boolean m_20159_() { return isPassenger(); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean m_20160_() { return isVehicle(); }

    public boolean startRiding(Entity vehicle) {
        // This stub accepts any vehicle, even the entity itself, while Minecraft refuses to let an
        // entity ride itself.
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return super.startRiding(vehicle);
    }

    public void stopRiding() {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    // ---- tags ----
    public Set<String> getTags() { return tags; }
    /**
     * This stub has no limit on the tag count, while Minecraft refuses a new tag once an entity
     * holds 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean m_20049_(String tag) { return addTag(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public boolean m_20137_(String tag) { return removeTag(tag); }

    // ---- team ----
    public PlayerTeam getTeam() {
        return f_19853_ == null ? null : f_19853_.getScoreboard().getPlayersTeam(getScoreboardName());
    }
    public PlayerTeam m_5647_() { return getTeam(); }
}
