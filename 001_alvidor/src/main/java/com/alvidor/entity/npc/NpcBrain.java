/*
 * Holds one NPC's behavior state: role, current activity, patrol group and home faction, service
 * city, and a guard assignment made of home key, slot, packed post and garrison flag. Setters
 * store values as given, except the two string keys, which turn null into empty. forgetPastLife
 * restores the field initializers. save writes only values that differ from those defaults into a
 * CompoundTag under Npc-prefixed keys, and load reads them back, so a default value round-trips as
 * an absent key.
 */
package com.alvidor.entity.npc;

import com.alvidor.worldgen.faction.WorldFaction;

import net.minecraft.nbt.CompoundTag;

public final class NpcBrain {

    private BehaviorRole role = BehaviorRole.NONE;

    private Activity     activity = Activity.IDLE;

    /**
     * 0L means no patrol group: save skips the key, and load reads a missing long back as 0L.
     */
    private long patrolGroupId = 0L;

    public long patrolGroupId()           { return patrolGroupId; }

    public void setPatrolGroupId(long id) { this.patrolGroupId = id; }

    /**
     * null means no home faction; it is stored by enum name, and a name that no longer matches a
     * WorldFaction constant loads as null.
     */
    private WorldFaction patrolHome = null;

    public WorldFaction patrolHome()              { return patrolHome; }
    public void setPatrolHome(WorldFaction f)     { this.patrolHome = f; }

    private String serviceCity    = "";
    public String serviceCity()                { return serviceCity; }
    public void   setServiceCity(String key)   { this.serviceCity = key == null ? "" : key; }

    private String  guardHome   = "";
    /**
     * -1 marks an unassigned slot; SlotBodyGuard ignores bodies whose slot is negative or whose
     * guardHome is empty.
     */
    private int     guardSlot   = -1;
    private long    guardPost   = 0L;
    public String guardHome()               { return guardHome; }
    public void   setGuardHome(String key)  { this.guardHome = key == null ? "" : key; }
    public int  guardSlot()                { return guardSlot; }
    public void setGuardSlot(int slot)     { this.guardSlot = slot; }
    public long guardPost()                { return guardPost; }
    public void setGuardPost(long packed)  { this.guardPost = packed; }

    private boolean garrison = false;
    public boolean garrison()                    { return garrison; }
    public void    setGarrison(boolean v)        { this.garrison = v; }

    public BehaviorRole role()                 { return role; }

    public void setRole(BehaviorRole r)        { this.role = r; }

    public Activity activity()                 { return activity; }

    public void setActivity(Activity a)        { this.activity = a; }

    /**
     * Puts every field back to its initializer value, which is the state save treats as nothing to
     * write.
     */
    public void forgetPastLife() {
        role         = BehaviorRole.NONE;
        activity     = Activity.IDLE;
        patrolGroupId = 0L;
        patrolHome   = null;
        serviceCity  = "";
        guardHome    = "";
        guardSlot    = -1;
        guardPost    = 0L;
        garrison     = false;
    }

    public void tick() {
    }

    /**
     * The guard slot, post and garrison keys are written only alongside a non-empty guardHome, and
     * garrison only when true, so a slot without a home is not persisted.
     */
    public void save(CompoundTag tag) {
        if (role != BehaviorRole.NONE) {
            tag.m_128359_("NpcRole", role.name());
        }
        if (patrolGroupId != 0L) tag.m_128356_("NpcPatrolGroup", patrolGroupId);
        if (patrolHome != null) tag.m_128359_("NpcPatrolHome", patrolHome.name());
        if (!serviceCity.isEmpty()) tag.m_128359_("NpcServiceCity", serviceCity);
        if (!guardHome.isEmpty()) {
            tag.m_128359_("NpcGuardHome", guardHome);
            tag.m_128405_("NpcGuardSlot", guardSlot);
            tag.m_128356_("NpcGuardPost", guardPost);
            if (garrison) tag.m_128379_("NpcGarrison", true);
        }
    }

    /**
     * Role, the guard group and patrolHome are read only when their key is present, and otherwise
     * keep whatever the brain already holds; patrolGroupId and serviceCity are always overwritten
     * and read as 0L and empty when missing.
     */
    public void load(CompoundTag tag) {
        if (tag.m_128441_("NpcRole")) {
            try {
                role = BehaviorRole.valueOf(tag.m_128461_("NpcRole"));
            } catch (IllegalArgumentException ignored) {
                role = BehaviorRole.NONE;
            }
        }
        patrolGroupId = tag.m_128454_("NpcPatrolGroup");
        serviceCity   = tag.m_128461_("NpcServiceCity");
        if (tag.m_128441_("NpcGuardHome")) {
            guardHome  = tag.m_128461_("NpcGuardHome");
            guardSlot  = tag.m_128451_("NpcGuardSlot");
            guardPost  = tag.m_128454_("NpcGuardPost");
            garrison   = tag.m_128471_("NpcGarrison");
        }
        if (tag.m_128441_("NpcPatrolHome")) {
            try {
                patrolHome = WorldFaction
                        .valueOf(tag.m_128461_("NpcPatrolHome"));
            } catch (IllegalArgumentException ignored) { patrolHome = null; }
        }
        // Activity is never saved, so every load restarts it at IDLE.
        activity = Activity.IDLE;
    }
}
