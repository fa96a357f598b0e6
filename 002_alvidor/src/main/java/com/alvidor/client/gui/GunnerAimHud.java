package com.alvidor.client.gui;

import com.alvidor.block.GunnerStation;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.block.turret.TurretType;
import com.alvidor.client.camera.GunnerView;
import com.alvidor.client.event.SiegeAimClient;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.StationFirePacket;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The gunner-station overlay: replaces the vanilla crosshair with a reload triangle, range and
 *  ammo readouts and key hints. While seated, the attack input is sent as a station-fire packet
 *  instead of a swing. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GunnerAimHud {
    private GunnerAimHud() {}

    /**
     * Smallest reticle radius in px, so a near-zero spread still draws a visible triangle.
     */
    private static final float MIN_R = 4f;

    /** The mounted station, or null when not on a gunner seat. */
    private static @Nullable GunnerStation manned() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof StationSeatEntity seat) {
            return seat.station();
        }
        return null;
    }

    /** While seated, the attack input is cancelled and sent as a {@link StationFirePacket};
     *  on a siege engine, holding the launch key asks for a self-launch. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack input is redirected; other interactions pass through untouched.
        if (!event.isAttack()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof StationSeatEntity seat) {
            event.setSwingHand(false);
            // Handled at HIGHEST priority so the attack is cancelled before lower-priority
            // handlers see it. The hand swing is turned off as well.
            event.setCanceled(true);
            // Self-launch is requested only on a siege engine, and only while that key mapping is
            // held at the moment of the click.
            boolean self = seat.station() instanceof SiegeEngineBlockEntity && mc.f_91066_.f_92091_.m_90857_();
            KenshiPackets.CHANNEL.sendToServer(new StationFirePacket(seat.turretPos(), self));
        }
    }

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event) {
        // Only the vanilla crosshair overlay is affected; every other overlay is left alone.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        GunnerStation st = manned();
        if (st == null) return;
        // The station reticle replaces the vanilla crosshair.
        event.setCanceled(true);
        Minecraft mc = Minecraft.m_91087_();
        // The vanilla crosshair stays cancelled even when nothing is drawn here. The level is
        // required because both draw methods read its game time.
        if (mc.f_91066_.f_92062_ || mc.f_91073_ == null) return;
        int w = event.getWindow().m_85445_(), h = event.getWindow().m_85446_();
        float pt = event.getPartialTick();
        if (st instanceof TurretBlockEntity t) drawTurret(event.getGuiGraphics(), t, mc, w, h, pt);
        else if (st instanceof SiegeEngineBlockEntity e) drawEngine(event.getGuiGraphics(), e, mc, w, h, pt);
    }

    /** World angle mapped to screen px along the view's vertical. */
    private static float anglePx(Minecraft mc, float deg, int h) {
        // Perspective mapping: px = (h/2)/tan(fov/2)·tan(deg). Example: fov 70 with fovScale 1 and
        // h = 240 gives 120/0.700 ≈ 171.4, so 2° ≈ 6 px.
        double fov = mc.f_91066_.m_231837_().m_231551_()
                * GunnerView.fovScale();
        return (float) (h / 2.0 / Math.tan(Math.toRadians(fov / 2.0)) * Math.tan(Math.toRadians(deg)));
    }

    /** Turret reticle: reload triangle sized to the current spread, distance to the aimed block
     *  (red beyond range) and a pip row for burst shots. */
    private static void drawTurret(GuiGraphics g, TurretBlockEntity be, Minecraft mc, int w, int h, float pt) {
        TurretType type = be.type();
        // The partial tick is added so the fill moves smoothly between game ticks.
        float now = mc.f_91073_.m_46467_() + pt;
        // Kept at least 1 so a reload ending on or before the shot tick cannot divide by zero.
        long span = Math.max(1L, be.reloadUntil() - be.lastShotTick());
        // Example: shot at tick 100, reload until 140, now 120 gives ready = 0.5.
        float ready = now >= be.reloadUntil() ? 1f
                : Mth.m_14036_((now - be.lastShotTick()) / (float) span, 0f, 1f);
        int skill = SkillXpHud.getLevel(KenshiSkill.TURRETS);
        // The triangle radius follows the spread for the current Turrets skill level, but never
        // drops below MIN_R.
        float r = Math.max(MIN_R, anglePx(mc, type.spreadDeg(skill), h));
        int cx = w / 2, cy = h / 2;
        triangle(g, cx, cy, r, ready);
        // The ray reaches 1.5× the turret range, so targets just out of range still get a
        // distance, drawn red.
        HitResult hit = mc.f_91074_.m_19907_(type.range * 1.5, pt, false);
        // The triangle's lower corners sit at cy + r/2; text starts 12 px below them.
        int y = (int) (cy + r * 0.5f) + 12;
        if (hit.m_6662_() != HitResult.Type.MISS) {
            double dist = hit.m_82450_().m_82554_(mc.f_91074_.m_20299_(pt));
            label(g, mc, Math.round(dist) + " " + I18n.m_118938_("alvidor.turret.hud.blocks"),
                    cx, y, dist > type.range ? 0xFFE06A52 : 0xFFF0E4D4);
            y += 10;
        }
        if (type.shots > 1) { // one pip per burst shot: dim = fired this reload
            // Once reloaded, every pip shows as available again.
            int fired = now >= be.reloadUntil() ? 0 : be.shotsFired();
            // Pips are 3 px wide on a 5 px pitch. Example: 3 shots put pips at cx−7, cx−2 and
            // cx+3.
            int x0 = cx - (type.shots * 5 - 1) / 2;
            for (int i = 0; i < type.shots; i++) {
                g.m_280509_(x0 + i * 5, y, x0 + i * 5 + 3, y + 3,
                        i < type.shots - fired ? 0xFFD8B040 : 0xFFD9CCB4);
            }
            y += 8;
        }
        hints(g, cx, y + 2, false);
    }

    /** Siege reticle: reload triangle, a range or impact readout, the ammo count and key hints
     *  (with the self-launch combo on non-medium engines). */
    private static void drawEngine(GuiGraphics g, SiegeEngineBlockEntity be, Minecraft mc, int w, int h, float pt) {
        CatapultTier tier = be.tier();
        float now = mc.f_91073_.m_46467_() + pt;
        long span = Math.max(1L, be.reloadUntil() - be.lastFireTick());
        float ready = now >= be.reloadUntil() ? 1f
                : Mth.m_14036_((now - be.lastFireTick()) / (float) span, 0f, 1f);
        int cx = w / 2, cy = h / 2;
        // The MEDIUM shows the distance to the aimed block; the others show the predicted impact.
        float r = (tier == CatapultTier.MEDIUM) ? 6f : 9f;
        triangle(g, cx, cy, r, ready);
        int y = (int) (cy + r * 0.5f) + 12;
        if (tier == CatapultTier.MEDIUM) {
            // MEDIUM uses a fixed 200-block reach. Its distance is always drawn in the normal
            // colour.
            HitResult hit = mc.f_91074_.m_19907_(200.0, pt, false);
            if (hit.m_6662_() != HitResult.Type.MISS) {
                double dist = hit.m_82450_().m_82554_(mc.f_91074_.m_20299_(pt));
                label(g, mc, Math.round(dist) + " " + I18n.m_118938_("alvidor.turret.hud.blocks"),
                        cx, y, 0xFFF0E4D4);
                y += 10;
            }
        } else {
            // A negative distance means no predicted impact. That case, and an impact that is not
            // reachable, are drawn red.
            double d = SiegeAimClient.impactDistance();
            label(g, mc, d < 0 ? I18n.m_118938_("alvidor.siege.hud.no_impact")
                            : I18n.m_118938_("alvidor.siege.hud.impact", Math.round(d)),
                    cx, y, d < 0 || !SiegeAimClient.reachable()
                            ? 0xFFE06A52 : 0xFFF0E4D4);
            y += 10;
        }
        // Ammo row: [default ammo name] ×own  +other accepted ammo.
        {
            int own = 0, special = 0;
            Inventory inv =
                    mc.f_91074_.m_150109_();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack s = inv.m_8020_(i);
                // Empty slots pass null to tier.accepts.
                CatapultAmmo a = s.m_41619_() ? null : CatapultAmmo.byItem(s.m_41720_());
                if (!tier.accepts(a)) continue;
                if (a == tier.defaultAmmo()) own += s.m_41613_();
                else special += s.m_41613_();
            }
            // The name comes from a fresh stack of the default ammo, so it shows even when none is
            // carried.
            String name = new ItemStack(tier.defaultAmmo().item())
                    .m_41786_().getString();
            label(g, mc, name + " \u00d7" + own + (special > 0 ? "  +" + special : ""),
                    cx, y,
                    own + special <= 0 && !mc.f_91074_.m_7500_()
                            ? 0xFFE06A52 : 0xFFF0E4D4);
            y += 10;
        }
        hints(g, cx, y + 2, tier != CatapultTier.MEDIUM);
    }

    /** An outlined triangle whose edges fill in turn as {@code ready} runs 0→1 over the reload,
     *  with ticks pointing outward from each corner and a centre dot. */
    private static void triangle(GuiGraphics g, int cx, int cy, float r, float ready) {
        int col = ready >= 1f ? 0xFFD8B040 : 0xFFD9CCB4; // bright once reloaded
        // Vertices of an upward-pointing equilateral triangle with circumradius r; 0.866 ≈ sin
        // 60°.
        float[][] v = { {cx, cy - r}, {cx + r * 0.866f, cy + r * 0.5f}, {cx - r * 0.866f, cy + r * 0.5f} };
        for (int i = 0; i < 3; i++) {
            float[] a = v[i], b = v[(i + 1) % 3];
            line(g, a[0], a[1], b[0], b[1], 1f, 0xFFD9CCB4);
            // Each edge takes a third of the reload. Example: ready 0.5 leaves edge 0 full, edge 1
            // half filled and edge 2 empty.
            float fill = Mth.m_14036_(ready * 3f - i, 0f, 1f); // sub-progress while this edge fills
            if (fill > 0f) {
                // fill also serves as alpha, so a partly filled edge is fainter, down to line's
                // 0.35 floor.
                line(g, a[0], a[1], Mth.m_14179_(fill, a[0], b[0]), Mth.m_14179_(fill, a[1], b[1]), fill, 0xFFD8B040);
            }
        }
        // Ticks pointing outward from each corner.
        for (float[] p : v) {
            float dx = p[0] - cx, dy = p[1] - cy;
            float len = Mth.m_14116_(dx * dx + dy * dy);
            // Skips a zero-length direction, which would otherwise divide by zero.
            if (len < 0.001f) continue;
            // Each tick runs from 3 to 7 px beyond its corner, along the centre-to-corner
            // direction.
            line(g, p[0] + dx / len * 3f, p[1] + dy / len * 3f,
                    p[0] + dx / len * 7f, p[1] + dy / len * 7f, 1f, col);
        }
        g.m_280509_(cx, cy, cx + 1, cy + 1, col); // tiny dot centre
    }

    /** Key hints for fire and aim, plus the self-launch combo when {@code launch}. */
    private static void hints(GuiGraphics g, int cx, int y, boolean launch) {
        if (!KenshiClientConfig.showKeybindHints) return;
        ArrayList<KeyHint.Pair> ps = new ArrayList<>();
        ps.add(KeyHint.p(KeyHint.attack(), "alvidor.hint.fire"));
        ps.add(KeyHint.p(KeyHint.use(), "alvidor.hint.aim"));
        KeyHint.drawCentered(g, cx, y, ps, 0xFFF0E4D4, true);
        // The self-launch row sits 14 px below the fire/aim row.
        if (launch)
            KeyHint.drawCentered(g, cx, y + 14, List.of(KeyHint.p(
                    Component.m_237119_()
                            .m_7220_(KeyHint.of(Minecraft.m_91087_().f_91066_.f_92091_))
                            .m_130946_("+").m_7220_(KeyHint.attack()),
                    "alvidor.hint.launch_self")), 0xFFF0E4D4, true);
    }

    /** Centred label on a HUD plate. */
    private static void label(GuiGraphics g, Minecraft mc, String s, int cx, int y, int color) {
        // The plate pads the text by 3 px on each side and starts 2 px above it, 12 px tall.
        int tw = mc.f_91062_.m_92895_(s);
        Ui.hudPlate(g, cx - tw / 2 - 3, y - 2, tw + 6, 12);
        Ui.textLit(g, s, cx - tw / 2, y, color);
    }

    /** A line of 1px dots from (x0,y0) to (x1,y1); alpha is scaled by {@code alpha}, at least 0.35. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float alpha, int color) {
        // Draws one dot per pixel of the longer axis. When both ends are equal, steps is 0 and a
        // single dot is drawn at the start.
        int steps = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // The source alpha is multiplied by alpha clamped to [0.35, 1]. Example: 0xFF at 0.5 gives
        // 127.
        int a = (int) ((color >>> 24 & 0xFF) * Mth.m_14036_(alpha, 0.35f, 1f));
        int c = (a << 24) | (color & 0x00FFFFFF);
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0f : (float) i / steps;
            int x = Math.round(Mth.m_14179_(t, x0, x1));
            int y = Math.round(Mth.m_14179_(t, y0, y1));
            g.m_280509_(x, y, x + 1, y + 1, c);
        }
    }
}
