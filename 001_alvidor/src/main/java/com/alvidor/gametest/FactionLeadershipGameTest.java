package com.alvidor.gametest;

import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FactionTransfer;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * При передаче лидерства фракция переходит к новому лидеру целиком: имя, цвет,
 * состав, отношения с фракциями и захваченные города.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class FactionLeadershipGameTest {

    private static final String PLATFORM = "gametest_platform";

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "faction", m_177042_ = 60)
    public static void leadershipCarriesTheWholeFaction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        CityOwnership own = CityOwnership.get(level);
        FactionManager fm = FactionManager.get(level);

        UUID oldLeader = UUID.randomUUID();
        UUID heir = UUID.randomUUID();
        UUID rank = UUID.randomUUID();
        // The game-time suffix gives each run its own city key, so keys left by earlier runs are
        // not reused.
        String cityKey = "city:GT_Leadership_" + level.m_46467_();

        try {
            // Фракция с составом, именем, цветом, запасом репутации и законным городом —
            // всем, что было бы жалко потерять.
            pf.invite(oldLeader, heir);
            pf.acceptInvite(oldLeader, heir);
            pf.invite(oldLeader, rank);
            pf.acceptInvite(oldLeader, rank);
            if (!pf.setCustomName(oldLeader, "Стенд")) {
                helper.m_177284_("имя фракции не задалось");
            }
            // The same value is compared in step 3; both places must change together.
            pf.setCustomColor(oldLeader, 0x33AA77);
            own.captureByPlayer(cityKey, oldLeader);
            // 25 is checked in step 5 against the heir; any nonzero value would show the transfer.
            fm.setPlayerReputation(oldLeader, FactionId.HOLY_NATION, 25);

            // Вождь уступает трон наследнику.
            if (!pf.transferLeadership(oldLeader, heir)) {
                helper.m_177284_("передача лидерства не прошла");
            }
            // Переносим на наследника всё, что в мире записано на прежнего лидера.
            FactionTransfer.rekeyWorld(level, oldLeader, heir);

            // 1. Наследник стал лидером.
            if (!pf.isLeader(heir)) {
                helper.m_177284_("наследник не стал лидером");
            }
            // 2. Бывший вождь — рядовой той же фракции, а не отрезанный ломоть.
            if (!heir.equals(pf.leaderOf(oldLeader))) {
                // The old leader must stay a member under the heir, not end up leading a faction
                // of one.
                helper.m_177284_("прежний лидер не стал рядовым этой же фракции");
            }
            if (!heir.equals(pf.leaderOf(rank))) {
                helper.m_177284_("рядовой участник потерял фракцию");
            }
            // 3. Имя и цвет фракции сохранились.
            if (!"Стенд".equals(pf.nameOf(heir))) {
                helper.m_177284_("фракция потеряла название: " + pf.nameOf(heir));
            }
            if (pf.colorOf(heir) != 0x33AA77) {
                helper.m_177284_("фракция потеряла цвет");
            }
            // 4. Город записан на нового лидера.
            CityOwnership.Holder holder = CityOwnership.holderOfKey(level, cityKey);
            if (holder == null || !heir.equals(holder.player())) {
                helper.m_177284_("город остался записан на прежнего лидера — управлять им не может никто");
            }
            // 5. Репутация у фракций перешла к новому лидеру.
            if (fm.getPlayerReputation(heir, FactionId.HOLY_NATION) != 25) {
                helper.m_177284_("отношения с фракциями не перешли к новому лидеру");
            }

            helper.m_177412_();
        } finally {
            // Only the city is released: ownership is world data and would keep the key claimed.
            own.release(cityKey);
        }
    }

    /** Окно уязвимости города переходит вместе с фракцией к новому лидеру. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "faction", m_177042_ = 60)
    public static void captureWindowFollowsTheFaction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        CityOwnership own = CityOwnership.get(level);
        UUID oldLeader = UUID.randomUUID();
        UUID heir = UUID.randomUUID();
        String cityKey = "city:GT_Window_" + level.m_46467_();
        try {
            pf.invite(oldLeader, heir);
            pf.acceptInvite(oldLeader, heir);
            // The window is opened for the old leader at the current time; the claim is checked at
            // that same time.
            own.openVulnerability(cityKey,
                    WorldFaction.PLAYER_HELD,
                    oldLeader, level.m_46467_());
            pf.transferLeadership(oldLeader, heir);
            // The window is keyed by player, so without the re-key only the old leader could
            // claim.
            FactionTransfer.rekeyWorld(level, oldLeader, heir);
            if (!own.mayClaim(cityKey,
                    WorldFaction.PLAYER_HELD,
                    heir, level.m_46467_(), 0)) {
                helper.m_177284_("новый лидер не может воткнуть знамя в городе, который сломала его фракция");
            }
            helper.m_177412_();
        } finally {
            own.closeVulnerability(cityKey);
        }
    }

    /**
     * Приглашение, выданное до смены лидера, переходит к новому лидеру и не
     * раскалывает фракцию.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "faction", m_177042_ = 60)
    public static void staleInviteDoesNotSplitTheFaction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID oldLeader = UUID.randomUUID(), heir = UUID.randomUUID(), guest = UUID.randomUUID();

        pf.invite(oldLeader, heir);
        pf.acceptInvite(oldLeader, heir);
        // The invite is left pending on purpose, so it exists during the transfer.
        pf.invite(oldLeader, guest); // гость ещё не ответил на приглашение

        // Смена трона случилась в эту секунду.
        pf.transferLeadership(oldLeader, heir);
        // Приглашение не исчезло — оно переехало к новому лидеру.
        if (!pf.invitesFor(guest).contains(heir)) {
            helper.m_177284_("приглашение не перевесилось на нового лидера — гость не сможет его принять");
        }
        // Гость принимает приглашение по старому адресу.
        pf.acceptInvite(oldLeader, guest);
        // Гость должен оказаться во фракции наследника, а не под бывшим лидером.
        if (heir.equals(pf.leaderOf(guest))) { helper.m_177412_(); return; }
        if (oldLeader.equals(pf.leaderOf(guest))) {
            helper.m_177284_("гость подчинился рядовому участнику — фракция разорвана на две ветки");
        }
        helper.m_177284_("гость не попал ни в одну фракцию");
    }
}
