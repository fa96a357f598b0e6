package com.alvidor.client.horse;

import com.alvidor.animal.AnimalAnimator;
import com.alvidor.animal.AnimalRig;
import com.alvidor.animal.HorsePose;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.client.anim.BendablePart;
import com.alvidor.mount.Mounts;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client: seat the rider on its mount. Rigged animal mounts carry the rider with their body
 * part's current pose; any other mount gets a translation-only glue. Also poses the rider's
 * legs seated across the mount's back.
 */
public final class RiderSeat {
    private RiderSeat() {}

    // Fixed seated leg pose (radians): thigh pitch, knee bend, toe-out.
    private static final float THIGH_FWD = 0.8f, KNEE = 0.9f, TOE_OUT = 0.12f;
    private static final float FOLLOW = 0.45f;   // fraction of the mount's body rotation applied to the rider

    /**
     * Rest seat point for horse mounts in model units: 2.5/16 ≈ 0.156 in Y and 0.5/16 ≈ 0.031 in
     * Z.
     */
    private static final Vector3f SEAT = new Vector3f(0, 2.5f / 16f, 0.5f / 16f);

    /** Model-scale the rider was drawn at this frame, for the leg clear to match. */
    private static int scaleFor = Integer.MIN_VALUE;
    private static float scale = 1f;

    /** Seat the rider: follows the mount's body pose for rigged animals, else glue. */
    public static void transform(LivingEntity rider, PoseStack ps, float bodyYaw, float partial,
                                 float renderScale) {
        Entity mount = Mounts.mountOf(rider);
        if (mount == null) return;
        // Remember which rider this scale belongs to. legs() uses it only for that same rider and
        // falls back to 1 for any other.
        scaleFor = rider.m_19879_();
        scale = renderScale;
        if (mount instanceof KenshiAnimalEntity ka && mount instanceof LivingEntity horse) {
            AnimalRig rig = AnimalRig.get(ka.species().rig);
            int body = rig.idx("body");
            // A rig with no "body" part leaves the rider untransformed. It is not glued either.
            if (body < 0) return;
            float[] pose; Vector3f seatRest;
            if (horse instanceof AbstractHorse ah) {
                pose = HorsePose.pose(ah, partial); seatRest = SEAT;
            } else {   // other rigged animals: read the live animation
                // Created once, then reused for every non-horse mount on every frame.
                if (mountIn == null) mountIn = new AnimalAnimator.In();
                pose = AnimalAnimator.newPose(rig);
                AnimalAnimator.compute(rig, ka.anim().input(horse, partial, rig,
                        ka.worldScale(), mountIn), pose);
                // geometric seat from this animal's saddle top
                float seatZ = -1.5f / 16f;
                // Saddle top is in blocks. It is turned into model px for this world scale and
                // measured down from model Y 24, then back to units. For example, saddleTop 1.0 at
                // worldScale 1 gives (24 − 16) / 16 = 0.5.
                float topRest = (float) (24.0 - Mounts.saddleTop(horse) * 16.0
                        / ka.worldScale()) / 16.0f;
                seatRest = new Vector3f(0, topRest, seatZ);
            }
            // current/rest delta of the body part
            Matrix4f d = HorsePose.partMatrix(rig, pose, body)
                    .mul(HorsePose.partMatrix(rig, null, body).invert());
            // Mirrors X and Y (−sc) and shifts by −1.501, like the usual living-entity render
            // transform. This keeps the rig's part space lined up with the mount as drawn.
            float sc = rig.scale * ka.worldScale();
            float hyaw = Mth.m_14189_(partial, horse.f_20884_, horse.f_20883_);
            // Mount minus rider, both interpolated, so the rig frame sits at the mount's origin
            // relative to the rider.
            float cdx = (float)(Mth.m_14139_(partial, horse.f_19790_, horse.m_20185_()) - Mth.m_14139_(partial, rider.f_19790_, rider.m_20185_()));
            float cdy = (float)(Mth.m_14139_(partial, horse.f_19791_, horse.m_20186_()) - Mth.m_14139_(partial, rider.f_19791_, rider.m_20186_()));
            float cdz = (float)(Mth.m_14139_(partial, horse.f_19792_, horse.m_20189_()) - Mth.m_14139_(partial, rider.f_19792_, rider.m_20189_()));
            // Order matters: rider body-yaw frame, then mount offset, then mount yaw, then rig
            // model space.
            Matrix4f rest = new Matrix4f().rotateY((bodyYaw - 180f) * 0.017453292f).translate(cdx, cdy, cdz)
                    .rotateY((180f - hyaw) * 0.017453292f)
                    .scale(-sc, -sc, sc).translate(0, -1.501f, 0);
            // Conjugating the part delta by rest expresses the body's pose change in rider space.
            Matrix4f cur = new Matrix4f(rest).mul(d).mul(rest.invert(new Matrix4f()));
            // seat the rider at the (current) saddle point, following part of the body's rotation
            Vector3f a = rest.transformPosition(new Vector3f(seatRest), new Vector3f());
            Vector3f b = cur.transformPosition(new Vector3f(a));
            // Slerp from identity keeps 45% of the body rotation. A 20° body pitch tilts the rider
            // 9°.
            Quaternionf q = new Quaternionf().slerp(cur.getNormalizedRotation(new Quaternionf()), FOLLOW);
            // translate(b)·rotate(q)·translate(−a) maps a onto b and turns the rider about the
            // seat. negate() changes a in place, which is fine because a is not read again.
            Matrix4f delta = new Matrix4f().translate(b).rotate(q).translate(a.negate());
            ps.m_85850_().m_252922_().mul(delta);
            // The normal matrix takes only the rotation, so lighting follows the tilt.
            ps.m_85850_().m_252943_().rotate(q);
            return;
        }
        glue(rider, mount, ps, bodyYaw, partial);
    }

    // Animator input for non-horse mounts, reused every frame.
    private static AnimalAnimator.In mountIn;

    /** Seat the rider's legs: fixed seated part angles, legs spread to clear the mount's back,
     * and all parts shifted so the legs rest on the saddle top. */
    public static void legs(LivingEntity rider, HumanoidModel<?> model) {
        Entity mount = Mounts.mountOf(rider);
        if (mount == null) return;
        // Any other rider, or no transform() call yet, is treated as scale 1.
        float s = scaleFor == rider.m_19879_() ? scale : 1f;   // model scale the rider was drawn at
        var bb = ((BendablePart) model.f_102813_).alvidor$firstCube();
        // Without a first cube, assume a 4 px wide, 12 px tall leg.
        float legW = bb != null ? bb[3] - bb[0] : 4f, legY = bb != null ? bb[4] - bb[1] : 12f;
        float xOut = Math.abs(model.f_102813_.m_233566_().f_171405_);
        // vertical reach of the bent leg (thigh and shin halves)
        float chord = 0.5f * legY * (Mth.m_14089_(0.8f) + Mth.m_14089_(0.8f - KNEE));
        // spread the legs so they clear the mount's back half-width (converted to model px)
        float want = Mounts.backHalfPx(mount) / s + legW * 0.25f;
        // The clamp keeps asin in range and limits the spread to about 0.15–0.85 rad, even for
        // very wide or very narrow mounts.
        float bend = (float) Math.asin(Mth.m_14036_((want - xOut) / chord, 0.15f, 0.75f));
        seatLeg(model.f_102813_, 1f, bend);
        seatLeg(model.f_102814_, -1f, bend);
        // lift so the legs rest on the saddle top in world terms
        double want_y = mount.m_20186_() + Mounts.saddleTop(mount) + s * (0.5f + 0.5f * legW
                * Mth.m_14031_(bend)) / 16.0 - rider.m_20186_();
        double cur = (24.0 - model.f_102813_.f_104201_) / 16.0 * s;   // model Y 24 = rider origin
        // Example: want_y 0.6, cur 0.5, s 1 gives dUp 1.6 px. Subtracting it raises every part,
        // since model Y grows downward.
        float dUp = (float)((want_y - cur) * 16.0 / s);   // back to model px
        // All seven parts shift by the same amount.
        for (var p : new ModelPart[]{model.f_102808_, model.f_102810_,
                model.f_102811_, model.f_102812_, model.f_102809_, model.f_102813_, model.f_102814_})
            p.f_104201_ -= dUp;
    }

    /**
     * side is +1 for one leg and −1 for the other, so they mirror.
     */
    private static void seatLeg(ModelPart leg, float side,
                                float bend) {
        leg.f_104203_ = -THIGH_FWD;                 // seated: thigh forward, shin hangs down
        leg.f_104204_ = side * TOE_OUT;             // slight outward turn-out
        leg.f_104205_ = side * bend;
        ((BendablePart) leg).alvidor$setBend(KNEE, 0f, 0f);
    }

    /**
     * Translation-only seating for mounts without a rig. The rider tracks the interpolated mount
     * position and keeps its yaw.
     */
    private static void glue(LivingEntity rider, Entity mount, PoseStack ps, float bodyYaw, float partial) {
        float dx = (float) (Mth.m_14139_(partial, mount.f_19790_, mount.m_20185_()) - Mth.m_14139_(partial, rider.f_19790_, rider.m_20185_()));
        float dz = (float) (Mth.m_14139_(partial, mount.f_19792_, mount.m_20189_()) - Mth.m_14139_(partial, rider.f_19792_, rider.m_20189_()));
        // interpolated mount height plus the rider's current offset above it
        float dy = (float) (Mth.m_14139_(partial, mount.f_19791_, mount.m_20186_()) + (rider.m_20186_() - mount.m_20186_())
                - Mth.m_14139_(partial, rider.f_19791_, rider.m_20186_()));
        // Rider-local glue: the mount translation expressed in the rider's body-yaw frame.
        Matrix4f g = new Matrix4f()
                .rotateY((bodyYaw - 180f) * 0.017453292f)
                .translate(dx, dy, dz)
                .rotateY((180f - bodyYaw) * 0.017453292f);
        // Only the pose matrix changes. A pure translation leaves normals alone.
        ps.m_85850_().m_252922_().mul(g);
    }
}
