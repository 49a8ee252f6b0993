package com.example.myspellsaddon.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The base of the Spell Maker's pickers: a search box over a list of options, one button per
 * option, ten rows at a time with scroll arrows. Clicking an option hands its value to the caller
 * and returns to the screen that opened the picker; Cancel returns without a pick.
 */
abstract class SearchPickerScreen<T> extends Screen {

    private static final int PANEL_WIDTH = 260;
    private static final int VISIBLE_ROWS = 10;
    private static final int ROW_HEIGHT = 14;
    private static final int SEARCH_Y = 24;
    private static final int LIST_TOP = 44;

    /** One listed choice: the button label, the text the search matches, and the value handed back. */
    protected record Option<T>(String label, String searchText, T value) {}

    private final Screen parent;
    private final Consumer<T> onPick;
    private List<Option<T>> options;
    private String search = "";
    private int scroll = 0;
    private final List<Button> rowButtons = new ArrayList<>();

    protected SearchPickerScreen(Screen parent, Component title, Consumer<T> onPick) {
        super(title);
        this.parent = parent;
        this.onPick = onPick;
    }

    /** The choices this picker lists, in order; read once, when the picker first opens. */
    protected abstract List<Option<T>> options();

    @Override
    protected void m_7856_() {
        // Each call rebuilds every widget from scratch. The search text and the scroll live in
        // fields, so a rebuild keeps them.
        this.m_169413_();
        rowButtons.clear();
        // The options are read here rather than in the constructor, so a subclass's own fields are
        // set by then. Later rebuilds reuse the same list.
        if (options == null) options = options();
        int x = left();
        int y = top();
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x, y, 60, 16).m_253136_());

        EditBox searchBox = new EditBox(f_96547_, x, y + SEARCH_Y, PANEL_WIDTH, 14, Component.m_237113_("Search"));
        // Queries are capped at 64 characters.
        searchBox.m_94199_(64);
        // This puts back the query typed before a rebuild.
        searchBox.m_94144_(search);
        searchBox.m_94151_(text -> {
            search = text;
            // A new query jumps back to the top row.
            scroll = 0;
            refreshRows();
        });
        this.m_142416_(searchBox);
        this.m_264313_(searchBox);

        refreshRows();
    }

    /** The options whose search text holds the query, case-insensitively; all of them for an empty query. */
    private List<Option<T>> matches() {
        // The query is trimmed and lower-cased with the ROOT locale, so matching does not depend
        // on the default locale.
        String query = search.trim().toLowerCase(Locale.ROOT);
        List<Option<T>> out = new ArrayList<>();
        for (Option<T> option : options) {
            if (query.isEmpty() || option.searchText().toLowerCase(Locale.ROOT).contains(query)) out.add(option);
        }
        return out;
    }

    private void refreshRows() {
        // The arrows are kept in rowButtons too, so old rows and arrows are both removed before
        // new ones are added and nothing piles up.
        for (Button b : rowButtons) this.m_169411_(b);
        rowButtons.clear();

        List<Option<T>> matches = matches();
        int x = left();
        int listTop = top() + LIST_TOP;
        // For example, 25 matches give maxScroll 15, and scroll 15 shows matches 15 to 24.
        int maxScroll = Math.max(0, matches.size() - VISIBLE_ROWS);
        // The list may have shrunk since the last query, so the scroll is clamped back into range.
        scroll = Math.min(scroll, maxScroll);
        // Because scroll never exceeds maxScroll, rows is never negative. Fewer than ten matches
        // give that many rows, and zero matches give none.
        int rows = Math.min(VISIBLE_ROWS, matches.size() - scroll);
        for (int i = 0; i < rows; i++) {
            Option<T> option = matches.get(scroll + i);
            // Rows are 20 narrower than the panel to leave room for the 18-wide arrow column. One
            // pixel less than the row height leaves a gap between rows.
            Button row = Button.m_253074_(Component.m_237113_(option.label()), b -> pick(option.value()))
                    .m_252987_(x, listTop + i * ROW_HEIGHT, PANEL_WIDTH - 20, ROW_HEIGHT - 1).m_253136_();
            rowButtons.add(row);
            this.m_142416_(row);
        }

        // The arrows appear only when more than ten options match.
        if (maxScroll > 0) {
            Button up = Button.m_253074_(Component.m_237113_("^"), b -> {
                scroll = Math.max(0, scroll - 1);
                refreshRows();
            }).m_252987_(x + PANEL_WIDTH - 18, listTop, 18, ROW_HEIGHT).m_253136_();
            up.f_93623_ = scroll > 0;
            rowButtons.add(up);
            this.m_142416_(up);
            Button down = Button.m_253074_(Component.m_237113_("v"), b -> {
                scroll = Math.min(maxScroll, scroll + 1);
                refreshRows();
            }).m_252987_(x + PANEL_WIDTH - 18, listTop + (VISIBLE_ROWS - 1) * ROW_HEIGHT, 18, ROW_HEIGHT).m_253136_();
            down.f_93623_ = scroll < maxScroll;
            rowButtons.add(down);
            this.m_142416_(down);
        }
    }

    /** Hands the value over first, so the parent already holds it when it is shown again. */
    private void pick(T value) {
        onPick.accept(value);
        m_7379_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // One row per wheel notch; refreshRows clamps the upper bound.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        refreshRows();
        return true;
    }

    @Override
    public void m_7379_() {
        // Both Cancel and a pick end here, so either way the opening screen is shown again.
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280653_(f_96547_, this.f_96539_, left() + PANEL_WIDTH / 2, top() - 12, 0xFFFFFF);
        // With no matches there are no rows, and the arrows need more than ten matches. So an
        // empty rowButtons means nothing matched.
        if (rowButtons.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237113_("Nothing matches"), left() + PANEL_WIDTH / 2,
                    top() + LIST_TOP + 10, 0xAAAAAA);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int left() {
        // The panel is centred: a width of 480 gives (480 - 260) / 2 = 110.
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    private int top() {
        // The block from the title to the last row is centred. It is 44 + 10 × 14 = 184 tall, so a
        // height of 270 gives top 43.
        return (this.f_96544_ - LIST_TOP - VISIBLE_ROWS * ROW_HEIGHT) / 2;
    }
}
