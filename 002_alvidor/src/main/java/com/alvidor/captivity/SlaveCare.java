package com.alvidor.captivity;

import com.alvidor.character.Hunger;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.entity.HungerComponent;
import com.alvidor.item.MedicalKitItem;
import com.alvidor.item.RepairKitItem;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryChestRegistry;
import com.alvidor.util.Containers;
import com.alvidor.util.LoadedChunks;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Stateless feeding/healing of an enslaved worker, whether held by an NPC faction or a player. */
public final class SlaveCare {
	static final float NPC_MEAL = 40f;
	static final float CARE = 10f;
	static final int CHARGES = 2;

	private SlaveCare() {}

	/** Feed and heal {@code body} from {@code holder}'s chests. Organic wounds are healed by
	 *  {@link #CARE} with a medical kit, mechanical ones with a repair kit; both draw {@link #CHARGES}
	 *  off the kit. An NPC holder just has it. */
	static void tend(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
		PolityRef holder = Polity.fromStoreKey(level, r.holder);
		// An NPC holder draws on no chests: its slaves are fed and healed for free.
		boolean supplied = !holder.isPlayer();
		KenshiCharacter ch = KenshiCharacter.of(body);
		HungerComponent h = ch == null ? null : ch.hunger();
		// Robots are never fed, even when their hunger component reports hungry.
		if (h != null && h.isHungry() && !FirstAid.isRobot(body)) {
			if (supplied) h.feed(NPC_MEAL);
			else {
				// Takes one item, and only food that Hunger.wouldFeed accepts at the current
				// hunger value.
				ItemStack food = take(level, holder, s -> Hunger.wouldFeed(h.value(), s), 1);
				if (food != null) Hunger.feed(h, food);
			}
		}
		if (FirstAid.hasOrganicWounds(body)
				&& (supplied || take(level, holder, s -> s.m_41720_() instanceof MedicalKitItem, CHARGES) != null))
			FirstAid.heal(body, CARE);
		if (FirstAid.hasMechanicalWounds(body)
				&& (supplied || take(level, holder, s -> s.m_41720_() instanceof RepairKitItem, CHARGES) != null))
			FirstAid.healMechanical(body, CARE);
	}

	/** A stack off {@code holder}'s chests matching {@code what}, charges shaved, or null. */
	@Nullable
	private static ItemStack take(ServerLevel level, PolityRef holder, Predicate<ItemStack> what, int charges) {
		// Non-player holders own no chests; tend never gets here for them because supplied
		// short-circuits first.
		if (!holder.isPlayer()) return null;
		for (BlockPos p : TerritoryChestRegistry.get(level).chestsOf(level, holder.player())) {
			// Chests in unloaded chunks are skipped, not loaded.
			if (!LoadedChunks.block(level, p)) continue;
			Container c = Containers.at(level, p);
			if (c == null) continue;
			for (int i = 0; i < c.m_6643_(); i++) {
				ItemStack s = c.m_8020_(i);
				if (s.m_41619_() || !what.test(s)) continue;
				// The copy is made before the stack is changed, so it still holds one matching
				// item.
				ItemStack used = s.m_255036_(1);
				if (s.m_41763_()) {
					// Kits wear by damage. Worked number: damage 10 of 64 with 2 charges becomes
					// 12. Once the sum reaches the maximum, one item is used up instead.
					int d = s.m_41773_() + charges;
					if (d >= s.m_41776_()) s.m_41774_(1);
					else s.m_41721_(d);
				} else s.m_41774_(1);
				// Marks the container changed so the edit is kept.
				c.m_6596_();
				return used;
			}
		}
		return null;
	}
}
