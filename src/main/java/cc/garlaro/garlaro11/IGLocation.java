/*
 * Defines a Binder callback interface with a hand-written stub and proxy. A caller in another
 * process holds a GLocationProxy, which packs the arguments into a Parcel and calls transact with
 * a method code. The receiving GLocationStub.onTransact checks the interface token, unpacks the
 * arguments in the same order and calls the real implementation. It then writes an empty exception
 * header into the reply. ParcelHelper frames an optional Parcelable with a 1 or 0 presence int so
 * that null can cross.
 */
package cc.garlaro.garlaro11;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface. Codes 1 to 4 mean updateLocation, onWaypointAdded, startTracking and stopTracking, and
 * both the stub and the proxy must use the same numbers.
 */
public interface IGLocation extends IInterface {
   void updateLocation(LocationData location, long elapsed, long displacement, int climb, int fall, boolean fixAccepted) throws RemoteException;

   void stopTracking() throws RemoteException;

   void startTracking();

   void onWaypointAdded(String wptmeta) throws RemoteException;

   /**
    * Subclasses implement the four methods; attachInterface in the constructor lets
    * queryLocalInterface hand this same object to callers in the same process.
    */
   abstract class GLocationStub extends Binder implements IGLocation {

      public GLocationStub() {
         this.attachInterface(this, "cc.garlaro.garlaro11.IGLocation");
      }

      /**
       * A null binder gives null. Inside one process the local object is returned, so calls are
       * plain Java calls; otherwise every call goes through a new GLocationProxy.
       */
      public static IGLocation asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface local = binder.queryLocalInterface("cc.garlaro.garlaro11.IGLocation");
            return local != null && local instanceof IGLocation ? (IGLocation)local : new GLocationProxy(binder);
         }
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Only the call range carries an interface token. enforceInterface throws
         // SecurityException if the token names another interface.
         if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
             data.enforceInterface("cc.garlaro.garlaro11.IGLocation");
         }

         // IBinder.INTERFACE_TRANSACTION is answered with the descriptor.
         if (code != IBinder.INTERFACE_TRANSACTION) {
            if (code != 1) {
               if (code != 2) {
                  if (code != 3) {
                     if (code != 4) {
                        return super.onTransact(code, data, reply, flags);
                     }

                     this.stopTracking();
                     reply.writeNoException();
                  } else {
                     this.startTracking();
                     reply.writeNoException();
                  }
               } else {
                  this.onWaypointAdded(data.readString());
                  reply.writeNoException();
               }
            } else {
               // Java evaluates these arguments left to right, so the reads follow the proxy's
               // write order: presence int and LocationData, elapsed, displacement, climb, fall,
               // then the boolean as an int where any nonzero value is true. Swapping two reads of
               // the same type would silently mix up their values.
               this.updateLocation((LocationData) ParcelHelper.readParcelable(data, LocationData.CREATOR), data.readLong(), data.readLong(), data.readInt(), data.readInt(), data.readInt() != 0);
               reply.writeNoException();
            }

            return true;
         } else {
            reply.writeString("cc.garlaro.garlaro11.IGLocation");
            return true;
         }
      }

      /**
       * Each call obtains two Parcels, writes the token and arguments, and makes a blocking
       * transact with flags 0. Both Parcels are recycled in finally, even when transact or
       * readException throws.
       */
      private static class GLocationProxy implements IGLocation {
         private IBinder remote;

         GLocationProxy(IBinder remote) {
            this.remote = remote;
         }

         public IBinder asBinder() {
            return this.remote;
         }

         public void onWaypointAdded(String wptmeta) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IGLocation");
               data.writeString(wptmeta);
               this.remote.transact(2, data, reply, 0);
               // readException rethrows an exception the stub wrote into the reply; after a normal
               // return the stub writes none.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         // not offered through the remote proxy
         public void startTracking() {
            throw new UnsupportedOperationException();
         }

         public void stopTracking() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IGLocation");
               this.remote.transact(4, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void updateLocation(LocationData location, long elapsed, long displacement, int climb, int fall, boolean fixAccepted) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("cc.garlaro.garlaro11.IGLocation");
               // A null location is sent as a single 0 int, which the stub's readParcelable turns
               // back into null.
               ParcelHelper.writeParcelable(data, location, 0);
               data.writeLong(elapsed);
               data.writeLong(displacement);
               data.writeInt(climb);
               data.writeInt(fall);
               data.writeInt(fixAccepted? 1 : 0);
               this.remote.transact(1, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }

   /**
    * readParcelable consumes the presence int before calling the creator, so writer and reader
    * must both use this same framing.
    */
   abstract class ParcelHelper {
      private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
         return parcel.readInt() != 0?creator.createFromParcel(parcel):null;
      }

      private static void writeParcelable(Parcel parcel, Parcelable parcelable, int flags) {
         if (parcelable != null) {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
         } else {
            parcel.writeInt(0);
         }

      }
   }
}
