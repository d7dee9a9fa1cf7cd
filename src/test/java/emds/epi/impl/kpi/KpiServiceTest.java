/*
 * Tests a KpiServiceImpl built anew for each test from the inline XML configuration, so the counts
 * start at zero and exact values can be asserted. The shared test server is still started, because
 * obtaining a handle needs a runtime context. Events go in through the BusinessEventHandle objects
 * that the handle method obtains. Results are read back with getSnapshot and getTimeLine, using
 * filters that select by dimension, group by dimension, pick a KPI group or restrict a time range.
 * The tests cover how each strategy computes its value, how wrong dimensions are refused, how
 * grouping and ranges narrow the results, and how time lines, aging and releasing handles remove
 * data.
 */
package emds.epi.impl.kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.kpi.BusinessEventHandle;
import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiTimeLine;
import emds.epi.decl.server.kpi.KpiValue;
import emds.epi.impl.TestServer;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * A KPI service of its own, configured with each strategy, a toggle class and a time line, kept in
 * memory (KPIPersistenceDesigner) and written at once (writeDelay 0).
 */
public class KpiServiceTest {

    /**
     * Events of both types carry NODE and SIGNAL. SCENARIO is declared but belongs to neither
     * type, which the refusal test relies on. TOGGLE rises by stepSize 5 for each E event and is
     * set back by a RESET event. MAX and COUNT are the only members of group G. MINUTES keeps
     * minute samples for an hour, and LINE has a window of one second.
     */
    private static final String CONFIGURATION = """
            <service>
              <eventDimension><dimension identifier="NODE"/><dimension identifier="SIGNAL"/><dimension identifier="SCENARIO"/></eventDimension>
              <businessEventTypes>
                <eventType identifier="E" dimensions="NODE,SIGNAL"/>
                <eventType identifier="RESET" dimensions="NODE,SIGNAL"/>
              </businessEventTypes>
              <kpiClasses>
                <kpiClass class="KpiClassEvent" identifier="MAX" eventType="E" type="KPI_MAXIMUM_LONG_STRATEGY" eventGroup="G" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="MIN" eventType="E" type="KPI_MINIMUM_LONG_STRATEGY" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="AVG" eventType="E" type="KPI_AVERAGE_LONG_STRATEGY" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="COUNT" eventType="E" type="KPI_NULL_STRATEGY" eventGroup="G" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="LAST" eventType="E" type="KPI_ABSOLUTE_LONG_STRATEGY" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="DOUBLE" eventType="E" type="KPI_ABSOLUTE_DOUBLE_STRATEGY" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassEvent" identifier="SUM" eventType="E" type="KPI_INCREMENTING_LONG_STRATEGY" sampleRate="1" windowSize="3600" timeline="false"/>
                <kpiClass class="KpiClassToggle" identifier="TOGGLE" dimensions="NODE,SIGNAL" sampleRate="1" windowSize="3600" timeline="false">
                  <eventEdge eventType="E" stepSize="5"/><resetEdge eventType="RESET"/>
                </kpiClass>
                <kpiClass class="KpiClassEvent" identifier="MINUTES" eventType="E" type="KPI_NULL_STRATEGY" sampleRate="1,MINUTE" windowSize="1,HOUR" timeline="true"/>
                <kpiClass class="KpiClassEvent" identifier="LINE" eventType="E" type="KPI_NULL_STRATEGY" sampleRate="1,SECOND" windowSize="1,SECOND" timeline="true"/>
              </kpiClasses>
              <persistence class="emds.epi.impl.kpi.KPIPersistenceDesigner"/>
              <writeDelay after="0" unit="SECOND"/>
              <cleanupDelay after="0" unit="SECOND"/>
            </service>""";

    private KpiServiceImpl kpi;

    /**
     * Each test gets a fresh service, so no instances or counts carry over from another test.
     */
    @Before
    public void configure() throws Exception {
        TestServer.get();
        kpi = new KpiServiceImpl();
        kpi.loadConfiguration(new ParameterBasedConfigElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(CONFIGURATION.getBytes(StandardCharsets.UTF_8))).getDocumentElement()));
    }

    private BusinessEventHandle handle(String eventType, String node, String signal) throws Exception {
        // The handle is obtained inside a runtime context that is committed and then closed in
        // finally. The handle returned stays usable for reporting events after the context ends.
        RuntimeContextHandle context = RuntimeContext.createContext(false);
        try {
            BusinessEventHandle handle = kpi.obtainHandle(eventType, new KpiDimensionValue("NODE", node),
                    new KpiDimensionValue("SIGNAL", signal));
            context.commit();
            return handle;
        } finally {
            context.close();
        }
    }

    /**
     * The filter passed in is filled and returned, so the caller can pass a KpiRangeFilter and
     * cast the result back to it.
     */
    private static KpiFilterCriteria filter(KpiFilterCriteria filter, String kpiClass, KpiDimensionValue... select) {
        filter.setBusinessEventClass(kpiClass);
        filter.setSelectCriteria(Arrays.asList(select));
        return filter;
    }

    /**
     * Asserts that the class has exactly one instance, naming the class in the failure message,
     * and returns that instance's value.
     */
    private KpiValue value(String kpiClass) throws Exception {
        List<KpiAbsolute> values = kpi.getSnapshot(filter(new KpiFilterCriteria(), kpiClass));
        assertEquals(kpiClass, 1, values.size());
        return values.get(0).getValue();
    }

    /**
     * Adds up the occurrences of every instance the filter matches, whether the instances are
     * separate or grouped.
     */
    private long occurances(KpiFilterCriteria filter) throws Exception {
        long sum = 0;
        for (KpiAbsolute value : kpi.getSnapshot(filter)) {
            sum += value.getValue().getOccurance();
        }
        return sum;
    }

    private long longValue(String kpiClass) throws Exception {
        return ((KpiIntegralValue) value(kpiClass)).getValue();
    }

    @Test
    public void eachStrategyAndTheToggleCountTheEventsAndWrongDimensionsAreRefused() throws Exception {
        // The events 4, 9, 2.7 and one without a value give MAX 9, MIN 2, AVG (4+9+2)/3 = 5, LAST
        // 2 and SUM 15. So the long strategies count 2.7 as 2, and the event without a value
        // changes none of these values. COUNT and SUM still count all 4 occurrences, and TOGGLE
        // reaches 4 × 5 = 20.
        BusinessEventHandle handle = handle("E", "n1", "s");
        handle.onEventOccured(4L);
        handle.onEventOccured(9L);
        handle.onEventOccured(2.7);
        handle.onEventOccured();
        assertEquals(9, longValue("MAX"));
        assertEquals(2, longValue("MIN"));
        assertEquals(5, longValue("AVG"));
        assertEquals(4, value("COUNT").getOccurance());
        assertEquals(2, longValue("LAST"));
        assertEquals(2.7, ((KpiFloatValue) value("DOUBLE")).getValue(), 0.0);
        assertEquals(15, longValue("SUM"));
        assertEquals(4, value("SUM").getOccurance());
        assertEquals(20, longValue("TOGGLE"));
        // A RESET event without a value sets the toggle to 0, and one with the value 7 sets it to
        // 7.
        handle("RESET", "n1", "s").onEventOccured();
        assertEquals(0, longValue("TOGGLE"));
        handle("RESET", "n1", "s").onEventOccured(7L);
        assertEquals(7, longValue("TOGGLE"));

        // Refused are a set without SIGNAL, a set with the undeclared dimension OTHER, and a set
        // with SCENARIO, which is declared but not part of type E.
        for (KpiDimensionValue[] wrong : new KpiDimensionValue[][] { { new KpiDimensionValue("NODE", "n1") },
                { new KpiDimensionValue("NODE", "n1"), new KpiDimensionValue("OTHER", "x") },
                { new KpiDimensionValue("NODE", "n1"), new KpiDimensionValue("SCENARIO", "x") } }) {
            try {
                kpi.obtainHandle("E", wrong);
                fail(Arrays.toString(wrong));
            } catch (TechnicalException e) {
                // refused
            }
        }
        try {
            kpi.obtainHandle("UNKNOWN", new KpiDimensionValue("NODE", "n1"), new KpiDimensionValue("SIGNAL", "s"));
            fail();
        } catch (TechnicalException e) {
            // refused
        }
    }

    @Test
    public void snapshotsAreSelectedGroupedAndLimitedToTheirRange() throws Exception {
        // Node a reports 3 and node b reports 8 and then 1, all with signal g, so MAX has one
        // instance per node.
        handle("E", "a", "g").onEventOccured(3L);
        handle("E", "b", "g").onEventOccured(8L);
        handle("E", "b", "g").onEventOccured(1L);
        assertEquals(2, kpi.getSnapshot(filter(new KpiFilterCriteria(), "MAX")).size());
        List<KpiAbsolute> a = kpi.getSnapshot(filter(new KpiFilterCriteria(), "MAX", new KpiDimensionValue("NODE", "a")));
        assertEquals(3, ((KpiIntegralValue) a.get(0).getValue()).getValue());

        // Grouping by SIGNAL merges both nodes into one instance with the maximum 8, whose
        // dimension set holds only SIGNAL=g.
        KpiFilterCriteria grouped = filter(new KpiFilterCriteria(), "MAX");
        grouped.setGroupCriteria(Collections.singletonList("SIGNAL"));
        List<KpiAbsolute> group = kpi.getSnapshot(grouped);
        assertEquals(1, group.size());
        assertEquals(8, ((KpiIntegralValue) group.get(0).getValue()).getValue());
        assertEquals(Collections.singleton(new KpiDimensionValue("SIGNAL", "g")), group.get(0).getBusEvent().getDimension());

        // Selecting group G returns the two node instances of MAX and the two of COUNT, 4 in all.
        KpiFilterCriteria byGroup = new KpiFilterCriteria();
        byGroup.setKpiGroup("G");
        assertEquals(4, kpi.getSnapshot(byGroup).size());

        // The range covers the last hour, which includes node b's two events. Ending the range two
        // minutes ago leaves out the current minute, so the count drops to 0.
        KpiRangeFilter range = (KpiRangeFilter) filter(new KpiRangeFilter(), "MINUTES", new KpiDimensionValue("NODE", "b"));
        range.setFromDate(new Date(System.currentTimeMillis() - 3600000));
        assertEquals(2, kpi.getSnapshot(range).get(0).getValue().getOccurance());
        range.setToDate(new Date(System.currentTimeMillis() - 120000));
        assertEquals(0, kpi.getSnapshot(range).get(0).getValue().getOccurance());

        // The newest snapshot must end no earlier than a minute ago. b's two events fall into it,
        // or partly into the one before if the minute changed, so the first two snapshots are
        // added together.
        List<KpiTimeLine> lines = kpi.getTimeLine(Collections.singletonList(
                (KpiRangeFilter) filter(new KpiRangeFilter(), "MINUTES", new KpiDimensionValue("NODE", "b"))));
        assertEquals(1, lines.size());
        List<KpiSnapshot> snapshots = lines.get(0).getSnapshotList();
        assertTrue(snapshots.get(0).getTimeStampUpper() >= System.currentTimeMillis() - 60000);
        assertEquals(2, snapshots.get(0).getValue().getOccurance() + snapshots.get(1).getValue().getOccurance());

        // a group counts the events of all its members, whichever value wins
        handle("E", "c", "h").onEventOccured(8L);
        handle("E", "d", "h").onEventOccured(1L);
        // For MAX and MIN, the summed occurrences of the separate instances must equal those of
        // the instances grouped by SIGNAL.
        for (String kpiClass : Arrays.asList("MAX", "MIN")) {
            KpiFilterCriteria counted = filter(new KpiFilterCriteria(), kpiClass);
            long single = occurances(counted);
            counted.setGroupCriteria(Collections.singletonList("SIGNAL"));
            assertEquals(kpiClass, single, occurances(counted));
        }
    }

    @Test
    public void theTimeLineDropsSnapshotsLeavingTheWindowAndUnusedKpisAge() throws Exception {
        // LINE counts in a one-second window. After a 2.1 s pause, the first event has left the
        // timeline, and the snapshots add up to only the second event.
        BusinessEventHandle handle = handle("E", "t", "s");
        handle.onEventOccured();
        Thread.sleep(2100);
        handle.onEventOccured();
        KpiRangeFilter line = (KpiRangeFilter) filter(new KpiRangeFilter(), "LINE", new KpiDimensionValue("NODE", "t"));
        long total = 0;
        for (KpiSnapshot snapshot : kpi.getTimeLine(Collections.singletonList(line)).get(0).getSnapshotList()) {
            total += snapshot.getValue().getOccurance();
        }
        assertEquals(1, total);

        // After 1.1 s more without events, aging removes the LINE instance for node t. MAX, with
        // its 3600 s window, keeps its instance.
        Thread.sleep(1100);
        kpi.checkKpiAging();
        assertEquals(0, kpi.getSnapshot(filter(new KpiFilterCriteria(), "LINE", new KpiDimensionValue("NODE", "t"))).size());
        assertEquals(1, kpi.getSnapshot(filter(new KpiFilterCriteria(), "MAX", new KpiDimensionValue("NODE", "t"))).size());
        // A new event on the same handle brings back the LINE instance, starting again at a count
        // of 1.
        handle.onEventOccured();
        assertEquals(1, kpi.getSnapshot(filter(new KpiFilterCriteria(), "LINE", new KpiDimensionValue("NODE", "t")))
                .get(0).getValue().getOccurance());

        // Releasing the handle removes node t's instances, so MAX no longer returns one for that
        // node.
        kpi.releaseHandle(handle);
        assertEquals(0, kpi.getSnapshot(filter(new KpiFilterCriteria(), "MAX", new KpiDimensionValue("NODE", "t"))).size());
    }
}
