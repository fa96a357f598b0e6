/*
 * Builds the "admin" command tree and the handlers it dispatches to. `build` takes the node from
 * `base` and lets `AdminToolsCommands` attach further subcommands to it, so those sit under the
 * same requires check. Handlers read the executing source and delegate the work to PvpStatus,
 * BeaconPurge, CityRegen, PlayerKnowledge or the nearest mob. They report results through
 * translation keys. Acting commands work in two steps: the plain form lists or plans and asks, and
 * a trailing confirm or purge literal carries it out.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.city.CityRegen;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.knowledge.PlayerKnowledge;
import com.alvidor.network.PersonalMarksPacket;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.pvp.PvpRules;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.territory.BeaconPurge;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Ветка «admin» — операторские команды: карта, знания, метки, пвп, маяки, реген городов. */
final class AdminCommands {
    private AdminCommands() {}

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> admin = base();
        AdminToolsCommands.attach(admin);
        return admin;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> base() {
        // The requires check with 2 gates every child. The regencities node adds a second check
        // with 4, so both must pass.
        return Commands.m_82127_("admin")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("map")
                        .then(Commands.m_82127_("on").executes(c -> adminMap(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> adminMap(c, false))))
                .then(Commands.m_82127_("forget")
                        .executes(c -> forget(c, c.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> forget(c, EntityArgument.m_91474_(c, "player")))))
                .then(Commands.m_82127_("mark")
                        .then(Commands.m_82129_("mark", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    for (Mark m : Mark.values()) {
                                        b.suggest(m.name().toLowerCase(Locale.ROOT));
                                    }
                                    return b.buildFuture();
                                })
                                .executes(c -> mark(c, false))
                                .then(Commands.m_82127_("personal").executes(c -> mark(c, true)))))
                .then(Commands.m_82127_("pvp")
                        .then(Commands.m_82127_("returncities")
                                .executes(c -> returnCities(c, false))
                                .then(Commands.m_82127_("confirm").executes(c -> returnCities(c, true))))
                        .then(Commands.m_82127_("status")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> pvpStatus(c, EntityArgument.m_91474_(c, "player")))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82127_("peace")
                                                .executes(c -> pvpSet(c, EntityArgument.m_91474_(c, "player"), false)))
                                        .then(Commands.m_82127_("pvp")
                                                .executes(c -> pvpSet(c, EntityArgument.m_91474_(c, "player"), true))))))
                .then(Commands.m_82127_("beacons")
                        .then(Commands.m_82127_("afk")
                                .executes(c -> afkBeacons(c, 7, false))
                                .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 365))
                                        .executes(c -> afkBeacons(c, IntegerArgumentType.getInteger(c, "days"), false))
                                        .then(Commands.m_82127_("purge")
                                                .executes(c -> afkBeacons(c, IntegerArgumentType.getInteger(c, "days"), true))))))
                .then(Commands.m_82127_("regencities")
                        .requires(s -> s.m_6761_(4))
                        .executes(c -> regen(c, false))
                        .then(Commands.m_82127_("confirm").executes(c -> regen(c, true)))
                        .then(Commands.m_82127_("cancel").executes(AdminCommands::regenCancel)));
    }

    /** Пвп-статус игрока: режим, личный и фракционный статус, блок мира и удерживаемые города. */
    private static int pvpStatus(CommandContext<CommandSourceStack> c, ServerPlayer who) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        UUID u = who.m_20148_();
        boolean pvp = PvpStatus.isPvp(level, u);
        boolean fpvp = PvpStatus.factionPvp(level, u);
        Component block = PvpStatus.peaceBlock(level, u);
        // Placeholders in order: player name, the lowercase global mode, personal state, faction
        // state, the peace block or "-" when there is none, and the number of cities the player
        // holds.
        c.getSource().m_288197_(() -> Component.m_237110_("alvidor.cmd.admin.pvp.status",
                        who.m_36316_().getName(), PvpConfig.mode().name().toLowerCase(Locale.ROOT),
                        Component.m_237115_(pvp ? "alvidor.pvp.state.pvp" : "alvidor.pvp.state.peace"),
                        Component.m_237115_(fpvp ? "alvidor.pvp.state.pvp" : "alvidor.pvp.state.peace"),
                        block == null ? Component.m_237113_("-") : block,
                        PvpStatus.citiesHeld(level, u).size()),
                false);
        return 1;
    }

    /** Города, удерживаемые игроками: список, с «confirm» — возврат всех. */
    private static int returnCities(CommandContext<CommandSourceStack> c, boolean confirm) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        List<String> cities = PvpStatus.playerHeldCities(level);
        if (!confirm) {
            c.getSource().m_288197_(() -> Component.m_237110_("alvidor.cmd.admin.pvp.cities_list",
                    cities.size(), cities.isEmpty() ? "-" : String.join(", ", cities)), false);
            if (!cities.isEmpty()) {
                c.getSource().m_288197_(() -> Component.m_237115_("alvidor.cmd.admin.pvp.cities_ask"), false);
            }
            // The result is the number of cities listed, so it is 0 when there are none.
            return cities.size();
        }
        // With confirm the preview is skipped, and the result is the count `returnAllPlayerCities`
        // reports.
        int count = PvpStatus.returnAllPlayerCities(level);
        c.getSource().m_288197_(() -> Component.m_237110_(
                "alvidor.cmd.admin.pvp.cities_done", count), true);
        return count;
    }

    /** Ручная установка пвп-статуса игрока; только в режиме CHOICE. */
    private static int pvpSet(CommandContext<CommandSourceStack> c, ServerPlayer who, boolean pvp) {
        // Any other mode is refused with result 0 before any status is changed.
        if (PvpConfig.mode() != PvpConfig.Mode.CHOICE) {
            c.getSource().m_81352_(Component.m_237115_("alvidor.pvp.refuse.mode"));
            return 0;
        }
        PvpStatus.adminSet(c.getSource().m_81377_().m_129783_(), who.m_20148_(), pvp);
        c.getSource().m_288197_(() -> Component.m_237110_("alvidor.cmd.admin.pvp.set",
                who.m_36316_().getName(), Component.m_237115_(pvp ? "alvidor.pvp.state.pvp" : "alvidor.pvp.state.peace")), true);
        return 1;
    }

    /** Маяки владельцев, отсутствующих дольше порога в днях: список, с purge — снос. */
    private static int afkBeacons(CommandContext<CommandSourceStack> c, int days, boolean purge) {
        MinecraftServer server = c.getSource().m_81377_();
        List<BeaconPurge.Afk> list = BeaconPurge.find(server, days);
        if (list.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237110_(
                    "alvidor.cmd.admin.beacons.none", days), false);
            // Finding nothing still returns 1.
            return 1;
        }
        // The header passes purge as its second argument, so only the purging run sets that flag.
        // The per-beacon lines always pass false.
        c.getSource().m_288197_(() -> Component.m_237110_(
                purge ? "alvidor.cmd.admin.beacons.purging" : "alvidor.cmd.admin.beacons.found",
                list.size(), days), purge);
        int removed = 0;
        for (BeaconPurge.Afk a : list) {
            String who = PvpRules.nameOf(server.m_129783_(), a.owner());
            // A negative absentMs prints the "never" text. Otherwise whole days come from integer
            // division, so 259_200_000 ms shows 3 and 1.5 days shows 1.
            Component absentTxt = a.absentMs() < 0
                    ? Component.m_237115_("alvidor.cmd.admin.beacons.never")
                    : Component.m_237110_("alvidor.cmd.admin.beacons.days", a.absentMs() / 86_400_000L);
            c.getSource().m_288197_(() -> Component.m_237110_(
                    "alvidor.cmd.admin.beacons.line", a.name(), who, a.pos().m_123341_(), a.pos().m_123343_(),
                    absentTxt, a.residents()), false);
            // Each beacon's line is sent before it is purged. `removed` sums the counts returned
            // by `BeaconPurge.purge`.
            if (purge) {
                removed += BeaconPurge.purge(server, a);
            }
        }
        if (!purge) {
            c.getSource().m_288197_(() -> Component.m_237110_(
                    "alvidor.cmd.admin.beacons.ask", days), false);
        } else {
            // The counter is copied into a local that is never reassigned, because the feedback
            // lambda can only capture effectively final variables.
            int finalRemoved = removed;
            c.getSource().m_288197_(() -> Component.m_237110_(
                    "alvidor.cmd.admin.beacons.done", list.size(), finalRemoved), true);
        }
        // The result is the number of beacons found in both modes, not the number removed.
        return list.size();
    }

    /** Реген городов: план считается и показывается всегда, в расписание уходит только с «confirm». */
    private static int regen(CommandContext<CommandSourceStack> c, boolean confirm) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        final CityRegen.Plan plan;
        try {
            // A RuntimeException from the computation is logged with its stack trace and sent to
            // the source as text, and nothing is scheduled.
            plan = CityRegen.compute(level);
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[CityRegen] расчёт не удался", e);
            c.getSource().m_81352_(Component.m_237113_(e.toString()));
            return 0;
        }
        // The plan summary is sent before the confirm check, so both forms show the city and chunk
        // counts plus the skipped player city and chunk counts.
        c.getSource().m_288197_(() -> Component.m_237110_("alvidor.cmd.admin.regen.plan",
                plan.cities().size(), plan.chunks().size(),
                plan.skippedPlayerCities(), plan.skippedPlayerChunks()), false);
        if (!confirm) {
            c.getSource().m_288197_(() -> Component.m_237115_("alvidor.cmd.admin.regen.ask"), false);
            return 1;
        }
        try {
            // Only the confirmed form reaches scheduling. An IOException there is reported and
            // yields 0.
            CityRegen.schedule(c.getSource().m_81377_(), plan);
        } catch (IOException e) {
            c.getSource().m_81352_(Component.m_237113_(e.toString()));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237115_("alvidor.cmd.admin.regen.scheduled"), true);
        return 1;
    }

    private static int regenCancel(CommandContext<CommandSourceStack> c) {
        boolean had;
        try {
            // `had` reports whether cancel found something and selects the reply key. An
            // IOException is reported with result 0.
            had = CityRegen.cancel(c.getSource().m_81377_());
        } catch (IOException e) {
            c.getSource().m_81352_(Component.m_237113_(e.toString()));
            return 0;
        }
        c.getSource().m_288197_(() -> Component.m_237115_(had
                ? "alvidor.cmd.admin.regen.cancelled" : "alvidor.cmd.admin.regen.none"), true);
        return 1;
    }

    private static int adminMap(CommandContext<CommandSourceStack> c, boolean on) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        // The flag is stored by the player's UUID in the PlayerKnowledge of the player's own
        // level.
        PlayerKnowledge.get(player.m_284548_()).setAdminMap(player.m_20148_(), on);
        c.getSource().m_288197_(() -> Component.m_237115_(
                on ? "alvidor.cmd.admin.map_on" : "alvidor.cmd.admin.map_off"), true);
        return 1;
    }

    private static int forget(CommandContext<CommandSourceStack> c, ServerPlayer who) {
        // The knowledge used is the one from the target's level, not the sender's.
        PlayerKnowledge.get(who.m_284548_()).forget(who.m_20148_());
        c.getSource().m_288197_(() -> Component.m_237110_(
                "alvidor.cmd.admin.forget", who.m_36316_().getName()), true);
        return 1;
    }

    private static int mark(CommandContext<CommandSourceStack> c, boolean personal)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().m_81375_();
        Mark mark = Mark.byName(StringArgumentType.getString(c, "mark").toUpperCase(Locale.ROOT));
        // Collects KenshiMobBase entities in the player's bounding box inflated by 8 that pass
        // `LivingEntity::m_6084_`, and keeps the one with the smallest `m_20280_` to the player.
        KenshiMobBase mob = player.m_284548_().m_6443_(KenshiMobBase.class,
                        player.m_20191_().m_82400_(8.0), LivingEntity::m_6084_).stream()
                .min(Comparator.comparingDouble(e -> e.m_20280_(player))).orElse(null);
        // With no mob in range the command fails with result 0, and no packet or mark change
        // happens.
        if (mob == null) {
            c.getSource().m_81352_(Component.m_237115_("alvidor.cmd.admin.mark_none"));
            return 0;
        }
        if (personal) {
            // Личная метка уходит пакетом только этому игроку, сам моб не меняется; NONE — пустой набор.
            PersonalMarksPacket.send(player, mark == Mark.NONE
                    ? Map.of() : Map.of(mob.m_19879_(), mark));
        } else {
            // The shared form changes the mob itself through `setMark`, instead of sending a
            // packet.
            mob.setMark(mark);
        }
        c.getSource().m_288197_(() -> Component.m_237110_(
                "alvidor.cmd.admin.mark", mark.name(), mob.m_7755_().getString()), false);
        return 1;
    }
}
