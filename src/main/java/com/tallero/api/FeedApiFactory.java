package com.tallero.api;

import java.util.Collection;

/** Generic interface for classes that are used to create APIs for FIX-like feeds. */
public interface FeedApiFactory
{

    /**
     * Returns the current {@link FeedApi}'s that have been created using this factory.
     *
     * @return The current {@link FeedApi}'s that have been created using this factory.
     */
    Collection<FeedApi> getFeedApis();


    /**
     * Returns {@code true} if connected, or {@code false} if not.
     *
     * @return {@code true} if connected, or {@code false} if not.
     */
    boolean isConnected();


    /**
     * Returns {@code true} if the master switch is enabled.
     *
     * @return {@code true} if the master switch is enabled.
     */
    boolean isMasterSwitchEnabled();


    /**
     * Sets whether the "master switch" is enabled.
     *
     * @param enabled {@code true} to enable the master switch, {@code false} to disable it.
     */
    void setMasterSwitchEnabled(boolean enabled);


    /**
     * Scrams the feeds of this factory.
     */
    void scram();


    /**
     * Returns true if scrammed.
     *
     * @return true if scrammed.
     */
    boolean isScrammed();


}
