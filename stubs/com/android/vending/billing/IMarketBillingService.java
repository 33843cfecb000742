// Stand-in for the Play Store's in-app billing v2 AIDL interface (com.android.vending.billing.IMarketBillingService);
// this build has no aidl step, so it is a plain interface whose Stub hands out a local binder's object.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {

        /**
         * @return the service behind a local binder, or null if the binder is none of ours
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder instanceof IMarketBillingService) {
                return (IMarketBillingService) binder;
            }
            return null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
