/*
 * Robolectric tests of UpdateService's download. The APK is served by Host's update server and
 * saved under Config.DOWNLOAD_PATH, and it is kept and offered for install only when its signing
 * certificate matches the app's. makeKeys creates two PKCS12 keystores once with the JDK's
 * keytool, and apkSignedBy signs a minimal zip with jarsigner. setUp gives the app the certificate
 * of the "app" key, so an APK signed with one key passes and one signed with the other fails.
 * download is the shared first half: it publishes the file, starts the service through lunch and
 * waits for the outcome toast.
 */
package com.almevel.qdlcsns.connect.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.widget.TextView;

import com.almevel.qdlcsns.R;
import com.almevel.qdlcsns.host.Host;
import com.almevel.qdlcsns.host.UpdateServer;
import com.almevel.qdlcsns.util.Config;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * Created once in makeKeys and shared by all tests.
     */
    private static Path keys;
    private UpdateServer server;
    private Application app;

    /** Makes the app's key and another one, as keytool does for a release. */
    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = Files.createTempDirectory("keys");
        for (String alias : new String[]{"app", "other"}) {
            // Each alias gets its own store, with one password for the store and the key, an RSA
            // key valid for 365 days and a subject named after the alias.
            run("keytool", "-genkeypair", "-keystore", keys.resolve(alias + ".p12").toString(), "-storepass", "secret",
                    "-keypass", "secret", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-validity", "365");
        }
    }

    private static void run(String tool, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // Uses the tools of the JDK running the tests, so nothing has to be on PATH.
        command[0] = System.getProperty("java.home") + "/bin/" + tool;
        System.arraycopy(args, 0, command, 1, args.length);
        // Error output is merged in, so a failing tool's message becomes the assertion message.
        // Reading all output before waitFor keeps the tool from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
    }

    /** A tiny APK signed by jarsigner with the key under alias. */
    private static byte[] apkSignedBy(String alias) throws Exception {
        File apk = Files.createTempFile(keys, alias, ".apk").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry's bytes are all zero, since the tests vary only the signer.
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[1024]);
        }
        // jarsigner signs the file in place and adds its signature entries, so the bytes read next
        // include them.
        run("jarsigner", "-keystore", keys.resolve(alias + ".p12").toString(), "-storepass", "secret",
                apk.getPath(), alias);
        return Files.readAllBytes(apk.toPath());
    }

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        app = RuntimeEnvironment.getApplication();
        // Host keeps one external storage for all runs, so APKs left by an earlier test are
        // removed, and a failed delete fails the test.
        for (String name : downloads()) {
            assertTrue(new File(Config.DOWNLOAD_PATH, name).delete());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.resolve("app.p12").toFile())) {
            store.load(in, "secret".toCharArray());
        }
        // Sets the installed package's signature to the DER certificate of the "app" key, the same
        // certificate an APK signed by apkSignedBy("app") carries.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(store.getCertificate("app").getEncoded())};
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText() {
        // Inflates the first notification's RemoteViews and reads its text view, which the tests
        // take to be the download's.
        Notification notification = notifications().getAllNotifications().get(0);
        return ((TextView) notification.contentView.apply(app, null).findViewById(R.id.down_tx)).getText().toString();
    }

    private String[] downloads() {
        // list gives null while the folder doesn't exist yet, and that counts as no downloads.
        String[] names = new File(Config.DOWNLOAD_PATH).list((dir, name) -> name.endsWith(".apk"));
        return names == null ? new String[0] : names;
    }

    private String download(String fileName, byte[] apk) throws Exception {
        // With null bytes the download fails, which the error test relies on.
        server.addRelease(2, "1.1", "new", "0", fileName, apk);
        String url = server.baseUrl() + fileName;
        UpdateService.lunch(app, "全学通", url);
        // Runs the service's start at once, so the starting toast can be checked before anything
        // else happens.
        Host.startServices();
        assertEquals("全学通正在下载中,完成后提示安装", ShadowToast.getTextOfLatestToast());
        // The second toast is the outcome, success or failure, and the download gets up to 20 s of
        // real time.
        Host.runUntil(() -> ShadowToast.shownToastCount() > 1, 20000);
        return url;
    }

    @Test
    public void apkWithTheAppsSignatureOpensTheInstaller() throws Exception {
        download("signed.apk", apkSignedBy("app"));

        assertEquals("下载完成啦~", ShadowToast.getTextOfLatestToast());
        assertEquals("下载完成点击安装", notificationText());
        String[] files = downloads();
        assertEquals(1, files.length);
        // The saved name isn't taken from the URL: it is the app name, four more characters, then
        // .apk, and it is the only APK left.
        assertTrue(files[0], files[0].matches("全学通.{4}\\.apk"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI under the app's FileProvider authority, not a file
        // path, with /download/ plus the file name as its path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.almevel.qdlcsns.uploadFileProvider", installer.getData().getAuthority());
        assertEquals("/download/" + files[0], installer.getData().getPath());
        // Tapping the notification opens the same URI as the installer.
        assertEquals(installer.getData(), shadowOf(notifications().getAllNotifications().get(0).contentIntent)
                .getSavedIntent().getData());
    }

    @Test
    public void apkWithAnotherSignatureIsDeletedAndReportedAsFailed() throws Exception {
        download("other.apk", apkSignedBy("other"));

        assertEquals("下载错误，请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals("下载失败", notificationText());
        // The wrongly signed file is deleted and no installer starts.
        assertEquals(0, downloads().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadErrorIsReportedAndTheSameUrlCanBeStartedAgain() throws Exception {
        download("missing.apk", null);
        assertEquals("下载错误，请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals("下载失败", notificationText());

        // The same URL must start a new download. This run's toasts are the third and fourth, so
        // download's own wait for more than one returns at once and the wait below is for the
        // fourth. A second notification is posted.
        download("missing.apk", apkSignedBy("app"));
        Host.runUntil(() -> ShadowToast.shownToastCount() > 3, 20000);
        assertEquals("下载完成啦~", ShadowToast.getTextOfLatestToast());
        assertEquals(2, notifications().size());
    }

    @Test
    public void fileAlreadyAtThePathIsDoneWithoutDownloading() throws Exception {
        // Calls SimpleDownload directly with a file already in the target folder, which the server
        // was never given.
        File dir = Files.createTempDirectory("dl").toFile();
        assertTrue(new File(dir, "a.apk").createNewFile());
        // Filled from the callback, and an array so that the anonymous class can write to it.
        final String[] done = new String[2];
        new SimpleDownload().downloadFile("a.apk", server.baseUrl() + "a.apk", dir.getPath() + "/", new SimpleDownloadCallBack() {
            @Override
            public void onSuccess(String url, String path) {
                done[0] = url;
                done[1] = path;
            }

            @Override
            public void onFailure(String url, String path) {
            }

            @Override
            public void onLoading(String url, String path, long soFarBytes, long totalBytes) {
            }
        }, null);
        // Its result isn't checked; the assertions below fail if success hasn't come within 1 s.
        Host.runUntil(() -> done[1] != null, 1000);
        assertEquals(server.baseUrl() + "a.apk", done[0]);
        // The folder was passed with a trailing slash, and the reported path is folder plus name.
        assertEquals(dir.getPath() + "/a.apk", done[1]);
    }
}
