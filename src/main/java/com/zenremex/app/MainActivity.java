package com.zenremex.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final int PERMISSIONS_REQUEST = 4101;

    private boolean busy = false;
    private boolean fromSettings = false;
    private boolean checkedThisEntry = false;
    private AlertDialog settingsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Informa para a página web se o app nativo tem Firebase.
        final boolean firebaseReady = isFirebaseReady();
        // The value is read once at creation and exposed to the page as
        // window.ZenremexNative.hasFirebase().
        getBridge().getWebView().addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public boolean hasFirebase() {
                return firebaseReady;
            }
        }, "ZenremexNative");

        // Downloads da WebView são abertos por um app externo.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                // An exception, such as having no app that can handle the URL, drops the download
                // silently.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        });
    }

    private boolean isFirebaseReady() {
        try {
            // Reflection lets the app build and run without the Firebase library; any failure, or
            // an empty app list, counts as not ready.
            Class<?> appClass = Class.forName("com.google.firebase.FirebaseApp");
            java.lang.reflect.Method getApps = appClass.getMethod("getApps", android.content.Context.class);
            Object apps = getApps.invoke(null, this);
            return apps instanceof List<?>
                && !((List<?>) apps).isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        checkedThisEntry = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart resets checkedThisEntry, so the check runs once per return to the foreground,
        // not on every resume (a permission dialog pauses and resumes the activity without
        // stopping it).
        if (checkedThisEntry || busy) {
            // A prompt that only paused the activity has been skipped here already, so its flag
            // must not skip the next entry too.
            fromSettings = false;
            return;
        }
        checkedThisEntry = true;
        // Coming back from the settings screen or the battery prompt skips one check, so the user
        // is not sent straight into another dialog before choosing.
        if (fromSettings) {
            fromSettings = false;
            return;
        }
        checkPermissions();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The settings dialog stays open across a stop, so it keeps busy set until it is answered.
        busy = settingsDialog != null && settingsDialog.isShowing();
    }

    private List<String> wantedPermissions() {
        List<String> p = new ArrayList<>();
        p.add(Manifest.permission.RECORD_AUDIO);       // áudio / vídeo
        p.add(Manifest.permission.CAMERA);             // câmera (fotos/vídeos)
        // POST_NOTIFICATIONS only exists as a runtime permission from Android 13 (API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            p.add(Manifest.permission.POST_NOTIFICATIONS); // notificações (Android 13+)
        return p;
    }

    private List<String> missingRuntimePermissions() {
        List<String> missing = new ArrayList<>();
        for (String perm : wantedPermissions()) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missing.add(perm);
            }
        }
        return missing;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("zenremex", MODE_PRIVATE);
    }

    private void checkPermissions() {
        List<String> missing = missingRuntimePermissions();

        if (missing.isEmpty()) {
            requestBatteryExemption(); // pede só se precisar, sem travar o app
            return;
        }

        boolean someoneBlocked = false;

        for (String perm : missing) {
            // Se shouldShowRequestPermissionRationale() retorna false
            // depois de já termos perguntado, o usuário marcou "não perguntar
            // novamente" ou bloqueou a permissão. Nesse caso não adianta pedir
            // de novo: o ideal é ir para as configurações.
            if (prefs().getBoolean("perm_asked_" + perm, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
                someoneBlocked = true;
        }

        if (someoneBlocked) {
            showSettingsDialog(missing);
        } else {
            // busy stays true while the system permission dialog is open; it is cleared in
            // onRequestPermissionsResult or onStop, and it keeps onResume and showSettingsDialog
            // from stacking prompts.
            busy = true;
            // A flag per permission is saved before the request, so the next entry can tell a
            // permission the user has blocked from one that has never been requested.
            SharedPreferences.Editor asked = prefs().edit();
            for (String perm : missing) asked.putBoolean("perm_asked_" + perm, true);
            asked.apply();
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSIONS_REQUEST) return;

        // Depois de clicar uma vez em Permitir/Negar, voltamos ao normal.
        // Só abre o atalho se alguma permissão continuar bloqueada.
        busy = false;

        List<String> missing = missingRuntimePermissions();
        if (missing.isEmpty()) {
            requestBatteryExemption();
            return;
        }

        boolean someoneBlocked = false;
        for (String perm : missing) {
            // Here the request has just been answered, so a false result means the permission is
            // blocked and the stored flag is not needed.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                someoneBlocked = true;
            }
        }

        // A plain denial that can still be asked again shows nothing now; the next entry asks
        // again.
        if (someoneBlocked) showSettingsDialog(missing);
    }

    private String label(String perm) {
        switch (perm) {
            case Manifest.permission.RECORD_AUDIO:
                return "Microfone (áudios e chamadas)";
            case Manifest.permission.CAMERA:
                return "Câmera (fotos e vídeos)";
            case Manifest.permission.POST_NOTIFICATIONS:
                return "Notificações (avisos de novas mensagens)";
            default:
                return perm;
        }
    }

    private void showSettingsDialog(List<String> missing) {
        // This guard is why busy is cleared before the dialog is shown from
        // onRequestPermissionsResult.
        if (busy || isFinishing()) return;
        busy = true;

        StringBuilder sb = new StringBuilder();
        for (String perm : missing) {
            sb.append("• ").append(label(perm)).append("\n");
        }

        settingsDialog = new AlertDialog.Builder(this)
            .setTitle("Permissões necessárias")
            .setMessage("Para o ZenreMex funcionar por completo, libere:\n\n"
                + sb
                + "\nToque em \"Abrir configurações\", entre em Permissões e ative.")
            .setCancelable(false)
            .setPositiveButton("Abrir configurações", (d, w) -> {
                fromSettings = true;
                // busy is cleared here and on "Agora não" because the dialog cannot be cancelled,
                // so those two buttons are the only ways to close it.
                busy = false;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            })
            .setNegativeButton("Agora não", (d, w) -> busy = false)
            .show();
    }

    // Pede a isenção de otimização de bateria só se o app ainda não estiver isento.
    private void requestBatteryExemption() {
        // The exemption API was added in Android 6 (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                // fromSettings is set before startActivity, so if the intent throws, the next
                // resume still skips one check.
                fromSettings = true;
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception ignored) {}
        }
    }
}
