/*
 * Registers this mod's client-side content on the mod event bus: key mappings, player render
 * layers, particle providers, reload listeners, model layer definitions, entity and block-entity
 * renderers, extra baked models and HUD overlays. Forge calls each static handler once for its
 * event during client startup, so the class holds no per-frame state except the lazily built
 * version label. Some handlers depend on each other. Layer definitions registered in
 * onRegisterLayers are baked by the renderer factories, and the bit model ids passed to
 * MachineDrillRenderer are registered as additional models. The overlay lambdas run every frame
 * and read live client state from Minecraft and the limb, KO and config helpers.
 */
package com.alvidor.event;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.client.anim.AnimLibrary;
import com.alvidor.client.gui.ProstheticScreen;
import com.alvidor.client.gui.RecruitEquipScreen;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.PlayerProstheticLimbLayer;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.model.CatapultModel;
import com.alvidor.client.model.CatapultModelHeavy;
import com.alvidor.client.model.CatapultModelMedium;
import com.alvidor.client.model.CatapultModelRam;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HivePrinceModel;
import com.alvidor.client.model.HiveWarriorModel;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.client.model.ScreamerModel;
import com.alvidor.client.model.ShekArmorModel;
import com.alvidor.client.model.ShekFemaleModel;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.model.SkinnyCannibalModel;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.client.particle.SparkParticle;
import com.alvidor.client.renderer.CityMarkerRenderer;
import com.alvidor.client.renderer.MachineDrillRenderer;
import com.alvidor.client.renderer.SlidingDoorRenderer;
import com.alvidor.client.renderer.StandardRenderer;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.CombatParticles;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.inventory.KenshiMenuTypes;
import com.alvidor.weather.KenshiWeather;
import com.alvidor.weather.particle.AmbientMoteParticle;
import com.alvidor.weather.particle.DustParticle;
import com.alvidor.weather.particle.FogParticle;
import com.alvidor.weather.particle.GroundFogParticle;
import com.alvidor.weather.particle.ShrubParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Registers entity renderers on the <b>mod event bus</b> (client-only).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class EntityClientEvents {

    /**
     * The class only carries static event handlers, so the private constructor keeps it from being
     * instantiated.
     */
    private EntityClientEvents() {}

    /**
     * Each key binding must be registered here before it appears in the controls list and can be
     * queried, so a new binding added to KenshiKeyBindings also needs a line in this method.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Squad
        event.register(KenshiKeyBindings.SQUAD_WHEEL);
        event.register(KenshiKeyBindings.SQUAD_MANAGEMENT);
        event.register(KenshiKeyBindings.SQUAD_NEXT);
        // Menu keys
        event.register(KenshiKeyBindings.OPEN_SETTINGS);
        event.register(KenshiKeyBindings.OPEN_SKILLS);
        event.register(KenshiKeyBindings.OPEN_MAP);
        event.register(KenshiKeyBindings.OPEN_AI);
        // Overlays
        event.register(KenshiKeyBindings.TERRITORY_SHOW);
        event.register(KenshiKeyBindings.MINIMAP_ZOOM_IN);
        event.register(KenshiKeyBindings.MINIMAP_ZOOM_OUT);
        event.register(KenshiKeyBindings.CARRY);
    }

    /**
     * Attaches extra render layers to every player renderer Forge exposes, one per player skin
     * model, so the layers apply whichever skin the player uses.
     */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Each skin name yields its own renderer instance, so the layers are created once per skin
        // rather than shared between renderers.
        for (String skin : event.getSkins()) {
            LivingEntityRenderer<AbstractClientPlayer,
                HumanoidModel<AbstractClientPlayer>> renderer = event.getSkin(skin);
            // Both layer objects take the renderer they are attached to, and they are attached in
            // this order: first the prosthetic limb layer, then the blood stain layer.
            renderer.m_115326_(new PlayerProstheticLimbLayer(renderer));
            // Blood stain overlay on the player's body.
            renderer.m_115326_(new BloodStainLayer<>(renderer));
        }
    }

    /**
     * Binds each particle type to a factory that receives the type's sprite set, so the types must
     * already be registered objects when .get() is called here.
     */
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // The combat spark is the only particle type here that comes from the combat package and
        // not from KenshiWeather.
        event.registerSpriteSet(CombatParticles.SPARK.get(), SparkParticle.Provider::new);
        // Weather particles.
        event.registerSpriteSet(KenshiWeather.DUST.get(),           DustParticle.DefaultFactory::new);
        event.registerSpriteSet(KenshiWeather.SHRUB.get(),          ShrubParticle.DefaultFactory::new);
        event.registerSpriteSet(KenshiWeather.FOG.get(),            FogParticle.DefaultFactory::new);
        event.registerSpriteSet(KenshiWeather.GROUND_FOG.get(),     GroundFogParticle.DefaultFactory::new);
        // Ambient atmosphere motes.
        event.registerSpriteSet(KenshiWeather.AMBIENT_DUST.get(),  AmbientMoteParticle.DustFactory::new);
        event.registerSpriteSet(KenshiWeather.AMBIENT_SPORE.get(), AmbientMoteParticle.SporeFactory::new);
        event.registerSpriteSet(KenshiWeather.AMBIENT_HAZE.get(),  AmbientMoteParticle.HazeFactory::new);
    }

    /**
     * Registering these singletons as reload listeners makes them reload their data whenever
     * client resources are reloaded, as well as on the first load.
     */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // AnimLibrary and AttackTraces are each registered through a single shared INSTANCE, so
        // every caller reads the same reloaded data.
        event.registerReloadListener(AnimLibrary.INSTANCE);
        // Combat-trace lookup
        event.registerReloadListener(AttackTraces.INSTANCE);
    }

    /** Client setup: block render layers, menu screens and config saving on shutdown. */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Persist client config + HUD layout on JVM shutdown too.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs both saves on its own named thread when the JVM shuts down, so the
            // client config and the HUD layout are still written if the game exits without another
            // save. KenshiClientConfig is saved first, then HudLayoutConfig.
            KenshiClientConfig.save();
            com.alvidor.client.gui.HudLayoutConfig.save();
        }, "alvidor-config-shutdown-save"));
        // Forge may run client setup handlers off the main thread. enqueueWork defers the
        // render-layer and screen bindings to the main thread, while the shutdown hook above is
        // registered right away.
        event.enqueueWork(() -> {
            // Render layers for the blood decal blocks and dry grass.
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.BLOOD.get(),       RenderType.m_110466_());
            // All four blood colour variants share the same render type, so a new blood block
            // needs the same call to render the same way.
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.BLOOD_BLACK.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.BLOOD_GREEN.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.BLOOD_WHITE.get(), RenderType.m_110466_());
            // Dry grass gets a different render type from the blood blocks.
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.DRY_GRASS.get(),   RenderType.m_110463_());

            // MenuScreens is client-only, so the screens are bound here
            // rather than in the common KenshiMenuTypes registry.
            MenuScreens.m_96206_(KenshiMenuTypes.RECRUIT_EQUIP.get(),
                    (menu, inv, title) -> new RecruitEquipScreen(menu, inv, title));
            // Prosthetic station screen.
            MenuScreens.m_96206_(KenshiMenuTypes.PROSTHETIC.get(),
                    (menu, inv, title) -> new ProstheticScreen(menu, inv, title));
        });
    }

    /** Registers the model layer definitions on the mod event bus. */
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each model class pairs its layer location with a factory that builds the mesh. The
        // renderer factories in onRegisterRenderers bake these same locations through their
        // context, so every model they bake needs its definition registered here.
        event.registerLayerDefinition(CatapultModel.LAYER, CatapultModel::createLayer);
        event.registerLayerDefinition(CatapultModelMedium.LAYER, CatapultModelMedium::createLayer);
        event.registerLayerDefinition(CatapultModelHeavy.LAYER, CatapultModelHeavy::createLayer);
        event.registerLayerDefinition(CatapultModelRam.LAYER, CatapultModelRam::createLayer);
        // Shek models
        event.registerLayerDefinition(ShekMaleModel.LAYER_LOCATION, ShekMaleModel::createBodyLayer);
        event.registerLayerDefinition(ShekFemaleModel.LAYER_LOCATION, ShekFemaleModel::createBodyLayer);
        // Shek armour overlay.
        event.registerLayerDefinition(ShekArmorModel.LAYER_LOCATION, ShekArmorModel::createBodyLayer);
        // Generic humanoid race model.
        event.registerLayerDefinition(HumanoidRaceModel.LAYER_LOCATION,
                HumanoidRaceModel::createBodyLayer);
        // Skinny cannibal model.
        event.registerLayerDefinition(SkinnyCannibalModel.LAYER_LOCATION,
                SkinnyCannibalModel::createBodyLayer);
        // Skeleton Kenshi model.
        event.registerLayerDefinition(SkeletonKenshiModel.LAYER_LOCATION,
                SkeletonKenshiModel::createBodyLayer);
        // Skeleton MK2 model.
        event.registerLayerDefinition(SkeletonMk2Model.LAYER_LOCATION,
                SkeletonMk2Model::createBodyLayer);
        // Screamer model.
        event.registerLayerDefinition(ScreamerModel.LAYER_LOCATION,
                ScreamerModel::createBodyLayer);
        // Soldier model.
        event.registerLayerDefinition(SoldierModel.LAYER_LOCATION,
                SoldierModel::createBodyLayer);
        // Hive body models.
        event.registerLayerDefinition(HiveEntityModel.LAYER_LOCATION,
                HiveEntityModel::createBodyLayer);
        // The hive warrior and prince models are registered alongside the base hive model, and
        // each uses its own createBodyLayer.
        event.registerLayerDefinition(HiveWarriorModel.LAYER_LOCATION,
                HiveWarriorModel::createBodyLayer);
        event.registerLayerDefinition(HivePrinceModel.LAYER_LOCATION,
                HivePrinceModel::createBodyLayer);
        // Armour and cloak overlays
        event.registerLayerDefinition(com.alvidor.client.model.SkeletonKenshiArmorModel.LAYER_LOCATION,
                com.alvidor.client.model.SkeletonKenshiArmorModel::createBodyLayer);
        event.registerLayerDefinition(com.alvidor.client.model.FactionCloakModel.LAYER_LOCATION,
                com.alvidor.client.model.FactionCloakModel::createBodyLayer);
        event.registerLayerDefinition(com.alvidor.client.model.SkeletonMk2ArmorModel.LAYER_LOCATION,
                com.alvidor.client.model.SkeletonMk2ArmorModel::createBodyLayer);
        event.registerLayerDefinition(com.alvidor.client.model.HiveArmorModel.LAYER_LOCATION,
                com.alvidor.client.model.HiveArmorModel::createBodyLayer);
        // Fishman model.
        event.registerLayerDefinition(com.alvidor.client.model.FishmanModel.LAYER_LOCATION,
                com.alvidor.client.model.FishmanModel::createBodyLayer);
    }

    /**
     * Texture locations used by the humanoid and catapult renderer factories. The human set
     * supplies a base, a female, a scorch and a scorch-female texture, and both HUMAN and
     * RECRUIT_HUMAN pass all four.
     */
    private static final ResourceLocation HUMAN_TEX      = new ResourceLocation("alvidor", "textures/entity/human.png");
    private static final ResourceLocation HUMAN_SCORCH_TEX = new ResourceLocation("alvidor", "textures/entity/human_scorch.png");
    private static final ResourceLocation HUMAN_SCORCH_FEMALE_TEX = new ResourceLocation("alvidor", "textures/entity/human_scorch_female.png");
    private static final ResourceLocation HUMAN_FEMALE_TEX = new ResourceLocation("alvidor", "textures/entity/human_female.png");
    private static final ResourceLocation CANNIBAL_TEX   = new ResourceLocation("alvidor", "textures/entity/cannibal.png");
    private static final ResourceLocation FISHMAN_TEX    = new ResourceLocation("alvidor", "textures/entity/fishman.png");
    /**
     * The light, heavy and ram catapults all use this texture, and only the medium catapult has
     * its own.
     */
    private static final ResourceLocation CATAPULT_TEX        = new ResourceLocation("alvidor", "textures/entity/catapult.png");
    private static final ResourceLocation CATAPULT_MEDIUM_TEX = new ResourceLocation("alvidor", "textures/entity/catapult_medium.png");
    // Built once on first use; the label is read every frame.
    private static String versionLabel;

    /**
     * Each registration maps an entity or block-entity type to a factory that receives a renderer
     * context and builds the renderer. Forge may call a factory again whenever renderers are
     * rebuilt, so any side effect inside a factory repeats on each rebuild.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Block-entity renderers
        event.registerBlockEntityRenderer(KenshiBlockEntities.STANDARD.get(), StandardRenderer::new);

        // Entity renderers
        // Shek renderers — init shared RaceBodyRenderers on first registration.
        event.registerEntityRenderer(KenshiEntities.SHEK_MALE.get(), ctx -> {
            // Only this factory calls RaceBodyRenderers.init, so the init runs each time the shek
            // male renderer is built, and not when any other factory in this method runs.
            RaceBodyRenderers.init(ctx);
            return new com.alvidor.client.renderer.ShekMaleRenderer(ctx);
        });
        // The shek female renderer is bound by a plain constructor reference and does not call
        // RaceBodyRenderers.init itself.
        event.registerEntityRenderer(KenshiEntities.SHEK_FEMALE.get(), com.alvidor.client.renderer.ShekFemaleRenderer::new);
        // The human renderer gets all four human textures, while the cannibal registration below
        // passes just one texture to the same renderer class.
        event.registerEntityRenderer(KenshiEntities.HUMAN.get(),
            ctx -> new com.alvidor.client.renderer.HumanoidRaceRenderer<>(
                    ctx, HUMAN_TEX, HUMAN_FEMALE_TEX, HUMAN_SCORCH_TEX, HUMAN_SCORCH_FEMALE_TEX));
        // Hostile race renderers
        event.registerEntityRenderer(KenshiEntities.CANNIBAL.get(),
            ctx -> new com.alvidor.client.renderer.HumanoidRaceRenderer<>(ctx, CANNIBAL_TEX));
        // Skinny cannibals and cannibal skavs share SkinnyCannibalRenderer, each through a new
        // instance per factory call.
        event.registerEntityRenderer(KenshiEntities.SKINNY_CANNIBAL.get(),
            ctx -> new com.alvidor.client.renderer.SkinnyCannibalRenderer<>(ctx));
        // Fishman renders with its own body model (FishmanModel).
        event.registerEntityRenderer(KenshiEntities.FISHMAN.get(),
            ctx -> new com.alvidor.client.renderer.HumanoidRaceRenderer<>(ctx,
                    new com.alvidor.client.model.FishmanModel(
                            ctx.m_174023_(com.alvidor.client.model.FishmanModel.LAYER_LOCATION)),
                    FISHMAN_TEX));
        // The skav reuses the skinny cannibal renderer rather than a class of its own.
        event.registerEntityRenderer(KenshiEntities.CANNIBAL_SKAV.get(),
            ctx -> new com.alvidor.client.renderer.SkinnyCannibalRenderer<>(ctx));
        // Deadhive renderers
        event.registerEntityRenderer(KenshiEntities.DEADHIVE.get(),
                com.alvidor.client.renderer.DeadhiveRenderer::new);
        // Deadhive and southern hive variants each have their own renderer class for the base,
        // warrior and prince forms.
        event.registerEntityRenderer(KenshiEntities.DEADHIVE_WARRIOR.get(),
                com.alvidor.client.renderer.DeadhiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.DEADHIVE_PRINCE.get(),
                com.alvidor.client.renderer.DeadhivePrinceRenderer::new);
        // Southern hive renderers
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE.get(),
                com.alvidor.client.renderer.SouthernHiveRenderer::new);
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE_WARRIOR.get(),
                com.alvidor.client.renderer.SouthernHiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE_PRINCE.get(),
                com.alvidor.client.renderer.SouthernHivePrinceRenderer::new);
        // Skeleton Kenshi
        event.registerEntityRenderer(KenshiEntities.SKELETON_KENSHI.get(),
            com.alvidor.client.renderer.SkeletonKenshiRenderer::new);
        // Madness uses the skeleton renderer.
        event.registerEntityRenderer(KenshiEntities.MADNESS.get(),
            com.alvidor.client.renderer.SkeletonKenshiRenderer::new);
        // P4 unit uses the skeleton renderer.
        event.registerEntityRenderer(KenshiEntities.P4_UNIT.get(),
            ctx -> castRenderer(new com.alvidor.client.renderer.SkeletonKenshiRenderer(ctx)));

        // Like P4_UNIT, this entity goes through castRenderer because the renderer instance is not
        // typed for this entity type.
        event.registerEntityRenderer(KenshiEntities.M3098.get(),
            ctx -> castRenderer(new com.alvidor.client.renderer.SkeletonKenshiRenderer(ctx)));

        // Skeleton MK2
        event.registerEntityRenderer(KenshiEntities.SKELETON_MK2.get(),
            com.alvidor.client.renderer.SkeletonMk2Renderer::new);
        // Screamer
        event.registerEntityRenderer(KenshiEntities.SCREAMER.get(),
            com.alvidor.client.renderer.ScreamerRenderer::new);
        // Soldier
        event.registerEntityRenderer(KenshiEntities.SOLDIER.get(),
            com.alvidor.client.renderer.SoldierRenderer::new);
        // Hive
        event.registerEntityRenderer(KenshiEntities.HIVE.get(),
                com.alvidor.client.renderer.HiveEntityRenderer::new);

        // Cavalry
        event.registerEntityRenderer(KenshiEntities.CAVALRY.get(),
            com.alvidor.client.renderer.CavalryRenderer::new);
        // Crossbow cavalry
        event.registerEntityRenderer(KenshiEntities.CROSSBOW_CAVALRY.get(),
            com.alvidor.client.renderer.CavalryRenderer::new);
        // Severed limb
        event.registerEntityRenderer(KenshiEntities.SEVERED_LIMB.get(),
            com.alvidor.client.renderer.SeveredLimbRenderer::new);
        // The death ray, dust storm, gas cloud and raid march entities each get their own renderer
        // class by constructor reference.
        event.registerEntityRenderer(KenshiEntities.DEATH_RAY.get(),
            com.alvidor.client.renderer.DeathRayRenderer::new);
        event.registerEntityRenderer(KenshiEntities.DUST_STORM.get(),
            com.alvidor.client.renderer.DustStormRenderer::new);
        event.registerEntityRenderer(KenshiEntities.GAS_CLOUD.get(),
            com.alvidor.client.renderer.GasCloudRenderer::new);
        event.registerEntityRenderer(KenshiEntities.RAID_MARCH.get(),
            com.alvidor.client.renderer.RaidMarchRenderer::new);
        // Thrown limb projectile.
        event.registerEntityRenderer(KenshiEntities.THROWN_LIMB.get(),
            com.alvidor.client.renderer.ThrownLimbRenderer::new);
        // Thrown weapon projectile.
        event.registerEntityRenderer(KenshiEntities.THROWN_WEAPON.get(),
            com.alvidor.client.renderer.ThrownWeaponRenderer::new);

        // Dialog test NPC
        event.registerEntityRenderer(KenshiEntities.DIALOG_TEST_NPC.get(),
            com.alvidor.client.renderer.DialogTestNpcRenderer::new);

        // Recruits reuse the renderer of their race.
        event.registerEntityRenderer(KenshiEntities.RECRUIT_SK.get(),
                ctx -> castRenderer(new com.alvidor.client.renderer.SkeletonKenshiRenderer(ctx)));
        // Every recruit except the human one is wrapped in castRenderer, because the race renderer
        // it reuses is typed for the race's own entity class and not for the recruit type.
        event.registerEntityRenderer(KenshiEntities.RECRUIT_SMK.get(),
                ctx -> castRenderer(new com.alvidor.client.renderer.SkeletonMk2Renderer(ctx)));
        event.registerEntityRenderer(KenshiEntities.RECRUIT_HIVE.get(),
                ctx -> castRenderer(new com.alvidor.client.renderer.HiveEntityRenderer(ctx)));
        // The human recruit builds the generic HumanoidRaceRenderer with the same four textures as
        // HUMAN, so it needs no cast.
        event.registerEntityRenderer(KenshiEntities.RECRUIT_HUMAN.get(),
                ctx -> new com.alvidor.client.renderer.HumanoidRaceRenderer<>(
                        ctx, HUMAN_TEX, HUMAN_FEMALE_TEX, HUMAN_SCORCH_TEX, HUMAN_SCORCH_FEMALE_TEX));
        event.registerEntityRenderer(KenshiEntities.RECRUIT_SHEK_MALE.get(),
                ctx -> castRenderer(new com.alvidor.client.renderer.ShekMaleRenderer(ctx)));
        event.registerEntityRenderer(KenshiEntities.RECRUIT_SHEK_FEMALE.get(),
                ctx -> castRenderer(new com.alvidor.client.renderer.ShekFemaleRenderer(ctx)));

        // Hive warrior and prince renderers
        event.registerEntityRenderer(KenshiEntities.HIVE_WARRIOR.get(),
                com.alvidor.client.renderer.HiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.HIVE_PRINCE.get(),
                com.alvidor.client.renderer.HivePrinceRenderer::new);

        // Block-entity renderers are registered by type as well. The city marker and the doors use
        // renderers from the imported renderer package.
        event.registerBlockEntityRenderer(KenshiBlockEntities.CITY_MARKER.get(),
            CityMarkerRenderer::new);

        // One renderer class serves all three door types.
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_DOOR.get(),
                SlidingDoorRenderer::new);
        // The barn and wide doors reuse SlidingDoorRenderer, so a change to that class affects all
        // three door block entities.
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_BARN_DOOR.get(),
                SlidingDoorRenderer::new);
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_WIDE_DOOR.get(),
                SlidingDoorRenderer::new);

        // The peeler and the ballista turret each have a dedicated block-entity renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.PEELER.get(),
                com.alvidor.client.renderer.PeelerRenderer::new);
        event.registerBlockEntityRenderer(KenshiBlockEntities.BALLISTA_TURRET.get(),
                com.alvidor.client.renderer.BallistaTurretRenderer::new);
        // Ore drill / quarry render their bit meshes.
        event.registerBlockEntityRenderer(KenshiBlockEntities.ORE_DRILL.get(),
                ctx -> new MachineDrillRenderer(ctx, ORE_DRILL_BIT_MODEL));
        // Both drill block entities share MachineDrillRenderer and differ only in the bit model id
        // passed in. Each id is registered in onRegisterAdditionalModels so the model gets baked.
        event.registerBlockEntityRenderer(KenshiBlockEntities.QUARRY.get(),
                ctx -> new MachineDrillRenderer(ctx, QUARRY_BIT_MODEL));
        // The ballista bolt is an entity, registered here next to the turret block entity that
        // fires it.
        event.registerEntityRenderer(KenshiEntities.BALLISTA_BOLT.get(),
                com.alvidor.client.renderer.BallistaBoltRenderer::new);

        // Catapult renderers
        event.registerEntityRenderer(KenshiEntities.CATAPULT.get(),
                ctx -> new com.alvidor.client.renderer.CatapultRenderer<>(
                        ctx,
                        new CatapultModel(ctx.m_174023_(CatapultModel.LAYER)),
                        CATAPULT_TEX,
                        -45f, 0f, 3, 45
                ));
        // The medium catapult is built through the pitchTracking factory method instead of the
        // constructor and takes a different argument list from the other three variants.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_MEDIUM.get(),
                ctx -> com.alvidor.client.renderer.CatapultRenderer.pitchTracking(
                        ctx,
                        new com.alvidor.client.model.CatapultModelMedium(
                                ctx.m_174023_(com.alvidor.client.model.CatapultModelMedium.LAYER)),
                        CATAPULT_MEDIUM_TEX,
                        2, 12, 332.8F));
        // The heavy catapult passes two more float arguments than the light catapult and the ram.
        // The numbers are handed to CatapultRenderer as they are.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_HEAVY.get(),
                ctx -> new com.alvidor.client.renderer.CatapultRenderer<>(
                        ctx,
                        new com.alvidor.client.model.CatapultModelHeavy(
                                ctx.m_174023_(com.alvidor.client.model.CatapultModelHeavy.LAYER)),
                        CATAPULT_TEX,
                        0f, 140f, 10, 90, -35f, 90f));
        // The ram reuses CatapultRenderer and the shared catapult texture, with its own model and
        // numeric arguments.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_RAM.get(),
                ctx -> new com.alvidor.client.renderer.CatapultRenderer<>(
                        ctx,
                        new com.alvidor.client.model.CatapultModelRam(
                                ctx.m_174023_(com.alvidor.client.model.CatapultModelRam.LAYER)),
                        CATAPULT_TEX,
                        -18f, 6f, 4, 20));
        // Catapult stone uses vanilla ThrownItemRenderer
        event.registerEntityRenderer(KenshiEntities.CATAPULT_STONE.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(ctx));
    }

    /**
     * Unchecked cast of a concrete renderer to the {@code EntityRenderer<T>} the
     * registration lambda must return.
     * @return unchecked renderer cast
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends net.minecraft.world.entity.Entity>
            net.minecraft.client.renderer.entity.EntityRenderer<T> castRenderer(Object r) {
        // The cast goes through the raw EntityRenderer type, so nothing checks that the renderer
        // can handle the registered entity type. A mismatch only shows up later, as a
        // ClassCastException when the renderer is used.
        return (net.minecraft.client.renderer.entity.EntityRenderer) r;
    }

    /** {@code AlviDor Beta x.y.z} — derived from the mod's own Forge version. */
    private static String versionLabel() {
        // The label is built lazily the first time it is drawn, then reused. If the mod container
        // is not found, the version is empty and the label is just "AlviDor Beta", with no
        // trailing space. Otherwise it reads "AlviDor Beta x.y.z".
        if (versionLabel == null) {
            // The version comes from the loaded mod container with id "alvidor". If no such
            // container exists, the empty-string fallback applies.
            String v = net.minecraftforge.fml.ModList.get()
                    .getModContainerById("alvidor")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("");
            versionLabel = "AlviDor Beta" + (v.isEmpty() ? "" : " " + v);
        }
        return versionLabel;
    }

    /** Wraps an overlay in the frame profiler under its registry id. */
    private static void overlay(RegisterGuiOverlaysEvent event, String id,
                                net.minecraftforge.client.gui.overlay.IGuiOverlay o) {
        // Every overlay goes through this helper, so each one is wrapped by FrameProfiler.gui
        // under its id and registered above all overlays registered before it. The call order in
        // onRegisterOverlays therefore sets the stacking order: the blood tint and the crosshair
        // hints are registered last.
        event.registerAboveAll(id, com.alvidor.client.diag.FrameProfiler.gui(id, o));
    }

    /**
     * Most panels are wrapped by HudScale and then HudPos under a position key. The
     * player_limb_screen and stealth_screen overlays skip HudPos, while perf_hud, blood_critical
     * and the three crosshair hints use neither wrapper and draw in raw screen coordinates w and
     * h.
     */
    @SubscribeEvent
    public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
        // Player limb HUD; drawn when enabled in the config or while editing the HUD layout.
        overlay(event, "player_limb_hud", com.alvidor.client.gui.HudPos.wrap("player_limb_hud",
                com.alvidor.client.gui.HudScale.wrap((gui, g, pt, w, h) -> {
            // Each toggled panel follows the same rule: it draws when its config flag is on or
            // while HudEditContext is active. This way a disabled panel still shows up to be
            // placed during layout editing.
            if (com.alvidor.config.KenshiClientConfig.hudPlayerLimb
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.PlayerLimbHud.render(gui, g, pt, w, h);
            }
        })));
        // This overlay uses the same hudPlayerLimb flag as the positioned limb HUD but calls
        // renderScreen, and it is only scaled, not positioned.
        overlay(event, "player_limb_screen", com.alvidor.client.gui.HudScale.wrap(
                (gui, g, pt, w, h) -> {
            if (com.alvidor.config.KenshiClientConfig.hudPlayerLimb
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.PlayerLimbHud.renderScreen(gui, g, pt, w, h);
            }
        }));
        // Stamina bar.
        overlay(event, "stamina_hud", com.alvidor.client.gui.HudPos.wrap("stamina_hud",
                com.alvidor.client.gui.HudScale.wrap(
                (gui, g, pt, w, h) -> com.alvidor.client.gui.StaminaHud.render(g, w, h))));
        // The skill-XP panel, minimap and wanted level share the "minimap_stack" position handle.
        overlay(event, "skill_xp_hud", com.alvidor.client.gui.HudPos.wrap("minimap_stack",
                com.alvidor.client.gui.HudScale.wrap((gui, g, pt, w, h) -> {
            // The skill-XP, minimap and wanted overlays all pass "minimap_stack" to HudPos.wrap,
            // so moving that one handle moves all three. Each still has its own config flag.
            if (com.alvidor.config.KenshiClientConfig.hudSkillXp
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.SkillXpHud.render(gui, g, pt, w, h);
            }
        })));
        // Mini-map HUD.
        overlay(event, "mini_map_hud", com.alvidor.client.gui.HudPos.wrap("minimap_stack",
                com.alvidor.client.gui.HudScale.wrap((gui, g, pt, w, h) -> {
            // The minimap draws only when hudMinimap is set, or during layout editing.
            if (com.alvidor.config.KenshiClientConfig.hudMinimap
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.MiniMapHud.render(gui, g, pt, w, h);
            }
        })));
        // Wanted level next to the minimap panel.
        overlay(event, "wanted_hud", com.alvidor.client.gui.HudPos.wrap("minimap_stack",
                com.alvidor.client.gui.HudScale.wrap((gui, g, pt, w, h) -> {
            // The wanted level is gated by hudWanted, or by layout editing.
            if (com.alvidor.config.KenshiClientConfig.hudWanted
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.WantedHud.render(gui, g, pt, w, h);
            }
        })));
        // NPC info popup for the aimed NPC.
        overlay(event, "npc_info_hud", com.alvidor.client.gui.HudPos.wrap("npc_info_hud",
                com.alvidor.client.gui.HudScale.wrap(
                (gui, g, pt, w, h) -> {
            // The NPC info popup is gated by hudNpcInfo, or by layout editing.
            if (com.alvidor.config.KenshiClientConfig.hudNpcInfo
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.NpcInfoHud.render(gui, g, pt, w, h);
            }
        })));
        // Frame-time overlay
        overlay(event, "perf_hud",
                com.alvidor.client.gui.PerfHud::render);
        // Squad health HUD panel.
        overlay(event, "squad_hud", com.alvidor.client.gui.HudPos.wrap("squad_hud",
                com.alvidor.client.gui.HudScale.wrap(
                        com.alvidor.client.gui.SquadHudRenderer::render)));
        // Lockpicking HUD.
        overlay(event, "lockpick_hud", com.alvidor.client.gui.HudPos.wrap("lockpick_hud",
                com.alvidor.client.gui.HudScale.wrap(
                        com.alvidor.client.gui.LockpickHud::render)));
        // Stealth: full-screen view and the positioned eye indicator.
        overlay(event, "stealth_screen",
                com.alvidor.client.gui.HudScale.wrap(
                        com.alvidor.client.gui.StealthEyeHud::renderScreen));
        // The stealth eye is positioned under its own key, while the full-screen stealth view
        // above is only scaled. Neither has a config gate here.
        overlay(event, "stealth_eye", com.alvidor.client.gui.HudPos.wrap("stealth_eye",
                com.alvidor.client.gui.HudScale.wrap(
                        com.alvidor.client.gui.StealthEyeHud::renderEye)));
        // Biome/region title.
        overlay(event, "biome_title", com.alvidor.client.gui.HudPos.wrap("biome_title",
                com.alvidor.client.gui.HudScale.wrap(
                (gui, g, pt, w, h) -> {
            // The biome title draws when hudBiomeTitle is set, or during layout editing.
            if (com.alvidor.config.KenshiClientConfig.hudBiomeTitle
                    || com.alvidor.client.gui.HudEditContext.active()) {
                com.alvidor.client.gui.BiomeTitleHud.render(gui, g, pt, w, h);
            }
        })));
        // City claim indicator — always on.
        overlay(event, "city_claim",
                com.alvidor.client.gui.HudPos.wrap("city_claim",
                        com.alvidor.client.gui.HudScale.wrap(
                        (gui, g, pt, w, h) -> com.alvidor.client.gui.CityClaimHud.render(g, w))));
        // Version info, anchored near the bottom-left.
        overlay(event, "version_info", com.alvidor.client.gui.HudPos.wrap("version_info",
                com.alvidor.client.gui.HudScale.wrap(
                (gui, graphics, partialTick, w, h) -> {
            // The lambda runs every frame, so it reads the client instance each time and keeps no
            // state besides the cached version label.
            Minecraft mc = Minecraft.m_91087_();
            // Hidden along with the rest of the GUI, unless the HUD layout is being edited.
            if (mc.f_91066_.f_92063_ && !com.alvidor.client.gui.HudEditContext.active()) return;
            // Both lines are drawn in one colour with the shadow flag set.
            int color = 0xFF888888;
            // Two lines, bottom-anchored.
            int vy = h - 18;
            // The first line sits 18 pixels above the bottom edge. For h = 240, vy = 222 and the
            // second line is drawn at 232.
            graphics.m_280056_(mc.f_91062_, versionLabel(), 2, vy, color, true);
            graphics.m_280056_(mc.f_91062_, "by Dunewalker and Saltreed", 2, vy + 10, color, true);
            // The reported rectangle is fixed at 130 by 20 from the text origin and is not
            // measured from the strings, so longer text can run outside the area HudPos knows
            // about.
            com.alvidor.client.gui.HudPos.reportRect("version_info",
                    2, vy, 130, 20);
        })));

        // Blood-critical overlay: screen tint when blood < 30%.
        overlay(event, "blood_critical", (gui, graphics, partialTick, w, h) -> {
            // Skips when there is no local player. The blood values come from the limb data the
            // limb HUD last cached, not from a fresh lookup.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) return;
            com.alvidor.combat.limb.LimbHealthData limbs =
                    com.alvidor.client.gui.PlayerLimbHud.getLastLimbs();
            // The limb HUD may not have data yet, in which case no tint is drawn.
            if (limbs == null) return;
            // Math.max keeps the divisor at 1 or more, so a max blood of 0 does not divide by
            // zero. Example: blood 20 of 100 gives 0.2, which is below 0.3, so the tint draws,
            // while 30 of 100 gives exactly 0.3 and returns early.
            float bloodPct = limbs.getBlood() / Math.max(1f, limbs.getMaxBlood());
            if (bloodPct >= 0.3f)
                return;
            // A full-screen fill is drawn first, then two gradients: one fading from the top edge
            // over the upper third, and one fading into the bottom edge over the lower third.
            graphics.m_280509_(0, 0, w, h, 0x8C_D0D0D0);
            // For h = 240 the top gradient spans y 0 to 80 and the bottom one spans 160 to 240.
            // The integer division h * 2 / 3 rounds down.
            graphics.m_280024_(0, 0, w, h / 3, 0xA6_000000, 0);
            graphics.m_280024_(0, h * 2 / 3, w, h, 0, 0xA6_000000);
        });

        // Talk hint: shown when the crosshair is on an IDialogable NPC within
        // talk range, no screen is open, and the player is not KO'd.
        // Small centered text below the crosshair.
        overlay(event, "dialog_hint", (gui, graphics, partialTick, w, h) -> {
            // The keybind-hints setting turns this hint off, and the control hint below too, but
            // not the KO hint.
            if (!com.alvidor.config.KenshiClientConfig.showKeybindHints) return;
            Minecraft mc = Minecraft.m_91087_();
            // The hint is hidden while any screen is open, since f_91080_ must be null for it to
            // draw.
            if (mc.f_91074_ == null || mc.f_91080_ != null) return;   // no screen open
            java.util.UUID pid = mc.f_91074_.m_20148_();
            // Down, crawling and playing-dead states are each checked by the player's UUID, and
            // any one of them hides the talk hint.
            if (com.alvidor.client.ClientKoPoseTracker.isDown(pid)
                    || com.alvidor.client.ClientKoPoseTracker.isCrawl(pid)
                    || com.alvidor.client.ClientKoPoseTracker.isPlayingDead(pid)) return;
            // The hit result must be an entity that implements IDialogable and is also a
            // LivingEntity. The second pattern binds le for the range and policy checks.
            net.minecraft.world.phys.HitResult hr = mc.f_91077_;
            if (hr instanceof net.minecraft.world.phys.EntityHitResult ehr
                    && ehr.m_82443_() instanceof com.alvidor.dialog.IDialogable
                    && ehr.m_82443_() instanceof net.minecraft.world.entity.LivingEntity le) {
                // Targets beyond 3.5 are skipped before the TalkPolicy check runs.
                if (mc.f_91074_.m_20270_(le) > 3.5) return;
                if (!com.alvidor.entity.npc.TalkPolicy.canTalk(le, mc.f_91074_))
                    return;
                // The text is looked up by translation key each frame, so the lang files decide
                // the wording and its width.
                String hint = net.minecraft.client.resources.language.I18n
                        .m_118938_("alvidor.hud.talk_hint");
                // The width is measured from the translated string so the hint stays centred
                // horizontally. For w = 320 and tw = 60, cx = 130.
                int tw = mc.f_91062_.m_92895_(hint);
                int cx = w / 2 - tw / 2;
                int cy = h / 2 + 14;
                // The background box pads the text by 4 pixels left and right, and runs from 2
                // pixels above the text top to 9 + 2 below it.
                graphics.m_280509_(cx - 4, cy - 2, cx + tw + 4, cy + 9 + 2, 0xB0000000);
                graphics.m_280056_(mc.f_91062_, hint, cx, cy, 0xFFFFD070, false);
            }
        });

        // KO hint: label plus colour-coded chance when the crosshair is on a
        // Kenshi mob or a player and no screen is open.
        overlay(event, "ko_hint", (gui, graphics, partialTick, w, h) -> {
            // Like the talk hint, the KO hint needs a player and no open screen. It ignores the
            // keybind-hints setting.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null || mc.f_91080_ != null) return;
            net.minecraft.world.phys.HitResult hr = mc.f_91077_;
            // Block hits and misses end here, so the code below only runs for entity targets.
            if (!(hr instanceof net.minecraft.world.phys.EntityHitResult ehr)) return;
            String pct = null;
            // KenshiMobBase targets and players each go to their own koHint overload. Any other
            // entity leaves pct null.
            if (ehr.m_82443_() instanceof com.alvidor.entity.KenshiMobBase km)
                pct = com.alvidor.client.gui.NpcInfoHud.koHint(mc, km);
            else if (ehr.m_82443_() instanceof net.minecraft.world.entity.player.Player tp)
                pct = com.alvidor.client.gui.NpcInfoHud.koHint(mc, tp);
            // A null result from koHint means there is no chance to show, so nothing is drawn.
            if (pct == null) return;
            // Label + colour-coded percentage.
            String label = net.minecraft.client.resources.language.I18n
                    .m_118938_("alvidor.hud.npc.ko_hint");
            String line = label + " " + pct;
            // The parse expects pct to be an integer followed by exactly one trailing character.
            // For "42%", the substring is "42" and chance is 42.
            int chance = Integer.parseInt(pct.substring(0, pct.length() - 1));
            // The thresholds are checked from the top down: 50 or more gets the first colour, 25
            // to 49 the second, and anything lower the third. So 42 takes the middle colour.
            int col = chance >= 50 ? 0xFF94AC5E
                    : chance >= 25 ? 0xFFE7A83C
                    : 0xFFC4713C;
            // The box is sized to the whole line, but label and percentage are drawn as two
            // strings so they can have different colours.
            int tw = mc.f_91062_.m_92895_(line);
            int cx = w / 2 - tw / 2;
            int cy = h / 2 + 26;
            graphics.m_280509_(cx - 4, cy - 2, cx + tw + 4, cy + 9 + 2, 0xB0000000);
            graphics.m_280056_(mc.f_91062_, label, cx, cy, 0xFFC8B478, false);
            // The percentage starts after the width of the label plus a space, which lines it up
            // with where it would sit in the combined line.
            int nameW = mc.f_91062_.m_92895_(label + " ");
            graphics.m_280056_(mc.f_91062_, pct, cx + nameW, cy, col, false);
        });

        // Control hint: shown when the crosshair rests on a machine block (not
        // sneaking) or on a siege engine with no passengers.
        overlay(event, "control_hint", (gui, graphics, partialTick, w, h) -> {
            // Skips when keybind hints are off, and also when the client level is missing, since
            // the block lookup below needs it.
            if (!com.alvidor.config.KenshiClientConfig.showKeybindHints) return;
            Minecraft mc = Minecraft.m_91087_();
            // All three client references must be present and no screen open. The level is needed
            // to read the block state at the hit position.
            if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91073_ == null) return;
            String hint = null;
            net.minecraft.world.phys.HitResult hr = mc.f_91077_;
            // A block hit shows the machine hint only when the block is an AbstractMachineBlock
            // and the player is not sneaking (m_6144_). Sneaking leaves hint null, so nothing is
            // drawn.
            if (hr instanceof net.minecraft.world.phys.BlockHitResult bhr
                    && bhr.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                    && mc.f_91073_.m_8055_(bhr.m_82425_()).m_60734_()
                            instanceof com.alvidor.block.machine.AbstractMachineBlock
                    && !mc.f_91074_.m_6144_()) {
                hint = net.minecraft.client.resources.language.I18n
                        .m_118938_("alvidor.hint.machine_inventory");
            } else if (hr instanceof net.minecraft.world.phys.EntityHitResult ehr
                    && ehr.m_82443_() instanceof com.alvidor.entity.siege.CatapultEntity cent
                    && cent.m_20197_().isEmpty()) {
                // The siege hint appears only for a CatapultEntity whose passenger list is empty,
                // so it disappears once someone is mounted.
                hint = net.minecraft.client.resources.language.I18n
                        .m_118938_("alvidor.hint.siege_mount");
            }
            // When neither branch matched, hint stays null and nothing is drawn. Otherwise the
            // hint uses the same position and box layout as the talk hint.
            if (hint == null) return;
            int tw = mc.f_91062_.m_92895_(hint);
            int cx = w / 2 - tw / 2;
            int cy = h / 2 + 14;
            graphics.m_280509_(cx - 4, cy - 2, cx + tw + 4, cy + 9 + 2, 0xB0000000);
            graphics.m_280056_(mc.f_91062_, hint, cx, cy, 0xFFFFD070, false);
        });
    }

    /** Machine bit-mesh model IDs. */
    static final net.minecraft.resources.ResourceLocation ORE_DRILL_BIT_MODEL =
            new net.minecraft.resources.ResourceLocation("alvidor", "block/machines/ore_drill_bit");
    /**
     * These ids are shared by the drill renderer factories and by onRegisterAdditionalModels, so
     * the renderer and the model registration always refer to the same location.
     */
    static final net.minecraft.resources.ResourceLocation QUARRY_BIT_MODEL =
            new net.minecraft.resources.ResourceLocation("alvidor", "block/machines/quarry_bit");

    /** Registers the machine bit meshes as additional models for MachineDrillRenderer. */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(net.minecraftforge.client.event.ModelEvent.RegisterAdditional event) {
        // Models that no block state references must be registered as additional models, or they
        // are not baked and the drill renderers would have no bit mesh to draw.
        event.register(ORE_DRILL_BIT_MODEL);
        event.register(QUARRY_BIT_MODEL);
    }
}
