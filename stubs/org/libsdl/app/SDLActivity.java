/*
 * Stand-in for SDL2's Java half (org.libsdl.app.SDLActivity), which is the engine's and runs only
 * over SDL's native library. It holds just the members that MuActivity uses, plus showTextInput,
 * which the engine calls to turn text input on. onNativeKeyDown/Up live in the libSDL2 stand-in
 * (stubs/jni/SDL2.c).
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {

    /** SDL's layout: the game's surface and SDL's views live in it. */
    public static ViewGroup mLayout;
    /** Whether the engine has text input on. */
    public static boolean mScreenKeyboardShown;

    private static SDLActivity mSingleton;
    private static EditText mTextEdit;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
        mSingleton = this;
        mTextEdit = null;
        mScreenKeyboardShown = false;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    public static Context getContext() {
        return mSingleton;
    }

    public static View getTextEdit() {
        return mTextEdit;
    }

    /** Turns text input on: SDL's text edit, placed in its layout at the given rectangle. */
    public static boolean showTextInput(final int x, final int y, final int w, final int h) {
        mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.leftMargin = x;
                lp.topMargin = y;
                if (mTextEdit == null) {
                    mTextEdit = new EditText(mSingleton);
                    mLayout.addView(mTextEdit, lp);
                } else {
                    mTextEdit.setLayoutParams(lp);
                }
                mScreenKeyboardShown = true;
            }
        });
        return true;
    }

    public static native void onNativeKeyDown(int keycode);
    public static native void onNativeKeyUp(int keycode);
}
