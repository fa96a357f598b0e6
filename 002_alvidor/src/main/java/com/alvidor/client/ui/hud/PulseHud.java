package com.alvidor.client.ui.hud;

import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Tok;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.PulsePressPacket;
import com.alvidor.sound.KenshiSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Instrument du Pouls: frise des battements à frapper, avec le son, la saisie et l'envoi
 * des frappes au serveur.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PulseHud {
    private PulseHud() {
    }

    private static final class Beat {
        final int id;
        /**
         * Negative offsets mean early presses. Resolved beats are never reset to 0.
         */
        final long atMs;        // instant prévu, en ms sur l'horloge monotone
        final int windowMs;
        int state;              // 0 en cours, 1 reussi, 2 raté, 3 manqué
        boolean sounded;

        Beat(int id, long atMs, int windowMs) {
            this.id = id;
            this.atMs = atMs;
            this.windowMs = windowMs;
        }
    }

    private static final List<Beat> BEATS = new ArrayList<>();
    private static final long TRAVEL_MS = 1500;
    private static long flashAt = 0;
    private static int flash = 0;
    private static int streak = 0;

    private static long now() {
        // This is a monotonic clock in ms, so wall-clock changes do not shift the beats.
        return System.nanoTime() / 1_000_000L;
    }

    public static boolean active() {
        return !BEATS.isEmpty();
    }

    public static void onBeat(int id, int leadTicks, int windowMs) {
        if (id < 0) {
            // Un id négatif met fin à la séquence: la frise est vidée.
            BEATS.clear();
            // Both the strip and the streak are cleared.
            streak = 0;
            return;
        }
        // One tick is 50 ms. A lead of 30 ticks puts the beat 1500 ms ahead, at the far end of the
        // strip.
        BEATS.add(new Beat(id, now() + leadTicks * 50L, windowMs));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        // END phase only, so each beat is checked once per client tick.
        if (e.phase != TickEvent.Phase.END || BEATS.isEmpty()) return;
        long t = now();
        var it = BEATS.iterator();
        while (it.hasNext()) {
            Beat b = it.next();
            // battement joué à l'instant prévu de la frappe
            if (!b.sounded && t >= b.atMs) {
                b.sounded = true;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        KenshiSounds.UI_HEARTBEAT.get(), 1.0F, 1.0F));
            }
            // Coup manqué si la fenêtre est passée sans touche (la touche ratée le compte déjà)
            if (b.state == 0 && t > b.atMs + b.windowMs + 250) {
                b.state = 3;
                streak = 0;
            }
            // The beat is kept 2200 ms past its time so it scrolls beyond the mark and its result
            // stays visible. Removal goes through the iterator while looping.
            if (t > b.atMs + TRAVEL_MS + 700) it.remove();
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key e) {
        if (e.getAction() != GLFW.GLFW_PRESS || BEATS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // ignorée si un écran est ouvert ou si ce n'est pas la touche liée
        if (mc.f_91080_ != null || !mc.f_91066_.f_92089_.m_90832_(e.getKey(), e.getScanCode())) return;

        long t = now();
        Beat best = null;
        // The nearest unresolved beat wins. On equal distance, the earlier beat in the list is
        // kept.
        for (Beat b : BEATS) {
            if (b.state != 0) continue;
            if (best == null || Math.abs(t - b.atMs) < Math.abs(t - best.atMs)) best = b;
        }
        // More than 700 ms from any pending beat: id -1 with offset 0 is sent, and no beat changes
        // state.
        if (best == null || Math.abs(t - best.atMs) > 700) {
            // frappe sans battement proche: signalée comme ratée
            KenshiPackets.CHANNEL.sendToServer(new PulsePressPacket(-1, 0));
            flash(-1);
            return;
        }
        // Signed offset: pressing 40 ms early gives -40. It fits in an int because it is at most
        // 700.
        int off = (int) (t - best.atMs);
        // A press outside the window but within 700 ms still consumes the beat as a failure.
        boolean ok = Math.abs(off) <= best.windowMs;
        best.state = ok ? 1 : 2;
        flash(ok ? 1 : -1);
        KenshiPackets.CHANNEL.sendToServer(new PulsePressPacket(best.id, off));
    }

    private static void flash(int v) {
        flash = v;
        flashAt = now();
        // The streak grows on each success and drops to 0 on any failure.
        streak = v > 0 ? streak + 1 : 0;
        // son de réussite à hauteur légèrement aléatoire, sinon son d'échec
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                v > 0 ? KenshiSounds.UI_PULSE_HIT.get() : KenshiSounds.UI_PULSE_MISS.get(),
                v > 0 ? 0.9F + 0.2F * (float) Math.random() : 1.0F, 1.0F));
    }

    /** Frise centrée horizontalement, sous le milieu de l'écran. */
    public static void render(GuiGraphics g, int w, int h) {
        if (BEATS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        int pw = 200;
        int ph = 28;
        int x = (w - pw) / 2;
        // With F at 1 this is 40 px below the screen middle.
        int y = Math.round((h / HudScale.F / 2 + 40) / HudScale.F);
        int cell = ph - 4;
        int innerW = pw - 4 - cell - 2;
        int markX = 22;                 // position du repère de frappe dans la frise
        // innerW = 200 - 4 - 24 - 2 = 170, so 142 px cover 1500 ms, about 0.095 px per ms.
        float pxPerMs = (innerW - markX - 6) / (float) TRAVEL_MS;

        long t = now();
        int n = BEATS.size();
        int[] sx = new int[n];
        int[] st = new int[n];
        int wh = 0;
        long lastPast = Long.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            Beat b = BEATS.get(i);
            sx[i] = Math.round((b.atMs - t) * pxPerMs);
            st[i] = b.state;
            // The widest hit window is drawn in px. A 150 ms window gives 14 px.
            wh = Math.max(wh, Math.round(b.windowMs * pxPerMs));
            if (b.atMs <= t) lastPast = Math.max(lastPast, b.atMs);
        }
        // The pulse comes from the last beat to reach the mark and fades linearly to 0 over 300
        // ms. It is 0 while no beat has reached it.
        float beat = lastPast == Long.MIN_VALUE ? 0 : Math.max(0, 1 - (t - lastPast) / 300f);
        // Capped so the long gap before the first flash fits in an int.
        int age = (int) Math.min(10000, t - flashAt);
        // A 0–15 px background offset that moves at the same speed as the beats.
        int scroll = (int) ((t * pxPerMs) % 16);

        Ui.pulse(g, x, y, pw, ph, markX, wh, sx, st, n, flash, age, beat, scroll, streak);
        Ui.textCenter(g, Component.m_237110_("alvidor.pulse.hint",
                        KeyHint.of(mc.f_91066_.f_92089_)),
                w / 2, y + ph + 4, Tok.HUD_CREAM, true);
    }
}
