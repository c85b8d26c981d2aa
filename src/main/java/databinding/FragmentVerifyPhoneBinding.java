/*
 * Keeps the phone input field and the PhoneNumberViewModel input in step: setViewModel copies the
 * model's input into the field, then every edit writes the whole text back. The country picker,
 * description and submit views are only exposed as fields.
 */
package databinding;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;

import app.R;
import viewmodels.PhoneNumberViewModel;

/**
 * Binding for fragment_verify_phone, as the data binding generator would write it: the input
 * field follows the view model both ways.
 */
public class FragmentVerifyPhoneBinding {

    public final View root;
    public final CountryCodePicker countryCodePicker;
    public final EditText inputField;
    public final TextView descriptionText;
    public final View submitButton;
    public final TextView submitText;
    private PhoneNumberViewModel viewModel;

    private FragmentVerifyPhoneBinding(View root) {
        this.root = root;
        countryCodePicker = root.findViewById(R.id.country_code_picker);
        inputField = root.findViewById(R.id.input_field);
        descriptionText = root.findViewById(R.id.description_text);
        submitButton = root.findViewById(R.id.submit_button);
        submitText = root.findViewById(R.id.submit_text);
    }

    public static FragmentVerifyPhoneBinding bind(View view) {
        return new FragmentVerifyPhoneBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public PhoneNumberViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(PhoneNumberViewModel viewModel) {
        this.viewModel = viewModel;
        // Runs before the watcher is added, so this initial text is not echoed back through
        // setInput.
        inputField.setText(viewModel.getInput());
        // Watchers add up rather than replace, so a second setViewModel call leaves the first
        // watcher still sending edits to the old view model.
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after each change, typed or set in code, with the full text.
                viewModel.setInput(s.toString());
            }
        });
    }
}
