/*
 * Declares a one-method Binder interface that carries an integer result code back to the party
 * that asked for a theme to be applied, which may be in another process. Stub is the receiving
 * side and is extended with an onApplyResult body. asInterface returns the local object when the
 * binder lives in this process and otherwise wraps it in the proxy, which marshals the call. Both
 * sides must use the same descriptor and transaction code.
 */
package com.telbenex.launcher.theme.apply;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IThemeApplyCallback extends IInterface {

    void onApplyResult(int code) throws RemoteException;

    abstract static class Stub extends Binder implements IThemeApplyCallback {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IThemeApplyCallback asInterface(IBinder binder) {
            // A null binder yields a null callback instead of a proxy.
            if (binder == null) {
                return null;
            }

            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null
                    && iface instanceof IThemeApplyCallback) {
                return ((IThemeApplyCallback) iface);
            }
            return new ThemeApplyCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's query for this interface's descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_applyResult:
                    // enforceInterface rejects a parcel whose token does not match DESCRIPTOR, so
                    // the proxy writes the token before the code.
                    data.enforceInterface(DESCRIPTOR);
                    this.onApplyResult(data.readInt());
                    reply.writeNoException();
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }

        }

        private static class ThemeApplyCallbackProxy implements IThemeApplyCallback {

            private IBinder remote;

            ThemeApplyCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onApplyResult(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    // Flags 0 make the call synchronous, so readException can rethrow an exception
                    // raised on the receiving side.
                    remote.transact(TRANSACTION_applyResult, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private final static String DESCRIPTOR = "com.telbenex.launcher.theme.core.IThemeApplyCallback";

        static final int TRANSACTION_applyResult = IBinder.FIRST_CALL_TRANSACTION;
    }
}
