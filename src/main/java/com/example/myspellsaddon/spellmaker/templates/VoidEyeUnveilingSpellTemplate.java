/*
 * Stages a timed sequence over a point chosen up to 18 units from the caster: an eye position sits
 * eyeHeight above it, and petals open around that eye one at a time. Each petal, run by openPetal,
 * bursts particles on a ring around the eye, draws a line down to a random ground point near the
 * target and damages an area there. The petal then schedules the next one after petalDelayTicks.
 * After the last petal, one more delayed task aims a final gaze at the first living non-caster
 * entity found near the point, or at the point itself, and deals the large gaze damage. The chain
 * stops at any petal where the caster fails m_6084_.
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Eyelids open one at a time in the sky above the targeted point, each striking a damaging lash, then a final gaze. */
public class VoidEyeUnveilingSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "void_eye_unveiling"; }
    @Override public TemplateCategory category() { return TemplateCategory.MYTHIC; }
    @Override public String displayName() { return "Void Eye Unveiling"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("lidParticle", "minecraft:reverse_portal", "Eyelid Particle"),
                ParamDef.particleParam("gazeParticle", "minecraft:soul_fire_flame", "Gaze Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:eldritch", "School"),
                ParamDef.intParam("petalCount", 6, "Eyelid Petal Count"),
                ParamDef.floatParam("eyeHeight", 14f, "Eye Sky Height"),
                ParamDef.floatParam("lashRadius", 6f, "Lash Scatter Radius"),
                ParamDef.floatParam("lashDamage", 5f, "Lash Strike Damage"),
                ParamDef.intParam("petalDelayTicks", 6, "Petal Open Delay"),
                ParamDef.floatParam("gazeDamage", 30f, "Final Gaze Damage"),
                ParamDef.floatParam("collisionRadius", 1.8f, "Lash Collision Thickness"),
                ParamDef.floatParam("gazeCollisionRadius", 4.5f, "Gaze Collision Thickness")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        // Lock a target point and launch every lash/gaze from a sky eye above it.
        Vec3 c = SpellMakerUtil.getTargetedPoint(level, caster, 18f);
        // eyeHeight is added on the y axis only, so the eye sits straight above c.
        Vec3 eyePos = c.m_82520_(0, values.getFloat("eyeHeight", 14f), 0);
        ParticleOptions lid = SpellMakerUtil.resolveParticle(values.getResourceLocation("lidParticle", "minecraft:reverse_portal"));
        ParticleOptions gaze = SpellMakerUtil.resolveParticle(values.getResourceLocation("gazeParticle", "minecraft:soul_fire_flame"));

        // Petal 0 runs at once; later petals and the gaze run through the scheduler.
        openPetal(level, caster, values, c, eyePos, lid, gaze, 0);
    }

    /**
     * petal is the zero-based index; the petal count is reread on every call, so the last index is
     * petals − 1.
     */
    private void openPetal(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 c, Vec3 eyePos, ParticleOptions lid, ParticleOptions gaze, int petal) {
        if (!caster.m_6084_()) return;
        // Clamped to at least 1; with one petal, petal 0 is also the last and goes straight to the
        // gaze.
        int petals = Math.max(1, values.getInt("petalCount", 6));
        // With 6 petals the angle step is π/3, placing lids 60° apart on a ring of radius 2.5
        // around the eye.
        double a = (Math.PI * 2.0 * petal) / petals;
        double lidR = 2.5;
        // Particle burst at the opening lid; the vertical offset breaks the flower symmetry.
        Vec3 lidPos = eyePos.m_82520_(Math.cos(a) * lidR, Math.sin(petal * 1.3) * 0.8, Math.sin(a) * lidR);
        if (lid != null) level.m_8767_(lid, lidPos.f_82479_, lidPos.f_82480_, lidPos.f_82481_, 35, 0.4, 0.4, 0.4, 0.03);

        // Lash strike inside an area centered at the locked ground point, falling from the sky eye.
        double rr = Math.sqrt(level.f_46441_.m_188500_()) * values.getFloat("lashRadius", 6f);
        double ra = level.f_46441_.m_188500_() * Math.PI * 2.0;
        Vec3 lashTarget = c.m_82520_(Math.cos(ra) * rr, 0, Math.sin(ra) * rr);

        // Only the drawn line depends on the gaze particle; the lash damage below runs even when
        // that particle fails to resolve.
        if (gaze != null) BranchingParticleUtil.drawPath(level, gaze, t -> eyePos.m_165921_(lashTarget, t), 20);
        BranchingParticleUtil.damageArea(level, caster, lashTarget, values.getFloat("collisionRadius", 1.8f), values.getFloat("lashDamage", 5f), values.getString("school", "irons_spellbooks:eldritch"));

        // Instead of scheduling another petal, the last one schedules the gaze with the same
        // delay. With the default delay of 6, petals fire at 0, 6, …, 30 and the gaze at 36.
        if (petal >= petals - 1) {
            // Final gaze at the first living entity found near the point, aimed about torso height.
            DelayedTaskScheduler.schedule(() -> {
                // The search box spans 10 units either side of c horizontally, and from 4 below to
                // 6 above it; findFirst takes whatever the list gives first, not the nearest
                // entity.
                LivingEntity target = level.m_6443_(LivingEntity.class, new AABB(c.f_82479_ - 10, c.f_82480_ - 4, c.f_82481_ - 10, c.f_82479_ + 10, c.f_82480_ + 6, c.f_82481_ + 10),
                        e -> e != caster && e.m_6084_()).stream().findFirst().orElse(null);
                // Aims 1 unit above the target's m_20182_ position, or at the ground point when no
                // entity is found.
                Vec3 focus = target != null ? target.m_20182_().m_82520_(0, 1.0, 0) : c;
                if (gaze != null) {
                    level.m_8767_(gaze, eyePos.f_82479_, eyePos.f_82480_, eyePos.f_82481_, 100, 2.0, 1.0, 2.0, 0.08);
                    BranchingParticleUtil.drawPath(level, gaze, t -> eyePos.m_165921_(focus, t), 34);
                }
                // The delayed gaze does not check the caster with m_6084_ again, so it still runs
                // once scheduled.
                BranchingParticleUtil.damageArea(level, caster, focus, values.getFloat("gazeCollisionRadius", 4.5f), values.getFloat("gazeDamage", 30f), values.getString("school", "irons_spellbooks:eldritch"));
            }, Math.max(1, values.getInt("petalDelayTicks", 6)));
            return;
        }
        DelayedTaskScheduler.schedule(() -> openPetal(level, caster, values, c, eyePos, lid, gaze, petal + 1), Math.max(1, values.getInt("petalDelayTicks", 6)));
    }
}
