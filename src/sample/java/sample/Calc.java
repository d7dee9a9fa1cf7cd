package sample;

import emds.epi.impl.communicationengine.GenericChannelCall;

import java.util.Collections;
import java.util.Map;

/** The scenario's Java file. */
public class Calc {

    public static int add(int a, int b) {
        return a + b;
    }

    /**
     * @return the reply of the scenario's channel OrderOut (element 12) to the order
     */
    public static Object order(String order) throws Exception {
        return GenericChannelCall.invoke(Calc.class, "12", Collections.<String, Object>singletonMap("order", order)).get("reply");
    }
}
