package com.alvidor.combat;

import com.alvidor.network.DodgeAnimPacket;
import com.alvidor.network.KenshiPackets;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.network.PacketDistributor;

/**
 * Dodge roll: a stamina-costing move with a short window of invulnerability
 * and a roll animation sent to tracking clients.
 */
public final class DodgeRoll {

    private DodgeRoll() {}

    public static final float COST = 22f;
    public static final int COOLDOWN_TICKS = 24;  // ~1.2 s
    public static final int IFRAME_TICKS = 6;     // ~0.3 s of invulnerability
    public static final int ROLL_TICKS = 18;

    /**
     * Player and NPC rolls share these maps by UUID. Only the cooldown length checked against LAST
     * differs: 24 ticks for players, 160 for NPCs.
     */
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> IFRAMES_UNTIL = new ConcurrentHashMap<>();

    /** Cooldown between NPC dodge rolls. */
    public static final int NPC_COOLDOWN_TICKS = 160;

    /** Roll requested by a player's client; dx/dz = requested roll direction. */
    public static void request(ServerPlayer p, float dx, float dz) {
        if (!p.m_6084_() || p.m_5833_() || BodyRules.isDown(p) || p.m_20159_() || BodyRules.gliding(p)) return;
        // While using an item, only blocking still allows a roll.
        if (p.m_6117_() && !p.m_21254_()) return;
        long now = p.m_9236_().m_46467_();
        Long last = LAST.get(p.m_20148_());
        if (last != null && now - last < COOLDOWN_TICKS) return;
        // When this branch runs, the stamina check uses the hunger-scaled cost while Stamina.spend
        // is given the base COST.
        if (!p.m_7500_()) {
            if (Stamina.get(p) < COST * Stamina.hungerCostMult(p)) return;
            Stamina.spend(p, COST);
        }
        // Cooldown and invulnerability start only after every check has passed.
        LAST.put(p.m_20148_(), now);
        IFRAMES_UNTIL.put(p.m_20148_(), now + IFRAME_TICKS);
        // The direction is normalised. A near-zero direction is sent unchanged, so a player roll
        // still happens without one.
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len > 0.001f) { dx /= len; dz /= len; }
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> p),
                new DodgeAnimPacket(p.m_19879_(), (byte) 0, dx, dz));
    }

    /** True while the entity is inside its invulnerability window. */
    public static boolean invulnerable(LivingEntity e) {
        Long until = IFRAMES_UNTIL.get(e.m_20148_());
        if (until == null) return false;
        // Expired windows are removed only when read. Entities never queried again keep their
        // entry until forget.
        if (e.m_9236_().m_46467_() >= until) {
            IFRAMES_UNTIL.remove(e.m_20148_()); // window expired
            return false;
        }
        return true;
    }

    /**
     * NPC dodge roll in direction dx/dz: pushes the mob and grants the invulnerability window.
     * Returns false if the mob cannot roll (down, riding, on cooldown, out of stamina, no direction).
     */
    public static boolean npc(Mob m, float dx, float dz) {
        if (!m.m_6084_() || m.m_20159_() || BodyRules.isDown(m)) return false;
        long now = m.m_9236_().m_46467_();
        Long last = LAST.get(m.m_20148_());
        if (last != null && now - last < NPC_COOLDOWN_TICKS) return false;
        // Mobs without stamina roll for free.
        if (Stamina.has(m)) {
            float cost = COST * Stamina.hungerCostMult(m);
            if (Stamina.get(m) < cost) return false;
            Stamina.set(m, Stamina.get(m) - cost);
        }
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // A zero direction cannot be normalised, so no roll happens.
        if (len < 0.001f) return false;
        dx /= len; dz /= len;
        LAST.put(m.m_20148_(), now);
        IFRAMES_UNTIL.put(m.m_20148_(), now + IFRAME_TICKS);
        // Sets horizontal speed to 0.85 along the direction, with vertical speed at least 0.05.
        m.m_20334_(dx * 0.85, Math.max(0.05, m.m_20184_().f_82480_), dz * 0.85);
        m.f_19864_ = true;
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> m),
                new DodgeAnimPacket(m.m_19879_(), (byte) 0, dx, dz));
        return true;
    }

    /**
     * Clears both the cooldown and the invulnerability window.
     */
    public static void forget(UUID id) {
        LAST.remove(id);
        IFRAMES_UNTIL.remove(id);
    }
}
