package sample.util;

/** Class of the jar lib/util.jar inside sample.jar. */
public class Texts {

    public static String shout(String text) {
        return text.toUpperCase() + "!";
    }
}
