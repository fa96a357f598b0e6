/*
 * After the vanilla crosshair overlay renders, while a pick is pending, checks whether the entity
 * or block under the crosshair fits the target kind in WorkOrdersTargetPick. It then draws a
 * centred title plate above the stamina bar plus a key-hint row. A matching target changes the
 * title colour and switches the use-key hint from "aim at" to "pick".
 */
package com.alvidor.client.gui;

import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;
import com.alvidor.entity.ai.StationKind;

import java.util.List;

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

/**
 * 工作图节点点选目标时的准星提示：显示所选目标类型的标题，准星对准合格目标时变色，
 * 下方附键位提示（点选 / 取消）。
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class WorkPickHud {

    private WorkPickHud() {}

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        // Runs only after the crosshair overlay, so the plate is drawn once per frame in that
        // layer.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) return;
        if (!WorkOrdersTargetPick.active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        // 目标互斥信号：pickingAnimal=true=选动物；pickingStorage=true=选储物容器；否则选工站方块
        boolean animal = WorkOrdersTargetPick.pickingAnimal;
        boolean storage = WorkOrdersTargetPick.pickingStorage;
        // 准星是否对准合格目标（动物 / 储物容器 / 工站）
        boolean ok = false;
        if (animal) {
            // In animal mode only entity hits on an Animal count; block hits never do.
            ok = mc.f_91077_ instanceof EntityHitResult ehr && ehr.m_82443_() instanceof Animal;
        } else if (mc.f_91077_ instanceof BlockHitResult bhr
                && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            var bs = mc.f_91073_.m_8055_(bhr.m_82425_());
            Block bl = bs.m_60734_();
            // Storage accepts a chest, a barrel, or any block whose block entity is a Container;
            // otherwise any block that StationKind.resolve does not map to UNKNOWN counts as a
            // station.
            ok = storage
                    ? bl instanceof ChestBlock
                            || bl instanceof BarrelBlock
                            || mc.f_91073_.m_7702_(bhr.m_82425_())
                                    instanceof Container
                    : StationKind.resolve(mc.f_91073_, bhr.m_82425_()) != StationKind.UNKNOWN;
        }
        GuiGraphics g = event.getGuiGraphics();
        String title = I18n.m_118938_(animal ? "alvidor.gui.workorders.pick_hud.animal"
                : storage ? "alvidor.gui.workorders.pick_hud.storage"
                : "alvidor.gui.workorders.pick_hud.station");
        int sw = event.getWindow().m_85445_();
        // The plate is 14 tall and the hint row starts at y+16, leaving 18 pixels above the
        // stamina bar's top for that row.
        int y = StaminaHud.top(event.getWindow().m_85446_()) - 34;       // 体力条上方
        // Adds 8 pixels of padding on each side, matching the title drawn at x+8; with sw 480 and
        // a 60-pixel title, w is 76 and x is 202.
        int w = mc.f_91062_.m_92895_(title) + 16;
        int x = (sw - w) / 2;
        Ui.hudPlate(g, x, y, w, 14);
        // 标题 + 下方键位提示：对准合格目标时提示点选，否则提示对准
        Ui.textLit(g, title, x + 8, y + 3, ok ? 0xFFA8B774 : 0xFFF0E4D4);
        // The hints are centred on the screen's middle column, directly under the plate.
        KeyHint.drawCentered(g, sw / 2, y + 16, List.of(
                KeyHint.p(KeyHint.use(),
                        ok ? "alvidor.hint.pick" : "alvidor.hint.aim_at"),
                KeyHint.p(KeyHint.esc(),
                        "alvidor.hint.cancel")), 0xFFF0E4D4, true);
    }
}
