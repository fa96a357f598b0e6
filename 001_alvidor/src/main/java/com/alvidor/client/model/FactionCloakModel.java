/*
 * Defines and draws a single flat cloak panel. createBodyLayer builds one 10x16x1 box on a 64x32
 * texture. The constructor keeps the part named cloak from the built root. The render method draws
 * only that part, using the caller's pose, buffer, light and colour.
 */
package com.alvidor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Lightweight cloak model — a single 10x16x1 back panel attached at the spine.
 * UV mapped to the unified texture at (0,0).
 */
public class FactionCloakModel extends Model {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("alvidor", "faction_cloak"), "main");

    private final ModelPart cloak;

    public FactionCloakModel(ModelPart root) {
        super(RenderType::m_110458_);
        // Must match the part name given in createBodyLayer.
        this.cloak = root.m_171324_("cloak");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The box spans x -5 to 5, y 0 to 16 and z -1 to 0. The pivot offset of 2 on Z moves it to
        // z 1 to 2. A deformation of 0 keeps the box at its stated size.
        root.m_171599_("cloak",
            CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171488_(-5.0F, 0.0F, -1.0F, 10.0F, 16.0F, 1.0F, new CubeDeformation(0.0F)),
            PartPose.m_171419_(0.0F, 0.0F, 2.0F));

        // A 10x16x1 box at UV (0,0) uses a 22x17 texture region, 2×(1+10) wide and 1+16 tall,
        // which fits inside 64x32.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer,
                        int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        cloak.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
