package com.alvidor.combat.swing;

import com.alvidor.entity.KenshiMobBase;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Выборка цели для удара и «сторона» существа: у кого одинаковый ключ стороны,
 * тот свой.
 */
public final class SwingTargeting {
    private SwingTargeting() {}

    private static final String VANILLA = "V";
    public static final String NO_SIDE = "-";

    /**
     * Ключ стороны существа. Игроки — по uuid; мобы-авто-враги — каждый сам по себе;
     * подконтрольные — сторона владельца; дальше команда, затем фракция.
     * Всё прочее — общая «ванильная» сторона.
     */
    public static String sideKey(Entity e) {
        // The "P" prefix is shared with the owner branch below, so a controlled mob gets exactly
        // its owner's key and counts as the same side.
        if (e instanceof Player p) return "P" + p.m_20148_();
        if (e instanceof KenshiMobBase m) {
            // Авто-враг: своя сторона у каждого (M<id>), бьёт всех, кроме себя.
            if (m.getFactionId().attacksEverything()) return "M" + m.m_19879_();
            // Подконтрольный моб — на стороне своего владельца-игрока.
            Optional<UUID> owner = m.getOwnerUUID();
            if (owner.isPresent()) return "P" + owner.get();
            // Командный бой: внутри команды своих не бьют.
            int team = m.getTeamId();
            if (team != 0) return "T" + team;
            // The P, M, T and F prefixes keep the categories apart, so a team number can never
            // equal a faction or mob key.
            return "F" + m.getFactionId().name();
        }
        // Every entity that is neither a player nor a KenshiMobBase gets this one key, so all such
        // entities are always sameSide with each other.
        return VANILLA;
    }

    public static boolean sameSide(Entity a, Entity b) {
        return sideKey(a).equals(sideKey(b));
    }

    /**
     * Ближайшая к глазу живая цель на луче взгляда длиной {@code reach}
     * (хитбоксы чуть расширены).
     */
    @Nullable
    public static LivingEntity rayPick(LivingEntity attacker, double reach) {
        Vec3 eye = attacker.m_146892_();
        Vec3 to = eye.m_82549_(attacker.m_20154_().m_82490_(reach));
        // Candidates come from the attacker's box swept along the look vector and grown by 1
        // block, so targets that only graze the ray are still listed.
        AABB box = attacker.m_20191_().m_82369_(
                attacker.m_20154_().m_82490_(reach)).m_82400_(1.0D);
        List<Entity> around = attacker.m_9236_().m_6249_(attacker, box,
                e -> e instanceof LivingEntity le && le.m_6084_() && e.m_6087_());
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : around) {
            // Each hitbox is widened by 0.3 before clipping. The nearest entry point wins, a tie
            // keeps the earlier entity, and null means nothing was hit.
            AABB hit = e.m_20191_().m_82400_(0.30D);
            Optional<Vec3> clip = hit.m_82390_(eye) ? Optional.of(eye) : hit.m_82371_(eye, to);
            if (clip.isEmpty()) continue;
            double d = eye.m_82557_(clip.get());
            if (d < bestDist) {
                bestDist = d;
                best = (LivingEntity) e;
            }
        }
        return best;
    }
}
