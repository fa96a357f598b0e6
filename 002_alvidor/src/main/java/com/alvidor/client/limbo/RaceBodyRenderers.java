/*
 * Builds, once per client, a table of race body renderers used when a player's model is swapped to
 * a Kenshi race, keyed by race name and variant, such as "HUMAN#2". init fills the table through
 * the put helpers, then adds hair and face layers to renderers it has just stored. get reads the
 * table back and falls back to variant 0. The table is one static map, written only from init.
 */
package com.alvidor.client.limbo;

import com.alvidor.AlviDor;
import com.alvidor.appearance.Hair;
import com.alvidor.client.model.HiveArmorModel;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HivePrinceModel;
import com.alvidor.client.model.HiveWarriorModel;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.client.model.ShekArmorModel;
import com.alvidor.client.model.ShekFemaleModel;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.client.model.SkeletonKenshiArmorModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2ArmorModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.renderer.RaceBodyRenderer;
import com.alvidor.race.KenshiRace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

/**
 * Builds one {@link RaceBodyRenderer} per Kenshi race (and per variant for humans)
 * for the player render-swap.
 */
public final class RaceBodyRenderers {
    /**
     * Keys are built by key(); nothing here removes entries.
     */
    private static final Map<String, RaceBodyRenderer> MAP = new HashMap<>();

    private RaceBodyRenderers() {}

    /**
     * Build all renderers. Second call is a no-op.
     * Failures are logged rather than thrown; renderers built before the failure stay.
     */
    public static void init(EntityRendererProvider.Context ctx) {
        // The emptiness check is the only guard. A failure before the first put leaves the map
        // empty, so a later call builds again, while a partly filled map makes later calls return
        // at once.
        if (!MAP.isEmpty()) return; // idempotent
        try {
        // Human variants: male, female, scorch male, scorch female
        String[] humanTex = { "textures/entity/human.png", "textures/entity/human_female.png",
                "textures/entity/human_scorch.png", "textures/entity/human_scorch_female.png" };
        // Variants follow the array order: v = 2 and v = 3 use height 1.7, and v = 0 and v = 1 use
        // the human profile's height.
        for (int v = 0; v < humanTex.length; v++) {
            // Scorch variants use a model height of 1.7
            put(ctx, KenshiRace.HUMAN, v, new HumanoidRaceModel(ctx.m_174023_(HumanoidRaceModel.LAYER_LOCATION)),
                    humanTex[v], v >= 2 ? 1.7f : KenshiRace.HUMAN.profile().modelHeight(),
                    RaceBodyRenderer.ArmorStyle.SHEK,
                    new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
            // Hair layer with a default style per variant, then the face layer
            Hair fallback =
                    com.alvidor.appearance.Hair.defaultFor(v);
            // The renderer is read back by the same key put used, so the layers attach to the one
            // just built. The hair layer is added before the face layer, and its fallback style is
            // Hair.defaultFor of the variant index.
            MAP.get(key(KenshiRace.HUMAN, v)).m_115326_(new com.alvidor.client.appearance.HairLayer<>(MAP.get(key(KenshiRace.HUMAN, v)),
                    p -> com.alvidor.client.appearance.HairClient.of(p, fallback), true));
            MAP.get(key(KenshiRace.HUMAN, v)).m_115326_(new com.alvidor.client.appearance.FaceLayer<>(MAP.get(key(KenshiRace.HUMAN, v))));
        }
        // Each renderer gets its own new armor model instance. Humans and both sheks use the SHEK
        // armor style, and the three hive races use HIVE.
        put(ctx, KenshiRace.SHEK_MALE, new ShekMaleModel(ctx.m_174023_(ShekMaleModel.LAYER_LOCATION)),
                "textures/entity/shek_male.png", RaceBodyRenderer.ArmorStyle.SHEK, new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SHEK_FEMALE, new ShekFemaleModel(ctx.m_174023_(ShekFemaleModel.LAYER_LOCATION)),
                "textures/entity/shek_female.png", RaceBodyRenderer.ArmorStyle.SHEK, new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE, new HiveEntityModel(ctx.m_174023_(HiveEntityModel.LAYER_LOCATION)),
                "textures/entity/hive.png", RaceBodyRenderer.ArmorStyle.HIVE, new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SKELETON, new SkeletonKenshiModel(ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)),
                "textures/entity/skeleton_kenshi_1.png", RaceBodyRenderer.ArmorStyle.SKELETON_KENSHI, new SkeletonKenshiArmorModel(ctx.m_174023_(SkeletonKenshiArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SKELETON_MK2, new SkeletonMk2Model(ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION)),
                "textures/entity/skeleton_mk2.png", RaceBodyRenderer.ArmorStyle.SKELETON_MK2, new SkeletonMk2ArmorModel(ctx.m_174023_(SkeletonMk2ArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE_WARRIOR, new HiveWarriorModel(ctx.m_174023_(HiveWarriorModel.LAYER_LOCATION)),
                "textures/entity/hive_warrior.png", RaceBodyRenderer.ArmorStyle.HIVE, new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE_PRINCE, new HivePrinceModel(ctx.m_174023_(HivePrinceModel.LAYER_LOCATION)),
                "textures/entity/hive_prince.png", RaceBodyRenderer.ArmorStyle.HIVE, new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));

        // Face layer for both shek renderers
        for (KenshiRace shek : new KenshiRace[]{ KenshiRace.SHEK_MALE, KenshiRace.SHEK_FEMALE }) {
            // The short put stores sheks as variant 0, so their face layers are looked up under
            // that key.
            MAP.get(key(shek, 0)).m_115326_(new com.alvidor.client.appearance.FaceLayer<>(MAP.get(key(shek, 0))));
        }
            // On success MAP.size() is 11: four human variants plus seven single-variant races.
            AlviDor.LOGGER.info("[RaceBodyRenderers] built {} race body renderers: {}", MAP.size(), MAP.keySet());
        } catch (Throwable t) {
            // Don't crash the client if one model blows up; just leave MAP partially built
            AlviDor.LOGGER.error("[RaceBodyRenderers] init() failed - race model render-swap will not work", t);
        }
    }

    /**
     * Uses variant 0 and the race profile's model height.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(EntityRendererProvider.Context ctx, KenshiRace race,
                            net.minecraft.client.model.HumanoidModel<?> model, String texturePath,
                            com.alvidor.client.renderer.RaceBodyRenderer.ArmorStyle armorStyle,
                            net.minecraft.client.model.HumanoidModel<?> armorModel) {
        put(ctx, race, 0, model, texturePath, race.profile().modelHeight(), armorStyle, armorModel);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(EntityRendererProvider.Context ctx, KenshiRace race, int variant,
                            net.minecraft.client.model.HumanoidModel<?> model, String texturePath,
                            float modelHeight,
                            com.alvidor.client.renderer.RaceBodyRenderer.ArmorStyle armorStyle,
                            net.minecraft.client.model.HumanoidModel<?> armorModel) {
        // A second put with the same key would replace the earlier renderer. Textures resolve
        // under the alvidor namespace, e.g. alvidor:textures/entity/hive.png.
        MAP.put(key(race, variant), new RaceBodyRenderer(
                ctx,
                castModel(model),
                new net.minecraft.resources.ResourceLocation("alvidor", texturePath),
                modelHeight,
                armorStyle,
                castModel(armorModel)
        ));
    }

    /** Registry key: race name + variant. */
    private static String key(KenshiRace race, int variant) { return race.name() + "#" + variant; }

    /**
     * Generic types are erased, so this unchecked cast does no runtime check.
     */
    @SuppressWarnings("unchecked")
    private static net.minecraft.client.model.HumanoidModel<AbstractClientPlayer> castModel(net.minecraft.client.model.HumanoidModel<?> m) {
        return (net.minecraft.client.model.HumanoidModel<AbstractClientPlayer>) m;
    }

    /**
     * Returns null if the race has no renderer, for instance when init has not run or failed
     * before reaching that race.
     */
    public static RaceBodyRenderer get(KenshiRace race) { return get(race, 0); }

    /** Variant renderer, falling back to variant 0. */
    public static RaceBodyRenderer get(KenshiRace race, int variant) {
        // get(SHEK_MALE, 3) misses "SHEK_MALE#3" and returns the "SHEK_MALE#0" renderer, while
        // get(HUMAN, 2) finds "HUMAN#2" directly. If both keys miss, the result is null.
        RaceBodyRenderer r = MAP.get(key(race, variant));
        return r != null ? r : MAP.get(key(race, 0));
    }
}
