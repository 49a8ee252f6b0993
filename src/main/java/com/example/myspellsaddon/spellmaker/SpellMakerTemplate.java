package com.example.myspellsaddon.spellmaker;

import io.redspace.ironsspellbooks.api.spells.CastType;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * A Spell Maker template — one shape/effect skeleton that is cast with a set of
 * {@link ParamValues}.
 * <p>
 * A template advertises the parameters it exposes ({@link #params()}); the resulting
 * {@link ParamValues} are passed to {@link #cast}.
 */
public interface SpellMakerTemplate {

    /** Stable id of this template. */
    String id();

    /** Display name of this template. */
    String displayName();

    /** Display category for template browsing. Default implementation returns ATTACK. */
    default TemplateCategory category() {
        return TemplateCategory.ATTACK;
    }

    /** Param schema for this template. */
    List<ParamDef> params();

    /**
     * Returns {@code true} if this template's params include a {@code mainVisual} or
     * {@code useEntity} slot. Computed from {@link #params()}.
     */
    default boolean usesVisualOrEntity() {
        // Only keys are compared, exactly and case-sensitively; the param type plays no part.
        for (ParamDef def : params()) {
            if ("mainVisual".equals(def.key()) || "useEntity".equals(def.key())) return true;
        }
        return false;
    }

    /**
     * Maximum number of extra (non-main) particle slots this template supports. The default
     * is 0.
     */
    default int maxExtraParticleSlots() {
        return 0;
    }

    /**
     * Server-side cast.
     */
    void cast(ServerLevel level, LivingEntity caster, ParamValues values);

    /**
     * Cast mode this template will produce. Defaults to INSTANT; templates whose effect should
     * persist while the player holds the cast key override this to {@link CastType#CONTINUOUS}.
     */
    default CastType castType() {
        // Hold-to-cast pool routing in ScrollCrafting reads this, so changing it moves newly
        // crafted hybrids to other pool ids.
        return CastType.INSTANT;
    }

    /**
     * Maximum ticks this template's effect should run when continuous. Only relevant when
     * {@link #castType()} returns {@link CastType#CONTINUOUS}. Default 200 = 10s.
     */
    default int maxHoldTicks() {
        // At 20 ticks per second, 200 ticks is 10 seconds.
        return 200;
    }
}
