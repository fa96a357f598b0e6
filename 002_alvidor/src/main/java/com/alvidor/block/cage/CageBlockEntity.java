package com.alvidor.block.cage;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.carry.CarrySystem;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiKeyItem;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the prisoner of a {@link CageBlock} by UUID. Every 10 game ticks the server tick looks the
 * prisoner up: if found, they are kept snapped to the cell centre with their AI suspended; if they
 * are gone (offline players excepted), the cage lets go of them.
 */
public class CageBlockEntity extends BlockEntity {

    /** Limb healing and health given to a tended prisoner on each care pass. */
    private static final float CARE_HEAL = 2f;
    /** Blood regenerated for a tended prisoner on each care pass. */
    private static final float CARE_BLOOD = 3f;

    /** Persistent-data key marking a caged player. */
    private static final String IMPRISONED_TAG = "alvidor_cage_imprisoned";

    /** How often (game ticks) an unowned prisoner rolls to escape. */
    private static final long ESCAPE_CHECK_INTERVAL = 6000L;
    /** Escape chance per check from a cage that is neither locked nor on claimed territory. */
    private static final float ESCAPE_CHANCE = 0.2f;

    /** {@code true} when the player carries the caged flag. */
    public static boolean isImprisoned(net.minecraft.world.entity.player.Player p) {
        return p.getPersistentData().m_128471_(IMPRISONED_TAG);
    }

    /** Whether {@code e} is held: a flagged player, or a {@link KenshiMobBase} marked imprisoned. */
    public static boolean isImprisoned(net.minecraft.world.entity.LivingEntity e) {
        // Players are judged by the persistent flag, mobs by their own imprisoned state.
        if (e instanceof net.minecraft.world.entity.player.Player p) return isImprisoned(p);
        return e instanceof com.alvidor.entity.KenshiMobBase m && m.isImprisoned();
    }

    static void clearImprisoned(net.minecraft.world.entity.player.Player p) {
        p.getPersistentData().m_128473_(IMPRISONED_TAG);
    }

    // null = empty cage
    @Nullable private UUID prisonerId = null;
    // remembered so an offline player is not mistaken for a vanished mob
    private boolean prisonerIsPlayer = false;
    // key uuid the cage is locked with; null = unlocked
    @Nullable UUID lockKeyId = null;
    // set when the lock was forced open
    private boolean picked;
    /** gameTime when a law-jail sentence ends, 0 = none. */
    private long jailUntil = 0;
    /** Marks a camp-owned cage; its prisoners never roll to escape. */
    private boolean campCage = false;
    /** A caged player who was offline when released: they are freed the next time they are seen. */
    private boolean releaseOnLogin = false;
    /** gameTime from which a nearby cannibal comes to eat the prisoner (0 = never). */
    private long feastAt = 0;

    public CageBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.CAGE.get(), pos, state);
    }

    public boolean isCampCage() { return campCage; }

    public void setCampCage(boolean v) {
        this.campCage = v;
        m_6596_();
    }

    public void setFeastAt(long gameTime) {
        this.feastAt = gameTime;
        m_6596_();
    }

    /** Registers the cage on the server when it loads. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            com.alvidor.block.cage.CageRegistry.add(f_58857_, f_58858_);
        }
    }

    // set by a chunk unload so removal keeps the prisoner instead of releasing them
    private boolean unloading = false;

    @Override
    public void onChunkUnloaded() {
        // The flag is set before the parent call, so the removal that follows sees it.
        unloading = true;
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            com.alvidor.block.cage.CageRegistry.remove(f_58857_, f_58858_);
            // A chunk unload only unregisters the cage and keeps the prisoner. Only real removal
            // of the cage releases them.
            if (unloading) {
                super.m_7651_();
                return;
            }
            // the cage itself was removed — let the prisoner out
            if (prisonerId != null) {
                super.m_7651_();
                release(null);
                return;
            }
        }
        super.m_7651_();
    }

    public boolean isLocked() {
        return lockKeyId != null;
    }

    /** Locks the cage to the given key. */
    public void lockWith(ItemStack keyStack) {
        this.lockKeyId = KenshiKeyItem.getOrCreateKeyId(keyStack);
        this.picked = false;
        this.m_6596_();
    }

    /** Opens the lock without a key (picked or broken). */
    public void forceUnlock() {
        this.lockKeyId = null;
        // A forced lock also ends any sentence, so the expiry branch in the tick no longer
        // applies.
        this.jailUntil = 0;
        this.picked = true;
        this.m_6596_();
    }

    /** Unlocks with a key; returns {@code true} if it matches the lock. */
    public boolean tryUnlock(ItemStack keyStack) {
        // An unlocked cage returns false even for a valid key.
        if (lockKeyId == null) return false;
        UUID matched = KenshiKeyItem.getKeyId(keyStack);
        if (matched != null && lockKeyId.equals(matched)) {
            this.lockKeyId = null;
            this.m_6596_();
            return true;
        }
        return false;
    }

    /** Locks the cage with the {@link KenshiDoorBlock#NPC_LOCK} marker used by law jailers. */
    public void npcLock() {
        this.lockKeyId = KenshiDoorBlock.NPC_LOCK;
        this.picked = false;
        this.m_6596_();
    }

    /** Sets the gameTime the sentence ends and refreshes the prisoner's captivity state. */
    public void setJailUntil(long gameTime) {
        this.jailUntil = gameTime;
        this.m_6596_();
        // Captivity is refreshed only for an occupied cage on the server.
        if (this.prisonerId != null && this.f_58857_ instanceof net.minecraft.server.level.ServerLevel sl) {
            com.alvidor.captivity.Captivity.refresh(sl, this.prisonerId);
        }
    }

    /** gameTime the sentence ends (0 = none). */
    public long jailUntil() { return jailUntil; }

    /** Lifts every hold and frees the prisoner (a caged player is also unshackled). */
    public void releaseRansom() {
        this.lockKeyId = null;
        this.jailUntil = 0;
        if (prisoner() instanceof net.minecraft.world.entity.player.Player pl) {
            Shackles.unshackle(pl, true);
        }
        release(null);
    }

    /** The prisoner, if one is held, loaded and alive. */
    @Nullable
    public LivingEntity prisoner() {
        // Returns null for an unloaded or dead prisoner, even though the claim in prisonerId
        // remains.
        if (prisonerId == null || !(f_58857_ instanceof ServerLevel sl)) return null;
        Entity e = sl.m_8791_(prisonerId);
        return (e instanceof LivingEntity le && le.m_6084_()) ? le : null;
    }

    public boolean isOccupied() {
        return prisonerId != null;
    }

    /** Test seam: drops the prisoner claim without any release bookkeeping. */
    public void forgetPrisonerForTest() {
        this.prisonerId = null;
        this.m_6596_();
    }

    @Nullable
    public UUID prisonerUuid() {
        return prisonerId;
    }

    /** Cages {@code e}; returns {@code false} if someone else is already inside. */
    public boolean imprison(LivingEntity e) { return imprison(e, null); }

    /** {@code cause} = whoever put the prisoner in, passed on to the captivity bookkeeping. */
    public boolean imprison(LivingEntity e, @Nullable Entity cause) {
        // Caging the entity already held returns true and runs the whole setup again.
        if (prisonerId != null && !prisonerId.equals(e.m_20148_())) return false;

        // take the body off whoever is carrying it
        if (e instanceof KenshiMobBase carried && carried.getCarrierId() >= 0) {
            CarrySystem.clear(carried);
        }
        if (e.m_20202_() instanceof KenshiMobBase mount) {
            CarrySystem.putDown(mount, e);
        }
        if (e.m_20159_()) e.m_8127_();

        this.prisonerId = e.m_20148_();
        this.prisonerIsPlayer = e instanceof Player;
        this.picked = false;
        if (e instanceof KenshiMobBase km) {
            km.setSimEphemeral(false);
            km.setImprisoned(true);
            km.suspendAi(AiSuspension.Reason.CAGED);
            km.captive.since = e.m_9236_().m_46467_();
            if (e.m_9236_() instanceof ServerLevel sl) {
                km.captive.pace = com.alvidor.entity.npc.recruit.Recruits.captivityPace(sl, km, this.f_58858_);
            }
            km.refreshCaptiveStageSync();
        } else if (e instanceof Player pl) {
            pl.getPersistentData().m_128379_(IMPRISONED_TAG, true);
        }
        if (e instanceof Mob mob) {
            mob.m_21530_();
        }
        Shackles.shackle(e);
        this.missTicks = 0;
        ensureFloor();
        // The floor is laid first so the prisoner, placed 0.1 above the cage block's y at the cell
        // centre, has something to land on.
        e.m_6021_(center().f_82479_, f_58858_.m_123342_() + 0.1, center().f_82481_);
        e.m_20256_(Vec3.f_82478_);
        // Clears fall distance built up before the teleport.
        e.f_19789_ = 0f;
        m_6596_();
        if (this.f_58857_ instanceof net.minecraft.server.level.ServerLevel sl) {
            com.alvidor.captivity.Captivity.onCaged(sl, e, this.f_58858_, cause);
        }
        return true;
    }

    /** Tells the captivity bookkeeping that {@code id} left this cage. */
    private void uncaged(@Nullable java.util.UUID id) {
        if (id != null && this.f_58857_ instanceof net.minecraft.server.level.ServerLevel sl) {
            com.alvidor.captivity.Captivity.onUncaged(sl, id, this.f_58858_);
        }
    }

    /** Lays a floor block under the cage unless there is already a dry solid one or the block
     *  there cannot be broken. */
    private void ensureFloor() {
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        BlockPos floor = f_58858_.m_7495_();
        BlockState st = f_58857_.m_8055_(floor);
        // Solid means a non-empty collision shape; a waterlogged solid block still gets replaced.
        boolean trueSolid = !st.m_60812_(f_58857_, floor).m_83281_();
        boolean liquid = !st.m_60819_().m_76178_();
        if (trueSolid && !liquid) return;
        // A negative destroy speed marks an unbreakable block, which is left alone.
        if (st.m_60800_(f_58857_, floor) < 0f) return;
        f_58857_.m_7731_(floor, net.minecraft.world.level.block.Blocks.f_50222_.m_49966_(), 3);
    }

    /**
     * Frees the prisoner and puts them outside the cage.
     *
     * @param by the player opening the cage, or {@code null}. If given, the prisoner is placed
     *           just behind them when there is room; otherwise on a free spot nearby.
     */
    public void release(@Nullable Player by) {
        // a caged player who is offline can't be moved now — free them when they return
        LivingEntity earlyPris = prisoner();
        // An offline caged player can't be moved, so prisonerId is kept and the cage stays
        // occupied. Lock and sentence are cleared and releaseOnLogin is set; the tick frees them
        // the next time they are found alive.
        if (earlyPris == null && prisonerIsPlayer && prisonerId != null && !m_58901_()
                && f_58857_ instanceof ServerLevel lvSrv) {
            if (lvSrv.m_7654_().m_6846_().m_11259_(prisonerId) == null) {
                releaseOnLogin = true;
                lockKeyId = null;
                jailUntil = 0;
                m_6596_();
                return;
            }
        }
        releaseOnLogin = false;
        java.util.UUID jailer = prisonerId;
        prisonerId = null;
        m_6596_();
        uncaged(jailer);
        // The prisoner was fetched before prisonerId was cleared, because prisoner() looks them up
        // by that id. The captivity bookkeeping is told even when the body isn't loaded.
        LivingEntity pris = earlyPris;
        if (pris == null) return;

        if (pris instanceof KenshiMobBase km && by != null && f_58857_ instanceof ServerLevel tsl) {
            com.alvidor.talk.TalkHooks.onFreed(tsl, km, by);
        }
        if (pris instanceof KenshiMobBase km) {
            Shackles.unshackle(km, true);
            km.setImprisoned(false);
            km.captive.since = -1L;
            km.refreshCaptiveStageSync();
            if (f_58857_ instanceof ServerLevel sl) {
                // a squad's prisoner goes back to its owner instead of resuming its own AI
                java.util.UUID owner = com.alvidor.squad.PrisonerData.get(sl).findOwnerOf(km.m_20148_());
                // A squad's prisoner is handed back through PrisonerData and this method returns.
                // It is neither placed outside nor has its CAGED suspension resumed here.
                if (owner != null) {
                    com.alvidor.squad.PrisonerData.get(sl).release(sl, owner, km);
                    return;
                }
            }
            km.resumeAi(AiSuspension.Reason.CAGED);
            if (by == null && km.getOwnerUUID().isEmpty()) {
                km.m_6710_(null);
                km.warnTargetId = -1;
            }
        } else if (pris instanceof Player pl) {
            // clear the caged flag and call off anyone still targeting the freed player
            pl.getPersistentData().m_128473_(IMPRISONED_TAG);
            if (f_58857_ instanceof ServerLevel lvSrv) {
                for (KenshiMobBase g : lvSrv.m_6443_(KenshiMobBase.class,
                        new net.minecraft.world.phys.AABB(f_58858_).m_82377_(48, 16, 48),
                        m -> m.m_5448_() == pl)) {
                    g.m_6710_(null);
                    g.arrestTargetId = -1;
                }
            }
        }

        // The free spot is the fallback. The spot half a block behind the opener, against their
        // look direction, replaces it only if the prisoner fits there.
        Vec3 out = freeSpotNearby(pris);
        if (by != null) {
            // place the prisoner just behind the opener when there is room
            Vec3 behind = by.m_20182_().m_82549_(by.m_20154_().m_82490_(-0.5));
            if (fits(pris, behind)) out = behind;
        }
        pris.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
    }

    /** Lets the prisoner walk out: clears the imprisoned state, resumes AI and places them on a
     *  free spot outside. Returns {@code false} if the cage was empty. */
    public boolean letOut() {
        LivingEntity pris = prisoner();
        // An unloaded prisoner keeps the claim, and this returns false.
        if (pris == null) return false;
        this.prisonerId = null;
        this.prisonerIsPlayer = false;
        this.missTicks = 0;
        this.m_6596_();
        if (pris instanceof KenshiMobBase km) {
            km.setImprisoned(false);
            km.captive.since = -1L;
            km.refreshCaptiveStageSync();
            km.resumeAi(AiSuspension.Reason.CAGED);
        } else if (pris instanceof Player pl) {
            pl.getPersistentData().m_128473_(IMPRISONED_TAG);
        }
        Vec3 out = freeSpotNearby(pris);
        pris.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12056_,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.1f);
        }
        return true;
    }

    /** The prisoner breaks out on their own: unshackled, AI resumed and placed outside. */
    private void escape(ServerLevel sl, com.alvidor.entity.KenshiMobBase kmb) {
        // The captivity bookkeeping must be told before prisonerId is cleared, since the id is
        // read from that field.
        uncaged(prisonerId);
        this.prisonerId = null;
        this.m_6596_();
        Shackles.unshackle(kmb, true);
        kmb.setImprisoned(false);
        kmb.captive.since = -1L;
        kmb.refreshCaptiveStageSync();
        kmb.resumeAi(AiSuspension.Reason.CAGED);
        com.alvidor.talk.TalkDirector.fire(
                com.alvidor.talk.TalkEvent.SLAVE_ESCAPE_OPPORTUNITY_ALONE, kmb, null);
        Vec3 out = freeSpotNearby(kmb);
        kmb.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
        sl.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12056_,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 1.3f);
    }

    /** Moves anyone inside the cage who is not the prisoner to a free spot nearby. */
    public void ejectStranger(Entity who) {
        if (who.m_20148_().equals(prisonerId)) return;
        Vec3 out = freeSpotNearby(who);
        who.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
    }

    /** Nearest spot where {@code who} can stand, scanning square rings outward (radius 1..6) at a
     *  few heights and skipping cage blocks; falls back to the surface two blocks north. */
    private Vec3 freeSpotNearby(Entity who) {
        // Without a level there is nothing to scan, so the spot two blocks above the cage is used.
        if (f_58857_ == null) return Vec3.m_82539_(f_58858_.m_6630_(2));
        // Heights are tried nearest first: the same level, then one up, one down, two up, two
        // down.
        int[] dys = {0, 1, -1, 2, -2};
        for (int r = 1; r <= 6; r++) {
            for (int dy : dys) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Only the ring at Chebyshev distance r is tested: 8r cells, so 8 at r=1
                        // and 48 at r=6. That is at most 168 cells per height and 840 in all.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos p = f_58858_.m_7918_(dx, dy, dz);
                        if (f_58857_.m_8055_(p).m_60734_() instanceof CageBlock) continue;
                        Vec3 at = Vec3.m_82539_(p);
                        if (fits(who, at)) return at;
                    }
                }
            }
        }
        BlockPos top = f_58857_.m_5452_(Heightmap.Types.MOTION_BLOCKING, f_58858_.m_5484_(Direction.NORTH, 2));
        return Vec3.m_82539_(top);
    }

    /** Whether {@code who} can stand at {@code at}: solid floor, no fluid, no collisions. */
    private boolean fits(Entity who, Vec3 at) {
        if (f_58857_ == null) return false;
        BlockPos feet = BlockPos.m_274446_(at);
        BlockPos floor = feet.m_7495_();
        if (f_58857_.m_8055_(floor).m_60812_(f_58857_, floor).m_83281_()) return false; // nothing to stand on
        if (!f_58857_.m_6425_(feet).m_76178_() || !f_58857_.m_6425_(feet.m_7494_()).m_76178_()) return false; // fluid
        // The box is lifted 0.01 so touching the floor's top face doesn't count as a collision.
        AABB box = who.m_6972_(Pose.STANDING).m_20393_(at.m_82520_(0, 0.01, 0));
        return f_58857_.m_45756_(who, box);
    }

    private Vec3 center() {
        return Vec3.m_82539_(f_58858_); // (x+0.5, y, z+0.5)
    }

    /** Takes in an unowned, uncarried mob that is down or imprisoned and standing in the cell. */
    private void adoptStandingPrisoner(ServerLevel sl) {
        if (prisonerId != null) return;
        // The box is wide, but the filter below keeps only mobs within half a block of the centre
        // in x and z. The first match is taken.
        AABB box = new AABB(f_58858_).m_82377_(1.0, 1.2, 1.0);
        java.util.List<com.alvidor.entity.KenshiMobBase> inside = sl.m_6443_(
                com.alvidor.entity.KenshiMobBase.class, box,
                m -> m.m_6084_() && m.getOwnerUUID().isEmpty() && m.getCarrierId() < 0 && !m.m_20159_()
                        && (m.isDown() || m.isImprisoned())
                        && Math.abs(m.m_20185_() - (f_58858_.m_123341_() + 0.5)) <= 0.5
                        && Math.abs(m.m_20189_() - (f_58858_.m_123343_() + 0.5)) <= 0.5);
        if (inside.isEmpty()) return;
        com.alvidor.entity.KenshiMobBase km = inside.get(0);
        this.prisonerId = km.m_20148_();
        this.prisonerIsPlayer = false;
        km.setSimEphemeral(false);
        km.setImprisoned(true);
        km.suspendAi(AiSuspension.Reason.CAGED);
        km.m_21530_();
        Shackles.shackle(km);
        // A mob already in captivity keeps its original start time and pace.
        if (km.captive.since == -1L) {
            km.captive.since = sl.m_46467_();
            km.captive.pace = com.alvidor.entity.npc.recruit.Recruits.captivityPace(sl, km, f_58858_);
        }
        km.refreshCaptiveStageSync();
        missTicks = 0;
        m_6596_();
    }

    /** Server tick; does its work every 10 game ticks. */
    public void serverTick() {
        // Everything below runs only when game time is a multiple of 10. The 200-tick care pass,
        // the 6000-tick escape roll and the 40-tick feast bite are all multiples of 10, so they
        // still line up with this gate. If this interval changes to one that doesn't divide them,
        // those branches would never fire.
        if (f_58857_ == null || f_58857_.m_46467_() % 10 != 0) return;
        if (prisonerId == null) {
            if (f_58857_ instanceof ServerLevel sl) adoptStandingPrisoner(sl);
            if (prisonerId == null) {
                // empty cage: drop a leftover law lock and feast stake
                if (KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) {
                    this.lockKeyId = null;
                    this.jailUntil = 0;
                    m_6596_();
                }
                if (feastAt != 0) {
                    feastAt = 0;
                    m_6596_();
                }
                return;
            }
        }
        if (!(f_58857_ instanceof ServerLevel sl)) return;

        // A free order is checked before anything else and lifts lock, sentence and shackles
        // through releaseRansom.
        if (com.alvidor.captivity.Captivity.freeOrdered(sl, prisonerId)) {
            releaseRansom();
            return;
        }
        // an enslaved prisoner is no longer serving a sentence
        if (jailUntil > 0 && com.alvidor.captivity.Captivity.enslaved(sl, prisonerId)) {
            jailUntil = 0;
            m_6596_();
        }
        // the law-jail sentence has run out
        if (jailUntil > 0 && f_58857_.m_46467_() >= jailUntil && KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) {
            this.lockKeyId = null;
            this.jailUntil = 0;
            LivingEntity served = prisoner();
            if (served != null) {
                Shackles.unshackle(served, true);
            }
            release(null);
            return;
        }

        Entity e = sl.m_8791_(prisonerId);
        if (e instanceof LivingEntity le && le.m_6084_()) {
            missTicks = 0;
            // a player released while offline is back — free them now
            if (releaseOnLogin && le instanceof Player) {
                Shackles.unshackle(le, true);
                release(null);
                return;
            }
            // a mob prisoner more than 3 blocks from the cell is no longer held here
            if (le instanceof KenshiMobBase gone
                    && gone.m_20275_(center().f_82479_, f_58858_.m_123342_(), center().f_82481_) > 9.0) {
                gone.setImprisoned(false);
                gone.captive.since = -1L;
                gone.refreshCaptiveStageSync();
                gone.resumeAi(AiSuspension.Reason.CAGED);
                uncaged(prisonerId);
                this.prisonerId = null;
                this.feastAt = 0;
                m_6596_();
                return;
            }
            // a player whose cage lock was forced open walks free; if still under a jail
            // sentence, that counts as an escape
            if (prisonerIsPlayer && picked && !isLocked() && !campCage) {
                if (le instanceof Player sp) {
                    CrimeData crime = CrimeData.get(sl);
                    // An escape is recorded only while the sentence is still running and both a
                    // law and a jail place key are known.
                    if (crime.jailedUntil(sp.m_20148_()) > f_58857_.m_46467_()) {
                        LawAuthority law = crime.activeSentence(sp.m_20148_(), f_58857_.m_46467_());
                        String pk = crime.jailPlaceKeyOf(sp.m_20148_());
                        if (!law.isNone() && pk != null) {
                            crime.markEscaped(sp.m_20148_(), law, pk, crime.jailPlaceName(sp.m_20148_()), f_58857_.m_46467_());
                        }
                    }
                }
                release(null);
                return;
            }
            // a carried mob leaves an unlocked cage; a locked one drops it back into the cell
            if (le instanceof KenshiMobBase kmb && kmb.getCarrierId() >= 0) {
                if (!isLocked()) {
                    kmb.setImprisoned(false);
                    kmb.captive.since = -1L;
                    kmb.refreshCaptiveStageSync();
                    kmb.resumeAi(AiSuspension.Reason.CAGED);
                    uncaged(prisonerId);
                    this.prisonerId = null;
                    m_6596_();
                    return;
                }
                // In a locked cage the carry is cut, and the pinning below moves the mob back to
                // the centre.
                kmb.setCarrierId(-1);
            }
            // keep a mob prisoner's AI suspended and its imprisoned state set
            if (le instanceof KenshiMobBase kmb) {
                if (!kmb.aiSuspension().has(AiSuspension.Reason.CAGED)) {
                    kmb.suspendAi(AiSuspension.Reason.CAGED);
                }
                if (!kmb.isImprisoned()) {
                    kmb.setImprisoned(true);
                    if (kmb.captive.since == -1L) {
                        kmb.captive.since = f_58857_.m_46467_();
                        kmb.captive.pace = com.alvidor.entity.npc.recruit.Recruits.captivityPace(sl, kmb, f_58858_);
                    }
                    kmb.refreshCaptiveStageSync();
                }
            }
            // a player carried off from an unlocked cage is no longer held
            if (le instanceof Player carriedPlayer && (!isLocked()
                    && carriedPlayer.m_20202_() != null
                    && carriedPlayer.m_20182_().m_82531_(center().f_82479_, f_58858_.m_123342_(), center().f_82481_) > 2.25)) {
                clearImprisoned(carriedPlayer);
                Shackles.unshackle(carriedPlayer, true);
                uncaged(prisonerId);
                this.prisonerId = null;
                m_6596_();
                return;
            }
            // This is called on every check while the prisoner is held, not only when they are
            // first caged.
            com.alvidor.captivity.Captivity.adopt(sl, le, this.f_58858_);
            // pin the prisoner to the cell centre
            Vec3 c = center();
            // The squared tolerance of 0.5 lets the prisoner drift about 0.7 blocks before being
            // snapped back. This avoids teleporting them on every check.
            if (le.m_20182_().m_82531_(c.f_82479_, f_58858_.m_123342_(), c.f_82481_) > 0.5) {
                ensureFloor();
                le.m_6021_(c.f_82479_, f_58858_.m_123342_() + 0.1, c.f_82481_);
                le.m_20256_(Vec3.f_82478_);
                le.f_19789_ = 0f;
            }
            // every 200 ticks: feed and heal a non-slave prisoner as the keeper's territory
            // settings allow, and roll escape for unowned ones
            if (le instanceof KenshiMobBase kmb && f_58857_.m_46467_() % 200 == 0) {
                boolean slave = com.alvidor.captivity.Captivity.enslaved(sl, kmb.m_20148_());
                // keeper: the prisoner's owner, else the owner of the territory beacon here
                java.util.UUID owner = com.alvidor.squad.PrisonerData.get(sl)
                        .findOwnerOf(kmb.m_20148_());
                java.util.UUID keeper = owner != null ? owner
                        : com.alvidor.territory.Territories.beaconOwnerAt(
                                sl, f_58858_.m_123341_(), f_58858_.m_123343_());
                com.alvidor.territory.TerritoryData.Settings rules = keeper == null ? null
                        : com.alvidor.territory.TerritoryData.get(sl).settingsOf(keeper);
                // With no keeper there are no rules, so the prisoner is fed and healed anyway.
                // Slaves are never tended here.
                if (!slave && (rules == null || rules.feedPrisoners)) kmb.hunger.feed(20f);
                if (!slave && (rules == null || rules.healPrisoners)) {
                    com.alvidor.combat.limb.LimbHealthData limbs = kmb.getLimbs();
                    for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values()) {
                        limbs.applyFak(lt, CARE_HEAL);
                    }
                    limbs.regenBlood(CARE_BLOOD);
                    // Health is capped at max: 19 of 20 plus 2 gives 20.
                    kmb.m_21153_(Math.min(kmb.m_21233_(), kmb.m_21223_() + CARE_HEAL));
                }
                // Only a prisoner with no squad owner rolls to escape.
                if (owner == null && !campCage && !slave
                        && f_58857_.m_46467_() % ESCAPE_CHECK_INTERVAL == 0) {
                    boolean onOwnTerritory = com.alvidor.territory.Territories.beaconOwnerAt(
                            sl, f_58858_.m_123341_(), f_58858_.m_123343_()) != null;
                    boolean secure = isLocked() || onOwnTerritory;
                    if (!secure
                            && f_58857_.f_46441_.m_188501_() < ESCAPE_CHANCE) {
                        escape(sl, kmb);
                        return;
                    }
                    // a leader in a secure cage may still pick the lock, scaled by lockpicking skill
                    if (secure && com.alvidor.entity.npc.recruit.Recruits.isLeader(kmb)) {
                        int lvl = com.alvidor.combat.BodyRules.skill(kmb,
                                com.alvidor.skills.KenshiSkill.LOCKPICKING);
                        // A leader's chance is half the medium-tier pick chance for its skill
                        // level. For example, a tier chance of 0.4 gives a 0.2 roll. It only
                        // applies when the cage is secure; an insecure cage already rolled plain
                        // escape above.
                        float pick = 0.5f
                                * com.alvidor.lock.LockTier.MEDIUM.chance(lvl, false);
                        if (f_58857_.f_46441_.m_188501_() < pick) {
                            escape(sl, kmb);
                            return;
                        }
                    }
                }
            }
            // feast: once due, the nearest people-eating mob walks to the cage and bites the prisoner
            if (feastAt > 0 && f_58857_.m_46467_() >= feastAt
                    && f_58857_.m_46467_() % 40L == 0L) {
                // Once feastAt is reached, the nearest people-eater within 24 blocks is checked
                // every 40 ticks.
                var cannibal = sl.m_45963_(
                        com.alvidor.entity.KenshiMobBase.class,
                        net.minecraft.world.entity.ai.targeting.TargetingConditions.m_148353_().m_148355_()
                                .m_26883_(24.0)
                                .m_26888_(x -> x instanceof com.alvidor.entity.KenshiMobBase m
                                        && m.raceProfile().eatsPeople()),
                        null, center().f_82479_, f_58858_.m_123342_(), center().f_82481_,
                        new AABB(f_58858_).m_82377_(24, 8, 24));
                if (cannibal != null && cannibal.m_6084_()
                        && !cannibal.isDown()) {
                    double d = cannibal.m_20275_(center().f_82479_, f_58858_.m_123342_(), center().f_82481_);
                    // 6.25 is 2.5 squared. Farther than 2.5 blocks the cannibal walks to the cage;
                    // closer, it bites for 2 damage and heals 1.
                    if (d > 6.25) {
                        com.alvidor.entity.ai.locomotion.MobLocomotion.move(cannibal,
                                new com.alvidor.entity.ai.locomotion.MoveIntent(
                                        new Vec3(center().f_82479_, f_58858_.m_123342_(), center().f_82481_),
                                        com.alvidor.entity.ai.locomotion.Urgency.PATROL, 1.0)
                                        .withSteering(false));
                    } else {
                        // at the cell: stop, look at the prisoner and bite
                        cannibal.m_21573_().m_26573_();
                        cannibal.m_21563_().m_24960_(le, 30f, 30f);
                        cannibal.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
                        sl.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_11912_,
                                net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.7f);
                        sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123798_,
                                center().f_82479_, f_58858_.m_123342_() + 0.9, center().f_82481_,
                                5, 0.3, 0.15, 0.3, 0.05);
                        le.m_6469_(sl.m_269111_().m_269333_(cannibal), 2.0f);
                        cannibal.m_5634_(1.0f);
                        if (le instanceof net.minecraft.server.level.ServerPlayer sp) {
                            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                                    "alvidor.msg.cage.being_eaten")
                                    .m_130940_(net.minecraft.ChatFormatting.DARK_RED), true);
                        }
                    }
                }
            }
        } else if (prisonerIsPlayer && sl.m_7654_().m_6846_().m_11259_(prisonerId) == null) {
            // offline player: keep the cage closed until they log back in
            return;
        } else {
            // a missing mob prisoner gets a few checks of grace before the cage lets go
            if (!prisonerIsPlayer && ++missTicks < 6) return;
            // The lookup can return a dead entity. Its CAGED suspension is lifted so it doesn't
            // keep it.
            if (sl.m_8791_(prisonerId) instanceof KenshiMobBase lost) {
                lost.resumeAi(AiSuspension.Reason.CAGED);
            }
            uncaged(prisonerId);
            prisonerId = null;
            missTicks = 0;
            m_6596_();
        }
    }

    /** Consecutive checks the mob prisoner wasn't found — debounces the release. */
    private int missTicks = 0;

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only non-default values are written; loading reads missing keys back as null, false or
        // 0.
        if (prisonerId != null) tag.m_128362_("Prisoner", prisonerId);
        if (prisonerIsPlayer) tag.m_128379_("PrisonerIsPlayer", true);
        if (lockKeyId != null) tag.m_128362_("LockKeyId", lockKeyId);
        if (jailUntil > 0) tag.m_128356_("JailUntil", jailUntil);
        if (campCage) tag.m_128379_("CampCage", true);
        if (releaseOnLogin) tag.m_128379_("ReleaseOnLogin", true);
        if (feastAt > 0) tag.m_128356_("FeastAt", feastAt);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // picked, missTicks and unloading are not saved, so after a reload they start at false or
        // 0.
        prisonerId = tag.m_128403_("Prisoner") ? tag.m_128342_("Prisoner") : null;
        lockKeyId = tag.m_128403_("LockKeyId") ? tag.m_128342_("LockKeyId") : null;
        jailUntil = tag.m_128454_("JailUntil");
        campCage = tag.m_128471_("CampCage");
        releaseOnLogin = tag.m_128471_("ReleaseOnLogin");
        feastAt = tag.m_128454_("FeastAt");
        prisonerIsPlayer = tag.m_128471_("PrisonerIsPlayer");
    }
}
