package com.alvidor.event;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.character.PlayerSide;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.factions.FactionId;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Siege projectile rules:
 *   1. PLAYERS take at most 50 damage from a catapult stone or a turret harpoon.
 *   2. Arrows hitting a siege engine damage it by damage × speed; arrows hitting a
 *      turret block deal a flat hit; arrows between allies are ignored.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SiegeProjectileHandler {
    private static final float ARROW_VS_TURRET = 5.0F;
    public static final float PLAYER_HIT_CAP = 50.0F;

    private SiegeProjectileHandler() {}

    /** Siege-engine fire vs players: capped at 50, others untouched. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSiegeHitPlayer(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Entity direct = event.getSource().m_7640_();
        // Harpoons are capped only when fired by a turret; other harpoons and all other damage
        // pass through unchanged.
        boolean siege = direct instanceof CatapultStoneEntity
                || (direct instanceof HarpoonEntity harpoon && harpoon.turretShot());
        // This runs at HIGHEST priority, so lower-priority handlers see the capped amount. Hits of
        // 50 or less are left as they are.
        if (siege && event.getAmount() > PLAYER_HIT_CAP) {
            event.setAmount(PLAYER_HIT_CAP);
        }
    }

    /** Arrows vs allies, siege engines and turrets. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;
        if (!(arrow.m_9236_() instanceof ServerLevel level)) return;
        // Log the shot against the city whose territory it lands in.
        recordFire(level, arrow, BlockPos.m_274446_(event.getRayTraceResult().m_82450_()));
        // Friendly fire: an arrow hitting an ally is cancelled.
        if (event.getRayTraceResult() instanceof EntityHitResult ehr) {
            if (ehr.m_82443_() instanceof LivingEntity tgt && isFriendlyShot(arrow, tgt)) {
                event.setCanceled(true);
            }
            // Entity hits stop here whether or not they were cancelled; only block hits go on to
            // the siege and turret handling.
            return;
        }
        if (event.getRayTraceResult().m_6662_() != HitResult.Type.BLOCK) return;
        // Siege bolts play an impact effect at the landing point.
        if (arrow instanceof com.alvidor.entity.projectile.SiegeBoltEntity) {
            com.alvidor.entity.siege.SiegeFx.impact(
                    level, event.getRayTraceResult().m_82450_(), (byte) 1);
        }
        // The cast holds because the block-hit type was checked above.
        BlockPos pos = ((BlockHitResult) event.getRayTraceResult()).m_82425_();
        SiegeEngineBlockEntity engine = SiegeEngines.engineAt(level, pos);
        if (engine != null) {
            // Worked example: base damage 2.0 at speed 3.0 deals 6. Math.max keeps a slow arrow at
            // a minimum of 1.
            float dmg = (float) (arrow.m_36789_() * arrow.m_20184_().m_82553_());
            engine.hurt(level.m_269111_().m_269418_(arrow, arrow.m_19749_()), Math.max(1F, dmg));
            // Plain arrows are consumed; siege bolts stay.
            if (!(arrow instanceof com.alvidor.entity.projectile.SiegeBoltEntity)) {
                arrow.m_146870_();
            }
            event.setCanceled(arrow.m_213877_());
            return;
        }
        // Blocks that are neither a siege engine nor a turret get the normal arrow impact.
        if (!(level.m_8055_(pos).m_60734_() instanceof TurretBlock)) return;
        // Flat damage per arrow against turrets.
        com.alvidor.territory.SiegeDamageData.get(level).hit(
                level, pos, ARROW_VS_TURRET, arrow.m_19749_());
        arrow.m_146870_();
        // The turret hit is handled entirely here, so the normal impact is cancelled.
        event.setCanceled(true);
    }

    /**
     * Record a shot landing in a city's territory in the fire map, unless the
     * shooter belongs to the city's owning faction or is one of its guards firing
     * from inside the city.
     */
    private static void recordFire(ServerLevel level, AbstractArrow arrow, BlockPos at) {
        com.alvidor.worldgen.city.CitySites.City city =
                com.alvidor.territory.Territories.cityAt(level, at.m_123341_(), at.m_123343_());
        if (city == null) return;
        if (!(arrow.m_19749_() instanceof LivingEntity shooter)) return;
        FactionId owner = CityOwnership.currentFaction(level, city).toFactionId();
        // A shooter of the city's current owning faction never adds to the fire map. Players never
        // match this test.
        if (shooter instanceof KenshiMobBase sm && sm.getFactionId() == owner) return;
        // The city's own guards shooting inside its walls are the defence, not an attack.
        if (com.alvidor.territory.Territories.cityAt(level,
                shooter.m_146903_(), shooter.m_146907_()) == city
                && shooter instanceof KenshiMobBase sm
                && com.alvidor.alife.Settlement.key(city).equals(sm.brain().guardHome())) return;
        // A siege bolt weighs three times as much as a plain arrow in the fire map.
        com.alvidor.entity.siege.FireMap.hit(
                com.alvidor.alife.Settlement.key(city),
                new net.minecraft.core.BlockPos(city.cx(), city.flatY(), city.cz()),
                shooter.m_20183_(), level.m_46467_(),
                arrow instanceof com.alvidor.entity.projectile.SiegeBoltEntity ? 3.0 : 1.0);
    }

    private static boolean isFriendlyShot(AbstractArrow arrow, LivingEntity victim) {
        return arrow.m_19749_() instanceof LivingEntity shooter && passesThrough(shooter, victim);
    }

    /**
     * Whether a shot from {@code shooter} should pass through {@code victim}
     * as a friendly.
     */
    public static boolean passesThrough(LivingEntity shooter, LivingEntity victim) {
        // Shooting yourself never counts as friendly.
        if (shooter == victim) return false;
        // Mobs that attack everything have no friends.
        if (shooter instanceof KenshiMobBase s && s.getFactionId().attacksEverything()) return false;
        if (victim instanceof KenshiMobBase v && v.getFactionId().attacksEverything()) return false;
        if (shooter instanceof KenshiMobBase km) {
            if (victim instanceof KenshiMobBase vk && km.sameSideAs(vk)) return true;
            return PlayerSide.same(km, victim);
        }
        // Only KenshiMobBase shooters can have friends, so a shot from a player or another mob is
        // never passed through.
        return false;
    }
}
