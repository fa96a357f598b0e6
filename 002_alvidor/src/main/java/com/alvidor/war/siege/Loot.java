package com.alvidor.war.siege;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.lock.ChestLink;
import com.alvidor.lock.LockRegistry;
import com.alvidor.lock.LockTier;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.util.LoadedChunks;
import com.alvidor.war.Cargo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;

/**
 * Looting: a mob opens a chest, picks its lock if it has one, and moves the
 * contents into its personal inventory one stack at a time. Server-side only.
 */
public final class Loot {
  /**
   * Only static methods; the class is never instantiated.
   */
  private Loot() {}

  /** Task-local: what THIS mob is doing at the chest. */
  public static final class Task {
    @Nullable BlockPos chest;
    /** 0..1 progress into the current lock — leaving mid-pick resumes it. */
    double pick;
    /** Game time of the last stack taken. */
    long lastTake = Long.MIN_VALUE / 2;
    boolean carry;

    /** Items taken so far and not yet handed to the cargo. */
    final Map<Item, Integer> taken = new HashMap<>();
  }

  /** Squared reach to a chest. */
  static final double REACH2 = 3.0 * 3.0;

  /** Ticks between one stack and the next. */
  static final long TAKE_EVERY = 20;

  /** Which tier a chest is locked with, or null when it is not locked.
   *  A lock in the registry that still blocks wins; otherwise a chest whose
   *  lock was broken is open, and any other chest is locked EASY for two in
   *  five positions, decided by a seed from its own position so every mob
   *  agrees. */
  @Nullable
  public static LockTier lock(ServerLevel level, BlockPos pos) {
    // The registry is keyed by the canonical position, while the block test and the seed below use
    // pos as given.
    BlockPos key = ChestLink.canonical(level, pos);
    LockRegistry reg = LockRegistry.get(level);
    // A registered lock that still stands keeps its tier.
    if (reg.isBlocking(key)) {
      return reg.at(key).tier;
    }
    // Only chests get a position-seeded lock; other containers are locked only through the
    // registry.
    if (!(level.m_8055_(pos).m_60734_() instanceof ChestBlock)) {
      return null;
    }
    LockRegistry.Lock l = reg.at(key);
    if (l != null && l.broken) return null; // broken for the save
    long h = Mth.m_14130_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    return Math.floorMod(h, 5L) < 2 ? LockTier.EASY : null;
  }

  /** Open the lid. Idempotent — one sound, not one per tick. */
  public static void open(ServerLevel level, KenshiMobBase m, BlockPos pos) {
    // Already open at this spot: no second lid event and no second sound.
    if (pos.equals(m.siege().lootOpenPos())) return;
    // Another chest may still be open; close it first so a mob holds at most one lid open.
    close(level, m);
    m.siege().lootOpenPos(pos.m_7949_());
    if (level.m_8055_(pos).m_60734_() instanceof ChestBlock cb) {
      level.m_7696_(pos, cb, 1, 1);
    }
    level.m_5594_(
        null,
        pos,
        SoundEvents.f_11749_,
        SoundSource.BLOCKS,
        0.5F,
        1.0F);
  }

  public static void close(ServerLevel level, KenshiMobBase m) {
    BlockPos pos = m.siege().lootOpenPos();
    if (pos == null) return;
    // Cleared before the sound, so a second close finds null and stays silent.
    m.siege().lootOpenPos(null);
    if (level.m_8055_(pos).m_60734_() instanceof ChestBlock cb) {
      level.m_7696_(pos, cb, 1, 0);
    }
    level.m_5594_(
        null,
        pos,
        SoundEvents.f_11747_,
        SoundSource.BLOCKS,
        0.5F,
        1.0F);
  }

  /** True when the mob's personal inventory has no empty slot. */
  public static boolean bagFull(KenshiMobBase m) {
    SimpleContainer inv = m.getPersonalInventory();
    for (int i = 0; i < inv.m_6643_(); i++) {
      if (inv.m_8020_(i).m_41619_()) return false;
    }
    return true;
  }

  /** True when the position is loaded and holds a container with something
   *  in it; unloaded or empty containers are not loot targets. */
  public static boolean full(ServerLevel level, BlockPos pos) {
    return LoadedChunks.block(level, pos)
        && level.m_7702_(pos) instanceof Container c
        && !c.m_7983_();
  }

  /** One tick of looting — true while busy. Picks the lock first if there
   *  is one, then moves one stack every TAKE_EVERY ticks into the mob's
   *  inventory and books it in the task. Closes the lid once the chest is
   *  gone or empty. */
  static boolean work(ServerLevel level, KenshiMobBase m, Task t, Set<BlockPos> picked, long now, long dt) {
    BlockPos chest = t.chest;
    // Chest unset, unloaded, emptied or no longer a container: stop and shut the lid.
    if (chest == null || !full(level, chest)) {
      close(level, m);
      return false;
    }
    open(level, m, chest);

    // Locked and not yet picked → work on the lock.
    LockTier tier = picked.contains(chest) ? null : lock(level, chest);
    if (tier != null) {
      // chance is progress per second, spread over dt ticks; chance 0.25 at dt 1 adds 0.0125 a
      // tick, so the lock takes 80 ticks.
      t.pick += tier.chance(BodyRules.skill(m, KenshiSkill.LOCKPICKING), false) * dt / 20.0;
      if (t.pick < 1.0) {
        // Fires once per 20-tick window for any dt; at dt 5 it is true only when now % 20 is in
        // 0..4.
        if (now % 20 < dt) {
          m.m_6674_(InteractionHand.MAIN_HAND);
          level.m_5594_(
              null,
              chest,
              SoundEvents.f_12524_,
              SoundSource.BLOCKS,
              0.4F,
              1.4F);
        }
        return true; // still at it
      }
      // Picked: a registered lock is marked broken on the canonical half.
      BlockPos key = ChestLink.canonical(level, chest);
      LockRegistry reg = LockRegistry.get(level);
      // Only a registered lock that still blocks is marked; a position-seeded lock is remembered
      // only through picked.
      if (reg.isBlocking(key)) reg.markBroken(key);
      picked.add(chest);
      level.m_5594_(
          null,
          chest,
          SoundEvents.f_12012_,
          SoundSource.BLOCKS,
          0.7F,
          1.6F);
      // Reset so the next lock this task meets starts from zero.
      t.pick = 0;
    }
    if (now - t.lastTake < TAKE_EVERY) return true;
    t.lastTake = now;

    // full() above has confirmed a Container at this position.
    Container cont = (Container) level.m_7702_(chest);
    SimpleContainer inv = m.getPersonalInventory();
    for (int i = 0; i < cont.m_6643_(); i++) {
      ItemStack st = cont.m_8020_(i);
      if (st.m_41619_()) continue;
      // Take the whole stack, then put back whatever the inventory could not hold.
      ItemStack stack = cont.m_8016_(i);
      int before = stack.m_41613_();
      ItemStack left = inv.m_19173_(stack);
      if (!left.m_41619_()) {
        cont.m_6836_(i, left);
      }
      // Counts only what landed in the inventory; a full inventory books nothing.
      int got = before - left.m_41613_();
      if (got > 0) {
        t.taken.merge(stack.m_41720_(), got, Integer::sum);
      }
      cont.m_6596_();
      m.m_6674_(InteractionHand.MAIN_HAND);
      // One stack per take: only the first non-empty slot is touched.
      break;
    }
    // Busy while the chest still holds anything.
    return !cont.m_7983_();
  }

  /** Hand the booked loot from the mob's inventory to the cargo. Only what
   *  the cargo accepted leaves the books; the rest stays booked and carried. */
  static void deposit(KenshiMobBase m, Task t, Cargo cargo) {
    SimpleContainer inv = m.getPersonalInventory();
    // Iterates over a copy because entries are replaced or removed inside the loop.
    for (Map.Entry<Item, Integer> e : new ArrayList<>(t.taken.entrySet())) {
      int want = e.getValue();
      // Capped at the booked count, so items of the same kind the mob already carried stay in its
      // inventory.
      for (int i = 0; i < inv.m_6643_() && want > 0; i++) {
        ItemStack st = inv.m_8020_(i);
        if (st.m_41619_() || st.m_41720_() != e.getKey()) continue;
        int moved = Math.min(want, st.m_41613_());
        ItemStack part = st.m_255036_(moved);
        // addLoot returns how many of part the cargo did not accept.
        int left = cargo.addLoot(part);
        // Only the accepted count leaves the inventory stack.
        st.m_41774_(moved - left);
        want -= moved - left;
        if (left > 0) break; // cargo full — leave the rest carried
      }
      if (want > 0) {
        t.taken.put(e.getKey(), want);
      } else {
        t.taken.remove(e.getKey());
      }
    }
    inv.m_6596_();
  }
}
