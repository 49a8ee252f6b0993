/*
 * Runs a timed judgment at a point chosen by SpellMakerUtil.getTargetedPoint, with a range of 16.
 * cast spawns two soul-particle columns 3 blocks either side of that point and runs pulse 0
 * directly. weigh then chains later pulses through DelayedTaskScheduler. Each pulse draws a
 * rotating ring and damages the area. The last pulse adds a burst of particles and a larger,
 * heavier final hit. The center and the resolved particles are fixed at cast time and passed
 * along, while numeric settings are re-read from values on every pulse.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.BranchingParticleUtil;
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

public class AnubisSoulJudgmentSpellTemplate implements SpellMakerTemplate {

    @Override
    public String id() {
        return "anubis_soul_judgment";
    }

    @Override
    public TemplateCategory category() {
        return TemplateCategory.MYTHIC;
    }

    @Override
    public String displayName() {
        return "Anubis' Soul Judgment";
    }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.particleParam("soulParticle", "minecraft:soul", "Soul Particle"),
            ParamDef.particleParam("chainParticle", "minecraft:soul_fire_flame", "Judgment Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:ender", "School"),
            ParamDef.floatParam("judgmentRadius", 6f, "Judgment Radius"),
            ParamDef.intParam("weighPulses", 4, "Weighing Pulses"),
            ParamDef.intParam("pulseDelayTicks", 12, "Pulse Delay"),
            ParamDef.floatParam("pulseDamage", 4f, "Soul Pulse Damage"),
            ParamDef.floatParam("finalDamage", 22f, "Final Judgment Damage")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If the bound-spell override handles the cast, no point is chosen and no pulses run.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 16f);
        ParticleOptions soul = SpellMakerUtil.resolveParticle(values.getResourceLocation("soulParticle", "minecraft:soul"));
        ParticleOptions chain = SpellMakerUtil.resolveParticle(values.getResourceLocation("chainParticle", "minecraft:soul_fire_flame"));
        if (soul != null) {
            level.m_8767_(soul, c.f_82479_ - 3, c.f_82480_ + 2, c.f_82481_, 70, 0.4, 1.5, 0.4, 0.02);
            level.m_8767_(soul, c.f_82479_ + 3, c.f_82480_ + 2, c.f_82481_, 70, 0.4, 1.5, 0.4, 0.02);
        }
        weigh(level, caster, values, c, soul, chain, 0);
    }

    private void weigh(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions soul, ParticleOptions chain, int pulse) {
        // If the caster fails this check, every remaining pulse and the final judgment are
        // dropped.
        if (!caster.m_6084_()) return;
        float r = values.getFloat("judgmentRadius", 6f);
        String school = values.getString("school", "irons_spellbooks:ender");
        if (chain != null) {
            for (int i = 0; i < 36; i++) {
                // 36 points sit 10 degrees apart, and each pulse rotates the ring by 0.3 radians,
                // so pulse 2 starts 0.6 radians around.
                double a = i * Math.PI * 2.0 / 36.0 + pulse * 0.3;
                level.m_8767_(chain, c.f_82479_ + Math.cos(a) * r, c.f_82480_ + 1.0, c.f_82481_ + Math.sin(a) * r, 1, 0, 0, 0, 0.0);
            }
        }
        BranchingParticleUtil.damageArea(level, caster, c, r, values.getFloat("pulseDamage", 4f), school);
        int max = Math.max(1, values.getInt("weighPulses", 4));
        // With weighPulses 4, pulses 0 to 3 run and pulse 3 is final. Any value of 1 or below
        // makes pulse 0 final. The final pulse deals pulseDamage and then finalDamage over r + 2,
        // which is 8 at the defaults.
        if (pulse >= max - 1) {
            if (soul != null) level.m_8767_(soul, c.f_82479_, c.f_82480_ + 2.0, c.f_82481_, 180, 3.0, 2.0, 3.0, 0.06);
            BranchingParticleUtil.damageArea(level, caster, c, r + 2f, values.getFloat("finalDamage", 22f), school);
            return;
        }
        // The delay is clamped to at least 1 tick. At the default of 12, four pulses span 36 ticks
        // from the first to the last.
        DelayedTaskScheduler.schedule(() -> weigh(level, caster, values, c, soul, chain, pulse + 1), Math.max(1, values.getInt("pulseDelayTicks", 12)));
    }
}
