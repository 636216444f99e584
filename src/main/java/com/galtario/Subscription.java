/*
 * Builds display strings for subscription products from Play Billing product details.
 */
package com.galtario;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class Subscription {

    public static String getSubscriptionTitle(ProductDetails skuDetails) {

        // Two hard-coded product ids get fixed titles, and any other product uses the store title.
        if (skuDetails.getProductId().equals("10241_monthly")) {
            return "Monthly Membership";
        } else if (skuDetails.getProductId().equals("10242_yearly")) {
            return "Yearly Membership";
        }

        return skuDetails.getTitle();
    }

    public static String getSubscriptionTitlePrice(ProductDetails skuDetails) {

        List<ProductDetails.SubscriptionOfferDetails> offers = skuDetails.getSubscriptionOfferDetails();

        if (offers == null || offers.isEmpty()) {
            return getSubscriptionTitle(skuDetails);
        }

        // Only the first pricing phase of the first offer is used, giving for example "$4.99 -
        // Monthly Membership". Empty offers or phases fall back to the title alone.
        List<ProductDetails.PricingPhase> pricing = offers.get(0).getPricingPhases().getPricingPhaseList();

        if(!pricing.isEmpty()){
            return pricing.get(0).getFormattedPrice() + " - " + getSubscriptionTitle(skuDetails);
        }
        else {
            return getSubscriptionTitle(skuDetails);
        }
    }
}
