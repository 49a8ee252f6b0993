/*
 * Lets the player pick one spell effect from HybridSpellTemplate.availableComponents(), narrowed
 * by a text query and a chosen filter, and hands it to the onPick callback. m_7856_ adds Cancel,
 * the search box and the filter button, then refreshEntries fills the lower list area with either
 * the filter options or the matching effects, depending on filterMenuOpen. Both views share one
 * scroll offset. Each change of search, filter or menu state resets it to 0, and refreshEntries
 * clamps it. Picking an effect or cancelling returns to the parent screen through m_7379_.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;
import com.example.myspellsaddon.spellmaker.TemplateCategory;
import com.example.myspellsaddon.spellmaker.templates.HybridSpellTemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Picker screen: a search box, a filter dropdown (click to expand/collapse an inline
 * option list) and a scrollable list of effect buttons. Clicking an effect hands it
 * back to the caller and closes the picker.
 */
public class ComponentPickerScreen extends Screen {

    /**
     * Layout in pixels, measured from guiLeft/guiTop. The list starts 58 below the panel top and
     * holds VISIBLE_ROWS rows of ROW_HEIGHT, so LIST_HEIGHT is 10 × 14 = 140.
     */
    private static final int PANEL_WIDTH = 260;
    private static final int VISIBLE_ROWS = 10;
    private static final int ROW_HEIGHT = 14;
    private static final int SEARCH_Y = 24;
    private static final int CATEGORY_Y = 40;
    private static final int LIST_TOP = 58;
    private static final int LIST_HEIGHT = VISIBLE_ROWS * ROW_HEIGHT;

    private final Screen parent;
    private final Consumer<SpellMakerTemplate> onPick;
    /**
     * Current query text, kept outside the box so m_7856_ can seed a newly built EditBox with it
     * and the query survives a rebuild.
     */
    private String search = "";
    private EditBox searchBox;

    /**
     * A filter entry: the label is shown on the filter button and on the menu rows, and test
     * decides which templates stay in the effect list.
     */
    private record Filter(String label, Predicate<SpellMakerTemplate> test) {}
    private final List<Filter> filters = buildFilters();
    /**
     * Index into filters of the active filter. Index 0 is the catch-all "All" entry, so the list
     * starts unfiltered.
     */
    private int filterIndex = 0;
    /**
     * When true, the list area shows filter options instead of effects.
     */
    private boolean filterMenuOpen = false;
    private Button categoryButton;
    /**
     * Offset of the first visible row, shared by the effect list and the filter menu.
     */
    private int scroll = 0;

    /**
     * Every button refreshEntries added, rows and arrows alike, so the next refresh can take them
     * all off the screen before laying out new ones.
     */
    private final List<Button> entryButtons = new ArrayList<>();

    /**
     * Builds the filters in a fixed order: All, then one per TemplateCategory value in declaration
     * order, then two filters on usesVisualOrEntity that split all templates into complementary
     * halves. The order matters because filterIndex points into this list.
     */
    private static List<Filter> buildFilters() {
        List<Filter> list = new ArrayList<>();
        list.add(new Filter("All", t -> true));
        for (TemplateCategory cat : TemplateCategory.values()) {
            list.add(new Filter(cat.displayName(), t -> t.category() == cat));
        }
        list.add(new Filter("Projectile / Visual (swappable look)", SpellMakerTemplate::usesVisualOrEntity));
        list.add(new Filter("Particle / Scripted (no projectile)", t -> !t.usesVisualOrEntity()));
        return list;
    }

    public ComponentPickerScreen(Screen parent, Consumer<SpellMakerTemplate> onPick) {
        super(Component.m_237113_("Add Effect"));
        this.parent = parent;
        this.onPick = onPick;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        // entryButtons is emptied alongside m_169413_ so refreshEntries does not try to remove
        // buttons from an earlier build.
        entryButtons.clear();
        int x = guiLeft();
        int y = guiTop();
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x, y, 60, 16).m_253136_());

        searchBox = new EditBox(f_96547_, x, y + SEARCH_Y, PANEL_WIDTH, 14, Component.m_237113_("Search"));
        searchBox.m_94199_(64);
        searchBox.m_94144_(search);
        // Every edit stores the text, jumps back to the first row and rebuilds the list, so
        // results follow each keystroke.
        searchBox.m_94151_(text -> {
            search = text;
            scroll = 0;
            refreshEntries();
        });
        this.m_142416_(searchBox);
        this.m_264313_(searchBox);

        categoryButton = Button.m_253074_(Component.m_237113_(categoryLabel()),
                        b -> toggleFilterMenu())
                .m_252987_(x, y + CATEGORY_Y, PANEL_WIDTH, 14).m_253136_();
        this.m_142416_(categoryButton);

        refreshEntries();
    }

    private String categoryLabel() {
        // Closed it reads "Filter: All"; open it reads "Filter ▼ All".
        return (filterMenuOpen ? "Filter ▼ " : "Filter: ") + filters.get(filterIndex).label();
    }

    private void toggleFilterMenu() {
        filterMenuOpen = !filterMenuOpen;
        scroll = 0;
        categoryButton.m_93666_(Component.m_237113_(categoryLabel()));
        refreshEntries();
    }

    /**
     * Choosing an option always closes the menu and resets scroll, so the effect list reappears at
     * its top under the new filter.
     */
    private void chooseFilter(int index) {
        filterIndex = index;
        filterMenuOpen = false;
        scroll = 0;
        categoryButton.m_93666_(Component.m_237113_(categoryLabel()));
        refreshEntries();
    }

    /**
     * Replaces every list-area button. It first removes the previous ones, then builds either the
     * filter options or up to VISIBLE_ROWS matching effects starting at scroll, plus ^/v arrows
     * when the content exceeds ten rows. Each arrow calls back into this method, so scrolling is
     * just a change to scroll followed by a rebuild.
     */
    private void refreshEntries() {
        for (Button button : entryButtons) {
            this.m_169411_(button);
        }
        entryButtons.clear();

        int x = guiLeft();
        int listTop = guiTop() + LIST_TOP;

        if (filterMenuOpen) {
            // The filter dropdown is itself a scrolling list when it doesn't all fit.
            int menuMaxScroll = Math.max(0, filters.size() - VISIBLE_ROWS);
            scroll = Math.min(scroll, menuMaxScroll);
            // Example with 14 filters: menuMaxScroll is 4, and at scroll 4 the menu shows options
            // 4..13, ten in all.
            int menuRows = Math.min(VISIBLE_ROWS, filters.size() - scroll);
            for (int i = 0; i < menuRows; i++) {
                int idx = scroll + i;
                boolean current = idx == filterIndex;
                // The active filter gets a check mark. Options are narrowed by 20 pixels only when
                // arrows are needed, which leaves room for the 18-wide arrow column at x + 242.
                Button option = Button.m_253074_(
                                Component.m_237113_((current ? "✔ " : "") + filters.get(idx).label()),
                                b -> chooseFilter(idx))
                        .m_252987_(x, listTop + i * ROW_HEIGHT, PANEL_WIDTH - (menuMaxScroll > 0 ? 20 : 0), ROW_HEIGHT - 1)
                        .m_253136_();
                entryButtons.add(option);
                this.m_142416_(option);
            }
            if (menuMaxScroll > 0) {
                Button up = Button.m_253074_(Component.m_237113_("^"), b -> {
                    scroll = Math.max(0, scroll - 1);
                    refreshEntries();
                }).m_252987_(x + PANEL_WIDTH - 18, listTop, 18, ROW_HEIGHT).m_253136_();
                // f_93623_ is false on an arrow with no further rows in its direction: ^ at the
                // top, v at the bottom.
                up.f_93623_ = scroll > 0;
                entryButtons.add(up);
                this.m_142416_(up);
                Button down = Button.m_253074_(Component.m_237113_("v"), b -> {
                    scroll = Math.min(menuMaxScroll, scroll + 1);
                    refreshEntries();
                }).m_252987_(x + PANEL_WIDTH - 18, listTop + LIST_HEIGHT - ROW_HEIGHT, 18, ROW_HEIGHT).m_253136_();
                down.f_93623_ = scroll < menuMaxScroll;
                entryButtons.add(down);
                this.m_142416_(down);
            }
            // Skips the effect list entirely while the menu is open.
            return;
        }

        // A blank or whitespace-only query matches everything. Otherwise a case-insensitive
        // substring of either the display name or the id is enough.
        String query = search.trim().toLowerCase(Locale.ROOT);
        Predicate<SpellMakerTemplate> filter = filters.get(filterIndex).test();
        List<SpellMakerTemplate> matches = new ArrayList<>();
        for (SpellMakerTemplate template : HybridSpellTemplate.availableComponents()) {
            if (!filter.test(template)) continue;
            if (!query.isEmpty() && !template.displayName().toLowerCase(Locale.ROOT).contains(query)
                    && !template.id().toLowerCase(Locale.ROOT).contains(query)) continue;
            matches.add(template);
        }
        // Sorted by display name in String's natural, case-sensitive order, so capitalized names
        // come before lowercase ones.
        matches.sort(Comparator.comparing(SpellMakerTemplate::displayName));

        // Example: 23 matches give maxScroll 13, and scroll 13 shows matches 13..22. If a narrower
        // query later leaves 5 matches, scroll is clamped to 0.
        int maxScroll = Math.max(0, matches.size() - VISIBLE_ROWS);
        scroll = Math.min(scroll, maxScroll);
        int rowsShown = Math.min(VISIBLE_ROWS, matches.size() - scroll);
        for (int i = 0; i < rowsShown; i++) {
            SpellMakerTemplate template = matches.get(scroll + i);
            int rowY = listTop + i * ROW_HEIGHT;
            // Hands the chosen template to the caller before returning to the parent. Effect rows
            // are always 20 narrower than the panel, whether or not arrows are shown.
            Button entryButton = Button.m_253074_(Component.m_237113_(template.displayName()), b -> {
                        onPick.accept(template);
                        m_7379_();
                    })
                    .m_252987_(x, rowY, PANEL_WIDTH - 20, ROW_HEIGHT - 1)
                    .m_253136_();
            entryButtons.add(entryButton);
            this.m_142416_(entryButton);
        }

        // The arrows occupy the first and last row slots; the down arrow sits at listTop + 140 −
        // 14.
        if (maxScroll > 0) {
            Button up = Button.m_253074_(Component.m_237113_("^"), b -> {
                scroll = Math.max(0, scroll - 1);
                refreshEntries();
            }).m_252987_(x + PANEL_WIDTH - 18, listTop, 18, ROW_HEIGHT).m_253136_();
            up.f_93623_ = scroll > 0;
            entryButtons.add(up);
            this.m_142416_(up);

            Button down = Button.m_253074_(Component.m_237113_("v"), b -> {
                scroll = Math.min(maxScroll, scroll + 1);
                refreshEntries();
            }).m_252987_(x + PANEL_WIDTH - 18, listTop + LIST_HEIGHT - ROW_HEIGHT, 18, ROW_HEIGHT).m_253136_();
            down.f_93623_ = scroll < maxScroll;
            entryButtons.add(down);
            this.m_142416_(down);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel step moves one row, and a positive delta scrolls up. Only the lower bound is
        // enforced here; refreshEntries clamps the upper one against whichever view is open.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        refreshEntries();
        return true;
    }

    @Override
    public void m_7379_() {
        // Returns to parent. Both Cancel and an effect pick end here, so onPick must run before
        // this call.
        this.f_96541_.m_91152_(parent);
    }

    /**
     * Centers the panel horizontally. The vertical block is taken as 208 pixels, so on a 240-high
     * screen guiTop is 16 and the title is drawn at y 4.
     */
    private int guiLeft() { return (this.f_96543_ - PANEL_WIDTH) / 2; }
    private int guiTop() { return (this.f_96544_ - 208) / 2; }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int x = guiLeft();
        int y = guiTop();
        // Title centered over the panel, 12 pixels above its top.
        guiGraphics.m_280653_(f_96547_, this.f_96539_, x + PANEL_WIDTH / 2, y - 12, 0xFFFFFF);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
