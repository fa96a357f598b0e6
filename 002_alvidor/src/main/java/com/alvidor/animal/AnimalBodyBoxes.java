package com.alvidor.animal;

import com.alvidor.combat.limb.BodyRig;
import com.alvidor.combat.limb.LimbType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space boxes for an animal's parts, built by walking the rig hierarchy with the
 * current pose.
 */
public final class AnimalBodyBoxes {

    private AnimalBodyBoxes() {}

    /** Boxes for every part in the current pose. */
    public static List<BodyRig.Box> boxes(LivingEntity e, KenshiAnimalEntity a) {
        final AnimalSpecies s = a.species();
        if (e instanceof AbstractHorse h) {
            return boxes(e, AnimalRig.get(s.rig), a.worldScale(), HorsePose.pose(h, 1), null);
        }
        return boxes(e, a, a.anim().input(e, 1, s, a.worldScale(), new AnimalAnimator.In()), null);
    }

    /** Boxes for the given animation input; {@code only} selects parts by rig index, null means all. */
    public static List<BodyRig.Box> boxes(
            LivingEntity e, KenshiAnimalEntity a, AnimalAnimator.In in, @Nullable boolean[] only) {
        final AnimalRig rig = AnimalRig.get(a.species().rig);
        final float[] pose = AnimalAnimator.newPose(rig);
        AnimalAnimator.compute(rig, in, pose);
        return boxes(e, rig, a.worldScale(), pose, only);
    }

    private static List<BodyRig.Box> boxes(
            LivingEntity e, AnimalRig rig, float worldScale, float[] pose, @Nullable boolean[] only) {

        final float scale = rig.scale * worldScale;

        // Model base: position, facing, the model's flip and scale, then the lift to the
        // ground (rig space is y-down).
        final Matrix4f base = new Matrix4f()
                .translate((float) e.m_20185_(), (float) e.m_20186_(), (float) e.m_20189_())
                .rotateY((180f - e.f_20883_) * 0.017453292f)
                .scale(-1, -1, 1)
                .scale(scale)
                .translate(0, -1.501f, 0);

        // A parent's matrix is read when its child is built, so parents must come before their
        // children in rig.parts.
        Matrix4f[] world = new Matrix4f[rig.parts.size()];
        List<BodyRig.Box> out = new ArrayList<>();

        for (int i = 0; i < world.length; i++) {
            AnimalRig.Part p = rig.parts.get(i);
            // Eight pose values per part: rotation x/y/z, offset x/y/z, bend x/z.
            int k = i * 8;

            // Each child starts from its parent's matrix; a root starts from the model base.
            Matrix4f m = new Matrix4f(p.parent >= 0 ? world[p.parent] : base)
                    .translate((p.ox + pose[k + 3]) / 16f, (p.oy + pose[k + 4]) / 16f, (p.oz + pose[k + 5]) / 16f)
                    .rotateZYX(p.rz + pose[k + 2], p.ry + pose[k + 1], p.rx + pose[k + 0]);
            world[i] = m;
            // The matrix is stored even for parts that are not selected, because their children
            // need it.
            if (only != null && !only[i]) {
                continue;
            }

            float bx = pose[k + 6];
            float bz = pose[k + 7];
            final boolean bent = (bx != 0 || bz != 0) && p.cubes.length > 0;
            // The bend joint sits at the vertical middle of the part's first cube.
            float jy = bent ? p.cubes[0][1] + p.cubes[0][4] / 2f : 0;

            for (float[] cu : p.cubes) {
                if (!bent) {
                    add(out, p.limb, m, cu[0], cu[1], cu[2], cu[3], cu[4], cu[5]);
                    continue;
                }
                // Split the cube at the joint: the part above stays, the part below turns.
                float top = Math.min(cu[4], Math.max(0, jy - cu[1]));
                if (top > 0) {
                    add(out, p.limb, m, cu[0], cu[1], cu[2], cu[3], top, cu[5]);
                }
                if (cu[4] - top > 0) {
                    float jx = cu[0] + cu[3] / 2f;
                    float jz = cu[2] + cu[5] / 2f;
                    // The lower share turns about the joint point at the cube's horizontal centre.
                    Matrix4f low = new Matrix4f(m)
                            .translate(jx / 16f, jy / 16f, jz / 16f)
                            .rotateZYX(bz, 0, bx)
                            .translate(-jx / 16f, -jy / 16f, -jz / 16f);
                    add(out, p.limb, low, cu[0], cu[1] + top, cu[2], cu[3], cu[4] - top, cu[5]);
                }
            }
        }
        return out;
    }

    /** One oriented box from a rig-space cube under its part's matrix. */
    private static void add(
            List<BodyRig.Box> out, LimbType limb, Matrix4f m, float x, float y, float z, float w, float h, float d) {
        Vector3f c = m.transformPosition(new Vector3f(
                (x + w / 2f) / 16f, (y + h / 2f) / 16f, (z + d / 2f) / 16f));
        // The transformed axes keep the matrix scale; their lengths turn the cube size into world
        // size.
        Vector3f ax = m.transformDirection(new Vector3f(1, 0, 0));
        Vector3f ay = m.transformDirection(new Vector3f(0, 1, 0));
        Vector3f az = m.transformDirection(new Vector3f(0, 0, 1));
        // Half-extents carry the axes' lengths, so the matrix scale reaches the box size.
        out.add(new BodyRig.Box(limb, new Vec3(c.x, c.y, c.z),
                unit(ax), unit(ay), unit(az),
                w / 32f * ax.length(), h / 32f * ay.length(), d / 32f * az.length()));
    }

    /** The vector scaled to unit length. */
    private static Vec3 unit(Vector3f v) {
        float l = v.length();
        return new Vec3(v.x / l, v.y / l, v.z / l);
    }

}
