/*
 * Defines a template that drops a column of impact projectiles onto the point the caster aims at,
 * one shot at a time. cast() lets an entity or spell override take over, and otherwise resolves
 * the impact point once and clamps the count and timing. It then schedules one
 * DelayedTaskScheduler task per shot. Shot i waits i * stagger ticks, spawns baseHeight +
 * heightStep * i above the point with its own random horizontal offset, and is launched downward.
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A staggered vertical column of projectiles dropped straight down onto the aimed point. */
public class PillarDropSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper limit on shots per cast, also shown in the count parameter's label.
     */
    private static final int MAX_COUNT = 24;

    @Override public String id() { return "pillar_drop"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Pillar Drop"; }
    @Override
    public List<ParamDef> params() {
        // Only the entity-and-spell group is appended, because the count and timing settings are
        // listed here.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
                ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
                ParamDef.floatParam("damage", 6.0f, "Damage Per Shot"),
                ParamDef.floatParam("radius", 2.0f, "Explosion Radius"),
                ParamDef.floatParam("aimRange", 22.0f, "Aim Range for the Impact Column"),
                ParamDef.intParam("count", 8, "Shots in the Column (capped at " + MAX_COUNT + ")"),
                ParamDef.floatParam("baseHeight", 10.0f, "First Shot's Height Above Target"),
                ParamDef.floatParam("heightStep", 1.5f, "Extra Height Per Later Shot"),
                ParamDef.intParam("dropStaggerTicks", 4, "Ticks Between Drops"),
                ParamDef.floatParam("dropSpeed", 1.6f, "Downward Launch Speed"),
                ParamDef.floatParam("scatter", 0.4f, "Random Horizontal Spread of the Column"),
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
        // A true result means the override handled the cast and no column is scheduled.
        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, values, damage, radius, school, particle)) return;

        // Count is kept within 1 to 24; for example, 0 becomes 1 and 100 becomes 24.
        int count = Math.min(MAX_COUNT, Math.max(1, values.getInt("count", 8)));
        // The point is fixed at cast time, so every shot spawns over the same spot even if the
        // caster turns during the drops.
        Vec3 impact = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 22.0f));
        float baseHeight = values.getFloat("baseHeight", 10.0f);
        float heightStep = values.getFloat("heightStep", 1.5f);
        // At least one tick between drops. With the defaults of 4 ticks and 8 shots, the last drop
        // runs 28 ticks after the first.
        int stagger = Math.max(1, values.getInt("dropStaggerTicks", 4));
        // The launch speed passed below is never under 0.1.
        float dropSpeed = Math.max(0.1f, values.getFloat("dropSpeed", 1.6f));
        float scatter = values.getFloat("scatter", 0.4f);

        for (int i = 0; i < count; i++) {
            // idx is a final copy of i so the lambda can capture it.
            final int idx = i;
            // Shot i is delayed by i * stagger, so the first shot is scheduled with no delay.
            DelayedTaskScheduler.schedule(() -> {
                // Each drop checks the caster when it runs. Later shots are skipped once the check
                // fails, while shots already spawned stay in the world.
                if (!caster.m_6084_()) return;
                // A fresh roll r per shot and axis gives (r - 0.5) * 2 * scatter, which stays
                // within plus or minus scatter; for example, with scatter 0.4, r = 0.75 gives 0.2.
                double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0 * scatter;
                double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0 * scatter;
                // Later shots spawn progressively higher, building the pillar; all launch straight down.
                Vec3 spawn = impact.m_82520_(ox, baseHeight + heightStep * idx, oz);
                // With the defaults, shot 0 starts 10 above the point and shot 7 starts 10 + 1.5 *
                // 7 = 20.5 above it.
                CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
                pr.configure(values);
                pr.setModelId(values.getString("mainVisualModel", ""));
                pr.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
                pr.m_6686_(0.0, -1.0, 0.0, dropSpeed, 0.0f);
                // The projectile is added to the world only after it is configured, positioned and
                // launched.
                level.m_7967_(pr);
            }, i * stagger);
        }
    }
}
