/*
 * Runs a single bolt as a chain of one-tick steps from the caster's eye along the normalized look,
 * once the bound-spell override has declined the cast. Each call to bolt draws its segment, clips
 * it against block colliders and gathers entities up to any block hit. It then either affects the
 * first gathered entity and stops, stops on terrain or at range, or schedules the next step.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Binding bolt: a bolt traveling in a straight line along the caster's look; the
 * first entity it hits takes damage and gets slowness + weakness. Terrain stops it.
 */
public class BindingBoltSpellTemplate implements SpellMakerTemplate {

    /**
     * Caps the chain at 60 steps whatever the range. At the minimum speed of 0.05 the bolt covers
     * only 3 blocks before stopping, while range 20 at speed 1.4 needs just 15 steps.
     */
    private static final int MAX_BOLT_STEPS = 60;

    @Override
    public String id() {
        return "binding_bolt";
    }

    @Override
    public String displayName() {
        return "Binding Bolt";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle",          "minecraft:soul",         "Bolt Particle"),
                ParamDef.schoolParam(  "school",            "irons_spellbooks:ender", "School"),
                ParamDef.floatParam(   "range",             20.0F,  "Range"),
                ParamDef.floatParam(   "boltSpeed",         1.4F,   "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam(   "collisionThickness",  0.6F,   "Bolt Collision Thickness"),
                ParamDef.floatParam(   "damage",            6.0F,   "Damage"),
                ParamDef.intParam(     "slowTicks",         60,     "Slowness Duration"),
                ParamDef.intParam(     "slowAmplifier",     1,      "Slowness Amplifier"),
                ParamDef.intParam(     "weaknessTicks",     60,     "Weakness Duration"),
                ParamDef.boolParam(    "damageOverTime",    false,  "Damage Over Time"),
                ParamDef.intParam(     "dotDurationTicks",  60,     "DoT Duration (ticks)"),
                ParamDef.intParam(     "dotTickInterval",   10,     "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // dir is normalized so that traveled and range are measured in blocks along the look.
        Vec3 dir = caster.m_20154_().m_82541_();
        bolt(level, caster, values, caster.m_146892_(), dir, 0.0, 0);
    }

    private void bolt(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 origin, Vec3 dir, double traveled, int step) {
        // Ends the chain if the caster is no longer alive or the step cap is reached.
        if (!caster.m_6084_() || step >= MAX_BOLT_STEPS) return;

        float  range    = values.getFloat("range", 20.0F);
        float  speed    = Math.max(0.05F, values.getFloat("boltSpeed", 1.4F));
        float  thickness = Math.max(0.05F, values.getFloat("collisionThickness", 0.6F));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:soul"));

        // next is capped at range, so the last segment ends exactly at range and the range check
        // after the hit tests stops the chain there.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));
        // The particle line covers the whole segment even when terrain cuts it short.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 3);

        // Stop on terrain.
        HitResult blockHit = level.m_45547_(new ClipContext(
                a, b,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));

        // First entity along this segment hit by the bolt.
        Vec3 end = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : b;
        // The gather runs only up to the block hit point, so entities behind the blocking surface
        // are not reached. It happens before the terrain stop, so a target in front of the wall
        // within the same segment is still hit.
        List<LivingEntity> hitEntities = SpellMakerUtil.gatherAlongLine(level, a, end, caster, thickness);
        if (!hitEntities.isEmpty()) {
            float  damage        = values.getFloat("damage", 6.0F);
            // Effect durations are floored at 1 tick and the slowness amplifier at 0; damage is
            // used as given.
            int    slowTicks      = Math.max(1, values.getInt("slowTicks", 60));
            int    slowAmp         = Math.max(0, values.getInt("slowAmplifier", 1));
            int    weaknessTicks   = Math.max(1, values.getInt("weaknessTicks", 60));
            String school          = values.getString("school", "irons_spellbooks:ender");
            // Only the first gathered entity is affected, even if several lie along the segment.
            LivingEntity target    = hitEntities.get(0);
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            // Both effects are applied as non-ambient with visible particles, and weakness always
            // uses amplifier 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, slowTicks, slowAmp, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, weaknessTicks, 0, false, true));
            // Returning here ends the bolt with no further step scheduled.
            return;
        }
        // Terrain blocked the bolt → stop.
        if (blockHit.m_6662_() != HitResult.Type.MISS) return;
        if (next >= range) return;

        // The next step reuses origin and dir and starts at next, so each segment continues where
        // this one ended.
        DelayedTaskScheduler.schedule(() -> bolt(level, caster, values, origin, dir, next, step + 1), 1);
    }
}
