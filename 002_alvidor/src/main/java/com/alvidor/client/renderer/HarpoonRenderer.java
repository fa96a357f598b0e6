package com.alvidor.client.renderer;

import com.alvidor.client.model.CrossbowBoltModel;
import com.alvidor.client.model.HarpoonBoltModel;
import com.alvidor.client.model.RiggedModel;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a flying harpoon or turret bolt ({@link HarpoonEntity}) as the same model it shows once
 * stuck in a body: {@link HarpoonBoltModel} for a harpoon, {@link CrossbowBoltModel} for a bolt,
 * oriented along its flight.
 */
public class HarpoonRenderer extends EntityRenderer<HarpoonEntity> {

    private final HarpoonBoltModel harpoon;
    private final CrossbowBoltModel bolt;

    public HarpoonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.harpoon = new HarpoonBoltModel(ctx.m_174023_(HarpoonBoltModel.LAYER));
        this.bolt = new CrossbowBoltModel(ctx.m_174023_(CrossbowBoltModel.LAYER));
    }

    @Override
    public void m_7392_(HarpoonEntity e, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int packedLight) {
        boolean isBolt = e.kind() == HarpoonEntity.Kind.BOLT;
        RiggedModel model = isBolt ? this.bolt : this.harpoon;
        pose.m_85836_();

        // Orient along the flight: yaw about Y, pitch about X, both eased between ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14189_(partialTick, e.f_19859_, e.m_146908_())));
        pose.m_252781_(Axis.f_252529_.m_252977_(
                -Mth.m_14179_(partialTick, e.f_19860_, e.m_146909_())));

        // The small vibration of a freshly seated shaft, decaying to rest.
        float shake = e.f_36706_ - partialTick;
        if (shake > 0f) {
            pose.m_252781_(Axis.f_252403_.m_252977_(-Mth.m_14031_(shake * 3f) * shake));
        }

        // Both models hang their part 24 px below the root: up 1.5, then X and Y mirrored, as
        // StuckHarpoons draws them.
        pose.m_85837_(0, 1.5, 0);
        pose.m_85841_(-1f, -1f, 1f);
        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(m_5478_(e))),
                packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

        pose.m_85849_();
        super.m_7392_(e, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public ResourceLocation m_5478_(HarpoonEntity e) {
        return e.kind() == HarpoonEntity.Kind.BOLT ? CrossbowBoltModel.TEXTURE : HarpoonBoltModel.TEXTURE;
    }
}
