package com.syrevio.geodash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Self-updater.
 *
 * <p>Reads the version manifest ({@code update.json} in the GitHub repo, with the
 * {@code /api/version} endpoint as a fallback), downloads the APK with an in-dialog progress bar
 * and hands it to the system installer.
 *
 * <p>On Android 8+ the app must be allowed to install unknown apps. If it is not, a
 * {@link GdDialog} explains this and opens the settings page for this app (see {@link #askInstall});
 * once the user returns with the switch on, the installer is launched from {@link #resumeInstall}.
 *
 * <p>On Android 7+ the installer gets a {@link FileProvider} URI with
 * {@code FLAG_GRANT_READ_URI_PERMISSION}, never a bare {@code file://} URI.
 */
public class Updater {

    /** Where the manifest of the newest version lives. */
    public static final String UPDATE_JSON =
            "https://raw.githubusercontent.com/Syrevio-Original/mods/main/GEO%20DASH/update.json";

    /** Version of the app as built. Compared against the server's version by {@link #isNewer}. */
    public static String currentVersion() {
        return "1.6.0";
    }

    /**
     * Pulls the version manifest from the GitHub repo, with the {@code /api/version} server as a
     * fallback. Returns {@code null} if neither gives valid JSON.
     */
    public static JSONObject fetch() {
        byte[] b = Api.fetchBytes(UPDATE_JSON);
        if (b != null) try { return new JSONObject(new String(b, StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
        String s = Api.rawGet("/api/version");
        try { return s != null ? new JSONObject(s) : null; } catch (Exception e) { return null; }
    }

    /** {@code true} when {@code candidate} is a strictly newer {@code a.b.c} than {@code installed}. */
    public static boolean isNewer(String candidate, String installed) {
        if (candidate == null || candidate.isEmpty()) return false;
        String[] a = candidate.replace("v", "").split("\\."), b = installed.replace("v", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0, y = i < b.length ? parse(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false; // ничего не превышает ничего
    }
    static int parse(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    /** Quiet background check — a dialog appears only when there IS a newer version. */
    public static void check(Activity act) { check(act, false); }

    /**
     * @param userInitiated the button was pressed, which means the user WANTS to see the result:
     *   then both "offline" and "you're up to date" are told too, not swallowed silently.
     */
    public static void check(Activity act, boolean userInitiated) {
        Api.async(() -> {
            if (!Api.online && !Api.ping()) {
                // Offline is only reported when the user asked for the check.
                if (userInitiated) {
                    act.runOnUiThread(() -> GdDialog.info(act, "ОБНОВЛЕНИЕ",
                            "Нет связи с интернетом."));
                }
                return;
            }
            JSONObject j = fetch();
            if (j == null) {
                // Neither GitHub nor the server answered.
                if (userInitiated) {
                    act.runOnUiThread(() -> GdDialog.info(act, "ОБНОВЛЕНИЕ",
                            "Не вышло проверить обновление."));
                }
                return;
            }
            String newv = j.optString("version", "");
            String url  = j.optString("apk", "");
            if (isNewer(newv, currentVersion()) && !url.isEmpty()) {
                act.runOnUiThread(() -> GdDialog.message(act,
                        "ЕСТЬ ОБНОВЛЕНИЕ " + newv,
                        currentVersion() + "  →  " + newv + "\n\n" + j.optString("notes", ""),
                        new String[]{"ОБНОВИТЬ", "ПОЗЖЕ"},
                        btn -> { if (btn == 0) download(act, url); }));
            } else if (userInitiated) {
                // Up to date — still say so, otherwise the button looks dead.
                act.runOnUiThread(() -> GdDialog.info(act, "ОБНОВЛЕНИЕ",
                        "У тебя последняя версия (" + currentVersion() + ")."));
            }
        });
    }

    /** Fetches the APK into the {@code updates} folder with a progress bar, then hands it to the system. */
    public static void download(Activity act, String url) {
        GdDialog.Progress prog = GdDialog.progress(act, "ОБНОВЛЕНИЕ", "Скачиваю новую версию…");
        Api.async(() -> {
            File dir = new File(Store.assets(), "updates");
            dir.mkdirs();
            File out = new File(dir, "GEO_DASH.apk");
            boolean ok = fetchTo(url, out, prog);
            act.runOnUiThread(() -> {
                prog.close();
                if (ok && out.length() >= 200_000) askInstall(act, out);
                else GdDialog.info(act, "ОБНОВЛЕНИЕ", "Не вышло скачать. Попробуй позже или скачай с сайта.");
            });
        });
    }

    /**
     * Streams {@code url} to {@code out}, following up to four redirects by hand, and ticks
     * {@code prog} while it goes. Runs on the worker thread, so it is fine for it to block.
     */
    static boolean fetchTo(String url, File out, GdDialog.Progress prog) { return fetchTo(url, out, prog, 0); }

    static boolean fetchTo(String url, File out, GdDialog.Progress prog, int depth) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(120_000);
            c.setInstanceFollowRedirects(true);
            int code = c.getResponseCode();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || depth >= 4) return false;
                URL base = new URL(url), next = new URL(base, loc);
                if ("https".equalsIgnoreCase(base.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol()))
                    return false; // never step down from https to plain http
                return fetchTo(next.toString(), out, prog, depth + 1);
            }
            if (code >= 400) return false;

            long total = c.getContentLength(); // -1, if the server stays quiet
            try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                long got = 0, lastUi = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    fo.write(buf, 0, n);
                    got += n;
                    long now = System.currentTimeMillis();
                    if (prog != null && now - lastUi > 120) { // no point in spamming the UI more than ~8 times a second
                        double frac = total > 0 ? (double) got / total : 0;
                        String txt = total > 0
                                ? String.format("Скачиваю… %d%%  (%.1f из %.1f МБ)", (int) (frac * 100),
                                        got / 1048576.0, total / 1048576.0)
                                : String.format("Скачиваю… %.1f МБ", got / 1048576.0);
                        prog.update(frac, txt);
                        lastUi = now;
                    }
                }
            }
            if (prog != null) prog.update(1.0, "Готово, запускаю установку…");
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** The APK sits in here while we wait for the user to allow installing. What to open then. */
    static File pending;

    /**
     * On Android&#160;8+ without the "Install unknown apps" grant, explains this and opens the
     * settings page first; otherwise installs right away.
     */
    static void askInstall(Activity act, File apk) {
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) {
            GdDialog.message(act, "РАЗРЕШЕНИЕ",
                    "Чтобы поставить обновление, разреши установку приложений из GEO DASH.\n"
                    + "Сейчас откроются настройки — включи переключатель и вернись назад.",
                    new String[]{"ОТКРЫТЬ НАСТРОЙКИ", "ОТМЕНА"},
                    b -> { if (b != 0) return;
                        try {
                            // The settings page of our own app opens here, not the general list —
                            // one tap less to find it.
                            Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + act.getPackageName()));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            act.startActivity(i);
                            pending = apk;          // and as soon as they return → install right away
                        } catch (Exception e) { install(act, apk); } // settings could not be opened: try installing directly
                    });
            return;
        }
        install(act, apk);
    }

    /**
     * Called when the activity resumes. If the user has just come back from settings with the
     * switch flipped on, we start the installer ourselves. It fires exactly once: once consumed,
     * the {@link #pending} mark is dropped.
     */
    public static void resumeInstall(Activity act) {
        File apk = pending;
        if (apk == null) return;
        if (Build.VERSION.SDK_INT >= 26 && !act.getPackageManager().canRequestPackageInstalls()) return;
        pending = null;
        install(act, apk);
    }

    /**
     * Hands the APK to the system installer, through a {@link FileProvider} URI on Android&#160;7+.
     * If that fails, tells the user where the file is so it can be installed by hand.
     */
    static void install(Activity act, File apk) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Uri u;
            if (Build.VERSION.SDK_INT >= 24) {
                u = FileProvider.getUriForFile(act, act.getPackageName() + ".files", apk);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else u = Uri.fromFile(apk);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            act.startActivity(i);
        } catch (Exception e) {
            GdDialog.info(act, "ОБНОВЛЕНИЕ",
                    "Файл скачан: " + apk.getAbsolutePath()
                    + "\nУстанови его вручную.");
        }
    }
}
