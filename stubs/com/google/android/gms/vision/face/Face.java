// Stands in for com.google.android.gms.vision.face.Face (Mobile Vision, served by no registry): a face
// found in a picture; the stand-in FaceDetector finds none.
package com.google.android.gms.vision.face;

public class Face {
}
