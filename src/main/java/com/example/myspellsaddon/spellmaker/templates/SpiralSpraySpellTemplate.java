/*
 * Fires a volley of impact projectiles whose directions spiral out from the look direction, each
 * tilted further than the last. cast first offers the whole cast to the entity-or-spell override
 * helper. Only if that declines does it build a frame around the look vector and spawn shots.
 * Azimuth steps by the golden angle while tilt grows linearly up to maxConeDegrees, so the shots
 * fill the cone from the centre outward.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Spreads several shots across a spiralling cone of directions instead of a single straight line. */
public class SpiralSpraySpellTemplate implements SpellMakerTemplate {

    /** Hard cap on the number of shots per cast. */
    private static final int MAX_SHOTS = 32;

    /** Golden angle (~137.5 degrees in radians) - spreads points around a circle without clustering. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    @Override
    public String id() { return "spiral_spray"; }

    @Override
    public String displayName() { return "Spiral Spray"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2f, "Explosion Radius"),
                ParamDef.intParam("shots", 12, "Number of Shots (capped at " + MAX_SHOTS + ")"),
                ParamDef.floatParam("maxConeDegrees", 40f, "Widest Outward Tilt"),
                ParamDef.floatParam("power", 1.4f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 5f);
        float radius = values.getFloat("radius", 2f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // The override receives the already resolved damage, radius, school and particle; when it
        // returns true no projectiles are spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) {
            return;
        }

        int shots = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shots", 12)));
        double maxCone = Math.toRadians(values.getFloat("maxConeDegrees", 40f));
        float power = Math.max(0.1f, values.getFloat("power", 1.4f));

        Vec3 axis = caster.m_20154_().m_82541_();
        // Build an orthonormal basis perpendicular to the look vector so shots can fan in any direction.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        // Fallback for a look almost straight up or down, where the cross product with vertical
        // collapses.
        if (right.m_82556_() < 0.0001) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();

        // Spawn a bit ahead of the caster's eyes.
        Vec3 start = caster.m_146892_().m_82549_(axis.m_82490_(0.5));

        for (int i = 0; i < shots; i++) {
            double azimuth = i * GOLDEN_ANGLE;
            // Tilt runs from maxCone / shots for the first shot to the full maxCone for the last;
            // 12 shots at 40 degrees give about 3.3, 6.7 and so on up to 40 degrees.
            double cone = maxCone * ((i + 1) / (double) shots);

            // offset is a unit vector in the right-up plane because right and up are perpendicular
            // unit vectors.
            Vec3 offset = right.m_82490_(Math.cos(azimuth)).m_82549_(up.m_82490_(Math.sin(azimuth)));
            // Mixing the unit axis and unit offset by the cos and sin of the tilt already yields
            // unit length; the normalise only absorbs rounding.
            Vec3 dir = axis.m_82490_(Math.cos(cone)).m_82549_(offset.m_82490_(Math.sin(cone))).m_82541_();

            // Each shot is a separate projectile configured from the same values and launched
            // along its own dir at the shared power.
            CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
            projectile.configure(values);
            projectile.setModelId(values.getString("mainVisualModel", ""));
            projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            projectile.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0f);
            level.m_7967_(projectile);
        }
    }
}
