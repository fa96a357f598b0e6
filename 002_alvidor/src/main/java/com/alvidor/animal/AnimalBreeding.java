package com.alvidor.animal;

import com.alvidor.entity.CombatMobEntity;
import com.alvidor.production.StorageBlockEntity;
import com.alvidor.production.StorageType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Kept-animal reproduction. An owned, adult, well-fed animal finds a ready mate of its own species nearby
 * and, if there is food and the paddock is not crowded, conceives. Gestation is {@code lifespan/6} days,
 * clamped to 1..5 days. At term one young is born beside the mother (herd kinds sometimes have twins) and
 * the owner is told if near. Paddock capacity: 6 base + 4 per nearby feeder, at most 30.
 */
public final class AnimalBreeding {
    private static final long DAY = 24_000L;          // one Minecraft day, ticks
    private static final float FED = 70F;             // a mother must be well-fed to carry

    private AnimalBreeding() {}

    /** Per-entity breeding tick. Pregnant: deliver when the term is out. Otherwise an eligible animal
     *  scans for a mate-ready partner of its own species; if food and crowding allow, it conceives. */
    static <T extends Mob & KenshiAnimalEntity> void tick(T e, AnimalKeep k) {
        // Ownership is checked before pregnancy, so an unowned pregnant animal neither conceives
        // nor gives birth.
        if (!(e.m_9236_() instanceof ServerLevel level) || !k.owned()) return;
        long now = level.m_46467_();
        // A pregnant animal never looks for a mate; it only waits for dueAt.
        if (k.pregnant()) {
            if (now >= k.dueAt()) deliver(level, e, k);
            return;
        }
        // Eligible animals try on one random roll in six, which spreads the neighbour scan across
        // ticks.
        if (!ready(e, k, now) || e.m_217043_().m_188503_(6) != 0) return;
        for (Mob other : level.m_6443_(Mob.class,
                e.m_20191_().m_82377_(10, 4, 10),
                o -> o != e && o.m_6095_() == e.m_6095_() && o instanceof KenshiAnimalEntity)) {
            KenshiAnimalEntity mate = (KenshiAnimalEntity) other;
            AnimalKeep mateKeep = mate.keep();
            // A partner with the wrong owner, already pregnant or not ready is skipped, and the
            // scan moves on.
            if (mateKeep == null || !mateKeep.ownedBy(k.owner()) || mateKeep.pregnant() || !ready(other, mateKeep, now)) continue;
            // Food and crowding are judged around e, not the partner. Failing either ends the
            // whole attempt rather than trying another partner.
            if (!food(level, e) || crowd(level, e, k) >= crowdCap(level, e)) return;   // nothing conceives
            long term = gestation(e.species());
            // Example: lifespan 18 gives a 72,000-tick term, and readiness comes 108,000 ticks
            // after birth, which is 180,000 after conception.
            k.conceive(now + term, mateKeep.pedigree(), now + term + term * 3 / 2);   // next readiness ~1.5 terms after birth
            mateKeep.restUntil(now + term);                                           // the mate rests for one term
            e.body().sync();
            return;
        }
    }

    /** Mate-ready: owned, adult, fed, past breeding readiness, alive, not down, not carried, and of a
     *  species that eats. */
    private static boolean ready(Mob m, AnimalKeep k, long now) {
        KenshiAnimalEntity a = (KenshiAnimalEntity) m;   // call sites pass KenshiAnimalEntity mobs only
        return k.owned() && a.body().stage() == 3
                && a.body().hunger.value() >= FED && now >= k.breedReadyAt()
                && m.m_6084_() && !((CombatMobEntity) m).isDown() && a.body().carrierId() < 0
                && AnimalHunger.eats(a.species());
    }

    /** Term in ticks: {@code lifespan/6} days, clamped to 1..5 days. */
    static long gestation(AnimalSpecies s) {
        // Examples: lifespan 12 gives 48,000 ticks, lifespan 3 is raised to one day, and lifespan
        // 60 is cut to five days (120,000).
        return (long) (Mth.m_14036_(s.lifespan / 6F, 1F, 5F) * DAY);
    }

    /** Food is available: herd animals can graze where they stand, otherwise a feeder within 16 blocks must
     *  be a fodder feeder (herd) or a meat feeder (others). */
    private static <T extends Mob & KenshiAnimalEntity> boolean food(ServerLevel level, T e) {
        boolean herd = e.species().kind == AnimalSpecies.Kind.HERD;
        if (herd && AnimalHunger.grazeable(e)) return true;      // grazing: no feeder needed
        for (StorageBlockEntity pen : AnimalKeepGoals.feeders(level, e.m_20183_(), 16)) {
            // The first feeder of the matching type ends the search.
            if (herd ? pen.type() == StorageType.FEEDER_FODDER : pen.type() == StorageType.FEEDER_MEAT) return true;
        }
        return false;
    }

    /** Paddock census: living kept animals of this owner within 32 blocks (this one included). */
    private static int crowd(ServerLevel level, Mob e, AnimalKeep k) {
        // Counts every living kept animal of this owner, of any species, including e itself.
        return level.m_6443_(Mob.class, e.m_20191_().m_82377_(32, 8, 32),
                o -> o.m_6084_() && o instanceof KenshiAnimalEntity ka
                        && ka.keep() != null && ka.keep().ownedBy(k.owner())).size();
    }

    /** This paddock's capacity: 6 base plus 4 per feeder within 32 blocks, at most 30. */
    static int crowdCap(ServerLevel level, Mob e) {
        // Example: 2 feeders give 14. Six or more feeders reach the cap of 30.
        return Math.min(30, 6 + 4 * AnimalKeepGoals.feeders(level, e.m_20183_(), 32).size());
    }

    /** Birth: the term is served — spawn the young (sometimes twins) beside the mother and tell the owner. */
    private static <T extends Mob & KenshiAnimalEntity> void deliver(ServerLevel level, T e, AnimalKeep k) {
        // Runs before any young is made, so the early return below cannot skip it.
        k.delivered();
        // Herd kinds have a 25% chance of twins.
        int litter = e.species().kind == AnimalSpecies.Kind.HERD
                && e.m_217043_().m_188501_() < 0.25F ? 2 : 1;
        for (int i = 0; i < litter; i++) {
            Mob calf = (Mob) e.m_6095_().m_20615_(level);
            // An unusable young ends the whole method: there is no second twin, no sync of the
            // mother and no message.
            if (!(calf instanceof KenshiAnimalEntity ck) || ck.keep() == null) return;
            // Offset up to half a block each way on x and z, facing the mother's yaw.
            calf.m_7678_(e.m_20185_() + (e.m_217043_().m_188500_() - 0.5), e.m_20186_(),
                    e.m_20189_() + (e.m_217043_().m_188500_() - 0.5), e.m_146908_(), 0F);
            // Inherit from the mother's keep and the sire pedigree recorded at conception.
            ck.keep().inherit(k, k.sirePedigree());
            ck.body().setAgeDays(0D);      // born at age zero
            calf.m_21530_();
            level.m_7967_(calf);
        }
        e.body().sync();
        Player owner = k.owner() == null ? null : level.m_46003_(k.owner());
        // Squared distance, so the owner is told only within 96 blocks.
        if (owner != null && owner.m_20280_(e) < 96 * 96) {
            owner.m_5661_(Component.m_237110_(litter > 1 ? "alvidor.animal.born.twins"
                    : "alvidor.animal.born", e.m_7755_()), false);
        }
    }
}
