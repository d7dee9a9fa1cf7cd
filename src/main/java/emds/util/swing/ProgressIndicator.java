package emds.util.swing;

/**
 * Is told how far a long piece of work has come.
 */
public interface ProgressIndicator {

    void setProgress(String step);

    /**
     * A step named by the text begins.
     */
    void onProgressStart(String step);

    /**
     * The step ends, the given number of units further.
     */
    void onProgressEnd(int units);
}
