/*
 * Serializable state of one container view: its type and id, its parent's type and id, sort and
 * view-sort choices, filter arguments, search strings, queue position, selection and tracks. New
 * states come from an existing one through inherit (into a child), demote (up to the parent),
 * promote (a parentless sibling of the same type) and copy. Each derived state shares the
 * selection lists and the tracks array with its source, so a change to one shows in both.
 * Selection and tracks are transient; readObject recreates the two selection lists as empty, while
 * tracks comes back null.
 */
package com.galtario.iblib.types;

import com.galtario.iblib.Application;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Describes a container being viewed, with its sort, parent, filter and selection state.
 */
@SuppressWarnings("unused")
public class ContainerData implements Serializable {


    // sort applied to this container
    private SortType sortType;
    /**
     * Null means no per-view sort was chosen, and typeHasSection then decides by containerType
     * alone.
     */
    private ViewSortPreference viewSortPreference = null;
    // type of this container
    private ContainerType containerType;
    // type of this parent container
    private ContainerType parentContainerType;
    /**
     * Ids are nullable: the play queue factory leaves both null, and demote and promote always
     * clear the parent id.
     */
    private Long containerId;
    private Long parentContainerId;
    // used for active filters
    private List<String> filterArgs;
    // type of the container that sent this one
    private ContainerType senderContainerType;
    /**
     * May be null; getSearchTerms turns that into an empty string, but the derive methods pass on
     * the raw value.
     */
    private String searchTerms;
    // terms used to search the contents of a layer
    private String contentsSearch = "";

    // selected items in the list.
    private transient List<Object> selectedIds = new ArrayList<>();
    // selected track ids
    private transient List<Long> selectedTrackIds = new ArrayList<>();

    /**
     * Null means no position; every derive method and copy pass it on unchanged.
     */
    private Integer queuePosition = null;

    /**
     * Transient and not restored by readObject, so it stays null after deserialization until
     * setTracks is called.
     */
    private transient Object[] tracks = null;

    /**
     * filterArgs always starts as a new empty list. The view sort, sender type, queue position and
     * tracks stay null, and contentsSearch stays empty, until they are set.
     */
    public ContainerData(SortType sortType, ContainerType type, ContainerType parentType, Long id, Long parentId, String searchTerms) {
        this.sortType = sortType;
        this.containerType = type;
        this.parentContainerType = parentType;
        this.containerId = id;
        this.parentContainerId = parentId;
        this.filterArgs = new ArrayList<>();
        this.searchTerms = searchTerms;
    }

    /**
     * Restores the transient selection lists after deserialization
     *
     * @param aInputStream object input stream to get container information
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException,
            ClassNotFoundException {
        // Must run first to restore the non-transient fields. Java deserialization does not run
        // the field initializers of a Serializable class, so the transient lists arrive null and
        // are replaced with empty lists below.
        aInputStream.defaultReadObject();

        if(this.selectedIds == null) {
            this.selectedIds = new ArrayList<>();
        }

        if(this.selectedTrackIds == null) {
            this.selectedTrackIds = new ArrayList<>();
        }
    }

    /**
     * @return the container type of this container.
     */
    public ContainerType getContainerType() {
        return containerType;
    }

    public ContainerType getParentContainerType() {
        return parentContainerType;
    }

    public Long getContainerId() {
        return containerId;
    }

    public Long getParentContainerId() {
        return parentContainerId;
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
    }

    public SortType getSortType() {
        return sortType;
    }

    public ViewSortPreference getViewSortPreference() {
        return viewSortPreference;
    }

    public void setViewSortPreference(ViewSortPreference viewSortPreference) {
        this.viewSortPreference = viewSortPreference;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    public void setParentContainerType(ContainerType parentContainerType) {
        this.parentContainerType = parentContainerType;
    }

    public void setContainerId(Long containerId) {
        this.containerId = containerId;
    }

    public void setParentContainerId(Long parentContainerId) {
        this.parentContainerId = parentContainerId;
    }

    public List<String> getFilterArgs() {
        return filterArgs;
    }

    public void setFilterArgs(List<String> filterArgs) {
        this.filterArgs = filterArgs;
    }

    public ContainerType getSenderContainerType() {
        return senderContainerType;
    }

    public void setSenderContainerType(ContainerType senderContainerType) {
        this.senderContainerType = senderContainerType;
    }

    public String getSearchTerms() {
        if(this.searchTerms == null) {
            return "";
        }
        return searchTerms;
    }

    public void setSearchTerms(String searchTerms) {
        this.searchTerms = searchTerms;
    }

    /**
     * Returns the live list, which may also belong to other instances made by inherit, demote,
     * promote or copy.
     */
    public List<Object> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Object> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public List<Long> getSelectedTrackIds() {
        return selectedTrackIds;
    }

    public void setSelectedTrackIds(List<Long> tracks) {
        this.selectedTrackIds = tracks;
    }

    public Integer getQueuePosition() {
        return queuePosition;
    }

    public void setQueuePosition(Integer queuePosition) {
        this.queuePosition = queuePosition;
    }

    public String getContentsSearch() {
        return contentsSearch;
    }

    public void setContentsSearch(String contentsSearch) {
        this.contentsSearch = contentsSearch;
    }

    public Object[] getTracks() {
        return tracks;
    }

    public void setTracks(Object[] tracks) {
        this.tracks = tracks;
    }

    /**
     * Steps into a child: the new type and id become current, and this container's type and id
     * become the parent. Example: type ARTIST id 7, inherit(ALBUM, 42) gives type ALBUM id 42 with
     * parent ARTIST 7.
     */
    public ContainerData inherit(ContainerType newType, Long newId) {
        ContainerData out = new ContainerData(sortType, newType, containerType, newId, containerId, searchTerms);

        // Non-empty filters are shared as the same list. With none, the child keeps its own new
        // empty list, so filters added later to either one stay separate.
        if(!filterArgs.isEmpty()) {
            out.setFilterArgs(filterArgs);
        }

        if(viewSortPreference != null) {
            out.setViewSortPreference(viewSortPreference);
        }

        if(senderContainerType != null) {
            out.setSenderContainerType(senderContainerType);
        }

        if(searchTerms != null) {
            out.setSearchTerms(searchTerms);
        }

        out.setContentsSearch(this.contentsSearch);
        out.setQueuePosition(queuePosition);
        out.setTracks(tracks);
        // Assigned directly, so both instances hold the very same selection lists.
        out.selectedIds = selectedIds;
        out.selectedTrackIds = selectedTrackIds;
        return out;
    }


    /**
     * Creates a new ContainerData for the parent of this one.
     *
     * @return a container built from the parent type and id of this one.
     */
    public ContainerData demote() {
        // Moves up one level. The parent's own parent is not stored, so the result has no parent
        // type or id. Example: ALBUM 42 under ARTIST 7 gives ARTIST 7 with no parent; when no
        // parent is recorded, the type and id come out null.
        ContainerData out = new ContainerData(sortType, parentContainerType, null, parentContainerId, null, searchTerms);

        if(!filterArgs.isEmpty()) {
            out.setFilterArgs(filterArgs);
        }

        if(viewSortPreference != null) {
            out.setViewSortPreference(viewSortPreference);
        }

        if(senderContainerType != null) {
            out.setSenderContainerType(senderContainerType);
        }

        if(searchTerms != null) {
            out.setSearchTerms(searchTerms);
        }

        out.setContentsSearch(this.contentsSearch);
        out.setQueuePosition(queuePosition);
        out.setTracks(tracks);
        out.selectedIds = selectedIds;
        out.selectedTrackIds = selectedTrackIds;
        return out;
    }

    /**
     * Creates another container of the same type with a new id and no parent
     *
     * @param newContainerId The id of the new container.
     * @return the new container data.
     */
    public ContainerData promote(Long newContainerId) {
        // Keeps the type, swaps only the id and clears the parent. Example: ALBUM 42 under ARTIST
        // 7, promote(43) gives ALBUM 43 with no parent.
        ContainerData out = new ContainerData(sortType, containerType, null, newContainerId, null, searchTerms);

        if(!filterArgs.isEmpty()) {
            out.setFilterArgs(filterArgs);
        }

        if(viewSortPreference != null) {
            out.setViewSortPreference(viewSortPreference);
        }

        if(senderContainerType != null) {
            out.setSenderContainerType(senderContainerType);
        }

        if(searchTerms != null) {
            out.setSearchTerms(searchTerms);
        }

        out.setContentsSearch(this.contentsSearch);
        out.setQueuePosition(queuePosition);
        out.setTracks(tracks);
        out.selectedIds = selectedIds;
        out.selectedTrackIds = selectedTrackIds;

        return out;
    }

    @Override
    public String toString() {
        StringBuilder argsString = new StringBuilder(filterArgs.isEmpty() ? "<none>" : "");
        for(String arg : filterArgs) {
            argsString.append(arg).append(" ");
        }
        Locale locale = Locale.getDefault();
        // For selected it prints only the size of selectedIds, and for tracks only the array
        // length, not their contents.
        return String.format(locale,"sort: %s type: %s parentType: %s id: %s parentId: %s args: %s senderContainerType: %s viewSort: %s searchTerms: %s contentsSearch: %s selected: %s queuePosition %s tracks %s",
                sortType != null ? sortType.toString() : "null",
                containerType != null ? containerType.toString() : "null",
                parentContainerType != null ? parentContainerType.toString() : "null",
                containerId != null ? containerId.toString() : "null",
                parentContainerId != null ? parentContainerId.toString() : "null",
                argsString.toString().trim(),
                senderContainerType != null ? senderContainerType.toString() : "null",
                viewSortPreference != null ? viewSortPreference.toString() : "null",
                searchTerms != null ? searchTerms : "null",
                contentsSearch,
                selectedIds.size(),
                queuePosition != null ? queuePosition : "null",
                tracks != null ? tracks.length : "null");
    }

    /**
     * Keeps the same type, id and parent as this one. Unlike the other derive methods it shares
     * filterArgs even when that list is empty, so a filter added to either instance shows in both.
     */
    public ContainerData copy() {
        ContainerData out = new ContainerData(sortType, containerType, parentContainerType, containerId, parentContainerId, searchTerms);
        out.setFilterArgs(filterArgs);
        if(viewSortPreference != null) {
            out.setViewSortPreference(viewSortPreference);
        }

        if(senderContainerType != null) {
            out.setSenderContainerType(senderContainerType);
        }

        if(searchTerms != null) {
            out.setSearchTerms(searchTerms);
        }

        out.setContentsSearch(this.contentsSearch);
        out.setQueuePosition(queuePosition);
        out.setTracks(tracks);
        out.selectedIds = selectedIds;
        out.selectedTrackIds = selectedTrackIds;
        return out;

    }

    /**
     * The factories build top-level containers with no parent and null search terms; a track
     * container uses album-name sort.
     */
    public static ContainerData createTrackContainer(Long i) {
        return new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.TRACK, null, i, null, null);
    }

    public static ContainerData createAlbumContainer(Long i) {
        return new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.ALBUM, null, i, null, null);
    }

    public static ContainerData createPlaylistContainer(Long i) {
        return new ContainerData(SortType.PLAYLIST_A_Z, ContainerType.PLAYLIST, null, i, null, null);
    }

    public static ContainerData createArtistContainer(Long i) {
        return new ContainerData(SortType.ARTIST_NAME_A_Z, ContainerType.ARTIST, null, i, null, null);
    }

    /**
     * The play queue has no id, so getContainerId returns null for it.
     */
    public static ContainerData createPlayQueueContainer() {
        return new ContainerData(SortType.JUKEBOX, ContainerType.JUKEBOX, null, null, null, null);
    }

    /**
     * Home names itself as its parent type, and the given value is stored as the container id.
     */
    public static ContainerData createHomeContainer(Long statusProperty) {
        return new ContainerData(SortType.HOME, ContainerType.HOME, ContainerType.HOME, statusProperty, null, null);
    }

    /**
     * Trash is a playlist container whose id comes from the trash system playlist.
     */
    public static ContainerData createTrashContainer() {
        return new ContainerData(SortType.ALBUM_NAME_A_Z, ContainerType.PLAYLIST, null, SystemPlaylistType.TRASH.getId(), null, null);
    }

    /**
     * Tests to see if the Container Type has a section header
     * @return true if a section header is available under the current conditions
     */

    public boolean typeHasSection(){
        // The view sort is checked first. TRACK_NAME always gives false, and genre, year, length,
        // plays, rating or shuffle give false while the collapse-albums preference is off.
        // Otherwise the container type decides. Example: an ARTIST container sorted by YEAR gives
        // false with albums not collapsed and true with them collapsed.
        if (getViewSortPreference() != null){
            //If the view sort preference is track name then we will assume no section headers
            if(getViewSortPreference().getSortType().equals(ViewSortType.TRACK_NAME)){
                return false;
            }

            //The following if conditional will trigger when its not collapsed albums and the sort preferences contain the following
            if(!Application.preferences().getCollapseAlbums() &&
                (getViewSortPreference().getSortType().equals(ViewSortType.GENRE) ||
                 getViewSortPreference().getSortType().equals(ViewSortType.YEAR) ||
                 getViewSortPreference().getSortType().equals(ViewSortType.LENGTH) ||
                 getViewSortPreference().getSortType().equals(ViewSortType.PLAYS) ||
                 getViewSortPreference().getSortType().equals(ViewSortType.RATING) ||
                 getViewSortPreference().getSortType().equals(ViewSortType.SHUFFLE))) {
                    return false;

            }
        }

        //Of what is left here we are only concerned about a few conditions
        switch(getContainerType()) {
            // These seven types have section headers. containerType must not be null here, because
            // switching on a null enum throws NullPointerException.
            case ARTIST:
            case ALBUM_ARTIST:
            case COMPOSER:
            case GENRE:
            case DATE_ADDED:
            case TAGS:
            case RELEASE_YEAR:
                return true;

            default:
                return false;
        }

    }
}
