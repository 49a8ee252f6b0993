/*
 * Trades part of the caster's current value from m_21223_ for bolt damage, then moves a bolt along
 * m_20154_ from m_146892_. cast computes the cost and the damage once. travel then re-schedules
 * itself with a delay of 1, each call covering only the segment between the previous distance and
 * the next, drawing that segment and damaging entities along it. A UUID set shared by all calls of
 * one cast limits each entity to one hit, and the chain stops at range or when the caster's
 * m_6084_ is false.
 */
package com.example.myspellsaddon.spellmaker.templates;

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
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Blood Pact Bolt (UNIQUE). Fires a straight, continuous bolt of blood.
 * Before firing, it costs the caster a fraction of their own current HP
 * (capped at 90% and never dropping below 1 HP); the damage dealt by the
 * bolt scales up with that cost.
 */
public class BloodPactBoltSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "blood_pact_bolt";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Blood Pact Bolt";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:dust_color_transition", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:blood", "School"),
                ParamDef.floatParam("range", 26f, "Bolt Range"),
                ParamDef.floatParam("speed", 1.6f, "Bolt Speed (blocks/tick)"),
                ParamDef.floatParam("boltThickness", 0.45f, "Bolt Collision Thickness"),
                ParamDef.floatParam("baseDamage", 6f, "Base Damage Before the Pact"),
                ParamDef.floatParam("hpCostPercent", 0.25f, "Fraction of Current HP Spent (0-1)"),
                ParamDef.floatParam("damagePerHpSpent", 2.5f, "Bonus Damage Per HP Point Spent"),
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
        // hpCostPercent is clamped to 0..0.9, so the cost never exceeds 90% of current.
        float pct = Math.max(0f, Math.min(0.9f, values.getFloat("hpCostPercent", 0.25f)));
        float current = caster.m_21223_();
        // The current - 1 bound always leaves 1: current 20 with pct 0.25 gives min(19, 5) = 5,
        // while current 1.5 with pct 0.9 gives min(0.5, 1.35) = 0.5, leaving exactly 1.
        float cost = Math.min(current - 1f, current * pct);
        // With current below 1, current - 1 is negative, so cost is floored at 0; nothing is taken
        // and the bolt fires at baseDamage.
        if (cost < 0f) cost = 0f;
        if (cost > 0) caster.m_21153_(current - cost);
        // Fixed for the whole bolt: a cost of 5 with defaults gives 6 + 5 × 2.5 = 18.5.
        float damage = values.getFloat("baseDamage", 6f) + cost * values.getFloat("damagePerHpSpent", 2.5f);

        Vec3 origin = caster.m_146892_();
        Vec3 dir = caster.m_20154_().m_82541_();
        // damage is passed in rather than re-read in travel, because it depends on the cost paid
        // here.
        travel(level, caster, values, origin, dir, damage, 0.0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin, Vec3 dir,
                        float damage, double traveled, Set<UUID> hit) {
        if (!caster.m_6084_()) return;
        float range = values.getFloat("range", 26f);
        if (traveled >= range) return;
        // The 0.05 floor makes traveled grow on every call, so the chain terminates.
        float speed = Math.max(0.05f, values.getFloat("speed", 1.6f));
        float thickness = values.getFloat("boltThickness", 0.45f);
        String school = values.getString("school", "irons_spellbooks:blood");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:dust_color_transition"));

        // With range 26 and speed 1.6, segments end at 1.6, 3.2 and so on up to 25.6, then 26,
        // seventeen in all; the following call returns at the range check.
        double next = Math.min(range, traveled + speed);
        // Each segment starts where the previous one ended, so consecutive calls cover the path
        // end to end without overlap.
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));
        // Always 4 particles per segment, whatever its length.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, 4);
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // The set persists across segments, so only an entity's first contact with the bolt
            // deals damage.
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }
        DelayedTaskScheduler.schedule(
                () -> travel(level, caster, values, origin, dir, damage, next, hit), 1);
    }
}
