/*
 * Builds the Gradient Lance spell: a parameter list for the spell maker, and a cast that runs two
 * independent checks from the caster. First, a straight beam of length range damages every living
 * entity gathered along it with the same flat amount. Second, a block raycast of length
 * groundImpactRange looks for solid ground and, if it finds any, damages entities within
 * impactRadius of the hit point. Both checks use the same start point and direction and the same
 * school, so one entity can take both the beam damage and the burst damage.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Gradient Lance. A focused beam that deals the same flat damage to EVERY entity along a ray,
 * out to a max distance, plus an area burst where the beam meets solid ground within range.
 */
public class GradientLanceSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "gradient_lance"; }
    @Override public String displayName() { return "Gradient Lance"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the shared spell-only
        // parameters are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:crit", "Beam Particle"),
            ParamDef.particleParam("impactParticle", "minecraft:poof", "Ground Impact Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.floatParam("range", 26f, "Range"),
            ParamDef.floatParam("collisionThickness", 0.6f, "Beam Collision Thickness"),
            ParamDef.floatParam("damage", 7f, "Pierce Damage Along the Path"),
            ParamDef.floatParam("groundImpactRange", 26f, "Max Range at Which a Ground Hit Still Counts"),
            ParamDef.floatParam("impactRadius", 3.5f, "Ground Impact Radius"),
            ParamDef.floatParam("impactDamage", 8f, "Ground Impact Bonus Damage"),
            // Bonus Parameters — Damage over Time
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell takes over the cast, none of the beam or burst logic runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        float range = values.getFloat("range", 26f);
        // The clamp keeps a usable collision width even for zero or negative input; for example, 0
        // becomes 0.05.
        float thickness = Math.max(0.05f, values.getFloat("collisionThickness", 0.6f));
        float damage = values.getFloat("damage", 7f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        // ParticleParam value is read as a ResourceLocation string.
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 start = caster.m_146892_();
        Vec3 dir = caster.m_20154_();
        // The beam end is start plus dir scaled by range, so range sets the beam length directly.
        Vec3 end = start.m_82549_(dir.m_82490_(range));

        // If the particle fails to resolve, the beam is simply not drawn; the damage below still
        // applies.
        if (particle != null) SpellMakerUtil.spawnParticleLine(level, particle, start, end, 12);

        // No falloff: an entity anywhere along the beam takes the full damage value.
        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }

        // Ground impact — if a solid block lies along the look direction within the configured
        // limit, the lance bursts there.
        float groundImpactRange = values.getFloat("groundImpactRange", 26f);
        // This ray uses groundImpactRange, not range, so the burst can reach farther or shorter
        // than the beam; fluids are ignored and only collider shapes stop it.
        HitResult blockHit = level.m_45547_(new ClipContext(
            start, start.m_82549_(dir.m_82490_(groundImpactRange)),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        // A MISS means no block within groundImpactRange, and then there is no burst at all.
        if (blockHit.m_6662_() != HitResult.Type.MISS) {
            Vec3 impactPoint = blockHit.m_82450_();
            float impactRadius = values.getFloat("impactRadius", 3.5f);
            float impactDamage = values.getFloat("impactDamage", 8f);
            ParticleOptions impactParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("impactParticle", "minecraft:poof"));

            if (impactParticle != null) {
                // The spread scales with the radius: with radius 3.5 the horizontal spread is
                // 1.05, while the vertical spread stays fixed at 0.3.
                level.m_8767_(impactParticle,
                    impactPoint.f_82479_, impactPoint.f_82480_, impactPoint.f_82481_,
                    16, impactRadius * 0.3, 0.3, impactRadius * 0.3, 0.03);
            }

            // Burst targets are centred on the block hit point, not on the beam, so entities
            // beside the beam can be caught too.
            for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, impactPoint, impactRadius, caster)) {
                SpellMakerUtil.applyDamage(level, caster, caster, target, impactDamage, school, values);
            }
        }
    }
}
