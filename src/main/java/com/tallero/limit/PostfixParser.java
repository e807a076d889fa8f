package com.tallero.limit;

import com.sydatro.util.StringUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Intended to build an instance of {@link DynamicValue} from a string expression as
 * defined by a grammar
 */
class PostfixParser {

    /** Generic dynamic value node in the parsed expression tree */
    public interface DynamicValue {
        /** Evaluates value for the given context */
        Object evaluate(Object context);

        /** Returns children nodes. Empty arrays means it is a leaf node */
        DynamicValue[] getChildren();
    }

    /** Node of constant value in the parsed expression tree */
    static class ConstantDynamicValue implements DynamicValue {

        final Object _value;

        ConstantDynamicValue(Object value) {
            _value = value;
        }

        @Override
        public Object evaluate(Object context) {
            // The evaluation context is ignored; the value was fixed when the node was built.
            return _value;
        }

        @Override
        public DynamicValue[] getChildren() {
            return new DynamicValue[0];
        }

        @Override
        public String toString() {
            // Arrays are rendered element by element, e.g. "[a, b]", because an array's own
            // toString shows only type and identity. Tree strings are what RoomLimitGenerator
            // compares for equality.
            if (_value instanceof Object[]) {
                StringBuilder builder = new StringBuilder();
                builder.append('[');
                Object[] valueArray = (Object[]) _value;
                for (int i=0; i<valueArray.length; i++) {
                    builder.append(i==0 ? "" : ", ");
                    builder.append(valueArray[i]);
                }
                builder.append(']');
                return builder.toString();
            } else {
                return String.valueOf(_value);
            }
        }
    }

    /**
     * Context-sensitive resolver for leaf nodes
     * (i.e. constants or terminal dynamic values)
     */
    public interface ConstantValueResolver {
         /**
          * Resolves constant value for given token within given context.
          * The returned object will be used to construct {@link ConstantDynamicValue}
          */
         Object resolve(Class context, String token);
    }

    /**
     * Context-sensitive resolver for leaf nodes
     * (i.e. constants or terminal dynamic values)
     */
    public interface DynamicValueResolver {
        /** Resolves dynamic value for given token within given context */
        DynamicValue resolve(Class context, String token);
    }

    /** Context-sensitive resolver for unary non-terminal node */
    public interface UnaryOpResolver {
        /** Resolves dynamic value for given token within given context */
        DynamicValue resolve(Class context, String token, DynamicValue operand);
    }

    /** Context-sensitive resolver for binary non-terminal node */
    public interface BinaryOpResolver {
        /** Resolves dynamic value for given token within given context */
        DynamicValue resolve(Class context, String token,
                             DynamicValue operand1, DynamicValue operand2);
    }

    /** Context-sensitive resolver for ternary non-terminal node */
    public interface TernaryOpResolver {
        /** Resolves dynamic value for given token within given context */
        DynamicValue resolve(Class context, String token,
                             DynamicValue operand1, DynamicValue operand2, DynamicValue operand3);
    }

    /**
     * Internal grammar constructor - enables binding of context-sensitive
     * evaluation of a single or a pattern of tokens to a value or an operator
     * taking a fixed number of operands
     */
    private interface GenericResolver {
        /**
         * Resolves token for given context to a value or
         * an expression which takes remaining 'expression' tokens as operands
         */
        DynamicValue resolve(Class context, String token, DynamicValue[] exprs);
    }

    /**
     * Internal class storing a single grammar construct: the context type it
     * produces, the token (exact string or pattern) it matches, the contexts of
     * its operands and the resolver building the resulting value
     */
    private static class Binding {

        private final Class _context;
        private final String _tokenAsString;
        private final Pattern _tokenAsPattern;
        private final Class[] _argumentContexts;
        private final GenericResolver _resolver;

        /**
         * Value of type {@code String} in the token argument means
         * <b>exact</b> token comparison, whereas {@link Pattern} means
         * <b>pattern</b> matching
         */
        Binding(Class context, Object tokenAsPatternOrString, Class[] argumentContexts, GenericResolver resolver) {
            _context = context;
            // A String or Pattern argument sets exactly one of the two fields. If both end up
            // null, as with a null token string, isMatch accepts every token.
            _tokenAsString = (tokenAsPatternOrString instanceof String) ? (String) tokenAsPatternOrString : null;
            _tokenAsPattern = (tokenAsPatternOrString instanceof Pattern) ? (Pattern) tokenAsPatternOrString : null;
            _argumentContexts = argumentContexts;
            _resolver = resolver;
        }

        /**
         * Returns true if-f given token matches pattern or exact token strings
         * and the context of the binding is assignable to the given context
         */
        boolean isMatch(String token, Class context) {
            if (_tokenAsString != null && !token.equals(_tokenAsString)) {
                return false;
            }

            // The pattern must match the whole token, not just a part of it.
            if (_tokenAsPattern != null && !_tokenAsPattern.matcher(token).matches()) {
                return false;
            }

            // The produced type must be the requested context or a subtype of it, so a binding for
            // a subclass also answers requests for its superclass.
            if (!context.isAssignableFrom(_context)) {
                return false;
            }
            
            return true;
        }

        Class[] getArgumentContexts() {
            return _argumentContexts;
        }

        GenericResolver getResolver() {
            return _resolver;
        }
    }

//-----------------------------------------------------------------------------
// Constructor API
//-----------------------------------------------------------------------------


    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];

    /** Constructor API for constant value bindings */
    public void bind(Class context, String token, final ConstantValueResolver resolver) {
        bind(context, (Object) token, resolver);
    }

    /** Constructor API for constant value pattern bindings */
    public void bind(Class context, Pattern tokenPattern, final ConstantValueResolver resolver) {
        bind(context, (Object) tokenPattern, resolver);
    }

    private void bind(Class context, Object tokenOrPattern, final ConstantValueResolver resolver) {
        bind(context, tokenOrPattern, EMPTY_CLASS_ARRAY, new GenericResolver() {
            @Override
            public DynamicValue resolve(Class context, String token, DynamicValue[] mustBeNull) {
                // The constant is resolved once, at compile time. The resulting node returns the
                // same object for every evaluation context.
                return new ConstantDynamicValue(resolver.resolve(context, token));
            }
        });
    }

    /**
     * Constructor API for dynamic value bindings. The token matching is based on exact
     * token string match, not by pattern
     */
    public void bind(Class context, String token, final DynamicValueResolver resolver) {
        bind(context, (Object) token, resolver);
    }

    /**
     * Constructor API for dynamic value bindings. The token matching is based on regular
     * expression <code>Pattern</code> matching (<code>Matcher</code>)
     */
    public void bind(Class context, Pattern tokenPattern, final DynamicValueResolver resolver) {
        bind(context, (Object) tokenPattern, resolver);
    }

    private void bind(Class context, Object tokenOrPattern, final DynamicValueResolver resolver) {
        bind(context, tokenOrPattern, EMPTY_CLASS_ARRAY, new GenericResolver() {
            @Override
            public DynamicValue resolve(Class context, String token, DynamicValue[] mustBeNull) {
                return resolver.resolve(context, token);
            }
        });
    }

    /**
     * Constructor API for unary operator bindings. The token matching is based on exact
     * token string match, not by pattern
     */
    public void bind(Class context, String token, Class operand1Context, final UnaryOpResolver resolver) {
        bind(context, (Object) token, operand1Context, resolver);
    }

    /**
     * Constructor API for Unary operator bindings. The token matching is based on regular
     * expression <code>Pattern</code> matching (<code>Matcher</code>)
     */
    public void bind(Class context, Pattern tokenPattern, Class operand1Context, final UnaryOpResolver resolver) {
        bind(context, (Object) tokenPattern, operand1Context, resolver);
    }

    private void bind(Class context, Object tokenOrPattern, Class operand1Context, final UnaryOpResolver resolver) {
        bind(context, tokenOrPattern, new Class[] {operand1Context}, new GenericResolver() {
            @Override
            public DynamicValue resolve(Class context, String token, DynamicValue[] args) {
                // args holds one operand per operand context, so exactly one here.
                return resolver.resolve(context, token, args[0]);
            }
        });
    }

    /**
     * Constructor API for binary operator bindings. The token matching is based on exact
     * token string match, not by pattern
     */
    public void bind(Class context, String token, Class operand1Context, Class operand2Context, final BinaryOpResolver resolver) {
        bind(context, (Object) token, operand1Context, operand2Context, resolver);
    }

    /**
     * Constructor API for binary operator bindings. The token matching is based on regular
     * expression <code>Pattern</code> matching (<code>Matcher</code>)
     */
    public void bind(Class context, Pattern tokenPattern, Class operand1Context, Class operand2Context, final BinaryOpResolver resolver) {
        bind(context, (Object) tokenPattern, operand1Context, operand2Context, resolver);
    }

    private void bind(Class context, Object tokenOrPattern,
                      Class operand1Context, Class operand2Context, final BinaryOpResolver resolver) {

        bind(context, tokenOrPattern, new Class[] {operand1Context, operand2Context}, new GenericResolver() {
            @Override
            public DynamicValue resolve(Class context, String token, DynamicValue[] args) {
                // Arguments are in expression order: args[0] is the leftmost operand.
                return resolver.resolve(context, token, args[0], args[1]);
            }
        });
    }

    /**
     * Constructor API for ternary operator bindings. The token matching is based on exact
     * token string match, not by pattern
     */
    public void bind(Class context, String token,
                     Class operand1Context, Class operand2Context, Class operand3Context, final TernaryOpResolver resolver) {

        bind(context, (Object) token, operand1Context, operand2Context, operand3Context, resolver);
    }

    /**
     * Constructor API for ternary operator bindings. The token matching is based on regular
     * expression <code>Pattern</code> matching (<code>Matcher</code>)
     */
    public void bind(Class context, Pattern tokenPattern,
                     Class operand1Context, Class operand2Context, Class operand3Context, final TernaryOpResolver resolver) {

        bind(context, (Object) tokenPattern, operand1Context, operand2Context, operand3Context, resolver);
    }

    private void bind(Class context, Object tokenOrPattern,
                      Class operand1Context, Class operand2Context, Class operand3Context, final TernaryOpResolver resolver) {

        bind(context, tokenOrPattern, new Class[] {operand1Context, operand2Context, operand3Context}, new GenericResolver() {
            @Override
            public DynamicValue resolve(Class context, String token, DynamicValue[] args) {
                return resolver.resolve(context, token, args[0], args[1], args[2]);
            }
        });
    }

    /**
     * Bindings in registration order; that order decides which binding wins in parse. Duplicates
     * are kept, but a later duplicate never wins.
     */
    private final ArrayList _bindings = new ArrayList();

    private void bind(Class context, Object tokenOrPattern, Class[] operandContexts, GenericResolver resolver) {
        _bindings.add(new Binding(context, tokenOrPattern, operandContexts, resolver));
    }

//-----------------------------------------------------------------------------
// Construction API
//-----------------------------------------------------------------------------

    /**
     * Construct expression tree from input string expression and given context
     * (of any java class) using binding definitions supplied in the constructor
     */
    public DynamicValue compile(String expression, Class context) {

        ArrayList expressionTokens = new ArrayList();
        // Splits on the default StringTokenizer delimiters (space, tab, newline, carriage return,
        // form feed). There is no quoting, so a token never contains whitespace.
        StringTokenizer tokenizer = new StringTokenizer(expression);
        while (tokenizer.hasMoreTokens()) {
            expressionTokens.add(tokenizer.nextToken());
        }

        // Stack of labels describing the current parse position for error messages. It always
        // starts with "top", which whereAsString relies on to have an element at index 0.
        ArrayList where = new ArrayList();
        where.add("top");

        DynamicValue result = parse(expressionTokens, context, where);

        // Leftover tokens are always the leftmost ones, since parsing consumes from the end. With
        // a binary "+", "x a b +" leaves "x" and reports 1 extra token.
        if (!expressionTokens.isEmpty()) {
            throw new IllegalArgumentException(expressionTokens.size()
                    + " extra tokens after parse completed");
        }

        return result;
    }

    private static String whereAsString(ArrayList where) {
        StringBuilder result = new StringBuilder();
        result.append(where.get(0));
        for (int i=1; i<where.size(); i++) {
            result.append(" -> ").append(where.get(i));
        }
        return result.toString();
    }

    private DynamicValue parse(ArrayList revTokens, Class context, ArrayList where) {
        // An operator whose operands run past the start of the expression ends here. An empty
        // expression fails at once with path "top".
        if (revTokens.isEmpty()) {
            throw new IllegalArgumentException("ran out of tokens: " + whereAsString(where));
        }
        // Tokens are taken from the end of the list, so the last token of the expression is the
        // root and each operator's operands come before it. For "a b +" the parser takes "+", then
        // "b", then "a".
        String token = (String) revTokens.remove(revTokens.size()-1);

        // try to match the token against the bindings in the order they were added
        for (int i=0; i<_bindings.size(); i++) {

            Binding binding = (Binding) _bindings.get(i);
            // Bindings are tried in the order they were added, and the first match wins. Once a
            // binding matches, no later one is tried, even if its operands then fail to parse.
            // More specific bindings must therefore be added before broader patterns.
            if (binding.isMatch(token, context)) {
                int n = binding.getArgumentContexts().length;
                // Leaf bindings receive null rather than an empty array, so leaf resolvers must
                // not read their argument array.
                DynamicValue[] arguments = (n==0) ? null : new DynamicValue[binding.getArgumentContexts().length];

                // construct arguments (if any)
                for (int chIx=n-1; chIx>=0; chIx--) {
                    // Operands are parsed from last to first because the rightmost operand sits
                    // next to the operator in the token list. In "a b +", args[1] is "b" and
                    // args[0] is "a". A unary path entry is the bare token; other entries add the
                    // 1-based argument number, e.g. "+ (arg 2)".
                    if (n==1) {
                        where.add(token);
                    } else {
                        where.add(token + " (arg " + (chIx+1) + ")");
                    }
                    // The path entry is removed in finally, so the path stays balanced whether the
                    // operand parse returns or throws.
                    try {
                        arguments[chIx] =
                                parse(revTokens, binding.getArgumentContexts()[chIx], where);
                    } finally {
                        where.remove(where.size()-1);
                    }
                }

                // resolve the token given the context and token arguments (if any)
                try {
                    // Only failures of the resolver itself are wrapped here. Errors from the
                    // operand parsing above are already IllegalArgumentExceptions carrying their
                    // own path.
                    return binding.getResolver().resolve(context, token, arguments);
                } catch (RuntimeException err) {
                    // The resolver's message gets the current path appended, e.g. "...: top -> +".
                    throw new IllegalArgumentException(err.getMessage() + ": " + whereAsString(where));
                }
            }
        }

        // Reached when no binding both matches the token and produces a type assignable to the
        // requested context.
        throw new IllegalArgumentException("'" + token + "' cannot be interpreted as a "
            + StringUtil.getShortClassName(context) + ": " + whereAsString(where));
    }
}
