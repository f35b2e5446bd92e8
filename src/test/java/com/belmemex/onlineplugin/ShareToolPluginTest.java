/*
 * Checks ShareToolPlugin under Robolectric with two platform apps installed: sharing straight to
 * one app, failing without the app or content, a chooser over the listed channels, and an image
 * fetched over HTTP. Each share is expected to report a result and then "finish" to Unity, and the
 * started intents are read back from the game activity's shadow.
 */
package com.belmemex.onlineplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.boltrend.tool.share.PlatformType;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import examples.ShareExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShareToolPluginTest {
    private Activity game;
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        ShareExample.installPlatformApp(PlatformType.WECHAT);
        ShareExample.installPlatformApp(PlatformType.TWITTER);
        game = ShareExample.startGame();
        // BitmapFactory finds no image behind a path that is no image file, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A real PNG from the test resources, so it decodes as an image.
        imagePath = new File(getClass().getResource("/share.png").toURI()).getPath();
    }

    /**
     * Builds the share request JSON; only the share type, target platform and image path vary, and
     * the channels list always names the same two platforms.
     */
    private static String share(String shareType, String platformType, String imgPath) {
        return "{\"shareType\":\"" + shareType + "\",\"platformType\":\"" + platformType + "\",\"callbackFunction\":\"OnShared\","
                + "\"channels\":[\"TWITTER\",\"WECHAT\"],\"content\":{\"title\":\"High score\",\"description\":\"I scored 900\","
                + "\"url\":\"https://game.example/score\",\"img_path\":\"" + imgPath + "\"}}";
    }

    private static void assertUnityGot(String... results) {
        // The count is checked first, so an extra or missing message fails even when the listed
        // ones match.
        assertEquals(results.length, UnityPlayer.messages.size());
        for (int i = 0; i < results.length; i++) {
            assertArrayEquals(new String[]{"NESDK_Mgr", "OnShared", results[i]}, UnityPlayer.messages.get(i));
        }
    }

    @Test
    public void shareToPlatformSendsTheContentToThePlatformsApp() {
        ShareToolPlugin.ShareToPlatform(share("IMAGE", "WECHAT", imagePath));

        assertUnityGot("success", "finish");
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("image/png", sent.getType());
        assertEquals("High score", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the description and the URL joined by a newline.
        assertEquals("I scored 900\nhttps://game.example/score", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The image goes along as a stream extra.
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareFailsWithoutThePlatformsAppOrContent() {
        // setUp installs no app for FACEBOOK, so this share fails.
        ShareToolPlugin.ShareToPlatform(share("TEXT", "FACEBOOK", imagePath));
        // A request without content fails as well; each failure still ends with finish.
        ShareToolPlugin.ShareToPlatform("{\"shareType\":\"TEXT\",\"platformType\":\"WECHAT\",\"callbackFunction\":\"OnShared\"}");

        assertUnityGot("fail", "finish", "fail", "finish");
    }

    @Test
    public void shareWithUiOffersTheListedChannelsInAChooser() {
        ShareToolPlugin.ShareToPlatform(share("WEBPAGE", "WECHAT", imagePath));
        // Takes the first share's intent off the list, so the next one read is the chooser.
        shadowOf(game).getNextStartedActivity();
        ShareToolPlugin.ShareWithUI(share("WEBPAGE", "WECHAT", imagePath));

        assertUnityGot("success", "finish", "success", "finish");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The first listed channel becomes the chooser's main intent and the second its only extra
        // choice.
        assertEquals("com.twitter.android", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.tencent.mm", ((Intent) others[0]).getPackage());
        assertEquals(1, others.length);
    }

    @Test
    public void anHttpImagePathIsDownloaded() throws Exception {
        byte[] png = Files.readAllBytes(new File(imagePath).toPath());
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/share.png", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            ShareToolPlugin.ShareToPlatform(share("IMAGE", "WECHAT", "http://127.0.0.1:" + server.getAddress().getPort() + "/share.png"));

            // Exactly one request: the image is downloaded once for the share.
            assertEquals(1, requests.get());
            assertUnityGot("success", "finish");
            assertNotNull(shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Stopped at once even when an assertion fails.
            server.stop(0);
        }
    }
}
