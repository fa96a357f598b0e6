/*
 * Builds the "steelring" command tree and implements its handlers. Each handler reads the level
 * from the command source, then reads or changes the Steel Ring state (SteelRingData), retribution
 * campaigns (Retribution), city ownership (CityOwnership) and raid marches (PatrolSim). On refusal
 * a handler sends an error and returns 0; otherwise it reports through line() and returns a
 * positive number. Times are world game-time ticks, shown as seconds by dividing by 20. Several
 * handlers do not launch anything themselves: they pull a scheduled tick back to the current time,
 * and the event's own ticking launches the march.
 */
package com.alvidor.command;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.FactionRaidMarch;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.steelring.Retribution;
import com.alvidor.steelring.SteelRing;
import com.alvidor.steelring.SteelRingData;
import com.alvidor.steelring.SteelRingVoice;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static handlers behind a private constructor. It is package-private, so only code in
 * this package can call build() to attach the tree.
 */
final class SteelRingCommands {

    private SteelRingCommands() {}

    /**
     * The requires predicate on the root covers every branch below it. A bare "steelring" runs
     * status. "start" with no argument uses the caller's throne logic, and with an offender it
     * runs startAgainst. "punish" without a player lists current punishments, and the "kingslayer"
     * literal after the player sets the flag to true. "pardon" without a player clears everyone.
     * "stop" goes through end() with the outcome "stopped".
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        return Commands.m_82127_("steelring")
                .requires(src -> src.m_6761_(2))
                .executes(SteelRingCommands::status)
                .then(Commands.m_82127_("status").executes(SteelRingCommands::status))
                .then(Commands.m_82127_("start").executes(SteelRingCommands::start)
                        .then(Commands.m_82129_("offender", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                .executes(SteelRingCommands::startAgainst)))
                .then(Commands.m_82127_("rise").executes(SteelRingCommands::rise))
                .then(Commands.m_82127_("strike").executes(SteelRingCommands::strike))
                .then(Commands.m_82127_("arrive").executes(SteelRingCommands::arrive))
                .then(Commands.m_82127_("throne").executes(SteelRingCommands::throne))
                .then(Commands.m_82127_("stop").executes(c -> end(c, "stopped")))
                .then(Commands.m_82127_("kill").executes(SteelRingCommands::kill))
                .then(Commands.m_82127_("reset").executes(SteelRingCommands::reset))
                .then(Commands.m_82127_("punish").executes(SteelRingCommands::punishStatus)
                        .then(Commands.m_82129_("player", net.minecraft.commands.arguments.GameProfileArgument.m_94584_())
                                .executes(c -> punish(c, false))
                                .then(Commands.m_82127_("kingslayer")
                                        .executes(c -> punish(c, true)))))
                .then(Commands.m_82127_("pardon").executes(c -> pardon(c, false))
                        .then(Commands.m_82129_("player", net.minecraft.commands.arguments.GameProfileArgument.m_94584_())
                                .executes(c -> pardon(c, true))))
                .then(Commands.m_82127_("punishnext").executes(SteelRingCommands::punishNext))
                .then(Commands.m_82127_("whisper").executes(c -> whisper(c, null))
                        .then(Commands.m_82129_("section", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions are the lowercased Section enum names. whisper()
                                    // uppercases the word before valueOf, so every suggested word
                                    // parses back to its section.
                                    for (SteelRingVoice.Section s : SteelRingVoice.Section.values())
                                        b.suggest(s.name().toLowerCase(Locale.ROOT));
                                    return b.buildFuture();
                                })
                                .executes(c -> whisper(c, StringArgumentType.getString(c, "section")))));
    }

    /** Объявляет возмездие фракциям указанных игроков. */
    private static int punish(CommandContext<CommandSourceStack> ctx, boolean kingslayer) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        int ok = 0;
        // The profile argument can resolve to several profiles. Each one gets its own
        // Retribution.start call, and ok counts only the successful ones. The return value is
        // therefore the number of declarations made, and 0 when every one failed.
        for (com.mojang.authlib.GameProfile gp
                : net.minecraft.commands.arguments.GameProfileArgument.m_94590_(ctx, "player")) {
            // Retribution targets the player's faction leader, not the player. Two players from
            // the same faction both resolve to the same leader UUID.
            UUID leader = pf.leaderOf(gp.getId());
            String err = Retribution.start(level, leader, kingslayer);
            // Retribution.start reports failure as a non-null message rather than an exception.
            // The message is sent per player and that player is skipped without counting.
            if (err != null) {
                src.m_81352_(Component.m_237113_(gp.getName() + ": " + err));
                continue;
            }
            ok++;
            int cities = CityOwnership.get(level).countHeldBy(leader);
            line(src, "Возмездие объявлено: " + gp.getName()
                    + " (фракция " + pf.nameOf(leader) + "), городов: " + cities
                    + (kingslayer ? ", цареубийца" : "")
                    + ". Походы раз в 2 мин; сразу: /kenshi steelring punishnext",
                    ChatFormatting.GOLD);
        }
        return ok;
    }

    /**
     * one is false only on the argument-less "pardon" branch. There, stop is called with a null
     * leader, and the confirmation says it lifts retribution from everyone.
     */
    private static int pardon(CommandContext<CommandSourceStack> ctx, boolean one) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        if (!one) {
            Retribution.stop(level, null, "stopped");
            line(src, "Возмездие снято со всех.", ChatFormatting.GOLD);
            return 1;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        // Each profile's faction leader is stopped in turn. The confirmation and the return value
        // of 1 do not depend on whether that leader was actually being punished.
        for (com.mojang.authlib.GameProfile gp
                : net.minecraft.commands.arguments.GameProfileArgument.m_94590_(ctx, "player")) {
            Retribution.stop(level, pf.leaderOf(gp.getId()), "stopped");
            line(src, "Возмездие снято: " + gp.getName(), ChatFormatting.GOLD);
        }
        return 1;
    }

    /**
     * Fails with 0 when the punished set is empty. Otherwise it sets nextPunishTick to the current
     * tick so the next campaign is due at once, then calls m_77762_ on the data. The message adds
     * that the march leaves only if the previous one has already arrived.
     */
    private static int punishNext(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        SteelRingData d = SteelRingData.get(level);
        if (d.punished.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("возмездие не идёт"));
            return 0;
        }
        d.nextPunishTick = level.m_46467_();
        d.m_77762_();
        line(ctx.getSource(), "поход возмездия уйдёт в ближайшую секунду"
                + " (если прошлый уже дошёл). Дойти сразу: /kenshi steelring arrive", ChatFormatting.GOLD);
        return 1;
    }

    private static int punishStatus(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        SteelRingData d = SteelRingData.get(level);
        if (d.punished.isEmpty()) {
            line(src, "Возмездие не идёт. Возвращено городов за всё время: " + d.returned,
                    ChatFormatting.GRAY);
            return 1;
        }
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (UUID l : d.punished) {
            line(src, "• " + Retribution.leaderName(level, l)
                    + " (" + pf.nameOf(l) + "): городов "
                    + CityOwnership.get(level).countHeldBy(l)
                    + (d.kingslayers.contains(l) ? ", цареубийца" : ""), ChatFormatting.RED);
        }
        // Time until the next campaign is (nextPunishTick − now) / 20, clamped at 0. For example,
        // 2400 ticks ahead shows 120 s, and an overdue tick shows 0 s.
        line(src, "в походе: " + d.punishTargets + ", ждут возврата: " + d.pendingReturn
                + ", возвращено: " + d.returned
                + ", следующий через " + Math.max(0, (d.nextPunishTick - level.m_46467_()) / 20) + " с",
                ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Builds the chat component inside the supplier and applies the given colour. Every caller
     * passes its text here, so all feedback shares one path.
     */
    private static void line(CommandSourceStack src, String s, ChatFormatting color) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(color), false);
    }

    /**
     * Needs a player as the source, because the fallback branch gives the throne to that player's
     * faction. It also needs the throne city to exist in this world, and it refuses while an event
     * is already active.
     */
    private static int start(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        ServerPlayer sp = src.m_230896_();
        if (sp == null) { src.m_81352_(Component.m_237113_("нужен игрок")); return 0; }
        CitySites.City throne = SteelRing.cityByName(level, SteelRing.THRONE);
        if (throne == null) {
            src.m_81352_(Component.m_237113_("в этом мире нет Cat-Lon's Throne"));
            return 0;
        }
        if (SteelRing.active(level)) {
            src.m_81352_(Component.m_237113_("событие уже идёт — /kenshi steelring stop"));
            return 0;
        }
        // If a player faction holds the throne, the event begins directly with that holder as the
        // offender. If not, the throne is transferred to the caller's faction leader and begin is
        // not called on this branch. In that case the line below shows "?" whenever SteelRingData
        // still has no offender.
        UUID holder = CityOwnership.playerHolderOf(level, throne);
        if (holder != null) {
            SteelRing.begin(level, holder);
        } else {
            // трон не у игрока: отдаём его фракции вызвавшего
            com.alvidor.city.CityCapture.transfer(level, throne,
                    CityOwnership.Holder.ofPlayer(
                            com.alvidor.factions.PlayerFactionData.get(level)
                                    .leaderOf(sp.m_20148_())));
        }
        UUID offender = SteelRingData.get(level).offender;
        line(src, "Император просыпается. Обидчик: "
                + (offender == null ? "?"
                        : com.alvidor.factions.PlayerFactionData.get(level).nameOf(offender))
                + ". Пропустить сутки: /kenshi steelring rise", ChatFormatting.GOLD);
        return 1;
    }

    /** Запуск события против фракции указанного игрока. */
    private static int startAgainst(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        if (SteelRing.active(level)) {
            src.m_81352_(Component.m_237113_("событие уже идёт — /kenshi steelring stop"));
            return 0;
        }
        net.minecraft.server.level.ServerPlayer target =
                net.minecraft.commands.arguments.EntityArgument.m_91474_(ctx, "offender");
        UUID leader = com.alvidor.factions.PlayerFactionData.get(level)
                .leaderOf(target.m_20148_());
        SteelRing.begin(level, leader);
        line(src, "Император просыпается. Обидчик: "
                + com.alvidor.factions.PlayerFactionData.get(level).nameOf(leader)
                + ". Пропустить сутки: /kenshi steelring rise", ChatFormatting.GOLD);
        return 1;
    }

    private static int rise(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        // SteelRing.rise is reached only from the AWAKENING phase, so "start" must come first. Any
        // other phase returns 0 with an error.
        if (SteelRingData.get(level).phase != SteelRingData.Phase.AWAKENING) {
            ctx.getSource().m_81352_(Component.m_237113_("Император не в пробуждении (сначала start)"));
            return 0;
        }
        SteelRing.rise(level);
        line(ctx.getSource(), "трон восстал. Поход уйдёт через минуту,"
                + " или сразу: /kenshi steelring strike", ChatFormatting.GOLD);
        return 1;
    }

    private static int strike(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        SteelRingData d = SteelRingData.get(level);
        // war() decides whether strikes are possible. Outside it, the scheduled ticks are left
        // untouched.
        if (!d.war()) {
            ctx.getSource().m_81352_(Component.m_237113_("война не идёт"));
            return 0;
        }
        // The chained assignment makes both the strike on the offender and the reclaim march due
        // at the same current tick.
        d.nextStrikeTick = d.nextReclaimTick = level.m_46467_();
        d.m_77762_();
        line(ctx.getSource(), "походы уйдут в ближайшую секунду."
                + " Чтобы они дошли сразу: /kenshi steelring arrive", ChatFormatting.GOLD);
        return 1;
    }

    /** Ставит походы Стального звона сразу у стен цели. */
    private static int arrive(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        long now = level.m_46467_();
        int n = 0;
        for (FactionRaidMarch m : PatrolSim.get(level).raidMarches()) {
            // A steelRing value of 0 marks a march that is not part of this event. Such marches
            // are neither moved nor counted.
            if (m.steelRing == 0) continue;
            // Places the march at the target's centre coordinates, so it counts as standing at the
            // walls without travelling.
            m.x = m.targetCx;
            m.z = m.targetCz;
            // Pushes arrival 3,600,000 ticks into the past (60 × 60 × 1000), but not below tick 0,
            // so any wait counted from arrivedAtTick has run out and the mark stays non-negative.
            m.arrivedAtTick = Math.max(0L, now - 60L * 60L * 1000L); // заведомо прошедший таймер
            n++;
        }
        // The patrol data is marked once after the loop, even when no march was moved. The return
        // value n is 0 in that case, and the message turns red.
        PatrolSim.get(level).m_77762_();
        line(ctx.getSource(), "походов у стен: " + n,
                n > 0 ? ChatFormatting.GOLD : ChatFormatting.RED);
        return n;
    }

    /**
     * Returns 0 without a message when the source is not a player or the throne city is missing.
     */
    private static int throne(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        CitySites.City t = SteelRing.cityByName(level, SteelRing.THRONE);
        if (sp == null || t == null) return 0;
        // Height comes from the surface heightmap that ignores leaves. Adding 1 to y puts the
        // player above that block, and the +0.5 offsets centre them on the throne column. The
        // player's current rotation is kept.
        int y = level.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                t.cx(), t.cz());
        sp.m_8999_(level, t.cx() + 0.5, y + 1, t.cz() + 0.5, sp.m_146908_(), sp.m_146909_());
        return 1;
    }

    /**
     * The outcome string is passed through unchanged to SteelRing.end. From build(), the only
     * caller passes "stopped".
     */
    private static int end(CommandContext<CommandSourceStack> ctx, String outcome) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        if (!SteelRing.active(level)) {
            ctx.getSource().m_81352_(Component.m_237113_("событие не идёт"));
            return 0;
        }
        SteelRing.end(level, outcome);
        line(ctx.getSource(), "событие остановлено: легион уходит, облик Империи остаётся",
                ChatFormatting.GOLD);
        return 1;
    }

    /** Убивает Императора: тело в мире, а без тела — только запись. */
    private static int kill(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        PatrolSim.LeaderRecord rec = PatrolSim.get(level)
                .peekLeader(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON));
        if (rec == null) {
            ctx.getSource().m_81352_(Component.m_237113_("записи Императора нет"));
            return 0;
        }
        // When the recorded entity is loaded and is a LivingEntity, m_6074_ is called on it, so
        // the death goes through the entity itself. With no loaded body, the record is marked
        // dead, its mobId is cleared and the patrol data is marked. The message says the event
        // then ends within a second.
        if (rec.mobId != null && level.m_8791_(rec.mobId) instanceof net.minecraft.world.entity.LivingEntity le) {
            le.m_6074_();
        } else {
            rec.alive = false;
            rec.mobId = null;
            PatrolSim.get(level).m_77762_();
        }
        line(ctx.getSource(), "Император мёртв — событие кончится в ближайшую секунду",
                ChatFormatting.GOLD);
        return 1;
    }

    /** Полный сброс события для тестов. */
    private static int reset(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        // All clearing is delegated to SteelRing.resetForTest. The message says that if a player
        // still holds the throne, the event restarts by itself after about a minute.
        SteelRing.resetForTest(level);
        line(ctx.getSource(), "Император снова спит (и снова «Mad Cat-Lon» для новых тел). "
                + "Если трон всё ещё у игрока, событие само начнётся через минуту —"
                + " как на живом сервере.", ChatFormatting.GOLD);
        return 1;
    }

    private static int whisper(CommandContext<CommandSourceStack> ctx, String section) {
        ServerPlayer sp = ctx.getSource().m_230896_();
        if (sp == null) return 0;
        SteelRingVoice.Section s;
        // With no argument, the section comes from SteelRingVoice.sectionFor for this player. With
        // an argument, the word is matched to an enum name ignoring case, and an unknown word
        // returns 0 with an error.
        if (section == null) {
            s = SteelRingVoice.sectionFor(sp);
        } else {
            try { s = SteelRingVoice.Section.valueOf(section.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) {
                ctx.getSource().m_81352_(Component.m_237113_("нет раздела " + section));
                return 0;
            }
        }
        // Picks a line index from 0 to lines − 1 of the chosen section. The key for that index is
        // whispered only to the calling player.
        SteelRingVoice.whisper(sp, s.key(new Random().nextInt(s.lines)));
        return 1;
    }

    /** Сводка состояния события. */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        SteelRingData d = SteelRingData.get(level);
        long now = level.m_46467_();
        line(src, "── Стальной звон ──", ChatFormatting.DARK_RED);
        line(src, "пробуждён: " + (d.awakened ? "да" : "нет")
                + " · фаза: " + d.phase
                + (d.lastOutcome.isEmpty() ? "" : " · прошлый итог: " + d.lastOutcome),
                ChatFormatting.GRAY);
        if (d.offender != null) {
            line(src, "обидчик: " + com.alvidor.factions.PlayerFactionData.get(level)
                    .nameOf(d.offender) + " · его городов: "
                    + CityOwnership.get(level).countHeldBy(d.offender), ChatFormatting.GRAY);
        }
        if (d.phase == SteelRingData.Phase.AWAKENING) {
            // Awakening lasts 24000 ticks. Remaining seconds are (24000 − elapsed) / 20, clamped
            // at 0. For example, 6000 ticks after phaseTick this shows 18000 / 20 = 900 s.
            line(src, "до восстания трона: "
                    + Math.max(0L, 24000L - (now - d.phaseTick)) / 20 + " с",
                    ChatFormatting.GRAY);
        }
        if (d.war()) {
            // Both countdowns use the same clamped (tick − now) / 20 form as punishStatus, so
            // overdue timers show 0 s.
            line(src, "следующий поход на обидчика: "
                    + Math.max(0, d.nextStrikeTick - now) / 20 + " с, за исконную землю: "
                    + Math.max(0, d.nextReclaimTick - now) / 20 + " с", ChatFormatting.GRAY);
            line(src, "взято за событие: " + d.taken + " " + d.seized, ChatFormatting.GRAY);
            for (FactionRaidMarch m : PatrolSim.get(level).raidMarches()) {
                if (m.steelRing == 0) continue;
                // A march whose arrivedAtTick is 0 or more is shown as at the walls; any negative
                // value is shown as still marching. arrive() always leaves the value non-negative.
                line(src, "  поход → " + m.targetName + ": " + m.troopCount + " легионеров"
                        + (m.arrivedAtTick >= 0 ? " (у стен)" : ""), ChatFormatting.RED);
            }
        }
        PatrolSim.LeaderRecord rec = PatrolSim.get(level)
                .peekLeader(PatrolSim.factionLeaderKey(WorldFaction.CAT_LON));
        // The Emperor line is printed only when a leader record exists for the CAT_LON faction
        // key. When it has no mobId, the line says the body will appear on the throne once that
        // area is loaded.
        if (rec != null) {
            line(src, "Император: " + rec.name + " · " + (rec.alive ? "жив" : "мёртв")
                    + " · навыки " + rec.stat
                    + (rec.mobId != null ? " · тело в мире" : " · тело появится на троне, когда он прогрузится"),
                    ChatFormatting.GRAY);
        }
        line(src, "команды: start · rise · strike · arrive · throne · kill · stop · reset · whisper [раздел]",
                ChatFormatting.DARK_GRAY);
        return 1;
    }
}
