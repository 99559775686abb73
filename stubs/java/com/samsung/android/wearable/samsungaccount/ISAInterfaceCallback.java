// Stand-in for the AIDL callback interface of the watch's Samsung Account app (com.samsung.android.wearable.samsungaccount),
// which no package registry serves. Shaped like AIDL output, kept short: only what SACallback implements.
package com.samsung.android.wearable.samsungaccount;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ISAInterfaceCallback extends IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements ISAInterfaceCallback {
        private static final String DESCRIPTOR = "com.samsung.android.wearable.samsungaccount.ISAInterfaceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Returns the local interface behind the binder, or null if there is none. */
        public static ISAInterfaceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAInterfaceCallback) {
                return (ISAInterfaceCallback) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onReceiveResponse(int requestID, boolean isSuccess, Bundle resultData);
}
