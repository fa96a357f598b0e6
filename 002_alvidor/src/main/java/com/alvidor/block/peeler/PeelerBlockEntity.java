/*
 * Holds one captive by UUID, keeps it pinned, and works it over on a fixed schedule, driven by the
 * server ticker PeelerBlock installs. Every 10 game ticks the captive is looked up again and
 * snapped back to the block centre if it drifted. Every 60 ticks one worn armour piece is deleted.
 * Once no armour remains, each intact limb is damaged instead, and any limb that severs spills
 * items above the block. insert and extract come from the block's right-click handling. Only the
 * UUID is saved.
 */
package com.alvidor.block.peeler;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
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

/**
 * The peeler's state: a body placed on it is pinned in place and worked
 * over every 3s. Armour breaks first, one piece per cycle; after that
 * every remaining limb takes damage, and a severed limb drops its harvest.
 */
public class PeelerBlockEntity extends BlockEntity {

    /**
     * Sets the per-cycle limb damage to 2 × maxHp / 10 + 0.01; for a limb with max 50 that is
     * 10.01 per cycle.
     */
    private static final int CYCLES_PER_LIMB = 10;
    /**
     * 60 ticks is 3 seconds at 20 ticks per second. It is a multiple of the 10-tick pin check, so
     * work ticks always get a fresh pin first.
     */
    private static final int CYCLE_TICKS = 60;
    private static final float BLEED_MULT = 0.15f;   // bleed multiplier for peeler damage

    @Nullable private UUID victimId = null;

    public PeelerBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.PEELER.get(), pos, state);
    }

    /** The strapped body, or null. */
    @Nullable
    public LivingEntity victim() {
        // Resolved on every call. It always reads null on the client. A dead captive reads null
        // here, but victimId itself is only cleared by the pin check or extract.
        if (victimId == null || !(f_58857_ instanceof ServerLevel sl)) return null;
        Entity e = sl.m_8791_(victimId);
        return (e instanceof LivingEntity le && le.m_6084_()) ? le : null;
    }

    public void insert(LivingEntity e) {
        victimId = e.m_20148_();
        // Position lock — pin onto the block surface.
        Vec3 c = center();
        // Places the body at the block's X/Z centre, 0.2 above its base, and zeroes velocity so it
        // does not slide off.
        e.m_6021_(c.f_82479_, f_58858_.m_123342_() + 0.2, c.f_82481_);
        e.m_20256_(Vec3.f_82478_);
        // Marks the block entity dirty so the new captive's UUID gets saved.
        m_6596_();
    }

    /** Release behind the given player (or north of the block if none). */
    public void extract(@Nullable Player by) {
        LivingEntity v = victim();
        // The id is cleared even when the captive is already gone, so a stale UUID never blocks a
        // new insert.
        victimId = null;
        m_6596_();
        if (v == null) return;
        // Half a block opposite the player's look direction, i.e. just behind them. Without a
        // player, the centre of the block to the north is used.
        Vec3 out = by != null
                ? by.m_20182_().m_82549_(by.m_20154_().m_82490_(-0.5))
                : Vec3.m_82539_(f_58858_.m_122012_());
        v.m_6021_(out.f_82479_, out.f_82480_ + 0.1, out.f_82481_);
    }

    private Vec3 center() {
        return Vec3.m_82539_(f_58858_);
    }

    public void serverTick() {
        if (victimId == null || f_58857_ == null) return;
        if (!(f_58857_ instanceof ServerLevel sl)) return;
        // Pin the captive in place (cheap; only runs while strapped).
        if (f_58857_.m_46467_() % 10 == 0) {
            Entity e = sl.m_8791_(victimId);
            if (!(e instanceof LivingEntity le) || !le.m_6084_()) {
                victimId = null; m_6596_(); return;
            }
            Vec3 c = center();
            // Squared distance, so the 0.4 threshold lets the captive drift about 0.63 blocks
            // before being snapped back.
            if (le.m_20182_().m_82531_(c.f_82479_, f_58858_.m_123342_(), c.f_82481_) > 0.4) {
                le.m_6021_(c.f_82479_, f_58858_.m_123342_() + 0.2, c.f_82481_);
                le.m_20256_(Vec3.f_82478_);
            }
        }
        // Pinning runs every 10 ticks, but the body is only worked once per 60-tick cycle.
        if (f_58857_.m_46467_() % CYCLE_TICKS != 0) return;

        // Work the body: every remaining limb takes damage each cycle.
        LivingEntity body = victim();
        KenshiCharacter ch = KenshiCharacter.of(body);
        if (ch == null) return;
        LimbHealthData l = ch.limbs();
        if (l == null) return;
        // Armour first — one piece per cycle; limbs are worked only once it is gone.
        if (breakArmour(sl, body)) return;
        boolean any = false;
        for (LimbType lt : LimbType.values()) {
            // Non-limb parts and already amputated limbs are skipped. That is why wasAmp can be
            // fixed at false: every limb reaching justSevered was intact.
            if (!lt.isLimb || l.isAmputated(lt)) continue;
            any = true;
            boolean wasAmp = false;
            // Prosthetic and mechanical state are read before damage, because severing can change
            // what the limb data reports.
            boolean wasPro = l.isProsthetic(lt);
            boolean mechanical = FirstAid.isMechanicalLimb(body, lt);
            l.damageLimb(lt, (2f * l.getMaxHp(lt)) / CYCLES_PER_LIMB + 0.01f, true, BLEED_MULT);
            if (LimbDamageHandler.justSevered(l, lt, wasAmp)) {
                LimbDamageHandler.onLimbSevered(sl, body, l, lt, wasPro,
                        ch.skill(KenshiSkill.TOUGHNESS));
                dropHarvest(sl, lt, mechanical);
            }
        }
        // With every limb gone, the chest takes the same 20%-plus-0.01 share per cycle, so the
        // captive keeps being worked.
        if (!any) {
            // No limbs left — work the chest instead.
            l.damageLimb(LimbType.CHEST, (2f * l.getMaxHp(LimbType.CHEST)) / CYCLES_PER_LIMB + 0.01f, true, BLEED_MULT);
        }
        // Writes the changed limb data back to the character once per cycle, after all limbs have
        // been damaged.
        ch.saveLimbs(l);
        sl.m_5594_(null, f_58858_, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.7f, 0.6f);
    }

    /** Break one armour piece per cycle; false when bare. */
    private boolean breakArmour(ServerLevel sl, LivingEntity body) {
        for (EquipmentSlot slot : ARMOUR_ORDER) {
            ItemStack worn = body.m_6844_(slot);
            if (worn.m_41619_()) continue;
            // The piece is replaced with an empty stack and not dropped, so the armour is lost.
            body.m_8061_(slot, ItemStack.f_41583_);
            sl.m_5594_(null, f_58858_, SoundEvents.f_12018_, SoundSource.BLOCKS, 0.9f, 0.7f);
            sl.m_5594_(null, f_58858_, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.7f, 0.5f);
            return true;
        }
        return false;
    }

    private static final EquipmentSlot[] ARMOUR_ORDER = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * Mechanical limbs yield 2–4 of one item and nothing else. A flesh leg gives 2–3 of the first
     * item plus 2 of the second; a flesh arm gives 1–2 plus 1.
     */
    private void dropHarvest(ServerLevel sl, LimbType lt, boolean mechanical) {
        boolean leg = lt == LimbType.LEFT_LEG || lt == LimbType.RIGHT_LEG;
        RandomSource rng = sl.f_46441_;
        if (mechanical) {
            // Mechanical limb: metal only, never flesh.
            drop(sl, new ItemStack(Items.f_42749_, 2 + rng.m_188503_(3)));
            return;
        }
        drop(sl, new ItemStack(Items.f_42454_, (leg ? 2 : 1) + rng.m_188503_(2)));
        drop(sl, new ItemStack(Items.f_42500_, leg ? 2 : 1));
    }

    private void drop(ServerLevel sl, ItemStack stack) {
        // Spawns at the block's X/Z centre, 1.1 above its base, clear of the captive and the
        // posts. The default pickup delay applies before anyone can collect it.
        ItemEntity it = new ItemEntity(sl,
                f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.1, f_58858_.m_123343_() + 0.5, stack);
        it.m_32060_();
        sl.m_7967_(it);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Render box extended 1.3 blocks up to cover the posts and whatever the renderer draws
        // above the block.
        return new AABB(f_58858_).m_82363_(0.0, 1.3, 0.0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (victimId != null) tag.m_128362_("Victim", victimId);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A save without the key loads as no captive.
        victimId = tag.m_128403_("Victim") ? tag.m_128342_("Victim") : null;
    }
}
