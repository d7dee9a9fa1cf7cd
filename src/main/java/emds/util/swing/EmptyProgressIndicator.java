package emds.util.swing;

/**
 * A progress indicator that shows nothing, for work without a user interface.
 */
public class EmptyProgressIndicator implements ProgressIndicator {

    public void setProgress(String step) {
    }

    public void onProgressStart(String step) {
    }

    public void onProgressEnd(int units) {
    }
}
