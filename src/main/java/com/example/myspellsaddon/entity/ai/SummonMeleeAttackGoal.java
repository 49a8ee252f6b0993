/*
 * Runs a summon's melee attack on its current target. When the goal starts, the mob paths toward
 * the target, and when it stops, navigation halts. On each tick the cooldown counts down, the mob
 * re-paths every tenth tick, and it strikes once the target is in reach. Each hit goes through
 * SpellMakerUtil.applyDamage with the mob as the attacker and the owner as the one it acts for,
 * and passes the damage-over-time settings on unchanged.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * A summon's melee: walks to its target and, within reach and off cooldown, hits it for a set
 * damage through the school's damage source, on its owner's behalf.
 */
public class SummonMeleeAttackGoal extends Goal {

    /** Ticks between fresh paths to a moving target. */
    private static final int REPATH_TICKS = 10;

    private final PathfinderMob mob;
    private final LivingEntity owner;
    private final float damage;
    private final String school;
    private final boolean damageOverTime;
    private final int dotDurationTicks;
    private final int dotTickInterval;
    private final float range;
    private final int cooldownTicks;
    private final double speed;
    private int cooldown;
    private int repath;

    public SummonMeleeAttackGoal(PathfinderMob mob, LivingEntity owner, float damage, String school,
            boolean damageOverTime, int dotDurationTicks, int dotTickInterval,
            float range, int cooldownTicks, double speed) {
        this.mob = mob;
        this.owner = owner;
        this.damage = damage;
        this.school = school;
        this.damageOverTime = damageOverTime;
        this.dotDurationTicks = dotDurationTicks;
        this.dotTickInterval = dotTickInterval;
        this.range = range;
        // The clamp to 1 means a hit always sets a nonzero wait. Because the tick counts down
        // before it tests, cooldownTicks 1 still lets the summon strike every tick, and 20 gives
        // one hit every 20 ticks.
        this.cooldownTicks = Math.max(1, cooldownTicks);
        this.speed = speed;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Neither the owner nor the mob itself is ever a valid target, so a target set to either one
     * does not start this goal and is never hit.
     */
    private boolean validTarget(LivingEntity target) {
        return target != null && target.m_6084_() && target != owner && target != mob;
    }

    @Override
    public boolean m_8036_() {
        return validTarget(mob.m_5448_());
    }

    @Override
    public void m_8056_() {
        repath = 0;
        mob.m_21573_().m_5624_(mob.m_5448_(), speed);
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        // Ticking every game tick keeps the cooldown and re-path counters measured in game ticks.
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (!validTarget(target)) return;
        if (cooldown > 0) cooldown--;
        if (++repath >= REPATH_TICKS) {
            repath = 0;
            mob.m_21573_().m_5624_(target, speed);
        }
        // Reach counts from the mob's centre to the nearest side of the target's box.
        double reach = range + target.m_20205_() * 0.5;
        // The cooldown starts at 0, so the first hit lands as soon as the target is in reach. For
        // example, range 2 and a target 0.6 wide give a reach of 2.3, so the hit lands once the
        // squared distance is at most 5.29.
        if (cooldown == 0 && mob.m_20280_(target) <= reach * reach && mob.m_9236_() instanceof ServerLevel level) {
            SpellMakerUtil.applyDamage(level, mob, owner, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
            cooldown = cooldownTicks;
        }
    }
}
