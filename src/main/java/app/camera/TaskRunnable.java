/*
 * Runs one of many small deferred tasks on whatever thread executes it, picking the task from an
 * integer kind chosen at construction. The constructor stores a receiver object and one argument,
 * and run() casts both to the types its branch expects. Most branches make a single call; a few
 * keep extra rules, such as locking before changing shared state, clearing a request only when it
 * matches, or posting delayed work. Because the casts happen only inside run(), a kind paired with
 * the wrong objects fails with a ClassCastException when the task runs, not when it is built.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.SurfaceRequest;
import androidx.camera.view.PreviewView$a;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.profileinstaller.ProfileInstallerInitializer;

import cameraui.CameraFragmentCompanion;

import com.google.android.datatransport.Priority;
import com.ralralio.cordova.camera2.CameraFragment;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import kotlin.jvm.internal.Intrinsics;

public final class TaskRunnable implements Runnable {
    /**
     * Value handed to the receiver; some branches accept null here, as the release branch checks
     * for it.
     */
    public final Object argument;
    /**
     * Selects the branch in run(); any value not matched by a case falls through to the flash and
     * torch refresh.
     */
    public final int kind;

    /**
     * Receiver for the chosen branch; each branch casts it to the type it needs.
     */
    public final Object target;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Declared outside the switch because only the deferred-provider branch assigns it, inside
        // its synchronized block.
        m6.a_2.a_3 pendingHandler;
        switch (this.kind) {
            case 0:
                CameraControlSession controlSession = (CameraControlSession) this.target;
                CallbackToFutureAdapter.a_2 completer = (CallbackToFutureAdapter.a_2) this.argument;
                // The id is captured by the resolver, so the future it builds is tied to this
                // particular submission.
                long updateId = controlSession.submitSessionUpdate();
                b0.f_2.g(true, CallbackToFutureAdapter.a(new SessionUpdateResolver(controlSession, updateId)), completer, m3.a_2.y());
                break;
            case 1:
                ((y.g_2) this.target).b((y.i_2) this.argument);
                break;
            case 2:
                // Releases the surface before the texture that backs it.
                Surface surface = (Surface) this.target;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.argument;
                surface.release();
                surfaceTexture.release();
                break;
            case 3:
                r.t_2.b_2 stateCallback = (r.t_2.b_2) this.target;
                CameraDevice cameraDevice = (CameraDevice) this.argument;
                stateCallback.a.onDisconnected(cameraDevice);
                break;
            case 4:
                ((r.z_2.a_2) this.target).b.onCameraAvailable((String) this.argument);
                break;
            case 5:
                ((v.c_2) this.target).b((CallbackToFutureAdapter.a_2) this.argument);
                break;
            case 6:
                androidx.camera.core.o_2 coreComponent = (androidx.camera.core.o_2) this.target;
                CallbackToFutureAdapter.a_2 releaseCompleter = (CallbackToFutureAdapter.a_2) this.argument;
                // Cancelling the pending future and calling q.e() share coreComponent.a as their
                // lock, so the two steps happen together with respect to other holders of that
                // lock.
                synchronized (coreComponent.a) {
                    if (!coreComponent.s.isDone()) {
                        coreComponent.s.cancel(true);
                    }
                    coreComponent.q.e();
                }
                // The completer is optional and is completed with null outside the lock.
                if (releaseCompleter != null) {
                    releaseCompleter.a(null);
                }
                break;
            case 7:
                ((SurfaceRequest.d) this.target).a((SurfaceRequest.c_2) this.argument);
                break;
            case 9:
                x.k_2 listenerOwner = (x.k_2) this.target;
                androidx.camera.core.j_2.k_2 event = (androidx.camera.core.j_2.k_2) this.argument;
                androidx.camera.core.j_2.j_3 listener = listenerOwner.c();
                // getClass() throws a NullPointerException on null, so these two calls act as null
                // checks before listener.b() runs.
                listener.getClass();
                event.getClass();
                listener.b();
                break;
            case 10:
                y.d0_2 observable = (y.d0_2) this.target;
                y.d0_2.a_2 observer = (y.d0_2.a_2) this.argument;
                observable.a.h(observer);
                break;
            case 11:
                android.support.v4.media.a_2.n(this.target);
                throw null;
            case 12:
                ((i0.b_2) this.target).a = (w.k_2) this.argument;
                break;
            case 13:
                PreviewView$a previewCallback = (PreviewView$a) this.target;
                SurfaceRequest surfaceRequest = (SurfaceRequest) this.argument;
                previewCallback.this$0.y.a(surfaceRequest);
                break;
            case 14:
                androidx.camera.view.f_2 surfaceProvider = (androidx.camera.view.f_2) this.target;
                SurfaceRequest surfaceRequest2 = (SurfaceRequest) this.argument;
                SurfaceRequest surfaceRequest3 = surfaceProvider.h;
                // The stored request and its companion field are cleared only when the finished
                // request is the same object as the stored one, so an older request cannot wipe
                // out a newer one.
                if (surfaceRequest3 != null && surfaceRequest3 == surfaceRequest2) {
                    surfaceProvider.h = null;
                    surfaceProvider.g = null;
                }
                androidx.camera.view.c_2.a_2 releaseListener = surfaceProvider.l;
                // The release listener fires at most once, because it is nulled right after being
                // called.
                if (releaseListener != null) {
                    ((i0.i_2) releaseListener).a();
                    surfaceProvider.l = null;
                }
                break;
            case 15:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                Context context = (Context) this.argument;
                profileInstallerInitializer.getClass();
                int sdkInt = Build.VERSION.SDK_INT;
                // On API 28 and above the handler comes from the nested helper; below that, a
                // plain Handler is built on the same main looper.
                Handler handler = sdkInt >= 28 ? ProfileInstallerInitializer.b_2.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is 1000, so the jitter falls in 0 to 999 and the post delay in
                // 5000 to 5999 ms.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                Runnable installTask = new SingleTaskRunnable(11, context);
                handler.postDelayed(installTask, jitter + 5000);
                break;
            case 16:
                p5.p_2 deferredProvider = (p5.p_2) this.target;
                m6.b_2 delegate = (m6.b_2) this.argument;
                // A second call finds b already replaced and throws before taking the lock.
                if (deferredProvider.b != p5.p_2.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                // The pending handler is swapped out and the delegate stored under the lock, but
                // the handler is called after the lock is released.
                synchronized (deferredProvider) {
                    pendingHandler = deferredProvider.a;
                    deferredProvider.a = null;
                    deferredProvider.b = delegate;
                }
                pendingHandler.b(delegate);
                break;
            case 17:
                Map.Entry entry = (Map.Entry) this.target;
                ((j6.b_2) entry.getKey()).a((j6.a_2) this.argument);
                break;
            case 18:
                a6.b_2 reportSender = (a6.b_2) this.target;
                CountDownLatch countDownLatch = (CountDownLatch) this.argument;
                l2.e_2<w5.a0_2> transport = reportSender.g;
                Priority priority = Priority.HIGHEST;
                // The latch is counted down only when the transport is an o2.u_2; any other type
                // throws, and the latch is left as it was.
                if (transport instanceof o2.u_2) {
                    o2.j_2 transportContext = ((o2.u_2) transport).a.e(priority);
                    // Passes the context built at HIGHEST priority to o2.w_2's d.a together with
                    // 1.
                    o2.w_2.a().d.a(transportContext, 1);
                    countDownLatch.countDown();
                    break;
                } else {
                    throw new IllegalArgumentException("Expected instance of TransportImpl.");
                }
            case 19:
                CameraFragment cameraFragment = (CameraFragment) this.target;
                Activity activity = (FragmentActivity) this.argument;
                CameraFragmentCompanion companion = CameraFragment.Companion;
                Intrinsics.checkNotNullParameter(cameraFragment, "this$0");
                View view = cameraFragment.flashButtonGroup;
                // The Kotlin lateinit view is not yet set here, so access throws
                // UninitializedPropertyAccessException.
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("flashButtonGroup");
                    throw null;
                }
                Rect rect = new Rect();
                // Reads the visible window frame, whose top edge gives the space taken at the top
                // of the screen, for example 63 px, which becomes the flash button group's top
                // margin.
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int top = rect.top;
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
                // If the layout params carry no margins, the view is left unchanged.
                if (marginLayoutParams != null) {
                    marginLayoutParams.topMargin = top;
                    view.setLayoutParams(layoutParams);
                    break;
                }
                break;
            default:
                CameraFragment cameraFragment2 = (CameraFragment) this.target;
                i0.b_2 controller = (i0.b_2) this.argument;
                CameraFragmentCompanion companion2 = CameraFragment.Companion;
                Intrinsics.checkNotNullParameter(cameraFragment2, "this$0");
                Intrinsics.checkNotNullParameter(controller, "$controller");
                // Refreshes both the flash and the torch controls from the same controller.
                cameraFragment2.updateFlashButton(controller);
                cameraFragment2.updateTorchButton(controller);
                break;
        }
    }
}
