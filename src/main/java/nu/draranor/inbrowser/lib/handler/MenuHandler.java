/*
 * Builds the navigation drawer's menu entries once, in the constructor, and turns them into a
 * MenuAdapter on request. Each entry pairs a title, an icon and a click listener that calls one
 * Inbrowser navigation method and then closes the drawer through hideDrawer. Entries are added in
 * list order. The help entry is left out for the POCKETBROWSER version, and a Tor status entry is
 * appended only when the Tor preference is "forced" or "enabled".
 */
package nu.draranor.inbrowser.lib.handler;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;

import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.R;
import nu.draranor.inbrowser.lib.adapter.MenuAdapter;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Tor;

public class MenuHandler {
    /**
     * Filled only by the constructor; buildMenuAdapter reads it but never changes it.
     */
    private final List<MenuModel> menuItems = new LinkedList<>();
    private final Inbrowser inbrowser;

    /**
     * May be null, in which case hideDrawer does nothing.
     */
    private final DrawerLayout drawerLayout;

    public MenuHandler(final Inbrowser inbrowser, DrawerLayout drawerLayout) {
        this.inbrowser = inbrowser;
        this.drawerLayout = drawerLayout;
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.startpage)), R.drawable.ic_home, new MenuModel.ClickListerner() {
            public void onClick() {
                // Navigation runs before the drawer is closed, and every entry below follows the
                // same order.
                inbrowser.gotoStartUrl();
                hideDrawer();
            }
        }));
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.settings)), R.drawable.ic_settings, new MenuModel.ClickListerner() {
            public void onClick() {
                inbrowser.gotoPreferences();
                hideDrawer();
            }
        }));
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.change_agent)), R.drawable.ic_cellphone_settings, new MenuModel.ClickListerner() {
            public void onClick() {
                inbrowser.openAgentMenu();
                hideDrawer();
            }
        }));

        // no help entry for PocketBrowser
        if (inbrowser.browserVersion == BrowserVersion.Version.POCKETBROWSER) {
        } else {
            menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.help)), R.drawable.ic_help_circle, new MenuModel.ClickListerner() {
                public void onClick() {
                    inbrowser.gotoSupport();
                    hideDrawer();
                }
            }));
        }
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.changelog)), R.drawable.ic_changelog, new MenuModel.ClickListerner() {
            public void onClick() {
                inbrowser.gotoChangelog();
                hideDrawer();
            }
        }));
        menuItems.add(new MenuModel(new SpannableString(inbrowser.getString(R.string.downloads)), R.drawable.ic_folder_download, new MenuModel.ClickListerner() {
            public void onClick() {
                inbrowser.gotoDownloads();
                hideDrawer();
            }
        }));

        // The status text and color are decided once, here, from Tor.isOrbotRunning(); a later
        // change in that state does not show until a new MenuHandler is built.
        if (PreferencesHandler.getInstance().getprefTor().equals("forced") ||
                PreferencesHandler.getInstance().getprefTor().equals("enabled")) {
            final String torStatusString;
            final Integer orbotColor;
            if (Tor.isOrbotRunning()) {
                torStatusString = inbrowser.getString(R.string.orbot_tor_is_active);
                orbotColor = Color.parseColor("#00c853");
            } else {
                torStatusString = inbrowser.getString(R.string.orbot_tor_is_inactive);
                orbotColor = Color.parseColor("#FF6E40");
            }
            SpannableString staticTorStatusString = new SpannableString(torStatusString);
            // The span runs from 0 to the string length, so the whole title takes the chosen
            // color.
            staticTorStatusString.setSpan(new ForegroundColorSpan(orbotColor), 0, torStatusString.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            menuItems.add(new MenuModel(staticTorStatusString, R.drawable.ic_tor, new MenuModel.ClickListerner() {
                public void onClick() {
                    inbrowser.gotoTorFaq();
                    hideDrawer();
                }
            }));

        }
    }

    public void hideDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public MenuAdapter buildMenuAdapter() {
        List<MenuModel> filteredItems = new LinkedList<>();

        for (MenuModel menuItem : menuItems) {
            // Builds a fresh list on each call and drops any entry whose title equals the exit
            // string; kept entries stay in their original order.
            if (!menuItem.getTitle().equals(inbrowser.getString(R.string.exit))) {
                filteredItems.add(menuItem);
            }
        }

        return new MenuAdapter(inbrowser, R.layout.menu_item, filteredItems);
    }

}
