/*
 * Spawns a ring of root paths that start at cloud height above the aimed ground point and grow
 * downward one segment per tick via DelayedTaskScheduler, each bending toward the nearest living
 * entity below its tip. Every segment draws particles and damages entities along it. A root can
 * fork once where it crosses the halfway height, and a root that reaches the ground triggers a
 * radial blast. Growth state lives only in the arguments passed to each scheduled call.
 */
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Thundercloud Roots — a storm cloud above; branching roots seek enemies and strike. */
public class ThundercloudRootsSpellTemplate implements SpellMakerTemplate {

    /**
     * Roots are capped at 12 per cast. Any path, fork included, ends after 40 segments even if it
     * has not reached the ground.
     */
    private static final int MAX_ROOTS = 12;
    private static final int MAX_STEPS = 40;

    @Override public String id() { return "thundercloud_roots"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Thundercloud Roots"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("rootParticle", "minecraft:electric_spark", "Root Particle"),
                ParamDef.particleParam("strikeParticle", "minecraft:flash", "Strike Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.floatParam("aimRange", 22f, "Aim Range"),
                ParamDef.floatParam("cloudHeight", 14f, "Cloud Height Above the Aim Point"),
                ParamDef.floatParam("cloudSpread", 4f, "How Wide Roots Start Across the Cloud"),
                ParamDef.intParam("rootCount", 5, "Number of Roots (capped at 12)"),
                ParamDef.floatParam("growPerTick", 0.9f, "Root Descent Per Tick"),
                ParamDef.floatParam("seekStrength", 0.15f, "How Hard Roots Bend Toward Enemies"),
                ParamDef.floatParam("rootThickness", 1.0f, "Root Collision Thickness (raise to catch mobs on slabs / a block up)"),
                ParamDef.floatParam("segmentDamage", 2.5f, "Damage Per Growth Segment"),
                ParamDef.floatParam("strikeDamage", 8.0f, "Ground-Strike Blast Damage"),
                ParamDef.floatParam("strikeRadius", 2.5f, "Ground-Strike Blast Radius"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 ground = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 22f));
        float cloudHeight = values.getFloat("cloudHeight", 14f);
        float spread = values.getFloat("cloudSpread", 4f);
        // The root count is clamped to 1..12.
        int rootCount = Math.min(MAX_ROOTS, Math.max(1, values.getInt("rootCount", 5)));

        Vec3 cloud = ground.m_82520_(0, cloudHeight, 0);
        for (int i = 0; i < rootCount; i++) {
            // Roots are spread evenly by angle; for example, 5 roots sit 72 degrees apart. Each
            // axis offset is scaled by its own random factor, so start points fall anywhere inside
            // the spread rather than on a circle.
            double a = i * Math.PI * 2 / rootCount;
            Vec3 start = cloud.m_82520_(Math.cos(a) * spread * level.f_46441_.m_188501_(),
                    0, Math.sin(a) * spread * level.f_46441_.m_188501_());
            // Every root starts pointing straight down, at step 0, with one fork allowed.
            grow(level, caster, values, start, ground.f_82480_, new Vec3(0, -1, 0), 0,
                    1 /* allowed forks */);
        }
    }

    private void grow(ServerLevel level, LivingEntity caster, ParamValues values,
                       Vec3 pos, double groundY, Vec3 dir, int step, int forksLeft) {
        // The step budget is shared with forks, since a fork inherits step + 1. Vertical descent
        // per segment is at most growPerTick, so if growPerTick·40 is below cloudHeight (e.g.
        // 0.3·40 = 12 < 14) the roots never strike.
        if (!caster.m_6084_() || step >= MAX_STEPS) return;

        float grow = values.getFloat("growPerTick", 0.9f);
        float seek = values.getFloat("seekStrength", 0.15f);
        float thickness = values.getFloat("rootThickness", 1.0f);
        float segDamage = values.getFloat("segmentDamage", 2.5f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions rootParticle = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("rootParticle", "minecraft:electric_spark"));

        // Bend the growth direction toward the nearest enemy within 10 blocks of the ground below the root tip.
        LivingEntity near = SpellMakerUtil.findNearestLiving(level, new Vec3(pos.f_82479_, groundY + 1, pos.f_82481_), 10.0, caster);
        Vec3 steer = dir;
        if (near != null) {
            // The aim is one block above the target's position, and the search is centred one
            // block above ground level under the tip, not at the tip itself. The blend below keeps
            // (1 − seek) of the old heading and adds seek of the target heading, then
            // renormalizes; a seek of 0 ignores targets, while 1 points straight at them.
            Vec3 toTarget = near.m_20182_().m_82520_(0, 1, 0).m_82546_(pos).m_82541_();
            steer = dir.m_82490_(1 - seek).m_82549_(toTarget.m_82490_(seek)).m_82541_();
        }
        // Slight jitter so forks read as branches.
        Vec3 jitter = new Vec3((level.f_46441_.m_188500_() - 0.5) * 0.6, 0,
                (level.f_46441_.m_188500_() - 0.5) * 0.6);
        // The jitter is horizontal only, up to 0.3 on each axis, so it never changes the vertical
        // progress.
        Vec3 next = pos.m_82549_(steer.m_82490_(grow)).m_82549_(jitter);
        // Any upward step is replaced by a drop of half growPerTick, so each root's height never
        // increases from one segment to the next.
        if (next.f_82480_ > pos.f_82480_) next = new Vec3(next.f_82479_, pos.f_82480_ - grow * 0.5, next.f_82481_); // roots grow down

        if (rootParticle != null) SpellMakerUtil.spawnParticleLine(level, rootParticle, pos, next, 4);

        // Damage entities overlapping this segment.
        Set<LivingEntity> hit = new HashSet<>(SpellMakerUtil.gatherAlongLine(level, pos, next, caster, thickness));
        // The HashSet removes duplicates within a single segment; a target overlapped by
        // successive segments or several roots is still damaged once per segment.
        for (LivingEntity target : hit) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, segDamage, school, values);
        }

        // Possible fork.
        // Fork once, as the root first descends past the midpoint between cloud and ground.
        double forkY = groundY + values.getFloat("cloudHeight", 14f) * 0.5;
        // Because height never increases, a root crosses forkY at most once. The fork receives
        // forksLeft − 1 = 0, so a root yields at most two branches.
        if (forksLeft > 0 && pos.f_82480_ > forkY && next.f_82480_ <= forkY) {
            Vec3 forkDir = steer.m_82520_((level.f_46441_.m_188500_() - 0.5) * 0.8, 0,
                    (level.f_46441_.m_188500_() - 0.5) * 0.8).m_82541_();
            Vec3 forkAt = next;
            // The fork grows from the segment end one tick later, independently of the parent,
            // with its own ground strike if it reaches the ground.
            DelayedTaskScheduler.schedule(() -> grow(level, caster, values, forkAt, groundY, forkDir, step + 1, forksLeft - 1), 1);
        }

        // A tip within 0.2 of the ground ends the path with a blast placed 0.1 above groundY; the
        // fork check above runs first, so a fork can still be scheduled on this last segment.
        if (next.f_82480_ <= groundY + 0.2) {
            strike(level, caster, values, new Vec3(next.f_82479_, groundY + 0.1, next.f_82481_));
            return;
        }

        final Vec3 continuePos = next;
        final Vec3 continueDir = steer;
        DelayedTaskScheduler.schedule(
                () -> grow(level, caster, values, continuePos, groundY, continueDir, step + 1, forksLeft), 1);
    }

    /**
     * Each arriving root or fork runs its own blast, so overlapping strikes damage the same entity
     * again.
     */
    private void strike(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 point) {
        float radius = values.getFloat("strikeRadius", 2.5f);
        float damage = values.getFloat("strikeDamage", 8f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions strike = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("strikeParticle", "minecraft:flash"));

        if (strike != null) {
            // The horizontal particle spread is 30% of the damage radius, tying the visual size to
            // the blast size.
            level.m_8767_(strike, point.f_82479_, point.f_82480_ + 0.3, point.f_82481_, 3, radius * 0.3, 0.3, radius * 0.3, 0.02);
        }
        for (LivingEntity target : SpellMakerUtil.gatherInRadius(level, point, radius, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
        }
    }
}
