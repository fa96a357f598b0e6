/*
 * Moves captives that a city's settlement holds as saved tag records into free cages and registers
 * each one as a prisoner of the record's owner. place walks the captive list and picks, for each
 * record, the first free cage in a loaded chunk. It then recreates the saved body entity there,
 * imprisons it and hands it to arrest. arrest builds the jailer record with the fixed sentence and
 * a random ransom, takes the mob out of its squad and tells the owner if online.
 */
package com.alvidor.war;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.TerritoryData;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CityIndex;
import com.alvidor.worldgen.city.CitySites;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Пленники походов: размещение в свободных клетках загруженного города
 * и запись приговора в реестр тюремщика.
 */
public final class Captives {

    /** Срок приговора и выкуп: база плюс случайная добавка. */
    static final long SENTENCE_TICKS = 48000;   // 2 игровых суток
    /**
     * The ransom is RANSOM_BASE plus a random add-on drawn with bound RANSOM_VARY.
     */
    static final int RANSOM_BASE = 150, RANSOM_VARY = 150;

    private Captives() {}

    /** Доставить в клетки загруженного города всех, кто уже приведён. */
    public static void place(ServerLevel level, CitySites.City c) {
        // Captives are held by this city's settlement; with none, the cages are not even looked
        // up.
        Settlement s = WorldSim.get(level).settlement(c);
        if (s.captives.isEmpty()) {
            return;
        }
        // All cage positions indexed for this city are searched again for each record.
        List<BlockPos> cages = CityIndex.of(level, c)
                .all(CityIndex.Kind.CAGE);
        Iterator<CompoundTag> it = s.captives.iterator();
        while (it.hasNext()) {
            CompoundTag rec = it.next();
            BlockPos cage = null;
            // A cage qualifies only if its chunk is loaded and it holds a cage block entity that
            // has no prisoner and is not locked. The first such cage in index order is taken.
            for (BlockPos p : cages) {
                if (LoadedChunks.block(level, p)
                        && level.m_7702_(p) instanceof CageBlockEntity be
                        && be.prisoner() == null && !be.isLocked()) {
                    cage = p;
                    break;
                }
            }
            // With no free cage the loop stops, and the remaining records stay in the settlement
            // for a later call.
            if (cage == null) {
                break;
            }
            // The record is removed before the body is made. A record whose body cannot be
            // created, or whose id already exists in the level, is therefore dropped and not
            // retried.
            it.remove();    // запись снята — пленник переходит в клетку
            Entity e = EntityType.m_20642_(
                    rec.m_128469_("body"), level).orElse(null);
            // Skips bodies that are not KenshiMobBase and bodies whose UUID is already in the
            // level, so no duplicate entity is spawned.
            if (!(e instanceof KenshiMobBase m) || level.m_8791_(m.m_20148_()) != null) {
                continue;
            }
            // The body is centred on the cage block in x and z, at the cage's own y, with zero
            // rotation.
            m.m_7678_(cage.m_123341_() + 0.5, cage.m_123342_(), cage.m_123343_() + 0.5, 0f, 0f);
            level.m_7967_(m);
            // The cage is looked up again after spawning, and imprison is called only if it is
            // still a cage block entity.
            if (level.m_7702_(cage) instanceof CageBlockEntity be) {
                be.imprison(m);
            }
            UUID owner = rec.m_128342_("owner");
            // The record's home is the owner's beacon from territory data, which may be null as
            // arrest allows.
            arrest(level, owner, c.name(), TerritoryData.get(level).beaconOf(owner), m, cage);
        }
        // One dirty mark covers all records removed in this call.
        WorldSim.get(level).m_77762_();
    }

    /** Записать приговор в реестр тюремщика и убрать пленника из его сквада. */
    public static void arrest(ServerLevel level, UUID owner, String cityName,
                              @Nullable BlockPos home, KenshiMobBase m, BlockPos cage) {
        PrisonerData.Record record = new PrisonerData.Record();
        record.mobId = m.m_20148_();
        record.mobName = m.m_7755_().getString();
        record.squadId = m.getSquadId().orElse(null);
        // Ключ города — то же имя.
        record.cityName = cityName;
        record.cityKey = cityName;
        record.cagePos = cage.m_7949_();
        record.homePos = home;
        record.dimension = level.m_46472_().m_135782_();
        // The term is stored as the arrest tick plus a fixed length of SENTENCE_TICKS.
        record.arrestedAt = level.m_46467_();
        record.sentenceTicks = SENTENCE_TICKS;
        record.ransomKats = RANSOM_BASE + level.m_213780_().m_188503_(RANSOM_VARY);
        PrisonerData.get(level).arrest(owner, record);
        // Пленник уходит из своего сквада.
        if (m.getSquadId().isPresent()) {
            PlayerSquadData psd = PlayerSquadData.get(level.m_7654_());
            Squad squad = psd.findSquad(owner, m.getSquadId().get());
            if (squad != null && squad.getMembers().remove(m.m_20148_())) {
                psd.m_77762_();
            }
        }
        // If the owner is found online, their squads are resynced and they get a message naming
        // the mob and the city.
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp != null) {
            SquadSyncHelper.syncToPlayer(sp);
            sp.m_213846_(Component.m_237110_("alvidor.msg.prisoner.caught",
                    record.mobName, record.cityName));
        }
    }
}
