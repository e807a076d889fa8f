package com.sydatro.client;

import com.sydatro.locks.PrimaryKey;
import com.sydatro.locks.PrimaryKeySet;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.ClassPacker;
import com.sydatro.nio.GenericPacker;
import com.sydatro.nio.Packable;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;
import com.sydatro.nio.StringPacker;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Matcher;
import com.sydatro.util.ReflectUtil;
import com.sydatro.util.SerialVersionHelper;
import com.sydatro.util.StringUtil;
import com.sydatro.util.WireCompatible;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * Query provides a representation of matching criteria for some
 * target class, expressible in a supplied XML encoding.
 */
public abstract class Query implements WireCompatible, Externalizable, Matcher, DOMCustomRecreatable,
        Packable {
    private static final long serialVersionUID = SerialVersionHelper.getUID(Query.class);

    /**
     * Zero belongs to no op group, so every isXxx test is false for an uninitialised query, and
     * serializing one throws.
     */
    protected static final char UNINITIALIZED_OP = 0;

    /**
     * These char codes are written to the wire by writeExternal and writePacked, so changing one
     * alters the serialized form. Each must also stay listed in exactly one of the op-group
     * strings below and in VALID_OPS.
     */
    public static final char FALSE_OP = '0';

    public static final char TRUE_OP = '1';

    public static final char AND_OP = '&';

    public static final char OR_OP = '|';

    public static final char NOT_OP = '~';

    public static final char EQUAL_OP = '=';

    public static final char NOT_EQUAL_OP = '!';

    public static final char LESS_THAN_OP = '<';

    public static final char GREATER_THAN_OP = '>';

    public static final char LESS_THAN_OR_EQUAL_OP = '[';

    public static final char GREATER_THAN_OR_EQUAL_OP = ']';

    public static final char IN_OP = 'n';

    public static final char CONTAINS_OP = 'C';

    public static final char CONTAINS_ALL_OP = 'A';

    public static final char CONTAINS_ONE_OF_OP = 'N';

    protected static final String CONSTANT_OPS = "01";

    protected static final String BINARY_OPS = "&|";

    protected static final String UNARY_OPS = "~";

    protected static final String VALUE_OPS = "=!<>][C";

    protected static final String SET_OPS = "nNA";

    /**
     * decodeFromElement searches this string to map XML op names back to codes, so an op left out
     * here cannot be decoded from XML.
     */
    protected static final String VALID_OPS = "01&|~=!<>][CnNA";

    /**
     * FieldConstrainer defines methods which return a new Query which constrains
     * a specific field in some matching class.
     */
    public static class FieldConstrainer {
        Query _query;

        Query.Accessor _accessor;

        /**
         * Creates a new FieldConstrainer
         */
        public FieldConstrainer(Query query, Query.Accessor accessor) {
            _query = query;
            _accessor = accessor;
        }

        /**
         * <code>newInstance</code> is a factory method which creates a new instance
         * of the correct FieldConstrainer subclass for the specified query and accessor.
         */
        public FieldConstrainer newInstance(Query query, Query.Accessor accessor) {
            FieldConstrainer constrainer = new FieldConstrainer(query, accessor);
            // This guard makes a subclass that inherits this method fail instead of quietly
            // producing a base FieldConstrainer. Each subclass must override it to return its own
            // type.
            if (getClass() != constrainer.getClass())
                throw new RuntimeException("newInstance must be overloaded");
            return constrainer;
        }

        /**
         * <code>getPropertyName</code> returns the name of the property field being constrained by
         * this getter.
         */
        public String getPropertyName() {
            return _accessor.getPropertyName();
        }

        /**
         * <code>getAccessor</code> return the accessor instance used to retrieve values
         * of the property field being constrained
         */
        public Query.Accessor getAccessor() {
            return _accessor;
        }

        /**
         * <code>matchAllQuery</code> returns a Query which matches any object.
         */
        public Query matchAllQuery() {
            _query.initConstantOp(TRUE_OP);
            return _query;
        }

        /**
         * <code>matchNoneQuery</code> returns a Query which matches no objects.
         */
        public Query matchNoneQuery() {
            _query.initConstantOp(FALSE_OP);
            return _query;
        }

        /**
         * <code>isEqual</code> constructs a Query which matches objects whose property value
         * equals the specified rhs.
         */
        public Query isEqual(Object value) {
            checkValueCompatibility("isEqual", value);
            _query.initValueOp(EQUAL_OP, getPropertyName(), _accessor, value);
            return _query;
        }

        /**
         * <code>isNotEqual</code> constructs a Query which matches objects whose property value
         * does not equal the specified rhs.
         */
        public Query isNotEqual(Object value) {
            checkValueCompatibility("isNotEqual", value);
            _query.initValueOp(NOT_EQUAL_OP, getPropertyName(), _accessor, value);
            return _query;
        }

        /**
         * <code>isIn</code> constructs a Query which matches objects whose property value
         * is a member of the specified set.
         */
        public Query isIn(Collection values) {
            checkSetCompatibility("isIn", values);
            _query.initSetOp(IN_OP, getPropertyName(), _accessor, values);
            return _query;
        }

        protected void checkValueCompatibility(String methodName, Object value) {
            // Primitive property types are mapped to their wrapper class, so an int property
            // accepts an Integer value. A null value always passes.
            Class pclass = ReflectUtil.getNonPrimitiveClass(_accessor.getPropertyType());
            if (value != null && !pclass.isAssignableFrom(value.getClass())) {
                throw new IllegalArgumentException(methodName + ": can't constrain " + StringUtil.getShortClassName(_accessor.getPropertyType()) + " " + _accessor.getPropertyName() + " with value of type " + StringUtil.getShortClassNameForInstance(value));
            }
        }

        protected void checkSetCompatibility(String methodName, Collection values) {
            Class pclass = ReflectUtil.getNonPrimitiveClass(_accessor.getPropertyType());
            // Every element is checked, and the first incompatible one throws. Null elements pass.
            for (Object value : values) {
                if (value != null && !pclass.isAssignableFrom(value.getClass())) {
                    throw new IllegalArgumentException(methodName + ": can't constrain " + StringUtil.getShortClassName(_accessor.getPropertyType()) + " " + _accessor.getPropertyName() + " to membership in a set containing a " + StringUtil.getShortClassNameForInstance(value));
                }
            }
        }
    }

    /**
     * ContainingFieldConstrainer defines methods which return a new Query which constrains
     * a field containing a collection or set.
     */
    public static class ContainingFieldConstrainer extends FieldConstrainer {
        /**
         * Creates a new ContainingFieldConstrainer
         */
        public ContainingFieldConstrainer(Query query, Query.Accessor accessor) {
            super(query, accessor);
        }

        public FieldConstrainer newInstance(Query query, Query.Accessor accessor) {
            return new ContainingFieldConstrainer(query, accessor);
        }

        /**
         * <code>contains</code> constructs a Query which matches objects whose property value
         * contains the specified rhs. If the property is a PrimaryKeySet, the rhs must be a
         * PrimaryKey with the same lock order major
         */
        public Query contains(Object value) {
            checkContainsCompatibility("contains", value);
            _query.initValueOp(CONTAINS_OP, getPropertyName(), _accessor, value);
            return _query;
        }

        protected void checkContainsCompatibility(String methodName, Object value) {
            Class propType = _accessor.getPropertyType();
            // Only PrimaryKeySet properties are checked; for other property types any value is
            // accepted. The property's lock order major comes from its static EMPTY field. If that
            // lookup fails it stays -1, and then any PrimaryKey with a non-negative major passes.
            if (PrimaryKeySet.class.isAssignableFrom(propType)) {
                int propLockOrderMajor = -1;
                try {
                    propLockOrderMajor = ((PrimaryKeySet)propType.getField("EMPTY").get(null)).getLockOrderMajor();
                } catch (Exception ex) {}
                int lockOrderMajor = -1;
                if (value instanceof PrimaryKey) {
                    lockOrderMajor = ((PrimaryKey)value).getLockOrderMajor();
                }

                // A value that is not a PrimaryKey, or has a negative major, is always rejected. A
                // known property major must match exactly. For example, a property with major 3
                // accepts a key with major 3 and rejects one with major 5. A property major of 0
                // is treated like an unknown one.
                if (lockOrderMajor < 0 || (propLockOrderMajor > 0 && lockOrderMajor != propLockOrderMajor)) {
                    throw new IllegalArgumentException(methodName + ": " + StringUtil.getShortClassName(_accessor.getPropertyType()) + " can not be constrained to contain a " + StringUtil.getShortClassNameForInstance(value) + ", rhs must be a PrimaryKey with the same lock order major");                
                }
            }
        }

        /**
         * <code>containsAll</code> constructs a Query which matches objects whose property value
         * is a collection which contains all of the specified collection.
         */
        public Query containsAll(Collection values) {
            for (Object value : values) {
                checkContainsCompatibility("containsAll", value);
            }
            _query.initSetOp(CONTAINS_ALL_OP, getPropertyName(), _accessor, values);
            return _query;
        }

        /**
         * <code>containsOneOf</code> constructs a Query which matches objects whose property value
         * is a collection which contains at least one member of the specified set.
         */
        public Query containsOneOf(Collection values) {
            for (Object value : values) {
                checkContainsCompatibility("containsOneOf", value);
            }
            _query.initSetOp(CONTAINS_ONE_OF_OP, getPropertyName(), _accessor, values);
            return _query;
        }
    }

    /**
     * ComparableFieldConstrainer defines methods which return a new Query which constrains
     * a comparable field in some matching class.
     */
    public static class ComparableFieldConstrainer extends FieldConstrainer {
        /**
         * Creates a new ComparableFieldConstrainer
         */
        public ComparableFieldConstrainer(Query query, Query.Accessor accessor) {
            super(query, accessor);
        }

        public FieldConstrainer newInstance(Query query, Query.Accessor accessor) {
            return new ComparableFieldConstrainer(query, accessor);
        }

        /**
         * <code>isLessThan</code> constructs a Query which matches objects whose property
         * value is less than the specified value.
         */
        public Query isLessThan(Object value) {
            checkValueCompatibility("isLessThan", value);
            _query.initValueOp(LESS_THAN_OP, getPropertyName(), _accessor, value);
            return _query;
        }


        /**
         * <code>isLessThanOrEqual</code> constructs a Query which matches objects whose property
         * value is less than or equal to the specified value.
         */
        public Query isLessThanOrEqual(Object value) {
            checkValueCompatibility("isLessThanOrEqual", value);
            _query.initValueOp(LESS_THAN_OR_EQUAL_OP, getPropertyName(), _accessor, value);
            return _query;
        }


        /**
         * <code>isGreaterThan</code> constructs a Query which matches objects whose property
         * value is greater than the specified value.
         */
        public Query isGreaterThan(Object value) {
            checkValueCompatibility("isGreaterThan", value);
            _query.initValueOp(GREATER_THAN_OP, getPropertyName(), _accessor, value);
            return _query;
        }


        /**
         * <code>isGreaterThanOrEqual</code> constructs a Query which matches objects whose property
         * value is greater than or equal to the specified value.
         */
        public Query isGreaterThanOrEqual(Object value) {
            checkValueCompatibility("isGreaterThanOrEqual", value);
            _query.initValueOp(GREATER_THAN_OR_EQUAL_OP, getPropertyName(), _accessor, value);
            return _query;
        }
    }

    protected static class ObjectQuery extends Query {
        private static final long serialVersionUID = SerialVersionHelper.getUID(ObjectQuery.class);

        public ObjectQuery() {
            super();
        }

        /**
         * <code>getMatchingClass</code> returns the class this matcher can match
         * with. It must be a minimal set of information, i.e. any objects which
         * are not assignable to the matching class will fail the match
         * without any further inspection by the match method.
         */
        public Class getMatchingClass() {
            return Object.class;
        }

        /**
         * Create a new instance of the correct subclass. Used by and() or
         * or() to limit the operand subtypes.
         */
        protected Query newInstance() {
            return new ObjectQuery();
        }
    }
    /**
     * This query matches any object: its matching class is Object and its op is constant true.
     */
    public static final Query ALL_MATCH;
    static {
        ALL_MATCH = new ObjectQuery();
        ALL_MATCH.initConstantOp(TRUE_OP);
    }

    private transient int _hash = 0;

    private char _op = UNINITIALIZED_OP;

    private Query _lhs;

    private Query _rhs;

    private String _propertyName;

    private Query.Accessor _accessor;

    private Object _value;

    private transient Class _verifiedImplClass;


    /**
     * Creates a new Query
     */
    protected Query() {
    }

    /**
     * Copies the top-level structure of clone into this uninitialised query. Operands, accessor
     * and value are shared by reference, not deep-copied; only the outer node, and so the matching
     * class, changes.
     */
    private void initClone(Query clone) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();

        if (clone.isConstant()) {
            initConstantOp(clone.getOp());
        } else if (clone.isBinaryLogic()) {
            initBinaryOp(clone.getBinaryLeftInput(), clone.getOp(), clone.getBinaryRightInput());
        } else if (clone.isUnaryLogic()) {
            initUnaryOp(clone.getOp(), clone.getUnaryInput());
        } else if (clone.isValueConstraint()) {
            initValueOp(clone.getOp(), clone.getPropertyName(), clone.getPropertyAccessor(), clone.getValueConstraintRhs());
        } else if (clone.isMembershipConstraint()) {
            initSetOp(clone.getOp(), clone.getPropertyName(), clone.getPropertyAccessor(), clone.getMembershipConstraintCollection());
        } else {
            throw new IllegalArgumentException("unknown query type " + clone);
        }
    }

    protected void initConstantOp(char op) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();
        if (CONSTANT_OPS.indexOf(op) < 0)
            throw new IllegalArgumentException(op + " is not in CONSTANT_OPS");                
        _op = op;
    }

    protected void initBinaryOp(Query lhs, char op, Query rhs) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();
        if (BINARY_OPS.indexOf(op) < 0)
            throw new IllegalArgumentException(op + " is not in BINARY_OPS");        
        _lhs = lhs;
        _op = op;
        _rhs = rhs;
    }

    protected void initUnaryOp(char op, Query input) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();
        if (UNARY_OPS.indexOf(op) < 0)
            throw new IllegalArgumentException(op + " is not in UNARY_OPS");        
        _lhs = input;
        _op = op;
    }

    /**
     * Each Query is initialised exactly once: every init method throws IllegalStateException
     * unless the op is still UNINITIALIZED_OP. After that the query never changes, so trees can
     * share subqueries freely. It also means a FieldConstrainer, which initialises its own _query
     * in place, can produce only one constraint; a second call on it throws.
     */
    protected void initValueOp(char op, String propertyName, Query.Accessor accessor, Object value) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();
        if (VALUE_OPS.indexOf(op) < 0)
            throw new IllegalArgumentException(op + " is not in VALUE_OPS");        
        _op = op;
        _propertyName = propertyName;
        _accessor = accessor;
        _value = value;
    }

    protected void initSetOp(char op, String propertyName, Query.Accessor accessor, Collection collection) {
        if (_op != UNINITIALIZED_OP)
            throw new IllegalStateException();
        if (SET_OPS.indexOf(op) < 0)
            throw new IllegalArgumentException(op + " is not in SET_OPS");        
        _op = op;
        _propertyName = propertyName;
        _accessor = accessor;
        _value = collection;
    }

    /**
     * <code>getMatchingClass</code> returns the class this matcher can match
     * with. It must be a minimal set of information, i.e. any objects which
     * are not assignable to the matching class will fail the match
     * without any further inspection by the match method.
     */
    public abstract Class getMatchingClass();

    /**
     * <code>getOp</code> returns the operation code for this query.
     */
    public char getOp() {
        // Fails fast on an uninitialised query rather than returning the zero code.
        if (_op == UNINITIALIZED_OP) throw new IllegalStateException();
        return _op;
    }

    /**
     * <code>isConstant</code> returns true when this query is a matchNoneQuery
     * or a matchAllQuery.
     */
    public boolean isConstant() {
        return CONSTANT_OPS.indexOf(_op) >= 0;
    }

    /**
     * <code>isConstantTrue</code> returns true when this is a matchAllQuery.
     */
    public boolean isConstantTrue() {
        return _op == TRUE_OP;
    }

    /**
     * <code>isUnaryLogic</code> returns true when this query modifies the true/false
     * match status of another query in a unary operation.
     */
    public boolean isUnaryLogic() {
        return UNARY_OPS.indexOf(_op) >= 0;
    }

    /**
     * <code>getUnaryOperator</code> returns the logic operator of this unary query.
     */
    public char getUnaryOperator() {
        if (!isUnaryLogic()) throw new IllegalStateException();
        return _op;
    }

    /**
     * <code>getUnaryInput</code> returns the operand of this unary query.
     */
    public Query getUnaryInput() {
        if (!isUnaryLogic()) throw new IllegalStateException();
        return _lhs;
    }

    /**
     * <code>isBinaryLogic</code> returns true when this query combines the true/false
     * match status of two other queries in a binary operation.
     */
    public boolean isBinaryLogic() {
        return BINARY_OPS.indexOf(_op) >= 0;
    }

    /**
     * <code>getBinaryOperator</code> returns the logic operator of this binary query.
     */
    public char getBinaryOperator() {
        if (!isBinaryLogic()) throw new IllegalStateException();
        return _op;
    }

    /**
     * <code>getBinaryLeftInput</code> returns the left operand of this binary query.
     */
    public Query getBinaryLeftInput() {
        if (!isBinaryLogic()) throw new IllegalStateException();
        return _lhs;
    }

    /**
     * <code>getBinaryRightInput</code> returns the right operand of this binary query.
     */
    public Query getBinaryRightInput() {
        if (!isBinaryLogic()) throw new IllegalStateException();
        return _rhs;
    }

    /**
     * <code>isValueConstraint</code> returns true when this query constrains a value
     * property to be relationally comparable to some value.
     */
    public boolean isValueConstraint() {
        return VALUE_OPS.indexOf(_op) >= 0;
    }

    /**
     * <code>getValueConstraintOperator</code> returns the logic operation for this constraint query.
     */
    public char getValueConstraintOperator() {
        if (!isValueConstraint()) throw new IllegalStateException();
        return _op;
    }

    /**
     * <code>getPropertyName</code> returns the name of the property field being constrained by
     * this getter.
     */
    public String getPropertyName() {
        // Only value and membership constraints carry a property name and accessor; other kinds
        // throw.
        if (!isValueConstraint() && !isMembershipConstraint()) throw new IllegalStateException();
        return _propertyName;
    }

    /**
     * <code>getPropertyAccessor</code> return the accessor instance used to retrieve values
     * of the property field being constrained
     */
    public Query.Accessor getPropertyAccessor() {
        if (!isValueConstraint() && !isMembershipConstraint()) throw new IllegalStateException();
        return _accessor;
    }

    /**
     * <code>getPropertyValue</code> returns the value of the queried property for the specified
     * matching object using the Query.Accessor
     */
    public Object getPropertyValue(Object obj) {
        if (!isValueConstraint() && !isMembershipConstraint()) throw new IllegalStateException();
        return _accessor.getPropertyValue(obj);
    }

    /**
     * <code>getValueConstraintRhs</code> returns the right hand side value of this constraint query.
     */
    public Object getValueConstraintRhs() {
        if (!isValueConstraint()) throw new IllegalStateException();
        return _value;
    }

    /**
     * <code>isMembershipConstraint</code> returns true when this query constrains a property
     * to be a member of some set of values.
     */
    public boolean isMembershipConstraint() {
        return SET_OPS.indexOf(_op) >= 0;
    }

    /**
     * <code>getMembershipConstraintCollection</code> returns the set of values this query
     * constrains a property to be a member of.
     */
    public Collection getMembershipConstraintCollection() {
        if (!isMembershipConstraint()) throw new IllegalStateException();
        return (Collection) _value;
    }

    /**
     * <code>isMatch</code> returns true iff the specified object satisfies the
     * matching criteria.
     */
    public boolean isMatch(Object obj) {
        // check the object's class, caching the last class found assignable
        Class objClass = obj.getClass();
        // Only the last class that passed the assignability check is remembered. A class that
        // fails is checked again on every call. The cache is transient, so a deserialised query
        // starts empty.
        if (objClass != _verifiedImplClass) {
            if (!getMatchingClass().isAssignableFrom(objClass))
                return false;
            _verifiedImplClass = objClass;
        }

        // now do the full match
        switch (_op) {
            case UNINITIALIZED_OP:
                throw new IllegalStateException();

            case FALSE_OP:
                return false;
            case TRUE_OP:
                return true;

            case AND_OP:
                return _lhs.isMatch(obj) && _rhs.isMatch(obj);
            case OR_OP:
                return _lhs.isMatch(obj) || _rhs.isMatch(obj);
            case NOT_OP:
                return !_lhs.isMatch(obj);

            case EQUAL_OP:
            case NOT_EQUAL_OP:
            case LESS_THAN_OP:
            case GREATER_THAN_OP:
            case LESS_THAN_OR_EQUAL_OP:
            case GREATER_THAN_OR_EQUAL_OP:
            case IN_OP:
            case CONTAINS_OP:
            case CONTAINS_ALL_OP:
            case CONTAINS_ONE_OF_OP:
                Object propVal = _accessor.getPropertyValue(obj);
                if (_op == EQUAL_OP) {
                    return isEqual(propVal);
                } else if (_op == NOT_EQUAL_OP) {
                    return !isEqual(propVal);
                } else if (_op == IN_OP) {
                    // A null membership collection never matches; otherwise the test is the
                    // collection's own contains(), so its equality rules apply.
                    return _value != null && ((Collection) _value).contains(propVal);
                } else if (_op == CONTAINS_OP) {
                    return propVal != null && ((Collection)propVal).contains(_value);
                } else if (_op == CONTAINS_ALL_OP) {
                    // A null required collection matches everything. A null or empty property
                    // collection matches only when the required collection is also empty. For
                    // example, a required {} against a property [] gives true, and a required {a}
                    // against [] gives false.
                    if (_value == null)
                        return true;

                    Collection propValCol = (Collection)propVal;
                    if (propValCol == null || propValCol.isEmpty())
                        return ((Collection)_value).isEmpty();
                    for (Object val : (Collection)_value) {
                        if (!propValCol.contains(val))
                            return false;
                    }
                    return true;
                } else if (_op == CONTAINS_ONE_OF_OP) {
                    // Anything null or empty gives false, including an empty required collection,
                    // so "contains one of {}" never matches.
                    Collection propValCol = (Collection)propVal;
                    if (_value == null || propVal == null || propValCol.isEmpty())
                        return false;
                    for (Object val : (Collection)_value) {
                        if (propValCol.contains(val))
                            return true;
                    }
                    return false;
                }

                // The ordering comes from the property value's own compareTo against the rhs, so
                // the property type determines how the rhs is compared.
                int cmp = ((Comparable) propVal).compareTo(_value);
                switch (_op) {
                    case LESS_THAN_OP:
                        return cmp < 0;
                    case GREATER_THAN_OP:
                        return cmp > 0;
                    case LESS_THAN_OR_EQUAL_OP:
                        return cmp <= 0;
                    case GREATER_THAN_OR_EQUAL_OP:
                        return cmp >= 0;
                }
                throw new RuntimeException("logic error");
            default:
                throw new RuntimeException("invalid operator '" + _op + "'");
        }
    }

    /**
     * Two Numbers are compared with compareTo rather than equals, so values such as BigDecimal 1.0
     * and 1.00 count as equal here. Two nulls are equal; null against non-null is not.
     */
    private boolean isEqual(Object val) {
        return (val instanceof Number && _value instanceof Number) ?
                val == _value || ((Comparable) val).compareTo(_value) == 0 :
                val == _value || (val != null && _value != null && val.equals(_value));
    }

    /**
     * Create a new instance of the correct subclass. Used by and() or
     * or() to limit the operand subtypes.
     */
    protected abstract Query newInstance();

    /**
     * <code>not</code> builds a new Query which represents the logic inverse of
     * this query.
     */
    public Query not() {
        // Rewrites rather than wraps where a direct complement exists. AND/OR use De Morgan, for
        // example not(a && b) becomes !a || !b, and relational ops flip, for example not(x < 5)
        // becomes x >= 5. IN and the contains ops fall to the default and are wrapped in NOT.
        Query q = newInstance();
        switch (_op) {
            case FALSE_OP:
                q.initConstantOp(TRUE_OP);
                break;
            case TRUE_OP:
                q.initConstantOp(FALSE_OP);
                break;

            case AND_OP:
                q.initBinaryOp(_lhs.not(), OR_OP, _rhs.not());
                break;
            case OR_OP:
                q.initBinaryOp(_lhs.not(), AND_OP, _rhs.not());
                break;
            case NOT_OP:
                // The double negation returns the inner query itself, not a new instance of this
                // subclass; the freshly created q is dropped.
                q = _lhs;
                break;

            case EQUAL_OP:
                q.initValueOp(NOT_EQUAL_OP, _propertyName, _accessor, _value);
                break;
            case NOT_EQUAL_OP:
                q.initValueOp(EQUAL_OP, _propertyName, _accessor, _value);
                break;
            case LESS_THAN_OP:
                q.initValueOp(GREATER_THAN_OR_EQUAL_OP, _propertyName, _accessor, _value);
                break;
            case GREATER_THAN_OP:
                q.initValueOp(LESS_THAN_OR_EQUAL_OP, _propertyName, _accessor, _value);
                break;
            case LESS_THAN_OR_EQUAL_OP:
                q.initValueOp(GREATER_THAN_OP, _propertyName, _accessor, _value);
                break;
            case GREATER_THAN_OR_EQUAL_OP:
                q.initValueOp(LESS_THAN_OP, _propertyName, _accessor, _value);
                break;
            default:
                q.initUnaryOp(NOT_OP, this);
                break;
        }
        return q;
    }

    /**
     * <code>and</code> builds a new Query which represents the AND intersection of
     * this query and the specified query.
     */
    public Query and(Query rhs) {
        // The result takes the narrower of the two matching classes, because only objects
        // assignable to both can satisfy an AND. Unrelated classes are rejected rather than
        // widened.
        Query q;
        Class lclass = getMatchingClass();
        Class rclass = rhs.getMatchingClass();
        if (lclass == rclass || rclass.isAssignableFrom(lclass)) {
            q = newInstance();
        } else if (lclass.isAssignableFrom(rclass)) {
            q = rhs.newInstance();
        } else {
            throw new UnsupportedOperationException("cannot compute AND matching "
                    + lclass + " and " + rclass + ", neither is assignable to the other");
        }

        // A constant operand lets the other side stand alone. An operand is returned unchanged
        // only when its matching class equals the result's; otherwise its structure is copied via
        // initClone, so the result keeps the narrower matching class.
        if (isConstant()) {
            if (isConstantTrue()) {
                if (q.getMatchingClass() == rhs.getMatchingClass()) {
                    return rhs;
                } else {
                    q.initClone(rhs);
                }
            } else {
                if (q.getMatchingClass() == getMatchingClass()) {
                    return this;
                } else {
                    q.initConstantOp(FALSE_OP);
                }
            }
        } else if (rhs.isConstant()) {
            if (rhs.isConstantTrue()) {
                if (q.getMatchingClass() == getMatchingClass()) {
                    return this;
                } else {
                    q.initClone(this);
                }
            } else {
                if (q.getMatchingClass() == rhs.getMatchingClass()) {
                    return rhs;
                } else {
                    q.initConstantOp(FALSE_OP);
                }
            }
        } else {
            if (q.getMatchingClass() == getMatchingClass() && this.equals(rhs)) {
                return this;
            }
            q.initBinaryOp(this, AND_OP, rhs);
        }
        return q;
    }

    /**
     * <code>or</code> builds a new Query which represents the OR union of
     * this query and the specified query.
     */
    public Query or(Query rhs) {
        // Unlike and(), the result takes the wider of the two matching classes, falling back to
        // ObjectQuery (matches Object) when neither class is assignable to the other, because
        // either side may accept the object.
        Query q;
        Class lclass = getMatchingClass();
        Class rclass = rhs.getMatchingClass();
        if (lclass == rclass || rclass.isAssignableFrom(lclass)) {
            q = rhs.newInstance();
        } else if (lclass.isAssignableFrom(rclass)) {
            q = newInstance();
        } else {
            q = new Query.ObjectQuery();
        }

        // Same shortcut rules as and(): an operand is returned as-is only if its matching class
        // already equals the result's, otherwise it is rebuilt in q.
        if (isConstant()) {
            if (isConstantTrue()) {
                if (q.getMatchingClass() == getMatchingClass()) {
                    return this;
                } else {
                    q.initConstantOp(TRUE_OP);
                }
            } else {
                if (q.getMatchingClass() == rhs.getMatchingClass()) {
                    return rhs;
                } else {
                    q.initClone(rhs);
                }
            }
        } else if (rhs.isConstant()) {
            if (rhs.isConstantTrue()) {
                if (q.getMatchingClass() == rhs.getMatchingClass()) {
                    return rhs;
                } else {
                    q.initConstantOp(TRUE_OP);
                }
            } else {
                if (q.getMatchingClass() == getMatchingClass()) {
                    return this;
                } else {
                    q.initClone(this);
                }
            }
        } else {
            if (q.getMatchingClass() == getMatchingClass() && this.equals(rhs)) {
                return this;
            }
            q.initBinaryOp(this, OR_OP, rhs);
        }
        return q;
    }

    /**
     * Returns this unchanged when the same operand is passed in. Otherwise a new instance of this
     * subclass is built with the other operand and op kept.
     */
    public Query withReplaceBinaryLeftInput(Query query) {
        if (_lhs == query) return this;
        Query q = newInstance();
        q.initBinaryOp(query, _op, _rhs);
        return q;
    }

    public Query withReplaceBinaryRightInput(Query query) {
        if (_rhs == query) return this;
        Query q = newInstance();
        q.initBinaryOp(_lhs, _op, query);
        return q;
    }

    public Query withReplaceUnaryInput(Query query) {
        if (_lhs == query) return this;
        Query q = newInstance();
        q.initUnaryOp(_op, query);
        return q;
    }

    /**
     * This returns true only when the matcher is a Query that matches everything and its matching
     * class is the same as, or wider than, this one. Every other case returns false.
     */
    public boolean isMatchSubsetOf(Matcher matcher) {
        Class lclass = getMatchingClass();
        Class rclass = matcher.getMatchingClass();
        if (rclass == lclass || rclass.isAssignableFrom(lclass)) {
            if (matcher instanceof Query) {
                return ((Query)matcher).isConstantTrue();
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Called by ObjectInput when reading an Externalized object.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The operand layout is chosen by the op group, and it must match the layout writeExternal
        // uses for the same group.
        char op = in.readChar();
        if (CONSTANT_OPS.indexOf(op) >= 0) {
            initConstantOp(op);
        } else if (UNARY_OPS.indexOf(op) >= 0) {
            initUnaryOp(op, (Query) IOUtil.readObject(in));
        } else if (BINARY_OPS.indexOf(op) >= 0) {
            // Arguments are evaluated left to right, so the left operand comes off the stream
            // first, as writeExternal wrote it.
            initBinaryOp((Query) IOUtil.readObject(in), op, (Query) IOUtil.readObject(in));
        } else if (VALUE_OPS.indexOf(op) >= 0 || SET_OPS.indexOf(op) >= 0) {
            String propName = (String) IOUtil.readObject(in);
            Query.Accessor accessor = (Query.Accessor) IOUtil.readObject(in);
            Object value = IOUtil.readObject(in);
            if (SET_OPS.indexOf(op) >= 0) {
                initSetOp(op, propName, accessor, (Collection) value);
            } else {
                initValueOp(op, propName, accessor, value);
            }
        } else {
            throw new StreamCorruptedException("invalid op code");
        }
    }

    /**
     * Called by ObjectOutput when writing an Externalized object.
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Uninitialised queries cannot be written, since their op has no defined operand layout.
        if (_op == UNINITIALIZED_OP)
            throw new IllegalStateException();

        out.writeChar(_op);
        if (CONSTANT_OPS.indexOf(_op) >= 0) {
            // constants carry no operands
        } else if (UNARY_OPS.indexOf(_op) >= 0) {
            IOUtil.writeObject(out, _lhs);
        } else if (BINARY_OPS.indexOf(_op) >= 0) {
            IOUtil.writeObject(out, _lhs);
            IOUtil.writeObject(out, _rhs);
        } else if (VALUE_OPS.indexOf(_op) >= 0 || SET_OPS.indexOf(_op) >= 0) {
            IOUtil.writeObject(out, _propertyName);
            IOUtil.writeObject(out, _accessor);
            IOUtil.writeObject(out, _value);
        } else {
            throw new RuntimeException("Invalid opcode " + _op);
        }
    }

    /**
     * <code>getPacker</code> returns a Packer able to read and write
     * instances of this class using packed formatting.
     */
    public Packer getPacker() {
        return PACKER;
    }

    public static P PACKER = new P();

    public static class P extends AbstractPacker {
        /**
         * Called by PackedDataSource when reading a packed object
         */
        public Object readPacked(PackedDataSource in)
                throws IOException, ClassNotFoundException {
            // A leading boolean marks null; a false value means nothing else follows for this
            // object.
            if (!in.readBoolean()) return null;

            // The concrete subclass is recreated through its no-argument constructor, so every
            // Query subclass sent this way needs one. The op and operands are then applied through
            // the same init methods used by the builders.
            Class clazz = (Class)in.readSharedRef(ClassPacker.INSTANCE);
            Query query;
            try {
                query = (Query)clazz.newInstance();
            } catch(IllegalAccessException ex) {
                throw new RuntimeException("unexpected", ex);
            } catch(InstantiationException ex) {
                throw new RuntimeException("unexpected", ex);
            }

            char op = in.readChar();
            if (CONSTANT_OPS.indexOf(op) >= 0) {
                query.initConstantOp(op);
            } else if (UNARY_OPS.indexOf(op) >= 0) {
                query.initUnaryOp(op, (Query)GenericPacker.INSTANCE.readPacked(in));
            } else if (BINARY_OPS.indexOf(op) >= 0) {
                // Java evaluates arguments left to right, so the left operand is read before the
                // right, matching the order writePacked writes them.
                query.initBinaryOp((Query)GenericPacker.INSTANCE.readPacked(in), op, (Query)GenericPacker.INSTANCE.readPacked(in));
            } else if (VALUE_OPS.indexOf(op) >= 0 || SET_OPS.indexOf(op) >= 0) {
                String propName = (String)StringPacker.INSTANCE.readPacked(in);
                Query.Accessor accessor = (Query.Accessor)in.readSharedRef(GenericPacker.INSTANCE);
                Object value = GenericPacker.INSTANCE.readPacked(in);
                if (SET_OPS.indexOf(op) >= 0) {
                    query.initSetOp(op, propName, accessor, (Collection)value);
                } else {
                    query.initValueOp(op, propName, accessor, value);
                }
            } else {
                throw new StreamCorruptedException("invalid op code");
            }
            return query;
        }

        /**
         * Called by PackedDataSink when writing a packed object
         */
        public void writePacked(PackedDataSink out, Object obj)
                throws IOException {
            // This writes the null marker that readPacked checks first.
            if (obj == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);

                Query query = (Query)obj;
                out.writeSharedRef(ClassPacker.INSTANCE, query.getClass());

                // The fields are written in the order op, then operands, with one encoder per
                // field: class shared ref, char, then lhs/rhs, or property name (StringPacker),
                // accessor (shared ref), value (GenericPacker). readPacked must mirror this order
                // and these encoders exactly.
                char op = query._op;
                if (op == UNINITIALIZED_OP)
                    throw new IllegalStateException();

                out.writeChar(op);
                if (CONSTANT_OPS.indexOf(op) >= 0) {
                    // constants carry no operands
                } else if (UNARY_OPS.indexOf(op) >= 0) {
                    GenericPacker.INSTANCE.writePacked(out, query._lhs);
                } else if (BINARY_OPS.indexOf(op) >= 0) {
                    GenericPacker.INSTANCE.writePacked(out, query._lhs);
                    GenericPacker.INSTANCE.writePacked(out, query._rhs);
                } else if (VALUE_OPS.indexOf(op) >= 0 || SET_OPS.indexOf(op) >= 0) {
                    StringPacker.INSTANCE.writePacked(out, query._propertyName);
                    out.writeSharedRef(GenericPacker.INSTANCE, query._accessor);
                    GenericPacker.INSTANCE.writePacked(out, query._value);
                } else {
                    throw new RuntimeException("Invalid opcode " + op);
                }
            }
        }
    }

    /**
     * Return true if the specified object is another Query and both
     * have gone through the same creation recipe, have the same matching
     * class and all parameters used to create them match.
     * Does not attempt to detect equivalences, like AND(TRUE_QUERY, A) equals A.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Query)) return false;
        Query query = (Query) obj;
        if (_op != query._op) return false;
        Class lclass = getMatchingClass();
        Class rclass = query.getMatchingClass();
        // Matching classes are compared by identity, so structurally identical queries over
        // different subclasses are unequal.
        if (lclass != rclass) return false;

        if (CONSTANT_OPS.indexOf(_op) >= 0) {
            return true;
        } else if (UNARY_OPS.indexOf(_op) >= 0) {
            return _lhs.equals(query._lhs);
        } else if (BINARY_OPS.indexOf(_op) >= 0) {
            return _lhs.equals(query._lhs) && _rhs.equals(query._rhs);
        } else if (VALUE_OPS.indexOf(_op) >= 0 || SET_OPS.indexOf(_op) >= 0) {
            // The property name and value decide equality; the accessor is not compared, and
            // hashCode follows the same fields.
            return (_propertyName.equals(query._propertyName) && (_value == query._value || (_value != null && query._value != null && _value.equals(query._value))));
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * <code>hashCode</code> returns a hash value created from the logic equivalent
     * parts of this query.
     */
    public int hashCode() {
        if (_hash == 0) {
            if (_op == UNINITIALIZED_OP)
                throw new IllegalStateException();

            // A cached value of 0 means "not yet computed", so a computed 0 is replaced by 1
            // below. Accessors are left out, consistent with equals. For example, a constant
            // TRUE_OP query hashes to the matching class hash XOR 49, since '1' is char 49.
            _hash = getMatchingClass().hashCode() ^ _op;
            if (UNARY_OPS.indexOf(_op) >= 0) {
                _hash = (_hash * 137) ^ _lhs.hashCode();
            } else if (BINARY_OPS.indexOf(_op) >= 0) {
                _hash = ((_hash * 137) ^ _lhs.hashCode()) * 137 ^ _rhs.hashCode();
            } else if (VALUE_OPS.indexOf(_op) >= 0 || SET_OPS.indexOf(_op) >= 0) {
                _hash = ((_hash * 137) ^ _propertyName.hashCode()) * 137 ^ ((_value == null) ? 0 : _value.hashCode());
            }
            if (_hash == 0)
                _hash = 1;
        }
        return _hash;
    }

    public String toString() {
        switch (_op) {
            case UNINITIALIZED_OP:
                throw new IllegalStateException();

            case FALSE_OP:
                return "false";
            case TRUE_OP:
                return "true";

            case AND_OP:
                return "(" + _lhs + ") && (" + _rhs + ")";
            case OR_OP:
                return "(" + _lhs + ") || (" + _rhs + ")";
            case NOT_OP:
                return "!(" + _lhs + ")";

            case EQUAL_OP:
                return _propertyName + " == " + valueOrTimeFmt(_propertyName, _value);
            case NOT_EQUAL_OP:
                return _propertyName + " != " + valueOrTimeFmt(_propertyName, _value);
            case LESS_THAN_OP:
                return _propertyName + " < " + valueOrTimeFmt(_propertyName, _value);
            case GREATER_THAN_OP:
                return _propertyName + " > " + valueOrTimeFmt(_propertyName, _value);
            case LESS_THAN_OR_EQUAL_OP:
                return _propertyName + " <= " + valueOrTimeFmt(_propertyName, _value);
            case GREATER_THAN_OR_EQUAL_OP:
                return _propertyName + " >= " + valueOrTimeFmt(_propertyName, _value);
            case IN_OP:
                return _propertyName + " in " + getCollectionString((Collection)_value, _propertyName);
            case CONTAINS_OP:
                return _propertyName + " contains " + _value;
            case CONTAINS_ALL_OP:
                return _propertyName + " contains all " + getCollectionString((Collection)_value, _propertyName);
            case CONTAINS_ONE_OF_OP:
                return _propertyName + " contains one of " + getCollectionString((Collection)_value, _propertyName);
            default:
                throw new RuntimeException("invalid operator '" + _op + "'");
        }
    }

    private static Object valueOrTimeFmt(String propertyName, Object value) {
        // Long values of properties whose names end in "Time" or "time" are shown as UTC dates; 0
        // is shown raw.
        if (value instanceof Long && (propertyName.endsWith("Time") || propertyName.endsWith("time"))) {
            long v = ((Long) value).longValue();
            return (v == 0) ? value : StringUtil.getShortUTCDate(v);
        } else {
            return value;
        }
    }

    /**
     * Elements are sorted when the first one is Comparable, which gives stable output. For
     * example, {3, 1} prints as "{ 1, 3 }", and an empty collection prints as "{}".
     */
    private static String getCollectionString(Collection collection, String propertyName) {
        StringBuilder sb = new StringBuilder("{");
        if (collection.isEmpty()) {
            sb.append('}');
        } else {
            Object[] values = collection.toArray();
            if (values.length > 0 && values[0] instanceof Comparable) {
                Arrays.sort(values);
            }
            for (int i = 0; i < values.length; i++) {
                sb.append((i > 0) ? ", " : " ");
                sb.append(valueOrTimeFmt(propertyName, values[i]));
            }
            sb.append(" }");
        }
        return sb.toString();
    }

    /**
     * <code>defaultElementName</code> returns the xml tag name to use
     * when encoding
     * an instance of this class into an XML representation.
     *
     * @see com.sydatro.xml.DOMCustomRecreatable
     */
    public String defaultElementName() {
        return getOpName(_op);
    }

    private static String getOpName(char op) {
        switch (op) {
            case FALSE_OP:
                return "false";
            case TRUE_OP:
                return "true";

            case AND_OP:
                return "and";
            case OR_OP:
                return "or";
            case NOT_OP:
                return "not";

            case EQUAL_OP:
                return "eq";
            case NOT_EQUAL_OP:
                return "ne";
            case LESS_THAN_OP:
                return "lt";
            case GREATER_THAN_OP:
                return "gt";
            case LESS_THAN_OR_EQUAL_OP:
                return "le";
            case GREATER_THAN_OR_EQUAL_OP:
                return "ge";
            case IN_OP:
                return "in";
            case CONTAINS_OP:
                return "contains";
            case CONTAINS_ALL_OP:
                return "contains-all";
            case CONTAINS_ONE_OF_OP:
                return "contains-one-of";
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * <code>encodeToElement</code> adds domElement data for this object to the supplied xml domElement.
     * Used for recursive encoding.
     *
     * @see com.sydatro.xml.DOMCustomRecreatable
     */
    public void encodeToElement(DOMEncoder encoder, Element domElement) {
        // The op attribute is written only when the tag name differs from the op name.
        // decodeFromElement falls back to the tag name when the attribute is absent.
        String opName = getOpName(_op);
        if (!domElement.getTagName().equals(opName))
            domElement.setAttribute("op", opName);

        if (UNARY_OPS.indexOf(_op) >= 0) {
            // Children are appended lhs first, then rhs, which is the order decodeFromElement
            // removes them in.
            domElement.appendChild(encoder.encode(null, getClass(), _lhs));
        } else if (BINARY_OPS.indexOf(_op) >= 0) {
            domElement.appendChild(encoder.encode(null, getClass(), _lhs));
            domElement.appendChild(encoder.encode(null, getClass(), _rhs));
        } else if (VALUE_OPS.indexOf(_op) >= 0) {
            domElement.setAttribute("property", _propertyName);
            // Single values are encoded with the property type; set values are encoded without a
            // declared type.
            domElement.appendChild(encoder.encode("value", _accessor.getPropertyType(), _value));
        } else if (SET_OPS.indexOf(_op) >= 0) {
            domElement.setAttribute("property", _propertyName);
            domElement.appendChild(encoder.encode("values", _value));
        }
    }

    /**
     * <code>decodeFromElement</code> returns a fully reconstituted instance
     * from a previous encoding. It is passed an ElementList containing all encoded
     * elements supplied by the previously invoked encodeToElement method.
     *
     * @see com.sydatro.xml.DOMCustomRecreatable
     */
    public static Query decodeFromElement(DOMDecoder decoder, Class matchingClass, Element domElement, DOMDecoder.ElementList children) {
        Query query;
        try {
            // matchingClass here is the concrete Query subclass. It is instantiated directly and
            // must also expose a public static Query.Accessor[] named ACCESSORS for property
            // lookup.
            query = (Query)matchingClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException("unable to create instance of " + matchingClass.getName(), ex);
        }

        String opName = domElement.getAttribute("op");
        if (opName == null || opName.length() == 0)
            opName = domElement.getTagName();

        // An unrecognised op name leaves op at UNINITIALIZED_OP. That code is in no op group, so
        // it reaches the final "not a valid query operator" branch.
        char op = UNINITIALIZED_OP;
        for (int i = 0, ie = VALID_OPS.length(); i < ie; i++) {
            if (getOpName(VALID_OPS.charAt(i)).equals(opName)) {
                op = VALID_OPS.charAt(i);
                break;
            }
        }

        if (CONSTANT_OPS.indexOf(op) >= 0) {
            query.initConstantOp(op);
        } else if (UNARY_OPS.indexOf(op) >= 0) {
            query.initUnaryOp(op, (Query)decoder.decode(children.removeNext(), matchingClass));
        } else if (BINARY_OPS.indexOf(op) >= 0) {
            query.initBinaryOp(
                    (Query)decoder.decode(children.removeNext(), matchingClass),
                    op,
                    (Query)decoder.decode(children.removeNext(), matchingClass));
        } else if (VALUE_OPS.indexOf(op) >= 0 || SET_OPS.indexOf(op) >= 0) {
            String propertyName = domElement.getAttribute("property");
            if (propertyName == null || propertyName.length() == 0)
                throw new IllegalArgumentException("missing 'property' attribute for '" + opName + "' operator");

            // Accessors are matched by property name. The first accessor in ACCESSORS with that
            // name wins, and a missing one is an IllegalArgumentException.
            Query.Accessor accessor = null;
            try {
                // the matching class publishes its accessors in a static ACCESSORS array
                for (Query.Accessor candidate : (Query.Accessor[])matchingClass.getField("ACCESSORS").get(null)) {
                    if (propertyName.equals(candidate.getPropertyName())) {
                        accessor = candidate;
                        break;
                    }
                }
            } catch (Exception ex) {
                throw new RuntimeException("unable to locate ACCESSORS list for " + matchingClass, ex);
            }

            if (accessor == null) {
                throw new IllegalArgumentException("unable to locate accessor for property '" + propertyName + "' in " + matchingClass.getName());
            }
            Class propertyType = accessor.getPropertyType();
            if (VALUE_OPS.indexOf(op) >= 0) {
                query.initValueOp(op, propertyName, accessor, decoder.decode(children.removeNext(), propertyType));
            } else {
                query.initSetOp(op, propertyName, accessor, (Collection)decoder.decode(children.removeNext()));
            }
        } else {
            throw new IllegalArgumentException("'" + opName + "' is not a valid query operator");
        }

        return query;
    }

    /**
     * This interface gives a query the name, type and value of one property of a matched object.
     * It is Packable because accessors are written inside packed queries.
     */
    public static interface Accessor extends Packable {
        public Class getPropertyType();

        public String getPropertyName();

        public Object getPropertyValue(Object matchObj);

        public FieldConstrainer getConstrainer();
    }

}
