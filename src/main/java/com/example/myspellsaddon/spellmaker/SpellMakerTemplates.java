package com.example.myspellsaddon.spellmaker;

import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import io.redspace.ironsspellbooks.api.spells.ISpellContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every Spell Maker template by id, and where a cast finds its values.
 */
public final class SpellMakerTemplates {

    private static final ResourceLocation SCROLL_ID = new ResourceLocation("irons_spellbooks", "scroll");
    private static final Map<String, SpellMakerTemplate> BY_ID = new LinkedHashMap<>();

    static {
        register(new HybridSpellTemplate());
    }

    private SpellMakerTemplates() {}

    private static void register(SpellMakerTemplate template) {
        BY_ID.put(template.id(), template);
    }

    public static List<SpellMakerTemplate> all() {
        return new ArrayList<>(BY_ID.values());
    }

    public static Optional<SpellMakerTemplate> get(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** The scroll item crafted spells go on, or null when it is not registered. */
    public static Item scrollItem() {
        Item item = ForgeRegistries.ITEMS.getValue(SCROLL_ID);
        return item == Items.f_41852_ ? null : item;
    }

    /**
     * The values a cast of {@code spellId} made with {@code template} uses: those of a held
     * crafted scroll of that template and spell (main hand first), else, on the server, those
     * stored world-wide for the spell id.
     */
    public static Optional<ParamValues> findCastingParams(LivingEntity caster, SpellMakerTemplate template, ResourceLocation spellId) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = caster.m_21120_(hand);
            if (stack.m_41720_() == scrollItem()
                    && CraftedSpellData.hasData(stack)
                    && template.id().equals(CraftedSpellData.readTemplateId(stack))
                    && ISpellContainer.get(stack).getSpellAtIndex(0).getSpell().getSpellId().equals(spellId.toString())) {
                return Optional.of(CraftedSpellData.readValues(stack));
            }
        }
        if (caster.m_9236_() instanceof ServerLevel level) {
            return GlobalSpellRegistry.findParams(level, spellId.toString(), template.id());
        }
        return Optional.empty();
    }
}
