/*
 * Runs ad and shutdown requests on the Looper it is given, picked by message.what and applied to
 * the static MainActivity.instance. Messages go to the base Handler instead when there is no
 * instance or it is destroyed, and unknown codes go there too. Closing calls finish and then sets
 * destroyed, so later messages and ad callbacks leave the activity alone.
 */
package com.weltarel.catchtheshapeshifter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MainHandler extends Handler {

    public MainHandler(Looper looper) {
        super(looper);
    }
    
    @Override public void handleMessage(Message message) {
        
        if (MainActivity.instance == null || MainActivity.instance.destroyed) {
            super.handleMessage(message);
            return;
        }
        
        MainActivity activity = MainActivity.instance;
        switch (message.what) {
            
            case 12349877: { //retry a failed ad load, then let the game go on
                if (activity.adLoadFailed) activity.loadInterstitialAd();
                activity.gameView.processQueue();
            } break;
            
            case 12349878: { //show the ad if it is ready
                if (activity.interstitialAd.isLoaded()) activity.interstitialAd.show();
                else activity.gameView.notifyAdDone();
            } break;
            
            case 12349876: { //close the activity
                activity.finish();
                activity.destroyed = true;
            } break;
            
            default: super.handleMessage(message); break;
        }
    }
}
