/*
 * Carries crash-report settings between Android components as a Parcelable: a throwable, three
 * dialog resource ids, the report and send modes, three optional flags and a maximum file size.
 * Callers fill it through the public fields or setters. writeToParcel flattens it, and CREATOR
 * rebuilds a copy by reading the values back in the same sequence. Nothing here checks or combines
 * the values; it only holds and moves them.
 */
package com.pridalio.android.logncrash.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhncorp.nelo2.android.CrashReportMode;
import com.nhncorp.nelo2.android.NeloSendMode;

public class BrokenInfo implements Parcelable {

    /**
     * Stored with writeSerializable, so the throwable and everything it references must be
     * Java-serializable for writeToParcel to succeed.
     */
    public Throwable throwable;

    /**
     * The three dialog resource ids start at -1 and travel as plain ints, so an id that was never
     * set arrives on the other side as -1.
     */
    public int resDialogIcon = -1;
    public int resDialogTitle = -1;
    public int resDialogText = -1;

    /**
     * Both modes are enums, which are Serializable, so they go through writeSerializable like the
     * throwable.
     */
    public CrashReportMode crashReportMode;
    public NeloSendMode neloSendMode;
    /**
     * Boxed Booleans rather than primitives, so null stays distinct from true and false.
     */
    public Boolean neloEnable;
    public Boolean neloDebug;

    /**
     * Starts at -1 like the resource ids and is parcelled as a plain int.
     */
    public int maxFileSize = -1;

    public Boolean sendInitLog;

    public int getResDialogIcon() {
        return resDialogIcon;
    }

    public void setResDialogIcon(int resDialogIcon) {
        this.resDialogIcon = resDialogIcon;
    }

    public int getResDialogTitle() {
        return resDialogTitle;
    }

    public void setResDialogTitle(int resDialogTitle) {
        this.resDialogTitle = resDialogTitle;
    }

    public int getResDialogText() {
        return resDialogText;
    }

    public void setResDialogText(int resDialogText) {
        this.resDialogText = resDialogText;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public CrashReportMode getCrashReportMode() {
        return crashReportMode;
    }

    public void setCrashReportMode(CrashReportMode crashReportMode) {
        this.crashReportMode = crashReportMode;
    }

    public NeloSendMode getNeloSendMode() {
        return neloSendMode;
    }

    public void setNeloSendMode(NeloSendMode neloSendMode) {
        this.neloSendMode = neloSendMode;
    }

    public Boolean getNeloEnable() {
        return neloEnable;
    }

    public void setNeloEnable(Boolean neloEnable) {
        this.neloEnable = neloEnable;
    }

    public Boolean getNeloDebug() {
        return neloDebug;
    }

    public void setNeloDebug(Boolean neloDebug) {
        this.neloDebug = neloDebug;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public Boolean getSendInitLog() {
        return sendInitLog;
    }

    public void setSendInitLog(Boolean sendInitLog) {
        this.sendInitLog = sendInitLog;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write sequence is the parcel layout: throwable, three ids, two modes, two flags,
        // maxFileSize, sendInitLog. createFromParcel reads the same ten values in the same order.
        // Adding or reordering a field here without the matching change there makes later values
        // read from the wrong position.
        dest.writeSerializable(throwable);
        dest.writeInt(resDialogIcon);
        dest.writeInt(resDialogTitle);
        dest.writeInt(resDialogText);

        dest.writeSerializable(crashReportMode);
        dest.writeSerializable(neloSendMode);

        dest.writeSerializable(neloEnable);
        dest.writeSerializable(neloDebug);
        dest.writeInt(maxFileSize);

        dest.writeSerializable(sendInitLog);
    }

    public static final Creator<BrokenInfo> CREATOR = new Creator<BrokenInfo>() {
        @Override
        public BrokenInfo createFromParcel(Parcel in) {
            // Builds the copy with the no-argument constructor and assigns the fields directly,
            // without the setters.
            BrokenInfo bi = new BrokenInfo();
            bi.throwable = (Throwable) in.readSerializable();
            bi.resDialogIcon = in.readInt();
            bi.resDialogTitle = in.readInt();
            bi.resDialogText = in.readInt();

            bi.crashReportMode = (CrashReportMode) in.readSerializable();
            bi.neloSendMode = (NeloSendMode) in.readSerializable();

            bi.neloEnable = (Boolean) in.readSerializable();
            bi.neloDebug = (Boolean) in.readSerializable();

            bi.maxFileSize = in.readInt();

            bi.sendInitLog = (Boolean) in.readSerializable();
            return bi;
        }

        @Override
        public BrokenInfo[] newArray(int size) {
            // Clamps negative sizes to zero, so a size of -3 yields an empty array instead of
            // throwing NegativeArraySizeException.
            return new BrokenInfo[Math.max(size, 0)];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields hold file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public String toString() {
        // Lists sendInitLog before maxFileSize, unlike the parcel order; the text is for display
        // only and is never parsed back.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("BrokenInfo{");
        strBuilder.append("throwable=").append(throwable);
        strBuilder.append(", resDialogIcon=").append(resDialogIcon);
        strBuilder.append(", resDialogTitle=").append(resDialogTitle);
        strBuilder.append(", resDialogText=").append(resDialogText);
        strBuilder.append(", crashReportMode=").append(crashReportMode);
        strBuilder.append(", neloSendMode=").append(neloSendMode);
        strBuilder.append(", neloEnable=").append(neloEnable);
        strBuilder.append(", neloDebug=").append(neloDebug);
        strBuilder.append(", sendInitLog=").append(sendInitLog);
        strBuilder.append(", maxFileSize=").append(maxFileSize);
        strBuilder.append("}");

        return strBuilder.toString();
    }
}
