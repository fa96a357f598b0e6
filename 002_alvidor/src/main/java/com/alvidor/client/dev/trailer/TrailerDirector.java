/*
 * Records a scripted trailer in a single-player world. It loads shots, places the player for each
 * shot on the integrated server, waits for the world around the anchor to load, runs setup
 * commands, then renders frames with a scripted camera and streams the captured pixels to a
 * FrameEncoder. A per-client-tick state machine moves each shot through ANCHOR, SPAWN, WARMUP,
 * optional PREFLY, SETTLE, optional WAIT and RECORD. During RECORD, render ticks drive one
 * captured frame each while TrailerClock runs in lockstep. Work on the server goes through
 * server.execute, and results come back through the ANCHOR reference and volatile fields. Camera
 * state sits in static fields that are reset for each shot, and the pose reaches the renderer
 * through TrailerClock and the viewport events.
 */
package com.alvidor.client.dev.trailer;

import com.alvidor.AlviDor;
import com.alvidor.client.dev.ScenicBooth;
import com.alvidor.client.gfx.GfxConfig;
import com.alvidor.client.gfx.GfxPresets;
import com.alvidor.client.horizon.LodConfig;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.dev.TrailerClock;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.mixin.dev.ParticleEngineInvoker;
import com.alvidor.territory.Territories;
import com.alvidor.war.Campaign;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.landmark.LandmarkSites;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/**
 * Постановщик трейлера: прогоняет шоты из shots.json, ведёт камеру по позе шота
 * и пишет кадры в видео через ffmpeg.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TrailerDirector {

    /**
     * Every member is static; the class is only used through its event handlers.
     */
    private TrailerDirector() {}

    /** Стадии постановщика. */
    private enum Stage { IDLE, ANCHOR, SPAWN, WARMUP, PREFLY, SETTLE, WAIT, RECORD }

    /**
     * IDLE means nothing is being filmed and autoTick may run. onClientTick advances the other
     * stages, and onRenderStart acts only in RECORD. Every stage change also resets stageTicks.
     */
    private static Stage stage = Stage.IDLE;

    // ── список шотов ─────────────────────────────────────────────────────
    private static List<TrailerShot> queue = new ArrayList<>();
    /**
     * Set by start from the loaded file. width and height are overwritten with the real
     * framebuffer size in each beginRecord, so the values from the file only size the window.
     */
    private static TrailerShot.Settings cfg;
    private static TrailerShot shot;        // текущий шот
    /**
     * Starts at -1 in start so that the first nextShot pre-increments it to 0; reaching
     * queue.size() ends the run.
     */
    private static int shotIndex;

    /**
     * Timestamped subfolder of the configured root, created once per start; group folders and
     * encoder output go under it.
     */
    private static File outDir;                 // папка этого прогона
    /** Сколько файлов уже записано в каждую групповую папку. */
    private static final Map<String, Integer> groupCount = new HashMap<>();
    /**
     * Index of the next entry of shot.later, fired in order as frame time passes. Entries are
     * expected in ascending t, because an entry with a smaller t waits behind an earlier larger
     * one.
     */
    private static int laterIdx;                // указатель по later
    /**
     * Same scheme for shot.waitCmds, compared in ticks since WAIT began; reset to 0 in nextShot.
     */
    private static int waitIdx;    // указатель по waitCmds

    // ── якорная точка, общая для всего шота ──────────────────────────────
    /** Якорь {x,y,z,yaw}: кладёт поток сервера, клиент читает каждый тик. */
    private static final java.util.concurrent.atomic.AtomicReference<double[]> ANCHOR =
            new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Unpacked once from ANCHOR in beginSpawn and then used for the rest of the shot as the search
     * centre for mobs, projectiles, picks and sieges, and as the path origin.
     */
    private static double ax, ay, az;           // распакованный якорь
    /**
     * Volatile because siegeAim rewrites it on the server thread to face the siege guns, while
     * pose and updateFocus read it on the client thread.
     */
    private static volatile float ayaw;         // направление якоря
    /**
     * Client ticks since the current stage began. The RECORD stage does not increment it.
     */
    private static int stageTicks;
    /**
     * Never reset, so the hazard sweep in onClientTick fires on ticks 1, 21, 41 and so on, counted
     * across all shots.
     */
    private static int hazardTicks;           // чистка бурь раз в секунду
    /**
     * Incremented after each captured frame; t in seconds is frame / fps.
     */
    private static long frame;                  // индекс записываемого кадра
    /**
     * Rounded duration times fps; for example 4.5 s at 30 fps gives 135 frames, after which the
     * shot closes.
     */
    private static long totalFrames;
    /**
     * Non-null only from beginRecord until finishEncoder; finishEncoder tolerates null, so stop
     * may call it at any stage.
     */
    private static FrameEncoder encoder;

    // ── состояние наведения ──────────────────────────────────────────────
    private static double fx, fy, fz;           // фильтрованный фокус камеры
    /**
     * Player x, y, z and yaw at start; the place modes fall back to it, and the default mode also
     * takes its ground height from it.
     */
    private static double[] home;               // {x,y,z,yaw} исходной позиции игрока
    /**
     * Picked as the mob nearest the mob centroid and kept until it dies, so the camera does not
     * hop between similar mobs.
     */
    private static Entity hero;                 // следимый моб (focus=hero, запоминается)
    /**
     * Projectile followed for focus=projectile; cleared when it dies or slows down, which also
     * sets projDone.
     */
    private static Entity proj;                 // следимый снаряд (focus=projectile)
    /**
     * Volatile because siegeAim sets it on the server thread; nextShot resets it to 0, so
     * relative=wall adds no offset until a siege has been found.
     */
    private static volatile double wallR;       // радиус стены города для relative=wall
    /** Множитель масштаба орбиты для relative=landmark. */
    private static volatile double anchorScale = 1.0;
    /**
     * Set on the server when no listed landmark exists; the ANCHOR stage then skips straight to
     * the next shot.
     */
    private static volatile boolean anchorFailed;   // достопримечательность не нашлась
    /**
     * Kept while alive and within 260 blocks of the anchor; a replacement must be within 160, so a
     * target near the edge does not flicker in and out.
     */
    private static LivingEntity pickE;          // следимый моб (focus=pick, по типу или роли)
    private static KenshiMobBase duelA, duelB;  // следимая пара (focus=duel)
    /**
     * Once true, updateFocus adopts no new projectile for the rest of the shot, so the camera
     * settles on the mob centroid after the first shot lands.
     */
    private static boolean projDone;            // следимый снаряд долетел
    /**
     * Recomputed on every updateFocus call: true when some moving projectile within 140 blocks is
     * at most 12 ticks old. It is the start trigger for startWhen=projectile.
     */
    private static boolean projFresh;           // снаряд только что брошен (старт на броске)
    private static boolean projFlying;          // рядом есть снаряд в полёте
    /**
     * Mean distance of mobs from their centroid; the 1e9 sentinel keeps startWhen=clash from
     * firing with fewer than eight mobs.
     */
    private static double spread = 1e9;    // разброс формации (для when=clash)
    /** Последняя поза камеры. */
    private static CameraRig.Pose lastPose;
    /**
     * False makes the next updateFocus snap the filtered focus to its target instead of easing
     * towards it; reset on each shot and on entering WARMUP.
     */
    private static boolean focusInit;

    /** Координаты лагеря осаждающих, найденные сервером. */
    private static volatile double campX, campY, campZ;
    /**
     * Set together with campX, campY and campZ on the server thread; planStone only launches from
     * the camp once this is true.
     */
    private static volatile boolean campKnown;

    /**
     * True only around the pose(t) call in the render START handler. Warm-up stages and the poseAt
     * look-ahead therefore never add to the walked distance that drives the bob.
     */
    private static boolean advanceBob;    // покачивание шага копится только в кадре записи

    // ── камни и тряска ───────────────────────────────────────────────────
    // запланированный бросок камня
    private static final class StonePlan {
        /**
         * fireAt is in shot seconds. lx, ly, lz are the launch point and ux, uz the horizontal
         * unit direction. vv is the launch speed and loft the elevation in radians.
         */
        double fireAt, lx, ly, lz, ux, uz, vv, loft;
        boolean fired;
    }
    /**
     * Makes stoneShow plan all throws once, on the first recorded frame that needs them; cleared
     * again in beginRecord.
     */
    private static boolean stonesPlanned;
    private static final List<StonePlan> stonePlans = new ArrayList<>();
    /**
     * Entries are never removed during a shot; shakeAndKick skips those whose time window has
     * passed.
     */
    private static final List<double[]> shakes = new ArrayList<>();    // {t0, амплитуда, длительностьSec}
    /**
     * Entity id mapped to the last seen position of each live catapult stone; an id missing from a
     * later frame counts as an impact at that position.
     */
    private static final Map<Integer, double[]> stonesSeen = new HashMap<>();
    // настройки клиента до съёмки
    private static boolean oldHideGui, oldVsync, oldPause, oldEntityShadows;
    /**
     * Restored in end; shots may change render distance for their own duration.
     */
    private static int oldRenderDistance;
    private static CameraType oldCamera;

    // автозапуск по -Dalvidor.trailer=<имена|all>
    private static final String AUTO = System.getProperty("alvidor.trailer", "");
    /**
     * Client ticks counted down before the first auto placement; after a placement it is set to
     * 60, so placement is retried every 60 ticks until the dimension check passes.
     */
    private static int autoWait = 200;
    /**
     * Set once the auto run has been started, so autoTick never starts a second run in the same
     * session.
     */
    private static boolean autoDone;
    /**
     * True after the first placement; only then may autoTick start the run.
     */
    private static boolean autoPlaced;

    /**
     * Always on outside a production launch; in production only when a file named trailer/ENABLE
     * exists in the game directory.
     */
    private static boolean enabled() {
        return !FMLLoader.isProduction()
                || new File(Minecraft.m_91087_().f_91069_, "trailer/ENABLE").isFile();
    }

    /** /trailer all | /trailer stop | /trailer list | /trailer play <имена>. */
    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent e) {
        // "all" passes null, meaning every shot; "play" takes the rest of the line as
        // space-separated shot names.
        e.getDispatcher().register(
                net.minecraft.commands.Commands.m_82127_("trailer")
                        .then(net.minecraft.commands.Commands.m_82127_("all")
                                .executes(c -> { start(null); return 1; }))
                        .then(net.minecraft.commands.Commands.m_82127_("stop")
                                .executes(c -> { stop("остановлено"); return 1; }))
                        .then(net.minecraft.commands.Commands.m_82127_("list")
                                .executes(c -> { list(); return 1; }))
                        .then(net.minecraft.commands.Commands.m_82127_("play")
                                .then(net.minecraft.commands.Commands.m_82129_("names",
                                        com.mojang.brigadier.arguments.StringArgumentType
                                                .greedyString())
                                        .executes(c -> {
                                            start(com.mojang.brigadier.arguments
                                                    .StringArgumentType.getString(c, "names"));
                                            return 1;
                                        }))));
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        // Reacts only to the press of F9, not to repeats or releases.
        if (e.getKey() != GLFW.GLFW_KEY_F9 || e.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        // Ignored while any screen is open or filming is disabled.
        if (mc.f_91080_ != null || !enabled()) return;
        // The same key starts a full run when idle and stops the current one otherwise.
        if (stage == Stage.IDLE) start(null); else stop("остановлено клавишей");
    }

    private static void say(String s) {
        Minecraft mc = Minecraft.m_91087_();
        AlviDor.LOGGER.info("[trailer] {}", s);
        // During RECORD messages go only to the log; in other stages they also appear in the
        // player's chat.
        if (mc.f_91074_ != null && stage != Stage.RECORD) {
            mc.f_91074_.m_213846_(Component.m_237113_("[trailer] " + s));
        }
    }

    /** Путь к shots.json: из alvidor.trailer.file, иначе tools/trailer рядом с папкой игры или trailer/ в ней. */
    private static java.nio.file.Path shotsFile() {
        // Absolute and normalized, so getParentFile below gives the real parent even when the game
        // directory was given as a relative path.
        File g = Minecraft.m_91087_().f_91069_.getAbsoluteFile().toPath().normalize().toFile();
        String custom = System.getProperty("alvidor.trailer.file", "");
        if (!custom.isBlank()) {
            File f = new File(custom);
            // A relative custom path is resolved against the parent of the game directory, not
            // against the working directory.
            File a = f.isAbsolute() ? f : new File(g.getParentFile(), custom);
            return a.toPath();
        }
        File a = new File(g.getParentFile(), "tools/trailer/shots.json");
        File b = new File(g, "trailer/shots.json");
        // Falls back to the in-game path even when that file is missing; loading then throws and
        // the caller reports the path.
        return (a.isFile() ? a : b).toPath();
    }

    /**
     * Reads the file again on every call and prints each shot's name, duration and caption; a read
     * error is reported, not thrown.
     */
    private static void list() {
        try {
            TrailerShot.File f = TrailerShot.load(shotsFile());
            for (TrailerShot s : f.shots) {
                say(s.name + " (" + s.duration + " с) - " + s.caption);
            }
        } catch (Exception ex) {
            say("не читается " + shotsFile() + ": " + ex.getMessage());
        }
    }

    /**
     * Refuses to start while disabled, while already filming, or without a local player and an
     * integrated server.
     */
    private static void start(String names) {
        Minecraft mc = Minecraft.m_91087_();
        if (!enabled()) return;
        if (stage != Stage.IDLE) {
            say("уже снимаю, /trailer stop - остановить");
            return;
        }
        if (mc.f_91074_ == null || mc.m_91092_() == null) {
            say("нужен одиночный мир");
            return;
        }
        try {
            TrailerShot.File f = TrailerShot.load(shotsFile());
            cfg = f.settings;
            queue = new ArrayList<>();
            // Names are matched exactly and case-sensitively against shot names; shots keep the
            // file's order, not the order typed.
            List<String> want = names == null ? null : List.of(names.trim().split("\\s+"));
            for (TrailerShot s : f.shots) {
                if (want != null && !want.contains(s.name)) continue;
                // Caps every queued shot at 30 seconds.
                s.duration = Math.min(30.0, s.duration);
                queue.add(s);
            }
            // Jitter turns orbit start angles by up to ±35°, scales radius into [0.88, 1.12) and
            // height into [0.9, 1.1), and shifts time by -500 to +499 ticks. floorMod wraps the
            // time into 0..23999, so 23800 plus 400 becomes 200.
            if (cfg.jitter) {
                Random r = new Random();
                for (TrailerShot s : queue) {
                    if (s.camera.type.equals("orbit")) {
                        s.camera.startDeg += (r.nextDouble() - 0.5) * 70.0;
                        s.camera.radius *= 0.88 + 0.24 * r.nextDouble();
                        s.camera.height *= 0.9 + 0.2 * r.nextDouble();
                    }
                    s.time = Math.floorMod(s.time + r.nextInt(1000) - 500L, 24000L);
                }
            }
            // An empty queue returns before any client option, config or server state has been
            // changed.
            if (queue.isEmpty()) {
                say("нет шотов" + (names == null ? "" : " с именами: " + names));
                return;
            }
        } catch (Exception ex) {
            say("не читается " + shotsFile() + ": " + ex.getMessage());
            return;
        }
        /* Исходная позиция игрока: место съёмки по умолчанию. */
        home = new double[]{mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(),
                mc.f_91074_.m_20189_(), mc.f_91074_.m_146908_()};

        // выходная папка
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // A blank or absent outDir falls back to Videos/AlviDor_trailer in the user's home
        // directory.
        File root = cfg.outDir != null && !cfg.outDir.isBlank()
                ? new File(cfg.outDir)
                : new File(System.getProperty("user.home"), "Videos/AlviDor_trailer");
        // Each run gets its own timestamped folder, so repeated runs never overwrite each other's
        // files.
        outDir = new File(root, stamp);
        outDir.mkdirs();
        // Cleared per run, so group numbering starts again at 01.
        groupCount.clear();

        // конфиги меняются на время съёмки, сохраняем копию
        backupConfigs(mc);

        // тумблеры клиента
        oldHideGui = mc.f_91066_.f_92062_;
        // The saved values are written back in end.
        oldVsync = mc.f_91066_.m_231817_().m_231551_();
        oldPause = mc.f_91066_.f_92126_;
        oldCamera = mc.f_91066_.m_92176_();
        oldRenderDistance = mc.f_91066_.m_231984_().m_231551_();
        oldEntityShadows = mc.f_91066_.m_231818_().m_231551_();
        // без теней сущностей
        mc.f_91066_.m_231818_().m_231514_(false);
        // Paired with the call in end that passes true.
        mc.m_91290_().m_114468_(false);
        mc.f_91066_.f_92062_ = true;            // игровой HUD не пишем
        mc.f_91066_.f_92126_ = false;           // не ставить на паузу окно
        mc.f_91066_.m_231817_().m_231514_(false); // vsync выкл
        // Restored from oldCamera in end.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // окно ровно размером кадра
        GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), cfg.width, cfg.height);
        // пресет + подмены из JSON - после vanilla-настроек
        GfxPresets.apply(cfg.preset);
        // масштаб рендера из настроек
        GfxConfig.renderScaleOn = cfg.renderScale > 1.001f;
        // Applied after the preset, so the per-run render scale wins over whatever the preset set;
        // the scale only counts as on above 1.001.
        GfxConfig.renderScale = cfg.renderScale;
        // A positive render distance replaces the player's setting for the whole run; nextShot may
        // override it per shot.
        if (cfg.renderDistance > 0) mc.f_91066_.m_231984_().m_231514_(cfg.renderDistance);
        // Each gfx entry goes through overrideGfx after the preset, so JSON values override preset
        // values.
        if (cfg.gfx != null) cfg.gfx.forEach(TrailerDirector::overrideGfx);

        // серверные тумблеры: наблюдатель, без смены дня и погоды, без спавна мобов
        IntegratedServer server = mc.m_91092_();
        // Only the UUID crosses to the server thread; the server player is looked up there by it.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null) {
                // oldMode is written and read only on the server thread, in this task and in the
                // one end posts.
                oldMode = sp.f_8941_.m_9290_();
                sp.m_143403_(GameType.SPECTATOR);
            }
            run(server, id, "gamerule doDaylightCycle false");
            run(server, id, "gamerule doWeatherCycle false");
            run(server, id, "gamerule doMobSpawning false");
        });

        say("снимаю " + queue.size() + " шотов -> " + outDir);
        // nextShot increments the index, loads shot 0 and enters ANCHOR.
        shotIndex = -1;
        nextShot();
    }

    /** Подмена поля GfxConfig (или LodConfig для ключей с префиксом lod.) из настроек gfx. */
    private static void overrideGfx(String key, String value) {
        // Keys starting with "lod." target LodConfig, all others GfxConfig. The field name is
        // whatever follows the first dot, or the whole key when it has none (indexOf gives -1, so
        // substring starts at 0). Values are parsed for int, float and boolean fields; any
        // exception is only logged.
        try {
            Class<?> owner = key.startsWith("lod.") ? LodConfig.class : GfxConfig.class;
            java.lang.reflect.Field field =
                    owner.getField(key.substring(key.indexOf('.') + 1));
            Class<?> t = field.getType();
            Object v = t == int.class ? Integer.parseInt(value)
                    : t == float.class ? Float.parseFloat(value)
                    : t == boolean.class ? Boolean.parseBoolean(value) : null;
            field.set(null, v);
            AlviDor.LOGGER.warn("[trailer] подмена {}={}", key, value);
        } catch (Exception ex) {
            AlviDor.LOGGER.warn("[trailer] подмена {}={} не удалась: {}", key, value,
                    ex.toString());
        }
    }

    /**
     * Closes the encoder first, so a shot that is cut short still gets its file finished before
     * the state is reset.
     */
    private static void stop(String why) {
        if (stage == Stage.IDLE) return;
        finishEncoder();
        end(why);
    }

    /**
     * Called both by stop and by nextShot after the last shot. It turns off the camera override
     * and lockstep before restoring options.
     */
    private static void end(String why) {
        Minecraft mc = Minecraft.m_91087_();
        // IDLE is set first, so the next client tick no longer runs stages even if a later restore
        // step throws.
        stage = Stage.IDLE;
        TrailerClock.camActive = false;
        TrailerClock.setLockstep(false);
        TrailerClock.stopFake();

        mc.m_91290_().m_114468_(true);
        mc.f_91066_.m_231818_().m_231514_(oldEntityShadows);
        mc.f_91066_.f_92062_ = oldHideGui;
        mc.f_91066_.f_92126_ = oldPause;
        mc.f_91066_.m_231817_().m_231514_(oldVsync);
        mc.f_91066_.m_92157_(oldCamera);
        mc.f_91066_.m_231984_().m_231514_(oldRenderDistance);
        mc.f_91066_.m_92169_();
        // Copies the backed-up config files back and reloads them, which also undoes
        // GfxPresets.apply and overrideGfx.
        restoreConfigs();

        IntegratedServer server = mc.m_91092_();
        // Without a server or player, as when stop("мир закрыт") fires, the game mode and
        // gamerules are left as they are.
        if (server != null && mc.f_91074_ != null) {
            UUID id = mc.f_91074_.m_20148_();
            server.execute(() -> {
                ServerPlayer sp = server.m_6846_().m_11259_(id);
                // oldMode stays null if the player was missing at start; the mode is then not
                // touched.
                if (sp != null && oldMode != null) sp.m_143403_(oldMode);
                run(server, id, "gamerule doDaylightCycle true");
                run(server, id, "gamerule doWeatherCycle true");
                run(server, id, "gamerule doMobSpawning true");
            });
        }
        AlviDor.LOGGER.info("[trailer] {}: {}", why, outDir);
        /* В авторежиме после прогона закрываем игру. */
        if (!AUTO.isEmpty()) mc.m_91395_();
        // Sent even in auto mode, after the game has been asked to close.
        if (mc.f_91074_ != null)
            mc.f_91074_.m_213846_(Component.m_237113_("[trailer] " + why + ": " + outDir));
    }

    /**
     * Game mode before filming, captured on the server thread in start.
     */
    private static GameType oldMode;

    /**
     * Null until the first backup; restoreConfigs then does nothing.
     */
    private static java.nio.file.Path cfgBackup;

    private static Path cfgDir() {
        // The mod's own folder under the Forge config directory; the backup and restore steps work
        // on its top-level regular files only.
        return FMLPaths.CONFIGDIR.get().resolve("alvidor");
    }

    /** Копия конфигов мода на время съёмки. */
    private static void backupConfigs(Minecraft mc) {
        // The backup lives in trailer/_cfg_backup in the game directory and replaces files from
        // any earlier run. A failure is logged and filming continues without a backup.
        try {
            cfgBackup = new File(mc.f_91069_, "trailer/_cfg_backup").toPath();
            java.nio.file.Files.createDirectories(cfgBackup);
            try (var s = java.nio.file.Files.list(cfgDir())) {
                for (var p : (Iterable<Path>) s
                        .filter(java.nio.file.Files::isRegularFile)::iterator) {
                    java.nio.file.Files.copy(p, cfgBackup.resolve(p.getFileName()),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception ex) {
            AlviDor.LOGGER.warn("[trailer] копия конфигов не сделана: {}", ex.toString());
        }
    }

    /**
     * Files are copied back and then GfxConfig, LodConfig and KenshiClientConfig are reloaded, so
     * the in-memory values match the restored files; failures are only logged.
     */
    private static void restoreConfigs() {
        try {
            if (cfgBackup == null) return;
            try (var s = java.nio.file.Files.list(cfgBackup)) {
                for (var p : (Iterable<Path>) s
                        .filter(java.nio.file.Files::isRegularFile)::iterator) {
                    java.nio.file.Files.copy(p, cfgDir().resolve(p.getFileName()),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            GfxConfig.load();
            LodConfig.load();
            KenshiClientConfig.load();
        } catch (Exception ex) {
            AlviDor.LOGGER.warn("[trailer] конфиги не возвращены: {}", ex.toString());
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Следующий шот: телепорт, погода, время, сетап
    // ════════════════════════════════════════════════════════════════════

    private static void nextShot() {
        // Pre-increment: from the last shot this reaches queue.size() and ends the run.
        if (++shotIndex >= queue.size()) {
            end("готово");
            return;
        }
        shot = queue.get(shotIndex);
        Minecraft mc = Minecraft.m_91087_();

        /* Телепорт, погода и время ставятся на сервере. */
        IntegratedServer server = mc.m_91092_();
        // The player's UUID is captured on the client thread and passed into the server task
        // below.
        UUID id = mc.f_91074_.m_20148_();
        // Cleared before the server task is queued, so the ANCHOR stage cannot pick up the
        // previous shot's anchor.
        ANCHOR.set(null);
        anchorFailed = false;
        anchorScale = 1.0;
        wallR = 0;
        // дальность прорисовки шота, иначе общая из настроек
        if (shot.renderDistance > 0 || cfg.renderDistance > 0)
            mc.f_91066_.m_231984_().m_231514_(
                    shot.renderDistance > 0 ? shot.renderDistance : cfg.renderDistance);
        // Per-shot camera, focus, bob and stone state is reset here, so nothing carries over from
        // the previous shot.
        focusInit = false;
        hero = null; duelB = null; duelA = null; pickE = null; proj = null; projDone = false; rideStone = null; lastPose = null;
        campKnown = false;
        waitIdx = 0; advanceBob = false;
        groundInit = false; bobInit = false; bobSpeed = 0; bobDist = 0; rollOut = 0; rollBase = 0;
        stonesPlanned = false; stonePlans.clear(); shakes.clear(); stonesSeen.clear();
        // The ANCHOR stage now polls for the value the server task below publishes.
        stage = Stage.ANCHOR;
        stageTicks = 0;
        say(String.format("шот %d/%d: %s", shotIndex + 1, queue.size(), shot.name));
        // Placement, time, weather and teleport all run in one server task, in that order; the
        // anchor is published last.
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) return;
            ServerLevel lvl = server.m_129783_();

            TrailerShot.Place p = shot.place;
            // Default place is the player's start position and yaw; only the modes below change
            // it.
            double x = home[0], z = home[2];
            float yaw = (float) home[3];
            // -1 means not yet known: only the default mode takes the height from home, the others
            // sample the terrain at x, z.
            int ground = -1;
            if (p.mode.equals("xz")) {
                x = p.x + 0.5;
                z = p.z + 0.5;
                yaw = p.yaw;
            } else if (p.mode.equals("city")) {
                /* Отходим на {@code p.offset} от центра города против взгляда yaw,
                   чтобы город был перед камерой. */
                CitySites.City c = ScenicBooth.city(lvl, p.city);
                // A missing city is logged and the shot is filmed from the default position, not
                // skipped.
                if (c == null) {
                    AlviDor.LOGGER.warn("[trailer] {}: нет города «{}», снимаю там, где стою",
                            shot.name, p.city);
                } else {
                    // Steps back along (sin yaw, -cos yaw), the opposite of the (-sin yaw, cos
                    // yaw) forward vector used elsewhere. With yaw 0 and offset 100 the point is
                    // 100 blocks towards -z from the centre, facing +z at it.
                    double yr = Math.toRadians(p.yaw);
                    x = c.cx() + Math.sin(yr) * p.offset + 0.5;
                    z = c.cz() - Math.cos(yr) * p.offset + 0.5;
                    yaw = p.yaw;
                }
            } else if (p.mode.equals("landmark")) {
                /* Первая из списка достопримечательность, найденная в этом мире;
                   не нашлась - шот пропускается. */
                KenshiBiomeSource bs = KenshiBiomeSource.of(lvl);
                // Landmark names are tried in list order, and the first one found in the world
                // wins; matching ignores case.
                LandmarkSites.Site site = null;
                if (bs != null) {
                    KenshiTerrainDensityFunction tdf =
                            new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
                    List<LandmarkSites.Site> sites = LandmarkSites.sites(lvl.m_7328_(), tdf);
                    for (String want : p.landmark) {
                        for (LandmarkSites.Site st : sites) {
                            if (st.landmark().id().equalsIgnoreCase(want)) { site = st; break; }
                        }
                        if (site != null) break;
                    }
                }
                if (site == null) {
                    AlviDor.LOGGER.warn("[trailer] {}: достопримечательностей {} в этом мире нет,"
                            + " шот пропущен", shot.name, p.landmark);
                    // Returns without setting ANCHOR; anchorFailed makes the client skip this shot
                    // on its next tick.
                    anchorFailed = true;
                    return;
                }
                x = site.x() + 0.5;
                z = site.z() + 0.5;
                yaw = p.yaw;
                /* Масштаб камеры по размеру достопримечательности, не меньше 40. */
                anchorScale = Math.max(40, site.landmark().core());
                // Logged at warn level, like the other progress lines here, so it stands out in
                // the log.
                AlviDor.LOGGER.warn("[trailer] {}: {} ({}) в ({},{}), размер {}",
                        shot.name, site.landmark().title(), site.landmark().id(),
                        site.x(), site.z(), (int) anchorScale);
            } else if (p.mode.equals("biome")) {
                /* Телепорт в биом (или случайный из LAND_BIOMES) и поиск суши рядом. */
                String biome = p.biome.equals("random")
                        ? LAND_BIOMES[new Random().nextInt(LAND_BIOMES.length)]
                        : p.biome;
                // A "random" biome picks uniformly from LAND_BIOMES on every shot.
                AlviDor.LOGGER.warn("[trailer] {}: биом {}", shot.name, biome);
                // Moves the player with the mod's own command; findLand then searches around the
                // player's position as read right after it.
                run(server, id, "kenshi world tp " + biome);
                double[] land = findLand(lvl, sp.m_20185_(), sp.m_20189_());
                x = land[0];
                z = land[1];
                yaw = p.yaw;
            } else {
                // Only the default mode reuses the player's start height; the others sample the
                // terrain.
                ground = (int) Math.floor(home[1]);
            }

            // Fills in ground from the terrain at the chosen column when the mode did not set it.
            if (ground < 0) ground = heightOf(lvl, (int) x, (int) z);
            lvl.m_8615_(shot.time);
            // "rain" and "storm" start 6000 ticks of rain, storm with thunder; anything else sets
            // a 6000-tick clear spell.
            switch (shot.weather) {
                case "rain" -> lvl.m_8606_(0, 6000, true, false);
                case "storm" -> lvl.m_8606_(0, 6000, true, true);
                default -> lvl.m_8606_(6000, 0, false, false);
            }
            // A live-observer shot uses creative mode, all others spectator; end restores the
            // saved mode.
            sp.m_143403_(shot.liveObserver ? GameType.CREATIVE : GameType.SPECTATOR);
            sp.m_8999_(lvl, x, ground + 1, z, yaw, 0);
            // Set after the teleport; the client reads it from the ANCHOR stage on, once more than
            // 60 ticks have passed.
            ANCHOR.set(new double[]{x, ground + 1, z, yaw});
        });
    }

    /**
     * Ищет сушу по кольцам через 40 блоков до 600 вокруг точки: сухо в самой клетке
     * и в 32 блоках по четырём сторонам. Не нашли - снимаем как есть.
     */
    private static double[] findLand(ServerLevel lvl, double x0, double z0) {
        // Ring 0 is the point itself; rings 40 to 600 have 12 points each, 30° apart, giving 181
        // candidates. Each candidate must be dry at its centre and at 32 blocks in the four axis
        // directions.
        for (int r = 0; r <= 600; r += 40) {
            int n = r == 0 ? 1 : 12;
            for (int i = 0; i < n; i++) {
                double a = Math.PI * 2 * i / n;
                int x = (int) (x0 + Math.cos(a) * r);
                int z = (int) (z0 + Math.sin(a) * r);
                if (isDryLand(lvl, x, z) && isDryLand(lvl, x + 32, z) && isDryLand(lvl, x - 32, z)
                        && isDryLand(lvl, x, z + 32) && isDryLand(lvl, x, z - 32)) {
                    // The first match in ring order wins, so the nearest dry spot is chosen.
                    return new double[]{x + 0.5, z + 0.5};
                }
            }
        }
        AlviDor.LOGGER.warn("[trailer] суша рядом с ({},{}) не найдена, снимаю как есть",
                (int) x0, (int) z0);
        // No dry spot within 600 blocks returns the start point unchanged.
        return new double[]{x0, z0};
    }

    /* Биомы для place.biome=random. */
    private static final String[] LAND_BIOMES = {
            "great_desert", "grey_desert", "stenn_desert", "skimsands", "okrans_pride",
            "okrans_valley", "skinners_roam", "border_zone", "burning_forest", "shem",
            "the_eye", "stobes_garden", "arach", "the_crater", "bonefields", "royal_valley",
            "greyshelf", "ashlands", "cannibal_plains", "dreg", "vain", "wend",
            "berserker_country", "deadlands", "iron_valleys", "the_black_desert",
            "spine_canyon", "darkfinger", "rebirth",
    };

    /**
     * Shifting the block coordinates right by 4 gives chunk coordinates; the chunk is requested
     * before the heightmap is read.
     */
    private static int heightOf(ServerLevel lvl, int x, int z) {
        lvl.m_6325_(x >> 4, z >> 4);
        int h = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // пустая колонка: берём уровень моря + 20
        return h <= lvl.m_141937_() + 2 ? lvl.m_5736_() + 20 : h;
    }

    /** Суша выше уровня моря и без жидкости в верхнем блоке. */
    private static boolean isDryLand(ServerLevel lvl, int x, int z) {
        // Dry means the surface is more than one block above sea level and the top block holds no
        // fluid.
        int h = heightOf(lvl, x, z);
        return h > lvl.m_5736_() + 1
                && lvl.m_8055_(new net.minecraft.core.BlockPos(x, h - 1, z))
                        .m_60819_().m_76178_();
    }

    /** Якорь готов: чистим отладку и запускаем команды сетапа. */
    private static void beginSpawn() {
        // Only called once ANCHOR is non-null, from the ANCHOR stage.
        double[] a = ANCHOR.get();
        ax = a[0];
        ay = a[1];
        az = a[2];
        ayaw = (float) a[3];
        IntegratedServer server = Minecraft.m_91087_().m_91092_();
        UUID id = Minecraft.m_91087_().f_91074_.m_20148_();
        stage = Stage.SPAWN;
        stageTicks = 0;
        server.execute(() -> {
            // The debug clear always runs before the setup commands; a leading slash on a setup
            // command is stripped.
            run(server, id, "kenshi debug clear");
            /* lateSetup: сетап запускается позже, в стадии WAIT. */
            if (!shot.lateSetup) {
                for (String c : shot.setup) {
                    run(server, id, c.startsWith("/") ? c.substring(1) : c);
                }
            }
        });
    }

    /** Выполняет серверную команду от имени игрока с уровнем прав 4; вывод и сбои идут в лог. */
    private static void run(MinecraftServer server, UUID id, String command) {
        // Runs as the player at permission level 4, with a custom source that sends every message
        // from the command to the log. A missing player skips the command silently.
        ServerPlayer sp = server.m_6846_().m_11259_(id);
        if (sp == null) return;
        try {
            CommandSource logger = new CommandSource() {
                public void m_213846_(Component c) {
                    AlviDor.LOGGER.warn("[trailer] > {}: {}", command, c.getString());
                }

                public boolean m_6999_() { return true; }

                public boolean m_7028_() { return true; }

                public boolean m_6102_() { return false; }
            };
            server.m_129892_().m_230957_(
                    sp.m_20203_().m_165484_(logger).m_81325_(4), command);
        } catch (Exception ex) {
            AlviDor.LOGGER.warn("[trailer] команда «{}» не прошла: {}", command, ex.toString());
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Фокус камеры
    // ════════════════════════════════════════════════════════════════════

    /** Центр внимания и его сглаживание, чтоб камера не дёргалась. */
    private static void updateFocus(Minecraft mc, float pt) {
        // Mobs count only when alive and within 90 blocks of the anchor. With focus=anchor the
        // scan is skipped, so the centroid falls back to the anchor itself.
        List<KenshiMobBase> mobs = new ArrayList<>();
        double sx = 0, sy = 0, sz = 0;
        if (!shot.camera.focus.equals("anchor") && mc.f_91073_ != null) {
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (e instanceof KenshiMobBase m && m.m_6084_()
                        && m.m_20275_(ax, ay, az) < 90.0 * 90.0) {
                    Vec3 p = m.m_20318_(pt);
                    sx += p.f_82479_;
                    sy += p.f_82480_;
                    sz += p.f_82481_;
                    mobs.add(m);
                }
            }
        }
        // Both flags are recomputed from scratch on every call.
        projFlying = false;
        projFresh = false;
        if ((shot.camera.focus.equals("projectile") || shot.startWhen.equals("projectile"))
                && mc.f_91073_ != null) {
            // A tracked projectile that dies or drops below the moving threshold is released for
            // good through projDone.
            if (proj != null && (!proj.m_6084_() || !moving(proj))) {
                proj = null;
                projDone = true;
            }
            Entity newest = null;
            int bestAge = Integer.MAX_VALUE;
            for (Entity e : mc.f_91073_.m_104735_()) {
                if (!(e instanceof net.minecraft.world.entity.projectile.Projectile)
                        || !e.m_6084_() || !moving(e)
                        || e.m_20275_(ax, ay, az) >= 140.0 * 140.0) continue;
                // Counts only projectiles that are alive, moving and within 140 blocks of the
                // anchor.
                projFlying = true;
                if (e.f_19797_ <= 12) projFresh = true;
                /* При нескольких летящих берём самый свежий. */
                if (e.f_19797_ < bestAge) {
                    // The youngest projectile wins, by its age in ticks.
                    bestAge = e.f_19797_;
                    newest = e;
                }
            }
            // A new projectile is adopted only when none is tracked and none has finished yet in
            // this shot.
            if (proj == null && !projDone) {
                proj = newest;
            }
        }
        int n = mobs.size();
        // Mob centroid, or the anchor when no mobs qualified.
        double cx = n > 0 ? sx / n : ax, cy = n > 0 ? sy / n : ay, cz = n > 0 ? sz / n : az;
        // разброс формации для startWhen=clash
        double d = 0;
        // Summed distance of each mob from the centroid, averaged below.
        for (KenshiMobBase m : mobs) d += Math.sqrt(m.m_20275_(cx, cy, cz));
        // With ten mobs each 12 blocks from the centre, spread is 12, under the 14 that triggers
        // startWhen=clash.
        spread = n >= 8 ? d / n : 1e9; // меньше восьми мобов - формации нет

        double tx = cx, ty = cy, tz = cz;
        // The target starts at the centroid; each focus mode below replaces it only when its
        // subject exists, otherwise the centroid stays.
        if (shot.camera.focus.equals("projectile") && proj != null) {
            Vec3 p = proj.m_20318_(pt);
            tx = p.f_82479_;
            ty = p.f_82480_;
            tz = p.f_82481_;
        } else if (shot.camera.focus.equals("pick")) {
            pickEntity(mc);
            if (pickE != null) {
                Vec3 p = pickE.m_20318_(pt);
                tx = p.f_82479_;
                ty = p.f_82480_;
                tz = p.f_82481_;
            }
        } else if (shot.camera.focus.equals("duel") && n > 1) {
            pickDuel(mobs, cx, cy, cz);
            if (duelA != null && duelB != null) {
                Vec3 pa = duelA.m_20318_(pt);
                Vec3 pb = duelB.m_20318_(pt);
                tx = (pa.f_82479_ + pb.f_82479_) / 2;
                ty = (pa.f_82480_ + pb.f_82480_) / 2;
                tz = (pa.f_82481_ + pb.f_82481_) / 2;
            }
        } else if (shot.camera.focus.equals("hero") && n > 0) {
            // A new hero is picked only when there is none or the current one died: the mob with
            // the smallest distance to the centroid.
            if (hero == null || !hero.m_6084_()) {
                KenshiMobBase best = null;
                double bd = 1e18;
                for (KenshiMobBase m : mobs) {
                    double dd = m.m_20275_(cx, cy, cz);
                    if (dd < bd) {
                        bd = dd;
                        best = m;
                    }
                }
                hero = best;
            }
            if (hero != null && hero.m_6084_()) {
                Vec3 p = hero.m_20318_(pt);
                tx = p.f_82479_;
                ty = p.f_82480_;
                tz = p.f_82481_;
            }
        }
        /* focusForward: сдвиг фокуса на N блоков вперёд от якоря по его yaw,
         * только при focus=anchor. */
        if (shot.camera.focus.equals("anchor") && shot.camera.focusForward != 0) {
            // Moves along the forward vector (-sin yaw, cos yaw); with yaw 90 and focusForward 10
            // the target moves 10 blocks towards -x.
            double yr = Math.toRadians(ayaw);
            tx += -Math.sin(yr) * shot.camera.focusForward;
            tz += Math.cos(yr) * shot.camera.focusForward;
        }

        // After a snap, later calls ease the filtered focus towards the target.
        if (!focusInit) {
            fx = tx;
            fy = ty;
            fz = tz;
            focusInit = true;
        } else {
            /* Сглаживание: быстрое за снарядом, среднее за мобом, медленное за центром. */
            double k = shot.camera.focus.equals("projectile") ? 0.6
                    : shot.camera.focus.equals("hero") || shot.camera.focus.equals("duel")
                    || shot.camera.focus.equals("pick") ? 0.18 : 0.05;
            // Each call closes a fraction k of the gap. At k = 0.05 the gap shrinks to 0.95^20 ≈
            // 0.36 after 20 calls, about 64% of the way.
            fx += (tx - fx) * k;
            fy += (ty - fy) * k;
            fz += (tz - fz) * k;
        }
    }

    /** Подходит ли живая сущность под camera.pick: «type:часть id» или «role:роль». */
    private static boolean matchesPick(Entity e) {
        // "type:" matches when the entity type's registry path contains the text after the prefix.
        // "role:" compares a Kenshi mob's client role name, ignoring case. Any other form matches
        // nothing.
        String pk = shot.camera.pick;
        if (!(e instanceof LivingEntity) || !e.m_6084_()) return false;
        if (pk.startsWith("type:")) {
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            return key != null && key.m_135815_().contains(pk.substring(5));
        }
        if (pk.startsWith("role:")) {
            return e instanceof KenshiMobBase m && m.clientRole().name().equalsIgnoreCase(pk.substring(5));
        }
        return false;
    }

    private static void pickEntity(Minecraft mc) {
        // Keeps the current pick while alive and within 260 blocks; a replacement must be within
        // 160 of the anchor, and the nearest one wins.
        if (pickE != null && pickE.m_6084_() && pickE.m_20275_(ax, ay, az) < 260.0 * 260.0) return;
        pickE = null;
        double best = 1e18;
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (!matchesPick(e)) continue;
            double d = e.m_20275_(ax, ay, az);
            if (d < 160.0 * 160.0 && d < best) {
                best = d;
                pickE = (LivingEntity) e;
            }
        }
    }

    /** Пара врагов для focus=duel: держим, пока оба живы и ближе 12 блоков друг к другу. */
    private static void pickDuel(List<KenshiMobBase> mobs, double cx, double cy, double cz) {
        // An existing pair is kept while both live and stay closer than 12 blocks; otherwise all
        // pairs are scored again.
        if (duelA != null && duelB != null && duelA.m_6084_() && duelB.m_6084_()
                && duelA.m_20280_(duelB) < 12.0 * 12.0) return;
        /* Новую пару ищем рядом с текущим фокусом. */
        double fromX = focusInit ? fx : cx;
        // The search starts from the filtered focus once it exists, so a new pair tends to be near
        // where the camera already looks.
        double fromY = focusInit ? fy : cy;
        double fromZ = focusInit ? fz : cz;
        KenshiMobBase ba = null, bb = null;
        double best = 1e18;
        for (int i = 0; i < mobs.size(); i++) {
            KenshiMobBase a = mobs.get(i);
            for (int j = i + 1; j < mobs.size(); j++) {
                KenshiMobBase b = mobs.get(j);
                // Pairs from the same team are skipped.
                if (a.getTeamId() == b.getTeamId()) continue;
                double d = Math.sqrt(a.m_20280_(b));
                boolean fighting = a.m_5448_() == b || b.m_5448_() == a;
                double mx = (a.m_20185_() + b.m_20185_()) / 2;
                double my = (a.m_20186_() + b.m_20186_()) / 2;
                double mz = (a.m_20189_() + b.m_20189_()) / 2;
                /* Лучше пара ближе друг к другу и к фокусу; дерущиеся в приоритете. */
                double near = Math.sqrt((mx - fromX) * (mx - fromX) + (my - fromY) * (my - fromY)
                        + (mz - fromZ) * (mz - fromZ));
                // Lower is better. A fighting pair 4 apart with its midpoint 20 from the focus
                // scores 5 + 4 - 6 = 3. That beats an idle pair 2 apart with its midpoint 8 away,
                // which scores 2 + 2 = 4.
                double score = near * 0.25 + d - (fighting ? 6 : 0);
                if (score < best) {
                    best = score;
                    ba = a;
                    bb = b;
                }
            }
        }
        duelA = ba;
        duelB = bb;
    }

    // ════════════════════════════════════════════════════════════════════
    //  Поза камеры
    // ════════════════════════════════════════════════════════════════════

    /** Поза в моменте {@code tSec}. */
    private static CameraRig.Pose pose(double tSec) {
        // Builds the raw pose from the shot's camera, then finishes it either with eyePose or with
        // avoidWalls; both also record lastPose.
        TrailerShot.Cam c = shot.camera;
        CameraRig.Pose p;
        if (c.type.equals("path")) {
            // space=focus moves the path with the filtered focus; otherwise the path is fixed to
            // the anchor.
            boolean onFocus = c.space.equals("focus");
            double ox = onFocus ? fx : ax, oy = onFocus ? fy : ay, oz = onFocus ? fz : az;
            if (c.relative.equals("wall")) {
                /* relative=wall: начало пути сдвигается на радиус стены по yaw якоря. */
                double yr = Math.toRadians(ayaw);
                // Shifts the origin wallR blocks along the anchor's forward vector; wallR is 0
                // until siegeAim has found a siege.
                ox += -Math.sin(yr) * wallR;
                oz += Math.cos(yr) * wallR;
            }
            p = CameraRig.path(c, tSec, ox, oy, oz, ayaw, fx, fy, fz);
        } else {
            /* relative=landmark: радиус, высота и focusY орбиты масштабируются
             * по размеру достопримечательности. */
            TrailerShot.Cam o = c;
            // A scaled copy is used, so the shot's own camera values stay unscaled between frames
            // and shots.
            if (c.relative.equals("landmark")) {
                o = new TrailerShot.Cam();
                o.type = c.type; o.focus = c.focus; o.degrees = c.degrees;
                o.startDeg = c.startDeg; o.fov = c.fov; o.radius = c.radius * anchorScale;
                o.height = c.height * anchorScale; o.focusY = c.focusY * anchorScale;
            }
            // Orbits take normalized progress, 0 at the start and 1 at shot.duration, while paths
            // get seconds.
            p = CameraRig.orbit(o, tSec / shot.duration, fx, fy, fz);
        }
        // Cleared each call; only eyePose with bob sets it again.
        rollBase = 0f;
        // Eye-level paths follow the ground and skip the wall-avoidance step.
        if (c.type.equals("path") && c.eye > 0) return eyePose(Minecraft.m_91087_(), p, tSec);
        return avoidWalls(Minecraft.m_91087_(), p);
    }

    /**
     * Smoothed ground height under an eye-level camera; groundInit false makes the next eyePose
     * take the sampled value directly.
     */
    private static double groundSm;
    private static boolean groundInit;

    // покачивание шага: пройденный путь, последняя точка и сглаженная скорость
    private static boolean bobInit;
    /**
     * bobDist is the distance walked, bobPx and bobPz the last sampled point, and bobSpeed the
     * smoothed speed in blocks per second.
     */
    private static double bobDist, bobPx, bobPz, bobSpeed;
    /**
     * rollBase is the bob roll; rollOut adds the shake roll in shakeAndKick and is used only in
     * RECORD.
     */
    private static float rollBase, rollOut;

    /**
     * Режим от первого лица: камера на высоте {@code eye} над сглаженной землёй под ней,
     * с покачиванием шага по пройденному пути.
     */
    private static CameraRig.Pose eyePose(Minecraft mc, CameraRig.Pose p, double tSec) {
        // Casts down 70 blocks from 3.5 above the smoothed ground, or from 40 above the anchor on
        // the first call. A miss keeps the previous ground, and hits are eased in at 35% per call.
        double x = p.x();
        double z = p.z();
        double startY = groundInit ? groundSm + 3.5 : ay + 40.0;
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(new Vec3(x, startY, z),
                new Vec3(x, startY - 70.0, z), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        double g = hit.m_6662_() == HitResult.Type.MISS ? (groundInit ? groundSm : ay) : hit.m_82450_().f_82480_;
        groundSm = groundInit ? groundSm + (g - groundSm) * 0.35 : g;
        groundInit = true;
        // The path's height above the anchor stays as an offset: a key 2 above the anchor with eye
        // 1.7 gives ground + 3.7.
        double y = groundSm + shot.camera.eye + (p.y() - ay);
        float yaw = p.yaw();
        float pitch = p.pitch();
        double bob = shot.camera.bob;
        if (bob > 0) {
            if (advanceBob) {
                // Distance is added only when advanceBob is set, so one step is counted per
                // recorded frame.
                double d = bobInit ? Math.hypot(x - bobPx, z - bobPz) : 0;
                bobDist += d;
                bobPx = x;
                bobPz = z;
                bobInit = true;
                // Converts per-frame distance to blocks per second: 0.1 block per frame at 30 fps
                // gives 3, eased in at 8%.
                bobSpeed += (d * cfg.fps - bobSpeed) * 0.08;
            }
            // Step sway fades in linearly and reaches full strength at 1.6 blocks per second; the
            // slow sine terms below still run when standing.
            double w = Math.min(1, bobSpeed / 1.6); // на малой скорости шаг не качает
            // One phase cycle per 1.5 blocks walked; height and pitch use twice the phase, yaw and
            // roll once.
            double ph = bobDist * Math.PI * 2 / 1.5;
            y += bob * (w * 0.045 * Math.sin(ph * 2) + 0.01 * Math.sin(tSec * 1.4));
            pitch += (float) (bob * (w * 0.35 * Math.sin(ph * 2) + 0.12 * Math.sin(tSec * 1.1)));
            yaw += (float) (bob * w * 0.3 * Math.sin(ph));
            rollBase = (float) (bob * w * 0.45 * Math.sin(ph));
        }
        CameraRig.Pose out = new CameraRig.Pose(x, y, z, yaw, pitch, p.fov());
        // Stored so later smoothing and poseAt see the last pose given out.
        lastPose = out;
        return out;
    }

    /** Телепортирует игрока на сервере в заданную позу. */
    private static void followWithPlayer(Minecraft mc, CameraRig.Pose p) {
        // Moves the server player to the pose; used once at WARMUP start to put the player above
        // the anchor.
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp != null)
                sp.m_8999_(server.m_129783_(), p.x(), p.y(), p.z(), p.yaw(), p.pitch());
        });
    }

    // ════════════════════════════════════════════════════════════════════
    //  Стадии
    // ════════════════════════════════════════════════════════════════════

    private static void autoTick(Minecraft mc) {
        // Runs only when an auto list was given and a single-player world with a player is loaded.
        if (autoDone || AUTO.isEmpty() || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.m_91092_() == null) return;
        // Counts down before each attempt.
        if (--autoWait > 0) return;
        // After a placement, the run starts only once the client world's dimension equals
        // Level.f_46428_; otherwise the placement repeats after 60 ticks.
        if (autoPlaced && mc.f_91073_.m_46472_() == Level.f_46428_) {
            autoDone = true;
            start(AUTO.equals("all") ? null : AUTO);
            return;
        }
        /* Помечаем игрока как уже появившегося и ставим в 150 блоках к востоку от The Hub. */
        autoWait = 60;
        // Marks that a placement was done, so the next attempt may start the run.
        autoPlaced = true;
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) return;
            // Writes a true "kenshiSpawned" flag into the player's persisted tag and stores the
            // tag back.
            CompoundTag root = sp.getPersistentData().m_128469_("PlayerPersisted");
            root.m_128379_("kenshiSpawned", true);
            sp.getPersistentData().m_128365_("PlayerPersisted", root);
            ServerLevel lvl = server.m_129783_();
            CitySites.City c = ScenicBooth.city(lvl, "The Hub");
            // 150 blocks towards +x of the city centre, or 0, 0 when the city is not found; the
            // player faces yaw 90.
            int x = c == null ? 0 : c.cx() + 150, z = c == null ? 0 : c.cz();
            sp.m_8999_(lvl, x + 0.5, heightOf(lvl, x, z) + 1, z + 0.5, 90, 0);
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Works once per client tick, at the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (stage == Stage.IDLE) {
            autoTick(mc);
            return;
        }
        // Losing the world or player aborts the run and restores settings.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            stop("мир закрыт");
            return;
        }
        // любое меню закрываем, иначе одиночный мир встанет на паузу
        if (mc.f_91080_ != null) mc.m_91152_(null);

        // раз в секунду убираем пыльные бури и газовые облака
        if (++hazardTicks % 20 == 1 && (shot == null || shot.killStorms)) {
            // At most once a second, and only when the shot allows it or no shot is loaded, both
            // hazard entity types are killed on the server.
            IntegratedServer server = mc.m_91092_();
            UUID id = mc.f_91074_.m_20148_();
            server.execute(() -> {
                run(server, id, "kill @e[type=alvidor:dust_storm]");
                run(server, id, "kill @e[type=alvidor:gas_cloud]");
            });
        }

        // Runs before the RECORD check, so a ride stone is followed in every active stage.
        followRideStone(mc);
        if (stage == Stage.RECORD) {
            // In RECORD the client tick only steps TrailerClock; the camera and capture run in
            // onRenderStart.
            TrailerClock.clientStep();
            return;
        }

        stageTicks++;
        switch (stage) {
            case ANCHOR -> {
                // Checked first, so a missing landmark skips the shot without waiting for the
                // timeout.
                if (anchorFailed) {
                    nextShot();
                    return;
                }
                if (ANCHOR.get() != null) {
                    // Waits more than 60 ticks after the anchor appears before setup begins.
                    if (stageTicks > 60) beginSpawn();
                } else if (stageTicks > 6000) {
                    AlviDor.LOGGER.warn("[trailer] {}: якорь не найден, шот пропущен", shot.name);
                    // After 6000 ticks without an anchor the shot is skipped.
                    nextShot();
                }
            }
            case SPAWN -> {
                /* Две секунды на команды сетапа. */
                if (stageTicks > 40) {
                    // SPAWN lasts 41 ticks, giving the setup commands time to act before the
                    // camera moves.
                    stage = Stage.WARMUP;
                    stageTicks = 0;
                    // The next updateFocus snaps to the scene as it is after setup.
                    focusInit = false;
                }
            }
            case WARMUP -> {
                ((ParticleEngineInvoker) mc.f_91061_).alvidor$clearParticles();
                // Partial tick of this frame, used to interpolate entity positions.
                float pt = mc.m_91296_();
                updateFocus(mc, pt);
                CameraRig.Pose p0 = pose(0);
                // в первый тик ставим игрока над якорем
                if (stageTicks == 1) followWithPlayer(mc, new CameraRig.Pose(ax, ay + 2, az, ayaw, 0f, 70f));
                // The camera holds at its start pose all through warm-up.
                applyPose(p0);
                /* Ждём warmup, 90% чанков в дальности прорисовки и готовый горизонт,
                   но не дольше warmup + 1600 тиков. */
                int r = mc.f_91066_.m_193772_();
                // Needs 90% of the square chunk area: with a radius of 12 that is at least 563 of
                // 625 chunks.
                boolean chunks = mc.f_91073_.m_7726_().m_8482_()
                        >= 0.9 * (2 * r + 1) * (2 * r + 1);
                boolean ready = stageTicks >= shot.warmup + 20 && chunks
                        && com.alvidor.client.horizon.HorizonRenderer.settled();
                // Moves on when warmup + 20 ticks have passed with chunks and horizon ready, or
                // anyway after warmup + 1600 ticks.
                if (ready || stageTicks > shot.warmup + 1600) {
                    stage = shot.prefly ? Stage.PREFLY : Stage.SETTLE;
                    stageTicks = 0;
                    // Cleared so that avoidWalls snaps its lift for the next stage instead of
                    // easing in from the warm-up pose.
                    lastPose = null;
                }
            }
            case PREFLY -> {
                /* Пролёт камеры по всему пути за 160 тиков до записи. */
                float pt = mc.m_91296_();
                // Focus keeps updating while flying the path.
                updateFocus(mc, pt);
                // Reaches the shot's end pose at tick 160 and holds it until tick 170, then
                // returns to the start in SETTLE.
                applyPose(pose(shot.duration
                        * Math.min(1, stageTicks / 160.0)));
                if (stageTicks >= 170) {
                    stage = Stage.SETTLE;
                    stageTicks = 0;
                    lastPose = null;
                }
            }
            case SETTLE -> {
                updateFocus(mc, mc.m_91296_());
                applyPose(pose(0));
                // After 30 ticks at the start pose, recording begins at once only for
                // startWhen=warmup without lateSetup; everything else waits in WAIT.
                if (stageTicks >= 30) {
                    if (shot.startWhen.equals("warmup") && !shot.lateSetup) beginRecord(mc);
                    else {
                        stage = Stage.WAIT;
                        stageTicks = 0;
                    }
                }
            }
            case WAIT -> {
                ((ParticleEngineInvoker) mc.f_91061_).alvidor$clearParticles();
                // lateSetup: команды сетапа в первый тик ожидания
                if (stageTicks == 1 && shot.lateSetup) {
                    // With lateSetup the setup commands run here, on the first WAIT tick.
                    IntegratedServer server = mc.m_91092_();
                    UUID id = mc.f_91074_.m_20148_();
                    server.execute(() -> {
                        for (String c : shot.setup)
                            run(server, id, c.startsWith("/") ? c.substring(1) : c);
                    });
                }
                /* Лагерь осады ищем каждые 2 с, пока не найден. */
                if (shot.siegeAim && !campKnown && (stageTicks == 1 || stageTicks % 40 == 0)) siegeAim(mc);
                // Every 400 ticks, siege shots send a status command whose output reaches the log
                // through run.
                if (shot.siegeAim && stageTicks % 400 == 0) {
                    /* диагностика осады в лог */
                    IntegratedServer server = mc.m_91092_();
                    UUID id = mc.f_91074_.m_20148_();
                    server.execute(() -> run(server, id, "kenshi dev siegestatus"));
                }
                /* команды ожидания по их времени от начала WAIT */
                while (waitIdx < shot.waitCmds.size()
                        && shot.waitCmds.get(waitIdx).t * 20 <= stageTicks) {
                    // The index advances before the task is queued, so each wait command runs
                    // once; t is in seconds, so t = 2.5 fires at tick 50.
                    String cmd = shot.waitCmds.get(waitIdx++).cmd;
                    IntegratedServer server = mc.m_91092_();
                    UUID id = mc.f_91074_.m_20148_();
                    server.execute(() -> run(server, id, cmd));
                }
                /* Снаряд для старта или фокуса пускаем сами. */
                if (stageTicks == 1 && (shot.startWhen.equals("projectile") && !shot.siegeAim
                        || shot.camera.focus.equals("projectile"))) {
                    // Fires when startWhen=projectile without siegeAim, or whenever the camera
                    // follows a projectile; it is launched once, on the first WAIT tick.
                    launchRideStone(mc);
                }
                updateFocus(mc, mc.m_91296_());
                applyPose(pose(0));
                // clash waits for a tight formation and projectile for a fresh throw. Any other
                // value starts at once without lateSetup, and with it after warmup ticks. waitMax
                // forces the start either way.
                boolean now = switch (shot.startWhen) {
                    case "clash" -> spread < 14;
                    case "projectile" -> projFresh;
                    default -> !shot.lateSetup || stageTicks >= shot.warmup;
                };
                if (now || stageTicks > shot.waitMax) beginRecord(mc);
            }
            default -> {
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    //  Запись
    // ════════════════════════════════════════════════════════════════════

    private static void beginRecord(Minecraft mc) {
        // Output goes to a per-group subfolder when a group is set; numbering is per group, so the
        // third shot in a group is written as 03_<name>.
        try {
            File dir = shot.group != null && !shot.group.isBlank()
                    ? new File(outDir, shot.group) : outDir;
            dir.mkdirs();
            int n = groupCount.merge(shot.group == null ? "" : shot.group, 1, Integer::sum);
            String base = String.format("%02d_%s", n, shot.name);
            RenderTarget rt = mc.m_91385_();
            // размер кадра берём с фреймбуфера
            cfg.width = rt.f_83915_;
            // Frames are encoded at the framebuffer's actual size, which may differ from the
            // requested window size.
            cfg.height = rt.f_83916_;
            encoder = new FrameEncoder(dir, base, cfg, shot.caption, shot.duration);
        } catch (Exception ex) {
            AlviDor.LOGGER.error("[trailer] ffmpeg не запустился", ex);
            stop("нет ffmpeg: " + ex.getMessage());
            return;
        }
        // Clears per-recording state again, so warm-up camera motion does not carry into the first
        // frame.
        frame = 0;
        laterIdx = 0;
        lastPose = null;
        groundInit = false;
        bobInit = false; bobSpeed = 0; bobDist = 0;
        stonesPlanned = false; stonePlans.clear(); shakes.clear(); stonesSeen.clear();

        totalFrames = Math.round(shot.duration * cfg.fps);
        stage = Stage.RECORD;
        // From here world ticks follow recorded frames at cfg.fps.
        TrailerClock.startFake(cfg.fps);
        TrailerClock.setLockstep(true); // тики мира = кадры записи
    }

    /** Кадр записи: в START ставим камеру, в END снимаем кадр и отдаём кодеру. */
    @SubscribeEvent
    public static void onRenderStart(TickEvent.RenderTickEvent e) {
        // Particles are cleared on every START phase in any active stage, and again before posing
        // in RECORD.
        if (stage == Stage.IDLE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (e.phase == TickEvent.Phase.START && mc.f_91073_ != null)
            ((ParticleEngineInvoker) mc.f_91061_).alvidor$clearParticles();
        if (stage != Stage.RECORD) return;

        if (e.phase == TickEvent.Phase.START) {
            // Video time in seconds, from the frame count and independent of wall time.
            double t = frame / (double) cfg.fps;
            // Writes one diagnostic line per second of video.
            if (frame % cfg.fps == 0) {
                net.minecraft.client.player.LocalPlayer pl = mc.f_91074_;
                AlviDor.LOGGER.warn("[trailer-diag] {} t={} cam=({},{},{}) focus=({},{},{}) игрок=({},{},{}) измерение={} экран={} чанков={} hero={} proj={}",
                        shot.name, (int) t, (int) TrailerClock.camX, (int) TrailerClock.camY, (int) TrailerClock.camZ,
                        (int) fx, (int) fy, (int) fz,
                        (int) pl.m_20185_(), (int) pl.m_20186_(), (int) pl.m_20189_(),
                        mc.f_91073_.m_46472_().m_135782_().m_135815_(),
                        mc.f_91080_ == null ? "нет" : mc.f_91080_.getClass().getSimpleName(),
                        mc.f_91073_.m_7726_().m_8482_(),
                        hero != null, proj != null);
            }
            // later commands are keyed by video seconds and fire on the first frame whose time
            // reaches them.
            while (laterIdx < shot.later.size() && shot.later.get(laterIdx).t <= t) {
                String cmd = shot.later.get(laterIdx++).cmd;
                IntegratedServer server = mc.m_91092_();
                UUID id = mc.f_91074_.m_20148_();
                server.execute(() -> run(server, id, cmd));
            }
            ((ParticleEngineInvoker) mc.f_91061_).alvidor$clearParticles();
            // Time speed comes from the slowmo keys for this moment in the video.
            TrailerClock.speed = speedAt(t);
            updateFocus(mc, e.renderTickTime);
            // The bob advances only for this one pose per frame.
            advanceBob = true;
            CameraRig.Pose p = pose(t);
            advanceBob = false;
            // Impact shake needs the current pose, so it is checked before shakeAndKick reads the
            // shake list.
            if (shot.autoShake) detectStoneImpacts(mc, p, t);
            // Plans stones on the first frame that needs them and fires each at its time.
            if (shot.hitCameraAt > 0 || !shot.stones.isEmpty()) stoneShow(mc, t);
            // Shake and impact kick are added after wall avoidance, so they may push the view
            // briefly.
            p = shakeAndKick(p, t);
            applyPose(p);
        } else {
            // END phase: the frame just rendered is read back, effects are painted on it and it is
            // handed to the encoder.
            byte[] px = grab(mc);
            fxPixels(px, frame / (double) cfg.fps);
            encoder.push(px);

            frame++;
            // After the last frame the encoder is closed and the clock freed before the next shot
            // is queued.
            if (frame >= totalFrames) {
                finishEncoder();
                TrailerClock.camActive = false;
                TrailerClock.setLockstep(false);
                TrailerClock.stopFake();
                TrailerClock.speed = 1.0;
                nextShot();
            }
        }
    }

    /** Камень пропал ближе 40 блоков от камеры - добавляем тряску, чем ближе, тем сильнее. */
    private static void detectStoneImpacts(Minecraft mc, CameraRig.Pose cam, double t) {
        // A stone that was alive last frame and is gone now counts as an impact at its last
        // position. At 10 blocks the shake amplitude is 0.6 + 0.75 × 3.2 = 3.0, lasting 0.7 s.
        Set<Integer> now = new HashSet<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof CatapultStoneEntity st && st.m_6084_()) {
                now.add(st.m_19879_());
                stonesSeen.put(st.m_19879_(), new double[]{st.m_20185_(), st.m_20186_(), st.m_20189_()});
            }
        }
        Iterator<Map.Entry<Integer, double[]>> it = stonesSeen.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, double[]> en = it.next();
            if (now.contains(en.getKey())) continue;
            double[] l = en.getValue();
            double d = Math.sqrt((l[0] - cam.x()) * (l[0] - cam.x())
                    + (l[1] - cam.y()) * (l[1] - cam.y())
                    + (l[2] - cam.z()) * (l[2] - cam.z()));
            if (d < 40) shakes.add(new double[]{t, 0.6 + (1 - d / 40) * 3.2, 0.7});
            it.remove();
        }
    }

    /** Тряска от падений камней и удар камня в камеру. */
    private static CameraRig.Pose shakeAndKick(CameraRig.Pose p, double t) {
        // Each shake runs from its start for its duration; u is its progress from 0 to 1.
        double dy = 0, dp = 0, dr = 0;
        for (double[] s : shakes) {
            double u = (t - s[0]) / s[2];
            if (u < 0 || u > 1) continue;
            // Halfway through, u = 0.5, a shake has a quarter of its starting amplitude.
            double a = s[1] * (1 - u) * (1 - u); // спад квадратом
            dy += a * (Math.sin(t * 61 + s[0]) + 0.5 * Math.sin(t * 113));
            dp += a * (Math.sin(t * 71 + 1.7) + 0.5 * Math.sin(t * 127));
            dr += a * 0.6 * Math.sin(t * 53 + 0.4);
        }
        // The kick eases over 0.09 s up to +24 pitch, +7 roll and +5 yaw, then stays there until
        // the shot ends.
        if (shot.hitCameraAt > 0 && t >= shot.hitCameraAt) {
            double u = Math.min(1, (t - shot.hitCameraAt) / 0.09); // удар за 0.09 с
            double k = CameraRig.ease(u);
            dp += 24 * k;
            dr += 7 * k;
            dy += 5 * k;
        }
        // Used by applyPose only during RECORD.
        rollOut = rollBase + (float) dr;
        return new CameraRig.Pose(p.x(), p.y(), p.z(),
                p.yaw() + (float) dy, p.pitch() + (float) dp, p.fov());
    }

    /** Белая вспышка и затем чёрный кадр после удара камня в камеру. */
    private static void fxPixels(byte[] px, double t) {
        // Bytes come in groups of four with alpha at index 3. The first 0.035 s blend 85% white,
        // up to 0.07 s 50%, and later frames are opaque black. At 85% a channel of 100 becomes 100
        // × 0.15 + 216.75, stored as 231.
        if (shot.hitCameraAt <= 0 || t < shot.hitCameraAt) return;
        double u = t - shot.hitCameraAt;
        if (u < 0.07) {
            double a = u < 0.035 ? 0.85 : 0.5;
            for (int i = 0; i < px.length; i += 4)
                for (int c = 0; c < 3; c++)
                    px[i + c] = (byte) Math.min(255, (px[i + c] & 0xff) * (1 - a) + 255 * a);
        } else {
            // чёрный непрозрачный кадр
            Arrays.fill(px, (byte) 0);
            for (int i = 3; i < px.length; i += 4) px[i] = (byte) 0xff;
        }
    }

    /** Бисекция скорости броска под дальность {@code dist}: {скорость, тики полёта}. */
    private static double[] solveFlight(double dist, double dyT, double loft) {
        // Forty halvings of [1, 9] narrow the speed to far below a thousandth. hi is returned, so
        // the range reaches at least dist whenever it lies inside that bracket.
        double lo = 1, hi = 9;
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2;
            if (flight(mid, loft, dyT)[0] < dist) lo = mid;
            else hi = mid;
        }
        return new double[]{hi, flight(hi, loft, dyT)[1]};
    }

    /** {дальность, тики} полёта до высоты {@code dyT} на спуске. */
    private static double[] flight(double vv, double loft, double dyT) {
        // Steps the stone tick by tick with drag and a fixed drop. It returns the horizontal
        // distance and tick count once the stone is falling at or below dyT; after 900 ticks it
        // reports an effectively infinite range.
        double hx = 0, hy = 0;
        double vh = vv * Math.cos(loft), vy = vv * Math.sin(loft);
        for (int t = 1; t < 900; t++) {
            hx += vh;
            hy += vy;
            vh *= 0.99F;
            vy = vy * 0.99F - 0.0258F;
            if (vy < 0 && hy <= dyT) return new double[]{hx, t};
        }
        return new double[]{1e9, 900};
    }

    /**
     * Камни шота: один раз планируем броски по будущим позам камеры,
     * затем запускаем каждый на сервере в его время.
     */
    private static void stoneShow(Minecraft mc, double t) {
        // The throws are planned once per recording, from poses predicted by poseAt for each
        // stone's time.
        if (!stonesPlanned) {
            stonesPlanned = true;
            for (TrailerShot.Stone st : shot.stones) {
                // Uses the current filtered focus; pose reads it but poseAt does not change it.
                CameraRig.Pose c = poseAt(st.t);
                double yr = Math.toRadians(c.yaw());
                // Forward is (-sin yaw, cos yaw) and right is (-cos yaw, -sin yaw); ahead and
                // right place the impact point relative to the camera.
                double fwx = -Math.sin(yr), fwz = Math.cos(yr);
                double rtx = -Math.cos(yr), rtz = -Math.sin(yr);
                planStone(mc, st.t, c.x() + fwx * st.ahead + rtx * st.right, c.y() + st.dy,
                        c.z() + fwz * st.ahead + rtz * st.right, fwx, fwz, false);
            }
            /* hitCameraAt: камень в саму камеру, из лагеря, если он известен. */
            if (shot.hitCameraAt > 0) {
                // A stone aimed at the camera itself, launched from the camp when known.
                CameraRig.Pose c = poseAt(shot.hitCameraAt);
                double yr = Math.toRadians(c.yaw());
                planStone(mc, shot.hitCameraAt, c.x(), c.y(), c.z(), -Math.sin(yr), Math.cos(yr), true);
            }
        }
        // A plan whose fireAt falls before the current time fires on the first frame that sees it.
        for (StonePlan p : stonePlans) {
            if (p.fired || t < p.fireAt) continue;
            p.fired = true;
            IntegratedServer server = mc.m_91092_();
            server.execute(() -> {
                CatapultStoneEntity stone = new CatapultStoneEntity(
                        server.m_129783_(), p.lx, p.ly, p.lz);
                // Speed is split into horizontal and vertical parts by the loft angle, along the
                // planned direction.
                stone.m_20334_(p.ux * p.vv * Math.cos(p.loft), p.vv * Math.sin(p.loft),
                        p.uz * p.vv * Math.cos(p.loft));
                server.m_129783_().m_7967_(stone);
            });
        }
    }

    /**
     * Ищет осаду с лагерем рядом с якорем: направляет якорь на орудия, берёт радиус
     * стены города и ставит игрока-наблюдателя на долю {@code observerAt} пути к орудиям.
     */
    private static void siegeAim(Minecraft mc) {
        // Anchor values and observerAt are copied before the task is posted, so the server thread
        // works on a fixed snapshot.
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        double cx = ax, cy = ay, cz = az;
        double at = shot.observerAt;
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) return;
            ServerLevel lvl = server.m_129783_();
            Campaign siege = com.alvidor.war.siege.Besieged.near(
                    lvl, new BlockPos((int) cx, (int) cy, (int) cz), 400);
            if (siege == null || siege.camp == null) {
                AlviDor.LOGGER.warn("[trailer] {}: осады с лагерем рядом нет", shot.name);
                return;
            }
            campX = siege.camp.x; campY = siege.camp.y; campZ = siege.camp.z; campKnown = true;
            /* Направление - на центр орудий лагеря, без орудий - на сам лагерь. */
            double ex = 0, ey = 0, ez = 0; int n = 0;
            // Sums the positions of the camp's machines to aim at their centre.
            for (BlockPos bp : siege.camp.machines) {
                ex += bp.m_123341_(); ey += bp.m_123342_(); ez += bp.m_123343_(); n++;
            }
            if (n > 0) { ex /= n; ey /= n; ez /= n; } else { ex = siege.camp.x; ey = siege.camp.y; ez = siege.camp.z; }
            double ux = ex - cx, uz = ez - cz;
            // Makes the forward vector (-sin yaw, cos yaw) point at the guns: guns due +x give ux
            // > 0, uz = 0, and a yaw of -90.
            ayaw = (float) Math.toDegrees(Math.atan2(-ux, uz));
            /* Радиус стены города, без города - 70 блоков. */
            CitySites.City city = Territories.cityAt(lvl, (int) cx, (int) cz);
            // wallR shifts relative=wall paths from the anchor towards the guns.
            wallR = city != null ? city.radius() : 70;
            // observerAt is the fraction of the way to the guns: 0.5 puts the observer halfway.
            double ox = cx + (ex - cx) * at, oz = cz + (ez - cz) * at;
            AlviDor.LOGGER.warn("[trailer] {}: батареи ({},{},{}) орудий {}, стена на {} блоках, поворот {}, наблюдатель ({},{})",
                    shot.name, (int) ex, (int) ey, (int) ez, n, (int) wallR, (int) ayaw,
                    (int) ox, (int) oz);
            /* Наблюдатель на 14 блоков выше орудий или якоря. */
            sp.m_8999_(lvl, ox, Math.max(ey, cy) + 14.0, oz, sp.m_146908_(), 0);
        });
    }

    // Камень, за которым на сервере следует игрок.
    private static volatile UUID rideStone;

    /**
     * Бросает камень из лагеря осады (или за 140 блоков по взгляду якоря) в якорь,
     * подбирая скорость под дальность, и ставит игрока к точке пуска.
     */
    private static void launchRideStone(Minecraft mc) {
        // Launches one stone on the server that lands at the anchor's height, and leaves the
        // player at its launch point for followRideStone to carry.
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        double cx = ax, cy = ay, cz = az;
        float heading = ayaw;
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            if (sp == null) return;
            ServerLevel lvl = server.m_129783_();
            Campaign siege = com.alvidor.war.siege.Besieged.near(
                    lvl, new BlockPos((int) cx, (int) cy, (int) cz), 400);
            double sx, sy, sz;
            if (siege != null && siege.camp != null) {
                sx = siege.camp.x; sy = siege.camp.y; sz = siege.camp.z;
            } else {
                double yr = Math.toRadians(heading);
                // Without a camp the stone starts 140 blocks along (sin yaw, -cos yaw), behind the
                // anchor's view, so it flies along the anchor's facing direction.
                sx = cx + Math.sin(yr) * 140; sz = cz - Math.cos(yr) * 140; sy = cy;
            }
            double dx = cx - sx, dz = cz - sz;
            // Distance is at least 20, which keeps the direction finite when source and target
            // nearly coincide.
            double dist = Math.max(20, Math.sqrt(dx * dx + dz * dz));
            double ux = dx / dist, uz = dz / dist;
            // Launches 4 blocks from the source towards the target and 8 above it.
            double lx = sx + ux * 4, lz = sz + uz * 4, ly = sy + 8;
            /* Скорость перебором с шагом 0.02, пока дальность не дотянет до dist - 4. */
            double loft = Math.toRadians(48);
            // Tries speeds from 1 in steps of 0.02 and stops at the first whose range reaches dist
            // - 4. Each try simulates up to 600 ticks down to the anchor height.
            double vv = 1.0;
            for (; vv < 9.0; vv += 0.02) {
                double hx = 0, hy = ly, vh = vv * Math.cos(loft), vy = vv * Math.sin(loft);
                double range = 0;
                for (int t = 0; t < 600; t++) {
                    hx += vh; hy += vy;
                    vh *= 0.99F; vy = vy * 0.99F - 0.0258F;
                    if (vy < 0 && hy <= cy) { range = hx; break; }
                }
                if (range >= dist - 4) break;
            }
            CatapultStoneEntity st = new CatapultStoneEntity(lvl, lx, ly, lz);
            st.m_20334_(ux * vv * Math.cos(loft), vv * Math.sin(loft), uz * vv * Math.cos(loft));
            lvl.m_7967_(st);
            // Published on the server thread; followRideStone reads it on the client.
            rideStone = st.m_20148_();
            AlviDor.LOGGER.warn("[trailer] {}: камень выпущен из ({},{},{}) на {} блоков, скорость {}",
                    shot.name, (int) lx, (int) ly, (int) lz, (int) dist, String.format("%.2f", vv));
            // The player starts 2 blocks above the launch point; followRideStone then keeps them 2
            // blocks above the stone.
            sp.m_8999_(lvl, lx, ly + 2, lz, sp.m_146908_(), 0);
        });
    }

    /** Каждый тик переносит игрока на 2 блока над летящим камнем; камень пропал - перестаём. */
    private static void followRideStone(Minecraft mc) {
        // Reads the volatile once, so the server task works with the same stone id.
        UUID st = rideStone;
        if (st == null) return;
        IntegratedServer server = mc.m_91092_();
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer sp = server.m_6846_().m_11259_(id);
            Entity e = server.m_129783_().m_8791_(st);
            if (sp == null) return;
            if (e == null || !e.m_6084_()) {
                // Clears only if no newer stone has replaced this one meanwhile.
                if (rideStone == st) rideStone = null;
                return;
            }
            sp.m_8999_(server.m_129783_(), e.m_20185_(), e.m_20186_() + 2, e.m_20189_(), sp.m_146908_(), 0);
        });
    }

    /** Планирует бросок в точку (tx,ty,tz) к моменту {@code hitAt}: из лагеря или на stoneDist по взгляду. */
    private static void planStone(Minecraft mc, double hitAt, double tx, double ty,
                                  double tz, double fwx, double fwz, boolean fromCamp) {
        // Plans one throw that reaches (tx, ty, tz) at hitAt and stores it for stoneShow to fire.
        double sx, sy, sz;
        if (fromCamp && campKnown) {
            sx = campX; sz = campZ; sy = campY;
        } else {
            // Without a known camp the source sits stoneDist beyond the target along the camera's
            // forward vector, so the stone flies back towards the camera.
            sx = tx + fwx * shot.stoneDist;
            sz = tz + fwz * shot.stoneDist;
            sy = ty;
        }
        double dx = tx - sx, dz = tz - sz;
        double dist = Math.max(20, Math.hypot(dx, dz));
        StonePlan p = new StonePlan();
        p.ux = dx / dist;
        p.uz = dz / dist;
        // точка пуска в 4 блоках от источника к цели
        p.lx = sx + p.ux * 4;
        // Launching 4 blocks from the source keeps the stone from spawning inside it.
        p.lz = sz + p.uz * 4;
        int g = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) p.lx, (int) p.lz);
        // не ниже 8 блоков над источником и 4 над землёй
        p.ly = Math.max(sy + 8, (g <= mc.f_91073_.m_141937_() + 2 ? ty : g) + 4);
        // Launch height is at least 8 above the source and 4 above the client-side ground there;
        // an empty column uses the target height as ground.
        p.loft = Math.toRadians(shot.stoneLoft);
        // The flight is solved from the launch point over a drop of ty - ly, negative when the
        // target is lower.
        double[] f = solveFlight(Math.hypot(tx - p.lx, tz - p.lz), ty - p.ly, p.loft);
        p.vv = f[0];
        // A 60-tick flight fires 3 seconds before hitAt; a negative result fires on the first
        // frame.
        p.fireAt = hitAt - f[1] / 20.0;
        stonePlans.add(p);
        AlviDor.LOGGER.warn("[trailer] {}: камень на {} с: пуск ({},{},{}) -> ({},{},{}), {} тиков, скорость {}",
                shot.name, String.format("%.1f", hitAt), (int) p.lx, (int) p.ly, (int) p.lz,
                (int) tx, (int) ty, (int) tz, (int) f[1], String.format("%.2f", p.vv));
    }

    /** Поза в момент {@code t} без изменения сглаживающего состояния камеры. */
    private static CameraRig.Pose poseAt(double t) {
        // Saves every field pose and its helpers change, calls pose, then restores them, so
        // predicting a future pose leaves the live smoothing untouched.
        CameraRig.Pose sl = lastPose;
        double sg = groundSm;
        double sb = bobDist, sp = bobSpeed, sl2 = liftSm;
        boolean gi = groundInit;
        float rb = rollBase;
        CameraRig.Pose r = pose(t);
        lastPose = sl;
        groundSm = sg; groundInit = gi;
        bobDist = sb; bobSpeed = sp; liftSm = sl2; rollBase = rb;
        return r;
    }

    // Сглаженный подъём камеры над препятствием между ней и фокусом.
    private static double liftSm;

    /** Поднимает камеру, пока фокус не виден, и выводит её из блоков. */
    private static CameraRig.Pose avoidWalls(Minecraft mc, CameraRig.Pose p) {
        // Finds the smallest lift from which the focus is visible, eases it in, pushes the camera
        // out of blocks, then aims it at the focus.
        if (mc.f_91073_ == null) return p;
        // The aim point is the filtered focus raised by focusY, scaled for landmarks.
        double ty = fy + focusY();
        Vec3 from = new Vec3(fx, ty, fz);
        /* Наименьший подъём, с которого фокус виден; иначе 6 блоков. */
        double need = 6;
        // Lifts are tried in increasing order, and the first clear line of sight wins; if even 24
        // is blocked, 6 is used.
        for (double lift : new double[]{0, 3, 6, 10, 16, 24}) {
            Vec3 to = new Vec3(p.x(), p.y() + lift, p.z());
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                need = lift;
                break;
            }
        }
        // Eased at 10% per call; with no last pose the needed lift is taken at once.
        liftSm = lastPose == null ? need : liftSm + (need - liftSm) * 0.10;
        double x = p.x(), y = p.y() + liftSm, z = p.z();
        // Rises in half-block steps, up to 40 blocks.
        for (int up = 0; up < 80 && !roomAt(mc, x, y, z); up++) y += 0.5; // ввысь до воздуха

        /* Всё ещё в блоках - шагаем к фокусу. */
        int steps = 0;
        // Still blocked after rising: walks up to 80 half-block steps towards the aim point.
        while (steps < 80 && !roomAt(mc, x, y, z)) {
            double dx = fx - x, dy = ty - y, dz = fz - z;
            double d = Math.max(1e-3, Math.sqrt(dx * dx + dy * dy + dz * dz));
            x += dx / d * 0.5;
            y += dy / d * 0.5;
            z += dz / d * 0.5;
            steps++;
        }
        // Yaw and pitch that look from the final position at the aim point.
        float[] r = CameraRig.lookAt(x, y, z, fx, ty, fz);
        // Ключи пути с yaw задают взгляд сами; позиция всё равно обходит стены.
        boolean ownLook = shot.camera.type.equals("path") && !shot.camera.keys.isEmpty()
                && shot.camera.keys.get(0).yaw != null;
        // Paths whose first key sets yaw keep their own view angles; everything else looks at the
        // focus.
        CameraRig.Pose out = new CameraRig.Pose(x, y, z, ownLook ? p.yaw() : r[0],
                ownLook ? p.pitch() : r[1], p.fov());
        lastPose = out;
        return out;
    }

    /** Свободен ли куб 1.2 блока вокруг точки. */
    private static boolean roomAt(Minecraft mc, double x, double y, double z) {
        // Clear when no collision shape overlaps a 1.2-block cube centred on the point.
        return mc.f_91073_.m_45772_(new AABB(x - 0.6, y - 0.6, z - 0.6, x + 0.6, y + 0.6, z + 0.6));
    }

    /** Высота прицела над фокусом; для relative=landmark масштабируется по размеру достопримечательности. */
    private static double focusY() {
        // Scaled by anchorScale only for relative=landmark, matching the orbit scaling in pose.
        return shot.camera.relative.equals("landmark") ? shot.camera.focusY * anchorScale : shot.camera.focusY;
    }

    /**
     * Compares the squared distance to the previous-tick position against 0.04, i.e. 0.2 blocks.
     */
    private static boolean moving(Entity e) {
        /* сдвиг за тик больше 0.2 блока */
        return e.m_20275_(e.f_19854_, e.f_19855_, e.f_19856_) > 0.04;
    }

    /** Передаёт позу камеры в TrailerClock. */
    private static void applyPose(CameraRig.Pose p) {
        // TrailerClock carries the pose to the viewport handlers below and to other code that
        // reads these fields.
        TrailerClock.camX = p.x();
        TrailerClock.camY = p.y();
        TrailerClock.camZ = p.z();
        TrailerClock.camYaw = p.yaw();
        TrailerClock.camPitch = p.pitch();
        TrailerClock.camFov = p.fov();
        // в записи крен с тряской, иначе базовый; плюс общий крен из настроек
        TrailerClock.camRoll = (stage == Stage.RECORD ? rollOut : rollBase) + (cfg != null ? cfg.roll : 0f);
        // Roll uses the shaken value in RECORD and the bob roll otherwise, plus the run-wide roll;
        // cfg is null-checked for calls before any run has loaded.
        TrailerClock.camActive = true;
    }

    /** Скорость времени в момент {@code t}: линейно между ключами slowmo, без них 1. */
    private static double speedAt(double t) {
        // Interpolates linearly: keys at 1 s (1.0) and 2 s (0.25) give 0.625 at 1.5 s. Before the
        // first key the first value holds, after the last key the last value.
        List<TrailerShot.Speed> k = shot.slowmo;
        if (k == null || k.isEmpty()) return 1.0;
        if (t <= k.get(0).t) return k.get(0).s;
        for (int i = 0; i + 1 < k.size(); i++) {
            TrailerShot.Speed a = k.get(i);
            TrailerShot.Speed b = k.get(i + 1);
            if (t <= b.t) return a.s + (b.s - a.s) * ((t - a.t) / Math.max(1e-6, b.t - a.t));
        }
        return k.get(k.size() - 1).s;
    }

    /**
     * Lockstep is turned off even when no encoder is open.
     */
    private static void finishEncoder() {
        TrailerClock.setLockstep(false);
        if (encoder == null) return;
        boolean ok = encoder.finish();
        AlviDor.LOGGER.info("[trailer] {}: {}", shot == null ? "?" : shot.name,
                ok ? "записан" : "ОШИБКА кодирования (см. .ffmpeg.log)");
        encoder = null;
    }

    // буфер для перекладки пикселей кадра
    private static ByteBuffer pixels;

    /** Снимает кадр с основного фреймбуфера в байты. */
    private static byte[] grab(Minecraft mc) {
        // The main framebuffer's colour texture is read into a NativeImage and its int pixels are
        // written little-endian into a reused direct buffer, then copied to a fresh byte array.
        RenderTarget rt = mc.m_91385_();
        try (NativeImage img = new NativeImage(rt.f_83915_, rt.f_83916_, false)) {
            RenderSystem.bindTexture(rt.m_83975_());
            img.m_85045_(0, false);
            img.m_85122_();
            int[] px = img.m_85118_();
            int need = px.length * 4;
            // Reallocated only when the frame size changes.
            if (pixels == null || pixels.capacity() != need) pixels = ByteBuffer.allocateDirect(need);
            pixels.clear();
            pixels.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(px);
            byte[] out = new byte[need];
            pixels.rewind();
            pixels.get(out);
            return out;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFov(ViewportEvent.ComputeFov e) {
        // Lowest priority runs last, so this FOV overrides other handlers while the camera is
        // active.
        if (TrailerClock.camActive) e.setFOV(TrailerClock.camFov);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAngles(ViewportEvent.ComputeCameraAngles e) {
        // Also lowest priority, so the scripted yaw, pitch and roll are the ones that take effect.
        if (!TrailerClock.camActive) return;
        e.setYaw(TrailerClock.camYaw);
        e.setPitch(TrailerClock.camPitch);
        e.setRoll(TrailerClock.camRoll);
    }

    /** Своего игрока при активной камере не рисуем. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderLivingEvent.Pre<?, ?> e) {
        // Only the local player is hidden, and only while the scripted camera is active.
        if (TrailerClock.camActive && e.getEntity() == Minecraft.m_91087_().f_91074_)
            e.setCanceled(true);
    }
}
