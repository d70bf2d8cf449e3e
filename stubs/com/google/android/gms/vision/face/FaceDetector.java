// Stands in for com.google.android.gms.vision.face.FaceDetector (Mobile Vision face detection, which
// needs a detection module from Google Play services that this machine lacks). As the real detector
// does while that module is missing, it reports itself not operational and finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }

    public boolean isOperational() {
        return false;
    }

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<>();
    }
}
