/*
 * Supplies showcase figures from a bundled JSON roster of creators, subscribers and donors. The
 * roster loads lazily on first use and is then cached. cardOf finds the roster entry for a display
 * name. The other helpers build the figures: spawn creates a mob entity for a kind string, equip
 * dresses it from armor ids and a weapon id, and place positions it, names it, suspends its AI,
 * tags it and adds it to the level. isCast later recognises such mobs by the persistent tag that
 * place sets.
 */
package com.alvidor.limbo;

import com.alvidor.AlviDor;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.HiveEntity;
import com.alvidor.entity.HivePrinceEntity;
import com.alvidor.entity.HiveWarriorEntity;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ShekFemaleEntity;
import com.alvidor.entity.ShekMaleEntity;
import com.alvidor.entity.SkeletonKenshiEntity;
import com.alvidor.entity.SkeletonMk2Entity;
import com.alvidor.entity.SoldierEntity;
import com.alvidor.item.WeaponQuality;
import com.alvidor.item.armor.KenshiArmorItem;
import com.alvidor.item.armor.KenshiArmors;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class LimboCast
{
	private LimboCast() {}

	public record Creator( String id, String name, String title,
		List<String> role,
		String kind, boolean female, boolean scorch,
		List<String> armor, String weapon, int quality,
		String halo, String hands, String belt)
	{}

	public record Sub( String name, String tier, String kind, boolean female, boolean scorch) {}

	public record Donor( String name, String date, int amount) {}

	public static final String TAG_CAST = "alvidor_limbo_cast";

	record Data( List<Creator> creators, List<Sub> subscribers, List<Donor> donors) {}

	/**
	 * Cached roster; after the first call it is never reloaded, even if loading failed.
	 */
	private static Data data;

	static Data data()
	{
		// Any failure is logged and replaced by empty lists, including a missing resource, whose
		// null stream makes the reader constructor throw. After that, cardOf returns null for
		// every name.
		if( data == null)
			{
			try( final var in = LimboCast.class.getResourceAsStream("/data/alvidor/limbo_cast.json"))
				{ data = new com.google.gson.Gson().fromJson(
					new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8), Data.class); }
			catch( final Exception e)
				{ AlviDor.LOGGER.error("[limbo] limbo_cast.json не прочитан: {}", e.toString());
				  data = new Data(List.of(), List.of(), List.of()); }
			}
		return data;
	}

	public record Card( Creator creator, Sub sub) {}

	/**
	 * Creators are searched before subscribers, so a name in both lists gives a creator card. A
	 * returned card has exactly one non-null side. Matching is exact and case-sensitive.
	 */
	public static Card cardOf( String name)
	{
		if( name==null) return null;
		for( final Creator c : data().creators()) if( c.name().equals(name)) return new Card(c, null);
		for( final Sub s : data().subscribers()) if( s.name().equals(name)) return new Card(null, s);
		return null;
	}

	public static boolean isCast( KenshiMobBase mob)
	{
		return mob.getPersistentData().m_128471_(TAG_CAST);
	}

	  /**
	   * female picks between the two shek entity types and is set on humans. scorch is used only
	   * for humans. Any kind string not listed, including typos, yields a human.
	   */
	  static KenshiMobBase spawn( ServerLevel lvl, String kind, boolean female, boolean scorch)
	{
		return switch( kind) {
			case "shek"          -> female ? new ShekFemaleEntity(KenshiEntities.SHEK_FEMALE.get(), lvl)
			                               : new ShekMaleEntity(KenshiEntities.SHEK_MALE.get(), lvl);
			case "hive_prince"   -> new HivePrinceEntity(KenshiEntities.HIVE_PRINCE.get(), lvl);
			case "hive_warrior"  -> new HiveWarriorEntity(KenshiEntities.HIVE_WARRIOR.get(), lvl);
			case "hive_worker"   -> new HiveEntity(KenshiEntities.HIVE.get(), lvl);
			case "skeleton"      -> new SkeletonKenshiEntity(KenshiEntities.SKELETON_KENSHI.get(), lvl);
			case "skeleton_mk2"  -> new SkeletonMk2Entity(KenshiEntities.SKELETON_MK2.get(), lvl);
			case "soldier"       -> new SoldierEntity(KenshiEntities.SOLDIER.get(), lvl);
			default -> { final var h = new HumanEntity(KenshiEntities.HUMAN.get(), lvl);
			             h.setFemale(female); h.setScorch(scorch); yield h; }
			};
	}

	  /**
	   * Armor ids that are not registered, do not fit the mob's race, or target a slot its race
	   * profile forbids are skipped silently. A later id for the same slot replaces an earlier
	   * one. The weapon id is looked up in the alvidor namespace, and a null id or a failed lookup
	   * leaves the main hand untouched.
	   */
	  static void equip( KenshiMobBase mob, List<String> armor, String weapon, int quality)
	{
		final var race = KenshiCharacter.of(mob).raceKind();
		for( final String id : armor)
			{
			final var ro = KenshiArmors.ALL.get(id);
			if( ro==null) continue;
			final var st = new ItemStack(ro.get());
			if( !KenshiArmorItem.fits(st, race)) continue;
			// The equipment slot comes from the armor item itself, not from the position of the id
			// in the list.
			final var slot = ((KenshiArmorItem)st.m_41720_()).m_40402_();
			if( mob.raceProfile().allowsSlot(slot)) mob.m_8061_(slot, st);
			}
		if( weapon!=null)
			{
			final var w = net.minecraftforge.registries.ForgeRegistries.ITEMS
				.getValue(new net.minecraft.resources.ResourceLocation("alvidor", weapon));
			if( w != null && w != net.minecraft.world.item.Items.f_41852_)
				{
				final var st = new ItemStack(w);
				WeaponQuality.set(st, quality);
				mob.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, st);
				}
			}
	}


	static void place( ServerLevel level, KenshiMobBase mob, String name,
		int x, double y, int z, float yaw)
	{
		// Block x and z are shifted by 0.5 to stand in the block centre; y is used unchanged.
		mob.m_7678_(x + 0.5, y, z + 0.5, yaw, 0);
		mob.m_5616_(yaw); mob.m_5618_(yaw);
		mob.m_6593_(Component.m_237113_(name));
		mob.m_20340_(true);
		mob.suspendAi(AiSuspension.Reason.SHOWCASE);
		mob.m_20331_(true);
		mob.m_21530_();
		// The tag is set before the mob is added to the level, so isCast is already true when it
		// enters the world.
		mob.getPersistentData().m_128379_(TAG_CAST, true);
		level.m_7967_(mob);
	}

}
