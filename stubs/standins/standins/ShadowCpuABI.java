/*
 * Stand-in for the native library "emptyjni": a Robolectric shadow of the native method of
 * com.symevo.CpuABI. It answers the ABI of the machine the JVM runs on, in Android's ABI names.
 */
package standins;

import com.symevo.CpuABI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuABI.class)
public class ShadowCpuABI {

    @Implementation
    protected String getCpuABI() {
        String arch = System.getProperty("os.arch", "").toLowerCase();
        switch (arch) {
            case "amd64":
            case "x86_64":
                return "x86_64";
            case "aarch64":
            case "arm64":
                return "arm64-v8a";
            case "x86":
            case "i386":
            case "i686":
                return "x86";
            default:
                return arch.startsWith("arm") ? "armeabi-v7a" : arch;
        }
    }
}
