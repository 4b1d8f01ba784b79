/*
 * Exercises the sign-in screen's dialogs: the account form with its show-password box, the
 * locale-dependent chooser of sign-in methods, and the account passed back from sign-up. Each test
 * sets the default locale first. restoreLocale puts the original back, because Locale.setDefault
 * changes it for the whole JVM.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevik.dountapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    /**
     * Captured when the test instance is built, before the test changes the locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Collects every view of the given type in a depth-first walk, visiting a parent before its
     * children and including the starting view, so indices follow layout order.
     * DevicePairUpActivityTest also uses it to reach dialog contents.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // isInstance matches subclasses too, so a search for TextView would also return EditTexts.
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    @Test
    public void signInOpensTheAccountForm() {
        Locale.setDefault(Locale.US);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // With the US locale, the sign-in button opens the account form directly.
        activity.findViewById(R.id.activity_sign_in_button_sign_in).performClick();

        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        View content = form.getWindow().getDecorView();
        List<EditText> fields = find(content, EditText.class);
        assertEquals(2, fields.size());
        // In layout order the second text field is taken as the password and the first as the
        // account.
        EditText password = fields.get(1);
        find(content, CheckBox.class).get(0).performClick();
        // Ticking the box switches the password field to plain text input, without the password
        // variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
    }

    @Test
    public void inChinaTheChooserOffersThreeSignInsAndNamesAMissingQq() {
        // Under the China locale the same button opens a three-item chooser instead of the form.
        Locale.setDefault(Locale.CHINA);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.activity_sign_in_button_sign_in).performClick();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = find(chooser.getWindow().getDecorView(), ListView.class).get(0);
        assertEquals(3, list.getAdapter().getCount());
        // Item 1 is chosen and confirmed with the positive button.
        list.performItemClick(null, 1, 0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the dialog that follows is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog note = ShadowDialog.getLatestDialog();
        TextView message = (TextView) note.findViewById(android.R.id.message);
        // The message text is checked for the app name that this option relies on.
        assertTrue(message.getText().toString().contains("QQ"));
    }

    @Test
    public void createAccountOpensSignUpAndItsAccountFillsTheForm() {
        Locale.setDefault(Locale.US);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.findViewById(R.id.activity_sign_in_button_create_account).performClick();

        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // The sign-up screen returns the new account and password as extras with RESULT_OK. The
        // sign-in screen is expected to show the form filled in from them.
        shadowOf(activity).receiveResult(signUp.intent, Activity.RESULT_OK,
                new Intent().putExtra("account", "new@example.com").putExtra("password", "12345678"));

        List<EditText> fields = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // Only the account field is checked.
        assertEquals("new@example.com", fields.get(0).getText().toString());
    }
}
