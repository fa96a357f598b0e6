/*
 * Runs a worker mob through a work loop at one machine block. The mob takes the machine pinned by
 * its dispatched task, or else the nearest unclaimed machine in the employer's registry that can
 * make the ordered recipe, and claims it. When a station lacks inputs, the mob hauls them from
 * employer chests. Otherwise it ticks the machine with its skill level and carries the output to a
 * chest once enough has built up. The fields machinePos, carrying, supplyRecipe, supplyChest and
 * chestPos decide which branch each tick takes, and the produced set marks which carried items
 * count as output. A daily quota stored in the task's work-graph node gates starting and
 * continuing, and machines found without inputs go on a timed skip list so the search moves on.
 */
package com.alvidor.entity.ai;

import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.block.machine.MachineRegistry;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.network.WorkGraphSyncPacket;
import com.alvidor.production.MineSite;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.production.StationRecipe;
import com.alvidor.production.StationType;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.XpFatigue;
import com.alvidor.territory.ChestFilters;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.StationSpec;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkItems;
import com.alvidor.work.WorkNode;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkSite;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Goal рабочего у станка: берёт машину из поручения (или ближайшую свободную
 * в зоне хозяина), подвозит сырьё, работает и относит продукцию в сундуки
 * хозяина, когда её набралось достаточно.
 */
public class MachineWorkGoal extends Goal {

    /**
     * Squared reach of 6.25, compared by walkTo against the squared distance to a block centre, so
     * the mob counts as arrived within 2.5 blocks.
     */
    private static final double REACH_SQR = 2.5 * 2.5;
    /**
     * Ticks between findWork runs in the tick method; the countdown only runs while not carrying,
     * so a delivery never switches machines.
     */
    private static final int RESCAN = 60;
    /** Сколько партий рецепта подвозить за раз. */
    public static final int BATCHES = 4;
    /**
     * Skip time in game ticks: starve stores the current game time plus 400, and findWork drops
     * entries whose time has passed.
     */
    private static final int STARVED_TICKS = 400;                  // кулдаун машины без входа

    private final KenshiMobBase mob;
    private BlockPos machinePos;
    private BlockPos chestPos;
    /**
     * While true, the tick method hands every tick to tickCarry until the output is delivered or
     * nothing product-like is left to carry.
     */
    private boolean carrying;
    /**
     * Wraps each chest access in an arrive call that can take several ticks, and a close call once
     * the access is finished.
     */
    private final ChestVisit chestVisit = new ChestVisit();
    private int rescan = 0;
    /**
     * Throttles pathing: walkTo issues a new move request only when this countdown reaches zero,
     * then resets it to 20.
     */
    private int repath = 0;
    /** Текущее поручение от диспетчера. */
    @Nullable private WorkPlan.WorkTask task;
    /** Какие предметы взяты из выхода станка — по ним отличаем продукцию
     *  от прочего в инвентаре. */
    private final Set<Item> produced = new HashSet<>();
    /** Рецепт, под который сейчас подвозится сырьё. */
    @Nullable private StationRecipe supplyRecipe;
    /**
     * Chest the current supply trip draws from; it is cleared after one withdrawal or when the
     * container is gone, so each trip searches again.
     */
    @Nullable private BlockPos supplyChest;
    /** Машины, где вход пуст и хранилища не видно: позиция → game-time, когда можно снова. */
    private final Map<BlockPos, Long> starved = new HashMap<>();

    /** Сколько продукции копить перед тем, как нести в сундук (шахта — меньше). */
    private static final int UNLOAD_AT = 16;
    /**
     * Output threshold used instead of UNLOAD_AT when the station's type is a mine.
     */
    private static final int UNLOAD_MINE = 2;

    /** Параметр: вариант рецепта продукции (индекс в {@code type.recipes()}). */
    public static final String VARIANT = "recipeVariant";

    public MachineWorkGoal(KenshiMobBase mob) {
        this.mob = mob;
        // Only the MOVE flag is declared.
        this.m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Returns true only on a server level when dispatch reports no other business, marks the mob
     * as driven and hands it a MACHINE task. The call has side effects: it stores the task, and
     * findWork claims the chosen machine.
     */
    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // Занят чем-то другим — не берёмся.
        if (WorkDispatch.busyWhy(mob) != null) return false;
        if (WorkDispatch.isDriven(mob, sl)) {
            task = WorkDispatch.taskFor(mob, sl, StationKind.MACHINE);
            if (task == null) return false;
            // Квота добрана и продукции в станке нет — работа закончена.
            BlockPos at = task.pos();
            // The machine is only looked up when the quota is met and the task has a point.
            // Example: with a quota of 10, 10 made today and items left in the output slots, the
            // method carries on to findWork so that those items still get carried away.
            AbstractMachineBlockEntity done = quotaDone(sl) && at != null
                    ? machineAt(sl, at) : null;
            if (quotaDone(sl) && (done == null || !hasProducts(done))) {
                WorkDispatch.noWork(mob, sl);
                return false;
            }
            // Машина не нашлась — отказ диспетчеру с причиной.
            if (findWork(sl) != null) return true;
            WorkDispatch.noWork(mob, sl);
            // The refusal reason comes from the first failed check in whyNoWork and is set after
            // noWork.
            mob.work.idleWhy = whyNoWork(sl, at);
            return false;
        }
        return false;
    }

    /** Почему не нашлась машина — первое препятствие, а не общее слово. */
    private String whyNoWork(ServerLevel sl, @Nullable BlockPos at) {
        // Checks run in a fixed order: no task point, no machine entity (which includes an
        // unloaded chunk, because machineAt returns null there), the starved skip list, and a
        // claim by another worker.
        if (at == null) return "станок: нет точки";
        AbstractMachineBlockEntity be = machineAt(sl, at);
        if (be == null) return "станок: нет машины";
        if (starved.containsKey(at)) return "станок: без сырья";
        if (be.isClaimedByOther(mob.m_20148_())) {
            Entity e = sl.m_8791_(be.worker());
            // A claimer that is a KenshiMobBase in the same work city is reported as own. A
            // claimer not found in the level gives "?", and any other claimer is named by a string
            // taken from its type.
            return "станок: занят " + (e instanceof KenshiMobBase o
                    && o.brain().workCity().equals(mob.brain().workCity())
                            ? "своим" : e == null ? "?" : e.m_6095_().m_147048_());
        }
        return "станок: ?";
    }

    /** Чем занят и где. */
    public String debugState() {
        // Label priority: carrying comes before fetching from a supply chest, which comes before
        // laying out inputs; otherwise the mob is at the machine.
        String step = carrying ? "относит"
                : supplyChest != null ? "за сырьём"
                        : supplyRecipe != null ? "раскладывает сырьё" : "у станка";
        // The distance shown is the square root of the squared distance to the machine's block
        // centre, taken at the block's base height.
        return machinePos == null ? "ищет станок" : step + String.format(Locale.ROOT,
                " (станок %.0f бл.)", Math.sqrt(mob.m_20275_(
                        machinePos.m_123341_() + 0.5, machinePos.m_123342_(), machinePos.m_123343_() + 0.5)));
    }

    /**
     * Stops when the mob has a live target, has no machine, the machine is gone or its chunk is
     * unloaded, or dispatch no longer keeps it on a MACHINE task at this position.
     */
    @Override
    public boolean m_8045_() {
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (machinePos == null) return false;
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        if (machineAt(sl, machinePos) == null) return false;
        return WorkDispatch.stillOn(mob, sl, StationKind.MACHINE, machinePos);
    }

    @Override
    public void m_8041_() {
        if (mob.m_9236_() instanceof ServerLevel sl) {
            if (machinePos != null) {
                AbstractMachineBlockEntity be = machineAt(sl, machinePos);
                if (be != null) be.release(mob.m_20148_());
            }
            chestVisit.close(sl, chestPos);
        }
        machinePos = null;
        chestPos = null;
        carrying = false;
        produced.clear();
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return;

        // The search runs when there is no machine, or when the mob is not carrying and the rescan
        // countdown has run out.
        if (machinePos == null || (!carrying && --rescan <= 0)) {
            rescan = RESCAN;
            BlockPos t = findWork(sl);
            if (t == null) { dropMachine(sl); return; }
            // The old claim is released only when the search picked a different position; findWork
            // has already claimed the new one.
            if (!t.equals(machinePos)) dropMachine(sl);
            machinePos = t;
        }

        AbstractMachineBlockEntity be = machineAt(sl, machinePos);
        // The machine is gone or its chunk is unloaded, so the claim is dropped and the rest of
        // the tick is skipped.
        if (be == null) { dropMachine(sl); return; }

        if (carrying) { tickCarry(sl, be); return; }

        // Дневная квота выполнена — относим остаток продукции или отпускаем станок.
        if (quotaDone(sl)) {
            // With the quota met, any output left is still carried off; with no output the machine
            // is released and dispatch is told there is no work.
            if (hasProducts(be)) { carrying = true; chestPos = null; } else {
                dropMachine(sl);
                WorkDispatch.noWork(mob, sl); // раз заказ добран — не возвращаемся за следующим
            }
            return;
        }
        // Поручение «делай X» важнее рецепта, выбранного на станке.
        if (be instanceof StationBlockEntity ordered) applyOrder(ordered);
        // Станку не хватает сырья (и это не шахта) — рабочий несёт его сам.
        if (be instanceof StationBlockEntity st && !st.ready() && !st.type().mine()) {
            tickSupply(sl, st);
            return;
        }
        // Clearing the recipe once the station is ready makes the next shortage pick a recipe
        // afresh.
        supplyRecipe = null;
        // walkTo returns false while the mob is still approaching, so no work happens on those
        // ticks.
        if (!walkTo(machinePos)) return;

        mob.m_21563_().m_24946_(machinePos.m_123341_() + 0.5, machinePos.m_123342_() + 0.5,
                machinePos.m_123343_() + 0.5);
        mob.markWorking((byte) 1);
        if (GoalTicks.every(mob, 12))
            sl.m_5594_(null, machinePos, SoundEvents.f_12446_, SoundSource.BLOCKS, 0.5f,
                    0.9f + sl.f_46441_.m_188501_() * 0.2f);
        KenshiSkill skill = be.workSkill();
        // This local flag is true when tickWork reports a finished batch; it hides the produced
        // field, which is left untouched here. The skill value passed in comes from BodyRules for
        // the machine's work skill.
        boolean produced = be.tickWork(sl, BodyRules.skill(mob, skill));
        // Готовая партия идёт в дневную квоту поручения.
        if (produced && be instanceof StationBlockEntity made)
            countTowardsQuota(sl, made.shown().count());
        if (produced) {
            sl.m_5594_(null, machinePos, SoundEvents.f_12019_, SoundSource.BLOCKS, 0.5f, 1.1f);
            // +XP за партию.
            mob.addSkillXp(skill, com.alvidor.skills.XpFatigue.scale(mob, skill,
                    com.alvidor.skills.XpFatigue.at(machinePos), 0.25f));
        }

        // Шахта отдаёт выход раньше; остальные — при полном слоте или накопив партию побольше.
        boolean mine = be instanceof StationBlockEntity station && station.type().mine();
        // Example: a non-mine station holding 15 output items with no full slot keeps working, and
        // at 16 the mob switches to carrying. A mine switches at 2 items, and a full slot triggers
        // carrying at any count.
        if (be.hasFullSlot() || outputCount(be) >= (mine ? UNLOAD_MINE : UNLOAD_AT)) {
            carrying = true;
            chestPos = null;
        }
    }

    /** Сколько продукции набралось в выходных слотах. */
    private static int outputCount(AbstractMachineBlockEntity be) {
        // Sums the stack counts of output slots only; input slots are ignored.
        int n = 0;
        for (int i = 0; i < be.m_6643_(); i++)
            if (be.isOutputSlot(i)) n += be.m_8020_(i).m_41613_();
        return n;
    }

    // ----- поручение главы ---------------------------------------------------

    @Nullable private WorkNode orderNode(ServerLevel sl) {
        // Resolves the task's node in the employer's work graph; the result is null without a task
        // or without an employer.
        if (task == null) return null;
        UUID owner = WorkSite.employer(mob);
        return owner == null ? null : WorkGraph.get(sl).of(owner).node(task.nodeId());
    }

    /** Дневная квота поручения выполнена. */
    private boolean quotaDone(ServerLevel sl) {
        WorkNode node = orderNode(sl);
        // A quota of zero or less never counts as done. Example: with a quota of 20 and 20 made
        // today the result is true, and with 19 made it is false.
        if (node == null) return false;
        int q = StationSpec.quota(node.params);
        return q > 0 && StationSpec.madeToday(node.params, StationSpec.day(sl.m_46468_())) >= q;
    }

    /** Считает сделанное в дневную квоту поручения и синкает хозяину — прогресс виден игроку. */
    private void countTowardsQuota(ServerLevel sl, int made) {
        WorkNode node = orderNode(sl);
        // Does nothing without a node or without a positive quota.
        if (node == null || StationSpec.quota(node.params) <= 0) return;
        long today = StationSpec.day(sl.m_46468_());
        int was = StationSpec.madeToday(node.params, today);
        // The counters are kept as strings in the node's params. Example: 8 made today plus a
        // batch of 4 stores "12" together with today's day index.
        node.params.put("quota_day", String.valueOf(today));
        node.params.put("quota_made", String.valueOf(was + made));
        UUID owner = WorkSite.employer(mob);
        // The graph is touched, and the sync packet is sent only if the owner is online as a
        // player.
        com.alvidor.work.WorkGraph.get(sl).of(owner).touch();
        ServerPlayer sp = sl.m_7654_().m_6846_().m_11259_(owner);
        if (sp != null) com.alvidor.network.WorkGraphSyncPacket.sendTo(sp);
    }

    /**
     * Ставит станок на рецепт, заданный поручением.
     */
    private void applyOrder(StationBlockEntity st) {
        // The task's "recipe" param is matched against recipe output ids; without it the station
        // keeps its own selection.
        String id = task == null ? null : task.param("recipe");
        if (id == null || id.isEmpty()) return;
        List<StationRecipe> rs = st.type().recipes();
        // Вариант — индекс в списке рецептов; id — проверка: если не совпал, ищем по выходу.
        String v = task.param(MachineWorkGoal.VARIANT);
        if (v != null && !v.isEmpty()) {
            try {
                int i = Integer.parseInt(v);
                // The variant index is used only when it is in range and that recipe's output
                // equals the id. Example: variant "2" is selected if recipes[2] outputs the id;
                // otherwise the code falls back to the first recipe with that output.
                if (i >= 0 && i < rs.size() && rs.get(i).out().equals(id)) {
                    // select is called only when the index differs from the current selection.
                    if (st.selected() != i) st.select(i);
                    return;
                }
            } catch (NumberFormatException ignored) { }
        }
        // If no recipe outputs the id, the station's selection is left as it is.
        for (int i = 0; i < rs.size(); i++)
            if (rs.get(i).out().equals(id)) {
                if (st.selected() != i) st.select(i);
                return;
            }
    }

    // ----- подвоз сырья ------------------------------------------------------

    /**
     * Рецепт для подвоза: выбранный на станке, а если не выбран — первый, на который
     * сырьё реально найдётся.
     */
    @Nullable
    private StationRecipe pickRecipe(ServerLevel sl, StationBlockEntity st) {
        List<StationRecipe> rs = st.type().recipes();
        // A valid selection wins even if no inputs for it can be found.
        if (st.selected() >= 0 && st.selected() < rs.size()) return rs.get(st.selected());
        for (StationRecipe r : rs)
            if (missing(st, r).isEmpty() || findSupplyChest(sl, st, r) != null) return r;
        return null;
    }

    /** Чего ещё не хватает на {@link #BATCHES} партий рецепта (с учётом станка и карманов). */
    private Map<StationRecipe.In, Integer> missing(StationBlockEntity st, StationRecipe r) {
        // The insertion order of the map follows the recipe's inputs, and that order sets the
        // order of chest withdrawals. Example: an input count of 2 times 4 batches wants 8; with 3
        // in the station and 1 in the pocket the need is 4. Inputs with a need of zero or less are
        // left out.
        LinkedHashMap<StationRecipe.In, Integer> out = new LinkedHashMap<>();
        for (StationRecipe.In in : r.in()) {
            int need = in.count() * BATCHES - st.have(in) - pocket(in);
            if (need > 0) out.put(in, need);
        }
        return out;
    }

    private int pocket(StationRecipe.In in) {
        // Counts every matching item across all slots of the personal inventory.
        SimpleContainer inv = mob.getPersonalInventory();
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (in.matches(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        return n;
    }

    private void tickSupply(ServerLevel sl, StationBlockEntity st) {
        // The recipe stays fixed for the supply cycle until the station is ready or nothing is
        // missing.
        if (supplyRecipe == null) supplyRecipe = pickRecipe(sl, st);
        if (supplyRecipe == null) { starve(sl); return; }

        // Несёт входы — сначала их в приёмник, только потом снова к сундуку.
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Only stacks the station accepts as input and the current recipe uses are delivered.
            if (s.m_41619_() || !st.isInput(s)) continue;
            boolean wanted = false;
            for (StationRecipe.In in : supplyRecipe.in())
                if (in.matches(s)) { wanted = true; break; }
            if (!wanted) continue;
            // Each call inserts at most one stack and then returns, so delivery is spread over
            // several ticks.
            if (!walkTo(machinePos)) return;
            if (insertInputs(st, s)) {
                mob.setAttackVariant((byte) 2);   // анимация «подать»
                mob.m_6674_(InteractionHand.OFF_HAND);
                return;
            }
            // insertInputs moved nothing, so delivery stops and the code goes on to check what is
            // still missing.
            break; // приёмник полон
        }

        if (st.ready()) { supplyRecipe = null; return; }
        Map<StationRecipe.In, Integer> miss = missing(st, supplyRecipe);
        if (miss.isEmpty()) { supplyRecipe = null; return; }

        // The chest is chosen once per trip.
        if (supplyChest == null) supplyChest = findSupplyChest(sl, st, supplyRecipe);
        if (supplyChest == null) { starve(sl); return; }

        // When ChestVisit.remote holds, the walk is skipped and the chest is used from where the
        // mob stands.
        if (!ChestVisit.remote(sl, mob, supplyChest) && !walkTo(supplyChest)) return;
        Container cont = Containers.at(sl, supplyChest);
        if (cont == null) { supplyChest = null; return; }
        // arrive returns false until the visit is ready, so the withdrawal waits for a later tick.
        if (!chestVisit.arrive(sl, mob, supplyChest)) return;

        for (Map.Entry<StationRecipe.In, Integer> e : miss.entrySet()) {
            int need = e.getValue();
            for (int i = 0; i < cont.m_6643_() && need > 0; i++) {
                ItemStack s = cont.m_8020_(i);
                if (!e.getKey().matches(s)) continue;
                // Takes up to the remaining need from each matching chest stack, in slot order.
                ItemStack moved = s.m_41620_(Math.min(need, s.m_41613_()));
                int n = moved.m_41613_();
                // If the stack does not fit in the inventory, the taken count is put back on the
                // chest stack and the scan of this input ends; the other inputs are still tried.
                if (!ItemTransfer.addStack(inv, moved)) { s.m_41769_(moved.m_41613_()); break; }
                need -= n;
            }
        }
        // The chest is marked changed and the visit closed, and supplyChest is cleared so the next
        // trip searches again.
        cont.m_6596_();
        chestVisit.close(sl, supplyChest);
        supplyChest = null;
    }

    private void dropMachine(ServerLevel sl) {
        // Only the claim and machinePos are cleared; the carry and supply state is kept.
        if (machinePos != null) {
            AbstractMachineBlockEntity be = machineAt(sl, machinePos);
            if (be != null) be.release(mob.m_20148_());
        }
        machinePos = null;
    }

    /** Машина без сырья: отложить её на время и отпустить. */
    private void starve(ServerLevel sl) {
        AbstractMachineBlockEntity be = machineAt(sl, machinePos);
        // The reason is built before the fields are cleared, because starveWhy reads supplyRecipe.
        String why = starveWhy(sl, be);
        // В выходе есть продукция — сначала отнести её.
        if (be != null && hasProducts(be)) {
            carrying = true;
            chestPos = null;
            supplyRecipe = null;
            supplyChest = null;
            return;
        }
        // Example: at game time 1000 the machine is skipped until 1400.
        starved.put(machinePos, sl.m_46467_() + STARVED_TICKS);
        if (be != null) be.release(mob.m_20148_());
        machinePos = null;
        supplyRecipe = null;
        supplyChest = null;
        // Работа по поручению: отказ возвращает её диспетчеру с причиной.
        if (task != null) {
            WorkDispatch.noWork(mob, sl);
            mob.work.idleWhy = why;
        }
    }

    /** Что помешало прокормить станок — подробная причина простоя. */
    private String starveWhy(ServerLevel sl, @Nullable AbstractMachineBlockEntity be) {
        // The reason lists the station id, the recipe output, the first id of each missing input
        // without the mod prefix, and counts of employer chests and of those holding any missing
        // input.
        if (!(be instanceof StationBlockEntity st)) return "без сырья: не станок";
        if (supplyRecipe == null)
            return "без сырья: нет рецепта (" + st.type().id + ", выбран " + st.selected() + ")";
        Set<StationRecipe.In> miss = missing(st, supplyRecipe).keySet();
        UUID owner = WorkSite.employer(mob);
        int chests = 0, with = 0;
        if (owner != null) for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            chests++;
            if (hasAny(sl, p, miss)) with++;
        }
        StringBuilder ids = new StringBuilder();
        for (StationRecipe.In in : miss) ids.append(in.ids().get(0).replace("alvidor:", "")).append(' ');
        return "без сырья: " + st.type().id + "→" + supplyRecipe.out().replace("alvidor:", "")
                + " нет " + ids + "| сундуков " + chests + ", с сырьём " + with
                + (task != null && !WorkItems.containers(task.input("ingredients")).isEmpty()
                        ? ", вход с холста" : "");
    }

    private static boolean insertInputs(StationBlockEntity st, ItemStack s) {
        // Fills only station slots 0 to 5: an empty slot takes up to one max stack split off the
        // carried stack, and a compatible partial slot is topped up to its max.
        int before = s.m_41613_();
        for (int i = 0; i < 6 && !s.m_41619_(); i++) {
            ItemStack t = st.m_8020_(i);
            if (t.m_41619_()) st.m_6836_(i, s.m_41620_(Math.min(s.m_41613_(), s.m_41741_())));
            else if (ItemStack.m_150942_(t, s) && t.m_41613_() < t.m_41741_()) {
                int add = Math.min(s.m_41613_(), t.m_41741_() - t.m_41613_());
                t.m_41769_(add);
                s.m_41774_(add);
            }
        }
        // Returns true and marks the station changed when any count moved.
        if (s.m_41613_() != before) { st.m_6596_(); return true; }
        return false;
    }

    /** Ближайший сундук фракции, где есть нужное на любой недобранный вход. */
    @Nullable
    private BlockPos findSupplyChest(ServerLevel sl, StationBlockEntity st, StationRecipe r) {
        // Nothing missing means no chest is needed.
        Set<StationRecipe.In> miss = missing(st, r).keySet();
        if (miss.isEmpty()) return null;
        // Сундуки, выбранные в поручении, важнее ближайших.
        if (task != null) {
            // Chests named in the task's ingredients come first, checked in list order; if none
            // holds a missing input, the result is null and no other chest is searched.
            List<BlockPos> chosen = WorkItems.containers(task.input("ingredients"));
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) if (hasAny(sl, p, miss)) return p;
                return null; // в выбранных нет нужного — в другие не идём
            }
        }
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Otherwise the result is the nearest employer chest, by squared distance, that holds any
        // missing input.
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (!hasAny(sl, p, miss)) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private static boolean hasAny(ServerLevel sl, BlockPos p, Collection<StationRecipe.In> want) {
        // Returns false for an unloaded chunk, a non-container or a chest that ChestFilters
        // reports as unusable.
        if (!LoadedChunks.block(sl, p)) return false;
        Container c = Containers.at(sl, p);
        if (c == null || !ChestFilters.isUsable(sl, p)) return false;
        for (int i = 0; i < c.m_6643_(); i++)
            for (StationRecipe.In in : want)
                if (in.matches(c.m_8020_(i))) return true;
        return false;
    }

    private void tickCarry(ServerLevel sl, AbstractMachineBlockEntity be) {
        // Сначала забираем продукцию.
        if (hasProducts(be)) {
            if (!walkTo(machinePos)) return;
            SimpleContainer inv = mob.getPersonalInventory();
            int i = 0;
            while (i < be.m_6643_()) {
                if (be.m_8020_(i).m_41619_() || !be.isOutputSlot(i)) { i++; continue; }
                Item taken = be.m_8020_(i).m_41720_();
                // The item type is recorded so isProduct recognizes it later. A failed move ends
                // the pull, and the mob goes to deliver what it already carries.
                if (ItemTransfer.moveOneStack(be, i, inv)) {
                    produced.add(taken);
                    mob.setAttackVariant((byte) 2);
                    mob.m_6674_(InteractionHand.OFF_HAND);
                    return;
                } else break;
            }
            // If nothing product-like is carried, the carry is abandoned.
            if (!hasCarriedGoods()) { carrying = false; return; }
        }

        if (chestPos == null) {
            chestPos = findChest(sl);
            // With no suitable chest the mob waits in place and retries on the next tick.
            if (chestPos == null) return; // некуда сложить — ждём
        }
        if (!ChestVisit.remote(sl, mob, chestPos) && !walkTo(chestPos)) return;
        var cont = Containers.at(sl, chestPos);
        if (cont == null) { chestPos = null; return; }
        if (!chestVisit.arrive(sl, mob, chestPos)) return;

        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            // Each tick moves at most one product stack that the chest filter allows.
            if (s.m_41619_() || !isProduct(s)) continue; // в сундук идёт только продукция
            if (!ChestFilters.isAllowed(sl, chestPos, s)) continue; // фильтр сундука не пускает
            if (ItemTransfer.moveOneStack(inv, i, cont)) {
                mob.setAttackVariant((byte) 2);
                mob.m_6674_(InteractionHand.OFF_HAND);
                return;
            }
        }
        // Reached when no stack moved, either because all products are delivered or because the
        // rest are blocked. The trip ends and task work is reported done.
        chestVisit.close(sl, chestPos);
        carrying = false;
        chestPos = null;
        produced.clear();
        if (task != null) WorkDispatch.done(mob);
    }

    /** Осталось ли в инвентаре что-то, что ещё нужно сдать. */
    private boolean hasCarriedGoods() {
        // Any inventory slot that isProduct accepts means there are still goods to deliver.
        SimpleContainer inv = mob.getPersonalInventory();
        for (int i = 0; i < inv.m_6643_(); i++)
            if (isProduct(inv.m_8020_(i))) return true;
        return false;
    }

    /** Продукция ли это: если из станка уже что-то взято — только такие предметы,
     *  иначе любой машинный товар. */
    private boolean isProduct(ItemStack s) {
        // Example: once a given item has been taken from the output, only that item type counts as
        // product. Before anything is taken, the static machine-goods set decides.
        if (s.m_41619_()) return false;
        if (!produced.isEmpty()) return produced.contains(s.m_41720_());
        return machineGood(s.m_41720_());
    }

    /** Вещи, которые станки и шахта отдают сами. */
    private static final Set<Item> MACHINE_GOODS = Set.of(Items.f_42594_,
            Items.f_41832_, Items.f_42170_, Items.f_42064_, Items.f_41958_,
            Items.f_151050_, Items.f_42413_, Items.f_151051_, Items.f_151053_);

    /**
     * Lazy cache made of MACHINE_GOODS, every station recipe output and every mine ore item.
     */
    private static Set<Item> goods;

    private static boolean machineGood(Item it) {
        // Built on the first call and reused afterwards.
        if (goods == null) {
            Set<Item> g = new HashSet<>(MACHINE_GOODS);
            for (StationType t : StationType.values())
                for (StationRecipe r : t.recipes()) g.add(r.output());
            for (MineSite.Ore o : MineSite.ORES) g.add(o.item());
            goods = g;
        }
        return goods.contains(it);
    }

    private static boolean hasProducts(AbstractMachineBlockEntity be) {
        // True if any output slot holds a non-empty stack.
        for (int i = 0; i < be.m_6643_(); i++)
            if (!be.m_8020_(i).m_41619_() && be.isOutputSlot(i)) return true;
        return false;
    }

    private static boolean isEmpty(Container c) {
        for (int i = 0; i < c.m_6643_(); i++) if (!c.m_8020_(i).m_41619_()) return false;
        return true;
    }

    private boolean walkTo(BlockPos p) {
        // Arrival is measured to the block centre, but the move target sits at the block's base
        // height.
        double d2 = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
        if (d2 <= REACH_SQR) { mob.locomotion.hold(); return true; }
        // The first call with the counter at zero requests a move at once; after that, one request
        // goes out per 20 calls.
        if (--repath <= 0) {
            repath = 20;
            mob.locomotion.request(new MoveIntent(
                    new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5), Urgency.WORK, 0.8)
                    .withSteering(false));
        }
        return false;
    }

    private static AbstractMachineBlockEntity machineAt(ServerLevel sl, BlockPos p) {
        // An unloaded chunk gives null before the block entity is read.
        if (!LoadedChunks.block(sl, p)) return null;
        return sl.m_7702_(p) instanceof AbstractMachineBlockEntity be ? be : null;
    }

    /**
     * Ближайший свободный станок под это поручение.
     *
     * @param skip станки, которые сейчас пропускаются (без сырья)
     */
    @Nullable
    private static BlockPos locateNearest(KenshiMobBase mob, ServerLevel sl,
                                          @Nullable WorkPlan.WorkTask task, Set<BlockPos> skip) {
        // Поручение с точкой — только эта машина, а не любая свободная в зоне.
        if (task != null && task.pos() != null) {
            // A pinned machine is returned only if it exists, is not claimed by another worker and
            // is not on the skip list; recipe matching is not checked for it.
            AbstractMachineBlockEntity pinned = machineAt(sl, task.pos());
            return pinned == null || pinned.isClaimedByOther(mob.m_20148_())
                    || skip.contains(task.pos()) ? null : task.pos();
        }
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        BlockPos beacon = WorkSite.anchor(sl, owner);
        if (beacon == null) return null;
        // Rescans the employer's machine registry around its anchor, within the site radius, on
        // every call before looking for the closest machine.
        MachineRegistry.get(sl).rescan(sl, owner, beacon, WorkSite.radius(sl, owner));
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : MachineRegistry.get(sl).machinesOf(sl, owner)) {
            AbstractMachineBlockEntity mbe = machineAt(sl, p);
            if (mbe == null || mbe.isClaimedByOther(mob.m_20148_())) continue;
            if (skip.contains(p)) continue;
            // Machines that cannot produce the ordered recipe are skipped.
            if (!makesOrdered(mbe, task)) continue; // не делает заказанное
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Умеет ли машина сделать то, что велено поручением. Без заказанного рецепта
     * подходит любая.
     */
    private static boolean makesOrdered(AbstractMachineBlockEntity mbe, @Nullable WorkPlan.WorkTask task) {
        // No ordered recipe means any machine qualifies; otherwise only a station type with a
        // recipe of that output does.
        String id = task == null ? null : task.param("recipe");
        if (id == null || id.isEmpty()) return true;
        if (!(mbe instanceof StationBlockEntity st)) return false; // рецепты есть только у станков
        for (StationRecipe r : st.type().recipes()) if (r.out().equals(id)) return true;
        return false;
    }

    private BlockPos findWork(ServerLevel sl) {
        // Снимаем истёкшие отметки «без сырья».
        long now = sl.m_46467_();
        // Expired skip entries are removed before the search, so a machine becomes eligible again
        // once its cooldown has passed.
        starved.values().removeIf(t -> t <= now);
        BlockPos best = locateNearest(mob, sl, task, starved.keySet());
        // Резервируем станок за собой, чтобы два рабочих не делили одну машину.
        if (best != null) {
            AbstractMachineBlockEntity mbe = machineAt(sl, best);
            // The claim is made here, so both the start check and the tick method reserve the
            // machine through this call.
            if (mbe != null) mbe.claim(mob.m_20148_());
        }
        return best;
    }

    /** Ближайший сундук фракции, куда реально есть что сложить (и он загружен/доступен). */
    @Nullable
    private BlockPos findChest(ServerLevel sl) {
        // Without an employer there is nowhere to deliver.
        UUID owner = WorkSite.employer(mob);
        if (owner == null) return null;
        SimpleContainer inv = mob.getPersonalInventory();
        // Продукция поручения идёт в выбранные сундуки, даже если есть сундук ближе.
        if (task != null) {
            // Output chests named in the task take priority: the first loaded, non-full one is
            // used, and if there is none the result is null with no fallback.
            List<BlockPos> chosen = WorkItems.containers(task.output());
            if (!chosen.isEmpty()) {
                for (BlockPos p : chosen) {
                    var c = com.alvidor.util.Containers.loaded(sl, p);
                    if (c != null && !isFull(c)) return p;
                }
                return null; // ждём, в другие не несём
            }
        }
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Otherwise the nearest loaded, non-full employer chest whose filter accepts at least one
        // carried product is used.
        for (BlockPos p : TerritoryChestRegistry.get(sl).chestsOf(sl, owner)) {
            if (!LoadedChunks.block(sl, p)) continue;
            var cont = com.alvidor.util.Containers.at(sl, p);
            if (cont == null || isFull(cont)) continue;
            // Сундук подходит, только если его фильтр пропускает что-то из несомой продукции.
            boolean accepts = false;
            for (int i = 0; i < inv.m_6643_() && !accepts; i++)
                if (isProduct(inv.m_8020_(i)) && ChestFilters.isAllowed(sl, p, inv.m_8020_(i)))
                    accepts = true;
            if (!accepts) continue;
            double d = mob.m_20275_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private static boolean isFull(Container c) {
        // Full means no slot is empty; a chest with only partial stacks still counts as full.
        for (int i = 0; i < c.m_6643_(); i++) if (c.m_8020_(i).m_41619_()) return false;
        return true;
    }
}
