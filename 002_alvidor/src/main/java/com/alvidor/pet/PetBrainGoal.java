/*
 * Keeps the pet near its owner while the goal runs. Each tick it finds a live owner in the same
 * level, then takes the first matching branch: teleport when far, mourn beside a downed owner,
 * perch on the owner in shoulder mode, or walk after them. The goal runs only while the pet has no
 * m_5448_() target and m_21255_() is false, so the fight goals take over otherwise. Movement goes
 * through pet.locomotion as a MoveIntent or a hold. The sad flag carries the mourning state from
 * tick to tick.
 */
package com.alvidor.pet;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.talk.TalkDirector;
import com.alvidor.talk.TalkEvent;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** The pet's owner-following brain: beside a downed owner it mourns, too far away it
 *  teleports back, in shoulder mode it perches on the owner, otherwise it follows. */
final class PetBrainGoal extends Goal {
    private final PetEntity pet;
    /**
     * Set on the first tick the owner is down and cleared once they are up, so MOURN and
     * PET_OWNER_UP each fire once per change rather than every tick.
     */
    private boolean sad;

    PetBrainGoal(PetEntity pet) {
        this.pet = pet;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Nullable
    private ServerPlayer owner() {
        UUID id = pet.ownerId();
        // Null when the pet has no owner id or its level is not a ServerLevel; otherwise the owner
        // is looked up by UUID in the server's player list.
        if (id == null || !(pet.m_9236_() instanceof ServerLevel sl)) return null;
        ServerPlayer o = sl.m_7654_().m_6846_().m_11259_(id);
        // An owner that fails m_6084_(), passes m_5833_() or is in another level counts as absent,
        // and that also makes m_8036_ false.
        return o == null || !o.m_6084_() || o.m_5833_() || o.m_9236_() != pet.m_9236_() ? null : o;
    }

    @Override
    public boolean m_8036_() {
        return owner() != null && pet.m_5448_() == null && !pet.m_21255_();
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public boolean m_183429_() { return false; }

    @Override
    public void m_8041_() {
        // The goal stops once a target appears, because m_8036_ needs m_5448_() to be null; a pet
        // sitting on a player is taken off then so it can fight.
        if (pet.m_20159_() && pet.m_20202_() instanceof ServerPlayer && pet.m_5448_() != null)
            pet.m_8127_();
    }

    @Override
    public void m_8037_() {
        ServerPlayer o = owner();
        if (o == null) return;

        // 900 is a squared distance, so 30 blocks; this is skipped while the pet rides something.
        // The pet lands 0.6 along x from the owner.
        if (pet.m_20280_(o) > 900.0 && !pet.m_20159_()) {
            pet.m_7678_(o.m_20185_() + 0.6, o.m_20186_(), o.m_20189_(), pet.m_146908_(), 0.0f);
            return;
        }

        boolean down = BodyRules.isDown(o);
        if (down) {
            dismount();
            if (!sad) { sad = true; TalkDirector.fire(TalkEvent.MOURN, pet, o); }
            goBeside(o, 1.2);
            return;
        }
        // Runs on the first tick after a down owner is up again, because sad is still true from
        // the mourning branch.
        if (sad) TalkDirector.fire(TalkEvent.PET_OWNER_UP, pet, o);
        sad = false;

        int mode = pet.settings().mode();
        boolean perch = !pet.perchBlocked() && mode == 2; // 2 = shoulder mode
        // 20.25 is 4.5 squared: the pet mounts only within 4.5 blocks, and only while the owner's
        // m_21255_() is false; otherwise the else branch takes it off the player.
        if (perch && !o.m_21255_() && pet.m_20280_(o) < 20.25) {
            if (!pet.m_20159_()) {
                pet.m_7998_(o, true);
                TalkDirector.fire(TalkEvent.PET_PERCH, pet, o);
            }
            if (pet.m_20202_() == o) { // perched: face where the owner faces
                pet.f_20883_ = o.f_20883_;
                pet.m_146922_(o.f_20883_);
                pet.f_20885_ = o.f_20885_;
                return;
            }
        } else {
            dismount();
        }

        // Follows when not perching or when the owner is out of perch range; a close pet in perch
        // mode that is not sitting on the owner stays where it is.
        if (!perch || pet.m_20280_(o) >= 20.25) follow(o);
    }

    private void dismount() {
        if (pet.m_20159_() && pet.m_20202_() instanceof ServerPlayer) pet.m_8127_();
    }

    private void follow(ServerPlayer o) {
        // Example: a squared distance of 100 gives d = 10, above 9, so speed 1.25; 25 gives 5 and
        // speed 1.0; 9 gives 3, not above 3.5, so the pet holds and looks at the owner.
        double d = Math.sqrt(pet.m_20280_(o));
        if (d > 3.5) {
            pet.locomotion.request(new MoveIntent(o.m_20182_(), Urgency.IDLE, d > 9.0 ? 1.25 : 1.0));
        } else {
            pet.locomotion.hold();
            pet.m_21563_().m_24960_(o, 30.0f, 30.0f);
        }
    }

    private void goBeside(ServerPlayer o, double speed) {
        // The spot is 0.8 away, opposite the owner's f_20883_ angle on x and z: at 0 degrees it is
        // 0.8 toward negative x.
        Vec3 side = o.m_20182_().m_82520_(
                Math.cos(Math.toRadians(o.f_20883_)) * -0.8, 0.0,
                Math.sin(Math.toRadians(o.f_20883_)) * -0.8);
        // Within 1.0 of that spot, measured by m_82557_, the pet stops and watches the owner
        // instead of moving on.
        if (pet.m_20182_().m_82557_(side) > 1.0)
            pet.locomotion.request(new MoveIntent(side, Urgency.IDLE, speed));
        else {
            pet.locomotion.hold();
            pet.m_21563_().m_24960_(o, 30.0f, 30.0f);
        }
    }
}
