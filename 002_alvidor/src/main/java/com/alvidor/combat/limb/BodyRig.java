package com.alvidor.combat.limb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvidor.animal.AnimalBodyBoxes;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.anim.AnimClip;
import com.alvidor.client.anim.AnimPose;
import com.alvidor.client.anim.Gaits;
import com.alvidor.client.anim.SkeletonCore;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.PlayerRaceView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The body-part skeleton: per-part oriented hit boxes for rigged entities, posed through
 * {@link SkeletonCore} by the same animation clips (gait/idle base clip, attack-move clip on top).
 *
 * Per rig (loaded from {@code data/alvidor/body_rigs/<name>.json}): six parts «four limbs +
 * body + head», each with a pivot, a min/max box and an optional {@code "joint"} (elbow/knee).
 */
public final class BodyRig {

    private BodyRig() {}

    /** per-part bind box around its pivot. joint = the limb's elbow/knee; null where absent. */
    public record Part(float[] pivot, float[] min, float[] max, @Nullable float[] joint) {}
    /** a resolved rig: per-part boxes + the core rig built from the pivots */
    public record Rig(Part[] parts, SkeletonCore.Rig core) {}

    private static final String[] PART_NAMES =
            {"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"};

    private static final Map<String, Rig> RIGS = new ConcurrentHashMap<>();
    /**
     * Optional lets a missing or unparsable clip be cached as empty instead of being reread on
     * every call.
     */
    private static final Map<String, Optional<AnimClip>> CLIPS = new ConcurrentHashMap<>();

    /** the named rig, or null if none exists */
    @Nullable
    public static Rig rig(String name) {
        Rig r = RIGS.computeIfAbsent(name, BodyRig::loadRig);
        return r == NO_RIG ? null : r;
    }

    /**
     * ConcurrentHashMap cannot hold null, and a null from computeIfAbsent stores nothing. This
     * sentinel caches the miss, and rig() maps it back to null.
     */
    private static final Rig NO_RIG = new Rig(new Part[0], null);

    private static Rig loadRig(String name) {
        try (InputStream in = BodyRig.class.getResourceAsStream(
                "/data/alvidor/body_rigs/" + name + ".json")) {
            if (in == null) return NO_RIG; // negative result cached — no repeated rescans
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject parts = root.getAsJsonObject("parts");
            // All six parts are required in PART_NAMES order, and one missing name rejects the
            // whole rig. Index 0 is the head, 1 the body, 2/3 the arms and 4/5 the legs everywhere
            // below.
            Part[] ps = new Part[6];
            for (int s = 0; s < 6; s++) {
                if (!parts.has(PART_NAMES[s])) return NO_RIG;
                JsonObject p = parts.getAsJsonObject(PART_NAMES[s]);
                ps[s] = new Part(f3(p.getAsJsonArray("pivot")),
                        f3(p.getAsJsonArray("min")), f3(p.getAsJsonArray("max")),
                        p.has("joint") ? f3(p.getAsJsonArray("joint")) : null);
            }
            // clearances from the part cubes themselves: body, right arm and left arm
            return new Rig(ps, new SkeletonCore.Rig(ps[0].pivot(), ps[1].pivot(), ps[2].pivot(),
                    ps[3].pivot(), ps[4].pivot(), ps[5].pivot(),
                    new SkeletonCore.Clearance(cube(ps[1]), cube(ps[2]), cube(ps[3]))));
        } catch (Exception e) {
            // Any parse failure, including an array with fewer than three numbers, is cached as
            // NO_RIG for the rest of the run.
            return NO_RIG;
        }
    }

    private static float[] cube(Part p) {
        // Layout {minX, minY, minZ, maxX, maxY, maxZ}.
        return new float[] { p.min()[0], p.min()[1], p.min()[2], p.max()[0], p.max()[1], p.max()[2] };
    }

    private static float[] f3(JsonArray a) {
        return new float[] { a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat() };
    }

    /** a player animation clip by name, loaded once (missing or unreadable → null) */
    @Nullable
    static AnimClip clip(String name) {
        return CLIPS.computeIfAbsent(name, n -> {
            try (InputStream in = BodyRig.class.getResourceAsStream(
                    "/assets/alvidor/animations/player/" + n + ".json")) {
                if (in == null) return Optional.<AnimClip>empty();
                return Optional.ofNullable(AnimClip.parse(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (Exception e) {
                return Optional.<AnimClip>empty(); // bad clip file → no clip
            }
        }).orElse(null);
    }

    /** race id for rig/model lookup. Mobs use their race profile; the PLAYER is rigged by their
     *  current race ({@link PlayerRaceState} on the server, {@link PlayerRaceView} on the client),
     *  falling back to the plain "player" rig when no race is known. null for any other entity. */
    @Nullable
    public static String rigName(LivingEntity e) {
        KenshiRace race;
        if (e instanceof KenshiMobBase m) race = KenshiRace.of(m.raceProfile());
        else if (e instanceof Player p) {
            race = modelRace(p);
            if (race == null) return "player"; // no race known → the plain player rig
        } else return null;
        // A mob whose race profile maps to no KenshiRace gets no rig.
        if (race == null) return null;
        return switch (race) {
            case DEADHIVE, SOUTHERN_HIVE -> "hive";
            case CANNIBAL_SKAV -> "cannibal";
            default -> race.profile().id();
        };
    }

    /** which race the box assumes for this player — one rule for the rig AND the scale.
     *  null ⇒ unknown on this side → caller falls back. */
    @Nullable
    private static KenshiRace modelRace(Player p) {
        return p.m_9236_().m_5776_() ? PlayerRaceView.get(p.m_20148_()) : PlayerRaceState.current(p);
    }

    /** the model's height multiplier for this entity. */
    public static float scale(LivingEntity e) {
        if (e instanceof KenshiMobBase m) return m.getModelHeightScale();
        // only use the race's height when the player is rigged by a race
        if (e instanceof Player p && !"player".equals(rigName(e))) {
            KenshiRace race = modelRace(p);
            // A race whose modelHeight is 1.95 gives a scale of exactly 1.0.
            if (race != null) return race.profile().modelHeight() / 1.95f;
        }
        // 0.9375 = 15/16.
        return 0.9375F; // default player model scale
    }

    /** lying on the back: knocked out, lying still or sleeping. */
    static boolean onBack(LivingEntity e) {
        if (e instanceof KenshiMobBase m)
            return m.isKnockedOut() || m.isLyingStill() || e.m_5803_();
        if (e.m_5803_()) return true;
        // client side: a player no taller than the KO pose is lying flat
        if (e.m_9236_().f_46443_ && e instanceof Player)
            return e.m_20206_() <= DownedPose.KO.f_20378_ + 0.01f;
        return BodyRules.lyingStill(e);
    }

    /** prone: crawling, downed-but-not-on-back, visually crawling or swimming. */
    static boolean faceDown(LivingEntity e) {
        if (e instanceof KenshiMobBase m && m.isCrawling()) return true;
        // client side: a downed-looking player that is not lying on the back is prone
        if (e.m_9236_().f_46443_ && e instanceof Player && DownedPose.looksDowned(e)
                && !onBack(e)) return true;
        return BodyRules.legs(e) == BodyRules.Legs.CRAWL || e.m_20143_() || e.m_6069_();
    }

    /** base clip for a mob/player: on back > swim > prone > crouch > limp > idle > gait by speed. */
    private static String baseClip(LivingEntity e, boolean moving, float speed, float hSc) {
        if (onBack(e)) return e.m_5803_() ? "sleep" : "ko_idle";
        if (e.m_6069_()) return "swim";
        BodyRules.Legs legs = BodyRules.legs(e);
        // face-down wins over crouch
        if (faceDown(e)) return (e instanceof KenshiMobBase km && km.isCrawling())
                || legs == BodyRules.Legs.CRAWL ? "crawl_wounded" : "crawl";
        if (e.m_6047_()) return moving ? "crouch_walk" : "idle_crouch";
        if (legs == BodyRules.Legs.LIMP) return moving ? "walk_injured" : "idle_injured";
        if (!moving) return AttackMoves.wieldsTwoHanded(e) ? "idle_big_weapon" : "idle";
        // gait clip by speed (scaled by entity height); LOCO[0] is the floor
        String best = Gaits.LOCO[0];
        // The last entry whose scaled threshold is reached wins. If none is reached, LOCO[0]
        // stays.
        for (int i = 0; i < Gaits.LOCO.length; i++) if (speed >= Gaits.LOCO_AT[i] * hSc) best = Gaits.LOCO[i];
        return best;
    }

    // ── boxes ──

    /**
     * The per-part oriented boxes for a rigged entity. {@code move} = an in-flight swing, so its clip drives the
     * pose on top of the gait/idle clip. Animals supply their own boxes.
     * Empty = no rig, a passenger, or a carried mob.
     */
    public static List<Box> boxes(LivingEntity e, @Nullable AttackMove move, float tick) {
        // the animal system owns its own geometry
        if (e instanceof KenshiAnimalEntity animal)
            return AnimalBodyBoxes.boxes(e, animal);
        String rn = rigName(e);
        Rig rig = rn == null ? null : rig(rn);
        // Passengers and carried mobs return an empty list even when a rig exists.
        if (rig == null || e.m_20159_() || (e instanceof KenshiMobBase m && m.getCarrierId() >= 0)) return List.of();
        // Standing height over 1.8, floored at 0.3. A standing height of 0.9 gives 0.5, and 0.36
        // would give 0.2, which is raised to 0.3.
        float hSc = Math.max(0.3f, e.m_6972_(Pose.STANDING).f_20378_ / 1.8f);
        // planar speed (blocks/s) → the gait that carries it
        double hx = e.m_20185_() - e.f_19854_, hz = e.m_20189_() - e.f_19856_;
        // Per-tick displacement times 20 gives blocks per second. 0.05 blocks per tick is 1.0
        // blocks/s, and the 0.6 threshold means 0.03 blocks per tick.
        float speed = (float) Math.sqrt(hx * hx + hz * hz) * 20f;
        boolean moving = speed > 0.6f;
        AnimPose pose = new AnimPose();
        pose.clear();
        AnimClip g = clip(baseClip(e, moving, speed, hSc));
        // If "idle" is also missing, no base clip is sampled and the pose stays cleared.
        if (g == null) g = clip("idle");
        // Walking phase is (e.f_19787_ / 0.6) / (stride·hSc), wrapped to [0,1) and scaled to the
        // clip length. A value of 0.9 with stride 1 and hSc 1 gives phase 0.5. A stride of 0 or
        // less falls back to the time-based phase.
        if (g != null) {
            // moving: phase follows walked distance over the clip's stride (hSc-scaled); else time
            float t = moving && g.stride > 0 ? (e.f_19787_ / 0.6f) / (g.stride * hSc) % 1f * g.length
                    : (e.f_19797_ / 20f) % g.length;
            g.sample(t, pose, 1f);
        }
        if (move != null) {
            AnimClip c = clip(move.clip);
            if (c != null) {
                // moving: legs stay on the gait unless the move itself is a leg move;
                // standing still the attack clip's own legs apply.
                boolean keepLegs = moving && (move.limb == null || !move.limb.isLeg());
                // Parts 4 and 5 are the legs. Their gait pose is copied before the attack clip
                // overwrites it, then put back.
                float[] lk = keepLegs ? pose.snapshot(4) : null, rk = keepLegs ? pose.snapshot(5) : null;
                // The tick is clamped at 0 and converted to clip seconds. For example, tick 10 at
                // clipRate 1.5 gives 0.75 s.
                c.sample(Math.max(0, tick) / 20f * move.clipRate, pose, 1f, false);
                if (lk != null) { pose.restore(4, lk); pose.restore(5, rk); }
            }
        }
        // head yaw relative to the body, folded into part 0's rotation
        pose.rotY[0] = (pose.hasRot[0] ? pose.rotY[0] : 0f)
                + (float) Math.toRadians(Mth.m_14177_(e.m_6080_() - e.f_20883_));
        // head pitch from the view pitch
        pose.rotX[0] = (pose.hasRot[0] ? pose.rotX[0] : 0f) + (float) Math.toRadians(e.m_146909_());
        pose.rotZ[0] = pose.hasRot[0] ? pose.rotZ[0] : 0f;
        // Marks the head as set so the view rotation applies even when no clip touched part 0.
        // Clip head yaw and pitch are added to, not replaced.
        pose.hasRot[0] = pose.set[0] = true;

        // forward kinematics through the shared skeleton core, with the attack-move lean
        SkeletonCore.Out out = new SkeletonCore.Out();
        SkeletonCore.compose(rig.core(), pose, AttackMoves.leanFor(e.m_146909_()),
                null, out);
        Matrix4f world = toWorld(e);

        // Capacity 11 is head 1 + chest/stomach 2 + four limbs × 2 halves.
        List<Box> bs = new ArrayList<>(11);
        // players and Kenshi mobs get the race skull box; any other rigged entity keeps the shrunk head cube
        Part[] ps = rig.parts();
        if (e instanceof Player || e instanceof KenshiMobBase) raceHead(bs, world, out, ps[0]);
        else add(bs, world, out, 0, ps[0], LimbType.HEAD, 0f, 1f, null);
        // chest/stomach split at the body part's midline
        add(bs, world, out, 1, ps[1], LimbType.CHEST, 0f, 0.5f, null);
        add(bs, world, out, 1, ps[1], LimbType.STOMACH, 0.5f, 1f, null);
        // Entries 0 and 1 are placeholders so the array lines up with part indices. The loop
        // starts at 2.
        LimbType[] lim = {null, null, LimbType.RIGHT_ARM, LimbType.LEFT_ARM,
                LimbType.RIGHT_LEG, LimbType.LEFT_LEG};
        for (int s = 2; s < 6; s++) {
            Part part = ps[s];
            // elbow/knee split where the bind joint lies, clamped so both halves are hittable
            float jy = part.joint() == null ? 0.5f : (part.joint()[1] - part.min()[1])
                    / Math.max(0.001f, part.max()[1] - part.min()[1]);
            jy = Math.max(0.1f, Math.min(0.9f, jy));
            // lower half follows the clip's bend (pitch clamped to ±1.4 rad)
            Quaternionf bend = null;
            if (pose.hasBend[s]) {
                // Only the bend pitch is clamped. Yaw and roll pass through.
                float f = Math.max(-1.4f, Math.min(1.4f, pose.bendX[s]));
                bend = new Quaternionf().rotationZYX(pose.bendZ[s], pose.bendY[s], f);
            }
            add(bs, world, out, s, part, lim[s], 0f, jy, null); // upper from bind
            // add() ignores the bend when the part has no joint, so a jointless limb's lower half
            // stays rigid.
            add(bs, world, out, s, part, lim[s], jy, 1f, bend); // lower rides the bend
        }
        return bs;
    }

    static final float HEAD_HIT_W = 0.8f;  // width fraction of the head cube kept as hit box
    static final float HEAD_HIT_H = 0.85f; // height fraction of the head cube kept as hit box

    public static final double RACE_HEAD_HALF_W = 0.2F; // race skull box half-width (x and z)
    public static final double RACE_HEAD_HALF_H = 0.2125F; // race skull box half-height

    /**
     * The race head box: a fixed-size oriented box placed on the head part's neck end, its Y axis along the
     * neck → head-centre direction and its X axis from the head part's rotation.
     */
    private static void raceHead(List<Box> bs, Matrix4f world, SkeletonCore.Out out, Part head) {
        float lx = (head.min()[0] + head.max()[0]) * 0.5f, lz = (head.min()[2] + head.max()[2]) * 0.5f;
        // pivot-local → part pose → world
        Matrix3f part = out.rot[0];
        float[] pv = out.pos[0];
        Vector3f bandHi = part.transform(new Vector3f(lx, head.max()[1], lz)).add(pv[0], pv[1], pv[2]);
        Vector3f mid = part.transform(new Vector3f(lx, (head.min()[1] + head.max()[1]) * 0.5f, lz)).add(pv[0], pv[1], pv[2]);
        Vector3f skullWorld = world.transformPosition(bandHi);
        Vector3f midWorld = world.transformPosition(mid);
        Vector3f hAy = new Vector3f(midWorld).sub(skullWorld);
        // Guards a zero-length axis, which happens when the max-Y end and the mid point coincide
        // in world space.
        if (hAy.lengthSquared() < 1e-8f) hAy.set(0, 1, 0); else hAy.normalize();
        Vector3f fwd = world.transformDirection(part.transform(new Vector3f(1, 0, 0)));
        // Removes the hAy component so the forward axis is perpendicular to the neck axis before
        // normalising.
        fwd.sub(new Vector3f(hAy).mul(fwd.dot(hAy)));
        if (fwd.lengthSquared() < 1e-8f) fwd.set(1, 0, 0); else fwd.normalize();
        // fwd and hAy are unit and perpendicular, so their cross product completes an orthonormal
        // basis.
        Vector3f hAz = new Vector3f(fwd).cross(hAy).normalize();
        // The centre is one half-height from the max-Y end toward the head centre, so the box
        // starts at that end. The box is built after the world transform, so its size in blocks is
        // fixed and does not follow scale(e).
        Vec3 hc = new Vec3(skullWorld.x + hAy.x * RACE_HEAD_HALF_H, skullWorld.y + hAy.y * RACE_HEAD_HALF_H,
                skullWorld.z + hAy.z * RACE_HEAD_HALF_H);
        bs.add(new Box(LimbType.HEAD, hc, new Vec3(fwd.x, fwd.y, fwd.z), new Vec3(hAy.x, hAy.y, hAy.z),
                new Vec3(hAz.x, hAz.y, hAz.z), RACE_HEAD_HALF_W, RACE_HEAD_HALF_H, RACE_HEAD_HALF_W));
    }

    /** one part OBB: bind slab y∈[y0,y1] (fraction of the part), bent by {@code bend} about the joint,
     *  then through the part's pose and the world transform. */
    private static void add(List<Box> bs, Matrix4f world, SkeletonCore.Out out, int s, Part part, LimbType limb,
                            float y0, float y1, @Nullable Quaternionf bend) {
        float[] mn = part.min(), mx = part.max();
        if (limb == LimbType.HEAD) {
            // shrink the head cube to HEAD_HIT_W wide and HEAD_HIT_H tall, anchored at its max-Y end
            float hx = (mx[0] + mn[0]) * 0.5f, hz = (mx[2] + mn[2]) * 0.5f;
            float sx = (mx[0] - mn[0]) * 0.5f * HEAD_HIT_W, sz = (mx[2] - mn[2]) * 0.5f * HEAD_HIT_W;
            // For a head 0..8 tall, yMid = 8 − 8·0.85 = 1.2, keeping 1.2..8. An 8-wide head keeps
            // a half width of 4·0.8 = 3.2.
            float yMid = mx[1] - (mx[1] - mn[1]) * HEAD_HIT_H;
            mn = new float[] { hx - sx, yMid, hz - sz };
            mx = new float[] { hx + sx, mx[1], hz + sz };
        }
        // The slab is a fraction of the (possibly shrunk) part. For min 0, max 12, y0 0.5 and y1
        // 1, the slab is 6..12.
        float ylo = mn[1] + (mx[1] - mn[1]) * y0, yhi = mn[1] + (mx[1] - mn[1]) * y1;
        Vector3f c = new Vector3f((mn[0] + mx[0]) * 0.5f, (ylo + yhi) * 0.5f, (mn[2] + mx[2]) * 0.5f);
        Vector3f ax = new Vector3f(1, 0, 0), ay = new Vector3f(0, 1, 0), az = new Vector3f(0, 0, 1);
        if (bend != null && part.joint() != null) {
            Vector3f jv = new Vector3f(part.joint()[0], part.joint()[1], part.joint()[2]);
            // The centre is rotated about the joint and the basis by the same bend, so the lower
            // half hinges at the elbow/knee.
            c.sub(jv).rotate(bend).add(jv); // rotate the centre about the joint
            bend.transform(ax); bend.transform(ay); bend.transform(az); // rotate the basis too
        }
        Matrix3f part3 = out.rot[s];
        float[] pv = out.pos[s];
        // local → part pose → world
        part3.transform(c).add(pv[0], pv[1], pv[2]);
        part3.transform(ax); part3.transform(ay); part3.transform(az);
        Vector3f wc = world.transformPosition(new Vector3f(c));
        Vector3f wax = world.transformDirection(new Vector3f(ax));
        Vector3f way = world.transformDirection(new Vector3f(ay));
        Vector3f waz = world.transformDirection(new Vector3f(az));
        // The axis lengths carry the whole world scale (model scale times 1/16, mirror included),
        // so each axis is divided by its length to get a unit axis and each half extent is
        // multiplied by it to turn pixels into blocks. At scale 0.9375 the lengths are about
        // 0.0586, so a 4-pixel half width becomes about 0.234 blocks.
        double lxw = wax.length(), lyw = way.length(), lzw = waz.length();
        bs.add(new Box(limb, new Vec3(wc.x, wc.y, wc.z),
                new Vec3(wax.x / lxw, wax.y / lxw, wax.z / lxw),
                new Vec3(way.x / lyw, way.y / lyw, way.z / lyw),
                new Vec3(waz.x / lzw, waz.y / lzw, waz.z / lzw),
                (mx[0] - mn[0]) * 0.5 * lxw, (yhi - ylo) * 0.5 * lyw, (mx[2] - mn[2]) * 0.5 * lzw));
    }

    /** world = translate(pos) · R(180−yBodyRot)Y · scale · [lying rotation] · flip · offset · scale(1/16). */
    private static Matrix4f toWorld(LivingEntity e) {
        // A model point at height y pixels ends up s·(1.501 − y/16) above the entity position
        // before any lying rotation. So y=24 sits at about 0.001·s and y=0 at 1.501·s, because
        // model Y points downward.
        Matrix4f m = new Matrix4f()
                .translation((float) e.m_20185_(), (float) e.m_20186_(), (float) e.m_20189_())
                .rotateY((float) Math.toRadians(180 - e.f_20883_));
        float s = scale(e);
        m.scale(s);
        // on the back or face-down: the body lies flat
        if (onBack(e) || faceDown(e)) {
            // Shifts 0.85 along Z in the scaled frame, then tips the model -90° about X to lie
            // flat.
            m.translate(0.0F, 0.0F, 0.85F).rotateX((float) Math.toRadians(-90.0));
        }
        // model space is flipped on X/Y and measured in pixels
        return m.scale(-1, -1, 1).translate(0F, -1.501F, 0F).scale(1F / 16F);
    }

    public record Box(LimbType limb, Vec3 c, Vec3 ax, Vec3 ay, Vec3 az, double hx, double hy, double hz) {}
}
