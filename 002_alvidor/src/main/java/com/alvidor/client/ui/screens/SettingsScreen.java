/*
 * Shows a tabbed settings window whose right-hand column is a flat list of rows: section headers,
 * notes, toggles, sliders, choices, buttons and option widgets. Each row writes straight into
 * config fields, voice settings, vanilla options or server rules. build() clears the rows and
 * fills them for one page, or for every page while the search query is non-blank. relayout() then
 * places the rows top to bottom, hides those that fail the filter or fall outside the list area,
 * and records header offsets for the section list on the left. Edits to the search box only re-run
 * relayout; a full rebuild happens only when the query switches between blank and non-blank. The
 * configs are saved when the screen is taken down.
 */
package com.alvidor.client.ui.screens;

import com.alvidor.client.horizon.LodConfig;
import com.alvidor.client.ui.KButton;
import com.alvidor.client.ui.KChoice;
import com.alvidor.client.ui.KSlider;
import com.alvidor.client.ui.KToggle;
import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Sounds;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.hud.HudPresets;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.factions.FactionId;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.ChatOptionsScreen;
import net.minecraft.client.gui.screens.LanguageSelectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * All settings in one dark window: a section list on the left, controls on
 * the right, and a search box that filters everything at once.
 */
public class SettingsScreen extends KWindow {
    /**
     * Outer window width and height passed to KWindow; the list area and search box are laid out
     * from the left, top, w and h values KWindow derives from them.
     */
    private static final int W = 560, H = 300;

    /**
     * Each entry is both a tab and the suffix of that tab's translation key, so its index must
     * match the P_ constant of the same name below.
     */
    private static final String[] PAGES = {"view", "hud", "graphics", "sound", "controls", "game"};
    /**
     * Page indices used by the build switch; P_GAME has no case of its own and falls to the
     * default branch.
     */
    private static final int P_VIEW = 0, P_HUD = 1, P_GFX = 2, P_SOUND = 3, P_CONTROLS = 4, P_GAME = 5;

    @Nullable
    private final Screen parent;
    /**
     * The page this instance shows; switching tab or applying a preset opens a new SettingsScreen
     * instead of changing this value.
     */
    private final int page;
    private EditBox search;
    /**
     * Static, so the search text survives every new SettingsScreen made by tab switches and preset
     * rebuilds, and reappears the next time the screen opens.
     */
    private static String query = "";

    /**
     * Every widget built by the last build(), in display order; relayout reads this order and the
     * section list indexes into it, so rows must only ever be appended.
     */
    private final List<AbstractWidget> rows = new ArrayList<>();
    /**
     * Pixel offset of the content, kept between 0 and contentH - listH() by the click and wheel
     * handlers and reset to 0 on each search edit.
     */
    private int scroll;

    public SettingsScreen(@Nullable Screen parent) {
        // Opens on the view page when no page is given.
        this(parent, P_VIEW);
    }

    public SettingsScreen(@Nullable Screen parent, int page) {
        // The tab list and the page index go to KWindow, which marks that tab as selected.
        super(Component.m_237115_("alvidor.group.settings"), W, H, tabs(parent), page);
        this.parent = parent;
        this.page = page;
    }

    /**
     * Builds one tab per PAGES entry; each tab creates a fresh SettingsScreen with the same
     * parent, so closing from any tab returns to the screen this one was opened from.
     */
    private static java.util.List<KWindow.Tab> tabs(@Nullable Screen parent) {
        java.util.List<KWindow.Tab> t = new java.util.ArrayList<>();
        for (int i = 0; i < PAGES.length; i++) {
            // The lambda needs an effectively final copy of the loop index, which p provides.
            int p = i;
            t.add(new KWindow.Tab(Component.m_237115_("alvidor.settings.page." + PAGES[i]), () -> new SettingsScreen(parent, p)));
        }
        return t;
    }

    // ---------- a tiny section-header widget ----------

    private static final class Header extends net.minecraft.client.gui.components.AbstractWidget {
        Header(Component t) {
            // Fixed height of 14 with a placeholder width; relayout sets the real position and
            // width.
            super(0, 0, 10, 14, t);
            this.f_93623_ = false;
        }

        @Override
        protected void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
            // Label drawn 3 px down, then a one-pixel rule at offset 13, the last line of the 14
            // px box.
            Ui.textLit(g, m_6035_(), m_252754_(), m_252907_() + 3, 0xFFF2E8CC);
            g.m_280509_(m_252754_(), m_252907_() + 13, m_252754_() + f_93618_, m_252907_() + 14, 0xFF0B0704);
        }

        @Override
        protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput o) {}
    }

    // ---------- a comment line under a setting ----------

    /** A dim text line under a control. */
    private static final class Note extends net.minecraft.client.gui.components.AbstractWidget {
        /**
         * One text per possible state; pick says which of them to draw on each frame.
         */
        private final java.util.List<Component> variants;
        private final IntSupplier pick;

        Note(java.util.List<Component> variants, IntSupplier pick) {
            // The message is empty, so matches() hides a note during any non-blank search.
            super(0, 0, 10, 12, Component.m_237119_());
            this.variants = variants;
            this.pick = pick;
            this.f_93623_ = false;
        }

        @Override
        public void m_93674_(int w) {
            // Height is taken from the tallest variant wrapped to the new width (at least 20), so
            // switching variants never changes the layout; e.g. variants of 1 and 3 lines give 10
            // * 3 + 2 = 32.
            super.m_93674_(w);
            int n = 1;
            for (Component c : variants) n = Math.max(n, Ui.font().m_92923_(c, Math.max(20, w)).size());
            setHeight(10 * n + 2);
        }

        @Override
        protected void m_87963_(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
            // pick is clamped into the list, so an index past the end shows the last variant and a
            // negative one shows the first; e.g. 7 with four variants draws index 3.
            Component c = variants.get(Math.max(0, Math.min(variants.size() - 1, pick.getAsInt())));
            int y = m_252907_();
            // Wraps at the current width with 10 px per line, the same pitch used for the height.
            for (net.minecraft.util.FormattedCharSequence line : Ui.font().m_92923_(c, f_93618_)) {
                g.m_280649_(Ui.font(), line, m_252754_(), y, 0xFFB0A088, false);
                y += 10;
            }
        }

        @Override
        protected void m_168797_(net.minecraft.client.gui.narration.NarrationElementOutput o) {}
    }

    /**
     * Key order must follow the values pick returns, since pick's value indexes this list.
     */
    private void note(IntSupplier pick, String... keys) {
        java.util.List<Component> v = new java.util.ArrayList<>();
        for (String k : keys) v.add(Component.m_237115_(k));
        rows.add(new Note(v, pick));
    }

    // ---------- builders ----------

    private void head(String key) {
        // Header labels double as the entries of the section list drawn in content().
        rows.add(new Header(Component.m_237115_(key)));
    }

    private void toggle(String key, boolean cur, Consumer<Boolean> set) {
        // The one-element array holds the shown state because lambdas cannot assign a local; the
        // toggle reads this copy rather than the target, so it shows the last click even when set
        // stores a different form.
        final boolean[] v = {cur};
        rows.add(new KToggle(0, 0, 10, Component.m_237115_(key), true, () -> v[0], nv -> {
            v[0] = nv;
            set.accept(nv);
        }));
    }

    /**
     * Same as toggle but with a ready-made label, for faction names formatted with arguments.
     */
    private void toggleLit(Component label, boolean cur, Consumer<Boolean> set) {
        final boolean[] v = {cur};
        rows.add(new KToggle(0, 0, 10, label, true, () -> v[0], nv -> {
            v[0] = nv;
            set.accept(nv);
        }));
    }

    private void slider(String key, double cur, double min, double max, double step, String unit, DoubleConsumer set) {
        // The value formatter prints whole numbers when step is 1 or more and two decimals
        // otherwise, in the ROOT locale, then appends unit; e.g. step 5 and 45.0 give "45 %", step
        // 0.05 and 1.2 give "1.20".
        rows.add(new KSlider(0, 0, 10, Component.m_237115_(key), cur, min, max, step,
                val -> (step >= 1.0 ? String.valueOf(Math.round(val)) : String.format(java.util.Locale.ROOT, "%.2f", val)) + unit,
                set));
    }

    /**
     * The chosen option is exchanged with get and set as its position in opts, so opts order must
     * follow the stored integer values.
     */
    private void choice(String key, IntSupplier get, IntConsumer set, String... opts) {
        java.util.List<Component> os = new java.util.ArrayList<>();
        for (String o : opts) os.add(Component.m_237115_(o));
        rows.add(new KChoice(0, 0, 10, Component.m_237115_(key), os, get, set));
    }

    private void button(String key, Runnable r) {
        // The button's own argument is ignored; only the Runnable runs.
        rows.add(KButton.small(0, 0, 10, Component.m_237115_(key), b -> r.run()));
    }

    /** A live vanilla {@link OptionInstance} widget. */
    private void vanilla(OptionInstance<?> o) {
        // The option makes its own widget bound to the game options; width 10 is a placeholder
        // until relayout.
        rows.add(o.m_231507_(f_96541_.f_91066_, 0, 0, 10));
    }

    /**
     * Appends the rows of one page to rows; it never clears, because build() calls it once per
     * page during a search and relies on the results adding up.
     */
    private void build(int page) {
        // Options instance shared by every vanilla row and the screens opened from the buttons
        // below.
        Options o = f_96541_.f_91066_;

        switch (page) {
            case P_VIEW -> {
                head("alvidor.settings.sec.camera");
                vanilla(o.m_231837_());
                vanilla(o.m_231925_());
                vanilla(o.m_231924_());
                toggle("alvidor.gui.settings.shoulder_cam", KenshiClientConfig.shoulderCamera,
                        v -> KenshiClientConfig.shoulderCamera = v);
                // Turning lock-on off also calls CombatLockOn.clear, so any current lock is
                // dropped at once.
                toggle("alvidor.gui.settings.lock_on", KenshiClientConfig.combatLockOn, v -> {
                    KenshiClientConfig.combatLockOn = v;
                    if (!v) com.alvidor.client.camera.CombatLockOn.clear();
                });
                // Slider values are cast to int when stored, so fractions are truncated.
                slider("alvidor.settings.fp_motion", KenshiClientConfig.fpCameraMotion, 0, 100, 5, " %",
                        v -> KenshiClientConfig.fpCameraMotion = (int) v);

                head("alvidor.settings.sec.body");
                toggle("alvidor.gui.settings.fp_body", KenshiClientConfig.firstPersonBody,
                        v -> KenshiClientConfig.firstPersonBody = v);
                slider("alvidor.settings.fp_hands", KenshiClientConfig.fpHandScale, 40, 100, 5, " %",
                        v -> KenshiClientConfig.fpHandScale = (int) v);
                toggle("alvidor.gui.settings.blood", KenshiClientConfig.bloodEnabled,
                        v -> KenshiClientConfig.bloodEnabled = v);
                choice("alvidor.settings.bleed", () -> KenshiClientConfig.bleedDetail,
                        i -> KenshiClientConfig.bleedDetail = i,
                        "alvidor.settings.bleed.off", "alvidor.settings.bleed.low",
                        "alvidor.settings.bleed.normal", "alvidor.settings.bleed.high");
                toggle("alvidor.gui.settings.gfx.ragdoll", KenshiClientConfig.ragdoll,
                        v -> KenshiClientConfig.ragdoll = v);
            }
            case P_HUD -> hudPage();
            case P_GFX -> {
                // Picking a tier applies the preset and rebuilds the screen with its values.
                com.alvidor.client.gfx.GfxConfig.load();
                LodConfig.load();
                head("alvidor.settings.sec.preset");
                choice("alvidor.settings.preset", com.alvidor.client.gfx.GfxPresets::current,
                        i -> {
                            // An index at or past GfxPresets.NAMES.length is left alone; the list
                            // has one label after the named tiers, custom, for that case.
                            if (i >= com.alvidor.client.gfx.GfxPresets.NAMES.length) return; // Custom has no preset
                            com.alvidor.client.gfx.GfxPresets.apply(i);
                            // A new screen on the same page makes every row read the values the
                            // preset just wrote.
                            f_96541_.m_91152_(new SettingsScreen(parent, page)); // rebuild with new values
                        },
                        "alvidor.settings.preset.lowest", "alvidor.settings.preset.low",
                        "alvidor.settings.preset.medium", "alvidor.settings.preset.high",
                        "alvidor.settings.preset.ultra", "alvidor.settings.preset.custom");

                head("alvidor.settings.sec.vanilla_video");
                vanilla(o.m_231984_());
                vanilla(o.m_232001_());
                vanilla(o.m_231927_());
                vanilla(o.m_232035_());
                vanilla(o.m_231817_());
                vanilla(o.m_232060_());
                vanilla(o.m_231929_());
                vanilla(o.m_231818_());
                vanilla(o.m_232121_());

                head("alvidor.gui.settings.sec.gfx");
                toggle("alvidor.gui.settings.gfx.enabled", com.alvidor.client.gfx.GfxConfig.enabled,
                        v -> com.alvidor.client.gfx.GfxConfig.enabled = v);
                toggle("alvidor.gui.settings.gfx.shadows", com.alvidor.client.gfx.GfxConfig.sunShadows,
                        v -> com.alvidor.client.gfx.GfxConfig.sunShadows = v);
                toggle("alvidor.gui.settings.gfx.lamps", com.alvidor.client.gfx.GfxConfig.warmBlockLight,
                        v -> {
                            com.alvidor.client.gfx.GfxConfig.warmBlockLight = v;
                            com.alvidor.client.gfx.GfxConfig.handLights = v; // same lever
                        });
                toggle("alvidor.gui.settings.gfx.shafts", com.alvidor.client.gfx.GfxConfig.sunShafts,
                        v -> com.alvidor.client.gfx.GfxConfig.sunShafts = v);
                // Clouds, water and puddles are stored as levels: the toggle shows on for any
                // level above 0 and writes 2 or 0, so a level of 1 becomes 2 after turning it off
                // and back on.
                toggle("alvidor.gui.settings.gfx.clouds", com.alvidor.client.gfx.GfxConfig.cloudQuality > 0,
                        v -> com.alvidor.client.gfx.GfxConfig.cloudQuality = v ? 2 : 0);
                toggle("alvidor.gui.settings.gfx.water", com.alvidor.client.gfx.GfxConfig.water > 0,
                        v -> com.alvidor.client.gfx.GfxConfig.water = v ? 2 : 0);
                toggle("alvidor.gui.settings.gfx.puddles", com.alvidor.client.gfx.GfxConfig.puddles > 0,
                        v -> com.alvidor.client.gfx.GfxConfig.puddles = v ? 2 : 0);
                toggle("alvidor.gui.settings.gfx.bloom", com.alvidor.client.gfx.GfxConfig.bloom,
                        v -> com.alvidor.client.gfx.GfxConfig.bloom = v);
                toggle("alvidor.gui.settings.gfx.fxaa", com.alvidor.client.gfx.GfxConfig.fxaa,
                        v -> com.alvidor.client.gfx.GfxConfig.fxaa = v);
                // Range 48 to 256 in steps of 8; the float cast matches the config field type.
                slider("alvidor.gui.settings.gfx.shadow_distance", com.alvidor.client.gfx.GfxConfig.sunShadowDistance,
                        48, 256, 8, "", v -> com.alvidor.client.gfx.GfxConfig.sunShadowDistance = (float) v);
                slider("alvidor.gui.settings.gfx.shadow_soft", com.alvidor.client.gfx.GfxConfig.sunShadowSoft,
                        0, 2, 0.1, "", v -> com.alvidor.client.gfx.GfxConfig.sunShadowSoft = (float) v);
                slider("alvidor.gui.settings.gfx.shadow_warp", com.alvidor.client.gfx.GfxConfig.shadowWarp,
                        0, 2, 0.1, "", v -> com.alvidor.client.gfx.GfxConfig.shadowWarp = (float) v);
                slider("alvidor.gui.settings.gfx.dust", com.alvidor.client.gfx.GfxConfig.airDensity,
                        0, 2, 0.05, "", v -> com.alvidor.client.gfx.GfxConfig.airDensity = (float) v);
                slider("alvidor.gui.settings.gfx.exposure", com.alvidor.client.gfx.GfxConfig.exposure,
                        0.6, 1.6, 0.05, "", v -> com.alvidor.client.gfx.GfxConfig.exposure = (float) v);
                slider("alvidor.gui.settings.gfx.saturation", com.alvidor.client.gfx.GfxConfig.saturation,
                        0.6, 1.6, 0.05, "", v -> com.alvidor.client.gfx.GfxConfig.saturation = (float) v);

                head("alvidor.gui.settings.sec.lod");
                toggle("alvidor.gui.settings.lod.enabled", LodConfig.enabled,
                        v -> LodConfig.enabled = v);
                // LOD radius runs from 1024 to 16384 in steps of 512, and haze end from 800 to
                // 6000 in steps of 50; both are stored as int.
                slider("alvidor.gui.settings.lod.radius", LodConfig.radiusBlocks, 1024, 16384, 512, "",
                        v -> LodConfig.radiusBlocks = (int) v);
                slider("alvidor.gui.settings.lod.haze", LodConfig.hazeEnd, 800, 6000, 50, "",
                        v -> LodConfig.hazeEnd = (int) v);

                head("alvidor.settings.sec.perf");
                toggle("alvidor.gui.settings.occlusion_culling", KenshiClientConfig.occlusionCulling,
                        v -> KenshiClientConfig.occlusionCulling = v);
            }
            case P_SOUND -> {
                head("alvidor.settings.sec.volume");
                // One vanilla volume control per SoundSource value, in enum order.
                for (SoundSource s : SoundSource.values()) vanilla(o.m_246669_(s));
                vanilla(o.m_231825_());

                // The voice section is added to the end of the sound page rather than having a tab
                // of its own.
                voicePage();
            }
            case P_CONTROLS -> {
                head("alvidor.settings.sec.mouse");
                vanilla(o.m_231964_());
                vanilla(o.m_231820_());
                vanilla(o.m_232122_());

                head("alvidor.settings.sec.movement");
                vanilla(o.m_231831_());
                vanilla(o.m_231832_());
                vanilla(o.m_231812_());
                toggle("alvidor.gui.settings.alt_toggle", KenshiClientConfig.altToggle,
                        v -> KenshiClientConfig.altToggle = v);

                head("alvidor.settings.sec.keys");
                // The key binds screen gets this screen as its parent.
                button("alvidor.settings.keybinds", () -> f_96541_.m_91152_(new net.minecraft.client.gui.screens.controls.KeyBindsScreen(this, o)));
                toggle("alvidor.gui.settings.keybind_hints", KenshiClientConfig.showKeybindHints,
                        v -> KenshiClientConfig.showKeybindHints = v);
            }
            default -> {
                head("alvidor.gui.settings.sec.help");
                button("alvidor.gui.settings.open_guide",
                        () -> f_96541_.m_91152_(new com.alvidor.client.ui.guide.GuideScreen(this, null)));

                head("alvidor.settings.page.game");
                button("alvidor.settings.language", () -> f_96541_.m_91152_(new LanguageSelectScreen(this, o, f_96541_.m_91102_())));
                button("alvidor.settings.chat", () -> f_96541_.m_91152_(new ChatOptionsScreen(this, o)));
                button("alvidor.settings.accessibility", () -> f_96541_.m_91152_(new AccessibilityOptionsScreen(this, o)));
                // When the pack screen reports its result, the callback passes it to the options
                // and then shows this screen again.
                button("alvidor.settings.packs", () -> f_96541_.m_91152_(new PackSelectionScreen(f_96541_.m_91099_(), r -> {
                    o.m_274546_(r);
                    f_96541_.m_91152_(this);
                }, f_96541_.m_245161_(), Component.m_237115_("resourcePack.title"))));
                button("alvidor.settings.mods", () -> f_96541_.m_91152_(new net.minecraftforge.client.gui.ModListScreen(this)));
                // friendlyFire and worldRules each add rows only when their own condition holds,
                // so the game page can end after this row.
                vanilla(o.m_231930_());
                friendlyFire();
                worldRules();
            }
        }
    }

    /**
     * HUD page: a preset choice with a description, the UI size slider and a layout editor button,
     * then groups of display toggles.
     */
    private void hudPage() {
        head("alvidor.settings.hud.sec.preset");
        // Applies a named preset and rebuilds on this page; an index at or past
        // HudPresets.NAMES.length does nothing, which is where the custom label sits.
        choice("alvidor.settings.hud.preset", HudPresets::current, i -> {
            if (i >= HudPresets.NAMES.length) return; // Custom has no preset
            HudPresets.apply(i);
            f_96541_.m_91152_(new SettingsScreen(parent, page));
        }, "alvidor.settings.hud.preset.informative", "alvidor.settings.hud.preset.balanced",
                "alvidor.settings.hud.preset.immersive", "alvidor.settings.hud.preset.custom");
        // Uses the same index as the preset choice, so its description keys must keep the same
        // order as the choice labels.
        note(HudPresets::current,
                "alvidor.settings.hud.preset.desc.informative", "alvidor.settings.hud.preset.desc.balanced",
                "alvidor.settings.hud.preset.desc.immersive", "alvidor.settings.hud.preset.desc.custom");

        head("alvidor.settings.hud.sec.layout");
        // Slider position parks on the Auto stop (1,25) when uiScale is 0 or less.
        rows.add(new KSlider(0, 0, 10, Component.m_237115_("alvidor.settings.ui_size"),
                KenshiClientConfig.uiScale <= 0 ? 1.25 : KenshiClientConfig.uiScale, 1.25, 5.0, 0.25,
                v -> v <= 1.25 ? net.minecraft.client.resources.language.I18n.m_118938_("alvidor.settings.ui_auto_short")
                        : String.format(java.util.Locale.ROOT, "×%.2f", v).replace('.', ','),
                v -> {
                    // Any position at or below 1.25 is stored as 0, the automatic size; e.g. 2.5
                    // is stored as 2.5 and 1.25 as 0. Saving and resizing wait for the mouse
                    // release via pendingResize.
                    KenshiClientConfig.uiScale = v <= 1.25 ? 0 : v;
                    pendingResize = true;
                }));
        // The layout editor opens with this screen as its parent.
        button("alvidor.gui.settings.hud_layout", () -> f_96541_.m_91152_(new HudEditorScreen(this)));

        head("alvidor.settings.hud.sec.body");
        // Chosen option indices are stored directly in the config ints, so label order must match
        // their meaning.
        choice("alvidor.settings.hud.body", () -> KenshiClientConfig.hudBody, v -> KenshiClientConfig.hudBody = v,
                "alvidor.settings.show.always", "alvidor.settings.show.hurt", "alvidor.settings.show.off");
        choice("alvidor.settings.hud.bars", () -> KenshiClientConfig.hudBars, v -> KenshiClientConfig.hudBars = v,
                "alvidor.settings.show.always", "alvidor.settings.show.not_full", "alvidor.settings.show.off");
        toggle("alvidor.settings.hud.bar_numbers", KenshiClientConfig.hudBarNumbers, v -> KenshiClientConfig.hudBarNumbers = v);
        toggle("alvidor.settings.hud.stamina", KenshiClientConfig.hudStamina, v -> KenshiClientConfig.hudStamina = v);
        toggle("alvidor.settings.hud.status", KenshiClientConfig.hudStatus, v -> KenshiClientConfig.hudStatus = v);
        toggle("alvidor.settings.hud.mount", KenshiClientConfig.hudMount, v -> KenshiClientConfig.hudMount = v);
        toggle("alvidor.settings.hud.edges", KenshiClientConfig.hudEdges, v -> KenshiClientConfig.hudEdges = v);

        head("alvidor.settings.hud.sec.target");
        choice("alvidor.settings.hud.target", () -> KenshiClientConfig.hudTarget, v -> KenshiClientConfig.hudTarget = v,
                "alvidor.settings.target.full", "alvidor.settings.target.name", "alvidor.settings.show.off");
        toggle("alvidor.settings.hud.target_fight", KenshiClientConfig.hudTargetInFight, v -> KenshiClientConfig.hudTargetInFight = v);

        head("alvidor.settings.hud.sec.map");
        toggle("alvidor.gui.settings.minimap", KenshiClientConfig.hudMinimap, v -> KenshiClientConfig.hudMinimap = v);
        toggle("alvidor.gui.settings.map_show_player", KenshiClientConfig.mapShowPlayer, v -> KenshiClientConfig.mapShowPlayer = v);
        toggle("alvidor.settings.hud.compass", KenshiClientConfig.hudCompass, v -> KenshiClientConfig.hudCompass = v);
        toggle("alvidor.settings.hud.city_info", KenshiClientConfig.hudCityInfo, v -> KenshiClientConfig.hudCityInfo = v);
        toggle("alvidor.settings.hud.area_info", KenshiClientConfig.hudAreaInfo, v -> KenshiClientConfig.hudAreaInfo = v);
        toggle("alvidor.gui.settings.biome_title", KenshiClientConfig.hudBiomeTitle, v -> KenshiClientConfig.hudBiomeTitle = v);

        head("alvidor.settings.hud.sec.events");
        toggle("alvidor.settings.hud.squads", KenshiClientConfig.hudSquads, v -> KenshiClientConfig.hudSquads = v);
        toggle("alvidor.settings.hud.effects", KenshiClientConfig.hudEffects, v -> KenshiClientConfig.hudEffects = v);
        toggle("alvidor.gui.settings.wanted_hud", KenshiClientConfig.hudWanted, v -> KenshiClientConfig.hudWanted = v);
        toggle("alvidor.gui.settings.skill_popups", KenshiClientConfig.hudSkillXp, v -> KenshiClientConfig.hudSkillXp = v);
        toggle("alvidor.settings.hud.skill_tag", KenshiClientConfig.hudSkill, v -> KenshiClientConfig.hudSkill = v);
    }

    // ---------- friendly fire ----------

    private void friendlyFire() {
        if (f_96541_.f_91073_ == null) return; // only inside a world
        head("alvidor.gui.settings.sec.friendly");
        // Each toggle changes the local state first, so it shows at once, and then sends the
        // change to the server.
        toggle("alvidor.gui.settings.hit_own_squad",
                com.alvidor.client.gui.FriendlyFactionsState.hitsOwnSquad(), v -> {
                    com.alvidor.client.gui.FriendlyFactionsState.setHitsOwnSquadLocal(v);
                    com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                            com.alvidor.network.FriendlyFactionPacket.toggleOwn("@own_squad", v));
                });
        toggle("alvidor.gui.settings.hit_own_faction",
                com.alvidor.client.gui.FriendlyFactionsState.hitsOwnFaction(), v -> {
                    com.alvidor.client.gui.FriendlyFactionsState.setHitsOwnFactionLocal(v);
                    com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                            com.alvidor.network.FriendlyFactionPacket.toggleOwn("@own_faction", v));
                });
        // Copied into a mutable list so NONE and PLAYER can be removed and the rest sorted by
        // display name.
        java.util.List<FactionId> fs = new java.util.ArrayList<>(java.util.List.of(FactionId.values()));
        fs.removeIf(f -> f == FactionId.NONE || f == FactionId.PLAYER);
        fs.sort(java.util.Comparator.comparing(FactionId::displayName));
        for (FactionId f : fs) {
            // One row per remaining faction, labelled with the faction's display name passed
            // through Names.of.
            toggleLit(Component.m_237110_("alvidor.settings.friendly", com.alvidor.client.ui.Names.of(f.displayName())),
                    com.alvidor.client.gui.FriendlyFactionsState.isFriendly(f), v -> {
                        com.alvidor.client.gui.FriendlyFactionsState.setLocal(f, v);
                        com.alvidor.network.KenshiPackets.CHANNEL.sendToServer(
                                com.alvidor.network.FriendlyFactionPacket.toggle(f, v));
                    });
        }
        // A single-variant note, so its pick always returns 0.
        note(() -> 0, "alvidor.settings.friendly_players_moved");
    }

    // ---------- voice page ----------

    private void voicePage() {
        head("alvidor.settings.sec.voice");
        // The choice index is VoiceMode's ordinal and set uses values()[i], so these labels must
        // follow the enum's declaration order.
        String[] lbl = {"alvidor.voice.mode.push", "alvidor.voice.mode.voice", "alvidor.voice.mode.off"};
        choice("alvidor.settings.voice.mode",
                () -> com.alvidor.client.voice.VoiceMode.get().ordinal(),
                i -> com.alvidor.client.voice.VoiceMode.set(com.alvidor.client.voice.VoiceMode.values()[i]),
                lbl[0], lbl[1], lbl[2]);
        // Live mic level meter; build() turns the monitor on only when this page is shown without
        // a search.
        rows.add(new com.alvidor.client.voice.VoiceWidgets.Meter());
        // Gains are shown as percent: the multiplier is multiplied by 100 for display and divided
        // by 100 when stored; e.g. 1.5 appears as 150%.
        slider("alvidor.settings.voice.mic_gain", com.alvidor.client.voice.VoiceMode.micGain() * 100, 50, 400, 5, "%",
                v -> com.alvidor.client.voice.VoiceMode.setMicGain((float) v / 100));
        // Sensitivity is inverted: the slider holds 2.0 - sens over 0 to 1.7, so stored values run
        // 0.3 to 2.0 and the label is v * 100 / 1.7; e.g. sens 1.15 gives 0.85, shown as 50%.
        rows.add(new KSlider(0, 0, 10, Component.m_237115_("alvidor.settings.voice.sens"),
                2.0 - com.alvidor.client.voice.VoiceMode.sens(), 0, 1.7, 0.1,
                v -> (Math.round(v * 100 / 1.7)) + "%", v -> com.alvidor.client.voice.VoiceMode.setSens((float) (2.0 - v))));

        head("alvidor.settings.voice.mic");
        rows.add(new com.alvidor.client.voice.VoiceWidgets.MicList());

        head("alvidor.settings.voice.listen");
        slider("alvidor.settings.voice.out_gain", com.alvidor.client.voice.VoiceMode.outGain() * 100, 50, 300, 5, "%",
                v -> com.alvidor.client.voice.VoiceMode.setOutGain((float) v / 100));
        // The toggle means hear others, so it is the inverse of othersMuted both ways.
        toggle("alvidor.settings.voice.hear", !com.alvidor.client.voice.VoiceClient.othersMuted(),
                v -> com.alvidor.client.voice.VoiceClient.setMuted(!v));

        // Per-player volume sliders are built only while there is a connection, from the names in
        // its player list.
        net.minecraft.client.multiplayer.ClientPacketListener conn = f_96541_ == null ? null : f_96541_.m_91403_();
        if (conn != null) {
            // TreeSet sorts the names and drops duplicates, so each player gets one slider in name
            // order.
            java.util.TreeSet<String> names = new java.util.TreeSet<>();
            for (net.minecraft.client.multiplayer.PlayerInfo pi : conn.m_105142_()) {
                names.add(pi.m_105312_().getName());
            }
            // Removes the local player's name so no slider is made for yourself.
            names.remove(f_96541_.f_91074_ == null ? "" : f_96541_.f_91074_.m_36316_().getName());
            for (String n : names) {
                // Each player's volume runs from 0 to 200% in steps of 5 and is stored divided by
                // 100; anything below 1 shows the off label.
                rows.add(new KSlider(0, 0, 10, Component.m_237113_(n), com.alvidor.client.voice.VoiceMode.playerVol(n) * 100, 0, 200, 5,
                        v -> v < 1 ? net.minecraft.client.resources.language.I18n.m_118938_("alvidor.settings.voice.off") : Math.round(v) + "%",
                        v -> com.alvidor.client.voice.VoiceMode.setPlayerVol(n, (float) v / 100)));
            }
        }
    }

    // ---------- per-world rules ----------

    private void worldRules() {
        IntegratedServer server = f_96541_ == null ? null : f_96541_.m_91092_();
        // Rules are shown only when an integrated server exists and its m_6992_ check is false.
        if (server == null || server.m_6992_()) return;
        head("alvidor.settings.sec.rules");
        com.alvidor.rules.WorldRules rules = com.alvidor.rules.WorldRules.get(server.m_129783_());
        for (com.alvidor.rules.WorldRules.Rule r : com.alvidor.rules.WorldRules.Rule.values()) {
            // Each change is queued with server.execute, so it is applied on the server's own
            // thread, not the render thread.
            slider("alvidor.settings.rules." + r.key, rules.get(r), r.min, r.max, 0.05, "",
                    v -> server.execute(() -> com.alvidor.command.RulesCommands.apply(server.m_129783_(), r, (float) v)));
        }
    }

    // ---------- layout ----------

    private int listX() { return left + 7; }

    private int listY() { return top + 17; }

    private int listW() { return w - 14; }

    private int listH() { return h - 24; }

    @Override
    protected void build() {
        // Search box 180 px wide, right-aligned 7 px from the window edge in the top strip.
        search = new EditBox(f_96547_, left + w - 7 - 180, top + 3, 180, 12,
                Component.m_237115_("alvidor.gui.settings.search_hint"));
        search.m_257771_(Component.m_237115_("alvidor.gui.settings.search_hint"));
        // Refills the box with the static query so a rebuild keeps the text.
        search.m_94144_(query);
        // Each edit stores the query, returns to the top and only re-runs relayout; the rows are
        // rebuilt later by the tick check when the query switches between blank and non-blank.
        search.m_94151_(v -> {
            query = v;
            scroll = 0;
            relayout();
        });
        m_142416_(search);

        rows.clear();
        // The mic monitor runs only on the sound page with no search, since only that view
        // contains the meter.
        com.alvidor.client.voice.VoiceClient.setMonitor(page == P_SOUND && query.isBlank());
        // A search builds every page so the filter covers all settings.
        if (query.isBlank()) build(page);
        else for (int p = 0; p < PAGES.length; p++) build(p);
        // Rows become children only after every page is built, in the same order relayout uses.
        for (AbstractWidget r : rows) m_142416_(r);
        relayout();
    }

    private static boolean matches(AbstractWidget wd) {
        // Case-insensitive substring test on the widget's message; a blank query matches every
        // row.
        return query.isBlank() || wd.m_6035_().getString().toLowerCase(java.util.Locale.ROOT)
                .contains(query.toLowerCase(java.util.Locale.ROOT));
    }

    // ---------- layout ----------

    /** Per header: its row index and its offset within the scrolled content. */
    private final List<int[]> sections = new ArrayList<>();
    /**
     * Total height of the shown rows plus padding, used to clamp scroll and size the scrollbar.
     */
    private int contentH;

    /**
     * Width of the section list column on the left of the list area.
     */
    private static final int SIDE = 120;

    private void relayout() {
        // Rows go right of the side column and an 8 px gap; cw leaves 12 px more for the scrollbar
        // and margin. E.g. w = 560 gives listW 546 and cw 546 - 120 - 20 = 406.
        int x0 = listX() + SIDE + 8, cw = listW() - SIDE - 8 - 6 - 6;
        // y tracks screen position; y + scroll is the same point in unscrolled content.
        int y = listY() + 3 - scroll;
        sections.clear();

        for (int i = 0; i < rows.size(); i++) {
            AbstractWidget r = rows.get(i);
            // Headers are hidden during a search, so results form one flat list and the section
            // list is empty.
            boolean show = matches(r) && (query.isBlank() || !(r instanceof Header));
            if (show) {
                if (r instanceof Header) {
                    // A 4 px gap goes above every header except one at the very top of the
                    // content.
                    if (y + scroll > listY() + 3) y += 4;
                    // Stores the header's unscrolled offset so a click in the section list can set
                    // scroll to it; e.g. header, two toggles and a second header give offsets 0
                    // and 15 + 13 + 13 + 4 = 45.
                    sections.add(new int[]{i, y + scroll - listY() - 3});
                    r.m_252865_(x0);
                    r.m_253211_(y);
                    r.m_93674_(cw);
                    // Row pitches: headers 15, toggles 13, any other row its own height plus 3.
                    y += 15;
                } else if (r instanceof KToggle) {
                    r.m_252865_(x0 + 2);
                    r.m_253211_(y + 2);
                    r.m_93674_(cw - 2);
                    y += 13;
                } else {
                    r.m_252865_(x0 + 2);
                    r.m_253211_(y + 1);
                    r.m_93674_(cw - 2);
                    y += r.m_93694_() + 3;
                }
            }
            // A row is visible only when shown and entirely inside the list area, so rows cut by
            // either edge are hidden whole rather than clipped.
            r.f_93624_ = show && r.m_252907_() >= listY() + 1 && r.m_252907_() + r.m_93694_() <= listY() + listH() - 1;
        }
        // Turns the final y back into unscrolled content height, with 3 px padding at the end.
        contentH = y + scroll - listY() + 3;
    }

    /**
     * Set by the UI size slider; handled on the next mouse release.
     */
    private boolean pendingResize;
    /**
     * Whether the current rows were built for a search; the tick check compares it with the query.
     */
    private boolean searchedAll;

    @Override
    public boolean m_6348_(double mx, double my, int b) {
        // The parent handler runs first so the slider sees the release before the save.
        boolean r = super.m_6348_(mx, my, b);
        // Releasing the UI size slider saves the config and resizes the display.
        if (pendingResize) {
            pendingResize = false;
            KenshiClientConfig.save();
            f_96541_.m_5741_();
        }
        return r;
    }

    @Override
    protected void content(net.minecraft.client.gui.GuiGraphics g, int mx, int my, float pt) {
        Ui.dark(g, listX(), listY(), listW(), listH());
        // Category list (one section per row).
        int sx = listX() + 3, sy = listY() + 3;
        // The highlighted section is the last header whose offset is at or above the scroll
        // position plus 2.
        int cur = 0;
        for (int k = 0; k < sections.size(); k++) {
            if (sections.get(k)[1] <= scroll + 2) cur = k;
        }
        for (int k = 0; k < sections.size(); k++) {
            int[] sec = sections.get(k);
            // Entries are 14 px tall on a 15 px pitch; the click handler repeats this geometry, so
            // the two must change together.
            boolean hov = Ui.in(mx, my, sx, sy, SIDE - 3, 14);
            Ui.row(g, sx, sy, SIDE - 3, 14, hov, k == cur);
            // Label is cut to fit the column, brighter for the current section.
            Ui.textLit(g, Ui.fit(rows.get(sec[0]).m_6035_(), SIDE - 10), sx + 4, sy + 3, k == cur ? 0xFFF2E8CC : 0xFFE6DCC3);
            sy += 15;
        }
        // Vertical separator + scrollbar.
        g.m_280509_(listX() + SIDE + 2, listY() + 3, listX() + SIDE + 3, listY() + listH() - 3, 0xFF0B0704);
        // A scrollbar is drawn only when content overflows; the position is scroll / (contentH -
        // listH()) with max(1) guarding against division by zero, and the thumb size is listH() /
        // contentH.
        if (contentH > listH()) {
            Ui.scrollbar(g, listX() + listW() - 6 - 2, listY() + 2, listH() - 4,
                    (float) scroll / Math.max(1, contentH - listH()), (float) listH() / contentH);
        }
        boolean any = false;
        // The empty message appears when no non-header row is visible.
        for (AbstractWidget r : rows) if (r.f_93624_ && !(r instanceof Header)) { any = true; break; }
        if (!any) Ui.textCenter(g, Component.m_237115_("alvidor.gui.settings.nothing_found"),
                left + w / 2, listY() + 30, 0xFFB0A088, true);
    }

    @Override
    public boolean m_6375_(double mx, double my, int b) {
        // Only a left click inside the side column is handled here; anything else goes to the
        // parent handler.
        if (b == 0 && mx >= listX() && mx < listX() + SIDE) {
            int sy = listY() + 3;
            for (int[] sec : sections) {
                if (my >= sy && my < sy + 14) {
                    // Jumps to the section offset, clamped so the last page of content does not
                    // scroll past its end.
                    scroll = Math.max(0, Math.min(Math.max(0, contentH - listH()), sec[1]));
                    relayout();
                    Sounds.click();
                    return true;
                }
                sy += 15;
            }
        }
        return super.m_6375_(mx, my, b);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Moves 16 px per unit of d, clamped to 0 and contentH - listH(); the event is always
        // reported as handled.
        scroll = (int) Math.max(0, Math.min(Math.max(0, contentH - listH()), scroll - d * 16));
        relayout();
        return true;
    }

    @Override
    public void m_86600_() {
        // Rebuild when the search switches between empty and non-empty. A search box that had the
        // focus keeps it in the rebuilt screen, so typing goes on.
        if (query.isBlank() == searchedAll) {
            searchedAll = !query.isBlank();
            boolean typing = search.m_93696_();
            // A full rebuild recreates the search box, so its focus is read first and handed to
            // the new box afterwards.
            m_232761_(); // full rebuild
            if (typing) m_7522_(search);
        }
    }

    @Override
    public void m_7861_() {
        // Taking the screen down stops the mic monitor and saves all three configs and the vanilla
        // options.
        com.alvidor.client.voice.VoiceClient.setMonitor(false);
        KenshiClientConfig.save();
        com.alvidor.client.gfx.GfxConfig.save();
        LodConfig.save();
        f_96541_.f_91066_.m_92169_();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Goes back to the parent screen, which may be null.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Follows the parent's answer, and is false when there is no parent.
        return parent != null && parent.m_7043_();
    }
}
