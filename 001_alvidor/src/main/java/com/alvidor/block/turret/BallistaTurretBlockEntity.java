package com.alvidor.block.turret;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.crime.WeaponWarn;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.projectile.BallistaBoltEntity;
import com.alvidor.entity.siege.CatapultEntity;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The ballista turret's logic: picks the nearest enemy with a clear line of
 *  fire, turns the top toward it and fires a {@link BallistaBoltEntity} at
 *  {@link #BOLT_SPEED}. Hostility is decided by the owning faction (or, when
 *  there is none, by the placing player).
 *
 *  <p><b>Anti-siege mode</b>: when switched on, the turret ignores living
 *  entities and instead hunts the nearest live {@link CatapultEntity} within
 *  72 blocks, aims at it and fires 14-damage bolts. */
public class BallistaTurretBlockEntity extends BlockEntity {

    private static final int RANGE = 30;          // blocks
    private static final int COOLDOWN = 70;
    private static final float ARROW_DAMAGE = 3.5f;
    private static final float BOLT_SPEED = 3.4f;

    /** Ticks a cached target is kept before a fresh scan. */
    private static final int RETARGET_INTERVAL = 20;

    @Nullable
    private UUID owner;
    /** Faction set at placement. Used as is when the turret stands outside any
     *  city; inside a city the city's current faction is used instead. */
    @Nullable
    private FactionId ownerFaction;
    /**
     * The cooldown, cached target and retarget counter are not saved. After a reload the turret
     * may fire on its first tick with a target.
     */
    private int cooldown = 0;
    /** Anti-siege mode: targets catapults instead of living entities and fires
     *  {@link #SIEGE_DAMAGE} bolts instead of {@link #ARROW_DAMAGE}. Saved to NBT. */
    private boolean antiSiege = false;
    @Nullable
    private UUID targetId;
    private int retargetCd = 0;

    /** Anti-siege tuning: search box half-width, cooldown in ticks, bolt damage. */
    private static final int SIEGE_RANGE = 72;
    private static final int SIEGE_COOLDOWN = 60;
    private static final float SIEGE_DAMAGE = 14f;

    public void setAntiSiege(boolean v) {
        this.antiSiege = v;
        // Marking the block entity changed makes the mode switch persist.
        this.m_6596_();
    }

    public boolean isAntiSiege() { return antiSiege; }

    /** Game time of the last shot; saved and synced to the client. */
    private long lastFireTick = -100;
    /** Client-side render state; the server never touches these. */
    public float renderYaw = 0f;
    public boolean renderYawInit = false;
    /** Game time of the last bolt fired. */
    public long lastFireTick() { return lastFireTick; }

    public BallistaTurretBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.BALLISTA_TURRET.get(), pos, state);
    }

    public void setOwner(UUID o) { this.owner = o; m_6596_(); }
    public void setOwnerFaction(FactionId f) { this.ownerFaction = f; m_6596_(); }
    @Nullable public FactionId ownerFaction() { return ownerFaction; }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BallistaTurretBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // Nothing runs unless the turret's own position is entity-ticking.
        if (!sl.m_143340_(pos)) return;

        if (be.antiSiege) {
            CatapultEntity engine = be.findEnemyEngine(sl, pos);
            // Aiming happens before the cooldown check, so the top keeps tracking the target while
            // reloading.
            if (engine != null) be.faceEntity(sl, pos, state, engine);
            // The cooldown is set after a shot and counted down to zero before the next one, so
            // shots come every 61 ticks here and every 71 on the living-target path.
            if (be.cooldown > 0) { be.cooldown--; return; }
            if (engine == null) return;
            be.fireAt(sl, pos, engine, SIEGE_DAMAGE);
            be.cooldown = SIEGE_COOLDOWN;
            be.lastFireTick = sl.m_46467_();
            // This block update sends the update packet, so clients receive the new lastFireTick
            // and mode.
            sl.m_7260_(pos, state, state, 3);
            return;
        }

        LivingEntity target = be.acquireTarget(sl, pos);
        if (target != null) be.faceTarget(sl, pos, state, target);
        if (be.cooldown > 0) { be.cooldown--; return; }
        if (target == null) return;
        be.fire(sl, pos, target);
        be.cooldown = COOLDOWN;
        be.lastFireTick = sl.m_46467_();
        sl.m_7260_(pos, state, state, 3);
    }

    /** Anti-siege target: nearest live {@link CatapultEntity} in a ticking
     *  chunk within {@link #SIEGE_RANGE} blocks horizontally (40 vertically). */
    @Nullable
    private CatapultEntity findEnemyEngine(ServerLevel sl, BlockPos pos) {
        Vec3 muzzle = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5);
        AABB box = new AABB(pos).m_82377_(SIEGE_RANGE, 40.0, SIEGE_RANGE);
        CatapultEntity best = null;
        double bd = Double.MAX_VALUE;
        // Only catapults that are alive and standing in entity-ticking chunks are considered.
        for (CatapultEntity e : sl.m_6443_(CatapultEntity.class, box,
                en -> en.m_6084_() && sl.m_143340_(en.m_20183_()))) {
            double d = e.m_20238_(muzzle);
            if (d < bd) { bd = d; best = e; }
        }
        return best;
    }

    /** Fire a bolt at an arbitrary entity (siege path) with caller-supplied
     *  damage and no player credit. */
    private void fireAt(ServerLevel sl, BlockPos pos, Entity target, float damage) {
        Vec3 muzzle = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5);
        BallistaBoltEntity bolt = new BallistaBoltEntity(sl, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
        Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(muzzle);
        double gd = Math.sqrt(aim.f_82479_ * aim.f_82479_ + aim.f_82481_ * aim.f_82481_);
        // Aim slightly above the target to make up for the drop over distance
        bolt.m_6686_(aim.f_82479_, aim.f_82480_ + gd * 0.05, aim.f_82481_, BOLT_SPEED, 0.6f);
        bolt.m_36781_(damage);
        sl.m_7967_(bolt);
        sl.m_5594_(null, pos, SoundEvents.f_11847_, SoundSource.BLOCKS, 1.2f, 0.8f);
    }

    /** Siege-target aim at the engine's mid-body. */
    private void faceEntity(ServerLevel sl, BlockPos pos, BlockState state, Entity target) {
        Direction mount = state.m_61143_(BallistaTurretBlock.FACING);
        int seg = BallistaTurretBlock.aimSegment(mount,
                target.m_20185_() - (pos.m_123341_() + 0.5),
                target.m_20186_() + target.m_20206_() * 0.5 - (pos.m_123342_() + 0.5),
                target.m_20189_() - (pos.m_123343_() + 0.5));
        if (state.m_61143_(BallistaTurretBlock.ROTATION) != seg) {
            sl.m_7731_(pos, state.m_61124_(BallistaTurretBlock.ROTATION, seg), 3);
        }
    }

    /** Turn the top toward the target's mid-height, using the block's
     *  {@link BallistaTurretBlock#aimSegment} rotation steps. */
    private void faceTarget(ServerLevel sl, BlockPos pos, BlockState state, LivingEntity target) {
        Direction mount = state.m_61143_(BallistaTurretBlock.FACING);
        int seg = BallistaTurretBlock.aimSegment(mount,
                target.m_20185_() - (pos.m_123341_() + 0.5),
                target.m_20227_(0.5) - (pos.m_123342_() + 0.5),
                target.m_20189_() - (pos.m_123343_() + 0.5));
        if (state.m_61143_(BallistaTurretBlock.ROTATION) != seg) {
            sl.m_7731_(pos, state.m_61124_(BallistaTurretBlock.ROTATION, seg), 3);
        }
    }

    /** Keeps the cached target while it is alive, in range, in a ticking chunk,
     *  still an enemy and still in clear view, for up to
     *  {@link #RETARGET_INTERVAL} ticks; otherwise scans for the nearest one. */
    @Nullable
    private LivingEntity acquireTarget(ServerLevel sl, BlockPos pos) {
        Vec3 muzzle = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 0.5);
        LivingEntity cached = targetId != null && sl.m_8791_(targetId) instanceof LivingEntity le
                ? le : null;
        // The range test is a sphere of radius 30 (squared, 900), tighter than the 30×24×30 scan
        // box, so a cached target in a box corner is dropped. The decrement comes last in the
        // chain, so the counter only runs down while every other check passes. After a scan sets
        // it to 20, the cached target is returned for 19 ticks and the 20th tick rescans.
        if (cached != null && cached.m_20238_(muzzle) <= RANGE * RANGE
                && sl.m_143340_(cached.m_20183_())
                && isEnemy(sl, cached) && hasClearShot(sl, muzzle, cached)
                && --retargetCd > 0) return cached;
        LivingEntity fresh = findTarget(sl, pos, muzzle);
        targetId = fresh != null ? fresh.m_20148_() : null;
        retargetCd = RETARGET_INTERVAL;
        return fresh;
    }

    @Nullable
    private LivingEntity findTarget(ServerLevel sl, BlockPos pos, Vec3 muzzle) {
        AABB box = new AABB(pos).m_82377_(RANGE, 24.0, RANGE);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (LivingEntity e : sl.m_6443_(LivingEntity.class, box,
                en -> sl.m_143340_(en.m_20183_()) && isEnemy(sl, en))) {
            double d = e.m_20238_(muzzle);
            // The cheap distance test runs first, so the raycast only runs for candidates closer
            // than the best so far.
            if (d >= bd || !hasClearShot(sl, muzzle, e)) continue;
            bd = d;
            best = e;
        }
        return best;
    }

    /** True unless a block stands between the muzzle and the target's eyes. */
    private static boolean hasClearShot(ServerLevel sl, Vec3 muzzle, LivingEntity e) {
        double d = e.m_20238_(muzzle);
        BlockHitResult hit = sl.m_45547_(new ClipContext(muzzle, e.m_146892_(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        // A block hit still counts as clear when it lies about as far away as the target. For a
        // target 10 blocks off (d = 100), a hit at 9.95 blocks gives 99.0 + 1.0 ≥ 100, so it
        // passes.
        return hit.m_6662_() != HitResult.Type.BLOCK
                || hit.m_82450_().m_82557_(muzzle) + 1.0 >= d;
    }

    private boolean isEnemy(ServerLevel sl, LivingEntity e) {
        if (!e.m_6084_()) return false;
        // With an owning faction, hostility follows that faction's relations.
        FactionId owns = liveOwnerFaction(sl);
        if (owns != null) {
            if (e instanceof KenshiMobBase k) {
                // Imprisoned, carried and knocked-out mobs are never targeted on either path.
                if (k.isImprisoned() || k.getCarrierId() >= 0 || k.isKnockedOut()) return false;
                FactionId f = k.getFactionId();
                // FactionId.NONE is never hostile. Raiders are always hostile, whatever the
                // relations table says.
                if (f == owns || f == FactionId.NONE) return false;
                if (f.isRaider()) return true;
                return FactionManager.get(sl).areHostile(owns, f);
            }
            if (e instanceof Player p) {
                if (p.m_7500_() || p.m_5833_()) return false;
                // In a player-held city, members of the holder's own faction
                // are never targeted.
                if (owns == FactionId.PLAYER) {
                    CitySites.City city = Territories.cityAt(sl, f_58858_.m_123341_(), f_58858_.m_123343_());
                    @Nullable UUID holder = city == null ? null : CityOwnership.playerHolderOf(sl, city);
                    @Nullable UUID leader = PlayerFactionData.get(sl).leaderOf(p.m_20148_());
                    // This applies only when the player's faction leader is the city's player
                    // holder. Members of other player factions fall through to the reputation
                    // test.
                    if (holder != null && holder.equals(leader)) return false;
                }
                // The cut-off is strict: a reputation of exactly -30 is not targeted.
                return FactionManager.get(sl).getPlayerReputation(p.m_20148_(), owns) < -30;
            }
            return false;
        }
        // Without an owning faction, hostility is judged relative to the placing player.
        if (e instanceof KenshiMobBase k) {
            if (k.isImprisoned() || k.getCarrierId() >= 0 || k.isKnockedOut()) return false;
            // The owner's own mobs are never targeted.
            if (owner != null && k.getOwnerUUID().map(o -> o.equals(owner)).orElse(false)) return false;
            // A mob attacking the owner or the owner's mobs is always a target.
            if (attacksOwnerSide(k)) return true;
            // Mobs owned by other players are left alone.
            if (k.getOwnerUUID().isPresent()) return false;
            FactionId f = k.getFactionId();
            if (f == FactionId.NONE) return false;
            if (f.isRaider()) return true;
            // Other factions' mobs are targets when the owner's standing with them is low.
            if (owner != null) {
                return FactionManager.get(sl).getPlayerReputation(owner, f) < -30;
            }
            return false;
        }
        if (e instanceof Player p) {
            // With no owner set, players are never targets on this path.
            if (owner == null || p.m_20148_().equals(owner)) return false;
            if (p.m_7500_() || p.m_5833_()) return false;
            // Other players are targets only while armed inside the owner's beacon territory.
            return WeaponWarn.isArmed(p)
                    && owner.equals(Territories.beaconOwnerAt(sl, p.m_146903_(), p.m_146907_()));
        }
        return false;
    }

    /** The faction the turret fights for: the stored faction when the turret
     *  is outside any city, otherwise the city's current faction. Null when
     *  no faction was ever set. */
    @Nullable
    private FactionId liveOwnerFaction(ServerLevel sl) {
        if (ownerFaction == null) return null;
        CitySites.City city = Territories.cityAt(sl, f_58858_.m_123341_(), f_58858_.m_123343_());
        // A turret inside a city fights for whoever holds the city now, so a captured city's
        // turrets change sides with it.
        if (city == null) return ownerFaction;
        return CityOwnership.currentFaction(sl, city).toFactionId();
    }

    /** True when the mob's live target is the owner or a mob owned by the owner. */
    private boolean attacksOwnerSide(KenshiMobBase km) {
        if (owner == null) return false;
        LivingEntity t = km.m_5448_();
        if (t == null || !t.m_6084_()) return false;
        if (t instanceof Player p) return p.m_20148_().equals(owner);
        return t instanceof KenshiMobBase tk && tk.getOwnerUUID().map(o -> o.equals(owner)).orElse(false);
    }

    private void fire(ServerLevel sl, BlockPos pos, LivingEntity target) {
        // Launch along the line from the turret's centre to the target's
        // mid-height, spawning the bolt 1.2 blocks out along that line.
        double cx = pos.m_123341_() + 0.5;
        double cy = pos.m_123342_() + 0.7;
        double cz = pos.m_123343_() + 0.5;
        double dx = target.m_20185_() - cx;
        double dy = target.m_20227_(0.5) - cy;
        double dz = target.m_20189_() - cz;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Target at the turret's centre: no usable direction, skip the shot.
        if (len < 0.01) return;
        // The bolt spawns 1.2 blocks along the aim line so it starts clear of the turret block.
        double sx = cx + dx / len * 1.2;
        double sy = cy + dy / len * 1.2;
        double sz = cz + dz / len * 1.2;
        BallistaBoltEntity bolt = new BallistaBoltEntity(sl, sx, sy, sz);
        // Kill credit goes to the owner only while that player is online; otherwise the bolt has
        // no owner.
        ServerPlayer ownerP = owner != null ? sl.m_7654_().m_6846_().m_11259_(owner) : null;
        if (ownerP != null) bolt.m_5602_(ownerP);
        bolt.m_6686_(dx, dy, dz, BOLT_SPEED, 0.0f);
        bolt.m_36781_(ARROW_DAMAGE);
        sl.m_7967_(bolt);
        sl.m_5594_(null, pos, SoundEvents.f_11847_, SoundSource.BLOCKS, 1.0f, 1.1f);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("AntiSiege", antiSiege);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (ownerFaction != null) tag.m_128359_("OwnerFaction", ownerFaction.name());
        // Written on every save; lastFireTick keeps its -100 default until the first shot.
        tag.m_128356_("LastFire", lastFireTick);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.antiSiege = tag.m_128471_("AntiSiege");
        // The owner is read only when stored as a UUID tag; otherwise it loads as null.
        this.owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // An unknown faction name here makes valueOf throw instead of loading as null.
        this.ownerFaction = tag.m_128441_("OwnerFaction") ? FactionId.valueOf(tag.m_128461_("OwnerFaction")) : null;
        this.lastFireTick = tag.m_128454_("LastFire");
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_5995_() {
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        // The update tag is the full saved data, so clients get the mode, owner, faction and
        // LastFire.
        m_183515_(t);
        return t;
    }

    @Override
    @Nullable
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_58483_() {
        // This packet carries the update tag built above.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
