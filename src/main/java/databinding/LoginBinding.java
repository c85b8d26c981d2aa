/*
 * Keeps the username and password fields and the LoginViewModel in step and forwards the sign-in
 * and forgot-password taps. setViewModel seeds both fields from the model first, then adds
 * watchers that write each edit back, so the seeding is not echoed. The country picker, text input
 * layouts and focus anchor are only exposed as fields.
 */
package databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import app.R;
import viewmodels.LoginViewModel;

/**
 * Binding for fragment_login, as the data binding generator would write it: the fields follow
 * the view model both ways, the sign-in button and the forgot-password link call it.
 */
public class LoginBinding {

    public final View root;
    public final View focusAnchor;
    public final CountryCodePicker countryCodePicker;
    public final TextInputLayout usernameLayout;
    public final EditText username;
    public final TextInputLayout passwordLayout;
    public final EditText password;
    public final Button signInButton;
    public final TextView forgotPassword;
    private LoginViewModel viewModel;

    private LoginBinding(View root) {
        this.root = root;
        focusAnchor = root.findViewById(R.id.focus_anchor);
        countryCodePicker = root.findViewById(R.id.country_code_picker);
        usernameLayout = root.findViewById(R.id.username_layout);
        username = root.findViewById(R.id.username);
        passwordLayout = root.findViewById(R.id.password_layout);
        password = root.findViewById(R.id.password);
        signInButton = root.findViewById(R.id.sign_in_button);
        forgotPassword = root.findViewById(R.id.forgot_password);
    }

    public static LoginBinding bind(View view) {
        return new LoginBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public LoginViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Calling this twice adds a second pair of watchers, since addTextChangedListener keeps
     * earlier ones.
     */
    public void setViewModel(LoginViewModel viewModel) {
        this.viewModel = viewModel;
        username.setText(viewModel.getUsername());
        password.setText(viewModel.getPassword());
        // Each edit replaces the model's username with the full field text.
        username.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                viewModel.setUsername(s.toString());
            }
        });
        // The password reaches the view model as a plain String on every edit.
        password.addTextChangedListener(new Watcher() {
            @Override
            public void afterTextChanged(Editable s) {
                viewModel.setPassword(s.toString());
            }
        });
        signInButton.setOnClickListener(v -> viewModel.onSignInClicked());
        forgotPassword.setOnClickListener(v -> viewModel.onForgotPasswordClicked());
    }

    /**
     * Stubs the two callbacks the bindings don't use, so each field's watcher supplies only
     * afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
