package com.alvidor.war;

import com.alvidor.reserve.ReserveBook;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * Сторож согласованности походов. Сам ничего не двигает - только смотрит:
 * один боец в двух походах (или в походе и в резерве), исчезнувший отряд,
 * свёрнутый боец, стоящий телом в мире. Не чинит, но пишет в лог, чтобы
 * расхождение не жило тихо.
 *
 * Проверка дешёвая, гоняется раз в минуту.
 */
public final class WarGuard {

    /** 60с между проверками. */
    static final long PERIOD = 1_200L;

    private WarGuard() {}

    static void maybeCheck(ServerLevel level, CampaignData data, long now) {
        // Long.MIN_VALUE means never checked. It is tested first because now minus MIN_VALUE would
        // overflow.
        if (data.guardCheckedAt != Long.MIN_VALUE && now - data.guardCheckedAt < PERIOD) return;
        // check stamps guardCheckedAt from the level's own time, not from now.
        check(level);
    }

    /** Один проход. Находки - в лог и в {@code data.guardFindings}. */
    public static List<String> check(ServerLevel level) {
        CampaignData data = CampaignData.get(level);
        PlayerSquadData psd = PlayerSquadData.get(level);
        List<String> found = new ArrayList<>();

        Map<UUID, Campaign> seen = new HashMap<>();
        for (Campaign c : data.all()) {
            for (Fighter f : c.roster()) {
                // put returns the campaign that already had this id, so a fighter listed twice,
                // even within one campaign, is reported. seen keeps the last campaign for the
                // reserve pass below.
                Campaign other = seen.put(f.id, c);
                if (other != null) {
                    found.add("боец " + f.name + " (" + f.id + ") в двух походах: "
                            + WarLog.shortId(other) + " и " + WarLog.shortId(c));
                }
                // Свёрнутый боец не должен стоять телом в мире.
                if (!f.deployed() && Fold.inWorld(level.m_7654_(), f.id) != null) {
                    found.add("боец " + f.name + " (" + f.id + ") свёрнут в походе "
                            + WarLog.shortId(c) + " и стоит телом в мире");
                }
                // Только для походов игрока: сверяем с его отрядом.
                if (c.owner == null || f.homeSquad == null || c.ownerGone) continue;
                Squad s = psd.findSquad(c.owner, f.homeSquad);
                if (s == null) {
                    found.add("отряда бойца " + f.name + " (" + f.id + ") больше нет, поход " + WarLog.shortId(c));
                } else if (!s.getMembers().contains(f.id)) {
                    found.add("боец " + f.name + " (" + f.id + ") в походе " + WarLog.shortId(c)
                            + ", но не в списке отряда " + s.getName());
                } else if (c.kind != Campaign.Kind.SCOUT && !c.id.equals(s.campaign())) {
                    found.add("отряд " + s.getName() + " не помечен походом " + WarLog.shortId(c)
                            + ", а его боец " + f.name + " в нём");
                }
            }
        }

        // Отряд помечен походом, которого нет или который его не знает.
        for (Map.Entry<UUID, List<Squad>> e : psd.allSquads().entrySet()) {
            for (Squad s : e.getValue()) {
                if (!s.onCampaign()) continue;
                Campaign c = data.byId(s.campaign());
                if (c == null) {
                    found.add("отряд " + s.getName() + " игрока " + e.getKey()
                            + " помечен походом, которого нет");
                } else if (!c.squads().contains(s.getId())) {
                    found.add("отряд " + s.getName() + " помечен походом " + WarLog.shortId(c)
                            + ", который его не знает");
                }
            }
        }

        // Боец в резерве не должен быть ни в мире, ни в походе, ни в отряде.
        for (ReserveBook.Pool pool : ReserveBook.get(level).all().values()) {
            for (ReserveBook.Entry e : pool.entries) {
                UUID id = e.fighter.id;
                if (Fold.inWorld(level.m_7654_(), id) != null) {
                    found.add("боец " + e.fighter.name + " (" + id + ") в резерве и стоит телом в мире");
                }
                if (seen.containsKey(id)) {
                    found.add("боец " + e.fighter.name + " (" + id + ") в резерве и в походе "
                            + WarLog.shortId(seen.get(id)));
                }
                // Every squad of every player is scanned for each reserve entry, so the cost grows
                // as entries times squads.
                for (Map.Entry<UUID, List<Squad>> ps : psd.allSquads().entrySet()) {
                    for (Squad s : ps.getValue()) {
                        if (s.getMembers().contains(id)) {
                            found.add("боец " + e.fighter.name + " (" + id
                                    + ") в резерве и в списке отряда " + s.getName());
                        }
                    }
                }
            }
        }

        // Intel pruning rides on the same once-a-minute pass.
        data.pruneIntel();
        data.guardCheckedAt = level.m_46467_();
        // Findings replace those of the previous pass. Only the total accumulates.
        data.guardFindings.clear();
        data.guardFindings.addAll(found);
        data.guardViolationsTotal += found.size();
        for (String s : found) WarLog.guard(s);
        return found;
    }
}
