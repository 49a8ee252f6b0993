package com.example.myspellsaddon.entity.ai;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;

/**
 * A summon's own aggression: with no target, it picks the nearest hostile mob within range that is
 * neither its owner nor another summon of that owner.
 */
public class SummonAggroNearbyGoal extends Goal {

    /** The persistent-data key a summon's owner is stored under. */
    private static final String OWNER_KEY = "myspellsaddon:summonOwner";

    private final Mob mob;
    private final double range;
    private final UUID ownerId;
    private LivingEntity candidate;

    public SummonAggroNearbyGoal(Mob mob, double range, UUID ownerId) {
        this.mob = mob;
        this.range = range;
        this.ownerId = ownerId;
        m_7021_(EnumSet.of(Goal.Flag.TARGET));
    }

    /**
     * The owner itself and any entity whose persistent data names the same owner are never picked.
     */
    private boolean isFriend(LivingEntity e) {
        if (e.m_20148_().equals(ownerId)) return true;
        CompoundTag data = e.getPersistentData();
        return data.m_128403_(OWNER_KEY) && ownerId.equals(data.m_128342_(OWNER_KEY));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity current = mob.m_5448_();
        // A living current target is kept; only a dead or absent one lets the search run.
        if (current != null && current.m_6084_()) return false;
        candidate = null;
        // Starting at range squared trims the box's corners, so only mobs within range can win.
        // With <=, a later mob at equal distance replaces an earlier one.
        double best = range * range;
        // Only Monster instances are searched.
        for (Monster m : mob.m_9236_().m_6443_(Monster.class, mob.m_20191_().m_82400_(range),
                e -> e != mob && e.m_6084_() && !isFriend(e))) {
            double d = mob.m_20280_(m);
            if (d <= best) {
                best = d;
                candidate = m;
            }
        }
        return candidate != null;
    }

    @Override
    public boolean m_8045_() {
        // Picking is all this goal does; the target stays until it dies or another goal changes it.
        return false;
    }

    @Override
    public void m_8056_() {
        mob.m_6710_(candidate);
    }
}
