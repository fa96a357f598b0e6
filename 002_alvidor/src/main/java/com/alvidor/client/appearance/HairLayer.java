/*
 * Draws hair, beard and brow meshes attached to a humanoid model's head part. Each frame it reads
 * the hair from the supplied function and returns early if there is none or the head is hidden.
 * Without brows it also returns early when a hat is worn or the hair has nothing to show.
 * Otherwise it applies the head part's transform, draws style and beard only when no hat is worn,
 * then draws brows shaped by FaceState. All meshes share one palette buffer tinted with the hair
 * colour.
 */
package com.alvidor.client.appearance;

import com.alvidor.appearance.Beard;
import com.alvidor.appearance.Hair;
import com.alvidor.appearance.Hairstyle;
import com.alvidor.client.camera.FirstPersonBody;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Paints hair, beard and brows onto the model's head part, so the meshes follow whatever pose
 * the head part has.
 */
public class HairLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * May return null, in which case nothing is drawn.
     */
    private final Function<T, Hair> source;
    /**
     * When true, the layer still draws for hatted or hairless entities so the brows show.
     */
    private final boolean brows;

    public HairLayer(RenderLayerParent<T, M> parent, Function<T, Hair> source, boolean brows) {
        super(parent);
        this.source = source;
        this.brows = brows;
    }

    /** Whether the head is drawn at all. */
    static boolean headShown(LivingEntity e, ModelPart head) {
        return head.f_104207_ && !e.m_20145_()
                // Not while drawing the local player's own body in first person.
                && !FirstPersonBody.drawingOwnBody(e);
    }

    /** Whether something is worn in the head slot. */
    static boolean hatted(LivingEntity e) {
        return !e.m_6844_(EquipmentSlot.HEAD).m_41619_();
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e,
                       float limbSwing, float limbAmount, float partialTick, float age, float headYaw, float headPitch) {
        ModelPart head = m_117386_().f_102808_;
        Hair hair = source.apply(e);
        boolean hat = hatted(e);
        // With brows on, a hat does not stop rendering here; it only suppresses style and beard
        // below.
        if (hair == null || !headShown(e, head) || !brows && (hat || !hair.hasHair())) {
            return;
        }
        // Paired with the pop at the end; the early return happens before the push so the stack
        // stays balanced.
        pose.m_85836_();
        head.m_104299_(pose);  // Follow the head part's pose.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(HairMesh.PALETTE));
        int overlay = LivingEntityRenderer.m_115338_(e, 0);
        float r = hair.color().r(), g = hair.color().g(), b = hair.color().b();
        if (!hat) {
            if (hair.style() != Hairstyle.NONE) {
                HairMesh.of(hair.style()).render(pose.m_85850_(), vc, light, overlay, r, g, b);
            }
            if (hair.beard() != Beard.NONE) {
                HairMesh.of(hair.beard()).render(pose.m_85850_(), vc, light, overlay, r, g, b);
            }
        }
        if (brows) {
            // FaceState.of also advances the entity's face animation for this partial tick, so
            // this call drives the brow timing.
            HairMesh.brows(FaceState.of(e, partialTick).brow)
                    .render(pose.m_85850_(), vc, light, overlay, r, g, b);
        }
        pose.m_85849_();
    }
}
