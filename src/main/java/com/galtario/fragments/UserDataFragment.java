/*
 * Shows one track user-data item as a name and a value under a header. newInstance stores the item
 * in the arguments bundle as a Serializable, onCreateView reads it back and inflates the layout,
 * and onViewCreated, which runs after it, fills the two text views. Header actions are forwarded
 * to the inherited actionListener.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtario.R;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.trackUserData.TrackUserDataItem;

public class UserDataFragment extends BaseFragment {
    public static final String TAG = "UserDataFragment";
    public static final String TRACK_USER_DATA = "trackUserData";
    private TrackUserDataItem trackUserDataItem;

    private View view;

    TextView userDataNameTextView;
    TextView userDataValueTextView;

    public UserDataFragment() {
    }

    @Override
    public void notifyDataRefreshed(boolean dataExistingInvalidated) {
    }

    /**
     * Use this rather than the empty constructor, because the item travels in the arguments, which
     * is where onCreateView reads it from.
     */
    public static UserDataFragment newInstance(TrackUserDataItem trackUserDataItem) {
        UserDataFragment fragment = new UserDataFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRACK_USER_DATA, trackUserDataItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void backAction() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments trackUserDataItem stays null, and onViewCreated then throws on
        // getName.
        if (getArguments() != null) {
            trackUserDataItem = (TrackUserDataItem) getArguments().getSerializable(TRACK_USER_DATA);
        }
        view = inflater.inflate(R.layout.fragment_user_data, container, false);

        FragmentHeader header = view.findViewById(R.id.user_data_fragment_header);
        // Every header action type is forwarded unfiltered.
        header.setListener((view, type) -> actionListener.headerAction(type));

        return view;
    }

    @Override
    public void onViewCreated(View inflatedView, Bundle savedInstanceState) {
        super.onViewCreated(inflatedView, savedInstanceState);
        userDataNameTextView = inflatedView.findViewById(R.id.user_data_name);
        userDataNameTextView.setText(trackUserDataItem.getName());

        userDataValueTextView = inflatedView.findViewById(R.id.user_data_value);
        userDataValueTextView.setText(trackUserDataItem.getValue());
    }
}
