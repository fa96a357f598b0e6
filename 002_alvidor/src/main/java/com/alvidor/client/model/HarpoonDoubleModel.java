/*
 * Describes a double harpoon as two root parts, base and bracket, plus a chain under base. head
 * sits under base and cradle under head; slide, drive, grips and lamp hang from cradle, with
 * loaded0 and loaded1 under slide and lamp_glass under lamp. The constructor fetches each part by
 * walking the same name chain from the root and registers it through put with its parent's name,
 * always after that parent, and only base and bracket get a null parent. bracket, drive, grips,
 * lamp and lamp_glass are then passed to optional, while the two loaded parts are not.
 */
package com.alvidor.client.model;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;

/** Double harpoon. */
public class HarpoonDoubleModel extends RiggedModel {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "harpoon_double"), "main");
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/harpoon_double.png");

    public final ModelPart base;
    public final ModelPart head;
    public final ModelPart cradle;
    public final ModelPart slide;
    public final ModelPart bracket;
    public final ModelPart loaded0;
    public final ModelPart loaded1;
    public final ModelPart drive;
    public final ModelPart grips;
    public final ModelPart lamp;
    public final ModelPart lamp_glass;

    public HarpoonDoubleModel(ModelPart root) {
        super(root);
        this.base = put("base", root.m_171324_("base"), null);
        this.head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        this.cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        this.slide = put("slide", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        // bracket is looked up directly on root, not through base, matching its creation on r in
        // createBodyLayer. It is registered between slide and loaded0, which keeps the
        // parent-first order because its parent is null.
        this.bracket = put("bracket", root.m_171324_("bracket"), null);
        // The loaded parts sit five names deep (base, head, cradle, slide, then the part), the
        // same depth as lamp_glass.
        this.loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded0"), "slide");
        this.loaded1 = put("loaded1", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded1"), "slide");
        this.drive = put("drive", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("drive"), "cradle");
        this.grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
        this.lamp = put("lamp", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp"), "cradle");
        this.lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp").m_171324_("lamp_glass"), "lamp");
        // Every name here is registered above; base, head, cradle, slide and both loaded parts are
        // not passed.
        optional("bracket","drive","grips","lamp","lamp_glass");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.m_171576_();
        // base uses the pose (0, 24, 0), the same values that bracket passes, so the two root
        // parts get matching pose values.
        var base = r.m_171599_("base", CubeListBuilder.m_171558_()
            .m_171514_(0, 40).m_171481_(-5.0F, -1.0F, -5.0F, 10.0F, 1.0F, 10.0F)
            .m_171514_(44, 76).m_171481_(1.0F, -3.0F, -3.0F, 3.0F, 2.0F, 7.0F)
            .m_171514_(32, 111).m_171481_(-1.0F, -14.0F, -1.0F, 2.0F, 13.0F, 2.0F)
            .m_171514_(14, 100).m_171481_(-1.5F, -5.0F, -1.5F, 3.0F, 2.0F, 3.0F)
            .m_171514_(0, 105).m_171481_(-1.5F, -15.0F, -1.5F, 3.0F, 2.0F, 3.0F)
            .m_171514_(32, 106).m_171481_(-1.5F, -4.0F, -5.0F, 3.0F, 3.0F, 2.0F)
            .m_171514_(0, 110).m_171481_(-1.5F, -5.0F, -5.0F, 3.0F, 1.0F, 2.0F)
            .m_171514_(46, 115).m_171481_(-0.5F, -4.5F, -3.0F, 1.0F, 1.0F, 2.0F)
            .m_171514_(0, 83).m_171481_(-4.0F, -3.0F, -3.0F, 3.0F, 2.0F, 7.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // head is offset by (0, -15, 0) from base, and cradle by a further (0, -5, 0) from head;
        // slide, drive, grips and lamp all pass zeros.
        var head = base.m_171599_("head", CubeListBuilder.m_171558_()
            .m_171514_(38, 94).m_171481_(-2.0F, -1.0F, -2.0F, 4.0F, 1.0F, 4.0F)
            .m_171514_(0, 65).m_171481_(-5.5F, -2.0F, -1.0F, 11.0F, 1.0F, 2.0F)
            .m_171514_(24, 113).m_171481_(4.5F, -7.0F, -1.0F, 1.0F, 5.0F, 2.0F)
            .m_171514_(40, 115).m_171481_(-5.5F, -7.0F, -1.0F, 1.0F, 5.0F, 2.0F), PartPose.m_171419_(0.0F, -15.0F, 0.0F));
        var cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_()
            .m_171514_(0, 51).m_171481_(2.5F, -1.0F, -5.5F, 1.0F, 2.0F, 12.0F)
            .m_171514_(26, 67).m_171481_(-2.0F, 0.5F, -4.0F, 4.0F, 1.0F, 8.0F)
            .m_171514_(20, 86).m_171481_(-4.0F, -2.0F, -6.0F, 8.0F, 4.0F, 1.0F)
            .m_171514_(26, 51).m_171481_(-3.5F, -1.0F, -5.5F, 1.0F, 2.0F, 12.0F)
            .m_171514_(26, 65).m_171481_(-6.0F, -0.5F, -0.5F, 12.0F, 1.0F, 1.0F)
            .m_171514_(12, 105).m_171481_(5.5F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F)
            .m_171514_(22, 105).m_171481_(-6.5F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F)
            .m_171514_(0, 71).m_171481_(0.0F, -3.5F, -5.5F, 3.0F, 2.0F, 8.0F)
            .m_171514_(16, 96).m_171481_(-3.5F, -4.0F, -1.0F, 7.0F, 3.0F, 1.0F)
            .m_171514_(22, 76).m_171481_(-3.0F, -3.5F, -5.5F, 3.0F, 2.0F, 8.0F), PartPose.m_171419_(0.0F, -5.0F, 0.0F));
        // slide is kept in a variable because loaded0 and loaded1 are added to it rather than to
        // cradle.
        var slide = cradle.m_171599_("slide", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(0.5F, -1.0F, -5.0F, 2.0F, 2.0F, 18.0F)
            .m_171514_(40, 111).m_171481_(0.5F, -1.0F, 13.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(20, 91).m_171481_(-4.0F, -2.0F, 7.0F, 8.0F, 4.0F, 1.0F)
            .m_171514_(0, 20).m_171481_(-2.5F, -1.0F, -5.0F, 2.0F, 2.0F, 18.0F)
            .m_171514_(48, 111).m_171481_(-2.5F, -1.0F, 13.0F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // bracket is added on r after the base chain, so it hangs from the root beside base; where
        // it is created in the code does not change its parent.
        r.m_171599_("bracket", CubeListBuilder.m_171558_()
            .m_171514_(44, 85).m_171481_(-4.0F, -8.0F, -8.0F, 8.0F, 8.0F, 1.0F)
            .m_171514_(0, 68).m_171481_(-5.0F, -1.0F, -7.0F, 10.0F, 1.0F, 2.0F)
            .m_171514_(6, 117).m_171481_(4.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F)
            .m_171514_(10, 117).m_171481_(-5.0F, -5.0F, -7.0F, 1.0F, 4.0F, 1.0F), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        // loaded0 and loaded1 have identical cube values and mirrored pose x values, 1.5 and -1.5,
        // with the same 16 for z. Those x values equal the first value of each long slide cube
        // plus half its fourth value: 0.5 + 1 = 1.5 and -2.5 + 1 = -1.5.
        slide.m_171599_("loaded0", CubeListBuilder.m_171558_()
            .m_171514_(0, 98).m_171481_(-0.5F, -0.5F, -4.0F, 1.0F, 1.0F, 6.0F)
            .m_171514_(56, 111).m_171481_(-1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(52, 115).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(1.5F, 0.0F, 16.0F));
        slide.m_171599_("loaded1", CubeListBuilder.m_171558_()
            .m_171514_(32, 99).m_171481_(-0.5F, -0.5F, -4.0F, 1.0F, 1.0F, 6.0F)
            .m_171514_(0, 113).m_171481_(-1.0F, -1.0F, 2.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(58, 115).m_171481_(-0.5F, -0.5F, 4.0F, 1.0F, 1.0F, 2.0F), PartPose.m_171419_(-1.5F, 0.0F, 16.0F));
        cradle.m_171599_("drive", CubeListBuilder.m_171558_()
            .m_171514_(0, 92).m_171481_(-2.5F, -1.5F, -9.0F, 5.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        cradle.m_171599_("grips", CubeListBuilder.m_171558_()
            .m_171514_(42, 106).m_171481_(2.5F, -0.5F, -9.5F, 1.0F, 1.0F, 4.0F)
            .m_171514_(0, 81).m_171481_(-5.0F, -0.5F, -10.5F, 10.0F, 1.0F, 1.0F)
            .m_171514_(8, 113).m_171481_(3.5F, -1.0F, -11.0F, 2.0F, 2.0F, 2.0F)
            .m_171514_(52, 106).m_171481_(-3.5F, -0.5F, -9.5F, 1.0F, 1.0F, 4.0F)
            .m_171514_(16, 113).m_171481_(-5.5F, -1.0F, -11.0F, 2.0F, 2.0F, 2.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // lamp is kept in a variable only so that lamp_glass can be added under it.
        var lamp = cradle.m_171599_("lamp", CubeListBuilder.m_171558_()
            .m_171514_(46, 99).m_171481_(-9.5F, -1.5F, -2.0F, 3.0F, 3.0F, 4.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        lamp.m_171599_("lamp_glass", CubeListBuilder.m_171558_()
            .m_171514_(0, 117).m_171481_(-9.0F, -1.0F, 2.0F, 2.0F, 2.0F, 1.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Passed with 64 and 128; the second m_171514_ values above reach 117.
        return LayerDefinition.m_171565_(mesh, 64, 128);
    }
}
