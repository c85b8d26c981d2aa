/*
 * Connects the fragment_machine views to a MachineViewModel in both directions. bind looks up each
 * view once; setViewModel then routes every click and check change to the view model, registers
 * render as its change callback and draws the first state. render copies status, price, credit,
 * top-off text, pay button state and the two alert switches from the view model, and the rendering
 * flag keeps the switches' own listeners from echoing those writes back. render does not touch the
 * lists, the seek bar or the rewards check box.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import viewmodels.MachineViewModel;

/**
 * Binding for fragment_machine, as the data binding generator would write it: the texts, the
 * pay button and the alert switches follow the view model; every control calls it.
 */
public class FragmentMachineBinding {

    public final View root;
    public final View statusIndicator;
    public final TextView statusText;
    public final TextView priceText;
    public final TextView creditText;
    public final RecyclerView cyclesList;
    public final RecyclerView modifiersList;
    public final RecyclerView temperaturesList;
    public final RecyclerView advancedList;
    public final View optionsTopDivider;
    public final View optionsBottomDivider;
    public final View topOffLayout;
    public final TextView topOffLabel;
    public final View topOffButtons;
    public final Button topOffMinus;
    public final Button topOffPlus;
    public final SeekBar topOffSeekBar;
    public final TextView topOffText;
    public final CheckBox useRewardsCheckBox;
    public final Button payButton;
    public final Button startButton;
    public final Button dryerPaymentButton;
    public final Button paymentSelectionButton;
    public final CompoundButton smsSwitch;
    public final CompoundButton emailSwitch;
    public final Button closeButton;
    /**
     * Null until setViewModel; render reads it, so setViewModel must run before any redraw.
     */
    private MachineViewModel viewModel;
    /**
     * True only while render writes the views; setChecked on a switch fires its change listener,
     * and this flag keeps that from reaching the view model as a user change.
     */
    private boolean rendering;

    private FragmentMachineBinding(View root) {
        this.root = root;
        // findViewById returns null for an id the layout lacks, so any of these fields can be
        // null.
        statusIndicator = root.findViewById(R.id.status_indicator);
        statusText = root.findViewById(R.id.status_text);
        priceText = root.findViewById(R.id.price_text);
        creditText = root.findViewById(R.id.credit_text);
        cyclesList = root.findViewById(R.id.cycles_list);
        modifiersList = root.findViewById(R.id.modifiers_list);
        temperaturesList = root.findViewById(R.id.temperatures_list);
        advancedList = root.findViewById(R.id.advanced_list);
        optionsTopDivider = root.findViewById(R.id.options_top_divider);
        optionsBottomDivider = root.findViewById(R.id.options_bottom_divider);
        topOffLayout = root.findViewById(R.id.top_off_layout);
        topOffLabel = root.findViewById(R.id.top_off_label);
        topOffButtons = root.findViewById(R.id.top_off_buttons);
        topOffMinus = root.findViewById(R.id.top_off_minus);
        topOffPlus = root.findViewById(R.id.top_off_plus);
        topOffSeekBar = root.findViewById(R.id.top_off_seek_bar);
        topOffText = root.findViewById(R.id.top_off_text);
        useRewardsCheckBox = root.findViewById(R.id.use_rewards_check_box);
        payButton = root.findViewById(R.id.pay_button);
        startButton = root.findViewById(R.id.start_button);
        dryerPaymentButton = root.findViewById(R.id.dryer_payment_button);
        paymentSelectionButton = root.findViewById(R.id.payment_selection_button);
        smsSwitch = root.findViewById(R.id.sms_switch);
        emailSwitch = root.findViewById(R.id.email_switch);
        closeButton = root.findViewById(R.id.close_button);
    }

    public static FragmentMachineBinding bind(View view) {
        return new FragmentMachineBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public MachineViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(MachineViewModel viewModel) {
        this.viewModel = viewModel;
        // Each setter replaces the earlier listener, so calling setViewModel again rebinds the
        // controls to the new view model.
        payButton.setOnClickListener(v -> viewModel.onPayClicked());
        startButton.setOnClickListener(v -> viewModel.onStartClicked());
        dryerPaymentButton.setOnClickListener(v -> viewModel.onDryerPaymentClicked());
        paymentSelectionButton.setOnClickListener(v -> viewModel.onPaymentSelectionClicked());
        topOffMinus.setOnClickListener(v -> viewModel.onTopOffMinusClicked());
        topOffPlus.setOnClickListener(v -> viewModel.onTopOffPlusClicked());
        closeButton.setOnClickListener(v -> viewModel.onCloseClicked());
        // Needs no rendering guard, because render never sets the check box.
        useRewardsCheckBox.setOnCheckedChangeListener((v, checked) -> viewModel.onRewardsChanged(checked));
        smsSwitch.setOnCheckedChangeListener((v, checked) -> {
            if (!rendering) viewModel.onSmsChanged(checked);
        });
        emailSwitch.setOnCheckedChangeListener((v, checked) -> {
            if (!rendering) viewModel.onEmailChanged(checked);
        });
        // The callback is a Kotlin function type returning Unit, hence the explicit Unit.INSTANCE;
        // each call redraws all views render covers.
        viewModel.setOnChangeListener(() -> {
            render();
            return kotlin.Unit.INSTANCE;
        });
        // Draws the current state at once rather than waiting for the first change.
        render();
    }

    private void render() {
        rendering = true;
        String status = viewModel.getStatusText();
        // Timed out wins over complete: with both flags true the timed-out string shows, and the
        // view model's own status text shows only when neither is set.
        if (viewModel.getStatusTimedOut()) {
            status = root.getContext().getString(R.string.status_timed_out);
        } else if (viewModel.getStatusComplete()) {
            status = root.getContext().getString(R.string.status_started);
        }
        statusText.setText(status);
        priceText.setText(viewModel.getPriceText());
        creditText.setText(viewModel.getCreditText());
        // The credit text turns to the error colour when getCreditAvailable is false.
        creditText.setTextColor(ContextCompat.getColor(root.getContext(), viewModel.getCreditAvailable() ? R.color.text_primary : R.color.error));
        topOffText.setText(viewModel.getTopOffText());
        payButton.setEnabled(viewModel.isPayable());
        smsSwitch.setChecked(viewModel.getTextAlertEnabled());
        emailSwitch.setChecked(viewModel.getEmailAlertEnabled());
        rendering = false;
    }
}
