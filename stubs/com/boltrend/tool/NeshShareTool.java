package com.boltrend.tool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.boltrend.tool.share.PlatformType;
import com.boltrend.tool.share.ShareContent;
import com.boltrend.tool.share.ShareType;
import com.boltrend.tool.share.callback.BoltrendShareListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Replacement for the share SDK, which no registry serves: shares content with Android's send
 * intent, to one platform's app or through a chooser. A share succeeds when an app takes it and
 * fails when none does or the content that its type needs is missing; either way it then finishes.
 */
public class NeshShareTool {
    private final Activity activity;

    private NeshShareTool(Activity activity) {
        this.activity = activity;
    }

    public static NeshShareTool getInstance(Activity activity) {
        return new NeshShareTool(activity);
    }

    public void shareToPlatform(ShareContent content, ShareType type, PlatformType platform, BoltrendShareListener listener) {
        share(content, type, Collections.singletonList(platform.packageName), false, listener);
    }

    /** Shares through a chooser over every app that takes the content. */
    public void shareWithUI(ShareContent content, ShareType type, BoltrendShareListener listener) {
        share(content, type, Collections.<String>singletonList(null), true, listener);
    }

    /** Shares through a chooser over the apps of the named platforms. */
    public void shareWithUI(List<String> channels, ShareContent content, ShareType type, BoltrendShareListener listener) {
        List<String> packageNames = new ArrayList<>();
        for (String channel : channels) {
            packageNames.add(PlatformType.valueOf(channel).packageName);
        }
        share(content, type, packageNames, true, listener);
    }

    /** Sends the content to the apps of the given packages, a null package meaning any app. */
    private void share(ShareContent content, ShareType type, List<String> packageNames, boolean chooser, BoltrendShareListener listener) {
        List<Intent> targets = new ArrayList<>();
        Intent intent = buildIntent(content, type);
        for (int i = 0; intent != null && i < packageNames.size(); i++) {
            Intent target = new Intent(intent).setPackage(packageNames.get(i));
            if (target.resolveActivity(activity.getPackageManager()) != null) {
                targets.add(target);
            }
        }

        if (targets.isEmpty()) {
            listener.onShareFail();
        } else {
            Intent first = targets.remove(0);
            activity.startActivity(chooser
                    ? Intent.createChooser(first, content.getTitle()).putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Intent[0]))
                    : first);
            listener.onShareSuccess();
        }
        listener.onFinish();
    }

    /** The send intent for the content, or null when the content that the type needs is missing. */
    private Intent buildIntent(ShareContent content, ShareType type) {
        if (content == null || (type == ShareType.WEBPAGE && content.getUrl() == null)
                || (type == ShareType.IMAGE && content.getImg() == null)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{content.getDescription(), content.getUrl()}) {
            if (part != null) {
                text.append(text.length() == 0 ? "" : "\n").append(part);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.getTitle())
                .putExtra(Intent.EXTRA_TEXT, text.toString());

        if (type == ShareType.IMAGE) {
            File image = new File(activity.getExternalCacheDir(), "share.png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                content.getImg().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            }
            intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        }
        return intent;
    }
}
