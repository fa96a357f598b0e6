/*
 * Runs a scripted screenshot pass over the mod's screens from the client tick, and only when the
 * alvidor.uibooth property is non-empty. It waits a fixed number of ticks once the local player,
 * the level and the integrated server all exist, then builds the scene list and walks it one scene
 * at a time. Each scene runs an optional action on the server thread against the local player's
 * ServerPlayer at tick 1 and a client action at tick 40. At tick 40 plus its settle count it
 * writes the framebuffer to a PNG named after the scene. The static counters scene, tick and
 * joinWait carry progress between ticks, and after the last capture m_91395_ is called.
 */
package com.alvidor.client.dev;

import com.alvidor.AlviDor;
import com.alvidor.client.gui.DialogScreen;
import com.alvidor.client.gui.HouseBuyScreen;
import com.alvidor.client.gui.SquadRadialMenuScreen;
import com.alvidor.client.menu.KenshiPauseScreen;
import com.alvidor.client.menu.KenshiServerListScreen;
import com.alvidor.client.menu.KenshiTitleScreen;
import com.alvidor.client.ui.guide.GuideScreen;
import com.alvidor.client.ui.screens.BehaviorScreen;
import com.alvidor.client.ui.screens.CharacterScreens;
import com.alvidor.client.ui.screens.DiplomacyScreen;
import com.alvidor.client.ui.screens.EventsScreen;
import com.alvidor.client.ui.screens.HudEditorScreen;
import com.alvidor.client.ui.screens.LawsScreen;
import com.alvidor.client.ui.screens.MapScreen;
import com.alvidor.client.ui.screens.ServerScreen;
import com.alvidor.client.ui.screens.SettingsScreen;
import com.alvidor.client.ui.screens.SkillsScreen;
import com.alvidor.client.ui.screens.SquadsScreen;
import com.alvidor.client.ui.screens.beacon.BeaconSession;
import com.alvidor.client.ui.screens.beacon.ChestFilterScreen;
import com.alvidor.client.ui.screens.beacon.HoldingsScreen;
import com.alvidor.client.ui.screens.beacon.NaryadyScreen;
import com.alvidor.client.ui.screens.beacon.RaidScreen;
import com.alvidor.command.KenshiCommandGate;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.network.BeaconScreenOpenPacket;
import com.alvidor.network.CityHoldingPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenRecruitEquipPacket;
import com.alvidor.network.TradeRequestPacket;
import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.territory.Territories;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Self-test UI-бенч. Включается только под
 * {@code -Dalvidor.uibooth=all|сцена,сцена}. Готовит игроку состояние,
 * по очереди открывает каждый экран и станцию и снимает PNG в папку uibooth.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class UiBooth {
    private UiBooth() {}

    /**
     * Read once when the class loads. An empty value turns the tick handler into a no-op, "all"
     * selects every scene, and anything else is read as comma-separated name prefixes.
     */
    private static final String SPEC = System.getProperty("alvidor.uibooth", "");
    private static List<Scene> scenes;
    /**
     * server runs on the server thread at scene tick 1 and client runs on the client thread at
     * tick 40. settle is the number of further ticks before capture, so settle 20 captures at tick
     * 60.
     */
    private record Scene(String name, Consumer<ServerPlayer> server, Runnable client, int settle) {}

    /**
     * Stays -1 until setup sets it to 0. It then counts up to scenes.size(), and at that value the
     * handler idles.
     */
    private static int scene = -1;
    private static int tick;
    /**
     * Countdown of client ticks in which the player, level and integrated server all exist. Ticks
     * spent in the branch at 103 do not count down.
     */
    private static int joinWait = 200;
    private static int shot;
    /**
     * Set by setup, and shoot writes into it, so it is null before setup has run.
     */
    private static File out;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Only the END phase passes, so each client tick advances the state machine exactly once.
        if (SPEC.isEmpty() || e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // An integrated server is required because onServer and cmd run on it, and against a
        // remote server nothing happens at all.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;
        // While m_21224_ is true on the local player, m_7583_ is called on every 20th value of its
        // f_19797_ counter, and neither the wait nor any scene advances.
        if (mc.f_91074_.m_21224_()) {
            if (mc.f_91074_.f_19797_ % 20 == 0) mc.f_91074_.m_7583_();
            return;
        }
        // setup runs exactly once, on the tick the countdown reaches zero. That tick returns
        // early, so scene 0 gets its tick 1 on the following client tick.
        if (joinWait > 0) { if (--joinWait == 0) setup(mc); return; }
        // If the prefixes matched nothing, the list is empty and scene 0 already equals its size,
        // so the handler idles here and never quits.
        if (scenes == null || scene >= scenes.size()) return;
        Scene s = scenes.get(scene);
        tick++;
        // The server action is only queued here with server.execute, and the client action waits
        // until tick 40 so the server side has time to run.
        if (tick == 1) {
            onServer(mc, s.server);
        } else if (tick == 40) {
            // Маяк: если окно маяка не открылось, сцену пропускаем без действий.
            if (!s.name.contains("beacon_") || s.name.contains("settlement")
                    || mc.f_91080_ instanceof BeaconSession.BeaconWindow) {
                s.client.run();
            } else {
                // For any name containing beacon_ other than the settlement scene, the client
                // action needs an open BeaconWindow. Without one, tick is set so the next tick is
                // the capture tick: with settle 20, tick becomes 59 and the shot is taken at 60 of
                // whatever is on screen.
                AlviDor.LOGGER.warn("[uibooth] пропуск {}: маяк не открылся", s.name);
                tick = 40 + s.settle - 1;
            }
        } else if (tick == 40 + s.settle) {
            // The capture happens before scene advances. Resetting tick to 0 makes the next
            // scene's server action fire on the following tick.
            shoot(mc, s.name);
            if (++scene >= scenes.size()) {
                AlviDor.LOGGER.info("[uibooth] готово: {}", out);
                mc.m_91395_();
                return;
            }
            tick = 0;
        }
    }

    /**
     * The UUID is read on the client thread, and the ServerPlayer is looked up on the server
     * thread when the task runs. If no player matches, the action is silently dropped.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> act) {
        var server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null) act.accept(sp);
        });
    }

    private static void cmd(ServerPlayer sp, String c) {
        // The command goes through the server's command handler with a source built from the
        // player and m_81325_(4). Its result is not checked, so a failing command does not stop
        // the run.
        sp.f_8924_.m_129892_().m_230957_(sp.m_20203_().m_81325_(4), c);
    }

    private static void setup(Minecraft mc) {
        // Files reuse the scene names, so a later run overwrites earlier PNGs. The mkdirs result
        // is ignored, and a write failure shows up later in shoot.
        out = new File(mc.f_91069_, "uibooth");
        out.mkdirs();
        // This option is cleared once before the first scene and is not restored when the run
        // ends.
        mc.f_91066_.f_92126_ = false;
        List<Scene> all = scenes();
        if (SPEC.equals("all")) scenes = all;
        else {
            scenes = new ArrayList<>();
            // Each prefix is matched against the whole list in list order, so "17" selects
            // 17_beacon_holdings, 17b_city and 17c_chest_filter. A scene matched by two prefixes
            // is added twice, and the order follows SPEC.
            for (String n : SPEC.split(","))
                for (Scene s : all) if (s.name.startsWith(n.trim())) scenes.add(s);
        }
        AlviDor.LOGGER.info("[uibooth] сцен: {}", scenes.size());
        scene = 0;
        tick = 0;
    }

    private static void open(Supplier<Screen> s) {
        Minecraft.m_91087_().m_91152_(s.get());
    }

    /**
     * Server action for scenes that only act on the client.
     */
    private static final Consumer<ServerPlayer> NONE = sp -> {};

    /** Готовит игрока: OP, сурвайв с неуязвимостью, пустошь, день без дождя, эффекты и стартовый набор. */
    private static void stand(ServerPlayer sp) {
        // The player is opped through the player list before the commands at the end of this
        // method run.
        sp.f_8924_.m_6846_().m_5749_(sp.m_36316_());
        KenshiCommandGate.markCreativeTouched(sp);
        sp.m_143403_(GameType.SURVIVAL);
        sp.m_20331_(true);
        sp.m_150110_().f_35934_ = true;
        sp.m_6885_();
        // The compound is written back after the flag is set, so the change lands in persistent
        // data whichever tag m_128469_ returned.
        CompoundTag root = sp.getPersistentData().m_128469_("PlayerPersisted");
        root.m_128379_("kenshiSpawned", true);
        sp.getPersistentData().m_128365_("PlayerPersisted", root);
        var lvl = sp.f_8924_.m_129783_();
        // The search starts from the level's m_220360_ position. The player is then placed half a
        // block into the column's centre, one block above the heightmap top.
        BlockPos spawn = wasteland(lvl, lvl.m_220360_());
        BlockPos top = lvl.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
        sp.m_8999_(lvl, top.m_123341_() + 0.5, top.m_123342_() + 1, top.m_123343_() + 0.5, 0, 0);
        lvl.m_8615_(6000L);
        lvl.m_8606_(6000, 0, false, false);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 12000));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 12000));
        // Slots 0, 1 and 9 are overwritten, replacing whatever stood there.
        sp.m_150109_().m_6836_(0, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation("alvidor", "iron_stick"))));
        sp.m_150109_().m_6836_(1, new ItemStack(Items.f_42406_, 12));
        sp.m_150109_().m_6836_(9, new ItemStack(Items.f_42416_, 30));
        // These commands create the money, city, recruit, trader and holdings that later scenes
        // look for. A run that selects scenes without 00_hud skips this preparation.
        cmd(sp, "kenshi give kats 2500");
        cmd(sp, "kenshi dev mycity");
        cmd(sp, "kenshi spawn recruit");
        cmd(sp, "kenshi spawn trader");
        cmd(sp, "kenshi war ownnear 3");
    }

    /** Ищет точку вне городов на кругах растущего радиуса (8 направлений). */
    private static BlockPos wasteland(ServerLevel lvl, BlockPos from) {
        // There are 14 radii from 400 to 3000 in steps of 200 and 8 directions each, so 112
        // candidates are checked. Radius 400 at i=1 gives the offset (282, 282), because 282.8 is
        // truncated.
        for (int radius = 400; radius <= 3000; radius += 200)
            for (int i = 0; i < 8; i++) {
                double ang = i * Math.PI / 4;
                BlockPos p = from.m_7918_(
                        (int) (Math.cos(ang) * radius), 0, (int) (Math.sin(ang) * radius));
                // A candidate counts only if neither it nor the point 64 blocks further along x
                // lies in a city.
                if (Territories.cityAt(lvl, p.m_123341_(), p.m_123343_()) == null
                        && Territories.cityAt(lvl, p.m_123341_() + 64, p.m_123343_()) == null)
                    return p;
            }
        // The fallback of 800 along x is returned without any city check.
        return from.m_7918_(800, 0, 0);
    }

    /** Ставит блок в двух шагах перед игроком и жмёт по нему ПКМ. */
    private static Consumer<ServerPlayer> useBlock(String id) {
        return sp -> {
            // The target is two blocks along the player's facing direction from their block
            // position. Whatever block stands there is replaced by the default state.
            BlockPos p = sp.m_20183_().m_5484_(sp.m_6350_(), 2);
            ServerLevel lvl = sp.m_284548_();
            Block block = BuiltInRegistries.f_256975_.m_7745_(
                    id.contains(":") ? new ResourceLocation(id) : new ResourceLocation("alvidor", id));
            lvl.m_46597_(p, block.m_49966_());
            BlockState state = lvl.m_8055_(p);
            // The block's use handler is called on the server side with a hit at the block centre
            // on the UP face, and any menu that opens comes from that handler.
            state.m_60664_(lvl, sp, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(p), Direction.UP, p, false));
        };
    }

    /**
     * Scans entities in the client level and returns the matching mob with the smallest m_20280_
     * distance to the local player, or null. Because bd starts at 1e9, a mob whose value is 1e9 or
     * more is never chosen.
     */
    private static KenshiMobBase nearest(Predicate<KenshiMobBase> ok) {
        Minecraft mc = Minecraft.m_91087_();
        KenshiMobBase best = null;
        double bd = 1e9;
        for (Entity en : mc.f_91073_.m_104735_()) {
            if (en instanceof KenshiMobBase m && ok.test(m)) {
                double d = m.m_20280_(mc.f_91074_);
                if (d < bd) { bd = d; best = m; }
            }
        }
        return best;
    }

    private static boolean mine(KenshiMobBase m) {
        // True only for mobs whose owner UUID equals the local player's UUID. Unowned mobs and
        // mobs owned by others return false.
        return m.getOwnerUUID().isPresent()
                && m.getOwnerUUID().get().equals(Minecraft.m_91087_().f_91074_.m_20148_());
    }

    /** Переносит игрока к первой подходящей сущности в радиусе 64 блоков. */
    private static Consumer<ServerPlayer> near(Predicate<Entity> ok) {
        return sp -> {
            // The search box is the player's bounding box grown by 64. Only the first match is
            // used, the player lands 1.5 blocks along x from it, and with no match the player
            // stays put.
            for (Entity en : sp.m_284548_().m_6249_(sp,
                    sp.m_20191_().m_82400_(64.0), ok)) {
                sp.m_6021_(en.m_20185_() + 1.5, en.m_20186_(), en.m_20189_());
                return;
            }
        };
    }

    private static List<Scene> scenes() {
        List<Scene> list = new ArrayList<>();
        list.add(new Scene("00_hud", UiBooth::stand,
                () -> Minecraft.m_91087_().m_91152_(null), 200));
        list.add(new Scene("01_inventory", NONE, () -> open(CharacterScreens::openInventory), 20));
        list.add(new Scene("02_skills", NONE, () -> open(SkillsScreen::new), 20));
        list.add(new Scene("03_squads", NONE, () -> open(SquadsScreen::new), 30));
        list.add(new Scene("04_behavior", NONE, () -> open(BehaviorScreen::new), 20));
        list.add(new Scene("05_laws", NONE, () -> open(LawsScreen::new), 20));
        list.add(new Scene("06_map", NONE, () -> open(MapScreen::new), 60));
        list.add(new Scene("07_diplomacy", NONE, () -> open(DiplomacyScreen::new), 40));
        list.add(new Scene("08_events", NONE, () -> open(EventsScreen::new), 40));
        list.add(new Scene("09_server", NONE, () -> open(ServerScreen::new), 40));
        // Produces four scenes, 10_settings_0 through 10_settings_3, one for each page index.
        for (int p = 0; p < 4; p++) {
            final int page = p;
            list.add(new Scene("10_settings_" + p, NONE, () -> open(() -> new SettingsScreen(null, page)), 20));
        }
        list.add(new Scene("11_hudeditor", NONE, () -> open(() -> new HudEditorScreen(null)), 20));
        list.add(new Scene("12_guide", NONE, () -> open(() -> new GuideScreen(null, null)), 20));
        list.add(new Scene("13_pause", NONE, () -> open(KenshiPauseScreen::new), 20));
        // Маяк открывается настоящим пакетом с сервера.
        list.add(new Scene("14_beacon_settlement",
                sp -> KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        BeaconScreenOpenPacket.build(sp)), () -> {}, 30));
        list.add(new Scene("15_beacon_raid", NONE, () -> open(RaidScreen::new), 20));
        // Нарядам нужен снимок workgraph с сервера.
        list.add(new Scene("16_beacon_naryady",
                sp -> WorkGraphSyncPacket.sendTo(sp),
                () -> open(NaryadyScreen::new), 30));
        list.add(new Scene("17_beacon_holdings", NONE, () -> open(HoldingsScreen::new), 20));
        list.add(new Scene("17b_city", NONE, () -> {
            BeaconScreenOpenPacket d = BeaconSession.snapshot();
            // Sends the first city's key with the value 2. If there is no snapshot or no cities,
            // nothing is sent and the screen stays as it is.
            if (d != null && !d.myCities.isEmpty())
                KenshiPackets.CHANNEL.sendToServer(new CityHoldingPacket(d.myCities.get(0).key(), 2));
        }, 40));
        list.add(new Scene("17c_chest_filter", NONE, () -> {
            BeaconScreenOpenPacket d = BeaconSession.snapshot();
            // 17b_city and 17c_chest_filter do not contain beacon_, so they run with or without a
            // BeaconWindow, relying only on the snapshot.
            if (d != null && !d.chests.isEmpty())
                open(() -> new ChestFilterScreen(null, d.chests.get(0)));
        }, 20));
        list.add(new Scene("18_recruit_equip",
                near(en -> en instanceof KenshiMobBase m && m.getOwnerUUID().isPresent()),
                () -> {
                    Minecraft.m_91087_().m_91152_(null);
                    KenshiMobBase m = nearest(UiBooth::mine);
                    if (m != null) KenshiPackets.CHANNEL.sendToServer(
                            new OpenRecruitEquipPacket(m.m_19879_()));
                }, 40));
        list.add(new Scene("19_recruit_skills", NONE, () -> {
            KenshiMobBase m = nearest(UiBooth::mine);
            // This depends on the owned mob from the previous scene still being loaded on the
            // client.
            if (m != null) open(() -> new SkillsScreen(m, null, 0));
        }, 20));
        list.add(new Scene("21_dialog",
                near(en -> en instanceof KenshiMobBase m
                        && m.brain().role() == BehaviorRole.TRADER),
                () -> {
                    // The teleport targets a TRADER, but the dialog opens for the nearest unowned
                    // mob of any role.
                    KenshiMobBase m = nearest(x -> !mine(x) && x.getOwnerUUID().isEmpty());
                    if (m != null) open(() -> new DialogScreen(m, m.getDialogTree()));
                }, 30));
        list.add(new Scene("22_trade", NONE, () -> {
            // The open screen is closed first, and the trade screen itself comes back from the
            // server after the request.
            Minecraft.m_91087_().m_91152_(null);
            KenshiMobBase m = nearest(x -> !mine(x) && x.getOwnerUUID().isEmpty());
            if (m != null) KenshiPackets.CHANNEL.sendToServer(
                    new TradeRequestPacket(m.m_19879_()));
        }, 40));
        // Станции: блок ставится перед игроком, меню открывает сам ПКМ по нему.
        list.add(new Scene("23_station_assembly", sp -> {
            // This action runs on the server thread, so the screen close is posted to the client
            // thread with execute.
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(null));
            useBlock("assembly_bench").accept(sp);
        }, () -> {}, 40));
        list.add(new Scene("24_station_smith", sp -> useBlock("weapon_smith").accept(sp), () -> {}, 40));
        list.add(new Scene("25_station_drill", sp -> useBlock("ore_drill").accept(sp), () -> {}, 40));
        list.add(new Scene("26_chest", sp -> useBlock("minecraft:chest").accept(sp), () -> {}, 30));
        list.add(new Scene("27_furnace", sp -> useBlock("minecraft:furnace").accept(sp), () -> {}, 30));
        list.add(new Scene("28_crafting", sp -> useBlock("minecraft:crafting_table").accept(sp), () -> {}, 30));
        list.add(new Scene("28b_power", sp -> useBlock("generator").accept(sp), () -> {}, 40));
        // Called with the player's current block position and 1200.
        list.add(new Scene("29_house_buy", NONE, () -> HouseBuyScreen.open(Minecraft.m_91087_().f_91074_.m_20183_(), 1200), 20));
        list.add(new Scene("30_radial", NONE, () -> open(SquadRadialMenuScreen::new), 20));
        list.add(new Scene("31_title", NONE, () -> open(() -> new KenshiTitleScreen()), 40));
        list.add(new Scene("31b_servers", NONE, () -> open(() -> new KenshiServerListScreen(new KenshiTitleScreen())), 40));
        list.add(new Scene("32_death", NONE, () -> open(() -> new DeathScreen(
                Component.m_237113_("M3098 истёк кровью"), false)), 30));
        // HUD под живым боем: рядом спавнится вражеский отряд.
        list.add(new Scene("33_hud_combat", sp -> {
            Minecraft.m_91087_().execute(() -> Minecraft.m_91087_().m_91152_(null));
            // The settle of 60 gives the spawned squad time to appear near the player before the
            // capture.
            cmd(sp, "kenshi spawn enemy squad 2");
        }, () -> {}, 60));
        return list;
    }

    private static void shoot(Minecraft mc, String name) {
        // Captures the current framebuffer and writes it as name.png. The log line records the
        // open screen's simple class name, or "-" when no screen is open.
        NativeImage img = Screenshot.m_92279_(mc.m_91385_());
        try {
            img.m_85056_(new File(out, name + ".png"));
            AlviDor.LOGGER.info("[uibooth] снят {} ({})", name,
                    mc.f_91080_ == null ? "-" : mc.f_91080_.getClass().getSimpleName());
        } catch (IOException ex) {
            // A failed write is only logged, so the run carries on to the next scene.
            AlviDor.LOGGER.error("[uibooth] не записан {}", name, ex);
        } finally {
            // The image is closed in finally, so it is released whether or not the write
            // succeeded.
            img.close();
        }
    }
}
