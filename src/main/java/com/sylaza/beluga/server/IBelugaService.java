/*
 * The Java that Debian's aidl tool (aidl --lang=java) generates from this AIDL interface, committed
 * as generated:
 *
 *   package com.sylaza.beluga.server;
 *
 *   import android.os.Bundle;
 *   import com.sylaza.beluga.server.ICompletionHandler;
 *
 *   interface IBelugaService {
 *       String startOperation(String type, in Bundle params);
 *       boolean registerCompletionHandler(String id, ICompletionHandler completionHandler);
 *   }
 */
/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.sylaza.beluga.server;
/**
 * A Binder contract with two calls. startOperation sends an operation type and a Bundle of params
 * and returns a String. registerCompletionHandler sends an id and a callback binder and returns a
 * boolean. Callers get an instance through Stub.asInterface, and the service side extends Stub and
 * implements both methods.
 */
public interface IBelugaService extends android.os.IInterface
{
  /** Default implementation for IBelugaService. */
  public static class Default implements com.sylaza.beluga.server.IBelugaService
  {
    /**
     * Returns null and false and has no binder. A Proxy uses it, once installed, only when
     * transact reports that the call was not handled.
     */
    @Override public java.lang.String startOperation(java.lang.String type, android.os.Bundle params) throws android.os.RemoteException
    {
      return null;
    }
    @Override public boolean registerCompletionHandler(java.lang.String id, com.sylaza.beluga.server.ICompletionHandler completionHandler) throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.sylaza.beluga.server.IBelugaService
  {
    /**
     * Each Proxy call writes this token first, and onTransact checks it with enforceInterface, so
     * both sides must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.sylaza.beluga.server.IBelugaService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this object in
      // the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.sylaza.beluga.server.IBelugaService interface,
     * generating a proxy if needed.
     */
    public static com.sylaza.beluga.server.IBelugaService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // In the service's own process this returns the Stub itself, so calls skip parceling. Across
      // processes it returns null and a Proxy wraps the binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.sylaza.beluga.server.IBelugaService))) {
        return ((com.sylaza.beluga.server.IBelugaService)iin);
      }
      return new com.sylaza.beluga.server.IBelugaService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Picks the method by transaction code. Each case reads the arguments in the same order the
     * Proxy wrote them after the token.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers a descriptor query with the interface name and does not check a token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_startOperation:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          android.os.Bundle _arg1;
          // The leading int is the Proxy's null marker: 0 means a null Bundle, and any other value
          // means a Bundle follows.
          if ((0!=data.readInt())) {
            _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          java.lang.String _result = this.startOperation(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_registerCompletionHandler:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          com.sylaza.beluga.server.ICompletionHandler _arg1;
          // A null binder yields a null handler. Otherwise the handler is the local object, or a
          // Proxy to the caller's callback.
          _arg1 = com.sylaza.beluga.server.ICompletionHandler.Stub.asInterface(data.readStrongBinder());
          boolean _result = this.registerCompletionHandler(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Binder.onTransact handles the system codes and returns false for unknown ones.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.sylaza.beluga.server.IBelugaService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public java.lang.String startOperation(java.lang.String type, android.os.Bundle params) throws android.os.RemoteException
      {
        // Both parcels come from a pool and are recycled in the finally block, even when transact
        // or readException throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(type);
          if ((params!=null)) {
            _data.writeInt(1);
            params.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 make the call synchronous, so the caller blocks until the reply arrives.
          boolean _status = mRemote.transact(Stub.TRANSACTION_startOperation, _data, _reply, 0);
          // transact returns false when the remote side did not handle the code. In that case a
          // default implementation, if one is set, answers instead of the reply being read.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().startOperation(type, params);
          }
          // Rethrows an exception that the remote side reported, before the result is read.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean registerCompletionHandler(java.lang.String id, com.sylaza.beluga.server.ICompletionHandler completionHandler) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          // Only the handler's binder crosses the boundary, and a null handler is sent as a null
          // binder.
          _data.writeStrongBinder((((completionHandler!=null))?(completionHandler.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCompletionHandler, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().registerCompletionHandler(id, completionHandler);
          }
          _reply.readException();
          // Any nonzero int reads as true, to match the 1 or 0 that onTransact writes.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * One static fallback per process, shared by every Proxy of this interface.
       */
      public static com.sylaza.beluga.server.IBelugaService sDefaultImpl;
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION in method order, so reordering the methods
     * changes what both sides expect on the wire.
     */
    static final int TRANSACTION_startOperation = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_registerCompletionHandler = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    /**
     * Succeeds only for the first non-null impl. Later calls return false and leave the stored
     * fallback unchanged.
     */
    public static boolean setDefaultImpl(com.sylaza.beluga.server.IBelugaService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.sylaza.beluga.server.IBelugaService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public java.lang.String startOperation(java.lang.String type, android.os.Bundle params) throws android.os.RemoteException;
  public boolean registerCompletionHandler(java.lang.String id, com.sylaza.beluga.server.ICompletionHandler completionHandler) throws android.os.RemoteException;
}
