/*
 * Launches a ring of projectiles that all aim at one point ahead of the caster. After the override
 * check, cast builds a right/up basis around caster.m_20154_(). It places the ring centre
 * ringDistance ahead of caster.m_146892_() and the aim point convergeDistance beyond that on the
 * same axis. Each of count evenly spaced spawn points gets a CraftedImpactProjectile, which is
 * configured from values, launched toward the aim point and added to the level.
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

/**
 * Fires a ring of shots around the caster's forward axis, each aimed at
 * a single focal point ahead of the caster.
 */
public class HaloConvergeSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound on how many projectiles one cast can spawn.
     */
    private static final int MAX_COUNT = 24;

    @Override public String id() { return "halo_converge"; }
    @Override public String displayName() { return "Halo Converge"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2f, "Explosion Radius"),
                ParamDef.intParam("count", 8, "Shots Around the Ring (capped at 24)"),
                ParamDef.floatParam("ringRadius", 2.5f, "Spawn Ring Radius"),
                ParamDef.floatParam("ringDistance", 1.5f, "Ring Distance in Front of Caster"),
                ParamDef.floatParam("convergeDistance", 12f, "Distance Ahead Where Shots Cross"),
                ParamDef.floatParam("power", 1.4f, "Launch Power"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // These are read before the override check because tryEntityOrSpellOverride takes them as
        // arguments.
        float damage = values.getFloat("damage", 6f);
        float radius = values.getFloat("radius", 2f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("particle", "minecraft:crit"));

        // When the override takes the cast, no ring projectiles are spawned.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // Clamped to 2..24: 1 becomes 2, 40 becomes 24, and the default stays 8.
        int count = Math.min(MAX_COUNT, Math.max(2, values.getInt("count", 8)));
        float ringRadius = values.getFloat("ringRadius", 2.5f);
        float ringDistance = values.getFloat("ringDistance", 1.5f);
        float convergeDistance = values.getFloat("convergeDistance", 12f);
        // Launch power never drops below 0.1, so zero or negative input still moves the shots.
        float power = Math.max(0.1f, values.getFloat("power", 1.4f));

        // Build a basis perpendicular to the caster's forward.
        Vec3 axis = caster.m_20154_().m_82541_();
        // Uses world up first.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        // When the axis lies almost along (0,1,0), the first product's m_82556_() falls below
        // 1e-4, so the x axis is used instead.
        if (right.m_82556_() < 1e-4) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();

        Vec3 eye = caster.m_146892_();
        Vec3 ringCentre = eye.m_82549_(axis.m_82490_(ringDistance));
        // With defaults the aim point sits 1.5 + 12 = 13.5 along the axis from the eye.
        Vec3 convergePoint = eye.m_82549_(axis.m_82490_(ringDistance + convergeDistance));

        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced, so 8 shots sit 45 degrees apart, starting on the right
            // vector at i = 0.
            double a = i * Math.PI * 2.0 / count;
            Vec3 spawn = ringCentre
                    .m_82549_(right.m_82490_(Math.cos(a) * ringRadius))
                    .m_82549_(up.m_82490_(Math.sin(a) * ringRadius));
            // Each shot's direction points from its own spawn point to the shared aim point, so
            // the shots close in toward the axis.
            Vec3 launch = convergePoint.m_82546_(spawn).m_82541_();

            CraftedImpactProjectile proj = new CraftedImpactProjectile(level, caster);
            // Each projectile is configured from the same values.
            proj.configure(values);
            proj.setModelId(values.getString("mainVisualModel", ""));
            proj.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
            // Launched along that direction with the clamped power.
            proj.m_6686_(launch.f_82479_, launch.f_82480_, launch.f_82481_, power, 0f);
            // The projectile acts only once it is added to the level.
            level.m_7967_(proj);
        }
    }
}
