/*
 * Sets up the mod's one Forge SimpleChannel and gives every packet type a numeric id on it. The
 * channel's protocol string is the mod's version, read once during class initialisation, so a
 * client and server connect only when both strings match exactly. register() then works through a
 * fixed list. For each packet class it supplies the encoder, decoder and handler, plus the next
 * value of a static counter that starts at 0. The ids come purely from call order, so both sides
 * must run the same register() with the same list in the same order. In the shown code, the
 * version match is the only guard against two builds whose lists differ.
 */
package com.alvidor.network;

import com.alvidor.squad.network.AiConfigSetPacket;
import com.alvidor.squad.network.AiConfigSyncPacket;
import com.alvidor.squad.network.PrisonerRansomPacket;
import com.alvidor.squad.network.PrisonerSyncPacket;
import com.alvidor.squad.network.SquadCategoryPacket;
import com.alvidor.squad.network.SquadCreatePacket;
import com.alvidor.squad.network.SquadDeletePacket;
import com.alvidor.squad.network.SquadFoldPacket;
import com.alvidor.squad.network.SquadHighlightPacket;
import com.alvidor.squad.network.SquadMemberMovePacket;
import com.alvidor.squad.network.SquadMemberRenamePacket;
import com.alvidor.squad.network.SquadRaidRecallPacket;
import com.alvidor.squad.network.SquadRenamePacket;
import com.alvidor.squad.network.SquadSelectPacket;
import com.alvidor.squad.network.SquadStancePacket;
import com.alvidor.squad.network.SquadSyncPacket;
import com.alvidor.steelring.SteelRingSyncPacket;
import com.alvidor.territory.ForeignGround;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Centralised registration of every network packet. */
public final class KenshiPackets {

    /**
     * Client/server protocol version, sourced from the mod's version. Client and server must carry the
     * same version for the channel to accept the connection. Falls back to "dev" when the version
     * cannot be read.
     */
    private static final String PROTOCOL = modVersion();

    /**
     * Reads the version string of the "alvidor" container. An absent container and any
     * Throwable raised during the lookup both yield "dev". Because this runs inside static
     * initialisation, catching Throwable keeps an Error here from failing the whole class and
     * leaving CHANNEL unusable.
     */
    private static String modVersion() {
        try {
            // Optional.map also turns a null result from the mapping into an empty Optional, so
            // orElse yields dev in that case too. The method therefore never returns null, and
            // CHANNEL relies on that when it binds PROTOCOL::equals.
            return net.minecraftforge.fml.ModList.get()
                    .getModContainerById("alvidor")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("dev");
        } catch (Throwable t) {
            // Example: a client built as 1.4.0 normally offers 1.4.0. If its lookup failed, it
            // offers dev instead and a 1.4.0 server turns it away. Two sides that both fell back
            // to dev still match each other.
            return "dev";
        }
    }

    /**
     * Field order matters here. PROTOCOL is declared above, so it is set first in textual
     * static-initialisation order. PROTOCOL::equals captures its receiver when this line runs, so
     * moving CHANNEL above PROTOCOL would leave that receiver null and throw NullPointerException
     * while the class loads. The first lambda supplies this side's version. The two predicates
     * test the version the remote client and server report. Since equals accepts only the
     * identical string, any other value is refused, including Forge's marker for a peer that lacks
     * the channel.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("alvidor", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Next id to hand out. Each registerMessage call below takes the current value and then
     * increments it, so ids run 0, 1, 2 and so on in call order. Nothing resets it, so numbering
     * stays as intended only if register() runs once per process.
     */
    private static int nextId = 0;

    /**
     * Must run on both client and server with this exact sequence. A packet's id is its position
     * in this list, so inserting, removing or reordering a line shifts every later id. For
     * example, adding a packet before AiConfigSyncPacket would move that packet from 9 to 10. A
     * peer still using the old list would then read the bytes with the wrong decoder, and only the
     * version check above keeps such peers apart. Appending at the end leaves every existing id
     * unchanged.
     */
    public static void register() {
        // Takes id 0, the counter's starting value. The channel identifies each message by this
        // number, so the peer must also map 0 to SquadSyncPacket. The nine squad registrations
        // down to SquadStancePacket occupy ids 0 to 8.
        CHANNEL.registerMessage(nextId++, SquadSyncPacket.class,
                SquadSyncPacket::encode, SquadSyncPacket::decode, SquadSyncPacket::handle);
        // Id 1. nextId++ passes the old value and then increments, so the counter holds 2 after
        // this call.
        CHANNEL.registerMessage(nextId++, SquadRenamePacket.class,
                SquadRenamePacket::encode, SquadRenamePacket::decode, SquadRenamePacket::handle);
        // Id 2.
        CHANNEL.registerMessage(nextId++, SquadSelectPacket.class,
                SquadSelectPacket::encode, SquadSelectPacket::decode, SquadSelectPacket::handle);
        // Id 3.
        CHANNEL.registerMessage(nextId++, SquadFoldPacket.class,
                SquadFoldPacket::encode, SquadFoldPacket::decode, SquadFoldPacket::handle);
        // Id 4. Packets imported from squad.network and packets from this package share the one
        // counter, so their ids follow list position, not package.
        CHANNEL.registerMessage(nextId++, SquadMemberMovePacket.class,
                SquadMemberMovePacket::encode, SquadMemberMovePacket::decode, SquadMemberMovePacket::handle);
        // Id 5.
        CHANNEL.registerMessage(nextId++, SquadCreatePacket.class,
                SquadCreatePacket::encode, SquadCreatePacket::decode, SquadCreatePacket::handle);
        // Id 6.
        CHANNEL.registerMessage(nextId++, SquadDeletePacket.class,
                SquadDeletePacket::encode, SquadDeletePacket::decode, SquadDeletePacket::handle);
        // Id 7.
        CHANNEL.registerMessage(nextId++, SquadCategoryPacket.class,
                SquadCategoryPacket::encode, SquadCategoryPacket::decode, SquadCategoryPacket::handle);
        // Id 8, the last of the squad group. The blank line after it only separates groups in the
        // source and leaves no gap in the numbering.
        CHANNEL.registerMessage(nextId++, SquadStancePacket.class,
                SquadStancePacket::encode, SquadStancePacket::decode, SquadStancePacket::handle);

        // Id 9. AiConfigSyncPacket and AiConfigSetPacket take the consecutive ids 9 and 10.
        CHANNEL.registerMessage(nextId++, AiConfigSyncPacket.class,
                AiConfigSyncPacket::encode, AiConfigSyncPacket::decode, AiConfigSyncPacket::handle);
        // Id 10. The group comments in this method are only labels; each id still comes solely
        // from how many calls precede it, so DamageNumberPacket gets 11 next.
        CHANNEL.registerMessage(nextId++, AiConfigSetPacket.class,
                AiConfigSetPacket::encode, AiConfigSetPacket::decode, AiConfigSetPacket::handle);

        // Floating damage numbers.
        CHANNEL.registerMessage(nextId++, DamageNumberPacket.class,
                DamageNumberPacket::encode, DamageNumberPacket::decode, DamageNumberPacket::handle);

        // Dialog state.
        CHANNEL.registerMessage(nextId++, DialogStatePacket.class,
                DialogStatePacket::encode, DialogStatePacket::decode, DialogStatePacket::handle);

        // Trader shop: request, open, buy, sell, confirm.
        CHANNEL.registerMessage(nextId++, TradeRequestPacket.class,
                TradeRequestPacket::encode, TradeRequestPacket::decode, TradeRequestPacket::handle);
        // Id 14. The trade group runs from TradeRequestPacket at 13 through TradeConfirmPacket at
        // 17.
        CHANNEL.registerMessage(nextId++, TradeOpenPacket.class,
                TradeOpenPacket::encode, TradeOpenPacket::decode, TradeOpenPacket::handle);
        // Id 15.
        CHANNEL.registerMessage(nextId++, TradeBuyPacket.class,
                TradeBuyPacket::encode, TradeBuyPacket::decode, TradeBuyPacket::handle);
        // Id 16.
        CHANNEL.registerMessage(nextId++, TradeSellPacket.class,
                TradeSellPacket::encode, TradeSellPacket::decode, TradeSellPacket::handle);
        // Id 17. RecruitConfirmPacket follows at 18.
        CHANNEL.registerMessage(nextId++, TradeConfirmPacket.class,
                TradeConfirmPacket::encode, TradeConfirmPacket::decode, TradeConfirmPacket::handle);

        // Recruiting.
        CHANNEL.registerMessage(nextId++, RecruitConfirmPacket.class,
                RecruitConfirmPacket::encode, RecruitConfirmPacket::decode, RecruitConfirmPacket::handle);
        // Id 19, after RecruitConfirmPacket at 18. The limb, skill and knock-out registrations
        // below take 20, 21 and 22.
        CHANNEL.registerMessage(nextId++, OpenRecruitEquipPacket.class,
                OpenRecruitEquipPacket::encode, OpenRecruitEquipPacket::decode, OpenRecruitEquipPacket::handle);

        // Limb HP sync.
        CHANNEL.registerMessage(nextId++, PlayerLimbSyncPacket.class,
                PlayerLimbSyncPacket::encode, PlayerLimbSyncPacket::decode, PlayerLimbSyncPacket::handle);
        // Skill levels.
        CHANNEL.registerMessage(nextId++, SkillUpdatePacket.class,
                SkillUpdatePacket::encode, SkillUpdatePacket::decode, SkillUpdatePacket::handle);
        // Player knock-out state.
        CHANNEL.registerMessage(nextId++, PlayerKoStatePacket.class,
                PlayerKoStatePacket::encode, PlayerKoStatePacket::decode, PlayerKoStatePacket::handle);
        // Pain-vision overrides.
        CHANNEL.registerMessage(nextId++, PainVisionForcePacket.class,
                PainVisionForcePacket::encode, PainVisionForcePacket::decode, PainVisionForcePacket::handle);
        // Pain-vision thresholds.
        CHANNEL.registerMessage(nextId++, PainVisionThresholdPacket.class,
                PainVisionThresholdPacket::encode, PainVisionThresholdPacket::decode, PainVisionThresholdPacket::handle);
        // Patrol map marker.
        CHANNEL.registerMessage(nextId++, PatrolMarkerPacket.class,
                PatrolMarkerPacket::encode, PatrolMarkerPacket::decode, PatrolMarkerPacket::handle);
        // Door open/closed state.
        CHANNEL.registerMessage(nextId++, DoorStatePacket.class,
                DoorStatePacket::encode, DoorStatePacket::decode, DoorStatePacket::handle);

        // Territory map overlay: request and outline.
        CHANNEL.registerMessage(nextId++, TerritoryViewRequestPacket.class,
                TerritoryViewRequestPacket::encode, TerritoryViewRequestPacket::decode, TerritoryViewRequestPacket::handle);
        // Id 28, one after TerritoryViewRequestPacket at 27.
        CHANNEL.registerMessage(nextId++, TerritoryOutlinePacket.class,
                TerritoryOutlinePacket::encode, TerritoryOutlinePacket::decode, TerritoryOutlinePacket::handle);
        // House purchase offer and confirmation.
        CHANNEL.registerMessage(nextId++, HouseBuyOfferPacket.class,
                HouseBuyOfferPacket::encode, HouseBuyOfferPacket::decode, HouseBuyOfferPacket::handle);
        // Id 30. HouseBuyOfferPacket just above holds 29, and HudInfoPacket follows at 31.
        CHANNEL.registerMessage(nextId++, HouseBuyConfirmPacket.class,
                HouseBuyConfirmPacket::encode, HouseBuyConfirmPacket::decode, HouseBuyConfirmPacket::handle);

        // HUD info.
        CHANNEL.registerMessage(nextId++, HudInfoPacket.class,
                HudInfoPacket::encode, HudInfoPacket::decode, HudInfoPacket::handle);

        // Map: request and chunk data.
        CHANNEL.registerMessage(nextId++, MapRequestPacket.class,
                MapRequestPacket::encode, MapRequestPacket::decode, MapRequestPacket::handle);
        // Id 33, after MapRequestPacket at 32.
        CHANNEL.registerMessage(nextId++, MapChunkPacket.class,
                MapChunkPacket::encode, MapChunkPacket::decode, MapChunkPacket::handle);
        // Id 34. This line and several below carry no group comment, but they draw from the same
        // counter as every other call, so deleting one would still shift everything after it.
        CHANNEL.registerMessage(nextId++, RepSyncPacket.class,
                RepSyncPacket::encode, RepSyncPacket::decode, RepSyncPacket::handle);
        // Id 35.
        CHANNEL.registerMessage(nextId++, CarryActionPacket.class,
                CarryActionPacket::encode, CarryActionPacket::decode, CarryActionPacket::handle);
        // Wanted state sync.
        CHANNEL.registerMessage(nextId++, WantedSyncPacket.class,
                WantedSyncPacket::encode, WantedSyncPacket::decode, WantedSyncPacket::handle);
        // Id 37, between WantedSyncPacket at 36 and StealthEyePacket at 38.
        CHANNEL.registerMessage(nextId++, LockpickHudPacket.class,
                LockpickHudPacket::encode, LockpickHudPacket::decode, LockpickHudPacket::handle);
        // Id 38.
        CHANNEL.registerMessage(nextId++, StealthEyePacket.class,
                StealthEyePacket::encode, StealthEyePacket::decode, StealthEyePacket::handle);
        // Prisoners: sync and ransom.
        CHANNEL.registerMessage(nextId++, PrisonerSyncPacket.class,
                PrisonerSyncPacket::encode, PrisonerSyncPacket::decode, PrisonerSyncPacket::handle);
        // Id 40. PrisonerSyncPacket and PrisonerRansomPacket come from the squad.network import
        // and hold 39 and 40.
        CHANNEL.registerMessage(nextId++, PrisonerRansomPacket.class,
                PrisonerRansomPacket::encode, PrisonerRansomPacket::decode, PrisonerRansomPacket::handle);
        // Raid map.
        CHANNEL.registerMessage(nextId++, RaidMapPacket.class,
                RaidMapPacket::encode, RaidMapPacket::decode, RaidMapPacket::handle);
        // Cancel pretend.
        CHANNEL.registerMessage(nextId++, CancelPretendPacket.class,
                CancelPretendPacket::encode, CancelPretendPacket::decode, CancelPretendPacket::handle);
        // Beacon GUI: open, settings save, raid dispatch.
        CHANNEL.registerMessage(nextId++, BeaconScreenOpenPacket.class,
                BeaconScreenOpenPacket::encode, BeaconScreenOpenPacket::decode, BeaconScreenOpenPacket::handle);
        // Id 44. The Beacon GUI trio runs from 43 to 45.
        CHANNEL.registerMessage(nextId++, BeaconSettingsSavePacket.class,
                BeaconSettingsSavePacket::encode, BeaconSettingsSavePacket::decode, BeaconSettingsSavePacket::handle);
        // Id 45.
        CHANNEL.registerMessage(nextId++, BeaconRaidDispatchPacket.class,
                BeaconRaidDispatchPacket::encode, BeaconRaidDispatchPacket::decode, BeaconRaidDispatchPacket::handle);
        // City GUI: open, levy dispatch, rule.
        CHANNEL.registerMessage(nextId++, CityScreenOpenPacket.class,
                CityScreenOpenPacket::encode, CityScreenOpenPacket::decode, CityScreenOpenPacket::handle);
        // Id 47. The City GUI trio runs from 46 to 48.
        CHANNEL.registerMessage(nextId++, CityLevyDispatchPacket.class,
                CityLevyDispatchPacket::encode, CityLevyDispatchPacket::decode, CityLevyDispatchPacket::handle);
        // Id 48.
        CHANNEL.registerMessage(nextId++, CityRulePacket.class,
                CityRulePacket::encode, CityRulePacket::decode, CityRulePacket::handle);
        // Id 49. The three registrations here without comments take 49, 50 and 51.
        CHANNEL.registerMessage(nextId++, BeaconOpenChestPacket.class,
                BeaconOpenChestPacket::encode, BeaconOpenChestPacket::decode, BeaconOpenChestPacket::handle);
        // Id 50.
        CHANNEL.registerMessage(nextId++, ChestFilterSavePacket.class,
                ChestFilterSavePacket::encode, ChestFilterSavePacket::decode, ChestFilterSavePacket::handle);
        // Id 51. PrisonerRecruitConfirmPacket follows at 52.
        CHANNEL.registerMessage(nextId++, BeaconMarkerPacket.class,
                BeaconMarkerPacket::encode, BeaconMarkerPacket::decode, BeaconMarkerPacket::handle);
        // Prisoner recruit confirmation.
        CHANNEL.registerMessage(nextId++, PrisonerRecruitConfirmPacket.class,
                PrisonerRecruitConfirmPacket::encode, PrisonerRecruitConfirmPacket::decode, PrisonerRecruitConfirmPacket::handle);
        // Response to a join application at a Beacon.
        CHANNEL.registerMessage(nextId++, BeaconApplicationRespondPacket.class,
                BeaconApplicationRespondPacket::encode, BeaconApplicationRespondPacket::decode, BeaconApplicationRespondPacket::handle);
        // Faction invites, responses and leaving.
        CHANNEL.registerMessage(nextId++, FactionInvitePacket.class,
                FactionInvitePacket::encode, FactionInvitePacket::decode, FactionInvitePacket::handle);
        // Id 55. The invite, respond and leave trio runs from 54 to 56.
        CHANNEL.registerMessage(nextId++, FactionInviteRespondPacket.class,
                FactionInviteRespondPacket::encode, FactionInviteRespondPacket::decode, FactionInviteRespondPacket::handle);
        // Id 56.
        CHANNEL.registerMessage(nextId++, FactionLeavePacket.class,
                FactionLeavePacket::encode, FactionLeavePacket::decode, FactionLeavePacket::handle);
        // Leadership transfer and faction rename.
        CHANNEL.registerMessage(nextId++, FactionTransferLeadershipPacket.class,
                FactionTransferLeadershipPacket::encode, FactionTransferLeadershipPacket::decode,
                FactionTransferLeadershipPacket::handle);
        // Id 58. It follows FactionTransferLeadershipPacket at 57, whose call spans three lines
        // but is still a single registration and consumes one id.
        CHANNEL.registerMessage(nextId++, FactionRenamePacket.class,
                FactionRenamePacket::encode, FactionRenamePacket::decode, FactionRenamePacket::handle);
        // Recall a squad from a raid.
        CHANNEL.registerMessage(nextId++, SquadRaidRecallPacket.class,
                SquadRaidRecallPacket::encode, SquadRaidRecallPacket::decode, SquadRaidRecallPacket::handle);

        // ── Race system ──
        // Race preview.
        CHANNEL.registerMessage(nextId++, RacePreviewPacket.class,
                RacePreviewPacket::encode, RacePreviewPacket::decode, RacePreviewPacket::handle);
        // Enter the world.
        CHANNEL.registerMessage(nextId++, EnterKenshiWorldPacket.class,
                EnterKenshiWorldPacket::encode, EnterKenshiWorldPacket::decode, EnterKenshiWorldPacket::handle);
        // Race sync to clients.
        CHANNEL.registerMessage(nextId++, RaceClientSyncPacket.class,
                RaceClientSyncPacket::encode, RaceClientSyncPacket::decode, RaceClientSyncPacket::handle);

        // Race model choice.
        CHANNEL.registerMessage(nextId++, SetRaceModelChoicePacket.class,
                SetRaceModelChoicePacket::encode, SetRaceModelChoicePacket::decode, SetRaceModelChoicePacket::handle);
        // Applied race model sync.
        CHANNEL.registerMessage(nextId++, RaceModelSyncPacket.class,
                RaceModelSyncPacket::encode, RaceModelSyncPacket::decode, RaceModelSyncPacket::handle);
        // Open the prosthetic screen.
        CHANNEL.registerMessage(nextId++, OpenProstheticPacket.class,
                OpenProstheticPacket::encode, OpenProstheticPacket::decode, OpenProstheticPacket::handle);
        // Limb visibility.
        CHANNEL.registerMessage(nextId++, PlayerLimbVisibilityPacket.class,
                PlayerLimbVisibilityPacket::encode, PlayerLimbVisibilityPacket::decode, PlayerLimbVisibilityPacket::handle);
        // Diplomacy screen: request and data.
        CHANNEL.registerMessage(nextId++, DiplomacyRequestPacket.class,
                DiplomacyRequestPacket::encode, DiplomacyRequestPacket::decode, DiplomacyRequestPacket::handle);
        // Id 68. The race block began at 60 with RacePreviewPacket, and the diplomacy pair takes
        // 67 and 68.
        CHANNEL.registerMessage(nextId++, DiplomacyDataPacket.class,
                DiplomacyDataPacket::encode, DiplomacyDataPacket::decode, DiplomacyDataPacket::handle);
        // Events screen: request and data.
        CHANNEL.registerMessage(nextId++, EventsRequestPacket.class,
                EventsRequestPacket::encode, EventsRequestPacket::decode, EventsRequestPacket::handle);
        // Id 70, after EventsRequestPacket at 69.
        CHANNEL.registerMessage(nextId++, EventsDataPacket.class,
                EventsDataPacket::encode, EventsDataPacket::decode, EventsDataPacket::handle);
        // Id 71.
        CHANNEL.registerMessage(nextId++, WorldMapMarkersPacket.class,
                WorldMapMarkersPacket::encode, WorldMapMarkersPacket::decode, WorldMapMarkersPacket::handle);
        // Id 72. WaypointSetPacket and WaypointSyncPacket take 72 and 73.
        CHANNEL.registerMessage(nextId++, WaypointSetPacket.class,
                WaypointSetPacket::encode, WaypointSetPacket::decode, WaypointSetPacket::handle);
        // Id 73.
        CHANNEL.registerMessage(nextId++, WaypointSyncPacket.class,
                WaypointSyncPacket::encode, WaypointSyncPacket::decode, WaypointSyncPacket::handle);
        // Faction bribe.
        CHANNEL.registerMessage(nextId++, FactionBribePacket.class,
                FactionBribePacket::encode, FactionBribePacket::decode, FactionBribePacket::handle);
        // Camera shake.
        CHANNEL.registerMessage(nextId++, CameraShakePacket.class,
                CameraShakePacket::encode, CameraShakePacket::decode, CameraShakePacket::handle);
        // Catapult self-launch.
        CHANNEL.registerMessage(nextId++, CatapultSelfLaunchPacket.class,
                CatapultSelfLaunchPacket::encode, CatapultSelfLaunchPacket::decode, CatapultSelfLaunchPacket::handle);
        // Intro guide.
        CHANNEL.registerMessage(nextId++, OpenIntroGuidePacket.class,
                OpenIntroGuidePacket::encode, OpenIntroGuidePacket::decode, OpenIntroGuidePacket::handle);
        // Law-violation log sync.
        CHANNEL.registerMessage(nextId++, LawViolationsSyncPacket.class,
                LawViolationsSyncPacket::encode, LawViolationsSyncPacket::decode, LawViolationsSyncPacket::handle);
        // Pardon and prisoner turn-in.
        CHANNEL.registerMessage(nextId++, PardonPacket.class,
                PardonPacket::encode, PardonPacket::decode, PardonPacket::handle);
        // Id 80, after PardonPacket at 79.
        CHANNEL.registerMessage(nextId++, TurnInPrisonerPacket.class,
                TurnInPrisonerPacket::encode, TurnInPrisonerPacket::decode, TurnInPrisonerPacket::handle);
        // Ore sense.
        CHANNEL.registerMessage(nextId++, OreSensePacket.class,
                OreSensePacket::encode, OreSensePacket::decode, OreSensePacket::handle);
        // Player-faction names.
        CHANNEL.registerMessage(nextId++, PlayerFactionNamesPacket.class,
                PlayerFactionNamesPacket::encode, PlayerFactionNamesPacket::decode, PlayerFactionNamesPacket::handle);
        // Faction colors.
        CHANNEL.registerMessage(nextId++, FactionColorPacket.class,
                FactionColorPacket::encode, FactionColorPacket::decode, FactionColorPacket::handle);
        // Player launch velocity.
        CHANNEL.registerMessage(nextId++, PlayerLaunchVelocityPacket.class,
                PlayerLaunchVelocityPacket::encode, PlayerLaunchVelocityPacket::decode, PlayerLaunchVelocityPacket::handle);
        // Pay a fine.
        CHANNEL.registerMessage(nextId++, PayFinePacket.class,
                PayFinePacket::encode, PayFinePacket::decode, PayFinePacket::handle);
        // Id 86. TraderLoreRequestPacket and TraderLoreResponsePacket take 86 and 87.
        CHANNEL.registerMessage(nextId++, TraderLoreRequestPacket.class,
                TraderLoreRequestPacket::encode, TraderLoreRequestPacket::decode, TraderLoreRequestPacket::handle);
        // Id 87.
        CHANNEL.registerMessage(nextId++, TraderLoreResponsePacket.class,
                TraderLoreResponsePacket::encode, TraderLoreResponsePacket::decode, TraderLoreResponsePacket::handle);
        // Id 88.
        CHANNEL.registerMessage(nextId++, PayAdvicePacket.class,
                PayAdvicePacket::encode, PayAdvicePacket::decode, PayAdvicePacket::handle);
        // Nav-graph debug overlay.
        CHANNEL.registerMessage(nextId++, NavGraphDebugPacket.class,
                NavGraphDebugPacket::encode, NavGraphDebugPacket::decode, NavGraphDebugPacket::handle);
        // Damage debug screen.
        CHANNEL.registerMessage(nextId++, DamageDebugPacket.class,
                DamageDebugPacket::encode, DamageDebugPacket::decode, DamageDebugPacket::handle);
        // Id 91, between DamageDebugPacket at 90 and ScreenAlertPacket at 92.
        CHANNEL.registerMessage(nextId++, RebirthSyncPacket.class,
                RebirthSyncPacket::encode, RebirthSyncPacket::decode, RebirthSyncPacket::handle);
        // On-screen alerts.
        CHANNEL.registerMessage(nextId++, ScreenAlertPacket.class,
                ScreenAlertPacket::encode, ScreenAlertPacket::decode, ScreenAlertPacket::handle);
        // Storage rename.
        CHANNEL.registerMessage(nextId++, StorageRenamePacket.class,
                StorageRenamePacket::encode, StorageRenamePacket::decode, StorageRenamePacket::handle);
        // Beacon work pipeline: add a worker.
        CHANNEL.registerMessage(nextId++, BeaconAddWorkerPacket.class,
                BeaconAddWorkerPacket::encode, BeaconAddWorkerPacket::decode, BeaconAddWorkerPacket::handle);
        // Work graph sync.
        CHANNEL.registerMessage(nextId++, WorkGraphSyncPacket.class,
                WorkGraphSyncPacket::encode, WorkGraphSyncPacket::decode, WorkGraphSyncPacket::handle);
        // Work graph editing.
        CHANNEL.registerMessage(nextId++, WorkGraphEditPacket.class,
                WorkGraphEditPacket::encode, WorkGraphEditPacket::decode, WorkGraphEditPacket::handle);
        // Id 97. The work-graph ids are not contiguous: WorkStatusRequestPacket at 98 sits between
        // this and WorkGraphPastePacket at 99.
        CHANNEL.registerMessage(nextId++, WorkGraphPickPacket.class,
                WorkGraphPickPacket::encode, WorkGraphPickPacket::decode, WorkGraphPickPacket::handle);
        // Work status request.
        CHANNEL.registerMessage(nextId++, WorkStatusRequestPacket.class,
                WorkStatusRequestPacket::encode, WorkStatusRequestPacket::decode, WorkStatusRequestPacket::handle);
        // Id 99.
        CHANNEL.registerMessage(nextId++, WorkGraphPastePacket.class,
                WorkGraphPastePacket::encode, WorkGraphPastePacket::decode, WorkGraphPastePacket::handle);
        // Id 100.
        CHANNEL.registerMessage(nextId++, WorkGraphPickEntityPacket.class,
                WorkGraphPickEntityPacket::encode, WorkGraphPickEntityPacket::decode, WorkGraphPickEntityPacket::handle);
        // Id 101. WorkStatusPacket follows at 102.
        CHANNEL.registerMessage(nextId++, WorkGraphUndoPacket.class,
                WorkGraphUndoPacket::encode, WorkGraphUndoPacket::decode, WorkGraphUndoPacket::handle);
        // Work status reply.
        CHANNEL.registerMessage(nextId++, WorkStatusPacket.class,
                WorkStatusPacket::encode, WorkStatusPacket::decode, WorkStatusPacket::handle);
        // Swing diagnostics.
        CHANNEL.registerMessage(nextId++, SwingDebugPacket.class,
                SwingDebugPacket::encode, SwingDebugPacket::decode, SwingDebugPacket::handle);
        // Swing hit.
        CHANNEL.registerMessage(nextId++, SwingHitPacket.class,
                SwingHitPacket::encode, SwingHitPacket::decode, SwingHitPacket::handle);
        // Swing start.
        CHANNEL.registerMessage(nextId++, SwingStartPacket.class,
                SwingStartPacket::encode, SwingStartPacket::decode, SwingStartPacket::handle);
        // Blocking state.
        CHANNEL.registerMessage(nextId++, BlockStatePacket.class,
                BlockStatePacket::encode, BlockStatePacket::decode, BlockStatePacket::handle);
        // Swing recoil.
        CHANNEL.registerMessage(nextId++, SwingRecoilPacket.class,
                SwingRecoilPacket::encode, SwingRecoilPacket::decode, SwingRecoilPacket::handle);
        // Stamina sync.
        CHANNEL.registerMessage(nextId++, StaminaSyncPacket.class,
                StaminaSyncPacket::encode, StaminaSyncPacket::decode, StaminaSyncPacket::handle);
        // City holdings.
        CHANNEL.registerMessage(nextId++, CityHoldingPacket.class,
                CityHoldingPacket::encode, CityHoldingPacket::decode, CityHoldingPacket::handle);
        // Friendly-faction state.
        CHANNEL.registerMessage(nextId++, FriendlyFactionPacket.class,
                FriendlyFactionPacket::encode, FriendlyFactionPacket::decode, FriendlyFactionPacket::handle);
        // Player card: request and reply.
        CHANNEL.registerMessage(nextId++, PlayerCardRequestPacket.class,
                PlayerCardRequestPacket::encode, PlayerCardRequestPacket::decode, PlayerCardRequestPacket::handle);
        // Id 112, after PlayerCardRequestPacket at 111.
        CHANNEL.registerMessage(nextId++, PlayerCardPacket.class,
                PlayerCardPacket::encode, PlayerCardPacket::decode, PlayerCardPacket::handle);
        // Server stats: request and snapshot.
        CHANNEL.registerMessage(nextId++, ServerStatsRequestPacket.class,
                ServerStatsRequestPacket::encode, ServerStatsRequestPacket::decode, ServerStatsRequestPacket::handle);
        // Id 114, after ServerStatsRequestPacket at 113.
        CHANNEL.registerMessage(nextId++, ServerStatsPacket.class,
                ServerStatsPacket::encode, ServerStatsPacket::decode, ServerStatsPacket::handle);
        // Halo override.
        CHANNEL.registerMessage(nextId++, HaloOverridePacket.class,
                HaloOverridePacket::encode, HaloOverridePacket::decode, HaloOverridePacket::handle);
        // Rename a squad member.
        CHANNEL.registerMessage(nextId++, SquadMemberRenamePacket.class,
                SquadMemberRenamePacket::encode, SquadMemberRenamePacket::decode, SquadMemberRenamePacket::handle);
        // Steel Ring sync.
        CHANNEL.registerMessage(nextId++, SteelRingSyncPacket.class,
                SteelRingSyncPacket::encode, SteelRingSyncPacket::decode, SteelRingSyncPacket::handle);
        // Squad highlight.
        CHANNEL.registerMessage(nextId++, SquadHighlightPacket.class,
                SquadHighlightPacket::encode, SquadHighlightPacket::decode, SquadHighlightPacket::handle);
        // Foreign ground.
        CHANNEL.registerMessage(nextId++, ForeignGround.Packet.class,
                ForeignGround.Packet::encode, ForeignGround.Packet::decode, ForeignGround.Packet::handle);
    }

    /**
     * The private constructor keeps the class from being instantiated elsewhere; all its state and
     * behaviour is static. The final call in register() gives ForeignGround.Packet id 119, so ids
     * 0 to 119 are in use and nextId ends at 120.
     */
    private KenshiPackets() {}
}
