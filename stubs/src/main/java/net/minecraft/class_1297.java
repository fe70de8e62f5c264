// Stand-in for the Minecraft type class_1297 (Entity) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    private static int nextId = 1;

    public class_1937 field_6002;
    public int field_6012;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public float field_6031;
    public float field_5965;

    public final class_1299<?> type;
    private final int id = nextId++;
    public UUID uuid = UUID.randomUUID();
    public class_2561 name = class_2561.method_43470("entity");
    public class_268 team;
    public final Set<String> commandTags = new HashSet<>();
    private double x;
    private double y;
    private double z;
    public float height = 1.8F;
    public boolean removed;
    public boolean invisible;
    public boolean sneaking;
    public boolean swimming;
    public boolean alive = true;
    public boolean hasPassengers;
    public boolean hasVehicle;
    /**
     * Defaults to true here, whereas the real custom-name-visible flag starts false.
     */
    public boolean customNameVisible = true;
    public class_4050 pose = class_4050.field_18076;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.field_6002 = world;
    }

    public int method_5628() {
        return id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return name;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public double method_23320() {
        return y + height * 0.85;
    }

    public float method_17682() {
        return height;
    }

    public float method_51152() {
        return height + 0.5F;
    }

    public float method_36454() {
        return field_6031;
    }

    public float method_36455() {
        return field_5965;
    }

    /**
     * Ignores tickDelta, where the real method interpolates the yaw.
     */
    public float method_5705(float tickDelta) {
        return field_6031;
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public class_268 method_5781() {
        return team;
    }

    public boolean method_5782() {
        return hasPassengers;
    }

    public boolean method_5765() {
        return hasVehicle;
    }

    public boolean method_5767() {
        return invisible;
    }

    /**
     * Ignores the viewer; the real check also lets spectators and teammates see it.
     */
    public boolean method_5756(class_1657 viewer) {
        return invisible;
    }

    public boolean method_5805() {
        return alive && !removed;
    }

    public boolean method_21751() {
        return sneaking;
    }

    public boolean method_20232() {
        return swimming;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public boolean method_5733() {
        return customNameVisible;
    }

    /**
     * Has no cap; the real method refuses a tag once 1024 are held.
     */
    public boolean method_5780(String tag) {
        return commandTags.add(tag);
    }

    public boolean method_5738(String tag) {
        return commandTags.contains(tag);
    }

    /**
     * Uses a fixed 0.6 width; the real box follows the entity's dimensions.
     */
    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + height, z + 0.3);
    }

    public void method_31472() {
        removed = true;
        if (field_6002 != null) field_6002.entities.remove(this);
    }

    public boolean method_31481() {
        return removed;
    }

    public class_1937 method_37908() {
        return field_6002;
    }

    public class_1937 method_73183() {
        return field_6002;
    }

    /** One game tick of this entity. */
    public void tick() {
        field_6012++;
    }
}
