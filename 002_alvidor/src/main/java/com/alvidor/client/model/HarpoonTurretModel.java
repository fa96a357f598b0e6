/*
 * Defines the geometry of a harpoon turret model and binds its parts into a rig. createBodyLayer
 * builds a nested mesh: base, then head, cradle and slide, with loaded0 under slide, drive and
 * grips under cradle, and bracket directly under the root. The constructor walks the same name
 * paths to fetch each built part and registers it with its parent's name through put. Part names
 * in the constructor must match those in createBodyLayer, since each lookup follows the nesting
 * laid down there.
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

public class HarpoonTurretModel extends RiggedModel {

    /**
     * Layer key for this model, so the definition from createBodyLayer and the constructor's root
     * part can be paired up.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("alvidor", "harpoon_turret"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/block/harpoon_turret.png");

    /**
     * Handles to the fetched parts, each kept so animation code can move it directly instead of
     * walking the tree again.
     */
    public final ModelPart base, head, cradle, slide, bracket, loaded0, drive, grips;

    public HarpoonTurretModel(ModelPart root) {
        super(root);
        // A null parent name marks a top-level part; base and bracket are the only two, matching
        // their direct attachment to the mesh root.
        base = put("base", root.m_171324_("base"), null);
        // Each later lookup repeats the full path from the root because the parts are nested, for
        // example head is reached only through base.
        head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        slide = put("slide", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        bracket = put("bracket", root.m_171324_("bracket"), null);
        // loaded0 sits four levels deep and is registered under slide, so it follows the slide's
        // motion as well as everything above it.
        loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded0"), "slide");
        drive = put("drive", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("drive"), "cradle");
        grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
        // These three names are passed to optional after registration; the call's effect lies in
        // RiggedModel.
        optional("bracket", "drive", "grips");
    }

    /**
     * Builds the mesh that LAYER refers to; every pose offset is relative to the parent part's
     * pivot.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Base pivot sits at y 24 in root space, so the cubes above it use negative y values,
        // reaching up to the post top at -15.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
            .m_171514_(0, 20).m_171481_(-5.0F, -1.0F, -5.0F, 10.0F, 1.0F, 10.0F)
            .m_171514_(0, 48).m_171481_(1.0F, -3.0F, -3.0F, 3.0F, 2.0F, 7.0F)
            .m_171514_(56, 74).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 13.0F, 2.0F)
            .m_171514_(30, 66).m_171481_(-1.5F, -5.0F, -1.5F, 3.0F, 2.0F, 3.0F)
            .m_171514_(42, 66).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 2.0F, 3.0F)
            .m_171514_(0, 72).m_171481_(-1.5F, -4.0F, -5.0F, 3.0F, 3.0F, 2.0F)
            .m_171514_(20, 76).m_171481_(-1.5F, -5.0F, -5.0F, 3.0F, 1.0F, 2.0F)
            .m_171514_(8, 80).m_171481_(-0.5F, -4.5F, -3.0F, 1.0F, 1.0F, 2.0F)
            .m_171514_(20, 54).m_171481_(-4.0F, -3.0F, -3.0F, 3.0F, 2.0F, 7.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // Head pivot is 15 above base, at the top of the post, so turning it swings cradle, slide
        // and their children with it.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
            .m_171514_(0, 61).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 4.0F)
            .m_171514_(40, 54).m_171481_(-4.0F, -2.0F, -1.0F, 8.0F, 1.0F, 2.0F)
            .m_171514_(44, 79).m_171481_(3.0F, -7.0F, -1.0F, 1.0F, 5.0F, 2.0F)
            .m_171514_(50, 79).m_171481_(-4.0F, -7.0F, -1.0F, 1.0F, 5.0F, 2.0F), PartPose.m_171419_(0.0F, -15.0F, 0.0F));

        // Cradle is 5 higher again, putting its pivot at 24 - 15 - 5 = 4 in root space.
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_()
            .m_171514_(0, 31).m_171481_(1.0F, -1.0F, -5.5F, 1.0F, 2.0F, 12.0F)
            .m_171514_(24, 45).m_171481_(-1.5F, 0.5F, -4.0F, 3.0F, 1.0F, 8.0F)
            .m_171514_(12, 70).m_171481_(-2.5F, -2.0F, -6.0F, 5.0F, 4.0F, 1.0F)
            .m_171514_(26, 31).m_171481_(-2.0F, -1.0F, -5.5F, 1.0F, 2.0F, 12.0F)
            .m_171514_(0, 57).m_171481_(-4.5F, -0.5F, -0.5F, 9.0F, 1.0F, 1.0F)
            .m_171514_(54, 66).m_171481_(4.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F)
            .m_171514_(36, 71).m_171481_(-5.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F), PartPose.m_171419_(0.0F, -5.0F, 0.0F));

        // Slide shares the cradle pivot (zero offset), so it can move along z relative to the
        // cradle without any extra rotation.
        PartDefinition slide = cradle.m_171599_("slide", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-1.0F, -1.0F, -5.0F, 2.0F, 2.0F, 18.0F)
            .m_171514_(24, 71).m_171481_(-2.5F, -2.0F, 7.0F, 5.0F, 4.0F, 1.0F)
            .m_171514_(0, 77).m_171481_(-1.0F, -1.0F, 13.0F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // Bracket hangs off the root with the same offset as base but no link to head, so it stays
        // put when the head turns.
        root.m_171599_("bracket", CubeListBuilder.m_171558_()
            .m_171514_(40, 57).m_171481_(-4.0F, -8.0F, -8.0F, 8.0F, 8.0F, 1.0F)
            .m_171514_(0, 45).m_171481_(-5.0F, -1.0F, -7.0F, 10.0F, 1.0F, 2.0F)
            .m_171514_(0, 81).m_171481_(4.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F)
            .m_171514_(4, 81).m_171481_(-5.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // loaded0 is offset 16 along z, so its first cube spans z 12 to 18 in slide space,
        // overlapping the slide's front end.
        slide.m_171599_("loaded0", CubeListBuilder.m_171558_()
            .m_171514_(16, 63).m_171481_(-0.5F, -0.5F, -4.0F, 1.0F, 1.0F, 6.0F)
            .m_171514_(20, 79).m_171481_(-1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(14, 80).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 16.0F));

        // Drive and grips share the cradle pivot, so they follow the cradle's aim but not the
        // slide's travel.
        cradle.m_171599_("drive", CubeListBuilder.m_171558_()
            .m_171514_(0, 66).m_171481_(-1.5F, -1.5F, -9.0F, 3.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        cradle.m_171599_("grips", CubeListBuilder.m_171558_()
            .m_171514_(46, 74).m_171481_(1.0F, -0.5F, -9.5F, 1.0F, 1.0F, 4.0F)
            .m_171514_(0, 59).m_171481_(-4.0F, -0.5F, -10.5F, 8.0F, 1.0F, 1.0F)
            .m_171514_(28, 79).m_171481_(2.5F, -1.0F, -11.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(10, 75).m_171481_(-2.0F, -0.5F, -9.5F, 1.0F, 1.0F, 4.0F)
            .m_171514_(36, 79).m_171481_(-4.5F, -1.0F, -11.0F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The finished mesh is wrapped into the layer definition returned for LAYER.
        return LayerDefinition.m_171565_(mesh, 64, 128);
    }
}
