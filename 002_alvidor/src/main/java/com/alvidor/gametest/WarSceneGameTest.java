/*
 * Game tests that drive the war-scene debug command as a creative fake player, then inspect
 * campaign, territory and squad data for the result. The intercept test expects one scene campaign
 * of six fighters heading for the player's beacon from more than 350 blocks away and a garrison of
 * three squads with eleven men. It also expects "next" to change the stage and "clear" to remove
 * the campaign and squads. The siege test repeats a siege scene for two factions, checking
 * catapults in the baggage train, the start distance from the town edge and whether stepping
 * reaches ASSAULT. Every command goes through run, which asserts a positive result and logs the
 * output.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.item.KenshiItems;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Stage;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверки военных сцен через команду {@code /kenshi debug war scene}:
 * перехват похода на маяк игрока и осада города.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarSceneGameTest {

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 200, m_177043_ = "war_scene")
    public static void warSceneIntercept(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = WarStands.ground(h);
        // A fresh random UUID per run keeps squads and beacon lookups tied to this player alone.
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "scene_test"));
        // Adding 0.5 to x and z centres the player on the block.
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        p.f_8941_.m_143473_(GameType.CREATIVE);

        // The 6 here is the fighter count asserted below through alive().
        run(h, p, "kenshi debug war scene intercept HOLY_NATION 6 400");

        CampaignData data = CampaignData.get(level);
        // Scene campaigns are recognised only by the origin name "сцена"; any other campaign in
        // the level is ignored.
        List<Campaign> enemy = data.all().stream()
                .filter(c -> "сцена".equals(c.origin.name())).toList();
        h.m_246336_(enemy.size() == 1, "поход на маяк не вышел: походов сцены "
                + enemy.size());
        Campaign e = enemy.get(0);

        // цель — его маяк, размер отряда задан
        h.m_246336_(e.alive() == 6 && p.m_20148_().equals(e.target.player()),
                "поход не тот: бойцов " + e.alive() + ", цель " + e.target);

        // поход идёт к маяку и вышел дальше 350 блоков от него
        h.m_246336_(e.stage() == Stage.MUSTER || e.stage() == Stage.MARCH,
                "поход не в пути: " + e.stage());
        // The beacon is looked up by the player's UUID, so it must belong to the same fake player
        // the scene was run for.
        BlockPos beacon = TerritoryData.get(level).beaconOf(p.m_20148_());
        h.m_246336_(beacon != null, "маяка нет");
        // Distance is horizontal only, using x and z: a campaign 300 blocks east and 200 north is
        // about 360 away and passes.
        h.m_246336_(Math.hypot(e.x - beacon.m_123341_(), e.z - beacon.m_123343_()) > 350,
                "поход вышел слишком близко");

        // гарнизон сцены: три отряда, одиннадцать бойцов
        List<Squad> squads = PlayerSquadData.get(level).getSquads(p.m_20148_());
        // Counts members across all of the player's squads, not per squad.
        int men = squads.stream().mapToInt(s -> s.getMembers().size()).sum();
        h.m_246336_(squads.size() == 3 && men == 11, "гарнизон не тот: отрядов "
                + squads.size() + ", бойцов " + men);

        // сцена обязана уметь сдвигать этап
        Stage was = e.stage();
        run(h, p, "kenshi debug war scene next");
        // Compared with the stage read just before, so any change passes, not a particular next
        // stage.
        h.m_246336_(e.stage() != was, "next не сдвинул этап");

        // The lambda reads data and e from the outer scope, so it checks the same campaign id in
        // the same store.
        h.m_177306_(5, () -> {
            run(h, p, "kenshi debug war scene clear");
            h.m_246336_(data.byId(e.id) == null, "clear не снял поход");
            h.m_246336_(PlayerSquadData.get(level).getSquads(p.m_20148_()).isEmpty(),
                    "clear не снял отряды сцены");
            // The clear checks cover only campaigns and squads, so the beacon at the position read
            // earlier is removed here directly.
            level.m_7471_(beacon, false);   // убрать маяк
            h.m_177412_();
        });
    }

    /**
     * Сцена осады для двух фракций: катапульты в обозе должны быть только у SECOND_EMPIRE,
     * колонна выходит недалеко от города и доходит до штурма, а
     * {@code /kenshi debug war scene clear} снимает поход.
     */
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 400, m_177043_ = "war_scene_siege")
    public static void warSceneSiege(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = WarStands.ground(h);
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "siege_test"));
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        p.f_8941_.m_143473_(GameType.CREATIVE);
        CampaignData data = CampaignData.get(level);

        // Both rounds share one level and player; the clear at the end of each round keeps
        // findFirst from picking the previous faction's campaign.
        for (String faction : new String[]{"SECOND_EMPIRE", "CANNIBALS"}) {
            // осада на 8 бойцов с целью capture
            run(h, p, "kenshi debug war scene siege " + faction + " 8 capture");

            Campaign c = data.all().stream()
                    .filter(x -> "сцена".equals(x.origin.name())).findFirst().orElse(null);
            h.m_246336_(c != null && c.alive() == 8, faction + ": поход на город не вышел");

            // катапульты в обозе только у SECOND_EMPIRE
            boolean machines = c.cargo.train().stream()
                    .anyMatch(st -> st.m_150930_(KenshiItems.CATAPULT.get()));
            // Catapults must be present for SECOND_EMPIRE and absent for CANNIBALS.
            h.m_246336_(machines == faction.equals("SECOND_EMPIRE"),
                    faction + ": машины в обозе не по доктрине");

            // колонна выходит в 100–180 блоках от края города
            double gap = Math.hypot(c.x - c.target.x(), c.z - c.target.z()) - c.target.radius();
            // Gap is the distance to the town centre minus its radius: 260 blocks from a centre
            // with radius 120 gives 140, inside the range.
            h.m_246336_(gap > 100 && gap < 180, faction + ": колонна вышла не у города: "
                    + Math.round(gap) + " блоков за краем");

            // и реально доходит до штурма, а не сидит в подходе
            List<Stage> seen = new ArrayList<>();
            // At most 14 steps, stopping early once the campaign is gone; each stage is recorded
            // before stepping, so the stage after the last step is not recorded.
            for (int i = 0; i < 14 && data.byId(c.id) != null; i++) {
                seen.add(c.stage());
                run(h, p, "kenshi debug war scene next");
            }
            // The stage sequence is logged whether or not the check below passes.
            AlviDor.LOGGER.warn("[war-сцена] {}: этапы {}", faction, seen);
            h.m_246336_(seen.contains(Stage.ASSAULT), faction + ": до штурма не дошли: " + seen);

            run(h, p, "kenshi debug war scene clear");
            h.m_246336_(data.all().stream()
                    .noneMatch(x -> "сцена".equals(x.origin.name())), faction + ": clear не снял поход");
        }
        // Reached once, after both factions.
        h.m_177412_();
    }

    /** Команда как её бы выполнил игрок с правами оператора; вывод команды собирается в лог. */
    private static void run(GameTestHelper h, ServerPlayer p, String cmd) {
        MinecraftServer server = h.m_177100_().m_7654_();
        StringBuilder said = new StringBuilder();
        // Collects every message the command sends into said, separated by " | ", for the log and
        // the failure text.
        CommandSource log = new CommandSource() {
            @Override public void m_213846_(Component c) {
                said.append(c.getString()).append(" | ");
            }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return false; }
        };
        // Built from the fake player's own command source with 4 and the collecting output, so the
        // scene commands act for this player.
        int r = server.m_129892_().m_230957_(
                p.m_20203_().m_81325_(4).m_165484_(log), cmd);
        AlviDor.LOGGER.warn("[war-сцена] /{} -> {}: {}", cmd, r, said);
        // Any result of zero or less fails the test and includes the collected output.
        h.m_246336_(r > 0, "команда не прошла: /" + cmd + " - " + said);
    }
}
