/*
 * Holds the views of the help screen. Each one is passed into the constructor and stored unchanged
 * in a final field, so callers read them without looking them up again. getRoot returns the
 * ScrollView as the ViewBinding root.
 */
package databinding;

import android.view.View;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;

/**
 * View binding of activity_help, the help screen.
 */
public final class ActivityHelpBinding implements ViewBinding {
    public final ScrollView rootView;
    /**
     * These fields are typed as plain View, so a caller casts to a concrete widget type wherever
     * it needs one.
     */
    public final View helpButtonAppSetting;
    public final View helpButtonBatteryOptimizationSettings;
    public final View helpButtonEmail;
    public final View helpButtonNotificationAccess;
    public final View helpButtonPlayStore;
    public final View helpTextBatteryOptimizationSettings;
    public final View helpTextHuaweiOperation;
    public final View huaweiLine;
    public final View xiaomiLine;

    /**
     * No argument is checked for null, so each field holds exactly what was passed in.
     */
    public ActivityHelpBinding(ScrollView rootView, View helpButtonAppSetting,
            View helpButtonBatteryOptimizationSettings, View helpButtonEmail,
            View helpButtonNotificationAccess, View helpButtonPlayStore,
            View helpTextBatteryOptimizationSettings, View helpTextHuaweiOperation, View huaweiLine,
            View xiaomiLine) {
        this.rootView = rootView;
        this.helpButtonAppSetting = helpButtonAppSetting;
        this.helpButtonBatteryOptimizationSettings = helpButtonBatteryOptimizationSettings;
        this.helpButtonEmail = helpButtonEmail;
        this.helpButtonNotificationAccess = helpButtonNotificationAccess;
        this.helpButtonPlayStore = helpButtonPlayStore;
        this.helpTextBatteryOptimizationSettings = helpTextBatteryOptimizationSettings;
        this.helpTextHuaweiOperation = helpTextHuaweiOperation;
        this.huaweiLine = huaweiLine;
        this.xiaomiLine = xiaomiLine;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
