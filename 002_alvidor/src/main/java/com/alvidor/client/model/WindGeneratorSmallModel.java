/*
 * Defines the model for a small wind generator as a fixed tree of parts: base, then mast, then
 * nacelle, then rotor, then eight blades. createBodyLayer builds that tree, and the constructor
 * walks the root it is given along the same string names, passing each part to put with its
 * parent's name. The names are the only link between the two methods, so a part renamed or moved
 * in one must be changed to match in the other.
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

/** Small wind generator: base, mast, nacelle and an eight-blade rotor. */
public class WindGeneratorSmallModel extends RiggedModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "wind_generator_small"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/wind_generator_small.png");

    // Rig parts.
    public final ModelPart base;
    public final ModelPart mast;
    public final ModelPart nacelle;
    public final ModelPart rotor;
    /**
     * blade0 to blade7 are all children of rotor, so any pose set on rotor carries all eight
     * together, while each blade keeps its own fixed angle.
     */
    public final ModelPart blade0;
    public final ModelPart blade1;
    public final ModelPart blade2;
    public final ModelPart blade3;
    public final ModelPart blade4;
    public final ModelPart blade5;
    public final ModelPart blade6;
    public final ModelPart blade7;

    public WindGeneratorSmallModel(ModelPart root) {
        super(root);
        // The third argument names the parent passed to put: null for base, then each part's
        // direct parent, following the nesting built in createBodyLayer.
        this.base = put("base", root.m_171324_("base"), null);
        this.mast = put("mast", root.m_171324_("base").m_171324_("mast"), "base");
        this.nacelle = put("nacelle", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle"), "mast");
        this.rotor = put("rotor", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor"), "nacelle");
        this.blade0 = put("blade0", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade0"), "rotor");
        this.blade1 = put("blade1", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade1"), "rotor");
        this.blade2 = put("blade2", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade2"), "rotor");
        this.blade3 = put("blade3", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade3"), "rotor");
        this.blade4 = put("blade4", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade4"), "rotor");
        this.blade5 = put("blade5", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade5"), "rotor");
        this.blade6 = put("blade6", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade6"), "rotor");
        this.blade7 = put("blade7", root.m_171324_("base").m_171324_("mast").m_171324_("nacelle").m_171324_("rotor").m_171324_("blade7"), "rotor");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The base is placed 24 down from the root origin, and its slab spans y -1 to 0 above that
        // point; every other part is positioned relative to it.
        PartDefinition base = partdefinition.m_171599_("base", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.0F, -1.0F, -5.0F, 10.0F, 1.0F, 10.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // The mast has two boxes at the base origin: a 3-wide collar from y -4 to -1, and a 2-wide
        // shaft from y -32 to -4, so the shaft's top is at -32.
        PartDefinition mast = base.m_171599_("mast", CubeListBuilder.m_171558_().m_171514_(28, 11).m_171481_(-1.5F, -4.0F, -1.5F, 3.0F, 3.0F, 3.0F).m_171514_(28, 17).m_171481_(-1.0F, -32.0F, -1.0F, 2.0F, 28.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // The pose offset of -32 puts the nacelle origin at the shaft top. Its boxes are a body
        // from z -6 to 4, a cap from z 4 to 6, a thin rod from z -14 to -6, and an 8-tall plate
        // from z -20 to -14, on the side away from the rotor.
        PartDefinition nacelle = mast.m_171599_("nacelle", CubeListBuilder.m_171558_().m_171514_(0, 11).m_171481_(-2.0F, -4.0F, -6.0F, 4.0F, 4.0F, 10.0F).m_171514_(54, 9).m_171481_(-1.5F, -3.5F, 4.0F, 3.0F, 3.0F, 2.0F).m_171514_(40, 0).m_171481_(-0.5F, -2.5F, -14.0F, 1.0F, 1.0F, 8.0F).m_171514_(40, 9).m_171481_(-0.5F, -7.0F, -20.0F, 1.0F, 8.0F, 6.0F), PartPose.m_171419_(0.0F, -32.0F, 0.0F));
        // The rotor origin at z 7 gives the hub a span of z 6 to 8, starting at the cap's face. At
        // y -2 it sits level with the middle of the body, which spans y -4 to 0.
        PartDefinition rotor = nacelle.m_171599_("rotor", CubeListBuilder.m_171558_().m_171514_(54, 14).m_171481_(-1.5F, -1.5F, -1.0F, 3.0F, 3.0F, 2.0F), PartPose.m_171419_(0.0F, -2.0F, 7.0F));
        // All eight blades share one box, reaching from y -14 to -1 around the hub centre. They
        // differ only in the first number pair and the last pose value, which steps by 0.7853982
        // (π/4). Blade4 at 3.1415927 is π and blade7 at 5.497787 is 7π/4, so the eight blades are
        // spread evenly over one full turn.
        rotor.m_171599_("blade0", CubeListBuilder.m_171558_().m_171514_(54, 19).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        rotor.m_171599_("blade1", CubeListBuilder.m_171558_().m_171514_(36, 23).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7853982F));
        rotor.m_171599_("blade2", CubeListBuilder.m_171558_().m_171514_(42, 23).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5707964F));
        rotor.m_171599_("blade3", CubeListBuilder.m_171558_().m_171514_(48, 23).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3561945F));
        rotor.m_171599_("blade4", CubeListBuilder.m_171558_().m_171514_(0, 25).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.1415927F));
        rotor.m_171599_("blade5", CubeListBuilder.m_171558_().m_171514_(6, 25).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.9269907F));
        rotor.m_171599_("blade6", CubeListBuilder.m_171558_().m_171514_(12, 25).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.712389F));
        rotor.m_171599_("blade7", CubeListBuilder.m_171558_().m_171514_(18, 25).m_171481_(-1.0F, -14.0F, -0.5F, 2.0F, 13.0F, 1.0F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.497787F));

        return LayerDefinition.m_171565_(meshdefinition, 64, 64);
    }

}
