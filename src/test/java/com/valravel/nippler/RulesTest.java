/*
 * Tests the activity's pure rules without starting it: the overlap ratio of two windows, the
 * filter that keeps the most probable of overlapping windows, and carrying windows through a
 * Bundle. The expected numbers follow from the inclusive area, where a 48 x 48 window covers 49 x
 * 49 pixels.
 */
package com.valravel.nippler;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Created with new, not through the lifecycle. Only overLapRatio and filterRects are called,
     * and they need no views.
     */
    private final ImageActivity activity = new ImageActivity();

    @Test
    public void overlapRatioCountsInclusiveEdges() {
        ProbRectangle a = new ProbRectangle(0.9F, 0, 0, 48, 48);
        assertEquals(1F, activity.overLapRatio(a, a), 0F);
        // x = 49 starts one column past the inclusive right edge 0 + 48, so no pixel is shared.
        assertEquals(0F, activity.overLapRatio(a, new ProbRectangle(0.9F, 49, 0, 48, 48)), 0F);
        // 25 x 49 in common, over two areas of 49 x 49 less that.
        float expected = 25F * 49 / (2 * 49 * 49 - 25 * 49);
        assertEquals(expected,
                activity.overLapRatio(a, new ProbRectangle(0.9F, 24, 0, 48, 48)), 1e-6F);
    }

    @Test
    public void filterDropsOnlyBoxesThatAStrictlyHigherOneOverlaps() {
        ProbRectangle low = new ProbRectangle(0.8F, 0, 0, 48, 48);
        ProbRectangle high = new ProbRectangle(0.95F, 10, 0, 48, 48);
        ProbRectangle equal = new ProbRectangle(0.95F, 20, 0, 48, 48);
        ProbRectangle apart = new ProbRectangle(0.6F, 200, 0, 48, 48);
        // low is dropped because high overlaps it and is more probable. equal survives next to
        // high because a tie is not strictly higher. apart overlaps nothing. Order is kept.
        assertEquals(Arrays.asList(high, equal, apart),
                activity.filterRects(Arrays.asList(low, high, equal, apart)));
    }

    @Test
    public void boxesSurviveTheSavedState() {
        Bundle state = new Bundle();
        state.putParcelableArrayList("probRects",
                new ArrayList<>(Arrays.asList(new ProbRectangle(0.93F, 21, 42, 64, 64))));
        Parcel parcel = Parcel.obtain();
        // Goes through a real Parcel, so the write and read code in ProbRectangle both run.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader lets the Bundle find ProbRectangle's CREATOR.
        Bundle read = parcel.readBundle(getClass().getClassLoader());
        List<ProbRectangle> rects = read.getParcelableArrayList("probRects");
        ProbRectangle r = rects.get(0);
        assertEquals(Arrays.asList(0.93F, 21, 42, 64, 64),
                Arrays.<Object>asList(r.prob, r.x, r.y, r.width, r.height));
    }
}
