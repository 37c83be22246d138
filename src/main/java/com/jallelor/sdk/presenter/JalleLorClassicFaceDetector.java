/*
 * Finds at most one face in a frame with the platform face detector, judges it against the size
 * bounds and a yaw limit, and publishes one detection state per call. Eye distance is the only
 * size measure. It is scaled by FACE_TO_EYE_MULTIPLIER to record the normalized face size and to
 * build the square face box that is returned. The detector is built on the first call and then
 * reused.
 */
package com.jallelor.sdk.presenter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.FaceDetector;

import com.jallelor.sdk.model.Parameters;

/**
 * This class encapsulates android.media.FaceDetector's functionality.
 * It will detect a face in an RGB_565 bitmap and perform the corresponding
 * face detection state
 */
class JalleLorClassicFaceDetector extends JalleLorFaceDetector {
    private FaceDetector faceDetector;

    @Override
    RectF detectFace(Bitmap rawFaceBitmap) {
        if (faceDetector == null)
            faceDetector = new FaceDetector(rawFaceBitmap.getWidth(),
                    rawFaceBitmap.getHeight(), 1);

        // A one-slot array limits the search to a single face; if nothing is found, the slot stays
        // null.
        final FaceDetector.Face[] faces = new FaceDetector.Face[1];
        // findFaces needs an RGB_565 bitmap, so a converted copy is passed and the caller's bitmap
        // keeps its own config.
        faceDetector.findFaces(rawFaceBitmap.copy(Bitmap.Config.RGB_565, false), faces);

        if (faces[0] == null) {
            performAction(FaceDetectionStates.NO_FACE);
            return null;
        }

        // Stored as a fraction of frame width. Eyes 60 px apart in a 480 px frame give 60 / 480 *
        // 2.4 = 0.3.
        setCachedNormalizedFaceSize((faces[0].eyesDistance() / rawFaceBitmap.getWidth() * FACE_TO_EYE_MULTIPLIER));
        // Both bounds are read as one pair, under the lock that setFaceSizeBounds takes.
        final double minFaceSize, maxFaceSize;
        synchronized (this) {
            minFaceSize = this.minFaceSize;
            maxFaceSize = this.maxFaceSize;
        }
        // The bounds are turned into eye distances. With bounds 0.25 and 0.3125 on a 480 px frame,
        // TOO_CLOSE needs eyes more than 62.5 px apart and SMALL_FACE needs less than 50 px, so a
        // 60 px face goes on to the yaw check.
        if (faces[0].eyesDistance() > rawFaceBitmap.getWidth() * (maxFaceSize / FACE_TO_EYE_MULTIPLIER)) {
            performAction(FaceDetectionStates.TOO_CLOSE);
        } else {
            if (faces[0].eyesDistance() < rawFaceBitmap.getWidth() * minFaceSize / FACE_TO_EYE_MULTIPLIER) {
                performAction(FaceDetectionStates.SMALL_FACE);
            } else {
                if (faces[0].pose(FaceDetector.Face.EULER_Y) < -Parameters.MAX_FACE_ROTATION_DEGREES ||
                        faces[0].pose(FaceDetector.Face.EULER_Y) > Parameters.MAX_FACE_ROTATION_DEGREES) {
                    performAction(FaceDetectionStates.TOO_ROTATED);
                } else {
                    performAction(FaceDetectionStates.VALID_FACE);
                }
            }
        }

        // The box is a square of side eyes * 2.4 centred on the eye midpoint, for example 144 px
        // for a 60 px eye distance. It can reach past the frame edges.
        final float faceCoordinateEdgeSize = (float) (faces[0].eyesDistance() * FACE_TO_EYE_MULTIPLIER);
        PointF midPoint = new PointF();
        faces[0].getMidPoint(midPoint);
        return new RectF(midPoint.x - faceCoordinateEdgeSize / 2, midPoint.y - faceCoordinateEdgeSize / 2,
                midPoint.x + faceCoordinateEdgeSize / 2, midPoint.y + faceCoordinateEdgeSize / 2);
    }

    @Override
    void release() {
        // nothing to do here
    }
}
