/*
 * Hosts the Unity player and hands each lifecycle, new-intent, activity-result, back,
 * configuration and permission callback to the object that KGSDK.getInstance() returns, passing
 * the activity where the SDK method takes one. Every override except onBackPressed runs the
 * UnityPlayerActivity implementation first and the SDK call after it.
 */
package com.lorlabex.rob;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lorlabex.sdk.KGSDK;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player activity, with each lifecycle call forwarded to
 * KGSDK.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the Unity player has been created by the time the SDK
        // receives the activity.
        KGSDK.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KGSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KGSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KGSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KGSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KGSDK.getInstance().onDestroy(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        KGSDK.getInstance().onRestart(this);
    }

    // The new intent replaces the old one, so the next onResume reads its data and extras.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The SDK gets the intent only after setIntent, so getIntent() already returns the new
        // intent if the SDK reads it.
        KGSDK.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        KGSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The SDK is told before super.onBackPressed, because the default handling may finish the
        // activity.
        KGSDK.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KGSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK's onRequestPermissionResult receives the same request code and arrays that the
        // framework delivered.
        KGSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
