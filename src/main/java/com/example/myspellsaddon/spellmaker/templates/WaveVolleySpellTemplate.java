/*
 * Fires a row of CraftedImpactProjectile shots whose horizontal angles sweep evenly across
 * rowSpreadDegrees while their vertical angles follow a sine wave, so the row traces a wave. cast
 * first offers the cast to an entity or spell override. Otherwise it builds an aiming frame of
 * axis, right and up from the caster's look vector and launches every shot from 0.5 in front of
 * the eyes at a fixed speed. Damage and radius reach the shots only through configure(values).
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

public class WaveVolleySpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "wave_volley"; }
    @Override public String displayName() { return "Wave Volley"; }

    /**
     * Applied after the lower bound of 2, so the final count always lies between 2 and 24.
     */
    private static final int MAX_COUNT = 24; // cap on shot count

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("count", 11, "Number of Shots (capped at 24)"),
                ParamDef.floatParam("rowSpreadDegrees", 50.0f, "Horizontal Row Width (degrees)"),
                ParamDef.floatParam("waves", 1.5f, "Sine Cycles Across the Row"),
                ParamDef.floatParam("amplitudeDegrees", 15.0f, "Vertical Wave Height (degrees)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        // The shared entity-and-spell entries follow these; the defaults listed here match the
        // fallbacks in cast.
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));

        // Returns before any shot is spawned when an override handles the cast.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        int count = Math.min(MAX_COUNT, Math.max(2, values.getInt("count", 11)));
        double rowSpread = Math.toRadians(values.getFloat("rowSpreadDegrees", 50.0f));
        double waves = values.getFloat("waves", 1.5f);
        double amp = Math.toRadians(values.getFloat("amplitudeDegrees", 15.0f));

        Vec3 axis = caster.m_20154_().m_82541_();
        // right comes from axis and world up; when its m_82556_ falls below 1.0e-4, world x is
        // used instead so the frame stays defined, and up is then derived from right and axis.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0e-4) {
            right = axis.m_82537_(new Vec3(1, 0, 0));
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(axis).m_82541_();
        Vec3 start = caster.m_146892_().m_82549_(axis.m_82490_(0.5));

        for (int i = 0; i < count; i++) {
            // t runs from -1 to 1 across the row. With the defaults (11 shots, 50 degrees, 1.5
            // waves, 15 degrees), the first shot has yaw -25 and pitch sin(-1.5π)·15 = +15
            // degrees, the middle one (i 5) has both at 0, and the last has yaw +25 and pitch -15.
            double t = count == 1 ? 0 : (2.0 * i / (count - 1)) - 1.0;
            double yaw = t * rowSpread / 2.0;
            double pitch = Math.sin(t * Math.PI * waves) * amp;
            // Combines the three frame vectors by the yaw and pitch terms, then normalizes, since
            // the weighted sum is not unit length in general.
            Vec3 dir = axis.m_82490_(Math.cos(yaw) * Math.cos(pitch))
                    .m_82549_(right.m_82490_(Math.sin(yaw)))
                    .m_82549_(up.m_82490_(Math.sin(pitch))).m_82541_();
            CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
            pr.configure(values);
            pr.setModelId(values.getString("mainVisualModel", ""));
            pr.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // Speed is fixed at 1.4 with 0f as the last argument, and no parameter changes it.
            pr.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0f);
            level.m_7967_(pr);
        }
    }
}
