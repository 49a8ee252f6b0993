/*
 * Picks the nearest living entity within grabRange of the caster, renames it to the flip name and
 * pushes it up (and the caster too when liftCaster is on), then schedules slam after hangTicks.
 * slam restores the saved name, drives the target downward and deals slamDamage to it. It then
 * deals impactDamage to every other entity gathered within impactRadius of where the target is.
 * The target, caster, values and saved name are captured in the scheduled lambda, and that is the
 * only state carried from the lift to the slam.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Grabs the nearest living entity, flips it (the "Dinnerbone" upside-down
 * name trick) and launches it up, then slams it back down. The caster is
 * lifted with it when {@code liftCaster} is on.
 */
public class SuplexSlamSpellTemplate implements SpellMakerTemplate {

    /** Custom name that makes the game render the entity upside down. */
    private static final String FLIP_NAME = "Dinnerbone";

    @Override public String id() { return "suplex_slam"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName() { return "Suplex Slam"; }

    @Override
    public List<ParamDef> params() {
        // Wrapped in an ArrayList because List.of is immutable and the shared spell-only params
        // are appended next.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("liftParticle", "minecraft:crit", "Lift Particle"),
                ParamDef.particleParam("slamParticle", "minecraft:explosion", "Slam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("grabRange", 4.0f, "Grab Range"),
                ParamDef.floatParam("liftHeight", 4.0f, "How High the Grab Lifts Both"),
                ParamDef.intParam("hangTicks", 12, "Airborne Hang Time Before the Slam"),
                ParamDef.floatParam("slamDownForce", 2.2f, "Downward Velocity on the Slam"),
                ParamDef.floatParam("slamDamage", 16.0f, "Direct Slam Damage"),
                ParamDef.floatParam("impactRadius", 3.5f, "Shockwave Radius"),
                ParamDef.floatParam("impactDamage", 8.0f, "Shockwave Damage"),
                ParamDef.boolParam("liftCaster", true, "Lift the Caster Too (false = only the target flies)"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // When a bound spell override reports that it handled the cast, this template's own lift
        // and slam do not run at all.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        LivingEntity target = SpellMakerUtil.findNearestLiving(level, caster.m_20182_(),
                values.getFloat("grabRange", 4.0f), caster);
        // With no living entity in range nothing happens: no rename, no lift and no scheduled
        // slam.
        if (target == null) return;

        float liftHeight = values.getFloat("liftHeight", 4.0f);
        boolean liftCaster = values.getBoolean("liftCaster", true);
        ParticleOptions liftParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("liftParticle", "minecraft:crit"));

        // Flip the target (Dinnerbone) and launch it upward.
        Component originalName = target.m_7770_();
        target.m_6593_(Component.m_237113_(FLIP_NAME));
        target.m_20340_(false);
        // The upward push scales with liftHeight: the default 4.0 gives 4.0 * 0.22 = 0.88, and the
        // other two components are set to 0.
        target.m_20334_(0, liftHeight * 0.22, 0);
        target.f_19864_ = true;
        target.f_19789_ = 0;
        if (liftCaster) {
            // The caster keeps its current horizontal motion and only the vertical part is
            // replaced, with the same 0.22 scale as the target.
            caster.m_20334_(caster.m_20184_().f_82479_, liftHeight * 0.22, caster.m_20184_().f_82481_);
            caster.f_19864_ = true;
            caster.f_19789_ = 0;
        }
        if (liftParticle != null) {
            level.m_8767_(liftParticle, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    12, 0.3, 0.5, 0.3, 0.05);
        }

        // Clamped to at least 1, so a zero or negative hangTicks still delays the slam by one
        // tick.
        int hang = Math.max(1, values.getInt("hangTicks", 12));
        DelayedTaskScheduler.schedule(() -> slam(level, caster, values, target, originalName), hang);
    }

    private void slam(ServerLevel level, LivingEntity caster, ParamValues values,
                      LivingEntity target, Component originalName) {
        // Restore the name, then crash them back down.
        target.m_6593_(originalName);
        // The name is restored before this check, so a target that died mid-air still gets its
        // original name back; only after that does a dead target end the slam.
        if (!target.m_6084_()) return;

        float down = values.getFloat("slamDownForce", 2.2f);
        float slamDamage = values.getFloat("slamDamage", 16.0f);
        float impactRadius = values.getFloat("impactRadius", 3.5f);
        float impactDamage = values.getFloat("impactDamage", 8.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        ParticleOptions slamParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("slamParticle", "minecraft:explosion"));

        // Horizontal motion is cut to 20% and the vertical part is set to -slamDownForce (the
        // default 2.2 gives -2.2), whatever height was reached.
        target.m_20334_(target.m_20184_().f_82479_ * 0.2, -down, target.m_20184_().f_82481_ * 0.2);
        target.f_19864_ = true;
        SpellMakerUtil.applyDamage(level, caster, caster, target, slamDamage, school, values);

        // The shockwave centre is read in the same call that sets the slam motion, right after the
        // direct damage.
        Vec3 at = target.m_20182_();
        if (slamParticle != null) {
            // The particle spread widens with the shockwave: impactRadius 3.5 gives 3.5 * 0.3 =
            // 1.05 on each horizontal axis.
            level.m_8767_(slamParticle, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 14, impactRadius * 0.3, 0.2, impactRadius * 0.3, 0.06);
        }
        for (LivingEntity t : SpellMakerUtil.gatherInRadius(level, at, impactRadius, caster)) {
            // The target already took slamDamage above, so it is skipped here to avoid a second
            // hit from the shockwave.
            if (t == target) continue;
            SpellMakerUtil.applyDamage(level, caster, caster, t, impactDamage, school, values);
        }
    }
}
