package com.alvidor.client.handbow;

import com.alvidor.client.anim.ArmIK;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reload, arm and first-person animation of the hand crossbows. */
public final class HandbowAnim {

    /** Reload milestones, as fractions of the reload: bow lowered, string
     *  drawn, bolt fetched, bolt inserted. */
    static final float LOWER = 0.12f, PULL = 0.55f, FETCH = 0.72f,
                       INSERT = 0.92f;
    /** Reload progress from which the bolt shows in the hand. */
    private static final float BOLT_IN_HAND = 0.64f;
    /** Reused buffer for the bolt tail / grip point in spec space. */
    private static final Vector3f TAIL = new Vector3f();
    /** Main-arm rotation while the bow is lowered for reloading. */
    private static final float RELOAD_X = -0.55f, RELOAD_Y = -0.55f;
    /** Extra downward tilt when the body is rendered from the player's own eyes
     *  (see {@link #eyesTilt}). */
    static final float EYES_LOW = 0.45f;
    /** Forward position of the off-hand grip on the carried bow. */
    private static final float FOREND_Z = 6f;

    private HandbowAnim() {}

    /** Normalised progress of the reload in [0, 1], negative when no reload is
     *  running. */
    public static float reload(@Nullable LivingEntity e, float pt) {
        // -1 means "no reload". Every caller tests p < 0 for that.
        if (e == null || !e.m_6117_()) return -1f;
        ItemStack s = e.m_21211_();
        // A loaded bow is not reloading even while in use, so aiming a loaded bow also gives -1.
        if (!(s.m_41720_() instanceof KenshiCrossbowItem)
                || CrossbowItem.m_40932_(s)) return -1f;
        // Kept at one tick or more so a zero charge time cannot divide by zero.
        float d = Math.max(1f, KenshiCrossbowItem.chargeTicks(s));
        /* The reload may resume part-way through rather than from zero. */
        float start = KenshiCrossbowItem.reloadStart(s);
        // Start 0.4, 10.5 ticks into a 20-tick charge: 0.4 + 0.6·10.5/20 = 0.715. Once the ticks
        // pass the charge time it holds at 1.
        return Mth.m_14036_(start + (1f - start) * (e.m_21252_() + pt) / d,
                0f, 1f);
    }

    /** How far the bow is lowered from level: eased in over the opening, held
     *  until the bolt is inserted, then eased out again. */
    static float lowered(float p) {
        // Three phases that meet end to end: 0 at p=0, 1 from LOWER to INSERT, and back to 0 at
        // p=1.
        if (p < LOWER) return smooth(p / LOWER);
        if (p < INSERT) return 1f;
        return 1f - smooth((p - INSERT) / (1f - INSERT));
    }

    /** How far the string is drawn: zero while the bow is still being lowered,
     *  then eased up to full by the end of the pull. */
    static float draw(float p) {
        if (p < LOWER) return 0f;
        if (p < PULL) return smooth((p - LOWER) / (PULL - LOWER));
        return 1f;
    }

    /**
     * Smoothstep on a clamped input, so out-of-range t gives 0 or 1. For example, 0.25 gives
     * 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** Draw and bolt state for the current frame of a bow.
     *  {@code boltMode}: 0 hidden, 1 seated on the bow, 2 held in hand at
     *  {@code bolt}. {@code bolt} is written only when {@code boltMode == 2}. */
    static final class Look {
        float draw;
        int boltMode;
        final Vector3f bolt = new Vector3f();
        /** Tilt of the bolt in hand, in radians. */
        float boltPitch;
    }

    static void look(Look out, KenshiCrossbow bow,
                     ItemStack stack, @Nullable LivingEntity holder, float pt) {
        // Reset every frame, because only the in-hand path sets it.
        out.boltPitch = 0f;
        // Only the very stack in use shows the reload. A copy in the other hand shows its stored
        // state.
        float p = holder != null && holder.m_21211_() == stack
                ? reload(holder, pt) : -1f;
        if (p < 0f) {
            // Mobs always show full draw and a seated bolt, whatever the stack holds.
            boolean ready = CrossbowItem.m_40932_(stack)
                    || holder instanceof KenshiMobBase;
            // A drawn but unloaded bow keeps the string back with no bolt on it.
            out.draw = ready || KenshiCrossbowItem.drawn(stack) ? 1f : 0f;
            out.boltMode = ready ? 1 : 0;
            return;
        }
        out.draw = draw(p);
        // From the end of the pull (0.55) to 0.64 the hand holds no bolt yet.
        if (p < BOLT_IN_HAND) {
            out.boltMode = 0;
            return;
        }
        if (p >= INSERT) {
            out.boltMode = 1;
            return;
        }
        // holder is non-null here, because p ≥ 0 needs a holder.
        out.boltMode = 2;
        HandbowModels.Geo g = HandbowModels.geo(bow);
        float len = HandbowModels.boltLength(bow.ammo);
        tailPath(g, len, p, holder.m_5737_() == HumanoidArm.LEFT
                ? -1f : 1f, TAIL);
        /* The bolt is held tilted up while fetched, then levels out as it is
           laid on the rail. */
        float tilt = p < FETCH
                ? 0.9f
                : p < 0.84f
                    ? Mth.m_14179_((p - FETCH) / (0.84f - FETCH), 0.9f, 0.15f)
                    : 0.15f * (1f - (p - 0.84f) / (INSERT - 0.84f));
        // The tilt meets at each boundary: 0.9 until FETCH, 0.15 at 0.84, 0 at INSERT. At p=0.78
        // it is 0.525 rad. The pitch is its negative: the bolt lies back from its head, so a
        // positive turn about X would raise the tail instead.
        out.boltPitch = -tilt;
        // The head lies len away from the tail along the tilt. At tilt 0 it points straight along
        // +Z.
        out.bolt.set(TAIL.x, TAIL.y + Mth.m_14031_(tilt) * len,
                TAIL.z + Mth.m_14089_(tilt) * len);
    }

    /** Where the bolt tail (and the draw hand) sits at reload progress
     *  {@code p} for a bolt of length {@code len}: on the nock while drawing,
     *  then out to the side to fetch the bolt, up above the rail, and down
     *  into the seated position. {@code side} is -1 for left-handed holders. */
    static void tailPath(HandbowModels.Geo g, float len, float p, float side,
                         Vector3f out) {
        // Each segment starts where the previous one ends, so the hand never jumps. At PULL the
        // draw is 1, so nockNow equals nockDrawnZ, which is the fetch segment's start. Waypoint
        // changes must keep that.
        float y = g.railY();
        float nockNow = Mth.m_14179_(draw(p), g.nockRestZ(), g.nockDrawnZ());
        if (p < PULL) {
            /* Follows the nock while the string is drawn. */
            out.set(0f, y + 1f, nockNow);
            return;
        }
        // side flips only the fetch point's X. The other waypoints lie on the centre line.
        float px = 12f * side, py = y - 10f, pz = g.nockDrawnZ() - 2f;
        float ax = 0f, ay = y + 5f, az = g.nockDrawnZ() + 3f;
        float rx = 0f, ry = y + 1f, rz = g.boltZ() - len;
        if (p < FETCH) {
            /* Out to the side and down to fetch the bolt. */
            float t = smooth((p - PULL) / (FETCH - PULL));
            out.set(Mth.m_14179_(t, 0f, px), Mth.m_14179_(t, y + 1f, py),
                    Mth.m_14179_(t, g.nockDrawnZ(), pz));
        } else if (p < 0.84f) {
            /* Up above the rail behind the drawn nock. */
            float t = smooth((p - FETCH) / (0.84f - FETCH));
            out.set(Mth.m_14179_(t, px, ax), Mth.m_14179_(t, py, ay),
                    Mth.m_14179_(t, pz, az));
        } else if (p < INSERT) {
            /* Down into the seated position on the rail. */
            float t = smooth((p - 0.84f) / (INSERT - 0.84f));
            out.set(Mth.m_14179_(t, ax, rx), Mth.m_14179_(t, ay, ry),
                    Mth.m_14179_(t, az, rz));
        } else {
            out.set(rx, ry, rz);
        }
    }

    /** Arm pose during the reload: the main arm lowers the bow while the off
     *  arm follows the bolt tail. Returns whether the crossbow pose was
     *  applied. */
    public static boolean poseArms(HumanoidModel<?> m, LivingEntity e, float pt,
                                   float netHeadYaw, float headPitch) {
        float p = reload(e, pt);
        // Needs both a running reload and a crossbow stack. k supplies the geometry below.
        if (p < 0f || !(e.m_21211_().m_41720_() instanceof KenshiCrossbowItem k)) return false;
        boolean right = e.m_5737_() != HumanoidArm.LEFT;
        ModelPart main = right ? m.f_102811_ : m.f_102812_;
        ModelPart off = right ? m.f_102812_ : m.f_102811_;
        float s = right ? 1f : -1f;
        // Degrees to radians.
        float yaw = netHeadYaw * 0.017453292f;
        float pitch = headPitch * 0.017453292f;
        float l = lowered(p);

        // l blends from the aim pose at 0 to the reload pose at 1.
        main.f_104203_ = Mth.m_14179_(l, aimX(e, pitch), RELOAD_X);
        /* Arm angled inward while aiming. */
        main.f_104204_ = Mth.m_14179_(l, -0.3f * s + yaw, RELOAD_Y * s);
        main.f_104205_ = 0f;
        ((BendablePart) main).alvidor$clearBend();

        HandbowModels.Geo g = HandbowModels.geo(k.bow);
        tailPath(g, HandbowModels.boltLength(k.bow.ammo), p, s, TAIL);
        // The eyes tilt fades as the bow lowers: full at l=0, none at l=1.
        specToModel(main, right, eyesTilt(e, 1f - l), TAIL, TARGET);
        // Solved after the main arm's angles are set, because specToModel reads them.
        ArmIK.solve(off, TARGET, right ? 1f : -1f);
        return true;
    }

    /** Main-arm pitch for aiming: raised forward, following the head pitch. */
    private static float aimX(LivingEntity e, float pitch) {
        // -π/2 raises the arm straight forward. The head pitch and a 0.1 rad lift ride on top.
        return -1.5707964f + pitch + 0.1f
                + (FirstPersonBody.ownEyes(e) ? EYES_LOW : 0f);
    }

    /** Extra tilt of the bow when the body is rendered from the entity's own
     *  eyes, scaled by {@code weight}. */
    static float eyesTilt(@Nullable LivingEntity e, float weight) {
        return e != null && FirstPersonBody.ownEyes(e)
                ? EYES_LOW * weight : 0f;
    }

    /** The carried pose: the main arm aims with the head, the off arm holds the
     *  bow's forend. */
    public static void holdArms(HumanoidModel<?> m, LivingEntity e, float headPitch) {
        // Only a crossbow in the main hand. Anything else leaves the model untouched.
        if (!(e.m_21205_().m_41720_() instanceof KenshiCrossbowItem k)) return;
        boolean right = e.m_5737_() != HumanoidArm.LEFT;
        ModelPart main = right ? m.f_102811_ : m.f_102812_;
        ModelPart off = right ? m.f_102812_ : m.f_102811_;
        // Only the main arm's pitch is set here. Its yaw and roll stay as they are.
        main.f_104203_ = aimX(e, headPitch * 0.017453292f);
        HandbowModels.Geo g = HandbowModels.geo(k.bow);
        /* Off-hand grip below the rail, forward on the bow. */
        TAIL.set(0f, g.railY() - 3f, FOREND_Z);
        specToModel(main, right, eyesTilt(e, 1f), TAIL, TARGET);
        ArmIK.solve(off, TARGET, right ? 1f : -1f);
    }

    /**
     * Shared scratch buffers: render thread only, never held across calls.
     */
    private static final Vector3f TARGET = new Vector3f();
    private static final Matrix4f M = new Matrix4f();
    private static final Quaternionf Q = new Quaternionf();

    /** Ticks the aim transition takes. */
    static final float AIM_TICKS = 5f;

    /** Carries a spec-space point through the aiming arm and the bow's
     *  in-hand transform into model space, the space ArmIK works in. Uses
     *  reused buffers; render thread only. */
    static void specToModel(ModelPart arm, boolean rightArm, float eyesTilt,
                            Vector3f spec, Vector3f out) {
        // Pixels become blocks, then the arm rotation. The later steps place the bow in the hand,
        // so if that placement changes, these steps must change with it.
        M.identity().translate(arm.f_104200_ / 16f, arm.f_104201_ / 16f, arm.f_104202_ / 16f)
                .rotate(Q.rotationZYX(arm.f_104205_, arm.f_104204_, arm.f_104203_))
                .rotateX(-1.5707964f).rotateY(3.1415927f)
                .translate((rightArm ? 1f : -1f) / 16f, 0.125f, -0.625f)
                .translate(0f, -0.0625f, 0f)
                .rotate(Q.rotationXYZ(0.10471976f, (rightArm ? 1f : -1f) * -17f * 0.017453292f, 0f))
                .rotateX(eyesTilt);
        HandbowRenderer.toSpace(M);
        M.transformPosition(out.set(spec));
        // Back to pixel units, the units ArmIK is given.
        out.mul(16f);
    }


    /** First-person hand pose for the held bow: lowered during the reload,
     *  raised toward the centre while aiming a loaded bow. */
    public static void firstPerson(PoseStack ps, LivingEntity player, HumanoidArm arm,
                                    ItemStack stack, float pt, float equip, float swing) {
        // +1 for the right hand, -1 for the left. It mirrors every sideways offset and roll.
        int i = arm == HumanoidArm.RIGHT ? 1 : -1;
        ps.m_252880_(i * 0.56f, -0.52f + equip * -0.6f, -0.72f);
        float p = player.m_21211_() == stack ? reload(player, pt) : -1f;
        /* During the reload the bow is lowered and turned inward. */
        if (p >= 0f) {
            float l = lowered(p);
            ps.m_252880_(-i * 0.14f * l, -0.06f * l, 0.08f * l);
            ps.m_252781_(Axis.f_252529_.m_252977_(-30f * l));
            ps.m_252781_(Axis.f_252403_.m_252977_(i * 22f * l));
        } else if (CrossbowItem.m_40932_(stack)) {
            // At full aim the -i·0.56 cancels the opening i·0.56, so the bow sits at screen
            // centre.
            if (player.m_21211_() == stack) {
                float a = HandbowClientEvents.aimProgress(pt);
                ps.m_252880_(-i * 0.56f * a, 0.03f + 0.3f * a, 0.12f * a);
            } else ps.m_252880_(0f, 0.03f, 0f);
        }
        if (swing > 0f) {
            // sin(swing·π) peaks at swing 0.5 and returns to 0 at 1.
            float sw = Mth.m_14031_(swing * 3.1415927f);
            ps.m_252880_(0f, 0f, 0.08f * sw);
            ps.m_252781_(Axis.f_252529_.m_252977_(8f * sw));
        }
    }
}
