/*
 * Describes a harpoon bolt as one root part, bolt, built from four cubes and registered through
 * put with no parent.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;

/** Harpoon bolt. */
public class HarpoonBoltModel extends RiggedModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "harpoon_bolt"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/harpoon_bolt.png");

    public final ModelPart bolt;

    public HarpoonBoltModel(ModelPart root) {
        super(root);
        this.bolt = put("bolt", root.m_171324_("bolt"), null);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.m_171576_();
        // Each cube's third value equals the previous cube's third value plus that previous cube's
        // sixth value: -28 + 8 = -20, -20 + 22 = 2, 2 + 2 = 4. The last two cubes reappear
        // unchanged in HarpoonDoubleModel's loaded0 and loaded1.
        r.m_171599_("bolt", CubeListBuilder.m_171558_()
            .m_171514_(46, 0).m_171481_(-0.5F, -0.5F, -28.0F, 1.0F, 1.0F, 8.0F)
            .m_171514_(0, 0).m_171481_(-0.5F, -0.5F, -20.0F, 1.0F, 1.0F, 22.0F)
            .m_171514_(46, 9).m_171481_(-1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(54, 9).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // Passed with 64 and 32; the largest m_171514_ values used are 54 and 9.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }
}
