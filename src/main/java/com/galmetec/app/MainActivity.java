package com.galmetec.app;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import unnamed.ActivityLambda;
import unnamed.BarStyleLambda;
import unnamed.ComponentActivityBase;
import unnamed.ComposableContent;
import unnamed.ComposeHostView;
import unnamed.CoroutineUtils;
import unnamed.EdgeToEdgeDecorView;
import unnamed.EdgeToEdgeHandler;
import unnamed.EdgeToEdgeHandlerApi28;
import unnamed.EdgeToEdgeHandlerApi29;
import unnamed.EdgeToEdgeHandlerApi30;
import unnamed.EdgeToEdgeHandlerApi35;
import unnamed.EdgeToEdgeRunnable;
import unnamed.EdgeToEdgeStore;
import unnamed.KClassLookup;
import unnamed.LayoutParamsDefaults;
import unnamed.LazyViewModelProvider;
import unnamed.MainViewModel;
import unnamed.SystemBarStyleLight;
import unnamed.ViewModelFactoryLambda;
import unnamed.ViewModelStoreLookup;
import unnamed.ViewTreeLifecycle;

/**
 * Hosts the compose content and installs edge-to-edge handling on every onCreate.
 */
public final class MainActivity extends ComponentActivityBase {
    public static final int STABLE = 0;

    public final LazyViewModelProvider viewModelLazy = new LazyViewModelProvider(
            KClassLookup.forClass(MainViewModel.class),
            new ViewModelFactoryLambda(this, (byte) 1),
            new ViewModelFactoryLambda(this, (byte) 0),
            new ViewModelFactoryLambda(this, (byte) 2));

    /**
     * A value that is not a MainViewModel throws ClassCastException here.
     */
    public final MainViewModel getViewModel() {
        return (MainViewModel) viewModelLazy.getValue();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate is required by the Activity contract and runs before any window setup.
        super.onCreate(savedInstanceState);
        BarStyleLambda statusBarDarkMode = new BarStyleLambda((byte) 10);
        SystemBarStyleLight statusBarStyle = new SystemBarStyleLight(0, 0, statusBarDarkMode);
        ActivityLambda activityLambda = new ActivityLambda(this, (byte) 8);

        BarStyleLambda navigationBarDarkMode = new BarStyleLambda((byte) 10);
        // The first style passes 0 for both values; this one uses the scrim values from
        // EdgeToEdgeStore.
        SystemBarStyleLight navigationBarStyle = new SystemBarStyleLight(EdgeToEdgeStore.scrimLight,
                EdgeToEdgeStore.scrimDark, navigationBarDarkMode);
        View decorView = getWindow().getDecorView();
        // getClass() only forces a NullPointerException here if the window has no decor view.
        decorView.getClass();
        EdgeToEdgeHandler edgeToEdgeImpl = EdgeToEdgeStore.instance;
        // The handler is picked once per process by SDK level, newest first, and kept in
        // EdgeToEdgeStore.instance for later activities.
        if (edgeToEdgeImpl == null) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                edgeToEdgeImpl = new EdgeToEdgeHandlerApi35();
            } else if (sdkInt >= Build.VERSION_CODES.R) {
                edgeToEdgeImpl = new EdgeToEdgeHandlerApi30();
            } else if (sdkInt >= Build.VERSION_CODES.Q) {
                edgeToEdgeImpl = new EdgeToEdgeHandlerApi29();
            } else if (sdkInt >= Build.VERSION_CODES.P) {
                edgeToEdgeImpl = new EdgeToEdgeHandlerApi28();
            } else {
                edgeToEdgeImpl = new EdgeToEdgeHandler();
            }
            EdgeToEdgeStore.instance = edgeToEdgeImpl;
        }
        EdgeToEdgeRunnable edgeToEdgeRunnable = new EdgeToEdgeRunnable(edgeToEdgeImpl, statusBarStyle, navigationBarStyle, this, decorView);
        // Assumes the decor view is a ViewGroup; otherwise this cast throws ClassCastException.
        ViewGroup viewGroup = (ViewGroup) decorView;
        int index = 0;
        // The helper view is added only once; a child tagged with the handler means it is already there.
        while (true) {
            int next = index + 1;
            if (index >= viewGroup.getChildCount()) {
                Context context = viewGroup.getContext();
                EdgeToEdgeDecorView edgeToEdgeDecorView = new EdgeToEdgeDecorView(edgeToEdgeRunnable, context);
                // The tag is what the scan above matches on. GONE and willNotDraw keep the view
                // from taking space or drawing.
                edgeToEdgeDecorView.setTag(edgeToEdgeImpl);
                edgeToEdgeDecorView.setVisibility(View.GONE);
                edgeToEdgeDecorView.setWillNotDraw(true);
                viewGroup.addView(edgeToEdgeDecorView);
                break;
            }
            View child = viewGroup.getChildAt(index);
            // The index was checked against getChildCount, so null here means the child list
            // changed during the scan.
            if (child == null) {
                throw new IndexOutOfBoundsException();
            }
            if (child.getTag() instanceof EdgeToEdgeHandler) {
                break;
            } else {
                index = next;
            }
        }
        edgeToEdgeRunnable.run();
        Window window = getWindow();
        window.getClass();
        edgeToEdgeImpl.setUp(window);
        ComposableContent composableLambda = new ComposableContent(807492259, true, activityLambda);
        // An existing ComposeHostView as first child of the content root is reused with new
        // content. An empty root gives null, so a new view is made.
        viewGroup = getWindow().getDecorView().findViewById(android.R.id.content);
        View child = viewGroup.getChildAt(0);
        ComposeHostView composeView = child instanceof ComposeHostView ? (ComposeHostView) child : null;
        if (composeView == null) {
            ComposeHostView newComposeView = new ComposeHostView(this);
            newComposeView.setParentCompositionContext(null);
            newComposeView.setContent(composableLambda);
            View rootView = getWindow().getDecorView();
            // Each owner tag is set only when none is found, so existing owners are kept. All are
            // in place before setContentView attaches the view.
            if (ViewTreeLifecycle.getLifecycleOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_lifecycle_owner, this);
            }
            if (ViewModelStoreLookup.getViewModelStoreOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_view_model_store_owner, this);
            }
            if (CoroutineUtils.getSavedStateRegistryOwner(rootView) == null) {
                rootView.setTag(R.id.view_tree_saved_state_registry_owner, this);
            }
            setContentView(newComposeView, LayoutParamsDefaults.defaultParams);
            return;
        }
        composeView.setParentCompositionContext(null);
        composeView.setContent(composableLambda);
    }
}
