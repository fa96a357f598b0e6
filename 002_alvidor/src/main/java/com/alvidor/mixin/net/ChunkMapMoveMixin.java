/*
 * Cuts the per-entity work ChunkMap.move does for a moving player. alvidor$decide runs at HEAD and
 * sets alvidor$full and alvidor$moverId. The redirect of the first values() call in move then
 * reads these two fields and returns either every tracked entry or only the one keyed by the
 * player's id. A full pass is forced when INTERVAL is 1 or the server's m_6982_ check fails. It is
 * also forced for a new player, after INTERVAL ticks, when the game time went backwards, when the
 * compared section positions differ, or after a horizontal move beyond MOVE_SQ.
 */
package com.alvidor.mixin.net;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap")
public abstract class ChunkMapMoveMixin {

    /**
     * Read once from alvidor.trackInterval, default 4, and never below 1. A value of 1 makes
     * every pass full.
     */
    @Unique
    private static final int INTERVAL = Math.max(1, Integer.getInteger("alvidor.trackInterval", 4));

    /**
     * A squared horizontal distance, so a move of more than 8 blocks forces a full pass. For
     * example, dx 6 and dz 6 give 72, which is over 64.
     */
    @Unique
    private static final double MOVE_SQ = 64.0;

    @Shadow
    @Final
    ServerLevel f_140133_;

    @Shadow
    @Final
    private Int2ObjectMap<?> f_140150_;

    /**
     * Keyed by entity id, each entry holds the game time, x and z of that player's last full pass.
     */
    @Unique
    private final Int2ObjectOpenHashMap<double[]> alvidor$last = new Int2ObjectOpenHashMap<>();

    /**
     * Starts true, so a move before any decision processes every entity.
     */
    @Unique
    private boolean alvidor$full = true;

    @Unique
    private int alvidor$moverId;

    @Inject(method = "move", at = @At("HEAD"), require = 0)
    private void alvidor$decide(ServerPlayer player, CallbackInfo ci) {
        alvidor$moverId = player.m_19879_();
        if (INTERVAL <= 1 || !f_140133_.m_7654_().m_6982_()) {
            alvidor$full = true;
            return;
        }
        // With INTERVAL 4 and a full pass at tick 100, moves at ticks 101 to 103 are partial
        // unless another condition fires, and tick 104 is full.
        long now = f_140133_.m_46467_();
        double[] last = alvidor$last.get(player.m_19879_());
        boolean full = last == null
                || now - (long) last[0] >= INTERVAL
                || now < (long) last[0]
                || player.m_8965_().m_123252_() != SectionPos.m_235861_(player).m_123252_()
                || sq(player.m_20185_() - last[1], player.m_20189_() - last[2]) > MOVE_SQ;
        if (full) {
            if (last == null) {
                // When a new id would push the map past 1024 entries, all records are dropped at
                // once. Every player then gets a full pass on their next move.
                if (alvidor$last.size() > 1024) alvidor$last.clear();
                last = new double[3];
                alvidor$last.put(player.m_19879_(), last);
            }
            // Only full passes refresh the record, so both the interval and the distance are
            // measured from the last full pass, not the last move.
            last[0] = now;
            last[1] = player.m_20185_();
            last[2] = player.m_20189_();
        }
        alvidor$full = full;
    }

    @Unique
    private static double sq(double dx, double dz) {
        return dx * dx + dz * dz;
    }

    /**
     * ordinal 0 redirects only the first values() call in move. require = 0 lets loading continue
     * if that call is absent.
     */
    @Redirect(
            method = "move",
            at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/ints/Int2ObjectMap;values()Lit/unimi/dsi/fastutil/objects/ObjectCollection;", ordinal = 0),
            require = 0
    )
    private ObjectCollection alvidor$entities(Int2ObjectMap map) {
        if (alvidor$full) return map.values();
        Object self = map.get(alvidor$moverId);
        // If the mover has no entry in the map, a partial pass touches no entities at all.
        return self == null ? (ObjectCollection) ObjectLists.EMPTY_LIST : (ObjectCollection) ObjectLists.singleton(self);
    }
}
