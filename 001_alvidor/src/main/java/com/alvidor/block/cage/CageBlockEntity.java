package com.alvidor.block.cage;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.CannibalEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.item.KenshiKeyItem;
import com.alvidor.lock.LockTier;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.network.PrisonerSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A prison cage: holds ONE prisoner (a mob or a player) in place on its floor,
 * feeds and heals mob prisoners, rolls their escape attempts and, when
 * condemned, lets a nearby cannibal feast on them.
 */
public class CageBlockEntity extends BlockEntity {

    // ── The cage-care cycle ──
    private static final float CARE_HEAL  = 2.0f;   // limb and health points restored per care cycle
    /**
     * Both care amounts are applied once per care cycle, which runs every 200 ticks. Health is
     * capped at the mob's maximum.
     */
    private static final float CARE_BLOOD = 3.0f;   // blood regenerated per care cycle

    /** Persistent-data flag: while set, the player is held in a cage. */
    private static final String IMPRISONED_TAG = "alvidor_cage_imprisoned";

    /** Whether the player is currently held in a cage. */
    public static boolean isImprisoned(Player player) {
        // An absent key reads as false, so a player who was never caged counts as free.
        return player.getPersistentData().m_128471_(IMPRISONED_TAG);
    }

    /**
     * This clears only the flag. The cage that held the player keeps its prisoner reference.
     */
    static void clearImprisoned(Player player) {
        player.getPersistentData().m_128473_(IMPRISONED_TAG);
    }

    /**
     * How often (in game ticks) an unowned mob prisoner in a non-camp cage
     * rolls to break out.
     */
    private static final long ESCAPE_CHECK_INTERVAL = 6000L;

    /** Odds per roll that a prisoner in an unsecured cage escapes. */
    private static final float ESCAPE_CHANCE = 0.20f;

    /**
     * The prisoner is held by UUID, not by entity reference, so the cage survives the prisoner
     * being unloaded. Every tick looks the prisoner up again.
     */
    @Nullable private UUID prisonerId = null;
    private boolean prisonerIsPlayer = false;     // survives the entity being unloaded
    /**
     * Who can open this cage: a real key id, {@link KenshiDoorBlock#NPC_LOCK},
     * or null = open. Package-private for {@link CageRegistry}'s package.
     */
    @Nullable UUID lockKeyId = null;
    /** {@code NPC_LOCK} only: the game time the jail sentence runs out. */
    private long jailUntil = 0L;
    /**
     * Camp cage: a player in it is not let out just because it is unlocked,
     * and its prisoners never roll to escape.
     */
    private boolean campCage = false;
    /**
     * Game time from which a nearby cannibal walks in and eats the prisoner.
     * 0 = not condemned.
     */
    private long feastAt = 0L;
    /**
     * Consecutive evaluation ticks the imprisoned mob has been MISSING. A brief
     * miss is tolerated for a few ticks before the cage is cleared.
     */
    private int missTicks = 0;

    public CageBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.CAGE.get(), pos, state);
    }

    public boolean isCampCage() { return campCage; }

    public void setCampCage(boolean value) { this.campCage = value; m_6596_(); }

    /** Arm the butchery clock. */
    public void setFeastAt(long gameTime) { this.feastAt = gameTime; m_6596_(); }

    // ── Registration ──
    // The cage registers with CageRegistry when loaded and deregisters on removal.

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ != null && !f_58857_.f_46443_) CageRegistry.add(f_58857_, f_58858_);
    }

    /** Set by onChunkUnloaded() so that the following m_7651_() keeps the prisoner. */
    private boolean unloading = false;

    /**
     * This sets the flag before the removal call that follows a chunk unload. That way m_7651_ can
     * tell an unload apart from the cage being broken.
     */
    @Override
    public void onChunkUnloaded() {
        unloading = true;
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            CageRegistry.remove(f_58857_, f_58858_);
            // Without this early return, every chunk unload would release the prisoner. The cage
            // would then be empty when the chunk reloads.
            if (unloading) {
                // Chunk unload: the prisoner stays where they are.
                super.m_7651_();
                return;
            }
            // The cage itself is gone: let the prisoner out.
            if (prisonerId != null) release(null);
        }
        super.m_7651_();
    }

    // ── Lock API ──

    public boolean isLocked() { return lockKeyId != null; }

    public void lockWith(ItemStack keyStack) {
        this.lockKeyId = KenshiKeyItem.getOrCreateKeyId(keyStack);
        m_6596_();
    }

    public void forceUnlock() {
        this.lockKeyId = null;
        this.jailUntil = 0L;
        m_6596_();
    }

    /** @return true if opened (and the lock cleared). */
    public boolean tryUnlock(ItemStack keyStack) {
        if (lockKeyId == null) return false;
        UUID keyId = KenshiKeyItem.getKeyId(keyStack);
        // A stack with no key id never matches. An NPC lock cannot be opened this way unless a key
        // carries that exact id.
        if (keyId != null && lockKeyId.equals(keyId)) {
            this.lockKeyId = null;
            m_6596_();
            return true;
        }
        return false;
    }

    /** Seal the cage with the NPC lock. */
    public void npcLock() {
        this.lockKeyId = KenshiDoorBlock.NPC_LOCK;
        m_6596_();
    }

    public void setJailUntil(long gameTime) { this.jailUntil = gameTime; m_6596_(); }

    @Nullable
    public LivingEntity prisoner() {
        if (prisonerId == null || !(f_58857_ instanceof ServerLevel sl)) return null;
        Entity e = sl.m_8791_(prisonerId);
        // Returns null when the entity is unloaded or dead, even though prisonerId stays set. Use
        // isOccupied() to ask whether the cell is claimed.
        return (e instanceof LivingEntity le && le.m_6084_()) ? le : null;
    }

    public boolean isOccupied() { return prisonerId != null; }

    /** TEST helper: drop the prisoner reference without releasing anyone. */
    public void forgetPrisonerForTest() { this.prisonerId = null; m_6596_(); }

    /** The prisoner's UUID, or null if the cage is empty. */
    @Nullable
    public UUID prisonerUuid() { return prisonerId; }

    /**
     * Admit a prisoner: set the cage flag + freeze them on the cage floor.
     * @return false if the cage already holds someone else.
     */
    public boolean imprison(LivingEntity entity) {
        // Imprisoning the same entity again is allowed and just re-centres it. Only a different
        // UUID is refused.
        if (prisonerId != null && !prisonerId.equals(entity.m_20148_())) return false;
        this.prisonerId = entity.m_20148_();
        this.prisonerIsPlayer = entity instanceof Player;
        if (entity instanceof KenshiMobBase km) {
            km.setSimEphemeral(false);
            km.setImprisoned(true);
            km.suspendAi(AiSuspension.Reason.CAGED);
            // Stamps the start of captivity every time. The adopt path instead keeps an existing
            // captiveSince.
            km.captiveSince = entity.m_9236_().m_46467_();
            km.refreshCaptiveStageSync();
        } else if (entity instanceof Player player) {
            player.getPersistentData().m_128379_(IMPRISONED_TAG, true);
        }
        if (entity instanceof Mob mob) mob.m_21530_();
        this.missTicks = 0;
        // Places the prisoner at the floor centre, 0.1 above the cage's y, so it does not start
        // inside the floor.
        entity.m_6021_(center().f_82479_, f_58858_.m_123342_() + 0.1, center().f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        m_6596_();
        return true;
    }

    /**
     * Let the prisoner out onto a free spot near the cage, or behind the
     * releasing player if there is room.
     */
    public void release(@Nullable Player by) {
        // The prisoner must be looked up before prisonerId is cleared, because prisoner() reads
        // that field.
        LivingEntity pris = prisoner();
        this.prisonerId = null;
        m_6596_();
        // If the prisoner is not loaded, the cage is still emptied. No flags are cleared on the
        // entity.
        if (pris == null) return;
        if (pris instanceof KenshiMobBase km) {
            km.setImprisoned(false);
            km.captiveSince = -1L;
            km.refreshCaptiveStageSync();

            // A prisoner owned by a player is released through PrisonerData.
            if (f_58857_ instanceof ServerLevel lvl) {
                UUID warden = PrisonerData.get(lvl).findOwnerOf(km.m_20148_());
                // An owned prisoner returns here. The CAGED resume and the step-out teleport below
                // are skipped.
                if (warden != null) {
                    PrisonerData.get(lvl).release(lvl, warden, km);
                    ServerPlayer wp = lvl.m_7654_().m_6846_().m_11259_(warden);
                    if (wp != null) PrisonerSyncHelper.syncToPlayer(wp);
                    return;
                }
            }

            km.resumeAi(AiSuspension.Reason.CAGED);
            // Freed by nobody and owned by nobody: drop the old target.
            if (by == null && km.getOwnerUUID().isEmpty()) {
                km.m_6710_(null);
                km.warnTargetId = -1;
            }
        } else if (pris instanceof Player player) {
            player.getPersistentData().m_128473_(IMPRISONED_TAG);
            // Everyone targeting the freed player stands down.
            if (f_58857_ instanceof ServerLevel lvl) {
                // Any KenshiMobBase within 48 blocks horizontally and 16 vertically that targets
                // this player drops the target.
                for (KenshiMobBase g : lvl.m_6443_(KenshiMobBase.class,
                        new AABB(f_58858_).m_82377_(48, 16, 48),
                        m -> m.m_5448_() == player)) {
                    g.m_6710_(null);
                    g.arrestTargetId = -1;
                }
            }
        }
        // Step out onto the nearest free spot — prefer one behind the releasing player.
        Vec3 out = freeSpotNearby(pris);
        if (by != null) {
            // The spot is half a block behind the releaser, against their look direction. It is
            // used only if the prisoner fits there.
            Vec3 behind = by.m_20182_().m_82549_(by.m_20154_().m_82490_(-0.5));
            if (fits(pris, behind)) out = behind;
        }
        pris.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
    }

    /** The prisoner breaks out of the cage and walks free. */
    private void escape(ServerLevel level, KenshiMobBase kmb) {
        // The cell is cleared first. The caller returns straight after, so no later step in the
        // tick touches the freed mob.
        this.prisonerId = null;
        m_6596_();
        kmb.setImprisoned(false);
        kmb.captiveSince = -1L;
        kmb.refreshCaptiveStageSync();
        kmb.resumeAi(AiSuspension.Reason.CAGED);
        kmb.say(Component.m_237115_("alvidor.speech.captive.escaped"));
        Vec3 out = freeSpotNearby(kmb);
        kmb.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
        level.m_5594_(null, f_58858_, SoundEvents.f_12056_, SoundSource.BLOCKS, 0.7f, 1.3f);
    }

    /** Nearest free spot (≤6 away) for the prisoner to step onto. */
    private Vec3 freeSpotNearby(Entity who) {
        if (f_58857_ == null) return Vec3.m_82539_(f_58858_.m_6630_(2));
        // Nearest free in ANY direction; same level first, then one and two up or down.
        int[] dys = {0, 1, -1, 2, -2};
        for (int r = 1; r <= 6; r++) {
            for (int dy : dys) {
                for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
                    // This keeps only the ring at Chebyshev distance r, which is 8r cells. For
                    // example, r = 1 gives 8 cells and r = 6 gives 48. Nearer rings are always
                    // searched first.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    BlockPos p = f_58858_.m_7918_(dx, dy, dz);
                    // Another cage block is never offered as an exit, so a prisoner is not dropped
                    // into a neighbouring cell.
                    if (f_58857_.m_8055_(p).m_60734_() instanceof CageBlock) continue;
                    Vec3 at = Vec3.m_82539_(p);
                    if (fits(who, at)) return at;
                }
            }
        }
        // Nothing free close-by: the surface two blocks north of the cage.
        BlockPos top = f_58857_.m_5452_(Heightmap.Types.MOTION_BLOCKING, f_58858_.m_5484_(Direction.NORTH, 2));
        return Vec3.m_82539_(top);
    }

    /** True if {@code who} can stand at {@code at} (solid floor, open above, no overlap). */
    private boolean fits(Entity who, Vec3 at) {
        if (f_58857_ == null) return false;
        BlockPos feet = BlockPos.m_274446_(at);
        BlockPos floor = feet.m_7495_();
        // An empty collision shape under the feet, such as air or grass, means there is nothing to
        // stand on.
        if (f_58857_.m_8055_(floor).m_60812_(f_58857_, floor).m_83281_()) return false; // no solid floor
        // Both the feet block and the head block must be free of fluid.
        if (!f_58857_.m_6425_(feet).m_76178_() || !f_58857_.m_6425_(feet.m_7494_()).m_76178_()) return false; // not dry space
        // The box is raised by 0.01 so that resting on the floor does not count as a collision.
        AABB box = who.m_6972_(Pose.STANDING).m_20393_(at.m_82520_(0, 0.01, 0));
        return f_58857_.m_45756_(who, box);
    }

    private Vec3 center() {
        return Vec3.m_82539_(f_58858_);
    }

    /**
     * Takes in an ownerless mob that is down or imprisoned and stands on this
     * cage's floor.
     */
    private void adoptStandingPrisoner(ServerLevel level) {
        // Only an empty cage adopts. This never replaces a current prisoner.
        if (prisonerId != null) return;
        AABB box = new AABB(f_58858_).m_82377_(1.0, 1.2, 1.0);
        List<KenshiMobBase> inside = level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && m.getOwnerUUID().isEmpty()
                        && (m.isDown() || m.isImprisoned())
                        // standing on the cage floor itself
                        && Math.abs(m.m_20185_() - (f_58858_.m_123341_() + 0.5)) <= 0.5
                        && Math.abs(m.m_20189_() - (f_58858_.m_123343_() + 0.5)) <= 0.5);
        if (inside.isEmpty()) return;
        // If several mobs qualify, the first one returned is taken and the others stay free.
        KenshiMobBase km = inside.get(0);
        prisonerId = km.m_20148_();
        prisonerIsPlayer = false;
        km.setSimEphemeral(false);
        km.setImprisoned(true);
        km.suspendAi(AiSuspension.Reason.CAGED);
        km.m_21530_();
        // Keeps an earlier captivity start, such as one from an earlier cage, so captive stages do
        // not reset.
        if (km.captiveSince == -1L) km.captiveSince = level.m_46467_();
        km.refreshCaptiveStageSync();
        missTicks = 0;
        m_6596_();
    }

    /** Server tick (every 10): hold, feed and heal the prisoner, apply the escape roll, run the feast. */
    public void serverTick() {
        // All logic runs on every 10th game tick. The intervals of 200, 6000 and 40 below only
        // fire on ticks that are also multiples of 10.
        if (f_58857_ == null || f_58857_.m_46467_() % 10 != 0) return;

        // Empty cage: take in a downed mob standing on it.
        if (prisonerId == null && f_58857_ instanceof ServerLevel sl) {
            // Adoption runs before the empty check, so a cage that takes in a mob this tick goes
            // on into the normal hold logic.
            adoptStandingPrisoner(sl);
        }
        if (prisonerId == null) {
            // Still empty: clear an NPC lock and the feast clock.
            if (KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) {
                // An empty cage must not keep an NPC lock or a sentence. Otherwise nearestFreeCage
                // would treat it as locked forever.
                lockKeyId = null; jailUntil = 0L; m_6596_();
            }
            if (feastAt != 0L) {
                feastAt = 0L;
                m_6596_();
            }
            return;
        }
        if (!(f_58857_ instanceof ServerLevel sl)) return;

        // The NPC jail sentence has run out: unlock and let the prisoner go.
        if (jailUntil > 0L && f_58857_.m_46467_() >= jailUntil
                && KenshiDoorBlock.NPC_LOCK.equals(lockKeyId)) {
            lockKeyId = null; jailUntil = 0L;
            release(null);
            return;
        }

        Entity e = sl.m_8791_(prisonerId);
        if (!(e instanceof LivingEntity living) || !living.m_6084_()) {
            // An offline player prisoner keeps the cell.
            if (prisonerIsPlayer && sl.m_7654_().m_6846_().m_11259_(prisonerId) == null) return;
            // A missing mob is tolerated for a few checks before the cage is cleared.
            if (!prisonerIsPlayer && ++missTicks < 6) return;
            if (sl.m_8791_(prisonerId) instanceof KenshiMobBase lost) {
                lost.resumeAi(AiSuspension.Reason.CAGED);
            }
            prisonerId = null;
            missTicks = 0;
            m_6596_();
            return;
        }
        missTicks = 0;
        // A mob prisoner more than 3 blocks from the cage is no longer held by it.
        if (living instanceof KenshiMobBase left
                && left.m_20275_(center().f_82479_, f_58858_.m_123342_(), center().f_82481_) > 9.0) {
            left.setImprisoned(false);
            left.captiveSince = -1L;
            left.refreshCaptiveStageSync();
            left.resumeAi(AiSuspension.Reason.CAGED);
            prisonerId = null;
            feastAt = 0L;
            m_6596_();
            return;
        }
        // A player in an unlocked, non-camp cage walks free; a running jail
        // sentence is recorded as an escape.
        if (prisonerIsPlayer && !isLocked() && !campCage) {
            if (living instanceof Player fugitive) {
                CrimeData crime = CrimeData.get(sl);
                // An escape is recorded only while a sentence is still running, a law authority is
                // active and a jail place is known.
                if (crime.jailedUntil(fugitive.m_20148_()) > f_58857_.m_46467_()) {
                    LawAuthority law =
                            crime.activeSentence(fugitive.m_20148_(), f_58857_.m_46467_());
                    String jailPlaceKey = crime.jailPlaceKeyOf(fugitive.m_20148_());
                    if (!law.isNone() && jailPlaceKey != null) {
                        crime.markEscaped(fugitive.m_20148_(), law,
                                jailPlaceKey,
                                crime.jailPlaceName(fugitive.m_20148_()),
                                f_58857_.m_46467_());
                    }
                }
            }
            release(null);
            return;
        }

        if (living instanceof KenshiMobBase km && km.getCarrierId() >= 0) {
            // A carried prisoner leaves an unlocked cage with its carrier.
            if (!isLocked()) {
                km.setImprisoned(false);
                km.captiveSince = -1L;
                km.refreshCaptiveStageSync();
                km.resumeAi(AiSuspension.Reason.CAGED);
                prisonerId = null;
                m_6596_();
                return;
            }
            // Clearing the carrier id stops the ride, so the locked cage keeps the prisoner
            // instead of letting the carrier take it.
            km.setCarrierId(-1); // a LOCKED cage keeps them: invalidate the ride
        }

        // Keep a mob prisoner's AI suspended and its imprisoned flag set.
        if (living instanceof KenshiMobBase captive) {
            if (!captive.aiSuspension().has(AiSuspension.Reason.CAGED)) {
                captive.suspendAi(AiSuspension.Reason.CAGED);
            }
            if (!captive.isImprisoned()) {
                captive.setImprisoned(true);
                if (captive.captiveSince == -1L) captive.captiveSince = f_58857_.m_46467_();
                captive.refreshCaptiveStageSync();
            }
        }
        // Pull the prisoner back to the middle of the cage floor.
        Vec3 centerPos = center();
        // This is also squared distance: more than 0.5 means about 0.71 blocks off centre.
        if (living.m_20182_().m_82531_(centerPos.f_82479_, f_58858_.m_123342_(), centerPos.f_82481_) > 0.5) {
            living.m_6021_(centerPos.f_82479_, f_58858_.m_123342_() + 0.1, centerPos.f_82481_);
            living.m_20256_(Vec3.f_82478_);
        }

        // Hunger/health care cycle for NPC prisoners, following the owner's settings.
        if (living instanceof KenshiMobBase kmb && f_58857_.m_46467_() % 200 == 0) {
            UUID warden = PrisonerData.get(sl).findOwnerOf(kmb.m_20148_());
            // An unowned prisoner is always fed and healed. An owned one follows the warden's
            // territory settings.
            boolean feed = warden == null
                    || TerritoryData.get(sl).settingsOf(warden).feedPrisoners;
            if (feed) {
                kmb.hunger.feed(20.0f);
                // Healing happens only when feeding is enabled, so a warden cannot heal without
                // feeding.
                boolean heal = warden == null
                        || TerritoryData.get(sl).settingsOf(warden).healPrisoners;
                if (heal) {
                    LimbHealthData limbs = kmb.getLimbs();
                    for (LimbType lt : LimbType.values()) {
                        limbs.applyFak(lt, CARE_HEAL);
                    }
                    limbs.regenBlood(CARE_BLOOD);
                    kmb.m_21153_(Math.min(kmb.m_21233_(), kmb.m_21223_() + CARE_HEAL));
                }
            }
            // Unowned prisoners in non-camp cages roll to escape: freely when the
            // cage is neither locked nor on claimed territory, otherwise only a
            // leader by picking the lock.
            if (warden == null && !campCage
                    && f_58857_.m_46467_() % ESCAPE_CHECK_INTERVAL == 0) {
                boolean onOwnTerritory = Territories
                        .beaconOwnerAt(sl, f_58858_.m_123341_(), f_58858_.m_123343_()) != null;
                boolean secure = isLocked() || onOwnTerritory;
                if (!secure) {
                    if (f_58857_.f_46441_.m_188501_() < ESCAPE_CHANCE) { escape(sl, kmb); return; }
                } else if (Recruits.isLeader(kmb)) {
                    int lvl = kmb.getSkillLevel(KenshiSkill.LOCKPICKING);
                    // A leader picks as if against a MEDIUM lock with its lockpicking level, at
                    // half that chance.
                    float pick = 0.5f * LockTier.MEDIUM.chance(lvl, false);
                    if (f_58857_.f_46441_.m_188501_() < pick) { escape(sl, kmb); return; }
                }
            }
        }

        // ── Butchery: once the feast clock is due, a nearby cannibal walks in and eats the prisoner ──
        if (feastAt > 0L && f_58857_.m_46467_() >= feastAt && f_58857_.m_46467_() % 40 == 0) {
            CannibalEntity cannibal =
                    sl.m_45963_(CannibalEntity.class,
                            TargetingConditions.m_148353_()
                                    .m_148355_().m_26883_(24.0),
                            null, centerPos.f_82479_, f_58858_.m_123342_(), centerPos.f_82481_,
                            new AABB(f_58858_).m_82377_(24, 8, 24));
            if (cannibal != null && cannibal.m_6084_() && !cannibal.isDown()) {
                double d = cannibal.m_20275_(centerPos.f_82479_, f_58858_.m_123342_(), centerPos.f_82481_);
                // 6.25 is 2.5 blocks squared. Beyond that the cannibal only paths to the cage that
                // tick.
                if (d > 6.25) { // walk to the cage first
                    cannibal.m_21573_().m_26519_(centerPos.f_82479_, f_58858_.m_123342_(), centerPos.f_82481_, 1.0);
                } else {
                    cannibal.m_21573_().m_26573_();
                    cannibal.m_21563_().m_24960_(living, 30f, 30f);
                    cannibal.m_21011_(InteractionHand.MAIN_HAND, true); // the bite
                    sl.m_5594_(null, f_58858_, SoundEvents.f_11912_,
                            SoundSource.HOSTILE, 1.0f, 0.7f);
                    sl.m_8767_(ParticleTypes.f_123798_, centerPos.f_82479_, f_58858_.m_123342_() + 0.9,
                            centerPos.f_82481_, 5, 0.3, 0.15, 0.3, 0.05);
                    // Each bite does 2 damage, attributed to the cannibal, and heals the cannibal
                    // by 1.
                    living.m_6469_(sl.m_269111_().m_269333_(cannibal), 2.0f);
                    cannibal.m_5634_(1.0f);
                    if (living instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237115_("alvidor.msg.cage.being_eaten")
                                .m_130940_(ChatFormatting.DARK_RED), true);
                    }
                }
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Default values are not written. The load method reads absent keys back as null, 0 or
        // false, which matches these defaults.
        if (prisonerId != null) tag.m_128362_("Prisoner", prisonerId);
        if (prisonerIsPlayer) tag.m_128379_("PrisonerIsPlayer", true);
        if (lockKeyId != null) tag.m_128362_("LockKeyId", lockKeyId);
        if (jailUntil > 0L) tag.m_128356_("JailUntil", jailUntil);
        if (campCage) tag.m_128379_("CampCage", true);
        if (feastAt > 0L) tag.m_128356_("FeastAt", feastAt);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        prisonerId = tag.m_128403_("Prisoner") ? tag.m_128342_("Prisoner") : null;
        lockKeyId = tag.m_128403_("LockKeyId") ? tag.m_128342_("LockKeyId") : null;
        // An absent key reads as 0, which means no sentence.
        jailUntil = tag.m_128454_("JailUntil");
        campCage = tag.m_128471_("CampCage");
        // An absent key reads as 0, which means not condemned.
        feastAt = tag.m_128454_("FeastAt");
        prisonerIsPlayer = tag.m_128471_("PrisonerIsPlayer");
    }
}
