/*
 * Hosts the premium screen and places the Pro and VIP purchase fragments into their containers in
 * the layout.
 */
package com.cv.filemanager.proApp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cv.filemanager.R;

/**
 * The premium screen: the Pro and the VIP offers, each a purchase fragment.
 */
public class InAppActivity extends AppCompatActivity {

    /**
     * The store's key that purchases are verified with (a placeholder, as in PurchaseChecker).
     */
    public String publicKey = "YOUR_PUBLIC_KEY_PREFIX" + "YOUR_PUBLIC_KEY_MIDDLE" + "YOUR_PUBLIC_KEY_SUFFIX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app);
        // Only on a fresh start: after recreation the fragment manager restores both fragments
        // itself, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pro_container, new ProPurchaseFragment())
                    .add(R.id.vip_container, new VipPurchaseFragment())
                    .commit();
        }
    }
}
