/*
 * cast first gives a bound entity or spell the chance to take over. Otherwise it clamps the inputs
 * and spawns count projectiles spaced evenly on a horizontal circle, heightOffset above the
 * caster's position. Each projectile is configured from the same values and launched along its own
 * blended direction with the same power.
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
 * <b>Orbit Ring Shot</b> (UNIQUE) — spawns a ring of projectiles around the caster and fires them
 * all at once: each shot's launch heading blends between pure tangential motion (spinning the ring)
 * and pure radial motion (blooming outward), controlled by the {@code outwardBias} parameter, with
 * clockwise/counterclockwise spin. A bound entity or spell replaces the ring via
 * {@link SpellMakerUtil#tryEntityOrSpellOverride}.
 */
public class OrbitRingShotSpellTemplate implements SpellMakerTemplate {
    /**
     * Upper limit on shots per cast, also shown in the count parameter's label.
     */
    private static final int MAX_COUNT = 24;

    @Override
    public String id() {
        return "orbit_ring_shot";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.UNIQUE;
    }

    @Override
    public String displayName() {
        return "Orbit Ring Shot";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.8f, "Explosion Radius"),
                ParamDef.intParam("count", 10, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.floatParam("ringRadius", 1.5f, "Spawn Ring Radius"),
                ParamDef.floatParam("heightOffset", 1.0f, "Ring Height Above Caster Feet"),
                ParamDef.floatParam("outwardBias", 0.4f, "Radial-Out Mix (0 = pure spin, 1 = pure out)"),
                ParamDef.boolParam("clockwise", true, "Spin Direction"),
                ParamDef.floatParam("power", 1.3f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Damage, radius, school and particle are read before the override check because the
        // override receives them.
        float damage = values.getFloat("damage", 5.0f);
        float radius = values.getFloat("radius", 1.8f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // Clamped to the range 2 to 24. For example, a count of 1 gives 2 shots and 40 gives 24.
        int count = Math.min(MAX_COUNT, Math.max(2, values.getInt("count", 10)));
        float ringRadius = values.getFloat("ringRadius", 1.5f);
        // An outwardBias outside 0 to 1 is clamped, so neither blend weight below is ever
        // negative.
        double outwardBias = Math.max(0.0D, Math.min(1.0D, values.getFloat("outwardBias", 0.4f)));
        // spin flips the sign of the tangent, which reverses the direction the ring turns.
        double spin = values.getBoolean("clockwise", true) ? 1.0D : -1.0D;
        float power = Math.max(0.1f, values.getFloat("power", 1.3f));
        Vec3 centre = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 1.0f), 0);

        for (int i = 0; i < count; i++) {
            // With 10 shots the angles step by 36 degrees, starting on the +X axis.
            double ang = Math.PI * 2 * i / count;
            Vec3 radialDir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // The tangent is perpendicular to the radial direction in the horizontal plane, so
            // every launch direction has zero vertical part.
            Vec3 tangentDir = new Vec3(-Math.sin(ang) * spin, 0, Math.cos(ang) * spin);
            // With the default bias of 0.4, the weights are 0.6 tangent and 0.4 radial, which
            // points about 34 degrees outward from the tangent.
            Vec3 launchDir = tangentDir.m_82490_(1.0D - outwardBias)
                    .m_82549_(radialDir.m_82490_(outwardBias))
                    .m_82541_();
            // Shots spawn ringRadius away from the centre along their own radial direction, not at
            // the centre.
            Vec3 spawnPos = centre.m_82549_(radialDir.m_82490_(ringRadius));

            CraftedImpactProjectile shot = new CraftedImpactProjectile(level, caster);
            shot.configure(values);
            shot.setModelId(values.getString("mainVisualModel", ""));
            shot.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
            shot.m_6686_(launchDir.f_82479_, launchDir.f_82480_, launchDir.f_82481_, power, 0);
            level.m_7967_(shot);
        }
    }
}
