/*
 * Defines a Binder interface for the download service with three calls: adding an
 * IDownloadServiceCallback listener, removing one, and cancelling all requests. Stub is the
 * service-side base that receives transactions and sends each code to the matching method. Proxy
 * is the client side that writes the same code and arguments into a Parcel and waits for the
 * reply. asInterface chooses between the local Stub and a Proxy, so callers use the interface the
 * same way in or out of process.
 */
package com.mk.music.downloads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadService extends IInterface {

	public static abstract class Stub extends Binder implements
			IDownloadService {
		/**
		 * Both sides write and check this token, so enforceInterface rejects a Parcel built for a
		 * different interface.
		 */
		private static final String DESCRIPTOR = "com.mk.music.downloads.IDownloadService";
		/**
		 * These codes pair each Proxy call with its onTransact case and must match on both sides;
		 * 1 is the first code open to user calls.
		 */
		static final int TRANSACTION_setDownloadServiceListener = 1;
		static final int TRANSACTION_removeDownloadServiceListener = 2;
		static final int TRANSACTION_loopjCancelAllRequests = 3;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface on this binder return the object
			// itself.
			attachInterface(this, DESCRIPTOR);
		}

		public static IDownloadService asInterface(final IBinder obj) {
			if (obj == null) {
				return null;
			}
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDownloadService) {
				return (IDownloadService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(final int code, final Parcel data, final Parcel reply,
				final int flags) throws RemoteException {
			switch (code) {
			// INTERFACE_TRANSACTION is the system query for the interface name; it is answered
			// with the descriptor and skips enforceInterface.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_setDownloadServiceListener: {
				data.enforceInterface(DESCRIPTOR);
				// The listener arrives as a binder and is turned back into a callback interface
				// through its own Stub.
				final IDownloadServiceCallback _arg0 = IDownloadServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				setDownloadServiceListener(_arg0);
				// writeNoException pairs with readException in the Proxy, which expects this
				// status at the start of the reply.
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_removeDownloadServiceListener: {
				data.enforceInterface(DESCRIPTOR);
				final IDownloadServiceCallback _arg0 = IDownloadServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				removeDownloadServiceListener(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_loopjCancelAllRequests: {
				data.enforceInterface(DESCRIPTOR);
				loopjCancelAllRequests();
				reply.writeNoException();
				return true;
			}

			}
			// Unknown codes go to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDownloadService {
			private IBinder mRemote;

			Proxy(final IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

            public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
            public void setDownloadServiceListener(
					final IDownloadServiceCallback mIDownloadServiceListener)
					throws RemoteException {
				// Parcels come from a pool and are recycled in finally even when transact or
				// readException throws.
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null listener is sent as a null binder.
					_data.writeStrongBinder(mIDownloadServiceListener != null ? mIDownloadServiceListener
							.asBinder()
							: null);
					// Flags 0 make the call synchronous, so the caller blocks until the service
					// replies; readException rethrows any exception the service wrote into the
					// reply.
					mRemote.transact(Stub.TRANSACTION_setDownloadServiceListener, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
            public void removeDownloadServiceListener(
					final IDownloadServiceCallback mIDownloadServiceListener)
					throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(mIDownloadServiceListener != null ? mIDownloadServiceListener
							.asBinder()
							: null);
					mRemote.transact(Stub.TRANSACTION_removeDownloadServiceListener, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
            public void loopjCancelAllRequests() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				final Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_loopjCancelAllRequests, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void setDownloadServiceListener(
			IDownloadServiceCallback mIDownloadServiceListener)
			throws RemoteException;

	public void removeDownloadServiceListener(
			IDownloadServiceCallback mIDownloadServiceListener)
			throws RemoteException;

	public void loopjCancelAllRequests() throws RemoteException;

}
