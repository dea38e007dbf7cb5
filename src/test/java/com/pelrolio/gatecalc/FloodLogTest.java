/*
 * Walks a flood event through the bridge's database calls. It starts the event, which a second
 * start must not duplicate, then adds two samples, changes the planned duration and stops it. It
 * then reads the stored event and samples back and deletes them together. A second test checks
 * that stop and sample calls without an eventId are refused with a message.
 */
package com.pelrolio.gatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodLogTest {
    private final AppHost app = new AppHost();
    private final MainActivity.UsrCloudBridge bridge = app.bridge;

    @Test
    public void startSampleReplanStopListAndDelete() throws Exception {
        bridge.dbStartFlood("s1", "{\"plannedSec\":600,\"startWl\":23.5,\"startAcc\":100}");
        long id = app.await("s1").getLong("eventId");
        // While an event is active a second start returns already:true and the same id, and its
        // plannedSec of 60 does not replace 600.
        bridge.dbStartFlood("s2", "{\"plannedSec\":60}");
        JSONObject again = app.await("s2");
        assertTrue(again.getBoolean("already"));
        assertEquals(id, again.getLong("eventId"));

        // The event id travels inside the JSON body, unlike the update, samples and delete calls,
        // which take it as a separate argument.
        bridge.dbAddFloodSample("p1", "{\"eventId\":" + id + ",\"wl\":23.4,\"flowInst\":3.0,\"flowAcc\":120,\"elapsed\":300}");
        assertTrue(app.await("p1").getBoolean("ok"));
        // This sample has no flowAcc, so its stored flow_acc comes back null (checked below).
        bridge.dbAddFloodSample("p2", "{\"eventId\":" + id + ",\"wl\":23.2,\"flowInst\":2.0,\"elapsed\":600}");
        assertTrue(app.await("p2").getBoolean("ok"));
        // The id is passed as a string here; the stored planned_sec becomes 900 instead of 600.
        bridge.dbUpdateFloodPlan("u1", String.valueOf(id), 900);
        assertEquals(1, app.await("u1").getInt("rows"));
        // Stopping sets end_ts and the given totals; afterwards dbGetActiveFlood reports no active
        // event.
        bridge.dbStopFlood("x1", "{\"eventId\":" + id + ",\"endWl\":23.0,\"endAcc\":160,\"actualSec\":1200,"
                + "\"waterDrop\":0.5,\"totalVolume\":60,\"peakFlow\":3.0,\"avgFlow\":0.05}");
        assertEquals(1, app.await("x1").getInt("updated"));

        bridge.dbGetActiveFlood("a1");
        assertFalse(app.await("a1").getBoolean("active"));
        bridge.dbGetFloodEvents("e1", 50);
        JSONObject event = app.await("e1").getJSONArray("events").getJSONObject(0);
        assertEquals(id, event.getLong("id"));
        // planned_sec comes from the update and actual_sec from the stop, so both writes must land
        // on the same row.
        assertEquals(900, event.getInt("planned_sec"));
        assertEquals(1200, event.getInt("actual_sec"));
        assertEquals(23.5, event.getDouble("start_wl"), 0);
        assertEquals(0.5, event.getDouble("water_drop"), 0);
        assertEquals(60, event.getDouble("total_volume"), 0);
        assertEquals(3.0, event.getDouble("peak_flow"), 0);
        assertFalse(event.isNull("end_ts"));
        bridge.dbGetFloodSamples("f1", id);
        JSONArray samples = app.await("f1").getJSONArray("samples");
        assertEquals(2, samples.length());
        // Samples come back ordered with the elapsed 300 sample first.
        assertEquals(300, samples.getJSONObject(0).getInt("elapsed"));
        assertTrue(samples.getJSONObject(1).isNull("flow_acc"));

        // Deleting the event also removes its two samples, and the reply counts both.
        bridge.dbDeleteFlood("d1", id);
        JSONObject deleted = app.await("d1");
        assertEquals(1, deleted.getInt("deleted"));
        assertEquals(2, deleted.getInt("samplesDeleted"));
        bridge.dbGetFloodEvents("e2", 50);
        assertEquals(0, app.await("e2").getJSONArray("events").length());
    }

    @Test
    public void stopOrSampleWithoutEventIdIsRefused() throws Exception {
        bridge.dbStopFlood("x1", "{\"endWl\":23.0}");
        assertEquals("缺少 eventId", app.await("x1").getString("msg"));
        bridge.dbAddFloodSample("p1", "{\"wl\":23.0}");
        assertEquals("缺少 eventId", app.await("p1").getString("msg"));
    }
}
