package com.ge.haierapp.applianceUi;

import android.content.Context;

import com.ge.haierapp.R;

/**
 * Utiltiy to turn a category ID into a style so we can load an
 * appropriate theme.
 */
public class ThemeResolver {

    /**
     * Map an appliance catgory ID to a Android Themes style resource.
     *
     * @param context main context so we have a context to resolve resources from
     * @param catgeoryId string containing the category ID
     * @return the res ID to pass to setTheme(...) in your Activity. If a matching
     * theme can't be found, the function returns 0
     */
    public static int getThemeResId(Context context, String catgeoryId) {
        String theme;
        // Switching on a null ID throws NullPointerException. Matching is case-sensitive, so "0A"
        // falls to the default.
        switch (catgeoryId) {
            case "07":
                theme = "ovenTheme";
                break;
            case "0a":
            case "0e":
                theme = "wacTheme";
                break;
            case "06":
                theme = "dwTheme";
                break;
            case "03":
                theme = "fridgeTheme";
                break;
            default:
                theme = "";
                break;
        }
        // An empty or unknown name makes getIdentifier return 0. Keep these ID cases in step with
        // getPrimaryColorRes.
        return context.getResources().getIdentifier(theme, "style", context.getPackageName());
    }

    public static int getPrimaryColorRes(String catgeoryId) {
        int primaryColor = R.color.colorPrimary;
        // Uses the same ID set as getThemeResId; unknown IDs get the base primary color.
        switch (catgeoryId) {
            case "07":
                primaryColor = R.color.colorOvensPrimary;
                break;
            case "0a":
            case "0e":
                primaryColor = R.color.colorWACPrimary;
                break;
            case "06":
                primaryColor = R.color.colorDWPrimary;
                break;
            case "03":
                primaryColor = R.color.colorFridgePrimary;
                break;
            default:
                primaryColor = R.color.colorPrimary;
                break;
        }
        return primaryColor;
    }
}
