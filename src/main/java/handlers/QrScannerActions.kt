package handlers

/**
 * What the QR scanner screen's buttons ask for.
 */
interface QrScannerActions {
    fun requestCameraPermission()
    fun showManualEntry()
}
