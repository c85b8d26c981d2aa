package app.machine.ui;

import viewmodels.QrScannerViewModel;

import timber.log.Timber;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import app.R;

import com.telrotro.app.models.Room;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.ResultPoint;

import io.sentry.Sentry;

import java.util.List;

import org.json.JSONObject;

import com.telrotro.app.api.Resource;

import databinding.FragmentQrScannerBinding;

import handlers.QrScannerActions;

import camera.CameraConfig;

/**
 * Scans QR codes and passes the decoded data to the hosting activity, which
 * must implement {@link OnQrCodeScannedListener}.
 */
public class QrScannerFragment extends Fragment implements QrScannerActions {

    /**
     * Callbacks the host activity must implement. onAttach enforces this by casting the context.
     */
    public interface OnQrCodeScannedListener {
        void onLocationScanned(String locationId);
        void onValueCenterScanned(String valueCenterId, String laundryRoomId);
        void onValueCenterIdEntered(String valueCenterId);
        void onMachineScanned(String roomId, String machineNode, Room room, String organizationId);
        void onMarketingMessage(String displayMessage);
        void onMachineNodeScanned(String roomId, String machineNode);
    }
    private FragmentQrScannerBinding binding;
    private Snackbar snackbar;
    private OnQrCodeScannedListener listener;
    /**
     * Taken from the arguments and passed through unchanged to onMachineScanned.
     */
    private Room room;
    private String organizationId;
    private QrScannerViewModel scannerViewModel;

    /**
     * Creates a new QRScannerFragment instance with the argument about which activity
     * is using this fragment.
     * @param titleId - The resource id of the title of the activity set in getActivity().
     * @param instructions - Instructions for the kind of QR code the fragment is scanning.
     * @return a new instance of QRScannerFragment.
     */
    public static QrScannerFragment newInstance(int titleId, String instructions, Room room, String organizationId) {
        QrScannerFragment fragment = new QrScannerFragment();
        Bundle args = new Bundle();
        args.putInt("TITLE", titleId);
        args.putString("INSTRUCTIONS", instructions);
        args.putSerializable("ROOM", room);
        args.putString("ORGANIZATION_ID", organizationId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redirects the action that corresponds to the scanned QR code.
     *
     * @param rawData - JSON string containing data of the QR code.
     */
    private void handleScannedCode(String rawData) {
        // Order matters. A marketing payload needs a displayMessage key and a location payload
        // needs locationNumber. Any other valid JSON object matches tryMachineQr because it uses
        // optString. Only non-JSON text reaches tryUrlQr. tryValueCenterId then returns true
        // unless the listener throws, so the error shows only in that case.
        boolean used = tryMarketingMessage(rawData);
        if (!used)
            used = tryLocationQr(rawData);

        if (!used)
            used = tryMachineQr(rawData);

        if (!used)
            used = tryUrlQr(rawData, false);

        if (!used)
            used = tryValueCenterId(rawData);

        if (!used)
            showError(R.string.error_invalid_qr);
    }

    /**
     * Handles QR codes on machines.
     *
     * @param rawData - JSON string containing data of the QR code.
     */
    private void handleMachineQr(String rawData) {
        // Marketing and URL codes are checked before JSON. The URL path uses the machine callback,
        // which carries room and organization.
        if (tryMarketingMessage(rawData))
            return;

        if (tryUrlQr(rawData, true))
            return;

        try {
            JSONObject json = new JSONObject(rawData);
            // optString yields an empty string for a missing key. Any JSON object is therefore
            // accepted, and only non-JSON text reaches the catch.
            listener.onMachineScanned(
                    json.optString("roomId"),
                    json.optString("machineNode"),
                    room,
                    organizationId);
        } catch (Exception e) {
            Timber.e(e, "Error scanning Machine QR");
            showError(R.string.error_machine_qr);
        }
    }

    /**
     * Handles value center QR codes.
     *
     * @param rawData - JSON string containing data of the QR code.
     */
    private void handleValueCenterQr(String rawData) {
        if (tryMarketingMessage(rawData))
            return;

        try {
            // The raw scanned text is passed as the value center ID with no room ID. Only a
            // NumberFormatException from the listener is caught here.
            listener.onValueCenterScanned(rawData, null);
        } catch (NumberFormatException e) {
            Timber.e(e, "Error scanning Value Center QR");
            showError(R.string.error_value_center_qr);
        }
    }

    /**
     * Assuming the QR code contains data {@code {"locationNumber": X}}, extract the
     * value of the locationNumber field.
     * @param rawData - JSON string containing data of the QR code.
     * @return true is {@code rawData} matches expected JSON format and has the
     *   required fields, false if not.
     */
    private boolean tryLocationQr(String rawData) {
        try {
            JSONObject json = new JSONObject(rawData);
            // getString throws when locationNumber is missing. The error is logged and false
            // returned so the next handler is tried.
            listener.onLocationScanned(json.getString("locationNumber"));
            return true;
        } catch (Exception e) {
            Timber.e(e, "Error scanning Location QR");
        }
        return false;
    }

    /**
     * Assuming the QR code contains data {@code {"roomId":X, "machineNode":Y} },
     * extract the room ID and machine node from it.
     *
     * @param rawData - JSON string containing data of the QR code.
     * @return true is {@code rawData} matches expected JSON format and has the
     *   required fields, false if not.
     */
    private boolean tryMachineQr(String rawData) {
        try {
            JSONObject json = new JSONObject(rawData);
            // Any valid JSON object is accepted, with missing keys passed as empty strings.
            listener.onMachineNodeScanned(
                    json.optString("roomId"),
                    json.optString("machineNode"));
            return true;
        } catch (Exception e) {
            Timber.e(e, "Error scanning Machine QR");
        }
        return false;
    }

    /**
     * Tries to extract {@code "displayMessage"} field from {@code data} which corresponds
     * to the QR for marketing purposes.
     * @param data - JSON string containing data of the QR code.
     * @return - {@code true} if text is valid JSON and field {@code displayMessage} is set,
     *   {@code false} if not.
     */
    private boolean tryMarketingMessage(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String displayMessage = json.getString("displayMessage");

            listener.onMarketingMessage(displayMessage);
            // onResult paused scanning. A marketing message does not leave the screen, so scanning
            // resumes here.
            binding.barcodeScanner.resumeScanning();
            return true;
        } catch (Exception e) {
            // Logged at info level because most scans are not marketing codes.
            Timber.i("Error scanning Marketing message");
        }
        return false;
    }

    /**
     * Tries to extract the URL component that corresponds to the QR code hash.
     * @param data - data received from scanning the QR code.
     * @param isMachine - whether the machine callback with room and organization is used.
     * @return {@code true} if possible to extract it, false if not.
     */
    private boolean tryUrlQr(String data, boolean isMachine) {
        String qrHash = null;
        // For example, a path ending in /m/qr_abc gives the segments [m, qr_abc], and qr_abc
        // becomes the hash. A last segment without the qr_ prefix returns false.
        Uri uri = Uri.parse(data);
        List<String> path = uri.getPathSegments();
        if (path != null && path.size() > 0) {
            String lastOne = path.get(path.size() - 1);
            if (null != lastOne && lastOne.startsWith("qr_"))
                qrHash = lastOne;
        }

        if (qrHash == null)
            return false;

        // Returns true at once. The lookup finishes later in onScanResult, which picks the
        // callback from isMachine.
        scannerViewModel.findMachinesByQrCode(qrHash).observe(this, resourceResult -> onScanResult(isMachine, resourceResult));
        return true;
    }

    /**
     * Tries to get the ValueCenter ID from the QR code.
     * @param data - JSON string containing data of the QR code.
     * @return {@code true} if possible to extract the ValueCenter ID, false if not.
     */
    private boolean tryValueCenterId(String data) {
        try {
            listener.onValueCenterIdEntered(data);
            return true;
        } catch (Exception e) {
            Timber.e(e, "Error scanning Value Center ID");
        }
        return false;
    }

    /**
     * Shows an indefinite snackbar with the given message and a retry action.
     *
     * @param message - string resource id of the message.
     */
    private void showError(int message) {
        View rootView = getView();
        // Without a view, after the view is destroyed, nothing is shown.
        if (rootView == null)
            return;

        // Any earlier snackbar is dismissed so only one is shown at a time.
        dismissSnackbar();
        // It stays until retry or dismissSnackbar. Scanning stays paused until the retry action
        // resumes it.
        snackbar = Snackbar.make(
                rootView,
                message,
                Snackbar.LENGTH_INDEFINITE).
                setAction(R.string.retry, v -> onSnackbarRetry(v));

        snackbar.show();
    }

    /**
     * Removes snackbar from the screen, if necessary. Use when leaving the screen.
     */
    private void dismissSnackbar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    /**
     * Resumes the scanning process.
     *
     * @param view - ignored.
     */
    private void onSnackbarRetry(View view) {
        binding.barcodeScanner.resumeScanning();
    }


    /**
     * Callback of the scanner view model. Checks {@code resourceResult}, and calls the
     * appropriate methods depending on the state.
     *
     * @param resourceResult - current state.
     */
    private void onScanResult(boolean lookForMachine, Resource resourceResult) {
        if (resourceResult != null) {
            switch (resourceResult.status) {
                case SUCCESS:
                    // SUCCESS with null data does nothing and leaves scanning paused. Only the
                    // first machine in the list is used, and an empty list ends in the catch and
                    // shows the error.
                    if(resourceResult.data != null) {
                        try {
                            com.telrotro.app.models.ScannedMachine machine =
                                    (com.telrotro.app.models.ScannedMachine) ((List) resourceResult.data).get(0);
                            String roomId = machine.getRoomId();
                            String machineNode = machine.getMachineNode();
                            if (lookForMachine)
                                listener.onMachineScanned(
                                        roomId,
                                        machineNode,
                                        room,
                                        organizationId);
                            else
                                listener.onMachineNodeScanned(
                                        roomId,
                                        machineNode);
                        } catch (Exception e) {
                            Timber.e(e, "Error 2 scanning Machine QR");
                            showError(R.string.error_machine_qr);
                        }
                    }
                    break;

                // LOADING is ignored, and no progress is shown.
                case ERROR:
                    // If it's ERROR show the machine QR error.
                    showError(R.string.error_machine_qr);
                    break;
            }
        }
    }

    /**
     * Requests the permission to use the camera.
     */
    @Override
    public void requestCameraPermission() {
        // Request code 1 must match the check in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    /**
     * Displays a dialog to enter the value center ID manually.
     */
    @Override
    public void showManualEntry() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.enter_value_center_id));

        final EditText input = new EditText(getActivity());
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String valueCenterId = input.getText().toString();
                // Send the positive button event back to the host activity
                try {
                    listener.onValueCenterScanned(valueCenterId, room.getId());
                } catch (NumberFormatException e) {
                    Timber.e(e, "Error entering Value Center ID");
                    showError(R.string.error_value_center_qr);
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Checks that the Fragment is hosted by an activity which implements
     * the designated OnQrCodeScannedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // An unsuitable host fails at attach time. It is reported to Sentry, then rethrown
            // with a clearer message.
            listener = (OnQrCodeScannedListener)context;
        } catch (ClassCastException e) {
            Sentry.captureException(e);
            throw new ClassCastException(context.toString()
                    + " must implement OnQRCodeScannedListener");
        }
    }

    /**
     * Inflates the fragment UI with the data-bind objects and attaches the scanner
     * to the camera.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_scanner, container, false);
        scannerViewModel = ViewModelProviders.of(this).get(QrScannerViewModel.class);
        scannerViewModel.setHandler(this);
        this.binding = FragmentQrScannerBinding.bind(view);
        this.binding.setViewModel(scannerViewModel);

        Bundle args = getArguments();
        if (args != null) {
            final int title = args.getInt("TITLE");
            final Activity activity = getActivity();
            if (activity != null)
                activity.setTitle(getString(title));

            scannerViewModel.setInstructions(args.getString("INSTRUCTIONS"));

            room = (Room)args.getSerializable("ROOM");
            organizationId = args.getString("ORGANIZATION_ID");
            // The manual entry button is shown only for the value center title.
            if (title == R.string.title_scan_value_center)
                binding.manualEntryButton.setVisibility(View.VISIBLE);

            CameraConfig settings = new CameraConfig();
            settings.setFocusMode(CameraConfig.FocusMode.MACRO);
            binding.barcodeScanner.getBarcodeView().setCameraSettings(settings);
            // The title resource ID picks which handler processes the result. Any other title only
            // logs a warning.
            binding.barcodeScanner.getBarcodeView().decodeSingleScan(new scanner.ScanCallback() {
                @Override
                public void onResultPoints(List<ResultPoint> resultPoints) {
                }

                @Override
                public void onResult(scanner.ScanResult result) {
                    String contents = result.getText();
                    // Scanning is paused before handling so no further codes arrive meanwhile. The
                    // handlers, or the retry action, resume it.
                    binding.barcodeScanner.pauseScanning();
                    if (!TextUtils.isEmpty(contents))
                    {
                        if (title == R.string.title_scan_qr)
                        {
                            handleScannedCode(contents);
                        }
                        else if (title == R.string.title_scan_machine)
                        {
                            handleMachineQr(contents);
                        }
                        else if (title == R.string.title_scan_value_center)
                        {
                            handleValueCenterQr(contents);
                        }
                        else
                        {
                            Timber.w("Why kind of QR are you trying to read");
                        }
                    } else {
                        // An empty result resumes scanning at once without an error.
                        binding.barcodeScanner.resumeScanning();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onPause() {
        // Pauses the camera and clears the snackbar whenever the screen is left.
        binding.barcodeScanner.pauseScanning();
        dismissSnackbar();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied request leaves the permission layout visible and the scanner hidden.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                binding.permissionLayout.setVisibility(View.GONE);
                binding.barcodeScanner.setVisibility(View.VISIBLE);
                binding.barcodeScanner.resumeScanning();
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        if (activity != null) {
            // Checked on every resume because the permission may have changed while the app was
            // away.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                binding.permissionLayout.setVisibility(View.VISIBLE);
                binding.barcodeScanner.setVisibility(View.GONE);
            }
            else {
                binding.permissionLayout.setVisibility(View.GONE);
                binding.barcodeScanner.setVisibility(View.VISIBLE);
                binding.barcodeScanner.resumeScanning();
            }
        }
    }
}
