package com.alvidor.lock;

import com.alvidor.AlviDor;
import com.alvidor.block.LootChestBlock;
import com.alvidor.block.LootChestBlockEntity;
import com.alvidor.block.TraderChestBlockEntity;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.door.AbstractSlidingDoorBlockEntity;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.SlidingDoor;
import com.alvidor.combat.DamageNumbers;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawBreaker;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.item.KenshiLockpickItem;
import com.alvidor.item.KenshiWrenchItem;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.network.DoorStatePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.LockpickHudPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.Skills;
import com.alvidor.territory.Territories;
import com.alvidor.util.PseudoRandomChance;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Lock handling: placing locks with keys, repairing broken locks with a wrench,
 * picking locked doors, cages and containers, and escaping from a cage.
 * <ul>
 *   <li>Each right click on a locked target is a pulse; once enough ticks have
 *       been gathered the attempt is decided against the success chance.</li>
 *   <li>The chance comes from {@code LockTier.chance(skill, hasPick)}, adjusted
 *       by the fail streak on that block via {@link PseudoRandomChance}.</li>
 *   <li>A success breaks the lock; registry locks are only marked broken and can
 *       be repaired with a wrench.</li>
 *   <li>A held lockpick is used up on every finished attempt.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockpickHandler {

    private LockpickHandler() {}

    // ---- failed attempts in a row per player and block ----
    // Reset on a successful pick; lowers the XP per fail, see failXpMult.
    private static final Map<String, Integer> FAIL_STREAK = new HashMap<>();

    private static String streakKey(ServerPlayer sp, BlockPos pos) {
        // One streak entry per player and block position, so fails on one block do not affect
        // another.
        return "" + sp.m_20148_() + "@" + pos.m_121878_();
    }

    /**
     * XP multiplier for a failed attempt: full for the first three fails in a
     * row, then 0.25 less per further fail down to zero.
     */
    private static float failXpMult(int fails) {
        if (fails <= 3) return 1.0f;
        // from the 4th fail: 0.75 / 0.50 / 0.25 / 0.0
        return Math.max(0f, 1.0f - (fails - 3) * 0.25f);
    }

    /** One picking attempt in progress. */
    private static final class Session {
        BlockPos pos;
        int ticks;
        long lastPulse;

        Session(BlockPos pos) {
            this.pos = pos;
        }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    // ---- knobs ----
    /** Fails in a row that still pay full XP. */
    private static final int XP_FULL_FAILS = 3;
    /** XP multiplier lost per further fail. */
    private static final float XP_FAIL_DECAY = 0.25f;
    /** Ticks without a pulse after which the HUD bar is closed. */
    private static final int PULSE_GAP_MAX = 30;
    /** Ticks without a pulse after which the session is dropped. */
    private static final int SESSION_KEEP = 200;

    // ---- map reset ----

    public static void clearAll() {
        SESSIONS.clear();
        FAIL_STREAK.clear();
    }

    /** Downed players can't pick or escape. */
    private static boolean isDown(ServerPlayer sp) {
        // Whether a player is down depends on their toughness skill.
        return PlayerLimbState.get(sp).isDown(Skills.get(sp, KenshiSkill.TOUGHNESS));
    }

    // ---- right click on a block: repair, place a lock or pick ----

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;

        ServerLevel level = (ServerLevel) event.getLevel();

        // A caged player's click goes against the cage holding them,
        // unless they are using a self-care item.
        if (!isSelfCareItem(sp.m_21205_()) && tryPrisonEscape(level, sp)) {
            event.setCanceled(true);
            return;
        }

        // Canonicalised so the lock lookup, placement and removal all use the same position.
        BlockPos pos = ChestLink.canonical(level, event.getPos());
        ItemStack held = sp.m_21205_();

        // Wrench on a broken lock the player may modify = repair.
        if (held.m_41720_() instanceof KenshiWrenchItem) {
            LockRegistry.Lock lockHere = LockRegistry.get(level).at(pos);
            // A wrench on an intact lock, or outside the player's territory, falls through to the
            // picking path below as a pulse without a pick.
            if (lockHere != null && lockHere.broken && Territories.canModify(level, sp, pos)) {
                LockRegistry.get(level).repair(pos);
                level.m_5594_(null, pos, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.8f, 1.4f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.repaired"), true);
                event.setCanceled(true);
                return;
            }
        }

        // Keys place a new registry lock on any non-door, non-cage block
        // the player may modify.
        if (held.m_41720_() instanceof KenshiKeyItem keyItem) {
            // The block below is checked as well so the upper half of a sliding door is excluded.
            if (level.m_7702_(pos) instanceof AbstractSlidingDoorBlockEntity
                    || level.m_7702_(pos) instanceof CageBlockEntity
                    || level.m_7702_(pos.m_7495_()) instanceof AbstractSlidingDoorBlockEntity) {
                return; // doors and cages are left to their own handling
            }
            LockRegistry reg = LockRegistry.get(level);
            if (reg.hasAny(pos)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.already_has_one"), true);
                event.setCanceled(true);
                return;
            }
            if (level.m_8055_(pos).m_60795_()) return; // nothing to lock
            if (!Territories.canModify(level, sp, pos)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.own_territory"), true);
                event.setCanceled(true);
                return;
            }
            // Unique lock id, tier per key.
            reg.place(pos, UUID.randomUUID(), keyItem.tier());
            // One key is used per lock placed.
            held.m_41774_(1);
            level.m_5594_(null, pos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1.0f, 1.5f);
            sp.m_5661_(Component.m_237115_("alvidor.msg.lock.locked"), true);
            event.setCanceled(true);
            return;
        }

        LockRegistry reg = LockRegistry.get(level);
        // Use the clicked position if it carries a blocking registry lock,
        // otherwise the door or cage master.
        BlockPos lockPos = reg.isBlocking(pos) ? pos : masterOf(level, pos);
        // Recomputed at the resolved position, because a door or cage master can carry a different
        // registry entry than the clicked block.
        boolean registryLocked = reg.isBlocking(lockPos);

        LockTier diff = lockedTargetAt(level, sp, lockPos, registryLocked, reg);
        if (diff == null) return;

        // The event is only cancelled for a locked target. Unlocked blocks keep their normal
        // interaction.
        event.setCanceled(true); // nothing else gets to open it
        pulse(level, sp, lockPos, diff, held);
    }

    // ---- item use while caged ----

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;
        // Food and kits stay usable inside a cage.
        if (isSelfCareItem(sp.m_21120_(event.getHand()))) return;
        if (tryPrisonEscape((ServerLevel) event.getLevel(), sp)) {
            event.setCanceled(true);
        }
    }

    /** Food and medical, repair or splint kits. */
    private static boolean isSelfCareItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41614_()) return true; // food
        return stack.m_41720_() instanceof MedicalKitItem
                || stack.m_41720_() instanceof RepairKitItem
                || stack.m_41720_() instanceof SplintKitItem;
    }

    // ---- left click while caged ----

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;
        if (tryPrisonEscape((ServerLevel) event.getLevel(), sp)) {
            event.setCanceled(true);
        }
    }

    /**
     * A caged player's attempt against the cage holding them: a locked cage
     * gets a lockpick pulse, an unlocked one releases the player.
     *
     * @return true if the player is caged and the event was consumed
     */
    private static boolean tryPrisonEscape(ServerLevel level, ServerPlayer sp) {
        CageBlockEntity cage = imprisoningCageOf(level, sp);
        if (cage == null) return false;
        if (cage.isLocked()) {
            // Any click by a caged player pulses at the cage's own position, so clicks on any
            // block feed the same session. Cages are always MEDIUM.
            pulse(level, sp, cage.m_58899_(), LockTier.MEDIUM, sp.m_21205_());
        } else {
            // An unlocked cage frees its prisoner on the first click of any kind.
            cage.release(null);
        }
        return true;
    }

    /**
     * The cage holding this player as its prisoner, looked up at the player's
     * position, below and above it.
     */
    @Nullable
    private static CageBlockEntity imprisoningCageOf(ServerLevel level, ServerPlayer sp) {
        BlockPos base = sp.m_20183_();
        for (BlockPos p : new BlockPos[]{base, base.m_7495_(), base.m_7494_()}) {
            // The cage is matched by its prisoner, checked at the feet position and one block
            // below and above.
            if (level.m_7702_(p) instanceof CageBlockEntity be && be.prisoner() == sp) return be;
        }
        return null;
    }

    /**
     * A chest inside a settlement and outside the player's territory is locked
     * at about 2 of 5 positions (fixed per position) unless its lock was broken.
     */
    private static boolean cityChestLocked(ServerLevel level, ServerPlayer sp, BlockPos pos,
                                           BlockEntity be, LockRegistry reg) {
        if (!(level.m_8055_(pos).m_60734_() instanceof ChestBlock)) return false;
        if (!(be instanceof Container)) return false;
        if (!AlviDor.insideSettlement(level.m_7328_(), pos.m_123341_(), pos.m_123343_())) return false;
        // Chests the player may modify need no lock session.
        if (Territories.canModify(level, sp, pos)) return false;
        LockRegistry.Lock l = reg.at(pos);
        if (l != null && l.broken) return false; // already picked once
        // Position hash decides, so the same chest always rolls the same.
        return Math.floorMod(Mth.m_14130_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), 5L) < 2;
    }

    /**
     * Sliding doors are picked at their master block; a click just above a
     * cage goes to the cage below. Everything else is picked where clicked.
     */
    private static BlockPos masterOf(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof SlidingDoor door) return door.masterPos(level, pos, state);
        // Redirects only when the clicked block has no block entity, so a container standing on a
        // cage keeps its own position.
        if (level.m_7702_(pos) == null && level.m_7702_(pos.m_7495_()) instanceof CageBlockEntity) {
            return pos.m_7495_();
        }
        return pos;
    }

    /** The lock tier of the target at this position, or null if it can be used freely. */
    @Nullable
    private static LockTier lockedTargetAt(ServerLevel level, ServerPlayer sp, BlockPos pos,
                                           boolean registryLocked, LockRegistry reg) {
        // Territory owners and their allies are never blocked.
        if (Territories.isOwnerOrAllyAt(level, sp.m_20148_(), pos)) return null;

        // 1) Registry lock
        if (registryLocked) {
            return reg.at(pos).tier;
        }

        // 2) Locked door master
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof AbstractSlidingDoorBlockEntity dbe) {
            return dbe.isLocked() ? dbe.lockTier() : null;
        }

        // 3) Cage
        if (be instanceof CageBlockEntity cbe) {
            return cbe.isLocked() ? LockTier.MEDIUM : null;
        }

        // 4) Empty containers are never locked
        if (be instanceof Container emptyCheck && emptyCheck.m_7983_()) return null;

        // 5) Trader chests are HARD, loot chests MEDIUM, unless a broken
        //    registry lock marks them as already picked (see breakLockAt).
        if (be instanceof TraderChestBlockEntity) {
            LockRegistry.Lock l = reg.at(pos);
            return (l == null || !l.broken) ? LockTier.HARD : null;
        }
        if (be instanceof LootChestBlockEntity lbe) {
            // Players with access to a loot chest are never asked to pick it.
            if (LootChestBlock.canAccess(level, lbe, sp)) return null;
            LockRegistry.Lock l = reg.at(pos);
            return (l == null || !l.broken) ? LockTier.MEDIUM : null;
        }

        // 6) City chests
        if (cityChestLocked(level, sp, pos, be, reg)) return LockTier.EASY;

        return null;
    }

    // ---- the pulse: success chance, timer, XP, crime ----

    private static void pulse(ServerLevel level, ServerPlayer sp, BlockPos pos, LockTier diff, ItemStack held) {
        long now = level.m_46467_();

        Session s = SESSIONS.get(sp.m_20148_());
        // A session restarts when the target changes or after more than SESSION_KEEP ticks of
        // silence, so switching blocks throws away the progress made so far.
        if (s == null || !s.pos.equals(pos) || now - s.lastPulse > SESSION_KEEP) {
            s = new Session(pos);
            SESSIONS.put(sp.m_20148_(), s);
        }
        // Several click events in the same tick count as one pulse and do not add progress twice.
        if (s.lastPulse == now) return; // at most one pulse per tick
        int lvl = Skills.get(sp, KenshiSkill.LOCKPICKING);
        boolean hasPick = held.m_41720_() instanceof KenshiLockpickItem;
        // The nominal chance is adjusted by the fail streak on this block.
        float nominal = diff.chance(lvl, hasPick);
        int fails = FAIL_STREAK.getOrDefault(streakKey(sp, pos), 0);
        float chance = PseudoRandomChance.chance(nominal, fails);

        // Base time shrinks with the square root of the skill; a higher chance
        // shortens it further, never below 30 ticks.
        int duration = (int) (400.0f / (1.0f + 4.0f * (float) Math.sqrt(lvl / 100.0)));
        // Example: 80 ticks at a 50% chance become 80 * 0.75 = 60, and a 100% chance halves the
        // time. The 30-tick floor applies after both.
        duration = Math.max(30, (int) (duration * (1.0f - 0.5f * chance)));

        // Progress advances by the ticks since the last pulse, at most 5.
        s.ticks += (int) Math.min(Math.max(1L, now - s.lastPulse), 5L);
        s.lastPulse = now;

        // CRIME: picking outside one's own territory inside a settlement is theft.
        if (!Territories.canModify(level, sp, pos) && AlviDor.insideSettlement(level.m_7328_(), sp.m_146903_(), sp.m_146907_())) {
            BlockEntity targetBe = level.m_7702_(pos);
            CitySites.City lockCity = CrimeHandler.cityAt(level, pos);
            // Cages are left out here because a successful cage pick is reported through
            // reportCageBreak instead.
            if (!(targetBe instanceof CageBlockEntity) && lockCity != null) {
                // doors are reported with the extra flag
                if (targetBe instanceof AbstractSlidingDoorBlockEntity
                        || level.m_7702_(pos.m_7495_()) instanceof AbstractSlidingDoorBlockEntity) {
                    LawBreaker.addViolation(sp, lockCity, CrimeData.Crime.THEFT, true);
                } else {
                    LawBreaker.addViolation(sp, lockCity, CrimeData.Crime.THEFT);
                }
            }
        }

        // The noise plays while the progress counter sits in the first 5 ticks of each 20, and
        // steps of up to 5 ticks can still land there.
        if (s.ticks % 20 < 5) { // periodic picking noise
            level.m_5594_(null, pos, SoundEvents.f_12524_, SoundSource.BLOCKS, 0.4f, 1.4f);
        }

        if (s.ticks < duration) {
            sendHud(sp, s.ticks / (float) duration, chance, diff.labelKey(), true);
            return;
        }

        // ---- attempt finished: verdict ----
        SESSIONS.remove(sp.m_20148_());

        // The roll is in [0, 1), so a chance of 1 always succeeds and a chance of 0 never does.
        if (sp.m_217043_().m_188501_() < chance) {
            FAIL_STREAK.remove(streakKey(sp, pos));
            breakLockAt(level, sp, pos);
            SkillXpHandler.award(sp, KenshiSkill.LOCKPICKING, 30f);
            level.m_5594_(null, pos, SoundEvents.f_12012_, SoundSource.BLOCKS, 0.7f, 1.6f);
            sp.m_5661_(Component.m_237115_("alvidor.msg.lock.picked").m_130940_(ChatFormatting.GREEN), true);
        } else {
            // XP per fail shrinks after the third fail in a row, see failXpMult
            int failsNow = FAIL_STREAK.merge(streakKey(sp, pos), 1, Integer::sum);
            // Example: 8 XP for fails 1 to 3, 6 for the 4th, 4 for the 5th, 2 for the 6th, and 0
            // from the 7th on. A zero award is skipped.
            float xp = 8f * failXpMult(failsNow);
            if (xp > 0f) {
                SkillXpHandler.award(sp, KenshiSkill.LOCKPICKING, xp);
            }
            level.m_5594_(null, pos, SoundEvents.f_12523_, SoundSource.BLOCKS, 0.8f, 0.7f);
            sp.m_5661_(Component.m_237115_("alvidor.msg.lock.failed").m_130940_(ChatFormatting.GRAY), true);
            DamageNumbers.sendLockFail(level, sp);
        }

        // A held lockpick is used up on every finished attempt.
        if (hasPick) {
            // The pick is used up on success and failure alike. The stack is the main-hand stack
            // read when the pulse started.
            held.m_41774_(1);
            level.m_5594_(null, pos, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 1.2f);
            sp.m_5661_(Component.m_237115_("alvidor.msg.lock.pick_broken"), true);
        }

        sendHud(sp, 0f, chance, diff.labelKey(), false); // close the bar either way
    }

    // ---- breaking the lock ----

    private static void breakLockAt(ServerLevel level, ServerPlayer sp, BlockPos pos) {
        LockRegistry reg = LockRegistry.get(level);

        // Registry lock: only marked broken, it stays recorded and can be
        // repaired with a wrench.
        if (reg.isBlocking(pos)) {
            // Registry locks are checked first, so a container with its own registry lock is not
            // opened or reported here, only marked broken.
            reg.markBroken(pos);
            return;
        }

        BlockEntity be = level.m_7702_(pos);

        if (be instanceof AbstractSlidingDoorBlockEntity dbe) {
            dbe.forceUnlock();
            // Clients tracking the chunk get the door's current open flag, so they see the new
            // lock state without the door moving.
            KenshiPackets.CHANNEL.send(
                    PacketDistributor.TRACKING_CHUNK.with(() -> level.m_46745_(dbe.m_58899_())),
                    new DoorStatePacket(dbe.m_58899_(), dbe.isOpen(), false));
            CrimeHandler.reportLockpick(level, sp, dbe.m_58899_(), true);
        } else if (be instanceof CageBlockEntity cbe) {
            // This is read before the unlock, so the report reflects the cage's state before it
            // was opened.
            boolean occupied = cbe.prisoner() != null;
            cbe.forceUnlock();
            CrimeHandler.reportCageBreak(level, sp, pos, occupied);
        } else if (be instanceof TraderChestBlockEntity tbe) {
            // Record a broken NPC lock so the chest stays open, then open it.
            reg.place(pos, KenshiDoorBlock.NPC_LOCK, LockTier.EASY);
            reg.markBroken(pos);
            CrimeHandler.reportLockpick(level, sp, pos);
            sp.m_5893_(tbe);
        } else if (be instanceof MenuProvider mp) {
            // Same for any other container: broken NPC lock, then open it.
            reg.place(pos, KenshiDoorBlock.NPC_LOCK, LockTier.EASY);
            reg.markBroken(pos);
            CrimeHandler.reportLockpick(level, sp, pos);
            sp.m_5893_(mp);
        }
    }

    // ---- tracking / cleanup ----

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;

        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null) return;

        // No pulse for longer than SESSION_KEEP: session is over.
        long gap = sp.m_9236_().m_46467_() - s.lastPulse;
        if (gap > SESSION_KEEP) {
            SESSIONS.remove(sp.m_20148_());
            return;
        }
        // Just dropped out of the pulse window this tick: close the client bar.
        if (gap == PULSE_GAP_MAX + 1L) {
            sendHud(sp, 0f, 0f, "", false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the session goes. Fail streaks stay until a successful pick or clearAll.
        SESSIONS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // breaking the block removes its lock
        if (event.getLevel() instanceof ServerLevel level) {
            // This uses the same canonicalised position as onRightClickBlock, so the removed entry
            // is the one that was placed.
            LockRegistry.get(level).remove(ChestLink.canonical(level, event.getPos()));
        }
    }

    // ---- packet ----

    private static void sendHud(ServerPlayer sp, float progress, float chance, String label, boolean active) {
        KenshiPackets.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new LockpickHudPacket(progress, Math.round(chance * 100f), label, active));
    }
}
