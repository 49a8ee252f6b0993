/*
 * Casts a melee slash shaped as the twelve edges of a box centred at the caster's mid-height and
 * turned to face the look direction. cast builds a three-axis frame from the look vector and
 * computes two rectangles of four corners, one on each side of the second perpendicular axis. It
 * then traces each rectangle's four sides, plus the four edges joining matching corners, through
 * drawDamageLine. All twelve calls share one hit set, so an entity is damaged at most once per
 * cast even where edges meet. When tryBoundSpellOverride returns true, none of this runs.
 */
package com.example.myspellsaddon.spellmaker.templates;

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

/**
 * Draws the 12 edges of a box aligned with the caster's look direction as particle lines.
 * Every entity within Slash Collision Thickness of any edge is damaged once per cast.
 */
public class HypercubeSlashSpellTemplate implements SpellMakerTemplate {

    @Override public String id()            { return "hypercube_slash"; }
    @Override public TemplateCategory category() { return TemplateCategory.MELEE; }
    @Override public String displayName()   { return "Hypercube Slash"; }

    @Override
    public List<ParamDef> params() {
        // A mutable ArrayList wraps the fixed List.of so the shared spell parameters can be
        // appended after the template's own.
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:evocation", "School"),
                ParamDef.floatParam("length", 5.0f, "Slash Length"),
                ParamDef.floatParam("width", 2.0f, "4D Width"),
                ParamDef.floatParam("slashThickness", 0.5f, "Slash Collision Thickness"),
                ParamDef.floatParam("damage", 12.0f, "Damage"),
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

        // The origin sits halfway up the caster's bounding box, so the box is centred on the body
        // rather than the feet.
        Vec3 center = caster.m_20182_().m_82520_(0, caster.m_20206_() * 0.5, 0);
        Vec3 forward = caster.m_20154_().m_82541_();
        float length = values.getFloat("length", 5f);
        float width = values.getFloat("width", 2f);
        float thickness = values.getFloat("slashThickness", 0.5f);
        float damage = values.getFloat("damage", 12f);
        String school = values.getString("school", "irons_spellbooks:evocation");
        var particleType = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        // Crossing the look vector with world up gives a sideways axis. Looking almost straight up
        // or down makes that cross product nearly zero (squared length below 0.01), so the x axis
        // is used instead to keep the frame valid.
        Vec3 perp = forward.m_82537_(new Vec3(0, 1, 0));
        if (perp.m_82556_() < 0.01) perp = forward.m_82537_(new Vec3(1, 0, 0));
        perp = perp.m_82541_();
        // perp2 is perpendicular to both perp and forward and is normalised, completing the
        // orthonormal frame the corners are built in.
        Vec3 perp2 = perp.m_82537_(forward).m_82541_();

        Vec3[] corners = new Vec3[4];
        // Corner signs (forward, perp) run 0:(-,-), 1:(+,-), 2:(+,+), 3:(-,+), so consecutive
        // indices differ in one sign and i to (i+1)%4 traces sides, never diagonals. With length 5
        // and width 2 the rectangle is 10 by 4 blocks, shifted +1 along perp2.
        for (int i = 0; i < 4; i++) {
            double forwardSign = (i == 0 || i == 3) ? -1 : 1;
            double perpSign = (i < 2) ? -1 : 1;
            corners[i] = center.m_82549_(forward.m_82490_(length * forwardSign))
                    .m_82549_(perp.m_82490_(width * perpSign))
                    .m_82549_(perp2.m_82490_(width * 0.5));
        }
        // The same corners shifted the other way along perp2, giving the opposite face; the two
        // faces are width apart (2 blocks by default).
        Vec3[] corners2 = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            double forwardSign = (i == 0 || i == 3) ? -1 : 1;
            double perpSign = (i < 2) ? -1 : 1;
            corners2[i] = center.m_82549_(forward.m_82490_(length * forwardSign))
                    .m_82549_(perp.m_82490_(width * perpSign))
                    .m_82546_(perp2.m_82490_(width * 0.5));
        }

        // Shared across all edges so an entity touching several edges, or a shared corner, is
        // counted once.
        Set<LivingEntity> hit = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            drawDamageLine(level, caster, values, corners[i], corners[next], damage, school, thickness, particleType, hit);
            drawDamageLine(level, caster, values, corners2[i], corners2[next], damage, school, thickness, particleType, hit);
        }
        // These four lines join each corner to its twin on the opposite face, supplying the last
        // four of the twelve edges.
        for (int i = 0; i < 4; i++) {
            drawDamageLine(level, caster, values, corners[i], corners2[i], damage, school, thickness, particleType, hit);
        }
    }

    private void drawDamageLine(ServerLevel level, LivingEntity caster, ParamValues values, Vec3 start, Vec3 end,
                                float damage, String school, float thickness,
                                ParticleOptions particleType, Set<LivingEntity> hit) {
        if (particleType != null) {
            // Five particle samples per block of edge length, never fewer than three; a 10-block
            // edge gets 50 and a 2-block edge gets 10. With no resolvable particle only the
            // drawing is skipped and damage still applies.
            int samples = Math.max(3, (int)(start.m_82554_(end) * 5));
            SpellMakerUtil.spawnParticleLine(level, particleType, start, end, samples);
        }
        for (LivingEntity e : SpellMakerUtil.gatherAlongLine(level, start, end, caster, thickness)) {
            // Set.add returns false for an entity already present, so repeat contacts on later
            // edges deal no damage.
            if (hit.add(e)) SpellMakerUtil.applyDamage(level, caster, caster, e, damage, school, values);
        }
    }
}
