/*
 * Builds the /rules command tree: the bare command lists every rule multiplier with its allowed
 * range, "reset" sets all rules to 1, and one literal per rule takes a float bounded by that
 * rule's min and max. Every change goes through apply, which stores the value in the level's
 * WorldRules, has WorldSim refresh from it and rescales guard caps for the garrison rule. Each
 * branch then echoes the full list via show.
 */
package com.alvidor.command;

import com.alvidor.alife.WorldSim;
import com.alvidor.rules.WorldRules;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** {@code /rules} — view and set the {@link WorldRules} multipliers. */
public final class RulesCommands {

    private RulesCommands() {}

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("rules")
                .requires(src -> src.m_6761_(2))
                .executes(RulesCommands::show);

        root.then(Commands.m_82127_("reset").executes(ctx -> {
            ServerLevel lv = ctx.getSource().m_81372_();
            // Reset routes each rule through apply rather than writing values directly, so the sim
            // refresh and garrison rescale still happen.
            for (WorldRules.Rule r : WorldRules.Rule.values()) apply(lv, r, 1f);
            return show(ctx);
        }));

        for (WorldRules.Rule r : WorldRules.Rule.values()) {
            // Brigadier rejects a mult outside [r.min, r.max] before the executor runs, so apply
            // only sees in-range values.
            root.then(Commands.m_82127_(r.key)
                    .then(Commands.m_82129_("mult", FloatArgumentType.floatArg(r.min, r.max))
                            .executes(ctx -> {
                                apply(ctx.getSource().m_81372_(), r, FloatArgumentType.getFloat(ctx, "mult"));
                                return show(ctx);
                            })));
        }
        return root;
    }

    /**
     * Apply a multiplier and push it to the running sim immediately (scaling the guard caps too
     * when the garrison rule changes).
     */
    public static void apply(ServerLevel level, WorldRules.Rule r, float mult) {
        WorldRules rules = WorldRules.get(level);
        float old = rules.set(r, mult);
        WorldSim sim = WorldSim.get(level);
        sim.refreshRules(level);
        // The old > 0 check avoids dividing by zero. The ratio uses the stored value read back
        // from rules, so going from 2 to 3 scales the caps by 1.5.
        if (r == WorldRules.Rule.GARRISON && old > 0) {
            sim.scaleGuardCaps(rules.get(r) / old); // top up / trim every settlement to match
        }
    }

    private static int show(CommandContext<CommandSourceStack> ctx) {
        WorldRules rules = WorldRules.get(ctx.getSource().m_81372_());
        for (WorldRules.Rule r : WorldRules.Rule.values()) {
            ctx.getSource().m_288197_(() ->
                    Component.m_237113_(r.key + " = x" + WorldRules.fmt(rules.get(r))
                            + "  (" + WorldRules.fmt(r.min) + " - " + WorldRules.fmt(r.max) + ")"), false);
        }
        return 1;
    }
}
