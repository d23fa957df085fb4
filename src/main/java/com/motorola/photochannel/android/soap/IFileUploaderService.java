/*
 * Lets a client register and unregister IFileUploaderServiceCallback objects with a service over
 * Binder, either across processes or within one. The client turns the service's IBinder into an
 * IFileUploaderService with Stub.asInterface. Calls on the returned Proxy are written into Parcels
 * and sent with transact. The service's Stub subclass decodes them in onTransact and runs its own
 * registerCallback or unregisterCallback. Proxy and Stub must agree on the descriptor string and
 * the transaction codes, because the stub picks the method only by code and checks the descriptor
 * before reading arguments.
 */
package com.motorola.photochannel.android.soap;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileUploaderService extends IInterface {
	public void registerCallback(IFileUploaderServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IFileUploaderServiceCallback cb) throws RemoteException;

	public static abstract class Stub extends Binder implements IFileUploaderService {
		private static final String DESCRIPTOR = "com.motorola.photochannel.android.soap.IFileUploaderService";
		/**
		 * Codes start at FIRST_CALL_TRANSACTION so they never collide with system codes such as
		 * INTERFACE_TRANSACTION. The proxy sends these same values and the stub switches on them.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements IFileUploaderService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void registerCallback(IFileUploaderServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.motorola.photochannel.android.soap.IFileUploaderService");
					// A null callback travels as a null binder, and on the stub side
					// Stub.asInterface turns it back into null.
					_data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows here any exception the service wrote into the reply, so the call
					// fails on this side as it would locally.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getInterfaceDescriptor() {
				return Stub.DESCRIPTOR;
			}

			public void unregisterCallback(IFileUploaderServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.motorola.photochannel.android.soap.IFileUploaderService");
					_data.writeStrongBinder((cb != null) ? cb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, "com.motorola.photochannel.android.soap.IFileUploaderService");
		}

		public static IFileUploaderService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// If the binder lives in this process, the Stub itself is returned and calls skip
			// marshalling; otherwise a Proxy wraps the remote binder.
			IInterface iin = (IInterface) obj.queryLocalInterface("com.motorola.photochannel.android.soap.IFileUploaderService");
			if (((iin != null) && (iin instanceof IFileUploaderService))) {
				return ((IFileUploaderService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_registerCallback: {
				// Throws if the Parcel's interface token differs from this descriptor, so data
				// meant for another interface is never read as a callback.
				data.enforceInterface("com.motorola.photochannel.android.soap.IFileUploaderService");
				IFileUploaderServiceCallback _arg0 = com.motorola.photochannel.android.soap.IFileUploaderServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				registerCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface("com.motorola.photochannel.android.soap.IFileUploaderService");
				IFileUploaderServiceCallback _arg0 = com.motorola.photochannel.android.soap.IFileUploaderServiceCallback.Stub.asInterface(data
						.readStrongBinder());
				unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.motorola.photochannel.android.soap.IFileUploaderService");
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
