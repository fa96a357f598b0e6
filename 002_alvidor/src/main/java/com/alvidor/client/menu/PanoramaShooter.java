/*
 * Captures the six faces of the main menu panorama from inside a running single-player world and
 * saves them where MenuPanorama reads them. The /panorama command calls start, which saves the
 * player's options, config files and window size, applies a capture preset, freezes time through
 * TrailerClock and sets stage to SETTLE. After that, onRender runs every render tick: at START it
 * clears particles and aims the camera at the current face, and at END it first counts settle
 * frames, then waits for each face to warm up and grabs the framebuffer. After the sixth face,
 * finish writes the PNGs and calls end, which undoes everything start changed; /panorama stop and
 * a closed world also call end.
 */
package com.alvidor.client.menu;

import com.alvidor.AlviDor;
import com.alvidor.mixin.dev.ParticleEngineInvoker;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.CameraType;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Capture en jeu du panorama du menu (/panorama). Le temps est fig&#233;
 * (horloge factice, pluie off, particules vid&#233;es) et la cam&#233;ra est
 * plac&#233;e sur les yeux du joueur ; six faces carr&#233;es (quatre
 * horizontales + haut/bas) sont captur&#233;es l'une apr&#232;s l'autre.
 *
 * Les faces partent dans {@link MenuPanorama#dir()}, dans
 * archive/&lt;date&gt;/ et, en dev, dans les ressources du projet.
 * /panorama stop interrompt, /panorama reset supprime les faces custom.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class PanoramaShooter {

    private PanoramaShooter() {}

    /**
     * IDLE means no capture is running, SETTLE counts frames before the first face, and FACE warms
     * up and grabs one face at a time.
     */
    private enum Stage { IDLE, SETTLE, FACE }

    /** d&#233;calage yaw/pitch par face (4 horizontales + haut/bas) */
    private static final float[] YAW = { 0, 90, 180, -90, 0, 0 };
    /**
     * Index i of YAW and PITCH is also the shot index and the file suffix panorama_i: face 1 looks
     * at baseYaw + 90, face 4 at pitch -90 and face 5 at pitch 90.
     */
    private static final float[] PITCH = { 0, 0, 0, 0, -90, 90 };

    // frames d'attente avant la premi&#232;re face, puis par face (minimum,
    // et maximum si le rendu des chunks tra&#238;ne)
    private static final int SETTLE_FRAMES = 60;
    /**
     * Counts are end-of-frame ticks. Each face waits at least 60 and at most 400, so a run takes
     * at least 60 + 6 * 60 = 420 such frames.
     */
    private static final int WARM_FRAMES = 60;
    private static final int WARM_MAX = 400;
    // taille de la fen&#234;tre carr&#233;e pendant la capture
    private static final int SIZE = 1080;

    /**
     * Capture state is static, so only one capture can run at a time; start refuses to begin while
     * stage is not IDLE.
     */
    private static Stage stage = Stage.IDLE;
    private static int face;
    private static int frames;
    private static Vec3 eye;
    private static float baseYaw;
    /**
     * The images belong to this class from grab until end closes them, so finish must save them
     * before calling end.
     */
    private static final NativeImage[] shots = new NativeImage[6];

    /**
     * Set in start before they are overwritten, and written back by end.
     */
    private static boolean oldHide, oldPause;
    private static CameraType oldCamera;
    /** taille fen&#234;tre avant capture (restaur&#233;e &#224; la fin) */
    private static int[] oldWin;
    /**
     * Read from the option in start and set back in end, after the config files have been
     * restored.
     */
    private static int oldRenderDistance;
    /** copie binaire des configs alvidor : les r&#233;glages du panorama
     *  ne sont jamais persist&#233;s. */
    private static final java.util.Map<String, byte[]> cfgBackup = new java.util.HashMap<>();

    @SubscribeEvent
    public static void onCommands(RegisterClientCommandsEvent e) {
        // Bare /panorama starts a capture, stop ends one (end does nothing when idle), and reset
        // deletes the saved faces.
        e.getDispatcher().register(
                Commands.m_82127_("panorama")
                        .executes(c -> { start(); return 1; })
                        .then(Commands.m_82127_("stop")
                                .executes(c -> { end("\u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e"); return 1; }))
                        .then(Commands.m_82127_("reset")
                                .executes(c -> { reset(); return 1; })));
    }

    /** Message d'&#233;tat : log console + chat du joueur. */
    private static void say(String s) {
        // Always logs; the chat line is added only when mc.f_91074_ exists, for example not after
        // the world has closed.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        AlviDor.LOGGER.info("[panorama] {}", s);
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_213846_(Component.m_237113_("[panorama] " + s));
        }
    }

    // ---- flux -------------------------------------------------------------

    private static void start() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (stage != Stage.IDLE) { say("\u0443\u0436\u0435 \u0441\u043d\u0438\u043c\u0430\u044e"); return; }
        // Needs mc.f_91074_, mc.f_91073_ and mc.m_91092_ all non-null; otherwise it only prints a
        // message and changes nothing.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) {
            say("\u043d\u0443\u0436\u043d\u0430 \u043e\u0434\u0438\u043d\u043e\u0447\u043d\u0430\u044f \u0438\u0433\u0440\u0430 \u0441 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u044b\u043c \u043c\u0438\u0440\u043e\u043c");
            return;
        }
        // centre du panorama : les yeux du joueur au lancement
        eye = mc.f_91074_.m_20299_(1f);
        // The four horizontal faces are offset from this yaw, so face 0 looks the way the player
        // faced when the command ran.
        baseYaw = mc.f_91074_.m_146908_();

        // These reads must come before the writes just below, or end would restore the capture
        // values.
        oldHide = mc.f_91066_.f_92062_;
        oldPause = mc.f_91066_.f_92126_;
        oldCamera = mc.f_91066_.m_92176_();
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.f_92126_ = false;
        oldRenderDistance = mc.f_91066_.m_231984_().m_231551_();

        // configs sauvegard&#233;es puis preset panorama, restaur&#233;es &#224; la fin
        backupConfigs();
        // backupConfigs runs first, so the snapshot holds the user's own settings and not the ones
        // written by the preset.
        com.alvidor.client.gfx.GfxPresets.apply(4);
        com.alvidor.dev.TrailerClock.noRain = true;
        mc.f_91066_.m_92157_(net.minecraft.client.CameraType.FIRST_PERSON);
        mc.f_91063_.m_172736_(false);
        mc.f_91063_.m_172779_(true);
        // fen&#234;tre carr&#233;e : faces 1:1 en pleine r&#233;solution
        oldWin = null;
        // When mc.m_91268_().m_85440_() is true, oldWin stays null and end leaves the window size
        // alone.
        if (!mc.m_91268_().m_85440_()) {
            int[] w = new int[1], h = new int[1];
            org.lwjgl.glfw.GLFW.glfwGetWindowSize(
                    mc.m_91268_().m_85439_(), w, h);
            oldWin = new int[] { w[0], h[0] };
            org.lwjgl.glfw.GLFW.glfwSetWindowSize(
                    mc.m_91268_().m_85439_(), SIZE, SIZE);
        }
        // A 90 degree field of view on a square image makes adjacent faces, 90 degrees apart, meet
        // edge to edge.
        com.alvidor.dev.TrailerClock.camFov = 90f;
        com.alvidor.dev.TrailerClock.camRoll = 0f;
        // temps fig&#233; : horloge factice, vitesse nulle, lockstep
        com.alvidor.dev.TrailerClock.startFake(60);
        com.alvidor.dev.TrailerClock.speed = 0.0;
        com.alvidor.dev.TrailerClock.setLockstep(true);
        // Counters are reset here because a run stopped earlier may have left them non-zero.
        face = 0;
        frames = 0;
        stage = Stage.SETTLE;
        say("\u0432\u0440\u0435\u043c\u044f \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043e, \u0441\u043d\u0438\u043c\u0430\u044e 6 \u0433\u0440\u0430\u043d\u0435\u0439 - \u043d\u0435 \u0434\u0432\u0438\u0433\u0430\u0439\u0441\u044f (/panorama stop - \u043f\u0440\u0435\u0440\u0432\u0430\u0442\u044c)");
    }

    private static java.nio.file.Path cfgDir() {
        return net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("alvidor");
    }

    /**
     * The map is cleared first. Each regular file is read whole and keyed by file name. On an
     * IOException the map keeps only the files read so far, and only those are restored.
     */
    private static void backupConfigs() {
        cfgBackup.clear();
        try (java.util.stream.Stream<java.nio.file.Path> st =
                java.nio.file.Files.list(cfgDir())) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) st
                    .filter(java.nio.file.Files::isRegularFile)::iterator) {
                cfgBackup.put(f.getFileName().toString(),
                        java.nio.file.Files.readAllBytes(f));
            }
        } catch (java.io.IOException ex) {
            AlviDor.LOGGER.warn("[panorama] \u043a\u043e\u043f\u0438\u044f \u043a\u043e\u043d\u0444\u0438\u0433\u043e\u0432 \u043d\u0435 \u0441\u0434\u0435\u043b\u0430\u043d\u0430: {}",
                    ex.toString());
        }
    }

    /**
     * Writes every saved file back under its name, then reloads the three config classes so their
     * in-memory settings match the restored files. The map is cleared afterwards even if a write
     * failed.
     */
    private static void restoreConfigs() {
        try {
            for (java.util.Map.Entry<String, byte[]> en : cfgBackup.entrySet()) {
                java.nio.file.Files.write(
                        cfgDir().resolve(en.getKey()), en.getValue());
            }
            // recharge les r&#233;glages depuis les fichiers restaur&#233;s
            com.alvidor.client.gfx.GfxConfig.load();
            com.alvidor.client.horizon.LodConfig.load();
            com.alvidor.config.KenshiClientConfig.load();
        } catch (java.io.IOException ex) {
            AlviDor.LOGGER.warn("[panorama] \u043a\u043e\u043d\u0444\u0438\u0433\u0438 \u043d\u0435 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0435\u043d\u044b: {}",
                    ex.toString());
        }
        cfgBackup.clear();
    }

    /**
     * /panorama reset : supprime les faces custom ; le menu repasse au
     * panorama vanilla.
     */
    private static void reset() {
        // deleteIfExists makes missing faces harmless. On an error the method returns before
        // invalidate, so the menu keeps its cached renderer.
        java.nio.file.Path d = MenuPanorama.dir();
        try {
            for (int i = 0; i < 6; i++) {
                java.nio.file.Files.deleteIfExists(
                        d.resolve("panorama_" + i + ".png"));
            }
        } catch (java.io.IOException ex) {
            say("\u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c: " + ex.getMessage());
            return;
        }
        MenuPanorama.invalidate(); // prochain rendu = panorama vanilla
        say("\u0441\u0432\u043e\u044f \u043e\u0431\u043b\u043e\u0436\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430, \u0432 \u043c\u0435\u043d\u044e \u043e\u0431\u044b\u0447\u043d\u0430\u044f");
    }

    @SubscribeEvent
    public static void onRender(TickEvent.RenderTickEvent e) {
        // Both phases of each render tick come through here; IDLE skips everything.
        if (stage == Stage.IDLE) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // If the world closes mid-run, end still restores options, configs and the window.
        if (mc.f_91074_ == null || mc.f_91073_ == null) { end("\u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e: \u043c\u0438\u0440 \u0437\u0430\u043a\u0440\u044b\u0442"); return; }

        // Runs every frame in every stage, so the camera already points at face 0 during SETTLE.
        if (e.phase == TickEvent.Phase.START) {
            // d&#233;but de frame : vide les particules et place la cam&#233;ra
            // sur la face courante
            ((ParticleEngineInvoker) (Object) mc.f_91061_).alvidor$clearParticles();
            // Keeps the table index within 0..5.
            int f = Math.min(face, 5);
            com.alvidor.dev.TrailerClock.camX = eye.f_82479_;
            com.alvidor.dev.TrailerClock.camY = eye.f_82480_;
            com.alvidor.dev.TrailerClock.camZ = eye.f_82481_;
            com.alvidor.dev.TrailerClock.camYaw = baseYaw + YAW[f];
            com.alvidor.dev.TrailerClock.camPitch = PITCH[f];
            com.alvidor.dev.TrailerClock.camActive = true;
            return;
        } else if (stage == Stage.SETTLE) {
            // Frames only count while mc.f_91080_ is null, so the settle countdown pauses rather
            // than aborting.
            if (mc.f_91080_ == null) {
                if (++frames >= SETTLE_FRAMES) { stage = Stage.FACE; frames = 0; }
            }
            return;
        }

        // fin de frame, stage == FACE : attend que les chunks soient rendus
        // (ou WARM_MAX frames), puis capture la face
        if (mc.f_91080_ != null) { end("\u043f\u0440\u0435\u0440\u0432\u0430\u043d\u043e: \u043e\u0442\u043a\u0440\u044b\u043b\u043e\u0441\u044c \u043e\u043a\u043d\u043e"); return; }
        // Reaching here means stage is FACE, because SETTLE returned above.
        frames++;
        // Example: at frame 60 the face is taken if mc.f_91060_.m_109825_() is true; if it stays
        // false the face is taken anyway at frame 400.
        boolean ready = frames >= WARM_FRAMES
                && (mc.f_91060_.m_109825_() || frames >= WARM_MAX);
        if (!ready) return;
        // frames goes back to 0 so the next face gets its own warm-up, and the next START phase
        // aims the camera at the new face.
        shots[face] = grab(mc);
        face++;
        frames = 0;
        if (face >= 6) finish();
    }

    /** Capture le framebuffer, recadr&#233; au carr&#233; central, alpha forc&#233; opaque. */
    private static NativeImage grab(net.minecraft.client.Minecraft mc) {
        // The full image is filled from the main render target's color texture and then cropped to
        // a centered square. Example: 1920x1080 gives side 1080, ox 420 and oy 0; with the 1080
        // square window nothing is cut.
        RenderTarget rt = mc.m_91385_();
        try (NativeImage full = new NativeImage(rt.f_83915_, rt.f_83916_, false)) {
            RenderSystem.bindTexture(rt.m_83975_());
            full.m_85045_(0, false);
            full.m_85122_();
            int side = Math.min(rt.f_83915_, rt.f_83916_);
            int ox = (rt.f_83915_ - side) / 2;
            int oy = (rt.f_83916_ - side) / 2;
            NativeImage sq = new NativeImage(side, side, false);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // OR-ing 0xFF000000 sets the top byte of each pixel to 0xFF, so every face is
                    // saved fully opaque.
                    sq.m_84988_(x, y, full.m_84985_(ox + x, oy + y) | 0xFF000000);
                }
            }
            // full is closed by try-with-resources; the cropped image passes to the caller, which
            // stores it in shots.
            return sq;
        }
    }

    private static void finish() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Each run gets its own archive folder named with a timestamp to the second, so earlier
        // captures are kept.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        java.nio.file.Path dir = MenuPanorama.dir();
        java.nio.file.Path archive = dir.resolve("archive").resolve(stamp);
        // dossier des ressources du projet, relatif au r&#233;pertoire de jeu (dev)
        java.nio.file.Path src = mc.f_91069_.toPath().getParent() == null ? null
                : mc.f_91069_.toPath().getParent()
                .resolve("src/main/resources/assets/minecraft/textures/gui/title/background");
        // &#233;crit dans le projet seulement hors production et si le dossier existe
        boolean toProject = !net.minecraftforge.fml.loading.FMLLoader.isProduction()
                && src != null && java.nio.file.Files.isDirectory(src);
        // Each face is written to the menu folder, then the archive, then the project folder if
        // allowed. An IOException stops partway, leaves the files already written and ends the
        // capture with an error.
        try {
            java.nio.file.Files.createDirectories(archive);
            for (int i = 0; i < 6; i++) {
                shots[i].m_85066_(dir.resolve("panorama_" + i + ".png"));
                shots[i].m_85066_(archive.resolve("panorama_" + i + ".png"));
                if (toProject) {
                    shots[i].m_85066_(src.resolve("panorama_" + i + ".png"));
                }
            }
        } catch (java.io.IOException ex) {
            AlviDor.LOGGER.error("[panorama] \u0437\u0430\u043f\u0438\u0441\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c", ex);
            end("\u043e\u0448\u0438\u0431\u043a\u0430 \u0437\u0430\u043f\u0438\u0441\u0438: " + ex.getMessage());
            return;
        }
        // Makes the menu rebuild its renderer, so the new faces load on the next render.
        MenuPanorama.invalidate();
        end("\u0433\u043e\u0442\u043e\u0432\u043e: " + dir
                + (toProject ? " (\u0438 \u0432 \u0440\u0435\u0441\u0443\u0440\u0441\u0430\u0445 \u043f\u0440\u043e\u0435\u043a\u0442\u0430)" : "")
                + ". \u041e\u0442\u043a\u0440\u043e\u0439 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e - \u0442\u0430\u043c \u043d\u043e\u0432\u0430\u044f \u043e\u0431\u043b\u043e\u0436\u043a\u0430");
    }

    /**
     * The IDLE guard means a repeated stop, or an end after finish, does nothing. stage is set to
     * IDLE first, so onRender does no more work.
     */
    private static void end(String why) {
        if (stage == Stage.IDLE) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        stage = Stage.IDLE;
        com.alvidor.dev.TrailerClock.camActive = false;
        com.alvidor.dev.TrailerClock.setLockstep(false);
        com.alvidor.dev.TrailerClock.stopFake();
        com.alvidor.dev.TrailerClock.speed = 1.0;
        com.alvidor.dev.TrailerClock.noRain = false;
        // Config files are restored before the options are restored and written back.
        restoreConfigs();
        mc.f_91066_.m_231984_().m_231514_(oldRenderDistance);
        mc.f_91066_.m_92169_();
        mc.f_91063_.m_172736_(true);
        mc.f_91063_.m_172779_(false);
        mc.f_91066_.f_92062_ = oldHide;
        mc.f_91066_.f_92126_ = oldPause;
        mc.f_91066_.m_92157_(oldCamera);
        // A null oldWin means start never resized the window.
        if (oldWin != null) { // fen&#234;tre redimensionn&#233;e au lancement
            org.lwjgl.glfw.GLFW.glfwSetWindowSize(
                    mc.m_91268_().m_85439_(), oldWin[0], oldWin[1]);
        }
        // Closes and clears every stored image, including those from an aborted run, so the next
        // start begins with empty slots.
        for (int i = 0; i < 6; i++) {
            if (shots[i] != null) { shots[i].close(); shots[i] = null; }
        }
        // Sent last so the message reaches chat after state has been restored, or only the log if
        // the player is gone.
        say(why);
    }
}
