/*
 * A view animation. At each frame it interpolates an angle between the two degrees, moves the view
 * along Z with a Camera and rotates it about Y. It then shifts the resulting matrix so the turn
 * happens about the given center rather than the view's top-left corner. The Camera is made in
 * initialize, which runs before any frame.
 */
package com.zenvano.ads;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the view about the Y axis through (centerX, centerY) from one angle to another, moving it
 * depthZ away and back (reverse: out to depthZ) as it turns.
 */
public class Rotate3dAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
            float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float t, Transformation trans) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * t;
        Matrix matrix = trans.getMatrix();
        camera.save();
        // Not reversed, z runs from depthZ at t=0 to 0 at t=1; reversed, it runs from 0 out to
        // depthZ, e.g. depthZ 300 at t 0.25 gives 225 or 75.
        camera.translate(0.0f, 0.0f, depthZ * (reverse ? t : 1.0f - t));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // pre moves the center to the origin before the camera's transform, and post moves it back
        // after.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
