package com.alvidor.mob.overmind;

import com.alvidor.city.CityPassBudget;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.FarmWorkGoal;
import com.alvidor.entity.ai.FurnaceWorkGoal;
import com.alvidor.entity.ai.MachineWorkGoal;
import com.alvidor.entity.ai.WorkbenchWorkGoal;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.citizen.PlaceScene;
import com.alvidor.mob.WorldSnapshot;
import com.alvidor.territory.Territories;
import com.alvidor.territory.TerritoryData;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * ГОРОДСКОЙ надмозг: раздаёт мирным жителям каждого города назначения
 * разом, по городу за проход, в пределах бюджета на тик.
 *
 * Что делает (только с жителями без отряда и без хозяина):
 *  - [день]: занятым у станков продлевает работу (WORK), остальным
 *    CityAssign раздаёт места на улицах: у лавки → SHOP, иначе → POST;
 *    кому места не хватило — домой (REST). Стоящих на месте разбивает
 *    на пары для сцен (PlaceScene).
 *  - [ночь]: всех домой (REST).
 *  - Опись мест города строится редко (PLACES_EVERY).
 */
public final class CityOvermind extends LevelOvermind<CityOvermind.Director> {

    private static final int KINDS = 2;

    /** Как часто (в тиках) город получает приказы заново. */
    private static final int CITY_EVERY = 200;

    /** Срок жизни назначения в тиках. */
    private static final long TTL = 600L;

    /** Базовый срок удержания места в тиках. */
    private static final long HOLD = 1200L;

    /** Строить опись мест раз в 60 секунд. */
    private static final long PLACES_EVERY = 20 * 60L;

    /** Бюджет времени на тик, мс. */
    private static final long BUDGET_MS = 2L;

    /** Верхняя граница мест на город. */
    private static final int MAX_PLACES = 128;

    /** Расстояние до точки торговли, в пределах которого место считается лавкой. */
    private static final double SHOP_NEAR = 10.0;

    /** Насколько близко к месту надо стоять, чтобы попасть в сцену. */
    private static final double ON_PLACE = 8.0;

    /** Радиус поиска пары для сцены. */
    private static final double SCENE_RADIUS = 14.0;

    public static final CityOvermind INSTANCE = new CityOvermind();

    /**
     * Keeps the ordering rule in one place: a town is considered only when CITY_EVERY has passed
     * since its last pass.
     */
    private CityOvermind() { super(40); }

    @Override public String name() { return "городской надмозг"; }

    @Override Director newState() { return new Director(); }

    @Override
    void run(ServerLevel level, Director d, WorldSnapshot s, long now) {
        d.cycle(level, s, now);
    }

    public String stats(ServerLevel level) {
        Director d = state(level);
        if (d == null) return "город: ещё не работал";
        // This is a whole-number percent rounded down, so 37 of 50 gives 74. With zero residents
        // it returns 0 rather than dividing by zero. Both counters cover only the towns passed in
        // the latest cycle.
        int share = d.bodies == 0 ? 0 : d.ordered * 100 / d.bodies;
        return "город: назначений " + d.orders + ", жителей под назначением "
                + d.ordered + "/" + d.bodies + " (" + share + "%)"
                + ", сцен " + d.scenes
                + ", поисков сняли " + d.saved
                + (d.failed ? ", СБОЙ" : "");
    }

    /** Один город этого такта: его жители и торговцы. */
    private static final class Town {
        final String key;
        final List<KenshiMobBase> people = new ArrayList<>();
        final List<KenshiMobBase> traders = new ArrayList<>();
        Town(String key) { this.key = key; }
    }

    /** Опись мест города: точки улиц вне чужой земли, помеченные как пост
     *  (0) или лавка (1). Строится редко (PLACES_EVERY). */
    private static final class Places {
        CityAssign.Place[] all;
        long builtAt;
    }

    static final class Director extends LevelOvermind.State {
        long orders;
        long saved;
        long scenes;
        int bodies;      // сколько жителей просмотрено за такт (знаменатель)
        int ordered;     // сколько из них получили назначение (числитель)
        final Map<String, Long> lastPass = new HashMap<>();
        /** Опись мест по городу. */
        final Map<String, Places> places = new HashMap<>();

        void cycle(ServerLevel level, WorldSnapshot s, long now) {
            Map<String, Town> towns = new HashMap<>();
            // These counters restart every cycle and then add up over every town pass made in it,
            // so stats show only the latest cycle.
            ordered = 0; bodies = 0;
            for (int i = 0; i < s.n; i++) {
                if (!(s.ref[i] instanceof KenshiMobBase m)) continue;
                if (s.squad[i] != 0 || m.getOwnerUUID().isPresent()) continue; // отряды и чужие свиты не трогаем
                BehaviorRole role = m.brain().role();
                if (role != BehaviorRole.CITIZEN && role != BehaviorRole.TRADER) continue;
                String home = m.brain().guardHome();
                // A resident with an empty home key belongs to no town and never gets an order.
                if (home.isEmpty()) continue;
                // Traders are grouped with their town but are never given orders here. They only
                // serve as candidates for nearestTrader.
                Town t = towns.computeIfAbsent(home, Town::new);
                (role == BehaviorRole.CITIZEN ? t.people : t.traders).add(m);
            }

            // Города, созревшие к проходу, обходятся под бюджет на тик.
            List<Town> due = new ArrayList<>();
            for (Town t : towns.values()) {
                if (t.people.isEmpty()) continue; // без жителей приказывать некого
                // A town with no earlier pass reads as tick 0, so it becomes due once now reaches
                // CITY_EVERY (200).
                if (now - lastPass.getOrDefault(t.key, 0L) < CITY_EVERY) continue;
                due.add(t);
            }
            // CityPassBudget orders and slices the due towns. It gets the same lastPass map that
            // the due check above reads.
            CityPassBudget.run(due, t -> t.key, lastPass, now, BUDGET_MS,
                    t -> pass(level, t, now));
            // Ключи исчезнувших городов чистим лениво.
            if (lastPass.size() > towns.size() + 32) lastPass.keySet().retainAll(towns.keySet());
            // Unlike lastPass, place inventories are pruned every cycle. A town that shows no
            // residents for one cycle loses its inventory and rebuilds it when it returns.
            places.keySet().retainAll(towns.keySet());
        }

        /** Опись мест города; пересобирается не чаще PLACES_EVERY. */
        private Places placesOf(ServerLevel level, Town t, CitySites.City c,
                                CityPlan plan, long now) {
            Places p = places.computeIfAbsent(t.key, k -> new Places());
            // An inventory that was never built (all == null) is always built, whatever builtAt
            // says.
            if (p.all != null && now - p.builtAt < PLACES_EVERY) return p;
            // builtAt is stamped before the build, so the rebuild interval counts from the start
            // of this call.
            p.builtAt = now;
            List<BlockPos> trade = com.alvidor.worldgen.city.CityIndex
                    .of(level, c).all(com.alvidor.worldgen.city.CityIndex.Kind.TRADE_POINT);
            TerritoryData territory = TerritoryData.get(level);
            Set<Long> cells = new HashSet<>();
            List<CityAssign.Place> out = new ArrayList<>();
            // The stride keeps the scan near 512 samples. For example, 2048 street samples give
            // step 4, and fewer than 1024 give step 1. The scan also stops at MAX_PLACES accepted
            // places.
            int step = Math.max(1, plan.streetSamples.size() / 512);
            for (int i = 0; i < plan.streetSamples.size()
                    && out.size() < MAX_PLACES; i += step) {
                int[] s = plan.streetSamples.get(i);
                // Одно место на клетку 5 блоков.
                if (!cells.add(BlockPos.m_121882_(s[0] / 5, 0, s[1] / 5))) continue;
                // Занятая земля не годится.
                if (territory.claimAt(s[0], s[1]) != null) continue;
                // A place is kind 1 (shop) when any trade point is within SHOP_NEAR (10) by the
                // two-coordinate distance. Otherwise it is kind 0 (post).
                int kind = 0;
                for (BlockPos tp : trade) {
                    if (Math.hypot(tp.m_123341_() - s[0], tp.m_123343_() - s[1])
                            <= SHOP_NEAR) { kind = 1; break; }
                }
                // The 0.5 offsets put the place at the centre of the sampled block.
                out.add(new CityAssign.Place(s[0] + 0.5, s[1] + 0.5, kind));
            }
            // Place indexes given to residents are positions in this array, so they refer to the
            // current build only.
            p.all = out.toArray(new CityAssign.Place[0]);
            return p;
        }

        /** Житель сейчас выполняет рабочую цель (станок, ферма, печь,
         *  верстак) — пост ему не ставим. */
        private static boolean busyWorking(KenshiMobBase m) {
            return m.f_21345_.m_25386_().anyMatch(g -> {
                Goal inner = g.m_26015_();
                return inner instanceof MachineWorkGoal
                        || inner instanceof FarmWorkGoal
                        || inner instanceof FurnaceWorkGoal
                        || inner instanceof WorkbenchWorkGoal;
            });
        }

        /** Житель свободен для назначения: жив, не в отключке, без цели,
         *  не встревожен, не в диалоге, не чинит и имеет дом. */
        private static boolean available(KenshiMobBase m) {
            return m.m_6084_() && !m.isDown()
                    && m.m_5448_() == null
                    && !m.isAlarmed()
                    && !m.isInDialog()
                    && !m.hasRepairTask()
                    && m.brain().guardPost() != 0;
        }

        /** Проход по одному городу — единица нарезки CityPassBudget. */
        private void pass(ServerLevel level, Town t, long now) {
            // Город находим по дому первого жителя, у которого есть пост.
            KenshiMobBase first = t.people.get(0);
            for (KenshiMobBase m : t.people) {
                if (m.brain().guardPost() != 0) { first = m; break; }
            }
            // Only that one resident is used to find the town. Every resident in this pass then
            // shares that town's plan and places.
            BlockPos anchor = BlockPos.m_122022_(first.brain().guardPost());
            CitySites.City c = Territories.cityAt(level, anchor.m_123341_(), anchor.m_123343_());
            // If no town is found, no resident of this group gets an order in this pass.
            if (c == null) return;

            // This is the time within a 24000-tick day. For example, 37000 gives 13000, which
            // already counts as night. 23500 is the last night tick.
            long day = level.m_46468_() % 24000L;
            boolean night = day >= 13000L && day <= 23500L;
            CityPlan plan = night ? null : CityPlan.of(c, level.m_7328_());
            Places places = night ? null : placesOf(level, t, c, plan, now);
            // At night neither the plan nor the inventory is built. The empty array still gives
            // solve a valid zero-length place list.
            CityAssign.Place[] all = night ? new CityAssign.Place[0] : places.all;

            // seen counts every resident, including unavailable ones. given counts only residents
            // who get an order, so the share in stats can stay below 100.
            int seen = 0, given = 0;
            // Свободные жители, которым раздаём места.
            List<KenshiMobBase> free = new ArrayList<>(t.people.size());
            for (KenshiMobBase m : t.people) {
                // This is drained for every resident before the availability check, so unavailable
                // residents still report it.
                saved += m.peace.drainSaved();
                seen++;
                // An unavailable resident gets no new order in this pass.
                if (!available(m)) continue;
                if (night) {
                    orderHome(m, "ночь", now);
                    given++;
                } else if (busyWorking(m)) {
                    // Работающему продлеваем работу, пост не ставим.
                    m.peace.assign(PeaceOrder.Kind.WORK, "наряд города", false, 0, 0, 0,
                            -1, 0, -1, now, TTL);
                    given++;
                } else {
                    // Only residents left in this list take part in place assignment and scenes.
                    free.add(m);
                }
            }
            bodies += seen;
            // Раздача мест свободным жителям разом.
            CityAssign.Citizen[] cit = new CityAssign.Citizen[free.size()];
            for (int i = 0; i < cit.length; i++) {
                KenshiMobBase m = free.get(i);
                CityAssign.Citizen ci = new CityAssign.Citizen();
                ci.id = m.m_19879_();
                ci.x = m.m_20185_();
                ci.z = m.m_20189_();
                // held is compared with the solved place below to decide whether the old hold time
                // is kept.
                ci.held = m.peace.heldPlace(now);
                cit[i] = ci;
            }
            // solve writes each citizen's place field. A negative value means no place was left
            // for that citizen.
            CityAssign.solve(cit, cit.length, all, all.length, 2);

            // cit and free share indexes, so cit[i] always describes free.get(i).
            for (int i = 0; i < cit.length; i++) {
                KenshiMobBase m = free.get(i);
                int place = cit[i].place;
                if (place < 0) {
                    orderHome(m, "свободных мест нет", now);
                    given++;
                    continue;
                }
                CityAssign.Place pl = all[place];
                boolean shop = pl.kind() == 1;
                // Удержанное место сохраняет прежний срок, новое держится
                // HOLD плюс сдвиг по id, чтобы сроки не истекали разом.
                long heldUntil = cit[i].held == place
                        ? m.peace.heldUntilOr(now)
                        : now + HOLD + (Math.abs(m.m_19879_() % HOLD));
                // A newly taken place is held for HOLD up to 2*HOLD-1 ticks. For example, id 1250
                // gives 1250 % 1200 = 50, so the hold lasts until now + 1250. Math.abs keeps
                // negative ids in the same range. The trader id is -1 when the town has no trader.
                m.peace.assign(shop ? PeaceOrder.Kind.SHOP : PeaceOrder.Kind.POST,
                        shop ? "ближе к лавке, там людей меньше" : "свободный пост на улице",
                        true, pl.x(), m.m_20186_(), pl.z(), place, heldUntil, nearestTrader(m, t.traders), now,
                        TTL);
                given++;
            }
            // orders keeps growing across cycles, while ordered is reset at the start of each
            // cycle.
            orders += given;
            ordered += given;

            // Scenes are staged only by day, and only among residents who went through place
            // assignment in this pass.
            if (!night) stageScenes(free, cit, all, now);
        }

        private void orderHome(KenshiMobBase m, String why, long now) {
            // available() guarantees guardPost is non-zero for every resident sent home. The
            // target is the centre of that block in x and z.
            BlockPos bed = BlockPos.m_122022_(m.brain().guardPost());
            m.peace.assign(PeaceOrder.Kind.REST, why, true,
                    bed.m_123341_() + 0.5, bed.m_123342_(), bed.m_123343_() + 0.5,
                    -1, 0, -1, now, TTL);
        }

        /** Id ближайшего живого торговца города; -1 — торговцев нет. */
        private static int nearestTrader(KenshiMobBase m, List<KenshiMobBase> traders) {
            int best = -1;
            // -1 is also returned when every trader fails the liveness check. On ties, the first
            // trader in list order wins.
            double bd = Double.MAX_VALUE;
            for (KenshiMobBase t : traders) {
                if (!t.m_6084_()) continue;
                double d = m.m_20280_(t);
                if (d < bd) { bd = d; best = t.m_19879_(); }
            }
            return best;
        }

        /** Сцены между парами жителей, уже стоящих на своих местах. */
        private void stageScenes(List<KenshiMobBase> free, CityAssign.Citizen[] cit,
                                 CityAssign.Place[] all, long now) {
            // Кандидаты: получили место, в полном режиме, готовы к сцене
            // и стоят не дальше ON_PLACE от места.
            CityAssign.Citizen[] ready = new CityAssign.Citizen[cit.length];
            // ready and mobs are filled in step, so a pair index returned by pairs points to the
            // same slot in both.
            KenshiMobBase[] mobs = new KenshiMobBase[cit.length];
            int n = 0;
            for (int i = 0; i < cit.length; i++) {
                KenshiMobBase m = free.get(i);
                // A resident is excluded when lodTier is not 0 or PlaceScene.ready refuses.
                if (cit[i].place < 0 || m.lodTier != 0 || !PlaceScene.ready(m, now)) continue;
                CityAssign.Place pl = all[cit[i].place];
                // Only residents within ON_PLACE (8) of their assigned place qualify. Those still
                // walking there wait for a later pass.
                if (Math.hypot(pl.x() - m.m_20185_(), pl.z() - m.m_20189_()) > ON_PLACE) continue;
                ready[n] = cit[i];
                mobs[n++] = m;
            }
            for (int[] pr : CityAssign.pairs(ready, n, all, SCENE_RADIUS,
                    Math.max(1, cit.length / 8))) {
                // scenes counts only the stagings that PlaceScene.stage reports as started.
                if (PlaceScene.stage(mobs[pr[0]], mobs[pr[1]], now)) scenes++;
            }
        }
    }
}
