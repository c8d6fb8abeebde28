package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.List;

/**
 * The index passed to onItemSelected is ignored. The screen's commandAction reads its own selection, and
 * only when the main view has rows.
 */
class ChatSelectListener implements SelectionListener {
    private final ActiveChatsScreen screen;

    ChatSelectListener(ActiveChatsScreen screen) {
        this.screen = screen;
    }

    public final void onItemSelected(int item) {
        ItemListScreen screen = (ItemListScreen) IMLoader.getMainView();
        int items = screen.getItemCount();

        if (items > 0) {
            this.screen.commandAction(List.SELECT_COMMAND, ActiveChatsScreen.getInstance());
        }

    }
}
