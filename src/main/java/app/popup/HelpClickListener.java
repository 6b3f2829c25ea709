/*
 * Handles clicks on the help screen, where the index fixed at construction picks one action:
 * battery-optimization settings (0), the app's listing in the store app (1), notification-listener
 * settings (2), this app's system details page (3), or, for any other index, a support email
 * describing the device. Cases 0 and 2 show a long toast with the main_error_open_noti_setting
 * string if the settings screen can't be started.
 */
package app.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.lorrevo.apps.popupnotifier.HelpActivity;
import com.lorrevo.apps.popupnotifier.R;

public final class HelpClickListener implements View.OnClickListener {
    public final int index;
    public final HelpActivity helpActivity;

    public HelpClickListener(HelpActivity helpActivity, int index) {
        this.index = index;
        this.helpActivity = helpActivity;
    }

    @Override
    public final void onClick(View v) {
    switch(index) {
        case 0: {
            Intent appIntent;
            String title = helpActivity.getString(R.string.main_error_open_noti_setting);
            try {
                appIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                helpActivity.startActivity(appIntent);
            } catch (Exception e) {
                Toast.makeText(helpActivity, title, Toast.LENGTH_LONG).show();
            }
            break;
            }
        case 1: {
            Intent reviewIntent = new Intent(Intent.ACTION_VIEW);
            reviewIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.popupnotifier"));
            // Limiting the intent to the store package means only that package can resolve it, so
            // the link does not open in a browser.
            reviewIntent.setPackage("com.android.vending");
            helpActivity.startActivity(reviewIntent);
            break;
            }
        case 2: {
            Intent appIntent;
            String title = helpActivity.getString(R.string.main_error_open_noti_setting);
            try {
                appIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                helpActivity.startActivity(appIntent);
            } catch (Exception e) {
                Toast.makeText(helpActivity, title, Toast.LENGTH_LONG).show();
            }
            break;
            }
        case 3: {
            // Builds a URI of the form package:<this app's package>, which tells the details
            // screen which app to show.
            String packageName = "package:" + helpActivity.getPackageName();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(packageName));
            helpActivity.startActivity(intent);
            break;
            }
        default: {
            int sdkVersion = Build.VERSION.SDK_INT;
            String model = Build.BRAND + " " + Build.MODEL;
            Intent sendIntent = new Intent();
            sendIntent.setAction(android.content.Intent.ACTION_SENDTO);
            sendIntent.setType("text/plain");
            sendIntent.setData(Uri.parse("mailto:"));
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@popupnotifier.example"});
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, helpActivity.getString(R.string.help_email_subject));
            // The body is the main text followed by a fixed build label, then the SDK level and
            // the brand plus model on their own lines, then the closing string.
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, helpActivity.getString(R.string.help_email_main_text) +
                    ":3.2.10 (r288)\n Android SDK : " + sdkVersion + "\n Model :" + model + "\n" + helpActivity.getString(R.string.help_email_main_text_end));
            // The intent starts only when some activity can take it, so a device with no mail
            // handler does nothing instead of throwing.
            if (sendIntent.resolveActivity(helpActivity.getPackageManager()) != null) {
                helpActivity.startActivity(sendIntent);
            }
            break;
        }
        }
    }

}
