/*
 * Builds the multi harpoon's part tree and binds each part to a public field, following the same
 * pattern as HarpoonMk2Model. createBodyLayer nests base → head → cradle → slide, hangs drive and
 * grips off the cradle, and puts bracket alone under root. The barrel carries a spinner drum with
 * six harpoon parts in its chambers. The constructor looks each part up by the same names and
 * registers it through put with its parent's name. Turning spinner turns all six harpoons
 * together, and moving slide moves the drum and the harpoons at once.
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

/** Multi harpoon: six harpoons held in a revolving {@code spinner}.
 * {@code loaded0}-{@code loaded5} sit in its chambers and turn with it. */
public class HarpoonMultiModel extends RiggedModel {

    /**
     * Shares the namespace and layer name used by the Mk2 model but has its own path, so the two
     * layers stay distinct.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("alvidor", "harpoon_multi"), "main");
    /**
     * This sheet must be 64 by 256, because the texture offsets in createBodyLayer reach down to v
     * 146.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/block/harpoon_multi.png");

    public final ModelPart base, head, cradle, slide;
    public final ModelPart bracket;
    /**
     * Hangs off slide and is the parent of loaded0 to loaded5.
     */
    public final ModelPart spinner;
    public final ModelPart drive, grips;
    /**
     * The numbering walks round the drum, so each next index is the neighbouring chamber.
     */
    public final ModelPart loaded0, loaded1, loaded2, loaded3, loaded4, loaded5;

    /**
     * For the harpoons, the lookups go one level deeper than in the Mk2 model, through slide and
     * then spinner. Each is registered with spinner as its parent, matching where createBodyLayer
     * adds it.
     */
    public HarpoonMultiModel(ModelPart root) {
        super(root);
        this.base = put("base", root.m_171324_("base"), null);
        this.head = put("head", root.m_171324_("base").m_171324_("head"), "base");
        this.cradle = put("cradle", root.m_171324_("base").m_171324_("head").m_171324_("cradle"), "head");
        this.slide = put("slide", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide"), "cradle");
        this.bracket = put("bracket", root.m_171324_("bracket"), null);
        this.spinner = put("spinner", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner"), "slide");
        this.drive = put("drive", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("drive"), "cradle");
        this.grips = put("grips", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("grips"), "cradle");
        this.loaded0 = put("loaded0", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded0"), "spinner");
        this.loaded1 = put("loaded1", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded1"), "spinner");
        this.loaded2 = put("loaded2", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded2"), "spinner");
        this.loaded3 = put("loaded3", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded3"), "spinner");
        this.loaded4 = put("loaded4", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded4"), "spinner");
        this.loaded5 = put("loaded5", root.m_171324_("base").m_171324_("head").m_171324_("cradle").m_171324_("slide").m_171324_("spinner").m_171324_("loaded5"), "spinner");
        // Only bracket, drive and grips are listed, so spinner and the six harpoon parts are left
        // off.
        optional("bracket", "drive", "grips");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // The floor, column and collars repeat the Mk2 boxes position for position; only the
        // offsets into this sheet differ.
        PartDefinition base = root.m_171599_("base", CubeListBuilder.m_171558_()
                // Floor plate.
                .m_171514_(0, 0).m_171481_(-5F, -1F, -5F, 10, 1, 10)
                .m_171514_(40, 86).m_171481_( 1F, -3F, -3F, 3, 2, 7)
                // Central column.
                .m_171514_(56, 134).m_171481_(-1F, -14F, -1F, 2, 13, 2)
                // Collars at both ends of the column.
                .m_171514_(46, 124).m_171481_(-1.5F, -5F, -1.5F, 3, 2, 3)
                .m_171514_( 0, 126).m_171481_(-1.5F, -15F, -1.5F, 3, 2, 3)
                .m_171514_(10, 133).m_171481_(-1.5F, -4F, -5F, 3, 3, 2)
                .m_171514_(10, 138).m_171481_(-1.5F, -5F, -5F, 3, 1, 2)
                .m_171514_(22, 143).m_171481_(-0.5F, -4.5F, -3F, 1, 1, 2)
                .m_171514_(0, 90).m_171481_(-4F, -3F, -3F, 3, 2, 7),
                PartPose.m_171419_(0F, 24F, 0F));

        // The upper plate spans x -5.5 to 5.5 and the uprights sit at 4.5 to 5.5 and -5.5 to -4.5,
        // against 3 to 4 in the Mk2 head. Their inner faces at ±4.5 leave 0.5 on each side of the
        // drum's 8-wide end plates.
        PartDefinition head = base.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(18, 123).m_171481_(-2F,  -1F, -2F, 4, 1, 4)
                .m_171514_(26, 38).m_171481_(-5.5F, -2F, -1F, 11, 1, 2)
                .m_171514_(0, 143).m_171481_( 4.5F, -7F, -1F, 1, 5, 2)
                .m_171514_(16, 143).m_171481_(-5.5F, -7F, -1F, 1, 5, 2),
                PartPose.m_171419_(0F, -15F, 0F));

        // The pivot is again 5 above head. The cross shaft spans x -6 to 6, and its caps at 5.5 to
        // 6.5 and -6.5 to -5.5 lie outside the uprights.
        PartDefinition cradle = head.m_171599_("cradle", CubeListBuilder.m_171558_()
                // Rails, bottom plate, front plate and cross shaft.
                .m_171514_(28, 11).m_171481_( 1F, -1F, -5.5F, 1, 2, 12)
                .m_171514_(24, 77).m_171481_(-1.5F,  0.5F, -4F, 3, 1, 8)
                .m_171514_(12, 128).m_171481_(-2.5F, -2F, -6F, 5, 4, 1)
                .m_171514_( 0, 25).m_171481_(-2F,  -1F, -5.5F, 1, 2, 12)
                .m_171514_( 0, 39).m_171481_(-6F,  -0.5F, -0.5F, 12, 1, 1)
                // Cross shaft end caps.
                .m_171514_(36, 130).m_171481_( 5.5F, -2F, -2F, 1, 4, 4)
                .m_171514_( 0, 131).m_171481_(-6.5F, -2F, -2F, 1, 4, 4)
                // Top blocks with the bridge between them.
                .m_171514_( 0, 80).m_171481_( 0F, -3.5F, -5.5F, 2, 2, 8)
                .m_171514_(24, 130).m_171481_(-2.5F, -4F, -1F, 5, 3, 1)
                .m_171514_(20, 86).m_171481_(-2F, -3.5F, -5.5F, 2, 2, 8),
                PartPose.m_171419_(0F, -5F, 0F));

        // The barrel runs only from z -5 to 7, and its plate spans 5 to 6. The drum's axle starts
        // at z 6, right where the plate ends.
        PartDefinition slide = cradle.m_171599_("slide", CubeListBuilder.m_171558_()
                .m_171514_(0, 11).m_171481_(-1F, -1F, -5F, 2, 2, 12)
                .m_171514_(46, 129).m_171481_(-2.5F, -2F, 5F, 5, 4, 1),
                PartPose.m_171419_(0F, 0F, 0F));

        // Hung from root as in the Mk2 model, so it stays fixed while head, cradle and slide move.
        root.m_171599_("bracket", CubeListBuilder.m_171558_()
                .m_171514_(40, 95).m_171481_(-4F, -8F, -8F, 8, 8, 1)
                .m_171514_( 0, 77).m_171481_(-5F, -1F, -7F, 10, 1, 2)
                .m_171514_(12, 145).m_171481_( 4F, -5F, -7F, 1, 4, 1)
                .m_171514_(40, 146).m_171481_(-5F, -5F, -7F, 1, 4, 1),
                PartPose.m_171419_(0F, 24F, 0F));

        // Revolving drum: axle, two end plates and six chamber tubes around the axle.
        PartDefinition spinner = slide.m_171599_("spinner", CubeListBuilder.m_171558_()
                .m_171514_(26, 25).m_171481_(-0.5F, -0.5F,   6F, 1, 1, 12)
                // End plates.
                .m_171514_(20, 96).m_171481_(-4F, -4F, 8F, 8, 8, 1)
                .m_171514_( 0, 99).m_171481_(-4F, -4F,  14F, 8, 8, 1)
                // Chamber tubes.
                .m_171514_( 0, 41).m_171481_(-1F, -3.5F, 7F, 2, 2, 10)
                .m_171514_( 24, 41).m_171481_(-3F, -2.5F, 7F, 2, 2, 10)
                .m_171514_( 0, 53).m_171481_(-3F,  0.5F, 7F, 2, 2, 10)
                .m_171514_( 24, 53).m_171481_(-1F,  1.5F, 7F, 2, 2, 10)
                .m_171514_( 0, 65).m_171481_( 1F,  0.5F, 7F, 2, 2, 10)
                .m_171514_( 24, 65).m_171481_( 1F, -2.5F, 7F, 2, 2, 10),
                PartPose.m_171419_(0F, 0F, 0F));

        // This block spans z -9 to -6, behind the front plate at -6 to -5, as in the Mk2 model.
        cradle.m_171599_("drive", CubeListBuilder.m_171558_()
                .m_171514_(34, 124).m_171481_(-1.5F, -1.5F, -9F, 3, 3, 3),
                PartPose.m_171419_(0F, 0F, 0F));

        // The grip layout matches the Mk2 model: tubes at x 1 to 2 and -2 to -1 reach back to z
        // -9.5, the cross bar sits at -10.5 and the knobs at -11 to -9.
        cradle.m_171599_("grips", CubeListBuilder.m_171558_()
                .m_171514_(20, 134).m_171481_( 1F, -0.5F, -9.5F, 1, 1, 4)
                .m_171514_(36, 122).m_171481_(-4F, -0.5F, -10.5F, 8, 1, 1)
                .m_171514_(30, 138).m_171481_(2.5F, -1F, -11F, 2, 2, 2)
                .m_171514_(46, 134).m_171481_(-2F, -0.5F, -9.5F, 1, 1, 4)
                .m_171514_(38, 138).m_171481_(-4.5F, -1F, -11F, 2, 2, 2),
                PartPose.m_171419_(0F, 0F, 0F));

        // One harpoon per chamber, each placed at its chamber's centre.
        spinner.m_171599_("loaded0", CubeListBuilder.m_171558_()
                .m_171514_(38, 104).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_( 0, 139).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(44, 143).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(0F, -2.5F, 18F));

        // Each pose is the centre of one chamber tube. The tube at x -3 to -1 and y -2.5 to -0.5
        // has its centre at (-2, -1.5), which is this pose. loaded0's tube, at x -1 to 1 and y
        // -3.5 to -1.5, gives (0, -2.5).
        spinner.m_171599_("loaded1", CubeListBuilder.m_171558_()
                .m_171514_(18, 105).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_(20, 139).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(50, 143).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(-2F, -1.5F, 18F));

        // All six centres lie 2.5 from the axle, for example (-2)² + 1.5² = 6.25 = 2.5². The axle
        // is centred on the spinner origin, which coincides with the slide origin, so rotating
        // spinner about z moves each harpoon along that circle.
        spinner.m_171599_("loaded2", CubeListBuilder.m_171558_()
                .m_171514_(0, 108).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_(46, 139).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(6, 145).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(-2F, 1.5F, 18F));

        // With z at 18, the shaft spans 12 to 20. It starts inside its chamber (7 to 17) and runs
        // out past the second end plate (14 to 15) and the axle end at 18.
        spinner.m_171599_("loaded3", CubeListBuilder.m_171558_()
                .m_171514_(36, 113).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_(8, 141).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(22, 146).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(0F, 2.5F, 18F));

        // This pose mirrors loaded2 in x, and loaded5 mirrors loaded1. The six harpoons share the
        // same box shapes and differ only in pose and texture offsets.
        spinner.m_171599_("loaded4", CubeListBuilder.m_171558_()
                .m_171514_(18, 114).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_(28, 142).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(28, 146).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(2F, 1.5F, 18F));

        spinner.m_171599_("loaded5", CubeListBuilder.m_171558_()
                .m_171514_(0, 117).m_171481_(-0.5F, -0.5F, -6F, 1, 1, 8)
                .m_171514_(36, 142).m_171481_(-1F, -1F,  2F, 2, 2, 2)
                .m_171514_(34, 146).m_171481_(-0.5F, -0.5F,  4F, 1, 1, 2),
                PartPose.m_171419_(2F, -1.5F, 18F));

        // A height of 256 covers v offsets up to 146, beyond the 128 rows of the Mk2 sheet.
        return LayerDefinition.m_171565_(mesh, 64, 256);
    }
}
