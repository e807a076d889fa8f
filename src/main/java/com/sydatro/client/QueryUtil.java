/*
 * Reasons about Query trees: it extracts the primary keys a query is limited to, builds a reduced
 * "lhs and not rhs", and tests whether two queries could match a common object. The intersection
 * test expands each query into disjunctive normal form, a list of terms where each term maps a
 * property name to the constraints on it. Terms are combined by and(), which merges constraint
 * lists per property and calls simplifyQueriesForProperty to detect contradictions, in which case
 * the term is dropped. Expansions of top-level queries are kept in a shared synchronized LRU map.
 * Simplification rewrites query arrays in place, swapping handled entries to the end and writing
 * survivors back.
 */
package com.sydatro.client;

import com.sydatro.locks.AbstractPrimaryKey;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableList;
import com.sydatro.map.LRUHashMap;
import com.sydatro.nio.AbstractPacker;
import com.sydatro.nio.PackedDataSink;
import com.sydatro.nio.PackedDataSource;
import com.sydatro.nio.Packer;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class QueryUtil
{
    /**
     * Single shared instance, so the expansion cache is shared by all callers.
     */
    private static final QueryUtil instance = new QueryUtil();

    public static QueryUtil getInstance()
    {
        return instance;
    }

    private final Map<Query, ImmutableList<Map<String, ImmutableList<Query>>>> _cache;

    private QueryUtil()
    {
        // synchronizedMap makes each get and put atomic, but cachedExpand's get-then-put is not,
        // so two threads may both expand one query and the later put wins.
        _cache = Collections.synchronizedMap(new LRUHashMap<Query, ImmutableList<Map<String, ImmutableList<Query>>>>(128));
    }

    /**
     * Returns null when the query does not limit the keys at all; an empty set means no key can
     * satisfy it.
     */
    public Set<PrimaryKey> getPrimaryKeysFromQuery(Query q)
    {
        return getPrimaryKeysFromQuery(q, null);
    }

    /**
     * pks is an accumulator that the method may add to and return; the returned reference is the
     * one callers must keep, since a null result discards it.
     */
    private Set getPrimaryKeysFromQuery(Query q, Set pks)
    {
        // pks might be null if no pks have been captured yet.
        // null is returned when the query does not restrict the pks.

        if (q.getOp() == Query.EQUAL_OP && q.getPropertyName().equals("PK"))
        {
            if (pks == null)
            {
                pks = new HashSet();
            }
            pks.add(q.getValueConstraintRhs());
            return pks;
        }
        else if (q.getOp() == Query.IN_OP && q.getPropertyName().equals("PK"))
        {
            if (pks == null)
            {
                pks = new HashSet();
            }
            pks.addAll(q.getMembershipConstraintCollection());
            return pks;
        }
        else if (q.getOp() == Query.AND_OP)
        {
            // Each side of an AND is collected into a fresh set, so the intersection involves only
            // this AND's own keys before they are merged into pks.
            Set pksInLeft = getPrimaryKeysFromQuery(q.getBinaryLeftInput(), null);
            Set pksInRight = getPrimaryKeysFromQuery(q.getBinaryRightInput(), null);
            // An unrestricted side does not widen an AND: PK==a AND name=="x" yields {a}.
            if (pksInLeft == null)
            {
                return addTo(pks, pksInRight);
            }
            else if (pksInRight == null)
            {
                return addTo(pks, pksInLeft);
            }
            else
            {
                // only pks present on both sides remain.
                pksInLeft.retainAll(pksInRight);
                // For example, left {a,b} and right {b,c} leave {b}.
                return addTo(pks, pksInLeft);
            }
        }
        else if (q.getOp() == Query.OR_OP)
        {
            // Both sides of an OR add into the same set; if the left is unrestricted the whole OR
            // is, and the right side is not visited.
            pks = getPrimaryKeysFromQuery(q.getBinaryLeftInput(), pks);
            if (pks != null)
            {
                // If the right side is unrestricted, pks becomes null here, so PK==a OR name=="x"
                // yields null.
                pks = getPrimaryKeysFromQuery(q.getBinaryRightInput(), pks);
            }
            return pks;
        }
        // Every other operator, including NOT and constraints on other properties, places no limit
        // on keys.
        return null;
    }

    /**
     * Merges found into pks when both exist; otherwise returns found unchanged, so a null found
     * always yields null.
     */
    private Set addTo(Set pks, Set found)
    {
        if (pks == null || found == null)
        {
            return found;
        }
        pks.addAll(found);
        return pks;
    }

    /**
     * Builds lhs AND NOT rhs, then, when both sides are ANDs or both are ORs, tries to factor out
     * an operand they share.
     */
    public Query andNot(Query lhs,  Query rhs)
    {
        Query result = lhs.and(rhs.not());
        // Only binary AND or OR operands can share an operand; anything else keeps the plain
        // conjunction.
        if (!lhs.isBinaryLogic() || !rhs.isBinaryLogic())
        {
            return result;
        }

        Query lhsLHS = lhs.getBinaryLeftInput();
        Query lhsRHS = lhs.getBinaryRightInput();
        Query rhsLHS = rhs.getBinaryLeftInput();
        Query rhsRHS = rhs.getBinaryRightInput();

        if (lhs.getOp() == Query.AND_OP && rhs.getOp() == Query.AND_OP)
        {   
            // The four calls try each pairing of operands; each match replaces result, so the last
            // matching pairing wins. Example: (A and B) andNot (A and C) becomes A and (B andNot
            // C).
            result = reduce1(lhsLHS, lhsRHS, rhsLHS, rhsRHS, result);
            result = reduce1(lhsRHS, lhsLHS, rhsLHS, rhsRHS, result);
            result = reduce1(lhsLHS, lhsRHS, rhsRHS, rhsLHS, result);
            result = reduce1(lhsRHS, lhsLHS, rhsRHS, rhsLHS, result);
        }
        else if (lhs.getOp() == Query.OR_OP && rhs.getOp() == Query.OR_OP)
        {   
            // Example: (A or B) andNot (A or C) becomes (B andNot C) and not A, since A or B with
            // A excluded reduces to B.
            result = reduce2(lhsLHS, lhsRHS, rhsLHS, rhsRHS, result);
            result = reduce2(lhsRHS, lhsLHS, rhsLHS, rhsRHS, result);
            result = reduce2(lhsLHS, lhsRHS, rhsRHS, rhsLHS, result);
            result = reduce2(lhsRHS, lhsLHS, rhsRHS, rhsLHS, result);
        }
        return result;
    }

    private Query reduce1(
        Query lhsLHS,
        Query lhsRHS,
        Query rhsLHS,
        Query rhsRHS,
        Query result)
    {
        // Relies on Query.equals to detect the shared operand; with no match the caller's result
        // is passed back unchanged.
        if (lhsLHS.equals(rhsLHS))
        {
            // The recursive andNot may factor the remaining operands again.
            return lhsLHS.and(andNot(lhsRHS, rhsRHS));
        }
        return result;
    }

    private Query reduce2(
        Query lhsLHS,
        Query lhsRHS,
        Query rhsLHS,
        Query rhsRHS,
        Query result)
    {
        if (lhsLHS.equals(rhsLHS))
        {
            return andNot(lhsRHS, rhsRHS).and(lhsLHS.not());
        }
        return result;
    }

    /**
     * Returns false only when the queries provably cannot both match; any satisfiable pair of DNF
     * terms counts as a possible overlap.
     */
    public boolean mayIntersect(Query lhs, Query rhs)
    {
        // If neither matching class is assignable from the other, the queries target unrelated
        // types and no object can satisfy both.
        if (!lhs.getMatchingClass().isAssignableFrom(rhs.getMatchingClass())
            && !rhs.getMatchingClass().isAssignableFrom(lhs.getMatchingClass()))
        {
            return false;
        }
        // An empty expansion means the query never matches, so the loops do nothing and false is
        // returned.
        ImmutableList<Map<String, ImmutableList<Query>>> dnf1 = cachedExpand(lhs);
        ImmutableList<Map<String, ImmutableList<Query>>> dnf2 = cachedExpand(rhs);
        for (int i = dnf1.size() - 1; i >= 0; --i)
        {
            Map<String, ImmutableList<Query>> term1 = dnf1.get(i);
            for (int j = dnf2.size() - 1; j >= 0; --j)
            {
                // and() returns an empty map for a contradictory pair, so a non-empty result is a
                // term that may match.
                Map result = and(term1, dnf2.get(j));
                if (!result.isEmpty())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private ImmutableList<Map<String, ImmutableList<Query>>> cachedExpand(Query input)
    {
        // Only top-level queries are cached; the recursive expand calls for subqueries are not.
        ImmutableList<Map<String, ImmutableList<Query>>> result = _cache.get(input);
        if (result == null)
        {
            result = expand(input);
            _cache.put(input, result);
        }
        return result;
    }

    /**
     * Converts a query into its DNF: an empty list means it never matches, and each map is one
     * conjunctive term keyed by property name.
     */
    private ImmutableList<Map<String, ImmutableList<Query>>> expand(Query input)
    {
        Map<String, ImmutableList<Query>> m;
        switch (input.getOp())
        {
            case Query.AND_OP:
            {
                ImmutableList<Map<String, ImmutableList<Query>>> dnf1 = expand(input.getBinaryLeftInput());
                ImmutableList<Map<String, ImmutableList<Query>>> dnf2 = expand(input.getBinaryRightInput());
                final int sz1 = dnf1.size();
                final int sz2 = dnf2.size();
                // A side that never matches makes the whole AND never match.
                if (sz1 == 0 || sz2 == 0)
                {
                    return ImmutableList.empty();
                }

                // A set drops terms that are equal as maps, which keeps repeated expansions from
                // growing.
                Set<Map<String, ImmutableList<Query>>> temp = new HashSet<Map<String, ImmutableList<Query>>>();

                // Cross product of terms: 2 terms and 3 terms give up to 6, minus those and()
                // finds contradictory.
                for (int i = sz1 - 1; i >= 0; --i)
                {
                    final Map<String, ImmutableList<Query>> term1 = dnf1.get(i);
                    for (int j = sz2 - 1; j >= 0; --j)
                    {
                        final Map<String, ImmutableList<Query>> result = and(term1, dnf2.get(j));
                        if (!result.isEmpty())
                        {
                            temp.add(result);
                        }
                    }
                }
                return new ImmutableList<Map<String, ImmutableList<Query>>>(temp);
            }
            case Query.OR_OP:
            {
                ImmutableList<Map<String, ImmutableList<Query>>> dnf1 = expand(input.getBinaryLeftInput());
                ImmutableList<Map<String, ImmutableList<Query>>> dnf2 = expand(input.getBinaryRightInput());

                ImmutableList<Map<String, ImmutableList<Query>>> smaller;
                ImmutableList<Map<String, ImmutableList<Query>>> larger;
                // An OR is the union of both term lists; ordering by size lets the two cheap cases
                // below return early.
                if (dnf1.size() > dnf2.size())
                {
                    larger = dnf1;
                    smaller = dnf2;
                }
                else
                {
                    larger = dnf2;
                    smaller = dnf1;
                }

                final int sz1 = smaller.size();
                if (sz1 == 0)
                {
                    // One side never matches, so the OR is just the other side.
                    return larger;
                }
                if (sz1 == 1)
                {
                    // A single extra term is appended to the larger list without building a set.
                    return larger.withAdd(smaller.get(0));
                }

                // The union goes through a set, so terms present on both sides appear once.
                Set<Map<String, ImmutableList<Query>>> temp = new HashSet<Map<String, ImmutableList<Query>>>(larger.size() + sz1);
                for (int i = larger.size() - 1; i >= 0; --i)
                {
                    temp.add(larger.get(i));
                }
                for (int i = sz1 - 1; i >= 0; --i)
                {
                    final Map<String, ImmutableList<Query>> term1 = smaller.get(i);
                    temp.add(term1);
                }
                return new ImmutableList<Map<String, ImmutableList<Query>>>(temp);
            }
            case Query.IN_OP:
            {
                // Membership in an empty collection never matches; a non-empty IN falls through to
                // become a plain leaf term.
                if (input.getMembershipConstraintCollection().isEmpty())
                {
                    return ImmutableList.empty();
                }
                break;
            }
            // TRUE becomes one term holding only itself, so it never rules out a combination.
            case Query.TRUE_OP:
            {
                // A + !A
                return new ImmutableList<Map<String, ImmutableList<Query>>>(Collections.singletonMap("", new ImmutableList<Query>(input)));
            }
            case Query.FALSE_OP:
            {
                // A * !A
                return ImmutableList.empty();
            }
            default:
            {
                break;
            }
        }
        
        final String propertyName;
        // A NOT is filed under its operand's property, so NOT(x IN S) lands in the same list as
        // the other constraints on x and can be merged with them.
        if (input.getOp() == Query.NOT_OP)
        {
            propertyName = input.getUnaryInput().getPropertyName();
        }
        else
        {
            propertyName = input.getPropertyName();
        }
        // Every other operator becomes a one-property, one-constraint term.
        m = Collections.singletonMap(propertyName, new ImmutableList<Query>(input));
        
        return new ImmutableList<Map<String, ImmutableList<Query>>>(m);
    }

    /**
     * Combines two terms without changing either: the copy of curTerm is overlaid with the other
     * term's entries, and a property present in both with different lists gets the two lists
     * merged and simplified. Returns an empty map when the term is contradictory, for example
     * {x:[x>5]} with {x:[x<3]}.
     */
    private Map<String, ImmutableList<Query>> and(Map<String, ImmutableList<Query>> curTerm, Map<String, ImmutableList<Query>> result)
    {
        Map<String, ImmutableList<Query>> thisTerm = new TreeMap<String, ImmutableList<Query>>(curTerm);
        for (Map.Entry<String, ImmutableList<Query>> x : result.entrySet())
        {
            ImmutableList<Query> v = x.getValue();
            // put already stores v, so equal lists need no merging and different lists are
            // overwritten below.
            ImmutableList<Query> prev = thisTerm.put(x.getKey(), v);
            if (prev != null && !prev.equals(v))
            {
                // merge both constraint lists for the property and simplify them;
                // an empty result means the term can never match.
                final int prevSize = prev.size();
                final int vSize = v.size();
                // The first prevSize slots come from prev and the remaining vSize slots are filled
                // from v by the loop.
                Query[] badBoys = prev.toArray(new Query[prevSize + vSize]);
                for (int i = vSize - 1; i >= 0; i--)
                {
                    badBoys[prevSize + i] = v.get(i);
                }

                // The simplifier reorders badBoys in place and returns how many leading entries
                // survive.
                int keepers = simplifyQueriesForProperty(badBoys);
                if (keepers == 0)
                {
                    return Collections.emptyMap();
                }
                else
                {
                    // Keeps only the first keepers entries of the reordered array.
                    thisTerm.put(x.getKey(), new ImmutableList<Query>(badBoys, 0, keepers));
                }
            }
        }
        return thisTerm;
    }

    /**
     * Gives the constrainer for the query's property, used to build replacement queries on that
     * same property.
     */
    private Query.FieldConstrainer fc(Query query)
    {
        return query.getPropertyAccessor().getConstrainer();
    }

    /**
     * The cast requires the property's constrainer to be comparable; it is used only on range
     * queries.
     */
    private Query.ComparableFieldConstrainer cfc(Query query)
    {
        return (Query.ComparableFieldConstrainer) fc(query);
    }

    /**
     * Two passes: the first folds ranges, != and NOT(IN) into at most an upper bound, a lower
     * bound and one exclusion (or one equality); the second intersects equalities and IN sets and
     * checks the chosen values against what remains. 0 means the constraints contradict.
     */
    private int simplifyQueriesForProperty(Query[] queries)
    {
        int keepers = simplifyInequalities(queries, queries.length);
        if (keepers != 0)
        {
            keepers = simplifyEqualities(queries, keepers);
        }
        return keepers;
    }

    private void swap(Query[] queries, int i, int j)
    {
        if (i != j)
        {
            Query temp = queries[i];
            queries[i] = queries[j];
            queries[j] = temp;
        }
    }

    /**
     * All !=, for a given rhs at most one will be kept (!= foo). All != 
     * rhs's will be put into a set otherwise and left on the end. 
     *
     * If there are multiple equalities that is trouble at the equality
     * handling step, BUT not a problem at the inequality step. We are never
     * introducing contradictions between equalities - just dropping some of
     * them.
     */
    private int simplifyInequalities(
        final Query[] queries,
        final int length)
    {
        // Slots below keepers hold queries that are not yet handled or not folded; folded ones are
        // swapped to the end and the survivors are later written back from keepers onward.
        int keepers = length;

        // lt is the tightest upper bound seen, gt the tightest lower bound, and neq a single !=
        // kept until a second exclusion turns up.
        Query lt = null;
        Query gt = null;
        Query neq = null;

        // fields here will be lazily initialized if necessary to avoid creating unnecessary objects.
        Set neqset = null;
        Query exampleForFc = null; // will be used to find the FieldConstrainer any Set data represents.

        Query q;
        Object rhs;
        // Walking backwards means slot keepers-1 holds an already-visited kept query, or q itself,
        // so the swap never moves an unvisited query.
        for (int i = keepers - 1; i >= 0; --i)
        {
            q = queries[i];
            switch (q.getOp())
            {
                case Query.NOT_EQUAL_OP:
                {
                    // A second != switches to set mode, moving the first value into neqset.
                    if (neq != null)
                    {
                        // hit a second one - must remove existing. only need to do this once.
                        // neqset was implicitly zero before this.
                        neqset = new HashSet(4);
                        exampleForFc = q;
                        neqset.add(neq.getValueConstraintRhs());
                        neq = null;
                    }
                    if (neqset != null)
                    {
                        neqset.add(q.getValueConstraintRhs());
                    }
                    else
                    {
                        neq = q; // first one :-)
                    }
                    --keepers;
                    swap(queries, i, keepers);
                    break;
                }
                case Query.LESS_THAN_OP:
                {
                    // A strict bound replaces an equal-valued one, so x<5 wins over x<=5.
                    if (lt == null || cmpRhs(q, lt) <= 0)
                    {
                        lt = q;
                    }
                    --keepers;
                    swap(queries, i, keepers);
                    break;
                }
                case Query.GREATER_THAN_OP:
                {
                    if (gt == null || cmpRhs(q, gt) >= 0)
                    {
                        gt = q;
                    }
                    --keepers;
                    swap(queries, i, keepers);
                    break;
                }
                case Query.LESS_THAN_OR_EQUAL_OP:
                {
                    // An inclusive bound replaces only a strictly smaller one, so at equal values
                    // a strict bound already held is kept.
                    if (lt == null || cmpRhs(q, lt) < 0)
                    {
                        lt = q;
                    }
                    --keepers;
                    swap(queries, i, keepers);
                    break;
                }
                case Query.GREATER_THAN_OR_EQUAL_OP:
                {
                    if (gt == null || cmpRhs(q, gt) > 0)
                    {
                        gt = q;
                    }
                    --keepers;
                    swap(queries, i, keepers);
                    break;
                }
                case Query.NOT_OP:
                {
                    // Only NOT(IN) is folded into the exclusion set; other NOT forms stay in the
                    // kept region untouched.
                    if (q.getUnaryInput().getOp() == Query.IN_OP)
                    {
                        Collection col = q.getUnaryInput().getMembershipConstraintCollection();
                        if (!col.isEmpty())
                        {
                            if (neqset == null)
                            {
                                neqset = new HashSet(col);
                                if (neq != null)
                                {
                                    neqset.add(neq.getValueConstraintRhs());
                                    neq = null;
                                }
                                exampleForFc = q.getUnaryInput();
                            }
                            else
                            {
                                neqset.addAll(col);
                            }
                        }
                        --keepers;
                        swap(queries, i, keepers);
                    }
                }
            }
        }

        // For Integer, Long and key values, x<5 is rewritten as x<=4 so both bounds are inclusive
        // and comparable; quantaAdd returns null for other types or at the minimum value, and the
        // strict bound stays.
        if (lt != null && lt.getOp() == Query.LESS_THAN_OP)
        {
            rhs = quantaAdd(lt.getValueConstraintRhs(), -1);
            if (rhs != null)
            {
                lt = cfc(lt).isLessThanOrEqual(rhs);
            }
        }
        // Likewise x>5 becomes x>=6 when the next value exists.
        if (gt != null && gt.getOp() == Query.GREATER_THAN_OP)
        {
            rhs = quantaAdd(gt.getValueConstraintRhs(), 1);
            if (rhs != null)
            {
                gt = cfc(gt).isGreaterThanOrEqual(rhs);
            }
        }

        // if the query collapses to a single value eliminate.
        if (lt != null && gt != null)
        {
            int cmp = cmpRhs(lt, gt);
            // The upper bound is below the lower one, for example x<=3 with x>=5, so nothing
            // matches.
            if (cmp < 0)
            {
                return 0;
            }
            else if (cmp == 0)
            {
                // Equal inclusive bounds pin one value, for example x<=4 with x>=4 becomes x==4,
                // unless that value is excluded; if either bound is strict at the same value,
                // nothing matches.
                if (lt.getOp() == Query.LESS_THAN_OR_EQUAL_OP && gt.getOp() == Query.GREATER_THAN_OR_EQUAL_OP)
                {
                    rhs = lt.getValueConstraintRhs();
                    if (neq != null && neq.getValueConstraintRhs().equals(rhs))
                    {
                        return 0;
                    }
                    if (neqset != null && neqset.contains(rhs))
                    {
                        return 0;
                    }
                
                    q = fc(lt).isEqual(rhs);
                    // The equality is appended after the kept queries and is checked against them
                    // in the second pass.
                    queries[keepers++] = q;
                    return keepers;
                }
                else
                {
                    return 0;
                }
            }
        }

        // eliminate from the != set everything that cannot possibly appear.
        if (lt != null || gt != null)
        {
            if (neq != null)
            {
                rhs = neq.getValueConstraintRhs();
                if (lt != null)
                {
                    int cmp = ((Comparable)lt.getValueConstraintRhs()).compareTo(rhs);
                    if (cmp < 0)
                    {
                        neq = null;
                    }
                    else if (cmp == 0)
                    {
                        if (lt.getOp() == Query.LESS_THAN_OR_EQUAL_OP)
                        {
                            lt = cfc(lt).isLessThan(lt.getValueConstraintRhs());
                        }
                        neq = null;
                    }
                }

                if (gt != null)
                {
                    int cmp = ((Comparable)gt.getValueConstraintRhs()).compareTo(rhs);
                    if (cmp > 0)
                    {
                        neq = null;
                    }
                    else if (cmp == 0)
                    {
                        if (gt.getOp() == Query.GREATER_THAN_OR_EQUAL_OP)
                        {
                            gt = cfc(gt).isGreaterThan(gt.getValueConstraintRhs());
                        }
                        neq = null;
                    }
                }
            }
            else if (neqset != null)
            {
                // The same rule applied to every value of the exclusion set, removing through the
                // iterator.
                for (Iterator iter = neqset.iterator(); iter.hasNext();)
                {
                    rhs = iter.next();
                    if (lt != null)
                    {
                        int cmp = ((Comparable)lt.getValueConstraintRhs()).compareTo(rhs);
                        if (cmp < 0)
                        {
                            iter.remove();
                            continue;
                        }
                        else if (cmp == 0)
                        {
                            if (lt.getOp() == Query.LESS_THAN_OR_EQUAL_OP)
                            {
                                lt = cfc(lt).isLessThan(lt.getValueConstraintRhs());
                            }
                            iter.remove();
                            continue;
                        }
                    }

                    if (gt != null)
                    {
                        int cmp = ((Comparable)gt.getValueConstraintRhs()).compareTo(rhs);
                        if (cmp > 0)
                        {
                            iter.remove();
                            continue;
                        }
                        else if (cmp == 0)
                        {
                            if (gt.getOp() == Query.GREATER_THAN_OR_EQUAL_OP)
                            {
                                gt = cfc(gt).isGreaterThan(gt.getValueConstraintRhs());
                            }
                            iter.remove();
                        }
                    }
                }
            }
        }

        if (lt != null)
        {
            queries[keepers++] = lt;
        }

        if (gt != null)
        {
            queries[keepers++] = gt;
        }

        // A single exclusion is written back as is; otherwise the set becomes one != or NOT(IN),
        // built with the constrainer of the query that started the set.
        if (neq != null)
        {
            queries[keepers++] = neq;
        }
        else if (neqset != null && !neqset.isEmpty())
        {
            if (neqset.size() == 1)
            {
                rhs = neqset.iterator().next();
                q = fc(exampleForFc).isNotEqual(rhs);
                queries[keepers++] = q;
            }
            else
            {
                q = fc(exampleForFc).isIn(neqset);
                queries[keepers++] = q.not();
            }
        }

        // Count of entries now at the front of the array that make up the simplified list.
        return keepers;
    }

    /**
     * Both right-hand values must be mutually Comparable, otherwise a ClassCastException escapes.
     */
    private int cmpRhs(Query lhs, Query rhs)
    {
        return ((Comparable)lhs.getValueConstraintRhs()).compareTo(rhs.getValueConstraintRhs());
    }

    /**
     * Returns the adjacent value in direction diff for discrete types, for example Integer 5 with
     * -1 gives 4, or null when none can be produced, as for Integer.MIN_VALUE with -1 or for
     * unlisted types. A key keeps its major order and has its minor order shifted by diff.
     */
    private Object quantaAdd(Object rhs, int diff)
    {
        Object result;
        if (rhs instanceof Integer)
        {
            int x = (Integer)rhs;
            if ((diff == -1 && x == Integer.MIN_VALUE) || (diff == 1 && x == Integer.MAX_VALUE))
            {
                result = null;
            }
            else
            {
                result = x + diff;
            }
        }
        else if (rhs instanceof Long)
        {
            long pk = (Long)rhs;
            if ((diff == -1 && pk == Long.MIN_VALUE) || (diff == 1 && pk == Long.MAX_VALUE))
            {
                result = null;
            }
            else
            {
                result = pk + diff;
            }
        }
        else if (rhs instanceof PrimaryKey)
        {
            PrimaryKey pk = (PrimaryKey)rhs;
            result = new AdjustedPrimaryKey(pk.getLockOrderMajor(), pk.getLockOrderMinor() + diff);
        }
        else
        {
            result = null;
        }
        return result;
    }

    /**
     * Collects EQUAL and IN constraints from the first length entries, swapping them past length,
     * then checks their candidate values against the remaining entries. Here neqset holds the
     * values still allowed. Returns 1 when the list collapses to one equality or IN at slot 0, and
     * length unchanged when neither kind is present.
     */
    private int simplifyEqualities(Query[] queries, int length)
    {
        Query eq = null;
        Set neqset = null;
        Query exampleForFc = null; // will be used to find the FieldConstrainer any Set data represents.

        for (int i = length - 1; i >= 0; --i)
        {
            Query q = queries[i];
            switch (q.getOp())
            {
                case Query.EQUAL_OP:
                {
                    // Two equalities cannot both hold: the first pass already merges equal-valued
                    // ones, and the one it may create is appended once.
                    if (eq != null)
                    {
                        // a second equality makes the term unsatisfiable.
                        return 0;
                    }
                    // An equality seen after an IN must be one of the IN's values.
                    if (neqset != null && !neqset.contains(q.getValueConstraintRhs()))
                    {
                        return 0;
                    }

                    eq = q;

                    // doesn't matter anymore, we matched it above and that checks it.
                    neqset = null;
                    exampleForFc = q;
                    --length;
                    swap(queries, i, length);
                    break;
                }
                case Query.IN_OP:
                {
                    final Collection acol = q.getMembershipConstraintCollection();
                    if (eq != null)
                    {
                        if (!acol.contains(eq.getValueConstraintRhs()))
                        {
                            return 0;
                        }
                    }
                    else if (neqset != null)
                    {
                        // Successive IN sets intersect: x in {1,2,3} with x in {2,4} leaves {2},
                        // later written as x==2.
                        neqset.retainAll(acol);
                        if (neqset.isEmpty())
                        {
                            return 0;
                        }
                    }
                    else
                    {
                        neqset = new HashSet(acol);
                    }
                    exampleForFc = q;
                    --length;
                    swap(queries, i, length);
                    break;
                }
            }
        }

        if (eq != null)
        {
            // mutually exclusive with neqset.
            if (!checkProperty(eq.getValueConstraintRhs(), queries, length))
            {
                return 0;
            }
            // Once the value passes every other constraint, the equality alone expresses the term.
            queries[0] = eq;
            return 1;
        }
        else if (neqset != null)
        {
            // Keeps only the allowed values that pass every remaining constraint.
            for (Iterator iter = neqset.iterator(); iter.hasNext();)
            {
                Object rhs = iter.next();
                if (!checkProperty(rhs, queries, length))
                {
                    iter.remove();
                }
            }

            if (neqset.isEmpty())
            {
                return 0;
            }

            if (neqset.size() == 1)
            {
                eq = fc(exampleForFc).isEqual(neqset.iterator().next());
            }
            else
            {
                eq = fc(exampleForFc).isIn(neqset);
            }
            queries[0] = eq;
            return 1;
        }
        return length;
    }

    /**
     * True only if val satisfies every one of the first length queries; an empty range gives true.
     */
    private boolean checkProperty(Object val, Query[] q, int length)
    {
        for (int i = length - 1; i >= 0; --i)
        {
            if (!checkProperty(val, q[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Evaluates one constraint against a concrete value; operators not listed, such as AND or OR,
     * throw.
     */
    private boolean checkProperty(Object foo, Query q)
    {
        switch (q.getOp())
        {
            default:
            {
                throw new RuntimeException("logic error, unexpected op: " + q);
            }

            case Query.NOT_OP:
            {
                return !checkProperty(foo, q.getUnaryInput());
            }
            case Query.NOT_EQUAL_OP:
            {
                return !equal(foo, q.getValueConstraintRhs());
            }
            case Query.LESS_THAN_OP:
            {
                return ((Comparable)foo).compareTo(q.getValueConstraintRhs()) < 0;
            }
            case Query.GREATER_THAN_OP:
            {
                return ((Comparable)foo).compareTo(q.getValueConstraintRhs()) > 0;
            }
            case Query.EQUAL_OP:
            {
                return equal(foo, q.getValueConstraintRhs());
            }
            case Query.LESS_THAN_OR_EQUAL_OP:
            {
                return ((Comparable)foo).compareTo(q.getValueConstraintRhs()) <= 0;
            }
            case Query.GREATER_THAN_OR_EQUAL_OP:
            {
                return ((Comparable)foo).compareTo(q.getValueConstraintRhs()) >= 0;
            }
            case Query.CONTAINS_ALL_OP:
            {
                // The collection operators expect foo itself to be a Collection.
                return ((Collection)foo).containsAll(q.getMembershipConstraintCollection());
            }
            case Query.CONTAINS_OP:
            {
                return ((Collection)foo).contains(q.getValueConstraintRhs());
            }
            case Query.CONTAINS_ONE_OF_OP:
            {
                for (Iterator iter = ((Collection)foo).iterator(); iter.hasNext();)
                {
                    if (q.getMembershipConstraintCollection().contains(iter.next()))
                    {
                        return true;
                    }
                }
                return false;
            }
            case Query.IN_OP:
            {
                return q.getMembershipConstraintCollection().contains(foo);
            }
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null.
     */
    private static boolean equal(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Key produced by quantaAdd to shift a bound by one lock-order step. The public no-argument
     * constructor always throws, so instances come only from the two-int constructor or the
     * packer.
     */
    private static class AdjustedPrimaryKey extends AbstractPrimaryKey
    {
        public AdjustedPrimaryKey()
        {
            throw new UnsupportedOperationException("AdjustedPrimaryKey should not be externalized");
        }

        AdjustedPrimaryKey(int majorLockOrder, int minorLockOrder)
        {
            super(majorLockOrder, minorLockOrder);
        }

        public int getLockOrderMajor()
        {
            // The major order is the top 32 bits of the packed value.
            return (int)(_packed >>> 32);
        }

        private static final Packer PACKER = new P();

        public static class P extends AbstractPacker
        {
            public P()
            {
            }

            public Object readPacked(PackedDataSource in) throws IOException, ClassNotFoundException
            {
                long packed = in.readLong();
                // Long.MIN_VALUE is the null marker written by writePacked.
                if (packed == Long.MIN_VALUE)
                {
                    return null;
                }
                // Decodes the major order from the high 32 bits and the minor order from the low
                // 32 bits.
                return new AdjustedPrimaryKey((int)(packed >>> 32), (int)packed);
            }

            public void writePacked(PackedDataSink out, Object id) throws IOException
            {
                PrimaryKey pk = (PrimaryKey)id;
                // Writes the key's longValue, or the null marker for a null key.
                out.writeLong(pk == null ? Long.MIN_VALUE : pk.longValue());
            }
        }

        public Packer getPacker()
        {
            // Every instance shares the one static packer.
            return PACKER;
        }
    }
}
