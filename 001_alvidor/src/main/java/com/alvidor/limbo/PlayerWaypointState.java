/*
 * Stores one waypoint per player, a set flag plus x and z, in the same persisted compound that
 * PlayerRaceState uses, so it lasts across death and saves. save overwrites the single slot, and
 * syncTo reads it back and sends it to that player's client.
 */
package com.alvidor.limbo;

import com.alvidor.network.KenshiPackets;
import com.alvidor.network.WaypointSyncPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/** Per-player waypoint, one slot, overwritten on save. Persisted on the
 *  player's Forge persisted-tag so it survives death + save. */
public final class PlayerWaypointState {
    private static final String TAG_SET = "alvidor_waypoint_set";
    private static final String TAG_X = "alvidor_waypoint_x";
    private static final String TAG_Z = "alvidor_waypoint_z";

    private PlayerWaypointState() {}

    private static CompoundTag root(Player p) {
        return p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    }

    private static void putRoot(Player p, CompoundTag root) {
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
    }

    /**
     * Clearing the waypoint writes only the flag and leaves the old coordinates stored; syncTo
     * ignores them while the flag is false.
     */
    public static void save(ServerPlayer sp, boolean set, double x, double z) {
        CompoundTag root = root(sp);
        root.m_128379_(TAG_SET, set);
        if (set) {
            root.m_128347_(TAG_X, x);
            root.m_128347_(TAG_Z, z);
        }
        putRoot(sp, root);
    }

    public static void syncTo(ServerPlayer sp) {
        CompoundTag root = root(sp);
        boolean set = root.m_128471_(TAG_SET);
        // An unset waypoint is sent as set=false with zero coordinates.
        double x = set ? root.m_128459_(TAG_X) : 0;
        double z = set ? root.m_128459_(TAG_Z) : 0;
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new WaypointSyncPacket(set, x, z));
    }
}
