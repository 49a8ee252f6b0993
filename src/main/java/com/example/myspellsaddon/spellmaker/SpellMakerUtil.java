package com.example.myspellsaddon.spellmaker;

import java.util.List;

/**
 * Shared helpers for templates and the mod's entities.
 */
public final class SpellMakerUtil {

    private SpellMakerUtil() {}

    /**
     * The parameters of extra particle slot {@code slot} (2 and up): the particle, and how many,
     * how widely and how fast each burst of it is sent.
     */
    public static List<ParamDef> particleSlotParams(int slot, String defaultParticle) {
        String k = "particle" + slot;
        return List.of(
                ParamDef.particleParam(k, defaultParticle, "Particle " + slot),
                ParamDef.intParam(k + "Count", 6, "Particle " + slot + " Count"),
                ParamDef.floatParam(k + "Spread", 0.2f, "Particle " + slot + " Spread"),
                ParamDef.floatParam(k + "Speed", 0.02f, "Particle " + slot + " Speed"));
    }

    /** The parameters of step {@code slot} of a step pattern: its turn angle and its length. */
    public static List<ParamDef> stepSlotParams(int slot, float defaultAngle, float defaultDistance) {
        String k = "step" + slot;
        return List.of(
                ParamDef.floatParam(k + "Angle", defaultAngle, "Step " + slot + " Angle"),
                ParamDef.floatParam(k + "Distance", defaultDistance, "Step " + slot + " Distance"));
    }

    /** The parameters of roulette outcome {@code slot}: the effect it applies, for how long and how strong. */
    public static List<ParamDef> outcomeSlotParams(int slot, String defaultEffect) {
        String k = "outcome" + slot;
        return List.of(
                ParamDef.mobEffectParam(k + "Effect", defaultEffect, "Outcome " + slot + " Effect"),
                ParamDef.intParam(k + "Duration", 100, "Outcome " + slot + " Duration (ticks)"),
                ParamDef.intParam(k + "Amplifier", 0, "Outcome " + slot + " Amplifier"));
    }

    /** The parameters of on-hit effect entry {@code slot}: the effect, for how long and how strong. */
    public static List<ParamDef> onHitEffectSlotParams(int slot) {
        String k = "onHitEffect" + slot;
        return List.of(
                ParamDef.mobEffectParam(k, "minecraft:slowness", "On-Hit Effect " + slot),
                ParamDef.intParam(k + "Duration", 60, "On-Hit Effect " + slot + " Duration (ticks)"),
                ParamDef.intParam(k + "Amplifier", 0, "On-Hit Effect " + slot + " Amplifier"));
    }
}
