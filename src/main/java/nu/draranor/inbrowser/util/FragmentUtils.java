/*
 * Wraps two UI transitions. One puts a fragment into the R.id.main_ui container as a back-stack
 * entry. The other fades the toolbar before hiding or showing the support action bar.
 */
package nu.draranor.inbrowser.util;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import nu.draranor.inbrowser.lib.R;

public class FragmentUtils {

    /**
     * Both branches push stackName onto the back stack, so Back undoes the change. The Boolean and
     * Integer arguments are unboxed, so a null replace always throws, and a null in or out throws
     * in the add branch.
     */
    public static void showFragment(final String stackName, final Fragment fragment,
                                    final Boolean replace, final FragmentManager fragmentManager,
                                    final Integer in, final Integer out) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.addToBackStack(stackName);

        if (replace) {
            ft.replace(R.id.main_ui, fragment);
        } else {
            // Must come before add, because the animations only apply to operations added after
            // this call. in and out serve for both entering and popping, and the replace branch
            // gets no custom animation.
            ft.setCustomAnimations(in, out, in, out);
            ft.add(R.id.main_ui, fragment);
        }
        // Unlike commit, this doesn't throw after the activity has saved its state, but the
        // transaction can then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    public static void showHideOriginalToolbar(final Boolean value, final Toolbar mToolbar, final ActionBar supportActionbar) {
        if (!value) {
            if (mToolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // withEndAction needs Jelly Bean, hence the guard. Hiding waits for a 250 ms fade
                // to transparent; showing waits for a 100 ms fade back to opaque.
                mToolbar.animate().alpha(0).setDuration(250).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        supportActionbar.hide();
                    }
                });
            } else {
                supportActionbar.hide();
            }
        } else {
            if (mToolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mToolbar.animate().alpha(1).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        supportActionbar.show();
                    }
                });
            } else {
                supportActionbar.show();
            }
        }

    }
}
