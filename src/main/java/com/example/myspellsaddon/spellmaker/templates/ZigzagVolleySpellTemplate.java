/*
 * Fires a staggered volley of projectiles that alternate to the left and right of the caster's aim
 * line. cast reads damage, radius, school and particle before anything else because the
 * entity-or-spell override consumes them. If no override is taken, it schedules one task per shot,
 * spaced stagger ticks apart. Each task rebuilds the aim from the caster when it runs, so turning
 * between shots steers the later ones. Each task then creates, configures, places and adds one
 * CraftedImpactProjectile.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ZigzagVolleySpellTemplate implements SpellMakerTemplate {
    /**
     * The upper bound on shots, which is also shown in the count parameter's label.
     */
    private static final int MAX_COUNT = 24;
    @Override public String id() { return "zigzag_volley"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Zigzag Volley"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.intParam("count", 10, "Number of Shots (capped at " + MAX_COUNT + ")"),
                ParamDef.intParam("staggerTicks", 2, "Ticks Between Shots"),
                ParamDef.floatParam("swingDegrees", 18.0f, "Left/Right Swing Off the Aim Line"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        float damage = values.getFloat("damage", 6.0f);
        float radius = values.getFloat("radius", 2.0f);
        String school = values.getString("school", "irons_spellbooks:fire");
        var particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:crit"));
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // The count is clamped to 1..MAX_COUNT, and stagger is floored at 1 so that shots never
        // share a tick.
        int count = Math.min(MAX_COUNT, Math.max(1, values.getInt("count", 10)));
        int stagger = Math.max(1, values.getInt("staggerTicks", 2));
        double swing = Math.toRadians(values.getFloat("swingDegrees", 18.0f));

        for (int i = 0; i < count; i++) {
            // Even indices swing to -swing and odd ones to +swing, so at 18° the shots go −18°,
            // +18°, −18°, and so on.
            double angle = (i % 2 == 0 ? -1 : 1) * swing;
            // Shot i fires after i × stagger ticks; with 10 shots and 2 ticks, the first fires at
            // 0 and the last at 18.
            DelayedTaskScheduler.schedule(() -> {
                // This check is per task, so a shot is skipped whenever caster.m_6084_() is false
                // at its own fire time.
                if (!caster.m_6084_()) return;
                Vec3 look = caster.m_20154_().m_82541_();
                Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
                // Falls back to the (1, 0, 0) axis when the value built from (0, 1, 0) has
                // m_82556_() under 1.0E-4, the case where look lines up with that axis.
                if (right.m_82556_() < 1.0E-4) right = look.m_82537_(new Vec3(1, 0, 0));
                right = right.m_82541_();
                // Look is weighted by cos(angle) and right by sin(angle); at 18° these weights are
                // about 0.951 and 0.309.
                Vec3 dir = look.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle))).m_82541_();
                // The spawn point is offset 0.5 along look from caster.m_146892_().
                Vec3 start = caster.m_146892_().m_82549_(look.m_82490_(0.5));
                CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
                pr.configure(values);
                // An empty string is passed when mainVisualModel is absent.
                pr.setModelId(values.getString("mainVisualModel", ""));
                pr.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
                pr.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 1.4f, 0.0f);
                level.m_7967_(pr);
            }, i * stagger);
        }
    }
}
