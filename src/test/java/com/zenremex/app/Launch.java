/*
 * Runs the app under Robolectric the way a launcher would. It looks up the package's launch intent
 * and drives the activity it names through create, start and resume. It then prints the activity's
 * class, the class of the first view under the content frame, and the permissions the activity
 * last requested.
 */
package com.zenremex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric from its launcher entry: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity; otherwise this intent is null and the
        // next statement throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).create().start().resume().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Screen shows " + content.getChildAt(0).getClass().getName());
        System.out.println("Asks for " + Arrays.toString(
            shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
