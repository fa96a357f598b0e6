/*
 * Gives the HUD its Forge wiring on two buses: Register adds every custom overlay once at startup,
 * and Vanilla runs each frame and tick to cancel vanilla overlays, move the chat box and drive
 * Hud.tick and Hud.frame. Each overlay passes through reg, which wraps it in the frame profiler
 * and, except for three ids, in HudScale. Most overlays are also wrapped by HudPos with a layout
 * key, and several share one key. Config flags and HudEditContext are read inside the lambdas on
 * every draw, not at registration, so toggling a flag takes effect without re-registering.
 */
package com.alvidor.client.ui.hud;

import com.alvidor.client.admin.PossessClient;
import com.alvidor.client.diag.FrameProfiler;
import com.alvidor.client.gui.AreaInfoHud;
import com.alvidor.client.gui.BiomeTitleHud;
import com.alvidor.client.gui.CityClaimHud;
import com.alvidor.client.gui.CityInfoHud;
import com.alvidor.client.gui.HudEditContext;
import com.alvidor.client.gui.HudLayoutConfig;
import com.alvidor.client.gui.HudPos;
import com.alvidor.client.gui.LockpickHud;
import com.alvidor.client.gui.MiniMapHud;
import com.alvidor.client.gui.NpcInfoHud;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.gui.SkillTagHud;
import com.alvidor.client.gui.SkillXpHud;
import com.alvidor.client.gui.SquadHudRenderer;
import com.alvidor.client.gui.StaminaHud;
import com.alvidor.client.gui.StatusHud;
import com.alvidor.client.gui.StealthEyeHud;
import com.alvidor.client.gui.WantedHud;
import com.alvidor.client.ui.Hud;
import com.alvidor.client.ui.Notify;
import com.alvidor.client.voice.VoiceHud;
import com.alvidor.config.KenshiClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the mod's HUD overlays in draw order (later registrations draw on
 * top) and hides the vanilla HUD parts they replace.
 */
public final class HudLayer {
    private HudLayer() {}

    /**
     * Registered on the MOD bus because RegisterGuiOverlaysEvent is fired there, not on the game
     * bus.
     */
    @Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Register {
        private Register() {}

        @SubscribeEvent
        public static void onRegisterOverlays(RegisterGuiOverlaysEvent e) {
            // The two screen-level layers are registered first and without a HudPos wrap, so they
            // sit under every movable element and ignore layout offsets.
            reg(e, "body_screen", PlayerLimbHud::renderScreen);
            reg(e, "stealth_screen", StealthEyeHud::renderScreen);
            // movable HUD elements, each wrapped with its layout anchor
            reg(e, "player_limb_hud", HudPos.wrap("player_limb_hud", PlayerLimbHud::render));
            // the bars half of the body module, sharing its anchor
            reg(e, "body_bars", HudPos.wrap("player_limb_hud",
                (gui, g, pt, w, h) -> PlayerLimbHud.renderBars(g, w, h)));
            reg(e, "compass_hud", HudPos.wrap("compass_hud",
                (gui, g, pt, w, h) -> CompassHud.render(g, w, h)));
            reg(e, "mount_hud", HudPos.wrap("mount_hud",
                (gui, g, pt, w, h) -> MountHud.render(g, w, h)));
            reg(e, "effects_hud", HudPos.wrap("effects_hud",
                (gui, g, pt, w, h) -> EffectsHud.render(g, w, h)));
            // target readout: hidden when the target setting is off, except in
            // edit mode so its box stays grabbable
            reg(e, "npc_info_hud", HudPos.wrap("npc_info_hud", (gui, g, pt, w, h) -> {
                // hudTarget 2 is the "off" value used by HudPresets, so 0 and 1 both draw;
                // HudEditContext.active() overrides every gate in this method.
                if (KenshiClientConfig.hudTarget != 2
                    || HudEditContext.active())
                    NpcInfoHud.render(gui, g, pt, w, h);
            }));
            // Stamina reuses the body module's "player_limb_hud" key rather than its own, and reg
            // leaves it unscaled.
            reg(e, "stamina_hud", HudPos.wrap("player_limb_hud",
                (gui, g, pt, w, h) -> StaminaHud.render(g, w, h)));
            // Minimap, wanted and skill XP all use the "minimap_stack" key, so they share one
            // layout anchor.
            reg(e, "mini_map_hud", HudPos.wrap("minimap_stack", (gui, g, pt, w, h) -> {
                if (KenshiClientConfig.hudMinimap
                    || HudEditContext.active()) MiniMapHud.render(gui, g, pt, w, h);
            }));
            reg(e, "status_hud", HudPos.wrap("status_hud", StatusHud::render));
            reg(e, "skill_tag_hud", HudPos.wrap("skill_tag", SkillTagHud::render));
            reg(e, "city_info_hud", HudPos.wrap("city_info", CityInfoHud::render));
            reg(e, "area_info_hud", HudPos.wrap("area_info", AreaInfoHud::render));
            reg(e, "wanted_hud", HudPos.wrap("minimap_stack", (gui, g, pt, w, h) -> {
                if (KenshiClientConfig.hudWanted
                    || HudEditContext.active()) WantedHud.render(gui, g, pt, w, h);
            }));
            reg(e, "skill_xp_hud", HudPos.wrap("minimap_stack", (gui, g, pt, w, h) -> {
                if (KenshiClientConfig.hudSkillXp
                    || HudEditContext.active()) SkillXpHud.render(gui, g, pt, w, h);
            }));
            reg(e, "squad_hud", HudPos.wrap("squad_hud", SquadHudRenderer::render));
            reg(e, "city_claim", HudPos.wrap("city_claim",
                (gui, g, pt, w, h) -> CityClaimHud.render(g, w)));
            // notifications below the claim banner; skipped while the GUI is hidden
            reg(e, "notifications", HudPos.wrap("notifications", (gui, g, pt, w, h) -> {
                // Notes start 2 px below the claim banner's bottom and never above y 6: bottom()
                // 20 gives y 22, bottom() 0 gives 6.
                if (!Minecraft.m_91087_().f_91066_.f_92062_) Notify.renderNotes(g, w, Math.max(6, CityClaimHud.bottom() + 2));
            }));
            // biome location card, gated by its config flag
            reg(e, "biome_title", HudPos.wrap("biome_title", (gui, g, pt, w, h) -> {
                if (KenshiClientConfig.hudBiomeTitle
                    || HudEditContext.active()) BiomeTitleHud.render(gui, g, pt, w, h);
            }));
            reg(e, "stealth_eye", HudPos.wrap("stealth_eye", StealthEyeHud::renderEye));
            reg(e, "voice_hud", HudPos.wrap("voice_hud",
                (gui, g, pt, w, h) -> VoiceHud.render(g, w, h)));
            // These three layers have no HudPos wrap, so they get no layout anchor, but reg still
            // scales and profiles them.
            reg(e, "pulse_hud", (gui, g, pt, w, h) -> PulseHud.render(g, w, h));
            reg(e, "possess_hud", (gui, g, pt, w, h) ->
                PossessClient.renderHud(g, w, h));
            reg(e, "aim_hints", (gui, g, pt, w, h) -> AimHints.render(g, w, h));
            // manual lockpick
            reg(e, "lockpick_hud", HudPos.wrap("lockpick_hud", LockpickHud::render));
            reg(e, "action_line", HudPos.wrap("action_line", (gui, g, pt, w, h) -> {
                // Placed 30 px above StaminaHud.top(h); because reg leaves "action_line" unscaled,
                // that offset is in the same coordinates as the stamina layer.
                if (!Minecraft.m_91087_().f_91066_.f_92062_) Notify.renderAction(g, w, StaminaHud.top(h) - 30);
            }));
        }

        /**
         * The unscaled set is chosen by id string, so renaming one of these three ids silently
         * switches that layer to HUD scale.
         */
        private static void reg(RegisterGuiOverlaysEvent e, String id, IGuiOverlay o) {
            // every layer is timed by the frame profiler; all but the layers
            // bound to vanilla's coordinates are drawn at HUD scale
            boolean vane = id.equals("stamina_hud") || id.equals("action_line")
                || id.equals("body_bars");
            // The profiler wraps the already-scaled overlay, so its timing covers whatever
            // HudScale.scaled adds around the draw.
            e.registerAboveAll(id, FrameProfiler.gui(id,
                vane ? o : HudScale.scaled(o)));
        }
    }

    /**
     * Render, chat and tick events fire on the FORGE game bus, hence the separate subscriber
     * class.
     */
    @Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class Vanilla {
        private Vanilla() {}

        /**
         * Always cancels the vanilla jump and experience bars; cancels the
         * vanilla health, food, armor, potion, record, mount health and air
         * overlays unless the player is in creative or spectator.
         */
        @SubscribeEvent
        public static void onOverlay(RenderGuiOverlayEvent.Pre e) {
            Minecraft mc = Minecraft.m_91087_();
            // With f_91074_ null the handler returns before any cancel, so every vanilla overlay
            // draws normally.
            if (mc.f_91074_ == null) return;
            NamedGuiOverlay o = e.getOverlay();
            // Checked before the creative/spectator test, so these two bars are hidden in every
            // game mode.
            if (o == VanillaGuiOverlay.JUMP_BAR.type() || o == VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
                e.setCanceled(true);
                return;
            }
            // Creative and spectator return here, leaving the remaining vanilla overlays visible.
            if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
            if (o == VanillaGuiOverlay.PLAYER_HEALTH.type()
                || o == VanillaGuiOverlay.FOOD_LEVEL.type()
                || o == VanillaGuiOverlay.ARMOR_LEVEL.type()
                || o == VanillaGuiOverlay.POTION_ICONS.type()
                || o == VanillaGuiOverlay.RECORD_OVERLAY.type()
                || o == VanillaGuiOverlay.MOUNT_HEALTH.type()
                || o == VanillaGuiOverlay.AIR_LEVEL.type()
                || o == VanillaGuiOverlay.EXPERIENCE_BAR.type()) {
                e.setCanceled(true);
            }
        }

        /**
         * Clamps the chat origin above the mount and body HUD, applies the
         * chat's layout offset, and reports the chat box for move mode.
         */
        @SubscribeEvent
        public static void onChat(CustomizeGuiOverlayEvent.Chat e) {
            // hs equals sh, since dividing by 1.0F and rounding changes nothing.
            int sh = e.getWindow().m_85446_();
            int hs = Math.round(sh / 1.0F);
            // Example: MountHud.top 400 gives 400 − 39 = 361, bodyTop 380 gives 374, so top is
            // 361.
            int top = Math.round(Math.min(
                MountHud.top(hs) - 4 - 31 - 4,
                PlayerLimbHud.bodyTop(hs) - 6) * 1.0F);
            // The clamp only moves chat upward, and never to a limit above y 60: with top 361, a
            // posY of 380 becomes 361 while 300 stays.
            e.setPosY(Math.min(e.getPosY(), Math.max(60, top)));
            // layout offset on both axes
            double[] off = HudLayoutConfig.offset("chat_hud");
            e.setPosX(e.getPosX() + (int) Math.round(off[0]));
            e.setPosY(e.getPosY() + (int) Math.round(off[1]));
            ChatComponent chat =
                Minecraft.m_91087_().f_91065_.m_93076_();
            // chat box size at the chat's own scale
            int cw = Math.round((float) chat.m_93813_()
                * (float) chat.m_93815_());
            int chh = Math.round((float) chat.m_93814_() * (float) chat.m_93815_());
            // Subtracting the offset back out reports the un-offset box; its top is posY − chh
            // with 8 and 10 px of padding. Example: posY 361, no offset, chh 90 gives a box at y
            // 271 and 100 tall.
            HudPos.reportRect("chat_hud", Math.round((float) e.getPosX() - (float) off[0]),
                Math.round((float) e.getPosY() - (float) off[1]) - chh, cw + 8, chh + 10);
        }

        @SubscribeEvent
        public static void onTick(TickEvent.ClientTickEvent e) {
            // Runs once per client tick, after that tick's game updates, since only the END phase
            // is handled.
            if (e.phase == TickEvent.Phase.END) {
                Hud.tick();
            }
        }

        // per-frame HUD update at the start of each render tick
        @SubscribeEvent
        public static void onFrame(TickEvent.RenderTickEvent e) {
            // START phase, so Hud.frame runs before any overlay of this frame is drawn.
            if (e.phase == TickEvent.Phase.START) {
                Hud.frame();
            }
        }
    }

}
