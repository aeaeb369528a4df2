/*
 * Declares a binder interface with two calls, answering a ringing call and ending a call, along
 * with the server and client halves that carry them between processes. Stub is the server side: it
 * attaches itself under DESCRIPTOR and decodes incoming transactions. asInterface returns the
 * local object when one is found and otherwise wraps the binder in Proxy, which writes the
 * descriptor token, sends the numbered transaction and reads back the exception status and result.
 */
package com.synoria.call;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITelephony extends IInterface
{
    public boolean endCall() throws RemoteException;

    public void answerRingingCall() throws RemoteException;
    
    public static abstract class Stub extends Binder implements ITelephony
    {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so the two sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.synoria.call.ITelephony";

        /**
         * endCall takes FIRST_CALL_TRANSACTION and answerRingingCall the next code; Proxy and
         * onTransact depend on this same pairing.
         */
        static final int TRANSACTION_endCall = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_answerRingingCall = IBinder.FIRST_CALL_TRANSACTION + 1;


        public Stub()
        {
            // Attaching under DESCRIPTOR lets queryLocalInterface in asInterface find this object,
            // so same-process callers skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);           
        }

        public static ITelephony asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);   
            
            if (((iin!=null)) && (iin instanceof ITelephony))
            {
                return (ITelephony) iin;
            }
            return new ITelephony.Stub.Proxy(obj);
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {

        	// Handled codes return true; any other code returns whatever Binder's default handling
        	// decides.
        	boolean result = true;
        	
            switch (code)
            {
            case INTERFACE_TRANSACTION:
            	reply.writeString(DESCRIPTOR);
                break;
                
            case TRANSACTION_answerRingingCall:
            	data.enforceInterface(DESCRIPTOR);
                this.answerRingingCall();
                reply.writeNoException();
                break;

            case TRANSACTION_endCall:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.endCall();
                reply.writeNoException();
                // The boolean goes across as an int, 1 for true and 0 for false; Proxy reads any
                // non-zero value as true.
                reply.writeInt((_result ? 1 : 0));
                break;
            }

            default:
            {
                result = super.onTransact(code, data, reply, flags);
                break;
            }
            }    
            
            return result;
        }

        private static class Proxy implements ITelephony
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void answerRingingCall() throws RemoteException
            {
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_answerRingingCall, _data, _reply, 0);
                    // readException rethrows an exception written by the remote side, and the
                    // finally block recycles both parcels on every path.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean endCall() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_endCall, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }         
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
