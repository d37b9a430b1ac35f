/*
 * Simple screen that shows a layout and, when its back button is pressed, sends a message to Unity
 * and closes itself.
 */
package com.garvevia.match3.casual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class OtherActivity extends Activity {

    public static void start(Context context) {
        // Explicit intent targeting this class, started from whatever context the caller passes.
        context.startActivity(new Intent(context, OtherActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the fixed string to method OnOtherActivityCallback on the Unity GameObject
                // named Launch.
                UnityPlayer.UnitySendMessage("Launch","OnOtherActivityCallback", "aaaaa");
                // Finishing pops this screen, returning to the activity below it.
                OtherActivity.this.finish();
            }
        });
    }
}
