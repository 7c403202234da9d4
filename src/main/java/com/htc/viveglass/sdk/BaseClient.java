/*
 * Binds to a remote service found by its intent action and forwards calls to it by method name
 * through reflection. The constructor maps each public method name of the interface class to an
 * Action template; connect() moves DISCONNECTED to CONNECTING and binds, and onServiceConnected
 * turns the binder into a proxy via the nested Stub.asInterface, stores it under mLock, registers
 * the listener and replays queued calls. run() queues calls while no proxy is set; the runAndX
 * methods call synchronously and return a default when the name is unknown, nothing is bound or
 * the call fails. onDisconnected resets to DISCONNECTED and unbinds only after a recorded bind.
 */
package com.htc.viveglass.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.glassesca.mock.ThreadHelper;
import com.htc.viveglass.sdk.client.ViveGlassClientCallback;

import java.io.FileDescriptor;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

class BaseClient {
  protected final static boolean isDebug = true;
  protected final Context mContext;
  /**
   * Action templates keyed by method name. Collectors.toMap throws IllegalStateException on a
   * repeated key, and distinct() only drops equal Method objects, so an interface that overloads a
   * method name makes the constructor fail.
   */
  private Map<String, Action> mMethods;
  protected final String TAG;
  public final String mTargetAction;

  private final String mTargetInterface;
  private boolean isSetListener = false; //This is SetNotification
  private IViveGlassClientCallback.Stub mListener; //This is SetNotification
  private ViveGlassClientCallback mUpCallback; //This is up call back

  /**
   * The proxy returned by Stub.asInterface; null means not bound, which makes _run queue and the
   * runAndX methods return their defaults.
   */
  private final AtomicReference<Object> mServiceRef = new AtomicReference<>();

  protected final Object mLock = new Object();
  /**
   * Set once bindService has been called and cleared in onServiceConnected, so the private
   * connect() does not bind a second time while a bind is pending.
   */
  private boolean mBinding = false;
  /**
   * Records that bindService was called; onDisconnected unbinds only when it can flip this from
   * true to false, so unbindService runs at most once per bind.
   */
  private final AtomicReference<Boolean> mIsBindRef = new AtomicReference<>(false);

  /**
   * Client-side state; only connect(), disconnect(), onConnected() and onDisconnected() change it,
   * and the compareAndSet calls let just one of several concurrent connect() or disconnect() calls
   * proceed.
   */
  private final AtomicReference<ConnectState> mConnectStateRef = new AtomicReference<>(ConnectState.DISCONNECTED);

  private enum ConnectState {
    DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING;
  }

  /**
   * Calls made through _run while no proxy was set; guarded by mLock and replayed in first-in,
   * first-out order by connectGlass once the service connects.
   */
  private final LinkedList<Action> runningQueue = new LinkedList<>();

  private final Set<Thread> threads = new HashSet<>();

  /**
   * Marks a subclass method; shouldCheckCertificate reads it from the method that findMethod
   * matches for a runAndString call.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  @interface RequireCertificate {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.METHOD})
  @interface Permissions {
    String[] value();
  }

  public Object getService() {
    return mServiceRef.get();
  }

  /**
   * Keeps the application context rather than the passed one, so a bound service does not hold on
   * to an Activity; the listener is sent to the service on the first connection.
   */
  public BaseClient(Context context, String tag, String actionName, String interfaceName, IViveGlassClientCallback.Stub listener) {
    this.mListener = listener;
    this.mContext = context.getApplicationContext();
    this.TAG = tag;
    this.mTargetAction = actionName;
    this.mTargetInterface = interfaceName;
    try {
      mMethods = Arrays.stream(Class.forName(mTargetInterface).getMethods())
          .distinct()
          .map(Action::new)
          .collect(Collectors.toMap(Action::getMethod, Function.identity()));

      Log.i(TAG, "mMethods size " + mMethods.size());
      mMethods.keySet().stream().forEach(name -> Log.i(TAG, "mMethods method " + name));

    } catch (ClassNotFoundException e) {
      // If the interface class cannot be loaded, mMethods stays null.
      e.printStackTrace();
    }
  }

  /**
   * Only a call made in DISCONNECTED proceeds; the callback is stored before binding so the
   * failure path and connectGlass can report to it.
   */
  public void connect(ViveGlassClientCallback callback) {
    if (mConnectStateRef.compareAndSet(ConnectState.DISCONNECTED, ConnectState.CONNECTING)) {
      this.mUpCallback = callback;
      connect(mContext, mConnection);
    } else {
      Log.e(TAG, "connect() skipped, already connecting or connected");
    }
  }

  /**
   * Only proceeds from CONNECTED; calls the remote method named disconnect asynchronously, and the
   * state stays DISCONNECTING until onDisconnected() sets it back.
   */
  public void disconnect() {
    if (mConnectStateRef.compareAndSet(ConnectState.CONNECTED, ConnectState.DISCONNECTING)) {
      run("disconnect");
    } else {
      Log.d(TAG, "disconnect() skipped, not connected");
    }
  }

  public boolean isConnectable() {
    return mConnectStateRef.get() == ConnectState.DISCONNECTED;
  }

  public boolean isConnected() {
    return mConnectStateRef.get() == ConnectState.CONNECTED;
  }

  /**
   * Turns an action into an explicit intent because bindService does not accept implicit service
   * intents on Android 5.0 and later. When several services match, the first one PackageManager
   * returns is used; null is returned when none match.
   */
  public static Intent getExplicitIntent(Context context, String action) {
    PackageManager pm = context.getPackageManager();

    // 1. 建立簡單 Intent
    Intent implicitIntent = new Intent(action);

    // 2. 查詢符合的服務
    List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);

    if (resolveInfoList == null || resolveInfoList.isEmpty()) {
      Log.e("ServiceUtils", "No service found for action: " + action);
      return null;
    }

    // 3. 取得第一個服務 (通常只需要一個時可以直接取)
    ResolveInfo serviceInfo = resolveInfoList.get(0);

    // 4. 取得 packageName + className
    String packageName = serviceInfo.serviceInfo.packageName;
    String className = serviceInfo.serviceInfo.name;

    Log.d("ServiceUtils", "Found service: " + packageName + "/" + className);

    // 5. 建立 ComponentName
    ComponentName component = new ComponentName(packageName, className);

    // 6. 建立 Explicit Intent
    Intent explicitIntent = new Intent(implicitIntent);
    explicitIntent.setComponent(component);

    return explicitIntent;
  }

  private void connect(Context context, ServiceConnection connection) {
    if (getService() != null) {
      Log.d(TAG, "connect() already");
      return;
    }

    if (mBinding) {
      Log.d(TAG, "connect() connecting");
      return;
    }
    Log.d(TAG, "connect()");
    ThreadHelper.postToFront(() -> {
      try {
        Log.d(TAG, "connect() 1");
        Intent bindServiceIntent = getExplicitIntent(context, mTargetAction);
        Log.d(TAG, "connect() 2");
        Log.d(TAG, "connect() 3");
        boolean rtn;
        // API 34 added BIND_ALLOW_ACTIVITY_STARTS, which lets the bound service start activities
        // while this client is bound; older releases bind with BIND_AUTO_CREATE only.
        if (Build.VERSION.SDK_INT >= 34) {
          Log.d(TAG, "connect() 4");
          rtn = context.bindService(bindServiceIntent, connection, Context.BIND_AUTO_CREATE | Context.BIND_ALLOW_ACTIVITY_STARTS);
        } else {
          Log.d(TAG, "connect() 5");
          rtn = context.bindService(bindServiceIntent, connection, Context.BIND_AUTO_CREATE);
        }
        // Both flags are set before rtn is checked, so when bindService returns false the catch
        // block's onDisconnected still finds mIsBindRef true and calls unbindService.
        mBinding = true;
        mIsBindRef.set(true);
        Log.d(TAG, "connect() 6 bindService " + rtn);
        if (!rtn) {
          throw new IllegalStateException("bindService returned false");
        }
      } catch (Exception e) {
        Log.w(TAG, "connect mService: failed, " + e);
        // Back to DISCONNECTED (unbinding if bound) so connect() can be called again
        ViveGlassClientCallback callback = mUpCallback;
        onDisconnected();
        mBinding = false;
        if (callback != null) {
          callback.onConnectionStateChanged(ConnectionState.ERROR);
        }
      }
    }, "");
  }

  /**
   * Replays a queued copy through run(), so it goes through the posting path again with the
   * parameters stored when it was queued.
   */
  private void runAfter(Action action) {
    Log.i(TAG, "runAfter(" + action.method + "," + Arrays.toString(action.parameters) + ")");
    run(action.method, action.parameters);
  }

  /**
   * Registers the callback stub by calling the remote method named connect with it.
   */
  private void setNotificationListener(IViveGlassClientCallback listener) {
    Log.i(TAG, "setNotificationListener()++");
    run("connect", listener);
    Log.i(TAG, "setNotificationListener()--");
  }

  /**
   * The call runs in the task posted by ThreadHelper.postToBackGround and any return value is
   * dropped; use a runAndX method when a result is needed.
   */
  public void run(final String method, final Object... args) {
    ThreadHelper.postToBackGround(() -> _run(method, args));
  }

  // Invokes the action on the calling thread; queues it while the service is not bound yet
  public void _run(final String method, final Object... args) {
    Log.i(TAG, "_run (" + method + ")++");
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "_run (" + method + ") skip no action");
      return;
    }

    // A copy per call, so a queued call keeps its own arguments
    action = new Action(action.method, action.parameterClasses, action.returnType);
    // A null args array leaves the parameters the Action constructor set on the template.
    if (args != null) {
      action.parameters = args;
    }

    // The null check and the enqueue share mLock with onServiceConnected, which sets the proxy and
    // drains the queue while holding it, so a call is either queued before the drain or invoked on
    // the new proxy, never queued after the drain.
    synchronized (mLock) {
      if (getService() == null) {
        Log.w(TAG, "run(" + method + ") delay ");
        runningQueue.add(action);
        return;
      }
      Log.i(TAG, "run(" + method + ")");
      try {
        Object stub = getService();
        // The method is looked up by name and parameter classes on the proxy's runtime class;
        // lookup or invoke failures, including a remote exception wrapped in
        // InvocationTargetException, are logged and the call is dropped.
        Method m = stub.getClass().getMethod(action.method, action.getParametersClass());
        m.invoke(stub, action.parameters);
      } catch (Exception e) {
        Log.i(TAG, "_run (" + method + ")failed e= " + e);
      }
    }
    Log.i(TAG, "_run (" + method + ")--");
  }

  /**
   * Synchronous and never queued: returns 0 when the name is unknown, no proxy is set or the call
   * fails.
   */
  public int runAndInt(final String method, final Object... args) {
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "runAndInt (" + method + ") skip no action");
      return 0;
    }

    action.parameters = args;
    int result = 0;

    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.getMethod(), action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        if (rtn!=null) {
          // The cast unboxes through Integer, so a remote method returning another type throws
          // ClassCastException, which the catch turns into 0; a Long result of 5, for example,
          // yields 0.
          result = (int) rtn;
        }
      } catch (Exception e) {
        Log.e(TAG, "runAndInt() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * Same flow as runAndInt with a long result; 0 when the name is unknown, nothing is bound or the
   * call fails.
   */
  public long runAndLong(final String method, final Object... args) {
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "runAndLong (" + method + ") skip no action");
      return 0;
    }

    action.parameters = args;
    long result = 0;

    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.getMethod(), action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        if (rtn!=null) {
          result = (long) rtn;
        }
      } catch (Exception e) {
        Log.e(TAG, "runAndInt() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * Same flow as runAndInt, returning false instead of 0 for each failure case.
   */
  public boolean runAndBoolean(final String method, final Object... args) {
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "runAndBoolean (" + method + ") skip no action");
      return false;
    }
    action.parameters = args;

    boolean result = false;
    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.getMethod(), action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        if (rtn!=null) {
          result = (boolean) rtn;
        }
      } catch (Exception e) {
        Log.e(TAG, "runAndBoolean() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * Returns an empty string when the name is unknown, nothing is bound or the call throws; a null
   * from the remote method is returned as null.
   */
  public String runAndString(final String method, final Object... args) {
    Log.i(TAG, "runAndString(" + method + ")++");
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "runAndString (" + method + ") skip no action");
      return "";
    }

    String result = "";
    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.method, action.getParametersClass());
        // findMethod searches the runtime subclass's own declared methods for one with this name
        // that accepts args, and that match is passed to shouldCheckCertificate and
        // checkCallingPermission before the remote call.
        shouldCheckCertificate(findMethod(getClass(), method, args));
        checkCallingPermission(findMethod(getClass(), method, args));
        Object rtn = m.invoke(stub, args);
        result = (String) rtn;
      } catch (Exception e) {
        Log.e(TAG, "runAndString() failed e= " + e);
      }
    }

    Log.i(TAG, "runAndString(" + method + ")--");
    return result;
  }

  /**
   * Returns null when the name is unknown, nothing is bound or the call fails; otherwise the
   * remote result as returned.
   */
  public Object runAndObject(final String method, final Object... args) {
    Action action = getAction(method);
    if (null == action) {
      Log.w(TAG, "runAndObject (" + method + ") skip no action");
      return null;
    }

    action.parameters = args;
    Object result = null;

    synchronized (mLock) {
      if (getService() == null) {
        return null;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.getMethod(), action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        if (rtn!=null) {
          result = rtn;
        }
      } catch (Exception e) {
        Log.e(TAG, "runAndObject() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * A fresh empty Bundle is the default for an unknown name, no proxy or a failure; a null remote
   * result replaces it with null.
   */
  public Bundle runAndBundle(final String method, final Object... args) {
    Log.i(TAG, "runAndBundle()");
    Action action = getAction(method);

    Bundle result = new Bundle();
    if (null == action) {
      Log.w(TAG, "runAndBundle (" + method + ") skip no action");
      return result;
    }

    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.method, action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        result = (Bundle) rtn;
      } catch (Exception e) {
        Log.e(TAG, "runAndBundle() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * Defaults to a new FileDescriptor that refers to no open file when no proxy is set or the call
   * fails.
   */
  public FileDescriptor runAndFileDescriptor(final String method, final Object... args) {
    Log.i(TAG, "runAndBundle()");
    Action action = getAction(method);
    FileDescriptor result = new FileDescriptor();
    synchronized (mLock) {
      if (getService() == null) {
        return result;
      }
      try {
        Object stub = getService();
        Method m = stub.getClass().getMethod(action.method, action.getParametersClass());
        Object rtn = m.invoke(stub, args);
        result = (FileDescriptor) rtn;
      } catch (Exception e) {
        Log.e(TAG, "runAndFileDescriptor() failed e= " + e);
      }
      return result;
    }
  }

  /**
   * Returns the shared template for a name, or null for a name the interface does not declare.
   */
  private Action getAction(String name) {
    return mMethods.get(name);
  }

  /**
   * Runs inside onServiceConnected while mLock is held. The listener goes out once per binding,
   * since the disconnect handlers clear isSetListener; queued calls are then popped from the head
   * and resent in the order they were made, and the up-callback hears CONNECTING, not CONNECTED.
   */
  private void connectGlass() {
    Log.i(TAG, "connectGlass()++");
    if (!isSetListener) {
      isSetListener = true;
      setNotificationListener(mListener);
    }
    while (!runningQueue.isEmpty()) {
      Action action = runningQueue.pop();
      runAfter(action);
    }

    ThreadHelper.postToBackGround(() -> mUpCallback.onConnectionStateChanged(ConnectionState.CONNECTING));
    Log.i(TAG, "connectGlass()--");
  }

  private final ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      Log.i(TAG, "onServiceConnected()");

      synchronized (mLock) {
        mBinding = false;
        try {
          // Finds the nested class whose simple name is Stub and calls its static
          // asInterface(IBinder), the converter AIDL generates; a missing Stub makes get() throw
          // NoSuchElementException, which the catch logs, leaving the proxy null.
          Class<?> iServerClass = Class.forName(mTargetInterface);
          Class<?>[] classes = iServerClass.getDeclaredClasses();

          Object stub = Arrays.stream(classes).filter(cls -> cls.getSimpleName().equals("Stub")).findFirst().get().getMethod("asInterface", IBinder.class).invoke(null, service);
          // requireNonNull rejects a null proxy, which asInterface returns for a null binder, so
          // connectGlass is not reached without a service.
          mServiceRef.set(Objects.requireNonNull(stub));
          connectGlass();
        } catch (Exception e) {
          Log.i(TAG, "mConnection onServiceConnected() failed " + e);
        }
      }
    }

    // Clears the proxy and flags under mLock so later _run calls queue again and the listener is
    // re-sent on the next connection; mConnectStateRef is not changed here, and the up-callback is
    // told ERROR.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      Log.i(TAG, "mConnection onServiceDisconnected()");
      mIsBindRef.set(false);
      synchronized (mLock) {
        mServiceRef.getAndSet(null);
        mBinding = false;
        isSetListener = false;
      }
      if (mUpCallback != null) {
        ThreadHelper.postToBackGround(() -> mUpCallback.onConnectionStateChanged(ConnectionState.ERROR));
      }
    }

    // Handled the same way as onServiceDisconnected.
    @Override
    public void onBindingDied(ComponentName name) {
      Log.i(TAG, "mConnection onBindingDied()");
      mIsBindRef.set(false);
      synchronized (mLock) {
        mServiceRef.getAndSet(null);
        mBinding = false;
        isSetListener = false;
      }
      if (mUpCallback != null) {
        ThreadHelper.postToBackGround(() -> mUpCallback.onConnectionStateChanged(ConnectionState.ERROR));
      }
    }
  };

  /**
   * The only place that sets CONNECTED; connectGlass reports CONNECTING, so disconnect() is
   * refused until this has been called.
   */
  public void onConnected() {
    // 當連接成功時設置狀態
    mConnectStateRef.set(ConnectState.CONNECTED);
  }

  /**
   * Also reached from the private connect() failure path. Clearing mUpCallback means later
   * disconnect events post no ERROR, and any exception, for example from unbindService, is
   * swallowed, which also skips the steps after it.
   */
  public void onDisconnected() {
    Log.i(TAG, "onDisconnected()++ " + hashCode());
    try {
      mConnectStateRef.set(ConnectState.DISCONNECTED);
      mUpCallback = null;
      // bindService 成功後才有條件進去unbindService
      if (mIsBindRef.compareAndSet(true, false)) {
        mContext.unbindService(mConnection);
      }
      mServiceRef.getAndSet(null);
      isSetListener = false;
    } catch (Exception e) {
    }
    Log.i(TAG, "onDisconnected()--");
  }

  /**
   * Returns the first declared method of cls, inherited ones excluded, whose name matches and
   * whose parameter types accept the runtime class of each argument, or null. Primitive parameters
   * never match a boxed argument: for foo(int) called with 5,
   * int.class.isAssignableFrom(Integer.class) is false, while foo(CharSequence) accepts "a".
   */
  private Method findMethod(Class<?> cls, String methodName, Object[] args) {

    // 获取类中的所有方法
    Method[] methods = cls.getDeclaredMethods();

    // 遍历方法，检查名称和参数数量
    for (Method method : methods) {
      if (method.getName().equals(methodName)) {
        Class<?>[] parameterTypes = method.getParameterTypes();

        // 检查参数数量
        if (parameterTypes.length == args.length) {
          boolean allArgsMatch = true;
          for (int i = 0; i < parameterTypes.length; i++) {
            // args[i].getClass() needs each argument to be non-null.
            if (!parameterTypes[i].isAssignableFrom(args[i].getClass())) {
              allArgsMatch = false;
              break;
            }
          }
          if (allArgsMatch) {
            Log.i(TAG, "findMethod " + method.getName());
            return method;
          }
        }
      }
    }
    Log.i(TAG, "findMethod " + methodName + " failed");

    return null;
  }

  /**
   * True only when a method was found and carries RequireCertificate.
   */
  private boolean shouldCheckCertificate(Method caller) {
    if (caller != null) {
      RequireCertificate requireCertificate = caller.getAnnotation(RequireCertificate.class);
      if (requireCertificate != null) {
        return true;
      }
    }

    return false;
  }

  private void checkCallingPermission(Method caller) throws SecurityException {
  }
}
