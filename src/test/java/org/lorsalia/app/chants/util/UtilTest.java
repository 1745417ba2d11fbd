/*
 * Tests three utilities against Robolectric's application: MaxSquareView measuring, the error
 * report from DiagnosticLog as captured by ShadowLog, and the URI that IntentUtils builds from a
 * string resource.
 */
package org.lorsalia.app.chants.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;
import android.view.View.MeasureSpec;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorsalia.app.chants.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int[] measure(int widthSpec, int heightSpec) {
        // A fresh view without attributes is built per call, so no earlier measurement carries
        // over.
        MaxSquareView view = new MaxSquareView(app, null);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void maxSquareViewMeasuresASquareOfTheSmallerGivenSize() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int atMost200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);
        // The smaller bound wins on both axes: exactly 300 by at most 200 gives 200 by 200. An
        // unspecified side takes the other side's size.
        assertEquals(200, measure(exactly300, atMost200)[0]);
        assertEquals(200, measure(exactly300, atMost200)[1]);
        assertEquals(200, measure(unspecified, atMost200)[0]);
        assertEquals(300, measure(exactly300, unspecified)[1]);
        // With neither side bounded, the view falls back to 100 by 100.
        assertEquals(100, measure(unspecified, unspecified)[0]);
        assertEquals(100, measure(unspecified, unspecified)[1]);
    }

    @Test
    public void logErrorLogsTheErrorWithItsCausesAndStack() {
        IOException inner = new IOException("inner");
        DiagnosticLog.logError("loadChantError", new IllegalStateException("outer", inner), app);

        ShadowLog.LogItem error = ShadowLog.getLogsForTag("a").get(0);
        assertEquals(Log.ERROR, error.type);
        assertEquals("loadChantError", error.msg);
        // The second entry under the same tag holds the details. The innermost cause type leads,
        // and the outer exception is listed as causing0.
        String details = ShadowLog.getLogsForTag("a").get(1).msg;
        assertTrue(details, details.startsWith("loadChantError: IOException: {"));
        assertTrue(details, details.contains("causing0=java.lang.IllegalStateException: outer"));
        assertTrue(details, details.contains("stack00=java.io.IOException: inner"));
        // The inner IOException was created in this test method, so its first frame names
        // UtilTest.logErrorLogs..., which this prefix matches.
        assertTrue(details, details.contains("stack01=at org.lorsalia.app.chants.util.UtilTest.logError"));
        assertTrue(details, details.contains("envBuild="));
    }

    @Test
    public void otherHostsGetNoCampaignTags() {
        // The support address comes back exactly as written, with nothing appended.
        assertEquals("support@example.org", IntentUtils.getUriFromResource(R.string.support_email, app).toString());
    }
}
