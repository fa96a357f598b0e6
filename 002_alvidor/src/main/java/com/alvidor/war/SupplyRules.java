package com.alvidor.war;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * The quartermaster's rules: read a company, read the wagon train, hand out the shares.
 *
 * <p>Works on plain data with no game types, so every decision can be tested
 * directly. The plan goes duty by duty: weapons to the best wielders, armour to
 * the fighters it fits and improves, ammunition to those who load its calibre,
 * field medicine to the best medics, and food shared out evenly.
 */
public final class SupplyRules {

    private SupplyRules() {}

    /** How the plan treats an item. */
    public enum Kind { MEDKIT, SPLINT, AMMO, FOOD, WEAPON, ARMOR, KEEP }

    public enum Target { POCKET, SLOT }

    /** Skill and slot names the plan reads. */
    public static final String MEDICINE = "FIELD_MEDIC";
    /**
     * The plan looks skills and slots up by these strings, so they must equal the keys the caller
     * puts in Fighter.skills and slots.
     */
    public static final String CROSSBOWS = "CROSSBOWS";
    public static final String MAINHAND = "MAINHAND";

    /**
     * One kind of train item.
     *
     * @param caliber WEAPON: the ammo the weapon loads. AMMO: its calibre.
     * @param skill   WEAPON: the skill that wields it.
     * @param quality WEAPON: weapon quality. ARMOR: armour value.
     * @param bodies  ARMOR: body-family ids the piece fits; empty = any body.
     */
    public record Item(Kind kind, String key, int count, int maxStack, String caliber, String skill, String slot,
                       int quality, Set<String> bodies) {
        /**
         * A stack limit below 1 is raised to 1. With 0, Pockets.place would use up empty slots
         * without placing anything.
         */
        public Item { bodies = bodies == null ? Set.of() : Set.copyOf(bodies); maxStack = Math.max(1, maxStack); }
        public static Item keep(String key, int count, int maxStack) {
            return new Item(Kind.KEEP, key, count, maxStack, null, null, null, 0, null);
        }
        public static Item medkit(String key, int count) {
            return new Item(Kind.MEDKIT, key, count, 1, null, null, null, 0, null);
        }
        public static Item splint(String key, int count) {
            return new Item(Kind.SPLINT, key, count, 1, null, null, null, 0, null);
        }
        public static Item ammo(String key, int count, int maxStack, String caliber) {
            return new Item(Kind.AMMO, key, count, maxStack, caliber, null, null, 0, null);
        }
        public static Item food(String key, int count, int maxStack) {
            return new Item(Kind.FOOD, key, count, maxStack, null, null, null, 0, null);
        }
        public static Item weapon(String key, String skill, int quality, String firesCaliber) {
            return new Item(Kind.WEAPON, key, 1, 1, firesCaliber, skill, MAINHAND, quality, null);
        }
        public static Item armor(String key, String slot, int quality, Set<String> bodies) {
            return new Item(Kind.ARMOR, key, 1, 1, null, null, slot, quality, bodies);
        }
    }

    /** What a fighter has in one slot; {@code fixed} gear is never replaced. */
    public record Gear(String key, int maxStack, String skill, int quality, boolean fixed) {
        /**
         * The short form has a stack limit of 1 and is never fixed.
         */
        public Gear(String key, String skill, int quality) { this(key, 1, skill, quality, false); }
    }

    /** Free room in half-full pocket stacks of one key. */
    public record Room(String key, int room) {}

    /**
     * What a fighter will carry, as far as the quartermasters need to know.
     *
     * <p>{@code body} is the fighter's body family. {@code slots} are the slots the
     * plan may put things on. {@code worn} is what is in those slots now: what an
     * item has to beat to be taken. {@code calibers} are the ammo kinds the fighter
     * can load.
     */
    public record Fighter(String id, String body, Map<String, Integer> skills, Set<String> slots,
                          Map<String, Gear> worn, Set<String> calibers, int emptySlots, List<Room> partial) {
        public Fighter { skills = Map.copyOf(skills); slots = Set.copyOf(slots); worn = Map.copyOf(worn); calibers = Set.copyOf(calibers); partial = List.copyOf(partial); }

        public static Fighter basic(String id, Map<String, Integer> skills, int emptySlots) {
            return new Fighter(id, "humanoid", skills,
                    Set.of(MAINHAND, "HEAD", "CHEST", "LEGS", "FEET"), Map.of(), Set.of(), emptySlots, List.of());
        }

        public Fighter wearing(String slot, Gear g) {
            Map<String, Gear> w = new HashMap<>(worn);
            w.put(slot, g);
            return new Fighter(id, body, skills, slots, w, calibers, emptySlots, partial);
        }

        public Fighter shooting(String caliber) {
            Set<String> c = new HashSet<>(calibers);
            c.add(caliber);
            return new Fighter(id, body, skills, slots, worn, c, emptySlots, partial);
        }

        public Fighter withPockets(int empty, List<Room> rooms) {
            return new Fighter(id, body, skills, slots, worn, calibers, empty, rooms);
        }

        public Fighter withBody(String family) {
            return new Fighter(id, family, skills, slots, worn, calibers, emptySlots, partial);
        }

        public Fighter withSlots(Set<String> allowed) {
            return new Fighter(id, body, skills, allowed, worn, calibers, emptySlots, partial);
        }

        /**
         * A null skill name, or one the fighter lacks, counts as 0. So order(null, ...) ranks
         * everyone equally and falls back to rank.
         */
        int skill(String name) { return name == null ? 0 : skills.getOrDefault(name, 0); }
    }

    /**
     * One line of the order: {@code count} of item {@code item} into fighter
     * {@code fighter}'s pocket or a slot. On slot lines, {@code displacedToPocket}
     * says whether the gear it replaced fit in the fighter's pockets.
     */
    public record Give(int item, int count, int fighter, Target target, String slot, boolean displacedToPocket) {}

    /** The order form, and the stock left in the train. */
    public record Plan(List<Give> gives, int[] left) {
        /**
         * Indexed like the item list given to plan.
         */
        public int leftOf(int item) { return left[item]; }
        public int givenOf(int item) {
            int n = 0;
            for (Give g : gives) if (g.item() == item) n += g.count();
            return n;
        }
    }

    /** Divide the train. Ties between fighters break by id, not by list order. */
    public static Plan plan(List<Item> items, List<Fighter> fighters) {
        return new Run(items, fighters).run();
    }

    /** Pocket bookkeeping: empty slots and half-stacks. */
    private static final class Pockets {
        int empty;
        final Map<String, Integer> room = new HashMap<>();

        Pockets(Fighter f) {
            // Negative counts clamp to zero and non-positive rooms are dropped, so canPlace never
            // acts on a negative.
            empty = Math.max(0, f.emptySlots());
            for (Room r : f.partial()) if (r.room() > 0) room.merge(r.key(), r.room(), Integer::sum);
        }

        boolean canPlace(String key) { return empty > 0 || room.getOrDefault(key, 0) > 0; }

        /** Drop up to {@code count}; returns what actually fit. */
        int place(String key, int maxStack, int count) {
            // Example: with room 5 for the key, 20 to place and a limit of 16, 5 top up the
            // half-stack and 15 take one empty slot. The new stack leaves room 1 for later.
            int placed = 0;
            int part = Math.min(room.getOrDefault(key, 0), count);
            if (part > 0) { room.merge(key, -part, Integer::sum); placed += part; count -= part; }
            while (count > 0 && empty > 0) {
                int take = Math.min(maxStack, count);
                empty--;
                placed += take;
                count -= take;
                if (take < maxStack) room.merge(key, maxStack - take, Integer::sum);
            }
            return placed;
        }
    }

    private static final class Run {
        final List<Item> items;
        final List<Fighter> fighters;
        final int n;
        final int[] left;
        final Pockets[] pockets;
        final List<Map<String, Gear>> worn = new ArrayList<>();
        final List<Set<String>> calibers = new ArrayList<>();
        /** The stable order every tie breaks by: sorted ids, whatever the input was. */
        final int[] rank;
        final List<Give> gives = new ArrayList<>();
        /**
         * Maps an item-and-fighter pair to its line in gives.
         */
        final Map<Long, Integer> pocketGive = new HashMap<>();

        Run(List<Item> items, List<Fighter> fighters) {
            this.items = items;
            this.fighters = fighters;
            this.n = fighters.size();
            this.left = new int[items.size()];
            // A negative count is treated as no stock.
            for (int i = 0; i < left.length; i++) left[i] = Math.max(0, items.get(i).count());
            this.pockets = new Pockets[n];
            for (int f = 0; f < n; f++) {
                Fighter fi = fighters.get(f);
                pockets[f] = new Pockets(fi);
                worn.add(new HashMap<>(fi.worn()));
                calibers.add(new HashSet<>(fi.calibers()));
            }
            Integer[] by = new Integer[n];
            for (int f = 0; f < n; f++) by[f] = f;
            // Using the input index as the second key keeps the order total even when two fighters
            // share an id.
            Arrays.sort(by, Comparator.<Integer, String>comparing(f -> fighters.get(f).id())
                    .thenComparingInt(f -> f));
            this.rank = new int[n];
            for (int r = 0; r < n; r++) rank[by[r]] = r;
        }

        Plan run() {
            // With no fighters, all stock stays in left.
            if (n <= 0) return new Plan(List.copyOf(gives), left);
            // The order matters. Weapons go before ammo so a newly handed crossbow's calibre
            // counts, and displaced gear takes pocket space before kits and food are handed out.
            wield();
            wear();
            ammo();
            medicine();
            food();
            return new Plan(List.copyOf(gives), left);
        }

        /** Fighters eligible for {@code only}, best at {@code skill} first. */
        int[] order(String skill, IntPredicate only) {
            List<Integer> l = new ArrayList<>();
            for (int f = 0; f < n; f++) if (only.test(f)) l.add(f);
            l.sort(Comparator.comparingInt((Integer f) -> -fighters.get(f).skill(skill))
                    .thenComparingInt(f -> rank[f]));
            return l.stream().mapToInt(Integer::intValue).toArray();
        }

        /** Items of a kind with stock left; best first if asked, ties by train order. */
        List<Integer> stacks(Kind kind, boolean bestFirst) {
            List<Integer> l = new ArrayList<>();
            for (int i = 0; i < items.size(); i++)
                if (items.get(i).kind() == kind && left[i] > 0) l.add(i);
            if (bestFirst) l.sort(Comparator.comparingInt((Integer i) -> -items.get(i).quality())
                    .thenComparingInt(i -> i));
            return l;
        }

        /**
         * Arms: best weapons first, each to the most skilled fighter whose main
         * hand is empty or holds something that scores lower (skill + quality)
         * than the new weapon would. Fixed gear is never replaced.
         */
        void wield() {
            for (int i : stacks(Kind.WEAPON, true)) {
                Item it = items.get(i);
                while (left[i] > 0) {
                    int best = -1;
                    // The first fighter in skill order who would improve takes the weapon. A more
                    // skilled fighter already holding something better is passed over rather than
                    // stopping the search.
                    for (int f : order(it.skill(), f -> fighters.get(f).slots().contains(MAINHAND))) {
                        Gear cur = worn.get(f).get(MAINHAND);
                        if (cur == null || (!cur.fixed()
                                && gearScore(f, cur) < fighters.get(f).skill(it.skill()) + it.quality())) {
                            best = f;
                            break;
                        }
                    }
                    if (best < 0) break; // nobody in the company improves on what they hold
                    equip(i, best, MAINHAND);
                }
            }
        }

        int gearScore(int f, Gear g) {
            return g.skill() == null ? 0 : fighters.get(f).skill(g.skill()) + g.quality();
        }

        /**
         * Armour: best pieces first, each to the fitting fighter whose slot is
         * empty or holds the worst piece; ties by rank. Fixed gear and pieces of
         * equal or better quality stay where they are.
         */
        void wear() {
            for (int i : stacks(Kind.ARMOR, true)) {
                Item it = items.get(i);
                while (left[i] > 0) {
                    int best = -1;
                    int bestQ = Integer.MAX_VALUE;
                    // Armour ignores skill. Among fitting fighters it goes to an empty slot first,
                    // then to the lowest-quality piece, and it only replaces a strictly worse one.
                    for (int f = 0; f < n; f++) {
                        Fighter fi = fighters.get(f);
                        if (!fi.slots().contains(it.slot())) continue;
                        if (!it.bodies().isEmpty() && !it.bodies().contains(fi.body())) continue;
                        Gear cur = worn.get(f).get(it.slot());
                        int q;
                        if (cur == null) q = -1;                    // an empty slot comes before any worn piece
                        else if (cur.fixed() || cur.quality() >= it.quality()) continue;
                        else q = cur.quality();
                        // Lowest current quality wins, ties by rank.
                        if (best < 0 || q < bestQ || (q == bestQ && rank[f] < rank[best])) {
                            best = f;
                            bestQ = q;
                        }
                    }
                    if (best < 0) break; // nobody gains from this piece
                    equip(i, best, it.slot());
                }
            }
        }

        /** Put the new piece on; the old one goes into the fighter's pockets. */
        void equip(int i, int f, String slot) {
            Item it = items.get(i);
            Gear old = worn.get(f).get(slot);
            boolean fits = true;
            if (old != null) {
                // The displaced piece is booked into the same pocket model the later duties draw
                // on. It comes off even if it doesn't fit, and the give records whether it did.
                fits = pockets[f].place(old.key(), old.maxStack(), 1) == 1;
            }
            worn.get(f).put(slot, new Gear(it.key(), it.maxStack(),
                    MAINHAND.equals(slot) ? it.skill() : null, it.quality(), false));
            // Recording the calibre here is what lets ammo() find fighters who were given
            // crossbows earlier in this run.
            if (it.caliber() != null) calibers.get(f).add(it.caliber());
            left[i]--;
            gives.add(new Give(i, 1, f, Target.SLOT, slot, fits));
        }

        /**
         * Ammunition: spread evenly over the fighters who can load its calibre,
         * best crossbow skill first.
         */
        void ammo() {
            // One cursor is shared by all ammo stacks, so remainders rotate across stacks instead
            // of always landing on the top shooter.
            int[] cursor = new int[]{0};
            for (int i : stacks(Kind.AMMO, false)) {
                Item it = items.get(i);
                // Ammo with no calibre is never handed out.
                if (it.caliber() == null) continue;
                int[] shooters = order(CROSSBOWS, f -> calibers.get(f).contains(it.caliber()));
                evenly(i, shooters, cursor);
            }
        }

        /**
         * Field medicine: medkits and splints one at a time, passed round the
         * fighters best at field medicine first.
         */
        void medicine() {
            int[] medics = order(MEDICINE, f -> true);
            for (Kind kind : new Kind[]{Kind.MEDKIT, Kind.SPLINT}) {
                // The cursor restarts for each kind, so the best medic gets the first splint as
                // well as the first medkit.
                int cursor = 0;
                for (int i : stacks(kind, false)) {
                    Item it = items.get(i);
                    while (left[i] > 0) {
                        int at = -1;
                        for (int k = 0; k < medics.length; k++) {
                            int pos = (cursor + k) % medics.length;
                            // Fighters with full pockets are skipped, and the next kit starts
                            // after whoever took the last one.
                            if (pockets[medics[pos]].canPlace(it.key())) { at = pos; break; }
                        }
                        if (at < 0) break; // nobody's pockets hold another kit
                        int f = medics[at];
                        pockets[f].place(it.key(), it.maxStack(), 1);
                        pocketGive(i, f, 1);
                        left[i]--;
                        cursor = (at + 1) % medics.length;
                    }
                }
            }
        }

        /** Food: shared out evenly across every fighter's pockets. */
        void food() {
            int[] all = order(null, f -> true); // every fighter, in rank order
            int[] cursor = new int[]{0};
            for (int i : stacks(Kind.FOOD, false)) evenly(i, all, cursor);
        }

        /**
         * Spreads one stack evenly over {@code who}, round by round, until it
         * runs out or nothing more fits.
         */
        void evenly(int i, int[] who, int[] cursor) {
            Item it = items.get(i);
            while (left[i] > 0) {
                // Only fighters with room for this key take part in the round.
                List<Integer> active = new ArrayList<>();
                for (int f : who) if (pockets[f].canPlace(it.key())) active.add(f);
                if (active.isEmpty()) break; // no pocket has room
                int m = active.size();
                // Example: 7 left over 3 fighters gives shares of 2 with 1 extra. The fighter at
                // the cursor takes 3, and the cursor moves on by 1 so the next extra goes to the
                // next fighter.
                int share = left[i] / m, extra = left[i] % m;
                int start = cursor[0] % m;
                boolean progress = false;
                for (int k = 0; k < m; k++) {
                    int f = active.get((start + k) % m);
                    // the remainder goes one unit each to the first fighters from the cursor
                    int want = share + (k < extra ? 1 : 0);
                    if (want <= 0) continue;
                    // A fighter may take less than their share when their pockets fill. Another
                    // round then spreads the rest over whoever still has room.
                    int put = pockets[f].place(it.key(), it.maxStack(), want);
                    if (put > 0) {
                        pocketGive(i, f, put);
                        left[i] -= put;
                        progress = true;
                    }
                }
                cursor[0] += extra; // the next round starts after those who took an extra unit
                if (!progress) break; // nothing fit this round
            }
        }

        /** Fold gives of one item to one fighter's pockets into a single line. */
        void pocketGive(int i, int f, int count) {
            // The key is unique because f is below n. With 3 fighters, item 2 to fighter 1 is 7,
            // which no other pair can produce.
            long key = (long) i * n + f;
            Integer at = pocketGive.get(key);
            if (at == null) {
                pocketGive.put(key, gives.size());
                gives.add(new Give(i, count, f, Target.POCKET, null, true));
            } else {
                Give g = gives.get(at);
                gives.set(at, new Give(g.item(), g.count() + count, g.fighter(), Target.POCKET, null, true));
            }
        }
    }
}
