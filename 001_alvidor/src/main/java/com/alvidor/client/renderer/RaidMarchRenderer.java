/*
 * Draws the raid march entity as a floating text label over a dark translucent box, with nothing
 * else drawn, and skips drawing entirely when the label is empty. The culling override returns
 * true, so the frustum never hides the label.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.siege.RaidMarchEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class RaidMarchRenderer extends EntityRenderer<RaidMarchEntity> {

    public RaidMarchRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(RaidMarchEntity entity) {
        // The label drawing below gets its glyphs from the font and its backdrop from a separate
        // render type, not from this texture.
        return MissingTextureAtlasSprite.m_118071_();
    }

    @Override
    public boolean m_5523_(RaidMarchEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Always rendered, regardless of the frustum.
        return true;
    }

    @Override
    public void m_7392_(RaidMarchEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String label = entity.label();
        // An empty label means no backdrop either.
        if (label.isEmpty()) return;

        Font font = this.m_114481_();
        poseStack.m_85836_();
        // The label sits 2.6 blocks above the entity origin.
        poseStack.m_85837_(0.0, 2.6, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        float scale = 0.09F;
        // Negative x and y flip the font's y-down text space so the label reads upright; 0.09 sets
        // how large one font pixel is in blocks.
        poseStack.m_85841_(-scale, -scale, scale);

        Matrix4f pose = poseStack.m_85850_().m_252922_();
        int textWidth = font.m_92895_(label);
        // Integer division centres the text: a width of 51 gives textX = -25.
        int textX = -textWidth / 2;
        float padX = 5.0F;
        float padY = 4.0F;

        // Semi-transparent black backdrop behind the label.
        VertexConsumer bg = buffer.m_6299_(RenderType.m_269058_());
        float x0 = textX - padX;
        float x1 = textX + textWidth + padX;
        float y0 = -padY;
        // 9 is the font's line height, so with that width the box spans x -30..31 and y -4..13.
        float y1 = 9.0F + padY;
        // The four corners, taken in this order, form one quad; alpha 200 of 255 keeps the box
        // partly see-through.
        bg.m_252986_(pose, x0, y1, 0.0F).m_6122_(0, 0, 0, 200).m_85969_(packedLight).m_5752_();
        bg.m_252986_(pose, x1, y1, 0.0F).m_6122_(0, 0, 0, 200).m_85969_(packedLight).m_5752_();
        bg.m_252986_(pose, x1, y0, 0.0F).m_6122_(0, 0, 0, 200).m_85969_(packedLight).m_5752_();
        bg.m_252986_(pose, x0, y0, 0.0F).m_6122_(0, 0, 0, 200).m_85969_(packedLight).m_5752_();

        // false turns off the text shadow; the text starts at y 0, inside the padded box.
        font.m_271703_(label, (float) textX, 0.0F, 0xFFD84A2A, false,
                pose, buffer, Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.m_85849_();
    }
}
