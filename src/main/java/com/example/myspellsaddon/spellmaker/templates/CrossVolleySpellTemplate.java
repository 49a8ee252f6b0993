/*
 * Fires a ring of projectiles, plus an optional centre shot, all flying parallel along the
 * caster's aim. cast first lets an entity or spell override take over. Otherwise it builds a
 * right/up basis around the aim and places each shot on a circle of radius armOffset in that
 * plane, half a block ahead of the eyes. fire creates, configures and launches each projectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Cross Volley — a plus/star formation of projectiles fired from in front of
 * the caster's eyes. There's an optional centre shot plus N arms in the plane
 * perpendicular to the caster's aim, like spokes off a wheel. Every shot is a
 * {@link CraftedImpactProjectile} flying along the caster's facing direction.
 */
public class CrossVolleySpellTemplate implements SpellMakerTemplate {


    /**
     * Upper bound for arms, so a request of 20 still yields 12 shots in the ring.
     */
    private static final int MAX_ARMS = 12;

    @Override public String id() { return "cross_volley"; }
    @Override public String displayName() { return "Cross Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),

                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 7.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),

                ParamDef.intParam("arms", 4, "Cross Arms (capped at " + MAX_ARMS + ")"),
                ParamDef.floatParam("armOffset", 1.0f, "Distance of Each Arm From Centre"),

                ParamDef.boolParam("includeCentre", true, "Also Fire One Down the Centre"),
                ParamDef.boolParam("diagonal", false, "Rotate the Cross 45 Degrees (x Instead of +)"),

                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The entity-and-spell option set is appended here, matching the tryEntityOrSpellOverride
        // call in cast.
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 7.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // damage, radius, school and particle are read before this check because the override call
        // receives them.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // arms is clamped to 2..12, so 1 becomes 2.
        int arms = Math.min(MAX_ARMS, Math.max(2, values.getInt("arms", 4)));
        float armOffset = values.getFloat("armOffset", 1.0f);
        boolean includeCentre = values.getBoolean("includeCentre", true);
        double rot = values.getBoolean("diagonal", false) ? Math.PI / 4 : 0.0;

        Vec3 axis = caster.m_20154_().m_82541_();
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        // When the aim is almost vertical the cross product with world up nearly vanishes, so
        // world X is used instead.
        if (right.m_82556_() < 1e-4) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();

        Vec3 centre = caster.m_146892_().m_82549_(axis.m_82490_(0.5));

        if (includeCentre) fire(level, caster, values, centre, axis);

        for (int i = 0; i < arms; i++) {
            // Angles are evenly spaced. With 4 arms and no diagonal they are 0, 90, 180 and 270
            // degrees, placing shots right, up, left and down of centre as a plus. Diagonal adds
            // 45 degrees.
            double a = rot + i * Math.PI * 2 / arms;
            // With armOffset 1.0 at 90 degrees, cos gives 0 and sin gives 1, so the shot spawns
            // one block along up from centre.
            Vec3 spawn = centre.m_82549_(right.m_82490_(Math.cos(a) * armOffset))
                    .m_82549_(up.m_82490_(Math.sin(a) * armOffset));
            fire(level, caster, values, spawn, axis);
        }
    }

    private void fire(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 spawn, Vec3 dir) {
        CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
        pr.configure(values);
        // Without a mainVisualModel value, the empty string is passed as the model id.
        pr.setModelId(values.getString("mainVisualModel", ""));
        pr.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // Every shot is launched along the same direction with the same 1.4f and 0.0f arguments,
        // so shots differ only in spawn point.
        pr.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0.0f);
        level.m_7967_(pr);
    }
}
