package com.alvidor.combat;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.DamageNumberPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Floating damage-number broadcaster — decides who sees which number and in
 * what colour, and sends a {@link DamageNumberPacket} to each viewer.
 *
 *   • green → the attacker is the viewer or one of the viewer's mobs
 *   • red   → the victim is the viewer or one of the viewer's mobs
 *   • grey  → anyone else's combat, only within a short range
 *
 * Colour is decided per-viewer, so one strike fans out to several payloads.
 */
public final class DamageNumbers {

    /** Everyone within this squared distance of the victim sees the number. */
    private static final double SHOW_RANGE_SQ = 64.0 * 64.0;
    /** Beyond this, a non-involved viewer's number is dropped entirely. */
    private static final double GREY_RANGE_SQ = 22.0 * 22.0;
    /** Hits below this are not shown. */
    private static final float MIN_SHOWN = 0.5f;

    private DamageNumbers() {}

    /**
     * Sends a floating number, slightly jittered around the victim's upper
     * body, to each nearby viewer.
     */
    public static void send(ServerLevel sl, LivingEntity victim, float amount, Entity attacker) {
        // Skipped for every viewer, including the victim.
        if (amount < MIN_SHOWN) return;
        // Position is rolled once, before the loop, so every viewer sees the number at the same
        // spot: ±0.25 blocks in x and z, 78% of body height plus up to 0.25.
        double sx = victim.m_20185_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.5;
        double sy = victim.m_20186_() + victim.m_20206_() * 0.78 + victim.m_217043_().m_188501_() * 0.25;
        double sz = victim.m_20189_() + (victim.m_217043_().m_188501_() - 0.5f) * 0.5;

        for (ServerPlayer viewer : sl.m_6907_()) {
            // The victim always passes this check whatever the distance.
            if (viewer != victim && victim.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            int color;
            // The attacker is tested first, so a viewer who owns both sides sees green.
            if (isOwn(attacker, viewer)) color = 0x55FF55;
            else if (isOwn(victim, viewer)) color = 0xFF5555;
            else color = 0xAAAAAA;
            // Grey numbers outside the close window are dropped — they'd
            // crowd the screen during large fights otherwise.
            if (color == 0xAAAAAA && victim.m_20280_(viewer) > GREY_RANGE_SQ) continue;
            // One packet per viewer because the colour differs per viewer.
            KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DamageNumberPacket(sx, sy, sz, amount, color));
        }
    }

    /**
     * "Blocked" indicator above the blocker; the payload's {@code amount} is
     * NaN to mark it.
     */
    public static void sendBlock(ServerLevel sl, LivingEntity blocker, Entity attacker) {
        // No colour choice and no MIN_SHOWN check: everyone within 64 blocks gets the same orange
        // marker. Receivers must test the amount with isNaN, since NaN never equals itself.
        double sx = blocker.m_20185_();
        double sy = blocker.m_20186_() + blocker.m_20206_() * 0.85;
        double sz = blocker.m_20189_();
        for (ServerPlayer viewer : sl.m_6907_()) {
            if (blocker.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DamageNumberPacket(sx, sy, sz, Float.NaN, 0xFFAA22));
        }
    }

    /**
     * Failed lock-pick indicator — grey label over the picker's head; the
     * payload's {@code amount} is positive infinity to mark it.
     */
    public static void sendLockFail(ServerLevel sl, LivingEntity picker) {
        double sx = picker.m_20185_();
        double sy = picker.m_20186_() + picker.m_20206_() * 0.85;
        double sz = picker.m_20189_();
        for (ServerPlayer viewer : sl.m_6907_()) {
            if (picker.m_20280_(viewer) > SHOW_RANGE_SQ) continue;
            KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> viewer),
                new DamageNumberPacket(sx, sy, sz, Float.POSITIVE_INFINITY, 0xAAAAAA));
        }
    }

    private static boolean isOwn(Entity e, ServerPlayer viewer) {
        if (e == null) return false;
        if (e == viewer) return true;
        // A mob with no owner counts as nobody's.
        return e instanceof KenshiMobBase kmb
                && kmb.getOwnerUUID().filter(viewer.m_20148_()::equals).isPresent();
    }
}
