/*
 * Forge client-side listeners that watch the local player's actions and record each as a guide
 * event in GuideProgress. A repeated action does not add to the count. Item events are handled as
 * they fire. The tick handler polls the rest of the state every 20 ticks and uses wasDown to catch
 * the moment of getting back up from a knockdown.
 */
package com.alvidor.client.ui.guide;

import com.alvidor.client.event.PlayerCameraEvents;
import com.alvidor.client.gui.SquadState;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.MedicalKitItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class GuideHooks {
    private GuideHooks() {
    }

    /**
     * Knockdown state from the previous polled tick. It starts false, so the first sample cannot
     * count as a recovery.
     */
    private static boolean wasDown;

    /**
     * Skipping events already done keeps each count at 1, so mark()'s first-time notice fires once
     * and repeats do not rewrite the file.
     */
    private static void once(String event) {
        if (!GuideProgress.done(event)) GuideProgress.mark(event);
    }

    @SubscribeEvent
    public static void onEat(LivingEntityUseItemEvent.Finish e) {
        Minecraft mc = Minecraft.m_91087_();
        // Only counts when the finishing entity is mc.f_91074_ and m_41614_ holds for the item.
        if (e.getEntity() != mc.f_91074_ || !e.getItem().m_41614_()) return;
        once("eat");
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem e) {
        if (!e.getLevel().m_5776_()) return;
        if (e.getItemStack().m_41720_() instanceof MedicalKitItem) once("bandage");
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // checked once per second
        if (mc.f_91074_ == null || mc.f_91074_.f_19797_ % 20 != 0) return;
        LocalPlayer p = mc.f_91074_;

        // The done check skips the attribute lookup once the weapon event is recorded.
        if (!GuideProgress.done("weapon")) {
            // Passes when the main-hand item's MAINHAND modifiers include Attributes.f_22281_.
            if (p.m_21205_().m_41638_(EquipmentSlot.MAINHAND).containsKey(Attributes.f_22281_)) {
                once("weapon");
            }
        }

        // getting back up from a knockdown while still alive
        boolean down = PlayerCameraEvents.localDown();
        // Because only every 20th tick is sampled, a knockdown that starts and ends between two
        // samples is not seen.
        if (wasDown && !down && p.m_6084_()) once("ko");
        wasDown = down;

        // The balance must be strictly positive. An empty purse does not count.
        if (!GuideProgress.done("kats")
                && EconomyHelper.katBalance(p.m_150109_()) > 0L) {
            once("kats");
        }

        if (!GuideProgress.done("recruit")) {
            // Any squad with at least one member is enough.
            for (SquadState.SquadEntry s : SquadState.squads) {
                if (!s.members.isEmpty()) {
                    once("recruit");
                    break;
                }
            }
        }
    }
}
