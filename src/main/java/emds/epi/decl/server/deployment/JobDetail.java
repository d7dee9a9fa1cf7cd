package emds.epi.decl.server.deployment;

/**
 * What a job stores to be rebuilt later; extCol1 carries the job's own setting.
 */
public class JobDetail {

    private final String extCol1;

    public JobDetail(String scenario, String type, long timestamp, String extCol1, String extCol2, String targetNode) {
        this.extCol1 = extCol1;
    }

    public String getExtCol1() {
        return extCol1;
    }
}
