/*
 * Marks a Collection as also Immutable, adding no members.
 */
package com.sydatro.map;

import com.sydatro.util.Immutable;

import java.util.Collection;

public interface ImmutableCollection<E> extends Collection<E>, Immutable {
}
