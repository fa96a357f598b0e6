package com.alvidor.client.event;

import com.alvidor.client.gui.DialogScreen;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.npc.TalkPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентские события для диалогов: при открытии инвентаря, если игрок смотрит
 * на живой {@link IDialogable} entity рядом, вместо инвентаря открывается
 * {@link DialogScreen}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class DialogClientEvents {

    /** Дистанция открытия диалога. */
    public static final double DIALOG_DIST = 3.5;

    private DialogClientEvents() {}

    /**
     * Подменяет открытие InventoryScreen на {@link DialogScreen}, если под
     * прицелом {@link IDialogable} в пределах {@link #DIALOG_DIST} и
     * {@link TalkPolicy} разрешает разговор. Иначе открывается обычный инвентарь.
     */
    @SubscribeEvent
    public static void onScreenOpening(net.minecraftforge.client.event.ScreenEvent.Opening event) {
        // Only the inventory screen is substituted. Other screens pass through untouched.
        if (!(event.getNewScreen() instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Поваленный или лежащий игрок диалог не открывает.
        if (PlayerCameraEvents.localDown() || PlayerCameraEvents.localProne()) return;

        if (mc.f_91077_ instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof IDialogable dialogable) {
            // Removed entities and non-living IDialogable targets fall through, so the normal
            // inventory opens.
            if (ehr.m_82443_() instanceof net.minecraft.world.entity.LivingEntity le && !le.m_213877_()) {
                // Each failed check returns without changing the event, which leaves the inventory
                // screen in place.
                if (mc.f_91074_.m_20270_(le) > DIALOG_DIST) return;
                if (!TalkPolicy.canTalk(le, mc.f_91074_)) return;
                // The screen is swapped while it is being opened, so the inventory is never shown.
                event.setNewScreen(new DialogScreen(le, dialogable.getDialogTree()));
            }
        }
    }
}
