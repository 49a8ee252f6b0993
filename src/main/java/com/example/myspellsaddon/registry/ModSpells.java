package com.example.myspellsaddon.registry;

import com.example.myspellsaddon.MySpellsAddon;
import com.example.myspellsaddon.spellmaker.ParamType;
import com.example.myspellsaddon.spellmaker.SchoolIds;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.SpellMakerTemplates;
import com.example.myspellsaddon.spells.GenericTemplateSpell;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The pool spells crafted scrolls hold: one spell for every id ScrollCrafting can hand out. The
 * hybrid has a plain and a hold-to-cast pool per school, a template with a school parameter a
 * pool per school, any other template one pool; each pool has {@link #POOL_SIZE} ids.
 */
public final class ModSpells {

    /**
     * Changing this changes how many ids each pool registers, and with it which crafted ids exist.
     */
    public static final int POOL_SIZE = 50;

    public static final DeferredRegister<AbstractSpell> SPELLS = DeferredRegister.create(SpellRegistry.REGISTRY, MySpellsAddon.MODID);

    public static final List<RegistryObject<AbstractSpell>> SPELL_MAKER_TEMPLATE_SPELLS = new ArrayList<>();

    static {
        // With S schools, the hybrid registers 2 × S × 50 spells, a template with a school
        // parameter registers S × 50, and any other template registers 50.
        for (SpellMakerTemplate template : SpellMakerTemplates.all()) {
            boolean hybrid = template.id().equals("hybrid");
            boolean hasSchool = template.params().stream().anyMatch(p -> p.type() == ParamType.SCHOOL);
            for (boolean hold : hybrid ? new boolean[]{false, true} : new boolean[]{false}) {
                // Templates without a school get a single null school, giving exactly one pool.
                for (String school : hybrid || hasSchool ? SchoolIds.ALL : new String[]{null}) {
                    for (int i = 0; i < POOL_SIZE; i++) {
                        GenericTemplateSpell spell = new GenericTemplateSpell(template, school, i, hold);
                        // The spell is built once, outside the supplier, so the registry receives
                        // this same instance.
                        SPELL_MAKER_TEMPLATE_SPELLS.add(SPELLS.register(spell.getSpellResource().m_135815_(), () -> spell));
                    }
                }
            }
        }
    }

    private ModSpells() {}
}
