package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Ends a summon's life: once the mob has lived {@code durationTicks} ticks it vanishes in a puff,
 * taking any rider with it.
 */
public class SummonDespawnGoal extends Goal {

    private final Mob mob;
    private final int durationTicks;

    public SummonDespawnGoal(Mob mob, int durationTicks) {
        this.mob = mob;
        this.durationTicks = durationTicks;
        // Takes no flags, so no other goal can hold it back.
        m_7021_(EnumSet.noneOf(Goal.Flag.class));
    }

    @Override
    public boolean m_8036_() {
        // Once this holds it stays true, and the start removes the mob, so the goal runs at most
        // once per mob.
        return mob.f_19797_ >= durationTicks;
    }

    @Override
    public void m_8056_() {
        if (mob.m_9236_() instanceof ServerLevel level) {
            // Particles are sent only from a ServerLevel; the removal below happens either way.
            level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.5, mob.m_20189_(),
                    12, 0.3, 0.4, 0.3, 0.02);
        }
        // Riders go too, so none is left behind where the summon vanished.
        for (Entity passenger : mob.m_20197_()) passenger.m_146870_();
        mob.m_146870_();
    }
}
