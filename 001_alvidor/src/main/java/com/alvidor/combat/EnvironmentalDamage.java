package com.alvidor.combat;

import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PlayerLimbSyncPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Limb damage for environmental hits. Routes the hit through the limb model and {@code damageLimb}
 * so it bruises, bleeds and severs like any other.
 */
public final class EnvironmentalDamage {

    private EnvironmentalDamage() {}

    /**
     * Wounds every organic, non-amputated limb of {@code victim} by {@code amount}, routing each
     * sub-hit through {@link LimbHealthData#damageLimb} (blunt first, the rest as a cut). Syncs
     * the limb state so the overlay updates, and posts a damage number with the total routed damage.
     * Restores the victim's pain afterwards.
     */
    public static void bluntAllLimbs(LivingEntity victim, float amount) {
        // Only mobs and server players carry limb data; anything else, or a dead body, takes no
        // limb damage here.
        LimbHealthData l = FirstAid.limbsOf(victim);
        if (l == null || l.isDead()) return;
        float painBefore = l.getPain();

        int hitCount = 0;
        for (LimbType lt : LimbType.values()) {
            if (FirstAid.isMechanicalLimb(victim, lt)) continue;   // machinery is skipped
            if (lt.isLimb && l.isAmputated(lt)) continue;          // stumps aren't bruised
            // Split between blunt (bruise) and cut (bleed): fill blunt to the limb's max first, then cut the rest.
            float bluntRoom = l.getMaxHp(lt) - l.getBluntDamage(lt);
            // Blunt fills up to the limb's max and the rest is a cut. With max 20, blunt 15 and
            // amount 8, that is 5 blunt and 3 cut. When blunt already exceeds max, the negative
            // room clamps to 0 and the whole amount is a cut.
            float bluntPart = Math.min(amount, Math.max(0f, bluntRoom));
            float cutPart = amount - bluntPart;
            // Captured before damaging, so justSevered can compare and onLimbSevered learns
            // whether the lost limb was prosthetic.
            boolean wasAmp = l.isAmputated(lt), wasPro = l.isProsthetic(lt);
            if (bluntPart > 0f) l.damageLimb(lt, bluntPart, false, 1f);
            if (cutPart > 0f) l.damageLimb(lt, cutPart, true, 1f);
            // If this hit severed the limb, run the severed handler here.
            if (victim.m_9236_() instanceof ServerLevel serverLevel
                    && LimbDamageHandler.justSevered(l, lt, wasAmp)) {
                LimbDamageHandler.onLimbSevered(serverLevel, victim, l, lt, wasPro,
                        EntitySkills.get(victim, KenshiSkill.TOUGHNESS));
            }
            hitCount++;
        }
        // No limb was hit, so nothing is written back, synced or shown.
        if (hitCount == 0) return;
        // Restore pain so this hit doesn't add to it.
        l.setPain(painBefore);

        if (victim instanceof KenshiMobBase mob) {
            mob.setLimbs(l);
        } else if (victim instanceof ServerPlayer sp) {
            PlayerLimbState.set(sp, l);
            // Sends -1 where the heal path sends the treated limb's ordinal.
            KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new PlayerLimbSyncPacket(l.toNbt(), -1));
        }
        if (victim.m_9236_() instanceof ServerLevel sl) {
            sl.m_7605_(victim, (byte) 2);
            // Shows the routed total. For example, amount 4 on 5 limbs shows 20.
            DamageNumbers.send(sl, victim, amount * hitCount, null);
            spawnAcidVapor(sl, victim);
        }
    }

    /** Vapor particles puffing around the stricken body. */
    private static void spawnAcidVapor(ServerLevel sl, LivingEntity victim) {
        double cx = victim.m_20185_(), cz = victim.m_20189_();
        // Centred at half the body height, with the vertical spread scaled to 0.4 of the height.
        double cy = victim.m_20186_() + victim.m_20206_() * 0.5;
        sl.m_8767_(ParticleTypes.f_123796_,
                cx, cy, cz, 10, 0.3, victim.m_20206_() * 0.4, 0.3, 0.03);
    }
}
