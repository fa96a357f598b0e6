/*
 * Builds and draws a catapult model whose frame is fixed and whose only moving part is the arm.
 * createLayer defines the part tree, and the constructor receives the baked root and keeps its
 * "arm" child. setArmAngle writes that child's f_104203_ directly, and m_7695_ renders the whole
 * tree from root. As a result, whatever angle was set last shows in the next render. m_6973_ is
 * empty, so entity state never changes the pose here.
 */
package com.alvidor.client.model;

import com.alvidor.entity.siege.CatapultEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public class CatapultModel extends EntityModel<CatapultEntity> implements CatapultArmedModel {

    /**
     * Identifies this model's layer by the resource "alvidor:catapult" and the layer name "main".
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "catapult"), "main");

    /**
     * Holds the whole part tree, including the arm, so one render call covers everything.
     */
    private final ModelPart root;
    /**
     * Kept so setArmAngle can reach the arm directly, without a lookup on each call.
     */
    private final ModelPart arm;

    public CatapultModel(ModelPart root) {
        this.root = root;
        // The name "arm" must match the part name given in createLayer. The lookup happens only
        // once, here.
        this.arm  = root.m_171324_("arm");
    }

    /**
     * Twenty static blk_ parts hang directly off the root. Ten arm_ boxes hang under an empty
     * "arm" part, so rotating that one part swings all ten about its pivot.
     */
    public static net.minecraft.client.model.geom.builders.LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition  r   = mesh.m_171576_();
        // blk_0 and blk_25 are the only root parts with their own pose. Their poses differ only in
        // the first argument, 18 versus -18, so they sit mirrored across x.
        r.m_171599_("blk_0",  CubeListBuilder.m_171558_().m_171514_(0,0).m_171481_(-4.5f,-7.2f,0f,4.5f,7.2f,7.2f), PartPose.m_171423_(18,24,-28.35f,-0.7854f,0,0));
        // Many blk parts come in pairs that differ only in texture offset and one box argument.
        // For example, blk_1 and blk_9 differ only in the first box argument, -18 versus 0, and
        // blk_4 and blk_22 differ the same way.
        r.m_171599_("blk_1",  CubeListBuilder.m_171558_().m_171514_(23,0).m_171481_(-18,20.4f,22.05f,18,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_2",  CubeListBuilder.m_171558_().m_171514_(66,0).m_171481_(-5.4f,20.4f,12.15f,5.4f,0.9f,9), PartPose.f_171404_);
        r.m_171599_("blk_3",  CubeListBuilder.m_171558_().m_171514_(0,14).m_171481_(-18,17.7f,14.85f,14.4f,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_4",  CubeListBuilder.m_171558_().m_171514_(36,14).m_171481_(-18,17.7f,-8.55f,18,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_5",  CubeListBuilder.m_171558_().m_171514_(79,14).m_171481_(0,-1.2f,-6.75f,7.2f,5.4f,2.7f), PartPose.f_171404_);
        r.m_171599_("blk_6",  CubeListBuilder.m_171558_().m_171514_(99,14).m_171481_(-16.2f,-0.3f,-8.55f,0.9f,18,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_7",  CubeListBuilder.m_171558_().m_171514_(0,36).m_171481_(-16.2f,17.7f,-26.55f,16.2f,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_8",  CubeListBuilder.m_171558_().m_171514_(40,36).m_171481_(0,17.7f,-26.55f,16.2f,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_9",  CubeListBuilder.m_171558_().m_171514_(80,36).m_171481_(0,20.4f,22.05f,18,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_10", CubeListBuilder.m_171558_().m_171514_(0,43).m_171481_(15.3f,-0.3f,-8.55f,0.9f,18,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_11", CubeListBuilder.m_171558_().m_171514_(9,43).m_171481_(-17.1f,16.8f,-27.45f,2.7f,5.4f,55.8f), PartPose.f_171404_);
        r.m_171599_("blk_22", CubeListBuilder.m_171558_().m_171514_(0,104).m_171481_(0,17.7f,-8.55f,18,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_23", CubeListBuilder.m_171558_().m_171514_(43,104).m_171481_(3.6f,17.7f,14.85f,14.4f,3.6f,3.6f), PartPose.f_171404_);
        r.m_171599_("blk_24", CubeListBuilder.m_171558_().m_171514_(79,104).m_171481_(0,20.4f,12.15f,5.4f,0.9f,9), PartPose.f_171404_);
        r.m_171599_("blk_25", CubeListBuilder.m_171558_().m_171514_(0,114).m_171481_(0,-7.2f,0f,4.5f,7.2f,7.2f), PartPose.m_171423_(-18,24,-28.35f,-0.7854f,0,0));
        r.m_171599_("blk_26", CubeListBuilder.m_171558_().m_171514_(23,114).m_171481_(0,0.6f,-7.65f,18,1.8f,1.8f), PartPose.f_171404_);
        r.m_171599_("blk_29", CubeListBuilder.m_171558_().m_171514_(63,114).m_171481_(-7.2f,-1.2f,-6.75f,7.2f,5.4f,2.7f), PartPose.f_171404_);
        r.m_171599_("blk_30", CubeListBuilder.m_171558_().m_171514_(83,114).m_171481_(-18,0.6f,-7.65f,18,1.8f,1.8f), PartPose.f_171404_);
        r.m_171599_("blk_32", CubeListBuilder.m_171558_().m_171514_(0,128).m_171481_(14.4f,16.8f,-27.45f,2.7f,5.4f,55.8f), PartPose.f_171404_);

        // "arm" carries no boxes of its own. m_171419_ places its pivot at 1.8, 20.4, -3.15, and
        // every part added under it moves with that pivot.
        PartDefinition arm = r.m_171599_("arm", CubeListBuilder.m_171558_(), PartPose.m_171419_(1.8f,20.4f,-3.15f));
        // The arm_ children use PartPose.f_171404_, so their placement comes only from their box
        // arguments, taken relative to the arm.
        arm.m_171599_("arm_12", CubeListBuilder.m_171558_().m_171514_(0,189).m_171481_(-7.2f,-52.2f,-1.8f,5.4f,10.8f,0.9f), PartPose.f_171404_);
        arm.m_171599_("arm_13", CubeListBuilder.m_171558_().m_171514_(13,189).m_171481_(-1.8f,-52.2f,-1.8f,5.4f,10.8f,0.9f), PartPose.f_171404_);
        arm.m_171599_("arm_14", CubeListBuilder.m_171558_().m_171514_(26,189).m_171481_(0,-41.4f,-3.6f,3.6f,0.9f,2.7f), PartPose.f_171404_);
        arm.m_171599_("arm_15", CubeListBuilder.m_171558_().m_171514_(39,189).m_171481_(-7.2f,-41.4f,-3.6f,3.6f,0.9f,2.7f), PartPose.f_171404_);
        arm.m_171599_("arm_16", CubeListBuilder.m_171558_().m_171514_(52,189).m_171481_(-7.2f,-53.1f,-3.6f,3.6f,0.9f,2.7f), PartPose.f_171404_);
        arm.m_171599_("arm_17", CubeListBuilder.m_171558_().m_171514_(65,189).m_171481_(0,-53.1f,-3.6f,3.6f,0.9f,2.7f), PartPose.f_171404_);
        arm.m_171599_("arm_18", CubeListBuilder.m_171558_().m_171514_(78,189).m_171481_(-4.5f,-43.2f,-0.9f,1.8f,41.4f,1.8f), PartPose.f_171404_);
        arm.m_171599_("arm_19", CubeListBuilder.m_171558_().m_171514_(85,189).m_171481_(-0.9f,-43.2f,-0.9f,1.8f,41.4f,1.8f), PartPose.f_171404_);
        arm.m_171599_("arm_20", CubeListBuilder.m_171558_().m_171514_(92,189).m_171481_(-1.8f,-1.8f,-0.9f,16.2f,1.8f,1.8f), PartPose.f_171404_);
        arm.m_171599_("arm_21", CubeListBuilder.m_171558_().m_171514_(0,232).m_171481_(-18,-1.8f,-0.9f,16.2f,1.8f,1.8f), PartPose.f_171404_);

        // Sets the texture size to 128 by 236. The texture offsets above, such as 0,232 for
        // arm_21, are read against this size.
        return net.minecraft.client.model.geom.builders.LayerDefinition.m_171565_(mesh, 128, 236);
    }

    // ── CatapultArmedModel ────────────────────────────────
    @Override
    public void setArmAngle(float angleRad) {
        // Assigns rather than adds, so only the latest angle counts. setSlingAngle and setSledPush
        // keep the interface's empty defaults, which leaves the arm as the only part this model
        // moves.
        arm.f_104203_ = angleRad;
    }

    // ── EntityModel ───────────────────────────────────────
    @Override
    public void m_6973_(CatapultEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {}

    /**
     * Because m_6973_ is empty, nothing here reads the entity. The arm angle comes only from
     * setArmAngle calls made before this render.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vc, int light, int overlay,
            float red, float green, float blue, float alpha) {
        // One call from root draws the static parts and, through the arm child, the arm at its
        // current angle. The light, overlay and colour values are passed on unchanged.
        root.m_104306_(pose, vc, light, overlay, red, green, blue, alpha);
    }
}
