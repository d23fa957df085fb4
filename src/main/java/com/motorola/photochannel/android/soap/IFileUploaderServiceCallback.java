/*
 * Defines a one-way Binder callback through which a service pushes an int value to a registered
 * client. The service holds the Proxy obtained through Stub.asInterface and calls valueChanged;
 * the client's Stub subclass receives the Parcel in onTransact and runs its own valueChanged.
 */
package com.motorola.photochannel.android.soap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileUploaderServiceCallback extends IInterface {
	public void valueChanged(int value) throws RemoteException;

	public static abstract class Stub extends Binder implements IFileUploaderServiceCallback {
		private static final String DESCRIPTOR = "com.motorola.photochannel.android.soap.IFileUploaderServiceCallback";
		static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

		private static class Proxy implements IFileUploaderServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return Stub.DESCRIPTOR;
			}

			public void valueChanged(int value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.motorola.photochannel.android.soap.IFileUploaderServiceCallback");
					_data.writeInt(value);
					// FLAG_ONEWAY with no reply Parcel makes transact return without waiting for
					// the client, so a failure inside the client's valueChanged never reaches the
					// caller.
					mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.motorola.photochannel.android.soap.IFileUploaderServiceCallback");
		}

		public static IFileUploaderServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A callback from the same process is used directly, while a remote one is wrapped in
			// a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface("com.motorola.photochannel.android.soap.IFileUploaderServiceCallback");
			if (((iin != null) && (iin instanceof IFileUploaderServiceCallback))) {
				return ((IFileUploaderServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// The int is read after the interface token, in the same order the proxy wrote them.
			case TRANSACTION_valueChanged: {
				data.enforceInterface("com.motorola.photochannel.android.soap.IFileUploaderServiceCallback");
				int _arg0 = data.readInt();
				// No reply is written, since one-way callers pass none.
				valueChanged(_arg0);
				return true;
			}
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.motorola.photochannel.android.soap.IFileUploaderServiceCallback");
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
