/*
 * Shows a theme's detail screen with a live keyboard preview drawn through a GL view tree, and
 * applies the theme through a remote service exported by a separately installed keyboard app, or
 * sends the user to the store when that app is missing or too old. onCreate stores the app context
 * and the theme strings in static fields, builds the views, and may lay a privacy policy panel
 * over the theme control until the user accepts or rejects it. The preview is built only after the
 * keyboard container has been laid out, because its scale depends on the container's width. A tap
 * on the theme control re-runs queryThemeStatus, which also fills launcherPackage and
 * serviceClassName. It then binds the service, or reuses the bound one, and sends an apply request
 * guarded by a timeout timer. Results come back as message codes on messageHandler, which either
 * opens the theme center and finishes, shows a failure toast, or shows an install or update guide.
 */
package cmcm.com.keyboard.themeapk.base;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cmcm.com.keyboard.themeapk.base.popup.PopupManager;
import cmcm.com.keyboard.themeapk.base.userbehavior.UserBehaviorReporter;
import cmcm.com.keyboard.themeapk.base.utils.ChannelUtils;
import cmcm.com.keyboard.themeapk.base.view.EuropeProtocolView;
import cmcm.com.keyboard.themeapk.base.view.FakeSuggestionContainer;
import cmcm.com.keyboard.themeapk.base.view.GuideDialog;
import cmcm.com.keyboard.themeapk.base.view.HighlightTextView;
import cmcm.com.keyboard.themeapk.base.view.LoadingDialog;
import cmcm.com.keyboard.themeapk.base.view.ThemeDetail;
import cmcm.com.keyboard.themeapk.gdpr.GdprSettings;

import com.android.inputmethod.keyboard.BaseKeyboardView;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardCache;
import com.android.inputmethod.keyboard.KeyboardLayoutSet;
import com.android.inputmethod.keyboard.glEffect.GlEffectManager;
import com.android.inputmethod.keyboard.glEffect.view.GlEffectView;
import com.android.inputmethod.keyboard.utils.ResourceUtils;
import com.android.inputmethod.latin.KeyFeedback;
import com.android.inputmethod.latin.Subtypes;
import com.android.inputmethod.theme.ThemeAssets;
import com.android.inputmethod.theme.ThemeManager;
import com.cm.util.DimenUtils;
import com.cmcm.common.popup.PopupHost;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.c3dengine.math.GlMath;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.LayoutInflater;
import com.cmcm.gl.widget.GLImageView;
import com.cmcm.gl.widget.GLRelativeLayout;
import com.cmcm.keyboard.aidl.ApplyCallback;
import com.cmcm.keyboard.aidl.IThemeManager;
import com.common.lifecycle.core.LifecycleManager;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThemeDetailActivity extends BaseActivity implements View.OnClickListener,
        ThemeManager.ThemeListener {
    /**
     * Base store link; buildStoreUrl appends the theme id and channel to its percent-encoded
     * referrer value, so both end up inside one query parameter.
     */
    private static String storeUrl = "https://play.google.com/store/apps/details?id=panda.keyboard.emoji.theme&referrer=utm_source%3Dk_theme_";
    /**
     * Process-wide guard so the static GlMath values are scaled by the preview scale only once;
     * scaling them again on a later activity instance would shrink them a second time.
     */
    private static boolean scaleApplied = false;

    /**
     * Static copies filled in onCreate so the static getters below work without an activity
     * reference; they hold the values of the most recently created instance and are null before
     * the first onCreate.
     */
    private static Context appContext = null;
    private static Application application = null;
    private static String themeId = null;
    private static String themeTitle = null;
    private static String themeName = null;
    /**
     * Portrait-oriented defaults that stay in use until updateScreenSize runs in onCreate.
     */
    private static int screenWidth = 480;
    private static int screenHeight = 800;

    /**
     * Resolves the string resource named theme_id by name at runtime in this app's package, then
     * appends it and the channel of the static app context to storeUrl.
     */
    public static String buildStoreUrl(Context context) {
        int resId = context.getResources().getIdentifier("theme_id", "string", context.getPackageName());
        String strId = context.getResources().getString(resId);
        String cn = ChannelUtils.getChannel(getAppContext());
        // Example: theme id "abc" and channel "7" give a link ending in "k_theme_abc%26cm_cn%3D7".
        return ThemeDetailActivity.storeUrl + strId + "%26cm_cn%3D" + cn;
    }

    /**
     * Stores the display size as portrait width and height whatever the current orientation, so
     * screenWidth is always the shorter side when the device is in either standard orientation.
     */
    public static void updateScreenSize (Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Configuration configuration = context.getResources().getConfiguration();
        // In landscape the metrics arrive swapped; a 1920x1080 landscape reading is stored as
        // width 1080 and height 1920.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = metrics.heightPixels;
            screenHeight = metrics.widthPixels;
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    /**
     * Detail view built in createThemeDetailView; protected so subclasses can reach it, and
     * null-checked in callbacks that may run before or after it exists.
     */
    protected ThemeDetail themeDetailView;
    /**
     * Key feedback for the preview keyboard: haptic on finger down only, audio on every press, and
     * neither while the view is typing the demo word itself.
     */
    private KeyboardActionListener keyboardActionListener = new KeyboardActionListener.Adapter() {
        @Override
        public void onPressKey(int keyIndex, int code, int action, boolean singlePointer) {
            // During the demo typing started in onThemeReady, the view reports isTypingForUser, so
            // the simulated presses make no vibration or sound.
            if (keyboardView != null && keyboardView.isTypingForUser())
                return;
            if (action == MotionEvent.ACTION_DOWN) {
                keyboardView.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            KeyFeedback.getInstance().performAudioFeedback(code);
        }
    };

    /**
     * Policy panel and the dim mask behind it; both are created only when showPolicy is true and
     * are removed again by either policy button.
     */
    private EuropeProtocolView policyView;
    private FrameLayout maskLayout;
    private boolean showPolicy = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window and system UI flags are set before super.onCreate and before initViews sets the
        // content view.
        applyImmersiveMode(this);
        super.onCreate(savedInstanceState);

        // Static fields are filled first so the static getters return this instance's values for
        // the code that runs later in this method.
        appContext = getApplicationContext();
        application = getApplication();
        themeId = provideThemeId();
        themeTitle = provideThemeTitle();
        themeName = provideThemeName();
        // Uses the application context, so the helper does not hold on to this activity.
        easterEggHelper = new EasterEggHelper(getApplicationContext());

        // True only when the launching intent carries the extra set to true; it feeds the inlet
        // value of the activity report.
        fromThemeCenter = getIntent().getBooleanExtra("from_theme_center", false);
        // The policy panel is shown only to users flagged as in Europe who have not yet accepted
        // or rejected it.
        showPolicy = !GdprSettings.isPolicyHandled() && GdprSettings.isEuropeUser();

        setFullScreen(true);
        updateScreenSize(this);
        initViews();

        // First-run flag: runBefore is false on the first launch, and the preference is then set
        // so every later launch reports action "2".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean runBefore = preferences.getBoolean("pref_keyboard_theme", false);
        if(!runBefore) {
            preferences.edit().putBoolean("pref_keyboard_theme", true).apply();
        }

        // Besides the status, this call fills launcherPackage and serviceClassName, which
        // bindThemeService needs later.
        ThemeStatus status = queryThemeStatus();

        if (showPolicy) {
            setupPolicyView();
            // Clearing the click listener blocks the theme control while the panel is up; both
            // policy buttons set it back.
            themeDetailView.setOnThemeClickListener(null);
            if (maskLayout == null) {
                maskLayout = new FrameLayout(this);
                maskLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
                // ARGB colour with alpha 0xCC, about 80% opaque black, so the detail screen shows
                // dimly behind the panel.
                maskLayout.setBackgroundColor(0xCC000000);
            }
            // The mask is added before the panel, so the RelativeLayout draws the panel above the
            // mask.
            rootLayout.addView(maskLayout);
            rootLayout.addView(policyView);
            UserBehaviorReporter.getInstance().report(
                    true,
                    "cminputbeautify_gdpr",
                    "onshow", "1"
            );
        }

        // Report values: action "1" on first run and "2" after; inlet "1" when launched from the
        // theme center and "2" otherwise; keyboard_installed "0" only for UnInstall.
        UserBehaviorReporter.getInstance().report(
                true,
                "cminputbeautify_active",
                "action", runBefore ? "2" : "1",
                "inlet", fromThemeCenter ? "1" : "2",
                "keyboard_installed", status == ThemeStatus.UnInstall ? "0" : "1"
        );
    }

    /**
     * Preview parts: the GL layout holding both the preview picture and the inflated keyboard, the
     * keyboard view, its suggestion strip, and the picture.
     */
    private GLRelativeLayout glKeyboardLayout;
    private BaseKeyboardView keyboardView;
    private FakeSuggestionContainer suggestionContainer;
    private GLImageView previewImage;

    /**
     * Builds a keyboard layout set as if for a plain text field whose action key is Go, using the
     * default keyboard size, a language switch key, no voice key and no number row, and puts the
     * keyboard for keyboardModeId on the view.
     */
    private void setupKeyboardView(Context context, int keyboardModeId,
                                   BaseKeyboardView keyboardView) {
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.imeOptions = EditorInfo.IME_ACTION_GO;
        editorInfo.inputType = EditorInfo.TYPE_CLASS_TEXT;
        final KeyboardLayoutSet.Builder keyboardBuilder =
                new KeyboardLayoutSet.Builder(context, editorInfo);
        final Resources res = getResources();
        keyboardBuilder.setKeyboardGeometry(ResourceUtils.getDefaultKeyboardWidth(res), ResourceUtils.getDefaultKeyboardHeight(res));
        keyboardBuilder.setLanguageSwitchKeyEnabled(true);
        keyboardBuilder.setVoiceInputKeyEnabled(false);
        keyboardBuilder.setNumberRowEnabled(false);
        // The preview shows the layout of whatever subtype is current, so its keys follow the
        // current language setting.
        keyboardBuilder.setSubtype(Subtypes.getCurrentSubtype());
        keyboardView.setKeyboard(keyboardBuilder.build().getKeyboard(keyboardModeId));
    }

    private EasterEggHelper easterEggHelper;
    /**
     * Builds the GL keyboard preview inside keyboardContainer; initViews calls it once, after the
     * container's first layout, because the scale below needs its real width.
     */
    private void setupKeyboardPreview(final FrameLayout keyboardContainer,
                                      final GLRelativeLayout keyboardLayout) {
        PopupManager popupManager = new PopupManager(this);

        // Example: a 540 px wide container on a 1080 px wide display gives a scale of 0.5, used
        // for popups, GlMath and the suggestion strip.
        float scale = (float) keyboardContainer.getWidth() / (float) getResources().getDisplayMetrics().widthPixels;
        popupManager.setScale(scale);
        if (!scaleApplied) {
            GlMath.cameraDistance *= scale;
            GlMath.nearPlane *= scale;
            GlMath.farPlane *= scale;
            GlMath.depthOffset *= scale;
            GlMath.unitSize *= scale;
            scaleApplied = true;
        }
        // The popup manager, key feedback and theme loading are set up before inflation, so the
        // current theme read below comes from this load.
        PopupHost.setManager(popupManager);
        KeyFeedback.init(this);
        ThemeManager.getInstance().load(this);

        GLView keyboardView = LayoutInflater.from(this).inflate(R.layout.virtual_keyboard, keyboardLayout);
        ThemeAssets themeAssets = ThemeManager.getInstance().getCurrentTheme();

        final GlEffectView bgView =
                (GlEffectView) keyboardView.findViewById(R.id.bg_view);
        // One-shot listener: the preview picture is sized only once the keyboard background has
        // been measured, and it then removes itself.
        bgView.addOnLayoutChangeListener(new GLView.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(GLView v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                bgView.removeOnLayoutChangeListener(this);

                int bgViewBottomOffset = keyboardLayout.getHeight();
                // The picture fills the space above the keyboard background; for a 1200 px layout
                // and a 500 px background it gets 700 px of height at full width.
                int height = bgViewBottomOffset - bgView.getMeasuredHeight();
                GLRelativeLayout.LayoutParams layoutParams = new GLRelativeLayout.LayoutParams(
                        GLRelativeLayout.LayoutParams.MATCH_PARENT, height);

                ThemeDetailActivity.this.previewImage.setLayoutParams(layoutParams);

                // Only the full-size preview picture uses MATRIX; it is scaled evenly from its
                // top-left corner to the layout width, e.g. a 540 px bitmap in a 1080 px layout is
                // scaled by 2.0.
                if (ThemeDetailActivity.this.previewImage.getScaleType() == GLImageView.ScaleType.MATRIX) {
                    Matrix matrix = new Matrix();
                    if (ThemeDetailActivity.this.previewImage.getDrawable() instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) ThemeDetailActivity.this.previewImage.getDrawable()).getBitmap();
                        float scale = (float) keyboardLayout.getWidth() / (float) bitmap.getWidth();
                        matrix.setScale(scale, scale, 0, 0);
                        ThemeDetailActivity.this.previewImage.setImageMatrix(matrix);
                    }
                }
            }
        });

        this.keyboardView = (BaseKeyboardView) keyboardView.findViewById(R.id.keyboard_view);
        this.suggestionContainer = (FakeSuggestionContainer) keyboardView.findViewById(R.id.suggestion_strip_view_group);

        // Must follow the assignment of suggestionContainer just above, since the background setup
        // writes to it.
        setupKeyboardBackground(keyboardView);
        this.suggestionContainer.setScale(scale);

        // Attaches the theme's GL effect, if any, to the background view and starts it; the
        // effect's vertical offset is moved up by the container's top so it lines up with the
        // preview's position on screen.
        if (themeAssets != null) {
            GlEffectManager glEffectManager = themeAssets.getGlEffectManager();
            if (glEffectManager != null) {
                glEffectManager.attachTo(bgView);
                if (glEffectManager.getEffect() != null) {
                    glEffectManager.getEffect().setYOffset(-keyboardContainer.getTop());
                }
                glEffectManager.getEffectState().start();
            }
        }
        // Mode id 0 selects the first keyboard of the built layout set.
        setupKeyboardView(this, 0, this.keyboardView);
        this.keyboardView.setPreviewEnabled(true);
        this.keyboardView.setEffectsEnabled(true);
        this.keyboardView.setGestureOptions(true, true, true);
        this.keyboardView.setKeyboardActionListener(keyboardActionListener);
        // Either types the demo word now, or registers this activity as the theme listener whose
        // onThemeReady() does it later.
        if (!ThemeManager.getInstance().isLoading()) {
            onThemeReady();
        } else {
            ThemeManager.getInstance().addListener(this);
        }
    }

    /**
     * Holds the bound theme service and applies the theme once the connection comes up if a tap
     * asked for it before the service was available.
     */
    private class ThemeServiceConnection implements ServiceConnection {
        private boolean pendingApply = false;
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is kept even when fetching the token throws; the exception is only
            // logged.
            themeService = IThemeManager.Stub.asInterface(service);
            try {
                remoteToken = themeService.getToken();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is set by onClick just before binding, so a tap that arrives before the
            // connection is applied here instead of being lost.
            if (pendingApply) {
                startApplyTheme();  // service just connected
                pendingApply = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the service makes the next tap mark a pending apply and bind again.
            themeService = null;
        }

        public void markPendingApply() {
            pendingApply = true;
        }
    };

    /**
     * Created on the main thread, so messages posted by the binder callback, the background task
     * and the timer thread are all handled on the main thread, where the dialog and toast may be
     * touched.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // theme applied
                case 0: {
                    // When the keyboard app's package info can be read, the theme center is
                    // opened; otherwise only the dialog is closed. In both cases this activity
                    // then finishes.
                    if (isPackageVersionAtLeast(0)) {
                        openThemeCenter();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                    // finish leads to onDestroy, which also dismisses any dialog still shown and
                    // unbinds the service.
                    finish();
                    break;
                }
                // applying failed or timed out
                case 1: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(ThemeDetailActivity.this, R.string.theme_changing_fail, Toast.LENGTH_LONG).show();
                    break;
                }
                // keyboard app has to be installed or updated
                case 2: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Status is queried again so the guide shows the install text when the app is
                    // gone and the update text otherwise.
                    ThemeStatus status = queryThemeStatus();
                    showInstallGuideDialog(status == ThemeStatus.UnInstall);
                    break;
                }
            }
        }
    };

    /**
     * Sends the apply request on a background task with a callback whose result code becomes a
     * messageHandler message; a 60 second timer posts the failure code if nothing arrives first.
     */
    private void sendThemeApplyRequest(final String pkgName) {
        final ApplyCallback ac = new ApplyCallback.Stub() {
            @Override
            public void onResult(int actionId) {
                // Any result from the remote side stops the timeout before the result code is
                // forwarded.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                // The remote action id is used as the message code, so 0 is handled as applied, 1
                // as failed and 2 as install or update needed.
                messageHandler.sendEmptyMessage(actionId);
            }
        };

        AsyncTask<Void, Void, Void> applyThemeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // When the keyboard app's package info can be read, the request is a JSON object
                // with PACKAGE_NAME and CN keys; when it cannot, the bare argument string is sent.
                String paramsJson = pkgName;

                if (isPackageVersionAtLeast(0)) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("PACKAGE_NAME", pkgName);
                        json.put("CN", ChannelUtils.getChannel(appContext));
                    } catch (JSONException e) {
                        // ignore
                    }
                    // Serialised even if a put threw, in which case the JSON holds only the keys
                    // added before the failure.
                    paramsJson = json.toString();
                }
                try {
                    themeService.applyTheme(paramsJson, ac);
                } catch (RemoteException e) {
                    // A failed IPC call is reported as the same failure code as the timeout, and
                    // ends the timeout.
                    timeoutTimer.cancel();
                    messageHandler.sendEmptyMessage(1);
                }
                return null;
            }
        };

        // Wait at most 60 seconds for appling theme
        timeoutTimer = new Timer();
        // The timer is scheduled before the task runs, so the timeout covers the whole remote
        // call.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                messageHandler.sendEmptyMessage(1);
            }
        }, 60000);
        applyThemeTask.execute();
    }

    /**
     * compares package's version with given version
     * @param versionCode  version to compare to
     * @return true if package is installed with at least the given version
     */
    private boolean isPackageVersionAtLeast (int versionCode) {
        // Any exception from the lookup, including a package that is not installed, gives false.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "panda.keyboard.emoji.theme", 0);
            return info.versionCode >= versionCode;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens url limited to the store app's package in a new task; returns false only for a null
     * context or url and true otherwise, even when no app could handle it.
     */
    private boolean openStoreUrl (Context context, String url, boolean notInstall) {
        if (context == null || url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A missing store app or a refused start is swallowed, so the tap simply does nothing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Root of the content view; the detail view, the mask and the policy panel are all added to
     * it.
     */
    private RelativeLayout rootLayout;
    private boolean fromThemeCenter = false;
    /**
     * Sets the content view, adds the detail view, and prepares the GL layout that will hold the
     * preview picture and the keyboard; the keyboard itself is added later from the container's
     * layout listener.
     */
    private void initViews() {
        setContentView(R.layout.activity_main);
        rootLayout = (RelativeLayout)findViewById(R.id.container);
        View root = createThemeDetailView();
        rootLayout.addView(root);

        FrameLayout keyboardContainer = (FrameLayout) findViewById(R.id.keyboard_container);
        glKeyboardLayout = new GLRelativeLayout(this);
        final FrameLayout finalKeyboardContainer = keyboardContainer;
        keyboardContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself, and keyboardAttached also guards, so
                // setupKeyboardPreview runs at most once per activity.
                finalKeyboardContainer.removeOnLayoutChangeListener(this);

                if (!keyboardAttached) {
                    keyboardAttached = true;
                    setupKeyboardPreview(finalKeyboardContainer, glKeyboardLayout);
                }
            }
        });
        attachGLContainer(keyboardContainer);

        // The preview picture is added before the keyboard is inflated into the same layout, so it
        // is the layout's first child.
        previewImage = new GLImageView(this);
        glKeyboardLayout.addView(previewImage);

        // Prefers a small preview drawable stretched to fit with FIT_XY; when the small one does
        // not exist, falls back to the full preview, which is scaled by matrix once the keyboard
        // background is measured.
        int drawableId = getResources()
                .getIdentifier("keyboard_theme_preview_small", "drawable", themeDetailView.getContext().getPackageName());
        if (drawableId == 0) {
            drawableId = getResources()
                    .getIdentifier("keyboard_theme_preview", "drawable", themeDetailView.getContext().getPackageName());
            previewImage.setScaleType(GLImageView.ScaleType.MATRIX);
        } else {
            previewImage.setScaleType(GLImageView.ScaleType.FIT_XY);
        }
        previewImage.setImageResource(drawableId);
        setGLContentView(glKeyboardLayout);
    }

    /**
     * Supplied by each concrete theme activity; the id is also the argument of the apply request.
     */
    protected abstract String provideThemeId();
    protected abstract String provideThemeTitle();
    protected abstract String provideThemeName();

    /**
     * Turning full screen on also clears the force-not-fullscreen flag so the two flags do not
     * conflict; turning it off only adds the force flag.
     */
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Service target found by queryThemeStatus and read by bindThemeService, so a query must run
     * before any bind; onClick queries just before binding.
     */
    private String launcherPackage;
    private String serviceClassName;
    /**
     * Timeout of the current apply request; cancelled by a result, a failed call, or onDestroy.
     */
    private Timer timeoutTimer;
    /**
     * Set right after bindService is called and never cleared, so onDestroy knows to unbind.
     */
    private boolean serviceBound;
    /**
     * One instance per activity, used for both bind and unbind as the framework requires.
     */
    private ThemeServiceConnection serviceConnection = new ThemeServiceConnection();
    private LoadingDialog progressDialog;
    private IThemeManager themeService;
    private String remoteToken;
    private ThemeChangeReceiver packageReceiver;

    protected abstract int provideIconResId();
    /**
     * Set once the preview has been built, so a second layout callback cannot build it again.
     */
    private boolean keyboardAttached = false;
    /**
     * Inflates the policy panel with the theme name and icon, and sets it to be centred with 16 dp
     * side margins; onCreate adds it to the screen.
     */
    private void setupPolicyView () {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
        policyView = (EuropeProtocolView) inflater.inflate(R.layout.europe_policy_layout, null);
        policyView.setThemeName(themeName);
        policyView.setIconDrawable(provideIconResId());
        // Accept and reject differ only in the stored choice; both close the panel, remove the
        // mask and panel, and restore the theme control's click listener.
        policyView.setOperateListener(new EuropeProtocolView.OperateListener() {
            @Override
            public void onAccept() {
                GdprSettings.setPolicyAccepted(true);
                if (themeDetailView != null) {
                    themeDetailView.onPolicyClosed();
                    if (maskLayout != null) {
                        rootLayout.removeView(maskLayout);
                    }
                    rootLayout.removeView(policyView);
                    themeDetailView.setOnThemeClickListener(ThemeDetailActivity.this);
                }
            }

            @Override
            public void onReject() {
                GdprSettings.setPolicyAccepted(false);
                if (themeDetailView != null) {
                    themeDetailView.onPolicyClosed();
                    if (maskLayout != null) {
                        rootLayout.removeView(maskLayout);
                    }
                    rootLayout.removeView(policyView);
                    themeDetailView.setOnThemeClickListener(ThemeDetailActivity.this);
                }
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = DimenUtils.dpToPx(16f);
        lp.rightMargin = DimenUtils.dpToPx(16f);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        policyView.setLayoutParams(lp);
    }

    /**
     * Inflates the detail view, sets this activity as its click listener, sizes it, shows the
     * current install status, and registers a receiver for package installs and removals.
     */
    private View createThemeDetailView() {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
        themeDetailView = (ThemeDetail)inflater.inflate(R.layout.theme_detail, null);
        themeDetailView.setOnThemeClickListener(this);

        // On devices with a navigation bar the theme control is moved up by an extra 20 dp of
        // bottom margin.
        if (hasNavigationBar()) {
            View themeContSection = themeDetailView.findViewById(R.id.theme_controll);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)themeContSection.getLayoutParams();
            param.bottomMargin = param.bottomMargin + DimenUtils.dpToPx(20f);
            themeContSection.setLayoutParams(param);
        }

        ThemeStatus status = queryThemeStatus();
        themeDetailView.setLauncherStatus(status);

        WindowManager wm = (WindowManager) themeDetailView.getContext().getSystemService(Context.WINDOW_SERVICE);
        // At least as tall as the display, in pixels as reported by the default display.
        themeDetailView.setMinimumHeight(wm.getDefaultDisplay().getHeight());

        packageReceiver = new ThemeChangeReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addDataScheme("package");
        // Registered here and unregistered in onDestroy.
        registerReceiver(packageReceiver, filter);

        return themeDetailView;
    }

    /**
     * Asks the window manager service through reflection whether a navigation bar exists; returns
     * false on API 19 and below, and false when any reflective step throws.
     */
    static public boolean hasNavigationBar() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return false;
        }
        boolean hasNav = false;
        try {
            // ServiceManager and IWindowManager are hidden framework classes, so they are reached
            // through reflection; any failure leaves hasNav false.
            Class clsServiceManager = Class.forName("android.os.ServiceManager");
            Method mthdGetService  = clsServiceManager.getMethod("getService", new Class[] {String.class});
            IBinder iBnd = (IBinder)mthdGetService.invoke(clsServiceManager, new Object[]{"window"});

            Class clsWidowMgrStub = Class.forName("android.view.IWindowManager$Stub");
            Method mthdAsInterface = clsWidowMgrStub.getMethod("asInterface", new Class[]{IBinder.class});
            Object objWm = mthdAsInterface.invoke(clsWidowMgrStub, new Object[] { iBnd });

            hasNav = (Boolean)objWm.getClass().getMethod("hasNavigationBar").invoke(objWm);
        } catch (Throwable t) {
        }
        return hasNav;
    }

    /**
     * Refreshes the shown install status when the keyboard app's package is added or removed.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For package broadcasts the data URI has the form package:<name>, so the
            // scheme-specific part is the package name.
            String pkgName = intent.getData().getSchemeSpecificPart();
            if ("panda.keyboard.emoji.theme".equals(pkgName)
                    && (themeDetailView != null)) {
                ThemeStatus status = queryThemeStatus();
                themeDetailView.setLauncherStatus(status);
            }
        }
    }

    /**
     * Static accessors for values stored by the latest onCreate; each returns null before the
     * first onCreate, and screen width keeps its default until updateScreenSize runs.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplicationInstance() {
        return application;
    }

    public static String getThemeId() {
        return themeId;
    }

    public static String getThemeTitle() {
        return themeTitle;
    }

    public static String getThemeName() {
        return themeName;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Finds the keyboard theme service by its intent action and decides the status from the owning
     * package's version code, storing the package and service class to bind later.
     */
    private ThemeStatus queryThemeStatus() {
        PackageManager packageManager = getPackageManager();
        if(packageManager == null) {
            return ThemeStatus.UnInstall;
        }

        List<ResolveInfo> item = null;
        Intent it = new Intent("android.service.keyboardTheme.ManagerService");
        try {
            // A failing query is logged and treated as finding no services.
            item = getPackageManager().queryIntentServices(it, PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (item != null) {
            // Each usable entry overwrites the stored target, so the last entry in the returned
            // list wins.
            for (ResolveInfo info : item) {
                boolean ipcThemePkgExist = false;
                if (info == null) {
                    continue;
                }
                ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null) {
                    String pkgName = serviceInfo.packageName;
                    if (!TextUtils.isEmpty(pkgName)) {
                        // For the known keyboard package a fixed service class name is used
                        // instead of the resolved one.
                        if ("panda.keyboard.emoji.theme".equals(pkgName)) {
                            ipcThemePkgExist = true;
                        }
                        if (ipcThemePkgExist) {
                            launcherPackage = "panda.keyboard.emoji.theme";
                            serviceClassName = "com.cmcm.keyboard.theme.ThemeManagerService";
                        }  else {
                            launcherPackage = pkgName;
                            serviceClassName = serviceInfo.name;
                        }
                    }
                }
            }
        }

        // Example: a resolved package with version code 0 gives NeedUpdate, version code 1 or more
        // gives CanApply, and a package whose info cannot be read gives UnInstall.
        if (!TextUtils.isEmpty(launcherPackage)) {
            PackageInfo info = null;
            try {
                info = packageManager.getPackageInfo(launcherPackage, 0);
            } catch (Exception e) {
            }
            if (info != null) {
                return info.versionCode < 1
                        ? ThemeStatus.NeedUpdate : ThemeStatus.CanApply;
            }
        }
        return ThemeStatus.UnInstall;
    }

    /**
     * Binds with an explicit component built from the stored target, creating the service if
     * needed.
     */
    private void bindThemeService() {
        final Intent intent = new Intent("android.service.keyboardTheme.ManagerService");
        intent.setClassName(launcherPackage, serviceClassName);
        // Bound on the application context, and onDestroy unbinds on the same context, since
        // unbinding must use the context that bound.
        getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Replaces any earlier loading dialog with a new one that touching outside cannot cancel, then
     * sends the request for this theme's id.
     */
    private void startApplyTheme () {
        dismissProgressDialog();
        progressDialog = new LoadingDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        // The dialog is not shown while the activity is finishing, since its window is going away;
        // the request is still sent.
        if (!ThemeDetailActivity.this.isFinishing()) {
            progressDialog.show();
        }
        sendThemeApplyRequest(provideThemeId());
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Opens the keyboard app's theme center in a new task with a flag extra; a missing activity is
     * ignored.
     */
    private void openThemeCenter () {
        Intent intent = new Intent("cmcm.keyboard.theme.center");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setPackage("panda.keyboard.emoji.theme");
            intent.putExtra("start_from_apk_apply_theme", true);
            startActivity(intent);
        } catch (Exception anf) {
            // ignore exception
        }
    }

    /**
     * Builds a guide dialog whose button opens the store link; the text and button label depend on
     * whether the app is missing or only needs an update.
     */
    private void showInstallGuideDialog(final boolean notInstalled) {
        final GuideDialog guideDialog = new GuideDialog(ThemeDetailActivity.this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStoreUrl(ThemeDetailActivity.this, buildStoreUrl(ThemeDetailActivity.this), notInstalled);
                guideDialog.dismiss();
            }
        };

        try {
            android.view.LayoutInflater inflater = android.view.LayoutInflater.from(this);
            View viewGroup = inflater.inflate(R.layout.launcher_guide_install_layout, null);
            TextView word_title = (TextView) viewGroup.findViewById(R.id.guide_word_title);
            word_title.getPaint().setFakeBoldText(true);
            String content = getString(notInstalled ? R.string.keyboard_guide_uninstall_word : R.string.keyboard_guide_content_word);
            try {
                // Line breaks are removed from the chosen text so it shows as one paragraph.
                Pattern p = Pattern.compile("\n");
                Matcher matcher = p.matcher(content);
                content = matcher.replaceAll("");
            } catch (Exception e) {
            }

            TextView word_content = (TextView) viewGroup.findViewById(R.id.guide_word_content);
            word_content.setText(content);


            guideDialog.setContent(viewGroup, notInstalled ? R.string.theme_detail_btn__install : R.string.theme_detail_btn_update, -1, listener, null);
        } catch (Throwable ignore) {}

        // Shown even when building its content threw, since that exception is swallowed above.
        guideDialog.show();
    }

    /**
     * Handles taps on the theme control only: it applies the theme when the app can apply it and
     * otherwise opens the store, then reports "2" for apply and "1" for store.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.theme_controll) {
            ThemeStatus status = queryThemeStatus();
            String result;
            if (status == ThemeStatus.CanApply) {
                ((HighlightTextView)v).highlight();
                result = "2";
                // With a live service the apply starts at once; otherwise the tap is remembered
                // and applied when the connection comes up.
                if (themeService != null) {
                    startApplyTheme();  // service is bound
                } else {
                    serviceConnection.markPendingApply();
                    bindThemeService();
                }
            } else {
                result = "1";
                boolean notInstalled = status == ThemeStatus.UnInstall;
                openStoreUrl(this, buildStoreUrl(this), notInstalled);
            }

            UserBehaviorReporter.getInstance().report(
                    true,
                    "cminputbeautify_guide_click",
                    "click",
                    result
            );
        }
    }

    /**
     * Sets translucent system bars on API 19 and 20, and layout flags that let the window draw
     * under the system bars on API 21 and up; then hides the status bar on API 16 and up and the
     * navigation bar where one exists.
     */
    public static void applyImmersiveMode (Activity activity) {
        int flag = 0;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            flag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }
        activity.getWindow().addFlags(flag);

        // Sticky immersive mode is added only with a navigation bar, so the hidden bar comes back
        // briefly on a swipe and hides again.
        final boolean useExtraFlag = hasNavigationBar();
        int curFlag = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (useExtraFlag) {
            curFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            curFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && useExtraFlag) {
            curFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(curFlag);
    }

    /**
     * Gives the preview a black base, then either the themed suggestion strip drawable or a
     * transparent strip over the themed keyboard background.
     */
    private void setupKeyboardBackground (GLView keyboardView) {
        glKeyboardLayout.setBackgroundColor(Color.BLACK);
        int cloud_drawable_id = getResources().getIdentifier("btn_keyboard_cloud_suggest_strip",
                "drawable", getPackageName());
        // The cloud strip drawable only decides the branch; when it exists, the suggest strip
        // drawable is used for the strip.
        if (cloud_drawable_id != 0) {
            int suggestion_drawable_id = getResources().getIdentifier("btn_keyboard_suggest_strip",
                    "drawable", getPackageName());
            suggestionContainer.setBackgroundResource(suggestion_drawable_id);
        } else {
            suggestionContainer.setBackgroundColor(Color.TRANSPARENT);
            int drawable_id = getResources().getIdentifier("input_ime_background",
                    "drawable", getPackageName());
            if (drawable_id != 0) {
                keyboardView.setBackgroundResource(drawable_id);
            }
        }
    }

    /**
     * Volume-down state for the easter egg: number of quick presses in a row and the time of the
     * last press.
     */
    private int keyPressCount;
    private long lastKeyTime;
    @Override
    protected void onDestroy() {
        // Unbinds only while bound, connected or not; unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
        }
        // Cancelling stops a late timeout from posting to the handler after this activity is gone.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        dismissProgressDialog();
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }

        // Releases shared preview resources and detaches this activity's listeners from the
        // keyboard view and theme manager before the GL content is removed.
        ThemeManager.getInstance().release();
        KeyboardCache.clear();
        if (this.keyboardView != null) {
            this.keyboardView.setKeyboardActionListener(null);
            this.keyboardView.release();
        }
        KeyFeedback.getInstance().release();
        if (this.suggestionContainer != null) {
            this.suggestionContainer.release();
        }
        ThemeManager.getInstance().removeListener(this);
        GLEngine.peekInstance().removeContentView(this.glKeyboardLayout);
        LayoutInflater.release(this);

        super.onDestroy();
    }

    /**
     * Counts quick volume-down presses to activate the easter egg; once the egg's static flag is
     * set, counting stops.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (EasterEggHelper.activated) {
            return super.onKeyUp(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                long t = System.currentTimeMillis();
                // A press within 1000 ms of the last one adds one; a slower press resets to 0.
                // From a reset, the 17th quick press brings the count to 16, the first value above
                // 15.
                if (t - lastKeyTime < 1000) {
                    keyPressCount ++;
                } else {
                    keyPressCount = 0;
                }

                lastKeyTime = t;
                if (keyPressCount > 15) {
                    easterEggHelper.activate(this);
                }

                break;
            }

            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The detail view is paused before the lifecycle manager and the superclass; onResume uses
        // the same order.
        if (this.themeDetailView != null) {
            this.themeDetailView.pause();
        }
        LifecycleManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (this.themeDetailView != null) {
            this.themeDetailView.resume();
        }
        LifecycleManager.getInstance().onResume();
        super.onResume();
    }

    // Types a demo word on the preview keyboard.
    @Override
    public void onThemeReady() {
        // Maps each character to a key code of the current keyboard and queues a simulated key
        // press for it.
        String welcome = "heydeisy";
        for (int i = 0; i < welcome.length(); i++) {
            int keyCode = keyboardView.getKeyboard().getKeyCode(welcome.codePointAt(i));
            // The delay argument starts at 1000 and grows by 300 per character, so the presses are
            // spaced evenly.
            keyboardView.typeKey(keyCode, i * 300 + 1000);
        }
    }

    /**
     * UnInstall: no theme service found or its package info cannot be read; NeedUpdate: version
     * code below 1; CanApply: otherwise.
     */
    public enum ThemeStatus {
        UnInstall,
        NeedUpdate,
        CanApply
    }
}
