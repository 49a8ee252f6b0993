/*
 * Keeps a crafted scroll's template id and parameter values in one compound of the stack's tag,
 * under "template" and "params".
 */
package com.example.myspellsaddon.spellmaker;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * The template id and values a crafted scroll carries.
 */
public final class CraftedSpellData {

    private static final String KEY = "MSA_Crafted";

    private CraftedSpellData() {}

    /**
     * False both for a stack with no tag and for one whose tag lacks the compound.
     */
    public static boolean hasData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(KEY);
    }

    public static String readTemplateId(ItemStack stack) {
        // An empty string when the stack has no crafted data.
        return hasData(stack) ? stack.m_41783_().m_128469_(KEY).m_128461_("template") : "";
    }

    public static ParamValues readValues(ItemStack stack) {
        // Fresh, empty values when the stack has no crafted data.
        return hasData(stack) ? ParamValues.read(stack.m_41783_().m_128469_(KEY).m_128469_("params")) : new ParamValues();
    }

    public static void write(ItemStack stack, String templateId, ParamValues values) {
        CompoundTag data = new CompoundTag();
        data.m_128359_("template", templateId);
        data.m_128365_("params", values.write());
        // Creates the stack's tag if it has none, and replaces any earlier crafted data as a
        // whole.
        stack.m_41784_().m_128365_(KEY, data);
    }
}
