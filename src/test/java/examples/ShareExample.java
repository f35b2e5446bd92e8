package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.belmemex.onlineplugin.ShareToolPlugin;
import com.boltrend.tool.share.PlatformType;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Unity sharing through ShareToolPlugin, played under Robolectric with every platform's app
 * installed. -Djson gives the share, -Dui=true sends it to ShareWithUI instead of
 * ShareToPlatform; UnityPlayer prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    /** Installs the platform's app, with an activity that takes any shared content. */
    public static void installPlatformApp(PlatformType platform) throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName shareActivity = new ComponentName(platform.packageName, platform.packageName + ".ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        packageManager.addActivityIfNotPresent(shareActivity);
        packageManager.addIntentFilterForActivity(shareActivity, filter);
    }

    /** Starts the game's activity and makes it Unity's current one. */
    public static Activity startGame() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    @Test
    public void run() throws Exception {
        for (PlatformType platform : PlatformType.values()) {
            installPlatformApp(platform);
        }
        Activity game = startGame();
        if (Boolean.getBoolean("ui")) {
            ShareToolPlugin.ShareWithUI(System.getProperty("json"));
        } else {
            ShareToolPlugin.ShareToPlatform(System.getProperty("json"));
        }
        System.out.println("started: " + shadowOf(game).getNextStartedActivity());
    }
}
