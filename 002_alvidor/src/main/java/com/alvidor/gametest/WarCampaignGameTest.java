/*
 * Runs server game tests for war campaigns, each built on a fresh stand from camp(): a random
 * owner with two three-fighter squads, a registered beacon and six bodies beside it. Each test
 * dispatches a campaign through Muster or Scout, drives it through a chain of steps on the helper,
 * and asserts against CampaignData, PlayerSquadData, TerritoryData and the live entities. Steps
 * pass campaigns to each other through one-element arrays, because lambdas may only capture
 * effectively final locals. Most tests end with guardClean and then cleanup, which clears the
 * campaigns, squads, bodies and beacon the stand registered.
 */
package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Cargo;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.Intel;
import com.alvidor.war.Meet;
import com.alvidor.war.Muster;
import com.alvidor.war.Scout;
import com.alvidor.war.Stage;
import com.alvidor.war.WarGuard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты военных походов: мобилизация, сохранение в пути, возвращение к маяку, гибель
 * хозяина, цели не в сети, разведка и перехват.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarCampaignGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Стенд: хозяин с двумя отрядами, маяк и шестеро бойцов. */
    private record Camp(UUID owner, BlockPos beacon, Squad squadA, Squad squadB, List<KenshiMobBase> bodies) {

        /**
         * Squad ids in A-then-B order; raid() and the intercept requests pass this list, so one
         * campaign musters both squads at once.
         */
        List<UUID> squadIds() {
            return List.of(squadA.getId(), squadB.getId());
        }

        /**
         * Entity UUIDs in spawn order, so index i lines up with bodies().get(i); warSettle relies
         * on this to map indices 0 to 2 to squad A and 3 to 5 to squad B. A new list is built on
         * each call.
         */
        List<UUID> ids() {
            List<UUID> out = new ArrayList<>();
            for (KenshiMobBase m : bodies) {
                out.add(m.m_20148_());
            }
            return out;
        }
    }

    /**
     * Мобилизация атомарна: отказ с негодным бойцом (в плену) не складывает никого и не оставляет
     * записи. После годного выхода все шестеро в записи и исчезли из мира, оба отряда помечены,
     * а повторный выход тех же отрядов отклоняется.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void warMusterAtomic(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        // Index 4 was spawned into squad B (indices 3 to 5), so the bad fighter sits outside the
        // first squad; imprisoning it must make the whole muster fail.
        KenshiMobBase bad = camp.bodies().get(4);
        // visible() fails while any of the six UUIDs still resolves to no entity, so nothing is
        // dispatched before the stand is loaded.
        h.m_177425_().m_177552_(() -> visible(h, camp)).m_177562_(() -> {
            bad.setImprisoned(true);
            // raid() with an empty train; the refusal must leave everything as before, which the
            // next checks verify body by body, in CampaignData and on both squad flags.
            Muster.Result refused = Muster.dispatch(level, camp.owner(), raid(camp, List.of()));
            h.m_277053_(refused.ok(), "поход вышел с негодным бойцом");
            h.m_246336_("alvidor.war.refuse.captive".equals(refused.reasonKey()),
                    "причина отказа не та: " + refused.reasonKey());
            for (KenshiMobBase m : camp.bodies()) {
                h.m_246336_(m.m_6084_() && !m.m_213877_(),
                        "при отказе тело ушло из мира");
            }
            h.m_246336_(CampaignData.get(level).ofOwner(camp.owner()).isEmpty(),
                    "при отказе осталась запись похода");
            h.m_277053_(camp.squadA().onCampaign() || camp.squadB().onCampaign(),
                    "при отказе отряд помечен походом");

            // Негодный боец освобождён: теперь поход выходит.
            bad.setImprisoned(false);
            // Same request as the refused one with only the prisoner flag changed, so success
            // shows the refusal came from that single fighter.
            Muster.Result ok = Muster.dispatch(level, camp.owner(), raid(camp, List.of()));
            h.m_246336_(ok.ok(), "годный поход не вышел: " + ok.reasonKey());
            // From here the fighters should exist only as folded records inside c.
            Campaign c = ok.campaign();

            // Both alive() and startCount must equal 6, the three plus three members of the two
            // squads; a partial muster would show a lower count.
            h.m_246336_(c.alive() == 6 && c.startCount == 6, "в записи не все бойцы: " + c.alive());
            // Fold.inWorld is asked once per UUID; a non-null answer would mean a fighter is both
            // in the record and in the world.
            for (UUID id : camp.ids()) {
                h.m_246336_(Fold.inWorld(level.m_7654_(), id) == null, "тело осталось в мире после свёртки");
            }
            h.m_246336_(camp.squadA().onCampaign() && camp.squadB().onCampaign(), "отряды не помечены походом");
            // Folding keeps squad membership: each squad still lists its three UUIDs, and no squad
            // is added or removed for the campaign.
            h.m_246336_(camp.squadA().getMembers().size() == 3 && camp.squadB().getMembers().size() == 3,
                    "состав отрядов изменился");
            h.m_246336_(PlayerSquadData.get(level).getSquads(camp.owner()).size() == 2,
                    "число отрядов изменилось");

            // Двойная мобилизация того же состава - отказом, иначе состав двоится.
            Muster.Result twice = Muster.dispatch(level, camp.owner(), raid(camp, List.of()));
            // The second dispatch reuses squads that already carry the campaign flag; the expected
            // reason key names that case.
            h.m_246336_("alvidor.war.refuse.squad_out".equals(twice.reasonKey()),
                    "отряд ушёл в два похода: " + twice.reasonKey());

            // guardClean runs before cleanup, so the guard sees the state the test produced rather
            // than the emptied one.
            guardClean(h, level);
            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Поход в дороге переживает сохранение: этап, место, остаток пути, состав, обоз и снимки
     * бойцов совпадают после записи в NBT и чтения обратно.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 300)
    public static void warMarchRestart(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        // One-element holder: the second step's lambda stores the dispatched campaign and the
        // third step reads it.
        Campaign[] box = new Campaign[1];
        // The cargo is 32 of one item, checked after reload only by the size of the train.
        h.m_177425_().m_177552_(() -> visible(h, camp))
                .m_177562_(() -> box[0] = sent(h, camp, List.of(new ItemStack(Items.f_42594_, 32)))).m_177544_(100)
                .m_177562_(() -> {
            Campaign c = box[0];
            // Runs after the chain's step given 100, which the message calls five seconds; by then
            // the campaign must be in MARCH with a route.
            h.m_246336_(c.stage() == Stage.MARCH, "через 5 с поход не в дороге: " + c.stage());
            h.m_246336_(c.march != null, "путь не построен");
            // Horizontal distance from the origin must exceed one block; for example x moved 3 and
            // z moved 4 gives 5, which passes.
            h.m_246336_(Math.hypot(c.x - c.origin.x(), c.z - c.origin.z()) > 1.0, "поход не сдвинулся с места");

            // Сохранить и прочесть заново, как с диска.
            CompoundTag saved = CampaignData.get(level).m_7176_(new CompoundTag());
            Campaign back = null;
            // Linear search by id; other campaigns present in the level's data are skipped, and if
            // none matches back stays null.
            for (Campaign x : CampaignData.load(saved).all()) {
                if (x.id.equals(c.id)) {
                    back = x;
                }
            }
            h.m_246336_(back != null, "поход не пережил сохранение");
            // Stage and deadline are compared exactly; the doubles below are compared within 1e-6,
            // so tiny differences after the round trip still pass.
            h.m_246336_(back.stage() == c.stage() && back.stageDeadline() == c.stageDeadline(),
                    "этап или предел не совпали");
            h.m_246336_(Math.abs(back.x - c.x) < 1.0e-6 && Math.abs(back.z - c.z) < 1.0e-6,
                    "место похода не совпало");
            h.m_246336_(back.march != null
                    && Math.abs(back.march.remaining() - c.march.remaining()) < 1.0e-6
                    && back.march.etaTicks() == c.march.etaTicks(),
                    "остаток пути или время прибытия не совпали");
            h.m_246336_(back.alive() == 6 && back.squads().equals(c.squads()), "состав не совпал");
            h.m_246336_(back.cargo.train().size() == c.cargo.train().size(), "обоз не совпал");
            // Walks the reloaded roster, so each reloaded fighter must exist in the live campaign
            // by id and carry an equal body snapshot.
            for (Fighter f : back.roster()) {
                h.m_246336_(c.fighter(f.id) != null && f.body().equals(c.fighter(f.id).body()),
                        "снимок бойца не совпал");
            }

            guardClean(h, level);
            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Поход дошёл до результата: бойцы встают у маяка в своих отрядах и под своим хозяином,
     * флаг похода снят с отрядов, обоз сдан в сундук у маяка.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 3000)
    public static void warSettle(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        // Two blocks east and two south of the beacon (+2, 0, +2); the cargo is expected there
        // after settling.
        BlockPos chest = camp.beacon().m_7918_(2, 0, 2);
        level.m_46597_(chest, Blocks.f_50087_.m_49966_());
        Campaign[] box = new Campaign[1];

        h.m_177425_().m_177552_(() -> visible(h, camp))
                .m_177562_(() -> box[0] = sent(h, camp, List.of(new ItemStack(Items.f_42594_, 32))))
                // Тест проверяет возвращение, а не путь - поэтому дорога пропускается явно.
                .m_177552_(() -> {
            Campaign c = box[0];
            // forceArrive is applied only while the campaign is in MARCH or HOMEWARD; the stages
            // at the target run normally, and the journal check below requires an ASSAULT entry.
            if (c.stage() == Stage.MARCH || c.stage() == Stage.HOMEWARD) {
                Campaigns.forceArrive(c);
            }
            // A finished campaign is no longer listed in CampaignData, so lookup by id returns
            // null; while it is still listed this check fails.
            h.m_246336_(CampaignData.get(level).byId(c.id) == null, "поход ещё идёт: " + c.stage());
            h.m_246336_(c.journal().stream().anyMatch(e -> e.stage() == Stage.ASSAULT), "поход не прошёл этапы у цели");

            // Walks bodies and ids by the same index; each UUID must resolve to a live
            // KenshiMobBase again.
            for (int i = 0; i < camp.bodies().size(); i++) {
                UUID id = camp.ids().get(i);
                h.m_246336_(level.m_8791_(id) instanceof KenshiMobBase, "боец не встал у маяка");
                KenshiMobBase m = (KenshiMobBase) level.m_8791_(id);
                // Первые трое из первого отряда, остальные из второго.
                Squad home = i < 3 ? camp.squadA() : camp.squadB();
                h.m_246336_(home.getMembers().contains(id), "боец не в своём отряде");
                h.m_246336_(m.getSquadId().map(home.getId()::equals).orElse(false), "у тела не тот отряд");
                h.m_246336_(m.getOwnerUUID().map(camp.owner()::equals).orElse(false), "у тела нет хозяина");
            }
            h.m_277053_(camp.squadA().onCampaign() || camp.squadB().onCampaign(), "флаг «в походе» не снят");
            h.m_246336_(PlayerSquadData.get(level).getSquads(camp.owner()).size() == 2, "число отрядов изменилось");

            // Sums the item over every slot, since the delivery may be split across stacks; 32
            // sent must give 32 found. If the block entity is not a Container the sum stays 0 and
            // the check fails.
            int stone = 0;
            if (level.m_7702_(chest) instanceof Container store) {
                for (int i = 0; i < store.m_6643_(); i++) {
                    if (store.m_8020_(i).m_150930_(Items.f_42594_)) stone += store.m_8020_(i).m_41613_();
                }
            }
            h.m_246336_(stone == 32, "обоз не сдан в сундук: " + stone);

            guardClean(h, level);
            level.m_46597_(chest, Blocks.f_50016_.m_49966_());
            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Хозяин погиб, пока поход в дороге: поход уходит в отход, бойцы встают у места маяка
     * ничейными и без отряда, а у погибшего отряды не появляются.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 600)
    public static void warOwnerDeath(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        Campaign[] box = new Campaign[1];

        h.m_177425_().m_177552_(() -> visible(h, camp)).m_177562_(() -> box[0] = sent(h, camp, List.of())).m_177544_(60)
                .m_177562_(() -> {
            Campaign c = box[0];
            // Отряды хозяина сняты, и поход узнаёт о его смерти.
            PlayerSquadData.get(level).getSquads(camp.owner()).clear();
            Campaigns.ownerDied(level.m_7654_(), camp.owner());
            h.m_246336_(c.ownerGone && c.stage() == Stage.WITHDRAW, "поход не пошёл в отход: " + c.stage());
        }).m_177552_(() -> {
            Campaign c = box[0];
            h.m_246336_(c.ownerGone, "хозяин ещё жив");
            // Only HOMEWARD is shortcut; WITHDRAW must end on its own first.
            if (c.stage() == Stage.HOMEWARD) {
                Campaigns.forceArrive(c);
            }
            h.m_246336_(CampaignData.get(level).byId(c.id) == null, "поход ещё идёт: " + c.stage());

            for (UUID id : camp.ids()) {
                h.m_246336_(level.m_8791_(id) instanceof KenshiMobBase, "боец не встал у места маяка");
                KenshiMobBase m = (KenshiMobBase) level.m_8791_(id);
                // Returned fighters must carry neither an owner nor a squad id.
                h.m_246336_(m.getOwnerUUID().isEmpty() && m.getSquadId().isEmpty(),
                        "боец погибшего хозяина остался на службе");
            }
            // Returning fighters must not recreate squads under the dead owner's UUID.
            h.m_246336_(PlayerSquadData.get(level).getSquads(camp.owner()).isEmpty(),
                    "у погибшего появились отряды");
            guardClean(h, level);

            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Checks that raids on a player's beacon are refused while that player counts as offline, both
     * for an NPC raid and for a player raid, and also for a login recorded at the current time,
     * while a login recorded 6000 earlier lets the NPC raid out. A raid already under way keeps
     * marching after the target logs out.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 300)
    public static void warOfflineOwner(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        // The victim holds territory but gets no noteLogin until below, so both first dispatches
        // are aimed at an offline target.
        UUID victim = UUID.randomUUID();
        // The victim's beacon lies 300 along x from the stand's beacon.
        BlockPos victimBeacon = camp.beacon().m_7918_(300, 0, 0);
        TerritoryData.get(level).activate(victim, victimBeacon);
        // The seventh argument names the victim as target owner; the last argument, null here, is
        // given a campaign id only by the intercept requests in this class.
        Campaign.Target city = new Campaign.Target("victim", "", victimBeacon.m_123341_(),
                victimBeacon.m_123342_(), victimBeacon.m_123343_(), 16, victim, null);
        CampaignData data = CampaignData.get(level);
        long now = level.m_46467_();
        KenshiMobBase raider = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(raider != null, "не удалось создать бойца фракции");
        BlockPos p = h.m_177449_(new BlockPos(6, 2, 6));
        raider.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
        level.m_7967_(raider);
        // One folded fighter, with null as Fold.fold's second argument; the same list is passed to
        // all three NPC dispatches.
        List<Fighter> army = List.of(Fold.fold(raider, null));
        Campaign.Origin from = new Campaign.Origin("npc", camp.beacon().m_123341_(), camp.beacon().m_123342_(),
                camp.beacon().m_123343_());

        Muster.Result off = npc(level, from, city, army);
        h.m_246336_("alvidor.war.refuse.target_offline".equals(off.reasonKey()),
                "НПС вышли на игрока не в сети: " + off.reasonKey());
        Muster.Result pvpOff = Muster.dispatch(level, camp.owner(),
                new Muster.Request(Campaign.Kind.RAID, camp.squadIds(), city,
                        Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, List.of()));
        h.m_246336_("alvidor.war.refuse.target_offline".equals(pvpOff.reasonKey()),
                "игрок вышел на игрока не в сети: " + pvpOff.reasonKey());

        // Login recorded at the current time: the NPC raid must still be refused with
        // target_offline.
        data.noteLogin(victim, now);
        Muster.Result fresh = npc(level, from, city, army);
        h.m_246336_("alvidor.war.refuse.target_offline".equals(fresh.reasonKey()),
                "НПС вышли на только что зашедшего: " + fresh.reasonKey());
        // Back-dating the login by 6000 makes the next NPC raid pass.
        data.noteLogin(victim, now - 6000L);

        Muster.Result on = npc(level, from, city, army);
        h.m_246336_(on.ok(), "НПС не вышли на игрока в сети: " + on.reasonKey());
        Campaign c = on.campaign();
        // Logout after the raid has left; the check given with 100L must find it still listed,
        // still in MARCH and with no HOMEWARD entry in its journal.
        data.noteLogout(victim);
        h.m_177306_(100L, () -> {
            h.m_246336_(data.byId(c.id) != null, "поход пропал после выхода хозяина цели");
            h.m_246336_(c.stage() == Stage.MARCH, "вышедший поход развернулся, когда хозяин вышел: " + c.stage());
            h.m_246336_(c.journal().stream().noneMatch(e -> e.stage() == Stage.HOMEWARD),
                    "поход повернул домой");
            // Removed by id, together with the victim's beacon, before the shared cleanup.
            data.all().removeIf(x -> x.id.equals(c.id));
            TerritoryData.get(level).deactivateAt(victimBeacon);
            cleanup(level, camp);
            h.m_177412_();
        });
    }

    /**
     * Разведка: к налёту фракции уходит лучший разведчик, не помечая отряд походом и не выходя
     * из него. Разведка к своему хозяину вместо похода и повторная к той же цели отклоняются.
     * Разведчик приносит точные сведения и возвращается в свой отряд.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 1600)
    public static void warScout(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        // Лучший разведчик - с наибольшей скрытностью и атлетикой.
        KenshiMobBase best = camp.bodies().get(1);
        best.setSkillLevel(KenshiSkill.STEALTH, 100);
        best.setSkillLevel(KenshiSkill.ATHLETICS, 100);
        CampaignData data = CampaignData.get(level);
        // The owner's login is back-dated 6000 so the Holy Nation raid on this owner's beacon is
        // not refused with target_offline.
        data.noteLogin(camp.owner(), level.m_46467_() - 6000L);

        // Raid origin 150 along x from the beacon.
        BlockPos from = camp.beacon().m_7918_(150, 0, 0);
        List<KenshiMobBase> raiders = new ArrayList<>();
        // Spawned without a faction or skills, unlike raiders(); only their folded records go into
        // the army.
        for (int i = 0; i < 4; i++) { // чужая армия, идущая к нашему маяку
            KenshiMobBase r = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(r != null, "не удалось создать бойца фракции");
            BlockPos p = h.m_177449_(new BlockPos(6, 2, 1 + i));
            r.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
            level.m_7967_(r);
            raiders.add(r);
        }
        Campaign[] enemy = new Campaign[1];
        Campaign[] scout = new Campaign[1];

        h.m_177425_().m_177552_(() -> visible(h, camp)).m_177562_(() -> {
            List<Fighter> army = new ArrayList<>();
            for (KenshiMobBase r : raiders) {
                army.add(Fold.fold(r, null));
            }
            Campaign.Target home = new Campaign.Target("маяк", "", camp.beacon().m_123341_(),
                    camp.beacon().m_123342_(), camp.beacon().m_123343_(), 8, camp.owner(), null);
            Muster.Result e = Muster.dispatchNpc(level, FactionId.HOLY_NATION, Campaign.Kind.RAID,
                    new Campaign.Origin("npc", from.m_123341_(), from.m_123342_(), from.m_123343_()), home,
                    Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, army, new Cargo());
            h.m_246336_(e.ok(), "поход фракции не вышел: " + e.reasonKey());
            enemy[0] = e.campaign();

            // The owner's own UUID is passed as the campaign id; the test expects this dispatch to
            // be refused.
            Muster.Result own = Scout.dispatch(level, camp.owner(), camp.owner());
            h.m_277053_(own.ok(), "разведчик ушёл к несуществующему походу");
            Muster.Result s = Scout.dispatch(level, camp.owner(), enemy[0].id);
            h.m_246336_(s.ok(), "разведчик не ушёл: " + s.reasonKey());
            scout[0] = s.campaign();

            // Scouting must take exactly one fighter, the boosted one; the squad keeps it as a
            // member and gets no campaign flag.
            h.m_246336_(scout[0].roster().size() == 1 && scout[0].roster().get(0).id.equals(best.m_20148_()),
                    "ушёл не лучший разведчик");
            h.m_277053_(camp.squadA().onCampaign(), "отряд разведчика помечен походом");
            h.m_246336_(camp.squadA().getMembers().contains(best.m_20148_()), "разведчик вычеркнут из отряда");

            // A second scout at the same campaign is refused with scout.already, even though other
            // fighters are free.
            Muster.Result twice = Scout.dispatch(level, camp.owner(), enemy[0].id);
            h.m_246336_("alvidor.war.scout.already".equals(twice.reasonKey()), "второй разведчик к той же цели: " + twice.reasonKey());

            guardClean(h, level);
        }).m_177552_(() -> {
            // Intel is looked up by owner and enemy campaign id; while it is null the message
            // shows the scout's stage.
            Intel intel = data.intel(camp.owner(), enemy[0].id);
            h.m_246336_(intel != null, "сведений ещё нет, разведчик на " + scout[0].stage());
            // The count must equal the four raiders folded into the enemy army exactly, and
            // siege() must be true for the Holy Nation.
            h.m_246336_(intel.count() == 4, "разведка не точная: " + intel.count());
            h.m_246336_(intel.siege(), "доктрина Святой Нации - осада");
        }).m_177552_(() -> {
            Campaign s = scout[0];
            // Only HOMEWARD is shortcut with forceArrive, as in the other return checks.
            if (s.stage() == Stage.HOMEWARD) {
                Campaigns.forceArrive(s);
            }
            h.m_246336_(data.byId(s.id) == null, "разведчик ещё не дома: " + s.stage());
            Entity entity = level.m_8791_(best.m_20148_());
            // The scout's body must be back in the world with squad A's id.
            h.m_246336_(entity instanceof KenshiMobBase m && m.getSquadId().map(camp.squadA().getId()::equals).orElse(false),
                    "разведчик не вернулся в свой отряд");
            guardClean(h, level);

            h.m_246336_(PlayerSquadData.get(level).getSquads(camp.owner()).size() == 2, "число отрядов изменилось");
            // The enemy raid is removed by id here, separately from cleanup, which filters
            // campaigns by their owner field.
            data.all().removeIf(x -> x.id.equals(enemy[0].id));
            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Перехват без тел: сильные перехватчики встречают слабый налёт фракции, налётчики сломлены,
     * наши идут домой почти без потерь, встреча закрыта, отряды на месте.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void warInterceptPaper(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        Camp camp = camp(h);
        for (KenshiMobBase m : camp.bodies()) {
            // All six fighters get every skill at 60 and a melee weapon, against raiders at 10, so
            // the intercept is expected to end with few losses.
            skills(m, 60);
        }
        CampaignData data = CampaignData.get(level);
        data.noteLogin(camp.owner(), level.m_46467_() - 6000L);

        // Four Holy Nation raiders at skill 10, spawned at relative x 6, z 1 to 4.
        List<KenshiMobBase> raiders = raiders(h, 4, 10);
        Campaign[] enemy = new Campaign[1];
        Campaign[] ours = new Campaign[1];
        h.m_177425_().m_177552_(() -> visible(h, camp)).m_177562_(() -> {
            // Налёт фракции на наш маяк.
            enemy[0] = npcRaid(h, camp, raiders, camp.beacon().m_7918_(220, 0, 0));

            // Несуществующий поход перехватывать не с чем.
            Muster.Result late = Muster.dispatch(level, camp.owner(),
                    new Muster.Request(Campaign.Kind.INTERCEPT, camp.squadIds(),
                            new Campaign.Target("x", "", 0, 0, 0, 0, null, UUID.randomUUID()),
                            Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, List.of()));
            // The target's last argument is a random UUID that no campaign has, so this intercept
            // must be refused.
            h.m_277053_(late.ok(), "перехват несуществующего похода вышел");

            // The intercept target takes the raid's position at dispatch, cast to int, and carries
            // the raid's id as its last argument.
            Muster.Result r = Muster.dispatch(level, camp.owner(),
                    new Muster.Request(Campaign.Kind.INTERCEPT, camp.squadIds(),
                            new Campaign.Target(enemy[0].target.name(), "", (int) enemy[0].x, 0,
                                    (int) enemy[0].z, 0, null, enemy[0].id),
                            Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, List.of()));
            h.m_246336_(r.ok(), "перехват не вышел: " + r.reasonKey());
            ours[0] = r.campaign();
        }).m_177552_(() -> {
            // The enemy journal must hold a MEET entry.
            h.m_246336_(enemy[0].journal().stream().anyMatch(e -> e.stage() == Stage.MEET),
                    "встречи ещё нет: " + ours[0].stage());
            // Broken raiders may be withdrawing, heading home or already gone from CampaignData;
            // any of the three passes.
            h.m_246336_(enemy[0].stage() == Stage.WITHDRAW
                            || enemy[0].stage() == Stage.HOMEWARD
                            || data.byId(enemy[0].id) == null,
                    "налётчики ещё не сломлены: " + enemy[0].stage());
            h.m_246336_(ours[0].stage() == Stage.HOMEWARD || ours[0].stage() == Stage.SETTLE,
                    "перехватчики не идут домой: " + ours[0].stage());
            // Passes when no clash is registered for our campaign or when our campaign has left
            // MEET.
            h.m_246336_(Meet.of(data, ours[0].id) == null || ours[0].stage() != Stage.MEET,
                    "встреча не закрыта");
            // At least four of six must be alive, so up to two losses are tolerated.
            h.m_246336_(ours[0].alive() >= 4, "сильные перехватчики полегли: " + ours[0].alive());
        }).m_177552_(() -> {
            Campaign c = ours[0];
            if (c.stage() == Stage.HOMEWARD) {
                Campaigns.forceArrive(c);
            }
            h.m_246336_(data.byId(c.id) == null, "перехватчики ещё не дома: " + c.stage());
            guardClean(h, level);

            h.m_246336_(PlayerSquadData.get(level).getSquads(camp.owner()).size() == 2,
                    "число отрядов изменилось");
            data.all().removeIf(x -> x.id.equals(enemy[0].id));
            cleanup(level, camp);
        }).m_177543_();
    }

    /**
     * Живой перехват: встреча встаёт телами, бой идёт по-настоящему, после него налётчики
     * сломлены, перехватчики идут домой, а тела встречи свёрнуты.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 6000)
    public static void warInterceptLive(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // testNearHold is paired with testNearRelease at the end of the final step.
        AiLodBudget.testNearHold();
        Camp camp = camp(h);
        for (KenshiMobBase m : camp.bodies()) {
            skills(m, 60);
        }
        CampaignData data = CampaignData.get(level);
        data.noteLogin(camp.owner(), level.m_46467_() - 6000L);

        List<KenshiMobBase> raiders = raiders(h, 4, 10);
        Campaign[] enemy = new Campaign[1];
        Campaign[] ours = new Campaign[1];
        // Latched flag: once a live clash is seen it stays true for later runs of that step, even
        // after the clash closes.
        boolean[] sawBodies = {false};

        h.m_177425_().m_177552_(() -> visible(h, camp)).m_177562_(() -> {
            // Оба похода ставятся рядом у стенда, и встреча открывается вручную.
            BlockPos mid = h.m_177449_(new BlockPos(4, 2, 4));
            enemy[0] = npcRaid(h, camp, raiders, camp.beacon().m_7918_(220, 0, 0));
            Muster.Result r = Muster.dispatch(level, camp.owner(),
                    new Muster.Request(Campaign.Kind.INTERCEPT, camp.squadIds(),
                            new Campaign.Target(enemy[0].target.name(), "", (int) enemy[0].x, 0,
                                    (int) enemy[0].z, 0, null, enemy[0].id),
                            Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, List.of()));
            h.m_246336_(r.ok(), "перехват не вышел: " + r.reasonKey());
            ours[0] = r.campaign();

            enemy[0].x = mid.m_123341_() + 2.0;
            enemy[0].z = mid.m_123343_();
            ours[0].x = mid.m_123341_() - 2.0;
            ours[0].z = mid.m_123343_();
            // testWatched is set before start and cleared at the start of the last step.
            Meet.testWatched = true;
            Meet.start(level, enemy[0], ours[0]);
        }).m_177544_(200).m_177562_(() -> {
            // Diagnostic only: with no clash it returns without logging, and nothing here is
            // asserted.
            Meet.Clash k = Meet.of(data, ours[0].id);
            if (k == null) return;
            // Диагностика боя в лог, не проверка.
            StringBuilder sb = new StringBuilder("[war-diag] живая встреча через 10 с:");
            // One line per body of both campaigns: name, faction, owner presence, down state,
            // current target and its distance, then goal class names.
            for (var m : java.util.stream.Stream.concat(enemy[0].bodies.values().stream(), ours[0].bodies.values().stream()).toList()) {
                var t = m.m_5448_();
                sb.append(String.format("%n  %s %s owner=%s down=%s target=%s d=%.1f goals=%s",
                        m.m_7755_().getString(), m.getFactionId(), m.getOwnerUUID().isPresent(),
                        m.isDown(), t == null ? "-" : t.m_7755_().getString(),
                        t == null ? -1f : t.m_20270_(m),
                        m.f_21345_.m_25386_().map(g -> g.m_26015_().getClass().getSimpleName()).toList()));
            }
            com.alvidor.AlviDor.LOGGER.warn(sb.toString());
        }).m_177552_(() -> {
            // k.live() marks a clash that stands as bodies; the flag must be set by now and our
            // campaign must have left MEET.
            Meet.Clash k = Meet.of(data, ours[0].id);
            if (k != null && k.live()) sawBodies[0] = true;
            h.m_246336_(sawBodies[0], "встреча не встала телами");
            h.m_246336_(ours[0].stage() != Stage.MEET, "бой ещё идёт");
        }).m_177562_(() -> {
            Meet.testWatched = false;
            // Only WITHDRAW or removal counts here, narrower than the paper test, which also
            // accepts HOMEWARD.
            h.m_246336_(enemy[0].stage() == Stage.WITHDRAW
                            || data.byId(enemy[0].id) == null,
                    "налётчики не сломлены: " + enemy[0].stage());
            h.m_246336_(ours[0].stage() == Stage.HOMEWARD,
                    "перехватчики не домой: " + ours[0].stage());
            // Each of our fighters must be folded back: no entity under its UUID and not deployed.
            for (Fighter f : ours[0].roster()) {
                h.m_246336_(level.m_8791_(f.id) == null && !f.deployed(), "тело встречи не свёрнуто");
            }
            // Enemy bodies are checked only while the raid is still listed.
            if (data.byId(enemy[0].id) != null) {
                for (Fighter f : enemy[0].roster()) {
                    h.m_246336_(level.m_8791_(f.id) == null, "тело налётчика осталось в мире");
                }
            }
            guardClean(h, level);

            // Both campaigns are removed by id and campaign(null) clears the flag on each of the
            // owner's squads before cleanup.
            data.all().removeIf(x -> x.id.equals(enemy[0].id) || x.id.equals(ours[0].id));
            PlayerSquadData.get(level).getSquads(camp.owner()).forEach(s -> s.campaign(null));
            cleanup(level, camp);
            AiLodBudget.testNearRelease();
        }).m_177543_();
    }

    /**
     * Sets every KenshiSkill to v and puts a melee weapon in the main hand, picked by
     * factionMeleeWeapon for DUST_BANDITS with a new Random seeded with 3 on each call.
     */
    private static void skills(KenshiMobBase m, int v) {
        for (KenshiSkill s : KenshiSkill.values()) {
            m.setSkillLevel(s, v);
        }
        m.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                com.alvidor.command.KenshiCommand.factionMeleeWeapon(
                        com.alvidor.factions.FactionId.DUST_BANDITS, new java.util.Random(3L)));
    }

    /**
     * Spawns n Holy Nation fighters in a column at relative x 6 and z from 1 to n; for n = 4 that
     * is z 1, 2, 3 and 4. The faction and skill level are set after each entity is added to the
     * level.
     */
    private static List<KenshiMobBase> raiders(GameTestHelper h, int n, int skill) {
        List<KenshiMobBase> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            KenshiMobBase r = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
            h.m_246336_(r != null, "не удалось создать бойца фракции");
            BlockPos p = h.m_177449_(new BlockPos(6, 2, 1 + i));
            r.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
            r.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(p),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, (net.minecraft.world.entity.SpawnGroupData) null, (CompoundTag) null);
            h.m_177100_().m_7967_(r);
            r.setFactionId(FactionId.HOLY_NATION);
            skills(r, skill);
            out.add(r);
        }
        return out;
    }

    /**
     * Folds the given raiders into an army and dispatches a Holy Nation raid with empty cargo from
     * from to the camp's beacon, target owner set to the camp owner; asserts success and returns
     * the campaign.
     */
    private static Campaign npcRaid(GameTestHelper h, Camp camp, List<KenshiMobBase> raiders, BlockPos from) {
        List<Fighter> army = new ArrayList<>();
        for (KenshiMobBase r : raiders) {
            army.add(Fold.fold(r, null));
        }
        Campaign.Target home = new Campaign.Target("маяк", "", camp.beacon().m_123341_(),
                camp.beacon().m_123342_(), camp.beacon().m_123343_(), 8, camp.owner(), null);
        Muster.Result e = Muster.dispatchNpc(h.m_177100_(), FactionId.HOLY_NATION, Campaign.Kind.RAID,
                new Campaign.Origin("npc", from.m_123341_(), from.m_123342_(), from.m_123343_()), home,
                Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, army, new Cargo());
        h.m_246336_(e.ok(), "поход фракции не вышел: " + e.reasonKey());
        return e.campaign();
    }

    /** Налёт Святой Нации на грабёж цели. */
    private static Muster.Result npc(ServerLevel level, Campaign.Origin from, Campaign.Target city,
                                     List<Fighter> army) {
        // Same faction, kind, intent and stance as npcRaid, but returns the result unasserted so
        // callers can check refusal keys.
        return Muster.dispatchNpc(level, FactionId.HOLY_NATION, Campaign.Kind.RAID,
                from, city, Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, army, new Cargo());
    }

    private static void visible(GameTestHelper h, Camp camp) {
        // Asserts that each camp UUID resolves to an entity; every sequence in this class starts
        // with it.
        for (UUID id : camp.ids()) {
            h.m_246336_(h.m_177100_().m_8791_(id) != null, "боец стенда ещё не прогрузился");
        }
    }

    private static Campaign sent(GameTestHelper h, Camp camp, List<ItemStack> train) {
        // Dispatches raid() with the given cargo and fails the test on refusal.
        Muster.Result r = Muster.dispatch(h.m_177100_(), camp.owner(), raid(camp, train));
        h.m_246336_(r.ok(), "поход не вышел: " + r.reasonKey());
        return r.campaign();
    }

    private static Muster.Request raid(Camp camp, List<ItemStack> train) {
        BlockPos b = camp.beacon();
        // Target named as the stand, 60 along x from the beacon, with both UUID slots null.
        return new Muster.Request(Campaign.Kind.RAID, camp.squadIds(),
                new Campaign.Target("стенд", "", b.m_123341_() + 60, b.m_123342_(), b.m_123343_(), 4, null, null),
                Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE, train);
    }

    /** Стенд: маяк, два отряда и шестеро бойцов хозяина на местах. */
    private static Camp camp(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // A random owner per stand, so data left under another test's owner does not match this
        // one.
        UUID owner = UUID.randomUUID();
        BlockPos beacon = h.m_177449_(new BlockPos(4, 2, 4));
        TerritoryData.get(level).activate(owner, beacon);

        PlayerSquadData psd = PlayerSquadData.get(level);
        Squad squadA = squad("war_a");
        Squad squadB = squad("war_b");
        // Both addSquad calls must return true.
        h.m_246336_(psd.addSquad(owner, squadA) && psd.addSquad(owner, squadB), "отряды не заведены");

        List<KenshiMobBase> bodies = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(m != null, "не удалось создать бойца");
            // i % 3 * 2 gives x 2, 4, 6 and i / 3 * 3 gives z 2 for i below 3 and 5 otherwise; for
            // example i = 4 lands at (4, 2, 5).
            BlockPos p = h.m_177449_(new BlockPos(2 + i % 3 * 2, 2, 2 + i / 3 * 3));
            m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0, 0);
            // Indices 0 to 2 join squad A and 3 to 5 squad B, the split that warSettle and
            // warMusterAtomic rely on.
            Squad s = i < 3 ? squadA : squadB;
            m.setOwnerUUID(owner);
            m.setSquadId(s.getId());
            m.setFactionId(FactionId.PLAYER);
            m.m_21530_();
            m.setSimEphemeral(false);
            level.m_7967_(m);
            // The UUID is added to the squad's member list after the entity is added to the level.
            s.getMembers().add(m.m_20148_());
            bodies.add(m);
        }
        return new Camp(owner, beacon, squadA, squadB, bodies);
    }

    private static Squad squad(String name) {
        // Random id per squad; both stand squads use the CITY category.
        Squad s = new Squad(UUID.randomUUID(), name);
        s.setCategory(Squad.Category.CITY);
        return s;
    }

    private static void guardClean(GameTestHelper h, ServerLevel level) {
        // WarGuard.check returns descriptions of problems; any entry fails the test and is printed
        // in the message.
        List<String> found = WarGuard.check(level);
        h.m_246336_(found.isEmpty(), "страж «одна правда о бойце»: " + found);
    }

    private static void cleanup(ServerLevel level, Camp camp) {
        CampaignData data = CampaignData.get(level);
        // Removes every campaign whose owner field equals the camp owner, then discards the bodies
        // still in the world with columnRemoval set first, clears the owner's squads and
        // deactivates the beacon. Fighters still folded inside a campaign have no entity and are
        // skipped by the loop.
        data.all().removeIf(c -> camp.owner().equals(c.owner));
        for (UUID id : camp.ids()) {
            Entity e = level.m_8791_(id);
            if (e instanceof KenshiMobBase m) {
                m.columnRemoval = true;
                m.m_146870_();
            }
        }
        PlayerSquadData.get(level).getSquads(camp.owner()).clear();
        TerritoryData.get(level).deactivateAt(camp.beacon());
    }
}
