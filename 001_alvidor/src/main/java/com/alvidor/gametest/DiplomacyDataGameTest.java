/*
 * Builds the diplomacy snapshot the way a client request does and checks the data the cards are
 * drawn from. Settlements must have names, resolvable factions and guard and patrol counts within
 * their maxima, and at least one town must be present. Factions must be unique, named and
 * crest-resolvable, must point to an existing capital when one is given, must keep relations
 * within -100..100, and must exclude the player-held faction. Each test gathers every problem into
 * one message before failing, so a single run lists all defects.
 */
package com.alvidor.gametest;

import com.alvidor.factions.FactionId;
import com.alvidor.network.DiplomacyDataPacket;
import com.alvidor.network.DiplomacyRequestPacket;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверяет, что снимок дипломатии содержит данные для карточек
 * поселений и фракций и что эти данные согласованы.
 */

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class DiplomacyDataGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Timeout of 400 ticks, although the whole check runs in one call.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void everyCardHasSomethingToShow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        // снимок собирается так же, как при запросе клиента
        DiplomacyDataPacket data = DiplomacyRequestPacket.gather(level, UUID.randomUUID());

        // Failing throws, so the loop below never runs on an empty list.
        if (data.settlements.isEmpty()) {
            helper.m_177284_("снимок дипломатии пуст — мир не отдал ни одного поселения");
        }

        // Problems accumulate here instead of failing at the first one, and the counts go into the
        // final message.
        StringBuilder bad = new StringBuilder();
        int villages = 0, towns = 0;
        for (DiplomacyDataPacket.SettlementDTO s : data.settlements) {
            if (s.town) towns++; else villages++;

            if (s.name == null || s.name.isBlank()) {
                bad.append("\n  поселение без имени: ").append(s.key);
            }
            // гербу нужна фракция, которую мир знает
            if (crestOf(s.factionName) == null) {
                // A null faction name also lands here, because crestOf turns it into null.
                bad.append("\n  неизвестная фракция у ").append(s.key)
                        .append(": ").append(s.factionName);
            }
            // гарнизон и патруль обязаны быть в своих границах
            if (s.guardMax < 0 || s.guard < 0 || s.guard > s.guardMax) {
                bad.append("\n  гарнизон вне границ у ").append(s.key)
                        .append(": ").append(s.guard).append('/').append(s.guardMax);
            }
            if (s.patrol < 0 || s.patrolMax < 0 || s.patrol > s.patrolMax) {
                bad.append("\n  патрули вне границ у ").append(s.key)
                        .append(": ").append(s.patrol).append('/').append(s.patrolMax);
            }
        }

        // без городов список фракций будет пуст
        if (towns == 0) {
            bad.append("\n  в снимке нет ни одного ГОРОДА — список фракций будет пуст");
        }

        if (!bad.isEmpty()) {
            helper.m_177284_("Данные, из которых рисуются карточки поселений, дырявые:"
                    + bad + "\n(городов " + towns + ", сёл " + villages + ")");
        }
        helper.m_177412_();
    }

    /**
     * Карточки фракций: имя, герб, столица и отношения должны быть
     * согласованы со снимком.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void factionCardsResolveCapitalAndCrest(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        DiplomacyDataPacket data = DiplomacyRequestPacket.gather(level, UUID.randomUUID());

        if (data.factions.isEmpty()) {
            helper.m_177284_("ни одной фракции в снимке — вкладка покажет «Загрузка...» навсегда");
        }

        // столица может и не задаваться, но если ключ указан — он обязан
        // указывать на поселение, которое есть
        Map<String, DiplomacyDataPacket.SettlementDTO> byKey = new HashMap<>();
        // Only key membership is used, so a later settlement with the same key simply replaces the
        // earlier one.
        for (DiplomacyDataPacket.SettlementDTO s : data.settlements) {
            byKey.put(s.key, s);
        }

        StringBuilder bad = new StringBuilder();
        Set<String> names = new HashSet<>();
        for (DiplomacyDataPacket.FactionDTO f : data.factions) {
            // add returns false for each repeat, so a name appearing three times is reported
            // twice.
            if (!names.add(f.factionName)) {
                bad.append("\n  фракция в списке дважды: ").append(f.factionName);
            }
            if (f.displayName == null || f.displayName.isBlank()) {
                bad.append("\n  фракция без имени: ").append(f.factionName);
            }
            if (crestOf(f.factionName) == null) {
                bad.append("\n  нет герба для фракции: ").append(f.factionName);
            }
            // Null and empty keys both count as no capital.
            if (f.capitalKey != null && !f.capitalKey.isEmpty()
                    && !byKey.containsKey(f.capitalKey)) {
                bad.append("\n  столица указывает в никуда: ").append(f.factionName)
                        .append(" -> ").append(f.capitalKey);
            }
            // The scale is inclusive, so -100 and 100 pass while -101 fails.
            if (f.relationToPlayer < -100 || f.relationToPlayer > 100) {
                bad.append("\n  отношение вне шкалы у ").append(f.factionName)
                        .append(": ").append(f.relationToPlayer);
            }
            for (DiplomacyDataPacket.FactionRelationDTO r : f.relations) {
                if (r.relation < -100 || r.relation > 100) {
                    bad.append("\n  отношение вне шкалы ").append(f.factionName)
                            .append('→').append(r.otherFactionName).append(": ").append(r.relation);
                }
            }
            // владение игрока не должно попадать в список наций
            if (WorldFaction.PLAYER_HELD.name().equals(f.factionName)) {
                bad.append("\n  владение игрока попало в список наций");
            }
        }

        if (!bad.isEmpty()) {
            helper.m_177284_("Карточки фракций опираются на дырявые данные:" + bad
                    + "\n(фракций " + data.factions.size()
                    + ", поселений " + data.settlements.size() + ")");
        }
        helper.m_177412_();
    }

    private static FactionId crestOf(String worldFactionName) {
        try {
            // Uppercasing with Locale.ROOT keeps case mapping independent of the server's locale,
            // so a lowercase name maps to the same constant everywhere.
            return WorldFaction.valueOf(worldFactionName.toUpperCase(Locale.ROOT)).toFactionId();
        } catch (IllegalArgumentException | NullPointerException e) {
            // valueOf throws IllegalArgumentException when no constant matches, and uppercasing a
            // null name throws NullPointerException; both cases report no crest.
            return null;
        }
    }
}
