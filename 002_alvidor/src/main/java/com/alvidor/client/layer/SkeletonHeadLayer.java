/*
 * For mobs that carry a SkeletonHead variant, this draws one extra head over the parent model on
 * each frame. Three donor models are baked once in the constructor. On render, the variant picks a
 * donor and texture, the donor's f_102808_ takes its state from the parent's f_102808_ through
 * m_104315_, and only that one part is drawn into a buffer for the chosen texture. No per-entity
 * state is kept apart from the reused donors.
 */
package com.alvidor.client.layer;

import com.alvidor.client.model.ScreamerModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.SkeletonHead;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a skeleton's head variant (dome, screamer or log) by drawing the head part of a donor model, posed like the
 * parent model's head. Which head model + texture is chosen by the variant the
 * {@link com.alvidor.entity.SkeletonHead.Carrier} carries. Nothing is drawn for an invisible entity or an
 * amputated head.
 */
public class SkeletonHeadLayer<T extends KenshiMobBase, M extends HumanoidModel<T>> extends RenderLayer<T, M>
        implements AlwaysDrawnLayer {

    /**
     * Builds a path in the alvidor namespace, e.g. tex("skeleton_head_log_mk2") gives
     * alvidor:textures/entity/skeleton_head_log_mk2.png.
     */
    private static ResourceLocation tex(String n) {
        return new ResourceLocation("alvidor", "textures/entity/" + n + ".png");
    }

    /**
     * Dome heads pick from this array by entity id, so changing its length changes which texture
     * every existing dome skeleton shows.
     */
    private static final ResourceLocation[] DOME_TEX = {
            tex("skeleton_head_dome_sk1"), tex("skeleton_head_dome_sk2"), tex("skeleton_head_dome_sk3")
    };
    private static final ResourceLocation SCREAMER_TEX = tex("skeleton_head_screamer_mk2");
    private static final ResourceLocation LOG_TEX = tex("skeleton_head_log_mk2");

    private final HumanoidModel<T> dome;
    private final HumanoidModel<T> screamer;
    private final HumanoidModel<T> log;

    public SkeletonHeadLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.dome = new SkeletonMk2Model<>(models.m_171103_(SkeletonMk2Model.LAYER_LOCATION));
        this.screamer = new ScreamerModel<>(models.m_171103_(ScreamerModel.LAYER_LOCATION));
        this.log = new SoldierModel<>(models.m_171103_(SoldierModel.LAYER_LOCATION));
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf, int light, T e, float limbSwing, float limbAmount,
            float partial, float age, float headYaw, float headPitch) {
        // A renderer for any KenshiMobBase can hold this layer, because entities that are not a
        // SkeletonHead.Carrier draw nothing.
        if (!(e instanceof SkeletonHead.Carrier c) || e.m_20145_()) return;
        HumanoidModel<T> donor;
        ResourceLocation t;
        switch (c.skeletonHead()) {
            // The index is m_19879_ modulo the array length; for example, id 7 gives 7 % 3 = 1,
            // the second dome texture, and that entity keeps it every frame.
            case DOME -> { donor = dome; t = DOME_TEX[e.m_19879_() % DOME_TEX.length]; }
            case SCREAMER -> { donor = screamer; t = SCREAMER_TEX; }
            case LOG -> { donor = log; t = LOG_TEX; }
            // Any variant outside the three cases draws nothing.
            default -> { return; }
        }
        if (e.getLimbs().isAmputated(LimbType.HEAD)) return;
        // Each donor part is shared by every skeleton with that variant, so its state must be
        // copied from the parent on every call before drawing.
        donor.f_102808_.m_104315_(this.m_117386_().f_102808_);
        // Set explicitly on each call instead of relying on whatever state the shared donor part
        // was left in.
        donor.f_102808_.f_104207_ = true;
        // The render type is built per call from the chosen texture, and the overlay value comes
        // from LivingEntityRenderer.m_115338_ with 0 as its second argument.
        donor.f_102808_.m_104301_(ps, buf.m_6299_(RenderType.m_110458_(t)), light,
                LivingEntityRenderer.m_115338_(e, 0f));
    }
}
