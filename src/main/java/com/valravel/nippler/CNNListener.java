/*
 * Callback through which a CNNTask reports its search result as an int.
 */
package com.valravel.nippler;

public interface CNNListener {
    void onTaskCompleted(int result);
}
