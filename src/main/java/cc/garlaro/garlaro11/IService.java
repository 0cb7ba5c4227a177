/*
 * Defines the hand-written Binder contract between a client and a recording service. It covers
 * registering IGLocation callbacks, starting, resuming and stopping a recording, adding and
 * counting waypoints, setting update intervals and reporting whether the activity is visible.
 * ServiceProxy, returned by asInterface for a remote binder, marshals each call into a Parcel with
 * the interface token and a method code. ServiceStub.onTransact checks the token, unpacks the
 * arguments in the same order, calls the subclass and writes the result after an empty exception
 * header. Booleans travel as 1 or 0 ints, and a LocationData travels as a presence int followed by
 * its own fields.
 */
package cc.garlaro.garlaro11;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface with codes 1 to 12, which must match between the stub's switch and the proxy.
 * The stub serves getRecordingFileName, isActive and getLocation as 8, 9 and 11.
 */
public interface IService extends IInterface {
   boolean registerCallback(IGLocation callback) throws RemoteException;

   boolean addWaypoint(String name) throws RemoteException;

   int getWaypointCount() throws RemoteException;

   String stopRecording() throws RemoteException;

   int resumeRecording(String path) throws RemoteException;

   boolean startRecording() throws RemoteException;

   void setActivityVisible(boolean visible) throws RemoteException;

   void setUpdateIntervals(int intervalSeconds, int displacementMeters) throws RemoteException;

   void unregisterCallback(IGLocation callback) throws RemoteException;

   /**
    * Declared without RemoteException, as are isActive and getRecordingFileName.
    */
   LocationData getLocation();

   boolean isActive();

   String getRecordingFileName();

   /**
    * Only writing is needed here, for the getLocation reply: a 0 int for null, otherwise 1
    * followed by the object's fields.
    */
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

   /**
    * attachInterface ties the descriptor to this object, so a same-process asInterface returns it
    * directly instead of a proxy.
    */
   abstract class ServiceStub extends Binder implements IService {

      public ServiceStub() {
         this.attachInterface(this, "cc.garlaro.garlaro11.IService");
      }

      /**
       * A null binder yields null and a local IService is returned as is. Any other binder is
       * wrapped in a new ServiceProxy.
       */
      public static IService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface("cc.garlaro.garlaro11.IService");
            return local != null && local instanceof IService ? (IService)local : new ServiceProxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only call transaction codes carry the interface token, and a different token throws
         // SecurityException.
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
             data.enforceInterface("cc.garlaro.garlaro11.IService");
         }

         // IBinder.INTERFACE_TRANSACTION replies with the descriptor only.
         if (code != IBinder.INTERFACE_TRANSACTION) {
            boolean result = false;
            switch(code) {
            case 1:
               // The callback arrives as a raw binder. GLocationStub.asInterface turns it into the
               // local object for an in-process callback, a GLocationProxy for a remote one, and
               // null for a null binder.
               result = this.registerCallback(IGLocation.GLocationStub.asInterface(data.readStrongBinder()));
               // Every handled case writes the no-exception header before any result, because the
               // proxy calls readException before it reads the value.
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 2:
               this.unregisterCallback(IGLocation.GLocationStub.asInterface(data.readStrongBinder()));
               reply.writeNoException();
               return true;
            case 3:
               result = this.startRecording();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 4:
               int resumeResult = this.resumeRecording(data.readString());
               reply.writeNoException();
               reply.writeInt(resumeResult);
               return true;
            case 5:
               String savedPath = this.stopRecording();
               reply.writeNoException();
               reply.writeString(savedPath);
               return true;
            case 6:
               result = this.addWaypoint(data.readString());
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 7:
               int count = this.getWaypointCount();
               reply.writeNoException();
               reply.writeInt(count);
               return true;
            case 8:
               String fileName = this.getRecordingFileName();
               reply.writeNoException();
               reply.writeString(fileName);
               return true;
            case 9:
               result = this.isActive();
               reply.writeNoException();
               reply.writeInt(result?1:0);
               return true;
            case 10:
               // Reads intervalSeconds first and displacementMeters second, matching the proxy's
               // write order; Java evaluates the arguments left to right.
               this.setUpdateIntervals(data.readInt(), data.readInt());
               reply.writeNoException();
               return true;
            case 11:
               LocationData location = this.getLocation();
               reply.writeNoException();
               // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being
               // written as a return value.
               ParcelHelper.writeParcelable(reply, location, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
               return true;
            case 12:
               // result is still false here, so only a nonzero int makes the activity visible.
               if (data.readInt() != 0) {
                  result = true;
               }

               this.setActivityVisible(result);
               reply.writeNoException();
               return true;
            default:
               // Any other code, for example 13, falls to Binder.onTransact, which returns false
               // for codes it does not know.
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            // Lets a client read the descriptor without making a call.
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

         /**
          * Every proxy method follows one pattern. It writes the token, then the arguments in the
          * stub's read order, transacts synchronously with the matching code, calls readException
          * and then reads the result. The finally block recycles both Parcels on every path,
          * including early returns and exceptions.
          */
         public int getWaypointCount() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               this.remote.transact(7, data, reply, 0);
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
               String savedPath = reply.readString();
               return savedPath;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public int resumeRecording(String path) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeString(path);
               // Code 4 maps to resumeRecording in the stub switch. A null path is written by
               // writeString as a null string and read back as null.
               this.remote.transact(4, data, reply, 0);
               reply.readException();
               int resumeResult = reply.readInt();
               return resumeResult;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         public boolean startRecording() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            // A 0 reply int returns false from inside the try. The finally block still runs before
            // that return, so the Parcels are recycled on both paths.
            boolean started;
            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               this.remote.transact(3, data, reply, 0);
               reply.readException();
               if (reply.readInt() == 0) {
                  return false;
               }

               started = true;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return started;
         }

         public boolean addWaypoint(String name) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean added;
            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeString(name);
               this.remote.transact(6, data, reply, 0);
               reply.readException();
               // Any nonzero int counts as true, matching the stub's encoding of true as 1.
               if (reply.readInt() != 0) {
                  added = true;
                  return added;
               }

               added = false;
            } finally {
               reply.recycle();
               data.recycle();
            }

            return added;
         }

         public void setActivityVisible(boolean visible) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               // The stub's case 12 turns this int back into a boolean.
               data.writeInt(visible? 1 : 0);
               this.remote.transact(12, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setUpdateIntervals(int intervalSeconds, int displacementMeters) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeInt(intervalSeconds);
               data.writeInt(displacementMeters);
               this.remote.transact(10, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Uses code 2, which the stub maps to unregisterCallback; the reply carries only the
          * exception header.
          */
         public void unregisterCallback(IGLocation callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               // writeStrongInterface writes the callback's binder, or null when callback is null,
               // and the stub rebuilds it with GLocationStub.asInterface.
               data.writeStrongInterface(callback);
               this.remote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public boolean registerCallback(IGLocation callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IService");
               data.writeStrongInterface(callback);
               // Code 1 matches the stub's registerCallback case. The reply carries only the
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
         public String getRecordingFileName() {
            throw new UnsupportedOperationException();
         }
      }
   }
}
