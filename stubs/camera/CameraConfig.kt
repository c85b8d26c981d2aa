// Stand-in for the camera library (a device, not rebuilt): the camera settings the QR screen sets.
package camera

class CameraConfig {
    enum class FocusMode { AUTO, CONTINUOUS, INFINITY, MACRO }

    var focusMode: FocusMode = FocusMode.AUTO
}
