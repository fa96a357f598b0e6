package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.HiveEntity;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * /kenshi — корень команд мода.
 *
 * Здесь: подсказки аргументов, подбор оружия и брони для НПС, очередь отложенных задач
 * ({@link #scheduleTask(int, Runnable)}) и обработчик {@code /kenshi log on|off}.
 *
 * Подкоманды вынесены в отдельные классы ({@link MobCommands}, {@link WorldCommands},
 * {@link DebugCommands} и др.). Их узлы подключаются здесь через {@code .then(...)}.
 */
public final class KenshiCommand {

    /**
     * Static holder only; it is never instantiated.
     */
    private KenshiCommand() {}

    static final int MAX_SEARCH_RADIUS = 128;

    // Переиспользуемые наборы брони — ItemStack создаём один раз.
    static final Map<String, ItemStack[]> ARMOR_SETS = Map.of(
            "iron",     new ItemStack[]{ new ItemStack(Items.f_42468_), new ItemStack(Items.f_42469_), new ItemStack(Items.f_42470_), new ItemStack(Items.f_42471_) },
            "gold",     new ItemStack[]{ new ItemStack(Items.f_42476_), new ItemStack(Items.f_42477_), new ItemStack(Items.f_42478_), new ItemStack(Items.f_42479_) },
            "diamond",  new ItemStack[]{ new ItemStack(Items.f_42472_), new ItemStack(Items.f_42473_), new ItemStack(Items.f_42474_), new ItemStack(Items.f_42475_) },
            "netherite",new ItemStack[]{ new ItemStack(Items.f_42480_), new ItemStack(Items.f_42481_), new ItemStack(Items.f_42482_), new ItemStack(Items.f_42483_) },
            "leather",  new ItemStack[]{ new ItemStack(Items.f_42407_), new ItemStack(Items.f_42408_), new ItemStack(Items.f_42462_), new ItemStack(Items.f_42463_) },
            "chainmail",new ItemStack[]{ new ItemStack(Items.f_42464_), new ItemStack(Items.f_42465_), new ItemStack(Items.f_42466_), new ItemStack(Items.f_42467_) }
    );

    // --- подсказки аргументов ---
    static final SuggestionProvider<CommandSourceStack> ARMOR_SUGGESTIONS =
            (ctx, builder) -> { for (String s : new String[]{"iron","gold","diamond","netherite","leather","chainmail","clear"}) builder.suggest(s); return builder.buildFuture(); };

    /**
     * Suggestions are only hints shown while typing and do not limit what the argument accepts.
     * "clear" here and in ARMOR_SUGGESTIONS has no entry in ARMOR_SETS, so it must be handled
     * apart from the set lookup.
     */
    static final SuggestionProvider<CommandSourceStack> WEAPON_SUGGESTIONS =
            (ctx, builder) -> { for (String s : new String[]{"sword","axe","crossbow","shield","clear"}) builder.suggest(s); return builder.buildFuture(); };

    /**
     * Built from KenshiBiomeType.values() on every request, so a new biome constant is suggested
     * without editing this list.
     */
    static final SuggestionProvider<CommandSourceStack> BIOME_SUGGESTIONS =
            (ctx, builder) -> { for (com.alvidor.worldgen.KenshiBiomeType t : com.alvidor.worldgen.KenshiBiomeType.values()) builder.suggest(t.name().toLowerCase()); return builder.buildFuture(); };

    static final SuggestionProvider<CommandSourceStack> ON_OFF_SUGGESTIONS =
            (ctx, builder) -> { builder.suggest("on"); builder.suggest("off"); return builder.buildFuture(); };

    /** Подсказки имён фракций мода (в нижнем регистре). NONE не предлагаем. */
    static final SuggestionProvider<CommandSourceStack> FACTION_SUGGESTIONS = (ctx, builder) -> {
        for (com.alvidor.factions.FactionId f : com.alvidor.factions.FactionId.values()) {
            // NONE is skipped, so it is never offered even though it is a valid enum value.
            if (f != com.alvidor.factions.FactionId.NONE) builder.suggest(f.name().toLowerCase());
        }
        return builder.buildFuture();
    };

    /** Случайное оружие: в трети случаев арбалет, иначе простое ближнее. */
    static ItemStack randomWeapon(java.util.Random rng) {
        if (rng.nextInt(3) == 2) return new ItemStack(Items.f_42717_);
        return randomMeleeWeapon(rng);
    }

    /**
     * Случайное БЛИЖНЕЕ оружие (без арбалета). Только ПРОСТОЕ: железная палка (iron_stick) /
     * дубина (iron_club) / короткий топорик (short_cleaver). Если такого предмета нет —
     * пустой стек (безоружный), а не выдуманный предмет.
     */
    public static ItemStack randomMeleeWeapon(java.util.Random rng) {
        String[] cheap = { "iron_stick", "iron_club", "short_cleaver" };
        // nextInt(cheap.length) always yields an index inside the array, so names can be added to
        // cheap without touching this line.
        Item it = com.alvidor.item.KenshiItems.kenshiWeapon(cheap[rng.nextInt(cheap.length)]);
        // When kenshiWeapon returns null, the result is ItemStack.f_41583_ rather than a
        // substitute item.
        return it != null ? new ItemStack(it) : ItemStack.f_41583_;
    }

    /**
     * Ближнее оружие ПО ТРАДИЦИИ фракции (см. {@link com.alvidor.factions.FactionWeapons}).
     * Если пулл ничего не дал — отдаёт обычное {@link #randomMeleeWeapon}. Арбалет не выдаёт.
     */
    public static ItemStack factionMeleeWeapon(com.alvidor.factions.FactionId faction,
                                               net.minecraft.util.RandomSource rng) {
        // The RandomSource is used for one m_188505_ call only, which seeds a java.util.Random.
        // All later picks come from that copy.
        return factionMeleeWeapon(faction, new java.util.Random(rng.m_188505_()));
    }

    /** Предельная стоимость оружия для гражданских. */
    private static final int CIVILIAN_MAX_VALUE = 200;

    /**
     * Ближнее ПО ТРАДИЦИИ фракции, но только дешёвое (value ≤ CIVILIAN_MAX_VALUE): гражданских
     * НЕ вооружаем элитой. До 4 попыток; не нашли — общий {@link #randomMeleeWeapon}.
     */
    public static ItemStack civilianMeleeWeapon(com.alvidor.factions.FactionId faction,
                                                net.minecraft.util.RandomSource rng) {
        // One seed from rng drives the pool picks and the fallback at 115, so the whole choice is
        // reproducible for a given seed.
        java.util.Random r = new java.util.Random(rng.m_188505_());
        // At most 4 pool draws. If every draw is over the cap or has no WeaponSpec, the loop runs
        // out and the simple fallback is used.
        for (int i = 0; i < 4; i++) {
            String pick = com.alvidor.factions.FactionWeapons.pick(faction, r);
            // A null pick ends the search at once instead of spending the remaining attempts.
            if (pick == null) break;
            WeaponSpec spec = WeaponSpec.of(pick);
            // The cap is inclusive: a value of exactly 200 is allowed.
            if (spec == null || spec.value() > CIVILIAN_MAX_VALUE) continue;
            // A pick can pass the price check and still have no item. The loop then moves on to
            // the next attempt.
            Item it = com.alvidor.item.KenshiItems.kenshiWeapon(pick);
            if (it != null) return new ItemStack(it);
        }
        return randomMeleeWeapon(r);
    }

    /** {@link #factionMeleeWeapon}, но на {@link java.util.Random}. Нет — {@link #randomMeleeWeapon}. */
    public static ItemStack factionMeleeWeapon(com.alvidor.factions.FactionId faction, java.util.Random rng) {
        // A single pool draw with no retry and no price cap, unlike civilianMeleeWeapon.
        String pick = com.alvidor.factions.FactionWeapons.pick(faction, rng);
        if (pick != null) {
            Item it = com.alvidor.item.KenshiItems.kenshiWeapon(pick);
            if (it != null) return new ItemStack(it);
        }
        return randomMeleeWeapon(rng);
    }

    /**
     * Случайная экипировка Улья: оружие, иногда щит, и одно из — без брони / железный шлем /
     * железные кираса и поножи / полный железный или алмазный сет.
     */
    static void equipHive(HiveEntity hive, java.util.Random rng) {
        // meleeOnly=false, so the main hand may get f_42717_.
        equipHive(hive, rng, false);
    }

    static void equipHive(HiveEntity hive, java.util.Random rng, boolean meleeOnly) {
        // The main hand must be set first, because the next line reads the held item back from the
        // mob to decide on the shield.
        hive.m_8061_(EquipmentSlot.MAINHAND, meleeOnly ? randomMeleeWeapon(rng) : randomWeapon(rng));
        boolean mainIsCrossbow = hive.m_21205_().m_41720_() == Items.f_42717_;
        // щит — если в руке не арбалет и offhand не заблокирована
        if (!mainIsCrossbow && !AttackMoves.offhandLocked(hive) && rng.nextFloat() < 0.60f)
            hive.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        // Armor slots and the offhand are not cleared here. Anything already worn in a slot that
        // the roll does not overwrite stays on.
        EquipmentSlot[] all = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        // Five equally likely outcomes, 20% each: 0 nothing, 1 head only, 2 chest and legs, 3 full
        // iron, 4 full diamond.
        switch (rng.nextInt(5)) {
            // These are the same items as ARMOR_SETS "iron" at indices 0, 1 and 2, created fresh
            // here.
            case 1 -> hive.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            case 2 -> {
                hive.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
                hive.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
            }
            case 3 -> { for (int i = 0; i < 4; i++) hive.m_8061_(all[i], ARMOR_SETS.get("iron")[i].m_41777_()); }
            case 4 -> { for (int i = 0; i < 4; i++) hive.m_8061_(all[i], ARMOR_SETS.get("diamond")[i].m_41777_()); }
            default -> { /* голый */ }
        }
    }

    /**
     * Экипировка бойца: оружие (ближнее или арбалет), иногда щит, в половине случаев —
     * полный железный или алмазный сет.
     */
    static void equipWarrior(LivingEntity mob, java.util.Random rng) { equipWarrior(mob, rng, false); }

    // Дикие фракции экипируются как людоеды.
    private static boolean isSavage(com.alvidor.factions.FactionId f) {
        // These three factions skip both rank gear and FactionLoadout and always go through
        // equipCannibal.
        return f == com.alvidor.factions.FactionId.CANNIBALS
            || f == com.alvidor.factions.FactionId.FOGMEN
            || f == com.alvidor.factions.FactionId.HIVE_SWARM;
    }

    /**
     * Clears all armor and the offhand first, so re-equipping a mob leaves no earlier gear behind.
     * The main hand is always overwritten.
     */
    public static void equipForFaction(LivingEntity mob, com.alvidor.factions.FactionId faction,
                                       java.util.Random rng) {
        if (isSavage(faction)) { equipCannibal(mob, rng); return; }           // дикари: оружие из пулла, иногда безоружные
        // Despite the name, true means the faction is excluded from the f_42717_ roll and always
        // gets a melee weapon.
        boolean isCrossbow = faction == com.alvidor.factions.FactionId.SHEK_KINGDOM
                          || faction == com.alvidor.factions.FactionId.HOLY_NATION;
        // Only Shek uses this flag: it gets a leather chest in the base tier and always netherite
        // in the top tier.
        boolean arm = faction == com.alvidor.factions.FactionId.SHEK_KINGDOM;
        EquipmentSlot[] all = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        for (EquipmentSlot s : all) mob.m_8061_(s, ItemStack.f_41583_);       // обнуляем весь комплект
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_); // щит ставится ниже по условию
        // 20% — арбалет (кроме Шека и Святой нации), иначе ближнее.
        ItemStack main = (!isCrossbow && rng.nextFloat() < 0.2f)           // холы/шек НИКОГДА с арбалетом
                ? new ItemStack(Items.f_42717_)
                : factionMeleeWeapon(faction, rng);                        // ближний ПО ТРАДИЦИИ фракции
        mob.m_8061_(EquipmentSlot.MAINHAND, main);
        // щит — если в руке не арбалет и offhand не заблокирована
        if (main.m_41720_() != Items.f_42717_ && !AttackMoves.offhandLocked(mob) && rng.nextFloat() < 0.35f)
            mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));

        // Класс брони — по весам фракции (FactionLoadout).
        float[] w = com.alvidor.factions.FactionLoadout.weights(faction);
        // Weights are cumulative and need not sum to 1. Example: w = {2,1,1} gives roll in [0,4):
        // below 2 is base (50%), below 3 is iron (25%), the rest reinforced (25%). If all three
        // weights are 0, roll is 0, both checks fail and the top tier is chosen. w needs at least
        // 3 entries.
        float roll = rng.nextFloat() * (w[0] + w[1] + w[2]);               // 0=базовый,1=железо,2=усиленный
        if (roll < w[0]) {                                                 // БАЗОВЫЙ
            if (arm) { // шек: железо, но кираса кожаная
                // skipIdx 1 is the CHEST position in all, so the iron chest is never put on before
                // the leather one replaces it.
                wearSet(mob, all, ARMOR_SETS.get("iron"), 1);
                mob.m_8061_(EquipmentSlot.CHEST, ARMOR_SETS.get("leather")[1].m_41777_());
            } else wearSet(mob, all, ARMOR_SETS.get("leather"), -1);        // остальные — кожа
        } else if (roll < w[0] + w[1]) {                                   // ЖЕЛЕЗО
            wearSet(mob, all, ARMOR_SETS.get("iron"), -1);                  // всем — железо
        } else {                                                           // УСИЛЕННЫЙ
            // шек — незерит; остальные — алмаз или незерит поровну.
            wearSet(mob, all, ARMOR_SETS.get(arm ? "netherite" : (rng.nextBoolean() ? "netherite" : "diamond")), -1);
        }
    }

    /**
     * Экипировка по рангу в отряде: вождь — щит и тяжёлый сет (алмаз/незерит), заместитель —
     * часто щит и железо (иногда алмаз), рядовой — обычная фракционная экипировка
     * ({@link #equipForFaction}). Дикие фракции — как людоеды.
     */
    public static void equipRole(LivingEntity mob, com.alvidor.factions.FactionId faction,
                                 com.alvidor.entity.npc.patrol.PatrolComposition.Rank rank,
                                 java.util.Random rng) {
        // Savage factions ignore rank entirely.
        if (isSavage(faction)) { equipCannibal(mob, rng); return; }           // дикари без рангов
        EquipmentSlot[] all = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        for (EquipmentSlot s : all) mob.m_8061_(s, ItemStack.f_41583_);       // обнуляем весь комплект
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_); // щит ставится ниже по условию
        boolean isShek = faction == com.alvidor.factions.FactionId.SHEK_KINGDOM;
        // A null rank throws NullPointerException here, after the armor has already been cleared.
        switch (rank) {
            case LEADER -> { // ВОЖДЬ: простое ближнее + щит, сет алмаз/незерит (Шек — незерит)
                // Leaders and deputies get a simple melee weapon, not the faction's traditional
                // one.
                mob.m_8061_(EquipmentSlot.MAINHAND, randomMeleeWeapon(rng));
                if (!AttackMoves.offhandLocked(mob))
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                // Parsed as (isShek || nextBoolean()) ? ...; for Shek the short-circuit skips the
                // random draw.
                wearSet(mob, all, ARMOR_SETS.get(isShek || rng.nextBoolean() ? "netherite" : "diamond"), -1);
            }
            case DEPUTY -> { // ЗАМЕСТИТЕЛЬ: простое ближнее + щит (часто), железо, иногда алмаз (не у Шека)
                mob.m_8061_(EquipmentSlot.MAINHAND, randomMeleeWeapon(rng));
                // The 60% draw is taken before the lock check, so rng advances even when the
                // offhand is locked.
                if (rng.nextFloat() < 0.6f && !AttackMoves.offhandLocked(mob))
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                // Shek never gets diamond and consumes no draw here. Other factions get diamond
                // 20% of the time and iron otherwise.
                wearSet(mob, all, ARMOR_SETS.get(!isShek && rng.nextFloat() < 0.2f ? "diamond" : "iron"), -1);
            }
            // equipForFaction clears the slots again and rolls the FactionLoadout tiers.
            case PRIVATE -> equipForFaction(mob, faction, rng); // РЯДОВОЙ: обычная фракционная экипировка
        }
    }

    /** Людоеды и прочие дикари: без брони и щита, оружие из пулла людоедов (или простое).
     *  ~35% — безоружные. */
    private static void equipCannibal(LivingEntity mob, java.util.Random rng) {
        EquipmentSlot[] all = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        for (EquipmentSlot s : all) mob.m_8061_(s, net.minecraft.world.item.ItemStack.f_41583_);
        mob.m_8061_(EquipmentSlot.OFFHAND, net.minecraft.world.item.ItemStack.f_41583_);
        // Drawn before the pool pick, so the unarmed chance does not depend on the pick. The pick
        // is made even for unarmed mobs, so rng advances the same way in both cases.
        float r = rng.nextFloat();
        // оружие из пулла людоедов
        ItemStack cannibalWeapon = ItemStack.f_41583_;
        // Every savage faction draws from the CANNIBALS pool, not its own.
        String cannibalPick = com.alvidor.factions.FactionWeapons.pick(
                com.alvidor.factions.FactionId.CANNIBALS, rng);
        if (cannibalPick != null) {
            var cannibalItem = com.alvidor.item.KenshiItems.kenshiWeapon(cannibalPick);
            if (cannibalItem != null) cannibalWeapon = new ItemStack(cannibalItem);
        }

        // Below 0.35 the mob is unarmed. Otherwise it gets the pool weapon, or randomMeleeWeapon
        // when the pool produced nothing. Roughly 35% unarmed, 65% armed.
        ItemStack wep = r < 0.35f ? net.minecraft.world.item.ItemStack.f_41583_
                : (!cannibalWeapon.m_41619_() ? cannibalWeapon : randomMeleeWeapon(rng));
        mob.m_8061_(EquipmentSlot.MAINHAND, wep);
    }

    /**
     * slots[i] pairs with set[i], so every ARMOR_SETS array must list its four stacks in HEAD,
     * CHEST, LEGS, FEET order. skipIdx -1 fills every slot; 0..3 leaves that one slot untouched.
     * Each slot gets m_41777_ of the shared template, not the template stack itself.
     */
    private static void wearSet(LivingEntity mob, EquipmentSlot[] slots, ItemStack[] set, int skipIdx) {
        for (int i = 0; i < slots.length; i++)
            if (i != skipIdx) mob.m_8061_(slots[i], set[i].m_41777_());
    }

    static void equipWarrior(LivingEntity mob, java.util.Random rng, boolean meleeOnly) {
        mob.m_8061_(EquipmentSlot.MAINHAND, meleeOnly ? randomMeleeWeapon(rng) : randomWeapon(rng));
        // второй предмет — ТОЛЬКО щит и ТОЛЬКО в свободную offhand (арбалет/блокировка offhand мешают)
        if (mob.m_21205_().m_41720_() != Items.f_42717_ && !AttackMoves.offhandLocked(mob) && rng.nextFloat() < 0.4f)
            mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        // Without the set, armor slots are not cleared and old gear stays. Overall: 50% no set,
        // 35% iron, 15% diamond (0.5 × 0.3).
        if (rng.nextFloat() < 0.5f) { // ~половина — в комплекте
            EquipmentSlot[] all = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
            ItemStack[] set = ARMOR_SETS.get(rng.nextFloat() < 0.3f ? "diamond" : "iron");
            for (int i = 0; i < all.length; i++) mob.m_8061_(all[i], set[i].m_41777_());
        }
    }

    // --- Очередь отложенных задач по серверным тикам. ---
    private record PendingTask(int[] delay, Runnable action) {}
    /**
     * A plain ArrayList with no locking, so scheduleTask, clearPendingTasks and tickPending must
     * all run on one thread. The delay sits in an int[] because record fields are final and the
     * counter is decremented in place.
     */
    private static final List<PendingTask> PENDING = new ArrayList<>();

    /** Запланировать действие через {@code ticks} серверных тиков. */
    public static void scheduleTask(int ticks, Runnable action) { PENDING.add(new PendingTask(new int[]{ ticks }, action)); }

    /** Сбросить очередь отложенных задач. */
    public static void clearPendingTasks() { PENDING.clear(); }

    /** Тикнуть очередь и выполнить задачи, у которых истекла задержка. */
    public static void tickPending() {
        if (PENDING.isEmpty()) return; // быстрый выход
        List<PendingTask> due = null;  // лениво — тик без готовых задач НЕ аллоцирует
        var it = PENDING.iterator();
        while (it.hasNext()) {
            PendingTask p = it.next();
            // The counter is decremented before the test. ticks=3 runs on the third tick call;
            // ticks of 1, 0 or any negative value run on the very next call.
            if (--p.delay()[0] <= 0) { it.remove();
                if (due == null) due = new ArrayList<>(2);
                due.add(p); }
        }
        if (due == null) return;
        // Due tasks run only after the iterator is done. An action may call scheduleTask or
        // clearPendingTasks without breaking the loop, and anything it schedules is first counted
        // on the next tick. Tasks run in the order they were scheduled.
        for (PendingTask p : due) {
            // Only Exception is caught; an Error still propagates, and any later due tasks in this
            // tick are then not run.
            try {
                p.action().run();
            } catch (Exception e) {
                // Упавшая задача не должна рвать тик сервера, но и молча терять её нельзя:
                // ERROR видно всегда, не требует /kenshi log on.
                AlviDor.LOGGER.error("[Kenshi] отложенная задача упала", e);
            }
        }
    }

    // /kenshi log on|off — переключить расширенное логирование мода в рантайме.
    private static int setLog(CommandSourceStack src, boolean on) {
        // The flag changes before the feedback is sent, so the message always matches the new
        // state.
        com.alvidor.KenshiLog.setVerbose(on);
        src.m_288197_(() -> Component.m_237113_(on
                ? "Логирование ВКЛЮЧЕНО (info/debug + боевой журнал)"
                : "Логирование ВЫКЛЮЧЕНО (предупреждения и ошибки пишутся всегда)"), true);
        // Brigadier treats the returned 1 as the success count.
        return 1;
    }

    /**
     * All three roots (/kenshi, /ks, /kc) share KenshiCommandGate.allows; a child node cannot
     * loosen its parent's requires.
     */
    public static void register(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher,
                                net.minecraft.commands.CommandBuildContext ctx) {
        dispatcher.register(
                Commands.m_82127_("kenshi")
                        // доступ к /kenshi — см. KenshiCommandGate.allows
                        .requires(com.alvidor.command.KenshiCommandGate::allows)
                        .then(com.alvidor.command.MobCommands.node())
                        .then(com.alvidor.command.WorldCommands.node())
                        .then(com.alvidor.command.WorldCommands.devNode())
                        .then(com.alvidor.command.FactionCommands.node())
                        .then(com.alvidor.command.SpawnCommands.node())
                        .then(com.alvidor.command.SpawnCommands.giveNode())
                        .then(com.alvidor.command.DebugCommands.node())
                        .then(com.alvidor.command.DebugScenarioCommands.node())
                        .then(DebugWarCommands.build())
                        .then(com.alvidor.command.SteelRingCommands.build())
                        .then(com.alvidor.command.FixCommands.node())
                        .then(com.alvidor.command.SkillCommands.node())
                        // /kenshi log on|off — переключить ЭТОТ мод в режим отладки.
                        .then(Commands.m_82127_("log")
                                .then(Commands.m_82127_("on")
                                        .executes(c -> setLog(c.getSource(), true)))
                                .then(Commands.m_82127_("off")
                                        .executes(c -> setLog(c.getSource(), false)))
                                .executes(c -> { // без аргумента — показать текущее состояние
                                    c.getSource().m_288197_(() -> Component.m_237113_(
                                            "Логирование: " + (com.alvidor.KenshiLog.isVerbose() ? "ВКЛ" : "ВЫКЛ")), false);
                                    return 1;
                                }))
                        // /kenshi goro — телепорт к якорному поселению каннибалов этого сида
                        // (GoroVoblya.homePos), на поверхность.
                        .then(Commands.m_82127_("goro")
                                .executes(c -> {
                                    CommandSourceStack src = c.getSource();
                                    ServerLevel lvl = src.m_81372_();
                                    var p = com.alvidor.entity.npc.GoroVoblya.homePos(lvl);
                                    // null means the seed has no anchor settlement; 0 marks the
                                    // command as failed.
                                    if (p == null) {
                                        src.m_81352_(Component.m_237113_("Горо Вобля: в этом сиде нет якорного поселения каннибалов"));
                                        return 0;
                                    }
                                    // The player lands 8 blocks toward +z, but the message at 357
                                    // prints the home x and z together with the y of the offset
                                    // column.
                                    int lx = p.m_123341_(), lz = p.m_123343_() + 8; // на 8 блоков южнее
                                    // The chunk holding (lx, lz) is touched before the heightmap
                                    // read. >> 4 floors for negatives: -17 >> 4 = -2.
                                    lvl.m_6325_(lx >> 4, lz >> 4);
                                    int ty = lvl.m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
                                    ServerPlayer sp = src.m_81375_();
                                    // +0.5 centres the player on the block, and the player's own
                                    // rotation is kept.
                                    sp.m_8999_(lvl, lx + 0.5, ty + 1, lz + 0.5, sp.m_146908_(), sp.m_146909_());
                                    src.m_288197_(() -> Component.m_237113_(
                                            "Горо Вобля: " + p.m_123341_() + ", " + ty + ", " + p.m_123343_()), false);
                                    return 1;
                                }))
                        // /kenshi mapcheck [radius] — диагностика карты вокруг игрока (см. MapCheck),
                        // радиус по умолчанию 96.
                        .then(Commands.m_82127_("mapcheck")
                                .executes(c -> {
                                    // The default 96 lies inside the 32..256 range that the radius
                                    // argument enforces.
                                    com.alvidor.worldgen.MapCheck.run(c.getSource().m_81375_(), 96);
                                    return 1;
                                })
                                .then(Commands.m_82129_("radius",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(32, 256))
                                        .executes(c -> {
                                            com.alvidor.worldgen.MapCheck.run(c.getSource().m_81375_(),
                                                    com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "radius"));
                                            return 1;
                                        })))
                        // /kenshi terraincheck [radius] — диагностика рельефа вокруг игрока
                        // (см. MapCheck.terrain), радиус по умолчанию 96.
                        .then(Commands.m_82127_("terraincheck")
                                .executes(c -> {
                                    com.alvidor.worldgen.MapCheck.terrain(c.getSource().m_81375_(), 96);
                                    return 1;
                                })
                                .then(Commands.m_82129_("radius",
                                                com.mojang.brigadier.arguments.IntegerArgumentType.integer(32, 256))
                                        .executes(c -> {
                                            com.alvidor.worldgen.MapCheck.terrain(c.getSource().m_81375_(),
                                                    com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(c, "radius"));
                                            return 1;
                                        })))
                        // /kenshi map — экспорт карты континента (см. ContinentMapExporter).
                        .then(Commands.m_82127_("map")
                                .executes(c -> {
                                    com.alvidor.worldgen.ContinentMapExporter.export(c.getSource().m_81375_(), false);
                                    return 1;
                                }))
        );

        // Короткий алиас /ks <type> — спавн через SpawnCommands.typeArg().
        dispatcher.register(Commands.m_82127_("ks")
                .requires(com.alvidor.command.KenshiCommandGate::allows) // спавн = чит → /ks тем же гейтом
                .then(com.alvidor.command.SpawnCommands.typeArg()));

        // /kc — очистить поле (см. DebugBattleCommands.clearField).
        dispatcher.register(Commands.m_82127_("kc")
                .requires(com.alvidor.command.KenshiCommandGate::allows)
                .executes(c -> {
                    // The result of clearField becomes the command result.
                    return DebugBattleCommands.clearField(c.getSource());
                }));

        // Тактические бои — см. TestBattleCommands.
        TestBattleCommands.register(dispatcher);
    }
}
