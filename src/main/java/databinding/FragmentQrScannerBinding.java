/*
 * Wires the scanner screen to a QrScannerViewModel: bind finds the views, and setViewModel shows
 * the current instructions, subscribes to later ones and sends button clicks to the view model.
 * The scanner view and permission layout are only exposed as fields.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.R;
import scanner.BarcodeScannerView;
import viewmodels.QrScannerViewModel;

/**
 * Binding for fragment_qr_scanner, as the data binding generator would write it: the instructions
 * follow the view model, the permission and manual-entry buttons call it.
 */
public class FragmentQrScannerBinding {

    public final View root;
    public final BarcodeScannerView barcodeScanner;
    public final View permissionLayout;
    public final Button permissionButton;
    public final Button manualEntryButton;
    public final TextView instructions;
    private QrScannerViewModel viewModel;

    private FragmentQrScannerBinding(View root) {
        this.root = root;
        barcodeScanner = root.findViewById(R.id.barcode_scanner);
        permissionLayout = root.findViewById(R.id.permission_layout);
        permissionButton = root.findViewById(R.id.permission_button);
        manualEntryButton = root.findViewById(R.id.manual_entry_button);
        instructions = root.findViewById(R.id.instructions);
    }

    public static FragmentQrScannerBinding bind(View view) {
        return new FragmentQrScannerBinding(view);
    }

    public View getRoot() {
        return root;
    }

    public QrScannerViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(QrScannerViewModel viewModel) {
        this.viewModel = viewModel;
        // Sets the text before subscribing, so the screen is right even if no change ever arrives.
        instructions.setText(viewModel.getInstructions());
        // A Kotlin function type, so the Java lambda returns Unit.INSTANCE; each new text replaces
        // the shown one.
        viewModel.setOnInstructionsChanged(text -> {
            instructions.setText(text);
            return kotlin.Unit.INSTANCE;
        });
        permissionButton.setOnClickListener(v -> viewModel.onRequestPermissionClicked());
        manualEntryButton.setOnClickListener(v -> viewModel.onManualEntryClicked());
    }
}
