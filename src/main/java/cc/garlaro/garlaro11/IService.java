package cc.garlaro.garlaro11;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface with codes 1 to 12, which must match between the stub's switch and the proxy.
 * The stub serves getStatus, isActive and getLocation as 8, 9 and 11.
 */
public interface IService extends IInterface {
   boolean registerCallback2(IGLocation callback) throws RemoteException;

   boolean isSupported(String name) throws RemoteException;

   int getPointCount() throws RemoteException;

   String stopRecording() throws RemoteException;

   int indexOfKey(String key) throws RemoteException;

   boolean isReady() throws RemoteException;

   void setAutoUpdate(boolean enabled) throws RemoteException;

   void setDimensions(int width, int height) throws RemoteException;

   void unregisterCallback2(IGLocation callback) throws RemoteException;

   LocationData getLocation();

   boolean isActive();

   String getStatus();

   abstract class ParcelHelper {
      private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }
   }

   abstract class ServiceStub extends Binder implements IService {

      public ServiceStub() {
         this.attachInterface(this, "cc.garlaro.garlaro11.IService");
      }

      /**
       * A null binder gives null. A binder from this process gives the local object, and any other
       * binder gives a ServiceProxy.
       */
      public static IService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface("cc.garlaro.garlaro11.IService");
            return (IService)(local != null && local instanceof IService ? (IService)local : new ServiceProxy(binder));
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only codes 1 to 16777215 carry the interface token, and a different token throws
         // SecurityException.
         if (code >= 1 && code <= 16777215) {
             data.enforceInterface("cc.garlaro.garlaro11.IService");
         }

         // 1598968902 is IBinder.INTERFACE_TRANSACTION, which replies with the descriptor only.
         if (code != 1598968902) {
            boolean result = false;
            switch(code) {
            case 1:
               // The callback arrives as a strong binder and is turned back into an IGLocation. A
               // callback from another process becomes a proxy, and a null binder becomes null.
               result = this.registerCallback2(IGLocation.GLocationStub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               // Booleans go back as int 1 or 0, and the proxy treats any nonzero value as true.
               reply.writeInt(result?1:0);
               return true;
            case 2:
               this.unregisterCallback2(IGLocation.GLocationStub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case 3:
               result = this.isReady();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 4:
               int index = this.indexOfKey(data.readString());
               reply.writeNoException();
               reply.writeInt(index);
               return true;
            case 5:
               String name = this.stopRecording();
               reply.writeNoException();
               reply.writeString(name);
               return true;
            case 6:
               result = this.isSupported(data.readString());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 7:
               int count = this.getPointCount();
               reply.writeNoException();
               reply.writeInt(count);
               return true;
            case 8:
               String status = this.getStatus();
               reply.writeNoException();
               reply.writeString(status);
               return true;
            case 9:
               result = this.isActive();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 10:
               this.setDimensions(data.readInt(), data.readInt());
               reply.writeNoException();
               return true;
            case 11:
               LocationData location = this.getLocation();
               reply.writeNoException();
               // The flag is Parcelable.PARCELABLE_WRITE_RETURN_VALUE because the location is a
               // return value. A presence int comes first, so null is allowed.
               ParcelHelper.writeParcelable(reply, location, 1);
               return true;
            case 12:
               // result is still false here, so only a nonzero int turns auto update on.
               if (data.readInt() != 0) {
                  result = true;
               }

               this.setAutoUpdate(result);
               reply.writeNoException();
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            reply.writeString("cc.garlaro.garlaro11.IService");
            return true;
         }
      }

      private static class ServiceProxy implements IService {
         private IBinder remote;

         ServiceProxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public int getPointCount() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               this.remote.transact(7, data, reply, 0);
               // readException rethrows an exception sent by the remote side. It must run before
               // the result is read, because the result follows the exception header.
               reply.readException();
               int count = reply.readInt();
               return count;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public String stopRecording() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               this.remote.transact(5, data, reply, 0);
               reply.readException();
               String name = reply.readString();
               return name;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public int indexOfKey(String key) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeString(key);
               this.remote.transact(4, data, reply, 0);
               reply.readException();
               int index = reply.readInt();
               return index;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public boolean isReady() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean ready;
            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               this.remote.transact(3, data, reply, 0);
               reply.readException();
               if (reply.readInt() == 0) {
                  return false;
               }

               ready = true;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return ready;
         }

         public boolean isSupported(String name) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean supported;
            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeString(name);
               this.remote.transact(6, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  supported = true;
                  return supported;
               }

               supported = false;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return supported;
         }

         public void setAutoUpdate(boolean enabled) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeInt(enabled? 1 : 0);
               this.remote.transact(12, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setDimensions(int width, int height) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeInt(width);
               data.writeInt(height);
               this.remote.transact(10, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void unregisterCallback2(IGLocation callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               // A null callback is written as a null binder, and the stub turns it back into
               // null.
               data.writeStrongInterface(callback);
               this.remote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public boolean registerCallback2(IGLocation callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeStrongInterface(callback);
               // Code 1 matches the stub's registerCallback2 case. The reply carries only the
               // boolean as an int.
               this.remote.transact(1, data, reply, 0);
               reply.readException();
               if (reply.readInt() != 0) {
                  return true;
               }

               return false;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         // not offered through the remote proxy
         public LocationData getLocation() {
            throw new UnsupportedOperationException();
         }

         // not offered through the remote proxy
         public boolean isActive() {
            throw new UnsupportedOperationException();
         }

         // not offered through the remote proxy
         public String getStatus() {
            throw new UnsupportedOperationException();
         }
      }
   }
}
