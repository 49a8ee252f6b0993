// Stand-in for Minecraft's ItemStack (host stub): an item, a count and an NBT tag.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    /** isEmpty */
    public boolean m_41619_() { return item == null || item == Items.f_41852_ || count <= 0; }
    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    /** setCount */
    public void m_41764_(int c) { if (this != f_41583_) count = c; }
    /** grow */
    public void m_41769_(int n) { m_41764_(count + n); }
    /** shrink */
    public void m_41774_(int n) { m_41764_(count - n); }
    /** getMaxStackSize */
    public int m_41741_() { return m_41619_() ? 64 : item.m_41459_(); }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }

    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    /** getTag */
    public CompoundTag m_41783_() { return tag; }
    /** setTag */
    public void m_41751_(CompoundTag t) { if (this != f_41583_) tag = t; }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) m_41751_(new CompoundTag());
        return tag == null ? new CompoundTag() : tag;
    }

    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41784_().m_128469_("display");
        if (name == null) {
            display.m_128473_("Name");
        } else {
            // The name is stored as plain text here and read back by getHoverName as literal text,
            // whereas Minecraft stores it as JSON component text.
            display.m_128359_("Name", name.getString());
            m_41784_().m_128365_("display", display);
        }
        return this;
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return tag != null && tag.m_128469_("display").m_128441_("Name");
    }

    /** getHoverName */
    public Component m_41786_() {
        return m_41788_() ? Component.m_237113_(tag.m_128469_("display").m_128461_("Name")) : Component.m_237115_(m_41720_().m_5524_());
    }

    /** resetHoverName */
    public void m_41787_() {
        if (tag == null) return;
        CompoundTag display = tag.m_128469_("display");
        display.m_128473_("Name");
        if (display.m_128456_()) tag.m_128473_("display");
        if (tag.m_128456_()) tag = null;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }

    /** Host: the stack as the game's saves keep it: the item's id, the count and the tag. */
    public CompoundTag save(CompoundTag out) {
        out.m_128359_("id", ForgeRegistries.ITEMS.getKey(m_41720_()).toString());
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** Host: a stack read back from {@link #save}. */
    public static ItemStack load(CompoundTag in) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(in.m_128461_("id"))), in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.m_41751_(in.m_128469_("tag").m_6426_());
        return stack;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_() + (tag != null ? " " + tag : "");
    }
}
