package com.alvidor.entity.projectile;

import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeFx;
import com.alvidor.factions.FactionId;
import com.alvidor.network.CameraShakePacket;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The siege ball. Its impact behaviour switches on the loaded
 * {@link CatapultAmmo}:
 * <ul>
 *   <li>{@link CatapultAmmo#STONE} and {@link CatapultAmmo#DIAMOND} — splash
 *       damage to bodies and blocks, and they bounce once.</li>
 *   <li>{@link CatapultAmmo#TNT} — a blast against bodies around the impact.</li>
 *   <li>{@link CatapultAmmo#MAGMA} — block damage scaled by how fragile the
 *       block is; bodies it hits are set on fire.</li>
 *   <li>{@link CatapultAmmo#OBSIDIAN} — pierces several blocks deep.</li>
 *   <li>{@link CatapultAmmo#SHRAPNEL} — splits into shard projectiles on the
 *       way down ({@link #burst}).</li>
 * </ul>
 */
public class CatapultStoneEntity extends ThrowableItemProjectile {

    /** Stone and diamond bounce at most this many times. */
    private static final int MAX_BOUNCES = 1;
    /** Ammo ordinal, synced to clients. */
    private static final EntityDataAccessor<Byte> AMMO =
            SynchedEntityData.m_135353_(CatapultStoneEntity.class, EntityDataSerializers.f_135027_);
    private static final int SHARDS = 8;
    private static final double SHARD_SPREAD = 0.22;
    /** Airtime before a shrapnel load may burst. */
    private static final int BURST_MIN_TICKS = 8;
    private CatapultAmmo ammo = CatapultAmmo.STONE;
    private float dmgMultiplier = 1f;
    /** Extra multiplier applied to block damage only. */
    private float blockMul = 1f;
    private int bounces = 0;
    private final Set<Integer> pierced = new HashSet<>();

    public CatapultStoneEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public CatapultStoneEntity(Level level, LivingEntity shooter) {
        super(KenshiEntities.CATAPULT_STONE.get(), shooter, level);
    }
    public CatapultStoneEntity(Level level, double x, double y, double z) {
        super(KenshiEntities.CATAPULT_STONE.get(), x, y, z, level);
    }

    public void setAmmo(CatapultAmmo ammo, float dmgMultiplier, float blockMul) {
        this.blockMul = blockMul;
        setAmmo(ammo, dmgMultiplier);
    }

    /** Sets the load and its damage multiplier. */
    public void setAmmo(CatapultAmmo ammo, float dmgMultiplier) {
        this.ammo = ammo;
        this.dmgMultiplier = dmgMultiplier;
    f_19804_.m_135381_(AMMO, (byte) ammo.ordinal());
    Item it = ammo.item();
    m_37446_(new ItemStack(it != null ? it : Items.f_42594_));
    }

    public CatapultAmmo ammo() {
    return CatapultAmmo.values()[Math.min(f_19804_.m_135370_(AMMO), CatapultAmmo.values().length - 1)];
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(AMMO, (byte) 0);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    tag.m_128344_("Ammo", f_19804_.m_135370_(AMMO));
        tag.m_128350_("DmgMul", dmgMultiplier);
        tag.m_128350_("BlockMul", blockMul);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
    f_19804_.m_135381_(AMMO, tag.m_128445_("Ammo"));
        ammo = ammo();
        if (tag.m_128441_("DmgMul")) dmgMultiplier = tag.m_128457_("DmgMul");
        if (tag.m_128441_("BlockMul")) blockMul = tag.m_128457_("BlockMul");
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42594_;
    }
    @Override
    protected float m_7139_() {
        return 0.0258f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Stops once this ball has been removed during the step above, so a spent ball neither
        // bursts nor draws a trail.
        if (m_213877_()) return;
        // Shrapnel bursts once it has started falling rather than on terrain.
        if (!m_9236_().m_5776_() && ammo == CatapultAmmo.SHRAPNEL
                && f_19797_ >= BURST_MIN_TICKS // never on the way up
                && m_20184_().f_82480_ < 0) {
            // burst spends this ball, so nothing else runs for it this tick.
            burst((ServerLevel) m_9236_(), m_20184_());
            return;
        }
        // Only clients continue: the trail, smoke and flight sound below are purely visual.
        if (!m_9236_().m_5776_()) return;
        Vec3 now = m_20182_();
        Vec3 prev = new Vec3(f_19854_, f_19855_, f_19856_);
        double len = now.m_82554_(prev);
        // Client-side trail, sub-stepped along this tick's movement.
        if (len < 1.0E-3) return;
        // One particle per half block moved, at least 1 and at most TRAIL_MAX_STEPS: 1.3 blocks
        // gives ceil(2.6) = 3, 5 blocks gives 10, capped to 6.
        int steps = Math.max(1, Math.min(TRAIL_MAX_STEPS, (int) Math.ceil(len / 0.5)));
        for (int i = 1; i <= steps; i++) {
            // Starting at i = 1 skips the previous position, which was the last point drawn on the
            // tick before; the final point is the current position.
            Vec3 p = prev.m_165921_(now, (double) i / steps);
            m_9236_().m_7106_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
        }
        // Occasional smoke puffs around the ball.
        if (f_19797_ % 3 == 0)
            for (int i = 0; i < 3; i++) m_9236_().m_7106_(ParticleTypes.f_123790_,
                    now.f_82479_ + (f_19796_.m_188500_() - 0.5) * 0.24,
                    now.f_82480_ + (f_19796_.m_188500_() - 0.5) * 0.24,
                    now.f_82481_ + (f_19796_.m_188500_() - 0.5) * 0.24, 0, 0, 0);
        // Flight sound, louder the faster the ball moves.
        if (f_19797_ % 4 == 0) {
            float speed = (float) m_20184_().m_82553_();
            // Volume is speed × 0.35 clamped to 0.8–1.6: speed 1 gives 0.8, speed 4 gives 1.4,
            // anything above about 4.57 gives 1.6.
            float vol = Mth.m_14036_(speed * 0.35f, 0.8f, 1.6f);
            m_9236_().m_7785_(now.f_82479_, now.f_82480_, now.f_82481_,
                    SoundEvents.f_12517_, SoundSource.BLOCKS, vol, 0.7f + f_19796_.m_188501_() * 0.2f, false);
        }
    }

    /** Stone and diamond loads bounce. */
    private boolean canRicochet() {
        return ammo == CatapultAmmo.STONE || ammo == CatapultAmmo.DIAMOND;
    }

    /**
     * Shrapnel: splits into {@link #SHARDS} shard projectiles that keep the
     * owner and multipliers, scattered around the current velocity. Each one
     * flies and lands on its own.
     */
    private void burst(ServerLevel sl, Vec3 vel) {
        Vec3 p = m_20182_();
        // Scatter grows with speed: at speed 2, sp = 0.44, so each horizontal offset lies in ±0.44
        // and the vertical one in −0.31 to +0.13, biased downward.
        double sp = vel.m_82553_() * SHARD_SPREAD;
        for (int i = 0; i < SHARDS; i++) {
            CatapultStoneEntity shard = new CatapultStoneEntity(sl, p.f_82479_, p.f_82480_, p.f_82481_);
            // Shards keep the owner so their damage is credited to the shooter, and the same
            // damage and block multipliers.
            shard.m_5602_(m_19749_());
            shard.setAmmo(CatapultAmmo.SHARD, dmgMultiplier, blockMul);
            shard.m_20256_(vel.m_82520_((f_19796_.m_188500_() - 0.5) * 2 * sp,
                    (f_19796_.m_188500_() - 0.7) * sp,
                    (f_19796_.m_188500_() - 0.5) * 2 * sp));
            sl.m_7967_(shard);
        }
        sl.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_11993_,
                SoundSource.BLOCKS, 2f, 0.6f);
        // A second, distinct sound; burst only ever runs for shrapnel loads.
        sl.m_5594_(null, BlockPos.m_274446_(p), SoundEvents.f_12033_,
                SoundSource.BLOCKS, 1.6f, 0.7f);
        sl.m_8767_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_, p.f_82481_, 10, 0.3, 0.3, 0.3, 0.05);
        sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                Blocks.f_50652_.m_49966_()),
                p.f_82479_, p.f_82480_, p.f_82481_, 16, 0.3, 0.3, 0.3, 0.2);
        // The shrapnel ball is removed once its shards are spawned; only the shards land.
        m_146870_();
    }

    /** A shard damages the block it hit and every body close by, each once. */
    private void shardImpact(ServerLevel sl, BlockPos pos, Vec3 at) {
        // Block damage uses the full block multiplier; bodies around the landing point take 60% of
        // the shard's body damage.
        SiegeDamageData.get(sl).hit(sl, pos, ammo.blockDamage * dmgMultiplier * blockMul, m_19749_(), at);
        // Bodies within 1.3 blocks of the landing point; the pierced set keeps each one to a
        // single hit from this shard.
        for (LivingEntity e : sl.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(1.3))) {
            if (pierced.add(e.m_19879_()))
                e.m_6469_(m_269291_().m_269390_(this, m_19749_()), ammo.entityDamage * dmgMultiplier * 0.6f);
        }
        sl.m_5594_(null, pos, SoundEvents.f_12446_, SoundSource.BLOCKS, 0.8f, 0.8f + f_19796_.m_188501_() * 0.4f);
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // Client copies leave impacts and removal to the server; all damage happens on the server.
        if (!(m_9236_() instanceof ServerLevel sl)) return;
        // Shard fragments deal their damage where they land and are spent.
        if (ammo == CatapultAmmo.SHARD) {
            shardImpact(sl, hit.m_82425_(), hit.m_82450_());
            m_146870_();
            return;
        }
        // Stone and diamond bounce before the final impact.
        if (canRicochet() && bounces < MAX_BOUNCES) {
            // Splash runs before bounces is incremented, so the bounce hit uses falloff 1 and the
            // final impact 1/2.
            stoneImpact(sl, hit.m_82425_());
            bounces++;
            Direction face = hit.m_82434_();
            Vec3 n = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            Vec3 vel = m_20184_();
            // Reflect across the face normal, so the ball goes up off flat
            // ground instead of back into it, and lose most of the energy.
            Vec3 reflected = vel.m_82546_(n.m_82490_(2 * vel.m_82526_(n))).m_82490_(0.15);
            // Nudge it clear along the normal so it can't immediately re-hit
            // the same face.
            reflected = reflected.m_82549_(n.m_82490_(0.05));
            // Keeps the direction but never lets the bounce be slower than 0.08.
            if (reflected.m_82553_() < 0.08) reflected = reflected.m_82541_().m_82490_(0.08);
            m_20256_(reflected);
            // Moves the ball 0.08 off the face as well, so the next step starts outside the block.
            m_146884_(m_20182_().m_82549_(n.m_82490_(0.08)));
            return;
        }
        // Base handling runs first; the load-specific damage follows.
        super.m_8060_(hit);
        Vec3 vec = hit.m_82450_();
        // Extra impact effect for the special loads.
        if (ammo == CatapultAmmo.TNT || ammo == CatapultAmmo.MAGMA || ammo == CatapultAmmo.OBSIDIAN) {
            // Stone-type loads are left out because stoneImpact plays its own SiegeFx.impact with
            // part 0; adding one here would play it twice.
            byte part = switch (ammo) {
                case TNT -> 3;
                case MAGMA -> 2;
                default -> 0;
            };
            SiegeFx.impact(sl, vec, part);
        }
        switch (ammo) {
            // TNT centres on the exact hit point; the other loads work from the struck block.
            case TNT     -> tntImpact(sl, hit.m_82450_());
            case MAGMA   -> magmaImpact(sl, hit.m_82425_());
            case OBSIDIAN -> piercingImpact(sl, hit);
            default      -> stoneImpact(sl, hit.m_82425_());
        }
        // A final block impact always removes the ball, whatever the load.
        m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
    if (!(m_9236_() instanceof ServerLevel sl)) return;
        // TNT detonates on whatever it touches.
    if (ammo == CatapultAmmo.TNT) {
            // Centred on the struck body's position rather than the ball's.
            tntImpact(sl, hit.m_82443_().m_20182_());
            m_146870_();
            return;
        }
        if (ammo == CatapultAmmo.SHARD) {
            // A shard hits a body once and is spent.
        if (pierced.add(hit.m_82443_().m_19879_()))
                hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()),
                        ammo.entityDamage * dmgMultiplier);
            m_146870_();
            return;
        }
        // Each body is hit at most once per ball, even while the ball keeps
        // passing through it.
    if (pierced.add(hit.m_82443_().m_19879_())) {
            // The ball is not removed here, so it keeps flying; the pierced set is what stops
            // repeat damage.
            hit.m_82443_().m_6469_(m_269291_().m_269390_(this, m_19749_()),
                    ammo.entityDamage * dmgMultiplier);
            // Magma sets the target on fire.
        if (ammo == CatapultAmmo.MAGMA) hit.m_82443_().m_20254_(4);
        }
    }

    private void stoneImpact(ServerLevel sl, BlockPos center) {
        SiegeDamageData siege = SiegeDamageData.get(sl);
        // Splash thins with each bounce already taken.
        float falloff = 1f / (1 + bounces);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul * falloff;
        // Null when the owner is not a KenshiMobBase; then no body counts as the owner's faction.
        FactionId ownerFaction = m_19749_() instanceof KenshiMobBase kb ? kb.getFactionId() : null;
        List<LivingEntity> bodies = sl.m_45976_(LivingEntity.class,
        new AABB(center).m_82400_(3.5));
        boolean hitFoe = false;
    Vec3 c = Vec3.m_82512_(center);
        for (LivingEntity e : bodies) {
            double dist = e.m_20182_().m_82554_(c);
        if (dist > 3.5) continue;
            // Splash thins with distance from the centre.
            float bodyFalloff = (float) Math.max(0.25, 1.0 - dist / 3.5);
        // Damage is dealt before the faction check, so the owner's faction members in range are
        // hurt too.
        e.m_6469_(m_269291_().m_269390_(this, m_19749_()),
                    ammo.entityDamage * dmgMultiplier * falloff * bodyFalloff);
            // Members of the owner's own faction don't count as foes.
            if (!(e instanceof KenshiMobBase km && ownerFaction != null && km.getFactionId() == ownerFaction)) {
                hitFoe = true;
            }
        }
        // Inside a city, everything at or below its flat floor counts as
        // ground; elsewhere SiegeDamageData decides.
    CitySites.City city = Territories.cityAt(
            sl, center.m_123341_(), center.m_123343_());
    int cityFloor = city != null ? city.flatY() : Integer.MIN_VALUE;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // r = 3 scans a 7×7×7 cube; the distance check keeps the sphere of radius BLAST_R.
        int r = (int) Math.ceil(BLAST_R);
        for (int x = -r; x <= r; x++)
        for (int y = -r; y <= r; y++)
        for (int z = -r; z <= r; z++) {
            double dist = Math.sqrt(x * x + y * y + z * z);
        if (dist > BLAST_R) continue;
            mp.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
            // The centre block takes the full share; at distance 3, 1 − 3/3.5 ≈ 0.14 is raised to
            // the 0.2 floor.
            float bf = (float) Math.max(0.2, 1.0 - dist / 3.5);
            var st = sl.m_8055_(mp);
            // Air takes no siege damage.
            if (st.m_60795_()) continue;
            float d = dmg;
            // Ground resists most of the splash.
            if (city != null ? mp.m_123342_() <= cityFloor
                             : SiegeDamageData.isGround(st)) d *= GROUND_RESIST;
            siege.hit(sl, mp.m_7949_(), d * bf, m_19749_(), Vec3.m_82512_(center));
        }
        // Engines get the splash before the ground reduction, scaled only by their own distance.
        damageEnginesNear(sl, center, dmg);
        SiegeFx.impact(sl, Vec3.m_82512_(center), (byte) 0);
        shake(sl, center);
    }

    /** Block splash radius of a stone impact. */
    private static final double BLAST_R = 3.0;
    /** Fraction of the splash that ground blocks take. */
    private static final float GROUND_RESIST = 0.03f;
    private void damageEnginesNear(ServerLevel sl, BlockPos center, float dmg) {
        AABB box = new AABB(center).m_82400_(4.0);
        for (SiegeEngineBlockEntity cat :
                SiegeEngines.within(sl, box)) {
            double d = Math.sqrt(cat.distanceToSqr(Vec3.m_82512_(center)));
            // Distance 0 gives 1, 2 gives 0.6, and from 3.25 out it stays at the 0.35 floor.
            float f = (float) Math.max(0.35, 1.0 - d / 5.0);
            cat.hurt(m_269291_().m_269390_(this, m_19749_()), dmg * f);
        }
    }

    private void piercingImpact(ServerLevel sl, BlockHitResult hit) {
        // Full damage to four blocks in a row along the flight direction.
    SiegeDamageData siege = SiegeDamageData.get(sl);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul;
        Vec3 dir = m_20184_().m_82541_();
        BlockPos pos = hit.m_82425_();
        // Each step moves one block length from a block centre; a unit vector always has a
        // component of at least 0.577, so every step lands in a new block. All four blocks take
        // the same damage.
        for (int i = 0; i < 4; i++) {
            siege.hit(sl, pos, dmg, m_19749_());
        pos = BlockPos.m_274446_(Vec3.m_82512_(pos).m_82549_(dir));
        }
        shake(sl, hit.m_82425_());
    }

    /** Full damage to the impact block and half to each neighbour, scaled by
     *  how fragile each block is. */
    private void magmaImpact(ServerLevel sl, BlockPos center) {
    SiegeDamageData siege = SiegeDamageData.get(sl);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul;
        hitScaledByFragility(sl, siege, center, dmg);
        // Six neighbours at half damage: up to 1 + 6 × 0.5 = 4 times the base in total.
        for (Direction d : Direction.values()) {
        hitScaledByFragility(sl, siege, center.m_121945_(d), dmg * 0.5f);
        }
        shake(sl, center);
    }

    /** Fragile blocks take the full blow; everything else only a token
     *  amount. */
    private void hitScaledByFragility(ServerLevel sl, SiegeDamageData siege,
                                      BlockPos pos, float baseDmg) {
    var state = sl.m_8055_(pos);
        if (state.m_60795_()) return;
        // 50 base damage gives 50 to a fragile block and 6 to anything else.
        float mult = isFragile(state) ? 1.0f : 0.12f;
        siege.hit(sl, pos, baseDmg * mult, m_19749_());
    }

    /** Blocks that take full damage from a magma load. */
    private static boolean isFragile(BlockState state) {
            return state.m_204336_(BlockTags.f_13090_)
                    || state.m_204336_(BlockTags.f_13106_)
                    || state.m_204336_(BlockTags.f_13098_)
                    || state.m_204336_(BlockTags.f_13095_)
                    || state.m_204336_(BlockTags.f_13102_)
                    || state.m_204336_(BlockTags.f_13097_)
                    || state.m_204336_(BlockTags.f_13096_)
                    || state.m_204336_(BlockTags.f_13089_)
                    || state.m_204336_(BlockTags.f_13035_);
    }

    /** Blast against bodies with linear falloff; no block damage. */
    private void tntImpact(ServerLevel sl, Vec3 center) {
        float radius = 4.5f;
        // Distance 0 takes 16 × the multiplier, halfway out (2.25) takes 8 ×, and every body in
        // range takes at least 1.
        float peak = 16.0f * dmgMultiplier;
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                            center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
    for (LivingEntity e : sl.m_45976_(LivingEntity.class, box)) {
            double dist = e.m_20182_().m_82554_(center);
        if (dist > radius) continue;
            float falloff = 1.0f - (float) (dist / radius);
        e.m_6469_(m_269291_().m_269390_(this, m_19749_()), Math.max(1.0f, peak * falloff));
        }
        sl.m_8767_(ParticleTypes.f_123813_,
        center.f_82479_, center.f_82480_, center.f_82481_, 4, 0.6, 0.4, 0.6, 0.0);
        sl.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
        30, 1.2, 0.7, 1.2, 0.05);
        sl.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_,
        SoundSource.BLOCKS, 1.4f, 0.9f);
    CameraShakePacket.sendAround(sl, center.f_82479_, center.f_82480_, center.f_82481_, 32.0, 1.0f);
    }

    /** Camera shake around an impact, scaled by the damage multiplier. */
    private void shake(ServerLevel sl, BlockPos pos) {
        CameraShakePacket.sendAround(sl,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                SHAKE_RADIUS, SHAKE_PEAK * Math.min(1.5f, dmgMultiplier));
    }

    private static final double SHAKE_RADIUS = 24.0;
    private static final float SHAKE_PEAK = 0.9f;

    /** Most trail particles drawn per tick, however far the ball moved. */
    private static final int TRAIL_MAX_STEPS = 6;
}
