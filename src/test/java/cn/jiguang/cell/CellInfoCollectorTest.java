/*
 * Checks, under Robolectric with the test application as context, that refreshing cells ends by
 * calling the completion callback and that storing cells drops a repeated cell while keeping the
 * order of the rest.
 */
package cn.jiguang.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellInfoCollectorTest {
    /**
     * A one-element array lets the completion lambda given to the collector record that it ran,
     * for the assertion to read afterwards.
     */
    private final boolean[] completed = {false};
    private final CellInfoCollector collector =
            new CellInfoCollector(RuntimeEnvironment.getApplication(), () -> completed[0] = true);

    @Test
    public void refreshCellsEndsInOnComplete() {
        collector.refreshCells();

        assertTrue(completed[0]);
    }

    @Test
    public void storeCellsKeepsEachDistinctCellOnce() throws Exception {
        JSONObject cell = new JSONObject().put("cid", 1);
        JSONObject other = new JSONObject().put("cid", 2);
        // The third object is a separate instance that equals the first by content (cid 1), so the
        // two-element expected string shows repeats are matched by content and the first copy
        // stays in place.
        collector.storeCells(new JSONArray().put(cell).put(other).put(new JSONObject().put("cid", 1)));

        assertEquals(new JSONArray().put(cell).put(other).toString(), collector.getCellInfos().toString());
    }
}
