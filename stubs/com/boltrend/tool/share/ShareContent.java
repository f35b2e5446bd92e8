package com.boltrend.tool.share;

import android.graphics.Bitmap;

/**
 * Replacement for the share SDK, which no registry serves: what a share carries.
 */
public class ShareContent {
    private String title;
    private String description;
    private String url;
    private String thumbmail;
    private Bitmap img;
    private ShareType shareType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setThumbmail(String thumbmail) {
        this.thumbmail = thumbmail;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public void setShareType(ShareType shareType) {
        this.shareType = shareType;
    }
}
