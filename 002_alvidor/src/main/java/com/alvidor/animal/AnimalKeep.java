package com.alvidor.animal;

import com.alvidor.block.cage.CageBlock;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkHooks;

/**
 * Everything a tameable animal remembers as a creature: who owns it, how
 * tame it is, where it stands, what it was trained to, what it was bred
 * from, whether it's carrying a child. Sits alongside {@link AnimalSpecies}
 * — that's the catalogue, this is the individual.
 */
public final class AnimalKeep {

    /** Trust at which an animal counts as tamed. */
    public static final float TAMED = 100f;

    /** Feeds from the same tamer closer together than this don't count. */
    private static final long FEED_GAP = 1_200L;

    /** Each full day since the last feed costs 15 trust. Decay is pure
     *  arithmetic on the last fed tick, computed on demand. */
    private static final long DAY = 24_000L;

    private final Mob mob;

    @Nullable private UUID owner;
    private String ownerName = "";
    private float trust;
    @Nullable private UUID tamer;
    private long lastFed;

    private boolean inSquad;
    private boolean sitting;
    private boolean saddled;
    @Nullable private BlockPos home;

    // Sent to clients as single bytes (see writeSync).
    private float pedigree = -1f;         // lazily rolled for wild-spawned stock
    private float xpStrength;             // feeds breeding & display
    private float xpCombat;               // feeds combatMult() and the attack refresh

    private long dueAt;                   // 0 = not pregnant
    private float sirePedigree;
    private long breedReadyAt;            // dams rest after birthing

    // The saddlebags: 18 slots, shown as two chest rows.
    private final SimpleContainer pack = new SimpleContainer(18) {
        // Every change to the saddlebags on the server resyncs the animal, so the pack-level byte
        // sent in writeSync stays current.
        @Override public void m_6596_() { super.m_6596_(); if (!mob.m_9236_().m_5776_()) animal().body().sync(); }
    };

    @Nullable private UUID threat;        // who the herd rallies against
    private long threatUntil;

    public AnimalKeep(Mob mob) { this.mob = mob; }

    /**
     * The keep assumes its mob is a KenshiAnimalEntity; any other Mob fails with a
     * ClassCastException the first time this is called.
     */
    private KenshiAnimalEntity animal() { return (KenshiAnimalEntity) mob; }

    // ===== Ownership ======================================================

    public boolean owned() { return owner != null; }
    @Nullable public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    public boolean ownedBy(@Nullable UUID id) { return id != null && id.equals(owner); }
    public boolean inSquad() { return inSquad; }
    public boolean sitting() { return sitting; }
    @Nullable public BlockPos home() { return home; }
    public float trust() { return trust; }

    /** Not owned and still wild. */
    public boolean wildish() { return !owned() && animal().social().wild(); }

    /** Crossing to ownership. Seeding full trust here is what makes
     *  "a tamed creature" stay one thing instead of decaying back to wild. */
    public void adopt(UUID player, String name) {
        this.owner = player;
        // A null name is stored as an empty string, so ownerName is never null while owned.
        this.ownerName = name != null ? name : "";
        // Without full trust here, decay and the taming check would still act on an owned animal
        // as if it were wild.
        this.trust = TAMED;
        this.tamer = null;
        this.inSquad = false;
        this.sitting = false;
        // A newly adopted animal makes the spot where it was tamed its home.
        this.home = mob.m_20183_().m_7949_();
        animal().social().domesticate();
        // Owned animals never despawn; drop whatever it was targeting.
        mob.m_21530_();
        mob.m_6710_(null);
        animal().body().sync();
    }

    public void release() {
        owner = null;
        ownerName = "";
        inSquad = false;
        sitting = false;
        trust = 0;
        // Release clears ownership and trust but leaves the saddle and saddlebag contents in
        // place.
        home = mob.m_20183_().m_7949_();
        animal().body().sync();
    }

    public void setInSquad(boolean squad) {
        inSquad = squad;
        // Leaving the squad re-homes the animal where it stands. Joining keeps the old home.
        // Either way it stops sitting.
        if (!squad) home = mob.m_20183_().m_7949_();
        sitting = false;
        animal().body().sync();
    }

    public void setSitting(boolean sit) {
        sitting = sit;
        if (sit) mob.m_21573_().m_26573_();
        animal().body().sync();
    }

    /** Move-order to a point: new home, settle there. */
    public void settle(BlockPos pos) {
        // Move orders are ignored by unowned animals and by animals following in the squad.
        if (!owned() || inSquad) return;
        home = pos.m_7949_();
    }

    // ===== Taming =========================================================

    /** Right-click with food. True = the feed was taken, including a feed
     *  that came too soon to add trust; false if the animal won't be tamed. */
    public boolean tameFeed(Player player) {
        // Trust only changes on the server. The client side always reports the feed as not taken.
        if (owned() || mob.m_9236_().m_5776_()) return false;
        long now = mob.m_9236_().m_46467_();
        // Decay runs before the feed is scored, so a stale animal is scored on its reduced trust.
        decay(now);
        if (!canTame()) {
            player.m_5661_(Component.m_237115_("alvidor.animal.tame.wild"), true);
            return false;
        }
        // Trust is halved before this feed is added. Example: 60 trust won over by a new player
        // becomes 30, then gains one feed.
        if (tamer != null && !tamer.equals(player.m_20148_())) trust *= 0.5f;   // won over by a stranger: start further back
        // A stranger's feed always counts. The same tamer's feed counts only once FEED_GAP ticks
        // have passed since lastFed.
        if (tamer == null || !tamer.equals(player.m_20148_()) || now - lastFed >= FEED_GAP) {
            tamer = player.m_20148_();
            trust = Math.min(TAMED, trust + trustPerFeed());
            lastFed = now;
            if (trust >= TAMED) {
                // adopt() clears the tamer and sets trust to TAMED, so the progress state ends
                // here.
                adopt(player.m_20148_(), player.m_36316_().getName());
                player.m_5661_(Component.m_237110_("alvidor.animal.tame.done", mob.m_7755_()), true);
            } else {
                player.m_5661_(
                        Component.m_237110_("alvidor.animal.tame.progress", mob.m_7755_(), Math.round(trust)), true);
                animal().body().sync();
            }
        } else {
            // A feed that came too soon still returns true but adds no trust.
            player.m_5661_(
                    Component.m_237110_("alvidor.animal.tame.wait", mob.m_7755_(), Math.round(trust)), true);
        }
        return true;
    }

    /** Aggressive or beast-kind animals past the second growth stage can
     *  only be tamed while downed or caged. */
    private boolean canTame() {
        // Species that AnimalHunger says don't eat can never be tamed.
        if (!AnimalHunger.eats(animal().species())) return false;
        boolean livewire = animal().social().temper() == AnimalSpecies.Temper.AGGRESSIVE
                || animal().species().kind == AnimalSpecies.Kind.BEAST;
        // Only stage 2 and above is restricted. Stages 0 and 1 can be tamed freely whatever their
        // temper.
        if (livewire && animal().body().stage() > 1) {
            // This cast also requires the mob to be a CombatMobEntity.
            return ((CombatMobEntity) mob).isDown() || caged();
        }
        return true;
    }

    private boolean caged() {
        BlockPos p = mob.m_20183_();
        // The cage may be in the animal's own block, the block above it or the block below it.
        return mob.m_9236_().m_8055_(p).m_60734_() instanceof CageBlock
                || mob.m_9236_().m_8055_(p.m_7494_()).m_60734_() instanceof CageBlock
                || mob.m_9236_().m_8055_(p.m_7495_()).m_60734_() instanceof CageBlock;
    }

    /** Trust gained per feed: a flat amount for non-aggressive herd animals,
     *  less for stronger species otherwise. */
    private float trustPerFeed() {
        AnimalSpecies s = animal().species();
        // Stronger species gain less per feed, with a floor of 2. Strength 80 gives 6 - 2 = 4.
        // Strength 160 or more gives 2.
        float base = (s.kind == AnimalSpecies.Kind.HERD
                        && animal().social().temper() != AnimalSpecies.Temper.AGGRESSIVE)
                ? 8.5f : Math.max(2f, 6f - s.strength / 40f);
        // Young animals take to people faster.
        int stage = animal().body().stage();
        // Example: a calm herd animal at stage 0 gains 8.5 × 3 = 25.5 per feed, so four feeds
        // reach 100.
        return base * (stage == 0 ? 3f : stage == 1 ? 2f : 1f);
    }

    private void decay(long now) {
        // No decay for owned animals, for animals with no trust, or for animals never fed (lastFed
        // 0).
        if (owned() || trust <= 0 || lastFed == 0L) return;
        // Only whole days count. Example: lastFed 1,000 and now 50,000 gives 2 days, minus 30
        // trust.
        long days = (now - lastFed) / DAY;
        if (days > 0) {
            trust = Math.max(0, trust - 15f * days);
            // lastFed advances by whole days rather than to now, so the leftover part of a day
            // still counts toward the next loss.
            lastFed += days * DAY;
        }
    }

    /** Hurting an animal you're taming wipes its trust. */
    public void onHurtBy(@Nullable LivingEntity attacker) {
        // Only hits from the current tamer wipe trust. Other attackers leave it alone.
        if (owned() || attacker == null || tamer == null) return;
        if (attacker.m_20148_().equals(tamer)) {
            trust = 0;
            animal().body().sync();
        }
    }

    // ===== Riding & the box ===============================================

    /** Which species you can get on. */
    public static boolean rideable(AnimalSpecies species) {
        return species == AnimalSpecies.GARRU;
    }

    public boolean saddled() { return saddled; }

    public boolean putSaddle(Player player) {
        if (saddled || !ownedBy(player.m_20148_()) || !rideable(animal().species())
                || animal().body().stage() < 2) return false;
        saddled = true;
        animal().body().sync();
        mob.m_5496_(SoundEvents.f_12034_, 0.8f, 1.0f);
        return true;
    }

    /** How full the saddlebags are, 0–3 by thirds of filled slots. */
    public int packLevel() {
        int used = 0;
        for (int i = 0; i < pack.m_6643_(); i++) if (!pack.m_8020_(i).m_41619_()) used++;
        // Rounds filled slots up by thirds of 18: 1–6 slots give 1, 7–12 give 2, 13–18 give 3.
        return used == 0 ? 0 : Math.min(3, (used * 3 + pack.m_6643_() - 1) / pack.m_6643_());
    }

    /** Which species have saddlebags at all. */
    public static boolean packAnimal(AnimalSpecies species) {
        return species == AnimalSpecies.GARRU || species == AnimalSpecies.BULL;
    }

    public SimpleContainer pack() { return pack; }

    /**
     * The command panel, server side. Every action re-checks ownership and
     * distance, so a stale panel or a crafted payload can't order a
     * stranger's animal.
     */
    public static final int ORDER_SQUAD = 0, ORDER_SIT = 1, ORDER_PACK = 2,
            ORDER_RELEASE = 3, ORDER_HOME = 4, ORDER_UNSADDLE = 5;

    public void order(ServerPlayer player, int action) {
        // Every order needs the sender to be the owner, the animal to be alive, and the two to be
        // within range.
        if (!ownedBy(player.m_20148_()) || !mob.m_6084_() || player.m_20280_(mob) > 100d) return;
        switch (action) {
            case ORDER_SQUAD -> {
                setInSquad(!inSquad);
                player.m_5661_(Component.m_237110_(inSquad
                        ? "alvidor.animal.order.squad_in" : "alvidor.animal.order.squad_out",
                        mob.m_7755_()), true);
            }
            case ORDER_SIT -> {
                setSitting(!sitting);
                player.m_5661_(Component.m_237110_(sitting
                        ? "alvidor.animal.order.sit" : "alvidor.animal.order.come",
                        mob.m_7755_()), true);
            }
            case ORDER_PACK -> {
                // Non-pack species and downed animals don't open the saddlebags.
                if (!packAnimal(animal().species()) || ((CombatMobEntity) mob).isDown()) return;
                NetworkHooks.openScreen(player, new SimpleMenuProvider(
                        (windowId, inv, p) -> new ChestMenu(MenuType.f_39958_, windowId, inv, pack, 2) {
                            // The bag screen stays open only while the animal lives and the viewer
                            // stays within 8.
                            @Override public boolean m_6875_(Player viewer) {
                                return mob.m_6084_() && viewer.m_20270_(mob) < 8f;
                            }
                        }, Component.m_237110_("alvidor.animal.pack", mob.m_7755_())));
            }
            case ORDER_RELEASE -> {
                release();
                player.m_5661_(
                        Component.m_237110_("alvidor.animal.order.released", mob.m_7755_()), true);
            }
            case ORDER_HOME -> {
                // If there is no home yet, the current spot becomes home, so this order always
                // leaves a home set.
                if (home == null) home = mob.m_20183_().m_7949_();
                inSquad = false;
                sitting = false;
                animal().body().sync();
                player.m_5661_(
                        Component.m_237110_("alvidor.animal.order.home", mob.m_7755_()), true);
            }
            case ORDER_UNSADDLE -> {
                // Without this guard, unsaddling an unsaddled animal would hand out a saddle.
                if (!saddled) return;
                saddled = false;
                mob.m_20153_();
                // If the saddle doesn't fit in the player's inventory, it drops at the animal.
                if (!player.m_150109_().m_36054_(new ItemStack(Items.f_42450_)))
                    mob.m_19998_(Items.f_42450_);
                animal().body().sync();
            }
            default -> {}
        }
    }

    /** Spills the saddlebags, and the saddle if worn, onto the ground. */
    public void dropPack() {
        // Only the server spills items, so they never appear twice.
        if (mob.m_9236_().m_5776_()) return;
        Containers.m_19002_(mob.m_9236_(), mob.m_20183_(), pack);
        if (saddled) mob.m_19998_(Items.f_42450_);
    }

    // ===== Guard behaviour ================================================

    /** Remember the enemy for the next 600 ticks. */
    public void alarm(LivingEntity enemy) {
        this.threat = enemy.m_20148_();
        this.threatUntil = mob.m_9236_().m_46467_() + 600L;
    }

    /** The current threat to rally on, or null — within sight range,
     *  within the alarm window, and actually alive. */
    @Nullable
    public LivingEntity threat() {
        if (threat == null || mob.m_9236_().m_46467_() > threatUntil
                || !(mob.m_9236_() instanceof ServerLevel sl)) return null;
        // The threat must still exist, be alive and be within 32 of this animal.
        if (sl.m_8791_(threat) instanceof LivingEntity e && e.m_6084_()
                && e.m_20280_(mob) < 32d * 32d) return e;
        // A lost or dead threat is forgotten at once. An expired one stays stored until the next
        // alarm replaces it.
        threat = null;
        return null;
    }

    /** The owner, the owner's mobs and the owner's other animals. */
    public boolean friendly(LivingEntity other) {
        // An unowned animal treats nobody as friendly.
        if (owner == null || other == null) return false;
        if (other.m_20148_().equals(owner)) return true;
        if (other instanceof KenshiMobBase k) return k.getOwnerUUID().map(owner::equals).orElse(false);
        // Other animals count as friendly only if they have the same owner.
        return other instanceof KenshiAnimalEntity o && o.keep() != null && o.keep().ownedBy(owner);
    }

    // ===== Pedigree, training, legacy =====================================

    /** 35–65 for wild stock, averaged from both parents on birth.
     *  Client-side this reads the synced value, 50 if there is none. */
    public float pedigree() {
        if (mob.m_9236_().m_5776_()) {
            ClientView cv = animal().body().clientKeep();
            return cv != null && cv.pedigree() >= 0 ? cv.pedigree() : 50f;
        }
        // Rolled once on the server and kept, so the same animal always reports the same pedigree.
        if (pedigree < 0) pedigree = 35f + mob.m_217043_().m_188501_() * 30f;
        return pedigree;
    }

    /** Sets the pedigree, clamped to 0–100. */
    public void setPedigree(float value) {
        // Example: a raw value of 107 is stored as 100.
        this.pedigree = Math.max(0, Math.min(100, value));
    }

    /** A 0.80–1.20 multiplier from pedigree. */
    public float pedigreeMult() { return 0.80f + pedigree() / 250f; }

    /** Trained level, 0–40: strength from strength practice; melee attack,
     *  melee defence and toughness from combat practice. */
    public int trained(KenshiSkill skill) {
        return switch (skill) {
            // Levels are xp / 10 rounded, so 400 xp gives 40. The client reads the synced byte and
            // shows 0 before any sync arrives.
            case STRENGTH -> mob.m_9236_().m_5776_() ? (animal().body().clientKeep() == null ? 0
                    : animal().body().clientKeep().trainedStrength()) : Math.round(xpStrength / 10f);
            case MELEE_ATTACK, MELEE_DEFENCE, TOUGHNESS -> mob.m_9236_().m_5776_() ? (animal().body().clientKeep() == null ? 0
                    : animal().body().clientKeep().trainedCombat()) : Math.round(xpCombat / 10f);
            default -> 0;
        };
    }

    /** 1.0 untrained, 1.40 at the 400 combat xp cap. */
    public float combatMult() { return 1f + xpCombat / 1000f; }

    /** Practice. Refreshes the attack whenever the combat level changes. */
    public void gainXp(float combat, float strength) {
        float before = xpCombat;
        float beforeStr = xpStrength;
        xpCombat = Math.min(400, xpCombat + combat);        // capped at 400
        xpStrength = Math.min(400, xpStrength + strength);
        // Compares levels rounded as trained() reports them. Example: 14 to 16 crosses from 1 to 2
        // and refreshes the attack. Once capped at 400, further gains never refresh.
        if (Math.round(before / 10f) != Math.round(xpCombat / 10f)) {
            animal().body().refreshAttack();
            animal().body().sync();
        } else if (Math.round(beforeStr / 10f) != Math.round(xpStrength / 10f)) {
            // A strength level change only needs the clients resynced.
            animal().body().sync();
        }
    }

    /** What a dam passes down at birth: her pedigree averaged with the
     *  sire's, a tenth of her training, and her owner. */
    void inherit(AnimalKeep mother, float sirePed) {
        // Jitter so siblings differ.
        setPedigree((mother.pedigree() + sirePed) / 2f + (mob.m_217043_().m_188501_() - 0.5f) * 12f);
        // Example: a dam with 400 combat xp gives her foal 40 xp, which is trained level 4.
        xpCombat = mother.xpCombat * 0.1f;
        xpStrength = mother.xpStrength * 0.1f;
        owner = mother.owner;
        ownerName = mother.ownerName;
        // A foal of an owned dam starts fully tamed. A foal of an unowned dam starts at zero
        // trust.
        trust = owner != null ? TAMED : 0f;
        inSquad = false;
        sitting = false;
        // If the dam has no home, her current spot is used, so the foal always has a home.
        home = mother.home != null ? mother.home : mother.mob.m_20183_().m_7949_();
    }

    // ===== Breeding =======================================================

    public boolean pregnant() { return dueAt > 0L; }
    public long dueAt() { return dueAt; }
    /** Game tick before which this dam can't breed again. */
    public long breedReadyAt() { return breedReadyAt; }

    /** Start a pregnancy due at the given tick. */
    void conceive(long dueAt, float sirePed, long readyAt) {
        // dueAt must be above 0, or pregnant() stays false.
        this.dueAt = dueAt;
        this.sirePedigree = sirePed;
        this.breedReadyAt = readyAt;
    }

    /** Birthed: clear the pregnancy. */
    void delivered() {
        // Only the pregnancy is cleared. The rest window is armed separately through restUntil.
        this.dueAt = 0L;
    }

    float sirePedigree() { return sirePedigree; }

    /** Arm the dam's rest window after a birthing. */
    void restUntil(long tick) { this.breedReadyAt = tick; }

    // ===== Sync + persistence =============================================

    /** Client-visible slice only. Pedigree and training levels ride along
     *  as single bytes. */
    void writeSync(CompoundTag tag) {
        if (owner != null) {
            tag.m_128362_("KOwner", owner);
            tag.m_128359_("KOwnerName", ownerName);
        }
        // Trust is at most 100, so it fits in one byte. The client reads it back with & 0xFF.
        if (trust > 0) tag.m_128344_("KTrust", (byte) Math.round(trust));
        if (inSquad) tag.m_128379_("KSquad", true);
        if (sitting) tag.m_128379_("KSit", true);
        if (dueAt > 0) tag.m_128379_("KPreg", true);
        int pack = packLevel();
        if (pack > 0) tag.m_128344_("KPackN", (byte) pack);
        if (saddled) tag.m_128379_("KSaddle", true);
        // Always written from the server, so the client's pedigree is never the -1 "missing" value
        // after a sync.
        tag.m_128344_("KPed", (byte) Math.round(pedigree()));
        tag.m_128344_("KXs", (byte) Math.round(xpStrength / 10f));
        tag.m_128344_("KXc", (byte) Math.round(xpCombat / 10f));
    }

    /** Read-only unpack of {@link #writeSync} for the client. */
    public record ClientView(@Nullable UUID owner, String ownerName, int trust,
            boolean squad, boolean sitting, boolean pregnant, int pedigree,
            int trainedStrength, int trainedCombat, int packLevel, boolean saddled) {}

    public static ClientView client(KenshiAnimalEntity animal, CompoundTag tag) {
        // A missing KPed reads as -1, which pedigree() on the client shows as 50.
        return new ClientView(tag.m_128403_("KOwner") ? tag.m_128342_("KOwner") : null,
                tag.m_128461_("KOwnerName"), tag.m_128445_("KTrust") & 0xFF,
                tag.m_128471_("KSquad"), tag.m_128471_("KSit"),
                tag.m_128471_("KPreg"),
                tag.m_128441_("KPed") ? (int) tag.m_128445_("KPed") : -1,
                tag.m_128445_("KXs"), tag.m_128445_("KXc"),
                tag.m_128445_("KPackN"), tag.m_128471_("KSaddle"));
    }

    public void save(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        if (owner != null) {
            t.m_128362_("Owner", owner);
            t.m_128359_("OwnerName", ownerName);
        }
        if (tamer != null) t.m_128362_("Tamer", tamer);
        t.m_128350_("Trust", trust);
        t.m_128356_("LastFed", lastFed);
        t.m_128379_("Squad", inSquad);
        t.m_128379_("Sit", sitting);
        t.m_128379_("Saddle", saddled);
        if (home != null) t.m_128356_("Home", home.m_121878_());
        // Going through pedigree() saves a freshly rolled value, so a reload doesn't roll it
        // again.
        t.m_128350_("Pedigree", pedigree());
        t.m_128350_("XpStr", xpStrength);
        t.m_128350_("XpCombat", xpCombat);
        t.m_128356_("Due", dueAt);
        t.m_128350_("SirePed", sirePedigree);
        t.m_128356_("BreedReady", breedReadyAt);
        if (!pack.m_7983_()) t.m_128365_("Pack", pack.m_7927_());
        tag.m_128365_("KenshiKeep", t);
    }

    public void load(CompoundTag tag) {
        // With no saved keep, all fields keep their defaults.
        if (!tag.m_128441_("KenshiKeep")) return;
        CompoundTag t = tag.m_128469_("KenshiKeep");
        owner = t.m_128403_("Owner") ? t.m_128342_("Owner") : null;
        ownerName = t.m_128461_("OwnerName");
        tamer = t.m_128403_("Tamer") ? t.m_128342_("Tamer") : null;
        trust = t.m_128457_("Trust");
        lastFed = t.m_128454_("LastFed");
        inSquad = t.m_128471_("Squad");
        sitting = t.m_128471_("Sit");
        saddled = t.m_128471_("Saddle");
        home = t.m_128441_("Home") ? BlockPos.m_122022_(t.m_128454_("Home")) : null;
        // A missing pedigree loads as -1 and is rolled again lazily.
        pedigree = t.m_128441_("Pedigree") ? t.m_128457_("Pedigree") : -1f;
        xpStrength = t.m_128457_("XpStr");
        xpCombat = t.m_128457_("XpCombat");
        dueAt = t.m_128454_("Due");
        sirePedigree = t.m_128457_("SirePed");
        breedReadyAt = t.m_128454_("BreedReady");
        // 10 is the NBT compound tag type, one entry per saved slot.
        if (t.m_128441_("Pack")) pack.m_7797_(t.m_128437_("Pack", 10));
    }

    /** Hand-feeding check, delegated to {@link AnimalHunger#handFood}. */
    public boolean tameFood(ItemStack held) {
        return AnimalHunger.handFood(animal(), held);
    }
}
