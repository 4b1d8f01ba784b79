/*
 * Checks when the sign-up button is enabled and what a click with mismatched passwords does. A
 * 7-character password keeps the button disabled, 8 characters enable it, and an empty email
 * disables it. A click with different passwords shows an error toast, empties both password fields
 * and disables the button again.
 */
package com.galvevik.dountapp.startup;

import android.widget.Button;
import android.widget.EditText;

import com.galvevik.dountapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Test
    public void buttonNeedsAnEmailAndTwoPasswordsOfEightAndMatchingPasswords() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.activity_sign_up_editText_email);
        EditText password = (EditText) activity.findViewById(R.id.activity_sign_up_editText_password);
        EditText confirm = (EditText) activity.findViewById(R.id.activity_sign_up_editText_password_1);
        Button signUp = (Button) activity.findViewById(R.id.activity_sign_up_button_sign_up);

        email.setText("a@example.com");
        // With seven characters in the first password, the button stays disabled even though the
        // confirmation already has eight.
        password.setText("1234567");
        confirm.setText("12345678");
        assertFalse(signUp.isEnabled());
        password.getText().insert(0, "0");   // an edit before the end still counts the whole text
        assertTrue(signUp.isEnabled());
        // Emptying the email alone is enough to disable the button again.
        email.getText().clear();
        assertFalse(signUp.isEnabled());
        email.setText("a@example.com");

        signUp.performClick();   // 01234567 vs 12345678
        assertEquals(activity.getString(R.string.activity_sign_in_pwd_error), ShadowToast.getTextOfLatestToast());
        // Both password fields are emptied, and the button ends disabled.
        assertEquals("", password.getText().toString());
        assertEquals("", confirm.getText().toString());
        assertFalse(signUp.isEnabled());
    }
}
