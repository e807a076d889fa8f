package com.tallero.house;

import com.tallero.node.NodePKSet;
import com.sydatro.cbo.BusinessObject;
import com.sydatro.map.ImmutableProperties;

import java.text.Format;

/**
 * House is a set of Nodes which all belong to the same overall organization.
 */
public interface House
		extends BusinessObject
{
	/**
	 * Name length limits are declared here, but the setters below do not check them.
	 */
	static final int MAX_SHORT_NAME_LENGTH = 20;
	static final int MAX_LONG_NAME_LENGTH = 200;

	/**
	 * Narrows the return type to House, so callers need no cast.
	 */
	House clone();

	HousePK getPK();

	/**
	 * The PK is kept apart from the node sets below; getNodes() lists the members, while
	 * getAllowedViewingNodes() lists the Nodes that may view this House's data snapshot.
	 */
	void setPK(final HousePK housePK);

	/**
	 * @return get the short name for this House.
	 */
	String getShortName();

	/**
	 * Set the short name for this House.
	 *
	 * @param shortName the short name for this House.
	 */
	void setShortName(final String shortName);

	/**
	 * @return get the long name for this House.
	 */
	String getLongName();

	/**
	 * Set the long name for this House.
	 *
	 * @param longName the long name for this House.
	 */
	void setLongName(final String longName);

	/**
	 * @return get the set of Nodes in this House.
	 */
	NodePKSet getNodes();

	/**
	 * Set the set of Nodes in this House.
	 *
	 * @param nodes the set of Nodes in this House.
	 */
	void setNodes(final NodePKSet nodes);

	/**
	 * @return get the NodePKSet of Nodes which may view this House's data
	 *         snapshot.
	 */
	NodePKSet getAllowedViewingNodes();

	/**
	 * Set the set of allowed viewing Nodes which may see this House's
	 * data snapshot.
	 *
	 * @param allowed the set of allowed viewing Nodes for this House's
	 *                data snapshot.
	 */
	void setAllowedViewingNodes(final NodePKSet allowed);

	/**
	 * @return get the set of super properties of this House.
	 */
	ImmutableProperties getSuperProperties();

	/**
	 * Set the set of super properties of this House.
	 *
	 * @param superProperties the set of super properties, @see
	 *                        getSuperProperties().
	 */
	void setSuperProperties(final ImmutableProperties superProperties);

	/**
	 * @return get the set of business properties set uniquely for this House.
	 */
	ImmutableProperties getBusinessProperties();

	/**
	 * Set the set of business properties set uniquely for this House.
	 *
	 * @param businessProperties the set of business properties set uniquely for
	 *                           this House @see getBusinessProperties().
	 */
	void setBusinessProperties(final ImmutableProperties businessProperties);

	/**
	 * @return a summary of this House.
	 */
	String getSummary();

	/**
	 * @param fmt the java.text.Format used to format this House.
	 *
	 * @return a formatted representation of this House in the given format.
	 */
	String format(Format fmt);
}
