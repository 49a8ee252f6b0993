/*
 * Alternates between setting a return point and using it. cast looks up the caster's stored
 * anchor. If the anchor is in the same dimension and within anchorExpiryTicks of being set, cast
 * moves the caster there and clears it; otherwise it records a fresh anchor. Anchors live in one
 * static map keyed by caster UUID, so every instance of this template shares them, and they exist
 * only in memory.
 */
package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;
import com.example.myspellsaddon.spellmaker.TemplateCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Stores a per-caster anchor point in memory, then teleports the caster back to it on the next
 * cast, with a departure/arrival particle pair bracketing the jump.
 *
 * A cast with no stored anchor, or one that is expired or in another dimension, records a new
 * anchor at the caster's position instead.
 */
public class RecallSpellTemplate implements SpellMakerTemplate {

    /**
     * dimension is the level's location at set time, pos is the caster's position, and setAtTick
     * is the level time that cast read.
     */
    private record Anchor(ResourceLocation dimension, Vec3 pos, long setAtTick) {}

    /**
     * Holds one entry per caster UUID, and a new put replaces any older anchor.
     */
    private static final Map<UUID, Anchor> ANCHORS = new ConcurrentHashMap<>();

    @Override public String id() { return "recall"; }

    @Override
    public TemplateCategory category() { return TemplateCategory.MOVEMENT; }

    @Override public String displayName() { return "Recall"; }

    @Override
    public List<ParamDef> params() {
        List<ParamDef> params = new ArrayList<>(List.of(
            ParamDef.particleParam("particle", "minecraft:portal", "Particle"),
            ParamDef.intParam("anchorExpiryTicks", 1200, "How Long an Anchor Stays Usable (ticks)")
        ));
        params.addAll(SpellMakerUtil.spellOnlyParams());
        return params;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        if (SpellMakerUtil.tryBoundSpellOverride(level, caster, values)) return;

        ResourceLocation dim = level.m_46472_().m_135782_();
        long now = level.m_46467_();
        // Expiry is floored at 1 tick, so a zero or negative setting still leaves a one-tick
        // window.
        int expiry = Math.max(1, values.getInt("anchorExpiryTicks", 1200));
        ParticleOptions particle = SpellMakerUtil.resolveParticle(values.getResourceLocation("particle", "minecraft:portal"));

        Anchor anchor = ANCHORS.get(caster.m_20148_());
        // The age bound is inclusive: an anchor set at tick 1000 with the default 1200 is still
        // usable at tick 2200 but not at 2201.
        boolean usable = anchor != null
            && anchor.dimension().equals(dim)
            && now - anchor.setAtTick() <= expiry;

        if (usable) {
            if (particle != null) {
                // Departure particles go at the old position before the move, and arrival
                // particles go at the anchor after it.
                level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 1, caster.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
            }
            caster.m_6021_(anchor.pos().f_82479_, anchor.pos().f_82480_, anchor.pos().f_82481_);
            if (particle != null) {
                level.m_8767_(particle, anchor.pos().f_82479_, anchor.pos().f_82480_ + 1, anchor.pos().f_82481_, 20, 0.3, 0.6, 0.3, 0.02);
            }
            // Removing the anchor makes the next cast set a new one instead of recalling again.
            ANCHORS.remove(caster.m_20148_());
        } else {
            // An expired or other-dimension anchor is overwritten here rather than used. The
            // marker burst sits 0.2 above the feet and uses 16 particles instead of the jump's 20.
            ANCHORS.put(caster.m_20148_(), new Anchor(dim, caster.m_20182_(), now));
            if (particle != null) {
                level.m_8767_(particle, caster.m_20185_(), caster.m_20186_() + 0.2, caster.m_20189_(), 16, 0.4, 0.1, 0.4, 0.01);
            }
        }
    }
}
