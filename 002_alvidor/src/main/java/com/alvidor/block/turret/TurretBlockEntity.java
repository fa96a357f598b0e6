package com.alvidor.block.turret;

import com.alvidor.alife.Settlement;
import com.alvidor.animal.AnimalTargets;
import com.alvidor.animal.KenshiBeast;
import com.alvidor.block.GunnerStation;
import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.character.PlayerSide;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.entity.siege.SiegeEngines;
import com.alvidor.entity.siege.SiegeFx;
import com.alvidor.entity.siege.TurretCrews;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.Weapons;
import com.alvidor.mob.combat.Lead;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;
import com.alvidor.sound.KenshiSounds;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Turret block entity: the volley state machine, gunner bookkeeping and targeting, plus client-side
 * render state used by the renderer.
 */
public class TurretBlockEntity extends BlockEntity implements GunnerStation {

    /** Anti-siege turrets fire only at the gunners of enemy siege engines. */
    private boolean antiSiege = false;
    /** Player owner, if any. */
    @Nullable
    private UUID owner;
    /** The NPC faction that built it, if any. */
    @Nullable
    private FactionId ownerFaction;

    /** Cached target, re-validated each tick and re-swept every {@link #RETARGET_INTERVAL} ticks. */
    @Nullable
    private UUID targetId;
    /**
     * Counts down only while the cached target keeps passing every check.
     */
    private int retargetCd = 0;
    private static final int RETARGET_INTERVAL = 20;

    /** Anti-siege turrets: search range, fixed reload and hit damage. */
    private static final int SIEGE_RANGE = 72;
    private static final int SIEGE_RELOAD = 60;
    private static final float SIEGE_HIT_DAMAGE = 47.6F;

    // ==== volley in flight =================================================================================

    /** Muzzle velocity (blocks/tick), shared by the lead calculation and the shot itself. */
    public static final float PROJECTILE_SPEED = 5.0F;

    /** Game time of the last shot. */
    private long lastShotTick = -1000;
    /** Shells already out this volley; reaching the magazine size ends it. */
    private int shotsFired = 0;
    /** No volley may start before this game time. */
    private long reloadUntil = 0;

    /** An automated or crewed volley is in flight; one shell leaves every 5 ticks. */
    private boolean volley = false;
    /**
     * Game time the next shell of the running volley is due.
     */
    private long nextShotAt = 0;
    /** The shooter whose name the shells carry; {@code null} for an automated turret. */
    @Nullable
    private LivingEntity volleyShooter;
    /**
     * A null target means a manned volley aimed along the shooter's look direction.
     */
    @Nullable
    private Entity volleyTarget;
    private int volleySkill = 0;
    private float volleyDamage;

    /** Id of whatever the barrels train on, synced so every client sees the same aim; {@code -1} parks them. */
    private int aimEntityId = -1;
    public int aimEntityId() { return aimEntityId; }
    /** Id of the seated gunner, synced to clients; {@code -1} if none. */
    private int gunnerId = -1;
    public int gunnerId() { return gunnerId; }
    /** Id of the linked seat entity; {@code -1} if none. */
    private int seatId = -1;

    /** Idle-gunner self-eviction counter, in ticks. */
    private int idleGunner = 0;
    /** Ticks a crewed NPC may sit idle before it gives up the post (~60s). Player gunners never time out. */
    private static final int NPC_IDLE_DISMOUNT = 1200;

    // ==== client-local render state ==========================================================================

    /** Client-only smoothed barrel yaw/pitch (deg) the renderer draws the barrels at. */
    public float aimYaw, aimPitch;
    public boolean aimInit = false;
    /** Client-only wall-clock of the last render frame. */
    public long lastFrameNanos = 0;
    /** Game time whose shot smoke was already shown. */
    public long smokeShownFor = Long.MIN_VALUE;
    /** Client-only accumulated magazine-drum spin phase. */
    public float drumAngle = 0;

    public TurretBlockEntity(BlockPos pos, BlockState state) {
        super(KenshiBlockEntities.TURRET.get(), pos, state);
    }

    public TurretType type() {
        // Falls back to HARPOON_AUTO when the state at this position is not a turret block.
        return m_58900_().m_60734_() instanceof TurretBlock b ? b.type : TurretType.HARPOON_AUTO;
    }

    public void setOwnerFaction(FactionId f) {
        this.ownerFaction = f;
        m_6596_();
    }

    /** Whether the one-time {@link #retireAuto} check has run. */
    private boolean checkedAuto = false;

    /** Swaps an automated turret built by an ordinary NPC faction for its manned twin, keeping the faction.
     *  Returns {@code true} if this entity has been replaced and must not tick again. */
    private boolean retireAuto(ServerLevel serverLevel, BlockPos pos, BlockState state) {
        TurretType t = type();
        // Player-built, anti-siege, unowned, player-faction, tech-hunter and robot turrets stay
        // automated.
        if (!t.auto() || antiSiege || owner != null || ownerFaction == null
                || ownerFaction == FactionId.PLAYER
                || ownerFaction == FactionId.TECH_HUNTERS || ownerFaction.isRobotFaction()) {
            return false;
        }
        FactionId f  = ownerFaction;
        BlockState twin = KenshiBlocks.turret(t.mannedTwin()).m_49966_()
                .m_61124_(TurretBlock.FACING, state.m_61143_(TurretBlock.FACING))
                .m_61124_(TurretBlock.ROTATION, state.m_61143_(TurretBlock.ROTATION));
        // Flag 3 updates neighbours and clients; the new state creates a fresh block entity at
        // this position.
        serverLevel.m_7731_(pos, twin, 3);
        // The faction must be copied onto the new entity, because this old one is discarded and
        // its fields go with it.
        if (serverLevel.m_7702_(pos) instanceof TurretBlockEntity be) be.setOwnerFaction(f);
        // The caller must return without touching this entity again.
        return true;
    }

    /** The NPC faction that built it, or {@code null} if none. */
    @Nullable
    public FactionId ownerFaction() { return ownerFaction; }

    public void setOwner(UUID o) { this.owner = o; m_6596_(); }

    public long lastShotTick() { return lastShotTick; }

    public int shotsFired() { return shotsFired; }

    public long reloadUntil() { return reloadUntil; }

    // ---- GunnerStation -------------------------------------------------------------

    /** Where the gunner stands behind the turret for the given yaw. */
    @Override
    public Vec3 standPoint(float yawDeg) {
        // Seat offset is given in sixteenths of a block. For example, at yaw 0 and seatBack 12,
        // the stand point is 0.75 blocks toward negative z from the block centre.
        float back = type().geometry().seatBack() / 16.0F;
        // Degrees to radians.
        float r = yawDeg * 0.017453292F;
        return new Vec3(f_58858_.m_123341_() + 0.5 + Mth.m_14031_(r) * back, f_58858_.m_123342_(),
                f_58858_.m_123343_() + 0.5 - Mth.m_14089_(r) * back);
    }

    /** The entity riding the linked seat, if it is a living one. */
    @Override
    @Nullable
    public LivingEntity gunner(Level level) {
        // Entity ids are session-local and seatId is not saved, so after a reload there is no
        // gunner until a seat attaches again.
        return seatId >= 0 && level.m_6815_(seatId) instanceof StationSeatEntity seat
                && seat.m_146895_() instanceof LivingEntity g
                ? g : null;
    }

    @Override public void attachSeat(StationSeatEntity s) { this.seatId = s.m_19879_(); }

    /** The two handgrip cradle points, or {@code null} before the client aim is initialised. */
    @Override
    @Nullable
    public Vec3[] grips() {
        // Aim angles are filled only by the client renderer, so on the server this always returns
        // null.
        if (!aimInit) return null;
        float[] grip = type().geometry().grip();
        Direction mount = m_58900_().m_61143_(TurretBlock.FACING);
        return new Vec3[] {
                TurretBlock.cradlePoint(f_58858_, mount, aimYaw, aimPitch, grip[0], grip[1], grip[2]),
                TurretBlock.cradlePoint(f_58858_, mount, aimYaw, aimPitch, -grip[0], grip[1], grip[2]) };
    }

    /** The seated player fired: if no volley is running and the reload is done, start one along the
     *  player's look direction. */
    public void requestFire(ServerPlayer player) {
        // Ignored while a volley runs, before the reload ends, or when the requester is not the
        // one seated.
        if (!(f_58857_ instanceof ServerLevel sl) || volley
                || gunner(sl) != player || sl.m_46467_() < reloadUntil) return;
        startVolley(sl, m_58899_(), m_58900_(), player, null, skillOf(player));
    }

    /** Turret skill for a shooter. */
    private static int skillOf(LivingEntity shooter) {
        return BodyRules.skill(shooter, KenshiSkill.TURRETS);
    }

    // ---- server tick ---------------------------------------------------------------

    public static void serverTick(Level level, BlockPos pos,
                                  BlockState state, TurretBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        if (!sl.m_143340_(pos)) return;
        // The retire check runs once per loaded entity, on its first ticking pass.
        if (!be.checkedAuto) { be.checkedAuto = true; if (be.retireAuto(sl, pos, state)) return; }
        var type = be.type();

        var gunner = be.gunner(sl);
        be.syncGunner(sl, pos, state, gunner);

        // A volley in flight plays out shell by shell; nothing else happens until it ends.
        if (be.volley) {
            if (sl.m_46467_() >= be.nextShotAt) be.shootNext(sl, pos, state);
            return;
        }
        // Every branch below starts a volley and keys on the same reload gate.
        boolean ready = sl.m_46467_() >= be.reloadUntil;

        // Anti-siege turrets aim only at the gunners of enemy siege engines.
        if (type.auto() && be.antiSiege) {
            var target = be.findEnemyEngine(sl, pos, state);
            be.track(sl, pos, state, target);
            // Anti-siege and automated shots use a fixed skill of 20 for spread and reload.
            if (ready && target != null) be.startVolley(sl, pos, state, null, target, 20);
            return;
        }

        // Automated: pick a target and fire with a fixed skill.
        if (type.auto()) {
            var target = be.acquireTarget(sl, pos, state);
            be.track(sl, pos, state, target);
            if (ready && target != null) be.startVolley(sl, pos, state, null, target, 20);
            return;
        }

        // NPC gunner: aim at a target, and give up the post after sitting idle too long.
        if (gunner instanceof Mob mob) {
            var target = be.acquireTarget(sl, pos, state);
            be.track(sl, pos, state, target);
            // The idle count resets whenever a target exists, so only 1201 consecutive target-less
            // ticks (about a minute) end the post.
            be.idleGunner = target != null ? 0 : be.idleGunner + 1;
            if (be.idleGunner > NPC_IDLE_DISMOUNT) {
                be.idleGunner = 0;
                if (mob instanceof KenshiMobBase km) {
                    TurretCrews.release(km);
                } else {
                    mob.m_8127_();
                }
                return;
            }
            if (target != null) be.faceBarrel(mob, pos, state, target);
            if (ready && target != null) be.startVolley(sl, pos, state, mob, target, skillOf(mob));
            return;
        }

        // No NPC gunner: park the barrels.
        be.track(sl, pos, state, null);
        be.idleGunner = 0;
    }

    /** Store the seated gunner's id and push it to clients, only on a change. */
    private void syncGunner(ServerLevel sl, BlockPos pos, BlockState state,
                            @Nullable LivingEntity gunner) {
        int id = gunner != null ? gunner.m_19879_() : -1;
        // Clients are updated only when the id changes, which keeps idle ticks from sending block
        // updates.
        if (id == gunnerId) return;
        gunnerId = id;
        sl.m_7260_(pos, state, state, 2);
    }

    /** Sync the turret's aim target to clients; {@code null} parks the barrels. Only syncs on a change. */
    private void track(ServerLevel sl, BlockPos pos, BlockState state, @Nullable Entity target) {
        int id = target != null ? target.m_19879_() : -1;
        // Same change-only rule as syncGunner; -1 means parked.
        if (id == aimEntityId) return;
        aimEntityId = id;
        sl.m_7260_(pos, state, state, 2);
    }

    /** Begin a volley and fire its first shell at once. */
    private void startVolley(ServerLevel sl, BlockPos pos, BlockState state,
                             @Nullable LivingEntity shooter,
                             @Nullable Entity target, int skill) {
        volley = true;
        shotsFired = 0;
        volleyShooter = shooter;
        volleyTarget = target;
        volleySkill = skill;
        // Both damage values go through baseDamage. For example, anti-siege gives 47.6 / 5 = 9.52;
        // a normal turret gives hitDamage * 2 / 5.
        volleyDamage = antiSiege ? SIEGE_HIT_DAMAGE : type().hitDamage * 2;
        shootNext(sl, pos, state);
    }

    /** One shell: aim, spawn the harpoon along the barrel axis and schedule the next shell or end the volley.
     *  Ends early if the target died or a manned turret lost its gunner. */
    private void shootNext(ServerLevel sl, BlockPos pos, BlockState state) {
        var type = type();
        Direction mount = state.m_61143_(TurretBlock.FACING);
        TurretGeometry geo = type.geometry();

        Vec3 dir;
        if (volleyTarget != null) {
            if (!volleyTarget.m_6084_()) { endVolley(sl, pos, state); return; }   // dead target
            dir = ballisticAim(TurretBlock.pivot(pos, mount), volleyTarget);
        } else {
            var shooter = volleyShooter;
            // A manned volley ends as soon as the shooter dies or is no longer the entity in the
            // seat.
            if (shooter == null || !shooter.m_6084_() || gunner(sl) != shooter) {
                endVolley(sl, pos, state); return;   // gunner gone mid-volley
            }
            dir = shooter.m_20154_();
        }

        Vector3f local = TurretBlock.toLocal(mount, dir.f_82479_, dir.f_82480_, dir.f_82481_);
        float yaw   = TurretBlock.yawOf(local);
        // Pitch is clamped to the mount's limits, so a target beyond them draws a shot at the
        // limit, not at the target.
        float pitch = Mth.m_14036_(TurretBlock.pitchOf(local), geo.pitchMin(), geo.pitchMax());

        // Barrels take turns.
        int barrel = shotsFired % geo.barrels();
        Vec3 muzzle = TurretBlock.cradlePoint(pos, mount, yaw, pitch,
                geo.barrelX()[barrel], geo.barrelY()[barrel], geo.loadedZ());
        Vec3 aim = TurretBlock.barrelDir(mount, yaw, pitch);
        // A degenerate direction spawns nothing, but the shot is still counted, so the volley
        // cannot stall.
        if (aim.m_82556_() > 1e-6) {
            HarpoonEntity h = new HarpoonEntity(sl, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            h.setKind(type.ammo == TurretType.Ammo.BOLT
                    ? HarpoonEntity.Kind.BOLT
                    : HarpoonEntity.Kind.HARPOON);
            var credit = volleyShooter != null ? volleyShooter
                    : owner != null ? sl.m_7654_().m_6846_().m_11259_(owner) : null;
            if (credit != null) h.m_5602_(credit);
            boolean practice = type.control == TurretType.Control.TRAINING;
            h.setPractice(practice);
            h.setTurretShot(true);
            h.setGunnerXp(volleyShooter != null && !practice);
            // Triangular dispersion around the aim; lower skill widens it.
            Vec3 d = triangleSpread(aim, type.spreadDeg(volleySkill), sl.f_46441_);
            h.m_6686_(d.f_82479_, d.f_82480_, d.f_82481_, PROJECTILE_SPEED, 0f);
            // Practice shells carry zero damage.
            h.m_36781_(practice ? 0.0 : baseDamage(volleyDamage));
            sl.m_7967_(h);
            // Practice shots get no launch effect.
            if (!practice) SiegeFx.launch(sl, h, (byte) 1, 0.05f, 0.99f);
            playShot(sl, pos, type, 1.0f);
            if (volleyShooter != null) shotXp(volleyShooter, type);
        }

        shotsFired++;
        lastShotTick = sl.m_46467_();
        // Shells are 5 ticks apart. For example, a 4-shot magazine spans 15 ticks from first to
        // last.
        if (shotsFired >= type.shots) endVolley(sl, pos, state, yaw);
        else {
            nextShotAt = sl.m_46467_() + 5L;
            // Pushed each shell so clients can follow shotsFired and lastShotTick.
            sl.m_7260_(pos, state, state, 2);
        }
    }

    /** End the volley and start the reload. */
    private void endVolley(ServerLevel sl, BlockPos pos, BlockState state) { endVolley(sl, pos, state, Float.NaN); }

    /** End the volley, start the reload and, for a given yaw, turn the block's rotation to match it. */
    private void endVolley(ServerLevel sl, BlockPos pos, BlockState state, float endYaw) {
        volley = false;
        volleyTarget = null;
        volleyShooter = null;
        int reload = antiSiege ? SIEGE_RELOAD : type().reloadTicks(volleySkill);
        reloadUntil = sl.m_46467_() + reload;
        // The counter is pinned to the magazine size even after an early end, so clients read the
        // magazine as empty until the next volley resets it to 0.
        shotsFired  = type().shots;

        // NaN marks a volley that ended without a final yaw (dead target or lost gunner), and then
        // the block keeps its rotation.
        if (!Float.isNaN(endYaw)) {
            int rot = RotationSegment.m_246374_(endYaw);
            if (state.m_61143_(TurretBlock.ROTATION) != rot) {
                // The state change is itself sent to clients, so the separate update below would
                // be redundant.
                sl.m_7731_(pos, state.m_61124_(TurretBlock.ROTATION, rot), 2);
                return;
            }
        }
        sl.m_7260_(pos, state, state, 2);   // push the fresh shotsFired/timing to clients
    }

    /** Turret XP for a shot, scaled by fatigue. */
    private static void shotXp(LivingEntity shooter, TurretType type) {
        // Training turrets stop teaching once the shooter reaches their cap.
        if (type.trainingCap > 0
                && EntitySkills.get(shooter, KenshiSkill.TURRETS) >= type.trainingCap) return;
        EntitySkills.addXp(shooter, KenshiSkill.TURRETS, XpFatigue.scale(shooter,
                KenshiSkill.TURRETS, XpFatigue.here(shooter), SkillConfig.TURRET_XP_SHOT));
    }

    /** Jitters {@code dir} by a random point of a triangle scaled to {@code deg}, in a basis built around
     *  the direction. */
    public static Vec3 triangleSpread(Vec3 dir, float deg, RandomSource rnd) {
        if (deg <= 0f) return dir;
        double u = rnd.m_188500_(), v = rnd.m_188500_();
        // Folding the unit square across its diagonal keeps (u, v) uniform inside the triangle u +
        // v <= 1, so no samples are rejected.
        if (u + v > 1.0) { u = 1.0 - u; v = 1.0 - v; }
        // Corners map as (0,0) to (0, 1), (1,0) to (0.866, -0.5) and (0,1) to (-0.866, -0.5): an
        // equilateral triangle centred on the aim line, reaching radius 1.
        double du = u * 0.866 - v * 0.866;
        double dv = 1.0 - u * 1.5 - v * 1.5;
        // The offset is scaled by tan(deg) per unit of forward travel. For example, deg = 2 gives
        // about 0.035, so a shell lands at most about 0.35 blocks off-line at 10 blocks.
        double tan = Math.tan(Math.toRadians(deg));
        Vec3 f = dir.m_82541_();
        Vec3 right = f.m_82537_(new Vec3(0.0, 1.0, 0.0));
        // Aiming straight up or down makes the cross product with world up vanish, so any
        // horizontal axis serves as the basis instead.
        if (right.m_82556_() < 1e-6) right = new Vec3(1.0, 0.0, 0.0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(f).m_82541_();
        return f.m_82549_(right.m_82490_(du * tan)).m_82549_(up.m_82490_(dv * tan));
    }

    /** Converts hit damage into the projectile's base damage. */
    private static double baseDamage(float hit) { return hit / PROJECTILE_SPEED; }

    /** Aim direction that leads a moving target for the projectile's speed. */
    private static Vec3 ballisticAim(Vec3 src, Entity tgt) {
        // Aim leads the target using the same muzzle speed the shell is launched with; the two
        // must stay in step.
        return Lead.aim(src, tgt, PROJECTILE_SPEED, 0.5);
    }

    // ==== shared geometry ===================================================================================

    /** Barrel yaw and clamped pitch, in mount-local angles, that lead {@code target}. */
    public static float[] leadAngles(BlockPos pos, Direction mount, TurretGeometry geo,
                               Entity target) {
        Vec3 d = ballisticAim(TurretBlock.pivot(pos, mount), target);
        Vector3f loc = TurretBlock.toLocal(mount, d.f_82479_, d.f_82480_, d.f_82481_);
        return new float[] { TurretBlock.yawOf(loc),
                Mth.m_14036_(TurretBlock.pitchOf(loc), geo.pitchMin(), geo.pitchMax()) };
    }

    /** Turn an NPC gunner's head, body and pitch to follow the barrel. */
    private void faceBarrel(Mob gunner, BlockPos pos, BlockState state,
                            LivingEntity target) {
        float[] lead = leadAngles(pos, state.m_61143_(TurretBlock.FACING), type().geometry(), target);
        // Mob rotation runs opposite in sign to the mount-local barrel angles.
        float yRot = -lead[0];
        gunner.m_146922_(yRot);
        gunner.m_5616_(yRot);
        gunner.f_20883_ = yRot;
        gunner.m_146926_(-lead[1]);
    }

    private static void playShot(ServerLevel sl, BlockPos pos, TurretType type, float volume) {
        SoundEvent sound = type.ammo == TurretType.Ammo.BOLT
                ? KenshiSounds.CROSSBOW_TURRET_FIRE.get()
                : KenshiSounds.HARPOON_TURRET_FIRE.get();
        // Pitch varies randomly between 0.94 and 1.06.
        sl.m_5594_(null, pos, sound, SoundSource.BLOCKS, volume, 0.94f + sl.m_213780_().m_188501_() * 0.12f);
    }

    private static Vec3 aimPoint(Entity e) {
        return e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0);
    }

    /** The first barrel's muzzle when the turret is laid toward {@code at}. */
    private Vec3 muzzle(BlockPos pos, BlockState state, Vec3 at) {
        Direction mount = state.m_61143_(TurretBlock.FACING);
        // Unlike shootNext, this takes no lead, so the clear-shot test uses the target's current
        // position.
        Vec3 d = at.m_82546_(TurretBlock.pivot(pos, mount));
        Vector3f local = TurretBlock.toLocal(mount, d.f_82479_, d.f_82480_, d.f_82481_);
        TurretGeometry geo = type().geometry();
        return TurretBlock.cradlePoint(pos, mount, TurretBlock.yawOf(local),
                Mth.m_14036_(TurretBlock.pitchOf(local), geo.pitchMin(), geo.pitchMax()),
                geo.barrelX()[0], geo.barrelY()[0], geo.loadedZ());
    }

    // ==== range =============================================================================================

    private int range() { return type().range; }

    // ==== target acquisition ================================================================================

    /** The gunner of the nearest crewed siege engine in range, or {@code null}. */
    @Nullable
    private LivingEntity findEnemyEngine(ServerLevel sl, BlockPos pos, BlockState state) {
        Vec3 pivot = TurretBlock.pivot(pos, state.m_61143_(TurretBlock.FACING));
        AABB area = new AABB(pos)
                .m_82377_(SIEGE_RANGE, 40.0, SIEGE_RANGE);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (SiegeEngineBlockEntity e : SiegeEngines.within(sl, area)) {
            var gunner = e.gunner(sl);
            // Engines without a gunner, outside loaded chunks, or crewed by a non-enemy are skipped.
            if (gunner == null || !sl.m_143340_(e.blockPosition()) || !isEnemy(sl, gunner)) continue;
            double d = e.distanceToSqr(pivot);
            if (d < bd) { bd = d; best = gunner; }
        }
        return best;
    }

    /** The cached target while it stays valid, in range and in the clear; otherwise (and at least every
     *  {@link #RETARGET_INTERVAL} ticks) a fresh sweep. */
    @Nullable
    private LivingEntity acquireTarget(ServerLevel sl, BlockPos pos, BlockState state) {
        Vec3 pivot = TurretBlock.pivot(pos, state.m_61143_(TurretBlock.FACING));
        LivingEntity cached = targetId != null && sl.m_8791_(targetId) instanceof LivingEntity le ? le : null;
        // The retarget countdown is decremented only after every other test passes, because &&
        // stops at the first failure. An invalid cached target therefore forces an immediate
        // sweep. A valid one is kept for at most RETARGET_INTERVAL - 1 further calls before a
        // fresh sweep runs anyway.
        if (cached != null && cached.m_20238_(pivot) <= (double) range() * range()
                && sl.m_143340_(cached.m_20183_())
                && isEnemy(sl, cached) && hasClearShot(sl, pos, state, cached) && --retargetCd > 0) {
            return cached;
        }
        LivingEntity fresh = findTarget(sl, pos, state, pivot);
        targetId = fresh != null ? fresh.m_20148_() : null;
        retargetCd = RETARGET_INTERVAL;
        return fresh;
    }

    /** Nearest loaded enemy in range with a clear shot, or {@code null}. */
    @Nullable
    private LivingEntity findTarget(ServerLevel sl, BlockPos pos, BlockState state, Vec3 pivot) {
        int r = range();
        // Tight vertical leash.
        AABB area = new AABB(pos).m_82377_(r, 24.0, r);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (var e : sl.m_6443_(LivingEntity.class, area,
                candidate -> sl.m_143340_(candidate.m_20183_()) && isEnemy(sl, candidate))) {
            double d = e.m_20238_(pivot);
            // Ray casts run only for candidates nearer than the best so far.
            if (d < bd && hasClearShot(sl, pos, state, e)) { bd = d; best = e; }
        }
        return best;
    }

    /** Line of sight from the muzzle to the target's eye; a block hit just short of the eye still counts
     *  as clear. */
    private boolean hasClearShot(ServerLevel sl, BlockPos pos, BlockState state, LivingEntity e) {
        Vec3 eye = e.m_146892_();
        Vec3 muzzle = muzzle(pos, state, eye);
        double d = eye.m_82557_(muzzle);
        BlockHitResult hit = sl.m_45547_(new ClipContext(muzzle, eye,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null));
        return hit.m_6662_() != HitResult.Type.BLOCK
                || hit.m_82450_().m_82557_(muzzle) + 1.0 >= d;
    }

    /** Whether the owner (a faction, a city holder or a player) of this turret takes {@code e} for an enemy. */
    public boolean isEnemy(ServerLevel sl, LivingEntity e) {
        // Dead entities are never enemies.
        if (!e.m_6084_()) return false;   // corpses
        if (BodyRules.outOfPlay(e)) return false;
        // Beasts are targets only when they threaten people.
        if (e instanceof KenshiBeast b)
            return AnimalTargets.threatensPeople(b);
        FactionId owns = liveOwnerFaction(sl);
        // In a city held by a player, the holder's side decides everything. If nobody holds it,
        // the faction rules below apply instead.
        if (owns == FactionId.PLAYER) {
            // A player-held city: judge everyone against the holder's side.
            UUID holder = cityHolder(sl);
            if (holder != null) {
                return enemyOfHolder(sl, e, holder);
            }
        }
        if (owns != null) {
            if (e instanceof KenshiMobBase k) {
                FactionId f = k.getFactionId();
                if (f != owns && f != FactionId.NONE) {
                    if (f.isRaider()) return true;
                    return FactionManager.get(sl).areHostile(owns, f);
                }
            } else if (e instanceof Player p) {
                if (owns == FactionId.PLAYER) {
                    CitySites.City city = city(sl);
                    UUID holder = city == null ? null : CityOwnership.playerHolderOf(sl, city);
                    UUID leader = PlayerFactionData.get(sl).leaderOf(p.m_20148_());
                    // Players in the holder's own faction are exempt even when the faction table
                    // would call them hostile.
                    if (holder != null && holder.equals(leader)) return false;   // the holder's own faction
                }
                return FactionManager.get(sl).hostileToPlayer(p.m_20148_(), owns);
            }
            return false;
        }

        if (e instanceof KenshiMobBase km) {
            // The owner's own NPCs.
            if (owner != null && km.getOwnerUUID().map(o -> o.equals(owner)).orElse(false)) return false;
            if (attacksOwnerSide(km)) return true;
            if (owner != null && DispositionResolver.raidsOn(km, owner)) return true;
            // Only the owner's own attackers and raiders get past this line when a mob belongs to
            // some other player.
            if (km.getOwnerUUID().isPresent()) return false;   // someone else's
            FactionId f = km.getFactionId();
            if (f == FactionId.NONE) return false;
            if (f.isRaider()) return true;
            return owner != null && FactionManager.get(sl).hostileToPlayer(owner, f);
        }
        // Other players: only armed ones standing on the owner's territory.
        if (e instanceof Player p) {
            if (owner == null || Territories.isOwnerOrAlly(sl, owner, p.m_20148_())) return false;
            // Armed strangers are targets only while standing on a beacon claim of this very
            // owner, not an ally's.
            return Weapons.isArmed(p) && owner.equals(Territories.beaconOwnerAt(sl, p.m_146903_(), p.m_146907_()));
        }
        return false;
    }

    /** The player holding the city this turret stands in, or {@code null}. */
    @Nullable
    private UUID cityHolder(ServerLevel sl) {
        CitySites.City city = city(sl);
        return city == null ? null : CityOwnership.playerHolderOf(sl, city);
    }

    /** Enemy test for a turret in a city held by {@code holder}. */
    private boolean enemyOfHolder(ServerLevel sl, LivingEntity e, UUID holder) {
        UUID side = PlayerSide.of(e);
        if (side != null) {
            if (Territories.isOwnerOrAlly(sl, holder, side)) return false;
            return hitsHolderSide(sl, e, holder);
        }
        if (e instanceof KenshiMobBase k) {
            // The city's own guards.
            CitySites.City city = city(sl);
            // The city's own guards never draw fire, whatever they are fighting.
            if (city != null && Settlement.key(city).equals(k.brain().guardHome())) return false;
            if (hitsHolderSide(sl, k, holder)) return true;
            if (DispositionResolver.raidsOn(k, holder)) return true;
            FactionId f = k.getFactionId();
            // Unaligned mobs and player-faction mobs without a side are left alone.
            if (f == FactionId.NONE || f == FactionId.PLAYER) return false;
            if (f.isRaider()) return true;
            return FactionManager.get(sl).hostileToPlayer(holder, f);
        }
        return false;
    }

    /** Whether {@code e} is fighting someone on the holder's side. */
    private static boolean hitsHolderSide(ServerLevel sl, LivingEntity e, UUID holder) {
        // A mob's current target is used, or for a non-mob the last entity it hurt.
        LivingEntity t = e instanceof Mob mob ? mob.m_5448_() : e.m_21214_();
        if (t == null || !t.m_6084_()) return false;
        UUID ts = PlayerSide.of(t);
        return ts != null && Territories.isOwnerOrAlly(sl, holder, ts);
    }

    /** The city this turret stands in, cached once the biome source is active. */
    @Nullable private CitySites.City cityCache;
    private boolean cityResolved;

    @Nullable
    private CitySites.City city(ServerLevel sl) {
        // The lookup is retried on every call until the biome source exists, so a null cached
        // before worldgen is active is never taken as final.
        if (!cityResolved) {
            cityCache = Territories.cityAt(sl, f_58858_.m_123341_(), f_58858_.m_123343_());
            cityResolved = KenshiBiomeSource.getActiveInstance() != null;
        }
        return cityCache;
    }

    /** The faction holding this post now: the city's current owner if it stands in one, else the builder. */
    @Nullable
    private FactionId liveOwnerFaction(ServerLevel sl) {
        if (ownerFaction == null) return null;
        CitySites.City city = city(sl);
        // A turret outside any city keeps its builder's faction. Inside one, the current city
        // owner overrides the builder even if the city changed hands.
        if (city == null) return ownerFaction;
        return CityOwnership.currentFaction(sl, city).toFactionId();
    }

    /** Whether the mob is targeting someone on the owner's side. */
    private boolean attacksOwnerSide(KenshiMobBase km) {
        if (owner == null) return false;
        LivingEntity t = km.m_5448_();
        return t != null && t.m_6084_() && owner.equals(PlayerSide.of(t));
    }

    // ---- NBT ---------------------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("AntiSiege", antiSiege);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (ownerFaction != null) tag.m_128359_("OwnerFaction", ownerFaction.name());
        tag.m_128356_("LastShot", lastShotTick);
        tag.m_128356_("ReloadUntil", reloadUntil);
        tag.m_128405_("ShotsFired", shotsFired);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        antiSiege = tag.m_128471_("AntiSiege");
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        ownerFaction = tag.m_128441_("OwnerFaction") ? FactionId.valueOf(tag.m_128461_("OwnerFaction")) : null;
        // Older data stored the last shot under "LastFire".
        lastShotTick = tag.m_128441_("LastShot") ? tag.m_128454_("LastShot") : tag.m_128454_("LastFire");
        // Volley state is not saved; only the reload gate, the shot count and the last shot time
        // survive a reload.
        reloadUntil = tag.m_128454_("ReloadUntil");
        shotsFired  = tag.m_128451_("ShotsFired");
        // Aim and Gunner appear only in client sync data. A disk load finds neither, so both reset
        // to -1.
        aimEntityId = tag.m_128441_("Aim") ? tag.m_128451_("Aim") : -1;
        gunnerId    = tag.m_128441_("Gunner") ? tag.m_128451_("Gunner") : -1;
    }

    // ---- sync --------------------------------------------------------------

    @Override
    public AABB getRenderBoundingBox() {
        // Inflated so the barrels, which reach past the block, are not culled; the box is 4 blocks
        // across.
        return new AABB(f_58858_).m_82400_(1.5);
    }

    /** Client sync data also carries the aim target and gunner ids. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag t = new CompoundTag();
        // Client sync reuses the save format, so the same loader reads both.
        m_183515_(t);
        t.m_128405_("Aim", aimEntityId);
        t.m_128405_("Gunner", gunnerId);
        return t;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
