package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A summon joins its owner's fight: whatever the owner last hurt becomes the summon's target, once
 * per new hit.
 */
public class SummonAvengeOwnerAttackGoal extends Goal {

    private final Mob mob;
    private final LivingEntity owner;
    private int seenTimestamp;

    public SummonAvengeOwnerAttackGoal(Mob mob, LivingEntity owner) {
        this.mob = mob;
        this.owner = owner;
        // Hits from before the summon existed are not its business.
        this.seenTimestamp = owner.m_21215_();
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        // The goal fires only when the owner's timestamp has moved, so each new hit retargets the
        // summon once.
        if (!owner.m_6084_() || owner.m_21215_() == seenTimestamp) return false;
        LivingEntity victim = owner.m_21214_();
        // The summon never targets itself or its owner, even when the owner struck one of them.
        return victim != null && victim.m_6084_() && victim != mob && victim != owner;
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        seenTimestamp = owner.m_21215_();
        mob.m_6710_(owner.m_21214_());
    }
}
