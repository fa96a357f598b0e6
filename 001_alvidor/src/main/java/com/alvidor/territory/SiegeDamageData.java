/*
 * Tracks siege damage to blocks and stores it as saved data. Each hit adds damage to a packed
 * position and shows a crack overlay stage. Once the total reaches the block's hit points, the
 * block is removed, either flung as falling-block debris or replaced directly, and a breach is
 * recorded with the old state id. tickDebris follows flung entities until they stop and records
 * where their block came to rest as rubble. clearRubble, fillBreach, repairCrack and decayTick
 * undo that state. Breaches and rubble live both in maps and in x/z bucket indexes, and changes to
 * cracks, breaches and rubble mark the data dirty.
 */
package com.alvidor.territory;

import com.alvidor.block.CityBeaconBlock;
import com.alvidor.block.StandardBlock;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.city.CityData;
import com.alvidor.entity.siege.SiegeTelemetry;
import com.alvidor.util.LoadedChunks;
import com.alvidor.util.NearestPos;
import com.alvidor.util.PosBuckets;
import com.alvidor.worldgen.city.CityNavGraph;
import com.alvidor.worldgen.city.CityPlan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

public final class SiegeDamageData extends SavedData {
    private static final String KEY = "kenshi_siege_damage";

    public static final float BLOCK_HP       = 20.0f;
    private static final float DECAY_PER_SEC = 1.0f;                // damage healed per decay tick
    /**
     * That is 200 ticks at 20 ticks per second; decayTick skips any crack hit more recently than
     * this.
     */
    private static final long  DECAY_DELAY   = 10L * 20L;           // 10s before a wall begins healing

    /** Axes hit hardest, swords next, anything else (hands etc.) least. */
    public static float turretMeleeDamage(ItemStack weapon) {
        // With BLOCK_HP 20 and a multiplier of 1, an axe breaks a block in 8 hits and a sword in
        // 10. Anything else takes about 24 hits, since each is worth about 0.83.
        if (weapon.m_41720_() instanceof AxeItem) return 2.5f;
        if (weapon.m_41720_() instanceof SwordItem)   return 2.0f;
        return 1.0f / 1.2f;
    }
    /** Fixed melee damage per mob swing, independent of any weapon. */
    public static float turretMobMeleeDamage() { return 10f; }

    /**
     * Holds the accumulated damage and the game time of the last hit for one cracked position. An
     * entry exists only while its crack is shown.
     */
    private static final class Dmg { float dmg; long lastHit; }
    /**
     * Keys are BlockPos values packed into longs, and this key set is what nearestCrack and
     * crackPositions report.
     */
    private final Map<Long, Dmg> damage           = new ConcurrentHashMap<>();

    /**
     * Resolves the stored instance through the level's server, loading it with load or creating an
     * empty one under KEY.
     */
    public static SiegeDamageData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(SiegeDamageData::load, SiegeDamageData::new, KEY);
    }

    // Stable per-position id for the crack overlay, kept clear of entity ids.
    private static int breakerId(long packed) {
        // Folding the high 32 bits into the low ones and setting bit 30 gives an id that depends
        // only on the position. Later calls for the same block therefore update or clear the same
        // overlay.
        return (int) (packed ^ (packed >>> 32)) | 0x40000000;
    }


    /**
     * Block-entity blocks are exempt from siege damage, except sliding doors and ballista turrets.
     * City beacons, crafting tables, anvils and beds are also exempt.
     */
    public static boolean isProtectedFromSiege(BlockState st) {
        Block b = st.m_60734_();
        if (b instanceof EntityBlock) {
            if (b instanceof SlidingDoor) return false;
            if (b instanceof BallistaTurretBlock) return false;
            return true;
        }
        if (b instanceof CityBeaconBlock) return true;
        return b instanceof CraftingTableBlock || b instanceof AnvilBlock || b instanceof BedBlock;
    }


    /**
     * hit multiplies BLOCK_HP by this value to get the break threshold; as written every position
     * gets 1.0, so the threshold is 20.
     */
    public static float structuralMultiplier(ServerLevel level, BlockPos pos) {
        return 1.0f;
    }


    /**
     * Returns true only when this hit breaks the block. For example, two mob swings of 10 give
     * stage 5 after the first and a break on the second.
     */
    public boolean hit(ServerLevel level, BlockPos pos, float amount) {
        BlockState state = level.m_8055_(pos);
        // Air and exempt blocks take no damage and get no crack entry.
        if (state.m_60795_()) return false;
        if (isProtectedFromSiege(state)) return false;
        long packed = pos.m_121878_();
        Dmg d = damage.computeIfAbsent(packed, k -> new Dmg());
        d.dmg += amount;
        // Refreshing lastHit restarts the DECAY_DELAY wait in decayTick.
        d.lastHit = level.m_46467_();
        float effectiveHp = BLOCK_HP * structuralMultiplier(level, pos);
        if (d.dmg >= effectiveHp) {
            // The entry is removed before the overlay is cleared, so the broken spot stops
            // counting as a crack.
            damage.remove(packed);
            level.m_6801_(breakerId(packed), pos, -1);
            BlockState old = level.m_8055_(pos);
            int stateId = Block.m_49956_(old);
            // Level event 2001 plays the block-break particles and sound for stateId.
            level.m_46796_(2001, pos, stateId);
            // About half of all breaks fling the block as debris, and only for model-rendered
            // blocks holding no fluid.
            boolean debris = level.f_46441_.m_188499_()
                    && old.m_60799_() == RenderShape.MODEL
                    && old.m_60819_().m_76178_();
            if (debris) {
                FallingBlockEntity fb = FallingBlockEntity.m_201971_(level, pos, old);
                // The debris drops no item and can hurt entities it lands on.
                fb.f_31943_ = false;
                fb.m_149656_(1.0f, 8);
                // Picks a random horizontal heading at a speed of 0.15 to 0.5, with an upward push
                // of 0.25 to 0.55.
                double a = level.f_46441_.m_188500_() * Math.PI * 2;
                double sp = 0.15 + level.f_46441_.m_188500_() * 0.35;
                fb.m_20334_(Math.cos(a) * sp,
                        0.25 + level.f_46441_.m_188500_() * 0.30,
                        Math.sin(a) * sp);
                trackDebris(fb);
            } else {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }

            // The breach keeps the broken block's state id so fillBreach can put it back.
            breaches.put(packed, stateId);
            breachIdx.add(packed);
            SiegeTelemetry.onBlockBroken(level, pos);
            m_77762_();
            return true;
        }
        // For example, 7.5 damage against 20 gives 7.5/20*10 = 3.75, which is stage 3. The cap at
        // 9 keeps the stage within the overlay range.
        int stage = Math.min(9, (int) (d.dmg / effectiveHp * 10f));
        level.m_6801_(breakerId(packed), pos, stage);
        m_77762_();
        return false;
    }

    /**
     * Maps each packed position to the state id of the block removed there. Every add or remove is
     * paired with breachIdx.
     */
    private final Map<Long, Integer>  breaches    = new ConcurrentHashMap<>();
    private final PosBuckets         breachIdx   = new PosBuckets();
    private final PosBuckets         rubbleIdx   = new PosBuckets();
    /**
     * Holds packed positions where debris came to rest, mirrored in rubbleIdx.
     */
    private final Set<Long>           rubble      = ConcurrentHashMap.newKeySet();

    /**
     * Stores the last block position seen for a falling entity and the block it carries.
     */
    private record Flying(BlockPos lastPos, Block block) {}
    /**
     * Keyed by entity UUID and held only in memory; the save method does not write it.
     */
    private final Map<UUID, Flying> fallingDebris = new ConcurrentHashMap<>();
    private static final int DEBRIS_SEARCH_DOWN = 4;

    public void trackDebris(FallingBlockEntity fb) {
        fallingDebris.put(fb.m_20148_(), new Flying(fb.m_20183_(), fb.m_31980_().m_60734_()));
    }

    public void tickDebris(ServerLevel level) {
        if (fallingDebris.isEmpty()) return;
        Iterator<Map.Entry<UUID, Flying>> it = fallingDebris.entrySet().iterator();
        boolean changed = false;
        while (it.hasNext()) {
            Map.Entry<UUID, Flying> e = it.next();
            // While the entity is alive, only its latest position is stored. Once it is gone or
            // dead, the entry is dropped and its resting place is searched.
            if (level.m_8791_(e.getKey()) instanceof FallingBlockEntity fb && fb.m_6084_()) {
                e.setValue(new Flying(fb.m_20183_(), e.getValue().block()));
                continue;
            }
            it.remove();
            BlockPos landed = findLandedDebris(level, e.getValue());
            // Debris not found near its last position, or lying in an unloaded chunk, is forgotten
            // without becoming rubble.
            if (landed == null) continue;
            rubble.add(landed.m_121878_());
            rubbleIdx.add(landed.m_121878_());
            // Rubble changes walkable cells, so the navigation graph is invalidated around the
            // spot.
            CityNavGraph.invalidate(landed);
            changed = true;
        }
        if (changed) m_77762_();
    }

    /**
     * Scans one column of six cells, from one above the last tracked position down to four below,
     * and returns the first cell holding the same block. Cells outside the build height are
     * skipped, and an unloaded chunk ends the search with null.
     */
    private static @Nullable BlockPos findLandedDebris(ServerLevel level, Flying f) {
        BlockPos from = f.lastPos();
        for (int dy = 1; dy >= -DEBRIS_SEARCH_DOWN; dy--) {
            BlockPos p = from.m_7918_(0, dy, 0);
            if (!level.m_151570_(p)) {
                if (!LoadedChunks.block(level, p)) return null;
                if (level.m_8055_(p).m_60713_(f.block())) return p;
            }
        }
        return null;
    }

    public boolean isRubble(BlockPos pos) { return rubble.contains(pos.m_121878_()); }

    public void debugMarkRubble(BlockPos pos) {
        rubble.add(pos.m_121878_());
        rubbleIdx.add(pos.m_121878_());
        m_77762_();
    }

    /**
     * The buckets narrow candidates by x and z only. Each candidate is then kept if its squared
     * distance, y included, is within radius squared; radius 5 keeps squared distances up to 25.
     */
    public List<BlockPos> rubbleNear(BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>();
        long r2 = (long) radius * radius;
        rubbleIdx.forEachNear(center.m_123341_(), center.m_123343_(), radius, packed -> {
            BlockPos p = BlockPos.m_122022_(packed);
            if (p.m_123331_(center) <= r2) out.add(p);
        });
        return out;
    }

    public boolean clearRubble(ServerLevel level, BlockPos pos) {
        if (!rubble.remove(pos.m_121878_())) return false;
        rubbleIdx.remove(pos.m_121878_());
        m_77762_();
        BlockState st = level.m_8055_(pos);
        // Returns true whenever a rubble record existed, even if the block stays. Air and blocks
        // judged player-built are not destroyed.
        if (st.m_60795_()) return true;
        if (isPlayerBuilt(level, pos, st)) return true;
        // Removes the block without drops.
        level.m_46961_(pos, false);
        return true;
    }

    /**
     * Treats StandardBlock instances as player-built, as well as positions the containing city
     * records as player-placed. Positions outside any city count as not built.
     */
    private static boolean isPlayerBuilt(ServerLevel level, BlockPos pos, BlockState st) {
        if (st.m_60734_() instanceof StandardBlock) return true;
        CityData cd = CityData.get(level);
        return cd.findCity(pos).map(c -> cd.isPlayerPlaced(c, pos)).orElse(false);
    }

    public @Nullable BlockPos nearestCrack(BlockPos center, int radius) {
        return nearestCrack(center, radius, null);
    }

    public @Nullable BlockPos nearestCrack(BlockPos center, int radius,
                                           @Nullable Predicate<BlockPos> filter) {
        // Searches every cracked position directly, with no spatial index, and passes a null
        // filter through to NearestPos.
        return NearestPos.find(damage.keySet(), center, radius, filter);
    }

    public List<BlockPos> crackPositions() {
        List<BlockPos> out = new ArrayList<>();
        for (Long k : damage.keySet()) out.add(BlockPos.m_122022_(k));
        return out;
    }

    /**
     * Returns what the bucket index reports for x and z, without the exact distance check that
     * rubbleNear applies.
     */
    public List<BlockPos> breachesNear(BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>();
        breachIdx.forEachNear(center.m_123341_(), center.m_123343_(), radius,
                packed -> out.add(BlockPos.m_122022_(packed)));
        return out;
    }

    public List<BlockPos> breachPositions() {
        List<BlockPos> out = new ArrayList<>();
        for (Long k : breaches.keySet()) out.add(BlockPos.m_122022_(k));
        return out;
    }

    public @Nullable BlockPos nearestBreach(BlockPos center, int radius) {
        return nearestBreach(center, radius, null);
    }

    public @Nullable BlockPos nearestBreach(BlockPos center, int radius,
                                            @Nullable Predicate<BlockPos> filter) {
        // Candidates come from the bucket index first, so NearestPos only ranks nearby breaches.
        List<Long> near = new ArrayList<>();
        breachIdx.forEachNear(center.m_123341_(), center.m_123343_(), radius, near::add);
        return NearestPos.find(near, center, radius, filter);
    }


    public boolean fillBreach(ServerLevel level, BlockPos pos) {
        return fillBreach(level, pos, null);
    }

    public boolean fillBreach(ServerLevel level, BlockPos pos,
                              @Nullable CityPlan plan) {
        Integer id = breaches.get(pos.m_121878_());
        if (id == null) return false;
        // If the spot is no longer air, the breach stays recorded and false is returned.
        if (!level.m_8055_(pos).m_60795_()) return false;
        breaches.remove(pos.m_121878_());
        breachIdx.remove(pos.m_121878_());
        m_77762_();
        BlockState original = Block.m_49803_(id);
        // Without a plan no zone is known, so only the natural-terrain test can choose the scar
        // block.
        var zone = plan != null ? plan.zoneAt(pos.m_123341_(), pos.m_123343_()) : null;
        boolean scar = zone == CityPlan.Zone.WALL
                    || zone == CityPlan.Zone.TOWER
                    || zone == CityPlan.Zone.GATE
                    || isNaturalTerrain(original);
        // Wall, tower and gate zones and natural terrain get SCAR_BLOCK instead of the original
        // state.
        level.m_7731_(pos, scar ? SCAR_BLOCK.m_49966_() : original, 3);
        level.m_5594_(null, pos, SoundEvents.f_12447_,
                SoundSource.BLOCKS, 0.9f, 1.0f);
        CityNavGraph.invalidate(pos);
        return true;
    }

    public static final Block SCAR_BLOCK = Blocks.f_152550_;

    /**
     * Tests the original state against a fixed set of tags and blocks. True sends fillBreach to
     * SCAR_BLOCK.
     */
    private static boolean isNaturalTerrain(BlockState st) {
        return st.m_204336_(BlockTags.f_144274_) || st.m_204336_(BlockTags.f_13029_)
                || st.m_60713_(Blocks.f_49994_)
                || st.m_204336_(BlockTags.f_13061_)
                || st.m_60713_(Blocks.f_50440_)
                || st.m_60713_(Blocks.f_50069_);
    }

    /**
     * Drops the breach record and its index entry without touching the world. The data is marked
     * dirty only if a record existed.
     */
    public void forgetBreach(BlockPos pos) {
        if (breaches.remove(pos.m_121878_()) != null) { breachIdx.remove(pos.m_121878_()); m_77762_(); }
    }

    /**
     * Returns true when no crack remains, including when none was recorded. The stage uses
     * BLOCK_HP directly; for example, 12 damage repaired by 5 leaves 7, which is stage 3.
     */
    public boolean repairCrack(ServerLevel level, BlockPos pos, float amount) {
        long packed = pos.m_121878_();
        Dmg d = damage.get(packed);
        if (d == null) return true;
        d.dmg -= amount;
        m_77762_();
        if (d.dmg <= 0f) {
            damage.remove(packed);
            level.m_6801_(breakerId(packed), pos, -1);
            return true;
        }
        level.m_6801_(breakerId(packed), pos, Math.min(9, (int) (d.dmg / BLOCK_HP * 10f)));
        return false;
    }

    /**
     * Each call heals DECAY_PER_SEC from every crack idle for at least DECAY_DELAY ticks. A crack
     * at 5 damage last hit at tick 1000 starts healing from tick 1200 and is cleared, along with
     * its overlay, after five calls.
     */
    public void decayTick(ServerLevel level) {
        long now = level.m_46467_();
        boolean changed = false;
        Iterator<Map.Entry<Long, Dmg>> it = damage.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Dmg> e = it.next();
            Dmg d = e.getValue();
            if (now - d.lastHit < DECAY_DELAY) continue;
            d.dmg -= DECAY_PER_SEC;
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            if (d.dmg <= 0f) {
                it.remove();
                level.m_6801_(breakerId(e.getKey()), pos, -1);
            } else {
                level.m_6801_(breakerId(e.getKey()), pos,
                        Math.min(9, (int) (d.dmg / BLOCK_HP * 10f)));
            }
            changed = true;
        }
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Dmg> e : damage.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("p", e.getKey());
            t.m_128350_("d", e.getValue().dmg);
            t.m_128356_("t", e.getValue().lastHit);
            list.add(t);
        }
        tag.m_128365_("Damage", list);
        ListTag br = new ListTag();
        for (Map.Entry<Long, Integer> e : breaches.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128356_("p", e.getKey());
            t.m_128405_("s", e.getValue());
            br.add(t);
        }
        tag.m_128365_("Breaches", br);
        ListTag rb = new ListTag();
        for (long p : rubble) { CompoundTag t = new CompoundTag(); t.m_128356_("p", p); rb.add(t); }
        tag.m_128365_("Rubble", rb);
        return tag;
    }

    /**
     * Rebuilds the maps from the three lists and refills both bucket indexes, so the indexes
     * always match the loaded breaches and rubble. Type 10 selects compound-tag list elements.
     */
    public static SiegeDamageData load(CompoundTag tag) {
        SiegeDamageData s = new SiegeDamageData();
        ListTag list = tag.m_128437_("Damage", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Dmg d = new Dmg();
            d.dmg = t.m_128457_("d");
            d.lastHit = t.m_128454_("t");
            s.damage.put(t.m_128454_("p"), d);
        }
        ListTag br = tag.m_128437_("Breaches", 10);
        for (int i = 0; i < br.size(); i++) {
            CompoundTag t = br.m_128728_(i);
            s.breaches.put(t.m_128454_("p"), t.m_128451_("s"));
            s.breachIdx.add(t.m_128454_("p"));
        }
        ListTag rb = tag.m_128437_("Rubble", 10);
        for (int i = 0; i < rb.size(); i++) {
            long p = rb.m_128728_(i).m_128454_("p");
            s.rubble.add(p); s.rubbleIdx.add(p);
        }
        return s;
    }
}
