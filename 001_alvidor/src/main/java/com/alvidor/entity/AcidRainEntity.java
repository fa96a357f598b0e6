/*
 * Implements a server-side acid rain cloud that is tied to one player, follows them and damages
 * exposed targets beneath it. A static spawn method places it above its owner, and each server
 * tick then checks the owner, biome and lifetime, moves to the owner, emits falling particles and
 * applies blunt damage every 20 ticks. The owner UUID links the cloud to its player across ticks
 * and saves, and isFollowing lets other code ask whether a player already has one.
 */
package com.alvidor.entity;

import com.alvidor.combat.EnvironmentalDamage;
import com.alvidor.combat.FirstAid;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.NetworkHooks;

public class AcidRainEntity extends Entity {

    /**
     * Height above the owner's feet where the cloud sits; the particles fall through this same
     * vertical band.
     */
    private static final double RAIN_HEIGHT = 18.0;
    /**
     * Offsets run from minus to plus this value on x and z, so the rain and damage area is 64
     * blocks across.
     */
    private static final double HALF_SPAN = 32.0; // 64×64 footprint
    /**
     * Applied in one hit every 20 ticks rather than spread across each tick.
     */
    private static final float DPS = 3.0f;
    private static final ResourceKey<Biome> DEADLANDS_KEY =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("alvidor", "deadlands"));
    private static final ResourceKey<Biome> HOWLER_MAZE_KEY =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("alvidor", "howler_maze"));
    private static final ResourceKey<Biome> BURNING_FOREST_KEY =
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("alvidor", "burning_forest"));

    private UUID ownerId;
    private int maxLifeTicks = -1; // -1 = infinite
    private int lifeTick = 0;
    private int damageTick = 0;
    /**
     * Forced rain keeps following its owner outside the three rain biomes.
     */
    private boolean forced = false;

    public AcidRainEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public static AcidRainEntity spawn(Level level, ServerPlayer owner, int maxLifeTicks) {
        return spawn(level, owner, maxLifeTicks, false);
    }

    /**
     * The level must be a ServerLevel, because it is cast for adding the entity.
     */
    public static AcidRainEntity spawn(Level level, ServerPlayer owner, int maxLifeTicks, boolean forced) {
        AcidRainEntity e = new AcidRainEntity(KenshiEntities.ACID_RAIN.get(), level);
        e.ownerId = owner.m_20148_();
        e.maxLifeTicks = maxLifeTicks; // -1 = no expiry
        e.forced = forced;
        e.m_6034_(owner.m_20185_(), owner.m_20186_() + RAIN_HEIGHT, owner.m_20189_());
        ((ServerLevel) level).m_7967_(e);
        return e;
    }

    public static boolean isFollowing(ServerPlayer player) {
        // The search box is the player's own box grown 28 blocks up and down only, which reaches
        // the cloud at 18 above; it is true if any cloud in that column has this player's UUID.
        for (AcidRainEntity e : player.m_9236_().m_45976_(AcidRainEntity.class,
                player.m_20191_().m_82377_(0, 28, 0))) {
            if (player.m_20148_().equals(e.ownerId)) return true;
        }
        return false;
    }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only on the server, which the ServerLevel cast depends on.
        if (m_9236_().f_46443_) return;
        ServerLevel sl = (ServerLevel) m_9236_();
        ServerPlayer owner = ownerId != null ? sl.m_7654_().m_6846_().m_11259_(ownerId) : null;
        // An owner who is missing, dead or in another level removes the cloud at once.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != sl) { m_146870_(); return; }
        // Despawn if player left rain biome — unless forced
        if (!forced && !inRainBiome(sl, owner)) { m_146870_(); return; }
        lifeTick++;
        // The count rises before the test, so with maxLifeTicks 100 the cloud is removed on the
        // 101st counted tick, and with 0 on the first.
        if (maxLifeTicks >= 0 && lifeTick > maxLifeTicks) { m_146870_(); return; }

        // Follow player
        m_6034_(owner.m_20185_(), owner.m_20186_() + RAIN_HEIGHT, owner.m_20189_());

        // 25 falling particles per tick over 64×64 footprint
        spawnFallingDrops(sl, owner);

        // Damage once per second to anything exposed to the sky, skipping hives
        damageTick++;
        // A counter that reaches 20 resets to 0, so damage lands on every 20th tick the cloud
        // survives.
        if (damageTick >= 20) {
            damageTick = 0;
            applyDamage(sl, owner);
        }
    }

    private static boolean inRainBiome(ServerLevel level, ServerPlayer player) {
        BlockPos pos = player.m_20183_();
        // The biome at the player's block position must match one of the three keys.
        return level.m_204166_(pos).m_203565_(DEADLANDS_KEY)
                || level.m_204166_(pos).m_203565_(HOWLER_MAZE_KEY)
                || level.m_204166_(pos).m_203565_(BURNING_FOREST_KEY);
    }

    private void spawnFallingDrops(ServerLevel sl, ServerPlayer owner) {
        RandomSource rand = sl.f_46441_;
        for (int i = 0; i < 25; i++) {
            // (r - 0.5) * 2 * 32 maps r in [0, 1) to [-32, 32); for example r = 0.75 puts the drop
            // 16 blocks east of the owner.
            double ox = owner.m_20185_() + (rand.m_188500_() - 0.5) * 2 * HALF_SPAN;
            double oz = owner.m_20189_() + (rand.m_188500_() - 0.5) * 2 * HALF_SPAN;
            // Heights run from the owner's feet up to 18 blocks above, the band between player and
            // cloud.
            double oy = owner.m_20186_() + rand.m_188501_() * (float) RAIN_HEIGHT;
            sl.m_8767_(ParticleTypes.f_123804_, ox, oy, oz, 0, 0, 0, 0, 1);
        }
    }

    private void applyDamage(ServerLevel sl, ServerPlayer owner) {
        // Player
        if (!FirstAid.isHive(owner) && sl.m_45517_(LightLayer.SKY, owner.m_20183_()) >= 9) {
            EnvironmentalDamage.bluntAllLimbs(owner, DPS);
        }
        // KenshiMobBase entities in 64×64 footprint, skip hive-mind
        AABB area = new AABB(
                owner.m_20185_() - HALF_SPAN, owner.m_20186_() - 40, owner.m_20189_() - HALF_SPAN,
                owner.m_20185_() + HALF_SPAN, owner.m_20186_() + 40, owner.m_20189_() + HALF_SPAN);
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, area,
                le -> le != owner && le instanceof KenshiMobBase)) {
            if (FirstAid.isHive(e) || sl.m_45517_(LightLayer.SKY, e.m_20183_()) < 9) continue;
            EnvironmentalDamage.bluntAllLimbs(e, DPS);
        }
    }

    @Override public boolean m_142391_() { return false; }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner");
        maxLifeTicks = tag.m_128451_("MaxLife");
        lifeTick = tag.m_128451_("LifeTick");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only owner, lifetime limit and tick count are saved; forced and the damage counter are
        // left out.
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128405_("MaxLife", maxLifeTicks);
        tag.m_128405_("LifeTick", lifeTick);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
}
