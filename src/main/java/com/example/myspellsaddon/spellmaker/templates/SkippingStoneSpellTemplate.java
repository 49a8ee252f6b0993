package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * "Skipping Stone" — a trick shot that skims horizontally along the ground in a series of
 * shrinking hops, damaging each target it touches once. It stops after {@code maxSkips} hops
 * or once it has travelled its full range.
 */
public class SkippingStoneSpellTemplate implements SpellMakerTemplate {

    private static final int MAX_STEPS = 120;

    @Override public String id() { return "skipping_stone"; }
    @Override public TemplateCategory category() { return TemplateCategory.TRICK_SHOT; }
    @Override public String displayName() { return "Skipping Stone"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:crit", "Stone Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.floatParam("damage", 7f, "Damage Per Contact"),
                ParamDef.floatParam("range", 30f, "Total Skim Distance"),
                ParamDef.floatParam("speed", 1.1f, "Forward Speed (blocks/tick)"),
                ParamDef.floatParam("hopHeight", 1.4f, "Height of the First Hop"),
                ParamDef.intParam("maxSkips", 5, "Number of Hops Before It Stops"),
                ParamDef.floatParam("skimHeight", 0.3f, "How High Above the Ground It Skims"),
                ParamDef.floatParam("boltThickness", 0.4f, "Collision Thickness"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues p) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, p)) return;

        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        flat = flat.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 start = caster.m_146892_();

        travel(level, caster, p, start, flat, 0.0, 0, 0, new HashSet<>());
    }

    private void travel(ServerLevel level, LivingEntity caster, ParamValues p, Vec3 pos, Vec3 flatDir,
                        double traveled, int skip, int step, Set<UUID> hit) {
        if (!caster.m_6084_()) return;
        if (step >= MAX_STEPS) return;

        float range = p.getFloat("range", 30f);
        int maxSkips = Math.max(1, p.getInt("maxSkips", 5));
        if (traveled >= range || skip >= maxSkips) return;

        float speed = Math.max(0.05f, p.getFloat("speed", 1.1f));
        float hopHeight = p.getFloat("hopHeight", 1.4f);
        float skimHeight = p.getFloat("skimHeight", 0.3f);
        float thickness = p.getFloat("boltThickness", 0.4f);
        String school = p.getString("school", "irons_spellbooks:nature");
        ParticleOptions dust = SpellMakerUtil.resolveParticle(
                p.getResourceLocation("particle", "minecraft:crit"));

        // Each successive hop is lower than the last
        float bounceHeight = hopHeight * (1f - (float) skip / maxSkips);

        Vec3 base = pos.m_82549_(flatDir.m_82490_(speed));
        HitResult ground = level.m_45547_(new ClipContext(
                base.m_82520_(0, 2, 0),
                base.m_82520_(0, -6, 0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                caster));
        double groundY = ground.m_6662_() != HitResult.Type.MISS
                ? ground.m_82450_().f_82480_
                : base.f_82480_ - 1;

        double phase = (step % 12) / 12.0 * Math.PI;
        Vec3 nxt = new Vec3(base.f_82479_, groundY + skimHeight + Math.sin(phase) * bounceHeight, base.f_82481_);

        if (dust != null) SpellMakerUtil.spawnParticleLine(level, dust, pos, nxt, 3);

        for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, pos, nxt, caster, thickness)) {
            if (hit.add(target.m_20148_())) {
                SpellMakerUtil.applyDamage(level, caster, caster, target,
                        p.getFloat("damage", 7f), school, p);
            }
        }

        boolean skipCompleted = (step % 12) == 11;
        int nextSkip = skipCompleted ? skip + 1 : skip;

        DelayedTaskScheduler.schedule(() ->
                travel(level, caster, p, nxt, flatDir, traveled + speed, nextSkip, step + 1, hit), 1);
    }
}
