// Stand-in for the node runtime's configuration version: the runtime can't be had, so versions live in memory.
package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;

import java.util.Date;
import java.util.List;

/**
 * One loaded version of a named configuration.
 */
public class Version extends ManagedObject {

    public enum State {
        Active,
        Inactive
    }

    private static long lastStateChangeMillis;

    /** The configuration's name. */
    public final String groupId;
    /** The configuration's type. */
    public final String groupKindId;
    public final String versionId;
    public State state = State.Inactive;
    public Date stateChangeDateTime;

    private final List<Config> configs;

    public Version(final String groupId, final String groupKindId, final String versionId, final List<Config> configs) {
        this.groupId = groupId;
        this.groupKindId = groupKindId;
        this.versionId = versionId;
        this.configs = configs;
        setState(State.Inactive);
    }

    public String getName() {
        return groupId;
    }

    public List<Config> getConfigs() {
        return configs;
    }

    /**
     * Returns the active version of the named configuration, or null when none is active.
     */
    public static Version getActive(final String groupId) {
        for (Version version : extent(Version.class)) {
            if (version.state == State.Active && version.groupId.equals(groupId)) {
                return version;
            }
        }
        return null;
    }

    /**
     * Audits the activation with the type's notifier, as a replace when a version of the same name
     * is active. When the audit throws, no state changes.
     */
    public void activate() throws ConfigurationException {
        Version active = getActive(groupId);
        StartupOnlyProcessedConfigurationNotifier notifier = getNotifier();
        if (notifier != null && active != null) {
            notifier.auditReplace(active, this);
        } else if (notifier != null) {
            notifier.auditActivate(this);
        }
        if (active != null) {
            active.setState(State.Inactive);
        }
        setState(State.Active);
    }

    public void deactivate() throws ConfigurationException {
        StartupOnlyProcessedConfigurationNotifier notifier = getNotifier();
        if (notifier != null) {
            notifier.auditDeactivate(this);
        }
        setState(State.Inactive);
    }

    private StartupOnlyProcessedConfigurationNotifier getNotifier() {
        for (StartupOnlyProcessedConfigurationNotifier notifier : extent(StartupOnlyProcessedConfigurationNotifier.class)) {
            if (notifier.getConfigurationTypeName().equals(groupKindId)) {
                return notifier;
            }
        }
        return null;
    }

    /**
     * Each state change gets a time later than every earlier one, so no two share a millisecond.
     */
    private void setState(final State newState) {
        synchronized (Version.class) {
            lastStateChangeMillis = Math.max(System.currentTimeMillis(), lastStateChangeMillis + 1);
            stateChangeDateTime = new Date(lastStateChangeMillis);
        }
        state = newState;
    }
}
