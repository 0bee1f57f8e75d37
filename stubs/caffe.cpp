// Stand-in for libcaffe, which can't be had here: OpenCV's dnn module reads the Caffe model (the
// deploy prototxt and its caffemodel) and runs it. libcaffe_jni calls the two functions below.
#include <opencv2/dnn.hpp>

static cv::dnn::Net net;

// Loads the model and its weights; false when either can't be read.
bool caffe_load(const char *model, const char *weights) {
    try {
        net = cv::dnn::readNetFromCaffe(model, weights);
    } catch (const cv::Exception &) {
        return false;
    }
    return !net.empty();
}

// Probability of class 1 for a BGR picture, scaled to the network's 48 x 48 input (the prototxt's
// input_shape) with pixels in [0, 1].
float caffe_predict(const cv::Mat &bgr) {
    net.setInput(cv::dnn::blobFromImage(bgr, 1 / 255.0, cv::Size(48, 48)));
    return net.forward().at<float>(0, 1);
}
