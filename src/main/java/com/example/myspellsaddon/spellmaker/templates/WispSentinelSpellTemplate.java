/*
 * Keeps a floating marker above and behind the caster for a set number of ticks, firing a damaging
 * bolt at a nearby living entity at a fixed interval. cast starts follow at tick 0. Each follow
 * call recomputes the marker from the caster's current position and facing, draws it, fires on
 * ticks that are multiples of fireIntervalTicks (tick 0 included) and reschedules itself one tick
 * later. Only the tick counter passes between calls, so the marker keeps up with the caster as it
 * moves.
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

public class WispSentinelSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "wisp_sentinel"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Wisp Sentinel"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("wispParticle", "minecraft:end_rod", "Wisp Particle"),
                ParamDef.particleParam("boltParticle", "minecraft:electric_spark", "Bolt Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("hoverHeight", 2.2f, "Hover Height Above Caster"),
                ParamDef.floatParam("trailDistance", 1.5f, "Distance Behind Caster"),
                ParamDef.intParam("durationTicks", 200, "How Long The Sentinel Stays Active (ticks)"),
                ParamDef.floatParam("acquireRange", 12f, "Enemy Scan Range"),
                ParamDef.intParam("fireIntervalTicks", 20, "Delay Between Auto-Fired Bolts"),
                ParamDef.floatParam("boltDamage", 5f, "Per-Bolt Damage"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        follow(level, caster, values, 0);
    }

    private void follow(ServerLevel level, LivingEntity caster, ParamValues values, int tick) {
        if (!caster.m_6084_()) return;
        // Read again on every call from the same values object; clamped so a zero or negative
        // setting still gives one tick.
        int duration = Math.max(1, values.getInt("durationTicks", 200));
        if (tick >= duration) return;

        Vec3 look = caster.m_20154_();
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // A near-zero horizontal facing falls back to (0, 0, 1) so the trail offset always has a
        // direction.
        flatLook = flatLook.m_82556_() < 0.0001 ? new Vec3(0, 0, 1) : flatLook.m_82541_();
        double hover = values.getFloat("hoverHeight", 2.2f);
        double trail = values.getFloat("trailDistance", 1.5f);
        // The marker sits hover blocks above the caster and trail blocks opposite its horizontal
        // facing; the defaults put it 2.2 up and 1.5 behind.
        Vec3 wispPos = caster.m_20182_().m_82520_(0, hover, 0).m_82546_(flatLook.m_82490_(trail));

        ParticleOptions wisp = SpellMakerUtil.resolveParticle(values.getResourceLocation("wispParticle", "minecraft:end_rod"));
        if (wisp != null) {
            level.m_8767_(wisp, wispPos.f_82479_, wispPos.f_82480_, wispPos.f_82481_, 4, 0.1, 0.1, 0.1, 0.01);
        }

        int fireInterval = Math.max(1, values.getInt("fireIntervalTicks", 20));
        // With the default interval of 20 and duration of 200, bolts fire at ticks 0, 20, … 180,
        // ten shots in all.
        if (tick % fireInterval == 0) {
            fireAtNearest(level, caster, values, wispPos);
        }

        DelayedTaskScheduler.schedule(() -> follow(level, caster, values, tick + 1), 1);
    }

    private void fireAtNearest(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 wispPos) {
        double range = values.getFloat("acquireRange", 12f);
        // The scan area is a cube of half-width acquireRange around the marker. The first match
        // returned is taken, with no sorting by distance.
        LivingEntity target = level.m_6443_(LivingEntity.class,
                        new AABB(wispPos.f_82479_ - range, wispPos.f_82480_ - range, wispPos.f_82481_ - range,
                                wispPos.f_82479_ + range, wispPos.f_82480_ + range, wispPos.f_82481_ + range),
                        e -> e != caster && e.m_6084_())
                .stream().findFirst().orElse(null);
        if (target == null) return;

        ParticleOptions bolt = SpellMakerUtil.resolveParticle(values.getResourceLocation("boltParticle", "minecraft:electric_spark"));
        // Aims one block above the target's position, and both the bolt path and the impact burst
        // use that point.
        Vec3 targetPos = target.m_20182_().m_82520_(0, 1.0, 0);
        if (bolt != null) {
            BranchingParticleUtil.drawPath(level, bolt, t -> wispPos.m_165921_(targetPos, t), 14);
            level.m_8767_(bolt, targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_, 18, 0.25, 0.25, 0.25, 0.02);
        }
        // Damage is applied whether or not the bolt particle resolves, so the visuals never gate
        // the hit.
        SpellMakerUtil.applyDamage(level, caster, caster, target, values.getFloat("boltDamage", 5f),
                values.getString("school", "irons_spellbooks:evocation"), values);
    }
}
