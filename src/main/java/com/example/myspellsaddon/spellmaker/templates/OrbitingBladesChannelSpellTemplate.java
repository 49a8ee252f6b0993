/*
 * Spawns a set of block-visual projectiles that circle the caster and periodically damage anything
 * near each blade. cast clamps the channel length and blade count, spawns the blades beside the
 * caster, and hands the list to orbitTick. Every frame, orbitTick moves each blade onto a ring
 * around the caster's current position and reschedules itself one tick later. The angle advances
 * by spinSpeed per frame and is passed along the chain, while the same blade list is shared by
 * every frame. The chain ends when the caster fails m_6084_(), the channel time runs out, or every
 * blade reports m_213877_(); at that point m_146870_() is called on each blade still present.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedBlockBoltProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class OrbitingBladesChannelSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap applied to channelTicks in cast, so a value of 300 becomes 200.
     */
    private static final int MAX_CHANNEL_TICKS = 200;
    /**
     * Cap applied to bladeCount in cast, and shown in the parameter label.
     */
    private static final int MAX_BLADE_COUNT = 8;

    @Override
    public String id() { return "orbiting_blades_channel"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.CHANNELING; }

    @Override
    public String displayName() { return "Orbiting Blades Channel"; }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and the shared spell-only params
        // are appended after it.
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.itemParam("bladeBlockVisual", "minecraft:iron_block", "Blade Block Visual"),
                ParamDef.particleParam("trailParticle", "minecraft:crit", "Blade Trail Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at " + MAX_CHANNEL_TICKS + ")"),
                ParamDef.intParam("bladeCount", 3, "Number of Orbiting Blades (capped at " + MAX_BLADE_COUNT + ")"),
                ParamDef.floatParam("orbitRadius", 2.5f, "Orbit Radius Around the Caster"),
                ParamDef.floatParam("spinSpeed", 0.25f, "Radians Per Tick"),
                ParamDef.floatParam("verticalOffset", 1.0f, "Height Above the Caster's Feet the Ring Orbits At"),
                ParamDef.intParam("tickInterval", 5, "Ticks Between Each Contact Damage Check"),
                ParamDef.floatParam("hitRadius", 0.8f, "Contact Radius Around Each Blade"),
                ParamDef.floatParam("damagePerPulse", 3.0f, "Damage Per Pulse to Anyone Caught by a Blade"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..MAX_CHANNEL_TICKS, so 0 still gives one frame.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        int bladeCount = Math.min(MAX_BLADE_COUNT, Math.max(1, values.getInt("bladeCount", 3)));

        List<CraftedBlockBoltProjectile> blades = new ArrayList<>();
        for (int i = 0; i < bladeCount; i++) {
            CraftedBlockBoltProjectile blade = new CraftedBlockBoltProjectile(level, caster);
            blade.configure(values, "bladeBlockVisual", "minecraft:iron_block");
            // The blades get zero impact stats, so their damage comes from the contact checks in
            // orbitTick.
            blade.setImpactStats(0f, 0f, null);
            blade.m_20242_(true);
            blade.setTrailParticle(SpellMakerUtil.resolveParticle(values.getResourceLocation("trailParticle", "minecraft:crit")));
            // All blades start at one spot one block above the caster; the first orbitTick spreads
            // them onto the ring before the next frame.
            blade.m_6034_(caster.m_20185_(), caster.m_20186_() + 1.0D, caster.m_20189_());
            level.m_7967_(blade);
            blades.add(blade);
        }
        // Starts at angle 0 and age 0; the list built here is the only record of the blades.
        orbitTick(level, caster, values, blades, 0.0D, 0, channelTicks);
    }

    private void orbitTick(ServerLevel level, LivingEntity caster, ParamValues values,
                            List<CraftedBlockBoltProjectile> blades, double angle, int age, int channelTicks) {
        // Once every blade has been removed, the channel ends early even with time left.
        boolean anyAlive = blades.stream().anyMatch(blade -> !blade.m_213877_());
        if (!caster.m_6084_() || age >= channelTicks || !anyAlive) {
            // m_146870_() is called only on blades not already m_213877_(), so blades removed
            // earlier are left alone.
            blades.forEach(blade -> { if (!blade.m_213877_()) blade.m_146870_(); });
            return;
        }

        float orbitRadius = values.getFloat("orbitRadius", 2.5f);
        float spinSpeed = values.getFloat("spinSpeed", 0.25f);
        float verticalOffset = values.getFloat("verticalOffset", 1.0f);
        // The centre is recomputed from the caster each frame, so the ring follows the caster as
        // they move.
        Vec3 center = caster.m_20182_().m_82520_(0.0D, verticalOffset, 0.0D);
        // Blades are placed at the advanced angle, so even the first frame is turned by spinSpeed;
        // at the default 0.25 rad the ring turns fully in about 25 ticks.
        double nextAngle = angle + spinSpeed;

        // Floored at 1 so the modulo below never divides by zero; with the default 5, frames 0, 5,
        // 10 and so on check contact.
        int tickInterval = Math.max(1, values.getInt("tickInterval", 5));
        boolean checkDamage = (age % tickInterval == 0);
        String school = values.getString("school", "irons_spellbooks:evocation");
        float hitRadius = values.getFloat("hitRadius", 0.8f);
        float damage = values.getFloat("damagePerPulse", 3.0f);

        // Created only on damage frames; every use of it sits behind checkDamage, so the null on
        // other frames is never read.
        Set<LivingEntity> hitThisPulse = checkDamage ? new HashSet<>() : null;

        for (int i = 0; i < blades.size(); i++) {
            CraftedBlockBoltProjectile blade = blades.get(i);
            // Removed blades keep their index, so the spacing of the remaining blades does not
            // shift when one is lost.
            if (blade.m_213877_()) continue;
            // Each blade gets an equal share of the circle based on the full list size, so 3
            // blades sit 120° apart.
            double bladeAngle = nextAngle + (Math.PI * 2.0D * i / blades.size());
            Vec3 pos = center.m_82520_(Math.cos(bladeAngle) * orbitRadius, 0.0D, Math.sin(bladeAngle) * orbitRadius);
            blade.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);

            if (checkDamage) {
                for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, pos, hitRadius, caster)) {
                    // The set is shared by all blades in this pulse, so an entity touched by two
                    // blades is damaged only once per pulse.
                    if (hitThisPulse.add(target)) {
                        SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                    }
                }
            }
        }
        // The angle passed on is nextAngle, so the rotation carries on from this frame's
        // positions.
        DelayedTaskScheduler.schedule(() -> orbitTick(level, caster, values, blades, nextAngle, age + 1, channelTicks), 1);
    }
}
