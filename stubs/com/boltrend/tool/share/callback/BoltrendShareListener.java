package com.boltrend.tool.share.callback;

/**
 * Replacement for the share SDK, which no registry serves: hears how a share ended.
 */
public interface BoltrendShareListener {
    void onShareSuccess();

    void onShareFail();

    void onFinish();
}
