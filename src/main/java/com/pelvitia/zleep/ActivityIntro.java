/*
 * Onboarding carousel of four slides, each with an image, a title, text and a background color;
 * Skip and Done both open ActivityHome and finish this screen. A billing processor is created on
 * start so that onBillingInitialized can copy purchase and ad-removal state into IsleepEngine, the
 * same sync the home screen runs. The other billing callbacks do nothing.
 */
package com.pelvitia.zleep;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.github.paolorotolo.appintro.AppIntro;
import com.pelvitia.controls.fragment.FragmentIntro;
import com.pelvitia.model.Place;
import com.pelvitia.utils.IsleepEngine;

import java.util.List;

public class ActivityIntro extends AppIntro implements  BillingProcessor.IBillingHandler {


    private BillingProcessor bp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bp = new BillingProcessor(this, getResources().getString(R.string.pub_key), this);
        bp.initialize();

        addSlide(FragmentIntro.newInstance(R.drawable.hd_sound, "Zleep", "Zleep brings great collection of HD sounds .You can choose from different types of rain, nature sounds, city sounds, white noise or instruments.", getResources().getColor(R.color.App_Lite_Green)));
        addSlide(FragmentIntro.newInstance(R.drawable.no_pills, "No more sleeping pills", "Enjoy great sounds.All the sounds are captured for perfect relaxation and meditation so say goodbye to sleeping pills.", getResources().getColor(R.color.App_Orange)));
        addSlide(FragmentIntro.newInstance(R.drawable.customise, "Customization", "sleep allow users to customize different sounds, ,make your own environments and enjoy it all day.", getResources().getColor(R.color.App_Lite_Pink)));
        addSlide(FragmentIntro.newInstance(R.drawable.timer, "Set your timer", "Set your timer and start enjoying the sounds.app will automatically stop playing after the time ends.", getResources().getColor(R.color.App_Violet)));
        // Sets the color of the slide navigation bar.
        setBarColor(getResources().getColor(R.color.colorPrimaryDark));

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Skip and Done lead to the same screen, and finish removes the intro from the back stack.
        startActivity(new Intent(getApplicationContext(), ActivityHome.class));
        finish();

    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        startActivity(new Intent(getApplicationContext(), ActivityHome.class));
        finish();

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

        // Places with the app's product prefix get their purchased flag from whether billing has
        // transaction details for them; all other places are left untouched.
        List<Place> allPlaces = IsleepEngine.getPlacesByCategoryID(-1);
        for (int i = 0; i < allPlaces.size(); i++) {
            if (allPlaces.get(i).signature.startsWith("com.pelvitia.zleep")) {
                if (bp.getPurchaseTransactionDetails(allPlaces.get(i).signature) != null) {
                    IsleepEngine.setProductPurchaseStatus(allPlaces.get(i).signature, true);
                } else {
                    IsleepEngine.setProductPurchaseStatus(allPlaces.get(i).signature, false);
                }
            }
        }
        // The ad-removal flag is set or cleared from the billing record each time billing
        // initializes.
        if(bp.getPurchaseTransactionDetails("com.pelvitia.zleep.adremove")!=null){
            IsleepEngine.setAdsRemoveStatus(true);

        }else{
            IsleepEngine.setAdsRemoveStatus(false);
        }
    }
}
