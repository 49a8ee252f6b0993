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
 * Fires a bolt from m_146892_ along the normalized m_20154_ direction that advances a little each
 * tick, speeding up and hitting harder the farther it goes. cast starts travel at distance 0. Each
 * travel call draws and scans the segment from traveled to next, then reschedules itself one tick
 * later until the range, MAX_STEPS or the caster's m_6084_ check ends it. The hit set passed
 * through every step means each entity is damaged at most once per bolt.
 */
public class AcceleratorSpellTemplate implements SpellMakerTemplate {
    /**
     * Cap on ticks per bolt, so a slow bolt with a long range stops after 200 steps even if it has
     * not reached its range.
     */
    private static final int MAX_STEPS = 200;
    @Override public String id() { return "accelerator"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Accelerator"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("baseDamage", 5.0F, "Damage at Start Speed"),
                ParamDef.floatParam("maxDamageMultiplier", 3.0F, "Damage Multiplier at Full Speed"),
                ParamDef.floatParam("range", 30.0F, "Bolt Range"),
                ParamDef.floatParam("startSpeed", 0.4F, "Speed at Launch (blocks/tick)"),
                ParamDef.floatParam("endSpeed", 2.2F, "Speed at Max Range (blocks/tick)"),
                ParamDef.floatParam("boltThickness", 0.4F, "Bolt Collision Thickness"),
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
        // The direction is normalized so that traveled and range are both measured in blocks along
        // the path.
        travel(level, caster, values, caster.m_146892_(), caster.m_20154_().m_82541_(), 0.0, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 origin,
            Vec3 dir, double traveled, int step, Set<UUID> hit) {
        if (!caster.m_6084_() || step >= MAX_STEPS) return;
        float range = values.getFloat("range", 30.0F);
        if (traveled >= range) return;

        // Quadratic speed curve: slow launch, accelerating over the bolt length.
        float startSpeed = Math.max(0.05F, values.getFloat("startSpeed", 0.4F));
        // endSpeed never drops below startSpeed, so speed never decreases along the path.
        float endSpeed = Math.max(startSpeed, values.getFloat("endSpeed", 2.2F));
        float frac = (float) Math.min(1.0, traveled / range);
        // With the defaults (range 30, start 0.4, end 2.2), a bolt at traveled 15 has frac 0.5, so
        // speed is 0.4 + 1.8 × 0.25 = 0.85.
        float speed = startSpeed + (endSpeed - startSpeed) * (frac * frac);

        float baseDamage = values.getFloat("baseDamage", 5.0F);
        float maxMult = values.getFloat("maxDamageMultiplier", 3.0F);
        float speedFrac = (speed - startSpeed) / Math.max(0.001F, endSpeed - startSpeed);
        // Damage follows the same curve, from baseDamage up to baseDamage times maxMult: at speed
        // 0.85, speedFrac is 0.25 and damage is 5 × (1 + 2 × 0.25) = 7.5. The 0.001 floor avoids
        // dividing by zero when the two speeds are equal.
        float damage = baseDamage * (1.0F + (maxMult - 1.0F) * speedFrac);

        float thickness = values.getFloat("boltThickness", 0.4F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"));

        // Clamping to range makes the last segment end exactly at range, so the next call sees
        // traveled >= range and stops.
        double next = Math.min(range, traveled + speed);
        Vec3 a = origin.m_82549_(dir.m_82490_(traveled));
        Vec3 b = origin.m_82549_(dir.m_82490_(next));
        // The particle count grows with speed but is at least 2; at speed 0.85 it is (int) 0.85 +
        // 2 = 2.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, a, b, Math.max(2, (int) speed + 2));
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
            // hit.add returns false for a UUID that is already in the set, so an entity the bolt
            // has hit is skipped on later segments.
            if (hit.add(target.m_20148_())) SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
        DelayedTaskScheduler.schedule(() -> travel(level, caster, values, origin, dir, next, step + 1, hit), 1);
    }
}
