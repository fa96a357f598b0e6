package com.alvidor.client.ragdoll;

import com.alvidor.mixin.render.AgeableModelPartsInvoker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ListModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The skeleton behind an entity model: its {@code ModelPart} tree, flattened once per model instance into
 * <ul>
 *   <li>{@link #parts} – every part, sorted by descendant count descending (so ancestors come before descendants);</li>
 *   <li>{@link #parent} – index of each part's nearest enclosing part, {@code -1} for roots;</li>
 *   <li>{@link #descendants} – which parts live under each part;</li>
 *   <li>{@link #bounds} – each part's own cubes measured in the part's LOCAL space (min/max over all its
 *       vertices, children hidden).</li>
 * </ul>
 * Roots come from {@link RagdollParts#ragdollRoots()} when the model provides it, otherwise from known model
 * types ({@link HumanoidModel} and {@link PlayerModel} parts, a {@link ListModel}'s parts, or an
 * {@link AgeableListModel}'s head and body parts via {@link AgeableModelPartsInvoker}); {@code null} means
 * "not ragdollizable".
 */
public final class ModelRig {

    /**
     * Weak keys let an entry go once its model is no longer strongly reachable elsewhere.
     * WeakHashMap is not thread-safe, so it is only touched inside the synchronized of().
     */
    private static final Map<Model, ModelRig> CACHE = new WeakHashMap<>();

    /** All parts, sorted by descendant count descending, so ancestors come first. */
    public final List<ModelPart> parts;
    public final int[] parent;                          // -1 for roots
    /** Strict descendants of each part (its whole subtree minus itself). */
    public final List<Set<ModelPart>> descendants;
    /** Each part's own cube extent in its LOCAL space; {@code null} when the part had no cubes. {min xyz, max xyz}. */
    public final float[][] bounds;

    private ModelRig(List<ModelPart> parts, int[] parent, List<Set<ModelPart>> descendants, float[][] bounds) {
        this.parts = parts;
        this.parent = parent;
        this.descendants = descendants;
        this.bounds = bounds;
    }

    /** Cached per model instance; {@code null} when the model has no recognizable part tree (not ragdollizable). */
    @Nullable
    public static synchronized ModelRig of(Model model) {
        // A null result is never cached, so a model with no recognizable layout runs roots() again
        // on every call.
        ModelRig cached = CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        List<ModelPart> roots = roots(model);
        if (roots == null || roots.isEmpty()) {
            return null;
        }
        // The rig is built once per model instance, so later changes to that model's part tree are
        // not reflected here.
        ModelRig rig = build(roots);
        CACHE.put(model, rig);
        return rig;
    }

    @Nullable
    private static List<ModelPart> roots(Model model) {
        List<ModelPart> out = new ArrayList<>();
        // RagdollParts is tested first, so a model that implements it wins over every built-in
        // layout below.
        if (model instanceof RagdollParts own) {
            own.ragdollRoots().forEach(out::add);
        } else if (model instanceof HumanoidModel<?> h) {
            out.addAll(List.of(h.f_102808_, h.f_102809_, h.f_102810_, h.f_102811_, h.f_102812_, h.f_102813_, h.f_102814_));
            // PlayerModel parts are appended after the seven humanoid parts, not instead of them.
            if (model instanceof PlayerModel<?> p) {
                out.addAll(List.of(p.f_103376_, p.f_103377_, p.f_103374_, p.f_103375_, p.f_103378_));
            }
        } else if (model instanceof ListModel<?> list) {
            list.m_6195_().forEach(out::add);
        } else if (model instanceof AgeableListModel && model instanceof AgeableModelPartsInvoker inv) {
            inv.alvidor$headParts().forEach(out::add);
            inv.alvidor$bodyParts().forEach(out::add);
        } else {
            return null; // unknown model layout
        }
        return out;
    }

    private static ModelRig build(List<ModelPart> roots) {
        // every part reachable from the roots, each once
        List<ModelPart> dfs = new ArrayList<>();
        // Identity semantics keep one index per part instance even when the roots' subtrees
        // overlap or a part is listed twice.
        Set<ModelPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ModelPart r : roots) {
            r.m_171331_().forEach(p -> {
                if (seen.add(p)) {
                    dfs.add(p);
                }
            });
        }
        int n = dfs.size();
        // strict descendant sets
        List<Set<ModelPart>> subtree = new ArrayList<>(n);
        for (ModelPart p : dfs) {
            Set<ModelPart> set = Collections.newSetFromMap(new IdentityHashMap<>());
            // Excluding p itself gives a leaf an empty set, which makes an ancestor's set strictly
            // larger than any descendant's.
            p.m_171331_().forEach(c -> { if (c != p) set.add(c); });
            subtree.add(set);
        }
        // order by subtree size descending: an ancestor's subtree is strictly larger, so it sorts first
        List<Integer> rootOrder = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            rootOrder.add(i);
        }
        // List.sort is stable, so parts with equal subtree sizes keep their traversal order. For
        // example, a part with two children and one grandchild has size 3 and sorts before both
        // children.
        rootOrder.sort((a, b) -> Integer.compare(subtree.get(b).size(), subtree.get(a).size()));
        List<ModelPart> ordered = new ArrayList<>(n);
        List<Set<ModelPart>> desc = new ArrayList<>(n);
        for (int src : rootOrder) {
            ordered.add(dfs.get(src));
            desc.add(subtree.get(src));
        }
        // parent = the earlier part with the smallest subtree that contains this part
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            int best = -1;
            for (int j = 0; j < i; j++) {
                // Only ancestors contain part i, and they all sort before it, so scanning j < i is
                // enough. The smallest containing set is the nearest ancestor.
                if (desc.get(j).contains(ordered.get(i)) && (best < 0 || desc.get(j).size() < desc.get(best).size())) {
                    best = j;
                }
            }
            parent[i] = best;
        }
        float[][] bounds = new float[n][];
        for (int i = 0; i < n; i++) {
            bounds[i] = measure(ordered.get(i), desc.get(i));
        }
        return new ModelRig(ordered, parent, desc, bounds);
    }

    /** Min/max over the part's own cubes (descendants hidden), in the part's local space. */
    @Nullable
    private static float[] measure(ModelPart part, Set<ModelPart> descendants) {
        Bounds capture = new Bounds();
        boolean own = part.f_104207_;
        // The descendants' flags are saved first, so exactly their earlier values can be put back.
        boolean[] was = new boolean[descendants.size()];
        var hidden = new ArrayList<>(descendants);
        for (int i = 0; i < was.length; i++) {
            was[i] = hidden.get(i).f_104207_;
            hidden.get(i).f_104207_ = false;
        }
        // The finally block restores every flag even if the draw throws, so the shared model keeps
        // its state.
        try {
            part.f_104207_ = true;
            part.m_104306_(new PoseStack(), capture, 0, 0, 1f, 1f, 1f, 1f);
        } finally {
            part.f_104207_ = own;
            for (int i = 0; i < was.length; i++) {
                hidden.get(i).f_104207_ = was[i];
            }
        }
        // No captured vertex means the part has no cubes of its own; such parts get null bounds.
        if (!capture.any) {
            return null; // cube-less part
        }
        // The captured positions include the part's own pose; mapping them through its inverse
        // recovers local cube coordinates.
        Matrix4f inverse = local(part).invert();
        Vector3f v = new Vector3f();
        float[] out = emptyBox();
        for (int i = 0; i < capture.count; i++) {
            // Vertex i occupies xyz[3i], xyz[3i+1] and xyz[3i+2].
            include(out, inverse.transformPosition(capture.xyz[i * 3], capture.xyz[i * 3 + 1], capture.xyz[i * 3 + 2], v));
        }
        return out;
    }

    /**
     * These sentinels make the first include() overwrite both corners. A box that never receives a
     * point stays inverted, with min greater than max.
     */
    static float[] emptyBox() {
        return new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    }

    static void include(float[] box, Vector3f v) {
        box[0] = Math.min(box[0], v.x);
        box[1] = Math.min(box[1], v.y);
        box[2] = Math.min(box[2], v.z);
        box[3] = Math.max(box[3], v.x);
        box[4] = Math.max(box[4], v.y);
        box[5] = Math.max(box[5], v.z);
    }

    /** Local transform of a part = the pose its cubes render under. */
    public static Matrix4f local(ModelPart part) {
        // Starting from a fresh stack means the result holds only this part's own transform, not
        // its ancestors'.
        PoseStack ps = new PoseStack();
        part.m_104299_(ps);
        return new Matrix4f(ps.m_85850_().m_252922_());
    }

    /** Vertex sink recording cube positions. */
    private static final class Bounds implements VertexConsumer {
        /**
         * 96 floats hold 32 vertices. The array doubles when full, for example from 96 to 192.
         */
        float[] xyz = new float[96]; // grows as needed
        int count;
        boolean any;
        private double x, y, z;

        @Override
        public VertexConsumer m_5483_(double px, double py, double pz) {
            // The position is only buffered here. m_5752_ commits it, and every other attribute is
            // ignored.
            this.x = px;
            this.y = py;
            this.z = pz;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            return this;
        }

        @Override
        public void m_5752_() {
            // This makes sure three more floats fit before they are written.
            if (count * 3 + 3 > xyz.length) {
                xyz = Arrays.copyOf(xyz, xyz.length * 2);
            }
            xyz[count * 3] = (float) x;
            xyz[count * 3 + 1] = (float) y;
            xyz[count * 3 + 2] = (float) z;
            count++;
            any = true;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
