/*
 * Sets up one Forge SimpleChannel for the mod and registers every message type on it, numbering
 * each type by the order in which register() calls id(). The protocol string is built from the mod
 * version that Forge's mod list reports, so a client and a server only connect when both produce
 * the same string. Each registration takes the next integer from the shared counter nextId and
 * records the class's simple name in NAMES, and nameOf() and names() read those names back to
 * check the numbering. Both sides must run register() with the same sequence, because the index is
 * what identifies a message on the wire. onClient() and onServer() are helpers that handlers can
 * call to queue their work on the main thread and mark the packet handled.
 */
package com.alvidor.network;

import com.alvidor.admin.network.PossessInputPacket;
import com.alvidor.admin.network.PossessRequestPacket;
import com.alvidor.captivity.CaptivityPacket;
import com.alvidor.diag.prof.Prof;
import com.alvidor.horizon.FarChunkPacket;
import com.alvidor.network.track.TickMarkPacket;
import com.alvidor.pet.network.PetActionPacket;
import com.alvidor.pet.network.PetSyncPacket;
import com.alvidor.reserve.ReservePacket;
import com.alvidor.slot.network.SlotActionPacket;
import com.alvidor.squad.network.AiConfigSetPacket;
import com.alvidor.squad.network.AiConfigSyncPacket;
import com.alvidor.squad.network.SquadCategoryPacket;
import com.alvidor.squad.network.SquadCreatePacket;
import com.alvidor.squad.network.SquadDeletePacket;
import com.alvidor.squad.network.SquadHighlightPacket;
import com.alvidor.squad.network.SquadMemberMovePacket;
import com.alvidor.squad.network.SquadMemberRenamePacket;
import com.alvidor.squad.network.SquadRenamePacket;
import com.alvidor.squad.network.SquadRestOrderPacket;
import com.alvidor.squad.network.SquadSelectPacket;
import com.alvidor.squad.network.SquadStancePacket;
import com.alvidor.squad.network.SquadSyncPacket;
import com.alvidor.steelring.SteelRingSyncPacket;
import com.alvidor.territory.ForeignGround;
import com.alvidor.trade.TradePacket;
import com.alvidor.voice.VoiceDownPacket;
import com.alvidor.voice.VoiceUpPacket;
import com.alvidor.war.muster.MusterDispatchPacket;
import com.alvidor.war.muster.MusterOpenPacket;
import com.alvidor.war.muster.MusterReplyPacket;
import com.alvidor.war.view.OfficerPacket;
import com.alvidor.war.view.ProcessionPacket;
import com.alvidor.war.view.WarActionPacket;
import com.alvidor.war.view.WarTabPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Сетевой канал AlviDor и регистрация всех его пакетов. */
public final class KenshiPackets {
    /** Протокол связан с версией мода: при несовпадении версий клиент и сервер
     *  не пройдут handshake канала. */
    private static final String PROTOCOL = modVersion() + "-ruin1";
    /** Версия самого мода из метаданных Forge; при любой ошибке — заглушка «dev». */
    private static String modVersion() {
        // Any Throwable thrown during the lookup is caught here, not only exceptions, so the
        // version lookup cannot make initialisation of this class fail.
        try {
            // getModContainerById returns an Optional. When no container carries the id "alvidor",
            // the map step is skipped and orElse supplies "dev", so PROTOCOL becomes "dev-ruin1".
            // Otherwise PROTOCOL takes the form "<mod version>-ruin1".
            return ModList.get().getModContainerById("alvidor")
                    .map(c -> c.getModInfo().getVersion().toString()).orElse("dev");
        } catch (Throwable t) {
            // This gives the same result as a missing container, so two builds that both land here
            // agree on "dev-ruin1" and will pass the handshake against each other.
            return "dev";
        }
    }
    /**
     * PROTOCOL is declared above this field, so it is already set when PROTOCOL::equals is
     * evaluated. A method reference on a null receiver throws as soon as it is created, so moving
     * CHANNEL above PROTOCOL would break class initialisation. The first lambda supplies the
     * version this side announces. The two predicates check the server's version on the client and
     * the client's version on the server, and each accepts only an exact string match. Forge's
     * markers for an absent or vanilla channel are different strings, so a peer without this
     * channel fails the check too.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("alvidor", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /** Регистрация пакета с явно заданным направлением передачи. */
    public static <T> void registerDirected(Class<T> type,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<
                    NetworkEvent.Context>> handler, NetworkDirection direction) {
        // This goes through id() like every other registration, so a directed packet takes its
        // place in the same numbering and appears in names(). Optional.of(direction) makes Forge
        // accept the message only when it travels that way. The five-argument registerMessage
        // calls in register() leave the direction open.
        CHANNEL.registerMessage(id(type), type, encoder, decoder, handler,
                Optional.of(direction));
    }

    /**
     * Holds the next index to hand out. It starts at 0 and only id() advances it, so after
     * register() it equals the number of ids taken. Nothing here resets it, so a second run of
     * register() would continue from where the first one stopped.
     */
    private static int nextId = 0;
    /**
     * A ring of 256 slots holding simple class names by index. id() writes to slot nextId & 0xFF,
     * so indices 0 to 255 map to their own slot, and index 256 would land in slot 0 again.
     */
    private static final String[] NAMES = new String[256];

    /** Выдаёт следующий id пакета и запоминает имя его класса для диагностики нумерации. */
    private static int id(Class<?> c) {
        // The mask keeps the write in bounds once more than 256 ids exist. For example, for nextId
        // 300, 300 & 0xFF is 44, so the name goes into slot 44 and replaces the name stored for
        // index 44. getSimpleName() gives the bare class name, so the nested ForeignGround.Packet
        // is stored as just Packet.
        NAMES[nextId & 0xFF] = c.getSimpleName();
        // Post-increment returns the current value and then advances the counter, so the first
        // caller gets 0, the second gets 1, and so on. The value returned here is the index the
        // channel uses for the message.
        return nextId++;
    }

    /** Имя пакета по индексу, выданному id(); вне диапазона — null. */
    public static String nameOf(int index) {
        // Only the range is checked. An index below 256 that id() never reached returns an
        // unwritten slot, which is null in a fresh String array. After 300 ids, nameOf(44) returns
        // the name of the class given id 300, not the one given id 44.
        return index >= 0 && index <= 255 ? NAMES[index] : null;
    }

    /** Список пакетов по индексу — для самодиагностики нумерации. */
    public static List<String> names() {
        // Builds a fresh list on each call, so callers can change the result without touching
        // NAMES.
        List<String> r = new ArrayList<>();
        // Stops at nextId or at 256, whichever is smaller. With 40 ids taken, the list has 40
        // entries in id order. Past 256 ids, only the 256 slots are read, and each holds the
        // latest name written to it.
        for (int i = 0; i < nextId && i < 256; i++) r.add(NAMES[i]);
        return r;
    }

    /**
     * The order of the calls below is the wire contract. Each call takes the next index from id(),
     * so inserting, removing or moving a line renumbers every packet after it. The handshake
     * compares only the PROTOCOL string, not this list, so client and server must run the same
     * sequence for indices to mean the same packet on both ends.
     */
    public static void register() {
        // This is the first registration, so on a fresh start SquadSyncPacket gets index 0. The
        // five-argument form sets no direction, so the type may be sent either way, and which side
        // acts is left to its handler, for example through onClient or onServer below.
        CHANNEL.registerMessage(id(SquadSyncPacket.class), SquadSyncPacket.class,
                SquadSyncPacket::encode, SquadSyncPacket::decode, SquadSyncPacket::handle);
        // Second call, so SquadRenamePacket takes index 1. Encoder, decoder and handler are passed
        // as method references whose shapes must match the BiConsumer, Function and BiConsumer
        // that registerMessage expects.
        CHANNEL.registerMessage(id(SquadRenamePacket.class), SquadRenamePacket.class,
                SquadRenamePacket::encode, SquadRenamePacket::decode, SquadRenamePacket::handle);
        // SquadRestOrderPacket takes index 2, and SquadSelectPacket on the next call takes 3.
        CHANNEL.registerMessage(id(SquadRestOrderPacket.class), SquadRestOrderPacket.class,
                SquadRestOrderPacket::encode, SquadRestOrderPacket::decode, SquadRestOrderPacket::handle);
        CHANNEL.registerMessage(id(SquadSelectPacket.class), SquadSelectPacket.class,
                SquadSelectPacket::encode, SquadSelectPacket::decode, SquadSelectPacket::handle);
        CHANNEL.registerMessage(id(SquadMemberMovePacket.class), SquadMemberMovePacket.class,
                SquadMemberMovePacket::encode, SquadMemberMovePacket::decode, SquadMemberMovePacket::handle);
        // SquadCreatePacket takes index 5. A line break in the middle of the argument list changes
        // nothing, because only the order of calls sets the numbers.
        CHANNEL.registerMessage(id(SquadCreatePacket.class), SquadCreatePacket.class, SquadCreatePacket::encode,
                SquadCreatePacket::decode, SquadCreatePacket::handle);
        // SquadDeletePacket takes index 6, and SquadCategoryPacket after it takes 7.
        CHANNEL.registerMessage(id(SquadDeletePacket.class), SquadDeletePacket.class, SquadDeletePacket::encode,
                SquadDeletePacket::decode, SquadDeletePacket::handle);
        CHANNEL.registerMessage(id(SquadCategoryPacket.class), SquadCategoryPacket.class, SquadCategoryPacket::encode,
                SquadCategoryPacket::decode, SquadCategoryPacket::handle);
        CHANNEL.registerMessage(id(SquadStancePacket.class), SquadStancePacket.class, SquadStancePacket::encode,
                SquadStancePacket::decode, SquadStancePacket::handle);
        // AiConfigSyncPacket takes index 9, and AiConfigSetPacket on the next call takes 10. Both
        // types come from com.alvidor.squad.network, like the squad packets above.
        CHANNEL.registerMessage(id(AiConfigSyncPacket.class), AiConfigSyncPacket.class, AiConfigSyncPacket::encode,
                AiConfigSyncPacket::decode, AiConfigSyncPacket::handle);
        CHANNEL.registerMessage(id(AiConfigSetPacket.class), AiConfigSetPacket.class, AiConfigSetPacket::encode,
                AiConfigSetPacket::decode, AiConfigSetPacket::handle);
        // DamageNumberPacket is the twelfth call and so takes index 11. It and most types that
        // follow have no import, so they resolve in this package.
        CHANNEL.registerMessage(id(DamageNumberPacket.class), DamageNumberPacket.class, DamageNumberPacket::encode,
                DamageNumberPacket::decode, DamageNumberPacket::handle);
        CHANNEL.registerMessage(id(DialogStatePacket.class), DialogStatePacket.class, DialogStatePacket::encode,
                DialogStatePacket::decode, DialogStatePacket::handle);
        // TradeRequestPacket takes index 13, and the five calls from here through
        // TradeConfirmPacket run from 13 to 17.
        CHANNEL.registerMessage(id(TradeRequestPacket.class), TradeRequestPacket.class, TradeRequestPacket::encode,
                TradeRequestPacket::decode, TradeRequestPacket::handle);
        CHANNEL.registerMessage(id(TradeOpenPacket.class), TradeOpenPacket.class, TradeOpenPacket::encode,
                TradeOpenPacket::decode, TradeOpenPacket::handle);
        CHANNEL.registerMessage(id(TradeBuyPacket.class), TradeBuyPacket.class, TradeBuyPacket::encode,
                TradeBuyPacket::decode, TradeBuyPacket::handle);
        CHANNEL.registerMessage(id(TradeSellPacket.class), TradeSellPacket.class, TradeSellPacket::encode,
                TradeSellPacket::decode, TradeSellPacket::handle);
        CHANNEL.registerMessage(id(TradeConfirmPacket.class), TradeConfirmPacket.class, TradeConfirmPacket::encode,
                TradeConfirmPacket::decode, TradeConfirmPacket::handle);
        // This call is spread over several lines but is the same single call. RecruitConfirmPacket
        // takes index 18, and OpenRecruitEquipPacket below it takes 19.
        CHANNEL.registerMessage(id(RecruitConfirmPacket.class),
                RecruitConfirmPacket.class,
                RecruitConfirmPacket::encode,
                RecruitConfirmPacket::decode,
                RecruitConfirmPacket::handle);
        CHANNEL.registerMessage(id(OpenRecruitEquipPacket.class),
                OpenRecruitEquipPacket.class,
                OpenRecruitEquipPacket::encode,
                OpenRecruitEquipPacket::decode,
                OpenRecruitEquipPacket::handle);
        // PlayerLimbSyncPacket takes index 20, and SkillUpdatePacket after it takes 21.
        CHANNEL.registerMessage(id(PlayerLimbSyncPacket.class), PlayerLimbSyncPacket.class,
                PlayerLimbSyncPacket::encode, PlayerLimbSyncPacket::decode, PlayerLimbSyncPacket::handle);
        CHANNEL.registerMessage(id(SkillUpdatePacket.class), SkillUpdatePacket.class,
                SkillUpdatePacket::encode, SkillUpdatePacket::decode, SkillUpdatePacket::handle);
        CHANNEL.registerMessage(id(PlayerKoStatePacket.class), PlayerKoStatePacket.class,
                PlayerKoStatePacket::encode, PlayerKoStatePacket::decode, PlayerKoStatePacket::handle);
        CHANNEL.registerMessage(id(PainVisionForcePacket.class), PainVisionForcePacket.class,
                PainVisionForcePacket::encode, PainVisionForcePacket::decode, PainVisionForcePacket::handle);
        CHANNEL.registerMessage(id(PainVisionThresholdPacket.class), PainVisionThresholdPacket.class,
                PainVisionThresholdPacket::encode, PainVisionThresholdPacket::decode, PainVisionThresholdPacket::handle);
        CHANNEL.registerMessage(id(MapViewPacket.class), MapViewPacket.class, MapViewPacket::encode,
                MapViewPacket::decode, MapViewPacket::handle);
        CHANNEL.registerMessage(id(DoorStatePacket.class), DoorStatePacket.class, DoorStatePacket::encode,
                DoorStatePacket::decode, DoorStatePacket::handle);
        // TerritoryViewRequestPacket takes index 27, and TerritoryOutlinePacket on the following
        // call takes 28.
        CHANNEL.registerMessage(id(TerritoryViewRequestPacket.class), TerritoryViewRequestPacket.class,
                TerritoryViewRequestPacket::encode, TerritoryViewRequestPacket::decode,
                TerritoryViewRequestPacket::handle);
        CHANNEL.registerMessage(id(TerritoryOutlinePacket.class), TerritoryOutlinePacket.class,
                TerritoryOutlinePacket::encode, TerritoryOutlinePacket::decode, TerritoryOutlinePacket::handle);
        CHANNEL.registerMessage(id(HouseBuyOfferPacket.class), HouseBuyOfferPacket.class,
                HouseBuyOfferPacket::encode, HouseBuyOfferPacket::decode, HouseBuyOfferPacket::handle);
        // HouseBuyConfirmPacket takes index 30, one after HouseBuyOfferPacket at 29.
        CHANNEL.registerMessage(id(HouseBuyConfirmPacket.class), HouseBuyConfirmPacket.class,
                HouseBuyConfirmPacket::encode, HouseBuyConfirmPacket::decode, HouseBuyConfirmPacket::handle);
        CHANNEL.registerMessage(id(HudInfoPacket.class), HudInfoPacket.class,
                HudInfoPacket::encode, HudInfoPacket::decode, HudInfoPacket::handle);
        CHANNEL.registerMessage(id(MapRequestPacket.class), MapRequestPacket.class,
                MapRequestPacket::encode, MapRequestPacket::decode, MapRequestPacket::handle);
        CHANNEL.registerMessage(id(MapChunkPacket.class), MapChunkPacket.class,
                MapChunkPacket::encode, MapChunkPacket::decode, MapChunkPacket::handle);
        CHANNEL.registerMessage(id(RepSyncPacket.class), RepSyncPacket.class,
                RepSyncPacket::encode, RepSyncPacket::decode, RepSyncPacket::handle);
        // CarryActionPacket takes index 35.
        CHANNEL.registerMessage(id(CarryActionPacket.class), CarryActionPacket.class,
                CarryActionPacket::encode, CarryActionPacket::decode, CarryActionPacket::handle);
        CHANNEL.registerMessage(id(WantedSyncPacket.class), WantedSyncPacket.class,
                WantedSyncPacket::encode, WantedSyncPacket::decode, WantedSyncPacket::handle);
        CHANNEL.registerMessage(id(LockpickHudPacket.class), LockpickHudPacket.class,
                LockpickHudPacket::encode, LockpickHudPacket::decode, LockpickHudPacket::handle);
        // PulseBeatPacket takes index 38, and PulsePressPacket below it takes 39.
        CHANNEL.registerMessage(id(PulseBeatPacket.class), PulseBeatPacket.class,
                PulseBeatPacket::encode, PulseBeatPacket::decode, PulseBeatPacket::handle);
        CHANNEL.registerMessage(id(PulsePressPacket.class), PulsePressPacket.class,
                PulsePressPacket::encode, PulsePressPacket::decode, PulsePressPacket::handle);
        CHANNEL.registerMessage(id(StealthEyePacket.class), StealthEyePacket.class,
                StealthEyePacket::encode, StealthEyePacket::decode, StealthEyePacket::handle);
        CHANNEL.registerMessage(id(CancelPretendPacket.class), CancelPretendPacket.class,
                CancelPretendPacket::encode, CancelPretendPacket::decode, CancelPretendPacket::handle);
        CHANNEL.registerMessage(id(BeaconScreenOpenPacket.class), BeaconScreenOpenPacket.class,
                BeaconScreenOpenPacket::encode, BeaconScreenOpenPacket::decode, BeaconScreenOpenPacket::handle);
        CHANNEL.registerMessage(id(BeaconSettingsSavePacket.class), BeaconSettingsSavePacket.class,
                BeaconSettingsSavePacket::encode, BeaconSettingsSavePacket::decode, BeaconSettingsSavePacket::handle);
        // CityScreenOpenPacket takes index 44, and CityLevyDispatchPacket and CityRulePacket
        // follow at 45 and 46.
        CHANNEL.registerMessage(id(CityScreenOpenPacket.class), CityScreenOpenPacket.class,
                CityScreenOpenPacket::encode, CityScreenOpenPacket::decode, CityScreenOpenPacket::handle);
        CHANNEL.registerMessage(id(CityLevyDispatchPacket.class), CityLevyDispatchPacket.class,
                CityLevyDispatchPacket::encode, CityLevyDispatchPacket::decode, CityLevyDispatchPacket::handle);
        CHANNEL.registerMessage(id(CityRulePacket.class), CityRulePacket.class,
                CityRulePacket::encode, CityRulePacket::decode, CityRulePacket::handle);
        CHANNEL.registerMessage(id(BeaconOpenChestPacket.class), BeaconOpenChestPacket.class,
                BeaconOpenChestPacket::encode, BeaconOpenChestPacket::decode, BeaconOpenChestPacket::handle);
        CHANNEL.registerMessage(id(ChestFilterSavePacket.class), ChestFilterSavePacket.class,
                ChestFilterSavePacket::encode, ChestFilterSavePacket::decode, ChestFilterSavePacket::handle);
        // PrisonerRecruitConfirmPacket takes index 49.
        CHANNEL.registerMessage(id(PrisonerRecruitConfirmPacket.class), PrisonerRecruitConfirmPacket.class,
                PrisonerRecruitConfirmPacket::encode, PrisonerRecruitConfirmPacket::decode, PrisonerRecruitConfirmPacket::handle);
        CHANNEL.registerMessage(id(BeaconApplicationRespondPacket.class), BeaconApplicationRespondPacket.class,
                BeaconApplicationRespondPacket::encode, BeaconApplicationRespondPacket::decode, BeaconApplicationRespondPacket::handle);
        // FactionInvitePacket takes index 51, and the five faction calls through
        // FactionRenamePacket run from 51 to 55.
        CHANNEL.registerMessage(id(FactionInvitePacket.class), FactionInvitePacket.class,
                FactionInvitePacket::encode, FactionInvitePacket::decode, FactionInvitePacket::handle);
        CHANNEL.registerMessage(id(FactionInviteRespondPacket.class), FactionInviteRespondPacket.class,
                FactionInviteRespondPacket::encode, FactionInviteRespondPacket::decode, FactionInviteRespondPacket::handle);
        CHANNEL.registerMessage(id(FactionLeavePacket.class), FactionLeavePacket.class,
                FactionLeavePacket::encode, FactionLeavePacket::decode, FactionLeavePacket::handle);
        CHANNEL.registerMessage(id(FactionTransferLeadershipPacket.class), FactionTransferLeadershipPacket.class,
                FactionTransferLeadershipPacket::encode, FactionTransferLeadershipPacket::decode, FactionTransferLeadershipPacket::handle);
        CHANNEL.registerMessage(id(FactionRenamePacket.class), FactionRenamePacket.class,
                FactionRenamePacket::encode, FactionRenamePacket::decode, FactionRenamePacket::handle);
        CHANNEL.registerMessage(id(RacePreviewPacket.class), RacePreviewPacket.class,
                RacePreviewPacket::encode, RacePreviewPacket::decode, RacePreviewPacket::handle);
        // EnterKenshiWorldPacket takes index 57.
        CHANNEL.registerMessage(id(EnterKenshiWorldPacket.class), EnterKenshiWorldPacket.class,
                EnterKenshiWorldPacket::encode, EnterKenshiWorldPacket::decode, EnterKenshiWorldPacket::handle);
        CHANNEL.registerMessage(id(RaceClientSyncPacket.class), RaceClientSyncPacket.class,
                RaceClientSyncPacket::encode, RaceClientSyncPacket::decode, RaceClientSyncPacket::handle);
        CHANNEL.registerMessage(id(RaceModelSyncPacket.class), RaceModelSyncPacket.class,
                RaceModelSyncPacket::encode, RaceModelSyncPacket::decode, RaceModelSyncPacket::handle);
        CHANNEL.registerMessage(id(PlayerLimbVisibilityPacket.class), PlayerLimbVisibilityPacket.class,
                PlayerLimbVisibilityPacket::encode, PlayerLimbVisibilityPacket::decode, PlayerLimbVisibilityPacket::handle);
        // DiplomacyRequestPacket takes index 61, and DiplomacyDataPacket takes 62.
        CHANNEL.registerMessage(id(DiplomacyRequestPacket.class), DiplomacyRequestPacket.class,
                DiplomacyRequestPacket::encode, DiplomacyRequestPacket::decode, DiplomacyRequestPacket::handle);
        CHANNEL.registerMessage(id(DiplomacyDataPacket.class), DiplomacyDataPacket.class,
                DiplomacyDataPacket::encode, DiplomacyDataPacket::decode, DiplomacyDataPacket::handle);
        CHANNEL.registerMessage(id(EventsRequestPacket.class), EventsRequestPacket.class,
                EventsRequestPacket::encode, EventsRequestPacket::decode, EventsRequestPacket::handle);
        CHANNEL.registerMessage(id(EventsDataPacket.class), EventsDataPacket.class,
                EventsDataPacket::encode, EventsDataPacket::decode, EventsDataPacket::handle);
        // WaypointSetPacket takes index 65, and WaypointSyncPacket after it takes 66.
        CHANNEL.registerMessage(id(WaypointSetPacket.class), WaypointSetPacket.class,
                WaypointSetPacket::encode, WaypointSetPacket::decode, WaypointSetPacket::handle);
        CHANNEL.registerMessage(id(WaypointSyncPacket.class), WaypointSyncPacket.class,
                WaypointSyncPacket::encode, WaypointSyncPacket::decode, WaypointSyncPacket::handle);
        CHANNEL.registerMessage(id(StanceSetPacket.class), StanceSetPacket.class,
                StanceSetPacket::encode, StanceSetPacket::decode, StanceSetPacket::handle);
        CHANNEL.registerMessage(id(TreatyViewRequestPacket.class), TreatyViewRequestPacket.class,
                TreatyViewRequestPacket::encode, TreatyViewRequestPacket::decode, TreatyViewRequestPacket::handle);
        CHANNEL.registerMessage(id(TreatyViewPacket.class), TreatyViewPacket.class,
                TreatyViewPacket::encode, TreatyViewPacket::decode, TreatyViewPacket::handle);
        // TreatyActionPacket is the seventy-first call and takes index 70. This is the last index
        // that this method's own calls alone decide.
        CHANNEL.registerMessage(id(TreatyActionPacket.class), TreatyActionPacket.class,
                TreatyActionPacket::encode, TreatyActionPacket::decode, TreatyActionPacket::handle);
        // The four nested register() calls run at this point in the sequence, so anything they
        // register falls between index 70 and the next registration here. Moving these calls, or
        // changing what they register, shifts every index that follows.
        LawPacket.register();
        CaptivityPacket.register();
        TradePacket.register();
        ReservePacket.register();
        // CameraShakePacket takes index 71 plus the number of ids the four nested register() calls
        // drew from id(). If they drew none, it takes exactly 71.
        CHANNEL.registerMessage(id(CameraShakePacket.class), CameraShakePacket.class,
                CameraShakePacket::encode, CameraShakePacket::decode, CameraShakePacket::handle);
        // OpenIntroGuidePacket takes 72 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(OpenIntroGuidePacket.class), OpenIntroGuidePacket.class,
                OpenIntroGuidePacket::encode, OpenIntroGuidePacket::decode, OpenIntroGuidePacket::handle);
        CHANNEL.registerMessage(id(PardonPacket.class), PardonPacket.class, PardonPacket::encode,
                PardonPacket::decode, PardonPacket::handle);
        CHANNEL.registerMessage(id(TurnInPrisonerPacket.class), TurnInPrisonerPacket.class,
                TurnInPrisonerPacket::encode, TurnInPrisonerPacket::decode, TurnInPrisonerPacket::handle);
        CHANNEL.registerMessage(id(PlayerFactionNamesPacket.class), PlayerFactionNamesPacket.class,
                PlayerFactionNamesPacket::encode, PlayerFactionNamesPacket::decode, PlayerFactionNamesPacket::handle);
        CHANNEL.registerMessage(id(FactionColorPacket.class), FactionColorPacket.class,
                FactionColorPacket::encode, FactionColorPacket::decode, FactionColorPacket::handle);
        CHANNEL.registerMessage(id(PlayerLaunchVelocityPacket.class), PlayerLaunchVelocityPacket.class,
                PlayerLaunchVelocityPacket::encode, PlayerLaunchVelocityPacket::decode, PlayerLaunchVelocityPacket::handle);
        CHANNEL.registerMessage(id(PayFinePacket.class), PayFinePacket.class,
                PayFinePacket::encode, PayFinePacket::decode, PayFinePacket::handle);
        CHANNEL.registerMessage(id(TraderLoreRequestPacket.class), TraderLoreRequestPacket.class,
                TraderLoreRequestPacket::encode, TraderLoreRequestPacket::decode, TraderLoreRequestPacket::handle);
        CHANNEL.registerMessage(id(TraderLoreResponsePacket.class), TraderLoreResponsePacket.class,
                TraderLoreResponsePacket::encode, TraderLoreResponsePacket::decode, TraderLoreResponsePacket::handle);
        CHANNEL.registerMessage(id(PayAdvicePacket.class), PayAdvicePacket.class,
                PayAdvicePacket::encode, PayAdvicePacket::decode, PayAdvicePacket::handle);
        // NavGraphDebugPacket is the twelfth call after the nested ones, so it takes 82 plus the
        // ids those calls drew.
        CHANNEL.registerMessage(id(NavGraphDebugPacket.class),
                NavGraphDebugPacket.class,
                NavGraphDebugPacket::encode,
                NavGraphDebugPacket::decode,
                NavGraphDebugPacket::handle);
        CHANNEL.registerMessage(id(DamageDebugPacket.class),
                DamageDebugPacket.class,
                DamageDebugPacket::encode,
                DamageDebugPacket::decode,
                DamageDebugPacket::handle);
        // RebirthSyncPacket takes 84 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(RebirthSyncPacket.class), RebirthSyncPacket.class,
                RebirthSyncPacket::encode, RebirthSyncPacket::decode, RebirthSyncPacket::handle);
        CHANNEL.registerMessage(id(ScreenAlertPacket.class), ScreenAlertPacket.class,
                ScreenAlertPacket::encode, ScreenAlertPacket::decode, ScreenAlertPacket::handle);
        CHANNEL.registerMessage(id(StorageRenamePacket.class), StorageRenamePacket.class,
                StorageRenamePacket::encode, StorageRenamePacket::decode, StorageRenamePacket::handle);
        CHANNEL.registerMessage(id(BeaconAddWorkerPacket.class), BeaconAddWorkerPacket.class,
                BeaconAddWorkerPacket::encode, BeaconAddWorkerPacket::decode, BeaconAddWorkerPacket::handle);
        // WorkGraphSyncPacket takes 88 plus the ids drawn by the nested calls. The nine calls from
        // here through WorkStatusPacket are consecutive.
        CHANNEL.registerMessage(id(WorkGraphSyncPacket.class), WorkGraphSyncPacket.class,
                WorkGraphSyncPacket::encode, WorkGraphSyncPacket::decode, WorkGraphSyncPacket::handle);
        CHANNEL.registerMessage(id(WorkGraphEditPacket.class), WorkGraphEditPacket.class,
                WorkGraphEditPacket::encode, WorkGraphEditPacket::decode, WorkGraphEditPacket::handle);
        CHANNEL.registerMessage(id(WorkGraphPickPacket.class), WorkGraphPickPacket.class,
                WorkGraphPickPacket::encode, WorkGraphPickPacket::decode, WorkGraphPickPacket::handle);
        CHANNEL.registerMessage(id(WorkStatusRequestPacket.class), WorkStatusRequestPacket.class,
                WorkStatusRequestPacket::encode, WorkStatusRequestPacket::decode, WorkStatusRequestPacket::handle);
        CHANNEL.registerMessage(id(WorkGraphPastePacket.class), WorkGraphPastePacket.class,
                WorkGraphPastePacket::encode, WorkGraphPastePacket::decode, WorkGraphPastePacket::handle);
        CHANNEL.registerMessage(id(WorkGraphPickEntityPacket.class), WorkGraphPickEntityPacket.class,
                WorkGraphPickEntityPacket::encode, WorkGraphPickEntityPacket::decode, WorkGraphPickEntityPacket::handle);
        CHANNEL.registerMessage(id(WorkGraphUndoPacket.class), WorkGraphUndoPacket.class,
                WorkGraphUndoPacket::encode, WorkGraphUndoPacket::decode, WorkGraphUndoPacket::handle);
        CHANNEL.registerMessage(id(WorkStatusPacket.class), WorkStatusPacket.class,
                WorkStatusPacket::encode, WorkStatusPacket::decode, WorkStatusPacket::handle);

        // The blank line above is layout only. SwingDebugPacket still takes the next index, 96
        // plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(SwingDebugPacket.class), SwingDebugPacket.class,
                SwingDebugPacket::encode, SwingDebugPacket::decode, SwingDebugPacket::handle);
        CHANNEL.registerMessage(id(SwingHitPacket.class), SwingHitPacket.class,
                SwingHitPacket::encode, SwingHitPacket::decode, SwingHitPacket::handle);
        CHANNEL.registerMessage(id(AttackChargePacket.class), AttackChargePacket.class,
                AttackChargePacket::encode, AttackChargePacket::decode, AttackChargePacket::handle);
        CHANNEL.registerMessage(id(SwingClaimPacket.class), SwingClaimPacket.class,
                SwingClaimPacket::encode, SwingClaimPacket::decode, SwingClaimPacket::handle);
        CHANNEL.registerMessage(id(BlockStatePacket.class), BlockStatePacket.class,
                BlockStatePacket::encode, BlockStatePacket::decode, BlockStatePacket::handle);
        CHANNEL.registerMessage(id(SwingRecoilPacket.class), SwingRecoilPacket.class,
                SwingRecoilPacket::encode, SwingRecoilPacket::decode, SwingRecoilPacket::handle);
        // StaminaSyncPacket takes 102 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(StaminaSyncPacket.class), StaminaSyncPacket.class,
                StaminaSyncPacket::encode, StaminaSyncPacket::decode, StaminaSyncPacket::handle);
        CHANNEL.registerMessage(id(CityHoldingPacket.class), CityHoldingPacket.class,
                CityHoldingPacket::encode, CityHoldingPacket::decode, CityHoldingPacket::handle);
        CHANNEL.registerMessage(id(FriendlyFactionPacket.class), FriendlyFactionPacket.class,
                FriendlyFactionPacket::encode, FriendlyFactionPacket::decode, FriendlyFactionPacket::handle);
        CHANNEL.registerMessage(id(PlayerCardRequestPacket.class), PlayerCardRequestPacket.class,
                PlayerCardRequestPacket::encode, PlayerCardRequestPacket::decode, PlayerCardRequestPacket::handle);
        CHANNEL.registerMessage(id(PlayerCardPacket.class), PlayerCardPacket.class,
                PlayerCardPacket::encode, PlayerCardPacket::decode, PlayerCardPacket::handle);
        CHANNEL.registerMessage(id(ServerStatsRequestPacket.class), ServerStatsRequestPacket.class,
                ServerStatsRequestPacket::encode, ServerStatsRequestPacket::decode, ServerStatsRequestPacket::handle);
        CHANNEL.registerMessage(id(ServerStatsPacket.class), ServerStatsPacket.class,
                ServerStatsPacket::encode, ServerStatsPacket::decode, ServerStatsPacket::handle);
        // HaloOverridePacket takes 109 plus the ids drawn by the nested calls, with the two halo
        // settings packets following at the next two indices.
        CHANNEL.registerMessage(id(HaloOverridePacket.class), HaloOverridePacket.class,
                HaloOverridePacket::encode, HaloOverridePacket::decode, HaloOverridePacket::handle);
        CHANNEL.registerMessage(id(HaloSettingsPacket.class), HaloSettingsPacket.class,
                HaloSettingsPacket::encode, HaloSettingsPacket::decode, HaloSettingsPacket::handle);
        CHANNEL.registerMessage(id(HaloSettingsSetPacket.class), HaloSettingsSetPacket.class,
                HaloSettingsSetPacket::encode, HaloSettingsSetPacket::decode, HaloSettingsSetPacket::handle);
        CHANNEL.registerMessage(id(EmoteRequestPacket.class), EmoteRequestPacket.class,
                EmoteRequestPacket::encode, EmoteRequestPacket::decode, EmoteRequestPacket::handle);
        CHANNEL.registerMessage(id(EmoteStatePacket.class), EmoteStatePacket.class,
                EmoteStatePacket::encode, EmoteStatePacket::decode, EmoteStatePacket::handle);
        // DodgeRollPacket takes 114 plus the ids drawn by the nested calls, and DodgeAnimPacket
        // takes the index after it.
        CHANNEL.registerMessage(id(DodgeRollPacket.class),
                DodgeRollPacket.class,
                DodgeRollPacket::encode,
                DodgeRollPacket::decode,
                DodgeRollPacket::handle);
        CHANNEL.registerMessage(id(DodgeAnimPacket.class),
                DodgeAnimPacket.class,
                DodgeAnimPacket::encode,
                DodgeAnimPacket::decode,
                DodgeAnimPacket::handle);
        CHANNEL.registerMessage(id(SiegeFxPacket.class),
                SiegeFxPacket.class,
                SiegeFxPacket::encode,
                SiegeFxPacket::decode,
                SiegeFxPacket::handle);
        // SquadMemberRenamePacket is imported from com.alvidor.squad.network but sits far from the
        // other squad packets. Its index, 117 plus the ids drawn by the nested calls, comes from
        // this position, not from its package.
        CHANNEL.registerMessage(id(SquadMemberRenamePacket.class), SquadMemberRenamePacket.class,
                SquadMemberRenamePacket::encode, SquadMemberRenamePacket::decode, SquadMemberRenamePacket::handle);
        CHANNEL.registerMessage(id(SteelRingSyncPacket.class), SteelRingSyncPacket.class,
                SteelRingSyncPacket::encode, SteelRingSyncPacket::decode, SteelRingSyncPacket::handle);
        CHANNEL.registerMessage(id(SquadHighlightPacket.class), SquadHighlightPacket.class,
                SquadHighlightPacket::encode, SquadHighlightPacket::decode, SquadHighlightPacket::handle);
        // ForeignGround.Packet is a nested class, so NAMES stores it as Packet. It takes 120 plus
        // the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(ForeignGround.Packet.class),
                ForeignGround.Packet.class,
                ForeignGround.Packet::encode,
                ForeignGround.Packet::decode,
                ForeignGround.Packet::handle);
        // GuardDirPacket takes 121 plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(GuardDirPacket.class), GuardDirPacket.class,
                GuardDirPacket::encode, GuardDirPacket::decode, GuardDirPacket::handle);
        CHANNEL.registerMessage(id(WeaponDrawPacket.class), WeaponDrawPacket.class,
                WeaponDrawPacket::encode, WeaponDrawPacket::decode, WeaponDrawPacket::handle);
        CHANNEL.registerMessage(id(AttackPhasePacket.class), AttackPhasePacket.class,
                AttackPhasePacket::encode, AttackPhasePacket::decode, AttackPhasePacket::handle);
        CHANNEL.registerMessage(id(BeltPacket.class), BeltPacket.class,
                BeltPacket::encode, BeltPacket::decode, BeltPacket::handle);
        // This is the only registration in this method with a fixed direction. It goes through
        // registerDirected, which still draws its index from id(), so BleedSyncPacket keeps its
        // place between BeltPacket and PersonalMarksPacket at 125 plus the nested ids. Forge
        // accepts it only when sent from server to client.
        registerDirected(BleedSyncPacket.class, BleedSyncPacket::encode, BleedSyncPacket::decode,
                BleedSyncPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        CHANNEL.registerMessage(id(PersonalMarksPacket.class), PersonalMarksPacket.class,
                PersonalMarksPacket::encode, PersonalMarksPacket::decode, PersonalMarksPacket::handle);
        CHANNEL.registerMessage(id(GroupLabelsPacket.class), GroupLabelsPacket.class,
                GroupLabelsPacket::encode, GroupLabelsPacket::decode, GroupLabelsPacket::handle);
        CHANNEL.registerMessage(id(MapTeleportPacket.class), MapTeleportPacket.class,
                MapTeleportPacket::encode, MapTeleportPacket::decode, MapTeleportPacket::handle);
        CHANNEL.registerMessage(id(StuckHarpoonPacket.class), StuckHarpoonPacket.class,
                StuckHarpoonPacket::encode, StuckHarpoonPacket::decode, StuckHarpoonPacket::handle);
        // StationFirePacket takes 130 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(StationFirePacket.class), StationFirePacket.class,
                StationFirePacket::encode, StationFirePacket::decode, StationFirePacket::handle);
        CHANNEL.registerMessage(id(BackpackWornPacket.class), BackpackWornPacket.class,
                BackpackWornPacket::encode, BackpackWornPacket::decode, BackpackWornPacket::handle);
        CHANNEL.registerMessage(id(OpenBackpackPacket.class), OpenBackpackPacket.class,
                OpenBackpackPacket::encode, OpenBackpackPacket::decode, OpenBackpackPacket::handle);
        CHANNEL.registerMessage(id(AnimalOrderPacket.class), AnimalOrderPacket.class,
                AnimalOrderPacket::encode, AnimalOrderPacket::decode, AnimalOrderPacket::handle);
        CHANNEL.registerMessage(id(PlayerHungerPacket.class), PlayerHungerPacket.class,
                PlayerHungerPacket::encode, PlayerHungerPacket::decode, PlayerHungerPacket::handle);
        CHANNEL.registerMessage(id(CrossbowFirePacket.class), CrossbowFirePacket.class,
                CrossbowFirePacket::encode, CrossbowFirePacket::decode, CrossbowFirePacket::handle);
        CHANNEL.registerMessage(id(HorizonSeedPacket.class), HorizonSeedPacket.class,
                HorizonSeedPacket::encode, HorizonSeedPacket::decode, HorizonSeedPacket::handle);
        // PowerInfoPacket takes 137 plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(PowerInfoPacket.class), PowerInfoPacket.class,
                PowerInfoPacket::encode, PowerInfoPacket::decode, PowerInfoPacket::handle);
        CHANNEL.registerMessage(id(PowerActionPacket.class), PowerActionPacket.class,
                PowerActionPacket::encode, PowerActionPacket::decode, PowerActionPacket::handle);
        CHANNEL.registerMessage(id(AiDiagRequestPacket.class), AiDiagRequestPacket.class,
                AiDiagRequestPacket::encode, AiDiagRequestPacket::decode, AiDiagRequestPacket::handle);
        CHANNEL.registerMessage(id(AiDiagPacket.class), AiDiagPacket.class,
                AiDiagPacket::encode, AiDiagPacket::decode, AiDiagPacket::handle);
        // SurrenderPacket takes 141 plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(SurrenderPacket.class), SurrenderPacket.class,
                SurrenderPacket::encode, SurrenderPacket::decode, SurrenderPacket::handle);
        CHANNEL.registerMessage(id(FeedbackPacket.class), FeedbackPacket.class,
                FeedbackPacket::encode, FeedbackPacket::decode, FeedbackPacket::handle);
        CHANNEL.registerMessage(id(HairSyncPacket.class), HairSyncPacket.class,
                HairSyncPacket::encode, HairSyncPacket::decode, HairSyncPacket::handle);
        CHANNEL.registerMessage(id(BarberPacket.class), BarberPacket.class,
                BarberPacket::encode, BarberPacket::decode, BarberPacket::handle);
        CHANNEL.registerMessage(id(BarberOpenPacket.class), BarberOpenPacket.class,
                BarberOpenPacket::encode, BarberOpenPacket::decode, BarberOpenPacket::handle);
        CHANNEL.registerMessage(id(DialogLinePacket.class), DialogLinePacket.class,
                DialogLinePacket::encode, DialogLinePacket::decode, DialogLinePacket::handle);
        CHANNEL.registerMessage(id(SiegeTensionPacket.class), SiegeTensionPacket.class,
                SiegeTensionPacket::encode, SiegeTensionPacket::decode, SiegeTensionPacket::handle);
        // FarChunkPacket comes from com.alvidor.horizon and takes 148 plus the ids drawn by the
        // nested calls.
        CHANNEL.registerMessage(id(FarChunkPacket.class), FarChunkPacket.class,
                FarChunkPacket::encode, FarChunkPacket::decode, FarChunkPacket::handle);
        CHANNEL.registerMessage(id(JetEnginePacket.class),
                JetEnginePacket.class,
                JetEnginePacket::encode,
                JetEnginePacket::decode,
                JetEnginePacket::handle);
        // JetStatePacket takes 150 plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(JetStatePacket.class),
                JetStatePacket.class,
                JetStatePacket::encode,
                JetStatePacket::decode,
                JetStatePacket::handle);
        CHANNEL.registerMessage(id(AirStrikePacket.class),
                AirStrikePacket.class,
                AirStrikePacket::encode,
                AirStrikePacket::decode,
                AirStrikePacket::handle);
        // VoiceUpPacket and VoiceDownPacket come from com.alvidor.voice and take 152 and 153 plus
        // the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(VoiceUpPacket.class), VoiceUpPacket.class,
                VoiceUpPacket::encode, VoiceUpPacket::decode, VoiceUpPacket::handle);
        CHANNEL.registerMessage(id(VoiceDownPacket.class), VoiceDownPacket.class,
                VoiceDownPacket::encode, VoiceDownPacket::decode, VoiceDownPacket::handle);
        // SlotActionPacket takes 154 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(SlotActionPacket.class), SlotActionPacket.class,
                SlotActionPacket::encode, SlotActionPacket::decode, SlotActionPacket::handle);
        CHANNEL.registerMessage(id(PvpStatusPacket.class), PvpStatusPacket.class,
                PvpStatusPacket::encode, PvpStatusPacket::decode, PvpStatusPacket::handle);
        CHANNEL.registerMessage(id(PvpRosterPacket.class), PvpRosterPacket.class,
                PvpRosterPacket::encode, PvpRosterPacket::decode, PvpRosterPacket::handle);
        CHANNEL.registerMessage(id(PvpActionPacket.class), PvpActionPacket.class,
                PvpActionPacket::encode, PvpActionPacket::decode, PvpActionPacket::handle);
        CHANNEL.registerMessage(id(NoticePacket.class), NoticePacket.class,
                NoticePacket::encode, NoticePacket::decode, NoticePacket::handle);
        // PetSyncPacket takes 159 plus the ids drawn by the nested calls, and PetActionPacket
        // takes the next index.
        CHANNEL.registerMessage(id(PetSyncPacket.class),
                PetSyncPacket.class,
                PetSyncPacket::encode,
                PetSyncPacket::decode,
                PetSyncPacket::handle);
        CHANNEL.registerMessage(id(PetActionPacket.class),
                PetActionPacket.class,
                PetActionPacket::encode,
                PetActionPacket::decode,
                PetActionPacket::handle);
        // The three muster packets take 161 to 163 plus the ids drawn by the nested calls.
        CHANNEL.registerMessage(id(MusterOpenPacket.class), MusterOpenPacket.class,
                MusterOpenPacket::encode, MusterOpenPacket::decode, MusterOpenPacket::handle);
        CHANNEL.registerMessage(id(MusterDispatchPacket.class), MusterDispatchPacket.class,
                MusterDispatchPacket::encode, MusterDispatchPacket::decode, MusterDispatchPacket::handle);
        CHANNEL.registerMessage(id(MusterReplyPacket.class), MusterReplyPacket.class,
                MusterReplyPacket::encode, MusterReplyPacket::decode, MusterReplyPacket::handle);
        // WarTabPacket takes 164 plus the ids drawn by the nested calls, and the four war view
        // calls run consecutively from there.
        CHANNEL.registerMessage(id(WarTabPacket.class), WarTabPacket.class,
                WarTabPacket::encode, WarTabPacket::decode, WarTabPacket::handle);
        CHANNEL.registerMessage(id(WarActionPacket.class), WarActionPacket.class,
                WarActionPacket::encode, WarActionPacket::decode, WarActionPacket::handle);
        CHANNEL.registerMessage(id(ProcessionPacket.class), ProcessionPacket.class,
                ProcessionPacket::encode, ProcessionPacket::decode, ProcessionPacket::handle);
        CHANNEL.registerMessage(id(OfficerPacket.class), OfficerPacket.class,
                OfficerPacket::encode, OfficerPacket::decode, OfficerPacket::handle);
        // PossessInputPacket takes 168 plus the ids drawn by the nested calls, and
        // PossessRequestPacket takes the next index.
        CHANNEL.registerMessage(id(PossessInputPacket.class), PossessInputPacket.class,
                PossessInputPacket::encode, PossessInputPacket::decode, PossessInputPacket::handle);
        CHANNEL.registerMessage(id(PossessRequestPacket.class), PossessRequestPacket.class,
                PossessRequestPacket::encode, PossessRequestPacket::decode, PossessRequestPacket::handle);
        // BurdenPacket takes 170 plus the ids drawn by the four nested register() calls.
        CHANNEL.registerMessage(id(BurdenPacket.class), BurdenPacket.class,
                BurdenPacket::encode, BurdenPacket::decode, BurdenPacket::handle);
        // TickMarkPacket comes from com.alvidor.network.track and takes 171 plus the ids drawn by
        // the nested calls.
        CHANNEL.registerMessage(id(TickMarkPacket.class),
                TickMarkPacket.class,
                TickMarkPacket::encode,
                TickMarkPacket::decode,
                TickMarkPacket::handle);
        // This is the last call. DebrisFlightPacket takes 172 plus the ids drawn by the nested
        // calls, and nextId ends at 173 plus that count. A packet appended after this line leaves
        // every earlier index unchanged. While the total stays at or below 256, NAMES holds one
        // name per index.
        CHANNEL.registerMessage(id(DebrisFlightPacket.class), DebrisFlightPacket.class,
                DebrisFlightPacket::encode, DebrisFlightPacket::decode, DebrisFlightPacket::handle);
    }

    /** Хелпер: код только у клиента — обёртка для enqueueWork. */
    public static void onClient(Supplier<NetworkEvent.Context> ctx, Runnable clientWork) {
        // Queues the work to run on the main thread rather than on the thread that decoded the
        // packet. The inner supplier returns clientWork, and DistExecutor only fetches and runs it
        // on the physical client, so on a dedicated server the queued task does nothing.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> clientWork));
        // The packet is marked handled straight away, before the queued work runs, so Forge does
        // not treat the message as unhandled. Anything clientWork does happens later, when the
        // main thread reaches the task.
        ctx.get().setPacketHandled(true);
    }

    /** Хелпер: код только на сервере, если отправитель известен. Обёрнут в Prof,
     *  чтобы server-обработчики пакетов попадали в профилирование. */
    public static void onServer(Supplier<NetworkEvent.Context> ctx,
                                Consumer<ServerPlayer> serverWork) {
        // The context is read once and reused inside the task, so the sender comes from the same
        // context the packet arrived with.
        NetworkEvent.Context c = ctx.get();
        // Prof.named receives the handler object along with the runnable, and the wrapped task is
        // what gets queued. The sender check below therefore runs when the task runs, not when the
        // packet arrives.
        c.enqueueWork(Prof.named(
                serverWork, () -> {
                    // getSender() is null for a message received on the client, so a packet from
                    // the server that reaches this helper does no server work. The sender is
                    // fetched once for the check and again for the call.
                    if (c.getSender() != null) serverWork.accept(c.getSender());
                }));
        // As in onClient, the packet is marked handled immediately, even when the sender later
        // turns out to be null and serverWork is skipped.
        c.setPacketHandled(true);
    }

    /**
     * A private constructor, because all members are static and no instance is ever made.
     */
    private KenshiPackets() {}
}
