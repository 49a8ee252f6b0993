/*
 * Builds a trail of nodes behind the moving caster for durationTicks ticks and damages creatures
 * that touch the segments between them. cast creates one node list and one last-hit map, which
 * tick passes to itself one tick later for the whole run. Each tick may add a node, redraws all
 * nodes and segments, and damages creatures along every segment. A per-creature cooldown is kept
 * in the map by age.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Star Path — for a set duration the caster drops a series of "star node"
 * beacons at a height offset above their feet as they move; each node
 * connects to the next, forming a glowing star-trail. Other entities that
 * touch a trail segment get damaged, with a per-entity hit cooldown.
 */
@SuppressWarnings("null")
public class StarPathSpellTemplate implements SpellMakerTemplate {

    /**
     * Cap on stored nodes; once reached no more are added, but the existing trail keeps drawing
     * and damaging.
     */
    private static final int MAX_NODES = 40;

    @Override public String id() { return "star_path"; }
    @Override public TemplateCategory category() { return TemplateCategory.UNIQUE; }
    @Override public String displayName() { return "Star Path"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("nodeParticle", "minecraft:glow", "Node Particle"),
            ParamDef.particleParam("lineParticle", "minecraft:end_rod", "Trail Line Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
            ParamDef.intParam("durationTicks", 100, "How Long the Path Keeps Building"),
            ParamDef.intParam("dropIntervalTicks", 6, "Ticks Between Dropped Nodes"),
            ParamDef.floatParam("nodeHeightOffset", 1.0f, "Node Height Above Caster Feet"),
            ParamDef.floatParam("lineThickness", 0.5f, "Trail Collision Thickness"),
            ParamDef.floatParam("damage", 4.0f, "Damage Per Segment Contact"),
            ParamDef.intParam("hitCooldownTicks", 12, "Per-Entity Hit Cooldown"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        int duration = Math.max(1, values.getInt("durationTicks", 100));
        // Fresh node list and hit map per cast, owned by this chain of tick calls alone.
        tick(level, caster, values, new ArrayList<>(), new HashMap<>(), 0, duration);
    }

    private void tick(ServerLevel level, LivingEntity caster, ParamValues values, List<Vec3> nodes,
                      Map<UUID, Integer> lastHit, int age, int duration) {
        // Ends the trail at duration or when caster.m_6084_() is false; the nodes then stop
        // drawing and dealing damage.
        if (!caster.m_6084_() || age >= duration) return;
        int dropInterval = Math.max(1, values.getInt("dropIntervalTicks", 6));
        float heightOffset = values.getFloat("nodeHeightOffset", 1.0f);
        float thickness = values.getFloat("lineThickness", 0.5f);
        float damage = values.getFloat("damage", 4.0f);
        // Cooldown 0 disables it, letting a creature be damaged on every tick and by every segment
        // it touches.
        int cooldown = Math.max(0, values.getInt("hitCooldownTicks", 12));
        String school = values.getString("school", "irons_spellbooks:evocation");
        ParticleOptions nodeParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("nodeParticle", "minecraft:glow"));
        ParticleOptions lineParticle = SpellMakerUtil.resolveParticle(values.getResourceLocation("lineParticle", "minecraft:end_rod"));

        // With defaults, drops are tried on ages 0, 6, … 96, at most 17 nodes over 100 ticks.
        if (age % dropInterval == 0 && nodes.size() < MAX_NODES) {
            // Drop a node at the caster's feet (height-offset above them)
            Vec3 here = caster.m_20182_().m_82520_(0, heightOffset, 0);
            // Skip if too close to the most-recent node — avoids "stuck in one place" pileup
            if (nodes.isEmpty() || nodes.get(nodes.size() - 1).m_82557_(here) > 0.25) {
                nodes.add(here);
            }
        }

        // Render nodes as glowing particles
        for (Vec3 n : nodes) {
            if (nodeParticle != null) {
                level.m_8767_(nodeParticle, n.f_82479_, n.f_82480_, n.f_82481_, 2, 0.05, 0.05, 0.05, 0.005);
            }
        }
        // Render trail segments between consecutive nodes
        for (int i = 0; i < nodes.size() - 1; i++) {
            Vec3 a = nodes.get(i);
            Vec3 b = nodes.get(i + 1);
            if (lineParticle != null) {
                // About 3 particles per unit of length, never fewer than 4.
                SpellMakerUtil.spawnParticleLine(level, lineParticle, a, b, Math.max(4, (int) (a.m_82554_(b) * 3)));
            }
            for (LivingEntity target : SpellMakerUtil.gatherAlongLine(level, a, b, caster, thickness)) {
                // Last damage age per creature, keyed by m_20148_, spanning all segments and ticks
                // of this cast.
                Integer last = lastHit.get(target.m_20148_());
                // A creature hit at age 10 with cooldown 12 is skipped until age 22; touching a
                // second segment on the same tick is skipped too, because age − last is 0.
                if (last != null && age - last < cooldown) continue;
                SpellMakerUtil.applyDamage(level, caster, caster, target, damage, school, values);
                // The age is recorded only when damage is applied, so skipped contacts do not
                // restart the cooldown.
                lastHit.put(target.m_20148_(), age);
            }
        }

        // The same list and map go to the next tick, so nodes and cooldowns carry over for the
        // whole duration.
        DelayedTaskScheduler.schedule(() -> tick(level, caster, values, nodes, lastHit, age + 1, duration), 1);
    }
}
