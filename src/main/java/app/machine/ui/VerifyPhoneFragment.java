package app.machine.ui;

import viewmodels.PhoneNumberViewModel;

import dialogs.LoadingDialog;
import dialogs.AlertDialogFragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.telrotro.app.models.MobilePhone;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.sentry.Sentry;

import java.util.Locale;

import com.telrotro.app.Constants;
import com.telrotro.app.utilities.GeneralUtils;
import app.R;

import com.telrotro.app.api.Resource;

import databinding.FragmentVerifyPhoneBinding;

/**
 * Adds a phone number in one of two modes set by EXTRA_VERIFY. In verify mode an SMS code is
 * requested and then checked. Otherwise the number is checked here and added directly.
 */
public class VerifyPhoneFragment extends BaseFragment {

    private FragmentVerifyPhoneBinding binding;
    private PhoneNumberViewModel viewModel;
    private TextWatcher phoneWatcher;
    /**
     * In verify mode this is set by the first code request only. Every later request, such as the
     * resend link, reuses it.
     */
    private String phoneNumber;
    /**
     * In verify mode the country code picker's validity listener updates this. Otherwise
     * checkPhoneNumber does.
     */
    private boolean phoneNumberValid;

    private static String EXTRA_VERIFY = "VERIFY";
    private static String EXTRA_SHOW_PROMO = "SHOW_PROMO";


    /**
     * Submits the input. In verify mode a verification code is requested,
     * otherwise the phone number is checked and added.
     */
    private void submit() {
        // The view model holds the bound input field text. After showVerifyForm that same field
        // holds the SMS code, not the phone number.
        String phone = viewModel.getInput();
        if (viewModel.verify)
            requestVerificationCode(phone);
        else
            checkPhoneNumber(phone);
    }

    /**
     * Checks if a phone number is valid, and if it is, adds it through the view model.
     *
     * @param phone - The phone number to check.
     */
    private void checkPhoneNumber(String phone) {
        // Empty input is ignored with no dialog.
        if (TextUtils.isEmpty(phone))
            return;

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            setPhoneNumberValid(phoneUtil.isValidNumber(phoneUtil.parse(phone, Locale.getDefault().getCountry())));
        } catch (NumberParseException e) {
            // A parse failure counts as invalid and logs the raw input, so the invalid-number
            // dialog still appears below.
            setPhoneNumberValid(false);
            GeneralUtils.logSentryErrorEvent("phoneUtil.parse:" + phone);
        }

        if (phoneNumberValid) {
            phoneNumber = PhoneNumberUtil.normalizeDiallableCharsOnly(phone);

            // The result arrives through onAddPhoneNumberResult as LOADING, SUCCESS or ERROR
            // states.
            viewModel.addPhoneNumber(
                    Constants.getToken(getActivity()),
                    phoneNumber).observe(this, resourceResult -> onAddPhoneNumberResult(resourceResult));
        } else {
            AlertDialogFragment.newInstance(
                    getString(R.string.invalid_phone_title),
                    getString(R.string.invalid_phone_message),
                    getString(android.R.string.ok))
                    .show(getActivity().getSupportFragmentManager(), "MyProfileEditFragment");
        }
    }


    /**
     * Request a verification code. If the request succeeds, this fragment is updated
     * to match the second step of the process of adding a phone number
     *
     * @param phoneNumber - The phone number to which this app will try to send a text message
     *                    with the verification code.
     */
    private void requestVerificationCode(String phoneNumber) {
        // The first call stores the argument only if the picker reported a valid number. Later
        // calls ignore the argument because the input field then holds the SMS code.
        if (this.phoneNumber == null) {
            if (phoneNumberValid)
                this.phoneNumber = phoneNumber;
            else {
                AlertDialogFragment.newInstance(
                        getString(R.string.invalid_phone_title),
                        getString(R.string.invalid_phone_message),
                        getString(android.R.string.ok))
                        .show(getActivity().getSupportFragmentManager(), "MyProfileEditFragment");
                return;
            }
        } else
            phoneNumber = this.phoneNumber;
        // The picker's country code is sent separately from the typed number.
        String countryCode = binding.countryCodePicker.getSelectedCountryCode();
        viewModel.verifyPhoneNumber(
                Constants.getToken(getActivity()),
                phoneNumber,
                countryCode).observe(this, resourceResult -> onVerifyPhoneNumberResult(resourceResult));
    }

    /**
     * Sends the SMS code so it can be verified.
     * @param smsCode - the code the user entered.
     */
    private void verifySmsCode(String smsCode) {
        viewModel.verifySmsCode(Constants.getToken(getActivity()), smsCode)
                .observe(this, resourceResult -> onVerifySmsCodeResult(resourceResult));
    }

    /**
     * Observes the newly added phone number and shows dialogs according the current state.
     *
     * @param resourceResult - the current state.
     */
    private void onAddPhoneNumberResult(Resource resourceResult) {
        if (resourceResult != null) {
            switch (resourceResult.status) {
            case LOADING:
                LoadingDialog.show(getActivity(), R.string.please_wait);
                break;
            case SUCCESS:
                // SUCCESS data must be a MobilePhone. It is added to the current user before this
                // screen is left.
                MobilePhone mobilePhone = (MobilePhone) resourceResult.data;
                Constants.getCurrentUser().addPhoneNumber(mobilePhone);
                LoadingDialog.dismissAll();
                getActivity().getSupportFragmentManager().popBackStack();
                Fragment target = getTargetFragment();
                // Only a MachineFragment target is told that SMS is now on.
                if(target instanceof MachineFragment)
                    ((MachineFragment)target).onSmsToggled(true);
                break;
            case ERROR:
                LoadingDialog.dismissAll();
                // If the server sends no message, a fixed fallback text is shown.
                Toast.makeText(
                        getActivity(),
                        resourceResult.message == null ? "ERROR: addPhoneNumber" : resourceResult.message,
                        Toast.LENGTH_LONG).show();
                Sentry.captureMessage("addPhoneNumber(" + viewModel.getInput() + "):" + resourceResult.message);
                break;
            }
        }
    }

    /**
     * Receives the resource result: shows progress while loading, the SMS code
     * form on success and an error message on failure.
     *
     * @param resourceResult - the current state.
     */
    private void onVerifyPhoneNumberResult(Resource resourceResult) {
        if (resourceResult != null) {
            switch (resourceResult.status) {
            case LOADING:
                LoadingDialog.show(getActivity(), R.string.please_wait);
                break;
            case SUCCESS:
                LoadingDialog.dismissAll();
                showVerifyForm();
                break;
            case ERROR:
                LoadingDialog.dismissAll();
                // A fixed string is shown to the user. The server message only goes to Sentry.
                Toast.makeText(
                        getActivity(),
                        getString(R.string.error_verify_phone_number),
                        Toast.LENGTH_LONG).show();
                Sentry.captureMessage("verifyPhoneNumber(" + viewModel.getInput() + "):" + resourceResult.message);
                break;
            }
        }
    }

    private void onVerifySmsCodeResult(Resource resourceResult) {
        if (resourceResult != null) {
            switch (resourceResult.status) {
            case LOADING:
                LoadingDialog.show(getActivity(), R.string.please_wait);
                break;
            case SUCCESS:
                LoadingDialog.dismissAll();
                returnToTarget();
                break;
            case ERROR:
                LoadingDialog.dismissAll();
                Toast.makeText(
                        getActivity(),
                        getString(R.string.error_verify_sms_code),
                        Toast.LENGTH_LONG)
                        .show();
                Sentry.captureMessage("verifySmsCode(" + viewModel.getInput() + "):" + resourceResult.message);
                break;
            }
        }
    }

    /**
     * Update the status of the phoneNumberValid private member.
     *
     * @param phoneNumberValid - True if the phone number is valid. FALSE if not valid.
     */
    private void setPhoneNumberValid(boolean phoneNumberValid) {
        this.phoneNumberValid = phoneNumberValid;
    }

    /**
     * Returns a new instance of the fragment that verifies if the phone number is valid or invalid.
     * @return the instance of this Fragment.
     */
    public static VerifyPhoneFragment newInstance(boolean verify, boolean showPromo) {
        // Options go into the arguments bundle so they survive fragment recreation. onCreateView
        // reads them back.
        VerifyPhoneFragment frag = new VerifyPhoneFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_VERIFY, verify);
        bundle.putBoolean(EXTRA_SHOW_PROMO, showPromo);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Pops this fragment and notifies the target fragment that the phone number
     * has been verified.
     */

    private void returnToTarget() {
        getActivity().getSupportFragmentManager().popBackStack();
        Fragment target = getTargetFragment();
        // A PhoneNumbersFragment check is separate from the setup-fragment chain. Setup targets
        // also get showPromo back.
        if(target instanceof PhoneNumbersFragment)
            ((PhoneNumbersFragment)target).onPhoneNumberVerified();
        if(target instanceof AccountSetupFragment)
            ((AccountSetupFragment)target).onPhoneVerified(viewModel.showPromo);
        else if(target instanceof ProfileSetupFragment)
            ((ProfileSetupFragment)target).onPhoneVerified(viewModel.showPromo);
    }

    /**
     * Changes several aspects of the view in order to display a form for the second step
     * in the phone number registration process, i.e., verifying that the user owns the phone
     * number of the first step.
     */
    private void showVerifyForm() {
        // set the title
        getActivity().setTitle(getString(R.string.verify_phone_title));

        // text of textView
        String description = getString(R.string.verify_phone_description, phoneNumber);
        // hyperlink
        CharSequence text = getString(R.string.resend_code);

        // combine in a CharSequence
        SpannableStringBuilder cs = new SpannableStringBuilder();
        // The spans cover only the resend text, which is appended after the description and a
        // space, so only the tail is colored and bold.
        SpannableString hyperLink  = new SpannableString(text);

        // set the color of the hyperlink
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(
                getContext(),
                R.color.link_color));
        hyperLink.setSpan(fcs, 0, text.length(), 0);
        // make hyperlink bold
        hyperLink.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);

        // concatenate all
        cs.append(description);
        cs.append(" ");
        cs.append(hyperLink);

        // set the text on binding
        binding.descriptionText.setText(cs);
        // The whole description view is clickable, not just the link text. A tap resends the code
        // to the stored phoneNumber.
        binding.descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode(phoneNumber);
            }
        });

        // hide the country code selector
        binding.countryCodePicker.setVisibility(View.GONE);

        // setup the edit component for sms code
        binding.inputField.setText("");
        // The SMS code is entered as plain text, replacing the phone input type.
        binding.inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        binding.inputField.setHint(R.string.sms_code_hint);
        // The formatting watchers (this screen's and the picker's) are removed so the SMS code is
        // not reformatted as a phone number.
        binding.inputField.removeTextChangedListener(phoneWatcher);
        binding.countryCodePicker.setNumberAutoFormattingEnabled(false);

        // set the button text
        binding.submitText.setText(R.string.verify);

        // set click listener
        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = viewModel.getInput();
                verifySmsCode(value);
            }
        });

        // setup listener
        binding.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String value = viewModel.getInput();
                    verifySmsCode(value);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_verify_phone, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        // Only action_submit is handled. Any other item returns false.
        switch(item.getItemId()) {
            case R.id.action_submit:
                // Does what the submit button does now: request the code, or check it once the
                // code form is shown.
                binding.submitButton.performClick();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_phone, container, false);

        viewModel = ViewModelProviders.of(this).get(PhoneNumberViewModel.class);
        binding = FragmentVerifyPhoneBinding.bind(view);
        binding.setViewModel(viewModel);

        // Requires the arguments set by newInstance, since getArguments() is not null-checked.
        viewModel.verify = getArguments().getBoolean(EXTRA_VERIFY);
        viewModel.showPromo = getArguments().getBoolean(EXTRA_SHOW_PROMO);
        if(viewModel.verify) {
            getActivity().setTitle(R.string.verify_phone_number);
            // The picker is tied to the input field only in verify mode, so its validity listener
            // drives phoneNumberValid only there.
            binding.countryCodePicker.registerCarrierNumberEditText(binding.inputField);
            binding.countryCodePicker.setPhoneNumberValidityChangeListener(isValidNumber -> setPhoneNumberValid(isValidNumber));
        } else
            getActivity().setTitle(R.string.add_phone_number);

        setHasOptionsMenu(true);

        // Formatting follows the device locale's country, the same region checkPhoneNumber passes
        // when checking the number.
        phoneWatcher = new PhoneNumberFormattingTextWatcher(
                Locale.getDefault().getCountry());
        binding.inputField.addTextChangedListener(phoneWatcher);


        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        binding.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }

                return false;
            }
        });

        binding.inputField.requestFocus();
        utils.Utils.showKeyboard(getActivity());

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Pops this fragment itself and returns true so the back press counts as handled.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }
}
