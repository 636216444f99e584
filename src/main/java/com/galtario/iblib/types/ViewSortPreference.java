/*
 * Mutable, serializable holder of a view's sort choice: a ViewSortType, an ASC/DESC order and a
 * seed. The no-argument constructor gives DEFAULT ascending with seed 0. invertSortPreference
 * flips only the order and leaves type and seed as they are.
 */
package com.galtario.iblib.types;

import java.io.Serializable;

public class ViewSortPreference implements Serializable {
    private ViewSortType sortType;
    private ViewSortTypeOrder typeOrder;
    /**
     * Stays 0 unless the three-argument constructor or setViewSortSeed supplies a value.
     */
    private long viewSortSeed = 0;

    public ViewSortPreference() {
        sortType = ViewSortType.DEFAULT;
        typeOrder = ViewSortTypeOrder.ASC;
    }

    public ViewSortPreference(ViewSortType sortType, ViewSortTypeOrder typeOrder) {
        this.sortType = sortType;
        this.typeOrder = typeOrder;
    }

    public ViewSortType getSortType() {
        return sortType;
    }

    public ViewSortTypeOrder getTypeOrder() {
        return typeOrder;
    }

    public void setSortType(ViewSortType sortType) {
        this.sortType = sortType;
    }

    public void setTypeOrder(ViewSortTypeOrder typeOrder) {
        this.typeOrder = typeOrder;
    }

    public long getViewSortSeed() {
        return viewSortSeed;
    }

    public void setViewSortSeed(long viewSortSeed) {
        this.viewSortSeed = viewSortSeed;
    }

    public ViewSortPreference(ViewSortType sortType, ViewSortTypeOrder typeOrder, long viewSortSeed) {
        this.sortType = sortType;
        this.typeOrder = typeOrder;
        this.viewSortSeed = viewSortSeed;
    }

    public void invertSortPreference()
    {
        // Calls equals on typeOrder, so a null order set through a constructor or setter throws
        // NullPointerException here.
        if (typeOrder.equals(ViewSortTypeOrder.ASC))
        {
            setTypeOrder(ViewSortTypeOrder.DESC);
        }
        else
        {
            setTypeOrder(ViewSortTypeOrder.ASC);
        }
    }

    @Override
    public String toString()
    {
        // Example: "type: SHUFFLE order: DESC seed: 42".
        return "type: " + sortType + " order: " + typeOrder + " seed: " + viewSortSeed;
    }
}
