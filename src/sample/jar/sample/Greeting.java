package sample;

import java.io.InputStream;
import java.util.Properties;

import sample.util.Texts;

/** Class of sample.jar: reads its resource and uses the class of the inner jar lib/util.jar. */
public class Greeting {

    public static String text() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Greeting.class.getResourceAsStream("greeting.properties")) {
            properties.load(in);
        }
        return Texts.shout(properties.getProperty("greeting"));
    }
}
