package emds.epi.decl.modell.process;

/**
 * An expression of a process model, with the name of the language it is written in.
 */
public class Expression {

    private final String language;
    private final String expression;

    public Expression(String language, String expression) {
        this.language = language;
        this.expression = expression;
    }

    public String getLanguage() {
        return language;
    }

    public String getExpression() {
        return expression;
    }
}
