package com.example.myspellsaddon.spellmaker.templates;

import com.example.myspellsaddon.entity.ai.DelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.ParamDef;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.PrefixedParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spellmaker.SpellMakerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Meta-template that fires several independently-configured sub-templates from one cast.
 *
 * <p>Each active sub-template is "armed" as its own instance with a unique key, so the same template can be added
 * more than once. Instance {@code n} of template {@code T} has key {@code "<T>#<n>"}; its parameters are the normal
 * {@code T.params()} rekeyed under that instance as {@code "<T>#<n>__<originalKey>"} (a per-instance namespace, so two
 * instances can never collide). At cast time, each active instance is cast once with a {@link PrefixedParamValues} view
 * over that instance's keys.
 */
public class HybridSpellTemplate implements SpellMakerTemplate {

    /** Comma-separated list of active component instance keys (e.g. {@code "melt_wall#0,frost_ray#0"}). */
    public static final String ACTIVE_COMPONENTS_KEY = "activeComponents";
    /** Param key for this meta-template's school. */
    public static final String SCHOOL_KEY = "school";
    /**
     * The first entry of SchoolIds.ALL serves as the default, so reordering that array changes
     * which school a hybrid falls back to.
     */
    public static final String DEFAULT_SCHOOL = SchoolIds.ALL[0];

    /** This meta-template's school, or the default when unset or blank. */
    public static String getSchool(ParamValues values) {
        // A stored but blank value would otherwise pass through, so blankness is checked
        // separately after the lookup.
        String s = values.getRaw(SCHOOL_KEY, DEFAULT_SCHOOL);
        return s.isBlank() ? DEFAULT_SCHOOL : s;
    }

    /** Counter handed to newly-armed components so instance keys are never reused. */
    private static final String NEXT_INSTANCE_SEQ_KEY = "nextInstanceSeq";

    /** Suffix appended to an instance key to form its per-instance delay-ticks param key. */
    public static final String DELAY_TICKS_KEY = "delayTicks";
    /** Suffix appended to an instance key to form its per-instance optional-cast-sound param key (a sound id, or blank). */
    public static final String CAST_SOUND_KEY = "castSound";

    @Override public String id() { return "hybrid"; }
    @Override public String displayName() { return "Hybrid"; }

    /**
     * No static params: the active-component list and each armed instance's params come from
     * {@link #activeComponentIds(ParamValues)} and {@link #componentParams(String, ParamValues)}.
     */
    @Override
    public List<ParamDef> params() {
        return List.of();
    }

    /** The ordered list of currently active component instance keys. */
    public static List<String> activeComponentIds(ParamValues values) {
        // Blank entries from stray or doubled commas are dropped, so "a#0,,b#1" yields two keys;
        // duplicate keys are kept and would each be cast.
        String raw = values.getString(ACTIVE_COMPONENTS_KEY, "");
        if (raw.isBlank()) return List.of();
        List<String> ids = new ArrayList<>();
        for (String id : raw.split(",")) {
            if (!id.isBlank()) ids.add(id);
        }
        return ids;
    }

    /**
     * The template id an instance key points to: strips the {@code "#<n>"} suffix ({@code "frost_ray#2"} →
     * {@code "frost_ray"}). A key with no suffix is treated as the template id itself.
     */
    public static String templateIdOf(String instanceKey) {
        // The last '#' is used, so a template id that itself contains '#' keeps everything before
        // the final one.
        int hash = instanceKey.lastIndexOf('#');
        return hash < 0 ? instanceKey : instanceKey.substring(0, hash);
    }

    /**
     * Arm a new instance of {@code templateId}: allocate a fresh unique key, append it to the active list, and seed that
     * instance's namespaced params with the template's defaults.
     *
     * @return the new instance key
     */
    public static String addComponent(ParamValues values, String templateId) {
        // The sequence counter only ever increases, even after removals, so a removed instance's
        // leftover params are never picked up by a new instance with the same key.
        int seq = values.getInt(NEXT_INSTANCE_SEQ_KEY, 0);
        String instanceKey = templateId + "#" + seq;
        // The counter is written before the list so that key "T#n" is consumed even if the
        // template lookup below finds nothing.
        values.setRaw(NEXT_INSTANCE_SEQ_KEY, String.valueOf(seq + 1));

        List<String> ids = new ArrayList<>(activeComponentIds(values));
        ids.add(instanceKey);
        values.setRaw(ACTIVE_COMPONENTS_KEY, String.join(",", ids));

        // For an unregistered template id the instance is still listed as active but gets no
        // seeded params; casting later skips it.
        SpellMakerTemplates.get(templateId).ifPresent(component -> {
            for (ParamDef def : component.params()) {
                // Default values are written into every param for the new instance, so a reused
                // namespace would be overwritten rather than merged.
                values.setRaw(instanceKey + "__" + def.key(), def.defaultValue());
            }
        });
        return instanceKey;
    }

    /** Disarm an instance: remove it from the active list (its namespaced param entries are left stored but unread). */
    public static void removeComponent(ParamValues values, String instanceKey) {
        List<String> ids = new ArrayList<>(activeComponentIds(values));
        // Removes only the first matching key; no param entries are cleared, which is why the
        // sequence counter must not reuse keys.
        ids.remove(instanceKey);
        values.setRaw(ACTIVE_COMPONENTS_KEY, String.join(",", ids));
    }

    /** The stored key for this instance's number of extra (editor-added) particle slots beyond the primary {@code particle}. */
    private static String extraParticleCountKey(String instanceKey) {
        return instanceKey + "__extraParticleCount";
    }

    /** True when this component instance's template exposes a primary {@code particle} param (so extra particle slots apply). */
    public static boolean hasPrimaryParticle(String instanceKey) {
        return SpellMakerTemplates.get(templateIdOf(instanceKey))
                .map(c -> c.params().stream().anyMatch(d -> d.type() == ParamType.PARTICLE && d.key().equals("particle")))
                .orElse(false);
    }

    /**
     * Add an extra particle slot to this component instance: bump its extra-slot count. Only meaningful when
     * {@link #hasPrimaryParticle}. Capped at 9 extra slots.
     */
    public static void addParticleSlot(ParamValues values, String instanceKey) {
        String countKey = extraParticleCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        // Capped at 9 extras, so with the primary there are at most 10 particle slots numbered 1
        // to 10.
        values.setRaw(countKey, String.valueOf(Math.min(current + 1, 9)));
    }

    /** Remove the most recently added extra particle slot from this component instance (never below zero — the primary stays). */
    public static void removeParticleSlot(ParamValues values, String instanceKey) {
        String countKey = extraParticleCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        // Floors at zero; slot 1, the primary particle, cannot be removed this way.
        values.setRaw(countKey, String.valueOf(Math.max(current - 1, 0)));
    }

    /** The stored key for this instance's number of extra (editor-added) step slots beyond the first. */
    private static String extraStepCountKey(String instanceKey) {
        return instanceKey + "__extraStepCount";
    }

    /** True when this component instance's template exposes a variable-length step pattern. */
    public static boolean hasStepPattern(String instanceKey) {
        return SpellMakerTemplates.get(templateIdOf(instanceKey))
                .map(c -> c.params().stream().anyMatch(d -> d.key().equals("step1Angle")))
                .orElse(false);
    }

    /**
     * Add an extra step to this component instance: bump its extra-slot count. Only meaningful when
     * {@link #hasStepPattern}; capped at 18 extra steps.
     */
    public static void addStepSlot(ParamValues values, String instanceKey) {
        String countKey = extraStepCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        // Capped at 18 extras, giving at most 19 steps; no matching removal exists in this class.
        values.setRaw(countKey, String.valueOf(Math.min(current + 1, 18)));
    }

    /** The stored key for this instance's number of extra (editor-added) roulette outcome slots beyond the first. */
    private static String extraOutcomeCountKey(String instanceKey) {
        return instanceKey + "__extraOutcomeCount";
    }

    /** True when this component instance's template exposes a variable-length roulette outcome list. */
    public static boolean hasRouletteOutcomes(String instanceKey) {
        return SpellMakerTemplates.get(templateIdOf(instanceKey))
                .map(c -> c.params().stream().anyMatch(d -> d.key().equals("outcome1Effect")))
                .orElse(false);
    }

    /**
     * Add an extra roulette outcome to this component instance: bump its extra-slot count. Only meaningful when
     * {@link #hasRouletteOutcomes}; capped at 18 extra outcomes.
     */
    public static void addOutcomeSlot(ParamValues values, String instanceKey) {
        String countKey = extraOutcomeCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        values.setRaw(countKey, String.valueOf(Math.min(current + 1, 18)));
    }

    /**
     * Remove the most recently added extra roulette outcome from this component instance. The first outcome is always
     * present, so this bottoms out at zero extras.
     */
    public static void removeOutcomeSlot(ParamValues values, String instanceKey) {
        String countKey = extraOutcomeCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        values.setRaw(countKey, String.valueOf(Math.max(current - 1, 0)));
    }

    /** The stored key for this instance's number of extra (editor-added) on-hit effect slots beyond the primary. */
    private static String extraOnHitEffectCountKey(String instanceKey) {
        return instanceKey + "__extraOnHitEffectCount";
    }

    /** True when this component instance's template exposes an on-hit effect list. */
    public static boolean hasOnHitEffect(String instanceKey) {
        return SpellMakerTemplates.get(templateIdOf(instanceKey))
                .map(c -> c.params().stream().anyMatch(d -> d.key().equals("applyOnHitEffect")))
                .orElse(false);
    }

    /**
     * Add an extra on-hit effect entry to this component instance: bump its extra-slot count. Only meaningful
     * when {@link #hasOnHitEffect}; capped at 9 extra entries.
     */
    public static void addOnHitEffectSlot(ParamValues values, String instanceKey) {
        String countKey = extraOnHitEffectCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        values.setRaw(countKey, String.valueOf(Math.min(current + 1, 9)));
    }

    /** Remove the most recently added extra on-hit effect entry from this component instance (never below zero — the primary stays). */
    public static void removeOnHitEffectSlot(ParamValues values, String instanceKey) {
        String countKey = extraOnHitEffectCountKey(instanceKey);
        int current = values.getInt(countKey, 0);
        values.setRaw(countKey, String.valueOf(Math.max(current - 1, 0)));
    }

    /**
     * The rekeyed ({@code instanceKey__originalKey}) parameter list for one component instance, labelled with the template's
     * display name — plus a per-instance delay-ticks param under {@link #DELAY_TICKS_KEY}, and an optional per-instance
     * cast sound param under {@link #CAST_SOUND_KEY}. Item params also get {@code Scale} and {@code Model} companions, and
     * any editor-added extra particle, step, outcome and on-hit effect slots are appended.
     */
    public static List<ParamDef> componentParams(String instanceKey, ParamValues values) {
        String templateId = templateIdOf(instanceKey);
        Optional<SpellMakerTemplate> componentOpt = SpellMakerTemplates.get(templateId);
        if (componentOpt.isEmpty()) return List.of();
        SpellMakerTemplate component = componentOpt.get();
        String label = component.displayName();
        List<ParamDef> rekeyed = new ArrayList<>();
        // The delay and cast sound come first in the list, ahead of the component's own params.
        rekeyed.add(ParamDef.intParam(instanceKey + "__" + DELAY_TICKS_KEY, 0,
                label + ": Delay (ticks, 20 = 1s)"));
        rekeyed.add(ParamDef.soundParam(instanceKey + "__" + CAST_SOUND_KEY, "",
                label + ": Cast Sound (optional)"));
        for (ParamDef def : component.params()) {
            // Type and default are copied unchanged; only the key gains the instance prefix and
            // the label gains the template name.
            rekeyed.add(new ParamDef(instanceKey + "__" + def.key(), def.type(),
                    def.defaultValue(), label + ": " + def.label()));
            // Every item param gains Scale and Model companions; these are extra keys that the
            // component's own params() does not declare.
            if (def.type() == ParamType.ITEM) {
                rekeyed.add(ParamDef.floatParam(instanceKey + "__" + def.key() + "Scale", 1.0f,
                        label + ": " + def.label() + " Scale"));
                rekeyed.add(ParamDef.modelParam(instanceKey + "__" + def.key() + "Model", "",
                        label + ": " + def.label() + " Model"));
            }
        }
        if (hasPrimaryParticle(instanceKey)) {
            int extraSlots = values.getInt(extraParticleCountKey(instanceKey), 0);
            // Extra slots are numbered from 2 because slot 1 is the template's own primary param;
            // with a count of 3 the slots are 2, 3 and 4.
            for (int slot = 2; slot <= 1 + extraSlots; slot++) {
                for (ParamDef slotDef : SpellMakerUtil.particleSlotParams(slot, "minecraft:crit")) {
                    rekeyed.add(new ParamDef(instanceKey + "__" + slotDef.key(),
                            slotDef.type(), slotDef.defaultValue(), label + ": " + slotDef.label()));
                }
            }
        }
        if (hasStepPattern(instanceKey)) {
            int extraSteps = values.getInt(extraStepCountKey(instanceKey), 0);
            for (int slot = 2; slot <= 1 + extraSteps; slot++) {
                for (ParamDef slotDef : SpellMakerUtil.stepSlotParams(slot, 0f, 3f)) {
                    rekeyed.add(new ParamDef(instanceKey + "__" + slotDef.key(),
                            slotDef.type(), slotDef.defaultValue(), label + ": " + slotDef.label()));
                }
            }
        }
        if (hasRouletteOutcomes(instanceKey)) {
            int extraOutcomes = values.getInt(extraOutcomeCountKey(instanceKey), 0);
            for (int slot = 2; slot <= 1 + extraOutcomes; slot++) {
                for (ParamDef slotDef : SpellMakerUtil.outcomeSlotParams(slot, "minecraft:poison")) {
                    rekeyed.add(new ParamDef(instanceKey + "__" + slotDef.key(),
                            slotDef.type(), slotDef.defaultValue(), label + ": " + slotDef.label()));
                }
            }
        }
        if (hasOnHitEffect(instanceKey)) {
            int extraOnHitEffects = values.getInt(extraOnHitEffectCountKey(instanceKey), 0);
            for (int slot = 2; slot <= 1 + extraOnHitEffects; slot++) {
                for (ParamDef slotDef : SpellMakerUtil.onHitEffectSlotParams(slot)) {
                    rekeyed.add(new ParamDef(instanceKey + "__" + slotDef.key(),
                            slotDef.type(), slotDef.defaultValue(), label + ": " + slotDef.label()));
                }
            }
        }
        return rekeyed;
    }

    /** All templates eligible to be armed as a component — every registered template except this meta-template itself. */
    public static List<SpellMakerTemplate> availableComponents() {
        List<SpellMakerTemplate> all = new ArrayList<>(SpellMakerTemplates.all());
        // Excluding this meta-template by id keeps a hybrid from arming another hybrid and nesting
        // casts.
        all.removeIf(t -> t.id().equals("hybrid"));
        return all;
    }

    @Override
    public void cast(ServerLevel level, LivingEntity caster, ParamValues values) {
        // Components fire in active-list order; with equal delays that order also decides the
        // order of their sounds and effects.
        for (String instanceKey : activeComponentIds(values)) {
            String templateId = templateIdOf(instanceKey);
            SpellMakerTemplates.get(templateId).ifPresent(component -> {
                // Each instance reads its params through its own prefixed view, so instances of
                // the same template never see each other's settings.
                PrefixedParamValues prefixed = new PrefixedParamValues(values, instanceKey);
                // Sound and delay are read from the unprefixed values using the full namespaced
                // key, outside the component's view.
                String soundId = values.getString(instanceKey + "__" + CAST_SOUND_KEY, "");
                int delayTicks = values.getInt(instanceKey + "__" + DELAY_TICKS_KEY, 0);
                Runnable fire = () -> {
                    playCastSound(level, caster, soundId);
                    component.cast(level, caster, prefixed);
                };
                // A zero or negative delay fires at once; otherwise sound and cast run together
                // later, so the sound always accompanies its own component.
                if (delayTicks <= 0) {
                    fire.run();
                } else {
                    DelayedTaskScheduler.schedule(fire, delayTicks);
                }
            });
        }
    }

    /** Plays this instance's optional cast sound at the caster's position, audible to nearby players. */
    private static void playCastSound(ServerLevel level, LivingEntity caster, String soundId) {
        if (soundId == null || soundId.isBlank()) return;
        // An unparsable id yields null here, and the sound is skipped instead of failing the cast.
        ResourceLocation id = ResourceLocation.m_135820_(soundId);
        SoundEvent sound = id == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(id);
        if (sound == null) return;
        // A null player argument sends the sound to every nearby player, including the caster.
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), sound, SoundSource.PLAYERS, 1f, 1f);
    }
}
