/*
 * Hosts one fragment container that switches between the VIP Tips and VIP Winners screens on their
 * buttons, and owns a BillingProcessor with this activity as its handler. Initializing billing
 * leads to onBillingInitialized, which asks for the listing of three subscription products and
 * keeps the answer in skuAr.
 */
package com.dorvinor.footballcorners;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends FragmentActivity implements BillingProcessor.IBillingHandler {

    BillingProcessor bp;
    List<SkuDetails> skuAr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.vipTipsBtn).setOnClickListener(view -> showFragment(new VipTipsFragment()));
        findViewById(R.id.vipWinnersBtn).setOnClickListener(view -> showFragment(new VipWinnersFragment()));

        // The handler argument is this activity, so initialize() ends in onBillingInitialized; the
        // license key is passed as null.
        bp = new BillingProcessor(this, null, this);
        bp.initialize();

        // Only on a fresh start, because after recreation the fragment manager restores the shown
        // fragment itself and adding one here would replace it.
        if (savedInstanceState == null) {
            showFragment(new VipTipsFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace() drops whatever fragment is in the container, so only one screen is shown at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBillingInitialized() {
        ArrayList<String> productIds = new ArrayList<>(Arrays.asList("com.monthly.sub", "com.halfyearly.sub", "com.yearly.sub"));
        bp.getSubscriptionsListingDetailsAsync(productIds, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> products) {
                // skuAr stays null until this response arrives, and an error response leaves it
                // that way.
                skuAr = products;
            }

            @Override
            public void onSkuDetailsError(String error) {
            }
        });
    }
}
