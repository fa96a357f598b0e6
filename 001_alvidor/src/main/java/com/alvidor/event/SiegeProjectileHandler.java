package com.alvidor.event;

import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.territory.SiegeDamageData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets arrows damage ballista turret blocks, and lets friendly arrows
 * pass through allies.
 *
 * <p>An arrow hitting a {@link BallistaTurretBlock} adds
 * {@link SiegeDamageData} damage to that block, is removed, and the
 * impact is cancelled. An arrow hitting a living entity is cancelled
 * when {@link #passesThrough} says the shot is friendly. Other impacts
 * are untouched.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeProjectileHandler {

    private SiegeProjectileHandler() {}

    /** Siege damage dealt to a turret per arrow. */
    private static final float ARROW_VS_TURRET = 5f;

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        // Impacts on the client are ignored. Damage and arrow removal happen only on the server.
        if (!(arrow.m_9236_() instanceof ServerLevel sl)) return;

        BlockPos pos;
        // Entity hits always return here, whether cancelled or not, so they never reach the turret
        // damage.
        if (event.getRayTraceResult() instanceof EntityHitResult eh) {
            // Entity hits keep normal arrow damage unless the shot is
            // friendly, in which case the arrow passes through.
            if (eh.m_82443_() instanceof LivingEntity victim
                    && isFriendlyShot(arrow, victim)) {
                event.setCanceled(true);
            }
            return;
        } else if (event.getRayTraceResult().m_6662_() == HitResult.Type.BLOCK) {
            pos = ((BlockHitResult) event.getRayTraceResult()).m_82425_();
            // Blocks other than ballista turrets keep normal arrow behaviour.
            if (!(sl.m_8055_(pos).m_60734_() instanceof BallistaTurretBlock)) return;
        } else {
            return;
        }

        SiegeDamageData.get(sl).hit(sl, pos, ARROW_VS_TURRET);
        arrow.m_146870_();          // the turret absorbs the arrow
        // Cancelling stops the normal block impact for an arrow already removed.
        event.setCanceled(true);
    }

    /** True when the arrow's owner is a living entity whose shot passes
     *  through {@code victim}. */
    private static boolean isFriendlyShot(AbstractArrow arrow, LivingEntity victim) {
        // An arrow with no owner, or with a non-living owner, is never friendly.
        return arrow.m_19749_() instanceof LivingEntity shooter && passesThrough(shooter, victim);
    }

    /**
     * True when a shot from {@code shooter} should pass through
     * {@code victim} harmlessly. Only Kenshi mob shooters qualify:
     *
     * <ul>
     *   <li>the victim is a Kenshi mob of the same faction (other than
     *       {@code FactionId.NONE}), or with the same present owner
     *       UUID;</li>
     *   <li>the victim is the player who owns the shooter.</li>
     * </ul>
     *
     * <p>Never for a shooter hitting itself, and never when either side
     * belongs to a faction that attacks everything.
     */
    public static boolean passesThrough(LivingEntity shooter, LivingEntity victim) {
        // A shooter never passes through itself.
        if (shooter == victim) return false;
        // Factions that attack everything get no immunity either way.
        if (shooter instanceof com.alvidor.entity.KenshiMobBase ms
                && ms.getFactionId().attacksEverything()) return false;
        // Both attacks-everything checks run before any ally rule, so they override a shared
        // faction or owner.
        if (victim instanceof com.alvidor.entity.KenshiMobBase mv
                && mv.getFactionId().attacksEverything()) return false;
        // Only Kenshi mob shooters can pass through. Every other shooter gets false.
        if (shooter instanceof com.alvidor.entity.KenshiMobBase sk) {
            // Allied via shared faction.
            if (victim instanceof com.alvidor.entity.KenshiMobBase vk) {
                // NONE is excluded so that two factionless mobs are not allies by faction alone.
                // The owner rule needs the shooter's owner to be present, so two ownerless mobs
                // don't match.
                if (sk.getFactionId() != com.alvidor.factions.FactionId.NONE
                        && vk.getFactionId() == sk.getFactionId()) return true;
                // Allied via shared owner UUID.
                if (sk.getOwnerUUID().isPresent()
                        && sk.getOwnerUUID().equals(vk.getOwnerUUID())) return true;
            }
            // Kenshi mob shooting the player who owns it.
            if (victim instanceof net.minecraft.world.entity.player.Player p) {
                // A player victim always returns here. An ownerless shooter gives false.
                return sk.getOwnerUUID().map(o -> o.equals(p.m_20148_())).orElse(false);
            }
        }
        return false;
    }
}
