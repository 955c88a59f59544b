/*
 * Stand-in for the shared frame memory of the head units' camera services (QiCheng, ShouQi, the
 * extractor): a file of a fixed size that the service writes frames into and hands out as fresh
 * descriptors, as a service hands out its ashmem across a binder.
 */
package standins;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FrameMemory {

    public final File file;

    public FrameMemory(int size) throws IOException {
        file = File.createTempFile("frames", ".mem");
        file.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        }
    }

    public ParcelFileDescriptor open() throws IOException {
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    public void write(int offset, byte[] data) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.seek(offset);
            f.write(data);
        }
    }

    public byte read(int offset) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(offset);
            return f.readByte();
        }
    }
}
