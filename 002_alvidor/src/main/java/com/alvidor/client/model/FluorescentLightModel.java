/*
 * Builds the geometry of a light fixture as a three-level chain of posts, bar and tubes, and
 * registers each piece with RiggedModel through put under its parent's name. createBodyLayer
 * creates the chain once. The constructor fetches the same parts from the root it receives by the
 * same name path, so names must match in both places.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

/** Fluorescent Light model.
 *
 * Part hierarchy:
 *   base (two posts)
 *    -  fixture (the bar)
 *       -  lamp_glass (the two emitter tubes) */
public class FluorescentLightModel extends RiggedModel {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("alvidor", "fluorescent_light"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor",
            "textures/block/fluorescent_light.png");

    public final ModelPart base;

    public final ModelPart fixture;

    public final ModelPart lamp_glass;

    /**
     * base goes in with a null parent, and fixture and lamp_glass each name the part directly
     * above them.
     */
    public FluorescentLightModel(ModelPart root) {
        super(root);
        base = put("base", root.m_171324_("base"), null);
        fixture = put("fixture", root.m_171324_("base").m_171324_("fixture"), "base");
        lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("fixture").m_171324_("lamp_glass"), "fixture");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // Two 9-tall posts stand at z 9 to 10 and -10 to -9, so the bar is held near both ends.
        PartDefinition base = partdefinition.m_171599_("base", CubeListBuilder.m_171558_().m_171514_(52, 28).m_171481_(-0.5F, -9.0F, 9.0F, 1.0F, 9.0F, 1.0F).m_171514_(56, 28).m_171481_(-0.5F, -9.0F, -10.0F, 1.0F, 9.0F, 1.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Offset -9 sets the bar at the posts' upper end. Its 26-long span (z ±13) reaches 3 past
        // each post's outer face at ±10.
        PartDefinition fixture = base.m_171599_("fixture", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.0F, -2.0F, -13.0F, 6.0F, 2.0F, 26.0F), PartPose.m_171419_(0.0F, -9.0F, 0.0F));

        // Offset -2 puts the tubes on the bar's face at y -2. Each tube is 24 long, inset 1 from
        // both bar ends, and they occupy x 0.5 to 2.5 and -2.5 to -0.5, leaving a 1-unit gap at
        // the centre.
        fixture.m_171599_("lamp_glass", CubeListBuilder.m_171558_().m_171514_(0, 28).m_171481_(0.5F, -1.0F, -12.0F, 2.0F, 1.0F, 24.0F).m_171514_(0, 53).m_171481_(-2.5F, -1.0F, -12.0F, 2.0F, 1.0F, 24.0F), PartPose.m_171419_(0.0F, -2.0F, 0.0F));
        return LayerDefinition.m_171565_(meshdefinition, 64, 128);
    }
}
