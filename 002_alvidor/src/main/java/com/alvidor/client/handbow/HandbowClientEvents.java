package com.alvidor.client.handbow;

import com.alvidor.client.ClientTicks;
import com.alvidor.client.gui.ScreenProjection;
import com.alvidor.combat.BodyRules;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.network.CrossbowFirePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.skills.KenshiSkill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CrossbowItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side crossbow aiming: the aim timer, firing on attack, the aiming
 * zoom and the crosshair. Firing is only requested here; the server decides.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class HandbowClientEvents {

    private HandbowClientEvents() {}

    private static boolean attackWasDown;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // Once per tick, at the end phase only.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // An open screen counts as not aiming, which also resets the aim timer.
        boolean aiming = p != null && mc.f_91080_ == null
                && KenshiCrossbowItem.aiming(p);
        /* Remember the tick aiming started, for aimProgress. */
        if (!aiming) aimStart = -1;
        else if (aimStart < 0) aimStart = ClientTicks.now();
        boolean down = mc.f_91066_.f_92096_.m_90857_();
        /* A fresh attack press while aiming asks the server to fire. */
        if (aiming && down && !attackWasDown) {
            KenshiPackets.CHANNEL.sendToServer(new CrossbowFirePacket());
            p.m_5810_();   // stop using the bow
        }
        // Updated every tick, even when not aiming, so a key already down when aiming starts does
        // not fire.
        attackWasDown = down;
    }

    /** Client tick aiming started at, or -1 when not aiming. */
    private static int aimStart = -1;

    /** Smoothstep 0->1 over {@link HandbowAnim#AIM_TICKS}; 0 when not aiming.
     *  Partial-tick blended. */
    public static float aimProgress(float pt) {
        if (aimStart < 0) return 0f;
        // Two ticks in at partial tick 0.5: 2.5/5 = 0.5, which smoothstep leaves at 0.5.
        float a = Mth.m_14036_((ClientTicks.now() - aimStart + pt)
                / HandbowAnim.AIM_TICKS, 0f, 1f);
        return a * a * (3f - 2f * a);
    }

    /** Left click fires a loaded crossbow instead of attacking; the click is
     *  cancelled and the hand does not swing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isAttack()) return;
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null
                || !(p.m_21205_().m_41720_() instanceof KenshiCrossbowItem)
                || !CrossbowItem.m_40932_(p.m_21205_())) return;
        e.setCanceled(true);
        e.setSwingHand(false);
        KenshiPackets.CHANNEL.sendToServer(new CrossbowFirePacket());
    }

    /**
     * While aiming, narrows the FOV: strongly for the Eagle's Cross, less for
     * the others. The event's modifier is scaled rather than replaced.
     */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent e) {
        Player p = e.getPlayer();
        if (!KenshiCrossbowItem.aiming(p)) return;
        KenshiCrossbowItem k = (KenshiCrossbowItem) p.m_21211_().m_41720_();
        float zoom = k.bow == KenshiCrossbow.EAGLES_CROSS
                ? 0.45f : 0.75f;
        // Scales the incoming modifier. At full aim the Eagle's Cross gives 0.45 of it; at half
        // aim, 0.725.
        e.setNewFovModifier(e.getNewFovModifier()
                * Mth.m_14179_(aimProgress(Minecraft.m_91087_().m_91296_()), 1f, zoom));
    }

    /**
     * Replaces the vanilla crosshair while a crossbow is held in the main hand.
     * Outside first person it is drawn where {@link ScreenProjection#gaze}
     * projects the aim.
     */
    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre e) {
        if (!e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || !(p.m_21205_().m_41720_()
                instanceof KenshiCrossbowItem k)) return;
        // Cancelled even when nothing is drawn below, so the front view shows no crosshair at all.
        e.setCanceled(true);
        GuiGraphics g = e.getGuiGraphics();
        // Screen centre, kept in first person.
        int cx = mc.m_91268_().m_85445_() / 2, cy = mc.m_91268_().m_85446_() / 2;
        /* Third person: draw at the projected aim point. Nothing is drawn in
           the front view or when the aim does not project onto the screen. */
        if (!mc.f_91066_.m_92176_().m_90612_()) {
            if (mc.f_91066_.m_92176_().m_90613_()) return;   // front view
            int[] at = ScreenProjection.gaze(
                    p, e.getPartialTick());
            if (at == null) return;
            cx = at[0];
            cy = at[1];
        }
        int prec = BodyRules.skill(p,
                KenshiSkill.PRECISION_SHOOTING);
        float dev = k.bow.deviation(prec) * (KenshiCrossbowItem.aiming(p) ? 0.5f : 1f);
        /* The gap widens with the bow's deviation, halved while aiming, and
         * never closes below 3 pixels. */
        int gap = 3 + Math.round(Math.min(14f, dev * 1.6f));
        /* Same tint either way; more opaque once the bow is loaded. */
        boolean ready = CrossbowItem.m_40932_(p.m_21205_());
        // ARGB with the same colour. Alpha is 0xE6 (230) when loaded and 0x8C (140) otherwise.
        int col = ready ? 0xE6F2EEE6 : 0x8CF2EEE6;
        int L = 5, t = 1;
        g.m_280509_(cx - gap - L, cy, cx - gap, cy + t, col);
        // The right arm starts one pixel further out, so both arms leave gap pixels clear on
        // either side of the 1-pixel centre dot.
        g.m_280509_(cx + gap + 1, cy, cx + gap + L + 1, cy + t, col);
        g.m_280509_(cx, cy, cx + t, cy + t, col);
    }

}
