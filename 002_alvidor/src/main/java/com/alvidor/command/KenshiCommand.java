/*
 * Builds the mod's chat commands, the shared routines that arm and dress mobs, and a small
 * delayed-task queue driven by ticks. The equip helpers build on each other. equipRole handles
 * ranks and hands privates to equipForFaction, and savage factions are diverted to equipCannibal.
 * Most paths fall back to randomMeleeWeapon when a faction pool or an item lookup yields nothing.
 * The mainhand is always set before the shield roll, because a crossbow in the mainhand rules the
 * shield out. The pending-task list is static shared state: scheduleTask adds tasks, tickPending
 * counts them down and runs them, and clearPendingTasks drops them all.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.KenshiLog;
import com.alvidor.city.TradePricing;
import com.alvidor.combat.kenshi.ArmourStats;
import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.GoroVoblya;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionOutfit;
import com.alvidor.factions.FactionWeapons;
import com.alvidor.item.KenshiItems;
import com.alvidor.item.WeaponQuality;
import com.alvidor.network.LawPacket;
import com.alvidor.voice.VoiceServer;
import com.alvidor.worldgen.KenshiBiomeType;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Команды мода (/kenshi, /ks, /kc) и общая экипировка мобов.
 */
public final class KenshiCommand {
    /**
     * The private constructor keeps the class from being instantiated; it has only static members.
     */
    private KenshiCommand() {}

    static final int MAX_SEARCH_RADIUS = 128;

    /** Наборы брони по названию материала (четыре предмета на набор). */
    static final Map<String, ItemStack[]> ARMOR_SETS = Map.of(
            "iron", new ItemStack[]{new ItemStack(Items.f_42468_),
                    new ItemStack(Items.f_42469_),
                    new ItemStack(Items.f_42470_),
                    new ItemStack(Items.f_42471_)},
            "gold", new ItemStack[]{new ItemStack(Items.f_42476_),
                    new ItemStack(Items.f_42477_),
                    new ItemStack(Items.f_42478_),
                    new ItemStack(Items.f_42479_)},
            "diamond", new ItemStack[]{new ItemStack(Items.f_42472_),
                    new ItemStack(Items.f_42473_),
                    new ItemStack(Items.f_42474_),
                    new ItemStack(Items.f_42475_)},
            "netherite", new ItemStack[]{new ItemStack(Items.f_42480_),
                    new ItemStack(Items.f_42481_),
                    new ItemStack(Items.f_42482_),
                    new ItemStack(Items.f_42483_)},
            "leather", new ItemStack[]{new ItemStack(Items.f_42407_),
                    new ItemStack(Items.f_42408_),
                    new ItemStack(Items.f_42462_),
                    new ItemStack(Items.f_42463_)},
            "chainmail", new ItemStack[]{new ItemStack(Items.f_42464_),
                    new ItemStack(Items.f_42465_),
                    new ItemStack(Items.f_42466_),
                    new ItemStack(Items.f_42467_)});

    /**
     * Offers the six ARMOR_SETS keys plus "clear". These are only completions, so a typed value
     * outside this list is not rejected here.
     */
    static final SuggestionProvider<CommandSourceStack> ARMOR_SUGGESTIONS = (c, b) -> {
        for (String s : new String[]{"iron", "gold", "diamond", "netherite",
                "leather", "chainmail", "clear"}) b.suggest(s);
        return b.buildFuture();
    };

    /**
     * Offers the weapon keywords "sword", "axe", "crossbow" and "shield" for tab completion, with
     * "clear" alongside them.
     */
    static final SuggestionProvider<CommandSourceStack> WEAPON_SUGGESTIONS = (c, b) -> {
        for (String s : new String[]{"sword", "axe", "crossbow", "shield", "clear"}) b.suggest(s);
        return b.buildFuture();
    };

    /** Подсказки имён биомов. */
    static final SuggestionProvider<CommandSourceStack> BIOME_SUGGESTIONS = (c, b) -> {
        // Suggestions are lower-cased enum names, so turning a typed value back into a constant
        // with valueOf needs it upper-cased again.
        for (KenshiBiomeType t : KenshiBiomeType.values()) b.suggest(t.name().toLowerCase());
        return b.buildFuture();
    };

    static final SuggestionProvider<CommandSourceStack> ON_OFF_SUGGESTIONS = (c, b) -> {
        b.suggest("on");
        b.suggest("off");
        return b.buildFuture();
    };

    /** Подсказки фракций (кроме NONE). */
    static final SuggestionProvider<CommandSourceStack> FACTION_SUGGESTIONS = (c, b) -> {
        // NONE is skipped so it is never offered as a target. The other factions are lower-cased
        // in the same way as the biome names.
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE) b.suggest(f.name().toLowerCase());
        }
        return b.buildFuture();
    };

    /**
     * Случайное оружие: с шансом 1/3 — арбалет без фракции,
     * иначе дешёвое оружие ближнего боя ({@link #randomMeleeWeapon}).
     */
    static ItemStack randomWeapon(Random rng) {
        // nextInt(3) yields 0, 1 or 2, and only 2 picks the crossbow, so one roll in three gives a
        // crossbow built for FactionId.NONE.
        return rng.nextInt(3) == 2
                ? FactionCrossbows.stack(FactionId.NONE, rng)
                : randomMeleeWeapon(rng);
    }

    public static ItemStack randomMeleeWeapon(Random rng) {
        // The three cheap ids are equally likely, each with a chance of one in three.
        String[] cheap = {"iron_stick", "iron_club", "short_cleaver"};
        Item item = KenshiItems.kenshiWeapon(cheap[rng.nextInt(cheap.length)]);
        // If the id has no registered item, the result is the empty stack, so callers that fall
        // back here can still end up unarmed.
        return item != null ? new ItemStack(item) : ItemStack.f_41583_;
    }

    /** То же, что {@link #factionMeleeWeapon(FactionId, Random)}, с {@link Random} из {@link RandomSource}. */
    public static ItemStack factionMeleeWeapon(FactionId faction, RandomSource rng) {
        // One value drawn from the RandomSource seeds a fresh java.util.Random, so every later
        // pick in this call follows from that single draw.
        return factionMeleeWeapon(faction, new Random(rng.m_188505_()));
    }

    /**
     * Оружие мирного жителя: из пула фракции, но не дороже
     * {@link #CIVILIAN_MAX_VALUE}; 4 попытки, дальше — заглушка.
     */
    public static ItemStack civilianMeleeWeapon(FactionId faction, RandomSource rng) {
        // Seeded from one draw in the same way as the RandomSource overload of factionMeleeWeapon;
        // the retries and the fallback all use r.
        Random r = new Random(rng.m_188505_());
        for (int tries = 0; tries < 4; tries++) {
            String id = FactionWeapons.pick(faction, r);
            // A null pick ends the retries at once and goes straight to the cheap fallback.
            if (id == null) break;
            com.alvidor.combat.WeaponSpec spec = com.alvidor.combat.WeaponSpec.of(id);
            // A pick with no spec, with a spec value over 200, or without a registered item still
            // uses up one try. For example, picks valued 350 and then 180 skip the first and
            // return the second.
            if (spec != null && spec.value() <= CIVILIAN_MAX_VALUE) {
                Item item = KenshiItems.kenshiWeapon(id);
                if (item != null) return new ItemStack(item);
            }
        }
        // This is reached after four failed tries or a null pick; the fallback ignores the price
        // cap.
        return randomMeleeWeapon(r);
    }

    /** Потолок цены для гражданского оружия (см. {@link #civilianMeleeWeapon}). */
    private static final int CIVILIAN_MAX_VALUE = 200;

    public static ItemStack factionMeleeWeapon(FactionId faction, Random rng) {
        // Unlike the capped variants, this takes the first pick with no price check and no
        // retries.
        String id = FactionWeapons.pick(faction, rng);
        if (id != null) {
            Item item = KenshiItems.kenshiWeapon(id);
            if (item != null) return new ItemStack(item);
        }
        // Reached when the pool gives no id or the id has no registered item.
        return randomMeleeWeapon(rng);
    }

    /**
     * Оружие ополченца: из пула фракции, не дороже {@code maxValue};
     * 6 попыток, дальше — заглушка.
     *
     * @param maxValue потолок цены оружия
     */
    public static ItemStack militiaWeapon(FactionId faction, int maxValue, Random r) {
        // Has the same loop shape as civilianMeleeWeapon, but the cap comes from the caller and
        // there are six tries. With maxValue 0, only specs whose value is 0 or less pass.
        for (int tries = 0; tries < 6; tries++) {
            String id = FactionWeapons.pick(faction, r);
            if (id == null) break;
            com.alvidor.combat.WeaponSpec spec = com.alvidor.combat.WeaponSpec.of(id);
            // A missing spec or a spec over the cap uses up a try without trying the item lookup.
            if (spec == null || spec.value() > maxValue) continue;
            Item item = KenshiItems.kenshiWeapon(id);
            if (item != null) return new ItemStack(item);
        }
        // The fallback is not bound by maxValue.
        return randomMeleeWeapon(r);
    }

    static void equipHive(KenshiMobBase hive, Random rng) {
        // meleeOnly defaults to false, so a crossbow stays possible through randomWeapon.
        equipHive(hive, rng, false);
    }

    /**
     * Оружие, иногда щит и броня фракции хива случайной полноты.
     */
    static void equipHive(KenshiMobBase hive, Random rng, boolean meleeOnly) {
        // The mainhand must be filled first because the crossbow test below reads it back from the
        // mob.
        hive.m_8061_(EquipmentSlot.MAINHAND, meleeOnly ? randomMeleeWeapon(rng) : randomWeapon(rng));
        // арбалет — двуручный: щит под него не берём
        boolean hasCrossbow = hive.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem;
        // The 60% shield roll is drawn only when the first two conditions pass, so a crossbow
        // holder or a mob with a locked offhand uses one fewer random value.
        if (!hasCrossbow && !AttackMoves.offhandLocked(hive) && rng.nextFloat() < 0.6f) {
            hive.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
        // The outfit faction comes from the mob itself, not from a parameter.
        FactionId fid = hive.getFactionId();
        // The five cases are equally likely: 0 gives no armour (20%), 1 or 2 give partial medium
        // armour at 0.5 (40%), 3 gives full medium (20%) and 4 gives full heavy (20%).
        switch (rng.nextInt(5)) {
            case 1, 2 -> FactionOutfit.dressPartly(hive, fid, FactionOutfit.Tier.MEDIUM, 0.5f, rng);
            case 3 -> FactionOutfit.dress(hive, fid, FactionOutfit.Tier.MEDIUM, rng);
            case 4 -> FactionOutfit.dress(hive, fid, FactionOutfit.Tier.HEAVY, rng);
            default -> {}    // 0 — без брони
        }
    }

    /** Воин без роли: оружие, иногда щит и броня. */
    static void equipWarrior(LivingEntity mob, Random rng) {
        equipWarrior(mob, rng, false);
    }

    /** Дикие фракции: без брони и щита, экипируются через {@link #equipCannibal}. */
    private static boolean isSavage(FactionId f) {
        // These three factions are routed to equipCannibal by both equipForFaction and equipRole.
        return f == FactionId.CANNIBALS || f == FactionId.FOGMEN
                || f == FactionId.HIVE_SWARM;
    }

    /**
     * Боец фракции: с шансом 20% — арбалет фракции (кроме фракций без арбалетов),
     * иначе оружие ближнего боя из её пула; иногда щит; броня фракции.
     */
    public static void equipForFaction(LivingEntity mob, FactionId faction, Random rng) {
        // Savage factions return early, so they get no crossbow roll, no shield and no outfit.
        if (isSavage(faction)) {
            equipCannibal(mob, rng);
            return;
        }
        // These two factions never get a crossbow. Because of the short-circuit, the 20% roll is
        // not even drawn for them, which shifts the later random values.
        boolean noCrossbow = faction == FactionId.SHEK_KINGDOM
                || faction == FactionId.HOLY_NATION;
        // Clearing the offhand first stops a shield from earlier equipping surviving when this
        // roll gives no shield or a crossbow.
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);   // ниже может дать щит
        // For example, a roll of 0.15 gives a faction crossbow for UNITED_CITIES, while for
        // HOLY_NATION no roll is drawn and a melee weapon from its pool is chosen.
        ItemStack weapon = !noCrossbow && rng.nextFloat() < 0.2f
                ? FactionCrossbows.stack(faction, rng)
                : factionMeleeWeapon(faction, rng);
        mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
        // арбалет — двуручный: щит под него не берём (как у хивов)
        if (!(weapon.m_41720_() instanceof net.minecraft.world.item.CrossbowItem)
                && !AttackMoves.offhandLocked(mob) && rng.nextFloat() < 0.35f) {
            // The shield chance here is 35%, compared with 60% for hives and 40% for plain
            // warriors.
            mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
        // The armour tier is rolled per faction by FactionOutfit.roll instead of being fixed.
        FactionOutfit.dress(mob, faction, FactionOutfit.roll(faction, rng), rng);
    }

    /**
     * Экипировка по рангу: лидер — лучшее из трёх, щит и тяжёлая броня;
     * зам — лучшее из двух, часто щит; рядовой — {@link #equipForFaction}.
     */
    public static void equipRole(LivingEntity mob, FactionId faction,
                                 com.alvidor.entity.npc.patrol.PatrolComposition.Rank rank,
                                 Random rng) {
        // The savage check comes before the rank switch, so for these factions the rank is ignored
        // and neither weapon grading nor the trophy chest applies.
        if (isSavage(faction)) {
            equipCannibal(mob, rng);
            return;
        }
        // The offhand is cleared so that any rank that gets no shield ends with an empty offhand.
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        switch (rank) {
            case LEADER -> {
                // Draws three faction weapons and keeps the one with the highest TradePricing
                // price.
                mob.m_8061_(EquipmentSlot.MAINHAND, bestOf(faction, 3, rng));
                // A leader gets a shield every time unless AttackMoves locks the offhand.
                if (!AttackMoves.offhandLocked(mob)) {
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                }
                // Only the leader's outfit is given an explicit armour grade, SPECIALIST, on top
                // of the heavy tier.
                FactionOutfit.dress(mob, faction, FactionOutfit.Tier.HEAVY, ArmourStats.Grade.SPECIALIST, rng);
            }
            case DEPUTY -> {
                mob.m_8061_(EquipmentSlot.MAINHAND, bestOf(faction, 2, rng));
                // The 60% roll comes before the lock check, so it is drawn even when the offhand
                // is locked.
                if (rng.nextFloat() < 0.6f && !AttackMoves.offhandLocked(mob)) {
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
                }
                // The deputy gets heavy armour with a 20% chance and medium armour otherwise.
                FactionOutfit.dress(mob, faction, rng.nextFloat() < 0.2f
                        ? FactionOutfit.Tier.HEAVY : FactionOutfit.Tier.MEDIUM, rng);
            }
            // Privates get the plain faction kit, which includes the possible crossbow and its own
            // offhand reset.
            case PRIVATE -> equipForFaction(mob, faction, rng);
            // Any other rank keeps its current mainhand, with the offhand already emptied, and is
            // still graded below.
            default -> {}
        }
        // Grading runs after every rank branch, so even a private's melee weapon gets a quality
        // rolled from faction and rank.
        gradeWeapon(mob.m_21205_(), faction, rank, rng);
        // ~10% не-лидеров у рейдеров носят трофейный нагрудник чужой фракции
        if (rank != com.alvidor.entity.npc.patrol.PatrolComposition.Rank.LEADER
                && faction.isRaider() && rng.nextInt(10) == 0) {
            // Only non-leaders of raider factions roll for a trophy, at one in ten through
            // nextInt(10) == 0, and the roll is drawn only when the faction is a raider. The
            // source faction is picked uniformly from the four in TROPHY_FROM.
            FactionOutfit.trophyChest(mob,
                    TROPHY_FROM[rng.nextInt(TROPHY_FROM.length)], rng);
        }
    }

    /**
     * Lists the four factions whose chests can appear as raider trophies; the index is chosen
     * uniformly.
     */
    private static final FactionId[] TROPHY_FROM = {
        FactionId.HOLY_NATION, FactionId.UNITED_CITIES,
        FactionId.SHEK_KINGDOM, FactionId.TRADERS_GUILD };

    /** Самое дорогое из {@code n} фракционных оружий; если пусто — заглушка. */
    private static ItemStack bestOf(FactionId faction, int n, Random rng) {
        // Starting from the empty stack with bestPrice -1 means the first candidate is always
        // taken, even at price 0.
        ItemStack best = ItemStack.f_41583_;
        int bestPrice = -1;
        for (int i = 0; i < n; i++) {
            ItemStack s = factionMeleeWeapon(faction, rng);
            int p = TradePricing.priceOf(s);
            // The strict greater-than keeps the earliest weapon on a tie. For example, prices 120,
            // 300 and 300 select the second candidate.
            if (p > bestPrice) {
                best = s;
                bestPrice = p;
            }
        }
        // If the winner is empty, because every candidate resolved to no item, one more cheap roll
        // is made.
        return best.m_41619_() ? randomMeleeWeapon(rng) : best;
    }

    private static void gradeWeapon(ItemStack w,
            FactionId faction,
            com.alvidor.entity.npc.patrol.PatrolComposition.Rank rank, Random rng) {
        // Empty hands and crossbows are left ungraded.
        if (w.m_41619_() || w.m_41720_() instanceof net.minecraft.world.item.CrossbowItem) return;
        // The quality is rolled by FactionWeaponGrades from the faction and rank, then stored on
        // the mainhand stack through WeaponQuality.
        WeaponQuality.set(w, com.alvidor.factions.FactionWeaponGrades.roll(faction, rank, rng));
    }

    /** Dress a savage clan: no armour, no offhand, and either bare hands
     *  or a weapon from the cannibal pool (cheap fallback if none). */
    private static void equipCannibal(LivingEntity mob, Random rng) {
        // Strip all armour and the offhand.
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET})
            mob.m_8061_(s, ItemStack.f_41583_);
        // The offhand is stripped as well, so a savage never keeps a shield from earlier
        // equipping.
        mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // r is drawn before the pool pick, and the pick happens even for a mob that ends up
        // bare-handed, so random use is the same up to the fallback.
        float r = rng.nextFloat();
        ItemStack savageWeapon = ItemStack.f_41583_;
        // The CANNIBALS pool is used for every savage faction, including FOGMEN and HIVE_SWARM.
        String savageId = FactionWeapons.pick(FactionId.CANNIBALS, rng);
        if (savageId != null) {
            Item it = KenshiItems.kenshiWeapon(savageId);
            if (it != null) savageWeapon = new ItemStack(it);
        }
        // 35% bare-handed, else the clan weapon, else a cheap fallback.
        ItemStack weapon = r < 0.35f ? ItemStack.f_41583_
                : !savageWeapon.m_41619_() ? savageWeapon : randomMeleeWeapon(rng);
        // For example, r = 0.2 leaves the mob bare-handed, while r = 0.7 gives the pool weapon if
        // it resolved and otherwise a cheap melee weapon.
        mob.m_8061_(EquipmentSlot.MAINHAND, weapon);
    }

    /** @param meleeOnly true — только оружие ближнего боя, без арбалета */
    static void equipWarrior(LivingEntity mob, Random rng, boolean meleeOnly) {
        // The mainhand is set first because the shield test reads it back.
        mob.m_8061_(EquipmentSlot.MAINHAND, meleeOnly ? randomMeleeWeapon(rng) : randomWeapon(rng));
        // арбалет — двуручный: щит под него не берём (как у хивов)
        if (!(mob.m_21205_().m_41720_() instanceof net.minecraft.world.item.CrossbowItem)
                && !AttackMoves.offhandLocked(mob) && rng.nextFloat() < 0.4f) {
            // Gives a 40% shield, only when the mainhand is not a crossbow and the offhand is not
            // locked.
            mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
        }
        // с шансом 50% — броня своей фракции
        if (rng.nextFloat() < 0.5f) {
            // Mobs that are not a KenshiMobBase are dressed as FactionId.NONE. Half of warriors
            // get armour, and 30% of those get heavy armour, so overall 15% are heavy, 35% are
            // medium and 50% have none.
            FactionId fid = mob instanceof KenshiMobBase km ? km.getFactionId() : FactionId.NONE;
            FactionOutfit.dress(mob, fid,
                    rng.nextFloat() < 0.3f ? FactionOutfit.Tier.HEAVY : FactionOutfit.Tier.MEDIUM, rng);
        }
    }

    // ─── Локальный планировщик ───────────────────

    private record PendingTask(int[] delay, Runnable action) {}

    /**
     * This static list is changed only by scheduleTask, clearPendingTasks and tickPending. The
     * delay is kept in a one-element array so it can be counted down, because record components
     * are final.
     */
    private static final java.util.List<PendingTask> PENDING = new java.util.ArrayList<>();

    public static void scheduleTask(int ticks, Runnable action) {
        // ticks is the number of tickPending calls before the task runs, and a value of 1 or less
        // runs it on the next call. For example, 3 counts down to 2, 1 and 0 and runs on the third
        // call.
        PENDING.add(new PendingTask(new int[]{ticks}, action));
    }

    /**
     * Drops every queued task without running it.
     */
    public static void clearPendingTasks() { PENDING.clear(); }

    public static void tickPending() {
        if (PENDING.isEmpty()) return;
        java.util.List<PendingTask> due = null;
        // сначала отбираем созревшие задачи, выполняем — уже вне обхода списка
        for (java.util.Iterator<PendingTask> it = PENDING.iterator(); it.hasNext(); ) {
            PendingTask t = it.next();
            // The decrement happens before the test, so each call counts a task exactly once.
            if (--t.delay()[0] <= 0) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                it.remove();
                if (due == null) due = new ArrayList<>(2);
                due.add(t);
            }
        }
        if (due == null) return;
        for (PendingTask t : due) {
            try {
                // Actions run only after the loop has finished, so an action may call
                // scheduleTask; the new task joins PENDING and is first counted on the next call.
                t.action().run();
            } catch (Exception e) {
                // A failing action is logged and not re-queued, and the remaining due tasks still
                // run.
                AlviDor.LOGGER.error("[Kenshi] отложенная задача упала", e);
            }
        }
    }

    // ─── /kenshi log — тумблер подробного лога ──────────────

    private static int setLog(CommandSourceStack src, boolean on) {
        // Sets the global verbose flag in KenshiLog, which the bare /kenshi log status reply reads
        // back.
        KenshiLog.setVerbose(on);
        src.m_288197_(() -> Component.m_237113_(on
                ? "Логирование ВКЛЮЧЕНО (info/debug + боевой журнал)"
                : "Логирование ВЫКЛЮЧЕНО (предупреждения и ошибки пишутся всегда)"), true);
        // Returns 1 as the command result, as every success path in this class does.
        return 1;
    }

    // ─── РЕГИСТРАЦИЯ ────────────────────────────────────────────────────

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext ctx) {
        // /voicetest has no requires filter. It flips the echo state for the caller's UUID and
        // reports the new state through a translation key.
        dispatcher.register(Commands.m_82127_("voicetest")
                .executes(c -> {
                    ServerPlayer sp = c.getSource().m_81375_();
                    boolean on = VoiceServer.toggleEcho(sp.m_20148_());
                    c.getSource().m_288197_(() -> Component.m_237115_(
                            on ? "alvidor.voice.test_on" : "alvidor.voice.test_off"), false);
                    return 1;
                }));

        // /laws is also ungated. It finds the law land at the player's x and z coordinates and
        // sends a LawPacket for it with the flags false and true.
        dispatcher.register(Commands.m_82127_("laws")
                .executes(c -> {
                    var player = c.getSource().m_81375_();
                    var level = player.m_284548_();
                    var land = com.alvidor.law.LawCourt.landAt(level, player.m_146903_(), player.m_146907_());
                    LawPacket.send(player, land, false, true);
                    return 1;
                }));

        // Every child of /kenshi inherits the KenshiCommandGate check. The subtrees come from the
        // sibling command classes, and the log, goro, mapcheck, terraincheck and map nodes are
        // built inline below.
        dispatcher.register(Commands.m_82127_("kenshi")
                .requires(KenshiCommandGate::allows)
                .then(MobCommands.node())
                .then(WorldCommands.node())
                .then(WorldCommands.devNode())
                .then(FactionCommands.node())
                .then(SpawnCommands.node())
                .then(SpawnCommands.giveNode())
                .then(DebugCommands.node())
                .then(DebugScenarioCommands.node())
                .then(DebugWarCommands.build())
                .then(AlifeCommands.build())
                .then(AdminCommands.build())
                .then(RulesCommands.build())
                .then(SteelRingCommands.build())
                .then(FixCommands.node())
                .then(SkillCommands.node())
                .then(Commands.m_82127_("log")
                        .then(Commands.m_82127_("on").executes(c -> KenshiCommand.setLog(c.getSource(), true)))
                        .then(Commands.m_82127_("off").executes(c -> KenshiCommand.setLog(c.getSource(), false)))
                        .executes(c -> { c.getSource().m_288197_(() -> Component.m_237113_(
                                "Логирование: " + (KenshiLog.isVerbose() ? "ВКЛ" : "ВЫКЛ")), false); return 1; }))
                // /kenshi goro — телепорт к поселению Горо Вобли
                .then(Commands.m_82127_("goro")
                        .executes(c -> {
                            var src = c.getSource();
                            var lvl = src.m_81372_();
                            var pos = GoroVoblya.homePos(lvl);
                            // homePos returns null when the world seed has no anchor settlement,
                            // in which case the command fails with 0.
                            if (pos == null) {
                                src.m_81352_(Component.m_237113_("Горо Вобля: в этом сиде нет якорного поселения каннибалов"));
                                return 0;
                            }
                            // прогружаем чанк, чтобы карта высот была готова
                            int lx = pos.m_123341_(), lz = pos.m_123343_() + 8;
                            // The >> 4 turns block coordinates into chunk coordinates. For
                            // example, an anchor at x 100, z 200 gives a target of 100, 208, which
                            // is chunk 6, 13. Loading that chunk first means the heightmap query
                            // sees real terrain.
                            lvl.m_6325_(lx >> 4, lz >> 4);
                            int y = lvl.m_6924_(
                                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
                            net.minecraft.server.level.ServerPlayer p = src.m_81375_();
                            // The player is placed one block above the surface, centred on the
                            // block, and keeps their own yaw and pitch.
                            p.m_8999_(lvl, lx + 0.5d, y + 1, lz + 0.5d, p.m_146908_(), p.m_146909_());
                            // The message reports the anchor's x and z, not the target z that is
                            // offset by 8, together with the surface y.
                            src.m_288197_(() -> Component.m_237113_("Горо Вобля: " + pos.m_123341_() + ", " + y + ", " + pos.m_123343_()), false);
                            return 1;
                        }))
                .then(Commands.m_82127_("mapcheck")
                        .executes(c -> {
                            // Uses a default radius of 96. An explicit radius is held to the range
                            // 32 to 256 by the argument type.
                            com.alvidor.worldgen.MapCheck.run(c.getSource().m_81375_(), 96);
                            return 1;
                        })
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(32, 256))
                                .executes(c -> {
                                    com.alvidor.worldgen.MapCheck.run(
                                            c.getSource().m_81375_(),
                                            IntegerArgumentType.getInteger(c, "radius"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("terraincheck")
                        .executes(c -> {
                            // Uses the same defaults and limits as mapcheck, but calls the terrain
                            // check.
                            com.alvidor.worldgen.MapCheck.terrain(c.getSource().m_81375_(), 96);
                            return 1;
                        })
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(32, 256))
                                .executes(c -> {
                                    com.alvidor.worldgen.MapCheck.terrain(
                                            c.getSource().m_81375_(),
                                            IntegerArgumentType.getInteger(c, "radius"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("map")
                        .executes(c -> {
                            // Calls the continent map exporter for the calling player with the
                            // flag set to false.
                            com.alvidor.worldgen.ContinentMapExporter.export(c.getSource().m_81375_(), false);
                            return 1;
                        })));

        // The /ks root has no executes of its own, so it needs the type argument from
        // SpawnCommands.typeArg.
        dispatcher.register(Commands.m_82127_("ks")
                .requires(KenshiCommandGate::allows)
                .then(SpawnCommands.typeArg()));

        // /kc passes the return value of clearField straight through as the command result.
        dispatcher.register(Commands.m_82127_("kc")
                .requires(KenshiCommandGate::allows)
                .executes(c -> DebugBattleCommands.clearField(c.getSource())));

        // TestBattleCommands registers its own nodes, without the KenshiCommandGate requirement
        // being applied here.
        TestBattleCommands.register(dispatcher);
    }
}
