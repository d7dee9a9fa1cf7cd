package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionContext;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.util.LocalizedStringRepository;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The purpose of this class is to facilitate the usage of expressions in the
 * process model.
 * <p>
 * It allows the execution of "Java statements" with type checking capabilities.
 * Statements of this type are e.g. merge expressions or expressions in the
 * transition.
 * </p>
 * <p>
 * This expression factory is using the interpreter from Janino
 * (http://janino.net) to execute the statements.
 * </p>
 */
public class JavaFactory implements ExpressionFactory {
	private static Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Name of the parameter carrying the expression context.
	 */
	static final String CONTEXT_VARIABLE = "_CTXT_";

	/**
	 * These two arrays run in parallel: the name at index i is bound to the type at index i, so
	 * they must keep the same length and order.
	 */
	static final String[] ADDITIONAL_NAMES = { CONTEXT_VARIABLE };
	static final Class<?>[] ADDITIONAL_TYPES = { ExpressionContext.class };

	/**
	 * The internal representation of imported classes.
	 */
	String[] imports;

	/**
	 * Collects the canonical names of the Java classes of all property types as
	 * default imports for the compiled expressions.
	 */
	public JavaFactory() {
		// One default import per property type, in the order of PropertyTypes.values().
		imports = new String[PropertyTypes.values().length];

		int i = 0;
		for (BaseType baseType : PropertyTypes.values())
			imports[i++] = baseType.getJavaClass().getCanonicalName();
	}

	/**
	 * Evaluator compiling a single statement with Janino.
	 */
	private class JavaExpressionEvaluator extends ExpressionEvaluatorBase {
		org.codehaus.janino.ExpressionEvaluator evaluator = new org.codehaus.janino.ExpressionEvaluator();

		String[] parameterNames;

		String expr;

		/**
		 * Context of the process being executed
		 */
		List<NamespaceDeclaration> namespaceContext;

		JavaExpressionEvaluator(ScenarioElement ownerElement, String expression, List<Parameter> properties,
				BaseType propertyType, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {

			super(ownerElement, properties);

			expr = expression;

			// construct parameter bindings for Janino
			Class expressionType = propertyType.getJavaClass2(false);
			int propertyCnt = properties.size();
			// Properties fill the first slots and the additional names follow. For example, two
			// properties give arrays of length 3 with _CTXT_ at index 2.
			Class[] parameterTypes = new Class[propertyCnt + ADDITIONAL_NAMES.length];
			int parIdx = 0;

			this.namespaceContext = namespaceContext;

			parameterNames = new String[propertyCnt + ADDITIONAL_NAMES.length];
			for (Parameter par : properties) {

				// collect names from process model
				parameterNames[parIdx] = par.getName();

				// collect types from process model
				BaseType parameterType = par.getType();
				Class<?> parameterClass = parameterType.getJavaClass2(false);
				parameterTypes[parIdx] = parameterClass;
				parIdx++;
			}
			for (int i = 0; i < ADDITIONAL_NAMES.length; i++) {
				parameterNames[parIdx] = ADDITIONAL_NAMES[i];
				parameterTypes[parIdx] = ADDITIONAL_TYPES[i];
				parIdx++;
			}

			try {
				// Declare exception types

				Class[] exceptions = new Class[] { Exception.class };

				ArchiveService archiveService = ServiceRegistry.getServiceInstance("ArchiveService",
						ArchiveService.class);
				// Classes resolve through the scenario's class loader; without an owner element
				// the empty scenario ID is used.
				evaluator.setParentClassLoader(archiveService.getScenarioClassLoader(
						ownerElement != null ? ownerElement.getProcessScenarioID() : ""));
				evaluator.setExpressionType(expressionType);
				evaluator.setExtendedType(BaseExpressionJanino.class);
				evaluator.setThrownExceptions(exceptions);
				evaluator.setParameters(parameterNames, parameterTypes);
				evaluator.setDefaultImports(imports);
				
				// Any exception raised during setup or compilation, not only a syntax error, is
				// reported as a SyntaxException with its localized message.
				evaluator.cook(expression);
			} catch (Exception e) {
				String errorMessage = e.getLocalizedMessage();
				throw new SyntaxException(errorMessage);
			}
		}

		@Override
		public String toString() {
			return expr;
		}

		public Object nativeEvaluateExpression(VariableContainer data) throws Exception {
			Object value;
			Object[] parameters = new Object[parameterNames.length];

			logger.log(Level.CONFIG, "Evaluating expression: {0}", expr);

			// The order here must match the order passed to setParameters, because Janino binds
			// the values by position.
			for (int i = 0; i < parameters.length; i++) {
				String parName = parameterNames[i];
				value = null;

				// The name _CTXT_ always receives a fresh ExpressionContext for this evaluation,
				// even if a property has that name.
				if (parName.equals(CONTEXT_VARIABLE)) {
					value = new ExpressionContext(namespaceContext, data);
				}
				else {
					value = data.getVariable(parName);
					// A missing variable is passed as null unless its type maps to a primitive
					// class. In that case checkParameterType throws.
					if (value == null) {
						// Index i is valid here because the properties occupy the first slots of
						// parameterNames.
						checkParameterType(properties.get(i));
					}
				}
				logger.log(Level.FINE, "  Parameter: {0}", value);
				parameters[i] = value;
			}
			return evaluator.evaluate(parameters);
		}

	}

	public String[] getImports() {
		return imports;
	}

	@Override
	public final ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression,
			List<Parameter> properties, BaseType propertyType, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException {

		// Duplicate names are removed first, because each parameter name may be declared only once
		// for the compiled expression.
		return new JavaExpressionEvaluator(ownerElement, expression, checkAndclearParameterList(properties),
				propertyType, namespaceContext);
	}

	/**
	 * It has to be guaranteed that the parameter list is unique and has no
	 * duplicated variable names. Another point is that there could arise runtime
	 * problems of a variable will be used in a boolean context but is declared as
	 * string. This is because the wrapper (org.janino.Java.Wrapper) declares all
	 * boolean usages of Objects as primitive boolean types.
	 * 
	 * @param properties
	 *            list of parameters to validate
	 * @return the list of parameters without duplicates
	 * @throws ConfigurationException
	 *             if a parameter name is used with different data types
	 */
	private List<Parameter> checkAndclearParameterList(List<Parameter> properties) throws ConfigurationException {

		// use Hashmap to guarantee unique names
		List<Parameter> adjustedList = new ArrayList<Parameter>();
		Map<String, Parameter> paramMap = new HashMap<String, Parameter>();
		for (Parameter par : properties) {
			// The first occurrence of a name is kept. A later one with the same Java class is
			// dropped, while a different class raises a ConfigurationException.
			if (paramMap.containsKey(par.getName())) {
				// a parameter with this name has already been collected
				Parameter other = paramMap.get(par.getName());
				if (!other.getJavaClass2().equals(par.getJavaClass2()))
					throw new ConfigurationException(
							"The parameter " + par.getName() + " is defined more then one time with different datatypes");
			}
			else {
				// The list keeps the order of first appearance, which becomes the parameter order
				// of the evaluator.
				adjustedList.add(par);
				paramMap.put(par.getName(), par);
			}
		}
		return adjustedList;
	}

	/**
	 * The parameter must not be primitive because Janino returns primitive types
	 * which are used in an Object context. Internally Wrapper objects are used e.g
	 * Boolean wrapper for javaboolean. The problem is that IncorrectOperability can
	 * be thrown if a Object param has the value null because the getter returns a
	 * null => not a boolean from the inside.
	 * 
	 * @param par
	 *            parameter to check
	 */
	private static void checkParameterType(Parameter par) throws TechnicalException {

		BaseType parType = par.getType();
		// a null value cannot be bound to a primitive parameter type
		if (parType.getJavaClass2(false).isPrimitive()) {
			String errMsg = LocalizedStringRepository.get("exception.parameter_{0}_of_type_{1}_must_not_be_null",
					new Object[] { par.getName(), parType.getTypename() });
			throw new TechnicalException(errMsg, false);
		}
	}
}
