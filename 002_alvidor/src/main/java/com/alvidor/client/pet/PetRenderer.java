/*
 * Renders pet entities with one fixed texture per renderer, and shifts a pet carried by a player
 * by an amount taken from the owner's race model height. Each nested subclass builds its model
 * from the context's layer, then adds a blood stain layer and its own armor, head or face layers,
 * and then the four shared layers from commonLayers. The render override differs from the parent
 * only when e.m_20202_() is a Player; in every other case the call passes straight through.
 */
package com.alvidor.client.pet;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.client.appearance.FaceLayer;
import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.FactionCloakLayer;
import com.alvidor.client.layer.HiveArmorLayer;
import com.alvidor.client.layer.KenshiStuckArrowLayer;
import com.alvidor.client.layer.KenshiWeaponLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.ShekArmorLayer;
import com.alvidor.client.layer.SkeletonHeadLayer;
import com.alvidor.client.layer.SkeletonKenshiArmorLayer;
import com.alvidor.client.layer.SkeletonMk2ArmorLayer;
import com.alvidor.client.model.FishmanModel;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HivePrinceModel;
import com.alvidor.client.model.HiveWarriorModel;
import com.alvidor.client.model.KenshiHumanoidModel;
import com.alvidor.client.model.ShekFemaleModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.client.renderer.KenshiMobRenderer;
import com.alvidor.pet.PetEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Pet renderer; a pet riding a player is shifted to suit the owner's race model height. */
@OnlyIn(Dist.CLIENT)
public abstract class PetRenderer<M extends KenshiHumanoidModel<PetEntity>> extends KenshiMobRenderer<PetEntity, M> {
    /**
     * Built once in the constructor and returned for every pet this renderer draws, whatever the
     * entity's state.
     */
    private final ResourceLocation texture;

    /**
     * texture is a bare file name: "hive" resolves to alvidor:textures/entity/hive.png.
     */
    protected PetRenderer(EntityRendererProvider.Context ctx, M model, String texture) {
        super(ctx, model, 0.5F);
        // The name is used as given, so a name with characters not allowed in a resource path,
        // such as uppercase letters, fails here when the renderer is built; "hive_prince" becomes
        // alvidor:textures/entity/hive_prince.png.
        this.texture = new ResourceLocation("alvidor", "textures/entity/" + texture + ".png");
    }

    @Override
    public ResourceLocation m_5478_(PetEntity e) { return texture; }

    @Override
    public void m_7392_(PetEntity e, float yaw, float partial, PoseStack ps,
                        MultiBufferSource buf, int light) {
        // Only a Player triggers the shift; any other result, including null, fails the instanceof
        // test and falls through to the plain call at the end.
        if (e.m_20202_() instanceof Player owner) {
            float bb = owner.m_20206_();
            // Race model height scaled by the owner's bounding-box height relative to 1.8.
            double head = KenshiCharacter.raceOf(owner).modelHeight() * (bb / 1.8F);
            // The m_85836_ and m_85849_ calls bracket the shifted super call, so the translation
            // applies to this pet's drawing alone.
            ps.m_85836_();
            // The shift is head minus three quarters of bb. With bb 1.8 and a model height of 2.0,
            // head is 2.0 and y moves by 2.0 - 1.35 = 0.65. With bb 0.9, head halves to 1.0 and
            // the shift is 1.0 - 0.675 = 0.325.
            ps.m_85837_(0.0, head - 0.75 * bb, 0.0);
            super.m_7392_(e, yaw, partial, ps, buf, light);
            ps.m_85849_();
            // Returning here stops the unshifted call below from drawing the pet a second time.
            return;
        }
        super.m_7392_(e, yaw, partial, ps, buf, light);
    }

    /**
     * Each subclass calls this last in its constructor, so these four layers are added after its
     * own, in the order listed here.
     */
    protected final void commonLayers(EntityRendererProvider.Context ctx) {
        m_115326_(new ProstheticLimbLayer<>(this));
        m_115326_(new KenshiWeaponLayer<>(this));
        m_115326_(new FactionCloakLayer<>(this, ctx.m_174027_()));
        m_115326_(new KenshiStuckArrowLayer<>(ctx, this));
    }

    /**
     * The Hive, Prince and Warrior renderers differ only in model and texture name; each adds
     * BloodStainLayer and HiveArmorLayer before the shared layers.
     */
    public static final class Hive extends PetRenderer<HiveEntityModel<PetEntity>> {
        public Hive(EntityRendererProvider.Context ctx) {
            super(ctx, new HiveEntityModel<>(ctx.m_174023_(HiveEntityModel.LAYER_LOCATION)), "hive");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class Prince extends PetRenderer<HivePrinceModel<PetEntity>> {
        public Prince(EntityRendererProvider.Context ctx) {
            super(ctx, new HivePrinceModel<>(ctx.m_174023_(HivePrinceModel.LAYER_LOCATION)), "hive_prince");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class Warrior extends PetRenderer<HiveWarriorModel<PetEntity>> {
        public Warrior(EntityRendererProvider.Context ctx) {
            super(ctx, new HiveWarriorModel<>(ctx.m_174023_(HiveWarriorModel.LAYER_LOCATION)), "hive_warrior");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new HiveArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class SkeletonMk2 extends PetRenderer<SkeletonMk2Model<PetEntity>> {
        public SkeletonMk2(EntityRendererProvider.Context ctx) {
            super(ctx, new SkeletonMk2Model<>(ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION)), "skeleton_mk2");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new SkeletonMk2ArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    /**
     * Soldier pets use SkeletonKenshiArmorLayer, the same armor layer that the Skeleton renderer
     * adds.
     */
    public static final class Soldier extends PetRenderer<SoldierModel<PetEntity>> {
        public Soldier(EntityRendererProvider.Context ctx) {
            super(ctx, new SoldierModel<>(ctx.m_174023_(SoldierModel.LAYER_LOCATION)), "soldier");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new SkeletonKenshiArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class ShekFemale extends PetRenderer<ShekFemaleModel<PetEntity>> {
        public ShekFemale(EntityRendererProvider.Context ctx) {
            super(ctx, new ShekFemaleModel<>(ctx.m_174023_(ShekFemaleModel.LAYER_LOCATION)), "shek_female");
            m_115326_(new BloodStainLayer<>(this));
            // FaceLayer is added before ShekArmorLayer here, while Fishman adds the same pair in
            // the reverse order.
            m_115326_(new FaceLayer<>(this));
            m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class Skeleton extends PetRenderer<SkeletonKenshiModel<PetEntity>> {
        public Skeleton(EntityRendererProvider.Context ctx) {
            super(ctx, new SkeletonKenshiModel<>(ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)),
                    "skeleton_kenshi_1");
            m_115326_(new BloodStainLayer<>(this));
            // The extra SkeletonHeadLayer, added between the blood stain and the armor, gives
            // Skeleton one more layer than the Hive, Prince, Warrior, SkeletonMk2 and Soldier
            // renderers.
            m_115326_(new SkeletonHeadLayer<>(this, ctx.m_174027_()));
            m_115326_(new SkeletonKenshiArmorLayer<>(this, ctx.m_174027_()));
            commonLayers(ctx);
        }
    }

    public static final class Fishman extends PetRenderer<FishmanModel<PetEntity>> {
        public Fishman(EntityRendererProvider.Context ctx) {
            super(ctx, new FishmanModel<>(ctx.m_174023_(FishmanModel.LAYER_LOCATION)), "fishman");
            m_115326_(new BloodStainLayer<>(this));
            m_115326_(new ShekArmorLayer<>(this, ctx.m_174027_()));
            m_115326_(new FaceLayer<>(this));
            commonLayers(ctx);
        }
    }
}
