package com.alvidor.client.ragdoll;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A {@link ModelRig} sorted into rigid bodies for the ragdoll: a core body, head, arms, legs and other parts,
 * each a box built from its own group's cubes, linked to a parent body and array-ordered parents-first.
 * <p>
 * Unlabeled parts whose box center lies inside an existing body's box, and whose box is not much larger than it,
 * fold into that body. Without a labeled core, the largest parentless body becomes the core.
 */
public final class RagdollLayout {

    public enum Role { CORE, HEAD, ARM, LEG, OTHER }

    /** MODEL part indices, array-ordered parents-first, body index 0 = the core (tree root). */
    public final int[] bodyPart;
    public final Role[] role;
    /** Parent body index for every body except the core (-1). */
    public final int[] parentSlot;
    /** Per MODEL part: the body index that owns it, or -1. */
    public final int[] ownerSlot;
    /** MODEL index of the core body's part. */
    public final int corePart;
    /** Bounds of every body (merged over its labeled group, in the body part's local space). */
    public final float[][] bodyBounds;

    private RagdollLayout(int[] bodyPart, Role[] role, int[] parentSlot, int[] ownerSlot, int corePart, float[][] bodyBounds) {
        this.bodyPart = bodyPart;
        this.role = role;
        this.parentSlot = parentSlot;
        this.ownerSlot = ownerSlot;
        this.corePart = corePart;
        this.bodyBounds = bodyBounds;
    }

    public int bodies() {
        return bodyPart.length;
    }

    /** Role per model part: humanoid parts by field, otherwise the core part a {@link RagdollParts} model names. */
    static Map<ModelPart, Role> roles(Model model) {
        // Keyed by part instance, matching the identity sets in ModelRig.
        Map<ModelPart, Role> out = new IdentityHashMap<>();
        if (model instanceof HumanoidModel<?> h) {
            out.put(h.f_102810_, Role.CORE);
            out.put(h.f_102808_, Role.HEAD);
            out.put(h.f_102811_, Role.ARM);
            out.put(h.f_102812_, Role.ARM);
            out.put(h.f_102813_, Role.LEG);
            out.put(h.f_102814_, Role.LEG);
        } else if (model instanceof RagdollParts own && own.ragdollCore() != null) {
            out.put(own.ragdollCore(), Role.CORE);
        }
        return out;
    }

    /** Build (or refuse) a layout from the rig plus the parts' world transforms and visibility. */
    @Nullable
    public static RagdollLayout plan(ModelRig rig, Matrix4f[] after, boolean[] shown, Map<ModelPart, Role> roles) {
        int n = rig.parts.size();
        float[] volume = new float[n];
        Vector3f[] center = new Vector3f[n]; // world
        Quaternionf[] rotation = new Quaternionf[n];
        Vector3f[] half = new Vector3f[n];   // half extents, scaled
        Role[] partRole = new Role[n];

        // Roles flow down the tree to the nearest labeled ancestor, whose bounds absorb the shown descendants' boxes.
        List<Integer> candidates = new ArrayList<>();
        int[] roleUp = new int[n];
        float[][] bounds = new float[n][];
        for (int i = 0; i < n; i++) {
            partRole[i] = roles.getOrDefault(rig.parts.get(i), Role.OTHER);
            // Rig order puts parents first, so roleUp of the parent is already filled in. Labeled
            // parts point to themselves, and unlabeled parts with no labeled ancestor get -1.
            roleUp[i] = partRole[i] != Role.OTHER ? i : (rig.parent[i] >= 0 ? roleUp[rig.parent[i]] : -1);
            bounds[i] = rig.bounds[i];
        }
        for (int i = 0; i < n; i++) {
            int r = roleUp[i];
            if (r < 0 || r == i || rig.bounds[i] == null || !shown[i]) {
                continue;
            }
            // inverse(after[r]) * after[i] maps part i's local space into r's. Its eight box
            // corners are enveloped, so a rotated child can only enlarge r's box.
            bounds[r] = union(bounds[r], rig.bounds[i], new Matrix4f(after[r]).invert().mul(after[i]));
        }
        for (int i = 0; i < n; i++) {
            float[] b = bounds[i];
            // Only group heads become candidates: labeled parts, and unlabeled parts without a
            // labeled ancestor. Hidden or cube-less heads are dropped too.
            if (b == null || !shown[i] || (roleUp[i] >= 0 && roleUp[i] != i)) {
                continue;
            }
            Vector3f c = new Vector3f((b[0] + b[3]) / 2, (b[1] + b[4]) / 2, (b[2] + b[5]) / 2);
            // Only the x scale is read and applied to all three axes.
            float s = after[i].getScale(new Vector3f()).x;
            center[i] = after[i].transformPosition(new Vector3f(c));
            rotation[i] = after[i].getNormalizedRotation(new Quaternionf());
            half[i] = new Vector3f((b[3] - b[0]) / 2 * s, (b[4] - b[1]) / 2 * s, (b[5] - b[2]) / 2 * s);
            // Example: half extents 0.25, 0.375 and 0.125 give 8 × 0.01171875 = 0.09375. Near-flat
            // boxes at or under 1e-6 are never bodies.
            volume[i] = 8f * half[i].x * half[i].y * half[i].z;
            if (volume[i] > 1e-6f) {
                candidates.add(i);
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        // Candidates: CORE first, then labeled parts, then unlabeled ones; larger volume first within each group.
        candidates.sort(Comparator.comparingInt((Integer i) -> partRole[i] == Role.CORE ? 0 : partRole[i] == Role.OTHER ? 2 : 1)
                .thenComparingDouble(i -> -volume[i]));
        int[] bodyOf = new int[n]; // model index -> body index
        Arrays.fill(bodyOf, -1);
        int[] ownBody = new int[n];
        Arrays.fill(ownBody, -1);
        List<Integer> bodies = new ArrayList<>();
        Vector3f local = new Vector3f();
        Quaternionf inverse = new Quaternionf();
        for (int q : candidates) {
            int follows = -1;
            // only unlabeled parts fold into an existing body: center inside its box, size not much larger
            if (partRole[q] == Role.OTHER) {
                // Only bodies already created are tested and the first match wins, so the
                // candidate sort decides where a part folds.
                for (int p : bodies) {
                    inverse.set(rotation[p]).conjugate();
                    local.set(center[q]).sub(center[p]);
                    inverse.transform(local); // part center in the body box's object space
                    // Example: for a body with half x 0.2, a part qualifies on that axis if its
                    // center lies within 0.25 and its own half x is at most 0.32.
                    if (Math.abs(local.x) <= half[p].x + 0.05f && Math.abs(local.y) <= half[p].y + 0.05f
                            && Math.abs(local.z) <= half[p].z + 0.05f
                            && half[q].x <= half[p].x * 1.5f + 0.02f && half[q].y <= half[p].y * 1.5f + 0.02f
                            && half[q].z <= half[p].z * 1.5f + 0.02f) {
                        follows = p;
                        break;
                    }
                }
            }
            if (follows >= 0) {
                // follows is always a body head, so ownBody[follows] is set.
                bodyOf[q] = ownBody[follows];
            } else {
                ownBody[q] = bodies.size();
                bodyOf[q] = bodies.size();
                bodies.add(q);
            }
        }
        int bodyCount = bodies.size();
        int core = -1;
        for (int b = 0; b < bodyCount; b++) {
            if (partRole[bodies.get(b)] == Role.CORE) {
                core = b;
                break;
            }
        }

        // body tree = nearest ancestor part that belongs to another body
        int[] parentBody = new int[bodyCount];
        for (int b = 0; b < bodyCount; b++) {
            int part = bodies.get(b);
            parentBody[b] = -1;
            for (int a = rig.parent[part]; a >= 0; a = rig.parent[a]) {
                if (bodyOf[a] >= 0 && bodyOf[a] != b) {
                    parentBody[b] = bodyOf[a];
                    break;
                }
            }
        }
        if (core < 0) {
            for (int b = 0; b < bodyCount; b++) {
                if (parentBody[b] < 0 && (core < 0 || volume[bodies.get(b)] > volume[bodies.get(core)])) {
                    core = b;
                }
            }
            // This is reached only when every body found a parent body, which happens only through
            // cycles. Body 0 is the first candidate.
            if (core < 0) {
                core = 0;
            }
        }
        // parentless bodies and labeled limbs hang directly under the core
        for (int b = 0; b < bodyCount; b++) {
            if (b != core) {
                Role r = partRole[bodies.get(b)];
                // && binds tighter than ||, so labeled limbs always hang straight from the core,
                // even when nested under another body. Extra CORE-roled bodies keep the parent
                // they found.
                if (parentBody[b] < 0 || r != Role.OTHER && r != Role.CORE) {
                    parentBody[b] = core;
                }
            }
        }
        // The core is forced parentless even if its ancestor walk found a body.
        parentBody[core] = -1;
        // parents-first slot order
        int[] order = new int[bodyCount];
        int[] slot = new int[bodyCount];
        Arrays.fill(slot, -1);
        int placed = 0;
        order[placed] = core;
        slot[core] = placed++;
        boolean progress = true;
        // Each sweep places bodies whose parent is already placed. The loop stops when a sweep
        // adds nothing, which leaves cyclic bodies for the pass below.
        while (placed < bodyCount && progress) {
            progress = false;
            for (int b = 0; b < bodyCount; b++) {
                // Every non-core body has parentBody >= 0 by now, so this index is valid.
                if (slot[b] < 0 && slot[parentBody[b]] >= 0) {
                    order[placed] = b;
                    slot[b] = placed++;
                    progress = true;
                }
            }
        }
        // bodies left unplaced (parent cycles) go under the core
        for (int b = 0; b < bodyCount && placed < bodyCount; b++) {
            if (slot[b] < 0) {
                parentBody[b] = core;
                order[placed] = b;
                slot[b] = placed++;
            }
        }
        int[] bodyPart = new int[bodyCount];
        Role[] role = new Role[bodyCount];
        int[] parentSlot = new int[bodyCount];
        for (int k = 0; k < bodyCount; k++) {
            int b = order[k];
            bodyPart[k] = bodies.get(b);
            // the core slot keeps CORE; other core-roled bodies become OTHER
            role[k] = k == 0 ? Role.CORE : (partRole[bodies.get(b)] == Role.CORE ? Role.OTHER : partRole[bodies.get(b)]);
            parentSlot[k] = parentBody[b] < 0 ? -1 : slot[parentBody[b]];
        }
        int[] ownerSlot = new int[n];
        for (int i = 0; i < n; i++) {
            // A part absorbed under a labeled ancestor belongs to that ancestor's body. A part
            // whose group never became a body gets -1.
            int owner = roleUp[i] >= 0 ? bodyOf[roleUp[i]] : bodyOf[i];
            ownerSlot[i] = owner >= 0 ? slot[owner] : -1;
        }
        float[][] bodyBounds = new float[bodyCount][];
        for (int k = 0; k < bodyCount; k++) {
            // Only the heading part's bounds are kept; unlabeled parts folded into a body do not
            // enlarge it.
            bodyBounds[k] = bounds[bodyPart[k]];
        }
        return new RagdollLayout(bodyPart, role, parentSlot, ownerSlot, bodies.get(core), bodyBounds);
    }

    /** Union of {@code a} with the corner images of box {@code b} under {@code m}. */
    private static float[] union(@Nullable float[] a, float[] b, Matrix4f m) {
        float[] out = a == null ? ModelRig.emptyBox() : a.clone();
        Vector3f v = new Vector3f();
        for (int c = 0; c < 8; c++) {
            ModelRig.include(out, m.transformPosition((c & 1) == 0 ? b[0] : b[3], (c & 2) == 0 ? b[1] : b[4],
                    (c & 4) == 0 ? b[2] : b[5], v));
        }
        return out;
    }

    // ==================== mass estimate ====================

    private static float share(Role r) {
        return switch (r) {
            case CORE -> 0.44f;
            case HEAD -> 0.08f;
            case ARM -> 0.07f;
            case LEG -> 0.14f;
            case OTHER -> 0f;
        };
    }

    /** Per-body mass from the caller's per-body volumes; humanoids split a capped total by role share. */
    public float[] masses(float[] byVolume) {
        int n = bodies();
        float total = 0f;
        boolean humanoid = false;
        for (int k = 0; k < n; k++) {
            total += byVolume[k];
            humanoid |= role[k] == Role.HEAD;
        }
        if (humanoid) {
            // The shares sum to 0.44 + 0.08 + 2 × 0.07 + 2 × 0.14 = 0.94. At the 90 cap this gives
            // core 39.6, head 7.2, each arm 6.3 and each leg 12.6.
            total = Math.min(total, 90f);
        }
        float[] m = new float[n];
        for (int k = 0; k < n; k++) {
            float s = humanoid ? share(role[k]) : 0f;
            // OTHER bodies, and every body of a non-humanoid, take their own volume clamped to the
            // range [0.5, 40].
            m[k] = s > 0f ? Math.max(0.5f, total * s) : Math.max(0.5f, Math.min(40f, byVolume[k]));
        }
        // Slots are parents-first, so each parent's mass is final before its children are clamped.
        // For example, under a parent of 10 a child lands in [2, 10].
        for (int k = 1; k < n; k++) {
            float p = m[parentSlot[k]];
            m[k] = Math.max(p / 5f, Math.min(p, m[k])); // children never outweigh their parent, nor drop below a fifth of it
        }
        return m;
    }

    /**
     * Joint limits for body {@code k}: fixed values for head, arms and legs; anything else goes through
     * {@link JointProfile#limits}.
     */
    public float[] limits(int k, int depth, Vector3f half) {
        // CORE and OTHER bodies fall through to JointProfile.
        return switch (role[k]) {
            case HEAD -> new float[]{45f, 40f};
            case ARM -> new float[]{60f, 95f};
            case LEG -> new float[]{15f, 65f};
            default -> JointProfile.limits(depth, half);
        };
    }
}
