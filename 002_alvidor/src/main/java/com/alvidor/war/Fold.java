package com.alvidor.war;

import com.alvidor.alife.Bodies;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Складывание бойца: моб выходит из мира и остаётся записью {@link Fighter}.
 * Удаление тихое - перед ним ставится {@code columnRemoval}.
 */
public final class Fold {

	private Fold() {}

	/**
	 * The Fighter record is built after release and before columnRemoval and m_146870_, so
	 * Bodies.snapshot captures the released mob. The record takes the mob's own UUID, which unfold
	 * later checks for an existing body.
	 */
	public static Fighter fold(KenshiMobBase mob, @Nullable UUID homeSquad) {
		release(mob);
		Fighter f = new Fighter(mob.m_20148_(), homeSquad, mob.m_7755_().getString(), Bodies.snapshot(mob));
		mob.columnRemoval = true;
		mob.m_146870_();
		return f;
	}

	/** Снимает бойца с седла, высаживает седоков, сбрасывает цель и путь. */
	private static void release(KenshiMobBase mob) {
		mob.m_8127_();
		mob.m_20153_();
		mob.m_6710_(null);
		mob.m_21573_().m_26573_();
	}

	/**
	 * Ставит бойца из записи в мир.
	 *
	 * @return заспавненное тело; null, если боец уже стоит в мире, запись не
	 *         читается или мир не принял тело.
	 */
	@Nullable
	public static KenshiMobBase unfold(ServerLevel level, Fighter f, double x, double y, double z, float yaw) {
		// Every dimension is searched, so a fighter whose body stands anywhere on the server is
		// never spawned twice.
		if (inWorld(level.m_7654_(), f.id) != null) {
			WarLog.guard("боец " + f.name + " (" + f.id + ") уже стоит телом - второе тело не ставим");
			return null;
		}
		KenshiMobBase mob = phantom(level, f.body());
		if (mob == null) {
			WarLog.guard("запись бойца " + f.name + " (" + f.id + ") не читается - тело не поставлено");
			return null;
		}
		mob.m_7678_(x, y, z, yaw, 0);
		// The position is set before m_7967_. On refusal the record f is left untouched.
		if (!level.m_7967_(mob)) {
			WarLog.guard("мир не принял тело бойца " + f.name + " (" + f.id + ")");
			return null;
		}
		return mob;
	}

	/**
	 * Тело из записи без спавна в мире; null, если запись не даёт моба.
	 */
	@Nullable
	public static KenshiMobBase phantom(ServerLevel level, CompoundTag body) {
		Entity e = EntityType.m_20642_(body, level).orElse(null);
		if (e instanceof KenshiMobBase mob) {
			mob.m_8127_();
			mob.m_20153_();
			return mob;
		}
		// Anything the tag yields that is not a KenshiMobBase goes through m_146870_, and null is
		// returned.
		if (e != null) {
			e.m_146870_();
		}
		return null;
	}

	/** Отмечает, развёрнут ли боец. */
	public static void markDeployed(Fighter f, boolean deployed) {
		f.deployed(deployed);
	}

	/** Сущность с этим id в любом измерении сервера, либо null. */
	@Nullable
	public static Entity inWorld(MinecraftServer server, UUID id) {
		for (ServerLevel l : server.m_129785_()) {
			Entity e = l.m_8791_(id);
			if (e != null) {
				return e;
			}
		}
		return null;
	}

}
