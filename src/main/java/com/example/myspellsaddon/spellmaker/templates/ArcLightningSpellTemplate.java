/*
 * Chains damage through living entities. cast finds a first target near a point offset 2 along the
 * caster's look, then repeatedly jumps to the nearest entity not yet hit within jumpRange of the
 * current target's position. Damage is multiplied by falloff before every jump, and the chain
 * stops early when no unvisited entity is in range. drawArc renders each hop as connected,
 * randomly kinked particle segments. nearestUnvisited and the visited list together keep any
 * entity from being struck twice in one cast.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

/**
 * Chain lightning. Casts at the nearest target in front of the caster, bounces
 * to the nearest not-yet-hit entity within jumpRange for jumpCount jumps.
 * Damage decays with each jump. {@code arcJitter} controls how jagged each
 * segment looks.
 */
public class ArcLightningSpellTemplate implements SpellMakerTemplate {

    /**
     * Hard cap on bounces. jumpCount is clamped to it whatever is configured, and the parameter
     * label shows it.
     */
    private static final int MAX_JUMPS = 12;

    @Override public String id() { return "arc_lightning"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Arc Lightning"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:electric_spark", "Arc Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
            ParamDef.floatParam("firstTargetRange", 16f, "Range to First Target"),
            ParamDef.intParam("jumpCount", 4, "Jump Count (capped at " + MAX_JUMPS + ")"),
            ParamDef.floatParam("jumpRange", 7f, "Jump Range"),
            ParamDef.floatParam("damage", 9f, "First Hit Damage"),
            ParamDef.floatParam("falloff", 0.8f, "Damage Multiplier Per Jump"),
            ParamDef.floatParam("arcJitter", 0.4f, "Arc Visual Jaggedness"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) {
            return;
        }
        float firstRange = values.getFloat("firstTargetRange", 16f);
        // Clamped to the range 0 to 12: 20 becomes 12, and -3 becomes 0, which hits only the first
        // target.
        int jumpCount = Math.min(MAX_JUMPS, Math.max(0, values.getInt("jumpCount", 4)));
        float jumpRange = values.getFloat("jumpRange", 7f);
        float falloff = values.getFloat("falloff", 0.8f);
        String school = values.getString("school", "irons_spellbooks:lightning");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:electric_spark"));

        LivingEntity current = SpellMakerUtil.findNearestLiving(level,
            caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(2.0)), firstRange, caster);
        // With no first target, no arc is drawn and no damage is dealt.
        if (current == null) return;

        // Holds every entity already struck, at most 13 (the first target plus 12 jumps), so later
        // searches exclude them.
        List<LivingEntity> visited = new ArrayList<>();
        visited.add(current);
        Vec3 fromPos = caster.m_146892_();
        float damage = values.getFloat("damage", 9f);

        // Arc endpoints are raised by half of m_20206_() above each entity's position.
        drawArc(level, particle, fromPos, current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0), values);
        SpellMakerUtil.applyDamage(level, caster, caster, current, damage, school, values);

        for (int i = 0; i < jumpCount; i++) {
            // The search centers on the current target's m_20182_(), not on the raised arc
            // endpoint.
            LivingEntity next = nearestUnvisited(level, caster, current.m_20182_(), jumpRange, visited);
            if (next == null) break;
            // Damage decays before each hop. At the defaults (9 and 0.8), the hits are 9, 7.2,
            // 5.76, 4.608 and 3.6864.
            damage *= falloff;
            drawArc(level, particle, current.m_20182_().m_82520_(0, current.m_20206_() * 0.5, 0), next.m_20182_().m_82520_(0, next.m_20206_() * 0.5, 0), values);
            SpellMakerUtil.applyDamage(level, caster, caster, next, damage, school, values);
            visited.add(next);
            current = next;
        }
    }

    /**
     * Compares squared distances, which keeps the same ordering as plain distances. The comparison
     * is strict, so on a tie the first gathered entity wins, and null means every entity in range
     * is already visited.
     */
    private LivingEntity nearestUnvisited(ServerLevel level, LivingEntity caster, Vec3 origin, double radius, List<LivingEntity> visited) {
        LivingEntity nearest = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity c : SpellMakerUtil.gatherInRadius(level, origin, radius, caster)) {
            if (visited.contains(c)) continue;
            double d = c.m_20182_().m_82557_(origin);
            if (d < best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }

    private void drawArc(ServerLevel level, ParticleOptions particle, Vec3 a, Vec3 b, ParamValues values) {
        if (particle == null) return;
        float jitter = values.getFloat("arcJitter", 0.4f);
        // Four segments per unit of a.m_82554_(b), with a minimum of four. A value of 7 gives 28
        // segments, and 0.5 still gives 4.
        int steps = Math.max(4, (int) (a.m_82554_(b) * 4));
        Vec3 prev = a;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            Vec3 straight = a.m_165921_(b, t);
            // The final point is left unjittered so the arc ends exactly on b, and since prev
            // starts at a, the start is exact too. Each axis is offset by (r - 0.5) * 2 * jitter,
            // so r = 0.75 at jitter 0.4 gives 0.2.
            Vec3 kink = (i == steps) ? straight : straight.m_82520_(
                (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                (level.f_46441_.m_188500_() - 0.5) * 2 * jitter,
                (level.f_46441_.m_188500_() - 0.5) * 2 * jitter);
            // Each segment starts where the previous one ended, so the jagged pieces form one
            // connected line.
            SpellMakerUtil.spawnParticleLine(level, particle, prev, kink, 2);
            prev = kink;
        }
    }
}
