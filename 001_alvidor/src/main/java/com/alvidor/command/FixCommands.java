/*
 * Registers an operator-only fix command that takes a player selector and runs
 * PlayerCageSanity.fixNow on each selected player. Each player gets one reported line. fixNow is
 * tried first, and only when it returns false does isImprisoned choose between the caged message
 * and the nothing-stuck message. The result counts the players fixNow reported as fixed, so it is
 * 0 when none needed fixing.
 */
package com.alvidor.command;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.PlayerCageSanity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * fix <players> — clears a false captive mark from the given players via
 * {@link PlayerCageSanity#fixNow}. A player who is really imprisoned in a cage
 * is left alone and reported as such.
 */
final class FixCommands {
    private FixCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("fix").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_()).executes(FixCommands::fix));
    }

    private static int fix(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        int fixed = 0;
        // The selector can match several players, and each one gets its own line, sent with true
        // as the second argument.
        for (ServerPlayer sp : EntityArgument.m_91477_(ctx, "players")) {
            String name = sp.m_36316_().getName();
            String msg;
            ChatFormatting color;
            // Because fixNow runs first, a player it returns true for never reaches the
            // imprisonment check or its message.
            if (PlayerCageSanity.fixNow(sp)) {
                fixed++;
                msg = name + ": снята ложная метка плена - НПС снова его видят";
                color = ChatFormatting.GOLD;
            } else if (CageBlockEntity.isImprisoned(sp)) {
                msg = name + ": сидит в клетке по-настоящему - не трогаю";
                color = ChatFormatting.GRAY;
            } else {
                msg = name + ": застрявших состояний нет";
                color = ChatFormatting.GRAY;
            }
            src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r ")
                    .m_7220_(Component.m_237113_(msg).m_130940_(color)), true);
        }
        return fixed; // number of players actually fixed
    }
}
