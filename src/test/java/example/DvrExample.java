/*
 * Shows a client using MyDvr without a listener. A removable volume holding the DVR file is
 * mounted, DvrFilenameUtils finds the file, and connect runs. The connected callback opens the
 * shared YUV stream, and frame callbacks print until five frames have counted down or 10 s pass,
 * after which the dvr is destroyed. Output goes to standard out and nothing is asserted.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.zallalor.coredvr.DvrFilenameUtils;
import com.zallalor.coredvr.IDvr;
import com.zallalor.coredvr.MyDvr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The DVR library's part: a dash cam plugged in as a removable volume (with its DVR file), then
 * MyDvr finds the file, connects, opens the shared YUV stream, prints a few frames and is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File usb = RuntimeEnvironment.getTempDirectory().create("usb").toFile();
        Files.write(new File(usb, "akfile").toPath(), "dvr".getBytes());  // what the plugged-in DVR shows
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("usb", usb,
                "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());

        // The frame callback prints only while the count is above zero, so at most five frames are
        // printed. Later frames still call countDown, which leaves the count at zero.
        CountDownLatch frames = new CountDownLatch(5);
        // create() takes no listener here, so each event the example needs gets its own callback
        // setter.
        IDvr dvr = MyDvr.create();
        dvr.setOnConnectedCallback(d -> {
            System.out.println("connected: " + d.getDvrFilename() + " " + d.getWidth() + "x" + d.getHeight());
            // The stream is opened from the connected callback, where the dvr already reports its
            // width and height.
            d.openShareYUV(0, 0);
        });
        dvr.setOnShareYUVOpenedCallback((d, pfd, n, fmt, fps, w, h) -> System.out.println("shared YUV opened, " + n + " bytes"));
        dvr.setOnShareYUVUpdatedCallback((d, buffer, n, fmt, fps, w, h, timestamp) -> {
            if (frames.getCount() > 0) System.out.println("frame " + w + "x" + h + " fmt " + fmt + ": " + n + " bytes at " + timestamp + " ms");
            frames.countDown();
        });
        String filename = DvrFilenameUtils.getFilename(app);
        System.out.println("DVR file: " + filename);
        dvr.connect(filename);
        // The wait's result is not checked, so the example goes on to destroy after 10 s even if
        // fewer frames came.
        frames.await(10, TimeUnit.SECONDS);
        dvr.destroy();
        System.out.println("destroyed");
    }
}
