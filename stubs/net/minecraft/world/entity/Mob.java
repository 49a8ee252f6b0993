// Stand-in for Minecraft's Mob (host stub): goal selectors, target, navigation and melee.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private LivingEntity target;
    private boolean noAi, persistenceRequired;
    private final float[] dropChances = new float[EquipmentSlot.values().length];

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** getTarget */
    public LivingEntity m_5448_() { return target; }
    /** setTarget */
    public void m_6710_(LivingEntity t) { target = t; }
    /** getNavigation */
    public PathNavigation m_21573_() { return navigation; }
    /** setNoAi */
    public void m_21557_(boolean b) { noAi = b; }
    /** isNoAi */
    public boolean m_21525_() { return noAi; }
    /** setPersistenceRequired */
    public void m_21530_() { persistenceRequired = true; }
    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }

    /** finalizeSpawn */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData data, CompoundTag tag) {
        // finalizeSpawn here only hands back the group data; vanilla's also rolls a random
        // follow-range bonus and handedness.
        return data;
    }

    @Override
    protected void aiStep() {
        if (noAi) return;
        if (target != null && !target.m_6084_()) target = null;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        navigation.m_7638_();
    }
}
