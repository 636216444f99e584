/*
 * A container list fragment whose newInstance stores the ContainerData under the key
 * "containerData". It passes data refreshes to its superclass and can mark every adapter item as
 * changed.
 */
package com.galtario.fragments;

import android.os.Bundle;

import com.galtario.iblib.types.ContainerData;

public class LibraryFragment extends ContainerListFragment {

    public static LibraryFragment newInstance(ContainerData containerData) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable("containerData", containerData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void notifyDataRefreshed(boolean isResume){
        super.notifyDataRefreshed(isResume);
    }

    public void notifyAdapterDataRefreshed(){
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }
}
