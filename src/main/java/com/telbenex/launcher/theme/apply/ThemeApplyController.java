/*
 * Declares the Binder interface through which a client reads the current theme and asks for a
 * theme package to be applied, with the outcome returned later through an IThemeApplyCallback.
 * Stub is extended by the serving side, and asInterface picks either the local object or a proxy.
 * The proxy writes each call into a Parcel, and onTransact reads it back in the same order before
 * calling the implementation. Proxy and stub must agree on the descriptor, both transaction codes
 * and the order of every field.
 */
package com.telbenex.launcher.theme.apply;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ThemeApplyController extends IInterface {

    String getCurrentTheme() throws RemoteException;

    void applyTheme(String packageName, IThemeApplyCallback callback) throws RemoteException;

    abstract static class Stub extends Binder implements ThemeApplyController {

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ThemeApplyController asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // queryLocalInterface finds the object only in the process that created it; any other
            // process gets the proxy.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null
                    && (iface instanceof ThemeApplyController)) {
                return ((ThemeApplyController) iface);
            }
            return new ThemeApplyControllerProxy(binder);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_apply:
                    data.enforceInterface(DESCRIPTOR);
                    // Fields are read in the order the proxy writes them, package name then
                    // callback binder; a null binder becomes a null callback through asInterface.
                    String packageName = data.readString();
                    IThemeApplyCallback callback = IThemeApplyCallback.Stub.asInterface(data.readStrongBinder());
                    applyTheme(packageName, callback);
                    // Only the exception status goes back in the reply; any apply outcome has to
                    // travel through the callback.
                    reply.writeNoException();
                    return true;

                case TRANSACTION_get:
                    data.enforceInterface(DESCRIPTOR);
                    String currentTheme = getCurrentTheme();
                    // The exception status is written before the string because the proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(currentTheme);
                    return true;

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class ThemeApplyControllerProxy implements ThemeApplyController {

            private IBinder remote;

            ThemeApplyControllerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getCurrentTheme() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_get, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void applyTheme(String packageName, IThemeApplyCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // A missing callback is sent as a null binder, which the stub turns back into
                    // null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Synchronous call; it returns once the serving side's applyTheme has returned
                    // and the reply is filled.
                    remote.transact(Stub.TRANSACTION_apply, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Identifies the interface on both sides; it is independent of the Java package and must
         * be the same string the serving process uses.
         */
        private final static String DESCRIPTOR = "com.telbenex.launcher.theme.core.IThemeApplyController";

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION; changing them breaks any peer that
         * uses the other numbering.
         */
        private static final int TRANSACTION_apply = IBinder.FIRST_CALL_TRANSACTION;
        private static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION + 1;
    }
}
