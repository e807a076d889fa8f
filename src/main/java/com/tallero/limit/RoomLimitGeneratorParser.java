/*
 * Compiles postfix limit-rule text into a tree of DynamicValue nodes that, evaluated against a
 * Room, yield an array of Limit objects. The constructor registers resolvers with the
 * PostfixParser base through bind calls keyed on result type and token. These resolvers turn
 * numeric and currency literals, room accessors, comparisons, boolean and arithmetic operators,
 * conditionals, list concatenation and named limit types into node instances. Each node's evaluate
 * pulls values from its children on the same target, and its toString re-emits the postfix form.
 * compile accepts only rules whose root is the '#' operator, which pairs an unconditional default
 * with an override, and a single shared instance is handed out by getInstance.
 */
package com.tallero.limit;

import com.tallero.room.Room;
import com.tallero.room.RoomQuery;
import com.tallero.util.RoomNameUtil;
import com.sydatro.client.Query;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.StringUtil;

import java.lang.reflect.Array;
import java.math.RoundingMode;
import java.util.regex.Pattern;

class RoomLimitGeneratorParser extends PostfixParser
{
    // no limits at all
    static final Limit[] ALLOW_ALL_LIMIT_ARRAY = new Limit[0];
    // a single limit that allows nothing
    static final Limit[] ALLOW_NONE_LIMIT_ARRAY = { Limit.ALLOW_NONE };

    /**
     * Node for every two-operand operator; _op holds the operator character, with 'l', 'g' and 'n'
     * standing in for "<=", ">=" and "!=" so that evaluate can switch on a single char.
     */
    static class BinaryOpValue implements DynamicValue
    {
        final char _op;
        final DynamicValue _lhsArgument;
        final DynamicValue _rhsArgument;

        BinaryOpValue(char op, DynamicValue lhs, DynamicValue rhs)
        {
            _op = op;
            _lhsArgument = lhs;
            _rhsArgument = rhs;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[] { _lhsArgument, _rhsArgument };
        }

        public Object evaluate (Object target)
        {
            // Both operands are evaluated before dispatch, so '&' and '|' do not short-circuit and
            // a failure on either side surfaces whatever the other side's value.
            Object lhsRaw = _lhsArgument.evaluate(target);
            Object rhsRaw = _rhsArgument.evaluate(target);
            switch (_op)
            {
                case '/':
                    // Division rounds half-even, so a tie at the last kept digit goes to the even
                    // neighbour.
                    return ((DecimalValue) lhsRaw).divide((DecimalValue) rhsRaw, RoundingMode.HALF_EVEN);

                case '*':
                    return ((DecimalValue) lhsRaw).multiply((DecimalValue) rhsRaw);

                case '-':
                    return ((DecimalValue) lhsRaw).subtract((DecimalValue) rhsRaw);

                case '+':
                    return ((DecimalValue) lhsRaw).add((DecimalValue) rhsRaw);

                case 'l':
                    // Ordering comparisons cast to Comparable; the bindings offer them only
                    // between DecimalValue operands.
                    return (((Comparable) lhsRaw).compareTo(rhsRaw) <= 0) ? Boolean.TRUE : Boolean.FALSE;

                case 'g':
                    return (((Comparable) lhsRaw).compareTo(rhsRaw) >= 0) ? Boolean.TRUE : Boolean.FALSE;

                case '<':
                    return (((Comparable) lhsRaw).compareTo(rhsRaw) < 0) ? Boolean.TRUE : Boolean.FALSE;

                case '>':
                    return (((Comparable) lhsRaw).compareTo(rhsRaw) > 0) ? Boolean.TRUE : Boolean.FALSE;

                case 'n':
                    // Equality uses equals rather than compareTo, which is why "=" and "!=" can be
                    // bound for operands of any type, such as currencies.
                    return lhsRaw.equals(rhsRaw) ? Boolean.FALSE : Boolean.TRUE;

                case '=':
                    return lhsRaw.equals(rhsRaw) ? Boolean.TRUE : Boolean.FALSE;

                case '&':
                    return (((Boolean) lhsRaw).booleanValue() && ((Boolean) rhsRaw).booleanValue())
                            ? Boolean.TRUE
                            : Boolean.FALSE;

                case '|':
                    return (((Boolean) lhsRaw).booleanValue() || ((Boolean) rhsRaw).booleanValue())
                            ? Boolean.TRUE
                            : Boolean.FALSE;

                // Concatenates two lists; a null or empty operand returns the other operand as is,
                // without copying, so the empty "allow-all" array leaves the other side unchanged.
                case ':':
                    {
                        Object[] lhs = (Object[]) lhsRaw;
                        Object[] rhs = (Object[]) rhsRaw;
                        if ((lhs == null) || (lhs.length == 0))
                        {
                            return rhs;
                        }
                        else if ((rhs == null) || (rhs.length == 0))
                        {
                            return lhs;
                        }
                        else
                        {
                            // keep the element type of the operands (Limit[] or Currency[])
                            Object[] combined = (Object[]) Array.newInstance(lhs.getClass().getComponentType(), lhs.length + rhs.length);
                            System.arraycopy(lhs, 0, combined, 0, lhs.length);
                            System.arraycopy(rhs, 0, combined, lhs.length, rhs.length);
                            return combined;
                        }
                    }

                // Override rule: a non-null right side wins, while a null right side, such as a
                // "nil" branch, falls back to the left default, and a null default is an error.
                case '#':
                    {
                        Limit[] rhs = (Limit[]) rhsRaw;
                        if (rhs != null)
                        {
                            return rhs;
                        }
                        else
                        {
                            Limit[] lhs = (Limit[]) lhsRaw;
                            if (lhs == null)
                            {
                                throw new RuntimeException("Default limit rule must return a value");
                            }
                            return lhs;
                        }
                    }

                default:
                    throw new RuntimeException("logic error");
            }
        }

        @Override
        public String toString()
        {
            // Prints the operands and then the operator, mapping the internal letters 'l' and 'g'
            // back to "<=" and ">=".
            return _lhsArgument + " " + _rhsArgument + " " + ((_op == 'l') ? "<=" : ((_op == 'g') ? ">=" : String.valueOf(_op)));
        }
    }

    /**
     * Boolean negation of its single argument, printed in postfix as "x !".
     */
    static class NotValue implements DynamicValue
    {
        final DynamicValue _argument;

        NotValue(DynamicValue argument)
        {
            _argument = argument;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[] { _argument };
        }

        public Object evaluate (Object target)
        {
            return (((Boolean) _argument.evaluate(target)).booleanValue()) ? Boolean.FALSE : Boolean.TRUE;
        }

        @Override
        public String toString()
        {
            return _argument + " !";
        }
    }

    /**
     * Leaf that reads a room property through a Query accessor; _context is the result type the
     * parser requested when it resolved the name.
     */
    static class AccessorValue implements DynamicValue
    {
        final Query.Accessor _accessor;
        final String _shortName;
        final Class _context;

        AccessorValue(Query.Accessor accessor, String shortName, Class context)
        {
            _accessor = accessor;
            _shortName = shortName;
            _context = context;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[0];
        }

        public Object evaluate (Object target)
        {
            Object value = _accessor.getPropertyValue(target);
            // Integers become DecimalValue so they can be compared and combined with numeric
            // literals, which the constant resolver always produces as DecimalValue.
            if (value instanceof Integer)
            {
                // convert ints to decimal values
                return new DecimalValue(((Integer) value).intValue());
            }
            else if ((value instanceof Currency) && _context.equals(Currency[].class))
            {
                return new Currency[] { (Currency) value };
            }
            else
            {
                return value;
            }
        }

        @Override
        public String toString()
        {
            return _shortName;
        }
    }

    /**
     * Leaf that is true when RoomNameUtil.isRFQRoom accepts the target; the target must be a Room
     * or the cast fails.
     */
    static class IsRFQValue implements DynamicValue
    {
        public Object evaluate (Object target)
        {
            return (RoomNameUtil.isRFQRoom((Room) target)) ? Boolean.TRUE : Boolean.FALSE;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[0];
        }

        @Override
        public String toString()
        {
            return "rfq";
        }
    }

    /**
     * Ternary choice that evaluates only the selected branch, unlike BinaryOpValue, and prints as
     * "false-branch true-branch condition ?".
     */
    static class ConditionalValue implements DynamicValue
    {
        final DynamicValue _expr;
        final DynamicValue _trueBranch;
        final DynamicValue _falseBranch;

        ConditionalValue(DynamicValue expr, DynamicValue trueBranch, DynamicValue falseBranch)
        {
            _expr = expr;
            _trueBranch = trueBranch;
            _falseBranch = falseBranch;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[] { _expr, _trueBranch, _falseBranch };
        }

        public Object evaluate (Object target)
        {
            return (((Boolean) _expr.evaluate(target)).booleanValue())
                    ? _trueBranch.evaluate(target)
                    : _falseBranch.evaluate(target);
        }

        @Override
        public String toString()
        {
            return _falseBranch + " " + _trueBranch + " " + _expr + " ?";
        }
    }

    /**
     * Produces a one-element Limit[] from a type mask, a decimal amount, a currency and an
     * optional currency list.
     */
    static class SingleLimit implements DynamicValue
    {
        final int _typeMask;
        final DynamicValue _value;
        final DynamicValue _currency;
        final DynamicValue _limitedCurrencies;

        public SingleLimit(int typeMask, DynamicValue value, DynamicValue currency, DynamicValue limitedCurrencies)
        {
            _typeMask = typeMask;
            _value = value;
            _currency = currency;
            _limitedCurrencies = limitedCurrencies;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[] { _value, _currency, _limitedCurrencies };
        }

        public Object evaluate (Object target)
        {
            Object currencyObject = _currency.evaluate(target);
            Object limitObject = _value.evaluate(target);
            Object currenciesObject = _limitedCurrencies.evaluate(target);
            // The types are checked on evaluated results because accessors and conditionals return
            // Object; a null currency list, which the "all" constant yields, is allowed and passed
            // through to Limit.
            if (!(currencyObject instanceof Currency))
            {
                throw new IllegalArgumentException("first argument to base limit rule should be a currency, not a " + StringUtil.getShortClassNameForInstance(currencyObject));
            }
            else if (!(limitObject instanceof DecimalValue))
            {
                throw new IllegalArgumentException("second argument to base limit rule should be a numeric value, not a " + StringUtil.getShortClassNameForInstance(limitObject));
            }
            else if ((currenciesObject != null) && !(currenciesObject instanceof Currency[]))
            {
                throw new IllegalArgumentException("third argument to base limit rule should be a currency list, not a " + StringUtil.getShortClassNameForInstance(currenciesObject));
            }
            else
            {
                Limit limit = new Limit(_typeMask, (Currency) currencyObject, (DecimalValue) limitObject, (Currency[]) currenciesObject);
                return new Limit[] { limit };
            }
        }

        @Override
        public String toString()
        {
            // The mask prints in hex after "0x", the same token form the parser accepts; for
            // example, mask 16 prints as "0x10".
            return _value + " " + _currency + " " + _limitedCurrencies + " 0x" + Integer.toHexString(_typeMask);
        }
    }

    /**
     * Constant node whose toString returns the source token rather than the value, so named
     * constants such as "allow-none" or "nil" print back as written; the '#' resolver also reads
     * _strRep to detect a literal "nil".
     */
    static class StringRepOverrideConstant implements DynamicValue
    {
        final Object _value;
        final String _strRep;

        StringRepOverrideConstant(Object value, String strRep)
        {
            _value = value;
            _strRep = strRep;
        }

        public DynamicValue[] getChildren ()
        {
            return new DynamicValue[0];
        }

        public Object evaluate (Object target)
        {
            return _value;
        }

        @Override
        public String toString()
        {
            return _strRep;
        }
    }

    /**
     * Private so that only the shared instance exists; every binding is registered here, once.
     */
    private RoomLimitGeneratorParser()
    {
        BinaryOpResolver binaryOpResolver = new BinaryOpResolver()
        {
            public DynamicValue resolve (Class context, String accessor, DynamicValue lhs, DynamicValue rhs)
            {
                // The operator letter is normally the token's first char; the two-char tokens are
                // remapped because "<=" would otherwise collapse to '<' and "!=" to '!', which
                // changes the operator.
                char opLetter = accessor.charAt(0);
                if (accessor.equals("<="))
                {
                    opLetter = 'l';
                }
                else if (accessor.equals(">="))
                {
                    opLetter = 'g';
                }
                else if (accessor.equals("!="))
                {
                    opLetter = 'n';
                }

                return new BinaryOpValue(opLetter, lhs, rhs);
            }
        };

        // Arithmetic operators take two decimals and yield a decimal.
        bind(DecimalValue.class, "+", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(DecimalValue.class, "-", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(DecimalValue.class, "*", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(DecimalValue.class, "/", DecimalValue.class, DecimalValue.class, binaryOpResolver);

        // Numeric literals have an optional minus, an integer part, an optional fraction and an
        // optional K or M suffix.
        bind(DecimalValue.class, Pattern.compile("-?\\d+(\\.\\d+)?[KM]?"),
                new ConstantValueResolver()
                {
                    public Object resolve (Class context, String name)
                    {
                        // Suffix scaling example: "2.5K" drops the K, parses 2.5 and multiplies by
                        // 1000, giving 2500; "-3M" gives -3000000; "42" is multiplied by 1.
                        char lastCharacter = name.charAt(name.length() - 1);
                        if ((lastCharacter == 'M') || (lastCharacter == 'K'))
                        {
                            name = name.substring(0, name.length() - 1);
                        }

                        return (new DecimalValue(name))
                                .multiply((lastCharacter == 'M')
                                        ? 1000000
                                        : ((lastCharacter == 'K')
                                        ? 1000
                                        : 1));
                    }
                });

        // Any three-character token that starts with an uppercase letter resolves through
        // Currency.get.
        bind(Currency.class, Pattern.compile("[A-Z].."), new ConstantValueResolver()
        {
            public Object resolve (Class context, String name)
            {
                return Currency.get(name);
            }
        });

        bind(Boolean.class, "!", Boolean.class, new UnaryOpResolver()
        {
            public DynamicValue resolve (Class context, String accessor, DynamicValue arg)
            {
                return new NotValue(arg);
            }
        });
        bind(Boolean.class, "&", Boolean.class, Boolean.class, binaryOpResolver);
        bind(Boolean.class, "|", Boolean.class, Boolean.class, binaryOpResolver);

        // "=" and "!=" accept operands of any type, while the ordering comparisons accept only
        // decimals.
        bind(Boolean.class, "=", Object.class, Object.class, binaryOpResolver);
        bind(Boolean.class, "!=", Object.class, Object.class, binaryOpResolver);
        bind(Boolean.class, "<", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(Boolean.class, "<=", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(Boolean.class, ">", DecimalValue.class, DecimalValue.class, binaryOpResolver);
        bind(Boolean.class, ">=", DecimalValue.class, DecimalValue.class, binaryOpResolver);

        // Shared resolver that maps each accessor keyword to a RoomQuery accessor; "rfq" returns
        // an IsRFQValue instead of an AccessorValue.
        DynamicValueResolver accessorResolver = new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessorName)
            {
                Query.Accessor accessor;
                if (accessorName.equals("lotsize"))
                {
                    accessor = RoomQuery.lotSize().getAccessor();
                }
                else if (accessorName.equals("bdays-from-now"))
                {
                    accessor = RoomQuery.businessDaysFromNow().getAccessor();
                }
                else if (accessorName.equals("days-from-now"))
                {
                    accessor = RoomQuery.calendarDaysFromNow().getAccessor();
                }
                else if (accessorName.equals("bdays-from-spot"))
                {
                    accessor = RoomQuery.businessDaysFromSpot().getAccessor();
                }
                else if (accessorName.equals("days-from-spot"))
                {
                    accessor = RoomQuery.calendarDaysFromSpot().getAccessor();
                }
                else if (accessorName.equals("ccy1"))
                {
                    accessor = RoomQuery.lotCurrency().getAccessor();
                }
                else if (accessorName.equals("ccy2"))
                {
                    accessor = RoomQuery.quotedCurrency().getAccessor();
                }
                else if (accessorName.equals("rfq"))
                {
                    return new IsRFQValue();
                }
                else
                {
                    // Reached only when a name bound to this resolver below has no branch here, so
                    // each new keyword needs both a bind call and a branch.
                    throw new RuntimeException("unknown accessor name, logic error '" + accessorName + "'");
                }

                return new AccessorValue(accessor, accessorName, context);
            }
        };

        // The class in each bind is the type the keyword yields inside a rule.
        bind(DecimalValue.class, "lotsize", accessorResolver);
        bind(DecimalValue.class, "bdays-from-now", accessorResolver);
        bind(DecimalValue.class, "days-from-now", accessorResolver);
        bind(DecimalValue.class, "bdays-from-spot", accessorResolver);
        bind(DecimalValue.class, "days-from-spot", accessorResolver);
        bind(Currency.class, "ccy1", accessorResolver);
        bind(Currency.class, "ccy2", accessorResolver);
        bind(Boolean.class, "rfq", accessorResolver);

        TernaryOpResolver conditionalResolver = new TernaryOpResolver()
        {
            public DynamicValue resolve (Class context, String accessor, DynamicValue arg1, DynamicValue arg2, DynamicValue arg3)
            {
                // arg3 becomes the condition, arg2 the true branch and arg1 the false branch,
                // matching the false, true, condition order that ConditionalValue.toString prints.
                return new ConditionalValue(arg3, arg2, arg1);
            }
        };

        // Conditionals are bound for every value type the rules use, so a choice can appear at any
        // level of a rule.
        bind(Limit[].class, "?", Limit[].class, Limit[].class, Boolean.class, conditionalResolver);
        bind(Currency[].class, "?", Currency[].class, Currency[].class, Boolean.class, conditionalResolver);
        bind(Currency.class, "?", Currency.class, Currency.class, Boolean.class, conditionalResolver);
        bind(DecimalValue.class, "?", DecimalValue.class, DecimalValue.class, Boolean.class, conditionalResolver);
        bind(Boolean.class, "?", Boolean.class, Boolean.class, Boolean.class, conditionalResolver);

        // ':' concatenation is offered only for limit lists and currency lists.
        bind(Limit[].class, ":", Limit[].class, Limit[].class, binaryOpResolver);
        bind(Currency[].class, ":", Currency[].class, Currency[].class, binaryOpResolver);

        bind(Limit[].class, "#", Limit[].class, Limit[].class,
                new BinaryOpResolver()
                {
                    public DynamicValue resolve (Class context, String accessor, DynamicValue lhs, DynamicValue rhs)
                    {
                        // Rejects a default written as the bare nil token, since '#' falls back to
                        // the default whenever the override evaluates to null.
                        if ((lhs instanceof StringRepOverrideConstant)
                                && ((StringRepOverrideConstant) lhs)._strRep.equals("nil"))
                        {
                            throw new IllegalArgumentException("Default limit rule cannot be nil");
                        }
                        else if (searchForConditionals(lhs))
                        {
                            throw new IllegalArgumentException("Default limit rule cannot contain conditions");
                        }
                        else
                        {
                            return new BinaryOpValue('#', lhs, rhs);
                        }
                    }

                    // Depth-first walk over getChildren that stops at the first ConditionalValue;
                    // leaves return empty arrays, which ends the recursion.
                    private boolean searchForConditionals (DynamicValue expr)
                    {
                        if (expr instanceof ConditionalValue)
                        {
                            return true;
                        }
                        else
                        {
                            DynamicValue[] children = expr.getChildren();
                            for (int i = 0; i < children.length; i++)
                            {
                                if (searchForConditionals(children[i]))
                                {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });

        // Keyword constants keep their token as their printed form; "nil" and "all" evaluate to
        // null, which '#' treats as "use the default" and SingleLimit passes to Limit as a null
        // currency list.
        bind(Boolean.class, "true", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(Boolean.TRUE, "true");
            }
        });
        bind(Boolean.class, "false", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(Boolean.FALSE, "false");
            }
        });
        bind(Limit[].class, "allow-none", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(ALLOW_NONE_LIMIT_ARRAY, "allow-none");
            }
        });
        bind(Limit[].class, "allow-all", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(ALLOW_ALL_LIMIT_ARRAY, "allow-all");
            }
        });
        bind(Limit[].class, "nil", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(null, "nil");
            }
        });
        bind(Currency[].class, "all", new DynamicValueResolver()
        {
            public DynamicValue resolve (Class context, String accessor)
            {
                return new StringRepOverrideConstant(null, "all");
            }
        });

        // Builds a SingleLimit from a limit-type token: a token starting with '0' has its digits
        // after the two-char prefix parsed as hexadecimal, so "0x10" gives mask 16, while any
        // other token is looked up by name in LIMIT_TYPE_DEFS.
        TernaryOpResolver limitResolver = new TernaryOpResolver()
        {
            public DynamicValue resolve (Class context, String accessor, DynamicValue arg1, DynamicValue arg2, DynamicValue arg3)
            {
                // -1 marks "not found", so an unknown name fails while the rule is compiled rather
                // than when it is evaluated; hex digits beyond int range make parseInt throw
                // NumberFormatException.
                int typeMask = -1;
                if (accessor.charAt(0) == '0')
                {
                    typeMask = Integer.parseInt(accessor.substring(2), 16);
                }
                else
                {
                    for (int i = 0; i < LIMIT_TYPE_DEFS.length; i++)
                    {
                        if (accessor.equals(LIMIT_TYPE_DEFS[i][0]))
                        {
                            typeMask = ((Integer) LIMIT_TYPE_DEFS[i][1]).intValue();
                            break;
                        }
                    }
                }
                if (typeMask != -1)
                {
                    // Operand order into SingleLimit is arg1 amount, arg2 currency and arg3
                    // currency list, matching the DecimalValue, Currency, Currency[] order in the
                    // bind calls below.
                    return new SingleLimit(typeMask, arg1, arg2, arg3);
                }
                else
                {
                    throw new RuntimeException("unable to compute limit type mask for '" + accessor + "'");
                }
            }
        };

        // Each named limit type becomes its own token, and all of them share limitResolver.
        for (int i = 0; i < LIMIT_TYPE_DEFS.length; i++)
        {
            bind(Limit[].class, (String) LIMIT_TYPE_DEFS[i][0], DecimalValue.class, Currency.class, Currency[].class, limitResolver);
        }

        // Raw masks are accepted too; the pattern allows only decimal digits after "0x", and
        // limitResolver then reads those digits as hex.
        bind(Limit[].class, Pattern.compile("0x\\d+"), DecimalValue.class, Currency.class, Currency[].class, limitResolver);
    }

    /**
     * Each row is a token name at index 0 and an Integer mask at index 1; limitResolver and the
     * constructor's bind loop both read that shape.
     */
    static final Object[][] LIMIT_TYPE_DEFS = new Object[][]{
            // name, mask
            {"position-limit", 26843392},
            {"net-settlement-limit", 1073741824},

            {"long-position-limit", 26843392},
            {"short-position-limit", 23488000},
            {"two-sided-position-limit", 43620608},

            {"value-date-volume-limit", 71582720},
            {"trade-date-volume-limit", 67109120},
            {"unsettled-volume-limit", 144271616},

            {"minimum-balance-check", 277383168},

            {"trade-size-check", 536871168},

    };

    @Override
    public DynamicValue compile (String strRule, Class type)
    {
        // The base parser builds the tree for the requested result type, and this override also
        // insists that the root be a '#' node, so every compiled rule carries a default.
        DynamicValue rc = super.compile(strRule, type);
        if (!(rc instanceof BinaryOpValue) || (((BinaryOpValue) rc)._op != '#'))
        {
            throw new IllegalArgumentException("Default limit rule must be defined at top level using the # operator");
        }

        return rc;
    }

    /**
     * Static fields initialize in textual order, so this must stay after LIMIT_TYPE_DEFS, which
     * the constructor loops over; declared earlier, that field would still be null and
     * construction would fail.
     */
    private static final RoomLimitGeneratorParser instance = new RoomLimitGeneratorParser();

    /**
     * Returns the single parser built when the class loads; its bindings do not change after
     * construction.
     */
    public static RoomLimitGeneratorParser getInstance ()
    {
        return instance;
    }
}
