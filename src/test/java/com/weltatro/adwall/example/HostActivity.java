package com.weltatro.adwall.example;

import android.os.Bundle;

import com.weltatro.adwall.activity.activity.AdWallActivity;

/**
 * Example of a host app's ad wall: the values are set before super.onCreate builds the URL.
 */
public class HostActivity extends AdWallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setmCampaign("spring-sale");
        setmUnitType("main menu");
        setmUserId("user-42");
        setmGAID("38400000-8cf0-11bd-b23e-10b96e40000d");
        setmRegistrationID("reg-7");
        setIsRatioMultiplier(true);
        AddRatioRange(0, 10, 2);
        AddRatioRange(10, 100, 1.5);
        super.onCreate(savedInstanceState);
    }
}
