package com.example.myspellsaddon.spellmaker.templates;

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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A cone that extends from the caster OPPOSITE their facing direction, so only
 * targets behind the caster are hit. Every living target inside the cone takes
 * a single hit, or a damage-over-time effect when {@code damageOverTime} is set.
 */
public class BackstabConeSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "backstab_cone"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Backstab Cone"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Cone Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("range", 6.0F, "Cone Range"),
                ParamDef.floatParam("coneAngleDegrees", 60.0F, "Cone Half-Angle (degrees off rear-center)"),
                ParamDef.floatParam("damage", 14.0F, "Damage (bonus vs. front-facing Cone Blast)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // The defaults passed to the getters repeat the ones declared in params(), so a cast with
        // an unset key behaves like the listed default. Change both places together.
        float range = values.getFloat("range", 6.0F);
        float coneAngleDegrees = values.getFloat("coneAngleDegrees", 60.0F);
        float damage = values.getFloat("damage", 14.0F);
        String school = values.getString("school", "irons_spellbooks:evocation");
        boolean damageOverTime = values.getBoolean("damageOverTime", false);
        int dotDurationTicks = values.getInt("dotDurationTicks", 60);
        int dotTickInterval = values.getInt("dotTickInterval", 10);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        Vec3 origin = caster.m_146892_();
        // Flipping the look vector makes the cone open behind the caster. The vector keeps its
        // vertical part, so a caster looking down gets a cone that tilts upward behind them.
        Vec3 rear = caster.m_20154_().m_82490_(-1.0);   // back-center direction

        // A handful of radial spokes across the whole arc, drawn out to the
        // caster's rear — a "cone" shape reads clearly as a fan, not one line.
        if (particle != null) {
            // Five spokes at i/2.0 = -1, -0.5, 0, 0.5 and 1 times the half-angle. With the default
            // 60 degrees they sit at -60, -30, 0, 30 and 60 degrees, so the outer spokes mark the
            // cone's edges.
            for (int i = -2; i <= 2; i++) {
                double angleRad = Math.toRadians(coneAngleDegrees * (i / 2.0));
                // This rotates only around the vertical axis, so the spokes spread sideways and
                // never above or below the rear direction.
                Vec3 dir = rotateAroundY(rear, angleRad);
                SpellMakerUtil.spawnParticleLine(level, particle, origin, origin.m_82549_(dir.m_82490_(range)), 6);
            }
        }

        // The cube is only a cheap pre-filter. Its corners lie farther than range, so the distance
        // check below is still needed.
        AABB bounds = new AABB(origin.f_82479_ - range, origin.f_82480_ - range, origin.f_82481_ - range,
                origin.f_82479_ + range, origin.f_82480_ + range, origin.f_82481_ + range);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, bounds,
                e -> e != caster && e.m_6084_())) {
            // This measures to the center of the target's bounding box rather than its feet, so
            // tall targets are judged at mid-body.
            Vec3 toTarget = target.m_20191_().m_82399_().m_82546_(origin);
            double dist = toTarget.m_82553_();
            // Targets standing at the origin are skipped because normalising a near-zero vector
            // gives no usable direction for the angle test.
            if (dist > range || dist < 1.0E-4) continue;

            // Cone check: angle between the rear-center direction and the vector
            // to this target must be within the cone's half-angle.
            double angleBetween = Math.toDegrees(Math.acos(rear.m_82541_().m_82526_(toTarget.m_82541_())));
            // coneAngleDegrees is a half-angle, so the full cone is twice as wide. The default 60
            // covers 120 degrees behind the caster.
            if (angleBetween > coneAngleDegrees) continue;

            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school,
                    damageOverTime, dotDurationTicks, dotTickInterval);
        }
    }

    /** Rotates {@code v} around the vertical (Y) axis by {@code angleRad} radians. */
    private Vec3 rotateAroundY(Vec3 v, double angleRad) {
        double cos = Math.cos(angleRad);
        double sin = Math.sin(angleRad);
        return new Vec3(v.f_82479_ * cos + v.f_82481_ * sin, v.f_82480_, -v.f_82479_ * sin + v.f_82481_ * cos);
    }
}
