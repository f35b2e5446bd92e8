package com.boltrend.tool.share;

/**
 * Replacement for the share SDK, which no registry serves: the platforms a share can go to, each
 * with the package of its app.
 */
public enum PlatformType {
    WECHAT("com.tencent.mm"),
    FACEBOOK("com.facebook.katana"),
    TWITTER("com.twitter.android");

    public final String packageName;

    PlatformType(String packageName) {
        this.packageName = packageName;
    }
}
