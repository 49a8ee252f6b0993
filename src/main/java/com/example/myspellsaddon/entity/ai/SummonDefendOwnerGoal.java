package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A summon defends its owner: whatever last hurt the owner becomes the summon's target, once per
 * new hit.
 */
public class SummonDefendOwnerGoal extends Goal {

    private final Mob mob;
    private final LivingEntity owner;
    private int seenTimestamp;

    public SummonDefendOwnerGoal(Mob mob, LivingEntity owner) {
        this.mob = mob;
        this.owner = owner;
        // Hits from before the summon existed are not its business.
        this.seenTimestamp = owner.m_21213_();
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // The goal fires only when the owner's timestamp differs from the last one seen, so each
        // new hit retargets once.
        if (!owner.m_6084_() || owner.m_21213_() == seenTimestamp) return false;
        LivingEntity attacker = owner.m_21188_();
        // A hit from the summon itself, or from the owner, gives no target.
        return attacker != null && attacker.m_6084_() && attacker != mob && attacker != owner;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        // The timestamp is recorded before targeting so the same hit is not acted on again.
        seenTimestamp = owner.m_21213_();
        mob.m_6710_(owner.m_21188_());
    }
}
