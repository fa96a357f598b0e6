package com.alvidor.war;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.item.KenshiSwordItem;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.SplintKitItem;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.crossbow.BoltItem;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

/**
 * The quartermasters: a company's fighters divide the wagon train's stores.
 *
 * <p>Arms go to whoever wields them best, armour to whoever it fits and improves,
 * ammunition to whoever can load it, field medicine to the best medics, and food
 * is shared evenly. The decisions are made by {@link SupplyRules}; this class
 * describes the items and fighters to it and carries out the plan.
 *
 * <p>Gear a fighter is given in a slot replaces what was there; the old piece goes
 * into the fighter's pockets, or back to the train if it doesn't fit.
 */
public final class Supply {

    private Supply() {}

    /** Divide the train among the company's fighters. */
    public static void distribute(List<KenshiMobBase> bodies, Cargo cargo) {
        // With no fighters or an empty train nothing is planned, and the train is left exactly as
        // it was.
        if (bodies.isEmpty() || cargo.train().isEmpty()) return;

        // Snapshot the train and describe items and fighters for the plan.
        List<ItemStack> train = new ArrayList<>(cargo.train());
        // Item and fighter indices in the plan refer to positions in these lists, so the snapshot,
        // the item list and the fighter list must stay in the same order.
        List<SupplyRules.Item> items = new ArrayList<>(train.size());
        for (ItemStack s : train) items.add(describe(s));
        List<SupplyRules.Fighter> fighters = new ArrayList<>(bodies.size());
        for (KenshiMobBase m : bodies) fighters.add(describe(m));

        SupplyRules.Plan plan = SupplyRules.plan(items, fighters);

        // Hand the orders out; whatever no pocket can hold goes back to the train.
        int[] left = new int[train.size()];
        // Each entry starts at its stack's full count and drops with every order. What remains is
        // rebuilt into the train afterwards.
        for (int i = 0; i < left.length; i++) left[i] = train.get(i).m_41613_();
        List<ItemStack> back = new ArrayList<>(); // returns to the train
        for (SupplyRules.Give g : plan.gives()) {
            ItemStack part = train.get(g.item()).m_255036_(g.count());
            left[g.item()] -= g.count();
            KenshiMobBase m = bodies.get(g.fighter());
            SimpleContainer pockets = m.getPersonalInventory();
            if (g.target() == SupplyRules.Target.SLOT) {
                // Slot names in the plan are EquipmentSlot constant names, so valueOf resolves
                // them. Any other string would throw.
                EquipmentSlot slot = EquipmentSlot.valueOf(g.slot());
                // The old piece is read before the slot is overwritten, so it can still be
                // pocketed.
                ItemStack old = m.m_6844_(slot).m_41777_();
                m.m_8061_(slot, part);
                if (!old.m_41619_()) { // an empty slot sheds nothing
                    // The real pockets decide what fits, not the plan's displacedToPocket flag.
                    // Whatever they refuse returns to the train.
                    ItemStack rest = pockets.m_19173_(old);
                    if (!rest.m_41619_()) back.add(rest);
                }
            } else {
                ItemStack rest = pockets.m_19173_(part);
                if (!rest.m_41619_()) back.add(rest);
            }
        }
        // The train is rebuilt in snapshot order: each stack's unplanned remainder first, then the
        // gear and items no pocket took.
        cargo.train().clear();
        for (int i = 0; i < train.size(); i++)
            if (left[i] > 0) cargo.train().add(train.get(i).m_255036_(left[i]));
        cargo.train().addAll(back);
    }

    /** Stacks that can merge share one key: the item id plus its tag. */
    private static String keyOf(ItemStack s) {
        // The tag is part of the key, so stacks with the same id but different tags never share
        // pocket room. An untagged stack's key is the bare id.
        return BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()) + (s.m_41783_() == null ? "" : s.m_41783_().toString());
    }

    private static String ammoCaliber(ItemStack s) {
        // A bolt calibre carries the bolt kind id and must read exactly as crossbowCaliber's
        // string for that kind, or no fighter will ever be found to load it.
        if (s.m_41720_() instanceof BoltItem b) return "bolt:" + b.kind.id;
        if (s.m_41720_() instanceof ArrowItem) return "arrow";
        return null;
    }

    /** The calibre a crossbow fires; vanilla crossbows take arrows. */
    private static String crossbowCaliber(ItemStack s) {
        if (s.m_41720_() instanceof KenshiCrossbowItem k) return "bolt:" + k.bow.ammo.id;
        if (s.m_41720_() instanceof CrossbowItem) return "arrow";
        return null;
    }

    private static String weaponSkill(ItemStack s) {
        // Crossbows are tested first, so they always count as CROSSBOWS weapons whatever the spec
        // lookup says. Swords with no spec entry fall back to melee.
        if (s.m_41720_() instanceof CrossbowItem) return KenshiSkill.CROSSBOWS.name();
        KenshiSkill k = WeaponSpec.skillOf(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).m_135815_());
        if (k != null) return k.name();
        if (s.m_41720_() instanceof SwordItem || s.m_41720_() instanceof KenshiSwordItem)
            return KenshiSkill.MELEE_ATTACK.name();
        return null;
    }

    private static int armorQuality(ItemStack s) {
        // Kenshi armour keeps its own level. Other armour is scaled by five and capped at 100, so
        // 8 scores 40 and anything from 20 up scores 100.
        if (s.m_41720_() instanceof KenshiArmorItem) return KenshiArmorItem.level(s);
        if (s.m_41720_() instanceof ArmorItem a) return Math.min(100, a.m_40404_() * 5);
        return 0;
    }

    private static SupplyRules.Item describe(ItemStack s) {
        Item item = s.m_41720_();
        String key = keyOf(s);
        int count = s.m_41613_();
        int max = s.m_41741_();
        // Blocks and catapult ammo are tested first, so they stay in the train even if a later
        // test would match. Armour is tested before weapons, so an armour piece is never planned
        // as a weapon.
        if (item instanceof BlockItem || CatapultAmmo.byItem(item) != null)
            return SupplyRules.Item.keep(key, count, max);
        if (item instanceof MedicalKitItem)
            return SupplyRules.Item.medkit(key, count);
        if (item instanceof SplintKitItem)
            return SupplyRules.Item.splint(key, count);
        String cal = ammoCaliber(s);
        if (cal != null)
            return SupplyRules.Item.ammo(key, count, max, cal);
        if (item instanceof ArmorItem a) {
            // No body list means the piece fits any body.
            Set<String> bodies = item instanceof KenshiArmorItem k && k.bodies != null ? k.bodies : Set.of();
            return SupplyRules.Item.armor(key, a.m_40402_().name(), armorQuality(s), bodies);
        }
        String skill = weaponSkill(s);
        if (skill != null)
            // Only crossbows carry a calibre; other weapons pass null.
            return SupplyRules.Item.weapon(key, skill, WeaponQuality.get(s), crossbowCaliber(s));
        if (item.m_41472_())
            return SupplyRules.Item.food(key, count, max);
        // Anything else stays in the train.
        return SupplyRules.Item.keep(key, count, max);
    }

    private static final EquipmentSlot[] GEAR_SLOTS = {
            EquipmentSlot.MAINHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private static SupplyRules.Fighter describe(KenshiMobBase m) {
        Map<String, Integer> skills = new HashMap<>();
        // Every skill is recorded under its enum name, which is the name the plan looks skills up
        // by.
        for (KenshiSkill k : KenshiSkill.values()) skills.put(k.name(), EntitySkills.get(m, k));
        Set<String> slots = new HashSet<>();
        Map<String, SupplyRules.Gear> worn = new HashMap<>();
        for (EquipmentSlot slot : GEAR_SLOTS) {
            // Slots the body can't use are never planned for.
            if (!m.isEquipmentSlotAllowed(slot)) continue;
            slots.add(slot.name());
            ItemStack on = m.m_6844_(slot);
            if (!on.m_41619_()) {
                // The main hand is scored by weapon skill and quality, other slots by armour quality.
                boolean hand = slot == EquipmentSlot.MAINHAND;
                // Locked armour becomes fixed gear, which the plan never replaces.
                worn.put(slot.name(), new SupplyRules.Gear(keyOf(on), on.m_41741_(),
                        hand ? weaponSkill(on) : null,
                        hand ? WeaponQuality.get(on) : armorQuality(on),
                        KenshiArmorItem.isLocked(on)));
            }
        }
        // Calibres the fighter can load: the held crossbow and any in the pockets.
        Set<String> calibers = new HashSet<>();
        String held = crossbowCaliber(KenshiCrossbowItem.held(m));
        if (held != null) calibers.add(held);

        SimpleContainer inv = m.getPersonalInventory();
        // Free pocket slots are counted, and the free space of half-full stacks is summed per key.
        // Stacks of 10 and 14 with a limit of 16 give room 8.
        int empty = 0;
        Map<String, Integer> room = new HashMap<>();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41619_()) empty++;
            else {
                String c = crossbowCaliber(s);
                if (c != null) calibers.add(c);
                if (s.m_41613_() < s.m_41741_())
                    room.merge(keyOf(s), s.m_41741_() - s.m_41613_(), Integer::sum);
            }
        }
        List<SupplyRules.Room> partial = new ArrayList<>();
        for (var e : room.entrySet()) partial.add(new SupplyRules.Room(e.getKey(), e.getValue()));

        KenshiCharacter ch = KenshiCharacter.of(m);
        // A mob without a character is planned as humanoid, the same default Fighter.basic uses.
        String body = ch == null ? "humanoid" : KenshiArmorItem.body(ch.raceKind());
        return new SupplyRules.Fighter(m.m_20148_().toString(), body, skills, slots, worn, calibers, empty, partial);
    }
}
