/*
 * Wires the mod's client side into Forge's mod-bus registration events: key mappings, particle
 * providers, reload listeners, model layer definitions, entity and block-entity renderers, and the
 * extra render layers attached once those renderers exist. Forge fires each event and the matching
 * static handler runs with no shared instance state beyond the texture constants, Bench.fps and a
 * JVM shutdown hook. The handlers depend on each other through model layer locations:
 * onRegisterLayers must register every layer that onAddLayers or a renderer lambda later bakes,
 * such as HarpoonBoltModel.LAYER, CrossbowBoltModel.LAYER, FishmanModel.LAYER_LOCATION and
 * CatapultModelRam.LAYER. The same AnimalSpecies.ownEntity() filter picks the species both for
 * animal rig ids and for animal renderers, so those two lists stay in step.
 */
package com.alvidor.event;

import com.alvidor.block.KenshiBlockEntities;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.blood.client.particle.drip.BloodDripParticle;
import com.alvidor.blood.registries.ParticleRegistry;
import com.alvidor.client.anim.AnimLibrary;
import com.alvidor.client.appearance.HairClient;
import com.alvidor.client.appearance.HairLayer;
import com.alvidor.client.cosmetic.CrownLayer;
import com.alvidor.client.cosmetic.LaserLayer;
import com.alvidor.client.effect.MeitouGlow;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.PlayerBodyScreen;
import com.alvidor.client.gui.RecruitEquipScreen;
import com.alvidor.client.gui.StationScreen;
import com.alvidor.client.handbow.HandBoltRenderer;
import com.alvidor.client.handbow.HandbowClient;
import com.alvidor.client.horse.KenshiHorseRenderer;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.layer.BackpackLayer;
import com.alvidor.client.layer.BloodStainLayer;
import com.alvidor.client.layer.HeldBabyLayer;
import com.alvidor.client.layer.PlayerBodyGearLayer;
import com.alvidor.client.layer.ProstheticLimbLayer;
import com.alvidor.client.layer.StuckHarpoonLayer;
import com.alvidor.client.limbo.RaceBodyRenderers;
import com.alvidor.client.model.BatteryBankModel;
import com.alvidor.client.model.CatapultModelRam;
import com.alvidor.client.model.CrossbowMk2TurretModel;
import com.alvidor.client.model.CrossbowTurretModel;
import com.alvidor.client.model.FactionCloakModel;
import com.alvidor.client.model.FishmanModel;
import com.alvidor.client.model.FluorescentLightModel;
import com.alvidor.client.model.GeneratorModel;
import com.alvidor.client.model.GeneratorSmallModel;
import com.alvidor.client.model.HarpoonBoltModel;
import com.alvidor.client.model.HarpoonDoubleModel;
import com.alvidor.client.model.HarpoonMk2Model;
import com.alvidor.client.model.HarpoonMultiModel;
import com.alvidor.client.model.HarpoonTurretModel;
import com.alvidor.client.model.HiveArmorModel;
import com.alvidor.client.model.HiveEntityModel;
import com.alvidor.client.model.HivePrinceModel;
import com.alvidor.client.model.HiveWarriorModel;
import com.alvidor.client.model.HumanoidRaceModel;
import com.alvidor.client.model.LightPostModel;
import com.alvidor.client.model.OnagerShotModel;
import com.alvidor.client.model.ScreamerModel;
import com.alvidor.client.model.SearchlightModel;
import com.alvidor.client.model.ShekArmorModel;
import com.alvidor.client.model.ShekFemaleModel;
import com.alvidor.client.model.ShekMaleModel;
import com.alvidor.client.model.SiegeBallistaModel;
import com.alvidor.client.model.SiegeBoltModel;
import com.alvidor.client.model.SiegeCatapultModel;
import com.alvidor.client.model.SiegeTrebuchetModel;
import com.alvidor.client.model.SkeletonKenshiArmorModel;
import com.alvidor.client.model.SkeletonKenshiModel;
import com.alvidor.client.model.SkeletonMk2ArmorModel;
import com.alvidor.client.model.SkeletonMk2Model;
import com.alvidor.client.model.SkinnyCannibalModel;
import com.alvidor.client.model.SlotMachineModel;
import com.alvidor.client.model.SoldierModel;
import com.alvidor.client.model.SpotlightModel;
import com.alvidor.client.model.TrebuchetShrapnelModel;
import com.alvidor.client.model.WindGeneratorModel;
import com.alvidor.client.model.WindGeneratorSmallModel;
import com.alvidor.client.particle.SparkParticle;
import com.alvidor.client.pet.PetRenderer;
import com.alvidor.client.renderer.CityMarkerRenderer;
import com.alvidor.client.renderer.DeadhivePrinceRenderer;
import com.alvidor.client.renderer.DeadhiveRenderer;
import com.alvidor.client.renderer.DeadhiveWarriorRenderer;
import com.alvidor.client.renderer.DeathRayRenderer;
import com.alvidor.client.renderer.DialogTestNpcRenderer;
import com.alvidor.client.renderer.DustStormRenderer;
import com.alvidor.client.renderer.GasCloudRenderer;
import com.alvidor.client.renderer.HarpoonRenderer;
import com.alvidor.client.renderer.HiveEntityRenderer;
import com.alvidor.client.renderer.HivePrinceRenderer;
import com.alvidor.client.renderer.HiveWarriorRenderer;
import com.alvidor.client.renderer.HumanoidRaceRenderer;
import com.alvidor.client.renderer.PeelerRenderer;
import com.alvidor.client.renderer.PowerRenderer;
import com.alvidor.client.renderer.ScreamerRenderer;
import com.alvidor.client.renderer.SeveredLimbRenderer;
import com.alvidor.client.renderer.ShekFemaleRenderer;
import com.alvidor.client.renderer.ShekMaleRenderer;
import com.alvidor.client.renderer.SiegeBoltRenderer;
import com.alvidor.client.renderer.SiegeShotRenderer;
import com.alvidor.client.renderer.SkeletonKenshiRenderer;
import com.alvidor.client.renderer.SkeletonMk2Renderer;
import com.alvidor.client.renderer.SkinnyCannibalRenderer;
import com.alvidor.client.renderer.SlidingDoorRenderer;
import com.alvidor.client.renderer.SlotMachineRenderer;
import com.alvidor.client.renderer.SoldierRenderer;
import com.alvidor.client.renderer.SouthernHivePrinceRenderer;
import com.alvidor.client.renderer.SouthernHiveRenderer;
import com.alvidor.client.renderer.SouthernHiveWarriorRenderer;
import com.alvidor.client.renderer.StandardRenderer;
import com.alvidor.client.renderer.ThrownLimbRenderer;
import com.alvidor.client.renderer.ThrownWeaponRenderer;
import com.alvidor.client.renderer.TurretRenderer;
import com.alvidor.combat.swing.AttackTraces;
import com.alvidor.combat.swing.CombatParticles;
import com.alvidor.diag.Bench;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.inventory.KenshiMenuTypes;
import com.alvidor.production.BackpackType;
import com.alvidor.production.PropBlock;
import com.alvidor.production.StationType;
import com.alvidor.production.StorageType;
import com.alvidor.weather.KenshiWeather;
import com.alvidor.weather.particle.AmbientMoteParticle;
import com.alvidor.weather.particle.DustParticle;
import com.alvidor.weather.particle.FogParticle;
import com.alvidor.weather.particle.GroundFogParticle;
import com.alvidor.weather.particle.ShrubParticle;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Bound to the MOD bus with Dist.CLIENT, so Forge finds these static handlers only on the physical
 * client and feeds them the mod lifecycle and registration events, not gameplay events.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class EntityClientEvents {
    /**
     * Holds only static event handlers, so no instance is ever created.
     */
    private EntityClientEvents() {}

    /** Register keybindings */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Each mapping has to be passed to this event to show up in the controls screen and be
        // saved with the options; a binding left out of this list exists in code but never reaches
        // the settings.
        event.register(KenshiKeyBindings.SQUAD_WHEEL);
        event.register(KenshiKeyBindings.EMOTE_WHEEL);
        event.register(KenshiKeyBindings.SQUAD_MANAGEMENT);
        event.register(KenshiKeyBindings.SQUAD_NEXT);
        event.register(KenshiKeyBindings.OPEN_GUIDE);
        event.register(KenshiKeyBindings.POSSESS);
        event.register(KenshiKeyBindings.SLAVE_CONTROL);
        event.register(KenshiKeyBindings.OPEN_SETTINGS);
        event.register(KenshiKeyBindings.OPEN_SKILLS);
        event.register(KenshiKeyBindings.OPEN_BACKPACK);
        event.register(KenshiKeyBindings.OPEN_MAP);
        event.register(KenshiKeyBindings.OPEN_AI);
        event.register(KenshiKeyBindings.TERRITORY_SHOW);
        event.register(KenshiKeyBindings.MINIMAP_ZOOM_IN);
        event.register(KenshiKeyBindings.MINIMAP_ZOOM_OUT);
        event.register(KenshiKeyBindings.CARRY);
        event.register(KenshiKeyBindings.SHOULDER_SWAP);
        event.register(KenshiKeyBindings.SDK_OVERLAY);
        event.register(KenshiKeyBindings.VOICE_TALK);
        event.register(KenshiKeyBindings.VOICE_MUTE);
        event.register(KenshiKeyBindings.VOICE_MODE);
    }

    /** Add the custom player layers to all player skins, and the stuck-projectile layers to living renderers. */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Player-only layers: prosthetics, blood, body gear, held baby, hair and cosmetics.
        for (String skin : event.getSkins()) {
            // getSkins yields one name per player model variant, such as the wide and slim arm
            // versions, and each has its own renderer, so every layer below is built once per
            // variant.
            LivingEntityRenderer<AbstractClientPlayer, HumanoidModel<AbstractClientPlayer>> r =
                    event.getSkin(skin);
            // Each layer takes r as its parent renderer, which is why a fresh instance is made per
            // skin rather than one shared layer.
            r.m_115326_(new ProstheticLimbLayer<>(r));
            r.m_115326_(new BloodStainLayer<>(r));
            r.m_115326_(new PlayerBodyGearLayer<>(r));
            r.m_115326_(new HeldBabyLayer<>(r));
            // HairLayer gets a function that resolves hair for a player through HairClient.of(p,
            // null); the null argument and the false flag are passed through exactly as written.
            r.m_115326_(new HairLayer<>(r, p -> HairClient.of(p, null), false));
            r.m_115326_(new CrownLayer<>(r));
            r.m_115326_(new LaserLayer<>(r));
        }
        // Stuck-arrow / harpoon layer for any living renderer.
        // Resolve the shared models from the event so both entity paths use them.
        HarpoonBoltModel harpoonModel =
                new HarpoonBoltModel(event.getEntityModels().m_171103_(HarpoonBoltModel.LAYER));
        // Both models are baked once here and the same instances go into every StuckHarpoonLayer
        // made below, player or not; the lookups depend on onRegisterLayers having registered
        // HarpoonBoltModel.LAYER and CrossbowBoltModel.LAYER.
        com.alvidor.client.model.CrossbowBoltModel boltModel =
                new com.alvidor.client.model.CrossbowBoltModel(
                        event.getEntityModels().m_171103_(
                                com.alvidor.client.model.CrossbowBoltModel.LAYER));
        // Player renderers are handled from the skin list because the per-type walk below does not
        // cover them; since the player model is a HumanoidModel, players also receive the
        // backpack, armor and jet-wings layers.
        for (String skin : event.getSkins()) {
            addStuckHarpoons(event.getSkin(skin), harpoonModel, boltModel);
        }
        // Also walk every registered entity renderer. The cast fails for
        // non-living types and is swallowed.
        for (net.minecraft.world.entity.EntityType<?> type : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValues()) {
            // The raw LivingEntityRenderer cast throws ClassCastException for renderers of other
            // kinds, and the catch moves on to the next type; a null renderer passes the cast and
            // is screened in addStuckHarpoons.
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                net.minecraft.client.renderer.entity.LivingEntityRenderer r =
                        (net.minecraft.client.renderer.entity.LivingEntityRenderer)
                                event.getRenderer(type);
                // Same call as the player pass, so a type reached by both paths would be given the
                // layers twice; the player renderers come only from the skin loop.
                addStuckHarpoons(r, harpoonModel, boltModel);
            } catch (ClassCastException ignored) {
                // Non-living entity renderer - skip.
            }
        }
    }

    /** Adds the stuck-arrow {@link StuckHarpoonLayer} to one living renderer.
     *
     *  Renderers with a humanoid model also get the {@link BackpackLayer},
     *  the Kenshi armor layer and the jet-wings layer. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void addStuckHarpoons(net.minecraft.client.renderer.entity.LivingEntityRenderer r,
                                         HarpoonBoltModel harpoonModel,
                                         com.alvidor.client.model.CrossbowBoltModel boltModel) {
        // Every non-null living renderer gets the stuck-projectile layer whatever its model type;
        // the two shared bolt models come from the caller.
        if (r != null) r.m_115326_(new StuckHarpoonLayer(r, harpoonModel, boltModel));
        // Only renderers whose m_7200_ result is a HumanoidModel get the backpack layer; the
        // second argument is read through Minecraft.m_91087_().m_167973_() at the moment AddLayers
        // fires.
        if (r != null && r.m_7200_() instanceof net.minecraft.client.model.HumanoidModel) {
            r.m_115326_(new BackpackLayer(r, net.minecraft.client.Minecraft.m_91087_().m_167973_()));
        }
        // Same humanoid test as above, so a humanoid renderer receives backpack, armor and
        // jet-wings layers in that order, after the stuck-projectile layer.
        if (r != null && r.m_7200_() instanceof net.minecraft.client.model.HumanoidModel) {
            r.m_115326_(new com.alvidor.client.armor.KenshiArmorLayer(r));
            r.m_115326_(new com.alvidor.client.flight.JetWingsLayer(r));
        }
    }

    /** Register particle providers */
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // Each registerSpriteSet ties a particle type to a factory that receives the sprite set
        // loaded for that type; a type with no provider registered here cannot be drawn on the
        // client.
        event.registerSpriteSet(CombatParticles.SPARK.get(), SparkParticle.Provider::new);
        // Environment weather particles.
        event.registerSpriteSet(KenshiWeather.DUST.get(), DustParticle.DefaultFactory::new);
        // The four weather types each get their own particle class with its DefaultFactory.
        event.registerSpriteSet(KenshiWeather.SHRUB.get(), ShrubParticle.DefaultFactory::new);
        // Fog and ground fog are separate types with separate classes, so each can be tuned alone.
        event.registerSpriteSet(KenshiWeather.FOG.get(), FogParticle.DefaultFactory::new);
        // GROUND_FOG keeps its own registration even though it sits next to FOG.
        event.registerSpriteSet(KenshiWeather.GROUND_FOG.get(), GroundFogParticle.DefaultFactory::new);
        // Biome ambient motes.
        event.registerSpriteSet(KenshiWeather.AMBIENT_DUST.get(), AmbientMoteParticle.DustFactory::new);
        // The three ambient mote types share AmbientMoteParticle but use a separate factory per
        // kind, each receiving the sprite set of its own type.
        event.registerSpriteSet(KenshiWeather.AMBIENT_SPORE.get(), AmbientMoteParticle.SporeFactory::new);
        // HAZE is the last of the three mote factories; the blood drip and blood emitter
        // registrations follow.
        event.registerSpriteSet(KenshiWeather.AMBIENT_HAZE.get(), AmbientMoteParticle.HazeFactory::new);
        // Blood drips.
        event.registerSpriteSet(ParticleRegistry.BLOOD_DRIP_PARTICLE.get(), BloodDripParticle.Provider::new);
        // Blood sprays: the emitter's one variant is the drip, in the spray's colour.
        event.registerSpriteSet(ParticleRegistry.BLOOD_EMITTER.get(), sprites -> new com.alvidor.blood.client.particle.emitter.BloodEmitterParticle.Provider(java.util.List.of(
                (o, level, x, y, z, xd, yd, zd) -> new BloodDripParticle.Provider(sprites).m_6966_(new com.alvidor.blood.client.particle.drip.BloodDripParticleOptions(
                        o.color(), net.minecraft.core.Direction.DOWN.m_122411_(), 1F), level, x, y, z, xd, yd, zd))));
    }

    /** Animation library + attack traces reload with client resources.
     *  Also clear the armor-fit cache on reload via
     *  {@link com.alvidor.client.armor.ArmorFitter#clear()}. */
    @SubscribeEvent
    public static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Both singletons are reload listeners, so their data is rebuilt whenever client resources
        // reload, not only at startup.
        event.registerReloadListener(AnimLibrary.INSTANCE);
        // AttackTraces reloads with the same resource pass as AnimLibrary.
        event.registerReloadListener(AttackTraces.INSTANCE);
        // The cast fixes the lambda's target to ResourceManagerReloadListener, whose single method
        // takes just the ResourceManager; rm is ignored and the listener only clears the
        // ArmorFitter cache, so cached fits are rebuilt from the new resources.
        event.registerReloadListener((net.minecraft.server.packs.resources.ResourceManagerReloadListener) rm ->
                com.alvidor.client.armor.ArmorFitter.clear());
    }

    /** Client setup (FPS bench source, shutdown save, render layers and menu screens) */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Wire the bench's FPS source to the client.
        Bench.fps = () -> net.minecraft.client.Minecraft.m_91087_().m_260875_();
        // Save the client config and HUD layout when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on its own thread at JVM shutdown, so it also covers exits that skip the normal
            // client close; the client config is saved first, and an exception here would leave
            // the HUD layout unsaved.
            com.alvidor.config.KenshiClientConfig.save();
            // The HUD layout save runs second, after the client config save in the same hook
            // thread.
            HudLayoutConfig.save();
        }, "alvidor-config-shutdown-save"));
        // Setup handlers may run off the main thread, so enqueueWork defers the registry calls
        // below to the main thread, where render-layer and menu-screen tables can be changed.
        event.enqueueWork(() -> {
            // These two property registrations run on the main thread inside the queued work,
            // before the render-layer and screen bindings.
            HandbowClient.registerProperties();
            // MeitouGlow.registerProperties runs right after the handbow properties, in the same
            // queued task.
            MeitouGlow.registerProperties();
            // Dry grass uses a non-solid chunk render layer.
            ItemBlockRenderTypes.setRenderLayer(KenshiBlocks.DRY_GRASS.get(), RenderType.m_110463_());
            // Bind the recruit-equip menu type to its screen.
            MenuScreens.m_96206_(KenshiMenuTypes.RECRUIT_EQUIP.get(),
                    (menu, inv, title) -> new RecruitEquipScreen(menu, inv, title));
            // Bind the production station menu to its screen.
            MenuScreens.m_96206_(KenshiMenuTypes.STATION.get(),
                    (menu, inv, title) -> new StationScreen(menu, inv, title));
            // Bind the player body menu to its screen.
            MenuScreens.m_96206_(KenshiMenuTypes.PLAYER_BODY.get(),
                    (menu, inv, title) -> new PlayerBodyScreen(menu, inv, title));
            // Bind the muster menu to the campaign muster screen.
            MenuScreens.m_96206_(KenshiMenuTypes.MUSTER.get(),
                    (menu, inv, title) -> new com.alvidor.client.ui.war.CampaignMusterScreen(menu, inv, title));
        });
    }

    /** Register model layer definitions. */
    @SubscribeEvent
    public static void onRegisterLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Horse and donkey rigs come from RigLibrary.
        com.alvidor.client.model.RigLibrary.register(event, java.util.List.of("animal_horse", "animal_donkey"));
        // Horse-armor overlay inflated by 0.1 over the horse rig.
        event.registerLayerDefinition(com.alvidor.client.horse.KenshiHorseRenderer.HORSE_ARMOR,
                () -> com.alvidor.client.model.RigLibrary.create("animal_horse", 0.1F));
        // Each registerLayerDefinition pairs a layer location with a supplier that builds its
        // mesh; the supplier runs when models are baked, and any renderer that asks for an
        // unregistered location gets no model.
        event.registerLayerDefinition(HarpoonTurretModel.LAYER,
                HarpoonTurretModel::createBodyLayer);
        // The small generator has its own layer, separate from GeneratorModel below.
        event.registerLayerDefinition(GeneratorSmallModel.LAYER,
                GeneratorSmallModel::createBodyLayer);
        // Generator, battery bank, wind generators and lights follow the same one-line pattern,
        // one location and one createBodyLayer each.
        event.registerLayerDefinition(GeneratorModel.LAYER,
                GeneratorModel::createBodyLayer);
        // BatteryBankModel gets its own layer next to the generator models.
        event.registerLayerDefinition(BatteryBankModel.LAYER,
                BatteryBankModel::createBodyLayer);
        // WindGeneratorModel and WindGeneratorSmallModel get separate layers, like the two
        // generator sizes.
        event.registerLayerDefinition(WindGeneratorModel.LAYER,
                WindGeneratorModel::createBodyLayer);
        event.registerLayerDefinition(WindGeneratorSmallModel.LAYER,
                WindGeneratorSmallModel::createBodyLayer);
        // The four light models each register their own layer, from the light post through to the
        // fluorescent light.
        event.registerLayerDefinition(LightPostModel.LAYER,
                LightPostModel::createBodyLayer);
        event.registerLayerDefinition(SpotlightModel.LAYER,
                SpotlightModel::createBodyLayer);
        event.registerLayerDefinition(SearchlightModel.LAYER,
                SearchlightModel::createBodyLayer);
        event.registerLayerDefinition(FluorescentLightModel.LAYER,
                FluorescentLightModel::createBodyLayer);
        // onAddLayers bakes this layer for the shared stuck-projectile model, so removing it
        // breaks layer setup for every living renderer.
        event.registerLayerDefinition(HarpoonBoltModel.LAYER,
                HarpoonBoltModel::createBodyLayer);
        // Crossbow-bolt model, also baked for the stuck-projectile layer.
        event.registerLayerDefinition(com.alvidor.client.model.CrossbowBoltModel.LAYER,
                com.alvidor.client.model.CrossbowBoltModel::createBodyLayer);
        // The Mk2, double and multi harpoon models each have their own layer, separate from the
        // basic harpoon turret.
        event.registerLayerDefinition(HarpoonMk2Model.LAYER,
                HarpoonMk2Model::createBodyLayer);
        event.registerLayerDefinition(HarpoonDoubleModel.LAYER,
                HarpoonDoubleModel::createBodyLayer);
        event.registerLayerDefinition(HarpoonMultiModel.LAYER,
                HarpoonMultiModel::createBodyLayer);
        // CrossbowTurretModel and CrossbowMk2TurretModel register separate layers, as the harpoon
        // variants do.
        event.registerLayerDefinition(CrossbowTurretModel.LAYER,
                CrossbowTurretModel::createBodyLayer);
        event.registerLayerDefinition(CrossbowMk2TurretModel.LAYER,
                CrossbowMk2TurretModel::createBodyLayer);
        // SlotMachineModel's layer comes before the rig collection below.
        event.registerLayerDefinition(SlotMachineModel.LAYER,
                SlotMachineModel::createBodyLayer);
        // Collect every rig id (stations, storage, cages, backpacks, animals,
        // props, crossbows, bolts) and register them in one pass; the set
        // drops duplicates while keeping order.
        java.util.Set<String> rigIds = new java.util.LinkedHashSet<>();
        // rig() may return the same id for several stations; the set keeps one copy at the first
        // position it appeared, so with rigs "x", "y", "x" the list holds "x", "y".
        for (StationType t : StationType.values()) rigIds.add(t.rig());
        // Storage rigs are added after the stations, so a storage id equal to a station id is not
        // added again.
        for (StorageType t : StorageType.values()) rigIds.add(t.rig());
        // CageBlock.Kind exposes rig as a field, not a method.
        for (CageBlock.Kind k : CageBlock.Kind.values()) rigIds.add(k.rig);
        // Backpack rigs follow the cages in the same set.
        for (BackpackType b : BackpackType.values()) rigIds.add(b.rig());
        // A single fixed id with no enum behind it; adding it to the set keeps it from being
        // registered twice if an enum also returns "peeler".
        rigIds.add("peeler");
        // Animal rigs, only for species with their own entity.
        for (com.alvidor.animal.AnimalSpecies sp : com.alvidor.animal.AnimalSpecies.values())
            if (sp.ownEntity()) rigIds.add("animal_" + sp.rig);
        // Prop types supply their id() as the rig id directly.
        for (PropBlock.Type p : PropBlock.Type.values()) rigIds.add(p.id());
        // Crossbow item rigs come from each KenshiCrossbow's rig().
        for (com.alvidor.item.crossbow.KenshiCrossbow b
                : com.alvidor.item.crossbow.KenshiCrossbow.values()) rigIds.add(b.rig());
        for (com.alvidor.item.crossbow.BoltKind k
                : com.alvidor.item.crossbow.BoltKind.values()) rigIds.add(k.itemId());
        // A new ArrayList built from the LinkedHashSet keeps first-seen order for a single
        // RigLibrary.register call over all the collected ids.
        com.alvidor.client.model.RigLibrary.register(event, new java.util.ArrayList<>(rigIds));
        // Siege engines - catapult, ballista and trebuchet.
        event.registerLayerDefinition(SiegeCatapultModel.LAYER,
                SiegeCatapultModel::createBodyLayer);
        // The ballista and trebuchet layers follow the catapult; each siege engine has its own
        // model.
        event.registerLayerDefinition(SiegeBallistaModel.LAYER,
                SiegeBallistaModel::createBodyLayer);
        // SiegeTrebuchetModel's layer ends the siege-engine block.
        event.registerLayerDefinition(SiegeTrebuchetModel.LAYER,
                SiegeTrebuchetModel::createBodyLayer);
        // Siege ammo: the bolt and the onager shot.
        event.registerLayerDefinition(SiegeBoltModel.LAYER,
                SiegeBoltModel::createBodyLayer);
        // OnagerShotModel is the second siege ammo layer, after the siege bolt.
        event.registerLayerDefinition(OnagerShotModel.LAYER,
                OnagerShotModel::createBodyLayer);
        // Trebuchet shrapnel.
        event.registerLayerDefinition(TrebuchetShrapnelModel.LAYER,
                TrebuchetShrapnelModel::createBodyLayer);
        // Unlike the others this model's factory is createLayer; onRegisterRenderers bakes
        // CatapultModelRam.LAYER for the ram renderer.
        event.registerLayerDefinition(CatapultModelRam.LAYER,
                CatapultModelRam::createLayer);
        // Race, creature and armor models.
        event.registerLayerDefinition(ShekMaleModel.LAYER_LOCATION,
                ShekMaleModel::createBodyLayer);
        // Both Shek bodies and the Shek armor register under their LAYER_LOCATION fields rather
        // than LAYER.
        event.registerLayerDefinition(ShekFemaleModel.LAYER_LOCATION,
                ShekFemaleModel::createBodyLayer);
        event.registerLayerDefinition(ShekArmorModel.LAYER_LOCATION,
                ShekArmorModel::createBodyLayer);
        // HumanoidRaceModel's layer is registered with the race models.
        event.registerLayerDefinition(HumanoidRaceModel.LAYER_LOCATION,
                HumanoidRaceModel::createBodyLayer);
        // Each creature model below follows the same location-plus-supplier form.
        event.registerLayerDefinition(SkinnyCannibalModel.LAYER_LOCATION,
                SkinnyCannibalModel::createBodyLayer);
        event.registerLayerDefinition(SkeletonKenshiModel.LAYER_LOCATION,
                SkeletonKenshiModel::createBodyLayer);
        // SkeletonMk2Model has its own layer apart from SkeletonKenshiModel.
        event.registerLayerDefinition(SkeletonMk2Model.LAYER_LOCATION,
                SkeletonMk2Model::createBodyLayer);
        event.registerLayerDefinition(ScreamerModel.LAYER_LOCATION,
                ScreamerModel::createBodyLayer);
        event.registerLayerDefinition(SoldierModel.LAYER_LOCATION,
                SoldierModel::createBodyLayer);
        // The three hive body models, worker, warrior and prince, register one layer each.
        event.registerLayerDefinition(HiveEntityModel.LAYER_LOCATION,
                HiveEntityModel::createBodyLayer);
        event.registerLayerDefinition(HiveWarriorModel.LAYER_LOCATION,
                HiveWarriorModel::createBodyLayer);
        event.registerLayerDefinition(HivePrinceModel.LAYER_LOCATION,
                HivePrinceModel::createBodyLayer);
        // The armor and cloak models sit among the body models, each with its own layer location.
        event.registerLayerDefinition(SkeletonKenshiArmorModel.LAYER_LOCATION,
                SkeletonKenshiArmorModel::createBodyLayer);
        event.registerLayerDefinition(FactionCloakModel.LAYER_LOCATION,
                FactionCloakModel::createBodyLayer);
        event.registerLayerDefinition(SkeletonMk2ArmorModel.LAYER_LOCATION,
                SkeletonMk2ArmorModel::createBodyLayer);
        event.registerLayerDefinition(HiveArmorModel.LAYER_LOCATION,
                HiveArmorModel::createBodyLayer);
        // onRegisterRenderers bakes this layer inside the FISHMAN renderer lambda.
        event.registerLayerDefinition(FishmanModel.LAYER_LOCATION,
                FishmanModel::createBodyLayer);
    }

    // Race skin textures, plus the catapult texture.
    private static final ResourceLocation HUMAN_TEX = new ResourceLocation("alvidor", "textures/entity/human.png");
    /**
     * The four human textures are passed to the human renderer in the order base, female, scorch,
     * scorch female, not the order they are declared here.
     */
    private static final ResourceLocation HUMAN_SCORCH_TEX = new ResourceLocation("alvidor", "textures/entity/human_scorch.png");
    private static final ResourceLocation HUMAN_SCORCH_FEMALE_TEX = new ResourceLocation("alvidor", "textures/entity/human_scorch_female.png");
    private static final ResourceLocation HUMAN_FEMALE_TEX = new ResourceLocation("alvidor", "textures/entity/human_female.png");
    /**
     * The cannibal renderer gets this single texture rather than four variants.
     */
    private static final ResourceLocation CANNIBAL_TEX = new ResourceLocation("alvidor", "textures/entity/cannibal.png");
    /**
     * Used together with the separately baked FishmanModel in the FISHMAN renderer.
     */
    private static final ResourceLocation FISHMAN_TEX = new ResourceLocation("alvidor", "textures/entity/fishman.png");
    /**
     * Used only by the catapult ram renderer.
     */
    private static final ResourceLocation CATAPULT_TEX = new ResourceLocation("alvidor", "textures/entity/catapult.png");

    /** Register entity renderers */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Summoned pets.
        event.registerEntityRenderer(KenshiEntities.PET_HIVE.get(), PetRenderer.Hive::new);
        // Each pet type maps to a nested PetRenderer class chosen per entry.
        event.registerEntityRenderer(KenshiEntities.PET_HIVE_PRINCE.get(), PetRenderer.Prince::new);
        event.registerEntityRenderer(KenshiEntities.PET_SHEK_FEMALE.get(), PetRenderer.ShekFemale::new);
        event.registerEntityRenderer(KenshiEntities.PET_SKELETON_MK2.get(), PetRenderer.SkeletonMk2::new);
        // PET_AGNU is drawn with PetRenderer.Soldier; the pet mapping follows this table, not
        // matching names.
        event.registerEntityRenderer(KenshiEntities.PET_AGNU.get(), PetRenderer.Soldier::new);
        event.registerEntityRenderer(KenshiEntities.PET_HIVE_WARRIOR.get(), PetRenderer.Warrior::new);
        event.registerEntityRenderer(KenshiEntities.PET_SKELETON.get(), PetRenderer.Skeleton::new);
        // PET_FISHMAN ends the pet list.
        event.registerEntityRenderer(KenshiEntities.PET_FISHMAN.get(), PetRenderer.Fishman::new);
        // Own-entity animals - one shared animal renderer each; species
        // without their own entity are skipped.
        for (com.alvidor.animal.AnimalSpecies sp : com.alvidor.animal.AnimalSpecies.values())
            if (sp.ownEntity()) registerAnimal(event, sp);
        // Registering a renderer for a vanilla entity type here replaces the default renderer for
        // that type; this one uses KenshiHorseRenderer's horse factory.
        event.registerEntityRenderer(net.minecraft.world.entity.EntityType.f_20457_,
                KenshiHorseRenderer::horse);
        // This type and the next use the CHESTED rig; the float argument is 0.87 here and 0.92 for
        // the next, and each lambda picks its texture through KenshiHorseRenderer.vanilla with the
        // name shown.
        event.registerEntityRenderer(net.minecraft.world.entity.EntityType.f_20560_,
                ctx -> new KenshiHorseRenderer<>(ctx,
                        KenshiHorseRenderer.CHESTED, 0.87F,
                        h -> KenshiHorseRenderer.vanilla("donkey")));
        // Same CHESTED rig as the entry above but with 0.92 and the "mule" texture name.
        event.registerEntityRenderer(net.minecraft.world.entity.EntityType.f_20503_,
                ctx -> new KenshiHorseRenderer<>(ctx,
                        KenshiHorseRenderer.CHESTED, 0.92F,
                        h -> KenshiHorseRenderer.vanilla("mule")));
        // This type and the next use the HORSE rig with 1.0 and differ only in the texture name
        // passed to vanilla.
        event.registerEntityRenderer(net.minecraft.world.entity.EntityType.f_20525_,
                ctx -> new KenshiHorseRenderer<>(ctx,
                        KenshiHorseRenderer.HORSE, 1.0F,
                        h -> KenshiHorseRenderer.vanilla("horse_skeleton")));
        // Last of the vanilla horse-family overrides, again on the HORSE rig with 1.0.
        event.registerEntityRenderer(net.minecraft.world.entity.EntityType.f_20502_,
                ctx -> new KenshiHorseRenderer<>(ctx,
                        KenshiHorseRenderer.HORSE, 1.0F,
                        h -> KenshiHorseRenderer.vanilla("horse_zombie")));
        // STANDARD is a block entity, so it goes through registerBlockEntityRenderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.STANDARD.get(),
                StandardRenderer::new);
        // Renderer providers run each time renderers are rebuilt on resource reload, so
        // RaceBodyRenderers.init sees the fresh context every time; only this provider calls init,
        // just before building ShekMaleRenderer.
        event.registerEntityRenderer(KenshiEntities.SHEK_MALE.get(), ctx -> {
            // Initialise the race body renderers before the first Shek renderer is built.
            RaceBodyRenderers.init(ctx);
            return new ShekMaleRenderer(ctx);
        });
        // The female Shek uses its own renderer and does not call init.
        event.registerEntityRenderer(KenshiEntities.SHEK_FEMALE.get(), ShekFemaleRenderer::new);
        // Humans and cannibals share one renderer, retextured per race.
        event.registerEntityRenderer(KenshiEntities.HUMAN.get(),
                ctx -> new HumanoidRaceRenderer<>(ctx, HUMAN_TEX,
                        HUMAN_FEMALE_TEX, HUMAN_SCORCH_TEX, HUMAN_SCORCH_FEMALE_TEX));
        // Cannibals use the same renderer class as humans but with one texture and no female or
        // scorch variants.
        event.registerEntityRenderer(KenshiEntities.CANNIBAL.get(), ctx -> new HumanoidRaceRenderer<>(ctx, CANNIBAL_TEX));
        // Fishman uses the same renderer with its own model.
        event.registerEntityRenderer(KenshiEntities.FISHMAN.get(),
                ctx -> new HumanoidRaceRenderer<>(ctx,
                        new com.alvidor.client.model.FishmanModel(
                                ctx.m_174023_(com.alvidor.client.model.FishmanModel.LAYER_LOCATION)),
                        FISHMAN_TEX));
        // SKINNY_CANNIBAL uses a method reference; the skav entry below builds the same renderer
        // through a lambda.
        event.registerEntityRenderer(KenshiEntities.SKINNY_CANNIBAL.get(),
                SkinnyCannibalRenderer::new);
        // Skav cannibals share the skinny cannibal renderer.
        event.registerEntityRenderer(KenshiEntities.CANNIBAL_SKAV.get(),
                ctx -> new SkinnyCannibalRenderer<>(ctx));
        // The three deadhive types each get their own renderer class.
        event.registerEntityRenderer(KenshiEntities.DEADHIVE.get(), DeadhiveRenderer::new);
        event.registerEntityRenderer(KenshiEntities.DEADHIVE_WARRIOR.get(), DeadhiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.DEADHIVE_PRINCE.get(), DeadhivePrinceRenderer::new);
        // Southern Hive variants.
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE.get(), SouthernHiveRenderer::new);
        // Southern hive warrior and prince follow the southern hive worker.
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE_WARRIOR.get(), SouthernHiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.SOUTHERN_HIVE_PRINCE.get(), SouthernHivePrinceRenderer::new);
        // Skeleton-family entities share the skeleton renderer.
        event.registerEntityRenderer(KenshiEntities.SKELETON_KENSHI.get(), SkeletonKenshiRenderer::new);
        // MADNESS uses the skeleton renderer directly through a method reference.
        event.registerEntityRenderer(KenshiEntities.MADNESS.get(), SkeletonKenshiRenderer::new);
        // castRenderer skips all type checking, so P4_UNIT entities must be usable by
        // SkeletonKenshiRenderer when it draws them; no mismatch is caught at registration.
        event.registerEntityRenderer(KenshiEntities.P4_UNIT.get(),
                ctx -> castRenderer(new SkeletonKenshiRenderer(ctx)));
        // M3098 takes the same unchecked path as P4_UNIT.
        event.registerEntityRenderer(KenshiEntities.M3098.get(),
                ctx -> castRenderer(new SkeletonKenshiRenderer(ctx)));
        // The remaining one-to-one entity registrations each map a type to its own renderer
        // constructor.
        event.registerEntityRenderer(KenshiEntities.SKELETON_MK2.get(), SkeletonMk2Renderer::new);
        event.registerEntityRenderer(KenshiEntities.SLOT_MACHINE.get(), SlotMachineRenderer::new);
        event.registerEntityRenderer(KenshiEntities.SCREAMER.get(), ScreamerRenderer::new);
        event.registerEntityRenderer(KenshiEntities.SOLDIER.get(), SoldierRenderer::new);
        event.registerEntityRenderer(KenshiEntities.HIVE.get(), HiveEntityRenderer::new);
        // Severed limbs and thrown limbs use different renderers, this one and ThrownLimbRenderer
        // below.
        event.registerEntityRenderer(KenshiEntities.SEVERED_LIMB.get(), SeveredLimbRenderer::new);
        // Death ray, dust storm and gas cloud entities each have their own renderer.
        event.registerEntityRenderer(KenshiEntities.DEATH_RAY.get(), DeathRayRenderer::new);
        event.registerEntityRenderer(KenshiEntities.DUST_STORM.get(), DustStormRenderer::new);
        event.registerEntityRenderer(KenshiEntities.GAS_CLOUD.get(), GasCloudRenderer::new);
        // RAID_MARCH's renderer class is referenced by full name because it is not imported.
        event.registerEntityRenderer(KenshiEntities.RAID_MARCH.get(),
                com.alvidor.client.renderer.RaidMarchRenderer::new);
        event.registerEntityRenderer(KenshiEntities.THROWN_LIMB.get(), ThrownLimbRenderer::new);
        event.registerEntityRenderer(KenshiEntities.THROWN_WEAPON.get(), ThrownWeaponRenderer::new);
        // DIALOG_TEST_NPC gets its own renderer class.
        event.registerEntityRenderer(KenshiEntities.DIALOG_TEST_NPC.get(), DialogTestNpcRenderer::new);
        // The base hive warrior and prince are registered here, apart from the deadhive and
        // southern variants above.
        event.registerEntityRenderer(KenshiEntities.HIVE_WARRIOR.get(), HiveWarriorRenderer::new);
        event.registerEntityRenderer(KenshiEntities.HIVE_PRINCE.get(), HivePrinceRenderer::new);
        // CITY_MARKER is a block entity renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.CITY_MARKER.get(),
                CityMarkerRenderer::new);
        // All door block entities share one sliding-door renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_DOOR.get(),
                SlidingDoorRenderer::new);
        // Every door block entity type needs its own registration even though all three use
        // SlidingDoorRenderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_BARN_DOOR.get(),
                SlidingDoorRenderer::new);
        // The wide door is the third user of SlidingDoorRenderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.KENSHI_WIDE_DOOR.get(),
                SlidingDoorRenderer::new);
        // The peeler block entity renderer is separate from the "peeler" rig id registered in
        // onRegisterLayers.
        event.registerBlockEntityRenderer(KenshiBlockEntities.PEELER.get(),
                PeelerRenderer::new);
        // Turret and power block entities each have their own renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.TURRET.get(),
                TurretRenderer::new);
        // POWER closes the block-entity group before the invisible turret seat.
        event.registerBlockEntityRenderer(KenshiBlockEntities.POWER.get(),
                PowerRenderer::new);
        // turret seat - invisible.
        event.registerEntityRenderer(KenshiEntities.TURRET_SEAT.get(),
                NoopRenderer::new);
        // Harpoon and hand bolt projectiles have separate renderers.
        event.registerEntityRenderer(KenshiEntities.HARPOON.get(),
                HarpoonRenderer::new);
        // HandBoltRenderer comes from the handbow client package.
        event.registerEntityRenderer(KenshiEntities.HAND_BOLT.get(),
                HandBoltRenderer::new);
        // catapult seats - invisible.
        event.registerEntityRenderer(KenshiEntities.CATAPULT.get(),
                NoopRenderer::new);
        // NoopRenderer draws nothing, so the medium catapult exists in the world without being
        // seen; the heavy one below is the same.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_MEDIUM.get(),
                NoopRenderer::new);
        // The heavy catapult is also invisible through NoopRenderer.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_HEAVY.get(),
                NoopRenderer::new);
        // Siege engine block-entity renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.SIEGE_ENGINE.get(),
                com.alvidor.client.renderer.SiegeEngineRenderer::new);
        // Production-station renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.STATION.get(),
                com.alvidor.client.renderer.StationRenderer::new);
        // Animal-cage renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.CAGE.get(),
                com.alvidor.client.renderer.CageRenderer::new);
        // Town-prop renderer.
        event.registerBlockEntityRenderer(KenshiBlockEntities.PROP.get(),
                com.alvidor.client.renderer.PropRenderer::new);
        // STORAGE's renderer is referenced by full name, like the siege, station, cage and prop
        // renderers above.
        event.registerBlockEntityRenderer(KenshiBlockEntities.STORAGE.get(),
                com.alvidor.client.renderer.StorageRenderer::new);
        // SIEGE_BOLT is an entity renderer, unlike the siege engine's block-entity renderer.
        event.registerEntityRenderer(KenshiEntities.SIEGE_BOLT.get(),
                SiegeBoltRenderer::new);
        // Siege ram.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_RAM.get(),
                ctx -> new com.alvidor.client.renderer.CatapultRenderer<>(ctx,
                        new CatapultModelRam(ctx.m_174023_(CatapultModelRam.LAYER)),
                        CATAPULT_TEX, -18.0F, 6f, 4, 20));
        // Catapult stone shot.
        event.registerEntityRenderer(KenshiEntities.CATAPULT_STONE.get(),
                SiegeShotRenderer::new);
    }

    /** Raw-generics bridge for a renderer registered against another entity type. */
    @SuppressWarnings("unchecked")
    private static <T extends net.minecraft.world.entity.Entity>
    net.minecraft.client.renderer.entity.EntityRenderer<T> castRenderer(Object renderer) {
        // The parameter is Object and generic casts are not checked at run time, so this always
        // succeeds; any mismatch between renderer and entity only shows up where the renderer uses
        // the entity.
        return (net.minecraft.client.renderer.entity.EntityRenderer<T>) renderer;
    }

    /** Registers one own-entity animal species to the shared animal renderer,
     *  with the EntityType taken from the species' registry holder. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void registerAnimal(EntityRenderersEvent.RegisterRenderers event,
                                       com.alvidor.animal.AnimalSpecies sp) {
        // Relies on KenshiAnimals.TYPES having an entry for every species whose ownEntity() is
        // true, the filter used at the call site; the raw EntityType lets the lambda be registered
        // without matching generic bounds.
        net.minecraft.world.entity.EntityType type = com.alvidor.animal.KenshiAnimals.TYPES.get(sp).get();
        // The lambda captures sp, so each rebuild makes a KenshiAnimalRenderer that knows its
        // species, one registration per own-entity species.
        event.registerEntityRenderer(type,
                ctx -> new com.alvidor.client.renderer.KenshiAnimalRenderer(ctx, sp));
    }
}
