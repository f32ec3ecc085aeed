/*
 * Tests two parts of the app's util package under Robolectric. The first is the order in which
 * AdsManager picks among the three ad SDKs over time, read back from the one "Ads" log line each
 * stub ad writes when shown. The second is the remote config fetch MainActivity starts. For that,
 * a local ConfigServer is the HTTPS proxy, and a keytool key it presents is trusted by the JVM.
 * The fetched values are read from the package-named SharedPreferences. The server field and the
 * proxy properties are per-test state, undone in tearDown.
 */
package com.ralvaNia.ninjaHeroAttack.util;

import android.content.SharedPreferences;
import android.os.Looper;

import com.ralvaNia.ninjaHeroAttack.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import configserver.ConfigServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    /**
     * Closing it in tearDown also ends the ConfigServer accept loop, which runs while the socket
     * is open.
     */
    private ServerSocket server;

    @After
    public void tearDown() throws Exception {
        // The proxy properties are JVM-wide, so leaving them would send later HTTPS connections to
        // a closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (server != null) {
            server.close();
        }
    }

    private static List<String> adsShown() {
        final List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            // Keeps the first word of each log message, e.g. "Unity ad shown (…)" gives "Unity".
            shown.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        return shown;
    }

    private static void advance(long seconds) {
        // Moves Robolectric's clock forward by that many seconds and runs the main-looper tasks
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    @Config(instrumentedPackages = "com.ralvaNia.ninjaHeroAttack.util")  // its System.currentTimeMillis() on Robolectric's clock
    public void showAdPrefersInterstitialThenUnityThenFacebook() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AdsManager.showAd(activity);   // first ad: the loaded interstitial, which closes and loads the next
        // The stub interstitial calls onAdClosed as soon as it is shown, and AdsManager must load
        // the next one from there.
        assertTrue(AdsManager.interstitialAd.isLoaded());
        advance(1);
        AdsManager.showAd(activity);   // too soon for any
        advance(7);
        AdsManager.showAd(activity);   // 8 s: Unity
        advance(6);
        AdsManager.showAd(activity);   // 6 s: Unity used up, Facebook
        advance(6);
        AdsManager.showUnityAd(activity);  // Unity not loaded again
        advance(6);
        AdsManager.showAd(activity);   // 12 s: the next interstitial

        // Five calls give four ads: the 1 s call and the direct showUnityAd call log nothing.
        assertEquals(Arrays.asList("AdMob", "Unity", "Facebook", "AdMob"), adsShown());
    }

    private SharedPreferences startWithConfigServer(String json) throws Exception {
        final File file = File.createTempFile("config", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // Port 0 lets the system choose a free port, which then becomes the proxy port.
        server = ConfigServer.start(0, file.toPath(), trustedKeystore());
        return startThroughProxy(server.getLocalPort());
    }

    // a key for config.example, made by keytool, that the app's HTTPS connections trust
    private static Path trustedKeystore() throws Exception {
        final Path keystore = Files.createTempDirectory("config").resolve("config.p12");
        // Runs the JDK's keytool to make an RSA key whose name and SAN are config.example, with
        // the same store password ConfigServer uses; exit code 0 means the keystore was written.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-alias", "config", "-keyalg", "RSA",
                "-dname", "CN=config.example", "-ext", "SAN=dns:config.example").inheritIO().start().waitFor());
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(Files.newInputStream(keystore), "changeit".toCharArray());
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Sets the default for every later HttpsURLConnection in this JVM, so the app trusts only
        // this key; the SAN lets the host name config.example pass verification.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return keystore;
    }

    private static SharedPreferences startThroughProxy(int port) {
        System.setProperty("https.proxyHost", "127.0.0.1");
        // HttpURLConnection reads these properties and tunnels https requests through the proxy
        // with CONNECT, which is what ConfigServer expects first.
        System.setProperty("https.proxyPort", String.valueOf(port));
        // Setting up MainActivity starts the config fetch; only the application's preferences are
        // kept, not the activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName(), 0);
    }

    private static void idleUntilAllowedIsSet(SharedPreferences preferences, long millis) throws InterruptedException {
        final long end = System.nanoTime() + millis * 1_000_000L;
        // The "allowed" key shows the fetch has finished either way; a timeout doesn't fail here,
        // and callers assert afterwards.
        while (!preferences.contains("allowed") && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void fetchedConfigLandsInPreferences() throws Exception {
        final SharedPreferences preferences = startWithConfigServer(
                "{\"data\":\"http://files.example/game.obb\",\"zipped\":1,\"enable\":1}");
        idleUntilAllowedIsSet(preferences, 10_000);

        final AppPreferences appPreferences = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("http://files.example/game.obb", appPreferences.getUrl());
        assertTrue(preferences.getBoolean("zipped", false));
        assertTrue(appPreferences.isAllowed());
    }

    @Test
    public void noAnswerLeavesAllowedFalse() throws Exception {
        final int port;
        // Takes a port that is free and closes it again, so connections to the proxy are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final SharedPreferences preferences = startThroughProxy(port);
        idleUntilAllowedIsSet(preferences, 10_000);

        // A failed fetch must still write allowed, as false, and leave the url unset.
        assertTrue(preferences.contains("allowed"));
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).isAllowed());
        assertNull(new AppPreferences(RuntimeEnvironment.getApplication()).getUrl());
    }

    @Test
    public void storedUrlMakesNoRequest() throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).setUrl("http://files.example/stored.obb");
        final SharedPreferences preferences = startWithConfigServer("{\"data\":\"http://files.example/new.obb\",\"enable\":1}");
        // Only 1 s: with a url already stored, no request is expected, so nothing should change.
        idleUntilAllowedIsSet(preferences, 1_000);

        assertFalse(preferences.contains("allowed"));
        assertEquals("http://files.example/stored.obb", preferences.getString("url", null));
    }
}
