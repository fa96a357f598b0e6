/*
 * Defines an operator-only command that takes one or more players and, for each one, tries to
 * clear a stuck capture state. The outcome for each player is reported in colour to the source and
 * to other operators. The command's result is the number of players actually fixed.
 */
package com.alvidor.command;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageSanity;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /fix} - команда оператора для игроков с ложной меткой плена.
 *  Игрока, который действительно сидит в клетке, не трогает. */
final class FixCommands {

    private FixCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("fix")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(FixCommands::fix));
    }

    private static int fix(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        int fixed = 0;
        // The checks run in order. fixNow is tried first and does the clearing itself. Only when
        // it returns false is isImprisoned consulted, and then just to choose between two grey
        // messages.
        for (ServerPlayer sp : EntityArgument.m_91477_(ctx, "players")) {
            String name = sp.m_36316_().getName();
            String msg;
            ChatFormatting color;
            if (CageSanity.fixNow(sp)) {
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
            // true: сообщение получают и другие операторы.
            src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r ")
                    .m_7220_(Component.m_237113_(msg).m_130940_(color)), true);
        }
        // Counts only successful fixes, so a run where no player needed fixing returns 0.
        return fixed;
    }
}
