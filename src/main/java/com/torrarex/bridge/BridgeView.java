package com.torrarex.bridge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import bridge.JsBridge;
import bridge.R;

import bridgebinding.BridgeViewBinding;

import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Hosts a bridged web view behind a loading / error overlay.
 * <p>
 * XML configuration:
 * <ul>
 *   <li>{@code overlayColor} — color int; background of the view, the web view and the overlay (default black)</li>
 *   <li>{@code overlayIcon} — optional drawable; when set, shows the icon instead of the progress spinner</li>
 *   <li>{@code loaderColor} — color int; reload icon tint and progress indeterminate tint (default white)</li>
 * </ul>
 */
public final class BridgeView extends FrameLayout {
    private BridgeViewBinding binding;
    private JsBridge jsBridge;
    private boolean loading;
    private boolean iconOverlay;

    public BridgeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates the binding here, so it exists before bind() or any overlay call uses it.
        applyAttributes(context, attrs);
    }

    /**
     * @param savedInstanceState saved web view state; when non-null it is restored instead of loading {@code homeUrl}.
     * @param scope scope handed to the bridge.
     * @param homeUrl URL to load on first launch and on reload.
     * @param useUrlValidator when true, loads via {@code loadUrlChecked} instead of {@code loadUrl}.
     * @param onLoading optional listener called when a page starts loading.
     * @param onLoaded optional listener called when a page has loaded.
     * @param onError optional listener for load errors.
     * @param onPermissionRequest optional listener for permission requests.
     * @param onFileChooser optional listener for file chooser requests.
     * @param onFullScreen optional listener for fullscreen transitions.
     * @param handles handles passed to the bridge.
     * @param allowlistedMethods methods exposed to the web page through the bridge.
     */
    public void bind(
            @Nullable Bundle savedInstanceState,
            @NonNull CoroutineScope scope,
            @NonNull String homeUrl,
            boolean useUrlValidator,
            @Nullable Function0<Unit> onLoading,
            @Nullable Function0<Unit> onLoaded,
            @Nullable Function2<Boolean, WebResourceError, Unit> onError,
            @Nullable Function1 onPermissionRequest,
            @Nullable Function1 onFileChooser,
            @Nullable Function2 onFullScreen,
            @NonNull Map handles,
            @NonNull List allowlistedMethods
    ) {
        // Reload goes through the same checked or unchecked loader as the first launch, so both
        // obey useUrlValidator.
        binding.overlayReload.setOnClickListener(v -> {
            if (useUrlValidator) binding.webView.loadUrlChecked(homeUrl);
            else binding.webView.loadUrl(homeUrl);
        });
        // The bridge is attached before any URL is loaded, so it is in place for the first page.
        jsBridge = binding.webView.attachBridge(scope, handles, allowlistedMethods);
        binding.webView.setOnLoading(() -> {
            showOverlay(true);
            loading = true;
            if (onLoading != null) onLoading.invoke();
            return Unit.INSTANCE;
        });
        // A main-frame error keeps the overlay up with the reload button. Any other failed request
        // hides it so the page stays visible.
        binding.webView.setOnError((isMain, err) -> {
            if (isMain) showOverlay(false);
            else hideOverlay();
            if (onError != null) onError.invoke(isMain, err);
            return Unit.INSTANCE;
        });
        binding.webView.setOnLoaded(() -> {
            hideOverlay();
            if (onLoaded != null) onLoaded.invoke();
            return Unit.INSTANCE;
        });
        binding.webView.setOnPermission(onPermissionRequest);
        binding.webView.setOnFileChooser(onFileChooser);
        binding.webView.setOnFullScreen(onFullScreen);
        // A fresh launch loads homeUrl. A restored state replaces that load, and the overlay is
        // hidden at once instead of by the loaded callback.
        if (savedInstanceState == null) {
            if (useUrlValidator) binding.webView.loadUrlChecked(homeUrl);
            else binding.webView.loadUrl(homeUrl);
        } else {
            binding.webView.restoreState(savedInstanceState);
            hideOverlay();
            loading = true;
        }
    }

    /** Saves the web view state into {@code outState}. */
    public WebBackForwardList saveState(@NonNull Bundle outState) {
        return binding.webView.saveState(outState);
    }

    /** Shows the overlay; while loading the indicator is shown, otherwise the reload button. */
    public void showOverlay(boolean isLoading) {
        // Reload and the loading indicator are mutually exclusive. Only the indicator chosen in
        // applyAttributes (icon or spinner) is ever toggled here.
        binding.overlay.setVisibility(View.VISIBLE);
        binding.overlayReload.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        if (iconOverlay) binding.overlayIcon.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        else binding.overlayProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the overlay together with every child it can show, so the next showOverlay starts from
     * a known state.
     */
    public void hideOverlay() {
        binding.overlay.setVisibility(View.GONE);
        binding.overlayReload.setVisibility(View.GONE);
        if (iconOverlay) binding.overlayIcon.setVisibility(View.GONE);
        else binding.overlayProgress.setVisibility(View.GONE);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Inflation comes before the attrs check, so the binding exists even without XML
        // attributes. In that case iconOverlay stays false and the layout's own colors remain.
        binding = BridgeViewBinding.inflate(LayoutInflater.from(context), this);
        if (attrs == null) return;

        // Default style attribute and resource are 0, so only the XML attributes and the theme
        // supply values.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BridgeView, 0, 0);
        try {
            // The defaults are opaque black for the overlay and opaque white for the loader (alpha
            // 0xFF).
            int overlayColor = typedArray.getColor(R.styleable.BridgeView_overlayColor, Color.BLACK);
            Drawable icon = typedArray.getDrawable(R.styleable.BridgeView_overlayIcon);
            ColorStateList loaderTint = ColorStateList.valueOf(typedArray.getColor(R.styleable.BridgeView_loaderColor, Color.WHITE));
            binding.getRoot().setBackgroundColor(overlayColor);
            binding.webView.setBackgroundColor(overlayColor);
            binding.overlay.setBackgroundColor(overlayColor);
            ImageViewCompat.setImageTintList(binding.overlayReload, loaderTint);
            binding.overlayProgress.setIndeterminateTintList(loaderTint);
            // This picks which indicator later show/hide calls will toggle, and makes it visible
            // so it shows before the first callback.
            if (icon == null) { iconOverlay = false; binding.overlayProgress.setVisibility(View.VISIBLE); }
            else { iconOverlay = true; binding.overlayIcon.setVisibility(View.VISIBLE); binding.overlayIcon.setImageDrawable(icon); }
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading a color or
            // drawable throws.
            typedArray.recycle();
        }
    }

}
