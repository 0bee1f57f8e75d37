/*
 * Holds one window (top-left corner, size and probability score) and gives it an inclusive area.
 * It can be written to and read from a Parcel, so a list of them fits in a Bundle. The fields are
 * public and mutable. writeToParcel and CREATOR depend on one shared field order: prob, x, y,
 * width, height.
 */
package com.valravel.nippler;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One searched window and the probability the CNN gave it. Parcelable, so ImageActivity can keep
 * the list across recreation.
 */
public class ProbRectangle implements Parcelable {

    public float prob;
    public int x, y, width, height;

    public ProbRectangle(float prob, int x, int y, int width, int height) {
        this.prob = prob;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Counts the edges inclusively, as overLapRatio does, so a rect overlaps itself by exactly 1.
     */
    public int area() {
        // Example: a 48 x 48 window gives 49 * 49 = 2401.
        return (width + 1) * (height + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel. Changing one without the
        // other swaps fields silently.
        dest.writeFloat(prob);
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<ProbRectangle> CREATOR =
            new Parcelable.Creator<ProbRectangle>() {
        @Override
        public ProbRectangle createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four readInt calls fill x, y, width
            // and height in the order they were written.
            return new ProbRectangle(in.readFloat(), in.readInt(), in.readInt(), in.readInt(),
                    in.readInt());
        }

        @Override
        public ProbRectangle[] newArray(int size) {
            return new ProbRectangle[size];
        }
    };
}
