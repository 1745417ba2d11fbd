package org.lorsalia.app.chants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the notification's external actions and hands each on, under its base name, to
 * PlayerService's local receiver.
 */
public class PlayerActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (PlayerService.PlayerAction action : PlayerService.PlayerAction.values()) {
            // Only a matching external action is forwarded, and an unknown action sends nothing.
            // The local broadcast reaches receivers in this process only.
            if (action.getExternalAction().equals(intent.getAction())) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action.actionName));
            }
        }
    }
}
