/*
 * Registers an operator /halo command that forces a halo effect over a player, or returns it to
 * choice by name, and broadcasts the change. node() builds an effect word with suggestions and an
 * optional player argument, and both branches end in apply(). apply() resolves the target, maps
 * the word to a Halo, sends one HaloOverridePacket to all clients and echoes the result to the
 * sender.
 */
package com.alvidor.command;

import com.alvidor.cosmetic.Halo;
import com.alvidor.network.HaloOverridePacket;
import com.alvidor.network.KenshiPackets;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

public final class DebugHaloCommand {
    private DebugHaloCommand() {}

    /**
     * This list feeds both tab completion and the error text, so a new effect word must appear
     * here and also resolve through Halo.byKey.
     */
    private static final List<String> CHOICES = List.of("gold", "hearts", "none", "auto");

    /** Узел /halo для регистрации в диспетчере. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Without the player argument apply gets null and falls back to the command source's own
        // player.
        return Commands.m_82127_("halo")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82129_("effect", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(CHOICES, b))
                .executes(ctx -> apply(ctx, null))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                    .executes(ctx -> apply(ctx, EntityArgument.m_91474_(ctx, "player")))));
    }

    private static int apply(CommandContext<CommandSourceStack> ctx, ServerPlayer explicit)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target = explicit != null ? explicit : src.m_81375_();
        String effect = StringArgumentType.getString(ctx, "effect").toLowerCase(Locale.ROOT);
        // "auto" снимает ручной знак: пакет несёт NONE и флаг auto
        boolean auto = "auto".equals(effect);
        Halo halo = auto ? Halo.NONE : Halo.byKey(effect);
        // A word Halo.byKey does not know gives null, so nothing is sent and the command returns
        // 0.
        if (halo == null) {
            src.m_81352_(Component.m_237113_("знак должен быть одним из " + CHOICES));
            return 0;
        }

        // The packet goes to every connected client, not only the target, and the halo travels as
        // its ordinal, so both sides need the same Halo enum order.
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(),
            new HaloOverridePacket(target.m_20148_(), halo.ordinal(), auto));

        String name = target.m_36316_().getName();
        // In auto mode the echo recomputes the effect from the player's name with Halo.byName,
        // because the packet itself only carries NONE.
        String shown = auto ? "по нику (" + Halo.byName(name).name().toLowerCase(Locale.ROOT) + ")"
                            : halo.name().toLowerCase(Locale.ROOT);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r знак над " + name + ": §a" + shown
            + "§7 — себе смотреть от третьего лица (F5)").m_130940_(ChatFormatting.WHITE), false);
        return 1;
    }
}
