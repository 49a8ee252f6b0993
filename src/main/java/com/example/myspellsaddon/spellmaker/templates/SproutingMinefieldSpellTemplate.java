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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * FAMILY: summon (planted trap seeds).
 *
 * The caster scatters a field of seeds ahead of them. Each seed sprouts for
 * growTicks, then arms. Anything within trigger range of an armed seed makes
 * it detonate in a small blast, which also sets off the other seeds within
 * chain range.
 *
 * Params: see {@link #params()}.
 *
 * NOTES:
 *  - One ticking runner owns every seed (age tracked globally); no per-seed
 *    tasks, 24 seeds max.
 *  - Field centre = caster look direction flattened onto the ground, ahead
 *    by aheadDistance. Scatter uses the server RNG.
 *  - Seeds are placed via a downward ClipContext so they sit on real floors.
 *  - Chain detonations are delayed 2 ticks so the blast visibly walks.
 */
public class SproutingMinefieldSpellTemplate implements SpellMakerTemplate {

    /**
     * Upper bound for seedCount; also limits the per-tick loop and the chain scan over the seed
     * arrays.
     */
    private static final int MAX_SEEDS = 24;

    @Override public String id() { return "sprouting_minefield"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Sprouting Minefield"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("sproutParticle", "minecraft:composter_fill", "Sprout Particle"),
                ParamDef.particleParam("blastParticle", "minecraft:explosion", "Blast Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:nature", "School"),
                ParamDef.intParam("seedCount", 10, "Number of Seeds (capped at " + MAX_SEEDS + ")"),
                ParamDef.floatParam("scatterRadius", 6.0f, "Seed Scatter Radius"),
                ParamDef.floatParam("aheadDistance", 5.0f, "Field Centre Ahead of Caster"),
                ParamDef.intParam("growTicks", 20, "Ticks a Seed Takes to Arm"),
                ParamDef.intParam("fieldLifetimeTicks", 200, "How Long Armed Seeds Wait"),
                ParamDef.floatParam("triggerRadius", 1.6f, "Proximity Trigger Radius"),
                ParamDef.floatParam("blastRadius", 3.0f, "Detonation Blast Radius"),
                ParamDef.floatParam("chainRadius", 4.0f, "Range That Chains to Other Mature Seeds"),
                ParamDef.floatParam("damage", 8.0f, "Detonation Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // seedCount is clamped to 1..24, so even zero or negative input plants one seed.
        int count = Math.min(MAX_SEEDS, Math.max(1, values.getInt("seedCount", 10)));
        float scatter = values.getFloat("scatterRadius", 6.0f);

        // Field centre ahead of the caster, flattened to the ground plane.
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal component; +Z is then used so
        // normalising never divides by a near-zero length.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
        Vec3 center = caster.m_20182_().m_82549_(flat.m_82490_(values.getFloat("aheadDistance", 5.0f)));

        Vec3[] seeds = new Vec3[count];
        boolean[] spent = new boolean[count];
        for (int i = 0; i < count; i++) {
            // sqrt-uniform disc scatter within the radius
            double ang = level.f_46441_.m_188500_() * Math.PI * 2;
            // Taking the square root of the random value spreads seeds evenly over the disc area
            // instead of bunching them at the centre.
            double dist = Math.sqrt(level.f_46441_.m_188500_()) * scatter;
            Vec3 spot = center.m_82520_(Math.cos(ang) * dist, 2, Math.sin(ang) * dist);
            HitResult ground = level.m_45547_(new ClipContext(spot, spot.m_82520_(0, -6, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // A hit is lifted 0.1 above the floor; on a miss the seed falls back to the aim
            // height, 2 below the raised start point.
            seeds[i] = ground.m_6662_() != HitResult.Type.MISS
                    ? ground.m_82450_().m_82520_(0, 0.1, 0) : spot.m_82520_(0, -2, 0);
        }
        int growTicks = Math.max(1, values.getInt("growTicks", 20));
        int life = Math.max(1, values.getInt("fieldLifetimeTicks", 200));
        // Seeds grow for growTicks and then stay armed for life, e.g. 20 + 200 = ticks 0..219,
        // after which unspent seeds vanish silently.
        tick(level, caster, values, seeds, spent, 0, growTicks, growTicks + life);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3[] seeds, boolean[] spent, int age, int growTicks, int totalTicks) {
        // If the caster dies, every pending seed is abandoned without detonating.
        if (!caster.m_6084_() || age >= totalTicks) return;
        ParticleOptions sprout = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("sproutParticle", "minecraft:composter_fill"));
        boolean armed = age >= growTicks;
        float trigRadius = values.getFloat("triggerRadius", 1.6f);

        for (int i = 0; i < seeds.length; i++) {
            if (spent[i]) continue;
            if (sprout != null) {
                // Growing seeds rise from 0.1 to 0.6 with denser particles;
                // armed seeds stay at 0.6 with fewer particles.
                double rise = armed ? 0.6 : 0.1 + 0.5 * age / growTicks;
                level.m_8767_(sprout, seeds[i].f_82479_, seeds[i].f_82480_ + rise, seeds[i].f_82481_,
                        armed ? 2 : 4, 0.1, 0.05, 0.1, 0.01);
            }
            // Seeds that are still growing show particles but cannot trigger.
            if (!armed) continue;
            boolean triggered = !SpellMakerUtil.gatherInRadius(level, seeds[i], trigRadius, caster).isEmpty();
            // detonate marks the seed spent at once, so later passes of this loop and chained
            // calls skip it.
            if (triggered) detonate(level, caster, values, seeds, spent, i);
        }
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, seeds, spent, age + 1, growTicks, totalTicks), 1);
    }

    private void detonate(ServerLevel level, LivingEntity caster, ParamValues values,
                          Vec3[] seeds, boolean[] spent, int index) {
        // Chained calls arrive 2 ticks late, so the spent check is what keeps a seed from blowing
        // twice when several neighbours queue it.
        if (index < 0 || index >= seeds.length || spent[index]) return;
        spent[index] = true;
        float blast = values.getFloat("blastRadius", 3.0f);
        float dmg = values.getFloat("damage", 8.0f);
        String school = values.getString("school", "irons_spellbooks:nature");
        Vec3 at = seeds[index];

        ParticleOptions boom = SpellMakerUtil.resolveParticle(
                values.getResourceLocation("blastParticle", "minecraft:explosion"));
        if (boom != null) {
            level.m_8767_(boom, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 10, blast * 0.3, 0.3, blast * 0.3, 0.05);
        }
        for (LivingEntity hit : SpellMakerUtil.gatherInRadius(level, at, blast, caster)) {
            SpellMakerUtil.applyDamage(level, caster, caster, hit, dmg, school, values);
        }
        // The chain: neighbouring seeds pop a beat later, so their blasts read
        // as a wave walking across the field.
        float chain = values.getFloat("chainRadius", 4.0f);
        for (int i = 0; i < seeds.length; i++) {
            // Only seeds that are unspent right now are queued; two blasts may queue the same
            // seed, and the spent guard drops the second call.
            if (spent[i] || i == index) continue;
            // Chaining reaches any unspent seed in range, even one still growing, because detonate
            // does not check arming.
            if (seeds[i].m_82554_(at) <= chain) {
                final int next = i;
                DelayedTaskScheduler.schedule(
                        () -> detonate(level, caster, values, seeds, spent, next), 2);
            }
        }
    }

}
