/*
 * Holds at most one captive by UUID and cuts it apart on a fixed game-time schedule. The UUID is
 * resolved through the ServerLevel on each use, so a captive that is gone or dead simply reads as
 * empty. serverTick runs two checks: every 10 ticks it verifies the captive and pulls it back onto
 * the block, and every CYCLE_TICKS it damages the weakest attached limb. When a cut severs a limb,
 * LimbDamageHandler handles the severing and dropHarvest spawns the yield above the block. insert
 * and extract mark the entity changed, so the UUID saved under "Victim" stays current.
 */
package com.alvidor.block.peeler;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Holds one captive; every {@link #CYCLE_TICKS} ticks it cuts into the captive's least healthy intact limb. */
public class PeelerBlockEntity extends BlockEntity {

    /** Each cycle deals twice the limb's max HP divided by this. */
    private static final int CYCLES_PER_LIMB = 10;
    /** Ticks between strip cycles. */
    private static final int CYCLE_TICKS = 60;
    /** Bleed multiplier passed along with each cycle's limb damage. */
    private static final float BLEED_MULT = 0.25f;

    /**
     * Null means empty. Only the id is kept, never the entity reference.
     */
    @Nullable private UUID victimId = null;

    public PeelerBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.PEELER.get(), pos, state);
    }

    @Nullable
    public LivingEntity victim() {
        // Always null on a non-server level or when empty.
        if (victimId == null || !(f_58857_ instanceof ServerLevel sl)) return null;
        // Also null when the id resolves to nothing, to a non-living entity, or to one that fails
        // the liveness check.
        return sl.m_8791_(victimId) instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    public void insert(LivingEntity e) {
        victimId = e.m_20148_();
        Vec3 c = center();
        // The captive is set at the block's x/z centre, 0.2 above the block's base height, and its
        // velocity is zeroed.
        e.m_6021_(c.f_82479_, f_58858_.m_123342_() + 0.2, c.f_82481_);
        e.m_20256_(Vec3.f_82478_);
        m_6596_();
    }

    public void extract(@Nullable Player by) {
        LivingEntity victim = victim();
        // The id is cleared before the lookup result is checked, so a missing or dead captive
        // still leaves the peeler empty.
        victimId = null;
        m_6596_();
        if (victim == null) return;
        // With a player the spot is half a block behind their look direction. For example, a
        // player at (10, 64, 10) looking along +x gives (9.5, 64, 10), then 0.1 is added to y.
        // Without a player it is the centre of a neighbouring block.
        Vec3 out = by != null
                ? by.m_20182_().m_82549_(by.m_20154_().m_82490_(-0.5))
                : Vec3.m_82539_(f_58858_.m_122012_());
        victim.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
    }

    private Vec3 center() {
        return Vec3.m_82539_(f_58858_);
    }

    public void serverTick() {
        if (victimId == null || f_58857_ == null) return;
        if (!(f_58857_ instanceof ServerLevel sl)) return;

        // Game time is used as the clock, so the hold check runs on every tenth tick.
        if (f_58857_.m_46467_() % 10 == 0) { // hold them on the straps; they cannot wander off
            Entity e = sl.m_8791_(victimId);
            if (!(e instanceof LivingEntity le) || !le.m_6084_()) {
                // If the captive is gone or dead the peeler empties itself and saves, and no cut
                // happens this tick.
                victimId = null;
                m_6596_();
                return;
            }
            Vec3 c = center();
            // The comparison uses the block's base height, while placement adds 0.2. A captive
            // left where insert put it stays under the 0.4 limit and is not moved again.
            if (le.m_20182_().m_82531_(c.f_82479_, f_58858_.m_123342_(), c.f_82481_) > 0.4) {
                le.m_6021_(c.f_82479_, f_58858_.m_123342_() + 0.2, c.f_82481_);
                le.m_20256_(Vec3.f_82478_);
            }
        }

        // Because 60 is a multiple of 10, each cut tick also runs the hold check above first.
        if (f_58857_.m_46467_() % CYCLE_TICKS != 0) return;
        // Only KenshiMobBase captives have limb data. Any other living captive is held but never
        // cut.
        if (!(sl.m_8791_(victimId) instanceof KenshiMobBase mob) || !mob.m_6084_()) return;

        LimbHealthData limbs = mob.getLimbs();
        LimbType cutAt;
        boolean wasAmp;
        boolean wasPro;
        boolean mechanical;
        // pick among the limbs still attached; shuffling first breaks ties between equally healthy limbs
        // at random. With none left, the chest takes the work.
        List<LimbType> alive = new ArrayList<>(4);
        for (LimbType lt : LimbType.values())
            if (lt.isLimb && !limbs.isAmputated(lt)) alive.add(lt);
        Collections.shuffle(alive, new Random(sl.f_46441_.m_188505_()));
        // Stream min keeps the first of several equal minimums, which is why the shuffled order
        // decides ties.
        cutAt = alive.isEmpty() ? LimbType.CHEST
                : alive.stream().min(Comparator.comparingDouble(limbs::getNaturalHp)).orElseThrow();
        // The amputation and prosthetic state is captured before the damage so justSevered can
        // compare before and after.
        wasAmp = limbs.isAmputated(cutAt);
        wasPro = limbs.isProsthetic(cutAt);
        // decided before the cut, while the limb is still attached
        mechanical = FirstAid.isMechanicalLimb(mob, cutAt);
        float maxHp = limbs.getMaxHp(cutAt);
        // Example: a limb with max HP 40 takes 2*40/10 + 0.01 = 8.01 per cycle. Five cycles (300
        // ticks) total 40.05, so the extra 0.01 makes the fifth cut exceed a full limb rather than
        // land exactly on it.
        limbs.damageLimb(cutAt, 2f * maxHp / CYCLES_PER_LIMB + 0.01f, true, BLEED_MULT);

        if (LimbDamageHandler.justSevered(limbs, cutAt, wasAmp)) {
            // The harvest drops only on the cycle that severs the limb, using the mechanical flag
            // taken before the cut.
            LimbDamageHandler.onLimbSevered(sl, mob, limbs, cutAt, wasPro, EntitySkills.get(mob, KenshiSkill.TOUGHNESS));
            dropHarvest(sl, cutAt, mechanical);
        }
        // The limb data is written back to the mob on every cycle, whether or not a limb was
        // severed.
        mob.setLimbs(limbs);
        sl.m_5594_(null, f_58858_, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.7f, 0.6f);
    }

    /** Drops the yield of a severed limb: meat and hide, or metal for a mechanical limb. Legs yield more. */
    private void dropHarvest(ServerLevel sl, LimbType lt, boolean mechanical) {
        // Mechanical limbs give 2 to 4 of one item and nothing else. Otherwise legs give 2 to 3 of
        // the first item and 2 of the second, while other limbs give 1 to 2 and 1.
        boolean leg = lt == LimbType.LEFT_LEG || lt == LimbType.RIGHT_LEG;
        RandomSource rng = sl.f_46441_;
        if (mechanical) {
            drop(sl, new ItemStack(Items.f_42749_, 2 + rng.m_188503_(3)));
            return;
        }
        drop(sl, new ItemStack(Items.f_42454_, (leg ? 2 : 1) + rng.m_188503_(2)));
        drop(sl, new ItemStack(Items.f_42500_, leg ? 2 : 1));
    }

    private void drop(ServerLevel sl, ItemStack stack) {
        // Items appear at the block's x/z centre, 1.1 above its base.
        ItemEntity it = new ItemEntity(sl, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.1, f_58858_.m_123343_() + 0.5, stack);
        it.m_32060_();
        sl.m_7967_(it);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The one-block render box is grown 1.3 upward, so rendering covers space above the block.
        return new AABB(f_58858_).m_82363_(0, 1.3, 0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The key is written only when a captive is set. Loading treats an absent key as empty, so
        // an empty peeler round-trips as empty.
        if (victimId != null) tag.m_128362_("Victim", victimId);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        victimId = tag.m_128403_("Victim") ? tag.m_128342_("Victim") : null;
    }
}
