/*
 * Maps an integer mob variant to the texture and limb ModelPart used for severed limbs lying on
 * the ground. Textures are static constants, while the eight models are built once per instance
 * from an EntityModelSet. texture() and part() switch on the same variant numbers, so a variant's
 * texture and its geometry stay paired. renderBare temporarily overwrites a part's pose and
 * visibility to draw it flat, then puts the old values back.
 */
package com.alvidor.client.renderer;

import com.alvidor.client.model.FishmanModel;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.client.model.ScreamerModel;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.combat.limb.LimbType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared table "mob variant → {texture, limb part}" for severed limbs lying on the ground.
 */
public final class SeveredLimbParts {

    /**
     * Indexed by variants 0 to 2; texture() clamps any other unmatched variant into this range.
     */
    private static final ResourceLocation[] SK = new ResourceLocation[] {
            tex("skeleton_kenshi_1"), tex("skeleton_kenshi_2"), tex("skeleton_kenshi_3") };
    private static final ResourceLocation SMK = tex("skeleton_mk2");
    private static final ResourceLocation HIVE = tex("hive");
    /**
     * Variant 7 pairs the human model with CANNIBAL, so two textures share this geometry.
     */
    private static final ResourceLocation HUMAN = tex("human");
    private static final ResourceLocation SHEK = tex("shek_male");
    private static final ResourceLocation CANNIBAL = tex("cannibal");
    private static final ResourceLocation FISHMAN = tex("fishman");
    private static final ResourceLocation SOLDIER = tex("soldier");
    private static final ResourceLocation SCREAMER = tex("screamer");

    /**
     * Model instances owned by this object; part() returns their own ModelPart fields, which is
     * why renderBare must restore them.
     */
    private final HumanoidModel<?> sk;
    private final HumanoidModel<?> smk;
    private final HumanoidModel<?> hive;
    private final HumanoidModel<?> human;
    private final HumanoidModel<?> shek;
    private final HumanoidModel<?> fishman;
    private final HumanoidModel<?> soldier;
    private final HumanoidModel<?> screamer;

    /**
     * Each model is baked from its own LAYER_LOCATION in the given set, one instance per field.
     */
    public SeveredLimbParts(EntityModelSet models) {
        this.sk = new SkeletonKenshiModel<>(models.m_171103_(SkeletonKenshiModel.LAYER_LOCATION));
        this.smk = new SkeletonMk2Model<>(models.m_171103_(SkeletonMk2Model.LAYER_LOCATION));
        this.hive = new HiveEntityModel<>(models.m_171103_(HiveEntityModel.LAYER_LOCATION));
        this.human = new HumanoidRaceModel<>(models.m_171103_(HumanoidRaceModel.LAYER_LOCATION));
        this.shek = new ShekMaleModel<>(models.m_171103_(ShekMaleModel.LAYER_LOCATION));
        this.fishman = new FishmanModel<>(models.m_171103_(FishmanModel.LAYER_LOCATION));
        this.soldier = new SoldierModel<>(models.m_171103_(SoldierModel.LAYER_LOCATION));
        this.screamer = new ScreamerModel<>(models.m_171103_(ScreamerModel.LAYER_LOCATION));
    }

    private static ResourceLocation tex(String n) {
        return new ResourceLocation("alvidor", "textures/entity/" + n + ".png");
    }

    /**
     * For unmatched variants, the clamp in the default branch gives: -1 returns SK[0], 1 returns
     * SK[1], and 11 returns SK[2].
     */
    public ResourceLocation texture(int variant) {
        return switch (variant) {
            case 3 -> SMK;
            case 4 -> HIVE;
            case 5 -> HUMAN;
            case 6 -> SHEK;
            case 7 -> CANNIBAL; // shares the human model
            case 8 -> FISHMAN;
            case 9 -> SOLDIER;
            case 10 -> SCREAMER;
            default -> SK[Math.max(0, Math.min(2, variant))];
        };
    }

    /** Detached part (arm/leg) according to the limb; null for any other limb type. */
    @Nullable
    public ModelPart part(int variant, LimbType limb) {
        // This mirrors texture(): variants 0 to 2 and every unmatched value share the single sk
        // model, so only their textures differ.
        var m = switch (variant) {
            case 3 -> smk;
            case 4 -> hive;
            case 5, 7 -> human;
            case 6 -> shek;
            case 8 -> fishman;
            case 9 -> soldier;
            case 10 -> screamer;
            default -> sk;
        };
        // Any limb type other than the four arms and legs yields null, and callers must check for
        // it before rendering.
        return switch (limb) {
            case RIGHT_ARM -> m.f_102811_;
            case LEFT_ARM -> m.f_102812_;
            case RIGHT_LEG -> m.f_102813_;
            case LEFT_LEG -> m.f_102814_;
            default -> null;
        };
    }

    /**
     * "Bare" part rendering: rest pose (offsets and Y rotation at 0), rotated by
     * [rx]/[rz] and forced visible. The part's previous pose and visibility are restored
     * afterwards, so other renderers sharing the model are not affected.
     */
    public static void renderBare(ModelPart part, PoseStack ps, VertexConsumer vc, int light,
                                  float rx, float rz) {
        // All six pose values and the visibility flag are saved first, because the part belongs to
        // a model that other code also poses.
        float ox = part.f_104200_, oy = part.f_104201_, oz = part.f_104202_;
        float oxr = part.f_104203_, oyr = part.f_104204_, ozr = part.f_104205_;
        boolean ovis = part.f_104207_;
        part.f_104200_ = 0f; part.f_104201_ = 0f; part.f_104202_ = 0f;
        // Y rotation is always zeroed; only the X and Z rotations are caller-chosen, for example
        // PI/2 on X to lay a limb flat.
        part.f_104203_ = rx; part.f_104204_ = 0f; part.f_104205_ = rz;
        // Forced visible so that a part hidden elsewhere still draws here.
        part.f_104207_ = true;
        part.m_104301_(ps, vc, light, OverlayTexture.f_118083_);
        // Restore everything saved above, leaving the shared model as it was found.
        part.f_104200_ = ox; part.f_104201_ = oy; part.f_104202_ = oz;
        part.f_104203_ = oxr; part.f_104204_ = oyr; part.f_104205_ = ozr;
        part.f_104207_ = ovis;
    }
}
