/*
 * Holds one choice for MixedRadioGroup, either a text label or, when the label is null, a drawable
 * resource id shown as an icon.
 */
package com.galtario.controls;

public class MixedRadioGroupItem {

    String label = null;
    Integer icon = null;

    public MixedRadioGroupItem(Integer icon){
        this.icon = icon;
    }

    public MixedRadioGroupItem(String label){
        this.label = label;
    }

    public boolean isIcon(){
        return this.label == null;
    }

}
