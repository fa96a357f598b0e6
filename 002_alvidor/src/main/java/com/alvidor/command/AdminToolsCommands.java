/*
 * Registers the admin subcommands under a given admin node and implements each handler. The
 * handlers cover possessing a mob; inspecting a player and restoring them from archived snapshots;
 * healing, pardoning and gathering a player's squads; restoring or purging factions and cities;
 * and starting sieges or reconquests on demand. attach wires literals and typed arguments to
 * handler lambdas. The helpers fid, worldFaction, fidOf and worldFactionOf each pair a suggesting
 * argument with its parser, and profile and online resolve the player argument. Every handler
 * reports through ok or fail, so a command returns 1 on success and 0 on a refused request, while
 * the real work is delegated to the archive, restore, squad and war classes.
 */
package com.alvidor.command;

import com.alvidor.admin.PlayerArchive;
import com.alvidor.admin.Possession;
import com.alvidor.admin.WarEvents;
import com.alvidor.admin.WorldRestore;
import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Targets;
import com.alvidor.war.WarLog;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Рычаги админа: вселение в мобов, досье игроков, восстановление фракций и городов, события
 * войны по желанию (осада, отвоевание).
 *
 * <pre>
 * admin possess [&lt;target&gt;]                кого смотришь в 64 (или по цели) - во вселенец (выход - Shift)
 * admin unpossess                               камера снова своя
 * admin player &lt;P&gt; info | snapshot | revive [n] | items [n] | heal | pardon | squads
 * admin faction &lt;F&gt; restore [keepplayers] | purge
 * admin factions restore [keepplayers]
 * admin city &lt;имя&gt; restore | owner &lt;X&gt;
 * admin event siege &lt;город&gt; &lt;атакующий&gt; [size]
 * admin event reconquest &lt;держатель&gt; [атакующий] [size]
 * </pre>
 */
final class AdminToolsCommands {

    /**
     * Prefix put before every success message by ok. Messages sent through fail go out without it.
     */
    private static final String P = "§6[админ]§r ";

    /**
     * Private constructor: the class holds only static wiring and handlers.
     */
    private AdminToolsCommands() {}

    /** Подключает ветки к узлу admin. */
    static void attach(LiteralArgumentBuilder<CommandSourceStack> admin) {
        // Numeric arguments bound their values: snapshot number n is 1 to 3, matching the
        // numbering info prints, and event size is 1 to 200. When an optional argument is left
        // out, a default is passed instead: n becomes 1, the first info entry, and size becomes 0,
        // a value the size argument itself can never produce. The city argument takes a string
        // rather than a word, so a quoted name containing spaces can be given.
        admin
            .then(Commands.m_82127_("possess")
                .executes(c -> possess(c, null))
                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                    .executes(c -> possess(c, EntityArgument.m_91452_(c, "target")))))
            .then(Commands.m_82127_("unpossess").executes(AdminToolsCommands::unpossess))
            .then(Commands.m_82127_("player")
                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                    .then(Commands.m_82127_("info").executes(AdminToolsCommands::info))
                    .then(Commands.m_82127_("snapshot").executes(AdminToolsCommands::snapshot))
                    .then(Commands.m_82127_("revive")
                        .executes(c -> revive(c, 1))
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                            .executes(c -> revive(c, IntegerArgumentType.getInteger(c, "n")))))
                    .then(Commands.m_82127_("items")
                        .executes(c -> items(c, 1))
                        .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 3))
                            .executes(c -> items(c, IntegerArgumentType.getInteger(c, "n")))))
                    .then(Commands.m_82127_("heal").executes(AdminToolsCommands::heal))
                    .then(Commands.m_82127_("pardon").executes(AdminToolsCommands::pardon))
                    .then(Commands.m_82127_("squads").executes(AdminToolsCommands::squadsBring))))
            .then(Commands.m_82127_("faction")
                .then(faction("faction")
                    .then(Commands.m_82127_("restore")
                        .executes(c -> factionRestore(c, false))
                        .then(Commands.m_82127_("keepplayers").executes(c -> factionRestore(c, true))))
                    .then(Commands.m_82127_("purge").executes(AdminToolsCommands::purge))))
            .then(Commands.m_82127_("factions")
                .then(Commands.m_82127_("restore")
                    .executes(c -> allRestore(c, false))
                    .then(Commands.m_82127_("keepplayers").executes(c -> allRestore(c, true)))))
            .then(Commands.m_82127_("city")
                .then(Commands.m_82129_("city", StringArgumentType.string())
                    .then(Commands.m_82127_("restore").executes(c -> cityRestore(c, null)))
                    .then(Commands.m_82127_("owner")
                        .then(worldFaction("owner")
                            .executes(c -> cityRestore(c, worldFactionOf(c, "owner")))))))
            .then(Commands.m_82127_("event")
                .then(Commands.m_82127_("siege")
                    .then(Commands.m_82129_("city", StringArgumentType.string())
                        .then(fid("attacker")
                            .executes(c -> siege(c, 0))
                            .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 200))
                                .executes(c -> siege(c, IntegerArgumentType.getInteger(c, "size")))))))
                .then(Commands.m_82127_("reconquest")
                    .then(worldFaction("holder")
                        .executes(c -> reconquest(c, false, 0))
                        .then(fid("attacker")
                            .executes(c -> reconquest(c, true, 0))
                            .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 200))
                                .executes(c -> reconquest(c, true, IntegerArgumentType.getInteger(c, "size"))))))));
    }

    /**
     * Word argument for a faction id that suggests every FactionId name except NONE and PLAYER.
     * Suggestions do not restrict input: any word is accepted here and is only checked later, when
     * callers of fidOf compare the result with NONE.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> fid(String name) {
        return Commands.m_82129_(name, StringArgumentType.word())
            .suggests((c, b) -> SharedSuggestionProvider.m_82981_(Arrays.stream(FactionId.values())
                .filter(f -> f != FactionId.NONE && f != FactionId.PLAYER).map(Enum::name), b));
    }

    /**
     * Delegates to fid, so the faction branch gets the same suggestions and the same later NONE
     * check.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> faction(String name) {
        return fid(name);
    }

    /**
     * Word argument suggesting all WorldFaction names without filtering, including PLAYER_HELD,
     * which cityRestore then refuses.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> worldFaction(String name) {
        return Commands.m_82129_(name, StringArgumentType.word())
            .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                Arrays.stream(WorldFaction.values()).map(Enum::name), b));
    }

    /**
     * Uppercases with Locale.ROOT so lowercase input matches the enum-style names whatever the
     * server locale. Callers treat a NONE result as an unknown faction.
     */
    private static FactionId fidOf(CommandContext<CommandSourceStack> c, String name) {
        return FactionId.fromString(StringArgumentType.getString(c, name).toUpperCase(Locale.ROOT));
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name. That exception is turned into
     * null, so callers can answer with their own message instead of failing with a command error.
     */
    private static WorldFaction worldFactionOf(CommandContext<CommandSourceStack> c, String name) {
        try {
            return WorldFaction.valueOf(StringArgumentType.getString(c, name).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sends the prefixed text to the command source as a success message, built through the
     * supplier.
     */
    private static void ok(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(P + text), false);
    }

    /**
     * Sends the text as an error and returns 0, so a handler can report and finish with a single
     * return fail(...).
     */
    private static int fail(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_81352_(Component.m_237113_(text));
        return 0;
    }

    /**
     * The player argument can resolve to several profiles; only the first one the iterator yields
     * is used.
     */
    private static GameProfile profile(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Collection<GameProfile> ps = GameProfileArgument.m_94590_(c, "player");
        return ps.iterator().next();
    }

    // --- вселение -------------------------------------------------------------

    private static int possess(CommandContext<CommandSourceStack> c, Entity given) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().m_81375_();
        Entity target = given;
        if (target == null) {
            // куда смотришь в 64: луч по сущностям, мимо того, чьими глазами смотришь
            Vec3 eye = sp.m_146892_();
            // The look direction is scaled to 64 blocks. The search box is the player's box
            // stretched along this vector and widened by 1, so entities near the ray become
            // candidates. Only candidates passing Possession.possessable are considered.
            Vec3 look = sp.m_20252_(1.0f).m_82490_(64);
            EntityHitResult hit = ProjectileUtil.m_37304_(sp.m_9236_(), sp.m_8954_(),
                eye, eye.m_82549_(look), sp.m_20191_().m_82369_(look).m_82400_(1.0),
                Possession::possessable);
            // With no hit, target stays null.
            target = hit == null ? null : hit.m_82443_();
        }
        // The same predicate checks both a target given as an argument and the ray result, so both
        // paths are filtered alike.
        if (!Possession.possessable(target)) {
            return fail(c, "Смотри на существо (не игрока) ближе 64 блоков или укажи его.");
        }
        // Possession.enter runs only after the check passes; the reply then lists the controls of
        // the possessed body.
        Possession.enter(sp, target);
        ok(c, "ты в «" + target.m_7755_().getString() + "»: WASD, прыжок, бег; "
            + "ЛКМ - удар (сторона - мышью, оружие достаёт сам), ПКМ - блок, F - оружие достать/убрать, "
            + "1-9 и колесо - вещь с пояса. Выход - Shift или клавиша «Вселиться» в пустоту: вернёшься на место.");
        return 1;
    }

    private static int unpossess(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().m_81375_();
        // The return is handed entirely to Possession.exit; this handler reports success in every
        // case.
        Possession.exit(sp);
        ok(c, "камера снова твоя.");
        return 1;
    }

    // --- досье ----------------------------------------------------------------

    private static String date(long ms) {
        // Formats day.month hour:minute in the default time zone, with no year: a snapshot taken
        // on 5 March at 14:07 prints as 05.03 14:07. A fresh formatter is built on each call.
        return new SimpleDateFormat("dd.MM HH:mm").format(new Date(ms));
    }

    private static int info(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        MinecraftServer server = c.getSource().m_81377_();
        ServerLevel overworld = server.m_129783_();
        UUID id = gp.getId();
        // Null when the player is offline. Race, deaths and location are appended only when it is
        // not null.
        ServerPlayer sp = server.m_6846_().m_11259_(id);

        StringBuilder b = new StringBuilder(gp.getName()).append(sp != null ? " (в сети)" : " (не в сети)");
        if (sp != null) {
            b.append("\n раса: ").append(PlayerRaceState.current(sp))
                .append(", смертей: ").append(PlayerRaceState.deaths(sp))
                .append(", место: ").append(sp.m_9236_().m_46472_().m_135782_().m_135815_())
                .append(" ").append(sp.m_20183_().m_123344_());
        }
        // Faction, beacon and crime data are read from the overworld level, while squads and the
        // archive come from the server.
        PlayerFactionData pf = PlayerFactionData.get(overworld);
        UUID leader = pf.leaderOf(id);
        b.append("\n фракция: ").append(pf.nameOf(leader))
            .append(leader.equals(id) ? " (лидер)" : " (участник)");
        BlockPos beacon = TerritoryData.get(overworld).beaconOf(id);
        b.append("\n маяк: ").append(beacon == null ? "нет" : beacon.m_123344_());
        List<Squad> squads = PlayerSquadData.get(server).getSquads(id);
        // The fighter count is the sum of member list sizes over all squads: squads of 3 and 5
        // give 8.
        int men = 0;
        for (Squad s : squads) men += s.getMembers().size();
        b.append("\n отрядов: ").append(squads.size()).append(", бойцов: ").append(men);

        PlayerArchive archive = PlayerArchive.get(server);
        List<PlayerArchive.Snap> ss = archive.of(id);
        // The pending flag shows that a revive was scheduled but the player has not logged in
        // since.
        b.append("\n снимков: ").append(ss.size())
            .append(archive.pendingFor(id) ? " (воскрешение ждёт входа)" : "");
        // Entries are numbered from 1 in list order, and these are the numbers revive and items
        // take as n.
        for (int i = 0; i < ss.size(); i++) {
            PlayerArchive.Snap s = ss.get(i);
            b.append("\n  ").append(i + 1).append(") ").append(date(s.time)).append(" - ").append(s.why)
                .append(", вещей ").append(s.items()).append(", отрядов ").append(s.squadCount())
                .append(s.ghost() != null ? ", город ушёл призраку" : "")
                .append(" @ ").append((int) s.x).append(" ").append((int) s.y).append(" ").append((int) s.z);
        }
        ok(c, b.toString());
        return 1;
    }

    private static int snapshot(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        ServerPlayer sp = c.getSource().m_81377_().m_6846_().m_11259_(gp.getId());
        // A manual snapshot can only be taken from a player who is online.
        if (sp == null) return fail(c, "Снимок снимается с игрока в сети.");
        // The archive is looked up through the online player's own server reference.
        PlayerArchive.get(sp.f_8924_).take(sp, "вручную");
        ok(c, "снимок " + gp.getName() + " записан (хранится 3 последних).");
        return 1;
    }

    /** Снимок по номеру из списка info, или null. */
    private static PlayerArchive.Snap snap(CommandContext<CommandSourceStack> c, UUID id, int n) {
        List<PlayerArchive.Snap> ss = PlayerArchive.get(c.getSource().m_81377_()).of(id);
        // n is at least 1 by its argument range, so n - 1 is a valid index whenever n is no more
        // than the size. With two snapshots, n = 2 returns index 1 and n = 3 returns null.
        return n <= ss.size() ? ss.get(n - 1) : null;
    }

    private static int revive(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        MinecraftServer server = c.getSource().m_81377_();
        PlayerArchive.Snap s = snap(c, gp.getId(), n);
        if (s == null) return fail(c, "Снимка " + n + " у " + gp.getName() + " нет - смотри «info».");
        // World-side restoration runs first, and each line it returns is echoed to the admin. Then
        // the snapshot is scheduled for the player's next login.
        for (String line : PlayerArchive.restoreWorld(server, gp.getId(), s)) ok(c, line);
        PlayerArchive.get(server).schedule(gp.getId(), s);
        ServerPlayer sp = server.m_6846_().m_11259_(gp.getId());
        // An online player is disconnected with a message, so the scheduled restore applies when
        // they join again. An offline player gets it at their next login.
        if (sp != null) sp.f_8906_.m_9942_(Component.m_237113_("Персонаж восстанавливается администратором - зайди снова."));
        ok(c, "персонаж " + gp.getName() + " из снимка " + date(s.time) + " - "
            + (sp != null ? "игрок вышел, вернётся восстановленным" : "при следующем входе")
            + " (вещи, раса, навыки, тело целым, место смерти).");
        return 1;
    }

    private static int items(CommandContext<CommandSourceStack> c, int n) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        ServerPlayer sp = c.getSource().m_81377_().m_6846_().m_11259_(gp.getId());
        // Items can be given only to a player who is online; the snapshot is looked up afterwards.
        if (sp == null) return fail(c, "Вещи выдаются игроку в сети.");
        PlayerArchive.Snap s = snap(c, gp.getId(), n);
        if (s == null) return fail(c, "Снимка " + n + " нет.");
        // k is the number of stacks reported in the message.
        int k = PlayerArchive.giveItems(sp, s);
        ok(c, gp.getName() + ": вещи снимка " + date(s.time) + " выданы (" + k + " стопок"
            + "; не влезло - у ног).");
        return 1;
    }

    private static ServerPlayer online(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Returns null when the profile's player is offline, and callers check for that.
        return c.getSource().m_81377_().m_6846_().m_11259_(profile(c).getId());
    }

    private static int heal(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = online(c);
        if (sp == null) return fail(c, "Игрок не в сети.");
        PlayerArchive.heal(sp);
        ok(c, sp.m_36316_().getName() + ": тело целое, здоровье и сытость полные.");
        return 1;
    }

    private static int pardon(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        // Works for offline players too, since crime data is cleared by id from the overworld
        // data.
        CrimeData.get(c.getSource().m_81377_().m_129783_()).clearAllForPlayer(gp.getId());
        ok(c, gp.getName() + ": розыск и преступления сняты.");
        return 1;
    }

    private static int squadsBring(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile gp = profile(c);
        MinecraftServer server = c.getSource().m_81377_();
        ServerPlayer owner = server.m_6846_().m_11259_(gp.getId());
        // The destination is the player when online, otherwise the entity running the command. An
        // admin in game can therefore gather an offline player's fighters to themselves; a console
        // source without an entity is refused.
        Entity to = owner != null ? owner : c.getSource().m_81373_();
        if (to == null) return fail(c, "Некуда вести: игрок не в сети, а команда не от игрока.");
        int moved = 0;
        int absent = 0;
        for (Squad s : PlayerSquadData.get(server).getSquads(gp.getId())) {
            for (UUID mid : s.getMembers()) {
                KenshiMobBase m = SquadEnlist.loadedBody(server, mid);
                // A member counts as absent when no loaded body is found or the body is not alive,
                // and it is skipped.
                if (m == null || !m.m_6084_()) { absent++; continue; }
                // Moves the body to the destination entity's level and position, passing an empty
                // set and the body's own current rotation values.
                m.m_264318_((ServerLevel) to.m_9236_(), to.m_20185_(), to.m_20186_(), to.m_20189_(), Set.of(),
                    m.m_146908_(), m.m_146909_());
                m.m_21573_().m_26573_();
                moved++;
            }
        }
        ok(c, gp.getName() + ": бойцов перенесено " + moved
            + (absent > 0 ? ", не прогружено или нет в мире - " + absent : "") + ".");
        return 1;
    }

    // --- фракции --------------------------------------------------------------

    private static String report(WorldRestore.Report r) {
        // Skipped player cities are mentioned only when their count is above 0.
        return "городов вернулось " + r.cities() + ", гарнизонов поднято " + r.garrisons()
            + (r.playerSkipped() > 0 ? ", городов игроков не тронуто " + r.playerSkipped() : "");
    }

    private static int factionRestore(CommandContext<CommandSourceStack> c, boolean keepPlayers) {
        FactionId fid = fidOf(c, "faction");
        WorldFaction f = WorldFaction.of(fid);
        if (fid == FactionId.NONE) return fail(c, "Нет такой фракции.");
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        // Restoration is refused while the settlement list is empty.
        if (WorldRestore.settlements(level).isEmpty())
            return fail(c, "Карта городов ещё не готова.");
        // keepPlayers comes from the optional keepplayers literal and is passed on unchanged.
        ok(c, f.name() + ": " + report(WorldRestore.faction(level, f, keepPlayers)) + ".");
        return 1;
    }

    private static int allRestore(CommandContext<CommandSourceStack> c, boolean keepPlayers) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        if (WorldRestore.settlements(level).isEmpty())
            return fail(c, "Карта городов ещё не готова.");
        ok(c, "все фракции: " + report(WorldRestore.all(level, keepPlayers)) + ".");
        return 1;
    }

    private static int cityRestore(CommandContext<CommandSourceStack> c, WorldFaction to) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        String name = StringArgumentType.getString(c, "city");
        // The trimmed name is matched case-insensitively, and the first settlement with that name
        // wins.
        CitySites.City city = WorldRestore.settlements(level).stream()
            .filter(x -> x.name().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
        if (city == null) return fail(c, "Поселения «" + name + "» нет.");
        // to is null in two cases: the plain restore branch, and an owner name that failed to
        // parse. The presence of an owner node in the parsed path tells them apart, so only the
        // second case is refused.
        if (to == null && c.getNodes().stream().anyMatch(n -> n.getNode().getName().equals("owner")))
            return fail(c, "Нет такой фракции мира.");
        // Plain restore returns the city to its own faction, while the owner branch assigns the
        // given one.
        WorldFaction target = to != null ? to : city.faction();
        // PLAYER_HELD is refused as a target whether it was given explicitly or is the city's own
        // faction.
        if (target == WorldFaction.PLAYER_HELD)
            return fail(c, "Город игроку - знаменем в игре, не этой командой.");
        ok(c, city.name() + " → " + target.name() + ": " + report(WorldRestore.city(level, city, target, false)) + ".");
        return 1;
    }

    private static int purge(CommandContext<CommandSourceStack> c) {
        FactionId fid = fidOf(c, "faction");
        // The check runs before anything is purged, so a NONE result leaves the world unchanged.
        if (fid == FactionId.NONE) return fail(c, "Нет такой фракции.");
        WorldRestore.Purge r = WorldRestore.purge(c.getSource().m_81377_().m_129783_(), fid);
        ok(c, fid.name() + ": тел убрано " + r.bodies() + ", отрядов на карте "
            + r.agents() + ", походов " + r.campaigns()
            + ". Города целы - жители вернутся из резерва.");
        return 1;
    }

    // --- события войны --------------------------------------------------------

    private static String line(WarEvents.Result r) {
        // With a campaign, the line reports how many fighters are alive and a short campaign id.
        // Without one, r.why() is turned into a component and its text is shown as the reason.
        return r.campaign() != null
            ? r.city().name() + " ← " + r.attacker().name() + ": " + r.campaign().alive()
                + " бойцов у стен (" + WarLog.shortId(r.campaign()) + ")"
            : r.city().name() + " ← " + r.attacker().name() + ": не вышел - "
                + Component.m_237115_(r.why()).getString();
    }

    private static int siege(CommandContext<CommandSourceStack> c, int size) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        // Targets.city resolves the name. A settlement that is not a town is refused the same way
        // as a missing one.
        CitySites.City city = Targets.city(level, StringArgumentType.getString(c, "city"));
        if (city == null || !city.town())
            return fail(c, "Такого города нет (село отдельно не осаждают).");
        FactionId fid = fidOf(c, "attacker");
        if (fid == FactionId.NONE) return fail(c, "Нет такой фракции.");
        // size is 0 when the argument was omitted, and is otherwise 1 to 200.
        ok(c, line(WarEvents.siege(level, city, fid, size)));
        return 1;
    }

    private static int reconquest(CommandContext<CommandSourceStack> c, boolean withAttacker, int size) {
        ServerLevel level = c.getSource().m_81377_().m_129783_();
        // The holder is required and must parse as a WorldFaction; the attacker is optional.
        WorldFaction holder = worldFactionOf(c, "holder");
        if (holder == null) return fail(c, "Нет такой фракции мира.");
        // Without the attacker argument, by stays null and is passed as such.
        FactionId by = withAttacker ? fidOf(c, "attacker") : null;
        if (withAttacker && by == FactionId.NONE) return fail(c, "Нет такой фракции.");
        List<WarEvents.Result> rs = WarEvents.reconquest(level, holder, by, size);
        // An empty result list ends the command as a refusal returning 0.
        if (rs.isEmpty())
            return fail(c, holder.name() + " не держит чужих городов (свои - только с явной фракцией-осаждающим).");
        int went = 0;
        for (WarEvents.Result r : rs) {
            ok(c, line(r));
            // went counts results that produced a campaign: three results with two campaigns
            // report 2 of 3.
            if (r.campaign() != null) went++;
        }
        ok(c, "походов у стен: " + went + " из " + rs.size() + ".");
        return 1;
    }
}
