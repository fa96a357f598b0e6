package com.alvidor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;

/**
 * Base for multi-part models.
 *
 * <p>Adds conveniences on top of the engine's {@link Model}: named parts,
 * optional part visibility, a part lookup, and single-part rendering through
 * the parent chain via {@code ModelPart#translateAndRotate}.</p>
 */
public abstract class RiggedModel extends Model {

    /**
     * m_7695_ draws the whole tree from here; the parts map only indexes into it.
     */
    private final ModelPart root;
    private final Map<String, ModelPart> parts = new HashMap<>();
    /**
     * Child name to parent name. A part registered without a parent has no entry, which ends the
     * upward walk in renderPart.
     */
    private final Map<String, String> parents = new HashMap<>();
    /**
     * showVariant touches only names in this set; every other part keeps its current visibility.
     */
    private final Set<String> optional = new HashSet<>();

    protected RiggedModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
    }

    /** Registers a named part, optionally under the name of its parent part. */
    protected final ModelPart put(String name, ModelPart part,
                                  @Nullable String parent) {
        this.parts.put(name, part);
        // A parent name must itself be registered here. Otherwise renderPart adds null to its
        // ArrayDeque, which throws NullPointerException.
        if (parent != null) this.parents.put(name, parent);
        return part;
    }

    /** Marks parts whose visibility is controlled by {@link #showVariant}. */
    protected final void optional(String... names) {
        this.optional.addAll(List.of(names));
    }

    /** Shows exactly the requested optional parts (e.g. loaded projectile). */
    public final void showVariant(Collection<String> show) {
        for (String name : this.optional) {
            ModelPart p = this.parts.get(name);
            // Optional names that were never registered are skipped. An empty collection hides
            // every optional part.
            if (p != null) p.f_104207_ = show.contains(name);
        }
    }

    public final Set<String> partNames() {
        return this.parts.keySet();
    }

    @Nullable
    public final ModelPart part(String name) {
        return this.parts.get(name);
    }

    /** Resets the pose of every part and makes every part visible again. */
    public final void resetPose() {
        // Setting every part visible also undoes showVariant, so call showVariant after resetPose.
        this.root.m_171331_().forEach(p -> {
            p.m_233569_();
            p.f_104207_ = true;
        });
    }

    /**
     * Renders one named part with the pose chain applied down to it.
     * No-op when the part is missing or hidden, or when any of its
     * ancestors is hidden.
     */
    public final void renderPart(String name, PoseStack pose,
                                 VertexConsumer buf, int light, int overlay) {
        ModelPart part = this.parts.get(name);
        if (part == null || !part.f_104207_) return;
        ArrayDeque<ModelPart> chain = new ArrayDeque<>();
        // Walking upward and adding to the front puts the outermost ancestor first. For example,
        // lamp_glass gives [base, sweep, drum], applied in that order.
        for (String p = this.parents.get(name); p != null;
             p = this.parents.get(p)) {
            chain.addFirst(this.parts.get(p));
        }
        // Each return after this push pops exactly once, so ancestor transforms never leak into
        // the caller's pose.
        pose.m_85836_();
        for (ModelPart p : chain) {
            if (!p.f_104207_) { pose.m_85849_(); return; }
            p.m_104299_(pose);
        }
        part.m_104301_(pose, buf, light, overlay);
        pose.m_85849_();
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buf, int light,
                        int overlay, float r, float g, float b, float a) {
        this.root.m_104306_(pose, buf, light, overlay, r, g, b, a);
    }
}
