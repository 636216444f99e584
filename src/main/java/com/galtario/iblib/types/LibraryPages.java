/*
 * Keeps the enabled flag and order of each library page and stores them in preferences as a JSON
 * array string. The constructor copies DEFAULT_PAGES, and load then applies the stored enabled and
 * sort_order values by matching type names, saving the defaults when nothing is stored. The
 * index-based readers go through getAvailablePagesList, which leaves out the composer page unless
 * additional artists are shown and sorts by sortOrder. Every method that changes the pages saves
 * at once.
 */
package com.galtario.iblib.types;

import com.google.gson.JsonArray;
import com.galtario.iblib.Application;
import com.galtario.iblib.R;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class LibraryPages {
    public static String TAG = "LibraryPages";

    /**
     * The sort orders 1 to 8 follow the array order. The labels are Android string resource ids.
     */
    private static final LibraryPage[] DEFAULT_PAGES = new LibraryPage[]{
        new LibraryPage(ContainerType.ALBUM, true, 1, R.string.library_group_albums),
        new LibraryPage(ContainerType.ARTIST, true, 2, R.string.library_group_track_artists),
        new LibraryPage(ContainerType.TRACK_LIST, true, 3, R.string.library_group_tracks),
        new LibraryPage(ContainerType.ALBUM_ARTIST, true, 4, R.string.library_group_album_artists),
        new LibraryPage(ContainerType.GENRE, true, 5, R.string.library_group_genres),
        new LibraryPage(ContainerType.DATE_ADDED, true, 6, R.string.library_group_date_uploaded),
        new LibraryPage(ContainerType.TAGS, true, 7, R.string.library_group_tags ),
        new LibraryPage(ContainerType.COMPOSER, true, 8, R.string.library_group_composers )
    };

    /**
     * This is the order from construction or from the last setPages call; load changes sortOrder
     * values but never reorders the array.
     */
    private LibraryPage[] pages;

    public LibraryPages() {
        setDefault();
    }

    /**
     * Searches the raw array, so it finds COMPOSER whatever the additional-artists preference is.
     * It returns null when no page has the given type.
     */
    public LibraryPage get (ContainerType type){
        for (LibraryPage page: pages) {
            if(page.getType().equals(type)) {
                return page;
            }
        }
        return null;
    }

    /**
     * id is a position in the raw array, not in getAvailablePages. With the defaults, id 7 is
     * COMPOSER even when that page is filtered out.
     */
    public void setEnabled(int id, boolean val) {
        pages[id].setEnabled(val);    save();
    }

    /**
     * The parameter hides the field, so the loop renumbers the caller's list as 0, 1, 2 and so on.
     * That list then replaces the stored pages, and any page left out of it is dropped. For
     * example, [GENRE, ALBUM] stores two pages with orders 0 and 1.
     */
    public void setPages(ArrayList<LibraryPage> pages) {
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).setSortOrder(i);
        }
        this.pages = pages.toArray(new LibraryPage[0]); save();
    }

    /**
     * Returns only enabled pages, ordered by sortOrder. List.sort is stable, so pages with equal
     * sortOrder keep their array order.
     */
    public LibraryPage[] getEnabledPages(){
        ArrayList<LibraryPage> resultPages = new ArrayList<>();
        for (LibraryPage page : pages) {
            // The composer page is only offered when additional artists are shown
            if (page.getType().equals(ContainerType.COMPOSER) && !Application.preferences().getShowAdditionalArtists()) continue;
            if(page.isEnabled()) resultPages.add(page);
            resultPages.sort(Comparator.comparingInt(LibraryPage::getSortOrder));
        }

        return resultPages.toArray(new LibraryPage[0]);
    }

    public LibraryPage[] getAvailablePages() {
        return getAvailablePagesList().toArray(new LibraryPage[0]);
    }

    /**
     * Returns a new mutable list on every call. Disabled pages are included; only the composer
     * page is filtered out.
     */
    public ArrayList<LibraryPage> getAvailablePagesList() {
        ArrayList<LibraryPage> resultPages = new ArrayList<>();

        for (LibraryPage page : pages) {
            if (page.getType().equals(ContainerType.COMPOSER) && !Application.preferences().getShowAdditionalArtists()) continue;
            resultPages.add(page);
        }

        resultPages.sort(Comparator.comparingInt(LibraryPage::getSortOrder));

        return resultPages;

    }

    public LibraryPage get(int i) {
        // The index points into the sorted, filtered view. With the defaults and additional
        // artists off there are 7 entries, so index 7 throws.
        return getAvailablePages()[i];
    }

    public LibraryPage[] getOptions() {
        return getAvailablePages();
    }

    public int getCount() {
        return getAvailablePages().length;
    }

    public void load() {
        String settingJson = Application.preferences().getLibraryPages();

        if (settingJson.isEmpty()) {
            save();
            return;
        }

        try {
            JsonArray pageList = Application.api().getGson().fromJson(settingJson,JsonArray.class);

            for (int i = 0; i < pageList.size(); i++) {
                for (LibraryPage page : pages) {
                    // Quotes are stripped because JsonElement.toString keeps them. Each stored
                    // entry must carry "enabled" and "sort_order". Pages missing from storage keep
                    // their defaults, and stored types with no matching page are ignored.
                    if (page.getType().toString().equals(pageList.get(i).getAsJsonObject().get("type").toString().replace("\"", ""))) {
                        page.setEnabled(pageList.get(i).getAsJsonObject().get("enabled").getAsBoolean());
                        page.setSortOrder(pageList.get(i).getAsJsonObject().get("sort_order").getAsInt());
                    }
                }
            }
        } catch (Exception e) {
            // Values applied before the failure remain in place and are written back over the
            // unreadable stored text.
            Application.log().addGeneral(TAG, "Unable to load library page preferences " + e.getMessage(), DebugLogLevel.ERROR);
            Application.preferences().setLibraryPages(Application.api().getGson().toJson(pages));
            return;
        }
    }

    public void save() {
        Application.preferences().setLibraryPages(Application.api().getGson().toJson(pages));
    }

    public HashMap<String, String> debug() {
        HashMap<String, String> result = new HashMap<>();
        for (LibraryPage page : pages) {
            // Each value reads like "true : 3", giving the enabled flag and then the sort order.
            result.put(page.getType().toString(), page.isEnabled() + " : " + page.getSortOrder());
        }

        return result;
    }

    private void setDefault() {
        // Copy the defaults so later changes don't alter DEFAULT_PAGES
        this.pages = new LibraryPage[DEFAULT_PAGES.length];
        for (int i = 0; i < DEFAULT_PAGES.length; i++) {
            this.pages[i] = new LibraryPage(DEFAULT_PAGES[i].getType(), DEFAULT_PAGES[i].isEnabled(), DEFAULT_PAGES[i].getSortOrder(), DEFAULT_PAGES[i].getLabelResourceId());
        }
    }

    /**
     * Overwrites the stored settings with fresh default copies, so any custom order and flags are
     * lost.
     */
    public void resetDefaults() {
        setDefault();
        save();
    }
}
