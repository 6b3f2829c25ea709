/*
 * Restarts the app's main screen. It kills the process whose pid arrives in the
 * "RestartActivity.main_pid" extra, launches MainActivity in a new task from the application
 * context, then finishes itself and kills its own process last, after the launch has been
 * requested.
 */
package com.lorrevo.apps.popupnotifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RestartActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Make a previous instance of MainActivity end

        final int pidMain = getIntent().getIntExtra("RestartActivity.main_pid", -1);

        // The pid is read from the launching intent, and -1 is used when the extra is absent.
        android.os.Process.killProcess(pidMain);


        // Launch MainActivity again
        final Context context = getApplicationContext();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(context.getPackageName(), MainActivity.class.getName());
        // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called on the application
        // context rather than on an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // End processing of RestartActivity
        finish();

        // Invalidate process of RestartActivity itself
        android.os.Process.killProcess(android.os.Process.myPid());

    }

}
