// Stand-in for libcaffe_jni, which can't be had here: the native side of CaffeMobile, with only the
// methods that ImageActivity calls (predictImage has no caller). The network runs in libcaffe.
#include <jni.h>
#include <algorithm>
#include <cstdio>
#include <cstdlib>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

bool caffe_load(const char *model, const char *weights);
float caffe_predict(const cv::Mat &bgr);

static bool logging = true;
// The picture of the current search, scaled to the size of ImageActivity's bmpCrop.
static cv::Mat image;

// Kovac's RGB rule for skin in daylight.
static bool isSkin(const cv::Vec3b &p) {
    int b = p[0], g = p[1], r = p[2];
    return r > 95 && g > 40 && b > 20 && std::max(r, std::max(g, b)) - std::min(r, std::min(g, b)) > 15
            && std::abs(r - g) > 15 && r > g && r > b;
}

extern "C" {

// 0 when the model loaded, -1 when not.
JNIEXPORT jint JNICALL Java_com_valravel_nippler_CaffeMobile_loadModel(JNIEnv *env, jobject,
        jstring modelPath, jstring modelWeights) {
    const char *model = env->GetStringUTFChars(modelPath, NULL);
    const char *weights = env->GetStringUTFChars(modelWeights, NULL);
    bool loaded = caffe_load(model, weights);
    if (logging) fprintf(stderr, "caffe: %s %s\n", loaded ? "loaded" : "can't load", model);
    env->ReleaseStringUTFChars(modelPath, model);
    env->ReleaseStringUTFChars(modelWeights, weights);
    return loaded ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_valravel_nippler_CaffeMobile_enableLog(JNIEnv *, jobject,
        jboolean enabled) {
    logging = enabled;
}

// Reads the picture and scales it to scale_w x scale_h; false when the file is no picture.
JNIEXPORT jboolean JNICALL Java_com_valravel_nippler_CaffeMobile_loadImage(JNIEnv *env, jobject,
        jstring imagePath, jint scale_w, jint scale_h) {
    const char *path = env->GetStringUTFChars(imagePath, NULL);
    cv::Mat read = cv::imread(path, cv::IMREAD_COLOR | cv::IMREAD_IGNORE_ORIENTATION);
    if (logging) fprintf(stderr, "caffe: %s %s\n", read.empty() ? "can't read" : "read", path);
    env->ReleaseStringUTFChars(imagePath, path);
    if (read.empty()) return JNI_FALSE;
    cv::resize(read, image, cv::Size(scale_w, scale_h), 0, 0, cv::INTER_AREA);
    return JNI_TRUE;
}

// The probability of class 1 for the crop_size square at (crop_x, crop_y). With skin_percent >= 0,
// a window with a smaller share of skin-coloured pixels gets 0 without going through the network.
JNIEXPORT jfloat JNICALL Java_com_valravel_nippler_CaffeMobile_predictWindow(JNIEnv *, jobject,
        jint crop_x, jint crop_y, jint crop_size, jfloat skin_percent) {
    cv::Mat window = image(cv::Rect(crop_x, crop_y, crop_size, crop_size));
    if (skin_percent >= 0) {
        int skin = 0;
        for (int r = 0; r < window.rows; r++)
            for (int c = 0; c < window.cols; c++)
                skin += isSkin(window.at<cv::Vec3b>(r, c));
        if (skin < skin_percent * crop_size * crop_size) return 0;
    }
    return caffe_predict(window);
}

}
