/*
 * Builds the Mk2 harpoon's part tree and binds each part to a public field. createBodyLayer nests
 * base → head → cradle → slide → loaded0, hangs drive, grips and lamp (with lamp_glass) off the
 * cradle, and puts bracket alone under root. The constructor walks that same tree by name and
 * registers each part through put, along with its parent's name. Each child's pose is relative to
 * its parent, so turning head carries cradle, slide and the harpoon with it, while bracket is
 * unaffected. The names in the constructor have to match those used in createBodyLayer.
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

/** Mk2 harpoon: a single barrel on a turning head. {@code lamp} hangs off the cradle,
 * the loaded harpoon rides on the slide. */
public class HarpoonMk2Model extends RiggedModel {

    /**
     * Shares the alvidor namespace and "main" layer name with HarpoonMultiModel but has its own
     * path, so the two layers stay distinct.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "harpoon_mk2"), "main");
    /**
     * The texture offsets in createBodyLayer index into this sheet, so its size has to agree with
     * the 64 by 128 given at the end of that method.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/harpoon_mk2.png");

    /**
     * These form the main chain, each nested in the one before, so moving or rotating one moves
     * every part after it.
     */
    public final ModelPart base, head, cradle, slide;
    public final ModelPart bracket;
    /**
     * These sit off the main chain: drive, grips and lamp hang from cradle, and lamp_glass hangs
     * from lamp.
     */
    public final ModelPart loaded0, drive, grips, lamp, lamp_glass;

    /**
     * Each lookup descends from root through the child names used in createBodyLayer. put receives
     * the part, its own name and its parent's name, with null for base and bracket, which sit
     * directly under root. Whatever put returns is stored in the field.
     */
    public HarpoonMk2Model(ModelPart root) {
        super(root);
        this.base = put("base", root.m_171324_("base"), null);
        this.head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        this.cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        this.slide = put("slide", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        this.bracket = put("bracket", root.m_171324_("bracket"), null);
        this.loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("loaded0"), "slide");
        this.drive = put("drive", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("drive"), "cradle");
        this.grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
        this.lamp = put("lamp", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp"), "cradle");
        this.lamp_glass = put("lamp_glass", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("lamp").m_171324_("lamp_glass"), "lamp");
        // Only these five names are listed, so base, head, cradle, slide and loaded0 are left off.
        optional("bracket", "drive", "grips", "lamp", "lamp_glass");
    }

    /**
     * Coordinates are in model pixels, with y growing downward. Because of that, a negative y
     * offset on a child raises it above its parent.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // With the pose at y 24, the floor plate spans 23 to 24 in layer space and the column
        // rises from 23 up to 10.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                // Floor plate.
                .m_171514_(0, 21).m_171481_(-5F,  -1F, -5F, 10, 1, 10)
                .m_171514_(40, 55).m_171481_( 1F,  -3F, -3F, 3, 2, 7)
                // Central column.
                .m_171514_(42, 81).m_171481_(-1F, -14F, -1F, 2, 13, 2)
                // Collars at both ends of the column.
                .m_171514_(52, 75).m_171481_(-1.5F,  -5F, -1.5F, 3, 2, 3)
                .m_171514_(14, 76).m_171481_(-1.5F, -15F, -1.5F, 3, 2, 3)
                .m_171514_(22, 81).m_171481_(-1.5F, -4F, -5F, 3, 3, 2)
                .m_171514_(22, 86).m_171481_(-1.5F, -5F, -5F, 3, 1, 2)
                .m_171514_(30, 90).m_171481_(-0.5F, -4.5F, -3F, 1, 1, 2)
                .m_171514_(0, 59).m_171481_(-4F, -3F, -3F, 3, 2, 7),
                PartPose.m_171419_(0F, 24F, 0F));

        // Head's pivot is 15 above the base origin, at the top of the upper collar (-15 to -13).
        // Turning head therefore spins it about the column's axis, and its ring (-1 to 0) rests on
        // that collar.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
                // Turning ring.
                .m_171514_(0, 68).m_171481_(-2F,  -1F, -2F, 4, 1, 4)
                // Upper plate and the two side uprights holding the cradle.
                .m_171514_(40, 64).m_171481_(-4F, -2F, -1F, 8, 1, 2)
                .m_171514_(58, 88).m_171481_( 3F, -7F, -1F, 1, 5, 2)
                .m_171514_(24, 89).m_171481_(-4F, -7F, -1F, 1, 5, 2),
                PartPose.m_171419_(0F, -15F, 0F));

        // The pivot is 5 above the head origin, between the uprights that span -7 to -2. The cross
        // shaft is centred on it, so pitching cradle tilts the rails, barrel, grips and lamp about
        // that shaft.
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_()
                // Rail.
                .m_171514_(0, 32).m_171481_( 1F, -1F,  -5.5F, 1, 2, 12)
                .m_171514_(24, 46).m_171481_(-1.5F, 0.5F, -4F, 3, 1, 8)
                // Front plate.
                .m_171514_(26, 76).m_171481_(-2.5F, -2F, -6F, 5, 4, 1)
                // Rail.
                .m_171514_(26, 32).m_171481_(-2F, -1F,  -5.5F, 1, 2, 12)
                // Cross shaft and its end caps.
                .m_171514_(20, 65).m_171481_(-4.5F, -0.5F, -0.5F, 9, 1, 1)
                .m_171514_(50, 80).m_171481_( 4F, -2F, -2F, 1, 4, 4)
                .m_171514_(12, 81).m_171481_(-5F, -2F, -2F, 1, 4, 4)
                // Top blocks with the bridge between them.
                .m_171514_(0, 49).m_171481_( 0F, -3.5F, -5.5F, 2, 2, 8)
                .m_171514_(0, 80).m_171481_(-2.5F, -4F, -1F, 5, 3, 1)
                .m_171514_(20, 55).m_171481_(-2F, -3.5F, -5.5F, 2, 2, 8),
                PartPose.m_171419_(0F, -5F, 0F));

        // A zero pose puts the slide origin on the cradle pivot. The barrel runs from z -5 to 14
        // and the last collar from 14 to 16, and moving slide along z takes loaded0 with it.
        PartDefinition slide = cradle.m_171599_("slide", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-1F, -1F, -5F, 2, 2, 19)
                // Collars along the barrel.
                .m_171514_(38, 76).m_171481_(-2.5F, -2F,  7F, 5, 4, 1)
                .m_171514_(32, 86).m_171481_(-1.5F, -1.5F, 10F, 3, 3, 1)
                .m_171514_(50, 88).m_171481_(-1F, -1F, 14F, 2, 2, 2),
                PartPose.m_171419_(0F, 0F, 0F));

        // Hung from root rather than base, so poses on head, cradle or slide never reach it. Its y
        // 24 pose lines it up with the floor plate.
        root.m_171599_("bracket", CubeListBuilder.m_171558_()
                .m_171514_(20, 67).m_171481_(-4F, -8F, -8F, 8, 8, 1)
                .m_171514_(0, 46).m_171481_(-5F, -1F, -7F, 10, 1, 2)
                .m_171514_(0, 93).m_171481_( 4F, -5F, -7F, 1, 4, 1)
                .m_171514_(4, 93).m_171481_(-5F, -5F, -7F, 1, 4, 1),
                PartPose.m_171419_(0F, 24F, 0F));

        // Posed at z 17 in slide space, the shaft covers 13 to 19, the head 19 to 21 and the tip
        // 21 to 23. The shaft therefore starts just inside the barrel end at 14.
        slide.m_171599_("loaded0", CubeListBuilder.m_171558_()
                // Shaft.
                .m_171514_(38, 69).m_171481_(-0.5F, -0.5F, -4F, 1, 1, 6)
                // Head and tip.
                .m_171514_(0, 89).m_171481_(-1F, -1F, 2F, 2, 2, 2)
                .m_171514_(36, 90).m_171481_(-0.5F, -0.5F, 4F, 1, 1, 2),
                PartPose.m_171419_(0F, 0F, 17F));

        // This block spans z -9 to -6, directly behind the front plate at -6 to -5.
        cradle.m_171599_("drive", CubeListBuilder.m_171558_()
                .m_171514_(52, 69).m_171481_(-1.5F, -1.5F, -9F, 3, 3, 3),
                PartPose.m_171419_(0F, 0F, 0F));

        // Two grip tubes joined by a cross bar, with end knobs.
        cradle.m_171599_("grips", CubeListBuilder.m_171558_()
                .m_171514_(32, 81).m_171481_( 1F, -0.5F, -9.5F, 1, 1, 4)
                .m_171514_(38, 67).m_171481_(-4F, -0.5F, -10.5F, 8, 1, 1)
                .m_171514_( 8, 89).m_171481_(2.5F, -1F, -11F, 2, 2, 2)
                .m_171514_( 0, 84).m_171481_(-2F, -0.5F, -9.5F, 1, 1, 4)
                .m_171514_(16, 89).m_171481_(-4.5F, -1F, -11F, 2, 2, 2),
                PartPose.m_171419_(0F, 0F, 0F));

        // Side lamp housing with its glass on the front face.
        PartDefinition lamp = cradle.m_171599_("lamp", CubeListBuilder.m_171558_()
                .m_171514_(0, 73).m_171481_(-8F, -1.5F, -2F, 3, 3, 4),
                PartPose.m_171419_(0F, 0F, 0F));
        // The glass lies on the lamp box's z 2 face and inside its x range (-7.5 to -5.5 within -8
        // to -5). As a child of lamp, it follows any pose or visibility change made to lamp.
        lamp.m_171599_("lamp_glass", CubeListBuilder.m_171558_()
                .m_171514_(50, 92).m_171481_(-7.5F, -1F, 2F, 2, 2, 1),
                PartPose.m_171419_(0F, 0F, 0F));

        // The largest v offset used above is 93, which fits inside the 128 rows given here.
        return LayerDefinition.m_171565_(mesh, 64, 128);
    }
}
