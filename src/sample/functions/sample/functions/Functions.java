package sample.functions;

/** Class of the function library functions.jar. */
public class Functions {

    public static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
