/*
 * Draws a severed limb lying flat by borrowing the matching arm or leg part from one of five
 * humanoid models that this renderer holds. The mob variant picks both the model and the texture
 * with the same numbering: 3 to 6 for four races, and any other value for the skeleton set. The
 * limb type picks the part. Because a part belongs to a model shared by every limb drawn here, the
 * render step saves the part's fields, poses it flat at the origin, draws it and then puts the
 * fields back.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class SeveredLimbRenderer extends EntityRenderer<SeveredLimbEntity> {

    /**
     * Indexed by the mob variant clamped to 0..2.
     */
    private static final ResourceLocation[] SK_TEXTURES = {
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_1.png"),
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_2.png"),
            new ResourceLocation("alvidor", "textures/entity/skeleton_kenshi_3.png"),
    };
    private static final ResourceLocation TEX_SMK =
            new ResourceLocation("alvidor", "textures/entity/skeleton_mk2.png");
    private static final ResourceLocation TEX_HIVE =
            new ResourceLocation("alvidor", "textures/entity/hive.png");
    private static final ResourceLocation TEX_HUMAN =
            new ResourceLocation("alvidor", "textures/entity/human.png");
    private static final ResourceLocation TEX_SHEK =
            new ResourceLocation("alvidor", "textures/entity/shek_male.png");

    /**
     * Built once in the constructor and shared by every limb of the matching variant.
     */
    private final HumanoidModel<SkeletonKenshiEntity> skModel;
    private final HumanoidModel<SkeletonMk2Entity> smkModel;
    private final HumanoidModel<HiveEntity> hiveModel;
    private final HumanoidModel<HumanEntity> humanModel;
    private final HumanoidModel<ShekMaleEntity> shekModel;

    public SeveredLimbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.skModel = new SkeletonKenshiModel<>(
                ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION));
        this.smkModel = new SkeletonMk2Model<>(
                ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION));
        this.hiveModel = new HiveEntityModel<>(
                ctx.m_174023_(HiveEntityModel.LAYER_LOCATION));
        this.humanModel = new HumanoidRaceModel<>(
                ctx.m_174023_(HumanoidRaceModel.LAYER_LOCATION));
        this.shekModel = new ShekMaleModel<>(
                ctx.m_174023_(ShekMaleModel.LAYER_LOCATION));
    }

    @Override
    public ResourceLocation m_5478_(SeveredLimbEntity entity) {
        int v = entity.getMobVariant();
        if (v == 3) return TEX_SMK;
        if (v == 4) return TEX_HIVE;
        if (v == 5) return TEX_HUMAN;
        if (v == 6) return TEX_SHEK;
        // Variants outside 3..6 are clamped: -1 gives index 0, 1 gives skeleton_kenshi_2, and 7 or
        // more gives index 2.
        return SK_TEXTURES[Math.max(0, Math.min(2, v))];
    }

    @Override
    public void m_7392_(SeveredLimbEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        ModelPart part = getPart(entity);
        if (part == null) {
            // Limb types without a part skip the model and only run the base renderer.
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        ResourceLocation tex = m_5478_(entity);
        // The texture comes from the same variant that chose the model in getPart, so the part and
        // its skin match.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110458_(tex));

        poseStack.m_85836_();
        // Turns the limb by 180 - entityYaw degrees about f_252436_; a yaw of 90 gives 90 degrees.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        // Flip into the model's coordinate space (model Y points down).
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);

        // Save the shared part's pose, lay it flat at the origin, then restore it afterwards.
        float ox = part.f_104200_, oy = part.f_104201_, oz = part.f_104202_;
        float oxr = part.f_104203_, oyr = part.f_104204_, ozr = part.f_104205_;
        boolean ovis = part.f_104207_;

        part.f_104200_ = 0.0F;
        part.f_104201_ = 0.0F;
        part.f_104202_ = 0.0F;
        part.f_104203_ = (float) (Math.PI / 2);
        part.f_104204_ = 0.0F;
        part.f_104205_ = 0.0F;
        // Setting f_104203_ to PI / 2 tips the part 90 degrees so it lies flat; the other fields
        // are zeroed and f_104207_ is forced true for the draw.
        part.f_104207_ = true;

        part.m_104301_(poseStack, vc, packedLight, OverlayTexture.f_118083_);

        // Putting back the seven saved values leaves the shared part as it was found before this
        // draw.
        part.f_104200_ = ox; part.f_104201_ = oy; part.f_104202_ = oz;
        part.f_104203_ = oxr; part.f_104204_ = oyr; part.f_104205_ = ozr;
        part.f_104207_ = ovis;

        poseStack.m_85849_();

        // The base render runs after m_85849_, in the entity's unrotated pose.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private ModelPart getPart(SeveredLimbEntity entity) {
        int v = entity.getMobVariant();
        HumanoidModel<?> model;
        // This uses the same variant numbering as m_5478_, so any value other than 3 to 6,
        // negatives included, uses the skeleton model.
        if (v == 3) model = smkModel;
        else if (v == 4) model = hiveModel;
        else if (v == 5) model = humanModel;
        else if (v == 6) model = shekModel;
        else model = skModel;

        // Each of the four arm and leg types maps to one part field of the chosen model; any other
        // type yields null, which sends the render back to the base renderer only.
        return switch (entity.getLimbType()) {
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_ARM  -> model.f_102812_;
            case RIGHT_LEG -> model.f_102813_;
            case LEFT_LEG  -> model.f_102814_;
            default        -> null;
        };
    }
}
