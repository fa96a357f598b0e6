package com.alvidor.client.gui;

import com.alvidor.client.ui.Confirm;
import com.alvidor.client.ui.Fmt;
import com.alvidor.client.ui.Ui;
import com.alvidor.network.HouseBuyConfirmPacket;
import com.alvidor.network.KenshiPackets;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The house sign's purchase prompt: a {@link Confirm} showing what is bought and the price.
 * Confirming sends a {@link HouseBuyConfirmPacket} for the sign.
 */
public final class HouseBuyScreen {
    private HouseBuyScreen() {}

    /** Opens the purchase confirmation for the sign at {@code signPos}. */
    public static void open(BlockPos signPos, int price) {
        // Only the confirm action sends the packet. It carries just the sign position; the price
        // is displayed but not included.
        Minecraft.m_91087_().m_91152_(new Confirm(null,
                Component.m_237115_("alvidor.gui.house.question"), null,
                List.of(
                        Confirm.Line.gain(Component.m_237115_("alvidor.gui.house.desc")),
                        Confirm.Line.loss(Fmt.kats(price))),
                Component.m_237115_("alvidor.gui.cancel"),
                Component.m_237115_("alvidor.gui.house.buy_short"), Ui.Kind.PRIMARY,
                () -> KenshiPackets.CHANNEL.sendToServer(new HouseBuyConfirmPacket(signPos))));
    }
}
