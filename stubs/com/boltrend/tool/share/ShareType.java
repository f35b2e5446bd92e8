package com.boltrend.tool.share;

/**
 * Replacement for the share SDK, which no registry serves: what a share sends, text alone, a web
 * page's address, or an image.
 */
public enum ShareType {
    TEXT, WEBPAGE, IMAGE
}
