/*
 * Shows a crosshair hint while a work-graph target pick is active. It runs after the vanilla
 * crosshair overlay and only while WorkOrdersTargetPick reports an active pick. It reads the pick
 * flags, tests the client's current hit result against that pick kind, and draws a centered
 * two-line box with a title naming the kind and an action line. When the aimed target is valid,
 * the action line switches to the confirm text and the border and text turn green. It only
 * displays; it never changes the pick state.
 */
package com.alvidor.client.gui;

import com.alvidor.client.gui.tabs.TabStyle;
import com.alvidor.entity.ai.StationKind;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Crosshair hint while a work-graph target pick is active. Reads the vanilla
 *  crosshair {@code HitResult} and shows whether the aimed target is valid:
 *  <ul>
 *    <li>animal pick: an animal entity</li>
 *    <li>storage pick: a chest, barrel or container block</li>
 *    <li>station pick: a block whose {@link StationKind} is not UNKNOWN</li>
 *  </ul>
 *  Client-only, no-op outside pick mode. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class WorkPickHud {
    private WorkPickHud() {}

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Limiting the hook to the crosshair overlay draws the box once per frame, not once for
        // every overlay.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        if (!WorkOrdersTargetPick.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        // The animal flag is checked first, so it wins if both flags were set; startAnimal clears
        // the storage flag anyway.
        boolean animal = WorkOrdersTargetPick.pickingAnimal;
        boolean storage = WorkOrdersTargetPick.pickingStorage;
        // Entity pick for animals, block pick for stations/storage.
        boolean ok = false;
        if (animal) {
            ok = mc.f_91077_ instanceof EntityHitResult ehr
                    && ehr.m_82443_() instanceof Animal;
        } else if (mc.f_91077_ instanceof BlockHitResult bhr && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            Block block = mc.f_91073_.m_8055_(bhr.m_82425_()).m_60734_();
            // Storage accepts chests and barrels by block class, or any block whose block entity
            // is a Container.
            ok = storage
                    ? (block instanceof ChestBlock || block instanceof BarrelBlock
                            || mc.f_91073_.m_7702_(bhr.m_82425_()) instanceof Container)
                    : StationKind.resolve(mc.f_91073_, bhr.m_82425_()) != StationKind.UNKNOWN;
        }
        GuiGraphics g = event.getGuiGraphics();
        String title = I18n.m_118938_(animal ? "alvidor.gui.workorders.pick_hud.animal"
                : storage ? "alvidor.gui.workorders.pick_hud.storage" : "alvidor.gui.workorders.pick_hud.station");
        String action = I18n.m_118938_(ok
                ? "alvidor.gui.workorders.pick_hud.confirm"
                : "alvidor.gui.workorders.pick_hud.aim");
        // The box fits the wider of the two lines plus 6 px on each side.
        int w = Math.max(mc.f_91062_.m_92895_(title), mc.f_91062_.m_92895_(action)) + 12;
        int x = (event.getWindow().m_85445_() - w) / 2;
        int y = event.getWindow().m_85446_() - 62;
        // A 24 px tall box holds the two text rows at y+4 and y+14.
        TabStyle.drawBox(g, x, y, w, 24, 0xD0140E06,
                ok ? 0xFF6ECC6E : 0xFF3A2A14);
        // Both lines are centered on x+w/2.
        g.m_280137_(mc.f_91062_, title, x + w / 2, y + 4, 0xFFFFE0A0);
        g.m_280137_(mc.f_91062_, action, x + w / 2, y + 14,
                ok ? 0xFF6ECC6E : 0xFF8A7A58);
    }
}
