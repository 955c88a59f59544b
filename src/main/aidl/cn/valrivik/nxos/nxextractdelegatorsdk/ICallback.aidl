// Declares the hand-written ICallback.java for IExtractDelegator; not generated (see pom.xml).
package cn.valrivik.nxos.nxextractdelegatorsdk;

import android.os.Bundle;

oneway interface ICallback {
    void update(in Bundle data);
}
