package com.alvidor.entity.npc;

import com.alvidor.mob.Intent;
import com.alvidor.worldgen.faction.WorldFaction;

import net.minecraft.nbt.CompoundTag;

/**
 * Поведенческие данные НПС: роль, патруль, города службы и работы, черта, пост стражи и
 * намерение, которому он следует. Сохраняется в NBT.
 */
public final class NpcBrain {

    /** Активная роль; по умолчанию {@link BehaviorRole#NONE}. */
    private BehaviorRole role = BehaviorRole.NONE;

    /** id группы патруля; 0 — не в патруле. */
    private long patrolGroupId = 0L;

    /** Фракция-хозяин патруля. */
    private WorldFaction patrolHome = null;

    public long patrolGroupId() { return patrolGroupId; }

    public void setPatrolGroupId(long id) { this.patrolGroupId = id; }

    public WorldFaction patrolHome() { return patrolHome; }

    public void setPatrolHome(WorldFaction f) { this.patrolHome = f; }

    /** Ключ города службы; пусто — нет. */
    private String serviceCity = "";

    public String serviceCity() { return serviceCity; }

    /** @param key ключ города; null или пустая строка очищает. */
    public void setServiceCity(String key) { this.serviceCity = key == null ? "" : key; }

    /** Ключ города работы; пусто — нет. */
    private String workCity = "";

    public String workCity() { return workCity; }

    public void setWorkCity(String key) { this.workCity = key == null ? "" : key; }

    /** Текущее намерение: своё {@code own} или чужого агента, за которым НПС следует. */
    private final Intent own = new Intent();
    /**
     * Starts on own; followsAgent compares by identity against own.
     */
    private Intent intent = own;

    public Intent intent() {
        return intent;
    }

    /** Следовать намерению агента; null — вернуться к своему. */
    public void follow(Intent agent) {
        // Following an agent leaves own untouched; only unfollow clears it.
        intent = agent == null ? own : agent;
    }

    public void unfollow() {
        own.clear();
        intent = own;
    }

    public boolean followsAgent() {
        return intent != own;
    }

    public boolean onTheMarch() {
        return intent.hasWaypoint();
    }

    /** Черта характера; пусто — нет. */
    private String trait = "";

    public String trait() {
        return trait;
    }

    public void setTrait(String t) {
        trait = t == null ? "" : t;
    }

    /** Пост стражи: ключ города, слот и упакованная позиция поста. Пустой home — не стражник. */
    private String guardHome = "";
    /**
     * -1 means no slot.
     */
    private int guardSlot = -1;
    private long guardPost = 0L;

    public String guardHome() { return guardHome; }

    public void setGuardHome(String key) { this.guardHome = key == null ? "" : key; }

    public int guardSlot() { return guardSlot; }

    public void setGuardSlot(int slot) { this.guardSlot = slot; }

    public long guardPost() { return guardPost; }

    public void setGuardPost(long packed) { this.guardPost = packed; }

    /** Стражник из гарнизона; сохраняется только вместе с постом стражи. */
    private boolean garrison = false;

    public boolean garrison() { return garrison; }

    public void setGarrison(boolean v) { garrison = v; }

    public BehaviorRole role() {
        return role;
    }

    public void setRole(BehaviorRole r) {
        this.role = r;
    }

    /** Сбрасывает роль, патруль, города службы и работы, пост стражи и следование агенту. */
    public void forgetPastLife() {
        // trait is not reset here.
        role = BehaviorRole.NONE;
        patrolGroupId = 0L;
        patrolHome = null;
        serviceCity = "";
        workCity = "";
        guardHome = "";
        guardSlot = -1;
        guardPost = 0L;
        garrison = false;
        unfollow();
    }

    // --- сохранение ---

    public void save(CompoundTag tag) {
        // Only non-default values are written, so absent keys mean defaults.
        if (role != BehaviorRole.NONE) {
            tag.m_128359_("NpcRole", role.name());
        }
        if (patrolGroupId != 0L) {
            tag.m_128356_("NpcPatrolGroup", patrolGroupId);
        }
        if (patrolHome != null) {
            tag.m_128359_("NpcPatrolHome", patrolHome.name());
        }
        if (!serviceCity.isEmpty()) {
            tag.m_128359_("NpcServiceCity", serviceCity);
        }
        if (!workCity.isEmpty()) {
            tag.m_128359_("NpcWorkCity", workCity);
        }
        // Slot, post and garrison are saved only with a non-empty guard home; garrison is written
        // only when true.
        if (!guardHome.isEmpty()) {
            tag.m_128359_("NpcGuardHome", guardHome);
            tag.m_128405_("NpcGuardSlot", guardSlot);
            tag.m_128356_("NpcGuardPost", guardPost);
            if (garrison) {
                tag.m_128379_("NpcGarrison", true);
            }
        }
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("NpcRole")) {
            try {
                // An unknown role name falls back to NONE instead of failing the load.
                role = BehaviorRole.valueOf(tag.m_128461_("NpcRole"));
            } catch (IllegalArgumentException ignored) {
                role = BehaviorRole.NONE;
            }
        }
        // Read without a presence check, so the tag's value for an absent key applies; save omits
        // 0 and empty values.
        patrolGroupId = tag.m_128454_("NpcPatrolGroup");
        serviceCity = tag.m_128461_("NpcServiceCity");
        workCity = tag.m_128461_("NpcWorkCity");
        // Without a guard home the guard fields keep their current values; load does not reset
        // them.
        if (tag.m_128441_("NpcGuardHome")) {
            guardHome = tag.m_128461_("NpcGuardHome");
            guardSlot = tag.m_128451_("NpcGuardSlot");
            guardPost = tag.m_128454_("NpcGuardPost");
            garrison = tag.m_128471_("NpcGarrison");
        }
        if (tag.m_128441_("NpcPatrolHome")) {
            try {
                patrolHome = WorldFaction.valueOf(tag.m_128461_("NpcPatrolHome"));
            } catch (IllegalArgumentException ignored) {
                patrolHome = null;
            }
        }
    }
}
