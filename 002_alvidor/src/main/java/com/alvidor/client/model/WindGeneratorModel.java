/*
 * Defines a wind generator block model as a tree of boxes and exposes each named part as a field.
 * createBodyLayer builds the tree: a base slab, a lattice mast with diagonal braces, a nacelle
 * carrying a rotor that holds both a three-blade and a five-blade set, and a separate group of
 * broken pieces. The constructor receives a root part shaped by that definition, walks down the
 * same nested names to each part, and passes it to put together with the name of its parent. The
 * part names are the contract shared by the two methods, so renaming or moving a part in one means
 * changing the other to match.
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

public class WindGeneratorModel extends RiggedModel {

    /**
     * The layer key and texture path for this model; the texture image has to match the 64 by 256
     * layout that createBodyLayer sets up.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("alvidor", "wind_generator"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation("alvidor", "textures/block/wind_generator.png");

    /**
     * One field per part, each set once in the constructor. The brace fields come in pairs indexed
     * 0 to 5 from lowest to highest: the f braces sit at z -4 and the b braces at z 4.
     */
    public final ModelPart base;
    public final ModelPart mast;
    public final ModelPart brace_f0;
    public final ModelPart brace_b0;
    public final ModelPart brace_f1;
    public final ModelPart brace_b1;
    public final ModelPart brace_f2;
    public final ModelPart brace_b2;
    public final ModelPart brace_f3;
    public final ModelPart brace_b3;
    public final ModelPart brace_f4;
    public final ModelPart brace_b4;
    public final ModelPart brace_f5;
    public final ModelPart brace_b5;
    public final ModelPart nacelle;
    public final ModelPart rotor;
    public final ModelPart blades3s;
    public final ModelPart blade30;
    public final ModelPart blade31;
    public final ModelPart blade32;
    public final ModelPart blades5s;
    public final ModelPart blade50;
    public final ModelPart blade51;
    public final ModelPart blade52;
    public final ModelPart blade53;
    public final ModelPart blade54;
    public final ModelPart broken;
    public final ModelPart fallen_blade;

    /**
     * Each put call names as its parent a part that was already passed to an earlier put call, so
     * the parent names follow the tree from base down to the blades.
     */
    public WindGeneratorModel(ModelPart root) {
        super(root);
        // base takes null as its parent because it is the only part added directly to the mesh
        // root.
        base = put("base", root.m_171324_("base"), null);
        mast = put("mast", root.m_171324_("base").m_171324_("mast"), "base");
        // The twelve brace lookups differ only in the last name, and all of them name mast as
        // their parent, as in createBodyLayer, where they are added to the mast definition.
        brace_f0 = put("brace_f0", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f0"), "mast");
        brace_b0 = put("brace_b0", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b0"), "mast");
        brace_f1 = put("brace_f1", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f1"), "mast");
        brace_b1 = put("brace_b1", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b1"), "mast");
        brace_f2 = put("brace_f2", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f2"), "mast");
        brace_b2 = put("brace_b2", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b2"), "mast");
        brace_f3 = put("brace_f3", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f3"), "mast");
        brace_b3 = put("brace_b3", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b3"), "mast");
        brace_f4 = put("brace_f4", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f4"), "mast");
        brace_b4 = put("brace_b4", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b4"), "mast");
        brace_f5 = put("brace_f5", root.m_171324_("base").m_171324_("mast").m_171324_("brace_f5"), "mast");
        brace_b5 = put("brace_b5", root.m_171324_("base").m_171324_("mast").m_171324_("brace_b5"), "mast");
        // nacelle hangs from base, not from mast, matching createBodyLayer, where its own y offset
        // of -112 lifts it to the mast top.
        nacelle = put("nacelle", root.m_171324_("base").m_171324_("nacelle"), "base");
        rotor = put("rotor", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor"), "nacelle");
        // blades3s and blades5s are both children of rotor, so every instance holds both blade
        // sets; each blade field lies one level further down.
        blades3s = put("blades3s", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades3s"), "rotor");
        blade30 = put("blade30", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades3s").m_171324_("blade30"), "blades3s");
        blade31 = put("blade31", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades3s").m_171324_("blade31"), "blades3s");
        blade32 = put("blade32", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades3s").m_171324_("blade32"), "blades3s");
        blades5s = put("blades5s", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s"), "rotor");
        blade50 = put("blade50", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s").m_171324_("blade50"), "blades5s");
        blade51 = put("blade51", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s").m_171324_("blade51"), "blades5s");
        blade52 = put("blade52", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s").m_171324_("blade52"), "blades5s");
        blade53 = put("blade53", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s").m_171324_("blade53"), "blades5s");
        blade54 = put("blade54", root.m_171324_("base").m_171324_("nacelle").m_171324_("rotor").m_171324_("blades5s").m_171324_("blade54"), "blades5s");
        // broken also hangs from base, next to the mast and the nacelle rather than inside them.
        broken = put("broken", root.m_171324_("base").m_171324_("broken"), "base");
        fallen_blade = put("fallen_blade", root.m_171324_("base").m_171324_("broken").m_171324_("fallen_blade"), "broken");
        // This call lists by name every part of the nacelle subtree and of the broken subtree;
        // base, mast and the twelve braces are left out. The names must match the ones passed to
        // put above.
        optional("nacelle", "rotor", "blades3s", "blade30", "blade31", "blade32", "blades5s", "blade50", "blade51", "blade52", "blade53", "blade54", "broken", "fallen_blade");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition root = meshdefinition.m_171576_();
        // The slab spans y -2 to 0 in its own space and is offset to y 24; every other part is
        // built under it, so this one offset places the whole tower.
        PartDefinition base = root.m_171599_("base",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-8F, -2F, -8F, 16F, 2F, 16F),
                PartPose.m_171419_(0F, 24F, 0F));
        // Four corner posts at x and z from ±3 to ±5 are each 110 tall, from y -112 to -2, so they
        // stand on the base slab. The other 24 thin bars form rings of four at y -19, -35, -51,
        // -67, -83 and -99, one ring every 16 units, and each bar closes one side of the square
        // between the posts.
        PartDefinition mast = base.m_171599_("mast",
                CubeListBuilder.m_171558_().m_171514_(56, 90).m_171481_(3F, -112F, -5F, 2F, 110F, 2F)
                        .m_171514_(40, 103).m_171481_(-5F, -112F, -5F, 2F, 110F, 2F)
                        .m_171514_(48, 103).m_171481_(3F, -112F, 3F, 2F, 110F, 2F)
                        .m_171514_(0, 104).m_171481_(-5F, -112F, 3F, 2F, 110F, 2F)
                        .m_171514_(28, 97).m_171481_(-3F, -19F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(42, 97).m_171481_(-3F, -19F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(34, 69).m_171481_(3.5F, -19F, -3F, 1F, 1F, 6F)
                        .m_171514_(48, 69).m_171481_(-4.5F, -19F, -3F, 1F, 1F, 6F)
                        .m_171514_(0, 98).m_171481_(-3F, -35F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(14, 98).m_171481_(-3F, -35F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(34, 76).m_171481_(3.5F, -35F, -3F, 1F, 1F, 6F)
                        .m_171514_(48, 76).m_171481_(-4.5F, -35F, -3F, 1F, 1F, 6F)
                        .m_171514_(28, 99).m_171481_(-3F, -51F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(42, 99).m_171481_(-3F, -51F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(18, 77).m_171481_(3.5F, -51F, -3F, 1F, 1F, 6F)
                        .m_171514_(32, 83).m_171481_(-4.5F, -51F, -3F, 1F, 1F, 6F)
                        .m_171514_(0, 100).m_171481_(-3F, -67F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(14, 100).m_171481_(-3F, -67F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(46, 83).m_171481_(3.5F, -67F, -3F, 1F, 1F, 6F)
                        .m_171514_(0, 84).m_171481_(-4.5F, -67F, -3F, 1F, 1F, 6F)
                        .m_171514_(28, 101).m_171481_(-3F, -83F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(42, 101).m_171481_(-3F, -83F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(14, 84).m_171481_(3.5F, -83F, -3F, 1F, 1F, 6F)
                        .m_171514_(28, 90).m_171481_(-4.5F, -83F, -3F, 1F, 1F, 6F)
                        .m_171514_(0, 102).m_171481_(-3F, -99F, -4.5F, 6F, 1F, 1F)
                        .m_171514_(14, 102).m_171481_(-3F, -99F, 3.5F, 6F, 1F, 1F)
                        .m_171514_(42, 90).m_171481_(3.5F, -99F, -3F, 1F, 1F, 6F)
                        .m_171514_(0, 91).m_171481_(-4.5F, -99F, -3F, 1F, 1F, 6F),
                PartPose.m_171419_(0F, 0F, 0F));
        // Each brace cube runs 16 long, from y -16 to 0 in its own space, and its pivot steps by
        // 16 from y -3 up to -83, so a brace reaches about one level, up to the ring above. The
        // tilt of ±0.35953784 rad (about 20.6°) changes sign as x switches between -3 and 3, so
        // braces on the same face lean in alternating directions.
        mast.m_171599_("brace_f0",
                CubeListBuilder.m_171558_().m_171514_(32, 201).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -3.0F, -4.0F, 0F, 0F, 0.35953784F));
        mast.m_171599_("brace_b0",
                CubeListBuilder.m_171558_().m_171514_(36, 201).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -3.0F, 4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_f1",
                CubeListBuilder.m_171558_().m_171514_(56, 202).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -19.0F, -4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_b1",
                CubeListBuilder.m_171558_().m_171514_(60, 202).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -19.0F, 4.0F, 0F, 0F, 0.35953784F));
        mast.m_171599_("brace_f2",
                CubeListBuilder.m_171558_().m_171514_(16, 203).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -35.0F, -4.0F, 0F, 0F, 0.35953784F));
        mast.m_171599_("brace_b2",
                CubeListBuilder.m_171558_().m_171514_(20, 203).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -35.0F, 4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_f3",
                CubeListBuilder.m_171558_().m_171514_(24, 208).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -51F, -4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_b3",
                CubeListBuilder.m_171558_().m_171514_(28, 208).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -51F, 4.0F, 0F, 0F, 0.35953784F));
        mast.m_171599_("brace_f4",
                CubeListBuilder.m_171558_().m_171514_(40, 215).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -67F, -4.0F, 0F, 0F, 0.35953784F));
        mast.m_171599_("brace_b4",
                CubeListBuilder.m_171558_().m_171514_(44, 215).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -67F, 4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_f5",
                CubeListBuilder.m_171558_().m_171514_(48, 215).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(3.0F, -83F, -4.0F, 0F, 0F, -0.35953784F));
        mast.m_171599_("brace_b5",
                CubeListBuilder.m_171558_().m_171514_(52, 215).m_171481_(-0.5F, -16F, -0.5F, 1F, 16F, 1F),
                PartPose.m_171423_(-3.0F, -83F, 4.0F, 0F, 0F, 0.35953784F));
        // Relative to the mast top, the nacelle holds a 1-thick deck plate, a 6 by 6 housing from
        // z -12 to 6, a boom from z -24 to -12, a thin 1-wide, 12-tall plate from z -32 to -24 at
        // the end of the boom, and a 4 by 4 block from z 6 to 9.
        PartDefinition nacelle = base.m_171599_("nacelle",
                CubeListBuilder.m_171558_().m_171514_(0, 55).m_171481_(-4F, -1F, -4F, 8F, 1F, 8F)
                        .m_171514_(0, 18).m_171481_(-3F, -7F, -12F, 6F, 6F, 18F)
                        .m_171514_(32, 55).m_171481_(-1F, -5F, -24F, 2F, 2F, 12F)
                        .m_171514_(0, 64).m_171481_(-0.5F, -12F, -32F, 1F, 12F, 8F)
                        .m_171514_(14, 91).m_171481_(-2.0F, -6.0F, 6.0F, 4F, 4F, 3F),
                PartPose.m_171419_(0F, -112F, 0F));
        // The rotor pivot at y -4, z 10 lines up with the centre of that 4 by 4 block (y -6 to -2)
        // and sits just past its back face at z 9. The hub cube spans z -1 to 1 around the pivot,
        // which places it at z 9 to 11, touching the block, and both blade sets turn about this
        // point.
        PartDefinition rotor = nacelle.m_171599_("rotor",
                CubeListBuilder.m_171558_().m_171514_(28, 103).m_171481_(-2F, -2F, -1F, 4F, 4F, 2F),
                PartPose.m_171419_(0F, -4F, 10F));
        // blades3s has no cubes of its own; it only groups the three blades under one shared pose.
        PartDefinition blades3s = rotor.m_171599_("blades3s",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0F, 0F, 0F));
        // Each blade is a shaft 42 long, from y -43 to -1, plus a tip 6 long, from -49 to -43, so
        // it reaches 49 units from the hub centre; the shaft and the tip take separate texture
        // areas.
        blades3s.m_171599_("blade30",
                CubeListBuilder.m_171558_().m_171514_(8, 104).m_171481_(-1.5F, -43F, -0.5F, 3F, 42F, 1F)
                        .m_171514_(16, 182).m_171481_(-1.5F, -49F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171419_(0F, 0F, 0F));
        // The last pose values step by 2π/3: blade30 at 0, then 2.0943952 (120°) and 4.1887903
        // (240°), which spaces three identical blades evenly around the hub.
        blades3s.m_171599_("blade31",
                CubeListBuilder.m_171558_().m_171514_(16, 104).m_171481_(-1.5F, -43F, -0.5F, 3F, 42F, 1F)
                        .m_171514_(24, 187).m_171481_(-1.5F, -49F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 2.0943952f));
        blades3s.m_171599_("blade32",
                CubeListBuilder.m_171558_().m_171514_(24, 109).m_171481_(-1.5F, -43F, -0.5F, 3F, 42F, 1F)
                        .m_171514_(32, 187).m_171481_(-1.5F, -49F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 4.1887903f));
        // blades5s is an empty grouping part of the same kind, holding the second blade set.
        PartDefinition blades5s = rotor.m_171599_("blades5s",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0F, 0F, 0F));
        // The five-blade shafts are shorter: 34 long, from y -35 to -1, with the tip from -41 to
        // -35, a reach of 41 against 49 for the three-blade set.
        blades5s.m_171599_("blade50",
                CubeListBuilder.m_171558_().m_171514_(8, 147).m_171481_(-1.5F, -35F, -0.5F, 3F, 34F, 1F)
                        .m_171514_(16, 189).m_171481_(-1.5F, -41F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171419_(0F, 0F, 0F));
        // These angles step by 2π/5 (72°): 1.2566371, 2.5132742, 3.7699113 and 5.0265484 for
        // blade51 to blade54, with blade50 at zero.
        blades5s.m_171599_("blade51",
                CubeListBuilder.m_171558_().m_171514_(16, 147).m_171481_(-1.5F, -35F, -0.5F, 3F, 34F, 1F)
                        .m_171514_(24, 194).m_171481_(-1.5F, -41F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 1.2566371f));
        blades5s.m_171599_("blade52",
                CubeListBuilder.m_171558_().m_171514_(24, 152).m_171481_(-1.5F, -35F, -0.5F, 3F, 34F, 1F)
                        .m_171514_(32, 194).m_171481_(-1.5F, -41F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 2.5132742f));
        blades5s.m_171599_("blade53",
                CubeListBuilder.m_171558_().m_171514_(32, 152).m_171481_(-1.5F, -35F, -0.5F, 3F, 34F, 1F)
                        .m_171514_(16, 196).m_171481_(-1.5F, -41F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 3.7699113f));
        blades5s.m_171599_("blade54",
                CubeListBuilder.m_171558_().m_171514_(8, 182).m_171481_(-1.5F, -35F, -0.5F, 3F, 34F, 1F)
                        .m_171514_(24, 201).m_171481_(-1.5F, -41F, -0.5F, 3F, 6F, 1F),
                PartPose.m_171423_(0F, 0F, 0F, 0F, 0F, 5.0265484f));
        // The broken group holds an 11 by 11 slab 2 thick at y -104 to -102, close to the post
        // tops, and a 4-unit cube at x -10 to -6, y -6 to -2, beside the base.
        PartDefinition broken = base.m_171599_("broken",
                CubeListBuilder.m_171558_().m_171514_(0, 42).m_171481_(-5.5F, -104F, -5.5F, 11F, 2F, 11F)
                        .m_171514_(18, 69).m_171481_(-10F, -6F, -2F, 4F, 4F, 4F),
                PartPose.m_171419_(0F, 0F, 0F));
        // A single shaft, 42 long like the three-blade shafts but shifted one unit toward -x,
        // posed at x -8, y -4 with rotations of -π/6 (-30°) and -7π/18 (-70°), which tilts it far
        // from upright next to the base.
        broken.m_171599_("fallen_blade",
                CubeListBuilder.m_171558_().m_171514_(32, 109).m_171481_(-2.5F, -42F, -0.5F, 3F, 42F, 1F),
                PartPose.m_171423_(-8.0F, -4.0F, 0F, 0F, -0.5235988f, -1.2217305f));
        // The two sizes given here, 64 and 256, have to cover every texture origin used above; the
        // brace origins reach v 215, which a height of 64 would not hold.
        return LayerDefinition.m_171565_(meshdefinition, 64, 256);
    }
}
