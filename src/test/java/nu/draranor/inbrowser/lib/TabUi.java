package nu.draranor.inbrowser.lib;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the address bar and the tab drawer: typing into the bar, the tab list row of a
 * tab, the row's overflow menu, and the snackbar texts the app asks for.
 */
class TabUi {

    static final List<String> snacks = new ArrayList<>();

    /** Types the text into the address bar and presses Go on the keyboard. */
    static void go(Inbrowser inbrowser, String text) {
        UrlInputField field = inbrowser.findViewById(R.id.urltext);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the tab drawer's list that shows the tab. */
    static View row(Inbrowser inbrowser, UUID tabId) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = inbrowser.findViewById(R.id.tabslist);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (tabId.equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for tab " + tabId);
    }

    /** Presses the row's overflow button and picks the item from the menu that pops up. */
    static void menu(Inbrowser inbrowser, UUID tabId, int itemId) {
        View row = row(inbrowser, tabId);
        ((ViewGroup) row.findViewById(R.id.tabsOverflowButtonHolder)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(inbrowser.getWindowManager());
        List<View> views = windows.getViews();
        ListView items = findList(views.get(views.size() - 1));
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** From now on, records the text of every snackbar the app asks for in snacks. */
    static void recordSnacks() {
        snacks.clear();
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class, new EventHandler.EventListener<EventHandler.SnackEvent>() {
            @Override
            public void onEvent(EventHandler.SnackEvent event) {
                snacks.add(event.getSnackText());
            }
        });
    }

    static String lastSnack() {
        return snacks.isEmpty() ? null : snacks.get(snacks.size() - 1);
    }
}
