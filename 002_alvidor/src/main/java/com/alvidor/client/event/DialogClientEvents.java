/*
 * Replaces the inventory screen with a dialog screen when the client opens the inventory while
 * aiming at a dialog-capable living entity within reach. Each check returns early and leaves the
 * inventory opening as normal: no player or level, the player down or prone, a target that is not
 * dialogable, a roster NPC inside the limbo dimension, a removed entity, a target too far away, or
 * the talk policy refusing. Otherwise the entity and its dialog tree go into a new DialogScreen.
 */
package com.alvidor.client.event;

import com.alvidor.client.gui.DialogScreen;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.TalkPolicy;
import com.alvidor.limbo.RaceLimbo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class DialogClientEvents {

  /**
   * Reach in blocks; only a greater distance is rejected, so a target exactly 3.5 blocks away can
   * still be talked to.
   */
  public static final double DIALOG_DIST = 3.5;

  private DialogClientEvents() {
  }

  @SubscribeEvent
  public static void onScreenOpening(ScreenEvent.Opening event) {
    if (!(event.getNewScreen() instanceof InventoryScreen)) return;

    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || mc.f_91073_ == null) return;
    if (PlayerCameraEvents.localDown() || PlayerCameraEvents.localProne()) return;

    if (!(mc.f_91077_ instanceof EntityHitResult entityHit)) return;
    if (!(entityHit.m_82443_() instanceof IDialogable)) return;

    // Roster NPCs are skipped only while the client level is the limbo dimension, so the same mob
    // can still talk elsewhere.
    if (mc.f_91073_.m_46472_().equals(RaceLimbo.DIMENSION)
        && entityHit.m_82443_() instanceof KenshiMobBase lm
        && RaceLimbo.isRosterNpc(lm)) return;

    if (!(entityHit.m_82443_() instanceof LivingEntity le)
        || le.m_213877_()) return;
    if (mc.f_91074_.m_20270_(le) > DIALOG_DIST) return;
    if (!TalkPolicy.canTalk(le, mc.f_91074_)) return;

    event.setNewScreen(new DialogScreen(le, ((IDialogable) entityHit.m_82443_()).getDialogTree()));
  }
}
