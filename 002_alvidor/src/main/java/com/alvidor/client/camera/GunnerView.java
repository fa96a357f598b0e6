/*
 * Handles the player's view while seated at a gunner station, found by the seat they ride. Use-key
 * presses are swallowed there, and holding the key in onFov moves zoom toward 1 in real time,
 * narrowing the FOV to a per-weapon factor. onClientTick watches the station's last-shot tick, and
 * when a fresh shot (or a catapult's throw after its delay) comes due, it fires a camera shake and
 * sets kick. onCameraAngles then lifts the pitch by kick and decays it each frame. All state is
 * static and resets when the player leaves the station.
 */
package com.alvidor.client.camera;

import com.alvidor.block.GunnerStation;
import com.alvidor.block.StationSeatEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.client.event.ClientCameraShake;
import com.alvidor.entity.siege.CatapultTier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Вид с орудийной точки: ПКМ поглощается, зажатый ПКМ приближает камеру,
 * выстрел встряхивает камеру и подбрасывает взгляд.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GunnerView {

    private GunnerView() {}

    /**
     * 0 — без зума, 1 — полный зум. Меняется по реальному времени.
     */
    private static float zoom;
    /**
     * Real time of the last FOV event; zero means the next one steps zoom by 0.
     */
    private static long zoomNanos;
    /** Текущий подброс взгляда от выстрела, градусы. */
    private static float kick;

    /** Последний замеченный выстрел орудия (игровой тик). */
    private static long seenShot = Long.MIN_VALUE;
    /**
     * Game tick at which the pending kick fires; Long.MIN_VALUE means none is pending.
     */
    private static long kickAt = Long.MIN_VALUE;
    private static float kickPower;

    /** Орудие, за которым сидит игрок, или null. */
    @Nullable
    private static GunnerStation station(Minecraft mc) {
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof StationSeatEntity seat
                ? seat.station()
                : null;
    }

    /** Прятать ли модель орудия при сильном зуме. */
    public static boolean hides(GunnerStation station) {
        // Only the station the player is seated at hides, and only past 60% zoom.
        return zoom > 0.6f && station(Minecraft.m_91087_()) == station;
    }

    /** Множитель FOV при полном зуме. */
    private static float zoomFactor(GunnerStation station) {
        if (station instanceof SiegeEngineBlockEntity siege) {
            // Medium catapults zoom deepest (0.3), other siege tiers 0.55, any other station 0.35.
            return siege.tier() == CatapultTier.MEDIUM ? 0.3f : 0.55f;
        }
        return 0.35f;
    }

    /** За орудием ПКМ не используется как обычно. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem() && station(Minecraft.m_91087_()) != null) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /** Текущий множитель FOV от зума. */
    public static float fovScale() {
        GunnerStation gun = station(Minecraft.m_91087_());
        if (gun == null || zoom <= 0) {
            return 1;
        }
        // Smoothstep eases zoom in and out at both ends; at zoom 0.5, k is 0.5.
        float k = zoom * zoom * (3 - 2 * zoom);
        return Mth.m_14179_(k, 1, zoomFactor(gun));
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        GunnerStation gun = station(mc);
        long now = Util.m_137569_();
        float dt = zoomNanos == 0 ? 0 : Math.min(0.1f, (now - zoomNanos) / 1.0e9f);
        zoomNanos = now;
        // Zoom rises only while at a station, with no screen open and the key held; otherwise it
        // falls back.
        boolean want = gun != null && mc.f_91080_ == null && mc.f_91066_.f_92095_.m_90857_();
        // A rate of 6 per second takes zoom from 0 to 1 in about 0.17 s.
        zoom = Mth.m_14036_(zoom + (want ? 1 : -1) * dt * 6, 0, 1);
        if (gun == null || zoom <= 0) {
            return;
        }
        float k = zoom * zoom * (3 - 2 * zoom);
        event.setNewFovModifier(event.getNewFovModifier() * Mth.m_14179_(k, 1, zoomFactor(gun)));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        GunnerStation station = station(mc);
        if (station == null || mc.f_91073_ == null) {
            // Leaving the station clears the record, so a shot seen on return sets up no kick.
            seenShot = Long.MIN_VALUE;
            kickAt = Long.MIN_VALUE;
            return;
        }
        long shot;
        long delay;
        float power;
        if (station instanceof TurretBlockEntity turret) {
            shot = turret.lastShotTick();
            delay = 0;
            power = 0.25f;
        } else if (station instanceof SiegeEngineBlockEntity siege) {
            shot = siege.lastFireTick();
            // Отдача катапульты приходит в момент броска, а не спуска.
            delay = SiegeRig.throwTicks(siege.tier());
            power = switch (siege.tier()) {
                case MEDIUM -> 0.75f;
                case HEAVY -> 0.6f;
                default -> 0.5f;
            };
        } else {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // The first reading after sitting down is only recorded, so an earlier shot does not kick.
        if (seenShot == Long.MIN_VALUE) {
            seenShot = shot;
        }
        // Новый свежий выстрел — планируем толчок.
        if (shot != seenShot && now - shot < 10) {
            seenShot = shot;
            kickAt = shot + delay;
            kickPower = power;
        }
        if (kickAt != Long.MIN_VALUE && now >= kickAt) {
            kickAt = Long.MIN_VALUE;
            ClientCameraShake.impulse(kickPower);
            // Pitch kick is power × 6 degrees: turret 1.5°, medium catapult 4.5°; a kick already
            // larger is kept.
            kick = Math.max(kick, kickPower * 6);
        }
    }

    /** Подброс взгляда от выстрела, затухающий со временем кадра. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (kick <= 0.01f) {
            kick = 0;
            return;
        }
        event.setPitch(event.getPitch() - kick);
        // Kick is multiplied by 0.05 for every 10 units of the value Minecraft returns here.
        kick *= (float) Math.pow(0.05, Minecraft.m_91087_().m_91297_() / 10.0);
    }
}
