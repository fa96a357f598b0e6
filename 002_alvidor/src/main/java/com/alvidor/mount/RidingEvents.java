/*
 * Reacts to Forge events around horses and their riders. Horses loaded from disk are refused entry
 * whenever Column.dropLoadedMount returns true, and a player mounting a horse strips its
 * Column.SIM_MOUNT_TAG. When a horse dies, its living passengers are dismounted, stunned and hurt.
 * Each horse tick with a rider feeds riding XP through rideXp and, from RAM_FROM upward, either
 * rears on a crash or damages non-allied mobs just ahead. A second tick handler passes any living
 * entity sitting on a horse to CouchedLance.
 */
package com.alvidor.mount;

import com.alvidor.AlviDor;
import com.alvidor.alife.Column;
import com.alvidor.animal.HorsePose;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.combat.swing.SwingTargeting;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.skills.XpFatigue;

import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * События верховой езды: сим-лошади, всадники погибшей лошади, таран,
 * опыт езды и копьё наперевес.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RidingEvents {

    private RidingEvents() {}

    /** Сим-лошадь, загруженная с диска, может быть убрана до входа в мир. */
    @SubscribeEvent
    public static void onSimMountLoad(EntityJoinLevelEvent e) {
        // Only horses loaded from disk are checked; newly spawned ones always join.
        if (e.getLevel().m_5776_() || !e.loadedFromDisk()) return;
        if (e.getEntity() instanceof AbstractHorse h
                && Column.dropLoadedMount(h)) {
            e.setCanceled(true);
        }
    }

    /** Игрок сел на лошадь - снимаем с неё метку сим-лошади. */
    @SubscribeEvent
    public static void onPlayerTakesSimMount(EntityMountEvent e) {
        if (!e.isMounting() || e.getLevel().m_5776_()
                || !(e.getEntityMounting() instanceof Player)
                || !(e.getEntityBeingMounted() instanceof AbstractHorse h)) return;
        // The tag goes from the horse's persistent data, so it is removed no matter who set it.
        h.getPersistentData().m_128473_(Column.SIM_MOUNT_TAG);
    }

    // --- Всадники погибшей лошади ------------------------------------------

    /** Всадники спешиваются, оглушаются и получают урон. */
    @SubscribeEvent
    public static void onHorseDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof AbstractHorse h) || h.m_9236_().m_5776_()) return;
        var ports = h.m_20197_();
        // Every living passenger is handled, not only the one that steers.
        for (Entity p : ports) {
            if (p instanceof LivingEntity rider) {
                rider.m_8127_();
                BlockDefence.stun(rider, 30);
                // The 2 damage comes from the horse's own damage sources.
                rider.m_6469_(h.m_269291_().m_268989_(), 2f);
            }
        }
    }

    // --- Таран ---------------------------------------------------------------

    /** Скорость лошади, с которой начинается таран. */
    public static final float RAM_FROM = 5f;

    /** Опыт езды на единицу пройденного пути. */
    private static final float XP_PER_MS = 0.035f;

    /** Время последней записи лога опыта езды. */
    private static long rideLogMs;

    @SubscribeEvent
    public static void onHorseTick(LivingEvent.LivingTickEvent e) {
        if (!(e.getEntity() instanceof AbstractHorse h) || h.m_9236_().m_5776_()) return;
        LivingEntity rider = h.m_6688_();
        if (rider == null) return;

        float v = HorsePose.groundSpeed(h);
        // XP is counted on every ridden tick, even below ram speed.
        rideXp(h, rider, v / 20f);
        if (v < RAM_FROM) return;

        // Врезалась на скорости: лошадь встаёт на дыбы, неопытного всадника может сбросить.
        if (h.f_19862_ && v > 6f && !h.m_30622_()) {
            h.m_247525_();
            float r = HorseRiding.riding(rider);
            // The roll must fall below (0.3 - r) * 2: at r = 0.1 the threshold is 0.4, and at r >=
            // 0.3 the rider is never thrown.
            if (r < 0.3f && h.m_217043_().m_188501_() < (0.3f - r) * 2f) {
                rider.m_8127_();
            }
            return;
        }

        // урон и отброс всем, кто прямо перед мордой
        float yaw = h.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);

        // fx and fz point along the yaw, so the box is pushed 0.7 ahead and widened by 0.15 to
        // each side.
        AABB box = h.m_20191_().m_82386_(fx * 0.7, 0, fz * 0.7).m_82377_(0.15, 0, 0.15);
        var hits = h.m_9236_().m_6443_(LivingEntity.class, box, o ->
                o != h && o != rider && o.m_6084_() && !o.m_20159_()
                        && !(o instanceof AbstractHorse));
        for (LivingEntity victim : hits) {
            if (SwingTargeting.sameSide(rider, victim)) continue;   // своих не трогаем
            // Players are named as the attacker directly; other riders are attached as a mob
            // source.
            DamageSource src = rider instanceof Player p
                    ? h.m_269291_().m_269075_(p)
                    : h.m_269291_().m_269333_(rider);
            // Knockback only follows a hit that lands. At v = 6: damage (6 - 4) * 0.9 = 1.8,
            // strength 0.4 + 6 * 0.06 = 0.76.
            if (victim.m_6469_(src, (v - 4f) * 0.9f)) {
                victim.m_147240_(0.4f + v * 0.06f, -fx, -fz);
            }
        }
    }

    /** Копит пройденный путь и раз в 20 тиков начисляет всаднику опыт езды. */
    private static void rideXp(AbstractHorse h, LivingEntity rider, float step) {
        // The cast requires every AbstractHorse to implement RiddenHorse, which keeps the running
        // distance per horse.
        RiddenHorse rh = (RiddenHorse) h;
        float dist = rh.alvidor$rideDist() + step;
        // At a steady speed v, twenty steps of v / 20 add up to about v per batch. For example, v
        // = 8 gives dist 8 and raw XP 0.035 * 8 = 0.28.
        if (h.f_19797_ % 20 != 0) {
            rh.alvidor$setRideDist(dist);
            return;
        }
        // The total is reset before the threshold check, so a batch of 2 or less is dropped rather
        // than carried over.
        rh.alvidor$setRideDist(0f);
        if (dist <= 2f) return;   // короткий путь опыта не даёт
        float raw = XP_PER_MS * dist;
        float xp = raw;
        if (rider instanceof Player) {   // игрокам опыт режется усталостью
            xp = XpFatigue.scale(rider, KenshiSkill.RIDING, XpFatigue.here(rider), xp);
        }
        boolean changed = EntitySkills.addXp(rider, KenshiSkill.RIDING, xp);
        long ms = System.currentTimeMillis();
        // лог не чаще раза в 5 секунд
        if (rider instanceof Player p && (ms - rideLogMs > 5000) && (rideLogMs = ms) > 0) {
            AlviDor.LOGGER.warn("[ride-xp] {} {} м/с, опыт {} (до усталости {}), Езда {} доля {}, начислено={}",
                    p.m_7755_().getString(), String.format("%.1f", dist),
                    String.format("%.3f", xp), String.format("%.3f", raw),
                    EntitySkills.get(p, KenshiSkill.RIDING),
                    String.format("%.2f", Skills.getXpFraction(p, KenshiSkill.RIDING)), changed);
        }
    }

    // --- Копьё наперевес у всадника ------------------------------------------

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().m_5776_()) return;
        // This runs for every living entity, the rider of a horse included, not for the horse
        // itself.
        if (!(e.m_20202_() instanceof AbstractHorse)) return;
        CouchedLance.tick(e);
    }
}
