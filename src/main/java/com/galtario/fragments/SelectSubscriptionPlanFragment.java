/*
 * Lists the ProductDetails passed to the constructor as subscription plans in a vertical
 * RecyclerView. Picking a plan logs it and asks the host, through actionListener, to show account
 * management for that plan. The header's back action pops this fragment itself; other header
 * actions go to the host.
 */
package com.galtario.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.galtario.R;
import com.galtario.adapters.SubscriptionPlanAdapter;
import com.galtario.controls.FragmentHeader;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.List;

public class SelectSubscriptionPlanFragment extends BaseFragment {

    public static String TAG = "SelectSubscriptionPlanFragment";

    private View view;
    /**
     * Stored as given and passed unchanged to the adapter when the view is created.
     */
    private List<ProductDetails> skuDetailsList;
    private FragmentHeader fragmentHeader;
    private RecyclerView recyclerView;

    public SelectSubscriptionPlanFragment(List<ProductDetails> skuDetailsList) {
        this.skuDetailsList = skuDetailsList;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_select_subscription_plan, container, false);

        fragmentHeader = view.findViewById(R.id.select_subscription_plan_fragment_header);
        // Back is handled here by popping the back stack immediately; every other header action
        // type is forwarded to the host.
        fragmentHeader.setListener((view, type) -> {
            if (type.equals(FragmentHeader.HeaderActionType.BACK)) {
                // The fragment may be detached when the header fires, so the activity is checked
                // before use.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            } else {
                actionListener.headerAction(type);
            }
        });
        fragmentHeader.setTitleText("Select Subscription Plan");

        recyclerView = view.findViewById(R.id.select_subscription_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new SubscriptionPlanAdapter(skuDetailsList,
                plan -> {
                    // The plan's name is logged before navigation, so the log shows which plan led
                    // to the account screen.
                    Application.log().addUI(TAG, "User selected plan: " + plan.getName(), DebugLogLevel.INFO);
                    actionListener.showManageAccount(plan, false);
                }));

        return view;
    }

    @Override
    public void notifyDataRefreshed(boolean hasData) {
    }

    @Override
    public void backAction() {
    }
}
