package com.alvidor.entity;

import com.alvidor.AlviDor;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.RaceProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/**
 * Скав-людоед: на первом серверном тике заменяется сущностью SKINNY_CANNIBAL
 * с теми же сохранёнными данными.
 */
public class CannibalSkavEntity extends KenshiMobBase {

    public CannibalSkavEntity(EntityType<? extends CannibalSkavEntity> type, Level level) {
        super(type, level, KenshiRace.CANNIBAL_SKAV.defaultLimbs());
    }

    @Override public RaceProfile raceProfile() { return KenshiRace.CANNIBAL_SKAV.profile(); }

    @Override
    public void m_8119_() {
        // После замены эта сущность удалена, обычный тик ей уже не нужен.
        if (m_9236_() instanceof ServerLevel server && !m_213877_() && becomeSkav(server)) return;
        super.m_8119_();
    }

    /**
     * Переносит сохранённые данные в новое тело SKINNY_CANNIBAL и удаляет это;
     * {@code false} — новое тело не создано.
     */
    private boolean becomeSkav(ServerLevel server) {
        SkinnyCannibalEntity fresh = KenshiEntities.SKINNY_CANNIBAL.get().m_20615_(server);
        if (fresh == null) return false;
        CompoundTag tag = new CompoundTag();
        // State is saved before removal so the new body gets the current data.
        m_20240_(tag);
        m_8127_();
        m_20153_();
        m_146870_();
        fresh.m_20258_(tag);
        if (!server.m_7967_(fresh)) {
            AlviDor.LOGGER.warn("[Skav] {} не пересел в жёлтого скава — тело потеряно ({})",
                    m_7755_().getString(), m_20148_());
        }
        // Returns true even if adding fails, because this entity is already removed.
        return true;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return attributesFor(KenshiRace.CANNIBAL_SKAV.profile());
    }
}
