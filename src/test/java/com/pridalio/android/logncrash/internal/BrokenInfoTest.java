/*
 * Checks under Robolectric that a BrokenInfo written to a Parcel and read back through its CREATOR
 * comes out the same. One case sets every field and compares the throwable's text and the whole
 * toString. The other uses a fresh object, whose object fields must read back null and whose unset
 * ints must read back -1.
 */
package com.pridalio.android.logncrash.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.nhncorp.nelo2.android.CrashReportMode;
import com.nhncorp.nelo2.android.NeloSendMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrokenInfoTest {

    private static BrokenInfo roundTrip(BrokenInfo info) {
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound for CREATOR to read from the
        // first written value.
        parcel.setDataPosition(0);
        BrokenInfo read = BrokenInfo.CREATOR.createFromParcel(parcel);
        // The parcel is recycled only after reading, once the new object has been built from its
        // data.
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        BrokenInfo info = new BrokenInfo();
        info.setThrowable(new IllegalStateException("bad state"));
        info.setResDialogIcon(17);
        info.setResDialogTitle(18);
        info.setResDialogText(19);
        info.setCrashReportMode(CrashReportMode.DIALOG);
        info.setNeloSendMode(NeloSendMode.ONLY_WIFI_WITH_FILE_SAVE);
        info.setNeloEnable(true);
        info.setNeloDebug(false);
        info.setMaxFileSize(1024);
        info.setSendInitLog(true);

        BrokenInfo read = roundTrip(info);
        // A read-back Throwable is a new instance, and Throwable equality is identity, so its text
        // is compared instead.
        assertEquals("java.lang.IllegalStateException: bad state", read.getThrowable().toString());
        // The other fields are compared through toString, so a field that toString leaves out goes
        // unchecked here.
        assertEquals(info.toString(), read.toString());
    }

    @Test
    public void parcelRoundTripKeepsNullsAndUnsetInts() {
        BrokenInfo read = roundTrip(new BrokenInfo());
        assertNull(read.getThrowable());
        assertNull(read.getCrashReportMode());
        assertNull(read.getNeloSendMode());
        assertNull(read.getNeloEnable());
        assertNull(read.getNeloDebug());
        assertNull(read.getSendInitLog());
        assertEquals(-1, read.getResDialogIcon());
        assertEquals(-1, read.getMaxFileSize());
    }
}
