/*
 * Signs a user in with an email, or in the international flavor a phone number, plus a password,
 * and registers Facebook and Google sign-in handlers. Text watchers enable the sign-in button only
 * while both fields hold text and set the view model's phone mode. The Done key and the button
 * both run attemptLogin, which validates the fields, splits a phone number into its parts and
 * calls viewModel.authenticate. The observed result shows a loading dialog or an error alert. On
 * success it stores the user id and token in Constants and restarts at SplashActivity in a cleared
 * task. The Facebook and Google callbacks set the login method in Constants.
 */
package app.machine.ui;

import viewmodels.LoginViewModel;

import dialogs.AlertDialogFragment;
import dialogs.LoadingDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.telrotro.app.activities.AuthActivity;
import com.telrotro.app.activities.SplashActivity;
import com.telrotro.app.models.User;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.sentry.Sentry;

import com.telrotro.app.Constants;
import app.R;

import com.telrotro.app.api.Resource;
import com.telrotro.app.utilities.GeneralUtils;

import databinding.LoginBinding;

import listeners.LoginListener;

import timber.log.Timber;

import java.util.Locale;

import utils.FlavorConfig;
import utils.Utils;

public class LoginFragment extends Fragment implements LoginListener {

    /**
     * Set when a LOADING status arrives; the ERROR and SUCCESS branches dismiss it, so they expect
     * LOADING to have come first.
     */
    private LoadingDialog loadingDialog;
    private LoginViewModel viewModel;
    private LoginBinding binding;
    private CallbackManager callbackManager;
    private GoogleSignInClient googleSignInClient;

    /**
     * isEmail comes from attemptLogin through the observer lambda and picks the stored login
     * method, "email" or "phone".
     */
    private void onAuthResult(boolean isEmail, Resource resourceResult) {
        if (resourceResult == null) {
            return;
        }
        switch (resourceResult.status) {
            case LOADING:
                loadingDialog = LoadingDialog.showLoading( getContext(), R.string.authorizing );
                break;
            case ERROR:
                loadingDialog.dismiss();
                showLoginError( resourceResult.message );
                break;
            case SUCCESS:
                loadingDialog.dismiss();
                // The login method is stored before onLoginSuccess starts the new task.
                Constants.setLoginMethod( isEmail ? "email" : "phone" );
                onLoginSuccess( (User) resourceResult.data );
                break;
        }
    }

    private void onEmailFocusChanged( View view, boolean hasFocus ) {
        if (hasFocus) {
            // Focusing the field clears an old validation error so it does not stay while the user
            // edits.
            binding.usernameLayout.setError(null);
        }
    }

    private void onPasswordFocusChanged( View view, boolean hasFocus ) {
        if (hasFocus) {
            // Clears a stale password error when the field gains focus.
            binding.passwordLayout.setError(null);
        }
    }

    private boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent ) {
        // Done on the keyboard signs in and consumes the event; any other action returns false so
        // default handling goes on.
        if (id == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            return true;
        }
        return false;
    }

    public LoginFragment() {

    }

    public static LoginFragment newInstance() {
        // No arguments; the username and password live in the view model.
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    private void updateSubmitEnabled() {
        int textLengthEmail = binding.username.getText().length();
        int textLengthPassword = binding.password.getText().length();
        // Checks length only, so "a" and "x" enable the button, while "a" and "" do not; real
        // validation happens in attemptLogin.
        boolean buttonEnabled = (textLengthEmail > 0) && (textLengthPassword > 0);
        binding.signInButton.setEnabled( buttonEnabled );
    }

    private void attemptLogin() {
        // Note: move the focus off the input fields
        binding.focusAnchor.requestFocus();

        // Note: close the on screen keyboard
        Utils.hideKeyboard(getActivity());

        // Note: a phone number is only accepted when the flavor allows it
        boolean flavorIntla = FlavorConfig.isInternational();

        // A username counts as a phone number only in the international flavor; otherwise it is
        // validated as an email, so a digits-only entry gets the invalid email error.
        boolean isPhone = false;
        if ((flavorIntla) && (Utils.isPhoneNumber(viewModel.getUsername()))) {
            isPhone = true;
        }

        boolean isEmail = !isPhone;

        // Every check runs before returning, so all field errors show at once.
        boolean missingRequirement = false;

        // Check for a valid email address.
        if (!isPhone && !Utils.isValidEmail(viewModel.getUsername())) {
            binding.usernameLayout.setError(getString(R.string.error_invalid_email_address));
            missingRequirement = true;
        }

        // The phone number is checked with the picker's country code, with a plus sign; a null
        // parse result marks it invalid.
        if ( isPhone && (Utils.parsePhoneNumber(binding.countryCodePicker.getSelectedCountryCodeWithPlus(), viewModel.getUsername()) == null)) {
            binding.usernameLayout.setError(getString(R.string.error_invalid_phone_number));
            missingRequirement = true;
        }

        // An empty password is rejected here as well as by the disabled button.
        if (viewModel.getPassword().isEmpty()) {
            binding.passwordLayout.setError(getString(R.string.error_field_missing));
            missingRequirement = true;
        }

        if ( missingRequirement ) {
            return;
        }

        // Locale.ROOT keeps lower-casing independent of the device language, for example the
        // Turkish dotted and dotless i.
        String username = viewModel.getUsername().toLowerCase(Locale.ROOT);
        // Exactly one of the email and the phone parts is set: email for email sign-in, the three
        // phone parts for phone sign-in.
        String email = isEmail ? username : null;
        String phoneCode = null;
        String phoneNumber = null;
        String phoneLocal = null;

        if ( isPhone && flavorIntla ) {
            // The array holds the phone code, the number and the local part, in that order, split
            // using the picker's country name code.
            String[] phoneAreaAndLocal = GeneralUtils.separatePhoneAndAreaCode(username, binding.countryCodePicker.getSelectedCountryNameCode());
            phoneCode = phoneAreaAndLocal[0];
            phoneNumber = phoneAreaAndLocal[1];
            phoneLocal = phoneAreaAndLocal[2];
        }

        // The content type is the device id with a fixed suffix appended.
        String contentType = Constants.getDeviceId(getContext()) + "prodCustomer_app_speed_queen";
        // Observed with the fragment as lifecycle owner; the lambda passes isEmail on to
        // onAuthResult.
        viewModel.authenticate(getContext(), email, phoneCode, phoneNumber, phoneLocal, viewModel.getPassword(), contentType ).observe(this, resourceResult -> onAuthResult(isEmail, resourceResult));
    }

    @Override
    public void onSignInClicked()
    {
        // The button path and the Done key share attemptLogin.
        attemptLogin();
    }

    @Override
    public void onForgotPasswordClicked()
    {
        // The password is cleared and the username passed on, so the reset screen starts with the
        // typed address. The cast requires the host to be AuthActivity.
        viewModel.setPassword("");
        ((AuthActivity)getActivity()).showFragment(ForgotPasswordFragment.newInstance(viewModel.getUsername()), true);
    }

    private void handleGoogleSignIn( Task<GoogleSignInAccount> task ) {
        try {
            // getResult throws ApiException when Google sign-in failed; that case is logged to
            // Timber and Sentry.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if ( account != null ) {
                account.getDisplayName();
                account.getGivenName();
                account.getFamilyName();
                account.getEmail();
                account.getId();
                account.getPhotoUrl();

                // On a successful Google sign-in only the login method is stored.
                Constants.setLoginMethod( "email" );
            }
        } catch (ApiException e) {
            Timber.e(e, "LoginFragment loginResult:failed code");
            GeneralUtils.logSentryErrorEvent("GoogleSignInAccount");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the Facebook callback manager first, so Facebook login results
        // reach the callback registered in onCreateView.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        switch( requestCode ) {
            // Note: Google sign-in request
            case 1:
                // Request code 1 is handled as the Google sign-in result.
                handleGoogleSignIn( GoogleSignIn.getSignedInAccountFromIntent(data));
                break;
        }
    }

    private void showLoginError( String message ) {
        // The message is shown through Utils.orDefault, with the credentials_mismatch text as the
        // default.
        AlertDialogFragment.newInstance(
                getString(R.string.missing_subscription),
                Utils.orDefault(message, getString(R.string.credentials_mismatch)),
                getString(android.R.string.ok))
        .show( getActivity().getSupportFragmentManager(), "LOGIN" );

        // Note: do not report incorrect user and password attempts to sentry
        if ( (!TextUtils.isEmpty( message )) && (! message.contains( "Incorrect user or password" )) ) {
            // Only non-empty messages without that phrase go to Sentry, tagged with the entered
            // username.
            Sentry.captureMessage("authenticate(" + viewModel.getUsername() + "):" + message);
        }
    }

    private void onLoginSuccess( User userSession ) {
        // A success with no user is shown as a credentials error.
        if ( userSession == null ) {
            showLoginError( getString(R.string.credentials_mismatch) );
            return;
        }

        Constants.setUserId(getActivity(), userSession.getId() );
        Constants.setFbToken(getActivity(), userSession.getFbToken() );

        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screens from the task, so Back cannot return
        // to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        viewModel = ViewModelProviders.of(this).get(LoginViewModel.class);

        // The view model gets this fragment as its LoginListener, and onSignInClicked and
        // onForgotPasswordClicked reach the fragment that way.
        viewModel.setListener(this);
        binding = LoginBinding.bind(view);
        binding.setViewModel(viewModel);

        final Activity activity = getActivity();
        // getActivity() is not null-checked here, so the fragment must be attached when its view
        // is created.
        activity.setTitle(R.string.sign_in_expanded);

        setHasOptionsMenu(true); // Note: shows header home button

        binding.username.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(v, hasFocus));
        binding.username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitEnabled();

                // Phone mode is only possible in the international flavor; otherwise it is always
                // off.
                boolean flavorIntla = FlavorConfig.isInternational();
                if ( flavorIntla ) {
                    viewModel.setPhoneMode(Utils.isPhoneNumber(s.toString()));
                } else {
                    viewModel.setPhoneMode(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        binding.password.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        binding.password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        binding.password.setOnEditorActionListener((textView, id, keyEvent) -> onEditorAction(textView, id, keyEvent));

        // Created before the callback is registered and before any activity result can arrive,
        // since onActivityResult uses it without a null check.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loginResult.getAccessToken();
                // A successful Facebook login only stores the login method.
                Constants.setLoginMethod( "email" );
            }

            @Override
            public void onCancel() {
                Timber.d("onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                // Facebook errors show their localized message in an alert.
                AlertDialogFragment.newInstance(
                        getString(R.string.missing_subscription),
                        exception.getLocalizedMessage(),
                        getString(android.R.string.ok))
                        .show(getActivity().getSupportFragmentManager(), "SIGN_UP");
            }
        });

        // The Google client asks for the account email on top of the default sign-in.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(getActivity(),googleSignInOptions);

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );

        // The country picker shows only in the international flavor; otherwise the username field
        // is hinted as an email.
        if ( FlavorConfig.isInternational() ) {
            FlavorConfig.configureCountryPicker(binding.countryCodePicker, getString(R.string.placeholder_phone));
            binding.countryCodePicker.setVisibility(View.VISIBLE);
        } else {
            binding.countryCodePicker.setVisibility(View.GONE);
            binding.usernameLayout.setHint(getString(R.string.placeholder_email));
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                // The toolbar home button behaves like Back.
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
