package emds.epi.decl.modell.schema;

/**
 * Finds the schemas of a scenario by the locations that name them.
 */
public class ScenarioSchemaResolver {

    /**
     * @return the file name of the location: "/types/order.xsd" gives "order.xsd"
     */
    public static String getNameFromLocation(String location) {
        return location.substring(location.lastIndexOf('/') + 1);
    }
}
