// Stand-in for the barcode scanner library (a camera device, not rebuilt): a plain dark view in
// place of the camera preview. BarcodeView.present(text) hands a decoded text to the pending scan,
// as the camera does when it reads a code.
package scanner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import camera.CameraConfig
import com.google.zxing.ResultPoint

/** The scanner as laid out: the camera view, paused until resumed. */
class BarcodeScannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val barcodeView = BarcodeView(context)

    init {
        addView(barcodeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun getBarcodeView(): BarcodeView = barcodeView

    fun pauseScanning() {
        barcodeView.paused = true
    }

    fun resumeScanning() {
        barcodeView.paused = false
    }
}

/** The camera view that decodes. */
class BarcodeView(context: Context) : View(context) {
    internal var paused = true
    private var callback: ScanCallback? = null
    var cameraSettings: CameraConfig = CameraConfig()

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    /** Sets the callback that gets the decoded codes. */
    fun decodeSingleScan(callback: ScanCallback) {
        this.callback = callback
    }

    /**
     * The camera decodes [text]: the pending scan gets it, unless scanning is paused. Answers
     * whether it was delivered.
     */
    fun present(text: String): Boolean {
        val pending = callback
        if (pending == null || paused) return false
        pending.onResult(ScanResult(text))
        return true
    }
}

interface ScanCallback {
    fun onResultPoints(resultPoints: @JvmSuppressWildcards List<ResultPoint>)
    fun onResult(result: ScanResult)
}

class ScanResult(val text: String)
