/*
 * Cast reads damage, radius, school and particle, and returns early if
 * SpellMakerUtil.tryEntityOrSpellOverride returns true. Otherwise it builds an orthonormal frame
 * from the caster's look vector: axis points forward, right comes from a cross product with a
 * world reference, and up is right × axis. It lays out a columns × rows grid in the right/up
 * plane, centred half a block ahead along axis. One CraftedImpactProjectile is configured, placed
 * at each grid point and given the same axis with 1.4f and 0f, so the shots keep their spacing as
 * they fly.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedImpactProjectile;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns every shot at once on a centred rows×columns grid facing the cast direction,
 * so the bolts fly together as a solid formation.
 */
public class LatticeVolleySpellTemplate implements SpellMakerTemplate {
    /**
     * Caps both grid dimensions, so one cast spawns at most 7 × 7 = 49 projectiles.
     */
    private static final int MAX_DIM = 7;

    @Override public String id() { return "lattice_volley"; }
    @Override public String displayName() { return "Lattice Volley"; }

    @Override public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
            ParamDef.itemParam("mainVisual", "minecraft:snowball", "Visual"),
            ParamDef.particleParam("particle", "minecraft:crit", "Particle"),
            ParamDef.schoolParam("school", "irons_spellbooks:fire", "School"),
            ParamDef.floatParam("damage", 5f, "Damage Per Shot"),
            ParamDef.floatParam("radius", 1.6f, "Explosion Radius"),
            ParamDef.intParam("columns", 4, "Grid Columns (capped at 7)"),
            ParamDef.intParam("rows", 3, "Grid Rows (capped at 7)"),
            ParamDef.floatParam("spacing", 0.7f, "Distance Between Adjacent Shots"),
            ParamDef.floatParam("heightOffset", 1.2f, "Grid Centre Height Above Caster Feet"),
            ParamDef.boolParam("damageOverTime", false, "Damage Over Time"),
            ParamDef.intParam("dotDurationTicks", 60, "DoT Duration (ticks)"),
            ParamDef.intParam("dotTickInterval", 10, "DoT Tick Interval (ticks)")));
        p.addAll(SpellMakerUtil.entityAndSpellParams());
        return p;
    }

    @Override public void cast(ServerLevel level, LivingEntity caster, ParamValues v) {
        float damage = v.getFloat("damage", 5f);
        float radius = v.getFloat("radius", 1.6f);
        String school = v.getString("school", "irons_spellbooks:fire");
        ParticleOptions particle = SpellMakerUtil.resolveParticle(
            v.getResourceLocation("particle", "minecraft:crit"));

        if (SpellMakerUtil.tryEntityOrSpellOverride(level, caster, v, damage, radius, school, particle))
            return;

        // Clamped to 1..MAX_DIM: 0 or a negative value gives one column, and 10 gives 7.
        int columns = Math.min(MAX_DIM, Math.max(1, v.getInt("columns", 4)));
        int rows = Math.min(MAX_DIM, Math.max(1, v.getInt("rows", 3)));
        // Spacing has no clamp. Zero puts every shot on the centre point, and a negative value
        // mirrors the grid.
        float spacing = v.getFloat("spacing", 0.7f);

        Vec3 axis = caster.m_20154_().m_82541_();
        // Crossing with world up gives a sideways vector. When the look is straight up or down
        // this product is near zero, so world x is used as the reference instead.
        Vec3 right = axis.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1.0e-4) right = axis.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        // right is a unit vector perpendicular to axis, so their cross product is already unit
        // length; the normalise only absorbs rounding.
        Vec3 up = right.m_82537_(axis).m_82541_();

        // The subtraction of m_20192_ from the m_146892_-based point lets heightOffset alone set
        // the centre height, matching the parameter's label.
        Vec3 centre = caster.m_146892_().m_82549_(axis.m_82490_(0.5))
            .m_82520_(0, v.getFloat("heightOffset", 1.2f) - caster.m_20192_(), 0);
        // The half extents centre the grid. With 4 columns and spacing 0.7, halfW = 3 × 0.7 / 2 =
        // 1.05, so the column offsets are -1.05, -0.35, 0.35 and 1.05.
        double halfW = (columns - 1) * spacing / 2.0;
        double halfH = (rows - 1) * spacing / 2.0;

        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // c * spacing - halfW runs symmetrically from -halfW to +halfW along right, and
                // the row term does the same along up.
                Vec3 spawn = centre.m_82549_(right.m_82490_(c * spacing - halfW)).m_82549_(up.m_82490_(r * spacing - halfH));
                CraftedImpactProjectile pr = new CraftedImpactProjectile(level, caster);
                // Each projectile gets its own configure call with the full ParamValues, so every
                // shot carries the same damage, radius and DoT settings.
                pr.configure(v);
                pr.setModelId(v.getString("mainVisualModel", ""));
                pr.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
                // Every shot receives the same direction and the same values, so the formation
                // holds its shape in flight.
                pr.m_6686_(axis.f_82479_, axis.f_82480_, axis.f_82481_, 1.4f, 0f);
                level.m_7967_(pr);
            }
        }
    }
}
