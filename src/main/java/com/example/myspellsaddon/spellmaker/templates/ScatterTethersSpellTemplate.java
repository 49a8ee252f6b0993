/*
 * Casting launches nodeCount CraftedTetherNode entities, at least two, from one point taken from
 * the caster. Each node flies along its own random direction inside a cone around the vector from
 * m_20154_. The linking, beam and hub parameters are not read in this file; they reach each node
 * through configure, which receives the whole ParamValues. randomConeDirection builds each
 * direction from two random draws and two axes derived from forward.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.CraftedTetherNode;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class ScatterTethersSpellTemplate implements SpellMakerTemplate {
    @Override public String id() { return "scatter_tethers"; }
    @Override public TemplateCategory category() { return TemplateCategory.SUMMON; }
    @Override public String displayName() { return "Scatter Tethers"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> p = new ArrayList<>(List.of(
                ParamDef.itemParam("nodeVisual", "minecraft:end_crystal", "Node Visual"),
                ParamDef.particleParam("beamParticle", "minecraft:electric_spark", "Beam Particle"),
                ParamDef.schoolParam("school", "irons_spellbooks:lightning", "School"),
                ParamDef.intParam("nodeCount", 6, "Number of Tethers Scattered Per Cast"),
                ParamDef.floatParam("scatterSpeed", 0.4f, "Outward Scatter Speed"),
                ParamDef.floatParam("scatterSpreadDegrees", 60.0f, "Scatter Cone Angle"),
                ParamDef.intParam("nodeLifetimeTicks", 300, "How Long a Planted Node Lasts"),
                ParamDef.floatParam("linkRange", 6.0f, "Max Distance to Auto-Link to Another Node"),
                ParamDef.intParam("linkCheckIntervalTicks", 10, "How Often Nodes Scan for New Links"),
                ParamDef.intParam("maxLinksPerNode", 4, "Max Simultaneous Beams Per Node"),
                ParamDef.floatParam("beamHitboxWidth", 0.3f, "Beam Line Hitbox Width"),
                ParamDef.floatParam("beamTickDamage", 2.0f, "Damage Per Beam Contact"),
                ParamDef.intParam("beamHitCooldownTicks", 15, "Per-Entity Hit Cooldown"),
                ParamDef.boolParam("hubBonusEnabled", true, "Nodes With 3+ Links Become Hubs"),
                ParamDef.intParam("hubLinkThreshold", 3, "Links Needed to Become a Hub"),
                ParamDef.floatParam("hubPulseDamage", 4.0f, "Bonus AoE Pulse Damage From Hub Nodes"),
                ParamDef.floatParam("hubPulseRadius", 2.0f, "Hub Pulse Radius"),
                ParamDef.intParam("hubPulseIntervalTicks", 40, "Hub Pulse Frequency")
        ));
        p.addAll(SpellMakerUtil.spellOnlyParams());
        return p;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;
        // Floor of 2 with no upper bound: 0 or 1 becomes 2, while 50 spawns 50 nodes.
        int nodeCount = Math.max(2, values.getInt("nodeCount", 6));
        float scatterSpeed = values.getFloat("scatterSpeed", 0.4f);
        float spreadDegrees = values.getFloat("scatterSpreadDegrees", 60.0f);

        Vec3 origin = caster.m_146892_();
        Vec3 forward = caster.m_20154_();

        for (int i = 0; i < nodeCount; i++) {
            // Each node draws its own direction from level.f_46441_, so the nodes spread
            // independently.
            Vec3 scatterDir = randomConeDirection(forward, spreadDegrees, level.f_46441_);
            CraftedTetherNode node = new CraftedTetherNode(level, caster);
            // Settings, model id, position and motion are all set before the node is handed to
            // level.m_7967_.
            node.configure(values);
            node.setModelId(values.getString("nodeVisualModel", ""));
            node.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            // The speed equals scatterSpeed, 0.4 by default, along scatterDir.
            node.m_20256_(scatterDir.m_82490_(scatterSpeed));
            level.m_7967_(node);
        }
    }

    private Vec3 randomConeDirection(Vec3 forward, float spreadDegrees, RandomSource random) {
        // The tilt is a random fraction of spreadDegrees. A draw of 0.5 with a spread of 60 gives
        // 30°, so the result is 0.866 along forward plus 0.5 along offsetDir. A spread of 0 leaves
        // only the forward term.
        double angleRad = Math.toRadians(random.m_188501_() * spreadDegrees);
        double azimuth = random.m_188501_() * Math.PI * 2.0;
        // The helper axis switches from (0,1,0) to (1,0,0) when forward.f_82480_ nears ±1, so it
        // is never nearly parallel to forward and perp1 cannot collapse.
        Vec3 arbitrary = Math.abs(forward.f_82480_) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 perp1 = forward.m_82537_(arbitrary).m_82541_();
        Vec3 perp2 = forward.m_82537_(perp1).m_82541_();
        // perp1 and perp2 span the plane around forward, and the azimuth turns offsetDir to a
        // random side within it.
        Vec3 offsetDir = perp1.m_82490_(Math.cos(azimuth)).m_82549_(perp2.m_82490_(Math.sin(azimuth)));
        return forward.m_82490_(Math.cos(angleRad)).m_82549_(offsetDir.m_82490_(Math.sin(angleRad))).m_82541_();
    }
}
