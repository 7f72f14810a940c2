package com.drarenor.app.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * How a dataset is read or saved: tenant column filled and filtered, management fields filled,
 * master-detail pairs to query or delete together, and the tables whose generated keys fill
 * their details' foreign keys.
 */
public class DWDataSetOperationOption {

    private boolean tenantEnabled = true;

    private boolean managementFieldEnabled = true;

    private final List<String[]> cascadeQueries = new ArrayList<>();

    private final List<String[]> cascadeDeletings = new ArrayList<>();

    private final DWInsertOption insertOption = new DWInsertOption();

    public boolean isTenantEnabled() {
        return tenantEnabled;
    }

    public void setTenantEnabled(boolean tenantEnabled) {
        this.tenantEnabled = tenantEnabled;
    }

    public boolean isManagementFieldEnabled() {
        return managementFieldEnabled;
    }

    public void setManagementFieldEnabled(boolean managementFieldEnabled) {
        this.managementFieldEnabled = managementFieldEnabled;
    }

    public void addCascadeQuery(String masterTable, String detailTable) {
        cascadeQueries.add(new String[] { masterTable, detailTable });
    }

    public void addCascadeDeleting(String masterTable, String detailTable) {
        cascadeDeletings.add(new String[] { masterTable, detailTable });
    }

    /** The detail tables queried with the master table's rows. */
    public List<String> getCascadeQueries(String masterTable) {
        return details(cascadeQueries, masterTable);
    }

    /** The detail tables whose rows are deleted before the master table's rows. */
    public List<String> getCascadeDeletings(String masterTable) {
        return details(cascadeDeletings, masterTable);
    }

    public DWInsertOption getInsertOption() {
        return insertOption;
    }

    private static List<String> details(List<String[]> pairs, String masterTable) {
        List<String> details = new ArrayList<>();
        pairs.stream().filter(pair -> pair[0].equals(masterTable)).forEach(pair -> details.add(pair[1]));
        return details;
    }

    public static class DWInsertOption {

        private final DWAutoIncrementOption autoIncrementOption = new DWAutoIncrementOption();

        public DWAutoIncrementOption getAutoIncrementOption() {
            return autoIncrementOption;
        }
    }

    /**
     * Tables taking part in key generation: a source table's generated key fills the foreign
     * key of the rows of the other listed tables that refer to it and lack it.
     */
    public static class DWAutoIncrementOption {

        private final Set<String> sources = new LinkedHashSet<>();

        public void addSource(String... tableNames) {
            sources.addAll(List.of(tableNames));
        }

        public Set<String> getSources() {
            return sources;
        }
    }
}
