package com.alvidor.network;

import com.alvidor.captivity.SlaveCamp;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * 작업 그래프 네트워크 핸들러용 헬퍼 — 그래프 소유자 해석과 워커 소유권 검증.
 */
final class WorkOrdersNet {

	private WorkOrdersNet() {
	}

	/** 플레이어의 작업 그래프 소유자 UUID(플레이어 UUID). */
	@Nullable
	static UUID graphOwner(ServerPlayer sp) {
		// The shown body never returns null, but callers still check.
		return sp.m_20148_();
	}

	/**
	 * {@code workerId}가 {@code sp} 소유의 KenshiMobBase면 그 몹, 아니면 null.
	 * 소유자가 없는 몹은 SlaveCamp 고용주가 {@code sp}일 때 허용한다.
	 */
	@Nullable
	static KenshiMobBase ownedWorker(ServerPlayer sp, UUID workerId) {
		ServerLevel level = sp.m_284548_();
		// An id that is not loaded or is not a KenshiMobBase gives null.
		if (!(level.m_8791_(workerId) instanceof KenshiMobBase mob)) return null;
		UUID owner = mob.getOwnerUUID().orElse(null);
		if (owner == null) {
			// A null employer fails equals, so an unowned mob with no employer is rejected.
			return sp.m_20148_().equals(SlaveCamp.employerOf(level, workerId)) ? mob : null;
		}
		return owner.equals(sp.m_20148_()) ? mob : null;
	}
}
