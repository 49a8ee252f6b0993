/*
 * Tethers the living entities found near an aimed anchor at cast time, then pulls them toward the
 * anchor each tick and deals periodic damage that grows with how far they were dragged. cast
 * builds three collections keyed by entity UUID: the tethered set, a drag accumulator and the last
 * seen positions. It passes them to tick, which updates them and reschedules itself one tick later
 * through DelayedTaskScheduler. The chain stops when the duration ends, m_6084_ is false for the
 * caster, or the set is empty. Membership is decided only in cast; tick changes the drag and
 * position entries of the members it finds.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class PuppetStringsSpellTemplate implements SpellMakerTemplate {

    @Override public String id() { return "puppet_strings"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Puppet Strings"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> list = new ArrayList<>(List.of(
                ParamDef.particleParam("stringParticle", "minecraft:end_rod", "String Particle"),
                ParamDef.particleParam("anchorParticle", "minecraft:witch", "Anchor Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("aimRange", 18f, "Aim Range for the Anchor"),
                ParamDef.floatParam("catchRadius", 6f, "Initial Tether Catch Radius"),
                ParamDef.floatParam("reelStrength", 0.3f, "Reel-In Force Per Tick"),
                ParamDef.intParam("durationTicks", 80, "Tether Duration (ticks)"),
                ParamDef.intParam("damageIntervalTicks", 10, "Damage Tick Interval"),
                ParamDef.floatParam("baseDamage", 2f, "Base Damage Per Interval"),
                ParamDef.floatParam("dragScale", 3f, "Extra Damage Per Block Dragged"),
                ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
                ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
                ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        list.addAll(SpellMakerUtil.spellOnlyParams());
        return list;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // If the bound-spell override takes the cast, no anchor is chosen and nothing is tethered.
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        Vec3 anchor = SpellMakerUtil.getTargetedPoint(level, caster, values.getFloat("aimRange", 18f));
        float catchRadius = values.getFloat("catchRadius", 6f);

        // These collections are created once per cast and carried through every later tick of this
        // cast by the scheduled lambdas.
        Set<UUID> tethered = new HashSet<>();
        Map<UUID, Double> draggedThisWindow = new HashMap<>();
        Map<UUID, Vec3> lastPos = new HashMap<>();
        for (LivingEntity e : SpellMakerUtil.gatherInRadius(level, anchor, catchRadius, caster)) {
            tethered.add(e.m_20148_());
            // Accumulators start at zero, and lastPos is filled here so the first tick measures
            // movement from the position at cast time.
            draggedThisWindow.put(e.m_20148_(), 0.0);
            lastPos.put(e.m_20148_(), e.m_20182_());
        }
        // If nobody is caught, the cast ends without a tick chain or any particles.
        if (tethered.isEmpty()) return;

        // The lower bound of 1 lets a zero or negative duration still run one tick.
        int duration = Math.max(1, values.getInt("durationTicks", 80));
        tick(level, caster, values, anchor, tethered, draggedThisWindow, lastPos, 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values,
                      Vec3 anchor, Set<UUID> tethered, Map<UUID, Double> dragged, Map<UUID, Vec3> lastPos,
                      int age, int duration) {
        if (!caster.m_6084_() || age >= duration || tethered.isEmpty()) return;

        float reel = values.getFloat("reelStrength", 0.3f);
        int dmgInterval = Math.max(1, values.getInt("damageIntervalTicks", 10));
        float baseDamage = values.getFloat("baseDamage", 2f);
        float dragScale = values.getFloat("dragScale", 3f);
        String school = values.getString("school", "irons_spellbooks:evocation");

        ParticleOptions stringParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("stringParticle", "minecraft:end_rod"));
        ParticleOptions anchorParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("anchorParticle", "minecraft:witch"));

        if (anchorParticle != null) {
            // The anchor particles are emitted on every tick, even when no tethered member is
            // found near the anchor.
            level.m_8767_(anchorParticle, anchor.f_82479_, anchor.f_82480_ + .3, anchor.f_82481_, 3, .1, .1, .1, .01);
        }

        // Age 0 is excluded, so with an interval of 10 the hits land on ticks 10, 20, 30 and so
        // on. Drag gathered from tick 0 counts toward the first hit.
        boolean applyDamageThisTick = age > 0 && age % dmgInterval == 0;

        // The search box reaches 40 blocks from the anchor on each axis. A member outside it is
        // skipped for this tick but stays tethered, and its lastPos entry keeps the old value.
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                new AABB(anchor.f_82479_ - 40, anchor.f_82480_ - 40, anchor.f_82481_ - 40,
                        anchor.f_82479_ + 40, anchor.f_82480_ + 40, anchor.f_82481_ + 40),
                e -> e != caster && e.m_6084_() && tethered.contains(e.m_20148_()))) {

            // Track drag — measure how much closer to the anchor they got since last tick
            Vec3 prev = lastPos.getOrDefault(target.m_20148_(), target.m_20182_());
            // Positive when the target got closer: a distance that shrinks from 5.0 to 4.7 gives
            // 0.3.
            double movedTowardAnchor = prev.m_82554_(anchor) - target.m_20182_().m_82554_(anchor);
            // Moving away adds zero instead of subtracting, so backing off never lowers the
            // accumulated drag.
            dragged.merge(target.m_20148_(), Math.max(0, movedTowardAnchor), Double::sum);
            lastPos.put(target.m_20148_(), target.m_20182_());

            // Apply reel-in force
            Vec3 toAnchor = anchor.m_82546_(target.m_20182_());
            // The squared distance is compared with 0.36, so a target within 0.6 blocks of the
            // anchor gets no pull this tick.
            if (toAnchor.m_82556_() > .6 * .6) {
                // The pull has length reel, and its vertical part is then cut to 40%. With the
                // anchor straight above and a reel of 0.3, the upward push is 0.12.
                Vec3 dir = toAnchor.m_82541_().m_82490_(reel);
                target.m_20256_(target.m_20184_().m_82520_(dir.f_82479_, dir.f_82480_ * .4, dir.f_82481_));
                target.f_19864_ = true;
            }

            // String visual: a particle line from anchor to target
            if (stringParticle != null) {
                // Each string always uses 8 particles, whatever the distance, and ends above the
                // target's position by half of m_20206_.
                SpellMakerUtil.spawnParticleLine(level, stringParticle, anchor,
                        target.m_20182_().m_82520_(0, target.m_20206_() * .5, 0), 8);
            }

            // Damage tick
            if (applyDamageThisTick) {
                double blocksDragged = dragged.getOrDefault(target.m_20148_(), 0.0);
                // For example, base 2 plus dragScale 3 times 1.5 blocks dragged gives 6.5 damage.
                float dmg = baseDamage + dragScale * (float) blocksDragged;
                SpellMakerUtil.applyDamage(level, caster, caster, target, dmg, school, values);
                // Reset the per-interval drag accumulator after damaging
                dragged.put(target.m_20148_(), 0.0);
            }
        }

        // The same collections and anchor are passed on with age + 1. The guard at the top of tick
        // is the only thing that ends the chain.
        DelayedTaskScheduler.schedule(
                () -> tick(level, caster, values, anchor, tethered, dragged, lastPos, age + 1, duration), 1);
    }
}
