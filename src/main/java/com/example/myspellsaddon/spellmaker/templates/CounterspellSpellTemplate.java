/*
 * Runs a short interception window by rescheduling a scan once per tick: cast clamps the window
 * length and calls tick at age 0. Each tick searches a cube around the caster for projectiles and
 * skips any that the caster owns, that fail the m_6084_ check, or that are not moving toward the
 * caster's center. Each remaining projectile gets a particle burst and is then passed to
 * m_146870_.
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Motif: Counterspell — a brief window where projectiles from others that come close and
 * are moving toward the caster get caught and destroyed, with a particle flash at each catch.
 */
public class CounterspellSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "counterspell"; }
    @Override public TemplateCategory category() { return TemplateCategory.UTILITY; }
    @Override public String displayName() { return "Counterspell"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:enchanted_hit", "Catch Particle"),
            ParamDef.floatParam("catchRadius", 3.5f, "How Close a Projectile Must Come to Be Caught"),
            ParamDef.intParam("windowTicks", 30, "How Long the Reflex Lasts (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // A window of 30 gives 30 scans, at ages 0 through 29, one per tick; values below 1 become
        // 1.
        int window = Math.max(1, values.getInt("windowTicks", 30));
        tick(level, caster, values, 0, window);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, int age, int window) {
        if (!caster.m_6084_() || age >= window) return;

        float radius = values.getFloat("catchRadius", 3.5f);
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:enchanted_hit"));

        // The center is raised from the caster's position by half of m_20206_, and both the search
        // box and the approach test use it.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        // The box is a cube of half-width radius, so its corners reach farther than radius, about
        // 6.06 blocks at the 3.5 default.
        AABB box = new AABB(
            center.f_82479_ - radius, center.f_82480_ - radius, center.f_82481_ - radius,
            center.f_82479_ + radius, center.f_82480_ + radius, center.f_82481_ + radius);

        for (Projectile proj : level.m_45976_(Projectile.class, box)) {
            if (proj.m_19749_() == caster) continue; // caster's own projectiles around them are fine
            if (!proj.m_6084_()) continue;
            // Only intercept projectiles actually coming at the caster.
            Vec3 toCaster = center.m_82546_(proj.m_20182_());
            // A positive dot product between the velocity and the vector to the center means the
            // projectile is closing in; a still projectile, or one moving sideways or away, gives
            // zero or less and is left alone.
            if (proj.m_20184_().m_82526_(toCaster) <= 0) continue;
            if (particle != null) {
                level.m_8767_(particle, proj.m_20185_(), proj.m_20186_(), proj.m_20189_(),
                    8, 0.2, 0.2, 0.2, 0.02);
            }
            proj.m_146870_();
        }

        // Radius and particle are read again from values on every tick, while window stays fixed
        // from cast.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, age + 1, window), 1);
    }
}
