package com.alvidor.mob.overmind;

import com.alvidor.city.CityPassBudget;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.mob.WorldSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * ГРУППОВОЙ надмозг – группы без отряда игрока и без хозяина.
 * Патрули выстраивает колонной (вожак, ведомые, ожидание отставших),
 * в лагерях раздаёт дежурства и отдых. Члены группы разделяют общую цель.
 * Группа определяется ключом патруля или, для лагерей, именем дома.
 */
public final class GroupOvermind extends LevelOvermind<GroupOvermind.Director> {

    /** Срок жизни приказа в тиках. */
    private static final long TTL = 50L;

    /** Длина смены дежурства в тиках. */
    private static final long WATCH_SHIFT = 600L;

    /** Бюджет времени на тик, мс. */
    private static final long BUDGET_MS = 2L;

    /** Сколько членов группы учитывается за проход. */
    private static final int MAX_MEMBERS = 48;

    /** Дальность, в пределах которой строится колонна за вожаком. */
    private static final double LEADER_RANGE = 80.0;

    /** Расстояние, с которого член колонны считается отставшим. */
    private static final double STRAGGLE = 24.0;

    /** Дальность, в пределах которой член группы подхватывает общую цель. */
    private static final double SHARE_FOE = 24.0;

    /** Префикс дома лагеря. */
    private static final String CAMP_PREFIX = "camp:";

    public static final GroupOvermind INSTANCE = new GroupOvermind();

    private GroupOvermind() { super(20); }

    @Override public String name() { return "надмозг групп"; }

    @Override Director newState() { return new Director(); }

    @Override
    void run(ServerLevel level, Director d, WorldSnapshot s, long now) {
        // Unlike the city pass, this one needs no level.
        d.cycle(s, now);
    }

    public String stats(ServerLevel level) {
        Director d = state(level);
        if (d == null) return "группы: ещё не работали";
        return "группы: " + d.groups + " (тел " + d.members
                + "), решений " + d.orders
                + ", поисков сняли " + d.saved
                + (d.failed ? ", СБОЙ" : "");
    }

    static final class Director extends LevelOvermind.State {
        long orders;
        long saved;
        /** Сколько групп и тел видно за такт. */
        int groups, members;
        /** Тик последнего прохода по группе. */
        final Map<Long, Long> lastPass = new HashMap<>();
        // Рабочие массивы для GroupPlan – на экземпляр, не статические.
        final int[] id = new int[MAX_MEMBERS], leader = new int[MAX_MEMBERS], pred = new int[MAX_MEMBERS];
        final double[] x = new double[MAX_MEMBERS], z = new double[MAX_MEMBERS];
        final KenshiMobBase[] ref = new KenshiMobBase[MAX_MEMBERS];

        void cycle(WorldSnapshot s, long now) {
            Map<Long, List<KenshiMobBase>> found = new HashMap<>();
            for (int i = 0; i < s.n; i++) {
                if (!(s.ref[i] instanceof KenshiMobBase m)) continue;
                // Only full-detail mobs (lodTier 0) are grouped here.
                if (s.squad[i] != 0 || m.lodTier != 0 || m.getOwnerUUID().isPresent()) continue;
                long key = keyOf(m, s.group[i]);
                // Key 0 means neither a patrol nor a camp home, and such mobs are left alone.
                if (key != 0) found.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
            }
            List<Map.Entry<Long, List<KenshiMobBase>>> due = new ArrayList<>(found.entrySet());
            // groups counts every group found this cycle, including ones the budget does not
            // reach. members counts only bodies actually passed.
            groups = due.size();
            members = 0;
            CityPassBudget.run(due, Map.Entry::getKey, lastPass, now, BUDGET_MS,
                    e -> pass(e.getKey(), e.getValue(), now));
            // Stale keys are pruned only once lastPass outgrows the live groups by more than 32.
            if (lastPass.size() > found.size() + 32) lastPass.keySet().retainAll(found.keySet());
        }

        /** Ключ группы: ключ патруля со снятым битом 62, либо для лагеря –
         *  бит 62 плюс хеш имени дома; 0 – не группа. */
        private static long keyOf(KenshiMobBase m, long patrolGroup) {
            // Bit 62 is reserved for camp keys, so clearing it keeps patrol keys apart from camp
            // keys. A patrol key of exactly 1L << 62 becomes 0 and is dropped.
            if (patrolGroup != 0) return patrolGroup & ~(1L << 62);
            String home = m.brain().guardHome();
            // For example, a home hash of -1 gives 0x4000_0000_FFFF_FFFF. Two camps whose names
            // share a hash merge into one group.
            return home.startsWith(CAMP_PREFIX)
                    ? 0x4000_0000_0000_0000L | (home.hashCode() & 0xFFFF_FFFFL)
                    : 0;
        }

        /** Один проход по группе. */
        private void pass(long key, List<KenshiMobBase> group, long now) {
            // Sorting by the value later stored in id[] keeps member order stable between passes.
            // This way watch rotation and column places don't shuffle when the snapshot order
            // changes.
            group.sort(Comparator.comparingInt(Entity::m_19879_));
            int n = 0;
            for (KenshiMobBase m : group) {
                saved += m.peace.drainSaved();
                // Упавших и тех, кто в диалоге, не трогаем.
                if (m.isDown() || m.isInDialog() || n >= MAX_MEMBERS) continue;
                ref[n] = m; id[n] = m.m_19879_();
                x[n] = m.m_20185_(); z[n] = m.m_20189_(); n++;
            }
            members += n;
            // The shared arrays are left untouched when no member qualified.
            if (n == 0) return;

            // Camp detection relies on bit 62, which only keyOf sets for camp homes.
            boolean camp = (key & 0x4000_0000_0000_0000L) != 0;
            LivingEntity foe = sharedFoe(n);
            // Watch shifts change every WATCH_SHIFT ticks: now 1800 gives epoch 3, and 2400 gives
            // 4.
            long epoch = now / WATCH_SHIFT;

            // leader and pred are filled only for marches. The camp branch never reads them, so
            // values left from an earlier group do no harm.
            if (!camp) GroupPlan.column(id, x, z, n, LEADER_RANGE, leader, pred);
            for (int i = 0; i < n; i++) {
                KenshiMobBase m = ref[i];
                // Общая цель – тем, у кого своей нет.
                if (foe != null && m.m_5448_() == null && sharesFoe(m, foe)) m.m_6710_(foe);
                boolean watch = GroupPlan.onWatch(i, n, epoch);
                if (camp) {
                    m.peace.group(watch ? PeaceOrder.Kind.WATCH : PeaceOrder.Kind.CAMP_REST,
                            watch ? "смена дежурства" : "отдых, дежурят другие",
                            -1, -1, watch, false, now, TTL);
                } else {
                    // Вожак ждёт, если колонна отстала.
                    boolean lead = leader[i] == i;
                    boolean halt = lead && GroupPlan.straggling(i, leader, x, z, n, STRAGGLE);
                    m.peace.group(PeaceOrder.Kind.MARCH,
                            watch ? "дозорный колонны"
                                    : lead ? "ведёт колонну" : "идёт в колонне",
                            id[leader[i]], pred[i] < 0 ? -1 : id[pred[i]], watch, halt, now, TTL);
                }
                orders++;
            }
            // The array is cleared so this director does not keep mob references between passes.
            Arrays.fill(ref, null);
        }

        /** Первая живая цель среди членов группы. */
        private LivingEntity sharedFoe(int n) {
            for (int i = 0; i < n; i++) {
                // Members are checked in id order, so the lowest-id member with a valid target
                // decides the group's foe.
                LivingEntity t = ref[i].m_5448_();
                if (t != null && t.m_6084_()) return t;
            }
            return null;
        }

        /** Общую цель берут все, кроме странников и торговцев, если могут
         *  атаковать её и она рядом. */
        private static boolean sharesFoe(KenshiMobBase m, LivingEntity foe) {
            BehaviorRole r = m.brain().role();
            // The distance is compared with SHARE_FOE squared, 576, which makes the reach 24
            // blocks.
            return r != BehaviorRole.WANDERER && r != BehaviorRole.TRADER
                    && m.m_6779_(foe) && m.m_20280_(foe) <= SHARE_FOE * SHARE_FOE;
        }
    }
}
