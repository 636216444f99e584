/*
 * Describes one row of suggestion content as Gson decodes it: a row type, text, images, a uri,
 * many title, subtitle, artwork and padding values, and a raw JSON items array. Items are kept as
 * undecoded JsonElements. Callers read them by index with getItem and turn each one into a
 * SuggestionEngineContainer with the static decodeContainer, which falls back to a placeholder
 * instead of throwing. The int fields read 0 when the key is missing, and the string and array
 * fields read null.
 */
package com.galtario.iblib.suggestionEngine.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

public class SuggestionEngineHome {
    public final static String TAG = "SuggestionEngineHome";

    public String getMaintitle() {
        return maintitle;
    }

    public int getMainTitleSize() {
        return mainTitleSize;
    }

    public String getMainTitleColor() {
        return mainTitleColor;
    }

    public String getMainTitleWeight() {
        return mainTitleWeight;
    }

    public int getMainTitlePadding() {
        return mainTitlePadding;
    }

    public String getMainSubtitle() {
        return mainSubtitle;
    }

    public int getMainSubtitlePadding() {
        return mainSubtitlePadding;
    }

    public String getMainSubtitleColor() {
        return mainSubtitleColor;
    }

    public int getMainSubtitleSize() {
        return mainSubtitleSize;
    }

    public int getArtworkSize() {
        return artworkSize;
    }

    public int getArtworkBorder() {
        return artworkBorder;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getRightPadding() {
        return rightPadding;
    }

    public int getBottomPadding() {
        return bottomPadding;
    }

    public int getSubtitleSize() {
        return subtitleSize;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public int getTextLeading() {
        return textLeading;
    }

    public String getRowType() {
        return rowType;
    }

    public String getText() {
        return text;
    }

    public int getTitlePadding() {
        return titlePadding;
    }

    public int getSubtitlePadding() {
        return subtitlePadding;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getSubtitleColor() {
        return subtitleColor;
    }

    public Images[] getImages() {
        return images;
    }

    public String getUri() {
        return uri;
    }

    public JsonArray getItems() {
        return items;
    }

    /**
     * Treats a missing items array as empty, so an absent key counts as zero items.
     */
    public int getItemCount() {
        if (items == null) { return 0; }
        return items.size();
    }

    /**
     * Gives null when items is absent or position is at or past the end. A negative position
     * passes the size check but makes JsonArray.get throw; that is caught, logged as a warning,
     * and also gives null. Example: with 3 items, position 3 returns null silently, while position
     * -1 returns null after a warning.
     */
    public JsonElement getItem(int position) {
        try {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to parse SuggestionEngineContainer.class: " + e.getMessage(), DebugLogLevel.WARN);
        }
        return null;
    }

    /**
     * Removes the first element that equals item, compared by JSON content; nothing changes if
     * none matches. items must be non-null.
     */
    public void removeItem(JsonElement item) {
        items.remove(item);
    }

    /**
     * Decodes with the application's shared Gson instance. Any exception is logged and replaced by
     * a container with an empty title and subtitle, no tracks, and null artwork and icatid, so
     * malformed content gives a placeholder rather than an exception.
     */
    public static SuggestionEngineContainer decodeContainer(JsonElement element) {
        SuggestionEngineContainer container;
        try {
            container = Application.api().getGson().fromJson(element, SuggestionEngineContainer.class);
        } catch (Exception e) {
            Application.log().addGeneral(TAG, "Unable to parse SuggestionEngineContainer.class: " + e.getMessage(), DebugLogLevel.WARN);
            container = new SuggestionEngineContainer("", null, "", new String[]{}, null);
        }
        return container;
    }

    @SerializedName("row_type")
    private String rowType;

    @SerializedName("text")
    private String text;

    /**
     * Null when the JSON has no images key; no empty default is set.
     */
    @SerializedName("images")
    private Images[] images;

    @SerializedName("maintitle")
    private String maintitle;

    @SerializedName("maintitle_size")
    private int mainTitleSize;
    @SerializedName("maintitle_color")
    private String mainTitleColor;
    @SerializedName("maintitle_weight")
    private String mainTitleWeight;
    @SerializedName("maintitle_padding")
    private int mainTitlePadding;
    @SerializedName("mainsubtitle")
    private String mainSubtitle;
    @SerializedName("mainsubtitle_padding")
    private int mainSubtitlePadding;
    @SerializedName("mainsubtitle_color")
    private String mainSubtitleColor;
    @SerializedName("mainsubtitle_size")
    private int mainSubtitleSize;
    @SerializedName("artwork_size")
    private int artworkSize;
    @SerializedName("artwork_border")
    private int artworkBorder;
    @SerializedName("border_color")
    private String borderColor;
    @SerializedName("right_padding")
    private int rightPadding;
    @SerializedName("bottom_padding")
    private int bottomPadding;
    @SerializedName("subtitle_size")
    private int subtitleSize;
    @SerializedName("title_size")
    private int titleSize;
    //In reference to the spacing of text
    @SerializedName("text_leading")
    private int textLeading;
    @SerializedName("title_padding")
    private int titlePadding;
    @SerializedName("subtitle_padding")
    private int subtitlePadding;
    @SerializedName("title_color")
    private String titleColor;
    @SerializedName("subtitle_color")
    private String subtitleColor;

    /**
     * Kept as a raw JsonArray so that each entry can be decoded on demand by decodeContainer, or
     * dropped by removeItem, without decoding the whole row.
     */
    @SerializedName("items")
    private JsonArray items;

    @SerializedName("uri")
    private String uri;
}
