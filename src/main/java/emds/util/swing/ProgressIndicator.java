package emds.util.swing;

/**
 * Is told how far a long piece of work has come.
 */
public interface ProgressIndicator {

    void setProgress(String step);
}
