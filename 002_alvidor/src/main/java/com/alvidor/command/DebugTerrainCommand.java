/*
 * Builds a "terrain" node that runs TerrainVerify at the source's level and position with a probe
 * count, 200,000 when omitted or a given value from 1,000 to 20,000,000. It then sends the result
 * to the caller.
 */
package com.alvidor.command;

import com.alvidor.mob.terrain.TerrainVerify;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

final class DebugTerrainCommand {
    private DebugTerrainCommand() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("terrain")
            .executes(c -> terrain(c.getSource(), 200_000))
            .then(Commands.m_82129_("probes", IntegerArgumentType.integer(1_000, 20_000_000))
                .executes(c -> terrain(c.getSource(),
                    IntegerArgumentType.getInteger(c, "probes"))));
    }

    private static int terrain(CommandSourceStack src, int probes) {
        TerrainVerify.Result r =
            TerrainVerify.run(src.m_81372_(), src.m_81371_(), probes);
        // The message is the result's string form, so its content depends entirely on
        // TerrainVerify.Result.
        src.m_288197_(() -> net.minecraft.network.chat.Component
            .m_237113_("[terrain] " + r), true);
        return 1;
    }
}
