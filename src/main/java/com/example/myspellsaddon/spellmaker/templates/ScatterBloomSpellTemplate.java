/*
 * Launches a ring of impact projectiles upward from the caster in a fountain pattern. The cast
 * reads damage, radius, school and particle first because `tryEntityOrSpellOverride` needs them.
 * If that override takes the cast, nothing else happens. Otherwise each shot receives its own
 * direction, built from an evenly spaced azimuth and a random tilt from vertical. Every shot is
 * configured from the same parameter values and fired with the same power from one origin point.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Unique: a fountain of projectiles launched upward from the caster, spread
 * evenly (with jitter) around the vertical and tilted within a cone from it.
 */
public class ScatterBloomSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on the number of shots fired in a single cast.
     */
    private static final int MAX_COUNT = 32;

    @Override public String id() { return "scatter_bloom"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Scatter Bloom"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2f, "Explosion Radius"),
                ParamDef.intParam("count", 12, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.floatParam("launchConeDegrees", 25f, "Fountain Cone Half-Angle From Vertical"),
                ParamDef.floatParam("power", 1.3f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.entityAndSpellParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        // These values are read before the override check because the entity-or-spell override
        // receives them directly.
        float damage = v.getFloat("damage", 5f);
        float radius = v.getFloat("radius", 2f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                v.getResourceLocation("particle", "minecraft:crit"));

        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, radius, school, particle)) return;

        // Clamped to the range 2 to MAX_COUNT, so a count of 1 still fires two shots and a count
        // of 50 fires 32.
        int count = Math.min(MAX_COUNT, Math.max(2, v.getInt("count", 12)));
        double coneRad = Math.toRadians(v.getFloat("launchConeDegrees", 25f)); // as inclination from straight up
        // The floor of 0.1 keeps zero or negative power values from launching shots that barely
        // move.
        float power = Math.max(0.1f, v.getFloat("power", 1.3f));
        // Shots start above the caster's position, at 0.6 times the caster's `m_20206_()`.
        Vec3 origin = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.6, 0);

        for (int i = 0; i < count; i++) {
            // Shots are spaced evenly around the circle, each with up to 0.4 rad of random jitter
            // added. With 12 shots the spacing is about 0.52 rad, so the jitter shifts a shot but
            // does not let it pass its neighbour.
            double azimuth = (i * Math.PI * 2.0 / count) + level.f_46441_.m_188500_() * 0.4;
            // The tilt varies between 0.4 and 1.0 of the cone angle; with the default 25° each
            // shot leans between 10° and 25° away from straight up.
            double inclination = coneRad * (0.4 + level.f_46441_.m_188500_() * 0.6);
            // These are spherical coordinates with y as the pole. The horizontal part has length
            // sin(inclination) and y is cos(inclination), so the vector is already unit length
            // before normalising.
            Vec3 dir = new Vec3(
                    Math.cos(azimuth) * Math.sin(inclination),
                    Math.cos(inclination),
                    Math.sin(azimuth) * Math.sin(inclination)
            ).m_82541_();

            CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
            // Each projectile is configured from the full parameter set, so every shot in the
            // fountain behaves the same way on impact.
            proj.configure(v);
            proj.setModelId(v.getString("mainVisualModel", ""));
            proj.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // Every shot uses the same launch power, so any difference in trajectory comes only
            // from its direction.
            proj.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0f);
            level.m_7967_(proj);
        }
    }
}
