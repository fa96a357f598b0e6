package com.alvidor.alife.econ;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.ToIntFunction;

/**
 * Дневной прогон производственных линий и питания жителей по складу города.
 */
public final class Production {
    /** Еды на жителя в день. */
    public static final double FOOD_PER_RESIDENT = 0.5;
    /** Наибольшее число дней за один вызов. */
    public static final int MAX_DAYS = 30;

    private Production() {
    }

    /** Производственная линия: рецепт («id|id|...» — альтернативы по порядку) и число работников. */
    public static final class Line {
        public final String recipe;
        public int workers;
        /** Накопленный труд, переносимый между днями. */
        public double carry;

        public Line(String recipe, int workers) {
            this.recipe = recipe;
            this.workers = Math.max(0, workers);
        }

        @Override
        public String toString() {
            return recipe + "×" + workers;
        }
    }

    /** Итоги прогона. */
    public static final class Report {
        public final Map<String, Integer> produced = new TreeMap<>();
        public final Map<String, Integer> consumed = new TreeMap<>();
        public final Set<String> starved = new TreeSet<>(); // рецепты, которым не хватило входа
        public double fed = 1.0; // доля накормленных жителей
        public int days;

        void add(Map<String, Integer> m, String k, int v) {
            if (v > 0) m.merge(k, v, Integer::sum);
        }
    }

    /**
     * Прогнать дни. Каждый день линии расходуют вход и выдают выход; в конце
     * дня жители едят.
     *
     * @param stock      склад (изменяется)
     * @param lines      производственные линии
     * @param residents  население
     * @param days       сколько дней прокрутить (не больше {@link #MAX_DAYS})
     * @param foodCarry  дробный остаток нормы еды с прошлого раза
     */
    public static Report run(Stockpile stock, List<Line> lines, int residents, int days,
                             double[] foodCarry) {
        return run(stock, lines, residents, 0, days, foodCarry, false);
    }

    /** С учётом квот: линия стоит, пока её выходы не ниже цели. */
    public static Report run(Stockpile stock, List<Line> lines, int residents, int guards,
                             int days, double[] foodCarry, boolean quotas) {
        return run(stock, lines, residents, days, foodCarry,
                quotas ? (item -> Quota.target(item, residents, guards)) : null);
    }

    /**
     * Прогон с целями запаса {@code target} (null — без ограничений).
     */
    public static Report run(Stockpile stock, List<Line> lines, int residents, int days,
                             double[] foodCarry, ToIntFunction<String> target) {
        Gate gate = target != null ? new Gate(target) : null;
        Report rep = new Report();
        // Days are clamped to 0..MAX_DAYS, and the report holds the clamped count.
        int n = Math.max(0, Math.min(MAX_DAYS, days));
        rep.days = n;
        long fedDays = 0;
        long needDays = 0;
        // Сколько линий за день ещё претендуют на каждый вход: запас делится между ними.
        for (int d = 0; d < n; d++) {
            // Rebuilt each day. A line counts for an input if any of its alternatives uses it,
            // even with zero workers. After a line runs its count drops, so later lines split what
            // is left among fewer. Example: 10 units, two lines: the first gets ceil(10/2)=5, the
            // second sees the remaining 5 alone.
            Map<String, Integer> consumers = new HashMap<>();
            for (Line line : lines) {
                for (String in : inputsOf(line)) consumers.merge(in, 1, Integer::sum);
            }
            for (Line line : lines) {
                runLine(stock, line, rep, gate, consumers);
                for (String in : inputsOf(line)) {
                    consumers.merge(in, -1, Integer::sum);
                }
            }
            if (residents > 0) {
                needDays += residents;
                fedDays += eat(stock, residents, foodCarry, rep);
            }
        }
        // Fed resident-days over needed resident-days; 1.0 when there are no residents or no days.
        rep.fed = needDays == 0 ? 1.0 : (double) fedDays / needDays;
        return rep;
    }

    /** Остановка линии по целям запаса. */
    private record Gate(ToIntFunction<String> target) {
        /** Рецепт стоит, если ни один его выход не ниже цели. */
        boolean stops(Recipe r, Stockpile s) {
            return !Quota.wanted(r, s::count, target);
        }
    }

    /** Все входы линии по всем её альтернативам. */
    private static Set<String> inputsOf(Line line) {
        Set<String> out = new HashSet<>();
        for (String alt : line.recipe.split("\\|")) {
            Recipe c = Recipe.of(alt);
            if (c != null) out.addAll(c.inputs.keySet());
        }
        return out;
    }

    /** Рецепт линии: первая из альтернатив (через {@code |}), на которую хватает входа, иначе первая подходящая. */
    private static void runLine(Stockpile stock, Line line, Report rep, Gate gate,
                                Map<String, Integer> consumers) {
        if (line.workers <= 0) return;
        Recipe r = null;
        for (String alt : line.recipe.split("\\|")) {
            Recipe c = Recipe.of(alt);
            if (c == null || c.labor <= 0) continue;
            // Альтернативы, остановленные по целям, не рассматриваются.
            if (gate != null && gate.stops(c, stock)) continue;
            // The first alternative not stopped by the gate is kept as a fallback even without
            // enough input; possible then limits it and marks it starved.
            if (r == null) r = c;
            boolean ok = true;
            for (Map.Entry<String, Integer> in : c.inputs.entrySet()) {
                if (stock.count(in.getKey()) < in.getValue()) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                r = c;
                break;
            }
        }
        if (r == null) return;
        if (gate != null && gate.stops(r, stock)) return;
        // Работник даёт единицу труда в день; дробный остаток копится.
        double work = line.carry + line.workers;
        // Example: labor 3, two workers, carry 0.5: work 2.5 gives no batch and carries 2.5; next
        // day 4.5 gives one batch and carries 1.5.
        int batches = (int) Math.floor(work / r.labor);
        if (batches <= 0) {
            line.carry = work;
            return;
        }
        // Каждой линии достаётся справедливая доля запаса входа.
        int possible = batches;
        for (Map.Entry<String, Integer> in : r.inputs.entrySet()) {
            // Rounding up means a last single unit is not locked away from every line.
            int share = Math.max(1, consumers.getOrDefault(in.getKey(), 1));
            int fair = (int) Math.ceil((double) stock.count(in.getKey()) / share);
            possible = Math.min(possible, fair / in.getValue());
        }
        if (possible < batches) rep.starved.add(r.id);
        if (possible <= 0) {
            // Without input the carried labor is capped at one batch, so idle days bank no
            // unlimited work.
            line.carry = Math.min(work, r.labor);
            return;
        }
        for (Map.Entry<String, Integer> in : r.inputs.entrySet()) {
            // The report records what take and add returned, not the requested amounts.
            rep.add(rep.consumed, in.getKey(), stock.take(in.getKey(), in.getValue() * possible));
        }
        for (Map.Entry<String, Integer> out : r.outputs.entrySet()) {
            rep.add(rep.produced, out.getKey(), stock.add(out.getKey(), out.getValue() * possible));
        }
        // Остаток труда за вычетом сделанных партий; при нехватке входа — не больше одной партии.
        line.carry = work - possible * r.labor;
        if (possible < batches) line.carry = Math.min(line.carry, r.labor);
    }

    /** Еда дня: {@link #FOOD_PER_RESIDENT} на жителя, дробная часть копится в {@code carry}.
     *  @return сколько жителей накормлено ({@code residents} при полной сытости) */
    private static int eat(Stockpile stock, int residents, double[] carry, Report rep) {
        // carry[0] holds the fractional ration between calls; an empty array keeps no fraction.
        // Example: 3 residents need 1.5: day one eats 1 and keeps 0.5, day two eats 2.
        double need = residents * FOOD_PER_RESIDENT + (carry.length > 0 ? carry[0] : 0);
        int whole = (int) Math.floor(need);
        if (carry.length > 0) carry[0] = need - whole;
        int missing = whole;
        // Foods are taken in Res.FOODS order until the whole need is met.
        for (String f : Res.FOODS) {
            if (missing <= 0) break;
            int got = stock.take(f, missing);
            rep.add(rep.consumed, f, got);
            missing -= got;
        }
        // When only a fraction is due today, everyone counts as fed.
        if (whole <= 0) return residents;
        // Example: whole 4 with 1 missing gives share 0.75, so 4 residents count as 3 fed.
        double share = 1.0 - (double) Math.max(0, missing) / whole;
        return (int) Math.round(residents * share);
    }
}
