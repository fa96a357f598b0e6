package com.alvidor.entity.projectile;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A catapult projectile whose {@link CatapultAmmo} decides the impact effect and the
 * rendered item.  Block breaking runs through the
 * progressive {@link SiegeDamageData} pipeline so fortifications crack rather than vaporize.
 *
 * The stone also doubles as a troop carrier: when armed with
 * {@link #markAsTroopCarrier()} the payload is the mob riding it,
 * and a block impact unseats and deposits that mob instead of
 * hurting anyone.
 */
public class CatapultStoneEntity extends ThrowableItemProjectile {

    /** Maximum bounce count for stone and diamond shots.  One ricochet off terrain/walls, then it drops. */
    private static final int MAX_BOUNCES = 1;

    /**
     * Stone is the default ammo, so a round fired without setAmmo ricochets and uses stone damage.
     */
    private CatapultAmmo ammo = CatapultAmmo.STONE;
    /**
     * Scales block damage, entity damage and the impact camera shake, though the shake is capped
     * at 1.5x.
     */
    private float dmgMultiplier = 1.0F;
    /** Scales block damage alone (the engine's round sturdiness). */
    private float blockMul = 1f;
    /** Number of times this round has already ricocheted. */
    private int bounces = 0;
    /** Entities this round already damaged, so no target is hit twice. */
    private final Set<Integer> pierced = new HashSet<>();
    /** Carrier mode: this round carries a mob, not death.  See class doc. */
    private boolean troopCarrier = false;
    /** Cap on flight-trail particles spawned per tick. */
    private static final int TRAIL_MAX_STEPS = 6;
    /** Radius of the stone/diamond block-breach sphere. */
    private static final double BLAST_R = 3.0;
    /** Impact camera shake radius. */
    private static final double SHAKE_RADIUS = 24.0;
    /**
     * Peak shake before scaling; boom sends SHAKE_PEAK * min(1.5, dmgMultiplier), so at most 0.9 *
     * 1.5 = 1.35.
     */
    private static final float SHAKE_PEAK = 0.9F;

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

    /** Switch the shot type and swap the rendered item so the flight reads at a glance. */
    public void setAmmo(CatapultAmmo ammo, float dmgMultiplier) {
        this.ammo = ammo;
        this.dmgMultiplier = dmgMultiplier;
        // Replaces the default item from m_7881_ so the rendered item always matches the current
        // ammo.
        this.m_37446_(new ItemStack(ammo.item()));
    }

    /**
     * Mark this round as payload-carrying: a mob is riding it,
     * and its block impact must deposit that mob instead of hurting anyone.  A one-way switch.
     */
    public void markAsTroopCarrier() {
        // Nothing clears this flag. Once it is set, a block hit goes to deliverCargo and entity
        // hits do nothing.
        this.troopCarrier = true;
    }

    public CatapultAmmo ammo() {
        return ammo;
    }

    // ---- Tuning ----

    /** Default flight item until {@link #setAmmo} swaps it. */
    @Override
    protected Item m_7881_() {
        return Items.f_42594_;
    }

    /** Slightly lower gravity than the default throwable. */
    @Override
    protected float m_7139_() {
        return 0.0258F;
    }

    // ---- Flight ----

    @Override
    public void m_8119_() {
        // Movement and collision run first and may remove the round, hence the check below.
        super.m_8119_();
        if (this.m_213877_()) return;   // removed this tick; nothing to draw
        if (!this.m_9236_().m_5776_()) return;   // client-only

        // Flight trail: particles spaced along the segment travelled this tick, so fast rounds
        // still leave a continuous smear.
        Vec3 now = this.m_20182_();
        // Last tick's position; the trail covers the segment from there to now.
        Vec3 prev = new Vec3(this.f_19854_, this.f_19855_, this.f_19856_);
        double len = now.m_82554_(prev);
        if (len < 0.001) return;   // sub-visible step; skip to avoid a zero-length loop.
        // One particle per half block travelled, clamped to 1..6. A 1.2 block step gives ceil(2.4)
        // = 3; a 5 block step would give 10 but is capped at 6.
        int steps = Math.max(1, Math.min(TRAIL_MAX_STEPS, (int) Math.ceil(len / 0.5)));
        for (int i = 1; i <= steps; i++) {
            // i starts at 1, so the last particle lands exactly on now and prev, drawn last tick,
            // is not repeated.
            Vec3 p = prev.m_165921_(now, (double) i / steps);
            this.m_9236_().m_7106_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
        }
        if (this.f_19797_ % 3 == 0) {
            // Soft trailing smoke puff every third tick.
            for (int i = 0; i < 3; i++) {
                this.m_9236_().m_7106_(ParticleTypes.f_123790_,
                        now.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.24,
                        now.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.24,
                        now.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.24,
                        0.0, 0.0, 0.0);
            }
        }
        if (this.f_19797_ % 4 == 0) {
            // Whoosh every fourth tick; faster shots sound louder.
            float speed = (float) this.m_20184_().m_82553_();
            // Volume is speed * 0.35 clamped to 0.8..1.6. A speed of 3 gives 1.05; anything under
            // about 2.29 stays at 0.8.
            float vol = Mth.m_14036_(speed * 0.35F, 0.8F, 1.6F);
            this.m_9236_().m_7785_(now.f_82479_, now.f_82480_, now.f_82481_,
                    SoundEvents.f_12517_, SoundSource.BLOCKS,
                    vol, 0.7F + this.f_19796_.m_188501_() * 0.2F, false);
        }
    }

    // ---- Bounce: only STONE and DIAMOND ricochet; other ammo dies on first impact ----

    /** Whether this ammo is allowed to ricochet off the ground. */
    private boolean canRicochet() {
        // Every other ammo applies its own effect on the first block hit and is removed.
        return ammo == CatapultAmmo.STONE || ammo == CatapultAmmo.DIAMOND;
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // Client copies leave impacts and removal to the server; all impact effects happen server-side.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;

        // A carrier round drops its passenger instead of applying any ammo effect.
        if (troopCarrier) {
            // Checked before the ricochet branch, so a carrier never bounces or breaches blocks.
            deliverCargo();
            return;
        }

        // Bounce-eligible path: stone and diamond hit, then ricochet once off the struck face.
        if (canRicochet() && bounces < MAX_BOUNCES) {
            // Runs before bounces++, so this first hit gets bounceFalloff 1/(1+0) = 1 and the
            // later final hit gets 1/2.
            stoneImpact(serverLevel, hit.m_82425_());
            bounces++;
            Direction face = hit.m_82434_();
            Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
            Vec3 vel = this.m_20184_();
            // Reflect the velocity about the face normal: v - 2(v·n)n. Falling at (1,-2,0) onto an
            // upward face gives (1,2,0); after the 0.15 scale and the outward push that becomes
            // (0.15,0.35,0).
            Vec3 reflected = vel.m_82546_(normal.m_82490_(2.0 * vel.m_82526_(normal)));
            // Bleed most of the KE on the bounce so it "plops" rather than carom.
            reflected = reflected.m_82490_(0.15);
            // Push it outward to clear the face.
            reflected = reflected.m_82549_(normal.m_82490_(0.05));
            // Minimum speed of 0.08, so a slow or glancing hit still leaves the face instead of
            // re-colliding straight away.
            if (reflected.m_82553_() < 0.08) reflected = reflected.m_82541_().m_82490_(0.08);
            this.m_20256_(reflected);
            // Nudge the position off the face as well.
            this.m_146884_(this.m_20182_().m_82549_(normal.m_82490_(0.08)));
            serverLevel.m_5594_(null, hit.m_82425_(), SoundEvents.f_12446_, SoundSource.BLOCKS, 1.0F, 1.3F);
            serverLevel.m_8767_(ParticleTypes.f_123797_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_,
                    hit.m_82450_().f_82481_, 16, 0.2, 0.1, 0.2, 0.12);
            // A small puff at the bounce point.
            serverLevel.m_8767_(ParticleTypes.f_123759_, hit.m_82450_().f_82479_, hit.m_82450_().f_82480_,
                    hit.m_82450_().f_82481_, 6, 0.15, 0.05, 0.15, 0.03);
            // The round is neither removed nor passed to super here, so it keeps flying.
            return;
        }

        // Second impact (or non-ricochet ammo): apply ammo effect and die.
        super.m_8060_(hit);

        switch (ammo) {
            case TNT -> tntImpact(serverLevel, hit.m_82450_());
            case OBSIDIAN -> piercingImpact(serverLevel, hit);
            case MAGMA -> magmaImpact(serverLevel, hit.m_82425_());
            // STONE and DIAMOND land here after their one bounce, taking a second stoneImpact at
            // half strength.
            default -> stoneImpact(serverLevel, hit.m_82425_());   // bounced, second hit → splash
        }
        this.m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) return;

        // A carrier round deals no damage to entities it passes.
        if (troopCarrier) return;

        // TNT still bursts into a full ammo-specific blast.
        if (ammo == CatapultAmmo.TNT) {
            // The blast is centred on the struck entity, not on the round.
            tntImpact(serverLevel, hit.m_82443_().m_20182_());
            this.m_146870_();
            return;
        }

        // Other rounds keep flying through every fresh target — but never hit one entity twice.
        if (pierced.add(hit.m_82443_().m_19879_())) {
            // Direct hits use no bounce falloff.
            hit.m_82443_().m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()),
                    ammo.entityDamage * dmgMultiplier);
            // Magma rounds set the struck target on fire.
            if (ammo == CatapultAmmo.MAGMA) {
                hit.m_82443_().m_20254_(4);
            }
        }
    }

    /**
     * The transporter round has reached its drop: unseat the passenger and hand it the
     * remaining momentum, then remove the round.
     */
    private void deliverCargo() {
        if (this.m_146895_() instanceof KenshiMobBase troop) {
            troop.m_8127_();
            // The dropped troop keeps a fifth of the round's velocity.
            troop.m_20256_(this.m_20184_().m_82490_(0.2));
            // Clears accumulated fall distance so the flight height is not counted as a fall.
            troop.f_19789_ = 0.0F;
            troop.markThrown(20);
        }
        this.m_146870_();
    }

    // ---- STONE: heavy hit + SMALL 2-3-block splash rupture (no wall-clear) ----

    /**
     * Stone/diamond payoff: hit nearby entities, then a small block-breach splash of ~{@link #BLAST_R}.
     * A catapult stone ruptures the surface struck — it does NOT tunnel a wall-sized crater.
     */
    private void stoneImpact(ServerLevel serverLevel, BlockPos center) {
        var siege = com.alvidor.territory.SiegeDamageData.get(serverLevel);
        // 1.0 on the first impact, 0.5 on the impact after one bounce.
        float bounceFalloff = 1.0F / (1 + bounces);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul * bounceFalloff;

        // Null when the shooter is not a KenshiMobBase; then every entity struck counts as a foe.
        FactionId ownerFaction = this.m_19749_() instanceof KenshiMobBase kb ? kb.getFactionId() : null;
        boolean hitFoe = false;
        Vec3 c = Vec3.m_82512_(center);
        // The box is the struck block inflated by 3.5; the distance check below trims it to a
        // sphere around the block centre.
        for (LivingEntity e : serverLevel.m_45976_(LivingEntity.class, new AABB(center).m_82400_(3.5))) {
            double dist = e.m_20182_().m_82554_(c);
            if (dist > 3.5) continue;
            // Linear falloff with a floor of 0.25: 1.0 at the centre, 0.5 at 1.75 blocks, and 0.25
            // from 2.625 to 3.5 blocks.
            float falloff = (float) Math.max(0.25, 1.0 - dist / 3.5);
            // Same-faction entities are still damaged; faction only decides hitFoe.
            e.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()),
                    ammo.entityDamage * dmgMultiplier * bounceFalloff * falloff);
            // Compute hitfoe while we have the loop — anything not same-faction counts.
            if (e instanceof KenshiMobBase ke && ownerFaction != null && ke.getFactionId() == ownerFaction) continue;
            hitFoe = true;
        }
        // Small block-breach splash — a sphere of BLAST_R.
        // Falloff softens the outer ring so the rupture reads as a dent, not a hole.
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // r is 3, so the loop scans a 7x7x7 cube and keeps positions within 3 blocks.
        int r = (int) Math.ceil(BLAST_R);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dist > BLAST_R) continue;
                    mp.m_122178_(center.m_123341_() + dx, center.m_123342_() + dy, center.m_123343_() + dz);
                    // Falloff divides by 3.5, not BLAST_R. It gives 1.0 at the centre, about 0.71
                    // at 1 block and 0.43 at 2, and is floored to 0.2 at the 3-block shell.
                    float falloff = (float) Math.max(0.2, 1.0 - dist / 3.5);
                    // Every position in the sphere is passed on, air included; the magma path
                    // skips air.
                    siege.hit(serverLevel, mp.m_7949_(), dmg * falloff);
                }
        // Parked engines nearby take splash damage too.
        damageEnginesNear(serverLevel, center, dmg);
        boom(serverLevel, center, 0.8F, 1.4F);

        // Fire-control feedback: the shot counts as useful if it hit a foe or landed inside a city.
        boolean inCity = false;
        CitySites.City city = Territories.cityAt(serverLevel, center.m_123341_(), center.m_123343_());
        if (city != null) {
            // The city layout is rebuilt from the city and the world seed.
            CityPlan plan = CityPlan.of(city, serverLevel.m_7328_());
            inCity = plan.zoneAt(center.m_123341_(), center.m_123343_()) != CityPlan.Zone.OUT;
        }
        // Reported on every stone impact, including the first hit before a bounce.
        com.alvidor.entity.siege.SiegeFireControl.reportImpact(serverLevel, this.m_19749_(),
                hitFoe || inCity, center);
    }

    /** Splash damage for parked engines — falloff softens the outer ring of the blast.
     *  Uses a hardcoded {@code 4.0} AABB box + {@code 5.0} distance threshold rather than reading
     *  {@link #BLAST_R}, so engines parked just outside the block-breach blast still catch chip damage. */
    private static void damageEnginesNear(ServerLevel serverLevel, BlockPos center, float dmg) {
        // Engines within 4 blocks of the block box take damage. Falloff is floored at 0.35: 1.0 at
        // the centre, 0.5 at 2.5 blocks, 0.35 from 3.25 blocks on.
        AABB box = new AABB(center).m_82400_(4.0);
        for (com.alvidor.entity.siege.CatapultEntity cat : serverLevel.m_6443_(
                com.alvidor.entity.siege.CatapultEntity.class, box, Entity::m_6084_)) {
            double d = Math.sqrt(cat.m_20238_(Vec3.m_82512_(center)));
            float falloff = (float) Math.max(0.35, 1.0 - d / 5.0);
            // This damage source carries no shooter.
            cat.m_6469_(serverLevel.m_269111_().m_269264_(), dmg * falloff);
        }
    }

    // ---- OBSIDIAN: piercing round — punches through 4 blocks in a line, then dies ----

    private void piercingImpact(ServerLevel serverLevel, BlockHitResult hit) {
        var siege = com.alvidor.territory.SiegeDamageData.get(serverLevel);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul;
        // Each unit step from a block centre moves at least 0.577 along some axis, so with a
        // non-zero velocity the four positions are always distinct.
        Vec3 dir = this.m_20184_().m_82541_();
        BlockPos pos = hit.m_82425_();
        // Damage a 4-block line through whatever it hit, following the round's travel direction.
        for (int i = 0; i < 4; i++) {
            // Every block in the line, air included, takes full damage with no falloff.
            siege.hit(serverLevel, pos, dmg);
            pos = BlockPos.m_274446_(Vec3.m_82512_(pos).m_82549_(dir));
        }
        boom(serverLevel, hit.m_82425_(), 0.9F, 0.9F);
    }

    // ---- MAGMA: struck block plus its six neighbours, brittle blocks hit hardest ----

    /**
     * Magma payoff: damage the struck block at full strength and its six neighbours at half,
     * with tough blocks taking only a fraction of that.
     */
    private void magmaImpact(ServerLevel serverLevel, BlockPos center) {
        var siege = com.alvidor.territory.SiegeDamageData.get(serverLevel);
        float dmg = ammo.blockDamage * dmgMultiplier * blockMul;
        // The struck block and its neighbors, scaled by fragility.
        hitScaledByFragility(serverLevel, siege, center, dmg);
        for (Direction d : Direction.values()) {
            // Neighbours take half damage; a tough neighbour ends up with 0.5 * 0.12 = 0.06 of the
            // base.
            hitScaledByFragility(serverLevel, siege, center.m_121945_(d), dmg * 0.5F);
        }
        boom(serverLevel, center, 0.7F, 0.8F);
    }

    /** {@link SiegeDamageData#hit} with damage cut for tough blocks; air is skipped. */
    private static void hitScaledByFragility(ServerLevel serverLevel,
                                             com.alvidor.territory.SiegeDamageData siege,
                                             BlockPos pos, float baseDmg) {
        BlockState state = serverLevel.m_8055_(pos);
        if (state.m_60795_()) return;
        float mult = isFragile(state) ? 1.0F : 0.12F;     // brittle blocks take full damage, tough ones a fraction
        siege.hit(serverLevel, pos, baseDmg * mult);
    }

    /** Whether a block is brittle enough to take full magma damage. */
    private static boolean isFragile(BlockState state) {
        return state.m_204336_(net.minecraft.tags.BlockTags.f_13090_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13106_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13098_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13095_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13102_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13097_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13096_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13089_)
            || state.m_204336_(net.minecraft.tags.BlockTags.f_13035_);
    }

    // ---- TNT round: radius damage + loud effects ----

    /** TNT payoff: radius damage + massive visual/audio to read as a bomb. */
    private void tntImpact(ServerLevel serverLevel, Vec3 center) {
        // Entity damage within 4.5 blocks, falling off linearly with distance.
        float radius = 4.5F;
        // TNT ignores the ammo's damage values and never damages blocks; only living entities are
        // hurt.
        float peak = 16.0F * dmgMultiplier;
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);
        for (LivingEntity e : serverLevel.m_45976_(LivingEntity.class, box)) {
            double dist = e.m_20182_().m_82554_(center);
            if (dist > radius) continue;
            float falloff = 1.0F - (float) (dist / radius);
            // Everyone in range takes at least 1 damage. At 2.25 blocks the damage is 8 *
            // dmgMultiplier; at the edge it drops to the floor of 1.
            e.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()),
                    Math.max(1.0F, peak * falloff));
        }
        // TNT visual burst.
        serverLevel.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_,
                4, 0.6, 0.4, 0.6, 0.0);
        serverLevel.m_8767_(ParticleTypes.f_123755_, center.f_82479_, center.f_82480_, center.f_82481_,
                30, 1.2, 0.7, 1.2, 0.05);
        // TNT explosion sound.
        serverLevel.m_5594_(null, BlockPos.m_274446_(center), net.minecraft.sounds.SoundEvents.f_11913_,
                SoundSource.BLOCKS, 1.4F, 0.9F);
        // Whole-area rumble: a TNT round is exactly what makes the camera shake.
        com.alvidor.network.CameraShakePacket.sendAround(serverLevel, center.f_82479_,
                center.f_82480_, center.f_82481_, 32.0, 1.0F);
    }

    // ---- shared visual payoff ----

    /**
     * The shared impact payoff: explosion sounds, smoke and dust particles, block debris
     * and a camera shake around the hit point.
     */
    private void boom(ServerLevel serverLevel, BlockPos pos, float volume, float pitch) {
        serverLevel.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.BLOCKS, volume, pitch);
        serverLevel.m_5594_(null, pos, SoundEvents.f_12442_, SoundSource.BLOCKS, volume * 0.7F, 0.9F);
        // Effects are centred on the block, not on its corner.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.5;
        double z = pos.m_123343_() + 0.5;
        // Core burst just above the hit point.
        serverLevel.m_8767_(ParticleTypes.f_123813_, x, y + 0.4, z, 3, 0.5, 0.3, 0.5, 0.0);
        // Wide spread + low speed so the cloud opens outward instead of puffing once.
        serverLevel.m_8767_(ParticleTypes.f_123755_, x, y, z, 26, 0.9, 0.5, 0.9, 0.035);
        serverLevel.m_8767_(ParticleTypes.f_123759_, x, y, z, 18, 0.8, 0.4, 0.8, 0.05);
        // Slow smoke spread above the impact.
        serverLevel.m_8767_(ParticleTypes.f_123790_, x, y + 1.0, z, 24, 1.2, 0.8, 1.2, 0.01);
        // Block-break burst scatters the struck surface as trailing debris.
        BlockState hitState = serverLevel.m_8055_(pos);
        // The block may already be air after the hit, in which case no debris burst is shown.
        if (!hitState.m_60795_()) {
            serverLevel.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, hitState), x, y, z,
                    36, 0.5, 0.5, 0.5, 0.35);
        }
        // Impact punch — scales with the damage multiplier, capped at 1.5x.
        com.alvidor.network.CameraShakePacket.sendAround(serverLevel, x, y, z,
                SHAKE_RADIUS, SHAKE_PEAK * Math.min(1.5F, dmgMultiplier));
    }
}
