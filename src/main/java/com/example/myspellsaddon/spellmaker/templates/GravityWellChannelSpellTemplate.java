/*
 * Channels a pull toward the caster for a bounded number of ticks. cast clamps channelTicks and
 * starts wellTick at age 0. Each wellTick centres on caster.m_20182_() at that moment, so the well
 * follows the caster. It emits particles, gathers living entities within pullRadius and pushes
 * each one toward the centre. On pulse ticks it damages that same gathered list, then schedules
 * itself one tick later. The chain ends when caster.m_6084_() is false or age reaches
 * channelTicks.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

/** Channel a gravity disturbance that pulls nearby entities in and periodically damages everything caught in it. */
public class GravityWellChannelSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on channel length, whatever channelTicks is set to.
     */
    private static final int MAX_CHANNEL_TICKS = 200;

    @Override public String id() { return "gravity_well_channel"; }
    @Override public TemplateCategory category() { return TemplateCategory.CHANNELING; }
    @Override public String displayName() { return "Gravity Well Channel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("pullParticle", "minecraft:portal", "Pull Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
                ParamDef.intParam("channelTicks", 100, "Total Channel Duration (ticks, capped at 200)"),
                ParamDef.floatParam("pullRadius", 8f, "Pull Radius Around the Caster"),
                ParamDef.floatParam("pullStrength", 0.12f, "Pull Strength Per Tick"),
                ParamDef.intParam("tickInterval", 10, "Ticks Between Each Damage Pulse"),
                ParamDef.floatParam("damagePerPulse", 1.5f, "Damage Per Pulse to Everything Caught"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Clamped to 1..200: 0 becomes 1 and 500 becomes 200.
        int channelTicks = Math.min(MAX_CHANNEL_TICKS, Math.max(1, values.getInt("channelTicks", 100)));
        wellTick(level, caster, values, 0, channelTicks);
    }

    private void wellTick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int channelTicks) {
        // Stopping here ends the channel, because the next wellTick is only scheduled further
        // down.
        if (!caster.m_6084_() || age >= channelTicks) return;

        Vec3 center = caster.m_20182_();
        float pullRadius = values.getFloat("pullRadius", 8f);
        float pullStrength = values.getFloat("pullStrength", 0.12f);
        ParticleOptions pullParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("pullParticle", "minecraft:portal"));

        if (pullParticle != null) {
            // Particle spread grows with the radius; the default 8 gives a horizontal spread of
            // 2.4.
            level.m_8767_(pullParticle, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 4,
                    pullRadius * 0.3, 0.3, pullRadius * 0.3, 0.01);
        }

        List<LivingEntity> caught = SpellMakerUtil.gatherInRadius(level, center, pullRadius, caster);
        for (LivingEntity target : caught) {
            Vec3 toward = center.m_82546_(target.m_20182_());
            // Skips targets sitting almost exactly on the centre, where the direction toward it
            // has nearly zero length.
            if (toward.m_82556_() > 0.0001) {
                // The pull has a fixed size of pullStrength per tick, however far the target is
                // inside the radius.
                Vec3 pull = toward.m_82541_().m_82490_(pullStrength);
                target.m_20256_(target.m_20184_().m_82520_(pull.f_82479_, pull.f_82480_, pull.f_82481_));
                target.f_19864_ = true;
            }
        }

        int tickInterval = Math.max(1, values.getInt("tickInterval", 10));
        // Age 0 qualifies, so the first pulse is immediate. With 100 ticks and interval 10, pulses
        // land at ages 0 to 90, which is 10 pulses.
        if (age % tickInterval == 0) {
            String school = values.getString("school", "irons_spellbooks:ender");
            float damage = values.getFloat("damagePerPulse", 1.5f);
            for (LivingEntity target : caught) {
                // Damage reuses the list gathered before the pull, so only entities inside the
                // radius at the start of this tick are hit.
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
            }
        }

        // Each call queues exactly one successor, so only one chain runs per cast.
        DelayedTaskScheduler.schedule(() -> wellTick(level, caster, values, age + 1, channelTicks), 1);
    }
}
