/*
 * Client side of operator mob control. A key press casts a ray up to 64 blocks for a living
 * non-player mob and asks the server to take it, or to let go. While possessed(mc) finds such a
 * mob, key presses, clicks and scrolls are caught in pending fields and vanilla handling is
 * cancelled. Each end tick sends them with movement and rotation in one PossessInputPacket and
 * then clears them, so each press goes out once. The camera follows the player's rotation, and
 * renderHud draws the mob's name and item slots.
 */
package com.alvidor.client.admin;

import com.alvidor.admin.network.PossessInputPacket;
import com.alvidor.admin.network.PossessRequestPacket;
import com.alvidor.client.event.ClientAttackDirection;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.Ui;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.KenshiPackets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PossessClient {

    private PossessClient() {}

    // The mob being controlled: an operator in spectator mode whose camera is attached to a living mob
    static @Nullable Mob possessed(Minecraft mc) {
        if (mc.f_91074_ == null || !mc.f_91074_.m_5833_() || !mc.f_91074_.m_20310_(2)) return null;
        Entity cam = mc.m_91288_();
        // The camera entity must be a living Mob other than the local player and not any Player.
        return cam instanceof Mob m && cam != mc.f_91074_
                && !(cam instanceof Player) && m.m_6084_() ? m : null;
    }

    @SubscribeEvent
    public static void onTickStart(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        while (KenshiKeyBindings.POSSESS.m_90859_()) toggle(mc);

        if (possessed(mc) == null) return;
        for (int i = 0; i < mc.f_91066_.f_92056_.length; i++)
            while (mc.f_91066_.f_92056_[i].m_90859_()) {
                belt = i;
                cursor = i;
            }
        while (mc.f_91066_.f_92093_.m_90859_()) toggleDraw = !toggleDraw;
    }

    private static void toggle(Minecraft mc) {
        // Ignored while a screen is open or when m_20310_(2) fails.
        if (!mc.f_91074_.m_20310_(2) || mc.f_91080_ != null) return;
        // The ray starts at the camera entity, so while possessing it is cast from the mob's eyes.
        Entity from = mc.m_91288_() != null ? mc.m_91288_() : mc.f_91074_;
        Vec3 eye = from.m_146892_();
        Vec3 look = from.m_20252_(1f).m_82490_(64);
        // The search box is the bounds stretched along the 64-block look vector and grown by 1;
        // the filter skips players, dead mobs and the origin, within 64 squared, or 4096.
        EntityHitResult hit = ProjectileUtil.m_37287_(from, eye, eye.m_82549_(look),
                from.m_20191_().m_82369_(look).m_82400_(1),
                e -> e instanceof Mob m && !(e instanceof Player) && m.m_6084_() && e != from,
                64d * 64d);

        // A hit requests that entity; with no hit while possessing, -1 asks for release; otherwise
        // the player only gets a hint.
        if (hit != null)
            KenshiPackets.CHANNEL.sendToServer(new PossessRequestPacket(hit.m_82443_().m_19879_()));
        else if (possessed(mc) != null)
            KenshiPackets.CHANNEL.sendToServer(new PossessRequestPacket(-1));
        else
            mc.f_91074_.m_5661_(
                    Component.m_237113_("Смотри на существо (до 64 блоков)."), true);
    }

    /**
     * Pending input for the next send: attacks counts attack clicks, belt -1 means no new slot,
     * cursor persists for scrolling, toggleDraw is a pending flip.
     */
    private static int attacks;
    private static int belt = -1;
    private static int cursor;
    private static boolean toggleDraw;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Mob mob = possessed(mc);
        // Pending values are dropped while not possessing so stale input is not sent when
        // possession starts.
        if (mob == null) { attacks = 0; belt = -1; toggleDraw = false; return; }

        Input in = mc.f_91074_.f_108618_;
        // With a screen open, movement is zero and keys are false, but rotation and the pending
        // values are still sent.
        boolean screen = mc.f_91080_ != null;

        KenshiPackets.CHANNEL.sendToServer(new PossessInputPacket(mob.m_19879_(),
                screen ? 0 : in.f_108567_,
                screen ? 0 : in.f_108566_,
                mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_(),
                !screen && in.f_108572_,
                !screen && mc.f_91066_.f_92091_.m_90857_(), !screen && mc.f_91066_.f_92095_.m_90857_(),
                toggleDraw,
                ClientAttackDirection.current(),
                attacks, belt));
        // Cleared after sending so each click or slot choice goes out once.
        attacks = 0;
        belt = -1;
        toggleDraw = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (possessed(Minecraft.m_91087_()) == null) return;
        // Every interaction click is cancelled without a swing, but only attacks are counted for
        // the server.
        if (event.isAttack()) attacks++;

        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(possessed(mc) instanceof KenshiMobBase k) || mc.f_91080_ != null) return;
        event.setCanceled(true);
        // Move to the next non-empty belt slot in the scroll direction
        int step = event.getScrollDelta() > 0 ? -1 : 1;
        for (int n = 1; n <= 9; n++) {
            int i = Math.floorMod(cursor + step * n, 9);
            if (!k.beltItem(i).m_41619_()) { belt = i; cursor = i; return; }
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (possessed(mc) == null) return;
        float pt = (float) event.getPartialTick();
        // The camera uses the player's rotation, so mouse look still steers the view while the
        // camera is attached to the mob.
        event.setYaw(mc.f_91074_.m_5675_(pt));
        event.setPitch(mc.f_91074_.m_5686_(pt));
    }

    public static void renderHud(GuiGraphics g, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        Mob mob = possessed(mc);
        if (mob == null || mc.f_91066_.f_92062_) return;

        // Main hand slot, plus nine belt slots for mobs that have a belt
        int cells = mob instanceof KenshiMobBase
                ? 10 : 1;
        int gap = 4;
        int total = cells * 20 + (cells > 1 ? gap : 0);
        // For example, 10 cells give 10 * 20 + 4 = 204 pixels; with w = 400, x0 = 98, and belt
        // slot i starts at x0 + 24 + 20i.
        int x0 = (w - total) / 2;
        int y = h - 24;

        Ui.textLit(g, Component.m_237113_(mob.m_7755_().getString()),
                x0, y - 11, 0xFFF0E4D4);

        // The main-hand slot is lit while a combat mob is in combat mode.
        boolean drawn = mob instanceof CombatMobEntity cm && cm.isCombatMode();
        slot(g, x0, y, mob.m_21205_(), null, drawn);

        if (mob instanceof KenshiMobBase k)
            for (int i = 0; i < 9; i++)
                slot(g, x0 + 20 + gap + i * 20, y, k.beltItem(i),
                        String.valueOf(i + 1), false);
    }

    private static void slot(GuiGraphics g, int x, int y,
                             ItemStack st, @Nullable String key, boolean lit) {
        Ui.slot(g, x, y, lit);
        if (!st.m_41619_()) g.m_280480_(st, x + 1, y + 1);
        if (key != null) Ui.textLit(g, Component.m_237113_(key), x + 1, y + 1, 0xFFE6DCC3);
    }
}
