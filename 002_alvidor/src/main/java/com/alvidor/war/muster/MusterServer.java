/*
 * Server side of the muster window. open() turns a target name and campaign kind into a checked
 * Campaign.Target, builds a MusterView of the player's squads and opens a MusterMenu that holds
 * the target. dispatch() later launches a campaign from that still-open menu, so the dispatch
 * packet never names a target. Each failed check ends in refuse(), which reports the reason as
 * feedback and into the muster screen. After a launch the cargo is cleared before the window
 * closes, so the close-time return finds nothing.
 */
package com.alvidor.war.muster;

import com.alvidor.AlviDor;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Intercept;
import com.alvidor.war.Muster;
import com.alvidor.war.Targets;
import com.alvidor.war.view.WarTab;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkHooks;

/**
 * Серверный контроллер окна сбора: открытие окна под проверенную цель
 * ({@link #open}) и отправка похода из него ({@link #dispatch}).
 */
public final class MusterServer {

    /**
     * Prefix for this window's translation keys, for example K + "kind" when the campaign kind is
     * unsupported.
     */
    private static final String K = "alvidor.war.muster.";

    private MusterServer() {
    }

    /** Имя цели плюс тип похода → проверки, цель и окно сбора. */
    public static void open(ServerPlayer sp, String targetName, Campaign.Kind kind) {
        // Only raids and intercepts can be mustered here. Any other kind is refused before world
        // data is read.
        if (kind != Campaign.Kind.RAID && kind != Campaign.Kind.INTERCEPT) {
            refuse(sp, Component.m_237115_(K + "kind"));
            return;
        }
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();

        // Without a beacon there is no origin for the distance, the target checks or the squad
        // radius, so nothing further is computed.
        BlockPos beacon = TerritoryData.get(level).beaconOf(owner);
        if (beacon == null) {
            refuse(sp, Component.m_237115_("alvidor.war.refuse.no_beacon"));
            return;
        }
        if (!PlayerFactionData.get(level).mayCommand(owner)) {
            refuse(sp, Component.m_237115_("alvidor.war.refuse.rank"));
            return;
        }

        // Raids look up a city by name first. Intercepts skip the lookup and leave city null.
        CitySites.City city = kind == Campaign.Kind.INTERCEPT ? null
                : Targets.city(level, targetName);
        // Перехват ищет поход по id; набег — город по имени, иначе маяк игрока по нику.
        Campaign.Target target;
        if (kind == Campaign.Kind.INTERCEPT) {
            target = interceptTarget(level, targetName);
        } else if (city != null) {
            target = Targets.ofCity(level, city);
        } else {
            // На собственный маяк поход не идёт.
            ServerPlayer other = targetName == null ? null
                    : level.m_7654_().m_6846_().m_11255_(targetName.trim());
            // A player found by the trimmed name becomes a beacon target unless it is the caller.
            // An unknown name, or the caller's own, leaves target null and leads to the no_target
            // refusal.
            target = other != null && !other.m_20148_().equals(owner)
                    ? Targets.ofBeacon(level, other.m_20148_(), other.m_7755_().getString()) : null;
        }
        if (target == null) {
            // A null name is passed as an empty argument so the message still formats.
            refuse(sp, Component.m_237110_(K + "no_target", targetName == null ? "" : targetName));
            return;
        }

        // Цель проверяется сразу, до набора отрядов.
        String bad = kind == Campaign.Kind.INTERCEPT
                ? Intercept.refusal(level, owner, beacon, target)
                : Targets.refusal(level, owner, beacon, Campaign.Intent.LOOT, target);
        // A non-null result is a refusal key that takes the target name. Raids are checked here
        // with the LOOT intent, before the player has picked squads or an intent.
        if (bad != null) {
            refuse(sp, Component.m_237110_(bad, target.name()));
            return;
        }

        // Ключ причины, по которой захват цели запрещён; пусто — захват возможен.
        String captureKey = kind == Campaign.Kind.INTERCEPT
                ? "alvidor.war.refuse.intercept_capture"
                : target.player() != null ? "alvidor.war.refuse.player_city"
                : city != null && !city.town() ? "alvidor.war.refuse.outpost" : "";

        // Only horizontal distance is used, rounded for display. A target 30 blocks off in x and
        // 40 in z shows as 50.
        double dx = target.x() - beacon.m_123341_();
        double dz = target.z() - beacon.m_123343_();

        // Набег на город фракции мира: её имя показывается на сборе.
        String war = "";
        // The owning faction's name is shown only for a raid on a city not held by a player, and
        // only when the faction maps to neither NONE nor PLAYER.
        if (kind == Campaign.Kind.RAID && city != null && target.player() == null) {
            WorldFaction wf = CityOwnership.currentFaction(level, city);
            FactionId fid = wf.toFactionId();
            if (fid != FactionId.NONE && fid != FactionId.PLAYER) {
                war = wf.displayName;
            }
        }

        MusterView view = new MusterView(kind, target.name(),
                (int) Math.round(Math.sqrt(dx * dx + dz * dz)),
                captureKey, war, rows(level, owner, beacon));

        // Лямбде нужна effectively final ссылка на цель.
        Campaign.Target found = target;
        // The server menu gets the checked target through the provider lambda. The client gets
        // only the view written into the open packet and builds its menu with MusterMenu's buffer
        // constructor, where target() is null.
        NetworkHooks.openScreen(sp,
                new SimpleMenuProvider((id, inv, p) -> new MusterMenu(id, inv, kind, found),
                        Component.m_237115_("alvidor.war.muster.title")),
                buf -> view.write(buf));
    }

    /**
     * Отправка похода из окна сбора: цель и багаж берутся из открытого меню,
     * отряды, намерение и стойка — из пакета.
     */
    public static void dispatch(ServerPlayer sp, List<UUID> squads, Campaign.Intent intent,
                                Campaign.Stance stance) {
        // Только из открытого, ещё не отправленного окна с целью.
        if (!(sp.f_36096_ instanceof MusterMenu menu) || menu.sent() || menu.target() == null) {
            // Refused when no muster menu is open, when it has already launched, or when it holds
            // no target.
            refuse(sp, Component.m_237115_(K + "no_window"));
            return;
        }
        ServerLevel level = sp.m_284548_();
        UUID owner = sp.m_20148_();
        // Campaign count before the attempt. If Muster.dispatch throws, a larger count afterwards
        // shows a campaign was created anyway.
        int before = CampaignData.get(level).ofOwner(owner).size();
        Muster.Result r;
        try {
            // The cargo is passed as copies, so the train itself keeps its items until launched()
            // clears it.
            r = Muster.dispatch(level, owner, new Muster.Request(menu.kind(), List.copyOf(squads),
                    menu.target(), intent, stance, menu.trainCopies()));
        } catch (RuntimeException e) {
            // Сбой не уходит дальше; если поход всё же создан, он считается отправленным.
            AlviDor.LOGGER.warn("[war] сбой при отправке похода из окна сбора", e);
            // A campaign created despite the exception is treated as launched with 0 fighters.
            // Otherwise the cargo stays in the menu and goes back to the player on close.
            if (CampaignData.get(level).ofOwner(owner).size() > before) {
                launched(sp, menu, 0);
            } else {
                refuse(sp, Component.m_237115_(K + "failed"));
            }
            return;
        }
        if (!r.ok()) {
            refuse(sp, Component.m_237110_(r.reasonKey(), r.args()));
            return;
        }

        launched(sp, menu, r.campaign().startCount);
    }

    /** Общий хвост отправки: груз отдан походу, окно закрыто, игроку — подтверждение. */
    private static void launched(ServerPlayer sp, MusterMenu menu, int fighters) {
        String name = menu.target().name();
        // Груз уже ушёл с походом — второй раз из меню не вернётся.
        menu.cargoSent();
        // Closing must come after cargoSent. The menu's close handler calls returnCargo, which
        // would otherwise give the items back while the campaign also holds them.
        sp.m_6915_();
        // A fighter count of 0, as on the recovered-failure path, selects the message without a
        // count.
        FeedbackPacket.reply(sp, fighters > 0
                ? Component.m_237110_(K + "sent", fighters, name)
                : Component.m_237110_(K + "sent_short", name), true);
    }

    private static void refuse(ServerPlayer sp, Component why) {
        Component red = why.m_6881_().m_130940_(ChatFormatting.RED);
        // The same red text goes out twice: as general feedback and as the muster screen's reply.
        FeedbackPacket.reply(sp, red);
        MusterReplyPacket.sendTo(sp, red);
    }

    /**
     * Строки списка отрядов со статусом каждого: первая причина негодности
     * ({@link Muster#unfit}, сложенный или отсутствующий отряд), число раненых и
     * голодных, средний боевой навык загруженных бойцов. Список обрезается до
     * {@link MusterView#maxSquads()}.
     */
    private static List<MusterView.SquadRow> rows(ServerLevel level, UUID owner, BlockPos beacon) {
        // The player's beacon radius, passed to Muster.unfit for each loaded member.
        int radius = Territories.beaconRadius(level, owner);
        List<MusterView.SquadRow> out = new ArrayList<>();
        for (Squad s : PlayerSquadData.get(level).getSquads(owner)) {
            // Stops at MusterView.maxSquads() rows, the same limit the client applies when
            // reading.
            if (out.size() >= MusterView.maxSquads()) {
                break;
            }
            boolean away = s.onCampaign();
            // A folded squad counts its stored entries, an unfolded one its member ids.
            int fighters = s.isFolded() ? s.getFoldedData().size() : s.getMembers().size();
            // Empty squads are skipped unless away on a campaign. Away squads are listed with zero
            // counts and skill -1.
            if (fighters == 0 && !away) {
                continue;
            }
            String unfitKey = "";
            String unfitArg = "";
            int wounded = 0;
            int hungry = 0;
            int skillSum = 0;
            int seen = 0;
            if (!away) {
                // Сложенный отряд к походу не годен.
                if (s.isFolded()) {
                    unfitKey = "alvidor.war.refuse.squad_folded";
                    unfitArg = s.getName();
                }
                for (UUID mid : s.getMembers()) {
                    KenshiMobBase m = SquadEnlist.loadedBody(level.m_7654_(), mid);
                    if (m == null || m.m_9236_() != level) {
                        // Only the first reason is kept. A folded squad stays reported as folded
                        // even if members are missing, and a member in another level counts as
                        // absent.
                        if (unfitKey.isEmpty()) {
                            unfitKey = "alvidor.war.refuse.absent";
                            unfitArg = s.getName();
                        }
                        continue;
                    }
                    String why = Muster.unfit(m, beacon, radius);
                    // Muster.unfit returns a reason key or null. The first unfit member's name
                    // becomes the message argument.
                    if (why != null && unfitKey.isEmpty()) {
                        unfitKey = why;
                        unfitArg = m.m_7755_().getString();
                    }
                    if (isWounded(m)) {
                        wounded++;
                    }
                    if (m.hunger.isHungry()) {
                        hungry++;
                    }
                    // Only loaded members in this level add to the wounded, hungry and skill
                    // figures.
                    skillSum += combatSkill(m);
                    seen++;
                }
            }
            // The skill is a rounded float average: members at 30 and 31 give 30.5, shown as 31.
            // With no loaded member it is -1.
            out.add(new MusterView.SquadRow(s.getId(), s.getName(), s.getCategory().name(),
                    fighters, wounded, hungry, seen == 0 ? -1 : Math.round(skillSum / (float) seen),
                    unfitKey, unfitArg, away));
        }
        return out;
    }

    /** Ранен: хоть одна часть тела ниже максимума больше чем на 0.5. */
    private static boolean isWounded(KenshiMobBase m) {
        var l = m.getLimbs();
        for (var t : LimbType.values()) {
            // The 0.5 margin ignores tiny shortfalls. With a maximum of 20, a limb at 19.6 is not
            // wounded, but at 19.4 it is.
            if (l.getHp(t) < l.getMaxHp(t) - 0.5f) {
                return true;
            }
        }
        return false;
    }

    /** Средний боевой навык: атака и защита в ближнем бою и стойкость. */
    private static int combatSkill(KenshiMobBase m) {
        int sum = EntitySkills.get(m, KenshiSkill.MELEE_ATTACK)
                + EntitySkills.get(m, KenshiSkill.MELEE_DEFENCE)
                + EntitySkills.get(m, KenshiSkill.TOUGHNESS);
        // Integer division truncates: 10, 10 and 12 sum to 32 and give 10.
        return sum / 3;
    }

    /** Цель перехвата — поход, найденный по id. */
    @Nullable
    private static Campaign.Target interceptTarget(ServerLevel level, String id) {
        UUID uuid;
        try {
            // A null, blank or malformed id fails parsing and returns null, which open() turns
            // into the no_target refusal.
            uuid = UUID.fromString(id == null ? "" : id.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        var t = CampaignData.get(level).byId(uuid);
        if (t == null) {
            return null;
        }
        // The name comes from WarTab.who, the position is the campaign's x and z truncated to
        // whole blocks, and the target carries the campaign id.
        return new Campaign.Target(WarTab.who(level, t), "", (int) t.x, 0, (int) t.z, 0,
                null, t.id);
    }
}
