package com.alvidor.client.handbow;

import com.alvidor.client.model.RigLibrary;
import com.alvidor.entity.projectile.HandBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws the crossbow bolt as its rig model, oriented along its flight.
 */
public class HandBoltRenderer extends EntityRenderer<HandBoltEntity> {

    public HandBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(HandBoltEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        // The model is chosen by the bolt's kind, so each ammo type draws its own mesh.
        RigLibrary.RigModel model = HandbowModels.bolt(e.kind());
        pose.m_85836_();

        // Orient along the flight: yaw about Y, pitch about X, both eased between
        // ticks so the head leads smoothly.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14189_(partialTick, e.f_19859_, e.m_146908_())));
        pose.m_252781_(Axis.f_252529_.m_252977_(
                -Mth.m_14179_(partialTick, e.f_19860_, e.m_146909_())));

        // The small vibration a seated bolt makes, decaying to rest.
        float shake = e.f_36706_ - partialTick;
        // Wobbles only while shake time remains. With 2 ticks left at partial tick 0.5, shake is
        // 1.5 and the angle is -sin(4.5)·1.5, about 1.47 degrees. It fades as shake nears zero.
        if (shake > 0f) {
            pose.m_252781_(Axis.f_252403_.m_252977_(-Mth.m_14031_(shake * 3f) * shake));
        }

        // Order matters. The 1.5 shift comes after the 0.7 scale, so it moves 1.05 in the entity's
        // space. The closing -1,-1,1 scale mirrors X and Y before drawing.
        float s = 0.7f;
        pose.m_85841_(s, s, s);
        pose.m_85837_(0, 1.5, 0);
        pose.m_85841_(-1f, -1f, 1f);

        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(model.def.texture())),
                packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        pose.m_85849_();
        // Runs after the pose is restored, so the base renderer sees none of the bolt's
        // transforms.
        super.m_7392_(e, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(HandBoltEntity e) {
        return RigLibrary.def(e.kind().itemId()).texture();
    }
}
