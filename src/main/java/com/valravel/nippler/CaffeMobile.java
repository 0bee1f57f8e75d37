/*
 * Java side of the native CNN library: ImageActivity loads the model once, then for each image
 * calls loadImage and predictWindow once per sliding window.
 */
package com.valravel.nippler;

public class CaffeMobile {

    public native int loadModel(String modelPath, String modelWeights);
    public native boolean loadImage(String imagePath, int scale_w, int scale_h);
    public native String predictImage(String imagePath, int top_k, int num_classes);
    public native float predictWindow(int crop_x, int crop_y, int crop_size, float skin_percent);
    public native void enableLog(boolean enabled);

}
