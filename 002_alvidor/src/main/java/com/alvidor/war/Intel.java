package com.alvidor.war;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Сводка разведки об отряде: численность, сила против гарнизона
 * (перевес {@value #EDGE}x), доспех, доля вооружённых, машины в обозе и
 * склонность к осаде.
 */
public record Intel(UUID target, long tick, int count, int strength, int armour, int armed, int machines, boolean siege) {

	/** Перевес сил, с которого одна сторона считается сильнее другой. */
	static final double EDGE = 1.25;

	/** Навык разведчика: среднее скрытности и атлетики. */
	static int scoutSkill(KenshiMobBase m) {
		// Integer division rounds down: 30 and 45 give 37.
		return (EntitySkills.get(m, KenshiSkill.STEALTH) + EntitySkills.get(m, KenshiSkill.ATHLETICS)) / 2;
	}

	/** Боевой вес бойца: атака, защита в ближнем бою и стойкость. */
	public static int power(LivingEntity m) {
		return EntitySkills.get(m, KenshiSkill.MELEE_ATTACK) + EntitySkills.get(m, KenshiSkill.MELEE_DEFENCE)
				+ EntitySkills.get(m, KenshiSkill.TOUGHNESS);
	}

	/** Машина ли этот стак - по пакету блока предмета. */
	static boolean machine(ItemStack s) {
		// Only block items count. The test is the package of the block's class, so moving a siege
		// or turret block class elsewhere changes the count.
		if (s.m_41720_() instanceof BlockItem bi) {
			String p = bi.m_40614_().getClass().getPackageName();
			return p.startsWith("com.alvidor.block.siege") || p.startsWith("com.alvidor.block.turret");
		}
		return false;
	}

	/** Собирает сводку по телам отряда, поднятым из записей без спавна. */
	static Intel gather(ServerLevel level, Campaign c, List<KenshiMobBase> home) {
		// n is c.alive(). Records that fail to read add nothing to the sums but still count in n.
		int n = c.alive();
		int power = 0, worn = 0, armed = 0;
		for (Fighter f : c.roster()) {
			KenshiMobBase m = Fold.phantom(level, f.body());
			if (m == null) {
				continue;
			}
			power += power(m);
			for (EquipmentSlot s : EquipmentSlot.values()) {
				if (s.m_20743_() == EquipmentSlot.Type.ARMOR && !m.m_6844_(s).m_41619_()) {
					worn++;
				}
			}
			if (!m.m_21205_().m_41619_()) {
				armed++;
			}
			// Each phantom is passed to m_146870_ once read.
			m.m_146870_();
		}
		int homePower = 0;
		for (KenshiMobBase m : home) {
			homePower += power(m);
		}
		// 1 when home has no power or the squad beats it by EDGE, -1 when home beats the squad by
		// EDGE, else 0. With home 100: squad 126 gives 1, 79 gives -1, 80 gives 0.
		int strength = homePower <= 0 ? 1 : power > homePower * EDGE ? 1 : power * EDGE < homePower ? -1 : 0;
		// среднее число надетых частей доспеха на бойца
		double perHead = n == 0 ? 0 : worn / (double) n;
		// Below 1.5 pieces per head gives 0, below 3.5 gives 1, otherwise 2. For example, 10
		// fighters wearing 20 pieces is 2.0, so 1.
		int armour = perHead < 1.5 ? 0 : perHead < 3.5 ? 1 : 2;
		// машины считаются по обозу
		int machines = 0;
		for (ItemStack s : c.cargo.train()) {
			if (machine(s)) {
				machines += s.m_41613_();
			}
		}
		// Player squads count as sieging when they carry any machine. NPC squads are judged by
		// their faction's doctrine.
		boolean siege = c.faction.equals(FactionId.PLAYER.name())
				? machines > 0
				: WarDoctrine.of(FactionId.fromString(c.faction)).style() == WarDoctrine.Style.SIEGE;
		return new Intel(c.id, level.m_46467_(), n, strength, armour,
				n == 0 ? 0 : armed * 100 / n, machines, siege);
	}

	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128362_("target", target);
		t.m_128356_("tick", tick);
		t.m_128405_("count", count);
		t.m_128405_("strength", strength);
		t.m_128405_("armour", armour);
		t.m_128405_("armed", armed);
		t.m_128405_("machines", machines);
		t.m_128379_("siege", siege);
		return t;
	}

	public static Intel load(CompoundTag t) {
		return new Intel(t.m_128342_("target"), t.m_128454_("tick"),
				t.m_128451_("count"), t.m_128451_("strength"),
				t.m_128451_("armour"), t.m_128451_("armed"),
				t.m_128451_("machines"), t.m_128471_("siege"));
	}
}
