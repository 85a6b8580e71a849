/*
 * Runs the app as its launcher would. The package's launch intent is resolved, and each activity
 * it leads to is built and set up in turn. The screen of the last one, plus any dialog left
 * showing, is then printed as an indented tree of visible views.
 */
package cz.beldeno.DoorbellViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in its host here (README): the launcher intent that the manifest gives is run as a
 * phone's home screen runs it, and what the screen then shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Prints the view's simple class name, with its text in quotes when it is a TextView, and then
     * its children two spaces deeper. A view that isn't VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // Follows the chain of started activities: after setup, each one is asked for the next
        // activity it started, and the loop ends when there is none.
        while (intent != null) {
            System.out.println("started: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName(), true,
                    getClass().getClassLoader()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }
}
