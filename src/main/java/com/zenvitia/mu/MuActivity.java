package com.zenvitia.mu;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * Shell Android de Zenvitia MU.
 *
 * Muestra el juego a pantalla completa. Como directorio de trabajo usa la
 * carpeta externa de la app si tiene config.ini; si no, la interna si la
 * tiene; si ninguna lo tiene, la externa (o la interna si no hay externa).
 *
 * Para el editor, el motor pide mostrar una barra nativa pequeña con una
 * copia del buffer local y botones Enviar / Cancelar.
 */
public class MuActivity extends SDLActivity {

    /**
     * Códigos de evento de teclado enviados al motor.
     * These values are sent to the engine through nativeKeyboardEvent, so both sides must agree on
     * them.
     */
    static final int KB_REOPEN  = 1;   // abrir de nuevo
    static final int KB_CANCEL  = 2;   // ocultar barra del editor
    static final int KB_IME_HIDDEN = 3; // el teclado del sistema se ocultó
    static final int KB_IME_SHOWN  = 4; // el teclado del sistema se mostró

    // Estado de teclado en pantalla conocido por el motor.
    static volatile boolean sImeVisible = false;
    /**
     * This stays 0 whenever the IME is reported hidden.
     */
    static volatile int sImeHeight = 0;

    /**
     * Resuelve la carpeta de trabajo ANTES de cargar el motor (nativeChdir)
     * y defere el resto al onCreate de SDLActivity.
     * Cablea el teclado dentro del juego para poder escribir.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        File externalDir = getExternalFilesDir(null);
        File extConfig  = externalDir != null ? new File(externalDir, "config.ini") : null;
        File intConfig  = new File(getFilesDir(), "config.ini");

        // If the external folder has config.ini, it wins. Otherwise the internal folder is used if
        // it has one. If neither has one, the external folder is used, or the internal folder when
        // getExternalFilesDir returns null.
        File dataDir = getFilesDir();
        if (extConfig != null && extConfig.isFile()) {
            dataDir = externalDir;
        } else if (!intConfig.isFile() && externalDir != null) {
            dataDir = externalDir;
        }

        System.loadLibrary("muboot");

        // This must run before super.onCreate, which loads SDL2 and main, so the engine starts
        // with dataDir already as its working directory. That is why muboot is loaded by hand just
        // above.
        nativeChdir(dataDir.getAbsolutePath());

        super.onCreate(savedInstanceState);
        watchKeyboard();
    }

    /** Envía el evento de teclado al motor, si la librería nativa está cargada. */
    private static void sendKeyboardEvent(int what) {
        // The error is swallowed so calls made before the engine library is linked are dropped
        // silently.
        try { nativeKeyboardEvent(what); } catch (UnsatisfiedLinkError ignored) { }
    }

    // ── Teclado del sistema ──

    /**
     * Detecta la altura del teclado del sistema para acomodar la UI nativa del
     * editor sin dejar la barra atrás del IME. En Android 11+ usamos insets
     * reales; en versiones anteriores usamos el layout global como fallback.
     */
    private void watchKeyboard() {
        final View root = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    boolean vis = insets.isVisible(WindowInsets.Type.ime());
                    int h = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    onImeChanged(vis, vis ? h : 0);
                    // This returns the view's own handling of the insets, so the default inset
                    // processing still happens.
                    return v.onApplyWindowInsets(insets);
                }
            });
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This listener is also registered on Android 11+, but there the insets listener
                // feeds onImeChanged, so this path exits to avoid reporting twice.
                if (Build.VERSION.SDK_INT >= 30) return;
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                int screenH = root.getRootView().getHeight();
                // For example, with screenH 2000 the keyboard counts only if kbH is over 360.
                // Smaller gaps, such as a navigation bar, count as hidden with height 0.
                int kbH = screenH - r.bottom;
                // Se considera teclado visible si tapa más del 18% del alto.
                boolean vis = screenH > 0 && kbH > screenH * 0.18f;
                onImeChanged(vis, vis ? kbH : 0);
            }
        });
    }

    /**
     * Reacciona al cambio de visibilidad/altura del teclado del sistema y
     * mantiene sincronizada la barra del editor. Avisa al motor cuando el IME
     * se muestra o se oculta. Camino común para insets y fallback por layout.
     */
    private void onImeChanged(boolean vis, int h) {
        // Repeated reports with the same state are ignored. A height change alone moves the bar
        // without sending an event to the engine.
        if (vis == sImeVisible && h == sImeHeight) return;
        final boolean wasVis = sImeVisible;
        sImeVisible = vis;
        sImeHeight = h;
        if (vis != wasVis) {
            sendKeyboardEvent(vis ? KB_IME_SHOWN : KB_IME_HIDDEN);
        }
        placeBar(this);
    }

    /** Muestra SOLO el teclado, sin reabrir el editor.
     *
     * Si el IME todavía no quedó visible, lo pide con dos reintentos
     * espaciados. Si ya está visible, no hace nada.
     */
    public static void ensureKeyboardShown() {
        final Activity a = (Activity) getContext();
        final View edit = getTextEdit();
        if (a == null || edit == null) return;
        Runnable show = new Runnable() {
            public void run() {
                // Abortar si el teclado del juego ya no está pedido o el IME ya se muestra.
                if (!mScreenKeyboardShown || sImeVisible) return;
                // Re-pedir foco al EditText antes de pedir el IME.
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager)
                    a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(edit, 0);
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController c = a.getWindow().getInsetsController();
                    if (c != null) c.show(WindowInsets.Type.ime());
                }
            }
        };
        // Reintento temprano y otro algo más tarde.
        edit.postDelayed(show, 250);
        edit.postDelayed(show, 700);
    }

    /**
     * Simula la pulsación y liberación de Enter hacia SDL.
     */
    public static void softEnter() {
        // Down is sent before up so SDL sees one complete Enter press.
        onNativeKeyDown(KeyEvent.KEYCODE_ENTER);
        onNativeKeyUp(KeyEvent.KEYCODE_ENTER);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Con la barra del editor visible, Back se consume entero y al soltarlo
        // se cancela el editor.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && sBarVisible) {
            // Both the down and up events are consumed while the bar is visible, but KB_CANCEL is
            // sent only on up, so one press cancels once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendKeyboardEvent(KB_CANCEL);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /* ---- Barra nativa del editor (Enviar / Cancelar)-
     * El resto de la pantalla queda visible. La barra muestra el buffer local
     * informado por el motor y respeta la altura del teclado nativo.
     */
    private static boolean sBarVisible = false;
    private static LinearLayout sPreviewBar;
    private static TextView sPreview;

    /** Botón de acción de la barra con fondo degradado y borde. */
    private static TextView makeButton(Activity a, String text, int gradTop,
                                       int gradBot, int textColor) {
        float d = a.getResources().getDisplayMetrics().density;
        int padH = (int)(12 * d);
        TextView b = new TextView(a);
        b.setText(text);
        b.setTextColor(textColor);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        // Horizontal padding is 1.5 times padH and vertical is 0.75 times. At density 2, padH is
        // 24, giving 36 and 18.
        b.setPadding(padH + padH / 2, padH / 2 + padH / 4,
                     padH + padH / 2, padH / 2 + padH / 4);
        b.setMinWidth((int)(96 * d));
        GradientDrawable gd = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM, new int[]{gradTop, gradBot});
        gd.setCornerRadius(8 * d);
        // Colors in this class are ARGB ints written as 0xAARRGGBB.
        gd.setStroke((int)(2 * d), 0xFF3A2008);
        b.setBackground(gd);
        return b;
    }

    private static void createBar(Activity a) {
        float d = a.getResources().getDisplayMetrics().density;
        int pad = (int)(10 * d);

        sPreviewBar = new LinearLayout(a);
        sPreviewBar.setOrientation(LinearLayout.HORIZONTAL);
        sPreviewBar.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xF0201008);
        gd.setCornerRadius(10 * d);
        gd.setStroke((int)(1 * d), 0xFF8A6A2A);
        sPreviewBar.setBackground(gd);
        sPreviewBar.setPadding(pad, pad / 2, pad / 2, pad / 2);
        sPreviewBar.setClickable(true); // toques en la barra no caen al juego

        sPreview = new TextView(a);
        sPreview.setTextColor(0xFFF5DEB3);
        sPreview.setHintTextColor(0x99F5DEB3);
        sPreview.setHint("Tocá acá para escribir");
        sPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        sPreview.setPadding(pad, pad / 2, pad, pad / 2);
        sPreview.setSingleLine(true);
        // Truncating at the start keeps the end of the text, where typing happens, in view.
        sPreview.setEllipsize(TextUtils.TruncateAt.START);
        GradientDrawable previewGd = new GradientDrawable();
        previewGd.setColor(0xFF0E0804);
        previewGd.setCornerRadius(6 * d);
        previewGd.setStroke((int)(1 * d), 0xFF5A4018);
        sPreview.setBackground(previewGd);
        sPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sendKeyboardEvent(KB_REOPEN); }
        });
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        sPreviewBar.addView(sPreview, tlp);

        // Botón cancelar
        TextView cancelBtn = makeButton(a, "Cancelar", 0xFF6A5A4A, 0xFF3A2E24, 0xFFF0E0C8);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sendKeyboardEvent(KB_CANCEL); }
        });
        LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cparams.leftMargin = pad;
        sPreviewBar.addView(cancelBtn, cparams);

        TextView enterBtn = makeButton(a, "Enviar ➤", 0xFFFFE9A6, 0xFFB07A2A, 0xFF2A1406);
        enterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { softEnter(); }
        });
        LinearLayout.LayoutParams eparams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eparams.leftMargin = pad;
        sPreviewBar.addView(enterBtn, eparams);

        RelativeLayout.LayoutParams prlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mLayout.addView(sPreviewBar, prlp);
        // The bar is hidden until setEditPreview asks for it.
        sPreviewBar.setVisibility(View.GONE);
    }

    /** Posiciona ("acomoda") la barra arriba o sobre el IME según haya teclado. */
    private static void placeBar(Activity a) {
        if (sPreviewBar == null) return;
        float d = a.getResources().getDisplayMetrics().density;
        int m = (int)(8 * d);
        int w = a.getResources().getDisplayMetrics().widthPixels;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            Math.min(w - m * 2, (int)(760 * d)),
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (sImeVisible && sImeHeight > 0) { // teclado abierto: acomodá sobre el IME
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The bar sits on top of the keyboard with an extra margin of m.
            lp.bottomMargin = sImeHeight + m;
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.topMargin = m;
        }
        sPreviewBar.setLayoutParams(lp);
        sPreview.setHint(sImeVisible ? "Escribí..." : "Tocá acá para escribir");
        sendImeCover(a);
    }

    /**
     * Informa al motor cuánto de abajo queda tapado por el IME (teclado +
     * barra del editor + un margen), o 0 si no hay teclado.
     */
    private static void sendImeCover(Activity a) {
        if (sPreviewBar == null) return;
        // This is posted so the bar has been laid out before getHeight is read. Before the first
        // layout the height can be 0, so 52 dp is the floor. Example at density 2 with IME 800 and
        // bar 90: 800 + max(90, 104) + 32 = 936.
        sPreviewBar.post(new Runnable() { public void run() {
            int cover = 0;
            if (sImeVisible && sImeHeight > 0) {
                float d = a.getResources().getDisplayMetrics().density;
                cover = sImeHeight
                      + (sBarVisible ? Math.max(sPreviewBar.getHeight(), (int)(52 * d)) : 0)
                      + (int)(16 * d);
            }
            try { nativeImeCover(cover); } catch (UnsatisfiedLinkError ignored) { }
        } });
    }

    /** Muestra/oculta la barra nativa del editor con el buffer actual. */
    public static void setEditPreview(final String text, final boolean visible) {
        final Activity a = (Activity) getContext();
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                // The bar is built lazily on the first call. If SDL's layout does not exist yet,
                // the whole request is dropped, including the text and the visibility flag.
                if (sPreviewBar == null) {
                    // Sin layout de SDL todavía no se puede crear la barra.
                    if (mLayout == null) return;
                    createBar(a);
                }
                // A trailing "|" marks the cursor. Empty text stays empty so the hint shows.
                sPreview.setText(text.isEmpty() ? "" : (text + "|"));
                boolean wasVisible = sBarVisible;
                // Set this before placeBar, because placeBar ends in sendImeCover, which reads
                // sBarVisible to decide whether the bar's height counts toward the cover.
                sBarVisible = visible;
                if (visible) {
                    placeBar(a);
                    // This keeps the bar above SDL's surface and any other child of mLayout.
                    sPreviewBar.bringToFront(); // visible aunque compitan vistas Z
                }
                sPreviewBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                // Al cerrar el editor, re-ocultar las barras del sistema tras un instante.
                if (!visible && wasVisible) {
                    // The hidden bar no longer counts toward the cover, so the engine is told again.
                    sendImeCover(a);
                    // Hiding the system bars again right away can be undone while the IME closes,
                    // so it runs after 400 ms.
                    a.getWindow().getDecorView().postDelayed(new Runnable() {
                        public void run() { hideSystemBars(a); }
                    }, 400);
                }
            }
        });
    }

    /**
     * Programa un relanzamiento de la actividad vía AlarmManager en ~300 ms.
     */
    public static void restartApp() {
        final Activity a = (Activity) getContext();
        if (a == null) return;
        Intent i = new Intent(a, MuActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                   Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(a, 1, i,
            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) a.getSystemService(ALARM_SERVICE);
        // This only schedules the launch; this activity is not finished here. RTC does not wake a
        // sleeping device.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
    }

    // ── Inmersivo ──

    /**
     * Modo inmersivo ("sticky immersive"): esconde la status bar y la nav bar.
     * Un swipe desde el borde las muestra de forma transitoria.
     *
     * Llamado desde onResume, onWindowFocusChanged(true) y al cerrar la barra
     * del editor.
     */
    static void hideSystemBars(Activity a) {
        Window w = a.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            // The game draws edge to edge, under the area the system bars used.
            w.setDecorFitsSystemWindows(false); // juego a borde a borde
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-ocultar las barras solo al recuperar el foco.
        if (hasFocus) hideSystemBars(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars(this);
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so SDL2 is available before main.
        return new String[] { "SDL2", "main" };
    }

    /** Cambia el directorio de trabajo del proceso. */
    private static native int nativeChdir(String path);

    // Puente JNI al teclado/IME. nativeKeyboardEvent recibe el KB_* de arriba.
    private static native void nativeKeyboardEvent(int what);
    private static native void nativeImeCover(int px);
}
