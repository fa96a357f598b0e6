package com.alvidor.client.event;

import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.limbo.LocalRaceCache;
import com.alvidor.client.limbo.PlayerModelRaceRegistry;
import com.alvidor.client.ui.Ui;
import com.alvidor.client.ui.screens.CharacterScreens;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.item.KenshiItems;
import com.alvidor.production.BackpackType;
import com.alvidor.race.KenshiRace;
import com.alvidor.worldgen.SrgSafeVanilla;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Слоты протезов (руки/ноги) и рюкзака в инвентаре игрока: рамки, кресты на заблокированных
 * слотах и подсказки при наведении. Заодно помечает броневые слоты, запрещённые расой.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class InventoryProstheticOverlay {
    private InventoryProstheticOverlay() {}

    /** Первый броневой слот в InventoryMenu; столько же слотов (4 протеза + рюкзак) стоит в конце меню. */
    private static final int ARMOR_SLOT_START = 5;

    /** Броневые слоты в порядке слотов меню, начиная с ARMOR_SLOT_START. */
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };

    /** Названия конечностей для подсказок, по порядку слотов протезов. */
    private static final String[] LIMB_LABELS = {
        "alvidor.limb.right_arm_full",
        "alvidor.limb.left_arm_full",
        "alvidor.limb.right_leg_full",
        "alvidor.limb.left_leg_full"
    };

    /** Пустой слот протеза заблокирован, если данных о конечностях нет или протез туда ставить нельзя. */
    private static boolean locked(int i, Slot slot) {
        if (slot.m_6657_()) return false;       // занятый слот не блокируем
        LimbHealthData limbs = PlayerLimbHud.getLastLimbs();
        // With no limb data every empty prosthetic slot shows as locked. Index i picks from
        // ProstheticContainer.SLOTS, so that order must match menu slots base..base+3.
        return limbs == null || !limbs.canInstallProsthetic(ProstheticContainer.SLOTS[i]);
    }
    /**
     * Expects the menu to end with four prosthetic slots in LIMB_LABELS order, followed by the
     * backpack slot.
     */
    public static void drawSlots(GuiGraphics g, InventoryScreen screen, int mx, int my) {
        int lx = SrgSafeVanilla.containerScreenLeftPos(screen);
        int ty = SrgSafeVanilla.containerScreenTopPos(screen);
        InventoryMenu menu = screen.m_6262_();
        int total = menu.f_38839_.size();
        // With fewer than five slots, base would be negative.
        if (total < ARMOR_SLOT_START) return;
        // Example: 51 slots → base 46, prosthetics at 46..49, backpack at 50.
        int base = total - ARMOR_SLOT_START; // последний слот — рюкзак, base..base+3 — протезы

        // Четыре слота протезов: рамка с подсветкой и крест, если слот заблокирован.
        for (int i = 0; i < 4; i++) {
            Slot s = menu.f_38839_.get(base + i);
            int sx = lx + s.f_40220_;
            int sy = ty + s.f_40221_;
            // The hover test covers the 16x16 item area, with the right and bottom edges
            // exclusive.
            boolean hover = mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16;
            // The frame starts one pixel up and left of the item position.
            Ui.slot(g, sx - 1, sy - 1, hover);
            if (locked(i, s)) drawLockX(g, sx, sy);
        }

        // Слот рюкзака: пустой показывает полупрозрачный силуэт маленького рюкзака.
        Slot back = menu.f_38839_.get(total - 1);
        int bx = lx + back.f_40220_;
        int by = ty + back.f_40221_;
        boolean backHover = mx >= bx && mx < bx + 16 && my >= by && my < by + 16;
        Ui.slot(g, bx - 1, by - 1, backHover);
        if (!back.m_6657_()) {
            // The tint must be reset to opaque afterwards, or everything drawn later stays at 25%
            // alpha.
            g.m_280246_(1F, 1F, 1F, 0.25F);
            g.m_280480_(new ItemStack(KenshiItems.BACKPACKS
                    .get(BackpackType.SMALL).get()), bx, by);
            g.m_280246_(1F, 1F, 1F, 1F);
        }

        drawRaceLockedArmor(g, screen, lx, ty);
    }

    /**
     * Armor slots the player's race doesn't allow get a lock X when empty
     * (head/chest/legs/feet, starting at ARMOR_SLOT_START), checked via
     * KenshiRace.profile().allowsSlot(). Here it's visual only.
     * The race is taken from the local cache (LocalRaceCache), fallback — the registry
     * by the player's UUID.
     */
    private static void drawRaceLockedArmor(GuiGraphics g, InventoryScreen screen, int lx, int ty) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        KenshiRace race = LocalRaceCache.current();
        if (race == null) {
            // Falls back to the registry entry for the local player's UUID when the cache has no
            // race.
            race = PlayerModelRaceRegistry.get(mc.f_91074_.m_20148_());
        }
        if (race == null) return;
        InventoryMenu menu = screen.m_6262_();
        for (int i = 0; i < ARMOR_SLOTS.length; i++) {
            int slotIdx = ARMOR_SLOT_START + i;
            // Stops here rather than index past a shorter menu.
            if (slotIdx >= menu.f_38839_.size()) return;
            if (!race.profile().allowsSlot(ARMOR_SLOTS[i])) {
                Slot s = menu.f_38839_.get(slotIdx);
                // Occupied armor slots get no cross, even when the race forbids them.
                if (!s.m_6657_()) drawLockX(g, lx + s.f_40220_, ty + s.f_40221_);
            }
        }
    }

    /** Hover-tooltip для слотов протезов. */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        // Runs after the screen has drawn, so the tooltip lies over the slots.
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        int lx = SrgSafeVanilla.containerScreenLeftPos(screen);
        int ty = SrgSafeVanilla.containerScreenTopPos(screen);
        InventoryMenu menu = screen.m_6262_();
        int total = menu.f_38839_.size();
        if (total < ARMOR_SLOT_START) return;
        int base = total - ARMOR_SLOT_START;
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // Подсказка только над пустым слотом протеза под курсором.
        for (int i = 0; i < 4; i++) {
            Slot s = menu.f_38839_.get(base + i);
            int sx = lx + s.f_40220_;
            int sy = ty + s.f_40221_;
            if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                // An occupied hovered slot ends the handler with no tooltip. Slot areas don't
                // overlap, so no other slot can match.
                if (s.m_6657_()) return;
                String limb = I18n.m_118938_(LIMB_LABELS[i]);
                // Uses the same lock test as the cross, so the text agrees with what drawSlots
                // shows.
                String line2 = locked(i, s)
                        ? I18n.m_118938_("alvidor.gui.prosthetic.blocked")
                        : I18n.m_118938_("alvidor.gui.prosthetic.empty");
                event.getGuiGraphics().m_280677_(
                        Minecraft.m_91087_().f_91062_,
                        List.of(
                                Component.m_237113_(limb),
                                Component.m_237113_(line2)),
                        Optional.empty(), mx, my);
                return;
            }
        }
    }

    /** Крест блокировки поверх слота. */
    private static void drawLockX(GuiGraphics g, int x, int y) {
        CharacterScreens.lockX(g, x, y);
    }
}
