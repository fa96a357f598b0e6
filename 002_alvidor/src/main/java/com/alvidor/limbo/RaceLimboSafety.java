package com.alvidor.limbo;

import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.M3098Entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime safety + self-heal + beautification for the Race Showcase Limbo.
 *
 * <ul>
 *   <li>void save — any player inside who drops below y 48 is sent back to spawn;</li>
 *   <li>self-heal — re-{@code ensureBuilt} on server start;</li>
 *   <li>protection — no damage, block breaking or block placing in the dimension;</li>
 *   <li>beautification — hold every showcase actor (roster + host) under the SHOWCASE AI suspension,
 *       put roster actors in {@code idleScene = 4}, and make them face the nearest player.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaceLimboSafety {

    private RaceLimboSafety() {}

    /** Re-stamp the showcase on every server start. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        RaceLimbo.ensureBuilt(event.getServer().m_129783_());
    }

    /** Drive the hall lease at the end of each server tick. */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) RaceLimbo.tickHallLease(event.getServer());
    }

    /** No damage in limbo. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // Highest priority lets the cancellation land before lower-priority listeners act.
        if (event.getEntity().m_9236_().m_46472_().equals(RaceLimbo.DIMENSION)) event.setCanceled(true);
    }

    /** Don't let the hall be mined apart. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Levels that are not a Level instance are never matched, so those breaks go through.
        if (event.getLevel() instanceof Level lvl && lvl.m_46472_().equals(RaceLimbo.DIMENSION)) event.setCanceled(true);
    }

    /** Likewise no griefing-by-placing. */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level lvl && lvl.m_46472_().equals(RaceLimbo.DIMENSION)) event.setCanceled(true);
    }

    // ---- void save -------------------------------------------------------------------------------

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        if (!RaceLimbo.isIn(sp)) return;
        // This runs every player tick, so the player is sent back as soon as they are below 48.
        if (sp.m_20186_() < 48.0) {
            // Fell below the hall — bring them home, no delay.
            RaceLimbo.returnToSpawn(sp);
        }
    }

    // ---- living statue ---------------------------------------------------------------------------

    private static final int LOOK_INTERVAL = 5;          // a quarter second
    private static final double LOOK_RANGE_SQ = 24 * 24; // turn to the nearest player within 24 blocks
    private static final float LOOK_DEADZONE_DEG = 3F;   // don't re-publish small jitter

    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(RaceLimbo.DIMENSION)) return;
        // With no players present, suspension, idle scene and facing are not refreshed at all.
        if (level.m_6907_().isEmpty()) return;  // no visitor → nobody to look at

        // This throttles the scan to game times divisible by 5, so actors re-aim at most once per
        // five ticks rather than every tick.
        if (level.m_46467_() % LOOK_INTERVAL != 0) return;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof KenshiMobBase mob)) continue;
            // Hosts get the suspension and the facing but keep their own idle scene.
            boolean host = mob instanceof M3098Entity || RaceLimbo.isLimboBarber(mob);
            if (!RaceLimbo.isRosterNpc(mob) && !host) continue;

            // Hold the showcase suspension; only roster actors get the idle scene set here.
            if (!mob.aiSuspension().has(AiSuspension.Reason.SHOWCASE)) mob.suspendAi(AiSuspension.Reason.SHOWCASE);
            if (!host) mob.setIdleScene(4);

            // Face the nearest visitor.
            ServerPlayer nearest = null;
            // The search starts at the squared range, so only players strictly closer than 24
            // blocks (squared distance under 576) can be picked; with nobody that close the actor
            // keeps its pose.
            double best = LOOK_RANGE_SQ;
            for (ServerPlayer p : level.m_6907_()) {
                double d = p.m_20280_(mob);
                if (d < best) { best = d; nearest = p; }
            }
            if (nearest != null) faceTarget(mob, nearest);
        }
    }

    /** Aim {@code mob}'s head and body (yaw + pitch) at {@code target}. No-op when inside the deadzone. */
    private static void faceTarget(LivingEntity mob, LivingEntity target) {
        double dx = target.m_20185_() - mob.m_20185_();
        double dz = target.m_20189_() - mob.m_20189_();
        double dy = target.m_20188_() - mob.m_20188_();
        double distXZ = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90F;
        float pitch = (float) -(Mth.m_14136_(dy, distXZ) * (180 / Math.PI));
        // The pitch is clamped to between -30 and 30 degrees whatever the height difference.
        pitch = Mth.m_14036_(pitch, -30F, 30F); // keep the head tilt modest

        // The update is skipped only when both yaw and pitch are already within 3 degrees; a
        // change in either one re-aims the actor.
        if (Math.abs(Mth.m_14118_(mob.m_146908_(), yaw)) < LOOK_DEADZONE_DEG
                && Math.abs(Mth.m_14118_(mob.m_146909_(), pitch)) < LOOK_DEADZONE_DEG) return;

        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
        mob.m_146926_(pitch);
    }

}
