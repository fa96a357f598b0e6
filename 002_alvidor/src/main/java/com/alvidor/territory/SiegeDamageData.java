package com.alvidor.territory;

import com.alvidor.pvp.PvpRules;
import com.alvidor.ruin.DebrisBlock;
import com.alvidor.ruin.Ruin;
import com.alvidor.util.NearestPos;
import com.alvidor.util.PosBuckets;
import com.alvidor.worldgen.city.CityNavGraph;
import com.alvidor.worldgen.city.CityPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent, HP-based block damage. Damage accumulates per block (scaled down by the block's
 * {@link #toughness}), shows cracks via the break animation, heals slowly once the block is no longer
 * hit, and breaks the block at {@link #BLOCK_HP}, after which {@link Ruin#wreck} does the world change.
 * Stored with the overworld and kept across save/reload.
 */
public final class SiegeDamageData extends SavedData {
    private static final String KEY = "kenshi_siege_damage";
    /** Accumulated damage at which a block breaks. */
    public static final float BLOCK_HP = 20f;
    /** Damage healed per decay tick. */
    private static final float DECAY_PER_SEC = 1f;
    /** Game ticks without hits before a block starts healing. */
    private static final long DECAY_DELAY = 200L;

    /** Damage a stationary turret does to a block per swing/shot, from the weapon actually equipped. */
    public static float turretMeleeDamage(ItemStack weapon) {
        // Per-hit damage before toughness. At toughness 1 an axe breaks a block in 8 hits and a
        // sword in 10. Anything else needs about 24.
        if (weapon.m_41720_() instanceof AxeItem) return 2.5f;
        if (weapon.m_41720_() instanceof SwordItem) return 2.0f;
        return 0.8333333f;
    }
    /** Fixed melee damage per mob swing, independent of any weapon. */
    public static float turretMobMeleeDamage() { return 10f; }

    public static final Block SCAR_BLOCK = Blocks.f_152550_;

    /**
     * The stage starts at -1 so the first hit always sends a crack stage. It is not saved, so
     * after a reload the next hit resends the crack.
     */
    private static final class Dmg {
        float dmg; long lastHit; int stage = -1;
    }

    /**
     * Keyed by the packed block position. The same long feeds breakerId and the saved "p" field.
     */
    private final Map<Long, Dmg> damage = new ConcurrentHashMap<>();

    /**
     * Broken positions with the state id they held, read back from saves. breachIdx must hold
     * exactly the keys of breaches; every add and remove below updates both together.
     */
    private final Map<Long, Integer> breaches = new ConcurrentHashMap<>();
    private final PosBuckets breachIdx = new PosBuckets();

    public static SiegeDamageData get(ServerLevel level) {
        // One instance is fetched through the server's overworld storage, so every level passed in
        // shares this map. It is loaded or created on first use.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(SiegeDamageData::load, SiegeDamageData::new, KEY);
    }

    /** Stable break-animation id for cracking a block. */
    public static int breakerId(long p) { return (int) (p ^ (p >>> 32)) | 0x40000000; }

    /** Apply an explosive/melee hit. Returns true if the hit wrecked the block. */
    public boolean hit(ServerLevel level, BlockPos pos, float amount) { return hit(level, pos, amount, null, null); }
    /** As {@link #hit(ServerLevel, BlockPos, float)} but PvP-gated for the shooter, blasting from the shooter's position. */
    public boolean hit(ServerLevel level, BlockPos pos, float amount, @Nullable Entity shooter) {
        // With a shooter and no explicit origin, the blast comes from the shooter's position.
        return hit(level, pos, amount, shooter, shooter == null ? null : shooter.m_20182_());
    }

    public boolean hit(ServerLevel level, BlockPos pos, float amount, @Nullable Entity shooter,
                       @Nullable Vec3 from) {
        // Blocks the shooter may not siege under the PvP rules take no damage.
        if (shooter != null && PvpRules.siegeBlocks(shooter, level, pos)) return false;

        BlockState st = level.m_8055_(pos);
        // Ignored blocks return before computeIfAbsent, so they never leave an entry in the map.
        if (st.m_60795_() || Ruin.isPhantom(st)) return false;
        if (st.m_60734_() instanceof DebrisBlock) return false;                   // already rubble
        if (Ruin.isTechnical(st)) return false;                                   // technical blocks are break-proof
        float hardness = toughness(level, pos, st);
        // Zero toughness means unbreakable. It also keeps the division below from dividing by
        // zero.
        if (hardness <= 0f) return false;

        long key = pos.m_121878_();
        Dmg d = damage.computeIfAbsent(key, k -> new Dmg());
        // Explosion resistance 6 gives toughness 2, so a hit of 5 adds 2.5 and the block breaks on
        // the 8th hit.
        d.dmg += amount / hardness;
        // Every hit restarts the DECAY_DELAY countdown.
        d.lastHit = level.m_46467_();

        if (d.dmg >= BLOCK_HP) {
            // The entry and its crack are cleared before the wreck, so the broken position holds
            // no damage afterwards.
            damage.remove(key);
            level.m_6801_(breakerId(key), pos, -1);
            m_77762_();
            // Without any origin, the blast is placed 1.5 blocks above the block's center.
            Vec3 blast = from != null ? from : Vec3.m_82512_(pos).m_82520_(0, 1.5, 0);
            boolean wrecked = Ruin.wreck(level, pos, shooter, blast);
            if (wrecked) { breaches.put(key, Block.m_49956_(st)); breachIdx.add(key); m_77762_(); }
            return wrecked;
        } else {
            // Damage 13 gives 13 / 20 * 10 = 6.5, which becomes stage 6. The cap keeps the stage
            // at 9 or below.
            int stage = Math.min(9, (int) (d.dmg / BLOCK_HP * 10f));
            // A crack update is only sent when the stage changes.
            if (stage != d.stage) { d.stage = stage; level.m_6801_(breakerId(key), pos, stage); }
            m_77762_();
            return false;
        }
    }

    /** Divisor for incoming damage: explosion resistance / 3, clamped to [0.25, 8]. Blocks with a
     * negative destroy speed are unbreakable and return 0, so they take no damage. */
    public static float toughness(ServerLevel level, BlockPos pos, BlockState st) {
        if (st.m_60800_(level, pos) < 0f) return 0f;        // bedrock / bottom border — unbreakable
        float res = st.m_60734_().m_7325_();
        // Resistance 0.5 gives 0.17, which clamps to 0.25, so the weakest blocks take 4x damage.
        // Resistance 30 gives 10, which clamps to 8.
        return Math.max(0.25f, Math.min(8f, res / 3f));            // explosion-resistance steps of 3; obsidian clamps at 8
    }

    /** Ground, rock and soil blocks. */
    public static boolean isGround(BlockState st) {
        return st.m_204336_(BlockTags.f_144274_) || st.m_204336_(BlockTags.f_13029_) || st.m_60713_(Blocks.f_49994_)
            || st.m_204336_(BlockTags.f_13061_) || st.m_60713_(Blocks.f_50440_) || st.m_60713_(Blocks.f_50069_);
    }

    /** Positions with active damage (blocks showing cracks). */
    public List<BlockPos> crackPositions() {
        List<BlockPos> out = new ArrayList<>();
        // Returns a copy, so callers can clear cracks while walking it.
        for (Long k : damage.keySet()) out.add(BlockPos.m_122022_(k));
        return out;
    }

    /** Clear one block's stored damage and its crack. */
    public void clearCrack(ServerLevel level, BlockPos pos) {
        if (damage.remove(pos.m_121878_()) != null) {
            level.m_6801_(breakerId(pos.m_121878_()), pos, -1);
            m_77762_();
        }
    }

    public @Nullable BlockPos nearestCrack(BlockPos center, int radius,
                                           @Nullable Predicate<BlockPos> filter) {
        // Cracks have no spatial index, so this scans every crack.
        return NearestPos.find(damage.keySet(), center, radius, filter);
    }

    /**
     * Returns true when no crack remains, including when there was none. Repair does not reset
     * lastHit, so decay timing is unchanged.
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
     * Unlike rubbleNear, index results are returned without a distance check.
     */
    public List<BlockPos> breachesNear(BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>();
        breachIdx.forEachNear(center.m_123341_(), center.m_123343_(), radius,
                packed -> out.add(BlockPos.m_122022_(packed)));
        return out;
    }

    public @Nullable BlockPos nearestBreach(BlockPos center, int radius,
                                            @Nullable Predicate<BlockPos> filter) {
        List<Long> near = new ArrayList<>();
        breachIdx.forEachNear(center.m_123341_(), center.m_123343_(), radius, near::add);
        return NearestPos.find(near, center, radius, filter);
    }

    public boolean fillBreach(ServerLevel level, BlockPos pos) {
        return fillBreach(level, pos, null);
    }

    /**
     * Returns false, leaving the breach recorded, when pos is not a breach or is no longer air.
     * Wall, tower and gate zones and natural terrain get SCAR_BLOCK instead of the original. With
     * no plan, only the terrain test applies.
     */
    public boolean fillBreach(ServerLevel level, BlockPos pos,
                              @Nullable CityPlan plan) {
        Integer id = breaches.get(pos.m_121878_());
        if (id == null) return false;
        if (!level.m_8055_(pos).m_60795_()) return false;
        breaches.remove(pos.m_121878_());
        breachIdx.remove(pos.m_121878_());
        m_77762_();
        BlockState original = Block.m_49803_(id);
        var zone = plan != null ? plan.zoneAt(pos.m_123341_(), pos.m_123343_()) : null;
        boolean scar = zone == CityPlan.Zone.WALL
                    || zone == CityPlan.Zone.TOWER
                    || zone == CityPlan.Zone.GATE
                    || isGround(original);
        level.m_7731_(pos, scar ? SCAR_BLOCK.m_49966_() : original, 3);
        level.m_5594_(null, pos, SoundEvents.f_12447_,
                SoundSource.BLOCKS, 0.9f, 1.0f);
        CityNavGraph.invalidate(pos);
        return true;
    }

    /** Forget damage for all blocks in the given chunks (e.g. before regenerating them, so they come
     * back without old damage). */
    public void forgetInChunks(Set<Long> chunks) {
        // The arithmetic shift floors negative coordinates: x = -1 falls in chunk -1.
        damage.keySet().removeIf(p -> chunks.contains(ChunkPos
            .m_45589_(BlockPos.m_121983_(p) >> 4, BlockPos.m_122015_(p) >> 4)));
        // Marks the data for saving even when nothing was removed.
        m_77762_();
    }

    /** Heal blocks that haven't been hit for {@link #DECAY_DELAY} ticks. */
    public void decayTick(ServerLevel level) {
        // Damage 13 idle past the delay needs 13 decay ticks to fully heal.
        long now = level.m_46467_();
        boolean changed = false;
        var it = damage.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next(); Dmg d = e.getValue();
            if (now - d.lastHit < DECAY_DELAY) continue;
            d.dmg -= DECAY_PER_SEC;
            BlockPos pos = BlockPos.m_122022_(e.getKey());
            // At zero or below the entry is dropped and the crack cleared. Otherwise the stage is
            // resent on every decay tick, even when unchanged.
            if (d.dmg <= 0f) { it.remove(); level.m_6801_(breakerId(e.getKey()), pos, -1); }
            else level.m_6801_(breakerId(e.getKey()), pos, Math.min(9, (int) (d.dmg / BLOCK_HP * 10f)));
            changed = true;
        }
        if (changed) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : damage.entrySet()) {
            CompoundTag t = new CompoundTag();
            // Only damage and last-hit time are saved. The crack stage is rebuilt from damage.
            t.m_128356_("p", e.getKey()); t.m_128350_("d", e.getValue().dmg); t.m_128356_("t", e.getValue().lastHit);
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
        return tag;
    }

    public static SiegeDamageData load(CompoundTag tag) {
        SiegeDamageData s = new SiegeDamageData();
        // Type 10 selects compound entries. A list of any other type reads as empty.
        ListTag list = tag.m_128437_("Damage", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            Dmg d = new Dmg(); d.dmg = t.m_128457_("d"); d.lastHit = t.m_128454_("t");
            s.damage.put(t.m_128454_("p"), d);
        }
        ListTag br = tag.m_128437_("Breaches", 10);
        for (int i = 0; i < br.size(); i++) {
            CompoundTag t = br.m_128728_(i);
            s.breaches.put(t.m_128454_("p"), t.m_128451_("s"));
            s.breachIdx.add(t.m_128454_("p"));
        }
        return s;
    }
}
