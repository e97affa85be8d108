package de.norvodor.teamchat.beta;

final class ZoomMath {
    static final float MIN_ZOOM = 1f;
    static final float MAX_ZOOM = 8f;
    static final float DOUBLE_TAP_ZOOM = 3f;

    private ZoomMath() {}

    static float clampZoom(float requested) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, requested));
    }

    // Centers content smaller than the visible area, otherwise keeps it covering the area
    static float clampOffset(float offset, float content, float visible) {
        if (content <= visible) return (visible - content) / 2f;
        // Offset stays in visible - content .. 0. For example, content 1500 and visible 1000 keep
        // it within -500..0.
        return Math.max(visible - content, Math.min(0f, offset));
    }

    // Smallest power-of-two divisor that keeps both sides and the pixel count within limits
    static int sampleSize(int width, int height, int maxDimension, long maxPixels) {
        int sample = 1;
        // Each side uses integer division. For example, 5000x3000 with a max side of 2048 gives 4
        // (1250x750) if the pixel limit also holds.
        while (width / sample > maxDimension
                || height / sample > maxDimension
                || (long) (width / sample) * (height / sample) > maxPixels) {
            sample *= 2;
        }
        return sample;
    }

    // Shifts the offset so the point under the focus stays fixed when the scale changes
    static float zoomAround(float offset, float focus, float oldScale, float newScale) {
        // oldScale must be nonzero. For example, focus 100, offset 0 and scale 1 to 2 give -100,
        // which keeps image point 100 under the focus.
        return focus - (focus - offset) * (newScale / oldScale);
    }
}
