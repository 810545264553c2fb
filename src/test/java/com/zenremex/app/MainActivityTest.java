/*
 * Tests MainActivity under Robolectric: the web view that fills the screen, downloads handed to
 * other apps, the runtime permission flow for microphone, camera and notifications, and the
 * battery-optimization prompt. Each test starts a new activity and moves it through its lifecycle
 * with an ActivityController. Results are read back from shadows: the next started intent, the
 * last permission request and the latest alert dialog. The tests expect a per-permission
 * "perm_asked_" flag in the "zenremex" preferences and request code 4101 on the activity's own
 * requests.
 */
package com.zenremex.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the requested array is compared to this one element by element, and
     * DENIED answers it index by index.
     */
    private static final String[] WANTED = {RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS};
    private static final int[] DENIED = {PERMISSION_DENIED, PERMISSION_DENIED, PERMISSION_DENIED};

    /**
     * Shadows of this application grant permissions and make unresolvable intents fail.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start, postCreate and resume and makes the activity visible. So
     * whatever the activity does on entering the foreground has already happened when a test
     * looks.
     */
    private static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Same file name and mode the tests expect MainActivity to use for its perm_asked_ flags.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("zenremex", Context.MODE_PRIVATE);
    }

    /**
     * Takes the next started intent and expects a settings screen scoped to this package through a
     * package: URI.
     */
    private static void assertOpened(String action, MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals("package:com.zenremex.app", intent.getDataString());
    }

    /**
     * The label check fails the test if the buttons are swapped. Idling the main looper runs
     * posted click work, such as dismissal, before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button, String label) {
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsWebViewThatTellsPageFirebaseIsMissing() throws Exception {
        MainActivity activity = start().get();
        WebView webView = activity.getBridge().getWebView();
        assertSame(webView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The interface object's type is not referenced here, so hasFirebase is called by
        // reflection. The boxed result is compared with false.
        Object page = shadowOf(webView).getJavascriptInterface("ZenremexNative");
        assertEquals(false, page.getClass().getMethod("hasFirebase").invoke(page));
    }

    @Test
    public void downloadOpensInAnotherAppAndIsDroppedWhenNoneCan() {
        MainActivity activity = start().get();
        // Discards anything started while entering the foreground, so the next started intent can
        // only be the download's.
        shadowOf(activity).clearNextStartedActivities();
        String url = "https://zenremex.example/file.pdf";
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // Arguments are URL, user agent, content disposition, MIME type and a content length of 1.
        listener.onDownloadStart(url, "", "", "application/pdf", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());

        // With activity checking on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The second download must swallow that and record no started intent.
        shadowOf(app).checkActivities(true);
        listener.onDownloadStart(url, "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void asksOncePerEntryToTheForeground() {
        ActivityController<MainActivity> controller = start();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(4101, request.requestCode);
        assertArrayEquals(WANTED, request.requestedPermissions);
        // Every permission is flagged as asked as soon as the request goes out, before any answer
        // arrives.
        for (String perm : WANTED) assertTrue(prefs().getBoolean("perm_asked_" + perm, false));

        // A plain denial that can still be asked shows nothing; a resume without a stop asks nothing.
        for (String perm : WANTED) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        // With a rationale still allowed, a denial counts as askable again, not blocked.
        controller.get().onRequestPermissionsResult(4101, WANTED, DENIED);
        // Pause then resume is not a new entry, so the earlier request object is still the last
        // one.
        controller.pause().resume();
        assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A full stop and restart is a new entry, so a fresh request replaces the last one.
        controller.pause().stop().restart().start().resume();
        assertNotSame(request, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void permissionWantedAfterAnUpgradeIsRequested() {
        // The first start runs on API 32, below the level where POST_NOTIFICATIONS became a
        // runtime permission. After microphone and camera are granted and SDK_INT is raised to 35,
        // a new start must request only notifications. It is a first request, not a blocked one,
        // so no dialog appears.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        start();
        shadowOf(app).grantPermissions(RECORD_AUDIO, CAMERA);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        ActivityController<MainActivity> controller = start();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS},
            shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void blockedPermissionLeadsToSettings() {
        // Every permission is flagged as asked, and the shadow reports no rationale by default. So
        // all three look blocked, and entry shows the settings dialog instead of requesting.
        for (String perm : WANTED) prefs().edit().putBoolean("perm_asked_" + perm, true).commit();
        ActivityController<MainActivity> controller = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissões necessárias", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Missing permissions are listed one per line, in WANTED order.
        assertTrue(message.contains("• Microfone (áudios e chamadas)\n• Câmera (fotos e vídeos)\n"
            + "• Notificações (avisos de novas mensagens)\n"));
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().stop().restart().start().resume();
        // Re-entry while the dialog is up keeps that same dialog instead of stacking another.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        click(dialog, AlertDialog.BUTTON_POSITIVE, "Abrir configurações");
        assertOpened(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, controller.get());
        controller.pause().stop().restart().start().resume();
        // The first return from the settings screen still finds the original dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // The entry after that builds a new dialog, which the negative button closes.
        controller.pause().stop().restart().start().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        click(again, AlertDialog.BUTTON_NEGATIVE, "Agora não");
        assertFalse(again.isShowing());
    }

    @Test
    public void grantedAppAsksForBatteryExemptionUnlessExempt() {
        // With everything granted, the activity moves straight on to the battery check.
        shadowOf(app).grantPermissions(WANTED);
        ActivityController<MainActivity> controller = start();
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, controller.get());
        // The prompt only pauses the activity; the next entry checks again.
        controller.pause().resume().pause().stop().restart().start().resume();
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, controller.get());

        // Once the package is exempt, a fresh activity starts nothing at all.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertNull(shadowOf(start().get()).getNextStartedActivity());
    }

    @Test
    public void answerShowsDialogOnlyForItsOwnBlockedRequest() {
        MainActivity activity = start().get();
        // An answer carrying a foreign request code is ignored, even when everything is denied.
        activity.onRequestPermissionsResult(1, WANTED, DENIED);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same denial under 4101, with no rationale allowed, is treated as blocked and shows
        // the dialog.
        activity.onRequestPermissionsResult(4101, WANTED, DENIED);
        assertEquals("Permissões necessárias", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void allGrantedAnswerAsksForBatteryExemption() {
        MainActivity activity = start().get();
        // Granting first keeps the real permission state in line with the reported results.
        shadowOf(app).grantPermissions(WANTED);
        activity.onRequestPermissionsResult(4101, WANTED, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity);
    }
}
