package cn.valrivik.nxos.nxextractdelegatorsdk;

import android.os.Bundle;
import cn.valrivik.nxos.nxextractdelegatorsdk.ICallback;

interface IExtractDelegator {
    void register(ICallback callback, int pid);
    void unregister(ICallback callback, int pid);
    void cmd(in Bundle params, int pid);
}
