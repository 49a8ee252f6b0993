/*
 * Makes a summon cast at its current target while the target stays within castRange. On each tick
 * the mob turns toward the target's eyes. Once the cooldown runs out, SpellMakerUtil may cast the
 * spell bound in values; if it does not, the goal fires its own bolt instead. The bolt takes its
 * look, particle, damage, school and radius from the same values, falling back to defaults for
 * missing keys, and its hits are credited to the owner found through persistent data.
 */
package com.example.myspellsaddon.entity.ai;

import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * A summon's ranged cast: while its target is within range it faces it and, every cooldown, casts
 * its bound spell, or else the summon's crafted bolt: a streak of the cast visual item to the
 * target that bursts into the cast particle and hurts everything within the cast radius of it
 * through the school's damage source, on the owner's behalf.
 */
public class SummonRangedCastGoal extends Goal {

    /** The persistent-data key a summon's owner is stored under. */
    private static final String OWNER_KEY = "myspellsaddon:summonOwner";

    private final Mob mob;
    private final ParamValues values;
    private final float castRange;
    private final int cooldownTicks;
    private int cooldown;

    public SummonRangedCastGoal(Mob mob, ParamValues values, float castRange, int cooldownTicks) {
        this.mob = mob;
        this.values = values;
        this.castRange = castRange;
        // The cooldown is reset before each cast and counted down on the ticks after it, so casts
        // come every cooldownTicks + 1 ticks. For example, 20 gives one cast per 21 ticks, and the
        // clamp to 1 gives one every other tick.
        this.cooldownTicks = Math.max(1, cooldownTicks);
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }

    private boolean inRange(LivingEntity target) {
        // The squared distance is compared with the squared range in double precision, so
        // castRange 16 admits targets up to 256 squared blocks away.
        return target != null && target.m_6084_() && target != mob && mob.m_20280_(target) <= (double) castRange * castRange;
    }

    @Override
    public boolean m_8036_() {
        return inRange(mob.m_5448_());
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (!inRange(target) || !(mob.m_9236_() instanceof ServerLevel level)) return;
        face(target.m_146892_());
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        cooldown = cooldownTicks;
        if (SpellMakerUtil.tryBoundSpellOverride(level, mob, values)) return;
        castBolt(level, target);
    }

    private void face(Vec3 point) {
        Vec3 d = point.m_82546_(mob.m_146892_());
        // Yaw is atan2(-dx, dz) in degrees, so a target due +Z gives 0 and one due +X gives -90.
        // Pitch is the negated angle of elevation, so a target above the eyes gives a negative
        // pitch.
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        mob.m_146926_((float) Math.toDegrees(-Math.atan2(d.f_82480_, Math.sqrt(d.m_165925_()))));
    }

    private void castBolt(ServerLevel level, LivingEntity target) {
        LivingEntity owner = owner(level);
        Vec3 from = mob.m_146892_();
        Vec3 to = target.m_20191_().m_82399_();
        Item visual = SpellMakerUtil.resolveItem(values.getResourceLocation("mainVisual", "minecraft:snowball"));
        if (visual != Items.f_41852_) {
            // This draws about two particles per block of the distance from eye to box centre,
            // with at least two. For example, a 5.3-block gap gives ceil(10.6) = 11.
            int count = Math.max(2, (int) Math.ceil(from.m_82554_(to) * 2));
            SpellMakerUtil.spawnParticleLine(level, new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(visual)), from, to, count);
        }
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        SpellMakerUtil.sendParticleBurst(level, to.f_82479_, to.f_82480_, to.f_82481_, values, particle);
        float damage = values.getFloat("damage", 6.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, to, values.getFloat("radius", 2.0f), mob)) {
            // Skipping the owner and any summon with the same owner UUID keeps the burst off the
            // summon's own side. When the owner is not loaded, the mob itself takes the credit.
            if (hit == owner || isFellowSummon(hit)) continue;
            SpellMakerUtil.applyDamage(level, mob, owner != null ? owner : mob, hit, damage, school, values);
        }
    }

    /** The summon's owner when it is loaded in this level. */
    private LivingEntity owner(ServerLevel level) {
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128403_(OWNER_KEY)) return null;
        // The owner is looked up by UUID in this level only, so an owner that is elsewhere or
        // unloaded yields null.
        Entity e = level.m_8791_(data.m_128342_(OWNER_KEY));
        return e instanceof LivingEntity living ? living : null;
    }

    private boolean isFellowSummon(LivingEntity e) {
        CompoundTag mine = mob.getPersistentData();
        CompoundTag theirs = e.getPersistentData();
        if (!mine.m_128403_(OWNER_KEY) || !theirs.m_128403_(OWNER_KEY)) return false;
        UUID owner = mine.m_128342_(OWNER_KEY);
        return owner.equals(theirs.m_128342_(OWNER_KEY));
    }
}
