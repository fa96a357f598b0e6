package com.alvidor.client.gui;

import com.alvidor.client.ui.KWindow;
import com.alvidor.client.ui.Names;
import com.alvidor.client.ui.body.BodyView;
import com.alvidor.client.ui.body.Debuffs;
import com.alvidor.client.ui.screens.OtherCharacterScreen;
import com.alvidor.client.ui.screens.SkillsScreen;
import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.inventory.RecruitEquipMenu;
import com.alvidor.network.CarryActionPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.OpenRecruitEquipPacket;
import com.alvidor.race.RaceProfile;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.weight.Burden;
import com.alvidor.weight.ItemWeights;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Another character's equipment screen: their slots, body and skills, drawn
 * in the shared {@link OtherCharacterScreen} frame around
 * {@link RecruitEquipMenu}'s slots.
 */
public class RecruitEquipScreen extends OtherCharacterScreen<RecruitEquipMenu> {
    public RecruitEquipScreen(RecruitEquipMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected LivingEntity who() { return f_97732_.mob; }
    /** Square in the character's faction colour. */
    @Override protected int square() {
        // With no character there is no faction colour, so 0 is returned.
        return f_97732_.mob == null ? 0 : factionRgb(f_97732_.mob.getFactionId());
    }
    // Slots before this index belong to the character, not to the player.
    @Override protected int otherEnd() { return 47; }

    @Override protected List<KWindow.Tab> tabs() {
        KenshiMobBase mob = f_97732_.mob;
        List<KWindow.Tab> t = new ArrayList<>();
        t.add(new KWindow.Tab(Component.m_237115_("alvidor.group.inventory"), () -> {
            if (mob == null) return null;
            // Your own hireling opens the outfitting view; anyone else's goes
            // through the carry action.
            boolean yours = mob.getOwnerUUID().isPresent()
                    && f_96541_.f_91074_ != null
                    && mob.getOwnerUUID().get().equals(f_96541_.f_91074_.m_20148_());
            KenshiPackets.CHANNEL.sendToServer(yours
                    ? new OpenRecruitEquipPacket(mob.m_19879_())
                    : new CarryActionPacket(0, mob.m_19879_()));
            // Whatever screen is open now; the server's reply may replace it.
            return f_96541_.f_91080_;
        }));
        if (mob != null) {
            t.add(new KWindow.Tab(Component.m_237115_("alvidor.group.skills"),
                    () -> new SkillsScreen(mob, tabs(), 1)));
        }
        return t;
    }

    /** Faction, race and the menu's info line. */
    @Override protected List<Component> info() {
        List<Component> info = new ArrayList<>();
        KenshiMobBase mob = f_97732_.mob;
        // Without a character the info list is empty, not null.
        if (mob == null) return info;
        FactionId fid = mob.getFactionId();
        info.add(Component.m_237113_(Names.of(fid.displayName())));
        RaceProfile prof = mob.displayProfile();
        if (prof != null) info.add(Component.m_237115_(prof.nameKey()));
        // Skip the info line when it only repeats the faction name.
        if (!f_97732_.infoLine.isEmpty() && !f_97732_.infoLine.equals(fid.displayName())) {
            info.add(Component.m_237113_(f_97732_.infoLine));
        }
        return info;
    }

    /** Their body, from the synced limb data; null until that has arrived. */
    @Override protected BodyView body() {
        KenshiMobBase mob = f_97732_.mob;
        // Returning null here lets the frame skip the body until limb data has synced.
        if (mob == null || !mob.hasClientLimbData()) return null;
        RaceProfile prof = mob.displayProfile();
        BodyView v = new BodyView();
        v.limbs = mob.getLimbs();
        v.name = mob.m_7755_().getString();
        v.robot = prof != null && prof.isRobot();
        v.hive = prof != null && prof.isHive();
        v.bleedLevel = PlayerLimbHud.bleedLevel(v.limbs.getTotalBleedRate());
        v.down = mob.isDown();
        NpcInfoHud.fillBodyState(v, v.limbs, mob.isDown(), false, mob.m_5803_());
        v.hunger = mob.clientHunger();
        v.atk = mob.clientSkillLevel(KenshiSkill.MELEE_ATTACK);
        v.atkEff = BodyRules.skill(mob, KenshiSkill.MELEE_ATTACK);
        v.def = mob.clientSkillLevel(KenshiSkill.MELEE_DEFENCE);
        v.defEff = BodyRules.skill(mob, KenshiSkill.MELEE_DEFENCE);
        v.tough = mob.clientSkillLevel(KenshiSkill.TOUGHNESS);
        // Carried weight: every slot of the character except the prosthetics
        // (6..9); slot 10 counts as a backpack.
        float load = 0;
        // The bound 47 must match otherEnd, so only the character's own slots are weighed.
        for (int i = 0; i < 47; i++) {
            if (i >= 6 && i < 10) continue;
            ItemStack st = f_97732_.f_38839_.get(i).m_7993_();
            load += i == 10 ? Burden.backpack(st) : ItemWeights.stack(st);
        }
        v.load = load;
        v.capacity = Burden.capacity(mob);
        // Cripples, hunger and the load against capacity.
        v.debuffs = Debuffs.of(mob, v.limbs, v.hunger, load / Math.max(1f, v.capacity));
        return v;
    }

    /** An empty prosthetic slot is locked when the body cannot take that prosthetic. */
    @Override protected boolean locked(Slot s) {
        // Menu slots 6 and up map onto ProstheticContainer.SLOTS. A slot not found in the menu
        // gives -7 and is never locked.
        int i = f_97732_.f_38839_.indexOf(s) - 6;
        if (i < 0 || i >= ProstheticContainer.SLOTS.length) return false;
        // An occupied slot is never locked, so its item can still be taken out.
        if (s.m_6657_() || f_97732_.mob == null || !f_97732_.mob.hasClientLimbData()) return false;
        return !f_97732_.mob.getLimbs().canInstallProsthetic(ProstheticContainer.SLOTS[i]);
    }
}
