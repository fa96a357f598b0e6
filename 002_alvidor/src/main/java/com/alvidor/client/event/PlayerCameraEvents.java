package com.alvidor.client.event;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.renderer.GhostTrailRenderer;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.mixin.render.CameraAccessor;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side handling of the knocked-out (down) and prone states: movement lock, body yaw freeze,
 * KO camera, hitbox sizes, blocked interactions and player ghost trails.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PlayerCameraEvents {

    private PlayerCameraEvents() {}

    /** Local-player DOWN state (KO), read from ClientKoPoseTracker. */
    public static boolean localDown() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && ClientKoPoseTracker.isDown(p.m_20148_());
    }

    /** Crawl OR playing-dead — a single low, non-standing pose. True while EITHER is active. */
    public static boolean localProne() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && (ClientKoPoseTracker.isCrawl(p.m_20148_())
            || ClientKoPoseTracker.isPlayingDead(p.m_20148_()));
    }

    /** Last applied camera offsets; zero when no offset is applied. */
    public static double camPickDX = 0, camPickDY = 0, camPickDZ = 0;

    private static boolean lastKoState    = false;
    private static boolean lastCrawlState = false;

    /** Body yaw captured when the local player goes down. */
    private static boolean koBodyFrozen = false;
    private static float   koFrozenYaw  = 0f;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // This runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // While any screen is open nothing below runs: motion is not cleared and state changes
        // wait. A change made meanwhile is applied on the first tick after the screen closes.
        if (mc.f_91080_ != null) return;

        // When m_7500_() or m_5833_() is true, the player is never treated as KO or crawling here.
        boolean isKo      = localDown() && !mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_();
        boolean isCrawling = localProne() && !mc.f_91074_.m_7500_() && !mc.f_91074_.m_5833_();

        if (isKo) {
            mc.f_91074_.m_6862_(false);
            // Stop horizontal movement and any upward motion; falling continues.
            Vec3 mov = mc.f_91074_.m_20184_();
            // For example, a vertical speed of -0.3 is kept, while +0.4 becomes 0.
            mc.f_91074_.m_20334_(0.0, Math.min(mov.f_82480_, 0.0), 0.0);
        }

        // Freeze body yaw on KO entry; release on recovery
        if (isKo && !lastKoState) {
            koFrozenYaw   = mc.f_91074_.m_146908_();
            koBodyFrozen  = true;
        }

        // Clearing the freeze on every non-KO tick makes bodyYawForRender fall back to the live
        // yaw. A stale koFrozenYaw is never returned.
        if (!isKo) {
            koBodyFrozen = false;
        }

        // Refresh the player's dimensions whenever the KO or crawl state changes.
        if (isKo != lastKoState || isCrawling != lastCrawlState) {
            lastKoState    = isKo;
            lastCrawlState = isCrawling;
            mc.f_91074_.m_6210_();
        }
    }

    /**
     * Body yaw to render for the local player: the yaw frozen on KO entry while down,
     * otherwise the current yaw.
     */
    public static float bodyYawForRender(LocalPlayer p) {
        // Both must hold: localDown() alone is not enough until the tick handler has frozen the
        // yaw.
        return (localDown()) && koBodyFrozen ? koFrozenYaw : p.m_146908_();
    }

    /** Moves the first-person camera back and up from the player while the local player is DOWN. */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_5833_()) return;
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return;
        if (mc.f_91074_.m_7500_()) return;
        if (!localDown()) return;

        Camera cam = event.getCamera();
        Vec3 ctr = mc.f_91074_.m_20191_().m_82399_();
        // 0.017453292 is pi/180, converting degrees to radians.
        float yawRad = (mc.f_91074_.m_146908_() + 0f) * 0.017453292F;
        float pitchRad = mc.f_91074_.m_146909_() * 0.017453292F;
        double lookX = -Mth.m_14031_(yawRad) * Mth.m_14089_(pitchRad);
        double lookY = -Mth.m_14031_(pitchRad);
        double lookZ = Mth.m_14089_(yawRad) * Mth.m_14089_(pitchRad);
        double rightX = Mth.m_14089_(yawRad);
        double rightZ = Mth.m_14031_(yawRad);
        // With side at 0, the rightX and rightZ terms add nothing.
        double side = 0.0; // no shoulder offset
        CameraAccessor acc = (CameraAccessor) cam;
        // The camera sits 2.5 blocks opposite (lookX, lookY, lookZ) and 2.0 blocks above the
        // bounding-box centre.
        acc.alvidor$setPosition(
            ctr.f_82479_ - lookX * 2.5 + rightX * side,
            ctr.f_82480_ - lookY * 2.5 + 2.0,
            ctr.f_82481_ - lookZ * 2.5 + rightZ * side
        );
    }

    // A downed local player cannot break blocks.
    @SubscribeEvent
    public static void onBlockBreakClient(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getLevel().m_5776_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_7500_()) return;
        if (localDown()) event.setCanceled(true);
    }

    // A downed local player cannot use items or blocks.
    @SubscribeEvent
    public static void onRightClickBlockClient(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_5776_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_7500_()) return;
        if (!localDown()) return;
        event.setCanceled(true);
        // Besides cancelling, both item use and block use are denied.
        event.setUseItem(Event.Result.DENY);
        event.setUseBlock(Event.Result.DENY);
    }

    // A downed local player cannot open container screens.
    @SubscribeEvent
    public static void onScreenOpenKoCheck(ScreenEvent.Opening event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91074_.m_7500_()) return;
        if (!localDown()) return;
        // Only container screens are blocked. Other screens still open while down.
        if (event.getScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    // DOWN and CRAWL/PLAY_DEAD shrink the hitbox and lower the eye height.
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        Minecraft mc = Minecraft.m_91087_();
        // This handler sees every entity, so it bails out until the player, level and m_91403_()
        // all exist.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91403_() == null) return;
        // Other players are sized from the client pose tracker.
        if (event.getEntity() != mc.f_91074_) {
            remotePlayerSize(mc, event);
            return;
        }
        // Down is checked before prone and wins when both hold. Width is 0.6 in both cases. Down
        // gives height max(0.3, 0.4) = 0.4 with eye 0.15, and prone gives max(0.78, 0.5) = 0.78
        // with eye 0.63.
        if (mc.f_91074_.m_7500_()) return;
        if (mc.f_91074_.m_5833_()) return;
        if (localDown()) {
            float eyeH = 0.15f;
            event.setNewSize(EntityDimensions.m_20398_(0.6f, Math.max(eyeH + 0.15f, 0.4f)));
            event.setNewEyeHeight(eyeH);
        } else if (localProne()) {
            float eyeH = 0.63f;
            event.setNewSize(EntityDimensions.m_20398_(0.6f, Math.max(eyeH + 0.15f, 0.5f)));
            event.setNewEyeHeight(eyeH);
        }
    }

    /** Body size of a remote player in the current level, from the client pose tracker. */
    private static void remotePlayerSize(Minecraft mc, EntityEvent.Size event) {
        if (!(event.getEntity() instanceof RemotePlayer rp)) return;
        // Players in a different level keep their size.
        if (rp.m_9236_() != mc.f_91073_) return;
        UUID id = rp.m_20148_();
        boolean down = ClientKoPoseTracker.isDown(id);
        boolean prone = ClientKoPoseTracker.isCrawl(id)
            || ClientKoPoseTracker.isPlayingDead(id);
        EntityDimensions size = DownedPose.sizeFor(down, prone);
        // A null from sizeFor leaves the event's size and eye height unchanged.
        if (size == null) return;
        event.setNewSize(size);
        event.setNewEyeHeight(DownedPose.eyeFor(down));
    }

    /** Refreshes the dimensions of a remote player joining the client level. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof RemotePlayer rp) {
            // Refreshing here lets onEntitySize apply the tracked pose as soon as the player
            // appears.
            rp.m_6210_();
        }
    }

    /** A downed or prone local player cannot jump: the vertical jump impulse is cleared. */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getEntity() != mc.f_91074_) return;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;
        if (localDown() || localProne()) {
            Vec3 mov = mc.f_91074_.m_20184_();
            // Horizontal speed is kept, and only the upward part is dropped.
            mc.f_91074_.m_20334_(mov.f_82479_, 0.0, mov.f_82481_);
        }
    }

    /**
     * Draws ghost trails for players; runs at HIGHEST priority and also for cancelled events.
     * Players rendered with a race model are skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onRenderPlayerGhosts(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (PlayerModelRaceRegistry.get(player.m_20148_()) != null) return;
        float pt = event.getPartialTick();
        GhostTrailRenderer.render(
            player, event.getRenderer().m_7200_(), event.getPoseStack(),
            event.getMultiBufferSource(), event.getPackedLight(), pt,
            (player.f_19797_ + pt) / 20.0f);
    }
}
