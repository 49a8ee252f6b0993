/*
 * Turns a spell-maker template into a registered spell whose id, cast type and cast time come from
 * the template plus optional hold, school and pool-index settings, with zero mana cost and zero
 * cooldown. On the client, cast start looks up the caster's parameters, returns the first
 * animation of their animation stack and schedules the remaining entries, stops and a progress bar
 * as delayed tasks. On the server, onCast resolves the same parameters, falling back to template
 * defaults, and hands them to the template's cast. Display names prefer a client-cached custom
 * name over the template's own.
 */
package com.example.myspellsaddon.spells;

import com.example.myspellsaddon.client.CastProgressTracker;
import com.example.myspellsaddon.client.ClientDelayedTaskScheduler;
import com.example.myspellsaddon.spellmaker.CastAnimationStack;
import com.example.myspellsaddon.spellmaker.ClientSpellNameCache;
import com.example.myspellsaddon.spellmaker.ParamValues;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellAnimationIds;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.AutoSpellConfig;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.AnimationHolder;
import io.redspace.ironsspellbooks.player.ClientSpellCastHelper;
import io.redspace.ironsspellbooks.render.animation.AnimationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

@AutoSpellConfig
public class GenericTemplateSpell extends AbstractSpell {
    private final SpellMakerTemplate template;
    private final ResourceLocation spellId;
    private final DefaultConfig defaultConfig;
    /**
     * When true, the cast type becomes continuous, the id gains "_hold" and castTime is set to the
     * hold maximum.
     */
    private final boolean forceContinuous;

    /**
     * Hold-to-cast limit in ticks, used as castTime for the forced continuous variant.
     */
    public static final int HOLD_TO_CAST_MAX_TICKS = 200;

    public GenericTemplateSpell(SpellMakerTemplate template) {
        this(template, null, 0);
    }

    public GenericTemplateSpell(SpellMakerTemplate template, String schoolId) {
        this(template, schoolId, 0);
    }

    public GenericTemplateSpell(SpellMakerTemplate template, String schoolId, int poolIndex) {
        this(template, schoolId, poolIndex, false);
    }

    public GenericTemplateSpell(SpellMakerTemplate template, String schoolId, int poolIndex, boolean forceContinuous) {
        this.template = template;
        this.forceContinuous = forceContinuous;
        // Suffix order is hold, then school, then index, so template "fireball" with a school,
        // poolIndex 2 and forceContinuous gives "myspellsaddon:fireball_template_hold_<school
        // suffix>_v2". A poolIndex of zero or less adds no index suffix.
        String schoolSuffix = schoolId == null ? "" : "_" + SchoolIds.suffix(schoolId);
        String indexSuffix = poolIndex <= 0 ? "" : "_v" + poolIndex;
        String continuousSuffix = forceContinuous ? "_hold" : "";
        this.spellId = new ResourceLocation("myspellsaddon", template.id() + "_template" + continuousSuffix + schoolSuffix + indexSuffix);
        // A null schoolId leaves this null, and the config below falls back to the nature school.
        ResourceLocation school = schoolId == null ? null : ResourceLocation.m_135820_(schoolId);
        this.defaultConfig = new DefaultConfig()
                .setMinRarity(SpellRarity.RARE)
                .setSchoolResource(school != null ? school : SchoolRegistry.NATURE_RESOURCE)
                .setMaxLevel(5)
                .setCooldownSeconds(0)
                .build();
        // Mana cost is zero at every level and spell power stays at 1 whatever the level.
        this.manaCostPerLevel = 0;
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 0;
        this.castTime = forceContinuous ? HOLD_TO_CAST_MAX_TICKS : 0;
        this.baseManaCost = 0;
    }

    @Override
    public MutableComponent getDisplayName(Player player) {
        // Null or blank cached names fall back to the template's display name; the cache is keyed
        // by the full id string.
        String custom = ClientSpellNameCache.get(spellId.toString());
        return custom == null || custom.isBlank()
                ? Component.m_237113_(template.displayName())
                : Component.m_237113_(custom);
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Two tooltip lines: the translated template label and the spell id in dark gray.
        return List.of(
                Component.m_237110_("ui.myspellsaddon.spellmaker_template", template.displayName()),
                Component.m_237113_(spellId.toString()).m_130940_(ChatFormatting.DARK_GRAY)
        );
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public CastType getCastType() {
        // The hold variant overrides whatever cast type the template declares.
        return forceContinuous ? CastType.CONTINUOUS : template.castType();
    }

    @Override
    public AnimationHolder getCastStartAnimation() {
        // Client-only, because the resolver reads the client's local player; on a server, or when
        // nothing resolves, the parent animation is used.
        if (FMLEnvironment.dist.isClient()) {
            AnimationHolder templateAnimation = resolveClientCastAnimation();
            if (templateAnimation != null) return templateAnimation;
        }
        return super.getCastStartAnimation();
    }

    /**
     * Returns null when there is no local player or no casting parameters; otherwise it also
     * schedules the rest of the stack as a side effect.
     */
    private AnimationHolder resolveClientCastAnimation() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return null;
        var values = SpellMakerTemplates.findCastingParams(player, this.template, this.spellId);
        return values.map(p -> {
            scheduleAnimationStackPlayback(player, p);
            String id = CastAnimationStack.firstAnimationId(p);
            return SpellAnimationIds.holder(id);
        }).orElse(null);
    }

    /**
     * Maps player UUID to the game time of the last scheduling; static, so all template spells
     * share it.
     */
    private static final Map<UUID, Long> LAST_ANIMATION_STACK_SCHEDULE = new HashMap<>();

    private void scheduleAnimationStackPlayback(LocalPlayer player, ParamValues values) {
        long now = player.m_9236_().m_46467_();
        // Skip if this player's stack was already scheduled within the last couple of ticks
        Long last = LAST_ANIMATION_STACK_SCHEDULE.get(player.m_20148_());
        // With last = 100, a call at now = 101 returns early, while one at now = 102 schedules
        // again.
        if (last != null && now - last < 2L) return;
        LAST_ANIMATION_STACK_SCHEDULE.put(player.m_20148_(), now);

        List<CastAnimationStack.Entry> stack = CastAnimationStack.entries(values);
        // Ends at the latest tick any entry starts or stops: entries (delay 0, stop 10) and (delay
        // 15, stop 0) give 15.
        int progressEnd = 0;
        for (CastAnimationStack.Entry entry : stack) {
            progressEnd = Math.max(progressEnd, Math.max(entry.delayTicks(), entry.stopAtTick()));
        }
        // No progress bar when every delay and stop tick is zero; the label uses the same fallback
        // as getDisplayName.
        if (progressEnd > 0) {
            String label = ClientSpellNameCache.get(this.spellId.toString());
            if (label == null || label.isBlank()) label = this.template.displayName();
            CastProgressTracker.start(label, progressEnd);
        }

        if (!stack.isEmpty()) {
            // The first entry plays through the holder returned to the caster, so only its stop
            // needs scheduling here.
            CastAnimationStack.Entry first = stack.get(0);
            if (first.stopAtTick() > 0) {
                ClientDelayedTaskScheduler.schedule(() -> AnimationHelper.cancelPlayerAnimation(player), Math.max(1, first.stopAtTick()));
            }
        }

        // Every delay is raised to at least one tick, so a zero delay runs on the next tick.
        for (int i = 1; i < stack.size(); i++) {
            CastAnimationStack.Entry entry = stack.get(i);
            // A "stop" entry only cancels the current animation at its delay and starts nothing.
            if ("stop".equals(entry.animationId())) {
                ClientDelayedTaskScheduler.schedule(() -> AnimationHelper.cancelPlayerAnimation(player), Math.max(1, entry.delayTicks()));
                continue;
            }
            AnimationHolder holder = SpellAnimationIds.holder(entry.animationId());
            // If the holder has no player animation nothing is started, but the entry's stop is
            // still scheduled below.
            holder.getForPlayer().ifPresent(resource -> ClientDelayedTaskScheduler.schedule(
                    () -> ClientSpellCastHelper.animatePlayerStart(player, resource),
                    Math.max(1, entry.delayTicks())
            ));
            if (entry.stopAtTick() > 0) {
                ClientDelayedTaskScheduler.schedule(() -> AnimationHelper.cancelPlayerAnimation(player), Math.max(1, entry.stopAtTick()));
            }
        }
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Only the server runs the template's effect; client calls go straight to the parent.
        if (level instanceof ServerLevel serverLevel) {
            ParamValues values = SpellMakerTemplates.findCastingParams(entity, this.template, this.spellId)
                    .orElseGet(() -> ParamValues.defaultsFor(this.template));
            this.template.cast(serverLevel, entity, values);
        }
        // Called on both sides, after the template's cast on the server.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
