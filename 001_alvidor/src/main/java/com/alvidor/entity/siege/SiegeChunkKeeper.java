package com.alvidor.entity.siege;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

/**
 * Force-loads the chunks a siege operation needs while a player is near it, so
 * the operation keeps running: its battery spots, the 3x3 chunks around its camp,
 * and a lane from the camp to the besieged centre, capped at {@link #MAX_CHUNKS}.
 *
 * <p>The tickets go through Forge's chunk manager, owned by the operation's centre.</p>
 */
public final class SiegeChunkKeeper {

  /**
   * 512 blocks, that is, 32 chunks.
   */
  private static final int PLAYER_NEAR = 32 * 16;   // block radius within which a player keeps the siege loaded
  private static final int MAX_CHUNKS = 64;         // most chunks one operation holds
  private static final int LANE_HALF = 1;           // chunks of width either side of the lane

  private SiegeChunkKeeper() {}

  /** Register the validation callback for our forced chunk tickets. */
  public static void registerValidation() {
    // This id must match the one used in force(), or these tickets are not the ones added there.
    ForgeChunkManager.setForcedChunkLoadingCallback("alvidor", (level, helper) -> {
      // Drop every block-owned ticket left from a previous session.
      helper.getBlockTickets().forEach((owner, tickets) -> helper.removeAllTickets(owner));
    });
  }

  /**
   * Reconcile an operation's held force-load set with what it needs <i>right
   * now</i>: its wanted chunks while a player is within {@link #PLAYER_NEAR} of
   * its centre, none otherwise.
   */
  public static void sync(ServerLevel level, SiegeDirector.Operation op) {
    Set<Long> want = playerNear(level, op.center) ? wanted(level, op) : Set.of();
    if (want.equals(op.forcedChunks)) {
      return;
    }
    // Release first, then take.
    for (long key : op.forcedChunks) if (!want.contains(key)) force(level, op.center, key, false);
    // Chunks in both sets are never touched, so they stay loaded through the change.
    for (long key : want) if (!op.forcedChunks.contains(key)) force(level, op.center, key, true);
    // forcedChunks then mirrors exactly the tickets held.
    op.forcedChunks.clear();
    op.forcedChunks.addAll(want);
  }

  /** Drop every chunk an operation holds. */
  public static void release(ServerLevel level, SiegeDirector.Operation op) {
    for (long key : op.forcedChunks) {
      force(level, op.center, key, false);
    }
    op.forcedChunks.clear();
  }

  /** Add or remove our ticket for the chunk with packed {@code key}, owned by {@code owner}. */
  private static void force(ServerLevel level, BlockPos owner, long key, boolean add) {
    // Removal must use the same owner as the add, so op.center must not change while chunks are
    // held. The final true asks for a ticking ticket.
    ForgeChunkManager.forceChunk(level, "alvidor", owner,
        ChunkPos.m_45592_(key), ChunkPos.m_45602_(key), add, true);
  }

  /** Whether any player is within {@link #PLAYER_NEAR} blocks of {@code center} horizontally. */
  private static boolean playerNear(ServerLevel level, BlockPos center) {
    for (ServerPlayer p : level.m_6907_()) {
      long dx = p.m_146903_() - center.m_123341_();
      long dz = p.m_146907_() - center.m_123343_();
      // Long math, because squaring an int coordinate gap of millions would overflow.
      if (dx * dx + dz * dz <= (long) PLAYER_NEAR * PLAYER_NEAR) {
        return true;
      }
    }
    return false;
  }

  /** The batteries, the camp, and the lane in between, capped at {@link #MAX_CHUNKS}. */
  private static Set<Long> wanted(ServerLevel level, SiegeDirector.Operation op) {
    Set<Long> out = new LinkedHashSet<>();
    // Battery chunks go in first, so the trim below keeps them ahead of camp and lane.
    for (BlockPos b : op.batterySpots) add(out, b);
    if (op.camp != null) {
      // The camp's own 3x3 chunks.
      for (int ox = -1; ox <= 1; ox++) {
        for (int oz = -1; oz <= 1; oz++) {
          add(out, op.camp.m_7918_(ox * 16, 0, oz * 16));
        }
      }
      // A lane of chunks from the camp to the centre, one sample per chunk length.
      int steps = (int) Math.ceil(Math.hypot(op.camp.m_123341_() - op.center.m_123341_(),
          op.camp.m_123343_() - op.center.m_123343_()) / 16.0);
      // The check runs once per sample, and a sample adds up to 9 chunks, so the set can overshoot
      // the cap by 8. For example, a camp 200 blocks away gives 13 steps and 14 samples.
      for (int i = 0; i <= steps && out.size() < MAX_CHUNKS; i++) {
        // steps is 0 only when camp and centre share x and z, giving a single sample at the camp.
        double t = steps == 0 ? 0 : (double) i / steps;
        int x = (int) Math.round(op.camp.m_123341_() + (op.center.m_123341_() - op.camp.m_123341_()) * t);
        int z = (int) Math.round(op.camp.m_123343_() + (op.center.m_123343_() - op.camp.m_123343_()) * t);
        for (int ox = -LANE_HALF; ox <= LANE_HALF; ox++) {
          for (int oz = -LANE_HALF; oz <= LANE_HALF; oz++) {
            add(out, new BlockPos(x + ox * 16, 0, z + oz * 16));
          }
        }
      }
    }
    // Insertion order is kept, so the trim drops lane chunks before camp and battery chunks.
    if (out.size() > MAX_CHUNKS) {
      // Trim to the cap; which chunks stay follows the set's iteration order.
      Set<Long> capped = new HashSet<>();
      for (long k : out) {
        capped.add(k);
        if (capped.size() >= MAX_CHUNKS) {
          break;
        }
      }
      return capped;
    }
    return out;
  }

  private static void add(Set<Long> out, BlockPos p) {
    // The shift floors, so negative block coordinates map to the correct chunk.
    out.add(ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4));
  }
}
