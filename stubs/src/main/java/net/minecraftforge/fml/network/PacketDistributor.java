/*
 * Stand-in for Forge 1.16's PacketDistributor, not the real one: holds only what this mod calls.
 * A target's packets go to the one outbox the game drains.
 */
package net.minecraftforge.fml.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.network.IPacket;
import net.minecraft.entity.player.ServerPlayerEntity;

import org.apache.commons.lang3.tuple.Pair;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayerEntity> PLAYER = new PacketDistributor<>("player");

    /** The loader's part: every packet sent, with its target, in order. */
    public static final Queue<Pair<PacketTarget, Object>> OUTBOX = new ConcurrentLinkedQueue<>();

    private final String name;

    private PacketDistributor(String name) {
        this.name = name;
    }

    public PacketTarget with(Supplier<T> target) {
        return new PacketTarget(this, target.get());
    }

    public String name() {
        return name;
    }

    public static final class PacketTarget {
        public final PacketDistributor<?> distributor;
        public final Object target;

        PacketTarget(PacketDistributor<?> distributor, Object target) {
            this.distributor = distributor;
            this.target = target;
        }

        public void send(IPacket packet) {
            OUTBOX.add(Pair.of(this, packet));
        }
    }
}
