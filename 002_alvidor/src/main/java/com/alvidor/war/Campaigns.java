/*
 * Drives every war campaign once per server tick from the overworld. Meetings run on each tick and
 * NPC interception runs every 1200 ticks; then each stored campaign is stepped through the handler
 * for its stage, and the guard check runs last. A handler's result goes to advance, which logs the
 * transition, begins or ends the raid aftermath, posts the end event once, enters the new stage,
 * tells the owner and removes the campaign once it is CLOSED. An exception in one campaign goes to
 * fail, which moves that campaign to its kind's fallback stage so the others keep ticking. The
 * other public methods are hooks for deaths, logins, owner death, commands and queries, and they
 * work on the same CampaignData.
 */
package com.alvidor.war;

import com.alvidor.alife.agent.March;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.siege.SiegeCampFootprint;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.trade.Ambush;
import com.alvidor.war.siege.Aftermath;
import com.alvidor.war.siege.Garrison;
import com.alvidor.war.siege.Siege;
import com.alvidor.war.view.ProcessionView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

/** Фасад войны: тикер, переходы этапов, хуки. */
public final class Campaigns {

    /** Предел одного мерного шага: длинная отлучка (или рестарт) не «прыгает» за раз далеко. */
    private static final long MAX_CATCHUP = 24000L;  // 20 мин

    private Campaigns() {}

    // ======================================================================
    //  Тикер.
    // ======================================================================
    public static void tick(ServerLevel overworld) {
        // Campaign state is kept in this level's CampaignData; now is the tick value that all
        // timing below is measured against.
        CampaignData data = CampaignData.get(overworld);
        long now = overworld.m_46467_();

        // Встречи обрабатываются каждый тик.
        Meet.tick(overworld, data);

        // Interception runs at most once per 1200 ticks because npcInterceptAt holds the tick of
        // the last run. If it is 1000, the next run happens at now 2200 or later.
        if (now - data.npcInterceptAt >= 1200) {
            data.npcInterceptAt = now;
            Intercept.npcTick(overworld, data);
        }

        // When there are no campaigns, the loop and the dirty mark are both skipped, so an idle
        // tick changes no saved data.
        if (!data.all().isEmpty()) {
            // Копия списка: step может удалять походы.
            for (Campaign c : new ArrayList<>(data.all())) {
                // Each campaign is stepped inside its own try, so one broken handler cannot stop
                // the rest. Errors of the JVM itself, such as running out of memory, are rethrown;
                // any other Throwable goes to fail.
                try {
                    step(overworld, data, c, now);
                } catch (Throwable t) {
                    if (t instanceof VirtualMachineError vm) {
                        throw vm;   // OOM и прочее фундаментальное — не глотаем
                    }
                    fail(overworld, data, c, t);   // этап сломался — изолируем, продолжаем
                }
            }
            // Одна отметка изменений на все походы за тик.
            data.m_77762_();
        }

        // Runs on every tick, whether or not any campaign exists, and gets now for its own timing.
        WarGuard.maybeCheck(overworld, data, now);
    }

    /**
     * Takes one campaign forward by one tick: leftover cleanup, wipe check, elapsed time, then the
     * handler's decision and any transition.
     */
    private static void step(ServerLevel level, CampaignData data, Campaign c, long now) {
        // A campaign still listed while in CLOSED only has its camp released and is removed; no
        // handler runs for it.
        if (c.stage() == Stage.CLOSED) {       // закрыт ранее — доделать уборку
            releaseCamp(level, c);
            data.remove(c.id);
            return;
        }
        // A campaign with no live fighters goes to wiped, which closes it before any stage logic
        // runs.
        if (c.alive() == 0) {                  // полёг целиком
            wiped(level, data, c);
            return;
        }
        // Мерный шаг: сохранённый тик против сейчас, не больше MAX_CATCHUP.
        long dt = c.lastTick < 0 ? 0 : Math.max(0, Math.min(MAX_CATCHUP, now - c.lastTick));
        // lastTick is stored before the handler runs, so a handler that throws does not get the
        // same interval again on the next tick.
        c.lastTick = now;

        // The handler is chosen by campaign and stage; a null Step from tick means the campaign
        // stays in its stage.
        StageHandler h = Stages.of(c, c.stage());
        StageHandler.Step s = h.tick(level, c, now, dt);
        // Предел этапа: сначала timeout обработчика, иначе откат на запасной этап.
        if (s == null && c.timedOut(now)) {
            s = h.timeout(level, c, now);
            if (s == null) {
                s = new StageHandler.Step(c.stage().fallback(c.kind),
                        "вышел предел этапа");
            }
        }
        if (s != null) {
            advance(level, data, c, s.next(), s.why());
        }
    }

    /** Перейти на этап: журнал, вход этапа, завершение, уборка. */
    public static void advance(ServerLevel level, CampaignData data, Campaign c, Stage next, String why) {
        // The handler of the target stage is used: its limit sets the deadline given to
        // Campaign.advance, and its enter runs after the log entry.
        long now = level.m_46467_();
        StageHandler h = Stages.of(c, next);
        c.advance(next, why, now, h.limit(level, c));

        // The raid aftermath begins when a raid enters APPROACH.
        if (c.kind == Campaign.Kind.RAID && next == Stage.APPROACH) {
            Aftermath.begin(level, c);
        }
        // The ended flag makes the end bookkeeping run once per raid, whether the raid finishes
        // through OUTCOME, WITHDRAW or a wipe. captured is true only for a won raid whose intent
        // was CAPTURE.
        if (!c.ended && c.kind == Campaign.Kind.RAID
                && (next == Stage.OUTCOME || next == Stage.WITHDRAW)) {
            c.ended = true;
            Aftermath.end(level, c);
            boolean captured = c.won && c.intent == Campaign.Intent.CAPTURE;
            MinecraftForge.EVENT_BUS
                    .post(new CampaignEndedEvent(level, c, c.won, captured));
        }
        // The transition is logged before enter, so the journal already shows the new stage if
        // enter throws.
        WarLog.stage(c, why);
        h.enter(level, c, now);
        // Data is marked dirty here too because advance is also called from hooks and commands
        // outside tick.
        data.m_77762_();
        tell(level, c, next);
        // Reaching CLOSED removes the campaign at once; step handles any campaign that is still
        // listed in CLOSED.
        if (next == Stage.CLOSED) {
            releaseCamp(level, c);
            data.remove(c.id);
        }
    }

    /** Освободить стоянку похода; флаг — целью был игрок. */
    public static void releaseCamp(ServerLevel level, Campaign c) {
        // A campaign without a camp has nothing to release; the release is keyed by the camp's
        // centre.
        if (c.camp == null) {
            return;
        }
        SiegeCampFootprint.release(level, c.camp.center(), c.target.player() != null);
    }

    // ======================================================================
    //  Изоляция отказа этапа: один упавший обработчик не топит остальные.
    // ======================================================================
    private static void fail(ServerLevel level, CampaignData data, Campaign c, Throwable t) {
        // The failure is logged first, and then the campaign goes to its kind's fallback stage
        // through the normal advance path.
        WarLog.fail(c, t);
        Stage to = c.stage().fallback(c.kind);
        String why = "сбой: " + t.getClass().getSimpleName();
        try {
            advance(level, data, c, to, why);
        } catch (Throwable again) {
            if (again instanceof VirtualMachineError vm) {
                throw vm;
            }
            // Даже вход этапа упал — переводим этап напрямую с коротким
            // пределом, чтобы поход не висел вечно.
            c.advance(to, why + " (вход этапа тоже упал)", level.m_46467_(), 1200L);
            data.m_77762_();
        }
    }

    // ======================================================================
    //  Поход вырезан целиком.
    // ======================================================================
    private static void wiped(ServerLevel level, CampaignData data, Campaign c) {
        // The haul is lost before the squads and the camp are released.
        WarLog.note(c, "полёг целиком у " + c.target.name());
        if (c.haul != null) {
            Ambush.lose(level, c);  // груз потерян вместе с походом
        }
        releaseSquads(level, c);
        releaseCamp(level, c);
        // Unlike advance, this posts the end event only for raids that had reached APPROACH or a
        // later stage, the point where the aftermath begins.
        if (!c.ended && c.kind == Campaign.Kind.RAID
                && c.stage().ordinal() >= Stage.APPROACH.ordinal()) {
            c.ended = true;
            Aftermath.end(level, c);
            boolean captured = c.won && c.intent == Campaign.Intent.CAPTURE;
            MinecraftForge.EVENT_BUS
                    .post(new CampaignEndedEvent(level, c, c.won, captured));
        }
        ServerPlayer sp = ownerOnline(level, c);
        if (sp != null) {
            sp.m_5661_(Component.m_237110_("alvidor.war.wiped", c.target.name()), false);
        }
        // The stage is set straight to CLOSED with no deadline (Long.MAX_VALUE) and without
        // calling the handler's enter, and then the campaign is removed.
        c.advance(Stage.CLOSED, "вырезаны все", level.m_46467_(), Long.MAX_VALUE);
        data.remove(c.id);
    }

    /** Отпустить только те сквады, что ещё числятся за этим походом. */
    public static void releaseSquads(ServerLevel level, Campaign c) {
        // A campaign without an owner has no player squads to release.
        if (c.owner == null) {
            return;
        }
        PlayerSquadData psd = PlayerSquadData.get(level);
        for (UUID id : c.squads()) {
            Squad s = psd.findSquad(c.owner, id);
            // A squad is released only if it still points at this campaign, so a squad already
            // given to another campaign keeps that assignment.
            if (s != null && c.id.equals(s.campaign())) {
                s.campaign(null);
            }
        }
        // Squad data is marked dirty, and the owner is synced, even when no squad changed.
        psd.m_77762_();
        ServerPlayer sp = ownerOnline(level, c);
        if (sp != null) {
            SquadSyncHelper.syncToPlayer(sp);
        }
    }

    /** Перенять темп у похода, что уже числится за целью. */
    static void inheritPace(CampaignData data, Campaign c) {
        // Copies pace from the campaign the target currently records. Nothing changes if the
        // target records none or that id is no longer in data.
        if (c.target.campaign() == null) {
            return;
        }
        Campaign t = data.byId(c.target.campaign());
        if (t != null) {
            c.pace = t.pace;
        }
    }

    /** Боец пал: убрать из похода и из его сквада, сообщить хозяину. */
    public static void fallen(ServerLevel level, Campaign c, UUID fighter, String cause) {
        // Only a fighter still in the campaign counts, so a second report of the same death
        // returns here and fallen is not incremented twice.
        Fighter f = c.remove(fighter);
        if (f == null) {
            return;
        }
        c.fallen++;
        // Убрать павшего из родного сквада.
        if (c.owner != null && f.homeSquad != null) {
            PlayerSquadData psd = PlayerSquadData.get(level);
            Squad s = psd.findSquad(c.owner, f.homeSquad);
            // Squad data is marked dirty only when the fighter was really a member of that squad.
            if (s != null && s.getMembers().remove(f.id)) {
                psd.m_77762_();
            }
        }
        WarLog.note(c, "погиб " + f.name + " (" + cause + ")");
        EventJournal.write("war", f.name + " погиб в походе на "
                + c.target.name() + ": " + cause);
        ServerPlayer sp = ownerOnline(level, c);
        if (sp != null) {
            sp.m_5661_(Component.m_237110_("alvidor.war.fallen", f.name, c.target.name()), false);
        }
        // Campaign data is fetched from level because this hook is not given the data instance.
        CampaignData.get(level).m_77762_();
    }

    // ======================================================================
    //  Хозяин погиб: походы — в отход, караван — домой.
    // ======================================================================
    public static void ownerDied(MinecraftServer server, UUID owner) {
        ServerLevel level = server.m_129783_();
        CampaignData data = CampaignData.get(level);
        // Every campaign of the owner is flagged ownerGone, even one already going home. Only
        // campaigns not yet in WITHDRAW, HOMEWARD, SETTLE or CLOSED change stage: caravans go to
        // HOMEWARD and all other kinds to WITHDRAW.
        for (Campaign c : data.ofOwner(owner)) {
            c.ownerGone = true;
            Stage s = c.stage();
            if (s == Stage.WITHDRAW || s == Stage.HOMEWARD
                    || s == Stage.SETTLE || s == Stage.CLOSED) {
                continue;
            }
            advance(level, data, c, c.kind == Campaign.Kind.CARAVAN
                    ? Stage.HOMEWARD : Stage.WITHDRAW, "хозяин погиб");
        }
        data.m_77762_();
    }

    // ======================================================================
    //  Игрок: вошёл/вышел.
    // ======================================================================
    public static void onLogin(ServerPlayer sp) {
        // Login records the player's id together with the current tick in campaign data.
        CampaignData.get(sp.m_284548_())
                .noteLogin(sp.m_20148_(), sp.f_8924_.m_129783_().m_46467_());
    }

    public static void onLogout(ServerPlayer sp) {
        // Logout clears that record and drops the player's procession view state.
        CampaignData.get(sp.m_284548_()).noteLogout(sp.m_20148_());
        ProcessionView.forget(sp.m_20148_());
    }

    // ======================================================================
    //  Сводка состояния для чата.
    // ======================================================================
    public static List<String> status(ServerLevel level) {
        CampaignData data = CampaignData.get(level);
        long now = level.m_46467_();
        List<String> out = new ArrayList<>();
        out.add("§6[war]§r походов " + data.all().size()
                + ", походы НПС " + (WarConfig.npcCampaigns() ? "разрешены" : "остановлены рубильником"));
        for (Campaign c : data.all()) {
            // Times are shown in seconds at 20 ticks each. A deadline of Long.MAX_VALUE means no
            // limit, and an overdue deadline is shown as 0; a deadline 2400 ticks ahead shows as
            // 120 s.
            long in = (now - c.stageSince()) / 20;
            String left = c.stageDeadline() == Long.MAX_VALUE
                    ? "без предела" : "до предела " + Math.max(0L, (c.stageDeadline() - now) / 20) + " с";
            // The reason shown comes from the last journal entry, if there is one.
            Campaign.Entry last = c.journal().isEmpty() ? null : c.journal().get(c.journal().size() - 1);
            out.add(" " + WarLog.shortId(c) + " " + c.kind + " "
                    + (c.owner != null ? "игрок " + c.owner : c.faction) + " → " + c.target.name()
                    + " | §e" + c.stage() + "§r " + in + " с, " + left
                    + " | бойцов " + c.alive() + "/" + c.startCount + ", пало " + c.fallen
                    + " | обоз " + c.cargo.stacks() + " стопок | место "
                    + (int) c.x + " " + (int) c.z
                    + (c.ownerGone ? " | хозяин погиб" : "")
                    + (last != null ? " | причина: " + last.why() : ""));
        }
        // Lists the current guard findings and the total count of violations, followed by one line
        // for each finding.
        out.add(" сторож: " + (data.guardFindings.isEmpty()
                ? "нарушений нет" : "§cнарушений " + data.guardFindings.size() + "§r")
                + ", всего с запуска " + data.guardViolationsTotal);
        for (String s : data.guardFindings) {
            out.add("  §c" + s);
        }
        return out;
    }

    /** Идёт ли рейд (ещё до отхода) на цель в радиусе r от точки. */
    public static boolean contested(ServerLevel level, double x, double z, double r) {
        for (Campaign c : CampaignData.get(level).all()) {
            // Only raids before WITHDRAW count, so a retreating or finished raid does not contest
            // the area.
            if (c.kind != Campaign.Kind.RAID || c.stage().ordinal() >= Stage.WITHDRAW.ordinal()) {
                continue;
            }
            // Distance is flat in x and z. A target at (100, 0) and a point at (103, 4) are 5
            // apart, which is contested for any r of 5 or more.
            if (Math.hypot(c.target.x() - x, c.target.z() - z) <= r) {
                return true;
            }
        }
        return false;
    }

    /** Ушёл ли из города поднятый сбор. */
    public static boolean levyOut(ServerLevel level, String cityName) {
        for (Campaign c : CampaignData.get(level).all()) {
            // A city's levy counts as out while any campaign that has the levy flag and that
            // origin name is still in data.
            if (c.levy && c.origin.name().equals(cityName)) {
                return true;
            }
        }
        return false;
    }

    // ======================================================================
    //  Пропуск этапа командой.
    // ======================================================================
    public static Stage skip(ServerLevel level, Campaign c) {
        // Forces the stage to move now. The handler is ticked once with dt 0, then timeout is
        // tried even if the deadline has not passed, and then the fallback is used. The reason
        // gets a command suffix, and the stage after advance is returned.
        StageHandler h = Stages.of(c, c.stage());
        long now = level.m_46467_();
        StageHandler.Step s = h.tick(level, c, now, 0);
        if (s == null) {
            s = h.timeout(level, c, now);
        }
        if (s == null) {
            s = new StageHandler.Step(c.stage().fallback(c.kind), "вышел предел этапа");
        }
        advance(level, CampaignData.get(level), c, s.next(), s.why() + " (пропущено командой)");
        return c.stage();
    }

    /**
     * Снять армию со сцены: гарнизон и осада сворачиваются, стоянка
     * убирается сразу; поход НПС удаляется, поход игрока идёт домой
     * и сразу считается прибывшим.
     */
    public static void dismiss(ServerLevel level, Campaign c) {
        // Garrison, siege and camp footprint are wound up before the campaign is decided. An NPC
        // campaign is removed without advance, so no stage log, message or end event is written
        // for it.
        CampaignData data = CampaignData.get(level);
        Garrison.release(level, c);
        Siege.fold(level, c);
        if (c.camp != null) {
            SiegeCampFootprint.finishNow(level, c.camp.center());
        }
        if (c.owner == null) {
            data.remove(c.id);
            return;
        }
        // A player campaign already going home is not entered again. Every player campaign is then
        // placed at home by forceArrive.
        if (c.stage() != Stage.HOMEWARD && c.stage() != Stage.SETTLE) {
            advance(level, data, c, Stage.HOMEWARD, "сцена снята");
        }
        forceArrive(c);
    }

    /** Поставить поход сразу в точку назначения: домой на HOMEWARD и SETTLE, иначе к цели. */
    public static void forceArrive(Campaign c) {
        // Position and march are set to a zero-length straight march at the destination, and
        // forcedArrive records that the arrival was forced.
        boolean home = c.stage() == Stage.HOMEWARD || c.stage() == Stage.SETTLE;
        double tx = home ? c.origin.x() : c.target.x();
        double tz = home ? c.origin.z() : c.target.z();
        c.x = tx;
        c.z = tz;
        c.march = March.straight(tx, tz, tx, tz);
        c.forcedArrive = true;
    }

    /** Сообщить хозяину о значимых этапах похода. */
    private static void tell(ServerLevel level, Campaign c, Stage next) {
        // Караван в чат не сообщает.
        if (c.kind == Campaign.Kind.CARAVAN) {
            return;
        }
        // Игрок слышит только значимые этапы.
        String key = switch (next) {
            case MARCH -> "alvidor.war.stage.march";
            case APPROACH -> "alvidor.war.stage.approach";
            case ASSAULT -> "alvidor.war.stage.assault";
            case WITHDRAW -> "alvidor.war.stage.withdraw";
            default -> null;
        };
        if (key == null) {
            return;
        }
        ServerPlayer sp = ownerOnline(level, c);
        if (sp != null) {
            sp.m_5661_(Component.m_237110_(key, c.target.name()), false);
        }
    }

    static @Nullable ServerPlayer ownerOnline(ServerLevel level, Campaign c) {
        // Returns null when the campaign has no owner or when the owner's id resolves to no player
        // on the server.
        return c.owner == null ? null : level.m_7654_().m_6846_().m_11259_(c.owner);
    }
}
