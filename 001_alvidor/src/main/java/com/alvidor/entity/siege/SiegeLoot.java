package com.alvidor.entity.siege;

import com.alvidor.combat.CombatBoard;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.lock.ChestLink;
import com.alvidor.lock.LockRegistry;
import com.alvidor.lock.LockTier;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class SiegeLoot {

    /** Horizontal search radius for defenders during a storm. */
    private static final int HUNT_RANGE = 32;
    /** Chest searches that find nothing before a raider gives up looting. */
    private static final int LOOT_GIVEUP = 4;

    private SiegeLoot() {}

    /**
     * How many living, standing defenders around the city still hold it
     * (see {@link #holdsTheCity}).
     */
    static int garrisonStanding(ServerLevel level, SiegeDirector.Operation op) {
        // The count reaches 20 blocks past the city radius and 40 up and down; radius 60 gives a
        // box 80 blocks out each way.
        int reach = op.cityRadius + 20;
        AABB box = new AABB(op.center).m_82377_(reach, 40, reach);
        int count = 0;
        for (KenshiMobBase mob : level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && !m.isDown() && m.getFactionId() != op.faction)) {
            // This is the same test storm applies, so the count and the executor agree on who
            // holds the city.
            if (!holdsTheCity(mob)) continue;
            count++;
        }
        return count;
    }

    /** See {@link #garrisonStanding}; exposed so the executor asks the same question. */
    static boolean holdsTheCity(KenshiMobBase mob) {
        if (mob.brain().guardHome() == null) return false;  // a wanderer is not a defender
        if (mob.medRestBed != null) return false;           // bed-bound, not fighting
        // Low guard slots count as they are; higher ones only when armed.
        return mob.brain().guardSlot() < 300 || !mob.m_21205_().m_41619_();
    }

    /**
     * The storm: go for the nearest defender still holding the city; with none in
     * range, push to a spot deeper in.
     */
    static void storm(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase mob) {
        closeLootChest(level, mob);
        // Closing runs every tick so a raider coming from looting shuts its chest at once; the
        // defender search runs once every 20 ticks.
        if (mob.f_19797_ % 20 != 0) return;

        KenshiMobBase foe = null; double best = Double.MAX_VALUE;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                mob.m_20191_().m_82377_(HUNT_RANGE, 24, HUNT_RANGE),
                x -> x.m_6084_() && !x.isDown() && x.getFactionId() != op.faction)) {
            if (!holdsTheCity(m)) continue;
            // Skip defenders already under four attackers, unless he is our own target.
            if (mob.m_5448_() != m && CombatBoard.get(level).pressureOn(m, mob).attackers >= 4) continue;
            // Squared distances give the same nearest foe as real ones.
            double d = m.m_20280_(mob);
            if (d < best) { best = d; foe = m; }
        }
        if (foe != null) {
            mob.siege().holdPos(foe.m_20183_());
            // The target is only set when there is none, so an ongoing fight is not replaced.
            if (mob.m_5448_() == null) mob.m_6710_(foe);
            return;
        }

        // With no foe, a new push point is picked only every 60 ticks, not on every search.
        if (mob.f_19797_ % 60 != 0) return;
        mob.siege().holdPos(deeperIn(level, op, mob));
    }

    /**
     * A random lot centre of the city plan; without one, a random surface spot
     * within half the city radius (at least 4) of the centre.
     */
    private static BlockPos deeperIn(ServerLevel level, SiegeDirector.Operation op,
                                     KenshiMobBase mob) {
        BlockPos lot = SiegeDirector.randomLotCenter(level, SiegeDirector.planOf(level, op), op);
        if (lot != null) return lot;
        // The spread is half the radius but at least 4: radius 30 gives offsets -15..15, radius 6
        // gives -4..4.
        int r = Math.max(4, op.cityRadius / 2);
        int x = op.center.m_123341_() + level.f_46441_.m_188503_(r * 2 + 1) - r;
        int z = op.center.m_123343_() + level.f_46441_.m_188503_(r * 2 + 1) - r;
        // The height comes from the heightmap, so the spot is on the surface.
        int fy = level.m_6924_(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, fy, z);
    }

    /**
     * Knock down what is left that fights back: nearby ballista turrets first, then
     * city catapults, otherwise move deeper in.
     */
    static void ravage(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase mob) {
        closeLootChest(level, mob);
        BlockPos p = mob.m_20183_();
        // Only swords and axes count as armed; anything else skips both turrets and catapults.
        boolean armed = mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem
                || mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.AxeItem;
        if (armed) {
            for (int dx = -5; dx <= 5; dx++) for (int dy = -3; dy <= 3; dy++)
                for (int dz = -5; dz <= 5; dz++) {
                    BlockPos bp = p.m_7918_(dx, dy, dz);
                    if (!(level.m_8055_(bp).m_60734_()
                            instanceof com.alvidor.block.turret.TurretBlock)) continue;
                    // One hit per second on the first turret found.
                    if (mob.f_19797_ % 20 != 0) return;
                    com.alvidor.territory.SiegeDamageData.get(level).hit(level, bp,
                            com.alvidor.territory.SiegeDamageData.turretMobMeleeDamage());
                    mob.swingAtStructure();
                    return;
                }
        }
        if (armed && mob.f_19797_ % 20 == 0) {
            for (CatapultEntity eng : level.m_6443_(CatapultEntity.class,
                    mob.m_20191_().m_82377_(6, 3, 6),
                    e -> e.m_6084_() && DefenseDirector.isCityEngine(e))) {
                mob.m_21563_().m_24960_(eng, 30, 30);
                mob.swingAtStructure();
                // Each swing deals 200 damage to the first city catapult within 6 blocks.
                eng.m_6469_(mob.m_269291_().m_269333_(mob), 200.0F);
                return;
            }
        }
        if (mob.f_19797_ % 60 != 0) return;
        mob.siege().holdPos(deeperIn(level, op, mob));
    }

    /** Is every slot in the raider's pack taken? */
    static boolean bagFull(KenshiMobBase mob) {
        SimpleContainer inv = mob.getPersonalInventory();
        // A free slot means not full; a pack with no slots counts as full.
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41619_()) return false;
        return true;
    }

    /**
     * Post-assault looting: work the held chest, or claim one from the planner, or
     * take the nearest non-empty container in sight. With nothing found, wander to a
     * random lot centre; after {@link #LOOT_GIVEUP} empty searches, or with a full
     * bag, stop looting and go back to fighting.
     */
    static void raidLoot(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase mob) {
        SimpleContainer inv = mob.getPersonalInventory();
        if (bagFull(mob)) {
            // The held claim is released so other raiders can take that chest.
            if (mob.siege().holdPos() != null) LootPlanner.release(op, mob.siege().holdPos());
            closeLootChest(level, mob);
            mob.siege().lootDone(true);
            mob.siege().lootFocus(false);
            mob.forceAcquireTarget();
            return;
        }
        BlockPos p = mob.m_20183_();
        BlockPos chest = null;
        BlockPos hold = mob.siege().holdPos();
        // A held position stays the chest only while loaded and holding items; that resets the
        // miss count.
        if (hold != null && LoadedChunks.block(level, hold)
                && level.m_7702_(hold) instanceof Container c && !c.m_7983_()) {
            chest = hold;
            mob.siege().lootMisses(0);
        } else if (mob.f_19797_ % 40 == 0) {
            // The old claim is dropped before a new one is made, so it is not left reserved.
            if (hold != null) LootPlanner.release(op, hold);
            // First a chest from the planner.
            chest = LootPlanner.claim(level, op, mob);
            // Otherwise the first non-empty container in sight.
            if (chest == null) chestScan:
            for (int dx = -8; dx <= 8; dx++) for (int dy = -3; dy <= 3; dy++)
                for (int dz = -8; dz <= 8; dz++) {
                    BlockPos bp = p.m_7918_(dx, dy, dz);
                    if (LoadedChunks.block(level, bp)
                            && level.m_7702_(bp) instanceof Container cc && !cc.m_7983_()) {
                        chest = bp; break chestScan;
                    }
                }
            if (chest == null) {
                // Misses reset whenever a chest is found, so only consecutive empty searches lead
                // to giving up.
                if (mob.siege().addLootMiss() >= LOOT_GIVEUP) {
                    mob.siege().lootDone(true);
                    mob.siege().lootFocus(false);
                    mob.forceAcquireTarget();
                    return;
                }
            } else {
                mob.siege().lootMisses(0);
            }
        }
        if (chest == null) {
            // Nothing in sight: head for a random lot centre and search there.
            closeLootChest(level, mob);
            // A fresh lot centre is picked every 60 ticks; a null lot keeps the old hold position.
            if (mob.f_19797_ % 60 == 0) {
                com.alvidor.worldgen.city.CityPlan plan
                        = SiegeDirector.planOf(level, op);
                BlockPos best = com.alvidor.entity.siege.SiegeDirector
                        .randomLotCenter(level, plan, op);
                if (best != null) mob.siege().holdPos(best);
            }
            return;
        }
        mob.siege().holdPos(chest);
        // 36 is 6 blocks squared; looting starts only within that distance.
        if (p.m_123331_(chest) > 36) return; // keep walking up to it
        // Locked: one picking attempt per second; success breaks a registered lock.
        if (isLockedForRaid(level, chest) && !op.pickedLocks.contains(chest)) {
            if (mob.f_19797_ % 20 != 0) return;
            mob.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, chest, SoundEvents.f_12524_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.4F, 1.4F);
            if (level.f_46441_.m_188501_() < lockPickChanceForRaid(level, mob, chest)) {
                op.pickedLocks.add(chest);
                LockRegistry raidLocks = LockRegistry.get(level);
                // Only a registered blocking lock is marked broken; a hash-locked chest is
                // remembered in pickedLocks alone.
                BlockPos lockKey = ChestLink.canonical(level, chest);
                if (raidLocks.isBlocking(lockKey)) raidLocks.markBroken(lockKey);
                level.m_5594_(null, chest, SoundEvents.f_12012_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7F, 1.6F);
                openLootChest(level, mob, chest);
            }
            return;
        }
        openLootChest(level, mob, chest);
        if (mob.f_19797_ % 20 != 0) return;
        // The block entity is looked up again since the chest may be gone by now.
        if (!(level.m_7702_(chest) instanceof Container c)) return;
        for (int i = 0; i < c.m_6643_(); i++) {
            if (c.m_8020_(i).m_41619_()) continue;
            // The whole stack is removed; whatever the pack cannot hold goes back into the same
            // slot.
            ItemStack took = c.m_8016_(i);
            ItemStack left = inv.m_19173_(took);
            if (!left.m_41619_()) c.m_6836_(i, left);
            mob.m_6674_(InteractionHand.MAIN_HAND);
            return; // one stack per second
        }
    }

    /** Open the lid of the given chest, closing any other one this raider has open. */
    private static void openLootChest(ServerLevel level, KenshiMobBase mob, BlockPos chest) {
        BlockPos prev = mob.siege().lootOpenPos();
        // Reopening the same chest does nothing, which avoids repeating the sound every tick.
        if (chest.equals(prev)) return;
        closeLootChest(level, mob);
        mob.siege().lootOpenPos(chest.m_7949_());
        if (level.m_8055_(chest).m_60734_() instanceof net.minecraft.world.level.block.ChestBlock cb) {
            // Block event 1 with one viewer raises the lid; other containers only get the sound.
            level.m_7696_(chest, cb, 1, 1);
        }
        level.m_5594_(null, chest, SoundEvents.f_11749_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F);
    }

    /** Shut whatever chest this raider last opened, if anything. */
    static void closeLootChest(ServerLevel level, KenshiMobBase mob) {
        BlockPos prev = mob.siege().lootOpenPos();
        if (prev == null) return;
        // The position is cleared before the block check, so a chest that has vanished is not
        // closed again.
        mob.siege().lootOpenPos(null);
        if (level.m_8055_(prev).m_60734_() instanceof net.minecraft.world.level.block.ChestBlock cb) {
            level.m_7696_(prev, cb, 1, 0);
        }
        level.m_5594_(null, prev, SoundEvents.f_11747_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.0F);
    }

    /**
     * Does this container carry a lock the raider has to beat? A blocking registry
     * lock (by canonical position) and trader chests always do; other non-chest
     * containers never do.
     */
    private static boolean isLockedForRaid(ServerLevel level, BlockPos chest) {
        // The registry is queried by canonical position, not by the clicked block.
        BlockPos key = ChestLink.canonical(level, chest);
        if (LockRegistry.get(level).isBlocking(key)) return true;
        if (!(level.m_8055_(chest).m_60734_() instanceof net.minecraft.world.level.block.ChestBlock)) return false;
        // A broken lock is open; otherwise two in five plain chests count as locked,
        // chosen by a hash of the position.
        LockRegistry.Lock existing = LockRegistry.get(level).at(key);
        if (existing != null && existing.broken) return false;
        // The hash depends only on position, so a given chest is locked or not the same way for
        // every raider and tick.
        return Math.floorMod(Mth.m_14130_(chest.m_123341_(), chest.m_123342_(), chest.m_123343_()), 5L) < 2;
    }

    /** Picking chance from the lock tier and the raider's lockpicking skill. */
    private static float lockPickChanceForRaid(ServerLevel level, KenshiMobBase mob, BlockPos chest) {
        LockRegistry reg = LockRegistry.get(level);
        LockTier tier;
        // Registered locks keep their own tier, and hash-locked plain chests are EASY (002 retired
        // the trader chest: LegacyIds turns it into a plain chest).
        BlockPos key = ChestLink.canonical(level, chest);
        if (reg.isBlocking(key)) tier = reg.at(key).tier;
        else tier = LockTier.EASY;
        int lvl = mob.getSkillLevel(KenshiSkill.LOCKPICKING);
        return tier.chance(lvl, false);
    }

    /**
     * Move the raider's carried stacks into containers around the owner's territory
     * beacon, or within 6 blocks of the origin when there is no beacon. Matching
     * non-full stacks are filled first, then empty slots; whatever does not fit
     * stays in the raider's bag.
     *
     * @return false when there was no loaded container in the area, true otherwise
     */
    public static boolean depositLoot(ServerLevel level, UUID owner, BlockPos originPos,
                                      KenshiMobBase m) {
        BlockPos anchor = originPos;
        int r = 6;
        // A null owner skips the beacon lookup and uses radius 6 around the origin.
        BlockPos beacon = owner != null
                ? com.alvidor.territory.TerritoryData.get(level).beaconOf(owner) : null;
        if (beacon != null) { anchor = beacon; r = com.alvidor.territory.Territories.beaconRadius(level, owner); }
        // Collect the containers of all loaded chunks within the square around the anchor.
        java.util.List<Container> chests = new java.util.ArrayList<>();
        // The shift by 4 gives chunk coordinates and rounds down for negatives: -1 >> 4 is -1.
        int cx0 = (anchor.m_123341_() - r) >> 4;
        int cx1 = (anchor.m_123341_() + r) >> 4;
        int cz0 = (anchor.m_123343_() - r) >> 4;
        int cz1 = (anchor.m_123343_() + r) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            if (!LoadedChunks.chunk(level, cx, cz)) continue;
            for (net.minecraft.world.level.block.entity.BlockEntity be
                    : level.m_6325_(cx, cz).m_62954_().values()) {
                if (!(be instanceof Container c)) continue;
                BlockPos bp = be.m_58899_();
                // The area is a square around the anchor, not a circle, matching the chunk range.
                if (Math.abs(bp.m_123341_() - anchor.m_123341_()) <= r
                        && Math.abs(bp.m_123343_() - anchor.m_123343_()) <= r) chests.add(c);
            }
        }
        if (chests.isEmpty()) return false;
        SimpleContainer inv = m.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) continue;
            // Prefer a container with a matching non-full stack, else one with an empty slot.
            Container dest = null;
            for (Container c : chests) {
                for (int j = 0; j < c.m_6643_(); j++) {
                    ItemStack t = c.m_8020_(j);
                    if (!t.m_41619_() && ItemStack.m_150942_(t, s) && t.m_41613_() < t.m_41741_()) {
                        dest = c; break;
                    }
                }
                if (dest != null) break;
            }
            if (dest == null) {
                for (Container c : chests) {
                    boolean hasEmpty = false;
                    for (int j = 0; j < c.m_6643_(); j++) {
                        if (c.m_8020_(j).m_41619_()) { hasEmpty = true; break; }
                    }
                    if (hasEmpty) { dest = c; break; }
                }
            }
            // With no room anywhere, the stack simply stays in the pack.
            if (dest == null) continue;
            // Fill matching stacks first, then drop the rest in the first empty slot.
            ItemStack remaining = s.m_41777_();
            for (int j = 0; j < dest.m_6643_() && !remaining.m_41619_(); j++) {
                ItemStack t = dest.m_8020_(j);
                if (!t.m_41619_() && ItemStack.m_150942_(t, remaining)) {
                    int space = t.m_41741_() - t.m_41613_();
                    if (space > 0) {
                        int move = Math.min(space, remaining.m_41613_());
                        t.m_41769_(move);
                        remaining.m_41774_(move);
                    }
                }
            }
            for (int j = 0; j < dest.m_6643_() && !remaining.m_41619_(); j++) {
                if (dest.m_8020_(j).m_41619_()) {
                    // A copy goes into the slot and remaining is emptied, which ends the loop.
                    dest.m_6836_(j, remaining.m_41777_());
                    remaining.m_41764_(0);
                }
            }
            inv.m_6836_(i, remaining);
            // The container is marked changed after each stack so the move is saved.
            dest.m_6596_();
        }
        return true;
    }
}
