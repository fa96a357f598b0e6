package com.alvidor.event;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Turns plain chat lines that contain a dot into a component with clickable
 *  links via {@code ForgeHooks.newChatWithLinks}. Messages that are not a plain
 *  literal of the raw text are left alone. */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ChatLinks {
    private ChatLinks() {}

    /**
     * LOW priority lets higher-priority handlers rewrite the message first. Any such rewrite
     * usually fails the literal check below, so this handler leaves it alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChat(ServerChatEvent e) {
        String raw = e.getRawText();
        // Null text, or text with no dot, is left unchanged.
        if (raw == null || raw.indexOf('.') < 0) return;
        Component msg = e.getMessage();
        // Only a plain literal of the raw text without siblings is replaced.
        if (!(msg.m_214077_() instanceof LiteralContents lit)
                || !lit.f_237368_().equals(raw) || !msg.m_7360_().isEmpty()) return;
        e.setMessage(ForgeHooks.newChatWithLinks(raw));
    }
}
