/*
 * The Java that Debian's aidl tool (aidl --lang=java) generates from this AIDL interface, committed
 * as generated (OperationResult is declared to it as "parcelable OperationResult;"):
 *
 *   package com.sylaza.beluga.server;
 *
 *   import com.sylaza.beluga.server.OperationResult;
 *
 *   interface ICompletionHandler {
 *       void onOperationCompleted(in OperationResult result);
 *   }
 */
/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.sylaza.beluga.server;
/**
 * The callback that a client hands to IBelugaService.registerCompletionHandler as a binder. Its
 * single method takes an OperationResult, which crosses processes as a Parcel.
 */
public interface ICompletionHandler extends android.os.IInterface
{
  /** Default implementation for ICompletionHandler. */
  public static class Default implements com.sylaza.beluga.server.ICompletionHandler
  {
    /**
     * Ignores the result. A Proxy uses it only when transact returns false and the fallback has
     * been set.
     */
    @Override public void onOperationCompleted(com.sylaza.beluga.server.OperationResult result) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.sylaza.beluga.server.ICompletionHandler
  {
    private static final java.lang.String DESCRIPTOR = "com.sylaza.beluga.server.ICompletionHandler";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.sylaza.beluga.server.ICompletionHandler interface,
     * generating a proxy if needed.
     */
    public static com.sylaza.beluga.server.ICompletionHandler asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Within the same process the Stub is returned directly, and onOperationCompleted gets the
      // caller's own OperationResult object without parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.sylaza.beluga.server.ICompletionHandler))) {
        return ((com.sylaza.beluga.server.ICompletionHandler)iin);
      }
      return new com.sylaza.beluga.server.ICompletionHandler.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onOperationCompleted:
        {
          data.enforceInterface(descriptor);
          com.sylaza.beluga.server.OperationResult _arg0;
          // 0 is the null marker written by the Proxy, and any other value means an
          // OperationResult follows.
          if ((0!=data.readInt())) {
            // OperationResult.CREATOR must read exactly what OperationResult.writeToParcel wrote,
            // or the following fields are misread.
            _arg0 = com.sylaza.beluga.server.OperationResult.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          // When reached through a Proxy, this runs on a binder thread of the receiving process
          // rather than its main thread.
          this.onOperationCompleted(_arg0);
          // A status is written even though the method returns nothing, so the Proxy's
          // readException has something to read.
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.sylaza.beluga.server.ICompletionHandler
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
      /**
       * Passing a null result is allowed and arrives as null.
       */
      @Override public void onOperationCompleted(com.sylaza.beluga.server.OperationResult result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((result!=null)) {
            _data.writeInt(1);
            result.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // Flags 0 make the call synchronous, so the caller waits until the handler returns or
          // throws.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onOperationCompleted, _data, _reply, 0);
          // Used only when transact returns false. A remote exception is not routed here.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onOperationCompleted(result);
            return;
          }
          // Rethrows an exception that the handler reported through the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Static, so one fallback applies to every ICompletionHandler proxy in the process.
       */
      public static com.sylaza.beluga.server.ICompletionHandler sDefaultImpl;
    }
    static final int TRANSACTION_onOperationCompleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    /**
     * Sets the fallback only once: a second call, or a call with null, returns false.
     */
    public static boolean setDefaultImpl(com.sylaza.beluga.server.ICompletionHandler impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.sylaza.beluga.server.ICompletionHandler getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onOperationCompleted(com.sylaza.beluga.server.OperationResult result) throws android.os.RemoteException;
}
