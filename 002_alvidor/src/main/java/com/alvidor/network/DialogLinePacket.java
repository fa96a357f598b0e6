/*
 * Pushes one dialog line from server to client: a speaker int and a chat Component, which the
 * client shows through DialogScreen.showLine.
 */
package com.alvidor.network;

import com.alvidor.client.gui.DialogScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** S2C 推对话行。 */
public final class DialogLinePacket {

  private final int speaker;
  private final Component line;

  public DialogLinePacket(int speaker, Component line) {
    this.speaker = speaker;
    this.line = line;
  }

  public static void encode(DialogLinePacket p, FriendlyByteBuf b) {
    b.m_130130_(p.speaker);
    // Speaker goes first and the Component second, and decode reads them in that same order.
    b.m_130083_(p.line);
  }

  public static DialogLinePacket decode(FriendlyByteBuf b) {
    return new DialogLinePacket(b.m_130242_(), b.m_130238_());
  }

  public static void handle(DialogLinePacket p, Supplier<NetworkEvent.Context> ctx) {
    KenshiPackets.onClient(ctx, () -> DialogScreen.showLine(p.speaker, p.line));
  }
}
