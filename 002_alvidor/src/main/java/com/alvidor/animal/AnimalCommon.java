package com.alvidor.animal;

import com.alvidor.combat.limb.LimbCarrier;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.sound.KenshiSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;

/** Shared tick and combat helpers for Kenshi animals. */
public final class AnimalCommon {
    private AnimalCommon() {}

    /** Distance from the nearest player beyond which wild animals despawn. */
    private static final double WILD_DESPAWN = 192.0;

    /** Per-tick animal logic shared by the animal entity classes. */
    static <T extends Mob & KenshiAnimalEntity> void tick(T e) {
        // Dying animals still get through, so carry, animation and stomp steps below also run for
        // them.
        if (!e.m_6084_() && !e.m_21224_()) return;                         // removed: nothing to do

        AnimalCarry.tick(e);                                               // both sides
        // Read before the body tick, so the animation below uses the knocked-out state from the
        // start of this tick.
        boolean ko = ((CombatMobEntity) e).isKnockedOut();
        // The server branch of the tick. It runs only while the m_6084_() check also holds.
        if (!e.m_9236_().m_5776_() && e.m_6084_()) {
            // A true result returns from the whole method. Keep, breeding, wounds, animation,
            // stomps and dust are all skipped for this tick.
            if (e.body().tick((LimbCarrier) e)) return;                    // the body tick can end this tick
            AnimalKeep keep = e.keep();
            // Throttled under its own "keep" key, separate from the "wounds" key below. Both use a
            // 100-tick pace.
            if (keep != null && com.alvidor.util.Pace.due(e, "keep", 100)) {
                if (keep.owned()) AnimalKeepEvents.seen(e, keep);
                AnimalBreeding.tick(e, keep);
            }
            if (((CombatMobEntity) e).isDown() && e.isResting()) e.setResting(false);   // collapsed beats resting
            // pack memory of their hurts, so the herd doesn't ignore the blood
            if (e.social().wild() && e.social().groupId() != 0L
                    && com.alvidor.util.Pace.due(e, "wounds", 100)
                    && e.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
                // Group id 0 is treated as no group, so loners report nothing.
                rememberWounds(sl, e);
            }
        }
        // Runs on both sides, so steps and stomps stay in step with the animation on each side.
        e.anim().tick(e, e.species(), e.worldScale(), e.isResting(), ko, e.burrowState());
        for (int k = 0; k < e.anim().stepCount(); k++) {
            AnimalStomp.footfall(e, e.anim().step(k));
        }
        // halfway through a stomp attack, the front feet slam
        AnimalRig rig = AnimalRig.get(e.species().rig);
        // Ticks elapsed since the current attack began. Example: attackTime 0.8 s gives len = 16,
        // so the slam fires when el == 8.
        int el = e.f_19797_ - e.anim().attackTick;
        int len = Math.round(rig.motion.attackTime * 20);
        // An exact match, so the slam fires on a single tick per attack.
        if (el == Math.round(len * 0.5f)
                && "stomp".equals(e.anim().attack2 ? rig.motion.attack2 : rig.motion.attack)) {
            for (int i = 0; i < rig.parts.size(); i++) {
                AnimalRig.Part p = rig.parts.get(i);
                if (p.legPair == 0 && p.legSeg == 0) AnimalStomp.slam(e, i);   // front-foot strike
            }
        }
        if (e.m_9236_().m_5776_()) {
            digDust(e);   // cosmetic (particles)
        }
    }

    /** While winding up (surface), send rock debris up from the ground under its paws. Client cosmetic. */
    private static <T extends Mob & KenshiAnimalEntity> void digDust(T e) {
        int st = e.burrowState();
        if (st != 1 && st != 3) return;                              // only the surface wind-up tells
        net.minecraft.core.BlockPos below = e.m_20183_().m_7495_();
        net.minecraft.core.particles.BlockParticleOption opt =
                new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.f_123794_,
                        e.m_9236_().m_8055_(below));                 // the block underfoot
        net.minecraft.util.RandomSource r = e.m_217043_();
        float w = e.m_20205_();
        // Particle count grows with width. A width of 2.4 gives 3 + 2 = 5 particles, scattered
        // within ±1.2 of the centre.
        for (int i = 0; i < 3 + (int) w; i++) {
            e.m_9236_().m_7106_(opt, e.m_20185_() + (r.m_188500_() - 0.5) * w, e.m_20186_() + 0.1,
                    e.m_20189_() + (r.m_188500_() - 0.5) * w,
                    (r.m_188500_() - 0.5) * 0.3, 0.15 + r.m_188500_() * 0.25, (r.m_188500_() - 0.5) * 0.3);
        }
    }

    /** Egg/command spawns get a fixed adult age; natural spawns get a random age distribution. */
    static void spawnAge(KenshiAnimalEntity e, RandomSource r, MobSpawnType reason) {
        AnimalSpecies s = e.species();
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) {
            // Fixed at 1.2 × lifespan. Example: lifespan 10 gives 12 days.
            e.body().setAgeDays(s.lifespan * 1.2);
            return;
        }
        // Mostly adults, a tail of young.
        double roll = r.m_188500_();
        double days;
        // 15% of natural spawns fall here: 0 to 0.6 × lifespan. Lifespan 10 gives 0–6 days.
        if (roll < 0.15) days = r.m_188500_() * s.lifespan * 0.6;            // young/juvenile
        else days = s.lifespan * (0.8 + r.m_188500_() * 3.0);                // adult
        e.body().setAgeDays(days);
    }

    /**
     * Spread a squad's ages around a base value instead of making them all the same.
     * {@code age} = the base age as a % of lifespan; {@code spread} jitters each apart.
     */
    public static void squadAge(KenshiAnimalEntity e, RandomSource r, int age, float spread) {
        // age is a percent, but spread is a fraction of lifespan. Example: age 100, spread 0.2
        // gives 0.8–1.2 × lifespan. The clamp keeps a large spread from giving a negative age.
        double a = Math.max(0.0, age / 100.0 + (r.m_188500_() * 2 - 1) * spread);
        e.body().setAgeDays(e.species().lifespan * a);
    }

    /** This animal's own voice for a named event, or the fallback if the species has none. */
    static SoundEvent voice(KenshiAnimalEntity e, String kind, SoundEvent fallback) {
        SoundEvent s = KenshiSounds.animal(e.species().voice, kind);
        return s != null ? s : fallback;
    }

    /** Species voice event with size-scaled volume and the given pitch multiplier. */
    static <T extends Mob & KenshiAnimalEntity> void cry(T e, String kind, float volume, float pitchMul) {
        SoundEvent s = voice(e, kind, null);
        // No sound when the species has no voice for this kind. The volume factor is capped at 3.
        // Example: scale 1, height 2 gives 0.8 + 0.5 = 1.3.
        if (s != null) e.m_5496_(s, volume * Math.min(3f, 0.8f + e.worldScale() * e.species().height * 0.25f),
                e.m_6100_() * pitchMul);
    }

    /** Per-animal pitch = size-based (bigger = deeper) + a little jitter, so a pack sounds varied. */
    static float pitch(KenshiAnimalEntity e, RandomSource r) {
        // Scale is floored at 0.3, so the base pitch never exceeds about 1.83. Scale 4 gives 0.5,
        // then jitter of ×0.9–1.1.
        return (float) (1.0 / Math.sqrt(Math.max(0.3f, e.worldScale())))
                * (0.9f + r.m_188501_() * 0.2f);
    }

    /** Herd animals call less often than others. */
    static int ambientInterval(KenshiAnimalEntity e) {
        return e.species().kind == AnimalSpecies.Kind.HERD ? 420 : 300;
    }

    /** Peaceful + beast -> gone. Wild animals despawn at range. Both sides. */
    static <T extends Mob & KenshiAnimalEntity> boolean checkDespawn(T e) {
        // false leaves despawning to the default handling.
        if (!e.social().wild() || e.m_21532_() || e.m_8077_()) return false;
        if (e.m_9236_().m_46791_() == Difficulty.PEACEFUL && e.species().kind == AnimalSpecies.Kind.BEAST) {
            e.m_146870_();
            return true;
        }
        Player p = e.m_9236_().m_45930_(e, -1);
        // Squared compare: 192² = 36864. With no player found, the animal is also removed.
        if (p == null || p.m_20280_(e) > WILD_DESPAWN * WILD_DESPAWN) e.m_146870_();
        // Every wild animal reaching here returns true, even when it stays in range.
        return true; // handled
    }

    /** Tell the group's pack how badly this one's hurt (or that it's fine again) — so the herd reacts to the blood. */
    static <T extends Mob & KenshiAnimalEntity> void rememberWounds(net.minecraft.server.level.ServerLevel level, T e) {
        com.alvidor.combat.limb.LimbHealthData l = e.body().get();
        float blood = l.getBlood(), maxBlood = l.getMaxBlood();
        // The 0.5 margin means a tiny shortfall still counts as healthy. Blood 99.6 of 100 is not
        // hurt.
        boolean hurt = blood < maxBlood - 0.5f;
        for (com.alvidor.combat.limb.LimbType t : com.alvidor.combat.limb.LimbType.values()) {
            // Any single limb short by more than 0.5 marks the animal hurt. The first one found
            // ends the scan.
            if (l.getHp(t) < l.getMaxHp(t) - 0.5f) { hurt = true; break; }
        }
        // null = healed (clears their last-known wounds); else a snapshot of the real damage
        com.alvidor.animal.wild.WildlifeData.get(level).noteWounds(e.social().groupId(), e.m_20148_(),
                hurt ? l.toNbt() : null, level.m_46467_());
    }

    static <T extends Mob & KenshiAnimalEntity> void onHurt(T e, DamageSource src) {
        e.body().markHit();
        AnimalKeep keep = e.keep();
        if (keep != null) {
            // The keep is told of non-living attackers too, as null. XP is gained on every hit.
            keep.onHurtBy(src.m_7639_() instanceof LivingEntity la ? la : null);
            keep.gainXp(0.4f, 0f);
        }
        if (e.isResting()) e.setResting(false);
        // Panic spreads only for a living attacker.
        if (src.m_7639_() instanceof LivingEntity a) AnimalTargets.spreadPanic(e, a);
    }

    /** A buried animal keeps its width but shrinks to about a third of its height. */
    static EntityDimensions dimensions(KenshiAnimalEntity e, EntityDimensions d) {
        // Example: height 1.5 becomes 0.51.
        return e.isBuried() ? EntityDimensions.m_20395_(d.f_20377_, d.f_20378_ * 0.34f) : d;
    }
}
