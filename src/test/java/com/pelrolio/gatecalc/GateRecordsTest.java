/*
 * Stores two gate records through the bridge and reads them back. dbGetRecords returns the newest
 * first with missing fields as null, and dbQueryRecords filters by gate, event and timestamp
 * range. Clearing flow values must null only the flow columns, and deleting all must empty the
 * table.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateRecordsTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    /**
     * Every query reuses callback id "q"; this works because await removes each reply once it has
     * been returned.
     */
    private JSONArray query(String filter) throws Exception {
        bridge.dbQueryRecords("q", filter);
        return app.await("q").getJSONArray("records");
    }

    @Test
    public void addListFilterClearAndDelete() throws Exception {
        bridge.dbAddRecord("a1", "{\"ts\":1000000,\"event\":\"open\",\"gate\":1,\"e1\":0.5,\"flow_inst\":2.0,"
                + "\"flow_acc\":50,\"note\":\"first\"}");
        assertTrue(app.await("a1").getBoolean("ok"));
        bridge.dbAddRecord("a2", "{\"ts\":2000000,\"event\":\"close\",\"gate\":2,\"water_level\":23.1,\"flow_inst\":1.0}");
        assertTrue(app.await("a2").getBoolean("ok"));

        // The list is newest first: ts 2000000 (close) before ts 1000000 (open).
        bridge.dbGetRecords("r1", 10);
        JSONArray records = app.await("r1").getJSONArray("records");
        assertEquals(2, records.length());
        JSONObject newest = records.getJSONObject(0), oldest = records.getJSONObject(1);
        assertEquals("close", newest.getString("event"));
        assertEquals(23.1, newest.getDouble("water_level"), 0);
        // Fields left out of a record are stored and returned as null rather than 0.
        assertTrue(newest.isNull("e1"));
        assertEquals(0.5, oldest.getDouble("e1"), 0);
        assertEquals(50, oldest.getDouble("flow_acc"), 0);
        assertEquals("first", oldest.getString("note"));

        assertEquals("open", query("{\"gate\":1}").getJSONObject(0).getString("event"));
        assertEquals(1, query("{\"gate\":1}").length());
        assertEquals(2, query("{\"event\":\"close\"}").getJSONObject(0).getInt("gate"));
        // Only ts 2000000 falls between 1500000 and 2500000, so one record matches.
        JSONArray inRange = query("{\"startTs\":1500000,\"endTs\":2500000}");
        assertEquals(1, inRange.length());
        assertEquals(2000000, inRange.getJSONObject(0).getLong("ts"));

        // Nulls flow_inst and flow_acc on every row while e1 and water_level keep their values.
        bridge.dbClearFlowValues("c1");
        assertTrue(app.await("c1").getBoolean("ok"));
        // With an empty filter the query lists oldest first, the reverse of dbGetRecords, so index
        // 0 here is the open record.
        JSONArray cleared = query("{}");
        assertTrue(cleared.getJSONObject(0).isNull("flow_inst"));
        assertTrue(cleared.getJSONObject(0).isNull("flow_acc"));
        assertEquals(0.5, cleared.getJSONObject(0).getDouble("e1"), 0);
        assertEquals(23.1, cleared.getJSONObject(1).getDouble("water_level"), 0);

        bridge.dbDeleteAll("d1");
        assertEquals(2, app.await("d1").getInt("deleted"));
        assertEquals(0, query("{}").length());
    }
}
