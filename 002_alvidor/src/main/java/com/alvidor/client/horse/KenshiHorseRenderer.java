/*
 * Renders horses with a KenshiHorseModel in place of the stock geometry. The constructor builds
 * the model from the given layer, using the "donkey" rig for CHESTED and the "horse" rig for every
 * other layer. The body texture comes from a per-entity function. horse() wires the common case:
 * vanilla variant textures, plus a marking layer and an armor layer with its own model. Before the
 * base transform, the pose is scaled by HorseRiding.modelScale. The static maps link each vanilla
 * colour and marking enum value to its vanilla texture path.
 */
package com.alvidor.client.horse;

import com.alvidor.client.model.RigLibrary;
import com.alvidor.mount.HorseRiding;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Markings;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.item.DyeableHorseArmorItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Лошадиный рендерер: окраска и узор берутся из ванильных текстур,
 * геометрия и анимация - {@link KenshiHorseModel}.
 *
 * На слое {@link #CHESTED} модель строится по ригу "donkey".
 */
public class KenshiHorseRenderer<T extends AbstractHorse> extends MobRenderer<T, KenshiHorseModel<T>> {

    public static final ModelLayerLocation HORSE = RigLibrary.layer("animal_horse");
    public static final ModelLayerLocation CHESTED = RigLibrary.layer("animal_donkey");
    public static final ModelLayerLocation HORSE_ARMOR =
            new ModelLayerLocation(new ResourceLocation("alvidor", "animal_horse"), "armor");

    private final float scale;
    private final Function<T, ResourceLocation> texture;

    public KenshiHorseRenderer(EntityRendererProvider.Context ctx, ModelLayerLocation layer,
                               float scale, Function<T, ResourceLocation> texture) {
        // The last argument is MobRenderer's shadow radius, so these renderers cast no shadow.
        super(ctx, new KenshiHorseModel<>(ctx.m_174023_(layer), layer == CHESTED ? "donkey" : "horse"), 0f);
        this.scale = scale;
        this.texture = texture;
    }

    /** Обычная лошадь: пятна и броня наброшены слоями. */
    public static KenshiHorseRenderer<Horse> horse(EntityRendererProvider.Context ctx) {
        // Stores 1.1f as scale. The body texture is found in VARIANTS by m_28554_(), so a Variant
        // without an entry yields a null texture.
        KenshiHorseRenderer<Horse> r = new KenshiHorseRenderer<>(ctx, HORSE, 1.1f,
                h -> VARIANTS.get(h.m_28554_()));
        r.m_115326_(new MarkingLayer(r));
        // The armor layer gets a separate model instance baked from HORSE_ARMOR, always with the
        // "horse" rig.
        r.m_115326_(new ArmorLayer(r, new KenshiHorseModel<>(ctx.m_174023_(HORSE_ARMOR), "horse")));
        return r;
    }

    @Override
    protected void m_7546_(T horse, PoseStack pose, float partialTick) {
        // Масштаб модели задаёт HorseRiding.
        float s = HorseRiding.modelScale(horse);
        // The scale goes on the pose stack before the base transform runs, so it applies to the
        // body and to every layer drawn after it.
        pose.m_85841_(s, s, s);
        super.m_7546_(horse, pose, partialTick);
    }

    @Override
    protected float m_6441_(T horse) {
        return 0f;
    }

    @Override
    public ResourceLocation m_5478_(T horse) {
        return texture.apply(horse);
    }

    // ---- окраска ванилы ---------------------------------------------------

    private static final Map<Variant, ResourceLocation> VARIANTS = new EnumMap<>(Variant.class);
    /**
     * Any Markings value without an entry here returns null, which MarkingLayer treats as no
     * overlay.
     */
    private static final Map<Markings, ResourceLocation> MARKINGS = new EnumMap<>(Markings.class);

    static {
        VARIANTS.put(Variant.WHITE, vanilla("horse_white"));
        VARIANTS.put(Variant.CREAMY, vanilla("horse_creamy"));
        VARIANTS.put(Variant.CHESTNUT, vanilla("horse_chestnut"));
        VARIANTS.put(Variant.BROWN, vanilla("horse_brown"));
        VARIANTS.put(Variant.BLACK, vanilla("horse_black"));
        VARIANTS.put(Variant.GRAY, vanilla("horse_gray"));
        VARIANTS.put(Variant.DARK_BROWN, vanilla("horse_darkbrown"));

        MARKINGS.put(Markings.WHITE, vanilla("horse_markings_white"));
        MARKINGS.put(Markings.WHITE_FIELD, vanilla("horse_markings_whitefield"));
        MARKINGS.put(Markings.WHITE_DOTS, vanilla("horse_markings_whitedots"));
        MARKINGS.put(Markings.BLACK_DOTS, vanilla("horse_markings_blackdots"));
    }

    public static ResourceLocation vanilla(String name) {
        // The one-argument ResourceLocation takes the default namespace, e.g. "horse_gray" becomes
        // textures/entity/horse/horse_gray.png.
        return new ResourceLocation("textures/entity/horse/" + name + ".png");
    }

    /** Белые чулки и пятна поверх основной текстуры. */
    private static final class MarkingLayer extends RenderLayer<Horse, KenshiHorseModel<Horse>> {
        MarkingLayer(RenderLayerParent<Horse, KenshiHorseModel<Horse>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Horse horse,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float age, float netHeadYaw, float headPitch) {
            ResourceLocation tex = MARKINGS.get(horse.m_30724_());
            // Nothing is drawn when there is no marking texture or when m_20145_() is true.
            if (tex == null || horse.m_20145_()) {
                return;
            }
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(tex));
            // Redraws the parent model, already posed for this frame, with the marking texture at
            // full white, using the same overlay as the body so both tint alike.
            m_117386_().m_7695_(pose, vc, light, LivingOverlay.of(horse), 1f, 1f, 1f, 1f);
        }
    }

    /** Попона: ванильный sprite брони, перерисованный на своей модели слоя. */
    private static final class ArmorLayer extends RenderLayer<Horse, KenshiHorseModel<Horse>> {
        private final KenshiHorseModel<Horse> model;

        ArmorLayer(RenderLayerParent<Horse, KenshiHorseModel<Horse>> parent, KenshiHorseModel<Horse> model) {
            super(parent);
            this.model = model;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Horse horse,
                            float limbSwing, float limbSwingAmount, float partialTick,
                            float age, float netHeadYaw, float headPitch) {
            ItemStack armor = horse.m_30722_();
            if (!(armor.m_41720_() instanceof HorseArmorItem item)) {
                return;
            }
            // The layer's model is a separate instance, so it has to be posed here for this horse,
            // or it would keep a stale pose or the m_233569_ state.
            model.m_6973_(horse, limbSwing, limbSwingAmount, age, netHeadYaw, headPitch);
            float r = 1f, g = 1f, b = 1f;
            if (item instanceof DyeableHorseArmorItem dye) {
                int c = dye.m_41121_(armor);
                // Unpacks 0xRRGGBB into 0..1 channels, e.g. 0xA06540 gives r=160/255≈0.63,
                // g=101/255≈0.40, b=64/255≈0.25; undyed armor stays white.
                r = ((c >> 16) & 0xFF) / 255f;
                g = ((c >> 8) & 0xFF) / 255f;
                b = (c & 0xFF) / 255f;
            }
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(item.m_41367_()));
            // Armor uses the fixed f_118083_ overlay, so unlike the body and markings it never
            // takes the damage tint.
            model.m_7695_(pose, vc, light, OverlayTexture.f_118083_, r, g, b, 1f);
        }
    }

    /** Оверлей как у живых сущностей: красный при уроне или смерти. */
    private static final class LivingOverlay {
        static int of(Horse h) {
            // The u coordinate comes from m_118088_(0f); the v flag is true when either f_20916_
            // or f_20919_ is positive.
            return OverlayTexture.m_118093_(OverlayTexture.m_118088_(0f),
                    OverlayTexture.m_118096_(h.f_20916_ > 0 || h.f_20919_ > 0));
        }
    }
}
