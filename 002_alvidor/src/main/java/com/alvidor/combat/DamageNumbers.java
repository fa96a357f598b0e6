package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.DamageNumberPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/** Floating damage numbers and combat markers sent to nearby players. */
public final class DamageNumbers {
    /** Persistent-data flag that turns damage numbers on for a player. */
    public static final String TAG = "alvidor_damage_numbers";

    /** True when the player has the damage-number flag set. */
    public static boolean enabled(ServerPlayer p) {
        return p.getPersistentData().m_128471_(TAG);
    }

    private DamageNumbers() {}

    private static final float MIN_SHOWN = 0.5f; // smaller amounts are not shown
    private static final double SHOW_RANGE_SQ = 64.0 * 64.0;
    /** Range for numbers that concern neither the viewer nor their mobs. */
    private static final double GREY_RANGE_SQ = 22.0 * 22.0;
    /** Range for glance markers. */
    private static final double GLANCE_RANGE_SQ = 24.0 * 24.0;

    /**
     * Amounts below MIN_SHOWN are dropped. A null attacker can never produce green.
     */
    public static void send(ServerLevel sl, LivingEntity victim, float amount, Entity attacker) {
        if (amount < MIN_SHOWN) return;
        // The spot is rolled once, so every viewer sees the number in the same place. It is
        // jittered ±0.25 horizontally and lies between 78% of body height and 0.25 above that.
        double sx = victim.m_20185_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.5;
        double sy = victim.m_20186_() + victim.m_20206_() * 0.78 + victim.m_217043_().m_188501_() * 0.25;
        double sz = victim.m_20189_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.5;
        for (ServerPlayer viewer : sl.m_6907_()) {
            if (!enabled(viewer)) continue;
            // The victim always sees hits on itself. Other viewers see them within 64 blocks.
            if (viewer != victim && victim.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            // Green for the viewer's own hits, red for hits on the viewer or their mobs, grey otherwise.
            int color = isOwn(attacker, viewer) ? 0x55FF55
                    : isOwn(victim, viewer) ? 0xFF5555 : 0xAAAAAA;
            // Grey numbers, which involve neither the viewer nor their mobs, have a shorter
            // 22-block range.
            if (color == 0xAAAAAA && victim.m_20280_(viewer) > GREY_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new DamageNumberPacket(sx, sy, sz, amount, color));
        }
    }

    /**
     * Glance marker: head and body glances use their own codes and colours and are shown
     * to every player in range, regardless of the damage-number flag.
     */
    public static void sendGlance(ServerLevel sl, LivingEntity victim, boolean head) {
        double sx = victim.m_20185_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.4;
        double sy = victim.m_20186_() + victim.m_20206_() * (head ? 0.95 : 0.6);
        double sz = victim.m_20189_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.4;
        // Negative amounts carry the marker kind instead of damage: -3 for a head glance, -2 for a
        // body glance. NaN marks a block and positive infinity a lock-pick failure.
        float code = head ? -3.0f : -2.0f;
        int color = head ? 0xE6C86A : 0xA9BCC8;
        for (ServerPlayer viewer : sl.m_6907_()) {
            // The victim always gets its own glance marker. There is no damage-number flag check
            // here.
            if (viewer != victim && victim.m_20280_(viewer) > GLANCE_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new DamageNumberPacket(sx, sy, sz, code, color));
        }
    }

    /** Block marker (NaN amount) above the blocker. */
    public static void sendBlock(ServerLevel sl, LivingEntity blocker, Entity attacker) {
        double sx = blocker.m_20185_();
        double sy = blocker.m_20186_() + blocker.m_20206_() * 0.85;
        double sz = blocker.m_20189_();
        for (ServerPlayer viewer : sl.m_6907_()) {
            if (!enabled(viewer)) continue;
            // Unlike send, the blocker gets no range exemption. It is just another viewer within
            // 64 blocks.
            if (blocker.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new DamageNumberPacket(sx, sy, sz, Float.NaN, 0xFFAA22));
        }
    }

    /** Lock-pick failure marker (infinite amount) above the picker. */
    public static void sendLockFail(ServerLevel sl, LivingEntity picker) {
        double sx = picker.m_20185_();
        double sy = picker.m_20186_() + picker.m_20206_() * 0.85;
        double sz = picker.m_20189_();
        for (ServerPlayer viewer : sl.m_6907_()) {
            if (!enabled(viewer)) continue;
            if (picker.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new DamageNumberPacket(sx, sy, sz, Float.POSITIVE_INFINITY, 0xAAAAAA));
        }
    }

    /** True if the entity is the viewer or a mob owned by the viewer. */
    private static boolean isOwn(Entity e, ServerPlayer viewer) {
        if (e == null) return false;
        if (e == viewer) return true;
        // A mob counts only if it has an owner and that owner's UUID equals the viewer's.
        return e instanceof KenshiMobBase kmb && kmb.getOwnerUUID()
                .filter(viewer.m_20148_()::equals).isPresent();
    }
}
