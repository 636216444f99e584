/*
 * Lists subscription plans from Play Billing ProductDetails, one row per product, and hands the
 * tapped product to an AppsAdapterListener.
 */
package com.galtario.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.galtario.R;
import com.galtario.Subscription;
import com.galtario.adapters.holders.SubscriptionPlanViewHolder;
import com.galtario.iblib.Application;
import com.galtario.iblib.debug.DebugLogLevel;

import java.util.List;

public class SubscriptionPlanAdapter extends RecyclerView.Adapter<SubscriptionPlanViewHolder> {

   public final static String TAG = "SubscriptionPlanAdapter";
   /**
    * This may be null, in which case getItemCount reports no rows.
    */
   private List<ProductDetails> skuDetailsList;
   private AppsAdapterListener listener;

   public SubscriptionPlanAdapter(List<ProductDetails> skuDetailsList, AppsAdapterListener listener) {
      this.skuDetailsList = skuDetailsList;
      this.listener = listener;
   }

   @Override
   public SubscriptionPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new SubscriptionPlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_plan_layout, parent, false));
   }

   @Override
   public void onBindViewHolder(SubscriptionPlanViewHolder holder, int position) {
      // The row text is the title-and-price string that Subscription builds for this product.
      holder.getTitleTextView().setText(Subscription.getSubscriptionTitlePrice(skuDetailsList.get(position)));
      // The last row has no separator below it.
      if (position == skuDetailsList.size() - 1) {
         holder.getSeparator().setVisibility(View.GONE);
      }
      holder.getView().setOnClickListener(v -> {
         // Without a listener, a click does nothing, not even logging.
         if (listener != null) {
            Application.log().addUI(TAG, "Select Plan", DebugLogLevel.INFO);
            // The position is read at click time, not captured at bind time, so it stays right if
            // rows move. A negative value means the holder is no longer bound, and the click is
            // logged and dropped.
            int position1 = holder.getBindingAdapterPosition();
            if (position1 >= 0) {
               listener.selectPlan(skuDetailsList.get(position1));
            } else {
               Application.log().addGeneral(TAG, "Unable to find binding adapter position", DebugLogLevel.ERROR);
            }
         }
      });
   }

   @Override
   public int getItemCount() {
      int itemCount = 0;
      if (skuDetailsList != null) {
         itemCount = skuDetailsList.size();
      }
      return itemCount;
   }


   public interface AppsAdapterListener {
      void selectPlan(ProductDetails product);
   }

}
