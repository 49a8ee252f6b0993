package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.network.ModNetwork;
import com.example.myspellsaddon.network.SyncSpellIconsPacket;
import com.example.myspellsaddon.network.SyncSpellNamesPacket;
import com.example.myspellsaddon.registry.ModSpells;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.RegistryObject;

/**
 * Crafts a configured spell scroll given a template and parameter set and gives it to
 * the player.
 */
public final class ScrollCrafting {

    private ScrollCrafting() {}

    /**
     * 5-arg variant — defaults {@code iconItemId} to empty.
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> params,
                                      String customName, int spellLevel) {
        // Passes an empty icon item, which setIconItem treats as removing any icon tag.
        return craftAndGive(player, templateId, params, customName, spellLevel, "");
    }

    /**
     * 6-arg variant (no {@code spellIconItemId}) — defaults the spell icon to empty and
     * {@code creativeOverride} to false.
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> params,
                                      String customName, int spellLevel, String iconItemId) {
        // The empty spell icon is stored as blank in the registry, and the sync packet then clears
        // any cached client icon for that id.
        return craftAndGive(player, templateId, params, customName, spellLevel, iconItemId, "", false);
    }

    /**
     * Core overload — also takes {@code spellIconItemId} (stored in {@link GlobalSpellRegistry}
     * and synced to clients) and {@code creativeOverride} — when true, the scroll item is
     * stamped with {@link LockedSpellUtil#markCreativeOverride} so the locked-spell enforcer
     * leaves it alone. {@code iconItemId} is stored on the stack via {@link SpellIconUtil}.
     *
     * @param customName     The custom name for the spell (optional)
     * @param iconItemId     The icon item id stored on the scroll (e.g. "minecraft:torch")
     * @param spellIconItemId The spell icon item id stored in the global registry
     * @param creativeOverride When true, mark the scroll so the locked-spell enforcer won't touch it
     * @return the exact spell id given, or {@code null} if the template, pool slot or scroll item is missing
     */
    public static String craftAndGive(ServerPlayer player, String templateId, Map<String, String> params,
                                      String customName, int spellLevel, String iconItemId, String spellIconItemId,
                                      boolean creativeOverride) {
        Optional<SpellMakerTemplate> templateOpt = SpellMakerTemplates.get(templateId);
        if (templateOpt.isEmpty()) return null;
        SpellMakerTemplate template = templateOpt.get();

        // Claims the next free pool slot; when the pool is exhausted or no registered spell has
        // that id, nothing is crafted.
        AbstractSpell templateSpell = claimPoolSlot(player, template, params);
        if (templateSpell == null) return null;
        String targetSpellId = templateSpell.getSpellId();

        Item scrollItem = SpellMakerTemplates.scrollItem();
        if (scrollItem == null) return null;
        ItemStack stack = new ItemStack(scrollItem);

        // Write the container directly with the pool spell, level clamped to 1..5.
        int level = spellLevel <= 0 ? 1 : spellLevel;
        level = Math.max(1, Math.min(5, level));
        ISpellContainer.createScrollContainer(templateSpell, level, stack);
        // Apply custom icon item if provided
        SpellIconUtil.setIconItem(stack, iconItemId);
        // If creative override, mark the scroll so LockedSpellEnforcer leaves it alone.
        if (creativeOverride) {
            LockedSpellUtil.markCreativeOverride(stack);
        }
        // Stamp the scroll with crafted-spell data.
        ParamValues craftedValues = new ParamValues(params);
        CraftedSpellData.write(stack, templateId, craftedValues);
        CraftedSpellStore.save(player, targetSpellId, templateId, craftedValues);
        // Register globally under this exact id.
        GlobalSpellRegistry.save(player.m_284548_(), targetSpellId, templateId, craftedValues, customName, spellIconItemId);
        // Push the chosen custom name + spell icon to every connected client.
        ModNetwork.CHANNEL.send(
                PacketDistributor.ALL.noArg(),
                SyncSpellNamesPacket.single(targetSpellId, customName));
        ModNetwork.CHANNEL.send(
                PacketDistributor.ALL.noArg(),
                SyncSpellIconsPacket.single(targetSpellId, spellIconItemId));

        // Set display name only when a custom name is explicitly provided.
        if (customName != null && !customName.isBlank()) {
            stack.m_41714_(Component.m_237113_(customName));
        }

        // Send item to inventory, or drop it if the inventory is full
        if (!player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }

        return targetSpellId;
    }

    /**
     * Returns the registered template spell for the next pool slot of {@code template} +
     * {@code params}, or {@code null} if none matches.
     */
    public static AbstractSpell claimPoolSlot(ServerPlayer player, SpellMakerTemplate template, Map<String, String> params) {
        // The hybrid template picks its school from the fixed "school" key, so its schema is not
        // searched.
        String schoolParamKey = template.id().equals("hybrid")
                ? null
                : template.params().stream()
                        .filter(p -> p.type() == ParamType.SCHOOL)
                        .map(ParamDef::key)
                        .findFirst()
                        .orElse(null);

        String basePoolKey;
        if (template.id().equals("hybrid")) {
            String school = params.getOrDefault("school", HybridSpellTemplate.DEFAULT_SCHOOL);
            String holdSuffix = isHoldToCast(params) ? "_hold" : "";
            // Example: a hold-to-cast hybrid with a fire school yields
            // myspellsaddon:hybrid_template_hold_ plus the school suffix.
            basePoolKey = "myspellsaddon:" + template.id() + "_template" + holdSuffix + "_" + SchoolIds.suffix(school);
        } else if (schoolParamKey != null) {
            String schoolId = params.getOrDefault(schoolParamKey, "irons_spellbooks:fire");
            basePoolKey = "myspellsaddon:" + template.id() + "_template_" + SchoolIds.suffix(schoolId);
        } else {
            basePoolKey = "myspellsaddon:" + template.id() + "_template";
        }

        int poolIndex = CraftedSpellStore.nextPoolIndex(player, basePoolKey, 50);
        // Index 0 or below maps to the bare base id, so the first slot has no _v suffix; otherwise
        // e.g. 3 gives _v3.
        String suffix = poolIndex <= 0 ? "" : "_v" + poolIndex;
        String targetSpellId = basePoolKey + suffix;

        // Returns null if no registered spell has the computed id, which makes craftAndGive give
        // nothing.
        return ModSpells.SPELL_MAKER_TEMPLATE_SPELLS.stream()
                .map(RegistryObject::get)
                .filter(s -> s.getSpellId().equals(targetSpellId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Checks whether an exact spell id (e.g. {@code myspellsaddon:hybrid_template_hold_fire_v10})
     * belongs to a hold-to-cast pool, judged by the {@code _template_hold} part of the id.
     */
    public static boolean isHoldSpellId(String exactSpellId) {
        // Null-safe substring test; it depends on hold pools being the only ids containing
        // _template_hold.
        return exactSpellId != null && exactSpellId.contains("_template_hold");
    }

    public static boolean isHoldToCast(Map<String, String> params) {
        // The hybrid is hold-to-cast if ANY active component is continuous.
        ParamValues v = new ParamValues(params);
        for (String ik : HybridSpellTemplate.activeComponentIds(v)) {
            String templateId = HybridSpellTemplate.templateIdOf(ik);
            // A component whose template id is unknown counts as INSTANT rather than failing.
            boolean isHold = CastType.CONTINUOUS
                    == SpellMakerTemplates.get(templateId)
                    .map(SpellMakerTemplate::castType)
                    .orElse(CastType.INSTANT);
            if (isHold) {
                return true;
            }
        }
        return false;
    }
}
