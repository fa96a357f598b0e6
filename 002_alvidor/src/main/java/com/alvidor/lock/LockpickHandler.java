package com.alvidor.lock;

import com.alvidor.AlviDor;
import com.alvidor.block.cage.Shackles;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.kenshi.GearEffects;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.skills.XpFatigue;
import com.alvidor.sound.KenshiSounds;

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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lockpicking of locked doors, cages, marked city chests and shackles. Holding the
 * interaction on a target runs a timed session ({@link #pulse}); when its duration
 * elapses a single roll decides success (the lock breaks) or failure (the fail
 * streak grows and a little XP is awarded). A held lockpick is used up either way.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LockpickHandler {
    private LockpickHandler() {}

    // Consecutive-failure streak per player and lock position.
    private static final Map<String, Integer> FAIL_STREAK = new HashMap<>();

    private static String streakKey(ServerPlayer sp, BlockPos pos) {
        // Combining the player id with the position keeps a separate streak for each player on
        // each lock. Shackles share one key per player through the sentinel position.
        return sp.m_20148_() + "@" + pos.m_121878_();
    }

    /** XP multiplier for a failed attempt: 1.0 up to 3 consecutive fails, then 0.25
     *  less per further fail, floored at 0. A successful pick resets the streak. */
    private static float failXpMult(int fails) {
        if (fails <= XP_FULL_FAILS) return 1.0f;
        return Math.max(0f, 1.0f - (fails - XP_FULL_FAILS) * XP_FAIL_DECAY);
    }

    private static final class Session {
        BlockPos pos;
        int ticks;
        long lastPulse;
        Session(BlockPos pos) { this.pos = pos; }
    }

    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Fails that still give full XP, and the XP lost per further fail. */
    private static final int XP_FULL_FAILS = 3;
    private static final float XP_FAIL_DECAY = 0.25f;

    /** Ticks without a pulse after which the hold counts as released. */
    private static final int PULSE_GAP_MAX = 30;
    /** Ticks after which an abandoned session is dropped. */
    private static final int SESSION_KEEP = 200;

    public static void clearAll() {
        SESSIONS.clear();
        FAIL_STREAK.clear();
    }

    /** A downed player can't pick or escape. */
    private static boolean isDown(ServerPlayer sp) {
        return BodyRules.isDown(sp);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Locks are only handled on the server, and client-side events pass through unchanged.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;
        ServerLevel level = (ServerLevel) event.getLevel();

        // While shackled or caged, any click works the shackles or cage lock,
        // unless the main hand holds food or a kit.
        if (!isSelfCareItem(sp.m_21205_())
                && (tryShackles(level, sp) || tryPrisonEscape(level, sp))) {
            event.setCanceled(true); return;
        }

        // Both halves of a double chest map to one position, so they share one lock entry and one
        // fail streak.
        BlockPos pos = ChestLink.canonical(level, event.getPos()); // double-chest anchor
        ItemStack held = sp.m_21205_();

        // A wrench repairs a broken lock on ground the player may modify.
        if (held.m_41720_() instanceof com.alvidor.item.KenshiWrenchItem) {
            LockRegistry.Lock lockHere = LockRegistry.get(level).at(pos);
            if (lockHere != null && lockHere.broken
                    && com.alvidor.territory.Territories.canModify(level, sp, pos)) {
                LockRegistry.get(level).repair(pos);
                level.m_5594_(null, pos, SoundEvents.f_12011_, SoundSource.BLOCKS, 0.8f, 1.4f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.repaired"), true);
                event.setCanceled(true); return;
            }
        }

        // A key places a new lock on anything that isn't a sliding door or a cage.
        if (held.m_41720_() instanceof com.alvidor.item.KenshiKeyItem keyItem) {
            // This returns without cancelling, so sliding doors and cages keep their normal
            // interaction.
            if (level.m_8055_(pos).m_60734_() instanceof com.alvidor.block.door.SlidingDoor
                    || level.m_8055_(pos).m_60734_() instanceof com.alvidor.block.cage.CageBlock) return;
            LockRegistry reg = LockRegistry.get(level);
            if (reg.hasAny(pos)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.already_has_one"), true);
                event.setCanceled(true); return;
            }
            // The clicked block is only checked for air after the duplicate check.
            if (level.m_8055_(pos).m_60795_()) return;
            if (!com.alvidor.territory.Territories.canModify(level, sp, pos)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.own_territory"), true);
                event.setCanceled(true); return;
            }
            // Every placed lock gets a new random id, and one key is used up per lock.
            reg.place(pos, UUID.randomUUID(), keyItem.tier());
            held.m_41774_(1);
            level.m_5594_(null, pos, SoundEvents.f_11748_, SoundSource.BLOCKS, 1f, 1.5f);
            sp.m_5661_(Component.m_237115_("alvidor.msg.lock.locked"), true);
            event.setCanceled(true);
            return;
        }

        LockRegistry reg = LockRegistry.get(level);
        // Registry locks on a door part are moved onto the door itself.
        adoptDoorPartLock(level, pos, reg);
        // A registry lock on the clicked block itself wins. Otherwise the lock is looked up on the
        // door master or on the cage below.
        BlockPos lockPos = reg.isBlocking(pos) ? pos : masterOf(level, pos);
        boolean registryLocked = reg.isBlocking(lockPos);
        LockTier diff = lockedTargetAt(level, sp, lockPos, registryLocked, reg);
        if (diff == null) return;   // own/allied or unlocked targets pass through
        event.setCanceled(true);
        // Without sneaking only a throttled "locked" hint is given; cages are always picked.
        if (!sp.m_6144_() && !(level.m_7702_(lockPos) instanceof com.alvidor.block.cage.CageBlockEntity)) {
            // The hint is shown at most once every 20 ticks per player. The -100 default means the
            // first hint always shows.
            if (level.m_46467_() - LOCKED_HINT.getOrDefault(sp.m_20148_(), -100L) > 20) {
                LOCKED_HINT.put(sp.m_20148_(), level.m_46467_());
                level.m_5594_(null, lockPos, SoundEvents.f_11748_, SoundSource.BLOCKS, 0.6f, 1.2f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.locked_hint"), true);
            }
            return;
        }
        pulse(level, sp, lockPos, diff, held);
    }

    private static final Map<UUID, Long> LOCKED_HINT = new ConcurrentHashMap<>();

    /** Using an item while shackled or caged works the shackles or cage lock. */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;
        // Eating or using a kit is not a pick attempt.
        if (isSelfCareItem(sp.m_21120_(event.getHand()))) return;
        if (tryShackles((ServerLevel) event.getLevel(), sp) || tryPrisonEscape((ServerLevel) event.getLevel(), sp))
            event.setCanceled(true);
    }

    /** Food and medical, repair or splint kits are used normally, never as a pick attempt. */
    private static boolean isSelfCareItem(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41614_()) return true; // food
        return stack.m_41720_() instanceof com.alvidor.item.MedicalKitItem
                || stack.m_41720_() instanceof com.alvidor.item.RepairKitItem
                || stack.m_41720_() instanceof com.alvidor.item.SplintKitItem;
    }

    /** Left-clicking also works the shackles or cage lock. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_7500_() || sp.m_5833_()) return;
        if (isDown(sp)) return;
        if (tryShackles((ServerLevel) event.getLevel(), sp) || tryPrisonEscape((ServerLevel) event.getLevel(), sp))
            event.setCanceled(true);
    }

    // ---- shackles / prison escape --------------------------------------

    /** Picks the player's own shackles, if shackled. */
    private static boolean tryShackles(ServerLevel level, ServerPlayer sp) {
        if (!GearEffects.shackled(sp)) return false;
        // This runs on every click while shackled, including clicks that the same-tick check in
        // pulse then ignores.
        com.alvidor.captivity.SlaveWatch.onPickShackles(sp);
        // Shackles are always EASY and use the sentinel position, so all shackle attempts share
        // one session and one streak.
        pulse(level, sp, SHACKLES, LockTier.EASY, sp.m_21205_());
        return true;
    }

    /** Escape attempt from shackles or a cage, for callers outside the click events. */
    public static boolean selfEscape(ServerLevel level, ServerPlayer sp) {
        if (sp.m_7500_() || sp.m_5833_() || isDown(sp)) return false;
        return tryShackles(level, sp) || tryPrisonEscape(level, sp);
    }

    /** Picks the lock of the cage holding the player; an unlocked cage just releases them. */
    private static boolean tryPrisonEscape(ServerLevel level, ServerPlayer sp) {
        com.alvidor.block.cage.CageBlockEntity cage = imprisoningCageOf(level, sp);
        // An unlocked cage releases the prisoner at once, and this still returns true so the click
        // is consumed.
        if (cage == null) return false;
        if (cage.isLocked()) {
            // Bound hands make the cage lock harder: HARD when bound, MEDIUM otherwise.
            LockTier tier = com.alvidor.block.cage.BoundHands.bound(sp)
                    ? LockTier.HARD : LockTier.MEDIUM;
            pulse(level, sp, cage.m_58899_(), tier, sp.m_21205_());
        } else cage.release(null);
        return true;
    }

    /** The cage at, below or above the player that holds them prisoner, null if free. */
    @Nullable
    private static com.alvidor.block.cage.CageBlockEntity imprisoningCageOf(ServerLevel level, ServerPlayer sp) {
        BlockPos base = sp.m_20183_();
        // The player's own block, the one below and the one above are checked, in that order.
        for (BlockPos p : new BlockPos[] {base, base.m_7495_(), base.m_7494_()})
            if (level.m_7702_(p) instanceof com.alvidor.block.cage.CageBlockEntity be
                    && be.prisoner() == sp) return be;
        return null;
    }

    /** The tier of a lock denying the player access here, or null to pass through
     *  (unlocked, or the player's own or an ally's territory). */
    @Nullable
    private static LockTier lockedTargetAt(ServerLevel level, ServerPlayer sp, BlockPos pos,
                                           boolean registryLocked, LockRegistry reg) {
        // Own or allied territory passes through before any lock is checked, even a registry lock.
        if (com.alvidor.territory.Territories.isOwnerOrAllyAt(level, sp.m_20148_(), pos)) return null;
        // A registry lock at this position takes precedence over a lock on the block entity.
        if (registryLocked) return reg.at(pos).tier;
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof com.alvidor.block.door.AbstractSlidingDoorBlockEntity dbe)
            return dbe.isLocked() ? dbe.lockTier() : null;
        if (be instanceof com.alvidor.block.cage.CageBlockEntity cbe)
            return cbe.isLocked() ? LockTier.MEDIUM : null;
        // Empty containers are never locked.
        if (be instanceof net.minecraft.world.Container ec && ec.m_7983_()) return null;
        if (cityChestLocked(level, sp, pos, be, reg)) return LockTier.EASY;
        return null;
    }

    /** A registry lock on a sliding-door part is removed and, if intact and the
     *  door has no lock yet, put on the door itself. An intact stray stays while
     *  its unlocked door is open. */
    private static void adoptDoorPartLock(ServerLevel level, BlockPos pos, LockRegistry reg) {
        LockRegistry.Lock stray = reg.at(pos);
        if (stray == null) return;
        if (!(level.m_8055_(pos).m_60734_() instanceof com.alvidor.block.door.SlidingDoor)) return;

        BlockPos master = masterOf(level, pos);
        com.alvidor.block.door.AbstractSlidingDoorBlockEntity dbe =
                level.m_7702_(master) instanceof com.alvidor.block.door.AbstractSlidingDoorBlockEntity d ? d : null;
        // An intact stray on an open, unlocked door is kept, so the door is not locked while it
        // stands open. A later click on the closed door adopts it.
        if (dbe != null && dbe.isOpen() && !stray.broken && !dbe.hasAnyLock()) return;

        // Broken strays, and strays on a door that already has a lock, are simply dropped.
        reg.remove(pos);
        if (dbe != null && !stray.broken && !dbe.hasAnyLock()) {
            dbe.lockWith(stray.tier);
            com.alvidor.block.door.DoorInteractions.broadcast(level, master, dbe);
        }
    }

    /** Door part → door master; an empty block above a cage → the cage below. */
    private static BlockPos masterOf(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof com.alvidor.block.door.SlidingDoor door)
            return door.masterPos(level, pos, state);
        // Only a position with no block entity is redirected to a cage below, so a block entity
        // above a cage keeps its own position.
        if (level.m_7702_(pos) == null && level.m_7702_(pos.m_7495_())
                instanceof com.alvidor.block.cage.CageBlockEntity) return pos.m_7495_();
        return pos;
    }

    /** Chests inside a settlement that the player may not modify are locked for a
     *  deterministic, position-hashed share of positions, unless already broken open. */
    private static boolean cityChestLocked(ServerLevel level, ServerPlayer sp, BlockPos pos,
                                           @Nullable BlockEntity be, LockRegistry reg) {
        if (!(level.m_8055_(pos).m_60734_() instanceof net.minecraft.world.level.block.ChestBlock)) return false;
        if (!(be instanceof net.minecraft.world.Container)) return false;
        if (!AlviDor.insideSettlement(level.m_7328_(), pos.m_123341_(), pos.m_123343_())) return false;
        if (com.alvidor.territory.Territories.canModify(level, sp, pos)) return false;
        LockRegistry.Lock l = reg.at(pos);
        if (l != null && l.broken) return false;
        BlockPos p = pos;
        // floorMod keeps the residue in 0..4 for a negative hash too, so residues 0 and 1 (two in
        // five) count as locked. The result is fixed per position, so the same chest always gives
        // the same answer.
        return Math.floorMod(Mth.m_14130_(p.m_123341_(), p.m_123342_(), p.m_123343_()), 5L) < 2;
    }

    private static void pulse(ServerLevel level, ServerPlayer sp, BlockPos pos,
                              LockTier diff, ItemStack held) {
        long now = level.m_46467_();
        // The shackles sentinel is not a real place, so their sounds play at the player.
        BlockPos soundAt = SHACKLES.equals(pos) ? sp.m_20183_() : pos;

        Session s = SESSIONS.get(sp.m_20148_());
        // A new session starts when there is none, when the target changed, or after more than 200
        // idle ticks. Starting over resets progress to 0.
        if (s == null || !s.pos.equals(pos) || now - s.lastPulse > SESSION_KEEP) {
            s = new Session(pos);
            SESSIONS.put(sp.m_20148_(), s);
        }
        // Only one pulse per tick counts.
        if (s.lastPulse == now) return;

        int lvl = BodyRules.skill(sp, KenshiSkill.LOCKPICKING);
        boolean hasPick = held.m_41720_() instanceof com.alvidor.item.KenshiLockpickItem;
        float nominal = diff.chance(lvl, hasPick);
        // The chance is adjusted by the fail streak for this player and lock.
        int fails = FAIL_STREAK.getOrDefault(streakKey(sp, pos), 0);
        float chance = com.alvidor.util.PseudoRandomChance.chance(nominal, fails);

        // Higher skill shortens the attempt.
        int duration = (int) (SkillConfig.LOCK_BASE_TICKS / (1.0f + 4.0f * (float) Math.sqrt(lvl / 100.0)));
        // A higher chance shortens it further, down to a 30-tick minimum.
        duration = Math.max(SkillConfig.LOCK_MIN_TICKS, (int) (duration * (1.0f - 0.5f * chance)));

        // Progress by the ticks since the last pulse, 1 to 5 at a time.
        s.ticks += Math.min((int) Math.max(1, now - s.lastPulse), 5);
        // This has to come after the progress step, because that step measures the gap from the
        // previous pulse. A fresh session starts with lastPulse 0, so its first pulse always adds
        // the 5-tick cap.
        s.lastPulse = now;

        // Duration example from the two lines above: skill 0 gives 400 ticks, skill 25 gives 400/3
        // = 133 and skill 100 gives 400/5 = 80. A 50% chance then cuts 80 to 60. The result is
        // never below 30.
        boolean pulsing = s.ticks < duration;

        // Picking sound once a second of progress.
        if (s.ticks % 20 == 0) {
            // The sound only plays when progress lands exactly on a multiple of 20, and steps of
            // up to 5 can skip past one.
            level.m_5594_(null, soundAt, KenshiSounds.LOCKPICK_PICK.get(),
                    SoundSource.BLOCKS, 0.7f, 0.95f + sp.m_217043_().m_188501_() * 0.1f);
        }

        if (!pulsing) {
            // The session is dropped before the roll, so the next click starts a new attempt from
            // zero.
            SESSIONS.remove(sp.m_20148_());
            if (sp.m_217043_().m_188501_() < chance) {
                FAIL_STREAK.remove(streakKey(sp, pos));
                breakLockAt(level, sp, pos);
                SkillXpHandler.award(sp, KenshiSkill.LOCKPICKING, SkillConfig.LOCK_XP_SUCCESS, XpFatigue.at(pos));
                level.m_5594_(null, soundAt, KenshiSounds.LOCKPICK_OPEN.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.picked").m_130940_(ChatFormatting.GREEN), true);
            } else {
                // The count starts at 1 on the first fail and goes up by one after that. It is
                // only cleared by a success or by clearAll, not on logout.
                int failsNow = FAIL_STREAK.merge(streakKey(sp, pos), 1, Integer::sum);
                // XP shrinks after repeated failures on the same lock.
                float xp = SkillConfig.LOCK_XP_FAIL * failXpMult(failsNow);
                // From the 7th fail on the multiplier is 0, so no award is made.
                if (xp > 0f) SkillXpHandler.award(sp, KenshiSkill.LOCKPICKING, xp, XpFatigue.at(pos));
                level.m_5594_(null, soundAt, SoundEvents.f_12523_, SoundSource.BLOCKS, 0.8f, 0.7f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.failed").m_130940_(ChatFormatting.GRAY), true);
                com.alvidor.combat.DamageNumbers.sendLockFail(level, sp);
            }
            // A held lockpick is used up after both success and failure. This is the stack held
            // when the attempt finished.
            if (hasPick) {
                held.m_41774_(1);
                level.m_5594_(null, soundAt, SoundEvents.f_12018_, SoundSource.PLAYERS, 0.8f, 1.2f);
                sp.m_5661_(Component.m_237115_("alvidor.msg.lock.pick_broken"), true);
            }
        }

        // Progress is sent as a fraction, for example 40 of 80 ticks gives 0.5. A finished attempt
        // sends 0 and marks the HUD inactive.
        sendHud(sp, pulsing ? (float) s.ticks / duration : 0f, chance, diff.labelKey(), pulsing);
    }

    /** Sentinel position standing for the player's own shackles. */
    static final BlockPos SHACKLES = new BlockPos(0, -30000, 0);

    static void breakLockAt(ServerLevel level, ServerPlayer sp, BlockPos pos) {
        // The sentinel has no block or registry entry, so shackles must be handled before any
        // lookup.
        if (SHACKLES.equals(pos)) { Shackles.picked(sp); return; }
        LockRegistry reg = LockRegistry.get(level);
        BlockEntity be = level.m_7702_(pos);

        // A registry lock takes precedence over a door's or cage's own lock, so only the registry
        // entry is marked broken here.
        if (reg.isBlocking(pos)) {
            reg.markBroken(pos);
        } else if (be instanceof com.alvidor.block.door.AbstractSlidingDoorBlockEntity dbe) {
            dbe.forceUnlock();
            // Tell clients tracking the chunk that the door is unlocked.
            com.alvidor.network.KenshiPackets.CHANNEL.send(
                    net.minecraftforge.network.PacketDistributor.TRACKING_CHUNK.with(
                            () -> level.m_46745_(dbe.m_58899_())),
                    new com.alvidor.network.DoorStatePacket(dbe.m_58899_(), dbe.isOpen(), false));
        } else if (be instanceof com.alvidor.block.cage.CageBlockEntity cbe) {
            // Occupancy is read before the unlock, so the crime report reflects the cage as it was
            // when picked.
            boolean occupied = cbe.prisoner() != null;
            cbe.forceUnlock();
            CrimeHandler.reportCageBreak(level, sp, pos, occupied);
        } else if (be instanceof MenuProvider mp) {
            // City chest: record a broken NPC lock so it stays open, then open it.
            reg.place(pos, KenshiDoorBlock.NPC_LOCK, LockTier.EASY);
            reg.markBroken(pos);
            sp.m_5893_(mp);
        } else return; // nothing lockable → don't report

        com.alvidor.law.LawWitnesses.report(level, sp, pos, com.alvidor.law.Deed.LOCKPICK);
    }

    // ---- sessions ---------------------------------------------------------

    /** Clears the HUD once no pulse has come for {@link #PULSE_GAP_MAX} ticks and
     *  drops sessions idle for more than {@link #SESSION_KEEP} ticks. */
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null) return;
        long gap = sp.m_9236_().m_46467_() - s.lastPulse;
        // This uses the same 200-tick limit after which pulse starts a new session.
        if (gap > SESSION_KEEP)
            SESSIONS.remove(sp.m_20148_());
        else if (gap == PULSE_GAP_MAX + 1)
            sendHud(sp, 0f, 0f, "", false);
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Fail streaks are not cleared here and carry over to the next login.
        SESSIONS.remove(event.getEntity().m_20148_());
        LOCKED_HINT.remove(event.getEntity().m_20148_());
    }

    /** Breaking a block removes any lock registered at it. */
    @SubscribeEvent
    public static void onBlockBreak(net.minecraftforge.event.level.BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level)
            LockRegistry.get(level).remove(ChestLink.canonical(level, event.getPos()));
    }

    private static void sendHud(ServerPlayer sp, float progress, float chance, String label, boolean active) {
        com.alvidor.network.KenshiPackets.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                new com.alvidor.network.LockpickHudPacket(progress, Math.round(chance * 100f), label, active));
    }
}
