package com.alvidor.network.track;

import io.netty.buffer.Unpooled;

import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/**
 * The server half of packet culling.
 *
 * <p>A managed entity beyond {@link #NEAR} (horizontal distance) of a player gets no vanilla state
 * packets; instead the kinds of state that changed are remembered per viewer and sent later as one
 * snapshot, at a distance-scaled cadence and under a per-tick byte budget.
 *
 * <p>Near the player nothing is gated: close entity data is exactly what vanilla sends.
 */
public final class NetTracker {
    private NetTracker() {
    }

    /**
     * Read once at class load. When set, managed() is false for every entity, so broadcast never
     * gates and onServerTick never flushes.
     */
    static final boolean OFF = Boolean.getBoolean("alvidor.vanillaTrack");

    /** Per-player culling radius (horizontal). */
    static final double NEAR = 32.0;

    /**
     * Distances are compared squared to avoid a square root: 32 blocks gives 1024.
     */
    static final double NEAR_SQ = NEAR * NEAR;

    /** Per-viewer byte budget for far snapshots in one tick flush. */
    static final int BUDGET = 4096;

    /** Estimated wire size of one snapshot part, bytes — teleport 31 / head 6 / motion 11. */
    static final int TP_BYTES = 31, HEAD_BYTES = 6, MOTION_BYTES = 11;

    /** What a snapshot carries (bit flags). */
    static final int POS = 1, HEAD = 2, MOTION = 4;

    /** Squared motion delta below which a velocity update is not worth a packet. */
    static final double MOTION_STEP_SQ = 1e-4;

    /** What can reach the wire for this vanilla packet, if anything. */
    static int kind(Packet<?> packet) {
        if (packet instanceof ClientboundMoveEntityPacket || packet instanceof ClientboundTeleportEntityPacket) {
            return POS;
        } else if (packet instanceof ClientboundRotateHeadPacket) {
            return HEAD;
        } else if (packet instanceof ClientboundSetEntityMotionPacket) {
            return MOTION;
        }
        return 0;
    }

    /** An entity that is gated: a mob that is neither riding nor being ridden. */
    static boolean managed(Entity e) {
        return !OFF && e instanceof Mob && !e.m_20159_() && !e.m_20160_();
    }

    /** Snapshot cadence for a far entity at this distance (3 to 20 ticks). */
    static int intervalFor(double dist) {
        // Truncated dist / 12, clamped to 3..20 ticks. 40 blocks gives 3, 120 gives 10, and 240 or
        // more gives 20.
        return Math.max(3, Math.min(20, (int) (dist / 12.0)));
    }

    /**
     * The vanilla broadcast tap, called with the exact packet about to be delivered to {@code seenBy}.
     *
     * @return true = fully handled here (swallow the broadcast); false = the caller must run the
     *         vanilla per-recipient delivery loop unchanged.
     */
    public static boolean broadcast(Entity e, Object serverEntity, Set<ServerPlayerConnection> seenBy,
                                    Packet<?> packet) {
        if (!managed(e)) {
            return false;
        }
        final int kind = kind(packet);
        if (kind == 0) {
            return false;
        }
        // No-op velocity writes: swallow, but keep the last broadcast vector up to date so every real
        // change still goes out.
        if (kind == MOTION && !e.f_19864_ && !motionChanged((Tracked) serverEntity, (ClientboundSetEntityMotionPacket) packet)) {
            // Swallowed before the viewer loop, so a no-op velocity packet reaches no subscriber,
            // near ones included.
            return true;
        }

        final Tracked se = (Tracked) serverEntity;
        // Falls back to tick 0 while the entity has no server.
        final int now = e.m_20194_() == null ? 0 : e.m_20194_().m_129921_();
        for (ServerPlayerConnection c : seenBy) {
            // Only Viewer connections keep a book, so any other subscriber always gets the packet
            // as-is.
            if (!(c instanceof Viewer)) {
                c.m_9829_(packet); // non-player subscriber: never gate
                continue;
            }
            final ServerPlayer pl = c.m_142253_();
            final double dx = pl.m_20185_() - e.m_20185_(), dz = pl.m_20189_() - e.m_20189_();
            final ViewerNet net = ((Viewer) c).alvidor$net();

            // Inclusive bound: exactly 32 blocks counts as near. ViewerNet.flush uses the same <=
            // test, so the two agree on which side an entity is.
            if (dx * dx + dz * dz <= NEAR_SQ) {
                final ViewerNet.Entry en = net.get(e.m_19879_());
                // Sending clears stale, so the tick flush will not repeat this snapshot.
                if (en != null && en.stale != 0) {
                    // Entity came near with pending state: send the snapshot before the vanilla packet.
                    net.send(c, en, now);
                }
                c.m_9829_(packet); // close: vanilla, unmodified
                continue;
            }
            net.mark(e, se, kind, now); // far: suppress, remember what to snapshot
        }
        // True also when some viewers were near: this loop has already delivered to them, so
        // vanilla must not deliver again.
        return true;
    }

    /** Did the broadcast vector actually change? (Also records it when it did.) */
    static boolean motionChanged(Tracked se, ClientboundSetEntityMotionPacket p) {
        // Velocity travels in 1/8000 units per tick: a raw 800 becomes 0.1.
        final double nx = p.m_133195_() / 8000.0, ny = p.m_133196_() / 8000.0, nz = p.m_133197_() / 8000.0;
        final Vec3 last = se.alvidor$lastMotion();
        final double dx = nx - last.f_82479_, dy = ny - last.f_82480_, dz = nz - last.f_82481_;
        // A moving→0 transition must pass so the client sees the stop.
        final boolean stopped = nx == 0 && ny == 0 && nz == 0 && last.m_82556_() > 0;
        // A squared step of 1e-4 is a 0.01 change along one axis (80 raw units). Repeated zero
        // packets after a stop are swallowed, because the stop case needs a nonzero last vector.
        if (stopped || dx * dx + dy * dy + dz * dz >= MOTION_STEP_SQ) {
            se.alvidor$setLastMotion(new Vec3(nx, ny, nz));
            return true;
        }
        return false;
    }

    /** Emit one snapshot (fields in {@code stale}) to {@code c}; returns the byte estimate. */
    static int sendSnapshot(ServerPlayerConnection c, Entity e, Tracked se, int stale) {
        int bytes = 0;
        if ((stale & POS) != 0) {
            // Teleport packet built by hand: full double position, packed rotations and onGround.
            final Vec3 b = se.alvidor$base();
            // 32 bytes covers the worst case: a 5-byte varint id, 24 bytes of doubles, two
            // rotation bytes and one boolean.
            final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer(32));
            try {
                // Field order must match the teleport packet's own read order: id, x, y, z, yaw,
                // pitch, ground.
                buf.m_130130_(e.m_19879_());
                buf.writeDouble(b.f_82479_);
                buf.writeDouble(b.f_82480_);
                buf.writeDouble(b.f_82481_);
                buf.writeByte(se.alvidor$yRotp());
                buf.writeByte(se.alvidor$xRotp());
                buf.writeBoolean(e.m_20096_());
                c.m_9829_(new ClientboundTeleportEntityPacket(buf));
            } finally {
                // Released in finally so the buffer is freed even if building or sending the
                // packet throws.
                buf.release();
            }
            bytes += TP_BYTES;
        }
        if ((stale & HEAD) != 0) {
            c.m_9829_(new ClientboundRotateHeadPacket(e, (byte) se.alvidor$yHeadRotp()));
            bytes += HEAD_BYTES;
        }
        if ((stale & MOTION) != 0) {
            // Uses the entity's current velocity, not the last broadcast vector.
            c.m_9829_(new ClientboundSetEntityMotionPacket(e.m_19879_(), e.m_20184_()));
            bytes += MOTION_BYTES;
        }
        return bytes;
    }

    // ----------------------------------------------------------- world hooks

    /** Entity no longer tracked by this player: drop its pending state. */
    public static void forget(ServerPlayer player, Entity e) {
        if (player.f_8906_ instanceof Viewer) {
            ((Viewer) player.f_8906_).alvidor$net().forget(e.m_19879_());
        }
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at END, so every broadcast marked during this tick is in the books before they
        // flush.
        if (event.phase != TickEvent.Phase.END || OFF) {
            return;
        }
        final int now = event.getServer().m_129921_();
        for (ServerPlayer pl : event.getServer().m_6846_().m_11314_()) {
            if (pl.f_8906_ instanceof Viewer) {
                ((Viewer) pl.f_8906_).alvidor$net().flush(pl, now);
            }
        }
    }

    /** The server tracker entity's view of the tracked state. */
    public interface Tracked {
        Vec3 alvidor$base();

        int alvidor$yRotp();

        int alvidor$xRotp();

        int alvidor$yHeadRotp();

        /** Last broadcast velocity vector (the no-op filter + stop detection). */
        Vec3 alvidor$lastMotion();

        void alvidor$setLastMotion(Vec3 motion);
    }

    /** A player connection's view of its per-viewer state. */
    public interface Viewer {
        ViewerNet alvidor$net();
    }
}
