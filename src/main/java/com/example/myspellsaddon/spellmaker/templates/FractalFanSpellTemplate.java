/*
 * Fires a fan of impact projectiles spread sideways across the caster's look direction. When the
 * entity-or-spell override takes the cast, nothing is fired. Otherwise each shot's normalised
 * position in the fan is pushed toward the centre by raising it to the density exponent, so a
 * higher density packs shots near the aim line while the outermost shots stay at the edges. All
 * shots start from one point ahead of the eyes and are configured from the same parameter values.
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

public class FractalFanSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on projectiles per cast, matching the limit stated in the shots parameter label.
     */
    private static final int MAX_SHOTS = 24;

    @Override
    public String id() {
        return "fractal_fan";
    }

    @Override
    public String displayName() {
        return "Fractal Fan";
    }

    @Override
    public List<ParamDef> params() {
        // Copied into an ArrayList because List.of is immutable and addAll would throw on it.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("shots", 9, "Number of Shots (capped at 24)"),
                ParamDef.floatParam("spreadDegrees", 60.0f, "Total Fan Width (degrees)"),
                ParamDef.floatParam("density", 2.0f, "Centre Bias (higher = denser core)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        // The override receives the damage, radius, school and particle read above, which is why
        // they are read before this check rather than later.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // Clamped to 1..24; with one shot, u is 0 and the only projectile flies straight along the
        // look direction.
        int shots = Math.min(MAX_SHOTS, Math.max(1, values.getInt("shots", 9)));
        double totalSpread = Math.toRadians(values.getFloat("spreadDegrees", 60.0f));
        // The floor of 0.1 keeps the exponent positive, so the centre shot's magnitude stays 0 and
        // the edge shots stay at 1.
        double density = Math.max(0.1, values.getFloat("density", 2.0f));

        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 worldUp = new Vec3(0, 1, 0);
        // The side axis is forward crossed with world up. Looking straight up or down makes that
        // cross product nearly zero, so world X is used instead to avoid normalising a zero
        // vector.
        Vec3 right = forward.m_82537_(worldUp).m_82556_() < 0.0001
                ? new Vec3(1, 0, 0)
                : forward.m_82537_(worldUp).m_82541_();

        // Projectiles start half a block in front of the eyes along the look direction.
        Vec3 origin = caster.m_146892_().m_82549_(forward.m_82490_(0.5));

        for (int i = 0; i < shots; i++) {
            // Spread -1..1 across the fan, then bias toward the centre by the density exponent.
            double u = shots == 1 ? 0 : (2.0 * i / (shots - 1)) - 1.0;
            double sign = Math.signum(u);
            double mag = Math.pow(Math.abs(u), density);
            // With 5 shots, density 2 and a 60-degree fan, u is -1, -0.5, 0, 0.5, 1. The
            // magnitudes become 1, 0.25, 0, 0.25, 1, giving angles of -30, -7.5, 0, 7.5 and 30
            // degrees.
            double angle = sign * mag * totalSpread / 2.0;

            // Rotates forward toward the side axis by the angle, within the plane those two axes
            // span; the result is renormalised before use.
            Vec3 direction = forward.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();

            CraftedImpactProjectile projectile = new CraftedImpactProjectile(level, caster);
            projectile.configure(values);
            // A missing model id falls back to an empty string.
            projectile.setModelId(values.getString("mainVisualModel", ""));
            projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // All shots get speed 1.4 and zero inaccuracy, so the computed fan angles are not
            // randomised.
            projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 1.4f, 0.0f);
            level.m_7967_(projectile);
        }
    }
}
