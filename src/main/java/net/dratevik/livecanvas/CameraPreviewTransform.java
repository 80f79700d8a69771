package net.dratevik.livecanvas;

/**
 * Works out the scale factors and counter-rotation that make a camera preview fill a view without
 * distortion, taking account of sensor orientation, facing and display rotation.
 */
final class CameraPreviewTransform {
    final float scaleX;
    final float scaleY;
    final float displayRotation;

    private CameraPreviewTransform(float scaleX, float scaleY, float displayRotation) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.displayRotation = displayRotation;
    }

    static CameraPreviewTransform calculate(int previewWidth, int previewHeight,
                                            int viewWidth, int viewHeight,
                                            int sensorOrientation, boolean front,
                                            int displayDegrees) {
        // A front camera subtracts the display angle and a back camera adds it. A back sensor at
        // 90 with display 0 gives 90, so the axes are swapped.
        int clockwise = sensorOrientation - (front ? 1 : -1) * displayDegrees;
        boolean swapped = Math.floorMod(clockwise, 360) % 180 != 0;
        // With a zero sensor orientation the view axes are paired the other way round.
        boolean crossed = sensorOrientation == 0 ? !swapped : swapped;
        float widthRatio = previewWidth / (float) (crossed ? viewHeight : viewWidth);
        float heightRatio = previewHeight / (float) (crossed ? viewWidth : viewHeight);
        // The larger ratio decides the scale, so the preview covers the view. For a 1920x1080
        // preview, a 1080x2400 view and a back sensor at 90 with display 0, the ratios are 0.8 and
        // 1, giving scaleX 1.25 and scaleY 1.
        float cover = Math.max(widthRatio, heightRatio);
        float scaleX = swapped ? cover / widthRatio : previewHeight / (float) previewWidth / heightRatio * cover;
        float scaleY = swapped ? cover / heightRatio : previewWidth / (float) previewHeight / widthRatio * cover;
        return new CameraPreviewTransform(scaleX, scaleY, -displayDegrees);
    }
}
