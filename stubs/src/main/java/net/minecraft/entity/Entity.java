// Stand-in for Minecraft's Entity under MCP names (1.16.5), not the real one: the state this mod
// reads (uuid, world, position, rotation, flags) under the func_/field_ names it calls.
package net.minecraft.entity;

import net.minecraft.scoreboard.ScorePlayerTeam;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Entity {
    protected UUID uuid = UUID.randomUUID();
    public World field_70170_p;
    private double x, y, z;
    /** Previous tick's position. */
    public double field_70169_q, field_70167_r, field_70166_s;
    /** Yaw and pitch. */
    public float field_70177_z, field_70125_A;
    /** Ticks existed. */
    public int field_70173_aa;
    private float height = 1.8f;
    private Pose pose = Pose.STANDING;
    private boolean invisible, sneaking, customNameVisible;
    private Entity vehicle;
    private final Set<Entity> passengers = new HashSet<>();

    public Entity(World world) { this.field_70170_p = world; }

    public UUID func_110124_au() { return uuid; }
    public void setUniqueId(UUID uuid) { this.uuid = uuid; }

    public String func_195047_I_() { return uuid.toString(); }

    public ITextComponent func_200200_C_() { return new StringTextComponent("entity"); }

    public double func_226277_ct_() { return x; }
    public double func_226278_cu_() { return y; }
    public double func_226281_cx_() { return z; }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** One game tick: the previous position is kept and the tick counter advances. */
    public void tick() {
        field_70169_q = x;
        field_70167_r = y;
        field_70166_s = z;
        field_70173_aa++;
    }

    /** Eye Y: 85% of the height above the feet. */
    public double func_226280_cw_() { return y + height * 0.85f; }

    public float func_213302_cg() { return height; }

    public Pose func_213283_Z() { return pose; }

    public double func_70068_e(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean func_175149_v() { return false; }

    public boolean func_82150_aj() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    /** Invisible to a viewer unless both are on a team that sees friendly invisibles. */
    public boolean func_98034_c(net.minecraft.entity.player.PlayerEntity viewer) {
        if (!invisible) return false;
        ScorePlayerTeam team = func_96124_cp();
        return viewer == null || team == null || viewer.func_96124_cp() != team || !team.func_98297_h();
    }

    public boolean func_226273_bm_() { return sneaking; }

    public boolean func_213314_bj() { return pose == Pose.SWIMMING; }

    public boolean func_94059_bO() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean func_184218_aH() { return vehicle != null; }
    public boolean func_184207_aI() { return !passengers.isEmpty(); }

    public boolean startRiding(Entity vehicle) {
        if (this.vehicle != null) this.vehicle.passengers.remove(this);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public ScorePlayerTeam func_96124_cp() {
        return field_70170_p == null ? null : field_70170_p.getScoreboard().func_96509_i(func_195047_I_());
    }
}
