/*
 * Draws hint rows centred below the crosshair each frame, stepping down 14 pixels per drawn row.
 * It stops early when there is no local player or the other client-state checks fail, and also
 * when the player is down, crawling or playing dead. A row for switching slave control comes
 * first, but only in camp. Next comes one row of at most two key hints, gathered from the aimed
 * entity, a slot machine, carried cargo, or an unmanned siege engine or turret. A knockout-chance
 * line is last, coloured by its percentage.
 */
package com.alvidor.client.ui.hud;

import com.alvidor.animal.AnimalKeep;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.turret.TurretBlockEntity;
import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.captivity.SlaveAutoClient;
import com.alvidor.client.event.CarryClientEvents;
import com.alvidor.client.event.SlotClientEvents;
import com.alvidor.client.gui.NpcInfoHud;
import com.alvidor.client.input.KenshiKeyBindings;
import com.alvidor.client.ui.KeyHint;
import com.alvidor.client.ui.Ui;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.dialog.IDialogable;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.TalkPolicy;
import com.alvidor.slot.SlotMachineEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Подсказки под прицелом: управление невольником в лагере, контекстные клавиши
 * (разговор, приказы зверю, игровой автомат, груз, осадные машины и турели)
 * и шанс нокаута. Скрыты, пока игрок лежит, ползёт или притворяется мёртвым.
 */
public final class AimHints {

    private AimHints() {}

    public static void render(GuiGraphics g, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        UUID pid = mc.f_91074_.m_20148_();
        if (ClientKoPoseTracker.isDown(pid) || ClientKoPoseTracker.isCrawl(pid)
                || ClientKoPoseTracker.isPlayingDead(pid)) return;

        // Drawing starts 12 pixels below the screen centre, and each drawn row adds 14, so later
        // rows stack beneath earlier ones.
        int y = sh / 2 + 12;
        // в лагере — переключение между автоуправлением невольника и ручным
        if (SlaveAutoClient.inCamp()) {
            // When driving() is true the hint offers taking manual control; otherwise it offers
            // handing control back to auto.
            KeyHint.drawCentered(g, sw / 2, y, List.of(KeyHint.p(
                    KenshiKeyBindings.SLAVE_CONTROL, SlaveAutoClient.driving()
                            ? "alvidor.hint.slave_take"
                            : "alvidor.hint.slave_auto")),
                    0xFFF0E4D4, true);
            y += 14;
        }

        // The config flag gates only the key-hint row; the camp row and knockout line are drawn
        // regardless.
        if (KenshiClientConfig.showKeybindHints) {
            List<KeyHint.Pair> ps = new ArrayList<>();
        // The talk hint needs an aimed entity that is both dialogable and living, within 3.5
        // blocks, and allowed by TalkPolicy for this player.
        if (mc.f_91077_ instanceof EntityHitResult eh
                && eh.m_82443_() instanceof IDialogable
                && eh.m_82443_() instanceof LivingEntity le
                && mc.f_91074_.m_20270_(le) <= 3.5
                && TalkPolicy.canTalk(le, mc.f_91074_)) {
            ps.add(KeyHint.p(KeyHint.interact(), "alvidor.hint.talk"));
        }

        // Animal orders apply only to a live animal within 8 blocks.
        if (mc.f_91077_ instanceof EntityHitResult ea
                && ea.m_82443_() instanceof KenshiAnimalEntity an
                && ea.m_82443_().m_6084_() && mc.f_91074_.m_20270_(ea.m_82443_()) <= 8) {
            AnimalKeep.ClientView keep = an.body().clientKeep();
            // A null keep view or another owner gives no hint.
            if (keep != null && pid.equals(keep.owner())) {
                ps.add(KeyHint.p(KeyHint.of(KenshiKeyBindings.SQUAD_WHEEL),
                        "alvidor.hint.animal_orders"));
            }
        }

        // игровой автомат: рычаг и ставка
        SlotMachineEntity slot = SlotClientEvents.aimed();
        if (slot != null && !slot.closed()) {
            ps.addAll(List.of(
                    KeyHint.p(KeyHint.interact(), "alvidor.hint.slot_pull"),
                    KeyHint.p(Component.m_237115_("alvidor.key.alt_wheel"),
                            "alvidor.hint.slot_bet")));
        }

        // Carry hints are appended after the rest, so the two-hint cap drops them first; for
        // example, a slot machine already fills both places.
        ps.addAll(CarryClientEvents.hints());
        // The siege-engine hint is only offered when nothing else was collected and the engine
        // reports no gunner.
        if (ps.isEmpty() && mc.f_91077_ instanceof BlockHitResult bh
                && bh.m_6662_() == HitResult.Type.BLOCK && !mc.f_91074_.m_20159_()
                && mc.f_91073_.m_7702_(bh.m_82425_()) instanceof SiegeEngineBlockEntity eng
                && !eng.hasGunner(mc.f_91073_)) {
            ps.add(KeyHint.p(KeyHint.use(), "alvidor.hint.man_post"));
        }
        // The ps.isEmpty() check also fails if the siege hint was just added, so at most one of
        // the two post hints appears. A turret qualifies when its type is manned and gunnerId() is
        // negative.
        if (ps.isEmpty() && mc.f_91077_ instanceof BlockHitResult bt
                && bt.m_6662_() == HitResult.Type.BLOCK && !mc.f_91074_.m_20159_()
                && mc.f_91073_.m_7702_(bt.m_82425_()) instanceof TurretBlockEntity tur
                && tur.type().manned() && tur.gunnerId() < 0) {
            ps.add(KeyHint.p(KeyHint.use(), "alvidor.hint.man_turret"));
        }
        // не больше двух подсказок
        if (ps.size() > 2) ps = ps.subList(0, 2);
        if (!ps.isEmpty()) {
            KeyHint.drawCentered(g, sw / 2, y, ps, 0xFFF0E4D4, true);
            y += 14;
        }
        }
        if (mc.f_91077_ instanceof EntityHitResult hit) {
            String pct = hit.m_82443_() instanceof KenshiMobBase km
                    ? NpcInfoHud.koHint(mc, km)
                    : hit.m_82443_() instanceof Player tp
                            ? NpcInfoHud.koHint(mc, tp) : null;
            if (pct != null) {
                // The last character is stripped and the rest parsed as an integer, so a value
                // such as "37%" gives 37.
                int chance = Integer.parseInt(pct.substring(0, pct.length() - 1));
                // Three colour bands: 50 and up, 25 to 49, and below 25; 37 falls in the middle
                // band.
                int col = chance >= 50 ? 0xFFA8B774 : chance >= 25 ? 0xFFBEB840 : 0xFFE06A52;
                Ui.textCenter(g, Component.m_237110_("alvidor.hint.knockout_chance", pct),
                        sw / 2, y + 2, col, true);
            }
        }
    }
}
