/*
 * Builds and draws a battering-ram siege model: a fixed chassis of two skids, four leaning posts,
 * a ridge beam and two hanging ropes, plus a swinging beam with a head. createLayer lays out every
 * box on a 128x128 texture. The constructor receives the built root and keeps a handle to the part
 * named arm. Callers set the swing through setArmAngle before rendering, and the render method
 * then draws the whole root tree. The head is defined under arm, so it follows the beam's angle.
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

/**
 * Battle ram model — a skid frame with a long ramming beam + head as the arm.
 */
public class CatapultModelRam extends EntityModel<CatapultEntity>
        implements CatapultArmedModel {

    /**
     * Key for this model's layer: namespace alvidor, path catapult_ram, layer main.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "catapult_ram"), "main");

    private final ModelPart root;
    private final ModelPart arm;

    public CatapultModelRam(ModelPart root) {
        this.root = root;
        // The string must match the part name used in createLayer; arm is the only part kept for
        // posing.
        this.arm  = root.m_171324_("arm");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // ── Chassis ───────────────────────────────────────────────
        root.m_171599_("skid_l", CubeListBuilder.m_171558_()
                .m_171514_(9, 43)
                .m_171481_(-2.0F, -3.0F, -24.0F, 4.0F, 3.0F, 48.0F),
                PartPose.m_171419_(-14.0F, 24.0F, 0.0F));
        // Mirrors skid_l at x=+14. Each skid spans x ±2 around its pivot, z -24 to 24, and y 21 to
        // 24 once the 24 offset is added. Both skids share UV (9,43).
        root.m_171599_("skid_r", CubeListBuilder.m_171558_()
                .m_171514_(9, 43)
                .m_171481_(-2.0F, -3.0F, -24.0F, 4.0F, 3.0F, 48.0F),
                PartPose.m_171419_(14.0F, 24.0F, 0.0F));
        // Each post rises 34 units, from y=21 to y=-13, and is rolled 0.28 rad about Z. The
        // right-side posts use -0.28, so each pair leans as mirror images. All four posts share UV
        // (99,14).
        root.m_171599_("post_fl", CubeListBuilder.m_171558_()
                .m_171514_(99, 14)
                .m_171481_(-2.0F, -34.0F, -2.0F, 4.0F, 34.0F, 4.0F),
                PartPose.m_171423_(-13.0F, 21.0F, -14.0F, 0.0F, 0.0F, 0.28F));
        root.m_171599_("post_fr", CubeListBuilder.m_171558_()
                .m_171514_(99, 14)
                .m_171481_(-2.0F, -34.0F, -2.0F, 4.0F, 34.0F, 4.0F),
                PartPose.m_171423_(13.0F, 21.0F, -14.0F, 0.0F, 0.0F, -0.28F));
        root.m_171599_("post_bl", CubeListBuilder.m_171558_()
                .m_171514_(99, 14)
                .m_171481_(-2.0F, -34.0F, -2.0F, 4.0F, 34.0F, 4.0F),
                PartPose.m_171423_(-13.0F, 21.0F, 14.0F, 0.0F, 0.0F, 0.28F));
        root.m_171599_("post_br", CubeListBuilder.m_171558_()
                .m_171514_(99, 14)
                .m_171481_(-2.0F, -34.0F, -2.0F, 4.0F, 34.0F, 4.0F),
                PartPose.m_171423_(13.0F, 21.0F, 14.0F, 0.0F, 0.0F, -0.28F));
        // The ridge runs from z -20 to 20 at height -11, reaching past both the front posts
        // (z=-14) and the back posts (z=14).
        root.m_171599_("ridge", CubeListBuilder.m_171558_()
                .m_171514_(23, 0)
                .m_171481_(-2.5F, -2.5F, -20.0F, 5.0F, 5.0F, 40.0F),
                PartPose.m_171419_(0.0F, -11.0F, 0.0F));
        // Each rope hangs 8 units, from y=-8.5 to -0.5, just above the beam's top face at y=0
        // (pivot -6 plus box offset 6). The ropes sit at z=-12 and z=12.
        root.m_171599_("rope_f", CubeListBuilder.m_171558_()
                .m_171514_(66, 0)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, -8.5F, -12.0F));
        root.m_171599_("rope_b", CubeListBuilder.m_171558_()
                .m_171514_(66, 0)
                .m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 8.0F, 1.0F),
                PartPose.m_171419_(0.0F, -8.5F, 12.0F));

        // ── Ram beam + head ──────────────────────────────────────
        // Arm pivots at (0, -6, 0). The beam runs from -30 to +24 on Z.
        PartDefinition arm = root.m_171599_("arm",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 60)
                        .m_171481_(-3.5F, 6.0F, -30.0F, 7.0F, 7.0F, 54.0F),
                PartPose.m_171419_(0.0F, -6.0F, 0.0F));
        // Head at the front tip of the beam (-Z side, -36 to -30)
        arm.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(80, 60)
                .m_171481_(-4.5F, 5.0F, -36.0F, 9.0F, 9.0F, 6.0F),
                PartPose.f_171404_);

        // The UV offsets above, up to (99,14) and (80,60), are laid out against this 128x128
        // texture size.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    @Override
    public void setArmAngle(float radians) {
        // The angle is stored on the arm part alone. The head moves with it, while the chassis
        // parts stay fixed.
        arm.f_104203_ = radians;
    }

    /**
     * Left empty: no entity, limb or head data drives this model, so the arm pose comes only from
     * setArmAngle.
     */
    @Override
    public void m_6973_(CatapultEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {}

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer,
                        int light, int overlay,
                        float r, float g, float b, float a) {
        // Draws the whole root tree, chassis and arm with head, passing pose, light, overlay and
        // colour through unchanged.
        root.m_104306_(pose, buffer, light, overlay, r, g, b, a);
    }
}
