package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * One page of stored system events and the number of all that match.
 */
public class LazySystemEventData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SystemEventData> data;
    private int count;

    public List<SystemEventData> getData() {
        return data;
    }

    public void setData(List<SystemEventData> data) {
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
