/*
 * Defines a one-way callback channel over Android Binder that carries glasses events, device info,
 * speech results, key events, media frames, capture results and streaming state. A sender holds a
 * Proxy that writes an interface token and the arguments into a Parcel and sends them with a
 * numbered transaction code. The receiver extends Stub, whose onTransact checks the token, reads
 * the arguments back in the same order and calls the matching method. The _Parcel helpers put a
 * 1/0 presence word before every Parcelable argument, so null arguments survive the trip. Default
 * is an implementation whose callbacks all do nothing.
 */
package com.htc.viveglass.sdk;

public interface IViveGlassClientCallback extends android.os.IInterface
{
  /**
   * Every Proxy call writes this token, and onTransact checks it with enforceInterface, which
   * throws SecurityException on a mismatch. Both ends must therefore use the same string, and
   * asInterface uses it to find a local object.
   */
  public static final java.lang.String DESCRIPTOR = "com.htc.viveglass.sdk.IViveGlassClientCallback";
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.htc.viveglass.sdk.IViveGlassClientCallback
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface return it, so callers
      // in the same process reach it directly without any Parcel marshalling.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.htc.viveglass.sdk.IViveGlassClientCallback interface,
     * generating a proxy if needed.
     */
    public static com.htc.viveglass.sdk.IViveGlassClientCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy with nothing to call.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = (android.os.IInterface)obj.queryLocalInterface(DESCRIPTOR);
      // In the same process this returns the Stub itself, so callbacks run synchronously on the
      // caller's thread with the original argument objects.
      if (((iin!=null)&&(iin instanceof com.htc.viveglass.sdk.IViveGlassClientCallback))) {
        return ((com.htc.viveglass.sdk.IViveGlassClientCallback)iin);
      }
      // Across processes, each call then goes through the Proxy and is copied through a Parcel.
      return new com.htc.viveglass.sdk.IViveGlassClientCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // The Stub is its own Binder, so handing it to the sender gives that process a reference it
      // can wrap with asInterface.
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      // Only the user-defined call codes carry a token. System codes such as INTERFACE_TRANSACTION
      // arrive without one, so checking them here would fail.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers a descriptor query by writing the descriptor into the reply.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onConnectionStateUpdate:
        {
          com.htc.viveglass.sdk.ConnectionState _arg0;
          // readTypedObject returns null when the sender passed null, so every implementation must
          // accept null arguments.
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.ConnectionState.CREATOR);
          this.onConnectionStateUpdate(_arg0);
          break;
        }
        case TRANSACTION_onGlassEvent:
        {
          com.htc.viveglass.sdk.GlassEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.GlassEvent.CREATOR);
          this.onGlassEvent(_arg0);
          break;
        }
        case TRANSACTION_onDeviceInfo:
        {
          com.htc.viveglass.sdk.DeviceInfo _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.DeviceInfo.CREATOR);
          this.onDeviceInfo(_arg0);
          break;
        }
        case TRANSACTION_onTextSpoken:
        {
          com.htc.viveglass.sdk.SynthesisEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.SynthesisEvent.CREATOR);
          this.onTextSpoken(_arg0);
          break;
        }
        case TRANSACTION_onKeyEvent:
        {
          com.htc.viveglass.sdk.KeyEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.KeyEvent.CREATOR);
          this.onKeyEvent(_arg0);
          break;
        }
        case TRANSACTION_onVideoFrame:
        {
          byte[] _arg0;
          // The frame bytes come first and the FrameInfo second, which matches the write order in
          // Proxy.onVideoFrame. Swapping either side misreads the Parcel.
          _arg0 = data.createByteArray();
          com.htc.viveglass.sdk.FrameInfo _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.FrameInfo.CREATOR);
          this.onVideoFrame(_arg0, _arg1);
          break;
        }
        case TRANSACTION_onAudioFrame:
        {
          byte[] _arg0;
          // Same layout as the video frame. Only the transaction code tells audio apart from
          // video.
          _arg0 = data.createByteArray();
          com.htc.viveglass.sdk.FrameInfo _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.FrameInfo.CREATOR);
          this.onAudioFrame(_arg0, _arg1);
          break;
        }
        case TRANSACTION_onImageCaptureResult:
        {
          // Two typed objects follow in order, each with its own presence word, so either one may
          // be null on its own.
          com.htc.viveglass.sdk.CaptureEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.CaptureEvent.CREATOR);
          com.htc.viveglass.sdk.ImagePayload _arg1;
          _arg1 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.ImagePayload.CREATOR);
          this.onImageCaptureResult(_arg0, _arg1);
          break;
        }
        case TRANSACTION_onTranscribed:
        {
          com.htc.viveglass.sdk.TranscribedEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.TranscribedEvent.CREATOR);
          java.lang.String _arg1;
          // The text follows the event in the Parcel, matching Proxy.onTranscribed, and can itself
          // be null.
          _arg1 = data.readString();
          this.onTranscribed(_arg0, _arg1);
          break;
        }
        case TRANSACTION_onVideoStreamingEvent:
        {
          com.htc.viveglass.sdk.StreamingEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.StreamingEvent.CREATOR);
          this.onVideoStreamingEvent(_arg0);
          break;
        }
        case TRANSACTION_onAudioStreamingEvent:
        {
          com.htc.viveglass.sdk.StreamingEvent _arg0;
          _arg0 = _Parcel.readTypedObject(data, com.htc.viveglass.sdk.StreamingEvent.CREATOR);
          this.onAudioStreamingEvent(_arg0);
          break;
        }
        default:
        {
          // Any code not listed here goes to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true marks the transaction as handled. Nothing is written to reply because every
      // callback is one-way and returns void.
      return true;
    }
    private static class Proxy implements com.htc.viveglass.sdk.IViveGlassClientCallback
    {
      /**
       * The remote binder that receives every transact call made by this Proxy.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        // Returning the wrapped binder means that passing this Proxy back over IPC hands on the
        // original remote object, not a new wrapper.
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      /**
      * @brief Notify the connection state is updated.
      */
      @Override public void onConnectionStateUpdate(com.htc.viveglass.sdk.ConnectionState state) throws android.os.RemoteException
      {
        // The Parcel comes from Android's pool. The finally block gives it back even when transact
        // throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          // The token must be written first because the receiving Stub checks it before reading
          // any argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, state, 0);
          // With FLAG_ONEWAY and a null reply, transact returns without waiting for the receiver.
          // Exceptions thrown by the remote method are not reported back here.
          mRemote.transact(Stub.TRANSACTION_onConnectionStateUpdate, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onGlassEvent(com.htc.viveglass.sdk.GlassEvent systemEvent) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, systemEvent, 0);
          // Same one-way pattern as onConnectionStateUpdate, using this callback's own transaction
          // code.
          mRemote.transact(Stub.TRANSACTION_onGlassEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onDeviceInfo(com.htc.viveglass.sdk.DeviceInfo deviceInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, deviceInfo, 0);
          // The DeviceInfo goes as a typed object, so a null argument reaches the receiver as
          // null.
          mRemote.transact(Stub.TRANSACTION_onDeviceInfo, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * SpeechSynthesisListener
       */
      @Override public void onTextSpoken(com.htc.viveglass.sdk.SynthesisEvent event) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, event, 0);
          // A one-way call, so the sender does not wait for the listener to finish.
          mRemote.transact(Stub.TRANSACTION_onTextSpoken, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * KeyEventListener
       */
      @Override public void onKeyEvent(com.htc.viveglass.sdk.KeyEvent event) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, event, 0);
          mRemote.transact(Stub.TRANSACTION_onKeyEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * VideoFrameListener and AudioFrameListener
       */
      @Override public void onVideoFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeByteArray writes a length word before the bytes, and a null array is written so
          // that createByteArray on the other side returns null.
          _data.writeByteArray(frameData);
          _Parcel.writeTypedObject(_data, frameInfo, 0);
          mRemote.transact(Stub.TRANSACTION_onVideoFrame, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onAudioFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same layout as onVideoFrame. The receiver relies on the distinct transaction code to
          // tell the streams apart.
          _data.writeByteArray(frameData);
          _Parcel.writeTypedObject(_data, frameInfo, 0);
          mRemote.transact(Stub.TRANSACTION_onAudioFrame, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * ImageCaptureListener
       */
      @Override public void onImageCaptureResult(com.htc.viveglass.sdk.CaptureEvent captureEvent, com.htc.viveglass.sdk.ImagePayload imagePayload) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, captureEvent, 0);
          // The payload is written after the capture event, in the order the Stub reads them.
          _Parcel.writeTypedObject(_data, imagePayload, 0);
          mRemote.transact(Stub.TRANSACTION_onImageCaptureResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * TranscribeListener
       */
      @Override public void onTranscribed(com.htc.viveglass.sdk.TranscribedEvent event, java.lang.String text) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, event, 0);
          // The string goes after the typed event, matching the Stub's read order.
          _data.writeString(text);
          mRemote.transact(Stub.TRANSACTION_onTranscribed, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      /**
       * StreamingStateListener
       */
      @Override public void onVideoStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, event, 0);
          // Video and audio streaming events share the StreamingEvent type and differ only by
          // transaction code.
          mRemote.transact(Stub.TRANSACTION_onVideoStreamingEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onAudioStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, event, 0);
          // Mirrors onVideoStreamingEvent, using the audio transaction code.
          mRemote.transact(Stub.TRANSACTION_onAudioStreamingEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Codes are offsets 0 to 10 from FIRST_CALL_TRANSACTION. They are shared by Proxy and Stub, so
     * both processes must agree on the numbering, or a call is dispatched to the wrong method.
     */
    static final int TRANSACTION_onConnectionStateUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onGlassEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onTextSpoken = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onKeyEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onVideoFrame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onAudioFrame = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_onImageCaptureResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_onTranscribed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_onVideoStreamingEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    /**
     * The last code is FIRST_CALL_TRANSACTION + 10, which is well inside LAST_CALL_TRANSACTION, so
     * the token check in onTransact covers all eleven codes.
     */
    static final int TRANSACTION_onAudioStreamingEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
  }
  /**
   * These static helpers define the nullable wire format for every Parcelable argument. Proxy
   * writes with writeTypedObject and Stub reads with readTypedObject.
   */
  static class _Parcel {
    static private <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // Any nonzero word means the object's fields follow. Zero means null, and nothing more is
      // read for this argument.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    static private <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      if (value != null) {
        // The presence word 1 goes first, then the object's own fields. For null only the word 0
        // is written, so the reader must check it before calling the CREATOR.
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
  /**
   * Each callback here returns without doing anything, so a subclass can override only the events
   * it needs.
   */
  public static class Default implements com.htc.viveglass.sdk.IViveGlassClientCallback
  {
    /**
     * @brief Notify the connection state is updated.
     */
    @Override public void onConnectionStateUpdate(com.htc.viveglass.sdk.ConnectionState state) throws android.os.RemoteException
    {
    }
    @Override public void onGlassEvent(com.htc.viveglass.sdk.GlassEvent systemEvent) throws android.os.RemoteException
    {
    }
    @Override public void onDeviceInfo(com.htc.viveglass.sdk.DeviceInfo deviceInfo) throws android.os.RemoteException
    {
    }
    /**
     * SpeechSynthesisListener
     */
    @Override public void onTextSpoken(com.htc.viveglass.sdk.SynthesisEvent event) throws android.os.RemoteException
    {
    }
    /**
     * KeyEventListener
     */
    @Override public void onKeyEvent(com.htc.viveglass.sdk.KeyEvent event) throws android.os.RemoteException
    {
    }
    /**
     * VideoFrameListener and AudioFrameListener
     */
    @Override public void onVideoFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException
    {
    }
    @Override public void onAudioFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException
    {
    }
    /**
     * ImageCaptureListener
     */
    @Override public void onImageCaptureResult(com.htc.viveglass.sdk.CaptureEvent captureEvent, com.htc.viveglass.sdk.ImagePayload imagePayload) throws android.os.RemoteException
    {
    }
    /**
     * TranscribeListener
     */
    @Override public void onTranscribed(com.htc.viveglass.sdk.TranscribedEvent event, java.lang.String text) throws android.os.RemoteException
    {
    }
    /**
     * StreamingStateListener
     */
    @Override public void onVideoStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException
    {
    }
    @Override public void onAudioStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      // A Default has no binder, so it cannot be handed to another process as it stands.
      return null;
    }
  }
  /**
  * @brief Notify the connection state is updated.
  */
  public void onConnectionStateUpdate(com.htc.viveglass.sdk.ConnectionState state) throws android.os.RemoteException;
  /**
   * Like every callback here, it may receive null when the sender passed null.
   */
  public void onGlassEvent(com.htc.viveglass.sdk.GlassEvent systemEvent) throws android.os.RemoteException;
  /**
   * It receives a null DeviceInfo if the sender passed null.
   */
  public void onDeviceInfo(com.htc.viveglass.sdk.DeviceInfo deviceInfo) throws android.os.RemoteException;
  /**
   * SpeechSynthesisListener
   */
  public void onTextSpoken(com.htc.viveglass.sdk.SynthesisEvent event) throws android.os.RemoteException;
  /**
   * KeyEventListener
   */
  public void onKeyEvent(com.htc.viveglass.sdk.KeyEvent event) throws android.os.RemoteException;
  /**
   * VideoFrameListener and AudioFrameListener
   */
  public void onVideoFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException;
  /**
   * It takes the same argument types as onVideoFrame but is called for a separate transaction
   * code, so an implementation knows the bytes are audio.
   */
  public void onAudioFrame(byte[] frameData, com.htc.viveglass.sdk.FrameInfo frameInfo) throws android.os.RemoteException;
  /**
   * ImageCaptureListener
   */
  public void onImageCaptureResult(com.htc.viveglass.sdk.CaptureEvent captureEvent, com.htc.viveglass.sdk.ImagePayload imagePayload) throws android.os.RemoteException;
  /**
   * TranscribeListener
   */
  public void onTranscribed(com.htc.viveglass.sdk.TranscribedEvent event, java.lang.String text) throws android.os.RemoteException;
  /**
   * StreamingStateListener
   */
  public void onVideoStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException;
  /**
   * The audio counterpart of onVideoStreamingEvent. Both receive the same StreamingEvent values.
   */
  public void onAudioStreamingEvent(com.htc.viveglass.sdk.StreamingEvent event) throws android.os.RemoteException;
}
