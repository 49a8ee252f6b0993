/*
 * Fires a burst of CraftedImpactProjectile instances from a point above the caster, all configured
 * from the same ParamValues. The shots are spaced evenly on a flat ring or spread over a sphere.
 * cast first offers the shot to the entity-or-spell override with the resolved damage, radius,
 * school and particle. Only if that returns false does it spawn the projectiles in one loop.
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
 * Instant-cast: launch a radial ring (or full sphere) of small crafted projectiles.
 * {@code count} is hard-capped at {@link #MAX_COUNT}.
 */
public class NovaBurstSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound applied to count in cast.
     */
    private static final int MAX_COUNT = 48;

    @Override public String id() { return "nova_burst"; }
    @Override public TemplateCategory category() { return TemplateCategory.INSTANT_CAST; }
    @Override public String displayName() { return "Nova Burst"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 5.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 1.8f, "Explosion Radius"),
                ParamDef.intParam("count", 16, "Number of Shots (capped at 48)"),
                ParamDef.boolParam("sphere", false, "Full Sphere Instead of a Flat Ring"),
                ParamDef.floatParam("power", 1.2f, "Launch Power"),
                ParamDef.floatParam("heightOffset", 1.0f, "Burst Height Above Caster Feet"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // These are resolved before the override check because the override receives them as
        // arguments.
        float damage = values.getFloat("damage", 5.0f);
        float radius = values.getFloat("radius", 1.8f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // The lower bound of 2 matters for the sphere formula, which divides by count − 1. A count
        // of 1 would divide by zero.
        int count = Math.min(MAX_COUNT, Math.max(2, values.getInt("count", 16)));
        boolean sphere = values.getBoolean("sphere", false);
        // Power is floored at 0.1, so a zero or negative setting still launches.
        float power = Math.max(0.1f, values.getFloat("power", 1.2f));
        Vec3 origin = caster.m_20182_().m_82520_(0, values.getFloat("heightOffset", 1.0f), 0);

        for (int i = 0; i < count; i++) {
            Vec3 dir;
            if (sphere) {
                // Fibonacci sphere distribution for even coverage.
                double y = 1.0 - (2.0 * i) / (count - 1.0);
                // For count 16, y steps from 1 at i = 0 down to −1 at i = 15 in steps of 2/15, and
                // r is the matching ring radius at that height.
                double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
                // π(3 − √5) ≈ 2.39996 rad (about 137.5°), so each point turns by this angle from
                // the previous one and avoids lining up in columns.
                double theta = i * Math.PI * (3.0 - Math.sqrt(5.0));
                dir = new Vec3(Math.cos(theta) * r, y, Math.sin(theta) * r).m_82541_();
            } else {
                // The ring splits the full circle evenly, so 16 shots are 22.5° apart.
                double a = (i * Math.PI * 2.0) / count;
                dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
            // Each shot is a new projectile configured from the same values.
            CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
            pr.configure(values);
            pr.setModelId(values.getString("mainVisualModel", ""));
            // Spawn slightly outward from the burst origin.
            pr.m_6034_(origin.f_82479_ + dir.f_82479_ * 0.6, origin.f_82480_ + dir.f_82480_ * 0.6, origin.f_82481_ + dir.f_82481_ * 0.6);
            // Every shot receives the floored power and a final argument of 0.0f.
            pr.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, power, 0.0f);
            // Each projectile is added to the level inside the loop, so all count shots appear in
            // the same call.
            level.m_7967_(pr);
        }
    }
}
