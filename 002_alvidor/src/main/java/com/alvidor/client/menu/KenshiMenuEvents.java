package com.alvidor.client.menu;

import com.alvidor.AlviDor;
import com.alvidor.mixin.ui.DeathScreenAccessor;
import com.alvidor.util.AtomicFiles;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Client-side replacement of the title, server list, death and pause screens
 * and of the loading overlay.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class KenshiMenuEvents {

    /** Set once the first-launch prompts have been handled. */
    private static boolean nagsOff;

    private KenshiMenuEvents() {
    }

    public static void clientInit() {
        // The overlay itself is installed from the client tick.
        LoadingOverlayInstaller.schedule();
        MinecraftForge.EVENT_BUS.register(LoadingSkins.class);
        disableForgeEarlyWindow();
        AlviDor.LOGGER.info("[menu] замена меню и экрана загрузки активна");
    }

    /**
     * Switches earlyWindowControl off in fml.toml once; a mark file keeps this
     * from running again. The change takes effect from the next launch.
     */
    private static void disableForgeEarlyWindow() {
        try {
            Path cfg = FMLPaths.CONFIGDIR.get();
            Path mark = cfg.resolve("alvidor").resolve("early_window_off");
            Path fml = cfg.resolve("fml.toml");
            // With the mark present the work was already done. Without fml.toml no mark is
            // written, so the next launch tries again.
            if (Files.exists(mark) || !Files.exists(fml)) return;
            String text = Files.readString(fml);
            // Only a line whose value is literally true is rewritten, and its key and spacing are
            // kept. Other forms are left as they are.
            String patched = text.replaceAll("(?m)^(\\s*earlyWindowControl\\s*=\\s*)true", "$1false");
            if (!patched.equals(text)) {
                AtomicFiles.writeString(fml, patched);
                AlviDor.LOGGER.info("[menu] раннее окно Forge выключено со следующего запуска");
            }
            // The mark is written even when nothing changed, so a later manual return to true is
            // not overwritten.
            Files.createDirectories(mark.getParent());
            Files.writeString(mark, "1");
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[menu] не удалось выключить раннее окно Forge: {}", e.toString());
        }
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Skip the accessibility onboarding screen and go to our title instead.
		if (event.getNewScreen() instanceof AccessibilityOnboardingScreen) {
            Minecraft mc = Minecraft.m_91087_();
            // Mark the onboarding as done so it is not offered again.
            if (mc.f_91066_.f_263744_) {
                mc.f_91066_.f_263744_ = false;
                mc.f_91066_.m_92169_();
            }
            event.setNewScreen(SplashGate.titleOrSplash());
            return;
        }
        // SplashGate sees every opening screen except the onboarding one.
        SplashGate.onScreenOpening(event.getNewScreen());
        // The subclass test keeps this screen's own title screen from being replaced again.
        if (event.getNewScreen() instanceof TitleScreen && !(event.getNewScreen() instanceof KenshiTitleScreen)) {
		if (event.getCurrentScreen() instanceof SplashScreen) {
                // Leave the splash screen in place.
                event.setCanceled(true);
                return;
            }
            event.setNewScreen(SplashGate.titleOrSplash());
            return;
        }
		if (event.getNewScreen() instanceof JoinMultiplayerScreen
                && !(event.getNewScreen() instanceof KenshiServerListScreen)) {
            // The back button leads to the target SplashGate picks from the screen being left.
            event.setNewScreen(new KenshiServerListScreen(SplashGate.backTarget(event.getCurrentScreen())));
            return;
        }
        if (KenshiDeathScreen.shouldReplace(event.getNewScreen())) {
            Component cause = ((DeathScreenAccessor) event.getNewScreen()).alvidor$cause();
            // The stored cause can be null, so an empty component stands in.
            event.setNewScreen(new KenshiDeathScreen(cause != null ? cause : Component.m_237119_()));
            return;
        }
        // The mod's own pause screen returns before shouldReplace sees it.
        if (event.getNewScreen() instanceof KenshiPauseScreen) return;
        if (KenshiPauseScreen.shouldReplace(event.getNewScreen())) {
            event.setNewScreen(new KenshiPauseScreen());
        }
        // Anything else is left untouched.
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the START phase only.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        quietNags(mc);
        // Once a level exists, SplashGate is disarmed.
        if (mc.f_91073_ != null) SplashGate.disarm();
        if (!LoadingOverlayInstaller.isFinished() && mc.m_91265_() != null) {
            LoadingOverlayInstaller.install(mc);
            // While an overlay is up and installation is unfinished, the tick does nothing else.
            return;
        }
        // Replace a vanilla title screen that got past onScreenOpening.
        if (mc.f_91080_ instanceof TitleScreen && !(mc.f_91080_ instanceof KenshiTitleScreen)) {
            mc.m_91152_(SplashGate.titleOrSplash());
        }
    }

    /** Turns the first-launch prompts off once and saves the options if anything changed. */
    private static void quietNags(Minecraft mc) {
        if (nagsOff || mc.f_91066_ == null) return;
        // Set before the checks, so this runs at most once per session even if saving throws.
        nagsOff = true;
        Options o = mc.f_91066_;
        // With all three already at their target values, the options are not saved.
        if (o.f_92083_ && o.f_210816_ && !o.m_231822_().m_231551_()) return;
        o.f_92083_ = true;
        o.f_210816_ = true;
        o.m_231822_().m_231514_(false);
        o.m_92169_();
    }
}
