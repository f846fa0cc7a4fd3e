/*
 * Static helpers for activities: random id strings, day/month/year date text, and status bar
 * colouring.
 */
package app.core;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

import com.taldanex.noqu.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class ActivityThemeHelper {

    public static String newUuid()
    {
        String newuid;
        try{
            newuid = UUID.randomUUID().toString();
        }
        catch (Exception ex) {
            // fallback id if UUID generation fails
            newuid = "000000000000";
        }

        return newuid;
    }

    public static String formatDate(Long millis)
    {
        // millis is epoch milliseconds, formatted in the device's default time zone. In UTC, 0 gives
        // "01/01/1970". A null millis throws when it is unboxed.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
    }

    public static void applyStatusBarColor(Activity activity)
    {

        Window window = activity.getWindow();
        // The window paints the status bar colour only when it draws system bar backgrounds and
        // the translucent flag is cleared. Without both flags, setStatusBarColor has no visible
        // effect.
        window.addFlags((WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS));
        window.clearFlags((WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
        window.setStatusBarColor(activity.getResources().getColor(R.color.eflstatusbar));

    }

    public static void makeStatusBarTransparent(Activity activity)
    {
        Window w = activity.getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Unlike applyStatusBarColor, this leaves the translucent status flag as it is.
        w.setStatusBarColor(Color.TRANSPARENT);
    }

}
