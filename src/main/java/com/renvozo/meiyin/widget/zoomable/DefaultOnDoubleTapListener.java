/*
 * Turns gestures on a zoomable photo into actions on a PhotoViewOperation. A double tap moves the
 * zoom up from below medium to medium, then to maximum, then back to minimum, animated around the
 * tap point. A confirmed single tap inside the displayed image is reported as fractions of the
 * image's rectangle. A tap outside it notifies the outside listener and then reports view
 * coordinates to the view-tap listener. Both handlers return false when no operation is set.
 */
package com.renvozo.meiyin.widget.zoomable;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DefaultOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewOperation mPhotoViewOperation;

    public DefaultOnDoubleTapListener(PhotoViewOperation photoViewOperation) {
        setPhotoViewOperation(photoViewOperation);
    }

    public void setPhotoViewOperation(PhotoViewOperation photoViewOperation) {
        mPhotoViewOperation = photoViewOperation;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (mPhotoViewOperation == null) {
            return false;
        }
        try {
            float scale = mPhotoViewOperation.getScale();
            float x = ev.getX();
            float y = ev.getY();

            // For example, with minimum 1, medium 1.75 and maximum 3, a scale of 1 goes to 1.75,
            // 1.75 goes to 3, and 3 goes back to 1.
            if (scale < mPhotoViewOperation.getMediumScale()) {
                mPhotoViewOperation.setScale(mPhotoViewOperation.getMediumScale(), x, y, true);
            } else if (scale >= mPhotoViewOperation.getMediumScale() && scale < mPhotoViewOperation.getMaximumScale()) {
                mPhotoViewOperation.setScale(mPhotoViewOperation.getMaximumScale(), x, y, true);
            } else {
                mPhotoViewOperation.setScale(mPhotoViewOperation.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        // Returns true even when the scaling step threw the caught exception, so the double tap is
        // still consumed.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Wait for the confirmed onDoubleTap() instead
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mPhotoViewOperation == null) {
            return false;
        }
        ImageView imageView = mPhotoViewOperation.getImageView();
        if (mPhotoViewOperation.getOnPhotoTapListener() != null) {
            final RectF displayRect = mPhotoViewOperation.getDisplayRect();
            if (null != displayRect) {
                // The tap position is compared with the image's rectangle on screen, so a zoomed
                // or panned image still maps correctly.
                final float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {
                    // For example, with a rectangle whose left is 100 and width 400, a tap at x
                    // 300 gives 0.5.
                    float xResult = (x - displayRect.left) / displayRect.width();
                    float yResult = (y - displayRect.top) / displayRect.height();
                    mPhotoViewOperation.getOnPhotoTapListener().onPhotoTap(imageView, xResult, yResult);
                    return true;
                } else {
                    // An outside tap does not return, so the view-tap listener below is also told
                    // about it.
                    mPhotoViewOperation.getOnPhotoTapListener().onOutsidePhotoTap();
                }
            }
        }

        if (mPhotoViewOperation.getOnViewTapListener() != null) {
            mPhotoViewOperation.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }

        // A single tap is reported as consumed only when it landed on the photo.
        return false;
    }
}
