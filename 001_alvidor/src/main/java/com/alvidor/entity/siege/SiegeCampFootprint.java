package com.alvidor.entity.siege;

import com.alvidor.block.turret.BallistaTurretBlock;
import com.alvidor.block.turret.BallistaTurretBlockEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every block the besiegers' camps put in the world, together with the state it
 * replaced, so a camp can be taken back out and the ground restored exactly.
 *
 * <p>The record holds many camps at once. Teardown runs in batches across ticks,
 * so a camp stays in the map, marked draining, until all its blocks are restored.
 */
public final class SiegeCampFootprint extends SavedData {

  private static final String KEY = "kenshi_siege_camp_footprint";

  /**
   * One camp: every block it put down, in placement order, with what was there
   * before, plus whether it is being torn down. A draining camp accepts no new
   * records.
   */
  private static final class Camp {
    /**
     * LinkedHashMap keeps placement order, keyed by packed block position.
     */
    final Map<Long, BlockState> blocks = new LinkedHashMap<>();
    boolean draining;
  }

  /** Camps keyed by their packed camp position. */
  private final Map<Long, Camp> camps = new LinkedHashMap<>();

  /** Blocks removed per tick per camp. */
  private static final int BATCH_PER_TICK = 40;

  public static SiegeCampFootprint get(ServerLevel level) {
    return level.m_7654_().m_129783_().m_8895_().m_164861_(
        SiegeCampFootprint::load, SiegeCampFootprint::new, KEY);
  }

  /**
   * Drain one batch of every camp on its way out. Entries stay in the map until
   * empty, so saving mid-teardown persists whatever is left.
   */
  public static void tickTeardown(ServerLevel level) {
    SiegeCampFootprint data = get(level);
    // drainingCamps returns a fresh list, so drainBatch may remove a finished camp from the map
    // during this loop.
    for (BlockPos camp : data.drainingCamps()) {
      data.drainBatch(level, camp, BATCH_PER_TICK);
    }
  }

  /**
   * Drain a camp right now, blocking, before a new camp is built on the same spot.
   */
  public static void finishNow(ServerLevel level, BlockPos camp) {
    SiegeCampFootprint data = get(level);
    Camp c = data.camps.get(camp.m_121878_());
    if (c == null) {
      return;
    }
    // At most 200 batches of 40 entry visits. Entries in unloaded chunks are moved to the back
    // after each visit. A camp left draining here makes record() ignore every block a
    // new build at this spot places.
    c.draining = true;
    // Bounded so blocks in unloaded chunks cannot keep this looping forever.
    for (int guard = 0; guard < 200 && !data.drainBatch(level, camp, BATCH_PER_TICK); guard++) {
    }
    // Leftovers in unloaded chunks stay recorded and are restored with the new camp's teardown.
    c.draining = false;
  }

  /**
   * Remember that the block at {@code pos} belonged to the camp at {@code camp},
   * and what was there before the camp put its own block in. <b>Call this
   * immediately before writing to {@code pos}</b>, so {@code original} is the
   * world as the camp found it rather than the camp's own block.
   *
   * <p>Re-recording a position is a no-op by keeping the first value.
   */
  public void record(BlockPos camp, BlockPos pos, BlockState original) {
    // The first record for a new camp position creates its entry.
    Camp c = camps.computeIfAbsent(camp.m_121878_(), k -> new Camp());
    if (c.draining) {
      return; // too late — this camp is on its way out
    }
    c.blocks.putIfAbsent(pos.m_121878_(), original);
    m_77762_();
  }

  /**
   * A recorded ballista turret within {@code radius} blocks of {@code center} that
   * does not belong to {@code mine}. Only loaded chunks are consulted.
   */
  @Nullable
  public BlockPos enemyTurretNear(ServerLevel level, BlockPos center, int radius, FactionId mine) {
    double r2 = (double) radius * radius;
    for (Camp c : camps.values()) {
      for (long l : c.blocks.keySet()) {
        BlockPos p = BlockPos.m_122022_(l);
        // The live block is checked, since a recorded spot may hold something else by now.
        if (center.m_123331_(p) > r2 || !LoadedChunks.block(level, p)) {
          continue;
        }
        if (!(level.m_8055_(p).m_60734_() instanceof BallistaTurretBlock)) {
          continue;
        }
        // Skip our own faction's turrets.
        if (level.m_7702_(p) instanceof BallistaTurretBlockEntity be
            && be.ownerFaction() == mine) {
          // A turret whose block entity is absent fails this test and counts as an enemy.
          continue;
        }
        // This is the first match in camp and placement order, not the nearest.
        return p;
      }
    }
    return null;
  }

  /**
   * Mark a camp for clearing; its blocks are then drained a batch at a time,
   * across ticks. An unknown or empty camp is simply dropped.
   */
  public void beginTeardown(BlockPos camp) {
    Camp c = camps.get(camp.m_121878_());
    if (c != null && !c.blocks.isEmpty()) {
      c.draining = true;
      m_77762_();
    } else {
      // Reached when the camp is unknown or has no blocks.
      camps.remove(camp.m_121878_()); // an empty camp is simply gone
    }
  }

  /** Positions of the camps being torn down. */
  public List<BlockPos> drainingCamps() {
    List<BlockPos> out = new ArrayList<>();
    for (Map.Entry<Long, Camp> e : camps.entrySet()) {
      if (e.getValue().draining) {
        out.add(BlockPos.m_122022_(e.getKey()));
      }
    }
    return out;
  }

  /**
   * Scan up to {@code count} blocks of one draining camp, restoring each whose
   * chunk is loaded to what was recorded; the rest wait for a later batch.
   * Returns true once the camp is fully removed, or if it is not draining.
   */
  public boolean drainBatch(ServerLevel level, BlockPos camp, int count) {
    Camp c = camps.get(camp.m_121878_());
    if (c == null || !c.draining) {
      return true; // already gone, or never claimed
    }
    Iterator<Map.Entry<Long, BlockState>> it = c.blocks.entrySet().iterator();
    int scanned = 0;
    List<Map.Entry<Long, BlockState>> skipped = new ArrayList<>();
    // count limits entries visited, not blocks restored.
    while (it.hasNext() && scanned < count) {
      Map.Entry<Long, BlockState> e = it.next();
      BlockPos pos = BlockPos.m_122022_(e.getKey());
      // >> 4 turns block coordinates into chunk coordinates and floors negatives, so x = -1 is
      // chunk -1.
      if (LoadedChunks.chunk(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
        level.m_7731_(pos, e.getValue(), 3);
        // Removing through the iterator is what allows removal during this loop.
        it.remove();
      } else {
        skipped.add(Map.entry(e.getKey(), e.getValue()));
        it.remove();
      }
      scanned++;
    }
    // Unloaded entries go to the back so later batches reach the loaded ones.
    for (Map.Entry<Long, BlockState> s : skipped) {
      c.blocks.put(s.getKey(), s.getValue());
    }
    // Marked dirty on every call, even if nothing was restored.
    m_77762_();
    if (c.blocks.isEmpty()) {
      camps.remove(camp.m_121878_());
      return true;
    }
    return false;
  }

  @Override
  public CompoundTag m_7176_(CompoundTag tag) {
    ListTag list = new ListTag();
    camps.forEach((campLong, c) -> {
      CompoundTag campTag = new CompoundTag();
      campTag.m_128356_("Camp", campLong);
      // The draining flag is saved so teardown resumes after a reload.
      campTag.m_128379_("Draining", c.draining);
      ListTag blocksTag = new ListTag();
      c.blocks.forEach((posLong, state) -> {
        CompoundTag bt = new CompoundTag();
        bt.m_128356_("Pos", posLong);
        bt.m_128365_("State", NbtUtils.m_129202_(state));
        blocksTag.add(bt);
      });
      campTag.m_128365_("Blocks", blocksTag);
      list.add(campTag);
    });
    tag.m_128365_("Camps", list);
    return tag;
  }

  public static SiegeCampFootprint load(CompoundTag tag) {
    SiegeCampFootprint data = new SiegeCampFootprint();
    // 10 is the NBT compound tag type.
    ListTag list = tag.m_128437_("Camps", 10);
    for (int i = 0; i < list.size(); i++) {
      CompoundTag campTag = list.m_128728_(i);
      Camp c = new Camp();
      c.draining = campTag.m_128471_("Draining");
      ListTag blocksTag = campTag.m_128437_("Blocks", 10);
      for (int j = 0; j < blocksTag.size(); j++) {
        CompoundTag bt = blocksTag.m_128728_(j);
        // Resolved against the block registry at load time.
        BlockState st = NbtUtils.m_247651_(
            BuiltInRegistries.f_256975_.m_255303_(), bt.m_128469_("State"));
        c.blocks.put(bt.m_128454_("Pos"), st);
      }
      // Camps without blocks are dropped, so every stored camp holds at least one block.
      if (!c.blocks.isEmpty()) {
        data.camps.put(campTag.m_128454_("Camp"), c);
      }
    }
    return data;
  }
}
