package com.alvidor.client.limbo;

import com.alvidor.AlviDor;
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

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Static registry of {@link RaceBodyRenderer} instances. Each {@link KenshiRace} — or,
 * for HUMAN, each (race, variant) pair — gets a pre-built renderer constructed once with
 * its model, a texture in {@code assets/alvidor/textures/entity/}, a model height, an
 * armor style and an armor model.
 *
 * <p>{@link #get} returns null when {@link #init} failed or the race is missing.</p>
 */
public final class RaceBodyRenderers {
    /**
     * Plain HashMap with no locking: filled only by init and read afterwards. Keys are the
     * "NAME#variant" strings from key().
     */
    private static final Map<String, RaceBodyRenderer> MAP = new HashMap<>();

    private RaceBodyRenderers() {
    }

    /**
     * Build all renderers. A non-empty {@link #MAP} makes repeated calls a no-op; not
     * safe to call concurrently.
     *
     * <p><b>Failure policy.</b> Catches every {@link Throwable} from texture/model
     * loading and logs at ERROR — but does NOT rethrow.</p>
     */
    public static void init(EntityRendererProvider.Context ctx) {
        // If init fails partway, the renderers built before the failure stay in the map, and later
        // calls return here without retrying.
        if (!MAP.isEmpty()) return;
        try {
        // HUMAN has 4 texture variants — one renderer per (race, variant).
        String[] humanTex = new String[] {
                "textures/entity/human.png",
                "textures/entity/human_female.png",
                "textures/entity/human_scorch.png",
                "textures/entity/human_scorch_female.png",
        };
        // The variant index is the position in humanTex, so wire variants 0..3 pick these textures
        // in this order. Reordering the array changes which texture each variant shows.
        for (int v = 0; v < humanTex.length; v++) {
            // Variants 2 and 3 (scorch) use a model height of 1.7.
            boolean scorchV23 = v >= 2;
            put(ctx, KenshiRace.HUMAN, v, new HumanoidRaceModel(
                    ctx.m_174023_(HumanoidRaceModel.LAYER_LOCATION)), humanTex[v],
                    scorchV23 ? 1.7f : KenshiRace.HUMAN.profile().modelHeight(),
                    RaceBodyRenderer.ArmorStyle.SHEK,
                    new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
        }
        // Non-HUMAN races register only variant 0; any other variant requested for them falls back
        // to this entry in get.
        put(ctx, KenshiRace.SHEK_MALE, new ShekMaleModel(ctx.m_174023_(ShekMaleModel.LAYER_LOCATION)),
                "textures/entity/shek_male.png", RaceBodyRenderer.ArmorStyle.SHEK,
                new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SHEK_FEMALE, new ShekFemaleModel(ctx.m_174023_(ShekFemaleModel.LAYER_LOCATION)),
                "textures/entity/shek_female.png", RaceBodyRenderer.ArmorStyle.SHEK,
                new ShekArmorModel(ctx.m_174023_(ShekArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE, new HiveEntityModel(ctx.m_174023_(HiveEntityModel.LAYER_LOCATION)),
                "textures/entity/hive.png", RaceBodyRenderer.ArmorStyle.HIVE,
                new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SKELETON, new SkeletonKenshiModel(ctx.m_174023_(SkeletonKenshiModel.LAYER_LOCATION)),
                "textures/entity/skeleton_kenshi_1.png", RaceBodyRenderer.ArmorStyle.SKELETON_KENSHI,
                new SkeletonKenshiArmorModel(ctx.m_174023_(SkeletonKenshiArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.SKELETON_MK2, new SkeletonMk2Model(ctx.m_174023_(SkeletonMk2Model.LAYER_LOCATION)),
                "textures/entity/skeleton_mk2.png", RaceBodyRenderer.ArmorStyle.SKELETON_MK2,
                new SkeletonMk2ArmorModel(ctx.m_174023_(SkeletonMk2ArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE_WARRIOR, new HiveWarriorModel(ctx.m_174023_(HiveWarriorModel.LAYER_LOCATION)),
                "textures/entity/hive_warrior.png", RaceBodyRenderer.ArmorStyle.HIVE,
                new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));
        put(ctx, KenshiRace.HIVE_PRINCE, new HivePrinceModel(ctx.m_174023_(HivePrinceModel.LAYER_LOCATION)),
                "textures/entity/hive_prince.png", RaceBodyRenderer.ArmorStyle.HIVE,
                new HiveArmorModel(ctx.m_174023_(HiveArmorModel.LAYER_LOCATION)));
            // Reached only if every put succeeded; any failure skips this log and goes to the
            // catch.
            AlviDor.LOGGER.info("[RaceBodyRenderers] built {} race body renderers: {}",
                    MAP.size(), MAP.keySet());
        } catch (Throwable t) {
            // Don't propagate. Successful init is observable through MAP being non-empty.
            AlviDor.LOGGER.error("[RaceBodyRenderers] init() failed - race model render-swap will not work", t);
        }
    }

    private static void put(EntityRendererProvider.Context ctx, KenshiRace race,
                            net.minecraft.client.model.HumanoidModel<?> model, String texturePath,
                            RaceBodyRenderer.ArmorStyle armorStyle,
                            net.minecraft.client.model.HumanoidModel<?> armorModel) {
        // Variant 0 with the model height taken from the race profile.
        put(ctx, race, 0, model, texturePath, race.profile().modelHeight(), armorStyle, armorModel);
    }

    private static void put(EntityRendererProvider.Context ctx, KenshiRace race, int variant,
                            net.minecraft.client.model.HumanoidModel<?> model, String texturePath,
                            float modelHeight,
                            RaceBodyRenderer.ArmorStyle armorStyle,
                            net.minecraft.client.model.HumanoidModel<?> armorModel) {
        // A second put for the same (race, variant) replaces the earlier renderer.
        MAP.put(key(race, variant), new RaceBodyRenderer(ctx,
                castModel(model),
                new ResourceLocation("alvidor", texturePath),
                modelHeight,
                armorStyle,
                castModel(armorModel)));
    }

    /** Registry key for an (enum + variant) pair. HUMAN uses {@code HUMAN#0..3}; every
     *  other race uses {@code NAME#0}. {@link #get} falls back to {@code NAME#0} when a
     *  specific variant was never registered. */
    private static String key(KenshiRace race, int variant) {
        // Example: (HUMAN, 2) gives "HUMAN#2"; (HIVE, 0) gives "HIVE#0".
        return race.name() + "#" + variant;
    }

    /** Unchecked cast of a model to the player-typed model {@link RaceBodyRenderer}
     *  takes; the generic only matters at compile time. */
    @SuppressWarnings("unchecked")
    private static net.minecraft.client.model.HumanoidModel<net.minecraft.client.player.AbstractClientPlayer> castModel(
            net.minecraft.client.model.HumanoidModel<?> model) {
        return (net.minecraft.client.model.HumanoidModel<net.minecraft.client.player.AbstractClientPlayer>) model;
    }

    /** Renderer for the default (variant 0) display of {@code race}, or {@code null}. */
    public static RaceBodyRenderer get(KenshiRace race) {
        return get(race, 0);
    }

    /**
     * Renderer for a specific (race, variant). Tries {@link #key(KenshiRace, int)} first;
     * if the variant wasn't registered (all non-HUMAN races register only variant 0),
     * falls back to variant 0. Returns {@code null} only if {@link #init} never built the
     * race into {@link #MAP}.
     */
    public static RaceBodyRenderer get(KenshiRace race, int variant) {
        RaceBodyRenderer r = MAP.get(key(race, variant));
        // Example: (SHEK_MALE, 3) misses "SHEK_MALE#3" and returns "SHEK_MALE#0". A negative or
        // out-of-range HUMAN variant also lands on "HUMAN#0". Null only if variant 0 was never
        // built.
        return r != null ? r : MAP.get(key(race, 0));
    }
}
