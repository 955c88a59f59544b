/*
 * Checks, under Robolectric, rules of the DVR model that need no connection. It covers the order
 * in which DvrStatus flags decide a single status code, how MediaItem lock and unlock rename video
 * files, how Share reads a little-endian header and body from a MemoryFile, and that Wrapper lets
 * a wrapped call's exception through as it is. Each test builds its own objects, so none depends
 * on another.
 */
package com.zallalor.coredvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.MemoryFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DvrRulesTest {

    /**
     * Marks the status as synced so getCode gets past UNSYNC, then sets the six flags in argument
     * order.
     */
    private static DvrStatus status(boolean rec, boolean sos, boolean tf, boolean full, boolean error, boolean play) {
        DvrStatus s = new DvrStatus();
        s.setSync(true);
        s.setRecording(rec);
        s.setSosRecording(sos);
        s.setTFExist(tf);
        s.setTFFull(full);
        s.setTFError(error);
        s.setPlayback(play);
        return s;
    }

    @Test
    public void statusCodeFollowsItsPriority() {
        assertEquals(DvrStatus.Code.DISCONNECT, DvrStatus.getCode(null));
        assertEquals(DvrStatus.Code.UNSYNC, DvrStatus.getCode(new DvrStatus()));
        // Each line turns off the flags that every higher code needs, so together they prove the
        // order. Recording with SOS wins even with every other flag on. A missing TF card beats
        // full, error and playback. Full beats error, and error beats playback. A set SOS flag
        // without recording still gives RECORD_OFF.
        assertEquals(DvrStatus.Code.RECORD_SOS, DvrStatus.getCode(status(true, true, false, true, true, true)));
        assertEquals(DvrStatus.Code.RECORD_ON, DvrStatus.getCode(status(true, false, false, false, false, false)));
        assertEquals(DvrStatus.Code.TF_GONE, DvrStatus.getCode(status(false, true, false, true, true, true)));
        assertEquals(DvrStatus.Code.TF_FULL, DvrStatus.getCode(status(false, false, true, true, true, true)));
        assertEquals(DvrStatus.Code.TF_ERROR, DvrStatus.getCode(status(false, false, true, false, true, true)));
        assertEquals(DvrStatus.Code.PLAYBACK, DvrStatus.getCode(status(false, false, true, false, false, true)));
        assertEquals(DvrStatus.Code.RECORD_OFF, DvrStatus.getCode(status(false, true, true, false, false, false)));
    }

    @Test
    public void lockRenamesVideosBothWaysAndLeavesOtherNames() {
        MediaItem movi = new MediaItem(), mov = new MediaItem(), other = new MediaItem();
        movi.setName("MOVI0001.avi");
        mov.setName("MOV0002.avi");
        other.setName("IMG0003.jpg");
        // MOVI becomes LOCK and MOV becomes LOK, keeping the number and the extension. A name with
        // neither prefix stays as it is.
        movi.lock();
        mov.lock();
        other.lock();
        assertEquals("LOCK0001.avi", movi.getName());
        assertEquals("LOK0002.avi", mov.getName());
        // Locking the MOV item sets its type to 0x4000, and unlocking clears it back to 0.
        assertEquals(0x4000, mov.getType());
        assertEquals("IMG0003.jpg", other.getName());
        assertEquals("MOVI0001.avi", movi.getUnlockName());
        movi.unlock();
        mov.unlock();
        assertEquals("MOVI0001.avi", movi.getName());
        assertEquals("MOV0002.avi", mov.getName());
        assertEquals(0, mov.getType());
        assertFalse(mov.isLock());
    }

    @Test
    public void shareReadsTheLittleEndianHeaderAndCapsTheBody() throws Exception {
        // The 28 bytes are a 20-byte header followed by an 8-byte body.
        MemoryFile mf = new MemoryFile("share", 28);
        // Little-endian layout as the asserts read it: byte 2 is fmt 17 and byte 3 is fps 25.
        // Bytes 4-5 hold width 0x0780 = 1920 and bytes 6-7 height 0x0438 = 1080. Bytes 8-11 hold
        // the count 5, and bytes 12-19 the timestamp 0x0102030405060708.
        byte[] head = {1, 2, 17, 25, (byte) 0x80, 0x07, 0x38, 0x04, 5, 0, 0, 0, 8, 7, 6, 5, 4, 3, 2, 1};
        mf.writeBytes(head, 0, 0, 20);
        mf.writeBytes(new byte[] {9, 9, 9, 9, 9, 9, 9, 9}, 0, 20, 8);
        Share share = new Share();
        share.ptrMemoryFile(mf, 28);
        assertTrue(share.read());
        assertEquals(1920, share.width);
        assertEquals(1080, share.height);
        assertEquals(17, share.fmt);
        assertEquals(25, share.fps);
        assertEquals(0x0102030405060708L, share.timestamp);
        assertEquals(5, share.n);
        // Only the first n = 5 of the eight body bytes are copied, so index 4 is 9 and index 5
        // stays 0.
        assertEquals(9, share.mBody[4]);
        assertEquals(0, share.mBody[5]);
        // Byte 11 is the top byte of the little-endian count, so 0x80 there makes the count
        // negative and read returns false.
        head[11] = (byte) 0x80;
        mf.writeBytes(head, 0, 0, 20);
        assertFalse(share.read());
        share.close();
        assertEquals(null, share.mBody);
        // A null first argument gives false rather than an exception.
        assertFalse(new Share().newMemoryFile(null, 28));
    }

    @Test(expected = IllegalStateException.class)
    public void wrappedCallThrowsTheTargetsOwnException() {
        Wrapper.wrap((Runnable) () -> {
            // The caller must see this IllegalStateException itself, not another exception wrapped
            // around it.
            throw new IllegalStateException();
        }).run();
    }
}
