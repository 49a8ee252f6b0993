/*
 * Shows the shared library's spell files as a scrollable list of name buttons, each paired with a
 * delete button, and loads a clicked file through SpellJsonIO.readSpellFile. A loaded spell is
 * passed to onLoaded and the parent screen comes back. A file that cannot be read, or was saved
 * for another template, leaves the picker open with the reason in note. The file array is re-read
 * on each m_7856_ run and after a delete, while refreshRows only redraws from it using scroll and
 * armedDelete.
 */
package com.example.myspellsaddon.client.gui;

import com.example.myspellsaddon.spellmaker.SpellMakerTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Simple browser over the shared spells library folder -- lists every .json file in
 * {@code config/cc spells lib/} under the game directory and loads the picked one into
 * the screen that opened this (only if the file was made from the same spell template).
 * Files can also be deleted here, with a second click to confirm.
 */
class SpellFilePickerScreen extends Screen {

    /**
     * The list begins 40 below top(). The note line is drawn 6 pixels under the tenth row slot, at
     * top() + 186.
     */
    private static final int PANEL_WIDTH = 260;
    private static final int VISIBLE_ROWS = 10;
    private static final int ROW_HEIGHT = 14;
    private static final int LIST_TOP = 40;

    private final Screen parent;
    /**
     * Only files whose stored template id equals this template's id are accepted.
     */
    private final SpellMakerTemplate expectedTemplate;
    private final Consumer<SpellJsonIO.ImportedSpell> onLoaded;

    /**
     * Snapshot from SpellJsonIO.listSpellFiles, newest first. It starts empty so drawing before
     * m_7856_ has nothing to index.
     */
    private File[] files = new File[0];
    private int scroll = 0;
    /**
     * Status line shown under the list; when empty, nothing is drawn.
     */
    private String note = "";
    /**
     * The file awaiting a second Delete click, or null when none is. Only one file can be armed at
     * a time; arming another replaces it.
     */
    private File armedDelete = null;

    private final List<Button> rowButtons = new ArrayList<>();

    SpellFilePickerScreen(Screen parent, SpellMakerTemplate expectedTemplate,
                          Consumer<SpellJsonIO.ImportedSpell> onLoaded) {
        super(Component.m_237113_("Import Spell .json"));
        this.parent = parent;
        this.expectedTemplate = expectedTemplate;
        this.onLoaded = onLoaded;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        rowButtons.clear();
        // Re-reads the folder so files added outside the game appear each time the widgets are
        // built.
        files = SpellJsonIO.listSpellFiles();

        int x = left();
        int y = top();
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), b -> m_7379_())
                .m_252987_(x, y, 60, 16).m_253136_());
        // Calling sharedSpellsDirectory here also creates the folder if it is missing, before it
        // is handed to Util.m_137581_().m_137644_.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Open Folder Location"),
                        b -> Util.m_137581_().m_137644_(SpellJsonIO.sharedSpellsDirectory()))
                .m_252987_(x + PANEL_WIDTH - 140, y, 140, 16).m_253136_());

        refreshRows();
    }

    private void refreshRows() {
        for (Button b : rowButtons) this.m_169411_(b);
        rowButtons.clear();

        int x = left();
        int listTop = top() + LIST_TOP;
        // Same clamp as the effect picker: 12 files give maxScroll 2. After deletes shrink the
        // list, scroll drops back so the last page stays full.
        int maxScroll = Math.max(0, files.length - VISIBLE_ROWS);
        scroll = Math.min(scroll, maxScroll);
        int rows = Math.min(VISIBLE_ROWS, files.length - scroll);
        int delWidth = 44;
        // Row layout: a 260 − 20 − 44 − 2 = 194 wide name button, a 2-pixel gap, then a 44-wide
        // delete button at x + 196 that ends at x + 240, just before the arrow column at x + 242.
        int rowWidth = PANEL_WIDTH - 20 - delWidth - 2;
        for (int i = 0; i < rows; i++) {
            File file = files[scroll + i];
            int rowY = listTop + i * ROW_HEIGHT;
            // Drops a trailing .json in any letter case, so "Fire Bolt.JSON" shows as "Fire Bolt".
            String label = file.getName().replaceFirst("(?i)\\.json$", "");
            Button row = Button.m_253074_(Component.m_237113_(label), b -> pick(file))
                    .m_252987_(x, rowY, rowWidth, ROW_HEIGHT - 1).m_253136_();
            rowButtons.add(row);
            this.m_142416_(row);

            // The armed file's button reads "Sure?" in red; every other one reads "Delete" in
            // gray.
            boolean armed = file.equals(armedDelete);
            Button del = Button.m_253074_(
                            Component.m_237113_(armed ? "Sure?" : "Delete").m_130940_(armed ? ChatFormatting.RED : ChatFormatting.GRAY),
                            b -> onDeleteClicked(file))
                    .m_252987_(x + rowWidth + 2, rowY, delWidth, ROW_HEIGHT - 1).m_253136_();
            rowButtons.add(del);
            this.m_142416_(del);
        }

        // Arrows work as in the effect picker; the down arrow's y is listTop + 126, the last row
        // slot.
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
            }).m_252987_(x + PANEL_WIDTH - 18, listTop + VISIBLE_ROWS * ROW_HEIGHT - ROW_HEIGHT, 18, ROW_HEIGHT).m_253136_();
            down.f_93623_ = scroll < maxScroll;
            rowButtons.add(down);
            this.m_142416_(down);
        }
    }

    /**
     * A first click on a file arms it and asks for confirmation. A second click on the same file
     * disarms it, tries the delete, records success or failure in note, and re-reads the folder so
     * the row disappears. Clicking Delete on a different file arms that one instead, so an armed
     * file is never deleted by another row's button.
     */
    private void onDeleteClicked(File file) {
        if (file.equals(armedDelete)) {
            armedDelete = null;
            if (file.delete()) {
                note = "Deleted " + file.getName();
            } else {
                note = "Couldn't delete " + file.getName();
            }
            files = SpellJsonIO.listSpellFiles();
            refreshRows();
        } else {
            armedDelete = file;
            note = "Click 'Sure?' again to delete " + file.getName();
            refreshRows();
        }
    }

    /**
     * Refuses files that fail to parse or whose templateId differs, including the empty id read
     * from a file with no template key; the picker then stays open with the reason in note. On
     * success, onLoaded runs before the parent screen is restored.
     */
    private void pick(File file) {
        SpellJsonIO.ImportedSpell imported = SpellJsonIO.readSpellFile(file);
        if (imported == null) {
            note = "Couldn't read that file.";
            return;
        }
        if (!expectedTemplate.id().equals(imported.templateId())) {
            note = "That file is for '" + imported.templateId() + "', not this template.";
            return;
        }
        onLoaded.accept(imported);
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Same wheel handling as the effect picker; refreshRows clamps the upper bound.
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        refreshRows();
        return true;
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);

        int x = left();
        int y = top();
        g.m_280653_(f_96547_, this.f_96539_, x + PANEL_WIDTH / 2, y - 12, 0xFFFFFF);

        // Empty-folder hint, drawn in the list area.
        if (files.length == 0) {
            g.m_280653_(f_96547_, Component.m_237113_("No .json files in config/cc spells lib/"),
                    x + PANEL_WIDTH / 2, y + LIST_TOP + 10, 0xAAAAAA);
        }
        if (!note.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237113_(note).m_130940_(ChatFormatting.YELLOW),
                    x + PANEL_WIDTH / 2, y + LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT + 6, 0xFFFF55);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private int left() {
        return (this.f_96543_ - PANEL_WIDTH) / 2;
    }

    /**
     * The vertical block is taken as 204 pixels high.
     */
    private int top() {
        return (this.f_96544_ - 204) / 2;
    }
}
