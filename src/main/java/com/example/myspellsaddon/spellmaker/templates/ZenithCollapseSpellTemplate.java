/*
 * Defines a laser spell template that fires one straight beam from the caster and then bursts at
 * the point where the beam stops. cast first gives way to a bound-spell override. Otherwise it
 * clips the segment from `from` to farPoint against block colliders, and the beam ends at the hit
 * position or at farPoint when the clip misses. Each entity returned along that segment takes
 * beamDamage, then each entity returned within burstRadius of the end takes burstDamage. An entity
 * near the endpoint can therefore be damaged twice.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ZenithCollapseSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "zenith_collapse"; }
    @Override public TemplateCategory category() { return TemplateCategory.LASER; }
    @Override public String displayName() { return "Zenith Collapse"; }

    /**
     * This template's own parameters come first and the shared spell-only ones are appended after
     * them; the list is copied into an ArrayList because a List.of result cannot take addAll.
     */
    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:end_rod", "Beam Particle"),
                ParamDef.particleParam("burstParticle", "minecraft:explosion", "Burst Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 30.0f, "Range"),
                ParamDef.floatParam("beamCollisionThickness", 0.5f, "Beam Collision Thickness"),
                ParamDef.floatParam("beamDamage", 4.0f, "Damage to Anything the Beam Passes Through"),
                ParamDef.floatParam("burstRadius", 4.0f, "Burst Radius at the Beam's Endpoint"),
                ParamDef.floatParam("burstDamage", 12.0f, "Burst Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When the override helper returns true, nothing below runs: no beam, burst, particles or
        // damage.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 30.0f);
        // The thickness is floored at 0.05, so a setting of 0 or below still gives a thin hit
        // zone; for example 0.0 becomes 0.05, while the default 0.5 stays 0.5.
        float beamThickness = Math.max(0.05f, values.getFloat("beamCollisionThickness", 0.5f));
        float beamDamage = values.getFloat("beamDamage", 4.0f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:end_rod"));

        Vec3 from = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        Vec3 farPoint = from.m_82549_(dir.m_82490_(range));

        // Only block colliders stop the clip, since fluids are set to NONE.
        HitResult blockHit = level.m_45547_(new ClipContext(from, farPoint, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The beam runs the full range only on a MISS; otherwise it stops at the hit location,
        // which also becomes the burst centre.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? farPoint : blockHit.m_82450_();

        // A null resolved particle skips only the visual line; the damage loops below still run.
        if (particle != null) {
            SpellMakerUtil.spawnParticleLine(level, particle, from, end, 14);
        }

        // Entities are gathered between `from` and end rather than farPoint, so nothing past the
        // blocking surface is hit by the beam.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, from, end, caster, beamThickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, beamDamage, school, values);
        }

        float burstRadius = values.getFloat("burstRadius", 4.0f);
        float burstDamage = values.getFloat("burstDamage", 12.0f);
        var burstParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("burstParticle", "minecraft:explosion"));
        if (burstParticle != null) {
            // The burst is a single particle emission centred on the same end point used for the
            // radius damage.
            level.m_8767_(burstParticle, end.f_82479_, end.f_82480_, end.f_82481_,
                    1, 0, 0, 0, 0);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, end, burstRadius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, burstDamage, school, values);
        }
    }
}
