package com.alvidor.client.menu;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The one place that decides which screen the player lands back on, and whether
 * the splash is still pending.
 * <p>
 * The splash shows at most once per game launch: the gate starts armed, and the first
 * top-level menu destination claims it. After that every return goes straight to the
 * Kenshi title.
 */
@OnlyIn(Dist.CLIENT)
public final class SplashGate {
    /**
     * Static, so the flag lasts for the whole client run. It starts armed, so the first top-level
     * destination can be the splash.
     */
    private static boolean armed = true;

    private SplashGate() {}

    /** Voids the pending splash. */
    public static void disarm() {
        armed = false;
    }

    /** Disarms the splash when the incoming screen leads into gameplay rather than a menu:
     *  connecting to a server or loading a level. */
    public static void onScreenOpening(Screen screen) {
        if (armed && (screen instanceof ConnectScreen || screen instanceof LevelLoadingScreen
                || screen instanceof ReceivingLevelScreen)) {
            armed = false;
        }
    }

    /**
     * Computes the screen to go back to.
     * Loading / connecting screens are never valid targets; in their place the player
     * gets the top-level destination.
     */
    public static Screen backTarget(Screen candidate) {
        // SplashScreen counts as invalid too, so going back from anything never replays the
        // splash.
        if (candidate == null
                || candidate instanceof ProgressScreen
                || candidate instanceof GenericDirtMessageScreen
                || candidate instanceof ReceivingLevelScreen
                || candidate instanceof LevelLoadingScreen
                || candidate instanceof ConnectScreen
                || candidate instanceof SplashScreen
                // The vanilla main menu is never a valid back target. Kenshi's own title
                // qualifies.
                || candidate instanceof TitleScreen && !(candidate instanceof KenshiTitleScreen)) {
            return titleOrSplash();
        }
        return candidate;
    }

    /**
     * The top-level destination for this menu open: the splash the first time and the
     * Kenshi title thereafter. Disarms as it goes.
     */
    public static Screen titleOrSplash() {
        if (!armed) return new KenshiTitleScreen();
        // Disarm before returning, so a second call in the same run yields the title and never a
        // second splash.
        armed = false;
        return new SplashScreen();
    }
}
