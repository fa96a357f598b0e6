// Stand-in for Forge's PacketDistributor (host class; no registry serves Forge): who a sent packet goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER");
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>("ALL");
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>("NEAR");
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>("TRACKING_ENTITY");
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>("TRACKING_ENTITY_AND_SELF");
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>("TRACKING_CHUNK");

    private final String name;

    private PacketDistributor(String name) { this.name = name; }

    /** A target chosen by the supplied value (the player, the entity, the chunk, the point). */
    public PacketTarget with(Supplier<T> input) { return new PacketTarget(this, input.get()); }

    /** A target that needs no value (ALL). */
    public PacketTarget noArg() { return new PacketTarget(this, null); }

    @Override public String toString() { return name; }

    /** Where a packet is sent: the distributor and its value. */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object value;

        PacketTarget(PacketDistributor<?> distributor, Object value) {
            this.distributor = distributor;
            this.value = value;
        }

        /** Stand-in helper for the host example. */
        public PacketDistributor<?> distributor() { return distributor; }

        /** Stand-in helper for the host example: the player, entity, chunk or point (null for ALL). */
        public Object value() { return value; }

        @Override public String toString() { return value == null ? distributor.toString() : distributor + "(" + value + ")"; }

        /**
         * Stand-in helper: the players online the target reaches: the player; every one; those in the point's
         * dimension within its range; those in the level of the entity or chunk (every player there tracks it here),
         * with the entity itself for TRACKING_ENTITY_AND_SELF.
         */
        public java.util.List<ServerPlayer> players() {
            java.util.List<ServerPlayer> out = new java.util.ArrayList<>();
            net.minecraft.server.MinecraftServer server = net.minecraft.server.MinecraftServer.running();
            if (distributor == PLAYER) out.add((ServerPlayer) value);
            else if (server == null) return out;
            else if (distributor == ALL) out.addAll(server.m_6846_().m_11314_());
            else if (value instanceof TargetPoint t) {
                for (ServerPlayer p : server.m_6846_().m_11314_())
                    if (p.m_9236_().m_46472_().equals(t.dim) && p.m_20275_(t.x, t.y, t.z) < t.r2 * t.r2) out.add(p);
            } else {
                Level level = value instanceof Entity e ? e.m_9236_() : value instanceof LevelChunk c ? c.m_62953_() : null;
                for (ServerPlayer p : server.m_6846_().m_11314_())
                    if (p.m_9236_() == level && (p != value || distributor == TRACKING_ENTITY_AND_SELF)) out.add(p);
            }
            return out;
        }
    }

    /** A point and radius in a dimension, for NEAR. */
    public static final class TargetPoint {
        public final double x;
        public final double y;
        public final double z;
        public final double r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        @Override public String toString() { return "(" + x + ", " + y + ", " + z + " r2=" + r2 + " in " + dim + ")"; }
    }
    /* members written from the mod's callers */
    public net.minecraftforge.common.ForgeConfigSpec.Builder with(net.minecraftforge.client.model.data.ModelProperty a0, int[] a1) { return null; }
    /* end of members written from callers */
}
