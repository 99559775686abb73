// Stand-in for the AIDL interface of the watch's Samsung Account app (com.samsung.android.wearable.samsungaccount),
// which no package registry serves. Shaped like AIDL output, kept short: only the calls AuthTokenTask makes.
package com.samsung.android.wearable.samsungaccount;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface ISAInterfaceBinder extends IInterface {

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements ISAInterfaceBinder {
        private static final String DESCRIPTOR = "com.samsung.android.wearable.samsungaccount.ISAInterfaceBinder";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Returns the local interface behind the binder, or null if there is none. */
        public static ISAInterfaceBinder asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISAInterfaceBinder) {
                return (ISAInterfaceBinder) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean checkSigninState(int requestID, ISAInterfaceCallback callback, String clientID, String packageName,
            Bundle data);

    boolean requestRunestoneInfo(int requestID, ISAInterfaceCallback callback, String clientID, String packageName,
            Bundle data);

    boolean requestAuthInfo(int requestID, ISAInterfaceCallback callback, String clientID, String packageName,
            Bundle data);

    boolean requestAccessToken(int requestID, ISAInterfaceCallback callback, String clientID, String packageName,
            Bundle data);
}
