/*
 * Debug helpers for raw frame bytes: hex dumps of arrays and ByteBuffers, writing a buffer to a
 * file, and turning an NV21 frame into a JPEG on storage. The ByteBuffer printHex forms copy bytes
 * out, restore the position so the caller's buffer stays where it was, and hand the copy to the
 * array form. The saveToFile overloads lead to the File form, which reports success as a boolean
 * and removes a partly written file on an IO error.
 */
package cn.valrivik.nxos.nxextractdelegatorsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ByteUtils {

    private static final String TAG = ByteUtils.class.getSimpleName();


    /**
     *  TODO: 解析byte数组，以字节的形式输出
     *
     * @param b 字节
     * @return 字符串
     */
    public static String printHex(byte[] b) {
        // b.length is dereferenced here, so a null array throws NullPointerException. The whole
        // array is printed with no ellipsis.
        return printHex(b, b.length);
    }

    public static String printHex(byte b) {
        // The output is "hex:[", two hex digits and a space, then "]", e.g. byte 10 gives hex:[0a
        // ].
        StringBuilder sb = new StringBuilder(17);
        sb.append("hex:[");

        sb.append(String.format("%02x ", b));

        sb.append("]");
        return sb.toString();
    }

    /**
     * 打印hex
     *
     * @param hex：数据内容
     * @param len：拼接长度
     * @return 输出格式：hex:[00 02 03 04 ...]
     */
    public static String printHex(byte[] hex,int len){
        // Both hex.length and len bound the loop. For example, {1,2,3} with len 2 prints hex:[01
        // 02  ... ] and with len 5 prints hex:[01 02 03 ].
        StringBuilder sb = new StringBuilder(3* len+16);
        sb.append("hex:[");
        for(int i=0;i<hex.length && i<len;i++){
            sb.append(String.format("%02x ",hex[i]));
        }
        if(len<hex.length){
            sb.append(" ... ");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 打印ByteBuffer中剩余数据的hex，不改变其position
     *
     * @param bb：数据内容
     * @param len：数据内容长度
     * @return hex字符串
     */
    public static String printHex(ByteBuffer bb,int len){
        // Clamps to the bytes between position and limit, so bb.get(buf) below cannot underflow.
        if(len > bb.remaining()){
            len = bb.remaining();
        }
        // An empty buffer or a non-positive len gives an error string instead of an empty dump.
        if( len <= 0 ){
            return " error len:"+len;
        }
        byte[] buf = new byte[len];

        int pos = bb.position();
        // The relative get advances the position by len, so it is reset to pos afterwards. The
        // cast makes the call bind to Buffer.position(int) rather than the covariant override that
        // newer JDKs declare on ByteBuffer.
        bb.get(buf);
        ((Buffer) bb).position(pos);
        return printHex(buf);
    }

    /**
     * 打印最大长度的hex
     *
     * @param bb：数据内容
     * @return {@link #printHex(ByteBuffer, int)}
     */
    public static String printHex(ByteBuffer bb){
        // The limit is only an upper bound that printHex clamps to remaining, e.g. position 4 with
        // limit 10 prints 6 bytes.
        return printHex(bb,bb.limit());
    }

    public static void saveToFile(byte[] data, String dest) {
        ByteBuffer bb = ByteBuffer.wrap(data);
        saveToFile(bb, dest);
    }

    /**
     *  TODO: buffer数据存储到不同文件地址上
     *
     * @param buffer 字节数据
     * @param dest 文件名
     */
    public static boolean saveToFile(ByteBuffer buffer, String dest) {
        File file = new File(dest);
        return saveToFile(buffer, file);
    }

    /**
     *  TODO: 存储到特定文件地址
     *
     * @param bb 字节数据
     * @param f 文件
     */
    public static boolean saveToFile(ByteBuffer bb, File f){
        FileOutputStream fos = null;
        FileChannel fc = null;

        try {
            // The check is on limit, not remaining, so a fully consumed buffer with a non-zero
            // limit still creates an empty file and returns true.
            if(bb.limit()<1) return false;
            fos = new FileOutputStream(f);
            fc = fos.getChannel();

            // FileChannel.write may write fewer bytes than remain, so writing repeats until the
            // buffer is drained. Bytes are taken from the current position, which ends at the
            // limit.
            while(true){
                fc.write(bb);
                if(!bb.hasRemaining()){
                    break;
                }
            }
            fc.close();
            fos.close();
        }catch (FileNotFoundException e){
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write leaves a partial file, which is removed before returning false.
            if(null!=f)
                f.delete();
            return false;
        }finally {
            // Runs on every path, including exceptions thrown before the explicit close above.
            // Closing an already closed FileOutputStream has no effect.
            if(null!=fos){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     *  TODO: 图片转为bitmap格式保存
     *  1. 使用YuvImage:压缩YUV格式为JPEG格式
     *  2. 采用Bitmap.compress()可将图片保存为更为方便的文件格式
     *  3. 生成Bitmap图像
     *
     * @param ba  yuv  byte
     * @param timeStamp  时间戳
     */
    @SuppressWarnings("resource")
    public static void saveYuv2Bitmap(byte[] ba, long timeStamp){
        ByteArrayOutputStream fos = null;

        try {
            // The frame is taken as NV21 at a fixed 1280x720, a size that needs 1280*720*3/2 =
            // 1,382,400 bytes.
            YuvImage yuvImage = new YuvImage(ba,
                    ImageFormat.NV21, 1280, 720, null);
            LogUtil.d(TAG, "readShareBufferMsg yuvImage:" + yuvImage);
            fos = new ByteArrayOutputStream();
            // The first JPEG pass, at quality 80 into memory, only produces a Bitmap. The file
            // below is written by a second compression at quality 60.
            yuvImage.compressToJpeg(new Rect(0, 0, 1280, 720), 80, fos);
            Bitmap bmp = BitmapFactory.decodeByteArray(fos.toByteArray(), 0, fos.size());
            // Files go under /storage/sdcard1 and are named by the timestamp, so two frames with
            // the same timestamp overwrite each other.
            File saveFile = new File(File.separator + "storage" + File.separator + "sdcard1/IMG_"+timeStamp+".jpg");
            LogUtil.d(TAG, "saveFile:" + saveFile);
            // Write errors are logged and swallowed here, and the outer catch handles failures in
            // the conversion steps. Nothing is reported to the caller.
            try (FileOutputStream saveImgOut = new FileOutputStream(saveFile)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 60, saveImgOut);
                saveImgOut.flush();
                saveImgOut.close();
            } catch (Exception e) {
                LogUtil.d("storageTakePictureBitmap", "error: " + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null!=fos){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
