/*
 * Defines the faction command tree and its handlers, which read and write faction relations and
 * player reputation through FactionManager for the source's level. list and relations only read,
 * and set overwrites one relation pair. reseed and rep also write, but their nodes sit behind a
 * permission level 2 check. Every handler that takes a faction name resolves it with
 * FactionId.fromString and treats NONE as unknown, returning 0 before any write. rep also consults
 * PlayerFactionData, obtained from the server's m_129783_ level, to name a shared group table in
 * its message.
 */
package com.alvidor.command;

import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * faction ... - подкоманды list, relations, set, reseed и rep.
 * reseed и rep требуют прав оператора уровня 2.
 */
final class FactionCommands {
    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private FactionCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("faction")
                // Every faction with the invoking player's reputation toward it.
                .then(Commands.m_82127_("list").executes(FactionCommands::cmdFactionList))
                // Read-only view of one faction's relations with all the others.
                .then(Commands.m_82127_("relations").then(Commands.m_82129_("faction", StringArgumentType.word())
                        .suggests(KenshiCommand.FACTION_SUGGESTIONS).executes(FactionCommands::cmdFactionRelations)))
                // Manually overrides the relation between two factions.
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("factionA", StringArgumentType.word())
                                .suggests(KenshiCommand.FACTION_SUGGESTIONS)
                                .then(Commands.m_82129_("factionB", StringArgumentType.word())
                                        .suggests(KenshiCommand.FACTION_SUGGESTIONS)
                                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100))
                                                .executes(FactionCommands::cmdFactionSet)))))
                // Resets faction relations to their defaults; player reputation
                // is left untouched.
                .then(Commands.m_82127_("reseed").requires(s -> s.m_6761_(2))
                        .executes(FactionCommands::cmdReseed))
                // Sets players' reputation with one faction, or with every NPC faction via "all".
                .then(Commands.m_82127_("rep").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("faction", StringArgumentType.word()).suggests((c, b) -> {
                                    // "all" is offered ahead of the faction names; the argument
                                    // still accepts any single word, and cmdRep decides what it
                                    // means.
                                    b.suggest("all");
                                    return KenshiCommand.FACTION_SUGGESTIONS.getSuggestions(c, b);
                                }).then(Commands.m_82129_("value", IntegerArgumentType.integer(-100, 100))
                                        .executes(FactionCommands::cmdRep)))));
    }

    /**
     * Reports the number of changed pairs that reseedRelations returns. It passes true as the
     * second argument, as set and rep do, while list and relations pass false.
     */
    private static int cmdReseed(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        FactionManager mgr = FactionManager.get(src.m_81372_());
        int changed = mgr.reseedRelations();
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r отношения фракций "
                + "возвращены к исходным: изменено пар — " + changed
                + " §7(личная репутация игроков не тронута)"), true);
        return 1;
    }

    /**
     * {@code faction rep <players> <faction|all> <value>} - "all" covers every
     * faction except NONE and PLAYER. Returns the number of players changed.
     */
    private static int cmdRep(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        Collection<GameProfile> profiles = GameProfileArgument.m_94590_(ctx, "player");
        String fname = StringArgumentType.getString(ctx, "faction");
        int value = IntegerArgumentType.getInteger(ctx, "value");
        FactionManager mgr = FactionManager.get(src.m_81372_());
        // Targets are gathered once before the player loop, so every selected player gets the same
        // value written to the same set of factions.
        List<FactionId> targets = new ArrayList<>();
        // The match ignores case, so "ALL" or "All" also selects every faction except NONE and
        // PLAYER.
        if (fname.equalsIgnoreCase("all")) {
            for (FactionId f : FactionId.values()) {
                if (f != FactionId.NONE && f != FactionId.PLAYER) targets.add(f);
            }
        } else {
            FactionId f = FactionId.fromString(fname);
            // An unknown name resolves to NONE; the error is sent, nothing is written and 0 is
            // returned.
            if (f == FactionId.NONE) {
                src.m_81352_(Component.m_237113_("нет фракции " + fname));
                return 0;
            }
            targets.add(f);
        }
        PlayerFactionData pfd = PlayerFactionData.get(
                src.m_81372_().m_7654_().m_129783_());
        // Each profile gets one write per target; for example, two players with "all" produce two
        // times the target count writes, and one message line per player.
        for (GameProfile gp : profiles) {
            for (FactionId f : targets) mgr.setPlayerReputation(gp.getId(), f, value);
            // If the player belongs to someone else's group, the message names
            // the group leader whose shared table this refers to.
            UUID leader = pfd.leaderOf(gp.getId());
            // The scope suffix stays empty when the player is their own leader; otherwise it names
            // the leader through nameOf.
            String scope = leader.equals(gp.getId()) ? ""
                    : " (общая таблица фракции " + pfd.nameOf(leader) + ")";
            src.m_288197_(() -> Component.m_237113_(
                    "§6[AlviDor]§r репутация " + gp.getName() + scope + ": "
                    + (targets.size() == 1 ? targets.get(0).displayName() : "все фракции (" + targets.size() + ")")
                    + " = " + value), true);
        }
        // Every selected profile received the writes, so the result equals the number of profiles,
        // which is never 0 when the selector parses.
        return profiles.size();
    }

    /**
     * {@code faction list} — prints every faction with the invoking player's
     * reputation toward it (0 when there is no invoking player).
     */
    private static int cmdFactionList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        FactionManager mgr = FactionManager.get(level);

        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r World factions:"), false);

        ServerPlayer invoker = src.m_230896_(); // null when run from the console/RCON
        for (FactionId f : FactionId.values()) {
            // Only NONE is skipped, so PLAYER is listed alongside the NPC factions.
            if (f == FactionId.NONE) continue;
            int rep = invoker != null ? mgr.getPlayerReputation(invoker.m_20148_(), f) : 0;
            // Green for positive, red for negative, gray for zero; only positives get an explicit
            // "+", because %d already prints the minus sign.
            String repColor = rep > 0 ? "§a" : rep < 0 ? "§c" : "§7";
            String repSign = rep > 0 ? "+" : "";
            String line = String.format("  %s%s§r  — player reputation: %s%s%d§r",
                    f.color(), f.displayName(), repColor, repSign, rep);
            src.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * {@code faction relations <faction>} — shows the relation between
     * <faction> and every other faction, followed by the invoking player's
     * own reputation with it.
     */
    private static int cmdFactionRelations(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String rawName = StringArgumentType.getString(ctx, "faction");
        FactionId faction = FactionId.fromString(rawName);
        if (faction == FactionId.NONE) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown faction: §e" + rawName
                    + "§r. Use Tab for suggestions."));
            return 0;
        }

        FactionManager mgr = FactionManager.get(src.m_81372_());
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Relations %s%s§r:", faction.color(), faction.displayName())), false);

        for (FactionId other : FactionId.values()) {
            // NONE and the faction itself are skipped, so every other faction, PLAYER included,
            // gets one line.
            if (other == FactionId.NONE || other == faction) continue;
            int rel = mgr.getRelation(faction, other);
            // Colour and label use different bands. For example, 60 is green "allies" and 30 is
            // green "friendly". 10 is yellow "neutral", -50 is red "enemies" and -51 is dark red
            // "sworn enemies".
            String relColor = rel >= 20 ? "§a" : rel >= 0 ? "§e" : rel >= -50 ? "§c" : "§4";
            String relLabel = rel >= 50 ? "allies" : rel >= 20 ? "friendly"
                    : rel >= 0 ? "neutral" : rel >= -50 ? "enemies" : "sworn enemies";
            String relSign = rel > 0 ? "+" : "";
            src.m_288197_(() -> Component.m_237113_(String.format(
                    "  vs %s%s§r : %s%s%d§r (%s)", other.color(), other.displayName(), relColor, relSign, rel, relLabel)), false);
        }

        // Invoking player's own reputation with this faction.
        ServerPlayer invoker = src.m_230896_();
        // With no invoking player the reputation shows as 0, the same fallback as list.
        int playerRep = invoker != null ? mgr.getPlayerReputation(invoker.m_20148_(), faction) : 0;
        String pColor = playerRep > 0 ? "§a" : playerRep < 0 ? "§c" : "§7";
        String pSign = playerRep > 0 ? "+" : "";
        src.m_288197_(() -> Component.m_237113_(String.format(
                "  vs §ePlayer§r : %s%s%d§r", pColor, pSign, playerRep)), false);
        return 1;
    }

    private static int cmdFactionSet(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String rawA = StringArgumentType.getString(ctx, "factionA");
        String rawB = StringArgumentType.getString(ctx, "factionB");
        int value = IntegerArgumentType.getInteger(ctx, "value");

        FactionId a = FactionId.fromString(rawA);
        FactionId b = FactionId.fromString(rawB);

        // Checks run in order: unknown A, unknown B, then same faction, and each failure returns 0
        // before any write.
        if (a == FactionId.NONE) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown faction: §e" + rawA));
            return 0;
        }
        if (b == FactionId.NONE) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown faction: §e" + rawB));
            return 0;
        }
        // The identity check runs only after both names resolve, so "set X X" with a valid X is
        // refused here rather than as unknown.
        if (a == b) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r A faction cannot change relations with itself."));
            return 0;
        }

        FactionManager mgr = FactionManager.get(src.m_81372_());
        // The old value is read before the write so the message can show the change and detect a
        // sign crossing.
        int old = mgr.getRelation(a, b);
        mgr.setRelation(a, b, value);

        // Up arrow when the value rose, down when it fell, dash when it is unchanged.
        String trend = value > old ? "§a▲" : value < old ? "§c▼" : "§7—";
        // Only a crossing of zero is flagged; for example, 10 to -5 shows WAR, -1 to 0 shows
        // PEACE, and -20 to -40 shows nothing.
        String warMsg = (value < 0 && old >= 0) ? " §c(WAR!)"
                      : (value >= 0 && old < 0) ? " §a(PEACE)"
                      : "";

        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r %s%s§r ↔ %s%s§r : §7%d§r → %s%d§r%s",
                a.color(), a.displayName(), b.color(), b.displayName(),
                old, trend, value, warMsg)), true);
        // Returns 1 after a successful write, whether or not the value actually changed.
        return 1;
    }
}
