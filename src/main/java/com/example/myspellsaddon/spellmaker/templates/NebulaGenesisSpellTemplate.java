/*
 * Runs a three-stage area attack centred on the point returned by getTargetedPoint with 20.0f.
 * cast spawns a nebula particle cloud and schedules condense. condense scatters between 1 and 32
 * knots around the centre, damages around each at once, and schedules implode with that same knot
 * list. implode damages around every knot again with a wider radius, then ends with a shockwave at
 * the centre. Each delayed stage returns early when m_6084_ on the caster is false, which also
 * cancels any stage after it.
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

public class NebulaGenesisSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "nebula_genesis"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Nebula Genesis"; }

    @Override
    public List<ParamDef> params() {
        // The damage and radius entries here are read separately by condense and implode, each
        // with the same default.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("nebulaParticle", "minecraft:dragon_breath", "Nebula Particle"),
                ParamDef.particleParam("starParticle", "minecraft:end_rod", "Star Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("nebulaRadius", 9f, "Nebula Radius"),
                ParamDef.intParam("starCount", 9, "Stellar Knots"),
                ParamDef.intParam("condenseDelayTicks", 25, "Condense Delay"),
                ParamDef.intParam("implodeDelayTicks", 25, "Implosion Delay"),
                ParamDef.floatParam("starDamage", 5f, "Star Damage"),
                ParamDef.floatParam("implosionDamage", 12f, "Implosion Damage"),
                ParamDef.floatParam("genesisDamage", 24f, "Genesis Shockwave"),
                ParamDef.floatParam("starCollisionRadius", 1.5f, "Star Collision Thickness"),
                ParamDef.floatParam("implosionCollisionRadius", 2.2f, "Implosion Collision Thickness")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }
    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // A true result from the bound-spell override ends the cast before any stage runs.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 20.0f);
        ParticleOptions nebula = SpellMakerUtil.resolveParticle(values.getResourceLocation("nebulaParticle", "minecraft:dragon_breath"));
        ParticleOptions star = SpellMakerUtil.resolveParticle(values.getResourceLocation("starParticle", "minecraft:end_rod"));
        if (nebula != null) {
            // The two horizontal spread arguments are 0.6 × nebulaRadius, so the default 9 gives
            // 5.4.
            level.m_8767_(nebula, c.f_82479_, c.f_82480_ + 2, c.f_82481_, 300, values.getFloat("nebulaRadius", 9f) * 0.6, 2, values.getFloat("nebulaRadius", 9f) * 0.6, 0.03);
        }
        // The delay is floored at 1 tick, so condense never runs during cast itself.
        DelayedTaskScheduler.schedule(() -> condense(level, caster, values, c, nebula, star), Math.max(1, values.getInt("condenseDelayTicks", 25)));
    }
    private void condense(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, ParticleOptions nebula, ParticleOptions star) {
        if (!caster.m_6084_()) return;
        List<Vec3> knots = new ArrayList<>();
        // The knot count is clamped to 1–32, so 0 still makes one knot and 100 makes 32.
        int count = Math.max(1, Math.min(32, values.getInt("starCount", 9)));
        double r = values.getFloat("nebulaRadius", 9f);
        for (int i = 0; i < count; i++) {
            double a = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // The square root spreads knots evenly over the disc's area instead of bunching them
            // near the centre. A random value of 0.25 gives d = 0.5 × 9 = 4.5.
            double d = Math.sqrt(level.f_46441_.m_188500_()) * r;
            // Each knot sits between 1 and 4 above the centre.
            Vec3 p = c.m_82520_(Math.cos(a) * d, 1 + level.f_46441_.m_188500_() * 3, Math.sin(a) * d);
            knots.add(p);
            if (star != null) level.m_8767_(star, p.f_82479_, p.f_82480_, p.f_82481_, 40, 0.25, 0.25, 0.25, 0.02);
            // Each knot deals starDamage at once. A mob inside several knot radii is hit once per
            // knot.
            BranchingParticleUtil.damageArea(level, caster, p, values.getFloat("starCollisionRadius", 1.5f), values.getFloat("starDamage", 5f), values.getString("school", "irons_spellbooks:evocation"));
        }
        // The same knots list is handed to implode, so the second hits land exactly where the
        // first did.
        DelayedTaskScheduler.schedule(() -> implode(level, caster, values, c, knots, star), Math.max(1, values.getInt("implodeDelayTicks", 25)));
    }
    private void implode(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, List<Vec3> knots, ParticleOptions star) {
        if (!caster.m_6084_()) return;
        for (Vec3 p : knots) {
            if (star != null) level.m_8767_(star, p.f_82479_, p.f_82480_, p.f_82481_, 55, 0.4, 0.4, 0.4, 0.04);
            // The knots are hit again with implosionCollisionRadius (2.2 by default), which is
            // wider than the 1.5 used in condense.
            BranchingParticleUtil.damageArea(level, caster, p, values.getFloat("implosionCollisionRadius", 2.2f), values.getFloat("implosionDamage", 12f), values.getString("school", "irons_spellbooks:evocation"));
        }
        if (star != null) level.m_8767_(star, c.f_82479_, c.f_82480_ + 1, c.f_82481_, 250, 5.0, 1.0, 5.0, 0.1);
        // The final shockwave radius is fixed at 8.0 and does not follow nebulaRadius.
        BranchingParticleUtil.damageArea(level, caster, c, 8.0, values.getFloat("genesisDamage", 24f), values.getString("school", "irons_spellbooks:evocation"));
    }
}
